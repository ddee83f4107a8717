/*
 * Presents a full-screen search dialog with two tabs: an element search filtered by country,
 * gender and age range, and a search by WaZapp ID. Its starting tab, filters and ID come from the
 * arguments. Tapping a filter title opens a child choice dialog with this fragment as its target,
 * and the child calls back onSelectCountry, onSelectGender, onSelectAge or onDeleteAge, which
 * update the stored filter and its label. The search button passes the active tab, the stored
 * filters and the typed ID to the target's onSearch, and cancel calls onSearchCancel; both then
 * dismiss the dialog.
 */
package jp.zallalix.WaZapp.DialogFragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappUtils;

public class SearchIdDialogFragment extends DialogFragment 
							         implements SearchCountryChoiceDialogFragment.SearchCountrySelectListener,
							         			SearchGenderChoiceDialogFragment.SearchGenderSelectListener,
							         			SearchAgeChoiceDialogFragment.SearchAgeSelectListener{
	
	/**
	 * Holds this fragment so the anonymous click listeners can hand it to child dialogs as their
	 * target; it is set in onCreateDialog, so those listeners rely on that having run.
	 */
	private Fragment mThis;
	private SearchIdListener mListener;
	
	private RelativeLayout mElementSearchContent, mIdSearchContent;
	private EditText mWazappidEdit;
	private TextView mCountryText, mGenderText, mAgeText;
	private Button mElementSearchTab, mIdSearchTab;
	/**
	 * Current filter values, where null means no filter. They are seeded from the arguments,
	 * changed by the child dialog callbacks, and sent both to the child dialogs for preselection
	 * and to onSearch.
	 */
	private String mSelectCountryCode, mSelectGenderCode, mSelectAgeMin, mSelectAgeMax;
	
	public static final int SEARCH_TYPE_ELEMENT = 1;
	public static final int SEARCH_TYPE_ID = 2;
	public static final String ARGS_SEARCH_TYPE = "SearchType";
	public static final String ARGS_COUNTRY = "Country";
	public static final String ARGS_GENDER = "Gender";
	public static final String ARGS_AGE_MIN = "AgeMin";
	public static final String ARGS_AGE_MAX = "AgeMax";
	public static final String ARGS_WAZAPP_ID = "WazappID";

	private String mArgsTag;

	/**
	 * No-argument form, which the framework needs to recreate the fragment; it sets no target
	 * fragment.
	 */
	public SearchIdDialogFragment() {
		super();
		mSelectCountryCode = null;
		mSelectGenderCode = null;
		mSelectAgeMin = null;
		mSelectAgeMax = null;
	}
	
    public SearchIdDialogFragment(SearchIdListener targetFragment) {
        super();
        mSelectCountryCode = null;
        mSelectGenderCode = null;
        mSelectAgeMin = null;
        mSelectAgeMax = null;
        // A null target passes and is stored as no target; a non-null listener that is not a
        // Fragment is rejected.
        if (targetFragment != null && !(targetFragment instanceof Fragment)) {
            throw new RuntimeException("targetFragment is not Fragment");
        }
        setTargetFragment((Fragment)targetFragment, 0);
    }
    
	public interface SearchIdListener {
		public abstract void onSearchCancel();
		public abstract void onSearch(int search_type, String country_code, String gender_code, String min_age, String max_age, String wazapp_id);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mThis = this;
		Dialog dialog = new Dialog(getActivity());
		dialog.setCanceledOnTouchOutside(false);
		// The title feature is removed before setContentView, because a window accepts feature
		// requests only before content is added.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.fragment_search_id_dialog);	
		// A transparent window background leaves only the layout's own drawing visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		mElementSearchContent = (RelativeLayout) dialog.findViewById(R.id.element_search_content);
		mIdSearchContent = (RelativeLayout) dialog.findViewById(R.id.id_search_content);
		
		mCountryText = (TextView) dialog.findViewById(R.id.country_text);
		mGenderText = (TextView) dialog.findViewById(R.id.gender_text);
		mAgeText = (TextView) dialog.findViewById(R.id.age_text);
		
		mElementSearchTab = (Button) dialog.findViewById(R.id.element_search_tab);
		mIdSearchTab = (Button) dialog.findViewById(R.id.id_search_tab);
		
		mWazappidEdit = (EditText) dialog.findViewById(R.id.wazappid_edit);
		
		TextView country_title = (TextView) dialog.findViewById(R.id.country_title);
		TextView gender_title = (TextView) dialog.findViewById(R.id.gender_title);
		TextView age_title = (TextView) dialog.findViewById(R.id.age_title);
		
		Button cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);
		Button search_btn = (Button) dialog.findViewById(R.id.search_btn);
		
		mElementSearchTab.setOnClickListener(mOnElementTabClick);
		mIdSearchTab.setOnClickListener(mOnIdTabClick);
		// The title views, not the value texts, open the choice dialogs.
		country_title.setOnClickListener(mOnCountryClick);
		gender_title.setOnClickListener(mOnGenderClick);
		age_title.setOnClickListener(mOnAgeClick);
		
		cancel_btn.setOnClickListener(mOnCancelSelect);
		search_btn.setOnClickListener(mOnSearchSelect);
		
		int search_type = 0;
		String wazapp_id = null;
		
		// getInt returns 0 when the type is absent, and switchTab treats 0 like the element tab;
		// the string extras come back null when absent, meaning no filter.
		search_type = getArguments().getInt(ARGS_SEARCH_TYPE);
		mSelectCountryCode = getArguments().getString(ARGS_COUNTRY);
		mSelectGenderCode = getArguments().getString(ARGS_GENDER);
		mSelectAgeMin = getArguments().getString(ARGS_AGE_MIN);
		mSelectAgeMax = getArguments().getString(ARGS_AGE_MAX);
		wazapp_id = getArguments().getString(ARGS_WAZAPP_ID);
		
		if(mSelectCountryCode != null) {
			mCountryText.setText(WaZappUtils.countryCodeToCountryName(getActivity(), mSelectCountryCode));
		}
		if(mSelectGenderCode != null) {
			// Codes other than "1" and "2" show an empty label; for example, "1" shows the male
			// string.
			String gender_name = "";
			if(mSelectGenderCode.equals("1")) {
				gender_name = getActivity().getResources().getString(R.string.regist_profile_gender_male);
			} else if(mSelectGenderCode.equals("2")){
				gender_name = getActivity().getResources().getString(R.string.regist_profile_gender_female);
			}
			mGenderText.setText(gender_name);
		}
		// The range is shown only when both ends are set; for example, "20" and "30" display as
		// "20 - 30".
		if(mSelectAgeMin != null && mSelectAgeMax != null) {
			mAgeText.setText(mSelectAgeMin + " - " +mSelectAgeMax);
		}
		if(wazapp_id != null) {
			mWazappidEdit.setText(wazapp_id);
		}
		
		switchTab(search_type);

        return dialog;
	}
	
	/**
	 * The element tab's selected state is what the search button later reads to pick the search
	 * type, so every branch sets it. The selected tab gets white text and the other dark grey, and
	 * only the matching content panel is visible.
	 */
	private void switchTab(int type) {
		if(type == SEARCH_TYPE_ELEMENT) {
			mElementSearchTab.setSelected(true);
			mElementSearchTab.setTextColor(Color.rgb(255, 255, 255));
			mIdSearchTab.setSelected(false);
			mIdSearchTab.setTextColor(Color.rgb(34, 34, 34));
			mElementSearchContent.setVisibility(View.VISIBLE);
			mIdSearchContent.setVisibility(View.GONE);
		}else if(type == SEARCH_TYPE_ID){
			mElementSearchTab.setSelected(false);
			mElementSearchTab.setTextColor(Color.rgb(34, 34, 34));
			mIdSearchTab.setSelected(true);
			mIdSearchTab.setTextColor(Color.rgb(255, 255, 255));
			mElementSearchContent.setVisibility(View.GONE);
			mIdSearchContent.setVisibility(View.VISIBLE);
		}else {
			mElementSearchTab.setSelected(true);
			mElementSearchTab.setTextColor(Color.rgb(255, 255, 255));
			mIdSearchTab.setSelected(false);
			mIdSearchTab.setTextColor(Color.rgb(34, 34, 34));
			mElementSearchContent.setVisibility(View.VISIBLE);
			mIdSearchContent.setVisibility(View.GONE);
		}
	}
	
	private View.OnClickListener mOnElementTabClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switchTab(SEARCH_TYPE_ELEMENT);
		}
	};
	
	private View.OnClickListener mOnIdTabClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switchTab(SEARCH_TYPE_ID);
		}
	};
	
	private View.OnClickListener mOnCountryClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each child dialog gets this fragment as its target and the current value as its
			// argument, so it can preselect a row and call back here. All child dialogs use the
			// tag "dialog".
			SearchCountryChoiceDialogFragment dialogFragment = new SearchCountryChoiceDialogFragment((SearchCountryChoiceDialogFragment.SearchCountrySelectListener) mThis);
            Bundle args = new Bundle();
            args.putString(SearchCountryChoiceDialogFragment.ARGS_COUNTRY_CODE, mSelectCountryCode);
            dialogFragment.setArguments(args);
            dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
		}
	};
	
	private View.OnClickListener mOnGenderClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			SearchGenderChoiceDialogFragment dialogFragment = new SearchGenderChoiceDialogFragment((SearchGenderChoiceDialogFragment.SearchGenderSelectListener) mThis);
            Bundle args = new Bundle();
            args.putString(SearchGenderChoiceDialogFragment.ARGS_GENDER_CODE, mSelectGenderCode);
            dialogFragment.setArguments(args);
            dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
		}
	};
	
	private View.OnClickListener mOnAgeClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			SearchAgeChoiceDialogFragment dialogFragment = new SearchAgeChoiceDialogFragment((SearchAgeChoiceDialogFragment.SearchAgeSelectListener) mThis);
            Bundle args = new Bundle();
            // The age range is passed under the literal keys "min_age" and "max_age".
            args.putString("min_age", mSelectAgeMin);
            args.putString("max_age", mSelectAgeMax);
            dialogFragment.setArguments(args);
            dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");

		}
	};	
	
	private View.OnClickListener mOnSearchSelect = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The target is re-read at click time instead of relying on the field set in onAttach.
			mListener = (SearchIdListener)getTargetFragment();
			
			String wazappid = mWazappidEdit.getText().toString();
			int select_type;
			// The search type comes from the element tab's selected state; when that tab is not
			// selected, the ID tab is assumed.
			if(mElementSearchTab.isSelected()) {
				select_type = SEARCH_TYPE_ELEMENT;
			}else {
				select_type = SEARCH_TYPE_ID;
			}
			// An ID search with an empty ID field does nothing and leaves the dialog open. An
			// element search always proceeds and also passes the ID text; null filters mean none
			// was chosen.
			if(!wazappid.equals("") || select_type == SEARCH_TYPE_ELEMENT) {
				mListener.onSearch(select_type, mSelectCountryCode, mSelectGenderCode, mSelectAgeMin, mSelectAgeMax, wazappid);
				SearchIdDialogFragment.this.dismiss();
			}
		}
	};
	
	private View.OnClickListener mOnCancelSelect = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mListener = (SearchIdListener)getTargetFragment();
			// The target is notified before the dialog dismisses.
			mListener.onSearchCancel();
			SearchIdDialogFragment.this.dismiss();
		}
	};
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A null target casts to null without throwing; a target of another type is rethrown with
		// a message naming the activity.
		try {
			mListener = (SearchIdListener)getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SearchIdListener");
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

	@Override
	public void onSelectCountry(String country_code, String country_name) {
		mSelectCountryCode = country_code;
		mCountryText.setText(country_name);
	}

	@Override
	public void onSelectGender(String gender_code, String gender_name) {
		mSelectGenderCode = gender_code;
		mGenderText.setText(gender_name);		
	}

	@Override
	public void onSelectAge(String minAge, String maxAge) {
		mSelectAgeMin = minAge;
		mSelectAgeMax = maxAge;
		mAgeText.setText(minAge + " - " + maxAge);	
	}
	
	@Override
	public void onDeleteAge() {
		mSelectAgeMin = null;
		mSelectAgeMax = null;
		mAgeText.setText(getActivity().getResources().getString(R.string.no_selection));
	}

}
