/*
 * Shows a single-choice list of country calling codes, each label built from the cc_en name plus
 * its number. Only the chosen bare number is passed to the target fragment, and then the dialog is
 * dismissed.
 */
package jp.zallalix.WaZapp.DialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import jp.zallalix.WaZapp.R;

/**
 * 電話番号ISO選択ダイアログ. TargetFragment: getTargetFragment()
 */
public class IsoChoiceDialogFragment extends DialogFragment {

	/**
	 * Argument holding the number to pre-check; when it is missing or not found, item 0 is
	 * checked.
	 */
	public static final String ISO_CODE = "iso_code";
	
	/**
	 * データ選択イベントを取得するリスナー
	 */
	public interface IsoSelectListener {
		public void onSelectIso(String iso_number);
	}

	private IsoSelectListener mListener;

	private String[] mIsoNumbers;
	private String[] mIsoName;

	public IsoChoiceDialogFragment() {
	}

	public IsoChoiceDialogFragment(IsoSelectListener targetFragment) {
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

		String iso_code = getArguments().getString(ISO_CODE);

		// 国番号の一覧
		mIsoNumbers = getActivity().getResources().getStringArray(R.array.cc_number);

		mIsoName = getActivity().getResources().getStringArray(R.array.cc_en);

		// 表示名の後ろに国番号を付ける
		for (int i=0;i<mIsoName.length;i++) {
			// Labels take the form name(+number): name "X" with number "81" gives "X(+81)". The
			// loop runs over the name array, so cc_number needs at least as many entries.
			mIsoName[i] = mIsoName[i] +"(+"+ mIsoNumbers[i] +")";
		}

		int selected = 0;
		if (iso_code != null) {
			selected = android.utils.Arrays.linearSearch(mIsoNumbers, iso_code);
			if (selected == -1) {
				selected = 0;
			}
		}

		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setSingleChoiceItems(mIsoName, selected, mOnSelect).create();

		return dialog;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A null target casts without error; a target of another type throws, and it is
			// rethrown naming the activity.
			mListener = (IsoSelectListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement IsoSelectListener");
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
	 * ダイアログ項目選択時のリスナー
	 */
	private DialogInterface.OnClickListener mOnSelect = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			mListener = (IsoSelectListener) getTargetFragment();
			// The label shown is not sent back, only the number at the same index; the target is
			// read again on each click.
			mListener.onSelectIso(mIsoNumbers[which]);
			dismiss();
		}
	};

}
