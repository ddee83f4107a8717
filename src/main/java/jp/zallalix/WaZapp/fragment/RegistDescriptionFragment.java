/*
 * Explains one of two registration paths and lets the user go on or go back. The "select" argument
 * picks the texts and the target of the agree button: "addDevice" leads to AddDeviceFragment, and
 * any other value leads to RestoreFragment. Going on replaces the fragment in R.id.fragment_regist
 * with a slide animation and pushes the change on the back stack. Cancel pops the back stack.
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
import android.widget.TextView;

import jp.zallalix.WaZapp.R;

public class RegistDescriptionFragment extends Fragment {

    /**
     * Agree action for the add-device path; it replaces this screen with AddDeviceFragment.
     */
    private View.OnClickListener mOnClickAddDevice = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Fragment addDeviceFragment = new AddDeviceFragment();
			ChgFragment(addDeviceFragment);
		}
	};

    /**
     * Agree action for the restore path; it replaces this screen with RestoreFragment.
     */
    private View.OnClickListener mOnClickRestore = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Fragment restoreFragment = new RestoreFragment();
			ChgFragment(restoreFragment);
		}
	};

    private View.OnClickListener mOnClickCancel = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            // Popping the top back stack entry returns to the screen that was shown before this
            // one was pushed.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.popBackStack();
		}
	};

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
        View v = inflater.inflate(R.layout.fragment_regist_description, container, false);

        final TextView title_text = (TextView)v.findViewById(R.id.title_text);
        final TextView description_text = (TextView)v.findViewById(R.id.description_text);
        final Button agree_btn = (Button)v.findViewById(R.id.agree_btn);
        final Button cancel_btn = (Button)v.findViewById(R.id.cancel_btn);

        cancel_btn.setOnClickListener(mOnClickCancel);

        // getArguments() and "select" must not be null, since equals is called on the value; any
        // string other than "addDevice" shows the restore texts.
        String select = getArguments().getString("select");
        if(select.equals("addDevice")) {
        	title_text.setText(R.string.regist_add_device_title);
        	description_text.setText(R.string.regist_add_device_discription);
        	agree_btn.setText(R.string.regist_add_device_btn);
        	agree_btn.setOnClickListener(mOnClickAddDevice);
        } else {
        	title_text.setText(R.string.regist_restore_title);
        	description_text.setText(R.string.regist_restore_discription);
        	agree_btn.setText(R.string.regist_restore_btn);
        	agree_btn.setOnClickListener(mOnClickRestore);
        }
        
        return v;
    }
    


	/**
	 * Swaps the registration container's content and records it under "fragment_regist". The four
	 * animations are enter, exit, pop-enter and pop-exit, so going back slides the other way.
	 */
	private void ChgFragment(Fragment newFragment) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
		ft.replace(R.id.fragment_regist, newFragment, "fragment_regist");
		// Because the change is on the back stack, Back or a cancel in the new screen returns
		// here.
		ft.addToBackStack("fragment_regist");
		ft.commit();
	}
}
