/*
 * An EditText whose touch handling still runs but which always reports the touch as unconsumed,
 * plus a helper that fetches the InputMethodManager through its peekInstance method by reflection.
 */
package jp.zallalix.WaZapp.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Method;

/**
 * <pre>
 * 絵文字機能対応EditText
 *
 * </pre>
 */
public class EditTextAvoidsIme extends EditText {

	public EditTextAvoidsIme(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		return false;
	}

	/**
	 * Reflectionを使ってInputMethodManagerを取得
	 *
	 * @return InputMethodManager
	 */
	private InputMethodManager getImm() {
		InputMethodManager imm = null;
		Method[] methodList = InputMethodManager.class.getDeclaredMethods();
		for (Method method : methodList) {
			// Yields null when no such method exists or invoking it throws; errors are dropped.
			if (method.getName().equals("peekInstance")) {
				try {
					imm = (InputMethodManager) method.invoke(null);
				} catch (Exception ex) {
				}
			}
		}
		return imm;
	}

}
