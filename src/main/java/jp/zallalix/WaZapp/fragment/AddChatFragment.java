/*
 * Lets the user pick friends to add to an existing chat and starts a new thread for the combined
 * member list. onActivityCreated adds two headless fragments and starts a polling thread that
 * refreshes friends; its completion callback starts a second polling thread that refreshes blocked
 * users, and that callback finally loads the friend list from the database, minus current members,
 * into the adapter. Ticking rows shows a start bar, whose button sends the sorted id list through
 * NewThreadApi. A success result saves the thread locally and opens TalkActivity. The progress
 * dialog is shown at both long steps and dismissed by the matching callback.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import jp.zallalix.WaZapp.Adapter.FriendListAdapter;
import jp.zallalix.WaZapp.Adapter.FriendListParam;
import jp.zallalix.WaZapp.Adapter.TalkListParam;
import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper;
import jp.zallalix.WaZapp.DB.ThreadDBOpenHelper;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.callback.ActivityCallback;
import jp.zallalix.WaZapp.webapi.NewThreadApi;

/**
 * Receives the new-thread result, dialog button events and the finish callbacks of both update
 * fragments, so the update chain and the chat launch are driven by these callbacks.
 */
public class AddChatFragment extends ListFragment
	implements NewThreadApi.NewThreadListener, YesNoDialogFragment.YesNoListener,
		UpdateBlockUserFragment.UpdateBlockUserListener, UpdateFriendsFragment.UpdateFriendsListener {
	/**
	 * Argument key for the comma-separated user ids already in the chat; onActivityCreated reads
	 * it without a null check, so the arguments must carry it.
	 */
	public static final String KEY_RCPTS = "rcpts";
	public static String TAG_ERROR = "error";
	public static String TAG_BLOCK = "block";

    private Activity mActivity;
    private WaZappPreference mPref;
    private Fragment mThis;
    private ProgressDialog mProgressDialog;

    /**
     * Friends shown in the list: non-official friends minus current members; null until
     * onFnishUpdateBlockUser loads it.
     */
    private ArrayList<FriendListParam> mList;
    /**
     * Every friend row from the database, official ids included; it is passed whole to
     * updateNewFriend after the adapter is set.
     */
    private FriendListParam [] mListItems;
	/**
	 * Names parallel to mRcpts.split(","), with "dummy" in the position of the own id, so the
	 * start-chat handler can look a name up by the same index.
	 */
	private ArrayList<String> mNameList;
    private EditText mSearchEditText;
    private FriendListAdapter mAdapter;
	private RelativeLayout mStartChatLayout;
	private Button mStartChatBtn;
	private Button mUnselectBtn;

	/**
	 * Written by the start-chat click and read back in onReturnNewThread to store the thread and
	 * fill the TalkActivity extras.
	 */
	private String mUser_ids;
	private String mView_name;
	private String mRcpts;
	/**
	 * Counts every id sent, the own id included.
	 */
	private int mReceivers_count;

	private RelativeLayout mAdViewLayout;
	private AdView mAdView;
	private String mPkgName;
	private Button mFoucusDummy;

	/**
	 * Bound to the looper of the thread that constructs the fragment; used to put adapter creation
	 * on that thread.
	 */
	private Handler mHandler = new Handler();

	private UpdateBlockUserFragment mUpdateBlockListFragment;
	private UpdateFriendsFragment mUpdateFriendsFragment;
	private UpdateBlockListThread mUpdateBlockListThread = null;
	private UpdateFriendsThread mUpdateFriendsThread = null;
	ActivityCallback mListener;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mListener = (ActivityCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ActivityCallback");
		}
	}




	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
// アクティビティの取得
        mActivity = getActivity();
        mThis = this; // 親のフラグメント自信

        mPkgName = mActivity.getPackageName();
        mPref = new WaZappPreference(mActivity);
        mPref.allLoadMydata();

		// Arguments must be non-null; mRcpts is split on commas in the click, start-chat and load
		// paths.
		Bundle b = getArguments();
		mRcpts = b.getString(KEY_RCPTS);

		// Both helpers are added as view-less fragments and removed again in
		// onFnishUpdateBlockUser once both updates have run.
		mUpdateBlockListFragment = new UpdateBlockUserFragment(this);
		mUpdateFriendsFragment = new UpdateFriendsFragment(this);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.add(mUpdateBlockListFragment, "UpdateBlockUserFragment");
		ft.add(mUpdateFriendsFragment, "UpdateFriendsFragment");
		ft.commit();


		mSearchEditText = (EditText)mActivity.findViewById(R.id.searchEditText);
		mStartChatLayout = (RelativeLayout)mActivity.findViewById(R.id.start_chat_content);
		mStartChatBtn = (Button)mActivity.findViewById(R.id.start_chat_btn);
		mUnselectBtn = (Button)mActivity.findViewById(R.id.unselect_btn);

		mAdViewLayout = (RelativeLayout)mActivity.findViewById(R.id.adViewContent);

		mFoucusDummy = (Button)mActivity.findViewById(R.id.foucus_dummy);

		// Hides the ad while the search box has focus, which leaves more room above the keyboard;
		// onPause and the Enter handler restore it.
		mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == true) {
					mAdViewLayout.setVisibility(View.GONE);
				}
				else {
					mAdViewLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		mSearchEditText.addTextChangedListener(mTextWatcher);
		mSearchEditText.setOnEditorActionListener(mOnClickEnter);
		mStartChatBtn.setOnClickListener(mOnClickStartChat);
		mUnselectBtn.setOnClickListener(mOnClickUnSelect);

		mStartChatLayout.setVisibility(View.GONE);

		// The adapter stays null until the lists load, so the text watcher skips filtering until
		// then.
		mList = null;
		mAdapter = null;
        setListAdapter(mAdapter);
		initProgress();
		// The friend update runs first; onFnishUpdateFriends then starts the block-list update,
		// and the dialog stays up until onFnishUpdateBlockUser dismisses it.
		mUpdateFriendsThread = new UpdateFriendsThread();
		mUpdateFriendsThread.start();
		mProgressDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_chat, container, false);
        mAdView = (AdView)v.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        return v;
    }

    @Override
    public void onPause() {
    	mAdView.pause();
    	super.onPause();
    	// Hides the keyboard with both flags in turn, then makes the ad visible, since losing
    	// focus this way may not reach the focus listener.
    	InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(),
	            InputMethodManager.HIDE_IMPLICIT_ONLY);
		imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(),
	            InputMethodManager.HIDE_NOT_ALWAYS);
		mAdViewLayout.setVisibility(View.VISIBLE);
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

	private ArrayList<FriendListParam>
		loadFriendList() {
		ArrayList<FriendListParam> list = null;
    	FriendsDBOpenHelper helper = new FriendsDBOpenHelper(mActivity);
    	SQLiteDatabase db = helper.getReadableDatabase();
    	mListItems = helper.getFriendData(db);
    	if(mListItems != null) {
    		list = new ArrayList<FriendListParam>();
        	for(int i = 0; i < mListItems.length; i++) {
        		if(!WaZappUtils.isOfficialUserId(mListItems[i].getUserId()))
        			list.add(mListItems[i]);
        	}
    	}
    	db.close();
		return list;
    }

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		super.onListItemClick(listView, v, position, id);

		int nowCnt;
		// The count starts at the current members, then adds every ticked friend.
		nowCnt = mRcpts.split(",").length;

		for (int i = 0, l = mList.size(); i < l; i++) {
			FriendListParam m = mList.get(i);
		  if (m.getChecked() == true)
			  nowCnt++;
		}
		// The item and checkbox below come from the list view, so the checked state is read from that item.
		FriendListParam item = (FriendListParam) listView.getItemAtPosition(position);
		// Selection is capped at 30 members, but unticking is always allowed: with 5 members and
		// 24 ticked, nowCnt is 29 and a tick goes through; at 25 ticked it is 30 and only an
		// already ticked row toggles.
		if(nowCnt < 30 || item.getChecked() == true) {
			int l = mList.size();
			// The row is matched by user id, not position, because the clicked item may come from
			// a filtered view.
			for (int i = 0; i < l; i++) {
				FriendListParam m = mList.get(i);
			  if (m.getUserId().equals(item.getUserId())) {
				  m.setChecked(!m.getChecked());
				  break;
			  }
			}

			// The row's CheckBox is flipped by hand to follow the model change above.
			CheckBox chk = (CheckBox) v.findViewById(R.id.checkBox);
			if(chk.isChecked() == true) {
				chk.setChecked(false);
				// The loop stops at the first ticked item; a count of 0 means nothing is left
				// ticked, so the bar is hidden.
				int cnt = 0;
				l = mAdapter.mItems.size();
				for (int i = 0; i < l; i++) {
					FriendListParam m = mAdapter.mItems.get(i);
				  if (m.getChecked() == true) {
					cnt++;
					break;
				  }
				}
				if(cnt == 0) {
					delButton();
				}
			}
			else {
				chk.setChecked(true);
				// Every ticked item is counted, and the bar slides in only when this tick is the
				// first one.
				int cnt = 0;
				l = mAdapter.mItems.size();
				for (int i = 0; i < l; i++) {
					FriendListParam m = mAdapter.mItems.get(i);
				  if (m.getChecked() == true)
					cnt++;
				}
				if(cnt == 1)
					addButton();
			}
		}
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each keystroke re-filters the adapter by the whole current text.
            if (mAdapter != null) {
                mAdapter.getFilter().filter(s);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private TextView.OnEditorActionListener mOnClickEnter = new TextView.OnEditorActionListener() {
   		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Acts on a hardware Enter or the IME Go action; it returns true in every case, so the
            // editor action is always consumed.
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_GO)) {
        		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
        		imm.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        		mAdViewLayout.setVisibility(View.VISIBLE);
        		// EditTextからフォーカスを外す
        		if( !mFoucusDummy.requestFocus() ) {
        			// 外せない場合はフォーカスダミーViewをタップした状態にして、強制的にフォーカスを外す
        			mFoucusDummy.requestFocusFromTouch();
        		}
        	}
            return true;
   		}
    };

    private View.OnClickListener mOnClickStartChat = new View.OnClickListener() {
   		public void onClick(View v) {
  			ArrayList<String> userIdsList = new ArrayList<String>();
			HashMap<String, String> nameList = new HashMap<String, String>();
			// The own id is always sent first, even when mRcpts does not list it.
			userIdsList.add(mPref.user_id);
			String [] userIds = mRcpts.split(",");
			for(int i = 0; i < userIds.length; i++) {
				if(!userIds[i].equals(mPref.user_id)) {
					userIdsList.add(userIds[i]);
					// Index i matches mNameList, which was built from the same split of mRcpts.
					nameList.put(userIds[i], mNameList.get(i));
				}
			}
            for(int i = 0; i < mAdapter.mItems.size(); i++) {
            	if(mAdapter.mItems.get(i).getChecked() == true) {
            		FriendListParam m = mAdapter.mItems.get(i);
        			userIdsList.add(m.getUserId());
        			nameList.put(m.getUserId(), m.getName());
            	}
            }
            // Example: own id "b2", members "a1,b2" and ticked "c3" give [b2,a1,c3], sorted to
            // [a1,b2,c3], so mUser_ids is "a1,b2,c3", mView_name holds the names of a1 and c3, and
            // mReceivers_count is 3.
            Collections.sort(userIdsList);

            // API preparation
            mUser_ids = "";
            mView_name = "";
            mReceivers_count = 0;
            for(int i = 0; i < userIdsList.size(); i++) {
            	mUser_ids += userIdsList.get(i) + ",";
            	if(!userIdsList.get(i).equals(mPref.user_id)) {
            		mView_name += nameList.get(userIdsList.get(i)) + ",";
            	}
            	mReceivers_count++;
            }
            // Cuts the trailing comma left by the join loop.
            mUser_ids = mUser_ids.substring(0, mUser_ids.length()-1);
            mView_name = mView_name.substring(0, mView_name.length()-1);
            {
                // The result comes back through onReturnNewThread, which dismisses the dialog
                // shown here.
                NewThreadApi api = new NewThreadApi(mThis);
                api.NewThread(mPref.user_code, mPref.user_token, mUser_ids);
            	mProgressDialog.show();
            }
   		}
   };

   private View.OnClickListener mOnClickUnSelect = new View.OnClickListener() {
  		public void onClick(View v) {
  			// Clears every ticked item, redraws the rows and hides the bar.
  			for (int i = 0, l = mAdapter.mItems.size(); i < l; i++) {
  				FriendListParam m = mAdapter.mItems.get(i);
  			  m.setChecked(false);
  			}
  			mAdapter.notifyDataSetChanged();
  			delButton();
 		}
   };

   private void addButton() {
	   // Shows the start bar with a slide-up and enables both buttons; delButton reverses this.
	   mStartChatLayout.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up_enter);
		mStartChatLayout.startAnimation(animation);
	   mStartChatBtn.setEnabled(true);
	   mUnselectBtn.setEnabled(true);
   }

   private void delButton() {		// Absolutely Use for 0 selected items.
	   mStartChatBtn.setEnabled(false);
	   mUnselectBtn.setEnabled(false);
	   mStartChatLayout.setVisibility(View.GONE);
		Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down_exit);
		mStartChatLayout.startAnimation(animation);
   }

   @Override
    public void onReturnNewThread(int error, int response_code, String create_at, String thread_id) {
    	mProgressDialog.dismiss();
    	// A non-zero error takes precedence over response_code; both failure paths show the code
    	// in the popup.
    	if(error != 0) {
       	  errorPopUp(mActivity.getResources().getString(R.string.failed_new_thread)
    			  +  "\nErrorCode:" + error);
    	}
    	else if ((response_code == 0 || response_code == 303)) {
    	    ThreadDBOpenHelper helper = new ThreadDBOpenHelper(this.getActivity());
    	    SQLiteDatabase db = helper.getReadableDatabase();
        	TalkListParam thread = helper.isAlreadyThread(db, thread_id);
        	// A thread row is inserted only when thread_id is not stored yet, so a repeat of the
        	// same result does not add it twice.
        	if(thread == null) {
        		helper.insertThreadData(db, thread_id, null, null, null, null, null,
        				mView_name, mUser_ids, null, "" + mReceivers_count, null,
        				Utils.getCurrentTimestamp());
        	}
        	db.close();

			Intent intent = new Intent();
        	// TalkActivity is addressed by class name built from the package name; this activity
        	// finishes after launching it.
        	intent.setClassName(mPkgName, mPkgName + ".activity.TalkActivity");
        	intent.putExtra("thread_id", thread_id);
        	intent.putExtra("member_name", mView_name);
        	intent.putExtra("is_migration", "0");
        	intent.putExtra("rcpts", mUser_ids);
        	mActivity.startActivity(intent);
        	mActivity.overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
        	mActivity.finish();
    	 }
    	 else {
       	  errorPopUp(mActivity.getResources().getString(R.string.failed_new_thread)
    			  +  "\nresponse_code:" + response_code);
    	}
    }

    private void initProgress(){
    	// Must run before any show(); the dialog cannot be cancelled, so it lasts until a callback
    	// dismisses it.
    	mProgressDialog = new ProgressDialog(getActivity());
    	mProgressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	mProgressDialog.setCancelable(false);
    }

	public void errorPopUp(String msg) {
		// The dialog reports back to this fragment with the tag TAG_ERROR.
		YesNoDialogFragment dialogFragment = new YesNoDialogFragment(
				(YesNoDialogFragment.YesNoListener) mThis);
		Bundle args = new Bundle();
		args.putString("Tag", TAG_ERROR);
		args.putString("YesBtn", getActivity().getResources().getString(R.string.close));
		args.putString("Msg", msg);
		dialogFragment.setArguments(args);
		dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	@Override
	public void onYesButton(String tag) {
		if (tag.equals(TAG_ERROR)) {

		}
	}

	@Override
	public void onNoButton(String tag) {
	}

	@Override
	public void onFnishUpdateBlockUser(int err) {

		// Last step of the update chain: both helper fragments are removed before the list is
		// built.
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		ft.remove(mUpdateBlockListFragment);
		ft.remove(mUpdateFriendsFragment);
		ft.commit();

		mProgressDialog.dismiss();

		mList = loadFriendList();

			if(mList != null) {
	    		FriendsDBOpenHelper friendHelper = new FriendsDBOpenHelper(mActivity);
	    		SQLiteDatabase db = friendHelper.getReadableDatabase();

	    		mNameList = new ArrayList<String>();
	    		// 除き処理
	    		String [] userIds = mRcpts.split(",");
	    		for(int i = 0; i < userIds.length; i++) {
	    			if(!userIds[i].equals(mPref.user_id)) {
	    	    		for(int j = 0; j < mList.size(); j++) {
	    	    			if(userIds[i].equals(mList.get(j).getUserId())) {
	    	    				mList.remove(j);
	    	    				break;
	    	    			}
	    	    		}
	    				String [] friendData = friendHelper.getFriendDataByUserId(db, userIds[i]);
	    				// The first field of the friend row is used as the display name.
	    				mNameList.add(friendData[0]);
	    			}
	    			else {
	    				// Placeholder that keeps mNameList aligned by index with the split ids.
	    				mNameList.add("dummy");
	    			}
	    		}

	    		db.close();

	    		// Adapter creation and the updateNewFriend write are posted to mHandler's thread
	    		// rather than run in this callback.
	    		mHandler.post(new Runnable() {
		            @Override
		            public void run() {
		                mAdapter = new FriendListAdapter(mActivity, R.layout.list_friend_list, mList);
		                setListAdapter(mAdapter);

		                FriendsDBOpenHelper helper = new FriendsDBOpenHelper(mActivity);
		    		    SQLiteDatabase db = helper.getReadableDatabase();
		    		    helper.updateNewFriend(db, mListItems);
		    		    db.close();
		            }
		        });
	    	}
	    	else {
	    		mAdapter = null;
	    	}
	}

	@Override
	public void onReturnNewThread(int error, int response_code,
			String create_at, String thread_id, String tag) {
	}

	@Override
	public void onFnishUpdateFriends(int err) {
		// Friend update done, so the block-list update starts next.
		mUpdateBlockListThread = new UpdateBlockListThread();
		mUpdateBlockListThread.start();
	}

	// 	Update block list on a background thread
	private class UpdateBlockListThread {
		/**
		 * Retries updateBlockUserStart every 100 ms until it returns true, meaning the update has
		 * been started.
		 */
		private Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean doMatching = false;
				while(doMatching == false) {
					doMatching = mUpdateBlockListFragment.updateBlockUserStart();
					try	{Thread.sleep(100);} catch(Exception e) {}
				}
			}
		});
		public void start() {
			// Starts the thread only while it is still new, so a second start call does nothing
			// instead of throwing.
			if(thread.getState() == Thread.State.NEW )
				thread.start();
		}
	}

	// 	Update friends on a background thread
	private class UpdateFriendsThread {
		/**
		 * Retries updateFriendsStart every 100 ms until it returns true.
		 */
		private Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean doMatching = false;
				while(doMatching == false) {
					doMatching = mUpdateFriendsFragment.updateFriendsStart();
					try	{Thread.sleep(100);} catch(Exception e) {}
				}
			}
		});
		public void start() {
			if(thread.getState() == Thread.State.NEW )
				thread.start();
		}
	}
}
