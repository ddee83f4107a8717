/*
 * Lets the user log in with an ID and password. onCreateView wires the fields and buttons. The
 * accept listener checks the input locally, then either shows an error dialog or starts the auth
 * request and shows a blocking spinner. The result arrives in onReturnWazappIdAuth, which hides
 * the spinner and then shows an error, or saves the returned user data to preferences and shows a
 * completion dialog. Confirming that dialog in onYesButton clears the whole back stack, while
 * Cancel only goes back.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.webapi.WazappIdAuthApi;

public class LoginWaZappIdFragment extends Fragment implements
		YesNoDialogFragment.YesNoListener,
		WazappIdAuthApi.WazappIdAuthListener {

	/**
	 * Dialog tag that onYesButton checks, so that only the completion dialog clears the back
	 * stack.
	 */
	private final String DIALOG_TAG_COMPLEATE_WAZAPPID_AUTH = "compleate_wazappid_auth";

	public static String TAG_ERROR = "error";
	private Button mCancelBtn, mAccesptBtn;
	private EditText mWazappIdEdit, mPasswordEdit;
	private WaZappPreference mPref;
	/**
	 * Kept so the anonymous listeners can pass the fragment itself as a dialog or API listener.
	 */
	private Fragment mThis;
	private ProgressDialog mProgressDialog;
	/**
	 * Created with the fragment, so it is bound to the Looper of the thread that built the
	 * fragment; results are posted to that thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_login_wazappid, container,
				false);
		mThis = this;

		mWazappIdEdit = (EditText) v.findViewById(R.id.wazappid_edit);
		mPasswordEdit = (EditText) v.findViewById(R.id.password_edit);

		mCancelBtn = (Button) v.findViewById(R.id.cancel_btn);
		mAccesptBtn = (Button) v.findViewById(R.id.confirm_btn);

		// Needs an attached activity, as does initProgress below, so both run here rather than in
		// a constructor.
		mPref = new WaZappPreference(getActivity());

		mCancelBtn.setOnClickListener(mOnClickCancel);
		mAccesptBtn.setOnClickListener(mOnAccespt);

		initProgress();
		return v;
	}

	private View.OnClickListener mOnClickCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			WaZappUtils.goBack(getActivity(), getFragmentManager());
		}
	};

	private View.OnClickListener mOnAccespt = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String wazappId = mWazappIdEdit.getText().toString();
			String password = mPasswordEdit.getText().toString();

			// With both anchors, find() succeeds only when the whole ID is 4 to 20 characters of
			// letters, digits, '.', '_' or '-'. For example, "ab.c" passes, while "abc" or "ab c"
			// fails.
			if (!Pattern.compile("^[0-9a-zA-Z._-]{4,20}$").matcher(wazappId)
					.find()) {
				errorPopUp(getActivity().getResources().getString(
						R.string.failed_wazappid_login_invalid_wazappid));
			} else if (password.length() < 6) {
				errorPopUp(getActivity().getResources().getString(
						R.string.failed_wazappid_login_invalid_password));
			} else {
				WazappIdAuthApi webapi = new WazappIdAuthApi(mThis);
				// The password goes through Utils.stringEncrypt before it is sent; the raw text is
				// not passed to the API.
				webapi.WazappIdAuth(wazappId, Utils.stringEncrypt(password));
				mProgressDialog.show();
			}
		}
	};

	@Override
	public void onYesButton(String tag) {
		if (tag.equals(DIALOG_TAG_COMPLEATE_WAZAPPID_AUTH)) {
			// A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, not just this
			// screen.
			getActivity().getSupportFragmentManager().popBackStackImmediate(
					null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public void onNoButton(String tag) {

	}

	/**
	 * The dialog reports back with TAG_ERROR, which onYesButton ignores, so closing it leaves the
	 * user on this screen.
	 */
	public void errorPopUp(String msg) {
		YesNoDialogFragment dialogFragment = new YesNoDialogFragment(
				(YesNoDialogFragment.YesNoListener) mThis);
		Bundle args = new Bundle();
		args.putString("Tag", TAG_ERROR);
		args.putString("YesBtn", getActivity().getResources().getString(
				R.string.close));
		args.putString("Msg", msg);
		dialogFragment.setArguments(args);
		dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	private void initProgress() {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getActivity().getResources().getString(
				R.string.loading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cannot be cancelled by the user, so it stays up until onReturnWazappIdAuth dismisses it.
		mProgressDialog.setCancelable(false);
	}

	@Override
	public void onReturnWazappIdAuth(final int error, final int response_code,
			final String user_id, final String user_code, final String user_token) {

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// The screen may have been left (the phone turned) before the result came: its
				// dialogs are gone then, and only a successful login is still stored.
				if (getActivity() != null) {
					mProgressDialog.dismiss();
				} else if (error != 0 || response_code != 0) {
					return;
				}
				// Checked in order: a nonzero error code wins over the response code; 301 and 302
				// get their own messages; any other nonzero response shows its number; only 0 and
				// 0 count as success.
				if (error != 0) {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_restore_auth)
							+ "\nErrorCode:" + error);
				} else if (response_code == 301) {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_restore_auth_invalid_id));
				} else if (response_code == 302) {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_restore_auth_invalid_password));
				} else if (response_code != 0) {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_restore_auth)
							+ "\nErrorCode:" + response_code);
				} else {
					// 成功時
					mPref.beginEdit();
					mPref.setUserId(user_id);
					mPref.setUserCode(user_code);
					mPref.setUserToken(user_token);
					mPref.setSetPass(true);
					// Writes between beginEdit and editCommitMyData are saved together by the
					// commit.
					mPref.setRegistSequence(1);
					mPref.setRegistWazappId21(true);
					mPref.editCommitMyData();
					if (getActivity() == null) {
						return;
					}

					YesNoDialogFragment dialogFragment = new YesNoDialogFragment(
							(YesNoDialogFragment.YesNoListener) mThis);
					Bundle args = new Bundle();
					args.putString("Tag", DIALOG_TAG_COMPLEATE_WAZAPPID_AUTH);
					args.putString("YesBtn", getActivity().getResources()
							.getString(R.string.ok));
					args.putString("Msg", getActivity().getResources()
							.getString(R.string.regist_complete_popup_text));
					// Passed only to the completion dialog; the error dialogs do not set it.
					args.putString("check_on", "ON");
					dialogFragment.setArguments(args);
					dialogFragment.show(getActivity()
							.getSupportFragmentManager(), "dialog");
				}
			}
		});

	}
}
