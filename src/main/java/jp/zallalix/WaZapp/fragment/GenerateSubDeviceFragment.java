/*
 * Obtains a sub device ID with an expiry time from the server and shows a per-minute countdown
 * until it expires. When the view is created it loads stored preferences; if no expiry is stored
 * or it has passed, it calls SubDeviceRegistApi behind a non-cancelable progress dialog, otherwise
 * it shows the stored ID with an animated indicator. The reply arrives in onReturnSubDeviceRegist,
 * which posts to mHandler, stores the new ID and expiry and starts the countdown. ExpireThread
 * posts a refresh once per second, hides the indicator once the expiry passes, and is stopped in
 * onStop and onDestroy.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.webapi.SubDeviceRegistApi;

public class GenerateSubDeviceFragment extends Fragment implements
		YesNoDialogFragment.YesNoListener,
		SubDeviceRegistApi.SubDeviceRegistListener {
	private Fragment mThis;
	private WaZappPreference mPref;
	/**
	 * Created with the fragment, so Runnables posted here run on the thread that built it, where
	 * the views and dialog are touched.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set back to null whenever it is stopped, so the next start builds a fresh one, since a Java
	 * Thread can be started only once.
	 */
	private ExpireThread mExpireThread = null;

	// Layout
	private Button mGeneBtn;
	private ImageView mIndicator;
	private TextView mTimeUpText;
	private TextView mDeviceId;

	// etc..
	private Animation mAnim;
	private Activity mActivity;
	private ProgressDialog mProgressDialog;

	// Tags
	public static String TAG_COMPLETE = "compleate";
	public static String TAG_ERROR = "error";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_generate_sub_device,
				container, false);

		mActivity = getActivity();
		mThis = this;

		mGeneBtn = (Button) v.findViewById(R.id.generate_btn);
		mIndicator = (ImageView) v.findViewById(R.id.indicator);
		mTimeUpText = (TextView) v.findViewById(R.id.time_up_text);
		mDeviceId = (TextView) v.findViewById(R.id.sub_device);

		// load preference
		mPref = new WaZappPreference(getActivity());
		mPref.allLoadMydata();
		mPref.loadSubDeviceId();
		mPref.loadSubDeviceExpire();

		mGeneBtn.setOnClickListener(onGenerateListener);

		initProgress();

		// A null expiry means nothing is stored yet; chkExpire also returns true for an expiry
		// that cannot be parsed, so both cases request a new ID.
		if (mPref.sub_device_expire == null || chkExpire()) {
			// Generate New SubDevice
			SubDeviceRegistApi webapi = new SubDeviceRegistApi(mThis);
			webapi.SubDeviceRegist(mPref.user_code, mPref.user_token);
			mProgressDialog.show();
		} else {
			// show indicator
			setIndicator();

			if (mExpireThread == null) {
				mExpireThread = new ExpireThread();
			}
			// In this branch a new ExpireThread is created when none exists, and
			// ExpireThread.start only starts a thread still in state NEW, so a later call from
			// onResume on the same object does nothing.
			mExpireThread.start();
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Returns true when the stored expiry, read as "yyyy-MM-dd HH:mm:ss" in GMT, is earlier than
	 * now, or when the text cannot be parsed. Callers check sub_device_expire for null first,
	 * because parse is given it directly.
	 */
	private boolean chkExpire() {

		boolean ret;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		
		try {
			SimpleDateFormat UTCformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// GMT makes the stored text count as UTC whatever the device's time zone is.
			UTCformat.setTimeZone(TimeZone.getTimeZone("GMT"));
			Timestamp expire = new Timestamp(UTCformat.parse(mPref.sub_device_expire).getTime());
			ret = now.after(expire);
		} catch (ParseException e) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Milliseconds from now until the stored expiry: negative once it has passed, and 0 when the
	 * text cannot be parsed.
	 */
	private long diffTime() {

		long ret = 0;

		try {
			SimpleDateFormat UTCformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			UTCformat.setTimeZone(TimeZone.getTimeZone("GMT"));
			Timestamp expire = new Timestamp(UTCformat.parse(mPref.sub_device_expire).getTime());
			ret = expire.getTime() - System.currentTimeMillis();
		} catch (ParseException e) {
			ret = 0;
		}

		return ret;
	}

	private void setIndicator() {
		mIndicator.setVisibility(View.VISIBLE);
		mTimeUpText.setVisibility(View.VISIBLE);

		setCountdown();
		setAnimation();
	}

	private void setCountdown() {
		// Set Countdown
		String min = diffTime() / 1000 / 60 + "";
		mTimeUpText.setText(min + "\nmin");
		mDeviceId.setText(mPref.sub_device_id);
	}

	private void setAnimation() {
		mAnim = AnimationUtils.loadAnimation(mActivity, R.anim.indicator);
		mIndicator.startAnimation(mAnim);

		// アニメーションを12コマに区切って進める
		mAnim.setInterpolator(new Interpolator() {
			private final int frameCount = 12;

			@Override
			public float getInterpolation(float input) {
				return (float) Math.floor(input * frameCount) / frameCount;
			}
		});
	}

	@Override
	public void onReturnSubDeviceRegist(final int error,
			final int response_code, final String sub_device_id,
			final String sub_device_expire) {

		// The dialog and views are only touched inside the Runnable posted to mHandler, so they
		// are handled on its thread rather than on the thread that delivered the reply.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				// The error popups need the Activity, so when the fragment is detached a failure
				// is dropped after the dialog is dismissed.
				if ((error != 0 || response_code != 0) && getActivity() == null) {
					return;
				}
				if (error != 0) {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_sub_device_regist)
							+ "\nErrorCode:" + error);
				} else if (response_code != 0) {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_sub_device_regist)
							+ "\nErrorCode:" + response_code);
				} else {

					// The new ID and expiry are stored together in one edit before the indicator
					// is shown.
					mPref.beginEdit();
					mPref.setSubDeviceId(sub_device_id);
					mPref.setSubDeviceExpire(sub_device_expire);
					mPref.editCommit();

					// show indicator
					setIndicator();

					// An existing ExpireThread is reused, and its start does nothing if it is
					// already running.
					if (mExpireThread == null) {
						mExpireThread = new ExpireThread();
					}
					mExpireThread.start();
				}
			}
		});

		return;
	}

	@Override
	public void onYesButton(String tag) {
	}

	@Override
	public void onNoButton(String tag) {
	}

	/**
	 * Shows a one-button dialog tagged TAG_ERROR; onYesButton and onNoButton are empty, so
	 * pressing the button only closes the dialog.
	 */
	public void errorPopUp(String msg) {
		YesNoDialogFragment dialogFragment = new YesNoDialogFragment(
				(YesNoDialogFragment.YesNoListener) mThis);
		Bundle args = new Bundle();
		args.putString("Tag", TAG_ERROR);
		args.putString("YesBtn",
				getActivity().getResources().getString(R.string.close));
		args.putString("Msg", msg);
		dialogFragment.setArguments(args);
		dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	View.OnClickListener onGenerateListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each tap requests a new ID, even while the current one is still valid.
			SubDeviceRegistApi webapi = new SubDeviceRegistApi(mThis);
			webapi.SubDeviceRegist(mPref.user_code, mPref.user_token);
			mProgressDialog.show();
		}

	};

	private void initProgress() {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getActivity().getResources().getString(
				R.string.loading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog can't be cancelled; it is dismissed only in onReturnSubDeviceRegist, so the
		// screen stays blocked until the server answers.
		mProgressDialog.setCancelable(false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// On each resume the indicator is hidden when nothing is stored or the ID has expired;
		// otherwise the countdown is refreshed and the thread started.
		if (mPref.sub_device_expire == null) {
			mIndicator.setVisibility(View.GONE);
			mTimeUpText.setVisibility(View.GONE);
		} else if (chkExpire()) {
			mIndicator.setVisibility(View.GONE);
			mTimeUpText.setVisibility(View.GONE);
		} else {
			// show indicator
			setIndicator();

			if (mExpireThread == null) {
				mExpireThread = new ExpireThread();
			}
			mExpireThread.start();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// stop only sets a flag, so the worker ends after its current sleep; clearing the field
		// lets the next onResume build a new thread.
		if (mExpireThread != null) {
			mExpireThread.stop();
			mExpireThread = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mExpireThread != null) {
			mExpireThread.stop();
			mExpireThread = null;
		}
	}

	/**
	 * Wraps a Thread whose loop posts one refresh to mHandler per second until stop is set; stop
	 * is volatile so the worker sees a change made on the main thread.
	 */
	private class ExpireThread {
		volatile boolean stop = false;

		private Thread ExpireThread_2 = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!stop) {
					mHandler.post(new Runnable() {
						public void run() {
							if (mPref.sub_device_expire != null) {
								if (chkExpire()) {
									// Once expired, the indicator and countdown are hidden and the
									// ID text cleared; this branch runs again each second until
									// the thread is stopped.
									mAnim.setRepeatCount(0);
									mIndicator.setVisibility(View.GONE);
									mTimeUpText.setVisibility(View.GONE);
									mDeviceId.setText(null);
								} else {
									setCountdown();
								}
							}
						}
					});

					try {
						// Interruptions are swallowed, so only the stop flag ends the loop.
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
			}
		});

		public void start() {
			if (ExpireThread_2.getState() == Thread.State.NEW) {
				ExpireThread_2.start();
			}
		}

		public void stop() {
			stop = true;
		}
	}

}
