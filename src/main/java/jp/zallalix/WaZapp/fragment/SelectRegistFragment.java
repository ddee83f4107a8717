/*
 * Entry screen of the registration flow. It offers sign-up and add-device buttons, but first reads
 * the saved registration progress and may skip ahead. With RegistSequence 3 and RegistWazappId21
 * set, it opens TalkListActivity and finishes. With sequence 3 and the flag unset, it shows
 * RegistWaZappIdFragment. With any other sequence and the flag set, it shows
 * FirstRegistProfileFragment. With any other sequence, the flag unset and a user_id, it shows
 * RegistWaZappIdFragment. These automatic redirects are committed without a back stack entry,
 * while the button paths go through ChgFragment, which does add one.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;

public class SelectRegistFragment extends Fragment {

	//Wazapp設定データ
	private WaZappPreference mPref;
	
	//Activity
	private Activity mActivity;
	
	//パッケージ名
	private String mPkgName;
	
	public SelectRegistFragment() {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_select_regist, container, false); 

		mActivity = getActivity();
		mPkgName = mActivity.getPackageName();	
		
		//Wazapp設定ファイルロード
		mPref = new WaZappPreference(getActivity());
		// The branch checks below read mPref fields, so both loads must run before them.
		mPref.allLoadMydata();
		mPref.loadRegistSequence();

		//クリックイベント
		v.findViewById(R.id.signup_btn).setOnClickListener(mOnClickSignup);
		v.findViewById(R.id.add_device_btn).setOnClickListener(mOnClickLogin);

		// Example: a user with RegistSequence 3 and RegistWazappId21 true never sees this screen
		// and goes straight to the main list.
		if(mPref.RegistSequence == 3 && mPref.RegistWazappId21){
			//メイン画面へ移動
			Intent intent = new Intent();
			// The class name is built from the runtime package, so the package jp.zallalix.WaZapp
			// resolves to jp.zallalix.WaZapp.activity.TalkListActivity.
			intent.setClassName(mPkgName,new StringBuilder(String.valueOf(mPkgName)).append(".activity.TalkListActivity").toString());
			mActivity.startActivity(intent);
			mActivity.finish();
			// overridePendingTransition has to come after startActivity/finish for the slide
			// animation to apply to this switch.
			mActivity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_exit);

		}else if(mPref.RegistSequence == 3 && !mPref.RegistWazappId21){
			//ワザップID登録へ移動
			//RegistWaZappIdフラグメント作成
			Fragment registWaZappIdFragment = new RegistWaZappIdFragment();
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			//アニメーション
			ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
			ft.replace(R.id.fragment_regist,registWaZappIdFragment, "fragment_regist");
			// Not added to the back stack, so pressing Back does not reverse this redirect into
			// the chooser.
			ft.commit();
			
		}else if(mPref.RegistSequence != 3 && mPref.RegistWazappId21){
			//プロフィール登録へ移動
			//FirstRegistProfileフラグメント作成
			Fragment firstRegistProfileFragment = new FirstRegistProfileFragment();
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			//アニメーション
			ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
			ft.replace(R.id.fragment_regist,firstRegistProfileFragment, "fragment_regist");
			ft.commit();
			
		}else if(mPref.RegistSequence != 3 && !mPref.RegistWazappId21 && mPref.user_id != null){
			//ワザップID登録へ移動
			//RegistWaZappIdフラグメント作成
			Fragment registWaZappIdFragment = new RegistWaZappIdFragment();
			// This branch needs a non-null user_id. A user with sequence below 3, the flag unset
			// and no user_id matches no branch and stays on the chooser.
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			//アニメーション
			ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
			ft.replace(R.id.fragment_regist,registWaZappIdFragment, "fragment_regist");
			ft.commit();
		}
		
		// The view is returned even on the branch that has already finished the activity.
		return v;
	}

	private View.OnClickListener mOnClickSignup = new View.OnClickListener() {
		public void onClick(View v) {
			//SelectPhoneRegistフラグメント作成
			Fragment selectPhoneRegistFragment = new SelectPhoneRegistFragment();
			ChgFragment(selectPhoneRegistFragment);
		}
	};
	
	private View.OnClickListener mOnClickLogin = new View.OnClickListener() {
		public void onClick(View v) {
			//LoginWaZappIdフラグメント作成
			Fragment loginWaZappIdFragment = new LoginWaZappIdFragment();
			ChgFragment(loginWaZappIdFragment);
		}
	};
	
	/**
	 * Unlike the automatic redirects, this transaction goes on the back stack, so Back returns to
	 * the chooser.
	 */
	private void ChgFragment(Fragment newFragment) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		//アニメーション
		ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
		ft.replace(R.id.fragment_regist,newFragment, "fragment_regist");
		ft.addToBackStack("fragment_regist");//バックスタックに登録
		ft.commit();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
