/*
 * Shows the screen for a user with no registration, whose only action is a sign-up button.
 * Creating the view hides the host activity's ad view and settings button, so that activity's
 * layout must contain both. Pressing sign-up starts the registration activity by class name with
 * CLEAR_TOP, finishes the current activity and plays a slide-left transition.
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
import jp.zallalix.WaZapp.callback.ActivityCallback;

public class NoRegistFragment extends Fragment {

	private String mPkgName;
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

		mPkgName = getActivity().getPackageName();
		View v = inflater.inflate(R.layout.fragment_no_regist, container, false);

		Button signUpBtn = (Button)v.findViewById(R.id.signup_btn);
        // Looked up in the activity, not the inflated view, because the ad view belongs to the
        // host layout.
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
            Intent intent = new Intent();
            // The package name joined with ".activity.RegistActivity" names the target class.
            intent.setClassName(
                    mPkgName,
                    mPkgName + ".activity.RegistActivity"
                    );
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
            // The transition is applied right after finish so the switch slides left.
            getActivity().overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
        }
    };
}
