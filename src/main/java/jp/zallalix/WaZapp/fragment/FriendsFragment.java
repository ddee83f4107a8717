/*
 * Shows the friend list from the local friends database and lets the user check friends to start a
 * group chat, block a friend by long-press, or open a profile from a friend's icon. Each resume
 * runs a refresh chain: two update fragments are added, a background thread polls the friends
 * update until it starts, its finish callback starts a second thread for the block-user update,
 * and that finish callback removes the fragments, dismisses the spinner and reloads the list.
 * mList holds every loaded friend, while the adapter's mItems is what the list shows. Both keep
 * the check state that drives the start-chat bar.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import jp.zallalix.WaZapp.Adapter.FriendListAdapter;
import jp.zallalix.WaZapp.Adapter.FriendListParam;
import jp.zallalix.WaZapp.Adapter.TalkListParam;
import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper;
import jp.zallalix.WaZapp.DB.RequestDBOpenHelper;
import jp.zallalix.WaZapp.DB.ThreadDBOpenHelper;
import jp.zallalix.WaZapp.DialogFragment.ListDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.ProfileDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.callback.ActivityCallback;
import jp.zallalix.WaZapp.webapi.BlockRegistApi;
import jp.zallalix.WaZapp.webapi.NewThreadApi;

public class FriendsFragment extends ListFragment
	implements NewThreadApi.NewThreadListener,
	YesNoDialogFragment.YesNoListener,
	ListDialogFragment.ListSelectListener,
	BlockRegistApi.BlockRegistListener,
	UpdateBlockUserFragment.UpdateBlockUserListener,
	UpdateFriendsFragment.UpdateFriendsListener
{
	private UpdateBlockUserFragment mUpdateBlockListFragment;
	private UpdateFriendsFragment mUpdateFriendsFragment;

	/**
	 * Created only in onFnishUpdateFriends, so the block-user update always follows the friends
	 * update.
	 */
	private UpdateBlockListThread mUpdateBlockListThread = null;

	/**
	 * Retries updateBlockUserStart every 100 ms on its own thread until it returns true.
	 */
	private class UpdateBlockListThread
	{
		private Thread thread;

		UpdateBlockListThread()
		{
			thread = new Thread(new Runnable() {
				public void run() {
					boolean doMatching = false;
					while ( !doMatching ) {
						doMatching = mUpdateBlockListFragment.updateBlockUserStart();
						try {Thread.sleep(100);} catch (Exception e) {}
					}
				}
			});
		}

		public void start()
		{
			// A Thread can be started only once, so start() does nothing unless the thread has
			// never run.
			if ( thread.getState() == Thread.State.NEW ) {
				thread.start();
			}
		}
	}

	private UpdateFriendsThread mUpdateFriendsThread = null;

	/**
	 * Works like UpdateBlockListThread but drives updateFriendsStart, the first step of the
	 * refresh chain.
	 */
	private class UpdateFriendsThread
	{
		private Thread thread;

		UpdateFriendsThread()
		{
			thread = new Thread(new Runnable() {
				public void run() {
					boolean doMatching = false;
					while ( !doMatching ) {
						doMatching = mUpdateFriendsFragment.updateFriendsStart();
						try {Thread.sleep(100);} catch (Exception e) {}
					}
				}
			});
		}

		public void start()
		{
			if ( thread.getState() == Thread.State.NEW ) {
				thread.start();
			}
		}
	}

	/**
	 * Raw rows from the last database read; dispData hands the same array back to updateNewFriend
	 * after the list is shown.
	 */
	private FriendListParam mListItems[];
	private ArrayList<FriendListParam> mList;
	private FriendListAdapter mAdapter;
	private String mPkgName;

	private TextView mNewRequestText;

	private EditText mSearchEditText;
	private RelativeLayout mStartChatLayout;
	private Button mStartChatBtn;
	private Button mUnselectBtn;
	private AdView mAdView;
	private Button mFoucusDummy;
	private BroadcastReceiver mReceiver;

	private Fragment mThis;

	private ProgressDialog mProgressDialog;

	private WaZappPreference mPref;

	public static String TAG_ERROR = "error";
	public static String TAG_BLOCK = "block";

	private Activity mActivity;

	private String mView_name;
	private String mUser_ids;
	private int mReceivers_count;
	/**
	 * Index into mList, not into the filtered adapter, of the friend chosen for blocking; read
	 * later by onSelectList and onReturnBlockRegist.
	 */
	private int mBlockPos;
	/**
	 * Created when the fragment is constructed and bound to that thread's looper; the posts in
	 * dispData and onReturnBlockRegist run adapter and view work there.
	 */
	private Handler mHandler = new Handler();

	ActivityCallback mListener;

	public FriendsFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Fails fast at attach time if the hosting activity does not implement ActivityCallback.
	    try {
	    	mListener = (ActivityCallback)activity;
	    }
	    catch (ClassCastException e)
	    {
	        throw new ClassCastException(activity.toString() + " must implement ActivityCallback");
	    }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Views are looked up on the activity rather than on this fragment's own layout, so they
		// must exist in the activity layout.
		mActivity = getActivity();
		mThis = this;
		mPkgName = mActivity.getPackageName();

		// get my data from preference
		mPref = new WaZappPreference(mActivity);
		mPref.allLoadMydata();

		mSearchEditText = (EditText)mActivity.findViewById(R.id.searchEditText);
		mStartChatLayout = (RelativeLayout)mActivity.findViewById(R.id.start_chat_content);
		mStartChatBtn = (Button)mActivity.findViewById(R.id.start_chat_btn);
		mUnselectBtn = (Button)mActivity.findViewById(R.id.unselect_btn);
		mNewRequestText = (TextView)mActivity.findViewById(R.id.new_request_text);
		mAdView = (AdView)mActivity.findViewById(R.id.adView);
		mFoucusDummy = (Button)mActivity.findViewById(R.id.foucus_dummy);

		getListView().setOnItemLongClickListener(mOnItemLongClick);
		mSearchEditText.addTextChangedListener(mTextWatcher);
		mSearchEditText.setOnEditorActionListener(mOnClickEnter);
		mStartChatBtn.setOnClickListener(mOnClickStartChat);
		mUnselectBtn.setOnClickListener(mOnClickUnSelect);
		// Hides the ad while the search box has focus and shows it again when focus leaves.
		mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( hasFocus ) {
					mAdView.setVisibility(View.GONE);
				}
				else {
					mAdView.setVisibility(View.VISIBLE);
				}
			}
		});

		mStartChatLayout.setVisibility(View.GONE);

		// Starts with no adapter; the list is filled only when the refresh chain reaches dispData.
		mList = null;
		mAdapter = null;
		setListAdapter(mAdapter);

		// The dialog must exist before onResume, which calls show() on it.
		initProgress();
	}

	/**
	 * Reads the unread request count and shows it as a badge: hidden at 0, the number for 1 to 99,
	 * and "99+" from 100 upward. For example, 150 shows "99+".
	 */
	private void setRequestNum()
	{
		RequestDBOpenHelper helper = new RequestDBOpenHelper(mActivity);
        SQLiteDatabase db = helper.getReadableDatabase();

        int count = helper.countNotReadRequest(db);
        // The database is closed right after the count, so no handle stays open between
        // broadcasts.
        db.close();

        if ( count == 0 ) {
        	mNewRequestText.setVisibility(View.GONE);
        }
        else {
        	mNewRequestText.setVisibility(View.VISIBLE);
        	if ( count > 99 ) {
        		mNewRequestText.setText("99+");
        	}
        	else {
        		mNewRequestText.setText(""+count);
        	}
        }
	}

	/**
	 * Refreshes the badge whenever a friend-request broadcast arrives while the fragment is
	 * resumed.
	 */
	BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context rcvContext, Intent rcvIntent) {
			if(rcvIntent.getAction().equals("jp.zallalix.WaZapp.FRIEND_REQUEST_RECV")){
				setRequestNum();
			}
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();

		setRequestNum();

        IntentFilter filter = new IntentFilter("jp.zallalix.WaZapp.FRIEND_REQUEST_RECV");
        // Kept in mReceiver so onPause and onDestroy can tell whether it is still registered.
        mReceiver = mMsgReceiver;
        mActivity.registerReceiver(mReceiver, filter);

		// New update fragments are built on every resume and added headless, with no container,
		// only to run the refresh.
		mUpdateBlockListFragment = new UpdateBlockUserFragment((UpdateBlockUserFragment.UpdateBlockUserListener)this);
		mUpdateFriendsFragment = new UpdateFriendsFragment((UpdateFriendsFragment.UpdateFriendsListener)this);

		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.add(mUpdateBlockListFragment, "UpdateBlockUserFragment");
		ft.add(mUpdateFriendsFragment, "UpdateFriendsFragment");
		ft.commit();

		// Starts the refresh chain; the spinner shown below stays up until onFnishUpdateBlockUser
		// dismisses it.
		mUpdateFriendsThread = new UpdateFriendsThread();
		mUpdateFriendsThread.start();

		mProgressDialog.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_frends, container, false);

		return v;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		InputMethodManager imm = 
			(InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The keyboard is asked to hide twice, once with each flag, so it is hidden whichever way
		// it was shown.
		imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		mAdView.setVisibility(View.VISIBLE);

		// Setting the field to null after unregistering stops onDestroy from unregistering it a
		// second time.
		if ( mReceiver != null ) {
			mActivity.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Unregisters only if onPause has not already done so.
		if ( mReceiver != null ) {
			mActivity.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	/**
	 * Returns null rather than an empty list when the helper returns no rows, and attaches the
	 * icon click listener to each row before it is shown.
	 */
	private ArrayList<FriendListParam> loadFriendList()
	{
		ArrayList<FriendListParam> list = null;

		FriendsDBOpenHelper helper = new FriendsDBOpenHelper(mActivity);
        SQLiteDatabase db = helper.getReadableDatabase();

        mListItems = helper.getFriendData(db);
        if ( mListItems != null ) {
        	list = new ArrayList<FriendListParam>();
        	for ( int i = 0 ; i < mListItems.length ; i++ ) {
        		mListItems[i].setOnImageListener(mOnIconClickListener);
        		list.add(mListItems[i]);
        	}
        }

        db.close();

		return list;
	}

	/**
	 * Linear search of mList by user ID; returns -1 when no row matches.
	 */
	private int indexOfUserId(String userId)
	{
		for ( int i = 0 ; i < mList.size() ; i++ ) {
			if ( mList.get(i).getUserId().equals(userId) ) {
				return i;
			}
		}
		return -1;
	}

	private AdapterView.OnItemLongClickListener mOnItemLongClick = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(
			AdapterView<?> parent,
			View view,
			final int position,
			long id
		)
		{
			FriendListParam touched = (FriendListParam)parent.getItemAtPosition(position);
			String userId = touched.getUserId();
			// Long-press on any of these three IDs is consumed without showing the block dialog.
			if ( userId.equals("90000001") ||
				 userId.equals("90000002") ||
				 userId.equals("90000003") )
			{
				return true;
			}

			final String[] listItems = new String[]{
				mActivity.getResources().getString(R.string.block),
				mActivity.getResources().getString(R.string.cancel)
			};

			ListDialogFragment dialogFragment = new ListDialogFragment((ListDialogFragment.ListSelectListener)mThis);

			Bundle args = new Bundle();
			args.putString ("Tag", TAG_BLOCK);
			args.putString ("title", touched.getName());
			args.putStringArray("items", listItems);
			dialogFragment.setArguments(args);

			dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
			// The position belongs to the possibly filtered adapter, so the index is looked up by
			// user ID in the full list that later block steps use.
			mBlockPos = indexOfUserId(userId);
			return true;
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher()
	{
	    public void beforeTextChanged(CharSequence s, int start, int count, int after)
	    {}
	 
	    public void onTextChanged(CharSequence s, int start, int before, int count)
	    {
	         // Typed text filters the adapter's rows; nothing happens before the first load has
	         // created an adapter.
	         if ( mAdapter != null ) {
		    	 mAdapter.getFilter().filter(s);
	         }
	    }
	 
	    public void afterTextChanged(Editable s)
	    {}
	};

	private TextView.OnEditorActionListener mOnClickEnter = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// Enter from a hardware key or the IME "Go" action closes the keyboard and moves focus
			// to a dummy button, which also brings the ad back through the focus listener.
			if ((event != null &&
    			(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_GO) {
				InputMethodManager imm = 
					(InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				mAdView.setVisibility(View.VISIBLE);

				if ( !mFoucusDummy.requestFocus() ) {
					mFoucusDummy.requestFocusFromTouch();
				}
			}
			// Returns true for every action, so the editor never runs its default handling.
			return true;
		}
	};

	private View.OnClickListener mOnClickStartChat = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Builds the participant list from the user's own ID plus every checked row the
			// adapter holds.
			ArrayList<String> userIdsList = new ArrayList<String>();

			HashMap<String, String> nameList = new HashMap<String, String>();
			int i;

			userIdsList.add(mPref.user_id);

			for ( i = 0 ; i < mAdapter.mItems.size() ; i++ ) {
				if ( mAdapter.mItems.get(i).getChecked() == true ) {
					FriendListParam m = mAdapter.mItems.get(i);
					userIdsList.add(m.getUserId());

					nameList.put(m.getUserId(), m.getName());
				}
			}

			// Sorting is by string order, so the same member set always yields the same ID string.
			Collections.sort(userIdsList);

			// mUser_ids joins all IDs, mView_name joins only the other members' names, and
			// mReceivers_count counts everyone including the user. Example: own "5" with "3" (A)
			// and "8" (B) checked gives "3,5,8", "A,B" and 3.
			mUser_ids = ""; mView_name = "";
			mReceivers_count = 0;
			for ( i = 0 ; i < userIdsList.size() ; i++ ) {
				mUser_ids += userIdsList.get(i) + ",";

				if ( !userIdsList.get(i).equals(mPref.user_id) ) {
					mView_name += nameList.get(userIdsList.get(i)) + ",";
				}

				mReceivers_count++;
			}

			// Drops the trailing comma left by the join loop.
			mUser_ids = mUser_ids.substring(0, (mUser_ids.length()-1));
			mView_name = mView_name.substring(0, (mView_name.length()-1));

			NewThreadApi webapi = new NewThreadApi(mThis);
	 		webapi.NewThread(mPref.user_code, mPref.user_token, mUser_ids);
	 		mProgressDialog.show();
		}
	};

	private View.OnClickListener mOnClickUnSelect = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int i, l;
			
			// Clears the check on every adapter row, then hides the start-chat bar.
			l = mAdapter.mItems.size();
			for ( i = 0 ; i < l ; i++ ) {
				FriendListParam m = mAdapter.mItems.get(i);
				m.setChecked(false);
			}

			mAdapter.notifyDataSetChanged();

			delButton();
		}
	};

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		String checkUserId = null;
		super.onListItemClick(l, v, position, id);

		boolean isChk = false;
		int i, l2, cnt, nowCnt;

		// Starts at 1 to count the user, then adds one per checked friend in mList.
		nowCnt = 1;

		l2 = mList.size();
		for ( i = 0 ; i < l2 ; i++ ) {
			FriendListParam m = mList.get(i);
			if ( m.getChecked() == true ) {
				isChk = true;
				checkUserId = m.getUserId();
				++nowCnt;
			}
		}

		// With 29 friends checked nowCnt is 30, so only taps that uncheck a row go through.
		if ( nowCnt >= 30 ) {
			if ( ((FriendListParam)l.getItemAtPosition(position)).getChecked() == false ) return;
		}

		// A tap is ignored when the touched friend's isOfficialUserId result differs from that of
		// the last checked friend, so the two kinds are never selected together.
		if ( isChk == true ) {
			if ( WaZappUtils.isOfficialUserId(checkUserId) == true ) {
				String touchUserId = ((FriendListParam)l.getItemAtPosition(position)).getUserId();
				if ( WaZappUtils.isOfficialUserId(touchUserId) == false ) {
					return;
				}
			}
			else {
				String touchUserId = ((FriendListParam)l.getItemAtPosition(position)).getUserId();
				if ( WaZappUtils.isOfficialUserId(touchUserId) == true ) {
					return;
				}
			}
		}

        FriendListParam item = (FriendListParam)l.getItemAtPosition(position); 

		l2 = mList.size();
		// The check state is toggled on mList by user ID because the tapped position may refer to
		// a filtered adapter row.
		for ( i = 0 ; i < l2 ; i++ ) {
			FriendListParam m = mList.get(i);
			if ( m.getUserId().equals(item.getUserId()) ) {
				m.setChecked(!m.getChecked());
				break;
			}
		}

		// The row's CheckBox is flipped by hand to match the new state without rebuilding the
		// list.
		CheckBox chk = (CheckBox)v.findViewById(R.id.checkBox);
		if ( chk.isChecked() == true ) {
			chk.setChecked(false);
			cnt = 0;
		
			l2 = mAdapter.mItems.size();
			for ( i = 0 ; i < l2 ; i++ ) {
				FriendListParam m = mAdapter.mItems.get(i);
				if ( m.getChecked() == true ) {
					++cnt;
					break;
				}
			}

			// The bar hides only when no adapter row is still checked; the loop stops at the first
			// checked row it finds.
			if ( cnt == 0 ) {
				delButton();
			}
		}
		else {
			chk.setChecked(true);
			cnt = 0;

			l2 = mAdapter.mItems.size();
			for ( i = 0 ; i < l2 ; i++ ) {
				FriendListParam m = mAdapter.mItems.get(i);
				if ( m.getChecked() == true ) {
					++cnt;
				}
			}

			// The bar slides in only on the first check (count of 1), so later checks don't replay
			// the animation.
			if ( cnt == 1 ) {
				addButton();
			}
		}
	}

	private void addButton()
	{
		// Made visible before the slide-up so the animation has a shown view to move.
		mStartChatLayout.setVisibility(View.VISIBLE);

		Animation animation = AnimationUtils.loadAnimation(
			mActivity, R.anim.slide_up_enter
		);
		mStartChatLayout.startAnimation(animation);
		mStartChatBtn.setEnabled(true);
		mUnselectBtn.setEnabled(true);
	}

	/**
	 * Buttons are disabled first so no tap lands during the slide-down animation.
	 */
	private void delButton()
	{
		mStartChatBtn.setEnabled(false);
		mUnselectBtn.setEnabled(false);
		mStartChatLayout.setVisibility(View.GONE);

		Animation animation = AnimationUtils.loadAnimation(
			mActivity, R.anim.slide_down_exit
		);
		mStartChatLayout.startAnimation(animation);
	}

	@Override
	public void onReturnNewThread(
		int error,
		int response_code,
		String create_at,
		String thread_id
	)
	{
		// Handles the result of the thread request sent by the start-chat button, using the member
		// fields that button set.
		mProgressDialog.dismiss();

		if ( error != 0 ) {
			errorPopUp(mActivity.getResources().getString(R.string.failed_new_thread)+"\nErrorCode:"+error);
		}
		else {
			// Codes 0 and 303 are both taken as success; any other code shows an error popup with
			// that code.
			if ( response_code == 0 || response_code == 303 ) {
				ThreadDBOpenHelper helper = new ThreadDBOpenHelper(getActivity());
				SQLiteDatabase db = helper.getReadableDatabase();

				// A thread row is stored only when this thread ID is not already in the local
				// database, so repeated chats with the same members add no duplicate row.
				TalkListParam d = helper.isAlreadyThread(db, thread_id);
				if ( d == null ) {
					helper.insertThreadData(
						db,
						thread_id,
						null,
						null,
						null,
						null,
						null,
						mView_name,
						mUser_ids,
						null,
						""+mReceivers_count,
						null,
						Utils.getCurrentTimestamp()
					);
				}
				db.close();

		      	Intent intent = new Intent();
				// Opens the talk screen by class name with the thread ID, member names and
				// recipient IDs.
				intent.setClassName(mPkgName, mPkgName+".activity.TalkActivity");
				intent.putExtra("thread_id", thread_id);
				intent.putExtra("member_name", mView_name);
				intent.putExtra("is_migration", "0");
				intent.putExtra("rcpts", mUser_ids);
				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.slide_left_enter,R.anim.slide_left_exit);
			}
			else {
				errorPopUp(mActivity.getResources().getString(R.string.failed_new_thread)+"\nresponse_code:"+response_code);
			}
		}
	}

	/**
	 * The tagged form of the callback does nothing here.
	 */
	@Override
	public void onReturnNewThread(
		int error,
		int response_code,
		String create_at,
		String thread_id,
		String tag
	)
	{
	}

	private void initProgress()
	{
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user cannot dismiss it while a request or the refresh is running.
		mProgressDialog.setCancelable(false);
	}

	/**
	 * Shows a one-button dialog tagged TAG_ERROR, whose button closes it.
	 */
	public void errorPopUp(String msg)
	{
		YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoDialogFragment.YesNoListener)mThis);
		Bundle args = new Bundle();
		args.putString ("Tag", TAG_ERROR);
		args.putString ("YesBtn", getActivity().getResources().getString(R.string.close));
		args.putString ("Msg", msg);
		dialogFragment.setArguments(args);

		dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	@Override
	public void onYesButton(String tag)
	{
		if ( tag.equals(TAG_ERROR) ) {
		}
	}

	@Override
	public void onNoButton(String tag)
	{
	}

	@Override
	public void onSelectList(String tag, int select)
	{
		// Item 0 of the long-press dialog is "block"; any other choice does nothing.
		if ( tag.equals(TAG_BLOCK) && select == 0 ) {
			BlockRegistApi webapi = new BlockRegistApi(this);
	 		webapi.BlockRegist(mPref.user_code, mPref.user_token, mList.get(mBlockPos).getUserId());
	 		mProgressDialog.show();
		}
	}

	@Override
	public void onReturnBlockRegist(int error, int response_code)
	{
		// The block-user update fragment is removed before the result is checked.
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.remove(mUpdateBlockListFragment);
		ft.commit();

		mProgressDialog.dismiss();

		if ( error != 0 ) {
			errorPopUp(mActivity.getResources().getString(R.string.failed_block_regist)+"\nErrorCode:"+error);
		}
		else {
			if ( response_code == 0 ) {
				FriendsDBOpenHelper helper = new FriendsDBOpenHelper(mActivity);
		        SQLiteDatabase db = helper.getReadableDatabase();

				// Marks the friend in the local database by writing "1" to one column and passing
				// null for all the others.
				helper.updateFriendData(
					db,
					mList.get(mBlockPos).getUserId(),
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					"1",
					null,
					null,
					null,
					null
				);
				db.close();

				int i, l;
				// Taken from mList before the removal below, so the matching adapter row can be
				// found by user ID.
				FriendListParam item = mList.get(mBlockPos);

				l = mAdapter.mItems.size();
				for ( i = 0 ; i < l ; i++ ) {
					FriendListParam m = mAdapter.mItems.get(i);
					if ( m.getUserId().equals(item.getUserId()) ) {
						mAdapter.mItems.remove(i);
						break;
					}
				}

				// mList and the adapter's rows are pruned separately, so the shown row disappears
				// even when a filter is active.
				mList.remove(mBlockPos);

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
					}
				});
			}
			else {
				errorPopUp(mActivity.getResources().getString(R.string.failed_block_regist)+"\nresponse_code:"+response_code);
			}
		}
	}

	/**
	 * Each row's icon carries its user ID as its view tag; a tap opens that user's profile dialog.
	 */
	View.OnClickListener mOnIconClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String user_id;

			user_id = (String)v.getTag();

			ProfileDialogFragment dialogFragment = new ProfileDialogFragment();
			Bundle args = new Bundle();
			args.putString ("user_id", user_id);
			dialogFragment.setArguments(args);

			dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
		}
	};

	@Override
	public void onFnishUpdateBlockUser(int err)
	{
		// Last step of the refresh chain: removes both update fragments, dismisses the spinner and
		// reloads the list.
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.remove(mUpdateBlockListFragment);
		ft.remove(mUpdateFriendsFragment);
		ft.commit();

		mProgressDialog.dismiss();

		dispData();
	}

	/**
	 * Runs when the friends update finishes and starts the block-user update.
	 */
	@Override
	public void onFnishUpdateFriends(int err)
	{
		mUpdateBlockListThread = new UpdateBlockListThread();
		mUpdateBlockListThread.start();
	}

	/**
	 * Reloads friends from the database and, on the Handler's thread, installs a new adapter or
	 * clears it. After that it hides the start-chat bar, because the new rows start with nothing
	 * checked.
	 */
	public void dispData()
	{
		mList = loadFriendList();
		if ( mList == null ) {
			mAdapter = null;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					setListAdapter(null);
					// the empty list has nobody checked
					delButton();
				}
			});
		}
		else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAdapter = new FriendListAdapter(mActivity, R.layout.list_friend_list, mList);
					setListAdapter(mAdapter);
					// the reloaded list has nobody checked
					delButton();

					FriendsDBOpenHelper helper = new FriendsDBOpenHelper(mActivity);
					SQLiteDatabase db = helper.getReadableDatabase();

					// Passes the rows just loaded back to the helper once they are on screen.
					helper.updateNewFriend(db, mListItems);

					db.close();
				}
			});
		}
	}
}
