/*
 * Shows a custom dialog with two number pickers for a minimum and maximum search age, both limited
 * to 21–99. Each picker's change listener adjusts the other one, so a user change keeps the
 * minimum no higher than the maximum. The done button reports both values as strings to the target
 * fragment, and the delete button calls onDeleteAge instead; either button dismisses the dialog.
 */
package jp.zallalix.WaZapp.DialogFragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import jp.zallalix.WaZapp.R;

import net.simonvt.numberpicker.NumberPicker;

/**
 * 年齢選択ダイアログ. TargetFragment: getTargetFragment()
 */
public class SearchAgeChoiceDialogFragment extends DialogFragment {

	/**
	 * Age arguments are decimal strings. They apply only when both are present, and a non-numeric
	 * value throws in parseInt.
	 */
	public static final String ARGS_MIN_AGE = "min_age";
	public static final String ARGS_MAX_AGE = "max_age";

	/**
	 * Inclusive bounds given to both pickers.
	 */
	private final int AGE_MIN_VALUE = 21;
	private final int AGE_MAX_VALUE = 99;

	/**
	 * データ選択イベントを取得するリスナー
	 */
	public interface SearchAgeSelectListener {
		public void onSelectAge(String min_age, String max_age);

		public void onDeleteAge();
	}

	private NumberPicker mMinPicker;
	private NumberPicker mMaxPicker;

	private SearchAgeSelectListener mListener;

	public SearchAgeChoiceDialogFragment() {
	}

	public SearchAgeChoiceDialogFragment(SearchAgeSelectListener targetFragment) {
		if (targetFragment != null && !(targetFragment instanceof Fragment)) {
			throw new RuntimeException("targetFragment is not Fragment");
		}
		setTargetFragment((Fragment) targetFragment, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String minAge = getArguments().getString(ARGS_MIN_AGE);
		String maxAge = getArguments().getString(ARGS_MAX_AGE);

		Dialog dialog = new Dialog(getActivity());
		// requestFeature has to come before setContentView, which would otherwise make it throw.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.fragment_age_choice_dialog);

		Button delete_btn = (Button) dialog.findViewById(R.id.delete_btn);
		Button done_btn = (Button) dialog.findViewById(R.id.done_btn);
		// These picker fields are set here and read later by the value-change and click listeners.
		mMinPicker = (NumberPicker) dialog.findViewById(R.id.min_age_picker);
		mMaxPicker = (NumberPicker) dialog.findViewById(R.id.max_age_picker);
		delete_btn.setOnClickListener(mOnDelete);
		done_btn.setOnClickListener(mOnSelect);
		mMinPicker.setMaxValue(AGE_MAX_VALUE);
		mMinPicker.setMinValue(AGE_MIN_VALUE);
		mMaxPicker.setMaxValue(AGE_MAX_VALUE);
		mMaxPicker.setMinValue(AGE_MIN_VALUE);

		mMinPicker.setOnValueChangedListener(mOnChageMinAge);
		mMaxPicker.setOnValueChangedListener(mOnChageMaxAge);

		if (minAge != null && maxAge != null) {
			mMinPicker.setValue(Integer.parseInt(minAge));
			mMaxPicker.setValue(Integer.parseInt(maxAge));
		}

		return dialog;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (SearchAgeSelectListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement AgeSelectListener");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 下限値変更時のリスナー.
	 */
	private NumberPicker.OnValueChangeListener mOnChageMinAge = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// 上限値が下限値より上になるようにする
			if (mMaxPicker.getValue() < newVal) {
				// Raising the minimum above the maximum pulls the maximum up: a minimum of 40 with
				// a maximum of 35 sets the maximum to 40.
				mMaxPicker.setValue(newVal);
			}
		}
	};

	/**
	 * 上限値変更時のリスナー.
	 */
	private NumberPicker.OnValueChangeListener mOnChageMaxAge = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// 下限値が上限値より下になるようにする
			if (mMinPicker.getValue() > newVal) {
				// Lowering the maximum below the minimum pulls the minimum down: a maximum of 30
				// with a minimum of 35 sets the minimum to 30.
				mMinPicker.setValue(newVal);
			}
		}
	};

	/**
	 * 決定ボタン押下時のリスナー
	 */
	private View.OnClickListener mOnSelect = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mListener = (SearchAgeSelectListener) getTargetFragment();
			// Values go back as strings, so 25 and 40 become "25" and "40"; the target is read
			// again on each click.
			mListener.onSelectAge("" + mMinPicker.getValue(), "" + mMaxPicker.getValue());
			dismiss();
		}
	};

	/**
	 * 削除ボタン押下時のリスナー
	 */
	private View.OnClickListener mOnDelete = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mListener = (SearchAgeSelectListener) getTargetFragment();
			// Reports the deletion with no values, then closes the dialog.
			mListener.onDeleteAge();
			dismiss();
		}
	};

}
