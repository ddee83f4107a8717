/*
 * Settings container screen. It has a title bar with a back button and an inner area,
 * R.id.setting_content, where SettingListFragment is added once as the root. Sub-screens pushed
 * onto this fragment's manager with a back stack name trigger the back stack listener, and
 * changeTitle maps the top entry's name to a title string. The back button pops one entry, or
 * finishes the activity when the stack is empty. All calls use getFragmentManager(), the manager
 * hosting this fragment, not the child manager.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.zallalix.WaZapp.R;

public class SettingFragment extends Fragment {

	//Activity
	private Activity mActivity;
	
	// タイトルバーテキスト
	private TextView mTitleText;
	
	public SettingFragment() {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mActivity = getActivity();
		
		View v = inflater.inflate(R.layout.fragment_setting, container, false); 

		ImageView back_btn = (ImageView)v.findViewById(R.id.back_btn);
		
		mTitleText = (TextView)v.findViewById(R.id.title_text);

		mTitleText.setText(mActivity.getResources().getString(R.string.app_setting_title_settings));
		
		back_btn.setOnClickListener(mOnClickBack);
		
		//バックスタックが変更されたときにタイトル文字列変更
		getFragmentManager().addOnBackStackChangedListener(onbackStackChanged);
		
		Fragment SettingListFragment1 = new SettingListFragment();
		// The tag lookup stops a second list from being added when the view is recreated and the
		// manager still holds the first one.
		if(getFragmentManager().findFragmentByTag("setting_content") == null){
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Added without a back stack entry, so while the list is showing the count is 0; that
			// gives the root title and makes back finish the activity.
			ft.add(R.id.setting_content, SettingListFragment1, "setting_content");
			ft.commit();
		}

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private View.OnClickListener mOnClickBack = new View.OnClickListener() {
		public void onClick(View v) {
			goBack();
		}
	};
	
	private void goBack(){
		// Example: with one sub-screen pushed, count is 1, so the pop returns to the list and the
		// listener resets the title.
		int count = getFragmentManager().getBackStackEntryCount();
		if(count == 0){
			//Activityを終了
			mActivity.finish();
			// Called after finish so the slide-right animation applies to leaving the activity.
			mActivity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_exit);
		}else{
			//前の画面に戻る
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
		}
	}
	
	//バックスタックが変更されたときに呼び出されるリスナー
    FragmentManager.OnBackStackChangedListener onbackStackChanged = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			changeTitle();
		}
	};
	
	private void changeTitle(){
		FragmentManager fm = getFragmentManager();
		int backCount = fm.getBackStackEntryCount();
		if(backCount == 0){
    		mTitleText.setText(mActivity.getResources().getString(R.string.app_setting_title_settings));
		}else{
    	    // The newest entry is at index count - 1, so a stack of 2 reads index 1.
    	    FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(backCount - 1);
    	    String name = entry.getName();
    	    // Names that match none of the strings below leave the previous title in place.
    	    if(name.equals("RegistProfileFragment")){
    	    	mTitleText.setText(mActivity.getResources().getString(R.string.app_setting_title_profile));
    	    }else if(name.equals("RegistAccountFragment")){
        		mTitleText.setText(mActivity.getResources().getString(R.string.app_setting_title_account_details));
    	    }else if(name.equals("BlockListFragment")){
        		mTitleText.setText(mActivity.getResources().getString(R.string.app_setting_title_block_list));
    	    }else if(name.equals("RegistNicknameFragment")){
        		mTitleText.setText(mActivity.getResources().getString(R.string.app_setting_title_nickname));
    	    }else if(name.equals("RegistPhoneNumberFragment")){
        		mTitleText.setText(mActivity.getResources().getString(R.string.app_setting_title_chg_number));
    	    }else if(name.equals("RegistPasswordFragment")){
        		mTitleText.setText(mActivity.getResources().getString(R.string.app_setting_title_set_my_pass));
    	    }else if(name.equals("ChangePasswordFragment")){
        		mTitleText.setText(mActivity.getResources().getString(R.string.app_setting_title_change_my_pass));
    	    }else if(name.equals("GenerateSubDeviceFragment")){
        		mTitleText.setText(mActivity.getResources().getString(R.string.app_setting_title_sub_device_id));
    	    }else if(name.equals("AddPhoneNumberFragment")){
        		mTitleText.setText(mActivity.getResources().getString(R.string.app_setting_title_add_number));
    	    }else if(name.equals("RegistEmailFragment")){
        		mTitleText.setText(mActivity.getResources().getString(R.string.app_setting_title_add_email));
    	    }else if(name.equals("RegistTwitterFragment")){
        		mTitleText.setText(mActivity.getResources().getString(R.string.app_setting_title_connect_twitter));
    	    }
		}
	}
}
