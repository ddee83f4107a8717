/*
 * Hosts the invite screen, which has a title, a back button, an ad banner and three tab buttons
 * that swap the SMS, email or Twitter invite fragment into the invite_content container. When the
 * view is created, the SMS tab is added only if the container is empty, and the button of the tab
 * already shown is marked, so a recreated view keeps the current tab. A back-stack listener
 * changes the title from the name of the top entry. goBack pops that stack or finishes the
 * activity with a slide animation, and the AdView follows the fragment's pause, resume and destroy
 * calls.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.callback.ActivityCallback;

public class InviteSelectFragment extends Fragment {

	private ActivityCallback mListener;
	private Button mSmsBtn;
	private Button mEmailBtn;
	private Button mTwitterBtn;
	private TextView mTitleText;
	private Activity mActivity;
	private AdView mAdView;
	private Fragment mThis;
	
	@Override
	public void onAttach(Activity activity) {	
		super.onAttach(activity);
		
		// The host activity must implement ActivityCallback; a failed cast is rethrown with a
		// message naming the activity.
		try {
			mListener = (ActivityCallback) activity;
			
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ActivityCallback");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
												Bundle savedInstanceState) {
		mActivity = this.getActivity();
		mThis = this;
		View v = inflater.inflate(R.layout.fragment_invite_select, container, false);
		
		ImageView backBtn = (ImageView) v.findViewById(R.id.back_btn);
		mSmsBtn = (Button) v.findViewById(R.id.sms_btn);
		mEmailBtn = (Button) v.findViewById(R.id.email_btn);
		mTwitterBtn = (Button) v.findViewById(R.id.twitter_btn);
		mTitleText = (TextView) v.findViewById(R.id.title_text);
		// Destroys the banner from an earlier view before taking the one in the newly inflated
		// layout.
		if (mAdView != null) mAdView.destroy();
		mAdView = (AdView)v.findViewById(R.id.adView);
		
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		backBtn.setOnClickListener(mOnClickBack);
		mSmsBtn.setOnClickListener(mOnSMSClick);
		mEmailBtn.setOnClickListener(mOnEmailClick);
		mTwitterBtn.setOnClickListener(mOnTwitterClick);
		// Removing the listener before adding it keeps a repeated onCreateView from registering it
		// twice.
		getFragmentManager().removeOnBackStackChangedListener(onbackStackChanged);
		getFragmentManager().addOnBackStackChangedListener(onbackStackChanged);
		
		// A fresh SMS tab is added only when no tab exists, and the button of the shown tab is marked as selected.
		Fragment current = getActivity().getSupportFragmentManager().findFragmentById(R.id.invite_content);
		if (current == null) {
			Fragment inviteSMSFragment = new InviteSMSFragment();
			getActivity().getSupportFragmentManager().beginTransaction()
						.add(R.id.invite_content, inviteSMSFragment, "invite_content")
						.commit();
		}
		// A null current means the SMS tab was just added above, so its button is shown as
		// selected.
		mSmsBtn.setSelected(current == null || current instanceof InviteSMSFragment);
		mEmailBtn.setSelected(current instanceof InviteEmailFragment);
		mTwitterBtn.setSelected(current instanceof InviteTwitterFragment);
		
		return v;
	}
	
	private View.OnClickListener mOnClickBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goBack();
		}
	};
	
	private View.OnClickListener mOnSMSClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A click on the button that is already selected does nothing, so the shown tab is not
			// recreated.
			if (!v.isSelected()) {
				mSmsBtn.setSelected(true);
				mEmailBtn.setSelected(false);
				mTwitterBtn.setSelected(false);
				
				Fragment inviteSMSFragment = new InviteSMSFragment();
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();				
				// replace is used without addToBackStack, so tab switches leave the back stack
				// unchanged and goBack does not undo them.
				ft.replace(R.id.invite_content, inviteSMSFragment);				
				ft.commit();
			}
		}	
	};
	
	private View.OnClickListener mOnEmailClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!v.isSelected()) {
				mSmsBtn.setSelected(false);
				mEmailBtn.setSelected(true);
				mTwitterBtn.setSelected(false);
				
				Fragment inviteEmailFragment = new InviteEmailFragment();
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();				
				ft.replace(R.id.invite_content, inviteEmailFragment);				
				ft.commit();
			}
		}	
	};
	
	private View.OnClickListener mOnTwitterClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!v.isSelected()) {
				mSmsBtn.setSelected(false);
				mEmailBtn.setSelected(false);
				mTwitterBtn.setSelected(true);
				
				Fragment inviteTwitterFragment = new InviteTwitterFragment();
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();				
				ft.replace(R.id.invite_content, inviteTwitterFragment);				
				ft.commit();
			}
		}	
	};
	
	/**
	 * Keeps the title in step with every back-stack change, including pops done by goBack.
	 */
	FragmentManager.OnBackStackChangedListener onbackStackChanged = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            changeTitle();
        }
    };
	
    private void goBack(){
    	int count = getFragmentManager().getBackStackEntryCount();
    	
    	// With an empty back stack the back button leaves the screen; otherwise it pops only the
    	// top entry.
    	if(count == 0) {
    		mActivity.finish();
    		mActivity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_exit);
    		
    	} else {
    		FragmentManager fm = getFragmentManager();
    		fm.popBackStack();
    	}
    }
    
    private void changeTitle(){
    	FragmentManager fm = getFragmentManager();
    	int backCount = fm.getBackStackEntryCount();
    	
    	if(backCount == 0) {
    		mTitleText.setText(mActivity.getResources().getString(R.string.invite_friends_title));
    		
    	} else {
    		FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(backCount - 1);
    		String name = entry.getName();
    		
    		// An entry named "TwitterDmFragmentX" sets the title to "To:X"; entries with other
    		// names leave the title unchanged.
    		if(name.startsWith("TwitterDmFragment")){
    			mTitleText.setText("To:" + name.replace("TwitterDmFragment", ""));
    		}
    	}
    }
    
    @Override
	public void onPause() {
		// Pauses the ad before the fragment itself pauses; onResume resumes it only after super
		// has run.
		mAdView.pause();
    	super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mAdView.resume();
	}
	
	@Override
	public void onDestroy() {
		mAdView.destroy();
		// Unregistered here because onCreateView registers the listener on the fragment manager,
		// which outlives this fragment.
		getFragmentManager().removeOnBackStackChangedListener(onbackStackChanged);
		super.onDestroy();
	}
}
