package jp.zallalix.WaZapp.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.TwitterUtils;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.webapi.TwitterRegistApi;

import twitter4j.auth.AccessToken;

/**
 * Links the user's Twitter account: signs in to Twitter with a screen name and password, links
 * the account's numeric id to the WaZapp account (TwitterRegistApi), then stores the screen name
 * and the access token and secret (encrypted) in preferences, and goes back to the account
 * screen.
 */
public class RegistTwitterFragment extends Fragment implements YesNoDialogFragment.YesNoListener,
TwitterRegistApi.TwitterRegistListener {

	public static String TAG_COMPLETE = "complete";
	public static String TAG_ERROR = "error";

	private WaZappPreference mPref;
	private Fragment mThis;
	private ProgressDialog mProgressDialog;
	/**
	 * Bound to the thread that constructs the fragment. The sign-in thread and the web API post
	 * their view changes through it.
	 */
	private Handler mHandler = new Handler();

	private EditText mScreenNameEdit;
	private EditText mPasswordEdit;
	private Button mSignInBtn;

	/** The token of the sign-in being linked; kept until the backend has answered. */
	private AccessToken mAccessToken;
	private String mScreenName;

	public RegistTwitterFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_regist_twitter, container, false);

		mThis = this;

		mScreenNameEdit = (EditText) v.findViewById(R.id.screen_name_edit);
		mPasswordEdit = (EditText) v.findViewById(R.id.password_edit);
		mSignInBtn = (Button) v.findViewById(R.id.signin_btn);

		mPref = new WaZappPreference(getActivity());
		mPref.allLoadMydata();

		mSignInBtn.setOnClickListener(mOnClickSignIn);
		mPasswordEdit.setOnEditorActionListener(mOnClickEnter);

		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);

		return v;
	}

	private View.OnClickListener mOnClickSignIn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String name = mScreenNameEdit.getText().toString().trim();
			if (name.startsWith("@")) {
				name = name.substring(1);
			}
			final String screenName = name;
			final String password = mPasswordEdit.getText().toString();
			if (screenName.equals("") || password.equals("")) {
				errorPopUp(getActivity().getResources().getString(R.string.regist_twitter_input_error));
				return;
			}
			hideKeyboard();
			mProgressDialog.show();

			// The sign-in goes to the network, so it runs on a worker thread; the link request then
			// runs on the web API's own thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final AccessToken accessToken = TwitterUtils.getAccessToken(screenName, password);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (getActivity() == null) {
								// the screen was left meanwhile
								return;
							}
							if (accessToken == null) {
								mProgressDialog.dismiss();
								errorPopUp(getActivity().getResources().getString(R.string.failed_twitter_signin));
								return;
							}
							mAccessToken = accessToken;
							mScreenName = accessToken.getScreenName() != null ? accessToken.getScreenName() : screenName;
							TwitterRegistApi webapi = new TwitterRegistApi(mThis);
							webapi.TwitterRegist(mPref.user_code, mPref.user_token, String.valueOf(accessToken.getUserId()));
						}
					});
				}
			}).start();
		}
	};

	@Override
	public void onReturnTwitterRegist(final int status, final int response_code) {
		// Called on the web API's thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				if (getActivity() == null) {
					return;
				}
				if (status != 0) {
					errorPopUp(getActivity().getResources().getString(R.string.failed_twitter_regist) + "\nErrorCode:" + status);
				} else if (response_code == TwitterRegistApi.ALREADY_TWITTERID) {
					errorPopUp(getActivity().getResources().getString(R.string.failed_twitter_regist_already));
				} else if (response_code != 0) {
					errorPopUp(getActivity().getResources().getString(R.string.failed_twitter_regist) + "\nErrorCode:" + response_code);
				} else {
					// Stored encrypted; Utils.stringDecryptionCommon reads them back.
					mPref.beginEdit();
					mPref.setTwitters(mScreenName);
					mPref.setTwitterAccessToken(Utils.stringEncrypt(mAccessToken.getToken()));
					mPref.setTwitterAccessTokenSecret(Utils.stringEncrypt(mAccessToken.getTokenSecret()));
					mPref.editCommitMyData();

					YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoDialogFragment.YesNoListener) mThis);
					Bundle bundle = new Bundle();
					bundle.putString("check_on", "ON");
					bundle.putString("Tag", TAG_COMPLETE);
					bundle.putString("YesBtn", getActivity().getResources().getString(R.string.done));
					bundle.putString("Msg", getActivity().getResources().getString(R.string.regist_twitter_complete));
					dialogFragment.setArguments(bundle);
					getActivity().getSupportFragmentManager().beginTransaction().add(dialogFragment, "dialog").commitAllowingStateLoss();
				}
			}
		});
	}

	@Override
	public void onYesButton(String tag) {
		// Back to the account screen, which shows the linked account.
		if (tag.equals(TAG_COMPLETE)) {
			WaZappUtils.goBack(getActivity(), getFragmentManager());
		}
	}

	@Override
	public void onNoButton(String tag) {
	}

	private TextView.OnEditorActionListener mOnClickEnter = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
					(actionId == EditorInfo.IME_ACTION_GO)) {
				hideKeyboard();
			}
			return true;
		}
	};

	public void errorPopUp(String msg) {
		YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoDialogFragment.YesNoListener) mThis);
		Bundle bundle = new Bundle();
		bundle.putString("Tag", TAG_ERROR);
		bundle.putString("YesBtn", getActivity().getResources().getString(R.string.close));
		bundle.putString("Msg", msg);
		dialogFragment.setArguments(bundle);
		getActivity().getSupportFragmentManager().beginTransaction().add(dialogFragment, "dialog").commitAllowingStateLoss();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mScreenNameEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		imm.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		imm.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The keyboard must not stay open over the next screen.
		hideKeyboard();
	}
}
