/*
 * Replaces tags of the form "[ name ]" in a TextView's text with inline GIF image spans, working
 * off the UI thread. convert records the view and submits a Converter to a five-thread pool. The
 * Converter copies the text and caret when built, resolves each tag to an asset, and hands the
 * spanned copy to a Displayer on the view's Activity UI thread, which applies it only if the text
 * is unchanged.
 */
package jp.zallalix.WaZapp.emoji;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zallalix.WaZapp.R;

public class AsyncTagConverter {
	Context context;
	ExecutorService executorService;
	/**
	 * Every view passed to convert is added here and removed once its conversion is displayed.
	 */
	List<TextView> views = Collections.synchronizedList(new ArrayList<TextView>());

	public AsyncTagConverter(Context context) {
		this.context = context;
		executorService = Executors.newFixedThreadPool(5);
	}

	public void convert(TextView view) {
		views.add(view);
		queue(view);
	}

	private void queue(TextView view) {
		executorService.submit(new Converter(view));
	}

	/**
	 * <pre>
	 * コンバータ本体
	 * </pre>
	 */
	class Converter implements Runnable {
		TextView view;

		SpannableStringBuilder snapshot;
		/**
		 * Stays 0 unless the view is the input method target when the Converter is built.
		 */
		int selection;

		public Converter(TextView view) {
			this.view = view;
			// The text and caret are read here, on the calling thread.
			// フォーカスがあたっている場合
			if (view.isInputMethodTarget()) {
				selection = ((EditText) view).getSelectionEnd();
			}
			snapshot = new SpannableStringBuilder(view.getText());
		}

		@Override
		public void run() {
			int cursor = selection;

			SpannableStringBuilder src = snapshot;

			String keys[] = null;
			String resource[] = null;
			try {
				keys = context.getResources().getStringArray(R.array.picts);
				resource = context.getResources().getStringArray(R.array.picts);
			} catch (Exception e) {
				Log.e("emoji", e.getMessage(), e);
			}

			String strSrc = src.toString();

			// Matches "[ ", one or more non-bracket characters, then " ]"; for "[ smile ]" the
			// substring from begin + 2 to end - 2 yields "smile".
			Pattern imgPtn = Pattern.compile("\\[ [^\\[\\]]+ \\]");
			Matcher m = imgPtn.matcher(src.toString());

			int pointer = 0;
			// Searching from the end of the previous tag keeps matches from overlapping.
			while (m.find(pointer)) {
				int begin = m.start();
				int end = m.end();
				// マッチない
				if (begin == -1 || end == -1) {
					break;
				}

				String img = strSrc.substring(begin + 2, end - 2);

				// resで引いてimg相当のresouceを取得
				int i = 0;
				for (; i < keys.length; i++) {
					// The first key containing the name as a substring wins, so key order decides
					// between similar names.
					if (keys[i].contains(img)) {
						break;
					}
				}
				// A tag with no matching key is left as plain text.
				if (i == keys.length) {
					pointer = end;
					continue;
				}

				try {
					// span適用
					InputStream in = context.getAssets().open(
							"pictgrams/" + resource[i] + ".gif");
					Drawable st;
					try {
						st = Drawable.createFromStream(in, null);
					} finally {
						in.close();
					}

					// Bounds are a text-size square shifted 5 px down; a text size of 40 px gives
					// (0, 5, 40, 45).
					st.setBounds(0, 5, (int) view.getTextSize(), (int) view.getTextSize() + 5);
					ImageSpan span = new ImageSpan(st, ImageSpan.ALIGN_BASELINE);
					// The span covers the whole tag, brackets included, and leaves the characters
					// unchanged, so Displayer's text comparison still matches.
					src.setSpan(span, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (IOException e) {
					Log.e("WaZapp", e.getMessage(), e);
				}
				pointer = end;

			}

			Displayer displayer = new Displayer(view, src, cursor);
			// The view must belong to an Activity, or this cast throws.
			Activity activity = (Activity) view.getContext();
			activity.runOnUiThread(displayer);
		}

	}

	class Displayer implements Runnable {
		TextView view;
		SpannableStringBuilder builder;
		int cursor;

		public Displayer(TextView view, SpannableStringBuilder builder, int position) {
			this.view = view;
			this.builder = builder;
			this.cursor = position;
		}

		@Override
		public void run() {
			// Removed before the staleness check, so the view leaves the list whether or not the
			// result is applied.
			views.remove(view);
			// Text changed since the snapshot was taken; this result is stale.
			if (!builder.toString().equals(view.getText().toString())) {
				return;
			}
			view.setText(builder);
			if (view.isInputMethodTarget()) {
				((EditText) view).setSelection(cursor);
			}
		}

	}
}
