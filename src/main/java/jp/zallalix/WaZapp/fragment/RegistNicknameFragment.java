/*
 * Edits the user's nickname. The field is prefilled from stored preferences, and a counter shows
 * the current length out of 30. Save either closes the screen unchanged or stores the name and
 * sends it to the server. The name is written to preferences before ProfileRegistApi is called;
 * onReturnProfileRegist then dismisses the spinner and either shows an error dialog or pops the
 * back stack. Error dialogs use this fragment as listener, but its Yes/No handlers do nothing, so
 * the screen stays open for another Save.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.webapi.ProfileRegistApi;

public class RegistNicknameFragment extends Fragment implements ProfileRegistApi.ProfileRegistListener, YesNoDialogFragment.YesNoListener {

	public static String TAG_ERROR = "error";
	
	/**
	 * Cached in onCreateView and used by onPause to reach the input method service.
	 */
	private Activity mActivity;
	private WaZappPreference mPref;
	private EditText mNickNameEdit;
    private TextView mMsgCount;
    private Button mSaveBtn;

	private Fragment mThis;
	
	private ProgressDialog mProgressDialog;

	// Name as it was when the screen opened, i.e. before any request from this screen.
	private String mInitialName;

	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_regist_nickname, container, false);
		
		mActivity = getActivity();
		mThis = this;

		mPref = new WaZappPreference(getActivity());
		mPref.allLoadMydata();

		mNickNameEdit = (EditText) v.findViewById(R.id.nickname_edit);
		mMsgCount = (TextView) v.findViewById(R.id.word_text);
		mSaveBtn = (Button) v.findViewById(R.id.save_btn);
		
		mInitialName = mPref.wazapp_name;
		mNickNameEdit.setText(mPref.wazapp_name);
		mNickNameEdit.setSelection(mPref.wazapp_name.length());  
		// Sets the counter once here, because the watcher is only added afterwards and the setText
		// above does not trigger it.
		setMsgCount();
	
	    //ニックネームEdit init
		mNickNameEdit.addTextChangedListener(textWatchr);
		
		mSaveBtn.setOnClickListener(onSaveListener);
		
		initProgress();
		
		return v;
	}
	
	
	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	/**
	 * Recounts after each edit; only afterTextChanged does any work.
	 */
	TextWatcher textWatchr = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			setMsgCount();
		}
	};

    @Override
	public void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mNickNameEdit.getWindowToken(),InputMethodManager.HIDE_IMPLICIT_ONLY);
		imm.hideSoftInputFromWindow(mNickNameEdit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

	}
	
	private void setMsgCount() {
		// Only displays the count; the 30 is fixed text, and nothing here limits input. E.g.
		// "Taro" shows "4/30".
		mMsgCount.setText(String.valueOf(mNickNameEdit.getText().length()) + "/" + "30");
	}
	
	private void initProgress() {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
	}


	/**
	 * 保存ボタン処理
	 */
	View.OnClickListener onSaveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String text_edit = mNickNameEdit.getText().toString();
			// An unchanged name closes the screen without a server request. After a failed
			// request the stored name no longer matches mInitialName, so any name is sent again.
			if(text_edit.equals(mInitialName) && text_edit.equals(mPref.wazapp_name)) {
				FragmentManager fm = getFragmentManager();
	    		fm.popBackStack();
			} else {
				// Committed locally before the request, so the new name stays stored whatever the
				// server answers.
				mPref.beginEdit();
				mPref.setWazappName(text_edit);
				mPref.editCommitMyData();		
				//登録処理
				ProfileRegistApi webapi = new ProfileRegistApi(mThis);
				// Only the nickname argument is filled; every other profile argument is null.
				webapi.ProfileRegist(mPref.user_code, mPref.user_token, null, text_edit, null, null, null, null, null);
				// Non-cancelable, so it stays up until onReturnProfileRegist dismisses it.
				mProgressDialog.show();
			}
		}
	};
	
	/**
	 * Pop UPダイアログ表示
	 * @param msg
	 */
	public void errorPopUp(String msg) {
    	YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoDialogFragment.YesNoListener) mThis);
		Bundle bundle = new Bundle();
        bundle.putString("Tag", TAG_ERROR);
        bundle.putString("YesBtn", getActivity().getResources().getString(R.string.close));
        bundle.putString("Msg", msg);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}
	
	//----------Web-API受信設定
	@Override
	public void onReturnProfileRegist(int error, int response_code) {
		mProgressDialog.dismiss();
		// The transport error is checked first, then any nonzero server code, and each is shown
		// with its number. Only error 0 with response 0 closes the screen. E.g. response 404 shows
		// the failure text plus "ErrorCode:404".
		if (error != 0) {
			errorPopUp(getActivity().getResources().getString(R.string.failed_profile_regist) + "\n" + "ErrorCode:" + error);
		} else if (response_code != 0) {
			errorPopUp(getActivity().getResources().getString(R.string.failed_profile_regist) + "\n" + "ErrorCode:" + response_code);
		} else {
			FragmentManager fm = getFragmentManager();
    		fm.popBackStack();
		}
	}


	/**
	 * Neither button takes any action, so after an error the user remains on this screen and can
	 * press Save again.
	 */
	@Override
	public void onYesButton(String tag) {
	}


	@Override
	public void onNoButton(String tag) {
	}

}
