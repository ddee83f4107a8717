/*
 * Builds one palette page as a vertical table of horizontal rows and reports taps through
 * EmojiListener. newInstance keeps keys, values, spans and type in fields and in the argument
 * bundle, and onCreateView falls back to the bundle when the fields are empty. Type 1 lays out
 * square image buttons loaded from assets, six per row, and inserts the key as a "[ key ]" tag;
 * type 0 lays out text cells sized by the span array and inserts the key text.
 */
package jp.zallalix.WaZapp.emoji;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

import jp.zallalix.WaZapp.R;

public class EmojiFragment extends Fragment {

	/**
	 * Static, so font and size are shared by all pages: each newInstance call overwrites the size,
	 * and the font unless it is null, for every existing fragment.
	 */
	private static float mTextSize;
	private static Typeface mFont = null;

	private LinearLayout layout;
	private String[] keys;
	private String[] values;
	private Integer[] spans;
	/**
	 * Not kept in the arguments, so a recreated fragment has no listener until setListener is
	 * called, and taps then do nothing.
	 */
	private EmojiListener listener;
	private int type;

	public void setListener(EmojiListener listener) {
		this.listener = listener;
	}

	/**
	 * @param keys
	 *            : ユニコード文字
	 * @param values
	 *            : 選択時に表示する文字
	 * @param spans
	 *            : 分割数
	 */
	public static EmojiFragment newInstance(String[] keys, String[] values, Integer[] spans, int type, Typeface fnt, float size) {
		EmojiFragment fragment = new EmojiFragment();
		// These are held in plain fields and also in fragment arguments, so a recreated instance
		// can restore them.
		fragment.keys = keys;
		fragment.values = values;
		fragment.spans = spans;
		fragment.type = type;
		Bundle args = new Bundle();
		args.putStringArray("keys", keys);
		args.putStringArray("values", values);
		args.putSerializable("spans", spans);
		args.putInt("type", type);
		fragment.setArguments(args);
		if (fnt != null) {
			EmojiFragment.mFont = fnt;
		}
		EmojiFragment.mTextSize = size;
		return fragment;
	}

	// Customize layout to display
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstansState) {
		if (keys == null && getArguments() != null) {
			Bundle args = getArguments();
			keys = args.getStringArray("keys");
			values = args.getStringArray("values");
			spans = (Integer[]) args.getSerializable("spans");
			type = args.getInt("type");
		}
		layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout table = new LinearLayout(getActivity());
		table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		table.setOrientation(LinearLayout.VERTICAL);

		LinearLayout row = new LinearLayout(getActivity());

		int columns = 0;
		if (type == 1) {

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int densityDpi = metrics.densityDpi;
			// Density factor relative to 160 dpi, e.g. 320 dpi gives 2.0.
			float density = densityDpi / 160f;
			LinearLayout.LayoutParams params;

			// このへんの処理全部Adapterに投げていいかも

			int width = (getActivity().getWindowManager().getDefaultDisplay().getWidth() - (int) (5 * 6 * density)) / EmojiAdapter.PICT_NUM_COLUMNS;

			// Buttons are square with side (display width - 30 * density) / 6; a 720 px display at
			// density 2 gives (720 - 60) / 6 = 110 px.
			params = new LinearLayout.LayoutParams(width, width, 0f);

			// 画像版
			for (int i = 0; i < keys.length; i++) {

				final String key = keys[i];
				// The value names the GIF asset, while the key is what a tap inserts.
				String value = values[i];
				// A fresh row is started at the first cell and after each completed row.
				if (columns == 0) {
					row = new LinearLayout(getActivity());
					row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					row.setOrientation(LinearLayout.HORIZONTAL);
				}

				ImageButton btn = new ImageButton(getActivity());
				Drawable st = null;
				InputStream in = null;
				try {
					in = getActivity().getAssets().open("pictgrams/" + value + ".gif");
					st = Drawable.createFromStream(in, null);
				} catch (Exception e) {
					// 読み込めない場合は画像なしのボタンにする
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
				}

				// If loading failed, st is still null and the button shows only its background.
				btn.setImageDrawable(st);

				btn.setScaleType(ImageView.ScaleType.FIT_XY);
				btn.setBackgroundResource(R.drawable.btn_key);
				btn.setLayoutParams(params);

				// リスナーのセット
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (listener != null) {
							// The bracketed form with inner spaces is the tag shape
							// AsyncTagConverter turns back into an image.
							listener.appendTextOnCursor("[ " + key + " ]");
						}
					}
				});

				// 画像をレイアウトに追加
				row.addView(btn);

				columns++;
				if (columns >= EmojiAdapter.PICT_NUM_COLUMNS) {
					columns = 0;
					// 実際の表に追加
					table.addView(row);
				}
			}

			// 最後に割り振り切れていなかった（割り切れない）場合は、それまでのrowを追加する。
			if (keys.length % EmojiAdapter.PICT_NUM_COLUMNS != 0) {
				// E.g. a page of 4 images leaves one partial row, added here; 18 images fill three
				// rows and add nothing extra.
				table.addView(row);
			}

		} else if (type == 0) {

			// Each cell is MATCH_PARENT wide with weight 4 minus its span, and LinearLayout takes
			// the overflow from cells in proportion to weight. For spans 2, 1, 1 the weights are
			// 2, 3, 3 and the row overflows by two widths, leaving cells of 1/2, 1/4 and 1/4 of
			// the row.
			LinearLayout.LayoutParams params;

			// 通常版
			for (int i = 0; i < keys.length; i++) {

				final String key = keys[i];
				if (columns == 0) {
					row = new LinearLayout(getActivity());
					row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					row.setOrientation(LinearLayout.HORIZONTAL);
				}

				// 足りない分の列は自動補完したうえで１になる
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, EmojiAdapter.FACE_NUM_COLUMNS
						- spans[i]);

				LinearLayout btn = new LinearLayout(getActivity());
				btn.setLayoutParams(params);

				TextView text = new TextView(getActivity());
				text.setTextSize(mTextSize);
				text.setText(key);
				text.setTypeface(mFont);
				text.setTextColor(Color.BLACK);
				text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				text.setGravity(Gravity.CENTER_HORIZONTAL);
				text.setSingleLine(true);

				btn.setBackgroundResource(R.drawable.btn_key);
				// LinearLayout.LayoutParams extends MarginLayoutParams, so this cast holds; the 5
				// px margins are raw pixels.
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btn.getLayoutParams();
				lp.setMargins(5, 5, 5, 5);
				btn.setLayoutParams(lp);
				btn.setPadding(5, 5, 5, 5);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.appendTextOnCursor(key);
						}

					}
				});

				// 両方のビューを追加
				btn.addView(text);
				row.addView(btn);

				// A row closes once its spans reach 4 and no leftover row is added afterwards, so
				// this relies on the adapter padding spans so each row sums to 4.
				columns += spans[i];
				if (columns >= EmojiAdapter.FACE_NUM_COLUMNS) {
					columns = 0;
					// 実際の表に追加
					table.addView(row);
				}

			}
		}

		layout.addView(table);

		return layout;
	}

	/**
	 * Implemented by the host screen; taps in this file call only appendTextOnCursor.
	 */
	public interface EmojiListener {
		void appendTextOnCursor(String str);

		void onStampSelected(Bitmap b);
	}

}
