/*
 * Shows a single-choice list of countries, led by a "no selection" row, and reports the picked row
 * to its target fragment. onCreateDialog builds parallel code and name arrays from the country
 * string-array resources, puts the extra row at index 0, and preselects the row that matches the
 * code passed in the arguments. The click listener maps row 0 to a null code, calls the target's
 * onSelectCountry and dismisses the dialog. The target must implement SearchCountrySelectListener,
 * which onAttach checks by casting.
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

public class SearchCountryChoiceDialogFragment extends DialogFragment {
	
	private SearchCountrySelectListener mListener;
	private String[] mCountry_code, mCountry_name;
	public static final String ARGS_COUNTRY_CODE = "country_code";
	
	/**
	 * No-argument form, which the framework needs to recreate the fragment; it sets no target
	 * fragment.
	 */
	public SearchCountryChoiceDialogFragment() {
		super();
	}
	
    public SearchCountryChoiceDialogFragment(SearchCountrySelectListener targetFragment) {
        super();
        // A null target passes this check and is stored as no target; a non-null listener that is
        // not a Fragment is rejected.
        if (targetFragment != null && !(targetFragment instanceof Fragment)) {
            throw new RuntimeException("targetFragment is not Fragment");
        }
        setTargetFragment((Fragment)targetFragment, 0);
    }
    
	public interface SearchCountrySelectListener {
		public abstract void onSelectCountry(String country_code, String country_name);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = null;
		String code = getArguments().getString(ARGS_COUNTRY_CODE);
		int select_index = 0;
		
		String[] tmp_country_code = getResources().getStringArray(R.array.country_code);
		String[] tmp_country_name = getResources().getStringArray(R.array.country_name);
		
		// One slot longer than the resources, so index 0 can hold the "no selection" entry and
		// resource entry i lands at i+1; for example, a 200-entry resource yields 201 rows. The
		// two arrays stay index-aligned.
		mCountry_code = new String[tmp_country_code.length+1];
		mCountry_name = new String[tmp_country_name.length+1];
		
		mCountry_code[0] = "none";
		mCountry_name[0] = getActivity().getResources().getString(R.string.no_selection);
		
		System.arraycopy(tmp_country_code, 0, mCountry_code, 1, tmp_country_code.length);
		System.arraycopy(tmp_country_name, 0, mCountry_name, 1, tmp_country_name.length);

		// A null or "none" code leaves row 0 preselected. Any other code is looked up in the
		// shifted code array, so the returned index already counts the extra row.
		if(code != null) {
			if(!code.equals("none")) {
				select_index = Arrays.findFirstStartWith(mCountry_code, code);
			}
		}
		
		dialog = new AlertDialog.Builder(getActivity())
								.setSingleChoiceItems(mCountry_name, select_index, mOnSelect)
								.create();

        return dialog;
	}
	
	private DialogInterface.OnClickListener mOnSelect = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mListener = (SearchCountrySelectListener)getTargetFragment();
			// Row 0 reports a null code together with the "no selection" label, so the receiver
			// can treat null as no country filter.
			if(which == 0) {
				mListener.onSelectCountry(null, mCountry_name[which]);
			}else {
				mListener.onSelectCountry(mCountry_code[which], mCountry_name[which]);
			}
			SearchCountryChoiceDialogFragment.this.dismiss();
		}
		
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Casting a null target yields null without throwing; only a target of another type fails,
		// and it is rethrown with a message naming the activity.
		try {
			mListener = (SearchCountrySelectListener)getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CountrySelectListener");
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
