package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.callback.ActivityCallback;

/**
 * Splash screen. After SPLASH_TIME it asks the host to go on to the talk list; the host
 * (SplashActivity) sends first-time and unfinished-ID users to the tutorial instead, and the talk
 * list itself shows the unfinished registration steps (NoRegistFragment, PimPermitFragment).
 */
public class SplashFragment extends Fragment {

	/** How long the splash stays, in milliseconds. */
	static final long SPLASH_TIME = 1500;

	static final String NEXT_ACTIVITY = ".activity.TalkListActivity";

	private ActivityCallback mListener;

	private Handler mHandler = new Handler();

	public SplashFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ActivityCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ActivityCallback");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_splash, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Counted again from the start whenever the splash comes back into view.
		mHandler.postDelayed(mFinishSplash, SPLASH_TIME);
	}

	@Override
	public void onStop() {
		mHandler.removeCallbacks(mFinishSplash);
		super.onStop();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	private Runnable mFinishSplash = new Runnable() {
		@Override
		public void run() {
			if (mListener != null) {
				mListener.onFinishActivity(NEXT_ACTIVITY, (String) null);
			}
		}
	};
}
