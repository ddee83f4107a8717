/*
 * Restores an existing account from a phone number or an email address plus a password. Confirm
 * sorts the ID as a phone number (8 to 16 digits, with a country code needed from the ISO text) or
 * an email, checks the password length and sends the request through RestoreAuthApi while a
 * spinner shows. The reply is posted back through mHandler. On success it saves the user id, code
 * and token, appends the phone or email to the stored lists and shows a completion dialog.
 * Accepting that dialog swaps the registration container to FirstRegistProfileFragment. Tapping
 * the country code opens a chooser whose choice comes back through onSelectIso.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zallalix.WaZapp.DialogFragment.IsoChoiceDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.webapi.RestoreAuthApi;

public class RestoreFragment extends Fragment implements YesNoDialogFragment.YesNoListener,
		RestoreAuthApi.RestoreAuthListener, IsoChoiceDialogFragment.IsoSelectListener {

	private Activity mActivity;
	private Fragment mThis;
	private WaZappPreference mPref;
	private ProgressDialog mProgressDialog;
	private EditText mRestoreEdit;
	private EditText mRestorePasswordEdit;
	private Button mCancelBtn;
	private Button mConfirmBtn;
	private TextView mISOText;
	/**
	 * The confirm handler sets mSmsNumber for a phone ID and clears it for an email ID;
	 * onReturnRestoreAuth tests it to decide whether to store the phone number or the email.
	 */
	private String mSmsNumber = null;
	private String mEmail = null;
	private String mCountryCode = null;
	private String mPhoneNumber = null;
	private Handler mHandler = new Handler();
	/**
	 * This tag separates the completion dialog from error dialogs in onYesButton.
	 */
	private final String DIALOG_TAG_COMPLEATE_RESTORE = "compleate_restore";

	public static String TAG_ERROR = "error";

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
		View v = inflater
				.inflate(R.layout.fragment_restore, container, false);

		mThis = this;
		mActivity = getActivity();

		mRestoreEdit = (EditText) v.findViewById(R.id.restore_id_edit);
		mRestorePasswordEdit = (EditText) v.findViewById(R.id.restore_password_edit);
		mCancelBtn = (Button) v.findViewById(R.id.cancel_btn);
		mConfirmBtn = (Button) v.findViewById(R.id.confirm_btn);
		mISOText = (TextView) v.findViewById(R.id.iso_text);

		mPref = new WaZappPreference(mActivity);
		mPref.allLoadMydata();

		mCancelBtn.setOnClickListener(mOnClickCancel);
		mConfirmBtn.setOnClickListener(mOnConfirmCancel);
		mISOText.setOnClickListener(mOnClickIso);

		String[] data = Utils.getTelData(getActivity());
		// data[1] is turned into a country code with convertCountryIsoToCode; when that gives
		// null, the ISO text keeps its layout value.
		if (data[1] != null) {
			String code = Utils.convertCountryIsoToCode(data[1]);
			if (code != null) {
				mISOText.setText("+" + code);
			}
		}

		// The spinner is only set up here and is shown later, when the confirm handler sends a
		// request.
		initProgress();
		return v;
	}

	private View.OnClickListener mOnClickCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			WaZappUtils.goBack(mActivity, getActivity()
					.getSupportFragmentManager());
		}
	};

	private View.OnClickListener mOnConfirmCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String restoreId = mRestoreEdit.getText().toString();
			String password = mRestorePasswordEdit.getText().toString();
			// The code is read as shown, with its leading "+", for example "+81".
			mCountryCode = mISOText.getText().toString();

			Pattern p;
			Matcher m;
			// For example, "09012345678" (11 digits) is taken as a phone number, while "1234567"
			// (7 digits) falls through to the email check and fails it.
			p = Pattern.compile("^[0-9]{8,16}$");
			m = p.matcher(restoreId);
			if (!m.find()) {
				// The part after "@" needs at least two characters, so "a@bc" passes but "a@b" is
				// rejected as an invalid ID.
				p = Pattern
						.compile("^[a-zA-Z0-9][a-zA-Z0-9._-]*@[a-zA-Z0-9_-][a-zA-Z0-9._-]+$");
				m = p.matcher(restoreId);
				if (m.find()) {
					mEmail = restoreId;
					mSmsNumber = null;
				} else {
					errorPopUp(mActivity.getResources().getString(
							R.string.failed_restore_auth_invalid_id));
					return;
				}
			} else {
				if (mCountryCode == null || mCountryCode.equals("") ) {
					errorPopUp(mActivity.getResources().getString(
							R.string.failed_restore_auth_invalid_id));
					return;
				}
				mPhoneNumber = restoreId;
				mSmsNumber = Utils
						.convertSMSNumberFromCountryCode(mPhoneNumber, mCountryCode);
				// If the converted number starts with "+", that character is dropped, so the
				// number is sent without it.
				if (mSmsNumber.charAt(0) == '+') {
					mSmsNumber = mSmsNumber.substring(1);
				}
			}

			// The password is checked only after the ID passes; a password of 5 characters shows
			// an error and sends nothing.
			if (password.length() < 6 ) {
				errorPopUp(mActivity.getResources().getString(
						R.string.failed_restore_auth_invalid_password));
			} else {
				RestoreAuthApi webapi = new RestoreAuthApi(
						mThis);
				if (mSmsNumber != null) {
					// The password goes through Utils.stringEncrypt before it is passed to the
					// API.
					webapi.RestoreAuth(mSmsNumber, Utils.stringEncrypt( password) );
				} else {
					webapi.RestoreAuth(mEmail, Utils.stringEncrypt( password) );
				}
				mProgressDialog.show();
			}
		}
	};

	private View.OnClickListener mOnClickIso = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The "+" shown in the text is stripped, so "+81" is passed as "81"; with empty text,
			// no iso_code argument is given to the chooser.
			String iso_code = mISOText.getText().toString();
			if (iso_code != null && !iso_code.equals("") ) {
				if (iso_code.charAt(0) == '+') {
					iso_code = iso_code.substring(1);
				}
			} else {
				iso_code = null;
			}
			IsoChoiceDialogFragment dialogFragment = new IsoChoiceDialogFragment(
					(IsoChoiceDialogFragment.IsoSelectListener) mThis);
			Bundle args = new Bundle();
			if (iso_code != null) {
				args.putString("iso_code", iso_code);
			}
			dialogFragment.setArguments(args);
			dialogFragment.show(getActivity().getSupportFragmentManager(),
					"dialog");
		}
	};

	@Override
	public void onYesButton(String tag) {
		if (tag.equals(DIALOG_TAG_COMPLEATE_RESTORE)) {
			FragmentManager fm = getActivity().getSupportFragmentManager();

			// The pop is inclusive, so the "fragment_regist" entry and every entry above it leave
			// the back stack before the replacement.
			fm.popBackStack(
					"fragment_regist",
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			FragmentTransaction ft = fm.beginTransaction();
			Fragment firstRegistProfileFragment = new FirstRegistProfileFragment();
			ft.setCustomAnimations(R.anim.slide_left_enter,
					R.anim.slide_left_exit, R.anim.slide_right_enter,
					R.anim.slide_right_exit);

			// The transaction is not added to the back stack, so Back does not return to this
			// screen.
			ft.replace(R.id.fragment_regist, firstRegistProfileFragment,
					"fragment_regist");
			ft.commit();
		}
	}

	@Override
	public void onNoButton(String tag) {
	}

	public void errorPopUp(String msg) {
		YesNoDialogFragment dialogFragment = new YesNoDialogFragment(
				(YesNoDialogFragment.YesNoListener) mThis);
		Bundle args = new Bundle();
		args.putString("Tag", TAG_ERROR);
		args.putString("YesBtn",
				mActivity.getResources().getString(R.string.close));
		args.putString("Msg", msg);
		dialogFragment.setArguments(args);
		dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	/**
	 * プログレス初期化
	 */
	private void initProgress() {
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage(mActivity.getResources().getString(
				R.string.loading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
	}

	@Override
	public void onReturnRestoreAuth(final int error, final int response_code,
			final String user_id, final String user_code,
			final String user_token) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();

				// The transport error comes first; response code 301 means an invalid ID, 302 an
				// invalid password, and any other nonzero code shows the code itself.
				if (error != 0) {
					errorPopUp(mActivity.getResources().getString(
							R.string.failed_restore_auth)
							+ "\n" + "ErrorCode:" + error);
				} else if (response_code == 301) {
					errorPopUp(mActivity.getResources().getString(
							R.string.failed_restore_auth_invalid_id));
				} else if (response_code == 302) {
					errorPopUp(mActivity.getResources().getString(
							R.string.failed_restore_auth_invalid_password));
				} else if (response_code != 0) {
					errorPopUp(mActivity.getResources().getString(
							R.string.failed_restore_auth)
							+ "\n" + "ErrorCode:" + response_code);
				} else {
					// All preference changes between beginEdit and editCommitMyData are committed
					// together.
					mPref.beginEdit();
					mPref.setUserId(user_id);
					mPref.setUserCode(user_code);
					mPref.setUserToken(user_token);

					if (mSmsNumber != null) {
						// 電話番号
						String newPhoneNumber = WaZappUtils.makeAddData(mPref.phone_numbers, mPhoneNumber );
						String newCountryCode = WaZappUtils.makeAddData(mPref.phone_number_country_codes, mCountryCode );
						mPref.setPhoneNumbers(newPhoneNumber);
						mPref.setPhoneNumberCountryCodes(newCountryCode);
					} else {
						// メールアドレス
						String newMails = WaZappUtils.makeAddData(mPref.mails, mEmail );
						mPref.setMails(newMails);
					}

					mPref.setSetPass(true);
					mPref.setRegistSequence(1);
					mPref.editCommitMyData();

					YesNoDialogFragment dialogFragment = new YesNoDialogFragment(
							(YesNoDialogFragment.YesNoListener) mThis);
					Bundle args = new Bundle();
					args.putString("Tag", DIALOG_TAG_COMPLEATE_RESTORE);
					args.putString(
							"YesBtn",
							mActivity.getResources().getString(R.string.ok));
					args.putString(
							"Msg",
							mActivity.getResources().getString(
									R.string.regist_complete_popup_text));
					// The completion dialog gets "check_on" set to "ON"; the error dialogs do not.
					args.putString("check_on", "ON");
					dialogFragment.setArguments(args);
					dialogFragment.show(getActivity()
							.getSupportFragmentManager(), "dialog");
				}
			}
		});
	}

	@Override
	public void onSelectIso(String iso_code) {
		// A null choice leaves the displayed code unchanged; otherwise the "+" stripped by
		// mOnClickIso is added back.
		if (iso_code != null) {
			mISOText.setText("+" + iso_code);
		}
	}
}
