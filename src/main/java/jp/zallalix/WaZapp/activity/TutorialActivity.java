/*
 * Runs a three-page swipeable tutorial, then either closes or opens the registration screen.
 * onCreate loads the stored registration state, fills the pager adapter and syncs the page
 * indicator. The page-change callback and the next button both swap the button between next and
 * start styling, and updatePager keeps the indicator dots in step. goNext picks the exit path from
 * the preference fields loaded at creation.
 */
package jp.zallalix.WaZapp.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import jp.zallalix.WaZapp.Adapter.TutorialPagerAdapter;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;

public class TutorialActivity extends FragmentActivity {
	private ViewPager mViewPager;
	/**
	 * Index of the page whose indicator dot is currently selected, so updatePager knows which dot
	 * to clear.
	 */
	private int mPos = 0;
	private Button mNextBtn;
	private String mPkgName;
	/**
	 * Must match the number of pages built in setTutorialContent; the last page index is PAGE_MAX
	 * - 1.
	 */
	private final int PAGE_MAX = 3;
	WaZappPreference mPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPkgName = getPackageName();
		setContentView(R.layout.activity_tutorial);

		/**
		 * 登録シーケンスを読み込む
		 */
		mPref = new WaZappPreference(this);
		// Both values must be loaded here because goNext reads RegistSequence and RegistWazappId21
		// from this object.
		mPref.loadRegistSequence();
		mPref.loadRegistWazappId21();

		/**
		 * ViewPagerのセットアップ
		 */
		mNextBtn = (Button) findViewById(R.id.tutorial_next_btn);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		FragmentManager fm = getSupportFragmentManager();
		TutorialPagerAdapter adapter = new TutorialPagerAdapter(fm);
		adapter.addAll(setTutorialContent());
		mViewPager.setOnPageChangeListener(mCallBack);
		mViewPager.setAdapter(adapter);
		// First call has mPos and the current item both at 0, so it just selects the pager1 dot.
		updatePager();
	}

	private ViewPager.OnPageChangeListener mCallBack = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Restyles the button and moves the dot once a swipe starts settling; e.g. on page
			// index 2, 2 + 1 == 3 gives the start label.
			if (state == ViewPager.SCROLL_STATE_SETTLING) {
				int pagePos = mViewPager.getCurrentItem();
				if (pagePos + 1 == PAGE_MAX) {
					mNextBtn.setText(R.string.tutorial_start);
					mNextBtn.setBackgroundResource(R.drawable.btn_tutorial_green);
				} else {
					mNextBtn.setText(R.string.tutorial_next);
					mNextBtn.setBackgroundResource(R.drawable.btn_tutorial_gray);
				}
				updatePager();
			}
		}

	};

	private void updatePager() {
		// Indicator views are looked up by resource name, pager1 to pager3, from the zero-based
		// index plus one. Clearing the old dot before selecting the new one keeps a dot selected
		// when both indexes are equal.
		ImageView nullBtn = (ImageView) findViewById(this.getResources()
				.getIdentifier("pager" + (mPos + 1), "id", this.getPackageName()));
		// 選択からの除外
		nullBtn.setSelected(false);

		ImageView curBtn = (ImageView) findViewById(this.getResources().getIdentifier(
				"pager" + (mViewPager.getCurrentItem() + 1), "id", this.getPackageName()));
		// 選択状態にする
		curBtn.setSelected(true);
		mPos = mViewPager.getCurrentItem();
	}

	/**
	 * チュートリアルに表示する文字と画像のセット
	 */
	private ArrayList<SparseArrayCompat<String>> setTutorialContent() {
		ArrayList<SparseArrayCompat<String>> contents = new ArrayList<SparseArrayCompat<String>>();
		Resources res = getResources();
		SparseArrayCompat<String> page1 = new SparseArrayCompat<String>();

		page1.append(0, res.getString(R.string.tutorial_page01));
		// Key 0 holds the displayed text and key 1 a name string; list order is page order.
		page1.append(1, "tutorial_01");

		SparseArrayCompat<String> page2 = new SparseArrayCompat<String>();
		page2.append(0, res.getString(R.string.tutorial_page02));
		page2.append(1, "tutorial_02");

		SparseArrayCompat<String> page3 = new SparseArrayCompat<String>();
		page3.append(0, res.getString(R.string.tutorial_page03));
		page3.append(1, "tutorial_03");

		contents.add(page1);
		contents.add(page2);
		contents.add(page3);
		return contents;
	}

	public void onSkipClick(View v) {
		goNext();
	}

	public void onNextClick(View v) {
		int pagePos = mViewPager.getCurrentItem();
		// Example: on index 2 the button exits; on index 1, 1 + 2 == 3, so the pager moves to the
		// last page and the button shows start at once.
		if (pagePos + 1 == PAGE_MAX) {
			goNext();
		} else {
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
			if (pagePos + 2 == PAGE_MAX) {
				mNextBtn.setText(R.string.tutorial_start);
				mNextBtn.setBackgroundResource(R.drawable.btn_tutorial_green);
			}
		}
	}

	private void goNext() {
		// Only a user at sequence 3 with the flag set is sent back by finishing; everyone else
		// goes to RegistActivity, named by a string built from the package name.
		if (mPref.RegistSequence == 3 && mPref.RegistWazappId21) {
			// ２回目以降のチュートリアルは登録済ユーザーのみ
			finish();
			overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_exit);
		} else {
			Intent intent = new Intent();
			intent.setClassName(mPkgName, mPkgName + ".activity.RegistActivity");
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees each visible period.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_exit);
	}
}
