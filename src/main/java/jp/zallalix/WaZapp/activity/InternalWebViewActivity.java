/*
 * Shows one of four fixed web pages in an InternalWebViewFragment, picked by the "mode" extra, and
 * closes with a slide-right transition. onCreate turns the mode into a URL and a title and passes
 * both to the fragment as "url" and "title" arguments. It then adds the fragment under a tag, and
 * on restore it only looks the fragment up again by that tag. Analytics tracking starts and stops
 * with the activity.
 */
package jp.zallalix.WaZapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Locale;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.callback.ActivityCallback;
import jp.zallalix.WaZapp.fragment.InternalWebViewFragment;

public class InternalWebViewActivity extends FragmentActivity implements ActivityCallback{

	public static final String KEY_MODE = "mode";
	public static final String MODE_TERM_OF_USE = "1";
	public static final String MODE_FAQ = "2";
	public static final String MODE_PRIVACY_POLICY = "3";
	public static final String MODE_TWITTER = "4";

	private static final String URL_TERM_OF_USE = "https://api.sample-chat.example/docs/tou_JA.html";
	private static final String URL_FAQ_JA = "https://api.sample-chat.example/docs/faq_JA.html";
	private static final String URL_FAQ_EN = "https://api.sample-chat.example/docs/faq_EN.html";
	private static final String URL_PRIVACY_POLICY = "https://api.sample-chat.example/docs/privacy_policy_JA.html";
	private static final String URL_TWITTER = "http://twitter.com/samplechat_app";

	Fragment internalWebViewFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_internal_webview);

		if (savedInstanceState != null) {
			// The fragment manager restores the fragment itself, so building a new one here would
			// add a second copy.
			internalWebViewFragment = getSupportFragmentManager().findFragmentByTag("internal_webview_content");
			return;
		}

		Intent it = getIntent();
		String mode = it.getStringExtra(KEY_MODE);

		// A missing or unknown mode falls through every branch and leaves the terms-of-use page
		// with an empty title.
		String url = URL_TERM_OF_USE;
		String title = "";
		if (mode != null && mode.equals(MODE_TERM_OF_USE)) {
			url = URL_TERM_OF_USE;
			title = getResources().getString(R.string.webview_term_of_use_title);
		} else if (mode != null && mode.equals(MODE_FAQ)) {
			// Matches only language Japanese with country Japan, so a default locale of plain "ja"
			// with no country gets the English FAQ.
			if (Locale.JAPAN.equals(Locale.getDefault())) {
				url = URL_FAQ_JA;
			} else {
				url = URL_FAQ_EN;
			}
			title = getResources().getString(R.string.webview_faq_title);
		} else if (mode != null && mode.equals(MODE_PRIVACY_POLICY)) {
			url = URL_PRIVACY_POLICY;
			title = getResources().getString(R.string.webview_privacy_policy_title);
		} else if (mode != null && mode.equals(MODE_TWITTER)) {
			url = URL_TWITTER;
			title = getResources().getString(R.string.webview_twitter_title);
		}

		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("title", title);

		internalWebViewFragment = new InternalWebViewFragment();
		internalWebViewFragment.setArguments(args);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.internal_webview_content, internalWebViewFragment, "internal_webview_content").
			commit();
	}

	@Override
	public void onFinishActivity(String nextAct, String param){
		// Called back through ActivityCallback. Both arguments are ignored and the activity just
		// closes.
		doBack();
	}

	@Override
	public void onFinishActivity(String nextAct, String[] param) {
	}

	@Override
	public void onBackPressed() {
		// The superclass already finishes the activity, and doBack then applies the slide-right
		// exit animation.
		super.onBackPressed();
		doBack();
	}

	private void doBack() {
		finish();
		overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_exit);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
