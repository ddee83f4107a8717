/*
 * Runs a two-step email registration screen: the user enters an address and sends it, then enters
 * a five-digit PIN to activate it. The send click checks the address format and calls
 * EmailRegistApi. That callback, posted through mHandler, either shows an error dialog or locks
 * the address step and unlocks the PIN step. The confirm click checks the PIN and calls
 * EmailActivateApi with the address kept in mEmail from the send step. On success the address is
 * appended to the stored mail list, and a completion dialog appears whose Yes button returns to
 * the previous screen. Both requests show a non-cancelable spinner that only their callbacks
 * dismiss.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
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
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.webapi.EmailActivateApi;
import jp.zallalix.WaZapp.webapi.EmailRegistApi;

/**
 * Serves as listener for its own dialogs and for both web API calls, each of which is given mThis.
 */
public class RegistEmailFragment extends Fragment implements YesNoDialogFragment.YesNoListener, EmailRegistApi.EmailRegistListener, EmailActivateApi.EmailActivateListener {

	/**
	 * Dialog tags are put in the dialog arguments and come back in onYesButton; only TAG_COMPLETE
	 * triggers navigation.
	 */
	public static String TAG_COMPLETE = "compleate";
	public static String TAG_ERROR = "error";
	
	private WaZappPreference mPref;
	
	private Fragment mThis;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Created together with the fragment, so posted work runs on that thread; both API callbacks
	 * go through it before touching views.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Set only by the send click; the confirm step activates this value, and the address field is
	 * disabled once registration succeeds, so it cannot drift from what was sent.
	 */
	private String mEmail;
	private EditText mEmailEdit;
	private EditText mPinCodeEdit;
	private Button mSendBtn;
	private Button mCancelBtn;
	private Button mConfirmBtn;
	/**
	 * Overlays that grey out a step: area2 covers the PIN step until registration succeeds, and
	 * area1 covers the address step after that.
	 */
	private FrameLayout mInactiveArea1;
	private FrameLayout mInactiveArea2;
	
	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_regist_email, container, false);

		mThis = this;
		
		mEmailEdit = (EditText) v.findViewById(R.id.email_edit);
		mPinCodeEdit = (EditText) v.findViewById(R.id.pin_code_edit);
		mSendBtn = (Button) v.findViewById(R.id.send_btn);
		mCancelBtn = (Button) v.findViewById(R.id.cancel_btn);
		mConfirmBtn = (Button) v.findViewById(R.id.confirm_btn);
		mInactiveArea1 = (FrameLayout) v.findViewById(R.id.inactive_area1);
		mInactiveArea2 = (FrameLayout) v.findViewById(R.id.inactive_area2);
		
		// The click handlers and callbacks later read user_code, user_token and mails from this
		// object, so it is loaded before any listener can fire.
		mPref = new WaZappPreference(getActivity());
		mPref.allLoadMydata();
		
		//認証コード入力エリアをグレーアウトさせる
		mInactiveArea2.setVisibility(View.VISIBLE);
		
		mSendBtn.setOnClickListener(mOnClickSend);
		mCancelBtn.setOnClickListener(mOnClickCancel);
		mConfirmBtn.setOnClickListener(mOnConfirmCancel);
		
		mEmailEdit.setOnEditorActionListener(mOnClickEnter);
		mPinCodeEdit.setOnEditorActionListener(mOnClickEnter);
		
		// Builds the single spinner shared by both requests; it is shown after each API call and
		// dismissed at the start of each callback.
		initProgress();
		
		return v;
	}

	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onYesButton(String tag) {
		// Only the completion dialog leads back; Yes on an error dialog does nothing here, so the
		// form stays as it was for another try.
		if(tag.equals(TAG_COMPLETE)) {
			WaZappUtils.goBack(getActivity(), getFragmentManager());
		}
	}

	@Override
	public void onNoButton(String tag) {
	}

	/**
	 * 送信処理
	 * Emailアドレスの形式チェックのみ行う<br>
	 * Emailの存在チェックは行わないようにする
	 */
	private View.OnClickListener mOnClickSend = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mEmail = mEmailEdit.getText().toString();
			//入力チェック
	        Pattern pattern = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9._-]*@[a-zA-Z0-9_-][a-zA-Z0-9._-]+$");
	        Matcher matcher = pattern.matcher(mEmail);
			if (!matcher.find()) {
				errorPopUp(getActivity().getResources().getString(R.string.failed_email_regist_valid_email));
			} else {
				//送信処理
				EmailRegistApi webapi = new EmailRegistApi(mThis);
				webapi.EmailRegist(mPref.user_code, mPref.user_token, mEmail);
				// Not cancelable, so it stays up until onReturnEmailRegist dismisses it.
				mProgressDialog.show();
			}
		}
	};

	/**
	 * キャンセルボタンクリック
	 */
	private View.OnClickListener mOnClickCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			WaZappUtils.goBack(getActivity(), getFragmentManager());
		}
	};
	
    /**
     * 確定ボタン処理
     */
    private View.OnClickListener mOnConfirmCancel = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String pin_code = mPinCodeEdit.getText().toString();
			
			//入力チェック
	        Pattern mPattern = Pattern.compile("^[0-9]{5}$");
	        Matcher matcher = mPattern.matcher(pin_code);
			if (!matcher.find()) {
				errorPopUp(getActivity().getResources().getString(R.string.failed_email_regist_invalid_pin_code));
			} else {
				//アクティベート処理
				EmailActivateApi webapi = new EmailActivateApi(mThis);
				// Sends mEmail from the last successful send step rather than re-reading the
				// address field.
				webapi.EmailActivate(mPref.user_code, mPref.user_token, mEmail, pin_code);
				mProgressDialog.show();
			}
		}
	};
    
	private TextView.OnEditorActionListener mOnClickEnter = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Hides the keyboard on a hardware Enter key or the IME Go action. event can be null,
            // hence the null check before reading its key code.
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
            		(actionId == EditorInfo.IME_ACTION_GO)) {
            	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            	imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            	imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
			// Returns true for every action, including ones that did not hide the keyboard, so the
			// editor's default action handling never runs.
			return true;
		}
	};
	
	/**
	 * Pop UPダイアログ表示
	 * @param msg
	 */
	public void errorPopUp(String msg) {
    	// Error dialogs report back with TAG_ERROR, which onYesButton ignores.
    	YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoDialogFragment.YesNoListener) mThis);
		Bundle bundle = new Bundle();
        bundle.putString("Tag", TAG_ERROR);
        bundle.putString("YesBtn", getActivity().getResources().getString(R.string.close));
        bundle.putString("Msg", msg);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}
	
	private void initProgress() {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
	}

	// ----------Web-API受信
	@Override
	public void onReturnEmailRegist(final int error, final int response_code) {
		// Posted to mHandler so the dialogs and view changes run on the fragment's creation
		// thread, whichever thread delivers the callback.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mProgressDialog.dismiss();
				// The transport error is checked first, then the server code. 302 gets the
				// already-registered message, any other nonzero code is shown with its number, and
				// only 0 counts as success. E.g. error 0 with response 500 shows the generic
				// failure plus "ErrorCode:500".
				if (error != 0) {
					errorPopUp(getActivity().getResources().getString(R.string.failed_email_regist) + "\n" + "ErrorCode:" + error);
				} else if (response_code == 302) {
					errorPopUp(getActivity().getResources().getString(R.string.failed_email_regist_already_email));
				} else if (response_code != 0) {
					errorPopUp(getActivity().getResources().getString(R.string.failed_email_regist) + "\n" + "ErrorCode:" + response_code);
				} else {
					//送信エリアをグレーアウト
					mInactiveArea1.setVisibility(View.VISIBLE);
					
					//送信Editのロック
					mEmailEdit.setEnabled(false);
					
					//送信ボタンのロック
					mSendBtn.setSelected(true);
					mSendBtn.setEnabled(false);
					
					//その他のロックの解除
					mInactiveArea2.setVisibility(View.GONE);
					mPinCodeEdit.setEnabled(true);
					mCancelBtn.setEnabled(true);
					mConfirmBtn.setEnabled(true);
				}
			}
		});
	}

	@Override
	public void onReturnEmailActivate(final int error, final int response_code) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mProgressDialog.dismiss();
				if (error != 0) {
					errorPopUp(getActivity().getResources().getString(R.string.failed_email_activate) + "\n" + "ErrorCode:" + error);
				} else if (response_code == 301) {
					errorPopUp(getActivity().getResources().getString(R.string.failed_email_activate_invalid_pin_code));
				} else if (response_code != 0) {
					errorPopUp(getActivity().getResources().getString(R.string.failed_email_activate) + "\n" + "ErrorCode:" + response_code);
				} else {
					
					//EMailを保存
					String mails;
					if(mPref.mails == null || mPref.mails.equals("")) {
						mails = mEmail;
					} else {
						mails = mPref.mails + "," + mEmail;
					}
					// Changes are written between beginEdit and editCommitMyData.
					mPref.beginEdit();
					mPref.setMails(mails);
					mPref.editCommitMyData();
					
					//完了メッセージ表示
			    	YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoDialogFragment.YesNoListener) mThis);
					Bundle bundle = new Bundle();
					bundle.putString("check_on", "ON");
			        // TAG_COMPLETE makes this dialog's Yes button go back via onYesButton.
			        bundle.putString("Tag", TAG_COMPLETE);
			        bundle.putString("YesBtn", getActivity().getResources().getString(R.string.done));
			        bundle.putString("Msg", getActivity().getResources().getString(R.string.app_setting_add_email_popup_text));
			        dialogFragment.setArguments(bundle);
			        dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
				}
			}
		});
	}
	
	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		
    	// Hides the keyboard when the screen is left, using the email field's window token; both
    	// hide flags are tried in turn.
    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(mEmailEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    	imm.hideSoftInputFromWindow(mEmailEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
    	imm.hideSoftInputFromWindow(mEmailEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    	imm.hideSoftInputFromWindow(mEmailEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
}
