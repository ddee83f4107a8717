/*
 * Shows the registration choice screen, where the user can register a phone number, skip ahead to
 * the ID registration step, or cancel. onCreateView inflates the layout and attaches the three
 * listener fields to their buttons. The two forward listeners both go through ChgFragment, which
 * swaps the new screen into the shared R.id.fragment_regist container and records the swap on the
 * back stack. Cancel pops the activity's support back stack, returning to whatever screen pushed
 * this one.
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
import android.widget.Button;

import jp.zallalix.WaZapp.R;

public class SelectPhoneRegistFragment extends Fragment {


	public SelectPhoneRegistFragment() {
	}
	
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
		View v = inflater.inflate(R.layout.fragment_select_phone_regist, container, false); 
		
		Button regist_btn = (Button)v.findViewById(R.id.regist_btn);
		Button after_regist_btn = (Button)v.findViewById(R.id.after_regist_btn);
		Button cancel_btn = (Button)v.findViewById(R.id.cancel_btn);
		
		regist_btn.setOnClickListener(mOnClickRegistPhoneNumber);
		after_regist_btn.setOnClickListener(mOnClickAfterRegist);
		cancel_btn.setOnClickListener(mOnClickCancel);

		return v;
	}

	/**
	 * The listener fields are created with the fragment instance, so they already exist when
	 * onCreateView attaches them.
	 */
	private View.OnClickListener mOnClickRegistPhoneNumber = new View.OnClickListener() {
		public void onClick(View v) {
			Fragment registPhoneNumberFragment = new RegistPhoneNumberFragment();
			ChgFragment(registPhoneNumberFragment);
		}
	};
	
	private View.OnClickListener mOnClickAfterRegist = new View.OnClickListener() {
		public void onClick(View v) {
			Fragment registWaZappIdFragment = new RegistWaZappIdFragment();
			ChgFragment(registWaZappIdFragment);
		}
	};
	
	private View.OnClickListener mOnClickCancel = new View.OnClickListener() {
		public void onClick(View v) {
			//前の画面に戻る
			FragmentManager fm = getActivity().getSupportFragmentManager();
			// If this screen was shown without a back stack entry, there is nothing to pop and the
			// screen stays.
			fm.popBackStack();
		}
	};
	
	/**
	 * The animations are set before replace so they apply to this transaction; the first pair
	 * plays going forward and the second pair plays on a pop. Every screen uses the same tag, so a
	 * lookup by "fragment_regist" always finds the current one. addToBackStack lets Back or cancel
	 * undo the swap.
	 */
	private void ChgFragment(Fragment newFragment) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		//アニメーション
		ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
		ft.replace(R.id.fragment_regist,newFragment, "fragment_regist");
		ft.addToBackStack("fragment_regist");
		ft.commit();
	}
}
