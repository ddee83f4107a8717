/*
 * Hosts a three-tab friend-search screen whose buttons swap a child fragment in and out of the
 * R.id.search_friend_content container. Each swap goes through the activity's support fragment
 * manager under the fixed tag "search_friend_content", so onCreateView can find the current child
 * by that tag and restore which button is selected. The three tab listeners share one rule: act
 * only when the tapped button is not already selected, so re-tapping the active tab leaves the
 * child fragment in place. Back either finishes the activity or pops this fragment's back stack.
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

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.callback.ActivityCallback;

public class SearchFriendFragment extends Fragment {
	private Activity mActivity;
	private Fragment mThis;
	
	private Button		mRequestBtn;
	private Button		mIdSearchBtn;
	private Button		mQrSearchBtn;

	private ActivityCallback	mListener;


	/**
	 * Requires the host activity to implement ActivityCallback, because the invite button reports
	 * through mListener; any other host fails immediately with a message naming the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ActivityCallback)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ActivityCallback");
		}

	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	
	
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = getActivity();
		mThis = this;
		
		View v = inflater.inflate(R.layout.fragment_search_friend, container, false);
		
		ImageView back_btn = (ImageView)v.findViewById(R.id.back_btn);
		Button	invite_btn = (Button)v.findViewById(R.id.invite_btn);
		mRequestBtn = (Button)v.findViewById(R.id.request_btn);
		mIdSearchBtn = (Button)v.findViewById(R.id.id_search_btn);
		mQrSearchBtn = (Button)v.findViewById(R.id.qr_search_btn);

		
		back_btn.setOnClickListener(mOnClickBack);
		invite_btn.setOnClickListener(mOnClickInvite);
		mRequestBtn.setOnClickListener(mOnClickRequest);
		mIdSearchBtn.setOnClickListener(mOnClickIdSearch);
		mQrSearchBtn.setOnClickListener(mOnClickQrSearch);

		// An existing child under the shared tag means the container is already filled, so the
		// selected state is rebuilt from that child's type instead of adding a second child. Only
		// when it is empty is RequestListFragment added, making the request tab the default.
		Fragment current = getActivity().getSupportFragmentManager().findFragmentByTag("search_friend_content");
		if(current == null){
			Fragment RequestListFragment = new RequestListFragment();
			getActivity().getSupportFragmentManager().beginTransaction().add(R.id.search_friend_content, RequestListFragment, "search_friend_content").commit();
			mRequestBtn.setSelected(true);
		} else {
			mRequestBtn.setSelected(current instanceof RequestListFragment);
			mIdSearchBtn.setSelected(current instanceof SearchIDFragment);
			// Both QR fragments count as the QR tab, so the button stays highlighted whichever of
			// the two is showing.
			mQrSearchBtn.setSelected(current instanceof ReadQRCodeFragment || current instanceof MyQRCodeFragment);
		}

		return v;
	}
	
	private View.OnClickListener mOnClickBack = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			goBack();
		}
	};

	private View.OnClickListener mOnClickInvite = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			String	action = "invite";
			// Passes the activity class name and the "invite" action to the host through the
			// callback rather than starting anything from this fragment.
			mListener.onFinishActivity(".activity.InviteActivity", action);
		}
	};
	
	private View.OnClickListener mOnClickRequest = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(!v.isSelected()){
				mRequestBtn.setSelected(true);
				mIdSearchBtn.setSelected(false);
				mQrSearchBtn.setSelected(false);
								
				Fragment RequestListFragment = new RequestListFragment();
				FragmentTransaction	ft = getActivity().getSupportFragmentManager().beginTransaction();
				// replace without addToBackStack, so tab switches are not undone by Back.
				ft.replace(R.id.search_friend_content, RequestListFragment, "search_friend_content");
				ft.commit();
			}
		}
	};
	
	private View.OnClickListener mOnClickIdSearch = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(!v.isSelected()){
				mRequestBtn.setSelected(false);
				mIdSearchBtn.setSelected(true);
				mQrSearchBtn.setSelected(false);
								
				Fragment searchIDFragment = new SearchIDFragment();
				FragmentTransaction	ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.search_friend_content, searchIDFragment, "search_friend_content");
				ft.commit();
			}
		}
	};
	
	private View.OnClickListener mOnClickQrSearch = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(!v.isSelected()){
				mRequestBtn.setSelected(false);
				mIdSearchBtn.setSelected(false);
				mQrSearchBtn.setSelected(true);
								
				Fragment readQRCodeFragment = new ReadQRCodeFragment();
				FragmentTransaction	ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.search_friend_content, readQRCodeFragment, "search_friend_content");
				ft.commit();
			}
		}
	};

	/**
	 * When the back stack is empty the activity is finished with a right-slide transition.
	 * Otherwise only the top entry is popped and the activity stays.
	 */
	private void goBack(){
        int count = getFragmentManager().getBackStackEntryCount();
        if(count==0){
			mActivity.finish();
			mActivity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_exit);
        } else {
			FragmentManager	fm = getFragmentManager();
			fm.popBackStack();
        }
	}
	
}
