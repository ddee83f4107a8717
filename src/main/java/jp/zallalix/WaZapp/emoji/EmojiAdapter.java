/*
 * Pages an emoji palette: setPictgram splits the keys into EmojiSet pages and sets the count, and
 * getItem builds one EmojiFragment per page with the shared listener, font and size. Type 1 pages
 * are fixed image grids; type 0 pages hold text whose column span is measured with a Paint and
 * packed into rows of four columns and pages of four rows. setPictgram must run before the pager
 * asks for items.
 */
package jp.zallalix.WaZapp.emoji;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.Arrays;

/**
 * <pre>
 * 絵文字パレットの各ページを生成するAdapter
 *
 * 表示幅から各文字列の列幅を算出し、<br>
 * ページごとの絵文字セットを生成する
 * </pre>
 */
public class EmojiAdapter extends FragmentPagerAdapter {

	public EmojiAdapter(FragmentManager fm, EmojiFragment.EmojiListener listener, Typeface font, float f, float d) {
		super(fm);
		this.listener = listener;
		this.mFont = font;
		this.mTextSize = f;
		this.mDensity = d;
	}

	private EmojiFragment.EmojiListener listener;
	/**
	 * Stays 0 until setPictgram runs, so the pager shows no pages before then.
	 */
	private int count = 0;
	protected static final int FACE_NUM_COLUMNS = 4;
	protected static final int PICT_NUM_COLUMNS = 6;
	protected static final int PICT_NUM_ROWS = 3;
	protected static final int FACE_NUM_ROWS = 4;
	protected static final int STAMP_NUM_ROWS = 2;
	protected static final int STAMP_NUM_COLUMNS = 4;
	private Typeface mFont = null;
	private float mTextSize;
	private float mDensity;

	@Override
	public Fragment getItem(int position) {

		EmojiFragment pictFragment = EmojiFragment.newInstance(pictgrams[position].getKey(),
				pictgrams[position].getValues(), pictgrams[position].getSpans(), pictgrams[position].getType(), mFont, mTextSize);

		pictFragment.setListener(listener);
		return pictFragment;
	}

	@Override
	public int getCount() {
		return count;
	}

	private EmojiSet[] pictgrams;
	private Integer[] colspan;

	public void setPictgram(String[] keys, String[] values, Typeface mFont2, float f, int displayWidth, int type) {

		/* 絵文字セットを作成 */
		if (type == 1) {
			// Type 1 uses a fixed grid of 3x6 = 18 images per page. For example, 40 keys give
			// (40 + 17) / 18 = 3 pages.
			count = (keys.length + (PICT_NUM_ROWS * PICT_NUM_COLUMNS) - 1) / (PICT_NUM_ROWS * PICT_NUM_COLUMNS);
			pictgrams = new EmojiSet[count];
			// For type 1 this stays all null; image pages get null spans, which EmojiFragment's
			// image layout does not read.
			this.colspan = new Integer[keys.length];
			for (int i = 0; i < keys.length; i += (PICT_NUM_ROWS * PICT_NUM_COLUMNS)) {
				// 生成先レンジを変換
				int gen_range = (i + (PICT_NUM_ROWS * PICT_NUM_COLUMNS));
				if (keys.length < gen_range) {
					gen_range = keys.length;
				}
				// Slices for 40 keys are [0, 18), [18, 36) and [36, 40); values must be at least
				// as long as keys.
				String newkeys[] = Arrays.asList(keys).subList(i, gen_range).toArray(new String[0]);
				String newvalues[] = Arrays.asList(values).subList(i, gen_range).toArray(new String[0]);
				Integer newspans[] = Arrays.asList(colspan).subList(i, gen_range).toArray(new Integer[0]);
				pictgrams[(int) i / (PICT_NUM_ROWS * PICT_NUM_COLUMNS)] = new EmojiSet(newkeys, newvalues, newspans, type);
			}

		} else if (type == 0) {
			count = 0;
			int[] gen_pos = new int[keys.length];
			gen_pos[count] = 0;
			int current_pos = 0;
			this.colspan = new Integer[keys.length];
			// Pixel budget of one of four columns; a 720 px display gives 720 / 4 - 16 = 164.
			int unit_px = displayWidth / FACE_NUM_COLUMNS - 16;
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTypeface(mFont2);
			paint.setTextSize(f * mDensity);

			int cols = 0;

			for (int i = 0; i < keys.length; i++) {
				// それぞれの文字列bの列幅を算出
				// 自動補正、調整用マージン1文字分を足す
				int wide = (int) paint.measureText(keys[i]) + 10;
				// 行幅算出
				if (wide < unit_px) {
					// With unit_px 164, widths under 164 take one column, under 312 two, under 460
					// three, and anything wider the whole row.
					this.colspan[i] = 1;
				} else if (wide < unit_px * 2 - 16) {
					this.colspan[i] = 2;
				} else if (wide < unit_px * 3 - 32) {
					this.colspan[i] = 3;
				} else {
					this.colspan[i] = 4;
				}
				// 追加した場合の列幅をみて行を作成
				if (cols + this.colspan[i] > FACE_NUM_COLUMNS) {
					// ぴったり
					if (cols + this.colspan[i] == FACE_NUM_COLUMNS ) {
						cols = 0;
					} else {
						// 違う場合
						this.colspan[i - 1] += FACE_NUM_COLUMNS - cols;
						// An overflowing item starts the next row and the previous item is widened
						// to fill the old one; e.g. with 3 columns used and a span of 2, the
						// previous item gains 1 and the new row starts at 2.
						cols = this.colspan[i];
					}
					// 3行＋1列でオーバー状態→この場合の直前文字列を最後にしたページを作成
					if (++current_pos > FACE_NUM_ROWS - 1) {
						// 現在行を0に、指定文字以降を別のページとして生成
						current_pos = 0;
						// The fourth completed row ends the page at the previous item; gen_pos
						// records each page's inclusive last index.
						gen_pos[count] = i - 1;
						count++;

					}
				} else {
					cols += this.colspan[i];
				}
			}
			if (current_pos <= FACE_NUM_ROWS - 1) {
				gen_pos[count] = keys.length - 1;
			}
			// 最後の文字列のセル数を補正する
			// (widened to fill its row, so EmojiFragment completes and shows the last row)
			if (cols != FACE_NUM_COLUMNS) {
				// E.g. if the final row uses 2 columns, the last item gains 2.
				this.colspan[keys.length - 1] += FACE_NUM_COLUMNS - cols;
			}
			// 最後のセットへの処理
			pictgrams = new EmojiSet[count + 1];
			int start_index = 0;
			for (int i = 0; i <= count; i++) {
				String newkeys[] = Arrays.asList(keys).subList(start_index, gen_pos[i] + 1).toArray(new String[0]);
				Integer newspans[] = Arrays.asList(colspan).subList(start_index, gen_pos[i] + 1).toArray(new Integer[0]);
				// Text pages carry no values; EmojiFragment's text layout inserts the key itself.
				pictgrams[i] = new EmojiSet(newkeys, null, newspans, type);
				start_index = gen_pos[i] + 1;
			}
		}
	}

	/**
	 * Adapterの中身が増減するたびに呼ぶ
	 */
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager discard and recreate every page on notifyDataSetChanged,
		// so a new setPictgram result is shown.
		return POSITION_NONE;
	}

}
