/*
 * Chat settings screen for one thread. It reads the thread id and a comma-separated recipient list
 * from the arguments, shows the other members in a grid and loads a banner ad. Two buttons open
 * yes/no dialogs: confirming one calls readAllMessageData for the thread, and confirming the other
 * deletes the thread and closes the activity. An add tile, shown for non-official chats under the
 * size limit, opens AddChatFragment with the same recipients. The ad view follows the fragment's
 * pause, resume and destroy callbacks.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import jp.zallalix.WaZapp.Adapter.MemberListAdapter;
import jp.zallalix.WaZapp.Adapter.MemberListParam;
import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper;
import jp.zallalix.WaZapp.DB.MessageDBOpenHelper;
import jp.zallalix.WaZapp.DB.ThreadDBOpenHelper;
import jp.zallalix.WaZapp.DialogFragment.ProfileDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;

public class TalkSettingFragment extends Fragment implements YesNoDialogFragment.YesNoListener {
	/**
	 * Dialog tags that onYesButton uses to tell the two confirmations apart.
	 */
	public static final String TAG_MARK = "mark"; 
	public static final String TAG_DELCHAT = "delchat";
	
	/**
	 * Argument keys. Both must be present before onCreateView, because getArguments and the
	 * recipient string are used without null checks.
	 */
	public static final String KEY_THREAD_ID = "thread_id";
	public static final String KEY_RCPTS = "rcpts";
	
	private String mThreadId;
	private String mRcpts;
	
	private GridView mGrid;
	private Button mMarkBtn;
	private Button mDelChatBtn;
	
	/**
	 * Set once any listed member is an official user and never reset; while true, it keeps the
	 * add-member tile out of the grid.
	 */
	private boolean isOfficial = false;
	
    private AdView mAdView;
    
	private Activity mActivity;
	private Fragment mThis;
	
	private WaZappPreference mPref;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_talk_setting, container,false);
		
		// Releases an ad view kept from an earlier onCreateView before the field is replaced by
		// the new layout's view.
		if (mAdView != null) {
			mAdView.destroy();
		}
		mAdView = (AdView)(v.findViewById(R.id.adView));
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		mActivity = getActivity();
		mThis = this;
		mPref = new WaZappPreference(getActivity());
		mPref.allLoadMydata();
		
		mRcpts = this.getArguments().getString(KEY_RCPTS);
		mThreadId = this.getArguments().getString(KEY_THREAD_ID);
		
		mGrid = (GridView)v.findViewById(R.id.gridView);
		mMarkBtn = (Button)v.findViewById(R.id.mark_btn);
		mDelChatBtn = (Button)v.findViewById(R.id.delchat_btn);
		
		mMarkBtn.setOnClickListener(mOnClickMark);
		mDelChatBtn.setOnClickListener(mOnClickDelChat);
		
		initMemberList();
		
        return v;
	}

	/**
	 * Builds one grid entry per recipient except the current user, taking the name and image from
	 * the friends table, and then possibly appends the add tile.
	 */
	private void initMemberList(){
		// メンバーリスト作成
		FriendsDBOpenHelper friendHelper = new FriendsDBOpenHelper(mActivity);
		SQLiteDatabase db = friendHelper.getReadableDatabase();
		
		// For rcpts "u1,u2,u3" with the user's own user_id "u2", the loop skips u2 and adds
		// entries for u1 and u3.
		String[] userIds = mRcpts.split(",");
		
		ArrayList<MemberListParam> list = new ArrayList<MemberListParam>(); 
		for(int i = 0; i < userIds.length; i++){
			if(userIds[i].equals(mPref.user_id)){
				continue;
			}
			
			// The first element is used as the display name and the second as the image.
			String deta[] = friendHelper.getFriendDataByUserId(db, userIds[i]);
			
			MemberListParam item = new MemberListParam();
			item.setUserId(userIds[i]);
			item.setName(deta[0]);
			item.setImage(deta[1]);
			item.setIconClickListener(mOnIconClickListener);
			list.add(item);
			
			if(WaZappUtils.isOfficialUserId(userIds[i])){
				isOfficial = true;
			}
		}
		db.close();
		
		// The add tile, with user id "-1", appears only for non-official chats whose raw recipient
		// count, self included, is below 30; "u1,u2,u3" counts 3 and qualifies.
		if(!isOfficial && mRcpts.split(",").length < 30){
			MemberListParam item = new MemberListParam();
			item.setUserId("-1");
			item.setIconClickListener(onAddListener);
			
			list.add(item);
		}
		
		
		MemberListAdapter adapter = new MemberListAdapter(mActivity, R.layout.grid_member_list, list);
		mGrid.setAdapter(adapter);
		
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	
	private View.OnClickListener mOnClickMark = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			YesNoDialogFragment dialogFragment = new YesNoDialogFragment(
					(YesNoDialogFragment.YesNoListener) mThis);
			Bundle args = new Bundle();

			args.putString("Tag", TAG_MARK);
			args.putString("YesBtn", getActivity().getResources().getString(R.string.confirm));
			args.putString("NoBtn", getActivity().getResources().getString(R.string.cancel));
			args.putString("Msg", getActivity().getResources().getString(R.string.mark_all_text));
			dialogFragment.setArguments(args);
			dialogFragment.show(getActivity()
					.getSupportFragmentManager(), "dialog");
			
		}
		
	};
	private View.OnClickListener mOnClickDelChat = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			YesNoDialogFragment dialogFragment = new YesNoDialogFragment(
					(YesNoDialogFragment.YesNoListener) mThis);
			Bundle args = new Bundle();

			args.putString("Tag", TAG_DELCHAT);
			args.putString("YesBtn", getActivity().getResources().getString(R.string.confirm));
			args.putString("NoBtn", getActivity().getResources().getString(R.string.cancel));
			args.putString("Msg", getActivity().getResources().getString(R.string.del_chat_text));
			dialogFragment.setArguments(args);
			dialogFragment.show(getActivity()
					.getSupportFragmentManager(), "dialog");
			
		}
		
	};

	@Override
	public void onYesButton(String tag) {
		// Mark-all only touches the message table for this thread and leaves the screen open.
		if(tag.equals(TAG_MARK)){
			MessageDBOpenHelper helper = new MessageDBOpenHelper(mActivity);
			SQLiteDatabase db = helper.getReadableDatabase();
			helper.readAllMessageData(db, mThreadId);
			db.close();
			
		}else if(tag.equals(TAG_DELCHAT)){
			// Deleting removes the thread row and then finishes the whole activity with the
			// backward slide animation, since the thread this screen describes is gone.
			ThreadDBOpenHelper helper = new ThreadDBOpenHelper(getActivity());
			SQLiteDatabase db = helper.getWritableDatabase();
			helper.delThreadDataForThreadId(db, mThreadId);
			db.close();
			
			mActivity.finish();
			mActivity.overridePendingTransition(R.anim.slide_right_enter,R.anim.slide_right_exit);
		}
		
	}

	@Override
	public void onNoButton(String tag) {
		
	}
	/**
	 * Forwards the current recipients under "rcpts" so AddChatFragment can start from them. It
	 * replaces timeline_content, and Back returns here.
	 */
	View.OnClickListener onAddListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Fragment fragment = new AddChatFragment();
			
			Bundle args = new Bundle();
			args.putString("rcpts", mRcpts);
			fragment.setArguments(args);
			
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

			ft.setCustomAnimations(
	                R.anim.slide_left_enter,
	                R.anim.slide_left_exit,
	                R.anim.slide_right_enter,
	                R.anim.slide_right_exit
	                );

			//レイアウト設定
            //状態を保持してメインフラグメントを変更
           ft.replace(R.id.timeline_content, fragment);
           //トランザクションをバックスタックへ追加
           ft.addToBackStack("AddChatFragment");
           //トランザクションを実行
           ft.commit();
			
		}
	};
	
	View.OnClickListener mOnIconClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ProfileDialogFragment dialogFragment = new ProfileDialogFragment();
			Bundle args = new Bundle();
	
			// The clicked icon's view id, as a decimal string, is what the profile dialog receives
			// as user_id.
			args.putString("user_id", "" + v.getId());
			dialogFragment.setArguments(args);
			dialogFragment.show(getActivity()
					.getSupportFragmentManager(), "dialog");
		}
	};
	
	/**
	 * Pause and resume pass through to the ad view so its work follows the fragment's visibility;
	 * onDestroy releases it.
	 */
	@Override
	public void onPause() {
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
	    super.onDestroy();
	}

}
