package jp.zallalix.WaZapp.Utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Makes a piece of a TextView's text a link that reports to a listener (WaZappUtils.insertHttpLink
 * does the same for URLs).
 */
public class LinkUtils {

	/**
	 * onLinkClicked gets the link text when the link is tapped; onClicked is called when the
	 * view is tapped anywhere else.
	 */
	public interface OnClickListener {
		void onClicked();
		void onLinkClicked(String link);
	}

	private LinkUtils() {
	}

	/**
	 * Makes the first occurrence of linkText in the view's text a link. When the text does not
	 * hold it, linkText is appended (after a space if the text is not empty).
	 */
	public static void autoLink(TextView view, final OnClickListener listener, final String linkText) {
		String text = view.getText() == null ? "" : view.getText().toString();
		int start = text.indexOf(linkText);
		if (start < 0) {
			text = text.length() == 0 ? linkText : text + " " + linkText;
			start = text.indexOf(linkText);
		}

		final LinkSpan span = new LinkSpan(listener, linkText);
		SpannableString spannableString = new SpannableString(text);
		spannableString.setSpan(span, start, start + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(spannableString);
		// Without this movement method, taps never reach the clickable span.
		view.setMovementMethod(LinkMovementMethod.getInstance());

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the link also reaches the view after the span handled it.
				if (span.mClicked) {
					span.mClicked = false;
					return;
				}
				listener.onClicked();
			}
		});
	}

	private static class LinkSpan extends ClickableSpan {
		private final OnClickListener mListener;
		private final String mLink;
		boolean mClicked;

		LinkSpan(OnClickListener listener, String link) {
			mListener = listener;
			mLink = link;
		}

		@Override
		public void onClick(View widget) {
			mClicked = true;
			// The view's own click was posted before this one ran; clear the mark after it.
			widget.post(new Runnable() {
				@Override
				public void run() {
					mClicked = false;
				}
			});
			mListener.onLinkClicked(mLink);
		}
	}
}
