/*
 * Screen for a signed-in user to change their password or ask for a reset. onCreateView loads the
 * stored user data, sets up the widgets, shares one text watcher across the three password fields
 * for the "n/20" counters, and turns the forget-password text into a link. Confirm checks the
 * input locally, sends the change request through PasswordRegistApi and shows a spinner. The
 * result comes back in onReturnPasswordRegist, which shows a YesNoDialogFragment. Every dialog
 * answer returns through onYesButton, which acts on the dialog's tag. For a reset, a Yes on the
 * forget dialog calls PasswordResetApi, whose result arrives in onReturnPasswordReset.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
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
import jp.zallalix.WaZapp.Utils.LinkUtils;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.webapi.PasswordRegistApi;
import jp.zallalix.WaZapp.webapi.PasswordRegistApi.PasswordRegistListener;
import jp.zallalix.WaZapp.webapi.PasswordResetApi;
import jp.zallalix.WaZapp.webapi.PasswordResetApi.PasswordResetListener;

public class ChangePasswordFragment extends Fragment  implements YesNoListener,
	PasswordRegistListener, PasswordResetListener{
	
	/**
	 * Tags carried in each dialog's "Tag" argument so onYesButton can tell which dialog was
	 * answered.
	 */
	static final String TAG_INPUT_ERROR = "input_error";
	static final String TAG_SUCCESS = "success";
	static final String TAG_FORGET = "forget";
	static final String TAG_SUCCESS_RESET = "reset_success";
	public static String TAG_ERROR = "error";
	private Activity mActivity;
	private WaZappPreference mPref;
	
	/**
	 * Created when the fragment is constructed, so posted work runs on the looper of the
	 * constructing thread.
	 */
	private Handler mHandler = new Handler();
	
    private EditText mCurrentEdit;
	private EditText mEdit1;
	private EditText mEdit2;
	private Button mConfirmButton;
	
	private TextView mCurrentCount;
	private TextView mMsgCount1;
	private TextView mMsgCount2;
	
	private TextView mHeadText;
	/**
	 * Keeps the fragment reachable from inside the anonymous listeners, which pass it to the APIs
	 * and dialogs as their callback.
	 */
	private Fragment mThis;
	
	private ProgressDialog mProgressDialog;
	
	  /**
	   * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	   */
	  @Override
	  public void onAttach(Activity activity) {
	    super.onAttach(activity);
	  }
	
	
	
	  /**
	   * Fragmentのレイアウトを設定するメソッド。
	   */
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {
	    
	      // 画面をXMLからnewする。
	    View v = inflater.inflate(R.layout.fragment_change_password, container, false);
	    mActivity = getActivity();
	    mThis = this;
	    // The user_code and user_token read here are sent with both the change and the reset
	    // requests.
	    mPref = new WaZappPreference(getActivity());
	    mPref.allLoadMydata();
	    
	    // ウィジェットを取得する
	    mCurrentEdit = (EditText)v.findViewById(R.id.current_password_edit);
	    mEdit1 = (EditText)v.findViewById(R.id.password_edit1);
	    mEdit2 = (EditText)v.findViewById(R.id.password_edit2);
	    mConfirmButton = (Button)v.findViewById(R.id.confirm_btn);
	    mCurrentCount = (TextView)v.findViewById(R.id.current_word_text);
	    mMsgCount1 = (TextView)v.findViewById(R.id.word_text1);
	    mMsgCount2 = (TextView)v.findViewById(R.id.word_text2);
	    mHeadText = (TextView)v.findViewById(R.id.head_text);
	    TextView forgetText = (TextView)v.findViewById(R.id.forget_text);
	    
	    Resources res = getResources();
		// The link listener is a field initializer, so it is already set when it is handed over
		// here.
		LinkUtils.autoLink(forgetText, link,
				"(" + res.getString(R.string.forget_password) + ")");
		
		// 初期設定
		mHeadText.setVisibility(View.INVISIBLE);
		// Shows the starting counts, such as "0/20" for each empty field.
		setMsgCount();
	    
		// リスナー登録
		mConfirmButton.setOnClickListener(onConfirmListener);
		// One watcher serves all three fields, so any change redraws all three counters.
		mCurrentEdit.addTextChangedListener(textWatchr);
	    mEdit1.addTextChangedListener(textWatchr);
	    mEdit2.addTextChangedListener(textWatchr);
	    
	    // Must run before any click or dialog answer, since those paths call
	    // mProgressDialog.show().
	    initProgress();
	    return v;
	  }
	
	  /**
	   * ビューが生成し終わった時に呼ばれるメソッド。
	   */
	  @Override
	  public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	  }
	  
	  OnClickListener onConfirmListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				String currentEdit = mCurrentEdit.getText().toString();
				String edit1 = mEdit1.getText().toString();
				String edit2 = mEdit2.getText().toString();
				// The new password must match its repeat, and both it and the current password
				// need at least 6 characters. For example, "abcdef" typed twice with "123456" as
				// current passes, while a 5-character new password shows the head text instead. No
				// upper limit is checked here.
				if (edit1.equals(edit2) && edit1.length() >= 6 && currentEdit.length() >= 6) {
					mHeadText.setVisibility(View.INVISIBLE);
					PasswordRegistApi webapi = new PasswordRegistApi(mThis);
					// The encrypted new password goes first and the encrypted current password
					// second.
					webapi.PasswordRegist(mPref.user_code, mPref.user_token,
							Utils.stringEncrypt(edit1), Utils.stringEncrypt(currentEdit));
					mProgressDialog.show();
				} else {
					mHeadText.setVisibility(View.VISIBLE);
				}

			}
		};

		LinkUtils.OnClickListener link = new LinkUtils.OnClickListener() {
			@Override
			public void onClicked() {
			}

			@Override
			public void onLinkClicked(String link) {
				// リンク押下時の処理を記述
				YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
				// ダイアログに渡す変数設定
				Bundle args = new Bundle();
				// The TAG_FORGET tag makes a Yes on this dialog start the reset in onYesButton.
				args.putString("Tag", TAG_FORGET);
				args.putString("YesBtn", getActivity().getResources().getString(
						R.string.ok));
				args.putString("NoBtn", getActivity().getResources().getString(
						R.string.cancel));
				args.putString("Msg", getActivity().getResources().getString(
						R.string.forget_password_popup));
				dialogFragment.setArguments(args);
				dialogFragment.show(getActivity().getSupportFragmentManager(),
						"dialog");
			}
		};
	
	
	TextWatcher textWatchr = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			setMsgCount();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
		
	};

	private void setMsgCount(){
		// The count is the raw text length, so "abcdefg" shows "7/20".
		mCurrentCount.setText(new StringBuilder().append(mCurrentEdit.getText().length()).append("/20").toString());
		mMsgCount1.setText(new StringBuilder().append(mEdit1.getText().length()).append("/20").toString());
		mMsgCount2.setText(new StringBuilder().append(mEdit2.getText().length()).append("/20").toString());
	}
	
	
	/**
	 * TAG_ERROR and TAG_SUCCESS_RESET match no branch, so answering those dialogs does nothing
	 * further here.
	 */
	@Override
	public void onYesButton(String tag) {
		// はいボタンを押下されたとき
		if(tag.equals(TAG_INPUT_ERROR)){
			
		}else if(tag.equals(TAG_SUCCESS)){
			FragmentManager fm = getFragmentManager();
			// After a successful change, Yes leaves this screen by popping the back stack.
			fm.popBackStack();
		}else if(tag.equals(TAG_SUCCESS)){
			
		}else if(tag.equals(TAG_FORGET)){
			PasswordResetApi webapi = new PasswordResetApi(mThis);
			// The reset request sends only the stored user code and token; the typed fields are
			// not used.
			webapi.PasswordReset(mPref.user_code, mPref.user_token);
			mProgressDialog.show();
		}
		
	}

	@Override
	public void onNoButton(String tag) {
		// いいえボタンが押下されたとき

	}

	@Override
	public void onReturnPasswordRegist(final int error, final int response_code) {
		// The dialogs are created on the handler's looper rather than on the thread that delivered
		// the result.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The spinner is dismissed first, so it closes even if the fragment has detached
				// in the meantime.
				mProgressDialog.dismiss();
				if (getActivity() == null) {
					return;
				}
				// Checks run in order: the error value first, then response code 304 with its own
				// message, then any other nonzero code. For example, error 0 with code 500 shows
				// the failure text followed by "ErrorCode:500". Only 0 and 0 counts as success.
				if (error != 0) {
					errorPopUp(getActivity().getResources().getString(R.string.failed_change_password) + "\nErrorCode:" + error);
				} else if(response_code == 304) {
					errorPopUp(getActivity().getResources().getString(R.string.failed_change_password_auth_error));
				} else if (response_code != 0){
					errorPopUp(getActivity().getResources().getString(R.string.failed_change_password) + "\nErrorCode:" + response_code);
				} else {
					YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
					// ダイアログに渡す変数設定
					Bundle args = new Bundle();
					args.putString("Tag", TAG_SUCCESS);
					args.putString("YesBtn", getActivity().getResources().getString(
							R.string.ok));
					args.putString("Msg", getActivity().getResources().getString(
							R.string.change_password_input_success_popup));
					dialogFragment.setArguments(args);
					dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
				}
			}
		});
	}
	
	/**
	 * Shows a one-button dialog tagged TAG_ERROR with a Close label and the given message. It
	 * needs an attached activity.
	 */
	public void errorPopUp(String msg) {
		YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
		// ダイアログに渡す変数設定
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
		// A non-cancelable spinner cannot be dismissed by the user, so only the two result
		// callbacks close it.
		mProgressDialog.setCancelable(false);
	}
	
	/**
	 * Fragment停止時にキーボードを再び隠す
	 */
	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard for both new-password fields with each flag in turn.
		imm.hideSoftInputFromWindow(mEdit1.getWindowToken(),
				InputMethodManager.HIDE_IMPLICIT_ONLY);
		imm.hideSoftInputFromWindow(mEdit1.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(mEdit2.getWindowToken(),
				InputMethodManager.HIDE_IMPLICIT_ONLY);
		imm.hideSoftInputFromWindow(mEdit2.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}



	@Override
	public void onReturnPasswordReset(int error, int response_code) {
		// Runs directly on the thread that delivers the result, with no handler post. It dismisses
		// the spinner before the detach check.
		mProgressDialog.dismiss();
		if (getActivity() == null) {
			return;
		}
		if (error != 0) {
			errorPopUp(getActivity().getResources().getString(R.string.failed_reset_password) + "\nErrorCode:" + error);
		} else if (response_code != 0){
			errorPopUp(getActivity().getResources().getString(R.string.failed_reset_password) + "\nErrorCode:" + response_code);
		} else {
			YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
			// ダイアログに渡す変数設定
			Bundle args = new Bundle();
			// Success is tagged TAG_SUCCESS_RESET, so, unlike a successful change, Yes does not
			// leave the screen.
			args.putString("Tag", TAG_SUCCESS_RESET);
			args.putString("YesBtn", getActivity().getResources().getString(
					R.string.ok));
			args.putString("Msg", getActivity().getResources().getString(
					R.string.forget_password_done));
			dialogFragment.setArguments(args);
			dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
		}
	}
}
