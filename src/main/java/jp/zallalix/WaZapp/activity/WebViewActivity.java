/*
 * Shows one web page inside the app. The URL from the starting intent is passed as an argument to
 * a WaZappWebViewFragment, which is added under a tag; after a re-creation the fragment is found
 * again by that tag rather than added a second time. The fragment's callbacks and the back key
 * both close the activity with the slide-right animation.
 */
package jp.zallalix.WaZapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.google.analytics.tracking.android.EasyTracker;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.callback.ActivityCallback;
import jp.zallalix.WaZapp.fragment.WaZappWebViewFragment;

/**
 * In-app browser for links in messages: shows the page of the "url" extra in WaZappWebViewFragment.
 */
public class WebViewActivity extends FragmentActivity implements ActivityCallback {

	public static final String KEY_URL = "url";

	Fragment webViewFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		if (savedInstanceState != null) {
			webViewFragment = getSupportFragmentManager().findFragmentByTag("webview_content");
			return;
		}

		Intent it = getIntent();
		// A missing extra gives null, which is passed on to the fragment unchanged.
		String url = it.getStringExtra(KEY_URL);

		Bundle args = new Bundle();
		args.putString(WaZappWebViewFragment.KEY_URL, url);

		webViewFragment = new WaZappWebViewFragment();
		webViewFragment.setArguments(args);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.webview_content, webViewFragment, "webview_content").
			commit();
	}

	/**
	 * The fragment's close button and "open in browser" both end here: the screen closes.
	 */
	@Override
	public void onFinishActivity(String nextAct, String param) {
		doBack();
	}

	@Override
	public void onFinishActivity(String nextAct, String[] param) {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		doBack();
	}

	private void doBack() {
		// The transition is set right after finish() so that the slide-right animation plays as
		// this screen closes.
		finish();
		overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_exit);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The tracker is started and stopped in step with onStart and onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
