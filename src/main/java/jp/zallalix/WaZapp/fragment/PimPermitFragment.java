/*
 * Shows a permission screen whose button records consent and moves on to registration. It hides
 * the host activity's ad view and settings button, so both must exist in that activity's layout.
 * The button saves the PIM permission flag as true in preferences, then starts the registration
 * activity with CLEAR_TOP, finishes the current one and slides left.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.callback.ActivityCallback;

public class PimPermitFragment extends Fragment {

	private String mPkgName;
    private WaZappPreference mPref;
    private Activity mActivity;

    ActivityCallback mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		mPkgName = getActivity().getPackageName();
        mPref = new WaZappPreference(getActivity());
        // Stored user data is loaded when the view is created, and the same mPref is reused by the
        // click handler.
        mPref.allLoadMydata();

		View v = inflater.inflate(R.layout.fragment_pim_permission, container, false);
		Button signUpBtn = (Button)v.findViewById(R.id.signup_btn);
        // The ad view and settings button are found in the activity's layout, so a host without
        // them fails here.
        AdView adView = (AdView)getActivity().findViewById(R.id.adView);
        adView.setVisibility(View.GONE);


		// 会員登録ボタンを設定
		signUpBtn.setOnClickListener(mOnClickSignUp);

		// setting ボタンを消す
		ImageView settingBtn = (ImageView)getActivity().findViewById(R.id.setting_btn);
		settingBtn.setVisibility(View.GONE);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private View.OnClickListener mOnClickSignUp = new View.OnClickListener(){

        @Override
        public void onClick(View v) {

            // SharedPreferences 編集開始
            mPref.beginEdit();
            // pim permission を true にして設定
            mPref.setPimPermission(true);
            // 編集をコミット
            mPref.editCommitMyData();

            // 会員登録 Activity
            Intent intent = new Intent();
            intent.setClassName(
                    mPkgName,
                    mPkgName+".activity.RegistActivity"
                    );
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
        }
    };
}
