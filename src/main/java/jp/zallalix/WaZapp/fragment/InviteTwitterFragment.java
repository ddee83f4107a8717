/*
 * Lists the user's mutual Twitter follows so they can be invited by direct message. Once the
 * activity exists and a stored access token is present, a background thread decrypts the token
 * pair, fetches the mutual follows and checks them against a local table. Entries flagged as
 * friends are dropped, the rest get their stored invite time, and the list is sorted by screen
 * name. All view work is posted back through the handler. Tapping a row opens a DM fragment with
 * this fragment as its listener, and that fragment's callback updates the row's invite time and
 * redraws the list.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import jp.zallalix.WaZapp.Adapter.InviteTwitterParam;
import jp.zallalix.WaZapp.Adapter.TwitterListAdapter;
import jp.zallalix.WaZapp.DB.TwittersDBOpenHelper;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.TwitterUtils;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;

public class InviteTwitterFragment extends ListFragment implements TwitterDmFragment.TwitterDmListener {
	private WaZappPreference mPref;
	/**
	 * Bound to the looper of the thread that constructs the fragment; the loader thread posts
	 * every dialog and list change through it.
	 */
	private Handler mHandler = new Handler();
    private Activity mActivity;
    private TwitterListAdapter mAdapter;
    private ListView mListview;
    private ProgressDialog mProgressDialog;
    /**
     * Kept so the anonymous click listener can hand this fragment to the DM fragment as its
     * listener.
     */
    private Fragment mThis;
    /**
     * Written by the loader thread, then read by the click listener and the DM callback; its order
     * is the order the adapter shows.
     */
    ArrayList<InviteTwitterParam> mList;
    
	public void onAttach(Activity activity) {
		super.onAttach(activity);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_invite_twitter, container, false);
        return v;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mActivity = getActivity();
		
		mThis = this;
		
		mPref = new WaZappPreference(getActivity());
		
		mPref.loadTwitters();
		
		mPref.loadAccessToken();
		mPref.loadAccessTokenSecret();
		
		
		// A null or empty token skips loading entirely and only shows the not-configured message.
		if (mPref.access_token != null && !mPref.access_token.equals("")) {
			mListview = (ListView)mActivity.findViewById(android.R.id.list);
			
			mListview.setOnItemClickListener(mOnItemClick);
			
			mTwitterLoad.start();
			
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setMessage(mActivity.getResources().getString(R.string.loading));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		} else {
			TextView textView = (TextView) mActivity.findViewById(R.id.no_data_text);
			textView.setText(mActivity.getResources().getString(R.string.invite_twitter_not_setting));
		}
	}
	
	public void onStart() {
		super.onStart();

	}

	/**
	 * A Thread object can be started only once, so this loader runs at most once per fragment
	 * instance.
	 */
	Thread mTwitterLoad = new Thread(new Runnable() {
        public void run() {
                String token = Utils.stringDecryptionCommon(mPref.access_token);
                String secret = Utils.stringDecryptionCommon(mPref.access_token_secret);
                
                mList = TwitterUtils.getMutualFollow(mPref.twitters, token, secret);
                
                // A null or empty result from the Twitter call takes the final branch, which shows
                // the no-data message.
                if(mList != null && mList.size() != 0){
                	/* データベース読み込み */
    				String search = "";
    				
    				for (int i = 0 ; i < mList.size() ; i++) {
    					InviteTwitterParam param = mList.get(i);
						try {
							// Builds for example " OR twitter_id = 12 OR twitter_id = 34"; IDs
							// that do not parse as long are left out of the condition.
							search += " OR twitter_id = " + Long.parseLong(param.getTwitterId());
						} catch (NumberFormatException e) {
							// 数値でないIDは検索条件に含めない
						}
    				}
    		        // Strips the first three characters " OR", so " OR twitter_id = 12" becomes "
    		        // twitter_id = 12"; if no ID parsed, the empty string is passed on as is.
    		        if(!search.equals("")) search = search.substring(3);
    				
    		        TwittersDBOpenHelper mDBHelper = new TwittersDBOpenHelper(mActivity);
                    SQLiteDatabase db = mDBHelper.getReadableDatabase();
    		        
    		        
    		        // The map is keyed by Twitter ID string, matching the getTwitterId lookups
    		        // below.
    		        HashMap<String, TwittersDBOpenHelper.inviteDataReturn> hash = mDBHelper.getInviteData(db, search);
    		        db.close();
    				
    		        if(hash != null){
	    				for (int i = 0 ; i < mList.size() ; i++) {
	    					InviteTwitterParam param = mList.get(i);
	    					TwittersDBOpenHelper.inviteDataReturn ret = hash.get(param.getTwitterId());
	    					
	    					if(ret != null){
	    						if(ret.is_friend == 1){
	    							// The index steps back because remove shifts later items down;
	    							// removing index 2 of 5 moves the old index 3 into slot 2,
	    							// which would otherwise be skipped.
	    							mList.remove(i);
	    							i--;
	    						}else{
	    							param.setInvitedAt(ret.invited_at);
	    						}
	    					}
	    				}
    		        }
    				
                    if(mList.size() == 0){
	                    mHandler.post(new Runnable() {
	                            public void run() {
	                            	mProgressDialog.dismiss();
	                            	TextView textView = (TextView) mActivity.findViewById(R.id.no_data_text);
	                            	textView.setText(mActivity.getResources().getString(R.string.invite_twitter_no_data));
	                            	setListAdapter(mAdapter);
	                            }
	                    });
                    }else{
                    	// Sorted here, before the adapter is built, so list positions and mList
                    	// indices line up for the click handler.
                    	Collections.sort(mList, new TwitterNameComparator());
	                    mHandler.post(new Runnable() {
	                            public void run() {
	                            	mProgressDialog.dismiss();
	                            	mAdapter = new TwitterListAdapter(mActivity, R.layout.list_friend_list, mList);
	                                setListAdapter(mAdapter);
	                            }
	                    });
                    }
                }else{
                	mHandler.post(new Runnable() {
                        public void run() {
                        	mProgressDialog.dismiss();
                        	TextView textView = (TextView) mActivity.findViewById(R.id.no_data_text);
                        	textView.setText(mActivity.getResources().getString(R.string.invite_twitter_no_data));
                        	setListAdapter(mAdapter);
                        }
                	});
                }
        }
	});
	
	public class TwitterNameComparator implements Comparator<InviteTwitterParam> {
		public int compare(InviteTwitterParam o1, InviteTwitterParam o2){
			// Case-insensitive, so "alice" sorts before "Bob".
			return (((InviteTwitterParam)o1).getScreenName().compareToIgnoreCase(((InviteTwitterParam)o2).getScreenName()));
		}
	}
	
	
	private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position is used directly as an mList index, which relies on the adapter holding
			// this same sorted list.
			InviteTwitterParam param = mList.get(position);
			String twitter_id = param.getTwitterId();
			String twitter_name = param.getScreenName();
			
			Bundle args = new Bundle();
			args.putString(TwitterDmFragment.KEY_TWITTER_ID, twitter_id );
			args.putString(TwitterDmFragment.KEY_TWITTER_NAME, twitter_name );
			
			Fragment newFragment = new TwitterDmFragment((TwitterDmFragment.TwitterDmListener) mThis);
			newFragment.setArguments(args);
			
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, 
			        R.anim.slide_right_enter, R.anim.slide_right_exit);
			ft.replace(R.id.twitter_dm_content, newFragment);
			// The back-stack name carries the screen name, and the reverse slide animations play
			// when the user returns to the list.
			ft.addToBackStack("TwitterDmFragment" + twitter_name);
			ft.commit();
		}
	};

	@Override
	public void onSendTwitterDm(String twitter_id, String invite_at) {
		// Every entry with a matching ID gets the new invite time before the adapter redraws.
		for (int i = 0 ; i < mList.size() ; i++) {
			InviteTwitterParam param = mList.get(i);
			if(twitter_id.equals(param.getTwitterId())){
				param.setInvitedAt(invite_at);
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes a spinner still showing when the fragment is destroyed mid-load.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

}
