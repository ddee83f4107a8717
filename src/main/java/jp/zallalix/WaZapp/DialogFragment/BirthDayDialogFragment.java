/*
 * Shows a date picker for a birthday and passes the chosen date back to the target fragment as
 * "yyyy-MM-dd" before dismissing. The picker starts from the date given in the arguments in that
 * same format, or from today's date twenty years back.
 */
package jp.zallalix.WaZapp.DialogFragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * 生年月日選択ダイアログ. TargetFragment: getTargetFragment()
 */
public class BirthDayDialogFragment extends DialogFragment {

	public static final String ARGS_BIRTHDAY_CODE = "birthday";

	/**
	 * データ選択イベントを取得するリスナー.
	 */
	public interface BirthdaySelectListener {
		public void onSelectBirthday(String birthday);
	}

	private BirthdaySelectListener mListener;

	public BirthDayDialogFragment() {
	}

	/**
	 * The listener must be a Fragment because it is kept as the target fragment; null passes the
	 * check.
	 */
	public BirthDayDialogFragment(BirthdaySelectListener targetFragment) {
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

		String birthday = getArguments().getString(ARGS_BIRTHDAY_CODE);
		int select_year = 0;
		int select_month = 0;
		int select_day = 0;
		if (birthday != null) {
			// Reads fixed positions of "yyyy-MM-dd". For "1990-07-15" the year is 1990, month "07"
			// becomes 6 because DatePickerDialog counts months from 0, and the day is 15. A
			// shorter or non-numeric string throws.
			select_year = Integer.parseInt(birthday.substring(0, 4));
			select_month = Integer.parseInt(birthday.substring(5, 7)) - 1;
			select_day = Integer.parseInt(birthday.substring(8, 10));
		} else {
			Calendar calendar = Calendar.getInstance();
			// The default start is the current month and day, twenty years earlier.
			select_year = calendar.get(Calendar.YEAR) - 20;
			select_month = calendar.get(Calendar.MONTH);
			select_day = calendar.get(Calendar.DATE);
		}

		// Create a new instance of DatePickerDialog and return it
		final DatePickerDialog dialog = new DatePickerDialog(getActivity(), mOnSelect,
				select_year, select_month, select_day);

		return dialog;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (BirthdaySelectListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement BirthdaySelectListener");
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
	 * 日付選択時のリスナー.
	 */
	private DatePickerDialog.OnDateSetListener mOnSelect = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			// Turns the zero-based month back: year 1990, monthOfYear 6 and day 5 give
			// "1990-07-05", the format onCreateDialog parses.
			String date = String.format("%04d-%02d-%02d", year, (monthOfYear + 1), dayOfMonth);
			mListener = (BirthdaySelectListener) getTargetFragment();
			mListener.onSelectBirthday(date);
			dismiss();
		}
	};

}
