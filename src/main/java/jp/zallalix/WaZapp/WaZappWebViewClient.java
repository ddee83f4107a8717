package jp.zallalix.WaZapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * WebViewClient of the in-app web screens. Pages load in the WebView itself; links of other
 * schemes (mailto:, tel:, market: ...) are handed to an app of the host activity's device. When
 * given, the title view shows the page title and the history buttons are enabled only while the
 * WebView can go back or forward.
 */
public class WaZappWebViewClient extends WebViewClient {
	private Activity mActivity;
	private TextView mTitleText;
	private ImageView mBackBtn;
	private ImageView mForwardBtn;

	public WaZappWebViewClient(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The view that shows the title of the current page. Without it the title is left alone.
	 */
	public void setTitleTextView(TextView titleText) {
		mTitleText = titleText;
	}

	/**
	 * The history buttons; both start disabled until a page has been loaded.
	 */
	public void setNextFoward(ImageView backBtn, ImageView forwardBtn) {
		mBackBtn = backBtn;
		mForwardBtn = forwardBtn;
		if (mBackBtn != null) {
			mBackBtn.setEnabled(false);
		}
		if (mForwardBtn != null) {
			mForwardBtn.setEnabled(false);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (scheme == null || scheme.equals("http") || scheme.equals("https")) {
			// web pages stay in this WebView
			return false;
		}
		try {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			// no app for this scheme: the link does nothing
		}
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// The address stands in for the title until the page has loaded.
		setTitle(url);
		updateHistoryButtons(view);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		String title = view.getTitle();
		setTitle((title == null || title.length() == 0) ? url : title);
		updateHistoryButtons(view);
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		super.doUpdateVisitedHistory(view, url, isReload);
		updateHistoryButtons(view);
	}

	private void setTitle(String title) {
		if (mTitleText != null) {
			mTitleText.setText(title);
		}
	}

	private void updateHistoryButtons(WebView view) {
		if (mBackBtn != null) {
			mBackBtn.setEnabled(view.canGoBack());
		}
		if (mForwardBtn != null) {
			mForwardBtn.setEnabled(view.canGoForward());
		}
	}
}
