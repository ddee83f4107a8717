/*
 * Shows a comment-entry panel with a text field, a send/done button and a key that switches
 * between the system soft keyboard and an in-app emoji keyboard. openKeyboard reveals the hidden
 * panel and the soft keyboard, and closeKeyboard hides both keyboards and the panel, then tells
 * the listener. Emoji picks come back through appendTextOnCursor, which inserts at the cursor and
 * hands the field to the tag converter. A text watcher sets the button label from whether the
 * field is empty. The view must exist before openKeyboard or closeKeyboard runs, since both use
 * views and the input method manager set up in onCreateView.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.emoji.AsyncTagConverter;
import jp.zallalix.WaZapp.emoji.EditTextAvoidsIme;
import jp.zallalix.WaZapp.emoji.EmojiFragment;
import jp.zallalix.WaZapp.emoji.EmojiInputView;

/**
 * 投稿用のキーボードを表示させるためのクラスです.
 */
public class MyKeyboardFragment extends Fragment implements EmojiFragment.EmojiListener {

	// 入力キーボードの形態を表す定数
	private static final int KEYBOARD_MODE_STANDARD = 0;
	private static final int KEYBOARD_MODE_FACE = 1;
	private static final int KEYBOARD_MODE_PICT = 2;

	private EmojiInputView mEmojiInputView;
	private RelativeLayout myKeyboard;
	private EditTextAvoidsIme mRecordComment;
	private ImageView mSwKey;
	private Button mSendBtn;

	/**
	 * Current input mode. It starts at the default 0, KEYBOARD_MODE_STANDARD, and openKeyboard
	 * resets it to that value.
	 */
	private int mKeyboardMode;
	private MyKeyboardListener mListener;
	private InputMethodManager mImm;
	private Activity mActivity;
	private AsyncTagConverter mAsyncTagConverter;

	/**
	 * Implemented by the target fragment. onSendKeyboard receives the non-empty comment text, and
	 * onCloseKeyboard runs after every closeKeyboard.
	 */
	public interface MyKeyboardListener{
		void onSendKeyboard(String msg); // comment送信をFragmentに依頼
		void onCloseKeyboard();	// キーボード非表示をFragmentに通知
	}

	public MyKeyboardFragment() {
		super();
	}
	/**
	 * Accepts null, which leaves a null target. A non-null listener must also be a Fragment, or a
	 * RuntimeException is thrown before any target is set.
	 */
	public MyKeyboardFragment(MyKeyboardListener targetFragment) {
		super();
		if(targetFragment != null && !(targetFragment instanceof Fragment)){
			throw new RuntimeException("targetFragment is not Fragment");
		} else {
			setTargetFragment((Fragment) targetFragment, 0);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

        try{
            // The listener is the target fragment given to the constructor. A target that is not a
            // MyKeyboardListener is reported in a new ClassCastException that carries its string
            // form.
            mListener = (MyKeyboardListener)getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getTargetFragment().toString()
                    + " must implement MyKeyboardListener");
        }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_my_keyboard, container, false);
		mActivity = getActivity();

		myKeyboard = (RelativeLayout)v.findViewById(R.id.myKeyboard);
		mSwKey = (ImageView)v.findViewById(R.id.sw_key);
		mSendBtn = (Button)v.findViewById(R.id.send_btn);
		mRecordComment = (EditTextAvoidsIme)v.findViewById(R.id.record_comment);
		mEmojiInputView = (EmojiInputView)v.findViewById(R.id.emoji_keyboard);
		mEmojiInputView.init(getActivity(), this);
		// The panel starts hidden, so nothing shows until openKeyboard is called.
		myKeyboard.setVisibility(View.GONE);

		mRecordComment.setFocusable(true);
		mRecordComment.setFocusableInTouchMode(true);

		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DejaVuSans.ttf");
		mRecordComment.setTypeface(font);

		mSwKey.setOnClickListener(onKeyListener);
		mSendBtn.setOnClickListener(onSendListener);
		mRecordComment.addTextChangedListener(mTextWatcher);

        // Obtained here, so showKeyboard and onPause depend on the view having been created.
        mImm = (InputMethodManager)mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        mAsyncTagConverter = new AsyncTagConverter(mActivity);


		return v;
	}

	public void openKeyboard(){
		mKeyboardMode = KEYBOARD_MODE_STANDARD;
		// 文字入力用のキーボードを出す
		myKeyboard.setVisibility(View.VISIBLE);
		// Focus must be on the field before showSoftInput, which targets mRecordComment.
		mRecordComment.requestFocus();
		showKeyboard(true);
	}

	public void closeKeyboard(){
		showKeyboard(false);
		mEmojiInputView.showEmojiKeyboard(false);
		myKeyboard.setVisibility(View.GONE);
		// Runs on every close, including a done press on empty text.
		mListener.onCloseKeyboard();
	}

	// "done"-->"send"の表示切替
	private void SendorDoneButton(){
		// Length 0 gives the done label, and any other length gives the send label.
		if(mRecordComment.getText().length() == 0){
			// 文字入力がない場合は完了
			mSendBtn.setText(mActivity.getResources().getString(R.string.done));
		} else {
			// 文字入力がある場合は送信
			mSendBtn.setText(mActivity.getResources().getString(R.string.send));
		}
	}

	View.OnClickListener onKeyListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// From STANDARD it swaps to the emoji keyboard and FACE mode. From any other mode it
			// goes back to the soft keyboard and STANDARD.
			if(mKeyboardMode == KEYBOARD_MODE_STANDARD){
				// 絵文字入力用のキーボードを出す
				showKeyboard(false);
				mEmojiInputView.showEmojiKeyboard(true);
				mEmojiInputView.changeKeyboardType(0);
				mKeyboardMode = KEYBOARD_MODE_FACE;
			} else {
				// 文字入力用のキーボードを出す
				showKeyboard(true);
				mEmojiInputView.showEmojiKeyboard(false);
				mKeyboardMode = KEYBOARD_MODE_STANDARD;
			}
		}
	};

	View.OnClickListener onFaceListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if(mKeyboardMode != KEYBOARD_MODE_FACE){
				// 絵文字入力用のキーボードを出す
				showKeyboard(false);
				mEmojiInputView.showEmojiKeyboard(true);
				mEmojiInputView.changeKeyboardType(0);
				mKeyboardMode = KEYBOARD_MODE_FACE;
			}
		}
	};

	View.OnClickListener onPictListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if(mKeyboardMode != KEYBOARD_MODE_PICT){
				// 絵文字キーボードを出す
				showKeyboard(false);
				mEmojiInputView.showEmojiKeyboard(true);
				mEmojiInputView.changeKeyboardType(0);
				mKeyboardMode = KEYBOARD_MODE_PICT;
			}
		}
	};

	// send or the done ボタンがクリックされた時に呼ばれるメソッド
	View.OnClickListener onSendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// send or done のどちらかはわからないが、文字数桁がなかったら
			// キーボードを閉じる
			String comment = mRecordComment.getText().toString();
			// Empty text means the button reads done, so the press only closes the panel.
			if(comment.length() == 0){
				closeKeyboard();
			}else{
				// 文字数桁があったら送信
				mListener.onSendKeyboard(((SpannableStringBuilder)mRecordComment.getText()).toString());
				// The text is cleared after the listener has its copy, so the next openKeyboard
				// starts empty.
				mRecordComment.getText().clear();
				mSendBtn.setText(mActivity.getResources().getString(R.string.done));
				closeKeyboard();
			}
		}
	};

	// 文字入力時に送信ボタンのレイアウトを変更する
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// afterTextChanged sees the final text, so its call decides the label.
			SendorDoneButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// This callback reads the text before the edit, so the label it sets is corrected by
			// the two later callbacks.
			SendorDoneButton();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			SendorDoneButton();
		}
	};

	// soft keyboard switch
	private void showKeyboard(boolean isOpen) {
        if(isOpen){
            // SHOW_IMPLICIT asks the input method to show. Hiding uses the field's window token,
            // so the field must be attached to a window.
            mImm.showSoftInput(mRecordComment, InputMethodManager.SHOW_IMPLICIT);
        } else {
            mImm.hideSoftInputFromWindow(mRecordComment.getWindowToken(), 0);
        }
	}

	@Override
    public void appendTextOnCursor(String str) {
		// The label is refreshed first from the text before insertion. The watcher updates it
		// again once str is inserted.
		SendorDoneButton();

		// Example with text "abc": a caret at 3 equals the length, so str is appended. A caret at
		// 1 inserts to give "a"+str+"bc". A selection from 1 to 2 replaces "b", giving
		// "a"+str+"c".
		int cur = mRecordComment.getSelectionStart();
		int cur2 = mRecordComment.getSelectionEnd();
		int last = mRecordComment.getText().length();
		if(cur == cur2){
			if(cur == last){
				mRecordComment.getText().append(str);
			} else {
				mRecordComment.getText().insert(cur, str);
			}
		} else if(cur < cur2){
			mRecordComment.getText().replace(cur, cur2, str);
		}
		// The converter runs on the field after each call, whichever branch ran.
		mAsyncTagConverter.convert(mRecordComment);
    }

	@Override
	public void onStampSelected(Bitmap bitmap) {
		return;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Every pause hides the soft keyboard. The emoji view and the panel are left as they are.
		showKeyboard(false);
	}
}
