/*
 * Runs a password-registration screen with two entry fields, live length counters and a confirm
 * button. On confirm, the fields must match and hold at least 6 characters; the encrypted text is
 * then sent through PasswordRegistApi with the user code and token loaded from WaZappPreference. A
 * spinner stays up until the API calls back through onReturnPasswordRegist, which is posted to
 * mHandler. That callback either shows an error dialog with the code or saves the password-set
 * flag and shows a success dialog, whose Yes button pops the back stack.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment.YesNoListener;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.webapi.PasswordRegistApi;
import jp.zallalix.WaZapp.webapi.PasswordRegistApi.PasswordRegistListener;

public class RegistPasswordFragment extends Fragment 
									implements YesNoListener
														,PasswordRegistListener
{
	/**
	 * mEdit1 and mEdit2 must hold equal text before anything is sent; only mEdit1's text is
	 * encrypted and sent.
	 */
	private EditText mEdit1;
	private EditText mEdit2;
	private WaZappPreference mPref;
	private Activity mActivity;
	/**
	 * Holds the fragment itself so the anonymous listeners below can pass it as a
	 * PasswordRegistListener or YesNoListener, where `this` would mean the listener.
	 */
	private Fragment mThis;
	private ProgressDialog mProgressDialog;
    
    private Button	mConfirmButton;
    
    private TextView	mMsgCount1;
    private TextView	mMsgCount2;

    /**
     * Created along with the fragment, so it posts to the looper of the thread that built the
     * fragment.
     */
    private Handler		mHandler = new Handler();

    
	/**
	 * These tags come back in onYesButton to tell which dialog was answered.
	 */
	static final String TAG_INPUT_ERROR = "input_error";
	static final String TAG_SUCCESS = "success";
	public static String TAG_ERROR = "error";


	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_regist_password, container, false);
		
		mActivity = getActivity();
		mThis = this;
		mPref = new WaZappPreference(getActivity());
		// Loads user_code and user_token, which the confirm handler sends with the password.
		mPref.allLoadMydata();
		mPref.loadSetPass();
		
		mEdit1 = (EditText)v.findViewById(R.id.password_edit1);
		mEdit2 = (EditText)v.findViewById(R.id.password_edit2);
		mConfirmButton = (Button)v.findViewById(R.id.confirm_btn);

		mMsgCount1 = (TextView)v.findViewById(R.id.word_text1);
		mMsgCount2 = (TextView)v.findViewById(R.id.word_text2);
		
		// Shows the starting lengths before any typing, e.g. "0/20" for an empty field.
		setMsgCount();
		
		mConfirmButton.setOnClickListener(onConfirmListener);
		mEdit1.addTextChangedListener(textWatchr);
		mEdit2.addTextChangedListener(textWatchr);
		// The dialog must exist before the confirm button can call show on it.
		initProgress();
		return v;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private void setMsgCount(){
		// The counter is the current length over a fixed 20: seven characters shows "7/20".
		mMsgCount1.setText(mEdit1.getText().length() + "/20");
		mMsgCount2.setText(mEdit2.getText().length() + "/20");
	}
	


	OnClickListener onConfirmListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String edit1 = mEdit1.getText().toString();
			String edit2 = mEdit2.getText().toString();
			// "abc123" in both fields passes; "abc12" in both fails at length 5; differing text
			// fails at any length.
			if( edit1.equals(edit2) && (edit1.length() >= 6) ){
				PasswordRegistApi webapi = new PasswordRegistApi(mThis);
				webapi.PasswordRegist(mPref.user_code, mPref.user_token,
										Utils.stringEncrypt(edit1), null);
				// The spinner is not cancelable, so it blocks further taps until the callback
				// dismisses it.
				mProgressDialog.show();
			}
			else{
				// The input-error dialog gets only a No label ("close"), and onNoButton does
				// nothing.
				YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
				Bundle args = new Bundle();
				args.putString("Tag", TAG_INPUT_ERROR);
				args.putString("NoBtn",getActivity().getResources().getString(R.string.close));
				args.putString("Msg",getActivity().getResources().getString(R.string.regist_password_input_error_popup));
				dialogFragment.setArguments(args);
				 
				dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
			}
		}
	};


	/**
	 * Only TAG_SUCCESS acts, leaving this screen by popping the back stack; the other tags just
	 * let the dialog close.
	 */
	public void onYesButton(String tag) {
		if( tag.equals(TAG_INPUT_ERROR) )
		{
			;
		}
		else if( tag.equals(TAG_SUCCESS) )
		{
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
		}
		
	}


	@Override
	public void onNoButton(String tag) {
		
	}

	TextWatcher textWatchr = new TextWatcher(){
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Both fields share this watcher, so both counters are redrawn on every change to
			// either one.
			setMsgCount();
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	


	@Override
	public void onReturnPasswordRegist(int error, int response_code) {
		// The dismissal, preference write and dialogs run on mHandler's thread rather than on the
		// caller's thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				// A nonzero error wins over response_code; with error 0 and response_code 3 the
				// message ends in "ErrorCode:3".
				if( error != 0 ){
					errorPopUp(getActivity().getResources().getString(R.string.failed_regist_password) + "\nErrorCode:" + error);
				}
				else{
					if( response_code != 0 ){
						errorPopUp(getActivity().getResources().getString(R.string.failed_regist_password) + "\nErrorCode:" + response_code);
					}
					else{
						// The password-set flag is saved only when both codes are 0, and it is
						// committed before the success dialog appears.
						mPref.beginEdit();
						mPref.setSetPass(true);
						mPref.editCommit();
						
						YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
						Bundle args = new Bundle();
						args.putString("Tag", TAG_SUCCESS);
						args.putString("YesBtn",getActivity().getResources().getString(R.string.ok));
						args.putString("Msg",getActivity().getResources().getString(R.string.regist_password_input_success_popup));
						dialogFragment.setArguments(args);
						
						dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
					}
				}
				
			}
		});
		
	}
	
	/**
	 * Uses TAG_ERROR, which onYesButton ignores, so pressing the button only closes the dialog.
	 */
	public void errorPopUp(String msg){
		YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
		Bundle args = new Bundle();
		args.putString("Tag", TAG_ERROR);
		args.putString("YesBtn",getActivity().getResources().getString(R.string.close));
		args.putString("Msg",msg);
		dialogFragment.setArguments(args);
		 
		dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}
	
	private void initProgress(){
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the soft keyboard from both fields' windows when the fragment pauses.
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEdit1.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
		imm.hideSoftInputFromWindow(mEdit1.getWindowToken(), InputMethodManager.SHOW_FORCED);
		imm.hideSoftInputFromWindow(mEdit2.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
		imm.hideSoftInputFromWindow(mEdit2.getWindowToken(), InputMethodManager.SHOW_FORCED);
		
	}

}
