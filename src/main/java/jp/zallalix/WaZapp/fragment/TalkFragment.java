/*
 * Runs one chat thread screen. It loads the thread's stored messages into a list adapter, shows
 * the members and lets the user send text, photos and voice recordings. Each outgoing message is
 * first written to the message table with message id "0", then updated when the send result
 * arrives. Child fragments for the keyboard, voice playback and message receiving are added at
 * creation and report back through their listener interfaces. A polling thread started in onStart
 * and a broadcast receiver registered in onResume bring new messages into mList, and dialog flows
 * share position fields set before the dialog opens and read in its callback.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import jp.zallalix.WaZapp.Adapter.TalkAdapter;
import jp.zallalix.WaZapp.Adapter.TalkParam;
import jp.zallalix.WaZapp.Adapter.TalkParamParcelable;
import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper;
import jp.zallalix.WaZapp.DB.MessageDBOpenHelper;
import jp.zallalix.WaZapp.DB.ThreadDBOpenHelper;
import jp.zallalix.WaZapp.DialogFragment.ListDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.ProfileDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.GetProfileIconThread;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Record;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.callback.ActivityCallback;
import jp.zallalix.WaZapp.webapi.SendMsgApi;

/**
 * Every dialog and child fragment is built with this fragment cast to the matching listener
 * interface, so dropping one of these interfaces breaks that cast at runtime.
 */
public class TalkFragment extends ListFragment
implements YesNoDialogFragment.YesNoListener,
MyKeyboardFragment.MyKeyboardListener,
ListDialogFragment.ListSelectListener,
VoicePlayFragment.VoicePlayListener,
SendMsgApi.SendMsgListener,
ReceiveMsgFragment.ReceiveMsgListener
{
	// Callback to the host activity
	ActivityCallback mListener;

	/**
	 * Argument keys read in onActivityCreated; all four must be present, since the migration value
	 * is compared with equals and rcpts is split or compared without a null check.
	 */
	public static final String KEY_THREAD_ID = "thread_id";
	public static final String KEY_MEMBER_NAME = "member_name";
	/**
	 * The value "1" selects migration mode, where names come from the arguments instead of the
	 * friends table and every send action only shows a toast.
	 */
	public static final String KEY_IS_MIGRATION = "is_migration";
	/**
	 * Comma-separated member user ids; in normal mode it can include the current user, who is left
	 * out of the member strip.
	 */
	public static final String KEY_RCPTS = "rcpts";

	private Activity mActivity;
	private Fragment mThis;
	private AdView mAdView;
	private TextView mTitleText;
	private ImageView mBackBtn;
	private ImageView mSettingBtn;
	private FrameLayout mMemberListContent;
	private MyKeyboardFragment mMyKeyboardFragment;
	private ListView mListView;
	private RelativeLayout mPostMenu;
	private RelativeLayout mVoicePlayMenu;
	private VoicePlayFragment mVoicePlayFragment;
	private TalkAdapter mAdapter;
	/**
	 * Messages as returned by the database; copied into mList in reverse order.
	 */
	private TalkParam[] mListItems;
	/**
	 * Backing list of the adapter. Handlers keep positions into it (delPos, mCopyPos, mErrorPos,
	 * the voice table), and loading older messages inserts at index 0, which shifts every stored
	 * position.
	 */
	private ArrayList<TalkParam> mList;
	private WaZappPreference mPref;
	private String mRcpts;
	private String mTitleName;
	private String mThreadId;

	private GetProfileIconThread mProfileIcon;
	/**
	 * User id to string array: index 0 is always read as the display name and index 1 as an icon
	 * key; friend rows may also carry a block flag at index 2.
	 */
	private HashMap<String, String[]> mUserDataList;
	private boolean mIsMigration;

	private LinearLayout mMemberList;

	/**
	 * Child fragment without a view whose Receive() is called from the polling thread.
	 */
	private ReceiveMsgFragment mReceiveMsgFragment;

	// Maps index in the voice play list to index in mList
	private SparseIntArray mPositionConverTbl;

	/**
	 * File name handed to Utils.intentCamera for the temporary camera image.
	 */
	static final String CAMERA_OUTPUT_FILENAME = "camera_tmp.jpg";
	/**
	 * Static, so the pending camera uri is shared across instances; it is cleared to null after
	 * its temp file is deleted.
	 */
	private static Uri mImageUri = null;
	private ImageView mCameraBtn;

	// Voice Buffon Image
	private ImageView mVoiceBtn;
	private ImageView mTextBtn;

	// Tag of dialog
	private static final String TAG_TAKE_PHOTO = "take_photo";
	private static final String TAG_SELECT_PHOTO = "select_photo";
	private static final String TAG_CHOSE_PHOTO = "chose_photo";
	private static final String TAG_DEL = "del";
	private static final String TAG_SEND_ERROR = "send_error";
	private static final String TAG_SELECT_TAXT_LONG_TAP = "select_text_long_tap";

	// Request of Activity Result
	private static final int REQUEST_TAKE_PHOTO = 0;
	private static final int REQUEST_CHOSE_PHOTO = 1;
	private static final int REQUEST_CONFIRM_PHOTO = 2;
	private static final int REQUEST_CHOSE_PHOTO_KITKAT = 3;

	/**
	 * Position set by the long-click handler and read by onYesButton when the delete dialog is
	 * confirmed.
	 */
	private View delView;
	private int delPos = 0;
	/**
	 * Set by the text long-click handler, read when Copy is chosen in onSelectList.
	 */
	private int mCopyPos = 0;
	/**
	 * Set by the send-error button, read when Resend or Delete is chosen in onSelectList.
	 */
	private int mErrorPos = 0;
	private String mPkgName;
	/**
	 * True when a two-id thread's friend row has its block flag set; the voice, camera and text
	 * buttons then only toast.
	 */
	private boolean mBlock = false;

	/**
	 * User id of one of three fixed accounts found among the members, or null; when set, each send
	 * action goes through officailAccount first.
	 */
	private  String mOffcialAccountUserId = null;

	/**
	 * Non-null only while the receiver is registered; it stops onResume from registering twice and
	 * onDestroy from unregistering an unregistered receiver.
	 */
	private BroadcastReceiver mReceiver;

	/**
	 * Bound to the looper of the thread that creates the fragment, so runnables posted from
	 * callbacks run there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * True from startRecording until stopRecording or a limit-over callback; it keeps a second
	 * press from starting another recording.
	 */
	private boolean is_recording = false;

	// Thread polling for received messages
	private ReceiveMsgThread mReceiveThread = null;

	// Flag to display keyboard
	private boolean mDispKeyboaed = false;

	// Action kinds passed to officailAccount()
	private final int ACTION_TEXT = 0;
	private final int ACTION_PHOTO = 1;
	private final int ACTION_VOICE = 2;

	// Callback of onAttach()
	@Override
	public void onAttach(Activity activity) {
		// A host activity that does not implement ActivityCallback fails here with a descriptive
		// message instead of at first use.
		super.onAttach(activity);
		try {
			mListener = (ActivityCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ActivityCallback");
		}
	}

	// Callback of Activity.onCreate()
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		mPkgName = mActivity.getPackageName();
		mThis = this;

		// Get user information
		mPref = new WaZappPreference(getActivity());
		// Fills the mPref fields used throughout this fragment, such as user_id, user_token,
		// user_code and wazapp_name.
		mPref.allLoadMydata();

		// Get intent parameter
		mThreadId = getArguments().getString(KEY_THREAD_ID);
		mTitleName = getArguments().getString(KEY_MEMBER_NAME);
		// Any value other than "1" means normal mode.
		if(getArguments().getString(KEY_IS_MIGRATION).equals("1")) {
			mIsMigration = true;
		} else {
			mIsMigration = false;
		}
		mRcpts = getArguments().getString(KEY_RCPTS);

		// Get View property
		mListView = (ListView) mActivity.findViewById(android.R.id.list);
		mBackBtn = (ImageView) mActivity.findViewById(R.id.back_btn);
		mSettingBtn = (ImageView) mActivity.findViewById(R.id.talk_setting_btn);
		mTitleText = (TextView) mActivity.findViewById(R.id.talk_title_text);
		mMemberListContent = (FrameLayout) mActivity.findViewById(R.id.talkmember_content);
		mMemberList = (LinearLayout)mActivity.findViewById(R.id.member_list);
		mPostMenu = (RelativeLayout)mActivity.findViewById(R.id.post_menu);
		mVoiceBtn = (ImageView) mActivity.findViewById(R.id.voice_btn);
		mCameraBtn = (ImageView) mActivity.findViewById(R.id.camera_btn);
		mTextBtn = (ImageView) mActivity.findViewById(R.id.text_btn);
		mVoicePlayMenu = (RelativeLayout)mActivity.findViewById(R.id.voice_play_content);


		// Set talk title
		mTitleText.setText(mTitleName);

		// Invisible voice play menu
		mVoicePlayMenu.setVisibility(View.GONE);

		// Set Listener
		this.getListView().setOnTouchListener(mOnListTouchClickListener);
		mBackBtn.setOnClickListener(onBackListener);
		mSettingBtn.setOnClickListener(onSettingListener);
		mTitleText.setOnClickListener(mOnTitleClickListener);
		// Header title and button visibility follow the back stack through changeTitle.
		getActivity().getSupportFragmentManager().addOnBackStackChangedListener(onbackStackChanged);
		mVoiceBtn.setOnTouchListener(mOnVoichTouchListener);
		mCameraBtn.setOnClickListener(onCameraListener);
		mTextBtn.setOnClickListener(onTextListener);
		mListView.setOnScrollListener(onScroll);

		// Create each fragments of round this fragment
		mMyKeyboardFragment = new MyKeyboardFragment((MyKeyboardFragment.MyKeyboardListener) mThis);
		mVoicePlayFragment = new VoicePlayFragment((VoicePlayFragment.VoicePlayListener) mThis);
		mReceiveMsgFragment = new ReceiveMsgFragment((ReceiveMsgFragment.ReceiveMsgListener) mThis);

		// The keyboard and player go into their containers; the receive fragment has no container
		// and is added by tag only.
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.add(R.id.keyboard_content, mMyKeyboardFragment, "keyboard_content");
		ft.add(R.id.voice_play_content, mVoicePlayFragment, "voice_play_content");
		ft.add(mReceiveMsgFragment, "ReceiveMsgFragment");
		ft.commit();

		// Get db data
		MessageDBOpenHelper helper = new MessageDBOpenHelper(mActivity);
		SQLiteDatabase db = helper.getReadableDatabase();
		// Returns null for an empty thread, which the code below handles.
		mListItems = helper.getMessageData(db, mThreadId);
		db.close();

		// Create profile icon loader
		if(!mIsMigration) {
			// The icon loader needs the user's code and token, so it exists only in normal mode;
			// initMemberList and the adapter both use it.
			mProfileIcon = new GetProfileIconThread(new Handler(), mActivity, mPref.user_code, mPref.user_token);
		}

		// Set friends name and profile id
		initMemberList();

		// Stays -1 unless an unread message is found, and then picks the first scroll position.
		int currentPos = -1;

		// Set DB data to message list
		mList = new ArrayList<TalkParam>();
		if(mListItems != null) {
			// Walks the array backwards, so mList holds the reverse of the database order.
			for(int cnt = mListItems.length-1 ; cnt >= 0; cnt--) {
				mListItems[cnt].setOnVoiceListener(onVoiceInListListener);
				mListItems[cnt].setOnZoomListener(onZoomInListListener);
				mListItems[cnt].setOnSendErrorClickListener(onSendErrorClickListener);
				mListItems[cnt].setOnSendMsg(mThis);
				mListItems[cnt].setOnListLongClickListener(mOnListLongClick);
				mListItems[cnt].setOnTextLongClickListener(mOnTextLongClick);
				if(!mIsMigration){
					// Icon clicks open a profile by numeric user id, so they are wired only in
					// normal mode.
					mListItems[cnt].setOnIconClickListener(mOnIconClickListener);
				}
				// Unsent message (message id "0") is marked as send error
				if(mListItems[cnt].getMessageId().equals("0")) {
					mListItems[cnt].setIsSendError(true);
				}

				mList.add(mListItems[cnt]);

				// The message is not read. Set scroll position.
				if(mListItems[cnt].getReadAt().equals("0") && currentPos == -1){
					// Keeps only the first unread entry in list order; with unread entries at
					// mList positions 4 and 5 the list opens at 4.
					currentPos = mList.size()-1;
				}
			}
		}

		if(!mIsMigration) {
			// Normal mode passes the real user id and credentials; migration passes "-1", the key
			// under which initMemberList stored the user's own name, and no icon loader.
			mAdapter = new TalkAdapter(mActivity, R.layout.list_talk_list, mList, mPref.user_id, mUserDataList, mPref.user_code, mPref.user_token, mThreadId, mProfileIcon);
		} else {
			mAdapter = new TalkAdapter(mActivity, R.layout.list_talk_list, mList, "-1", mUserDataList, null, null, null, null);
		}
		setListAdapter(mAdapter);

		// Set scroll position
		int scrollPos = 0;
		if(mListItems != null) {
			// With no unread message the list opens at its last row; an empty thread leaves the
			// selection alone.
			scrollPos = mListItems.length;
		}
		if(currentPos == -1) {
			// Set scroll position to latest position
			if(scrollPos != 0) {
				setSelection ( scrollPos-1 );
			}
		} else {
			setSelection(currentPos);
		}

		// Init recode(voice message) class
		mRecord = new Record();
		mRecord.setRecordListener(mOnRecordListener);
		// The recorder is set up before any voice press can reach mOnRecordListener.
		mRecord.init(mPref.user_id);

		// If this Activity is migration,toast "Not send message"
		if(mIsMigration) {
			WaZappUtils.WaZappToast(mActivity, mActivity.getResources().getString(R.string.migration_reply));
			mSettingBtn.setVisibility(View.INVISIBLE);
		}

		// Stop item loading process
		isItemLoading = false;
	}

	// Callback of onCreateView
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The ad view lives in this layout; onResume, onPause and onDestroy forward the lifecycle
		// to it.
		View v = inflater.inflate(R.layout.fragment_talk, container, false);
		mAdView = (AdView)v.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		return v;
	}

	/**
	 * Set friends name and profile id
	 */
	private void initMemberList() {
		// Set friends name and profile id(Migration talk)
		if(mIsMigration) {
			// Ids and names are paired by index, so the title must hold at least as many
			// comma-separated names as rcpts has ids; rcpts "11,12" with title "nameA,nameB" maps
			// 11 to nameA.
			String[] userIds = mRcpts.split(",");
			String[] names = mTitleName.split(",");

			mUserDataList = new HashMap<String, String[]>();

			// Set my name
			String[] mydeta = {mPref.wazapp_name,""};
			// The user's own entry is keyed "-1", the user id the migration adapter receives.
			mUserDataList.put("-1", mydeta);

			// Set menber info
			for(int cnt=0; cnt<userIds.length; cnt++) {
				// The icon key slot stays empty; only the placeholder icon is shown in this mode.
				String[] deta = {names[cnt],""};
				mUserDataList.put(userIds[cnt], deta);
				View view = mActivity.getLayoutInflater().inflate(R.layout.sub_member_list, null);
				mMemberList.addView(view);

				TextView text = (TextView) view.findViewById(R.id.name_text);
				if(deta[0] == null || deta[0].equals("")) {
					text.setText("No Name");
				} else {
					text.setText(deta[0]);
				}
				ImageView img = (ImageView) view.findViewById(R.id.icon_image);

				img.setImageResource( R.drawable.parts_talk_profile_icon);
			}

			addMemberList();
			// The strip slides in and, if still visible after 3000 ms, slides out; a title tap in
			// between can hide it earlier.
			int wait = 3000;

			// Set time to show member list
			Handler hdl = new Handler();
			hdl.postDelayed(new Runnable() {

				@Override
				public void run() {
					if(mMemberListContent.getVisibility() == View.VISIBLE) {
						delMemberList();
					}
				}
			}, wait);
			return;
		}

		// Set friends name and profile id(Normal talk)
		FriendsDBOpenHelper friendHelper = new FriendsDBOpenHelper(mActivity);
		SQLiteDatabase db = friendHelper.getReadableDatabase();

		// An empty rcpts skips the member strip and hides its container.
		if(!mRcpts.equals("")) {
			String[] userIds = mRcpts.split(",");

			mUserDataList = new HashMap<String, String[]>();

			// Set menber info
			for(int cnt=0; cnt<userIds.length; cnt++) {
				if(userIds[cnt].equals(mPref.user_id)) {
					// The current user is not drawn in the strip; the icon key is the user id plus
					// a fixed suffix.
					String[] myData = {mPref.wazapp_name, mPref.user_id + "_wazapp_icon"};
					mUserDataList.put(userIds[cnt], myData);
				} else {
					// Index 0 of the returned array is the name; for two-id threads index 2 is
					// read as the block flag.
					String[] deta = friendHelper.getFriendDataByUserId(db, userIds[cnt]);

					mUserDataList.put(userIds[cnt], deta);
					View view = mActivity.getLayoutInflater().inflate(R.layout.sub_member_list, null);
					mMemberList.addView(view);

					TextView text = (TextView) view.findViewById(R.id.name_text);
					if(deta[0] == null || deta[0].equals("")) {
						text.setText("No Name");
					} else {
						text.setText(deta[0]);
					}

					ImageView img = (ImageView) view.findViewById(R.id.icon_image);


					// Set profile image
					mProfileIcon.setProfileIcon(img, userIds[cnt], R.drawable.parts_talk_profile_icon, true);

					// Only a thread with exactly two ids, the user plus one friend, checks the
					// block flag.
					if(userIds.length == 2) {
						if(deta[2] != null && deta[2].equals("1")) {
							mBlock = true;
						}
					}

					// These three fixed ids mark accounts whose send actions officailAccount
					// intercepts; if several are present the last one found wins.
					if(userIds[cnt].equals("90000001") ||
							userIds[cnt].equals("90000002") ||
							userIds[cnt].equals("90000003")) {
						mOffcialAccountUserId = userIds[cnt];
					}
					// The icon's view id carries the numeric user id, which mOnIconClickListener
					// reads back with getId(); each id must parse as an int.
					int viewId = Integer.parseInt(userIds[cnt]);
					img.setId(viewId);
					img.setOnClickListener(mOnIconClickListener);
				}
			}
			db.close();

			addMemberList();
			int wait = 3000;

			// Set time to show member list
			Handler hdl = new Handler();
			hdl.postDelayed(new Runnable() {

				@Override
				public void run() {
					if(mMemberListContent.getVisibility() == View.VISIBLE) {
						delMemberList();
					}
				}
			}, wait);
		} else {

			// If member list is empty,hide member list
			mMemberListContent.setVisibility(View.GONE);
			db.close();
		}
	}

	// Disp alert to send message
	private void blockDisp() {
		WaZappUtils.WaZappToast(mActivity, mActivity.getResources().getString(R.string.block_user_text));
	}

	@Override
	public void onStart() {
		super.onStart();

		// onStop discards the poller, so each start gets a fresh Thread object, since a Java
		// Thread can be started only once.
		if(mReceiveThread == null) {
			mReceiveThread = new ReceiveMsgThread();
		}
		mReceiveThread.start();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stop ReceiveMsgThread
		if(mReceiveThread != null) {
			// Only sets a flag; the polling thread exits after its current sleep, up to 10 seconds
			// later.
			mReceiveThread.stop();
			mReceiveThread = null;
		}
	}

	@Override
	public void onDestroy() {
		// Releases the ad view before the fragment's own teardown.
		mAdView.destroy();
		super.onDestroy();

		// Stop ReceiveMsgThread
		if(mReceiveThread != null) {
			mReceiveThread.stop();
			mReceiveThread = null;
		}

		// Unregister Broadcast receiver
		if(mReceiver != null) {
			// Matches the single registration made in onResume; nulling mReceiver prevents a
			// second unregister.
			mActivity.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	// Change title of talk
	private void changeTitle() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		int backCount = fm.getBackStackEntryCount();
		// Back at this fragment: restore the thread title and both header buttons.
		if(backCount == 0) {
			mBackBtn.setVisibility(View.VISIBLE);
			mSettingBtn.setVisibility(View.VISIBLE);
			mTitleText.setText(mTitleName);
		} else {
			// Only the top entry counts; its name is the one passed to addToBackStack, such as
			// "TalkSettingFragment" from onSettingListener, and any other name leaves the header
			// unchanged.
			FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(backCount - 1);
			String name = entry.getName();
			if(name.equals("TalkSettingFragment")) {
				mBackBtn.setVisibility(View.VISIBLE);
				mSettingBtn.setVisibility(View.INVISIBLE);
				mTitleText.setText(mActivity.getResources().getString(R.string.memver_setting_title));
			} else if(name.equals("AddChatFragment")) {
				mBackBtn.setVisibility(View.VISIBLE);
				mSettingBtn.setVisibility(View.INVISIBLE);
				mTitleText.setText(mActivity.getResources().getString(R.string.add_chat_title));
			}
		}
	}

	private void goBack() {
		// With nothing stacked the activity finishes with the right-slide animation; otherwise the
		// top page is popped, which fires changeTitle through the back stack listener.
		int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
		if(count == 0) {
			mActivity.finish();
			mActivity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_exit);
		} else {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			fm.popBackStack();
		}
	}

	// Set onClickListener
	View.OnClickListener onBackListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			goBack();
		}
	};

	// Set onClickListener
	View.OnClickListener onSettingListener = new View.OnClickListener() {

		// Move to member setting page
		@Override
		public void onClick(View v) {
			// Closes the keyboard first so it does not stay open behind the settings page.
			if(mDispKeyboaed) {
				mMyKeyboardFragment.closeKeyboard();
				mDispKeyboaed = false;
			}

			Fragment talkSettingFragment = new TalkSettingFragment();

			Bundle args = new Bundle();
			args.putString("rcpts", mRcpts);
			args.putString("thread_id", mThreadId);
			talkSettingFragment.setArguments(args);

			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
			ft.replace(R.id.timeline_content, talkSettingFragment);
			// This back stack name is what changeTitle matches to set the header.
			ft.addToBackStack("TalkSettingFragment");
			ft.commit();
		}
	};

	// Display member list
	private void addMemberList() {
		mMemberListContent.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down_enter);
		mMemberListContent.startAnimation(animation);
	}

	// Hide member list
	private void delMemberList() {
		mMemberListContent.setVisibility(View.GONE);
		Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up_exit);
		mMemberListContent.startAnimation(animation);
	}

	// Callback of touch title
	View.OnClickListener mOnTitleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// While the view still holds an animation the tap is ignored, so quick taps cannot
			// start the two slides over each other.
			Animation animation = mMemberListContent.getAnimation();
			if(animation != null) {
				return;
			}
			if(mMemberListContent.getVisibility() == View.GONE) {
				addMemberList();
			} else {
				delMemberList();
			}
		}
	};

	private Record mRecord;

	/**
	 * Returns false without touching Record when external storage is not mounted; is_recording
	 * then stays false, so the release event stops nothing.
	 */
	public boolean startRecording() {
		boolean ret = true;
		if(!isSdMounted( )) {
			WaZappUtils.WaZappToast(mActivity, mActivity.getResources().getString(R.string.no_sdcard));
			ret = false;
		} else {
			mRecord.startRecording();
			is_recording = true;
		}
		return ret;
	}

	public void stopRecording() {
		mRecord.stopRecording();
		is_recording = false;
	}

	public boolean isSdMounted( ) {
		return Environment.getExternalStorageState( ).equals( Environment.MEDIA_MOUNTED );
	}

	@Override
	public void onYesButton(String tag) {
		// Only the delete confirmation is handled; delPos was set by the long-click handler that
		// opened the dialog.
		if(tag.equals(TAG_DEL)) {
			delTalk(delPos);
		}
	}

	@Override
	public void onNoButton(String tag) {
	}

	private void delTalk(int pos) {
		// The row id, not the server message id, identifies the database row to delete.
		String id = mList.get(pos).getId();
		MessageDBOpenHelper helper = new MessageDBOpenHelper(mActivity);
		SQLiteDatabase db = helper.getReadableDatabase();
		helper.delMessageData(db, id);

		// Read after the delete, so it is the newest remaining message of the thread, or null if
		// none is left.
		MessageDBOpenHelper.getLastMsgReturn ret = helper.getLastMsg(db, mThreadId);
		if(ret == null) {
			// is last message,thread data clear
			ThreadDBOpenHelper threadHelper = new ThreadDBOpenHelper(mActivity);
			SQLiteDatabase threadDb = threadHelper.getReadableDatabase();
			threadHelper.updateClearThreadData(threadDb, mThreadId);
			threadDb.close();

		} else {
			// Row ids are compared as integers, so the summary is rewritten only when the deleted
			// row was newer than the last remaining one, such as deleting 42 when 40 is left.
			if(Integer.parseInt(ret.id) < Integer.parseInt(id)) {
				ThreadDBOpenHelper threadHelper = new ThreadDBOpenHelper(mActivity);
				SQLiteDatabase threadDb = threadHelper.getReadableDatabase();
				// Sender is passed as null for the user's own message and as the real id
				// otherwise.
				String sender = null;
				if(ret.sender.equals(mPref.user_id)) {
				} else {
					sender = ret.sender;
				}
				// body_type is three comma-separated flags for text, picture and voice; picture
				// and voice messages get a fixed summary text because their body is empty.
				if(ret.body_type.split(",")[1].equals("1")) {
					if(ret.sender.equals(mPref.user_id)) {
						ret.text = mActivity.getResources().getText(R.string.talk_list_photo_send) + "";
					} else {
						ret.text = mActivity.getResources().getText(R.string.talk_list_photo_recv) + "";
					}
				} else if(ret.body_type.split(",")[2].equals("1")) {
					String voice_len = ret.lengths.split(",")[2];
					if(!Utils.isDouble(voice_len)) {
						voice_len = "0";
					}
					double su = Double.parseDouble(voice_len);
					// Voice length is rounded half up to whole seconds, so "2.5" shows as 3 and a
					// non-numeric length counts as 0.
					int sec = (int) (new BigDecimal(String.valueOf(su)).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue());
					ret.text = mActivity.getResources().getText(R.string.talk_list_voice_msg) + "(" + sec + "Sec)";
				}
				threadHelper.updateThreadData(threadDb, mThreadId, ret.body_type, ret.lengths, ret.paths, ret.text, ret.send_at, null, sender);
				threadDb.close();
			}
		}
		db.close();
		// The database is changed first and the list and adapter right after.
		mList.remove(pos);
		mAdapter.notifyDataSetChanged();
	}

	// Callback of Item Long Click Listener
	private AdapterView.OnItemLongClickListener mOnItemLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {

			YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoDialogFragment.YesNoListener)mThis);

			Bundle args = new Bundle();
			args.putString("Tag", TAG_DEL);
			args.putString("YesBtn", getActivity().getResources().getString(R.string.delete));
			args.putString("NoBtn", getActivity().getResources().getString(R.string.cancel));
			args.putString("Msg", getActivity().getResources().getString(R.string.message_del_text));
			dialogFragment.setArguments(args);
			dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");

			delPos = position;
			delView = v;

			return true;
		}
	};

	// Callback of Listview Long Click Listener
	private View.OnLongClickListener mOnListLongClick = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoDialogFragment.YesNoListener)mThis);

			Bundle args = new Bundle();
			args.putString("Tag", TAG_DEL);
			args.putString("YesBtn", getActivity().getResources().getString(R.string.delete));
			args.putString("NoBtn", getActivity().getResources().getString(R.string.cancel));
			args.putString("Msg", getActivity().getResources().getString(R.string.message_del_text));
			dialogFragment.setArguments(args);
			dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");

			// Row views carry their mList position as an Integer tag, which this cast requires.
			delPos = (Integer)v.getTag();
			delView = v;

			return true;
		}
	};

	// Callback of Listview Long Click Listener(textview)
	private View.OnLongClickListener mOnTextLongClick = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// The position is kept for onSelectList, which copies that message's text if item 0 is
			// chosen.
			int pos = (Integer)v.getTag();
			mCopyPos = pos;

			String[] listItems = {getActivity().getResources().getString(R.string.copy)
					,getActivity().getResources().getString(R.string.cancel)};

			ListDialogFragment dialogFragment = new ListDialogFragment((ListDialogFragment.ListSelectListener)mThis);

			Bundle args = new Bundle();
			args.putString("Tag", TAG_SELECT_TAXT_LONG_TAP);
			args.putStringArray("items", listItems);
			dialogFragment.setArguments(args);
			dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
			return true;
		}
	};

	// Set call back listener to FacagmentManager
	FragmentManager.OnBackStackChangedListener onbackStackChanged = new FragmentManager.OnBackStackChangedListener() {

		@Override
		public void onBackStackChanged() {
			changeTitle();
		}
	};

	@Override
	public void onSendKeyboard(String inputString) {
		MessageDBOpenHelper helper = new MessageDBOpenHelper(mActivity);
		SQLiteDatabase db = helper.getReadableDatabase();

		// Message id "0" marks a message the server has not accepted yet; onReturnSendMsg replaces
		// it, and a reload marks any still at "0" as a send error.
		String message_id = "0";	// message_id
		String body_type = "1,0,0";	// text,picture,voice
		// The text length is its byte count in UTF-8, so "hi" gives "2,0,0".
		String lengths = Utils.getByteLength(inputString, "UTF-8") + ",0,0";
		String paths = ",,";		// text,picture,voice
		String text = inputString;
		String receivers_id = "";
		String now = Utils.getCurrentTimestamp();

		// The row is inserted first so the list entry carries its database id, which
		// updateSendDoneData later uses.
		long id = helper.insertMessageData(
				db,
				mThreadId,
				message_id,
				mPref.user_id,
				body_type,
				lengths,
				paths,
				text,
				receivers_id,
				now,
				null,
				now);
		db.close();


		TalkParam entry = newEntry(
				id + "",
				mThreadId,
				message_id,
				mPref.user_id,
				body_type,
				lengths,
				paths,
				text,
				receivers_id,
				now
				);
		mList.add(entry);
		mAdapter.notifyDataSetChanged();

		mListView.smoothScrollToPosition(mList.size() );
	}

	@Override
	public void onCloseKeyboard() {

		// Set visible adv and invisible keyboard
		mAdView.setVisibility(View.VISIBLE);
		// Shows again the post menu that onTextListener hid when the keyboard opened.
		mPostMenu.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds an outgoing entry: the thread id and sender are taken from mThreadId and
	 * mPref.user_id, readAt is set to now, and doSend is true, unlike received entries. Every
	 * click listener is attached as for loaded messages.
	 */
	private TalkParam newEntry(
			String id,
			String thread_id,
			String message_id,
			String sender,
			String body_type,
			String lengths,
			String paths,
			String text,
			String receivers_id,
			String now
			) {

		TalkParam entry = new TalkParam();
		entry.setId("" + id);
		entry.setThreadId(mThreadId);
		entry.setMessageId(message_id);
		entry.setSender(mPref.user_id);
		entry.setBodyType(body_type);
		entry.setLengths(lengths);
		entry.setPaths(paths);
		entry.setText(text);
		entry.setReceiversId(receivers_id);
		entry.setReadAt(now);
		entry.setIsMigration("0");
		entry.setCreatedAt(now);
		entry.setUpdatedAt(now);
		entry.setImageOpen(true);
		entry.setIsVoicePlay(false);
		entry.setDoSend(true);
		entry.setSendAt(null);
		entry.setIsSendError(false);
		entry.setOnVoiceListener(onVoiceInListListener);
		entry.setOnZoomListener(onZoomInListListener);
		entry.setOnIconClickListener(mOnIconClickListener);
		entry.setOnSendErrorClickListener(onSendErrorClickListener);
		entry.setOnSendMsg(mThis);
		entry.setOnListLongClickListener(mOnListLongClick);
		entry.setOnTextLongClickListener(mOnTextLongClick);
		return entry;
	}


	// Callback of item of lisy dialog
	@Override
	public void onSelectList(String tag, int select) {

		// Item indexes for each tag follow the arrays built where that dialog was opened; Cancel
		// items fall through with no action.
		if(tag.equals(TAG_SELECT_PHOTO)) {
			if(select == 0) {
				// mImageUri keeps the camera target so onActivityResult can read the photo back
				// from it.
				mImageUri = Utils.intentCamera(mActivity, this, CAMERA_OUTPUT_FILENAME, REQUEST_TAKE_PHOTO);

			} else if(select == 1) {
				// Set Intent get image
				if(Build.VERSION.SDK_INT < 19) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, REQUEST_CHOSE_PHOTO);

				} else {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_CHOSE_PHOTO_KITKAT);
				}
			}
		} else if(tag.equals(TAG_SEND_ERROR)) {
			if(select == 0) {
				// Resend sets doSend again and redraws; the entry keeps its position and row id.
				mList.get(mErrorPos).setDoSend(true);
				mAdapter.notifyDataSetChanged();
			} else if(select == 1) {
				delTalk(mErrorPos);
			}
		} else if(tag.equals(TAG_SELECT_TAXT_LONG_TAP)) {
			if(select == 0) {
				Utils.copyClipboard(mActivity, mList.get(mCopyPos).getText());
			}
		}
	}

	// Callback of call activity result
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {


		switch (requestCode) {
		case REQUEST_TAKE_PHOTO:
			if(resultCode == Activity.RESULT_OK) {
				Uri uri = null;
				if(mImageUri != null) {
					// When the camera target file is empty the uri from the result intent is used
					// instead.
					if(Utils.getFileSizebyURI(mActivity, mImageUri) > 0) {
						uri = mImageUri;
					} else {
						uri = data.getData();

					}
				} else {
					uri = data.getData();
				}
				Intent intent = new Intent();
				// Every taken or picked photo passes through the confirm screen first, whose
				// result returns as REQUEST_CONFIRM_PHOTO.
				intent.setClassName(mPkgName,
						mPkgName + ".activity"+".PhotoConfirmActivity");
				intent.putExtra("Tag", TAG_TAKE_PHOTO);
				intent.putExtra("Img", uri);
				intent.putExtra("RightBtn", mActivity.getResources().getString(R.string.send));
				intent.putExtra("LeftBtn", mActivity.getResources().getString(R.string.retake));
				startActivityForResult(intent, REQUEST_CONFIRM_PHOTO);
			}
			break;
		case REQUEST_CHOSE_PHOTO:
		case REQUEST_CHOSE_PHOTO_KITKAT:
			if(resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent();
				intent.setClassName(mPkgName,
						mPkgName + ".activity"+".PhotoConfirmActivity");
				intent.putExtra("Tag", TAG_CHOSE_PHOTO);
				intent.putExtra("Img", data.getData());
				intent.putExtra("RightBtn", mActivity.getResources().getString(R.string.send));
				intent.putExtra("LeftBtn", mActivity.getResources().getString(R.string.cancel));
				startActivityForResult(intent, REQUEST_CONFIRM_PHOTO);
			}
			break;
		case REQUEST_CONFIRM_PHOTO:
			// The back key on the confirm screen returns no data: nothing is sent.
			if(data == null) {
				break;
			}
			Bundle bundle = data.getExtras();
			// return_tag tells which flow, take or choose, started the confirm step.
			String tag = bundle.getString("return_tag");
			Uri uri = (Uri)bundle.get("return_img");


			// RESULT_OK is the Send button; the confirmed image is stored and sent.
			if(resultCode == Activity.RESULT_OK) {
				// Insert talk list and send image
				insertSendImage(uri);
			} else if(resultCode == Activity.RESULT_CANCELED) {
				// Cancelling a taken photo is the Retake button: the temp file's path is looked up
				// through the media store, the file deleted and the camera opened again.
				if(tag.equals(TAG_TAKE_PHOTO)) {
					if(mImageUri != null) {
						Cursor c = mActivity.getContentResolver().query(mImageUri, null,
								null,
								null,
								null);
						c.moveToFirst();
						String filename = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA) );
						c.close();
						File file = new File(filename);
						file.delete();
						mImageUri = null;
					}
					mImageUri = Utils.intentCamera(mActivity, this, CAMERA_OUTPUT_FILENAME, REQUEST_TAKE_PHOTO);

				} else if(tag.equals(TAG_CHOSE_PHOTO)) {
				}
			}
			break;
		}

	}

	// Callback of results sending messages to server
	@Override
	public void onReturnSendMsg(int error, final int response_code, final String create_at, final String message_id, int pos) {
		// pos is the entry's mList position when sending began; the item is fetched now, so it
		// stays the same object even if the list is reordered before the runnable runs.
		final int postPos = pos;
		final TalkParam item = mList.get(pos);

		Runnable run = new Runnable () {
			public void run () {
				// response_code 0 is success; any other value marks a send error, whose button
				// then offers resend or delete.
				if(response_code == 0) {
					item.setIsSendError(false);

					item.setMessageId(message_id);
					item.setSendAt(create_at);

					MessageDBOpenHelper msgHelper = new MessageDBOpenHelper(mActivity);
					SQLiteDatabase db = msgHelper.getReadableDatabase();
					// Stores the server message id and send time against the local row id.
					msgHelper.updateSendDoneData(db, item.getId(), message_id, create_at);
					db.close();

					// Photo and voice entries get a summary text, which the thread table then
					// stores.
					if(item.getBodyType().split(",")[1].equals("1")) {
					item.setText(mActivity.getResources().getText(R.string.talk_list_photo_send) + "" );
					} else if(item.getBodyType().split(",")[2].equals("1")) {
						String voice_len = item.getLengths().split(",")[2];
						if(!Utils.isDouble(voice_len)) {
							voice_len = "0";
						}
						double su = Double.parseDouble(voice_len);
						int sec = (int) (new BigDecimal(String.valueOf(su)).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue());
						item.setText(mActivity.getResources().getText(R.string.talk_list_voice_msg)+ "(" + sec + "Sec)");
					}

					// SetuserList
					String viewName = "";
					// The thread title is the other members' names joined by commas; rcpts "5,7,9"
					// with user 5 gives "name7,name9" once the trailing comma is cut.
					String[] userIds = mRcpts.split(",");
					for(int cnt=0; cnt<userIds.length; cnt++) {
						if(!userIds[cnt].equals(mPref.user_id)) {
							viewName += mUserDataList.get(userIds[cnt])[0] + ",";
						}
					}
					viewName = viewName.substring(0, viewName.length()-1);

					// Talk list update
					ThreadDBOpenHelper threadHelper = new ThreadDBOpenHelper(mActivity);
					db = threadHelper.getReadableDatabase();
					threadHelper.updateThreadData(db, mThreadId, item.getBodyType(), item.getLengths(), item.getPaths(), item.getText(), create_at, viewName, null);
					db.close();

					// Moves the item so the list stays ordered by send time, with times compared
					// as strings. With postPos 2, rows 3 and 4 older and row 5 newer, the item is
					// removed at 2 and inserted at 4, just before the former row 5. Entries
					// without a send time are skipped.
					boolean findF = false;
					for(int i = postPos+1; i < mList.size(); i++) {
						if(mList.get(i) == null) {
							continue;
						}
						if(mList.get(i).getSendAt() == null) {
							continue;
						}
						if(create_at.compareTo(mList.get(i).getSendAt()) > 0) {
							findF = true;
						} else {
							if(findF) {
								findF = false;
								mList.remove(postPos);
								mList.add(i-1, item);
							}
						}
					}
					// If every later dated entry is older than create_at, the item moves to the
					// end.
					if(findF) {
						mList.remove(postPos);
						mList.add(item);
					}
				} else {
					item.setIsSendError(true);
				}
				mAdapter.notifyDataSetChanged();
			}
		};
		mHandler.post(run);
	}

	// Callback of insert send image
	public void insertSendImage(Uri uri){
		long epoch = System.currentTimeMillis();

		// The file name is the user id followed by the current epoch milliseconds.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wazapp/photo/"+ mPref.user_id + epoch;

		boolean isKitKat;
		if (Build.VERSION.SDK_INT >= 19) {
			isKitKat = true;
		}
		else {
			isKitKat = false;
		}

		int orientation = 0;
		// From API 19 the orientation is read from the resolved file path, below it from the uri
		// itself.
		if(isKitKat) {
			String img_path = Utils.getPath(this.getActivity(), uri);
			orientation = Utils.getOrientationPath(this.getActivity(), img_path);
		} else {
			orientation = Utils.getOrientation(mActivity, uri);
		}

		Bitmap bitmap = WaZappUtils.cropLoad(mActivity, uri);

		// The temp camera file is removed whether or not the bitmap loaded.
		if(mImageUri != null) {
			// Delete TemporaryFile
			Cursor c =
					mActivity.getContentResolver().query(mImageUri, null,
							null,
							null,
							null);
			c.moveToFirst();
			String filename = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA) );
			c.close();
			File file = new File(filename);
			file.delete();
			mImageUri = null;
		}

		// If the image cannot be loaded nothing is stored or sent.
		if(bitmap != null) {

			// crop image
			Bitmap cropBm = WaZappUtils.cropSendImage(bitmap);

			if(orientation != 0) {
				cropBm = Utils.rotateImage(cropBm, orientation);
			}

			// Set thumbnail image
			Bitmap thumbBmp = WaZappUtils.thumbnailImage(cropBm);

			FileOutputStream out = null;
			int size = 0;
			try {
				out = new FileOutputStream(path, true);
				// The full image and a thumbnail at path + "_tumb" are written as JPEG at quality
				// 100.
				cropBm.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();

				out = new FileOutputStream(path + "_tumb", true);
				thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);

				InputStream input = new FileInputStream(path);
				// The byte count of the written file becomes the picture length, giving lengths
				// such as "0,48213,0".
				size = input.available();
				input.close();

			} catch (FileNotFoundException e) {
				// A file error returns before any message row is inserted.
				return;
			} catch (IOException e) {
				return;
			} finally {
				try {
					if(out != null) {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Insert and send data
			MessageDBOpenHelper helper = new MessageDBOpenHelper(mActivity);
			SQLiteDatabase db = helper.getReadableDatabase();

			String message_id = "0";		// message_id
			String body_type = "0,1,0";		// text,picture,voice
			String lengths = "0," + size + ",0";
			String paths = "," + path + ",";
			String text = "";
			String receivers_id = "";
			String now = Utils.getCurrentTimestamp();

			long id = helper.insertMessageData(
					db,
					mThreadId,
					message_id,
					mPref.user_id,
					body_type,
					lengths,
					paths,
					text,
					receivers_id,
					now,
					null,
					now);
			db.close();


			TalkParam entry = newEntry(
					id + "",
					mThreadId,
					message_id,
					mPref.user_id,
					body_type,
					lengths,
					paths,
					text,
					receivers_id,
					now
					);
			mList.add(entry);
			mAdapter.notifyDataSetChanged();

			mListView.smoothScrollToPosition(mList.size() );
		}
	}

	// Position Mid scroll listView pager
	private void midScroll(int position) {
		// Half the visible row count; with rows 10 to 20 visible it is 5, so a target of 25
		// scrolls toward 30 and lands near the middle.
		int harf = (mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition()) / 2;
		if(mListView.getLastVisiblePosition() < position) {
			mListView.smoothScrollToPosition(position + harf );

		} else if(mListView.getFirstVisiblePosition() > position) {
			// A visible target within half a screen of an edge is still shifted; one near the
			// middle causes no scroll.
			mListView.smoothScrollToPosition(position - harf );
		} else if ((mListView.getLastVisiblePosition()) < (position + harf)) {
			mListView.smoothScrollToPosition(position + harf );
		} else if ((mListView.getFirstVisiblePosition()) > (position - harf)) {
			mListView.smoothScrollToPosition(position - harf );
		}

	}

	// Callback of Click Voice button
	View.OnClickListener onVoiceInListListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Taps on voice messages are ignored while playback is in MODE_PLAY.
			if(mVoiceMode ==2) {
				return;
			}

			int pos = (Integer) v.getTag();
			int first_voice_pos = 0;
			int cnt = 0;
			// The playlist holds every voice message in list order whose file exists; missing
			// files are skipped, and a tapped message with a missing file plays nothing.
			ArrayList<VoicePlayFragment.VoicePlayInfo> voicelist = new ArrayList<VoicePlayFragment.VoicePlayInfo>();

			mPositionConverTbl = new SparseIntArray();
			for(int i = 0; i < mList.size(); i++) {
				// Check fils exists
				String type = mList.get(i).getBodyType().split(",")[2];

				if(type.equals("1")) {
					VoicePlayFragment.VoicePlayInfo voiceInfo = new VoicePlayFragment.VoicePlayInfo();
					voiceInfo.filename = mList.get(i).getPaths().split(",")[2];
					File file = new File(voiceInfo.filename);
					if(!file.exists()) {
						if(pos == i) {
							return;
						} else {
							continue;
						}
					}

					voiceInfo.date = mList.get(i).getSendAt();
					// The display name comes from mUserDataList, so every sender needs an entry
					// there.
					voiceInfo.name = mUserDataList.get(mList.get(i).getSender())[0];
					String voice_len = mList.get(i).getLengths().split(",")[2];
					if(!Utils.isDouble(voice_len)) {
						voice_len = "0";
					}
					double su = Double.parseDouble(voice_len);
					double totalSec = (new BigDecimal(String.valueOf(su)).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue());
					voiceInfo.totalTime = totalSec;
					voicelist.add(voiceInfo);

					// Maps playlist index to list row; voice entries at rows 3 and 8 become
					// playlist 0 and 1.
					mPositionConverTbl.put(cnt, i);

					if(pos == i) {
						first_voice_pos = cnt;
					}
					cnt++;
				}
			}
			midScroll(pos);
			mVoicePlayFragment.playStart(voicelist, first_voice_pos);
			visibleVoiceMenu();
		}
	};

	// Callback of Click image
	View.OnClickListener onImageInListListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			TalkParam item = mList.get(pos);

			if(item.getImageOpen()) {
				item.setImageOpen(false);
			} else {
				item.setImageOpen(true);
			}
			mAdapter.notifyDataSetChanged();
			mListView.smoothScrollToPosition(pos);
		}
	};

	// Callback of Click zoom button
	View.OnClickListener onZoomInListListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Collects the paths of all picture messages in list order and passes the tapped one's
			// index among them; pictures at rows 2, 5 and 9 with a tap on 5 give pos 1.
			int pos = (Integer) v.getTag();
			int current_pos = 0;
			int cnt = 0;
			ArrayList<String> list = new ArrayList<String>();
			for(int i = 0; i < mList.size(); i++) {
				if(mList.get(i).getBodyType().split(",")[1].equals("1")) {
					if(i == pos) {
						current_pos = cnt;
					}
					list.add(mList.get(i).getPaths().split(",")[1]);
					cnt++;
				}
			}

			Intent intent = new Intent();
			intent.setClassName(mPkgName,
					mPkgName + ".activity"+".FullPhotoActivity");
			intent.putExtra("list", list);
			intent.putExtra("pos", current_pos);
			startActivity(intent);
		}
	};

	// Callback of Click Send Error button
	View.OnClickListener onSendErrorClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			// Kept for onSelectList, where item 0 resends and item 1 deletes.
			mErrorPos = pos;

			String[] listItems = {getActivity().getResources().getString(R.string.resend)
					,getActivity().getResources().getString(R.string.delete)
					,getActivity().getResources().getString(R.string.cancel)};


			ListDialogFragment dialogFragment = new ListDialogFragment((ListDialogFragment.ListSelectListener)mThis);

			Bundle args = new Bundle();
			args.putString("Tag", TAG_SEND_ERROR);
			args.putStringArray("items", listItems);
			dialogFragment.setArguments(args);
			dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
		}
	};

	// Callback of Callback of Touch Voice Button
	View.OnTouchListener mOnVoichTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(mBlock) {
				blockDisp();
			} else {

				// If officailAccount consumes the event, nothing is recorded.
				if(mOffcialAccountUserId != null) {
					boolean ret = officailAccount(ACTION_VOICE, event);
					if(ret) {
						return true;
					}
				}

				if(mIsMigration) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						WaZappUtils.WaZappToast(mActivity, mActivity.getResources().getString(R.string.migration_reply));
					}
				} else {
					// A press starts recording unless one is running; release or cancel stops it
					// and clears the pressed look.
					if (event.getAction() == MotionEvent.ACTION_DOWN && !is_recording) {
						startRecording();
						v.setPressed(true);

					} else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction()== MotionEvent.ACTION_CANCEL)) {
						if(is_recording) {
							stopRecording();
							is_recording = false;
							v.setPressed(false);
						} else v.setPressed(false);
					}
				}
			}
			// Returning true keeps the button receiving the whole gesture after ACTION_DOWN.
			return true;
		}
	};

	/**
	 * Playback states: neutral with the menu hidden, stopped with the menu waiting to hide, and
	 * playing.
	 */
	private final int MODE_NEUTRAL = 0;
	private final int MODE_STOP = 1;
	private final int MODE_PLAY = 2;
	/**
	 * How long the stopped player menu stays before it slides away.
	 */
	private final int VOICE_MENU_DISP_MSEC = 3000;

	private int mVoiceMode = MODE_NEUTRAL;


	Record.RecordCallback mOnRecordListener = new Record.RecordCallback() {

		@Override
		public void onLimitOver() {
			// Only clears the flag, so the release event skips stopRecording.
			is_recording = false;
		}

		@Override
		public void onErrorRecord() {
		}

		@Override
		public void onFinishRecord(String filePath, double totalTime) {

			// totalTime is in seconds and is stored as given, so 3.4 becomes lengths "0,0,3.4".
			if(totalTime >= 1) {
				MessageDBOpenHelper helper = new MessageDBOpenHelper(mActivity);
				SQLiteDatabase db = helper.getReadableDatabase();
				String message_id = "0";

				String body_type = "0,0,1";	// text,picture,voice
				String lengths = "0,0," + totalTime;
				String paths = ",," + filePath;
				String text = "";
				String receivers_id = "";
				String now = Utils.getCurrentTimestamp();

				long id = helper.insertMessageData(
						db,
						mThreadId,
						message_id,
						mPref.user_id,
						body_type,
						lengths,
						paths,
						text,
						receivers_id,
						now,
						null,
						now);
				db.close();

				TalkParam entry = newEntry(
						id + "",
						mThreadId,
						message_id,
						mPref.user_id,
						body_type,
						lengths,
						paths,
						text,
						receivers_id,
						now
						);

				// The list behind the adapter changes on the UI thread only, together with its notice.
				mHandler.post(new Runnable () {
					public void run () {
						mList.add(entry);
						mAdapter.notifyDataSetChanged();
						mListView.smoothScrollToPosition(mList.size() );
					}});

			} else {
				// Too short voice is discarded
				File fils = new File(filePath);
				fils.delete();
			}
		}
	};

	// Callback of play voice
	@Override
	public void onPlayVoice(int position) {
		// Player positions are playlist indexes, translated to list rows through the table built
		// on the last tap.
		int pos = mPositionConverTbl.get(position);
		mList.get(pos).setIsVoicePlay(true);

		mAdapter.notifyDataSetChanged();
		mVoiceMode = MODE_PLAY;
	}

	// Callback of Stop voice
	@Override
	public void onStopVoice(int position) {
		int pos = mPositionConverTbl.get(position);
		mList.get(pos).setIsVoicePlay(false);

		mAdapter.notifyDataSetChanged();
		mVoiceMode = MODE_STOP ;
		// Resets the countdown and starts a thread that hides the menu once VOICE_MENU_DISP_MSEC
		// pass without activity.
		mVoiceCounter = 0;

		voiceFinishCountThread thread = new voiceFinishCountThread();
		thread.start();
	}

	@Override
	public void onMoveVoice(int position) {
		int pos = mPositionConverTbl.get(position);
		midScroll(pos);
	}

	// Touch stop menu in playing voice
	@Override
	public void onTouchVoiceButton() {
		// Any touch on the player restarts the hide countdown.
		mVoiceCounter = 0;
	};

	@Override
	public void onStopPlayVoice(int stopPos, int playPos) {
		// Moves the playing highlight from the stopped row to the next one and centres it.
		int stop = mPositionConverTbl.get(stopPos);
		int play = mPositionConverTbl.get(playPos);
		midScroll(play);
		mList.get(stop).setIsVoicePlay(false);
		mList.get(play).setIsVoicePlay(true);

		mAdapter.notifyDataSetChanged();
		mVoiceMode = MODE_PLAY ;
	}

	// Elapsed time since voice playback stopped
	private long mVoiceCounter = 0;

	// Show voice menu
	private void visibleVoiceMenu() {
		// The send buttons stay disabled while the player menu is shown; invisibleVoiceMenu turns
		// them back on.
		mVoiceBtn.setEnabled(false);
		mCameraBtn.setEnabled(false);
		mTextBtn.setEnabled(false);

		mVoicePlayMenu.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up_enter);
		mVoicePlayMenu.startAnimation(animation);
	}

	// Hide voice menu
	private void invisibleVoiceMenu() {
		mVoiceBtn.setEnabled(true);
		mCameraBtn.setEnabled(true);
		mTextBtn.setEnabled(true);

		mVoicePlayMenu.setVisibility(View.GONE);
		Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down_exit);
		mVoicePlayMenu.startAnimation(animation);
	}

	// Thread to hide voice menu
	private class voiceFinishCountThread {
		/**
		 * Created by onStopVoice on the UI thread, so the counter updates and the hiding happen
		 * there.
		 */
		final Handler handler = new Handler();
		Thread voiceFinishCountThread_2 = new Thread ( new Runnable () {
			public void run () {
				int wait = 500;

				while(true) {
					// Ticks every 500 ms while stopped; any other mode ends the loop. The counter
					// must exceed 3000, so about six or seven ticks pass before the menu hides.
					if(mVoiceMode == MODE_STOP) {
						final long start = System.currentTimeMillis();
						try { Thread.sleep(wait); }
						catch(InterruptedException e) { }
						final long stop = System.currentTimeMillis();

						handler.post( new Runnable()
						{
							public void run()
							{
								mVoiceCounter = mVoiceCounter + (stop-start);
								if(mVoiceCounter>VOICE_MENU_DISP_MSEC) {
									invisibleVoiceMenu();
									mVoiceCounter = 0;
									mVoiceMode = MODE_NEUTRAL;
								}
							}
						});
					} else {
						break;
					}
				}
			}
		} );

		private void start () {
			voiceFinishCountThread_2.start();
		}
	}

	// Callback of touchListView
	View.OnTouchListener mOnListTouchClickListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// A list touch while stopped pushes the counter to 3000, so the next tick of about 500
			// ms hides the menu.
			if(mVoiceMode == MODE_STOP) {
				mVoiceCounter = 3000;
			}

			long down = event.getEventTime() - event.getDownTime();

			// A tap shorter than 100 ms closes the keyboard; returning false lets the list still
			// scroll and handle clicks.
			if(event.getAction() == MotionEvent.ACTION_UP && down < 100) {
				if(mDispKeyboaed) {
					mMyKeyboardFragment.closeKeyboard();
					mDispKeyboaed = false;
				}
			}
			return false;
		}
	};

	// Set Listener
	View.OnClickListener mOnIconClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			ProfileDialogFragment dialogFragment = new ProfileDialogFragment();
			Bundle args = new Bundle();
			// The view id carries the user id, as set on member icons in initMemberList.
			args.putString("user_id", v.getId() + "");
			dialogFragment.setArguments(args);
			dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
		}
	};

	// Callback of click camera button
	View.OnClickListener onCameraListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mBlock) {
				blockDisp();
			} else {

				if(mOffcialAccountUserId != null) {
					boolean ret = officailAccount(ACTION_PHOTO, null);
					if(ret) {
						return;
					}
				}

				if(mIsMigration) {
					WaZappUtils.WaZappToast(mActivity, mActivity.getResources().getString(R.string.migration_reply));
				} else {
					// Items 0, 1 and 2 map to take, choose and cancel in onSelectList.
					String[] listItems = {getActivity().getResources().getString(R.string.regist_profile_select_take_photo)
							,getActivity().getResources().getString(R.string.regist_profile_select_chose)
							,getActivity().getResources().getString(R.string.regist_profile_select_cancel)};


					ListDialogFragment dialogFragment = new ListDialogFragment((ListDialogFragment.ListSelectListener)mThis);

					Bundle args = new Bundle();
					args.putString("Tag", TAG_SELECT_PHOTO);
					args.putStringArray("items", listItems);
					dialogFragment.setArguments(args);
					dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
				}
			}
		}
	};

	// Callback of click text button
	View.OnClickListener onTextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mBlock) {
				blockDisp();
			} else {


				if(mOffcialAccountUserId != null) {
					boolean ret = officailAccount(ACTION_TEXT, null);
					if(ret) {
						return;
					}
				}

				if(mIsMigration) {
					WaZappUtils.WaZappToast(mActivity, mActivity.getResources().getString(R.string.migration_reply));
				} else {
					// The post menu hides while typing; onCloseKeyboard shows it again.
					mMyKeyboardFragment.openKeyboard();
					mDispKeyboaed = true;
					mPostMenu.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Starts true so scroll events during setup load nothing; it is cleared at the end of
	 * onActivityCreated and after each loaded batch.
	 */
	private boolean isItemLoading = true;
	// Load older messages when the list is scrolled to the top
	AbsListView.OnScrollListener onScroll = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Reaching the top loads the messages older than the first row, keyed by its message
			// id and send time.
			if(firstVisibleItem == 0) {
				if(!isItemLoading) {
					isItemLoading = true;
					if(mList.size() >= 1) {

						MessageDBOpenHelper helper = new MessageDBOpenHelper(mActivity);
						SQLiteDatabase db = helper.getReadableDatabase();
						TalkParam[] addListItems = helper.getMessageAddData(db, mThreadId, mList.get(0).getMessageId(), mList.get(0).getSendAt());
						db.close();

						if(addListItems != null) {
							// Each fetched item is pushed to the front, so the array ends up
							// reversed in the list; selecting pos keeps the former top row in
							// place.
							int pos = addListItems.length;
							for(int cnt=0; cnt<addListItems.length; cnt++) {
								addListItems[cnt].setOnVoiceListener(onVoiceInListListener);
								addListItems[cnt].setOnZoomListener(onZoomInListListener);
								addListItems[cnt].setOnSendErrorClickListener(onSendErrorClickListener);
								addListItems[cnt].setOnSendMsg(mThis);
								addListItems[cnt].setOnListLongClickListener(mOnListLongClick);
								addListItems[cnt].setOnTextLongClickListener(mOnTextLongClick);
								if(!mIsMigration){
									addListItems[cnt].setOnIconClickListener(mOnIconClickListener);
								}

								// Unsent message (message id "0") is marked as send error
								if(addListItems[cnt].getMessageId().equals("0")) {
									addListItems[cnt].setIsSendError(true);
								}
								mList.add(0,addListItems[cnt]);
							}
							mAdapter.notifyDataSetChanged();
							view.setSelection(pos);

							// A null batch leaves the flag set, so later scrolls to the top fetch
							// nothing more.
							isItemLoading = false;
						}
					}
				}
			}
		}
	};

	// Receive new message
	BroadcastReceiver mMsgReceiver = new BroadcastReceiver () {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<TalkParamParcelable> addMessage = intent.getParcelableArrayListExtra("talkParamList");
			if(addMessage != null) {
				for(int cnt = 0; cnt<addMessage.size(); cnt++) {
					// Only messages for this thread are added; received entries get doSend false,
					// unlike outgoing ones from newEntry.
					if(mThreadId.equals(addMessage.get(cnt).getThreadId())) {
						TalkParamParcelable item = addMessage.get(cnt);

						TalkParam entry = new TalkParam();
						entry.setId(item.getId() + "");
						entry.setThreadId(item.getThreadId());
						entry.setMessageId(item.getMessageId());
						entry.setSender(item.getSender());
						entry.setBodyType(item.getBodyType());
						entry.setLengths(item.getLengths());
						entry.setPaths(item.getPaths());
						entry.setText(item.getText());
						entry.setReceiversId(item.getReceiversId());
						entry.setReadAt(item.getReadAt());
						entry.setIsMigration(item.getIsMigration());
						entry.setSendAt(item.getSendAt());
						entry.setCreatedAt(item.getCreatedAt());
						entry.setUpdatedAt(item.getUpdatedAt());
						entry.setImageOpen(true);
						entry.setIsVoicePlay(false);
						entry.setDoSend(false);
						entry.setIsSendError(false);
						entry.setOnVoiceListener(onVoiceInListListener);
						entry.setOnZoomListener(onZoomInListListener);
						entry.setOnIconClickListener(mOnIconClickListener);
						entry.setOnSendErrorClickListener(onSendErrorClickListener);
						entry.setOnSendMsg(mThis);
						entry.setOnListLongClickListener(mOnListLongClick);
						entry.setOnTextLongClickListener(mOnTextLongClick);

						mList.add(entry);
					}
				}
				// The adapter is notified and the list scrolled even when no message matched this
				// thread.
				mAdapter.notifyDataSetChanged();
				mListView.smoothScrollToPosition(mList.size() );
			}
		}
	};

	// Callback of finish receiving method
	@Override
	public void onFnishReceiveMsg(int err) {

	}

	private class ReceiveMsgThread {
		/**
		 * Polling interval in milliseconds.
		 */
		static final int sleep_msec = 10000;
		/**
		 * volatile so the flag set on the UI thread is seen by the polling thread.
		 */
		volatile boolean stop = false;
		public void start() {
			// A Thread can be started only once, so a second start() on the same object is
			// ignored.
			if(thread.getState() == Thread.State.NEW) {
				thread.start();
			}
		}
		public void stop() {
			stop = true;
		}
		private Thread thread = new Thread ( new Runnable () {
			public void run () {
				while(stop == false) {
					mReceiveMsgFragment.Receive();
					try { Thread.sleep(sleep_msec); }
					catch(Exception e) { }
				}
			}
		} );
	}

	// When using official account,call this method
	private boolean officailAccount(int action,MotionEvent event) {
		// Returns true when the action has been handled here and the caller must stop; event is
		// read only for ACTION_VOICE and may be null for the others.
		if(mOffcialAccountUserId.equals("90000001")) {
			// For this id only a voice press is refused with a toast; text and photo go on
			// normally.
			if(action == ACTION_VOICE) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					WaZappUtils.WaZappToast(mActivity, mActivity.getResources().getString(R.string.user_support_account_voice_send));
					return true;
				}
			}
			return false;
		} else if(mOffcialAccountUserId.equals("90000002")) {
			if(action == ACTION_VOICE) {
				// Voice events other than the press are consumed silently, so the toast shows once
				// per gesture.
				if(event.getAction() != MotionEvent.ACTION_DOWN) {
					return true;
				}
			}
			WaZappUtils.WaZappToast(mActivity, mActivity.getResources().getString(R.string.service_account_reply));
			return true;
		} else if(mOffcialAccountUserId.equals("90000003")) {
			if(action == ACTION_VOICE) {
				if(event.getAction() != MotionEvent.ACTION_DOWN) {
					return true;
				}
			}
			WaZappUtils.WaZappToast(mActivity, mActivity.getResources().getString(R.string.system_account_reply));

			// Move to userSupport
			if(mPref.official_user_support_thread_id != null) {
				Intent intent = new Intent();
				intent.putExtra("thread_id",mPref.official_user_support_thread_id);
				intent.putExtra("member_name",getActivity().getResources().getString(R.string.user_support_name));
				intent.putExtra("is_migration","0");

				// The new thread's members are the fixed support id and the user.
				intent.putExtra("rcpts","90000001" + "," + mPref.user_id);

				intent.setClassName(mPkgName,
						mPkgName + ".activity"+".TalkActivity");
				startActivity(intent);

				getActivity().overridePendingTransition(R.anim.slide_left_enter,R.anim.slide_left_exit);
				mActivity.finish();
			}

			return true;
		} else {
			return false;

		}

	}

	// Callback onResume()
	@Override
	public void onResume() {
		super.onResume();

		// Pairs with pause in onPause.
		mAdView.resume();

		// Registration of broadcast receiver receive new message (once; kept until onDestroy, so
		// messages received while paused still reach the list). Only a sender holding the app's
		// signature permission is heard, so no other app can put messages into the chat.
		IntentFilter filter = new IntentFilter("jp.zallalix.WaZapp.MSG_RECV");
		if(mReceiver == null) {
			mReceiver = mMsgReceiver;
			mActivity.registerReceiver(mReceiver, filter, mActivity.getPackageName() + ".permission.C2D_MESSAGE", null);
		}
	}

	// Callback onPause()
	@Override
	public void onPause() {
		mAdView.pause();

		super.onPause();
	}
}
