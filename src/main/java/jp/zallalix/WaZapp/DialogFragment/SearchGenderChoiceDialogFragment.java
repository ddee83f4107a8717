/*
 * Shows a three-row single-choice list: no selection, then codes "1" and "2" labelled with the
 * male and female profile strings. It reports the picked row to its target fragment.
 * onCreateDialog builds aligned code and label arrays and preselects a row from the code in the
 * arguments. The click listener sends a null code for row 0, calls the target's onSelectGender and
 * dismisses the dialog. The target must implement SearchGenderSelectListener.
 */
package jp.zallalix.WaZapp.DialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.utils.Arrays;

import jp.zallalix.WaZapp.R;

public class SearchGenderChoiceDialogFragment extends DialogFragment {
	
	private SearchGenderSelectListener mListener;
	private String[] mGender_code, mGender_name;
	public static final String ARGS_GENDER_CODE = "gender_code";
	
	/**
	 * No-argument form, which the framework needs to recreate the fragment; it sets no target
	 * fragment.
	 */
	public SearchGenderChoiceDialogFragment() {
		super();
	}
	
    public SearchGenderChoiceDialogFragment(SearchGenderSelectListener targetFragment) {
        super();
        // A null target passes and is stored as no target; a non-null listener that is not a
        // Fragment is rejected.
        if (targetFragment != null && !(targetFragment instanceof Fragment)) {
            throw new RuntimeException("targetFragment is not Fragment");
        }
        setTargetFragment((Fragment)targetFragment, 0);
    }
    
	public interface SearchGenderSelectListener {
		public abstract void onSelectGender(String gender_code, String gender_name);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = null;
		String code = getArguments().getString(ARGS_GENDER_CODE);
		
		int select_index = 0;

		// Codes and labels share indexes: row 1 is code "1" and row 2 is code "2".
		mGender_code = new String[]{"none", "1", "2"};
		mGender_name = new String[3];
		mGender_name[0] = getActivity().getResources().getString(R.string.no_selection);
		mGender_name[1] = getActivity().getResources().getString(R.string.regist_profile_gender_male);
		mGender_name[2] = getActivity().getResources().getString(R.string.regist_profile_gender_female);

		// A null or "0" code keeps row 0 preselected; otherwise the lookup over the code array
		// picks the row to preselect.
		if(code != null) {
			if(!code.equals("0")) {
				select_index = Arrays.findFirstStartWith(mGender_code, code);
			}
		}
		
		dialog = new AlertDialog.Builder(getActivity())
								.setSingleChoiceItems(mGender_name, select_index, mOnSelect)
								.create();

        return dialog;
	}
	
	private DialogInterface.OnClickListener mOnSelect = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mListener = (SearchGenderSelectListener)getTargetFragment();
			// Row 0 sends a null code, so the receiver stores no gender filter.
			if(which == 0) {
				mListener.onSelectGender(null, mGender_name[which]);
			}else {
				mListener.onSelectGender(mGender_code[which], mGender_name[which]);
			}
			SearchGenderChoiceDialogFragment.this.dismiss();
		}
		
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A null target casts to null without throwing; a target of another type is rethrown with
		// a message naming the activity.
		try {
			mListener = (SearchGenderSelectListener)getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement GenderSelectListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
