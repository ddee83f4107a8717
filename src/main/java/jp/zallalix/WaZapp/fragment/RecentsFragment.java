/*
 * Shows the user's conversation threads from the local thread database, with each row's unread
 * count read from the message database. Four helper fragments are added with no container view,
 * and background loops call them: a message poll every 10 s, plus retry loops for the address book
 * update, phone/email/Twitter matching and friend profiles. Each retry loop repeats once a second
 * until its call returns true. Broadcasts received while the fragment is resumed rebuild the list
 * or refresh the friend-request badge. A long press saves the row position in delPos, and a later
 * "yes" answer uses it to delete that thread from the database and from mList.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.zallalix.WaZapp.Adapter.TalkListAdapter;
import jp.zallalix.WaZapp.Adapter.TalkListParam;
import jp.zallalix.WaZapp.DB.MessageDBOpenHelper;
import jp.zallalix.WaZapp.DB.RequestDBOpenHelper;
import jp.zallalix.WaZapp.DB.ThreadDBOpenHelper;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.callback.ActivityCallback;
import jp.zallalix.WaZapp.webapi.FileDownload;
import jp.zallalix.WaZapp.webapi.GetProfilePhotoApi;

public class RecentsFragment extends ListFragment implements YesNoDialogFragment.YesNoListener,
	ReceiveMsgFragment.ReceiveMsgListener, 
	MatchingFragment.MatchingListener, LoadAddressBookFragment.LoadAddressBookListener,
	GetProfilePhotoApi.GetProfilePhotoListener, GetFriendsProfileFragment.GetFriendsProfileListener {


	/**
	 * Pause in milliseconds between attempts in every retry loop below; it is also passed to
	 * twitterMatchingStart. ReceiveMsgThread uses its own 10 s.
	 */
	private final int MATCHING_INTERVAL = 1000;
	
	/**
	 * Tag sent with the delete dialog; onYesButton checks for it to know which question was
	 * answered.
	 */
	final static String TAG_DEL = "del";
	/**
	 * Set in onAttach; item clicks pass the chosen thread to it.
	 */
	ActivityCallback mListener;

	private ReceiveMsgFragment mReceiveMsgFragment;
	private MatchingFragment mMatchingFragment;
	private LoadAddressBookFragment mLoadAddressBookFragment;    
	private BroadcastReceiver mReceiver;
	private WaZappPreference mPref;

	private ListView mListView;

	/**
	 * Row position saved on a long press and read in onYesButton once the user confirms.
	 */
	private int delPos = 0;
	private TextView mNewRequestText;
	private SwipeRefreshLayout mRefresh;

	private Activity mActivity;
	/**
	 * Assigned in onCreateView, which runs before onActivityCreated, so the casts to listener
	 * types there see a non-null reference.
	 */
	private Fragment mThis;
	private Handler mHandler = new Handler();

	/**
	 * Loop wrappers are created lazily in onStart or in UpdateAdressBookThread; each one starts
	 * its thread at most once.
	 */
	private ReceiveMsgThread mReceiveThread = null;
    private PhoneMatchingThread mPhoneMatchingThread = null;
    private EmailMatchingThread mEmailMatchingThread = null;
    private TwitterMatchingThread mTwitterMatchingThread = null;
    private UpdateAdressBookThread mUpdateAdressBookThread = null;
    private GetFriendsProfileThread mGetFriendsProfileThread = null;

	/**
	 * Filled by loadTalkList from the thread database; its elements are also the items of mList.
	 */
	private TalkListParam[] mListItems;
	private ArrayList<TalkListParam> mList;
	private TalkListAdapter mAdapter;
	private GetFriendsProfileFragment mGetFriendsProfileFragment;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
            this.mListener = (ActivityCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException( activity.toString() +
                    " must implement ActivityCallback");
        }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Kept for callbacks that run later without a direct getActivity() call, such as
		// setRequestNum and onPause.
		mActivity = getActivity();

		// preferenceを読込
        mPref = new WaZappPreference(getActivity());
        mPref.allLoadMydata();
        mPref.loadPimPermission();

		mReceiveMsgFragment = new ReceiveMsgFragment((ReceiveMsgFragment.ReceiveMsgListener) mThis);
		mMatchingFragment = new MatchingFragment(this);
		mLoadAddressBookFragment = new LoadAddressBookFragment((LoadAddressBookFragment.LoadAddressBookListener) mThis);
		mGetFriendsProfileFragment = new GetFriendsProfileFragment((GetFriendsProfileFragment.GetFriendsProfileListener) mThis);

        // Fragments added by tag with no container have no UI; the loops below only call their
        // methods.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

		ft.add(mReceiveMsgFragment, "ReceiveMsgFragment");
		ft.add(mMatchingFragment, "MatchingFragment");
		ft.add(mLoadAddressBookFragment, "LoadAddressBookFragment");
		ft.add(mGetFriendsProfileFragment, "GetFriendsProfileFragment");
		ft.commit();

		// クリックリスナをセット
		mListView = (ListView) this.getActivity().findViewById(android.R.id.list);
		mNewRequestText = (TextView)this.getActivity().findViewById(R.id.new_request_text);
		mRefresh = (SwipeRefreshLayout)this.getActivity().findViewById(R.id.recents_refresh);
		mRefresh.setColorSchemeResources(
				R.color.white,
				R.color.white,
				R.color.white,
				R.color.white);
		mRefresh.setProgressBackgroundColor(R.color.green);

		mListView.setOnItemClickListener( mOnItemClick );
		mListView.setOnItemLongClickListener( mOnItemLongClick );
		mRefresh.setOnRefreshListener(mOnRefreshListener);
		
         // プロフィール写真を取得
		GetProfilePhotoApi photo_webapi = new GetProfilePhotoApi(this);
		photo_webapi.GetProfilePhoto(mPref.user_code, mPref.user_token, mPref.user_id);

	}
	
	/**
	 * 未読申請数を表示します
	 */
	private void setRequestNum() {
		// Badge rule by example: 0 unread hides the view, 5 shows "5", 150 shows "99+".
		RequestDBOpenHelper requestHelper = new RequestDBOpenHelper(mActivity);
		SQLiteDatabase requestDb = requestHelper.getReadableDatabase();
		int count = requestHelper.countNotReadRequest(requestDb);
		requestDb.close();
		if(count == 0) {
			mNewRequestText.setVisibility(View.GONE);
		} else {
			mNewRequestText.setVisibility(View.VISIBLE);
			if (count > 99) {
				mNewRequestText.setText("99+");
			} else {
				mNewRequestText.setText(""+count);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mThis = this;
		View v = inflater.inflate(R.layout.fragment_recents, container, false);


		return v ;
	}

	@Override
	public void onStart() {
		super.onStart();

		// When getThreadData gives null, loadTalkList returns null, and then neither the adapter
		// nor any background loop is started.
		mList = loadTalkList();
		if (mList != null) {
			mAdapter = 
					new TalkListAdapter(
							getActivity(),
							R.layout.list_talk_list,
							mList
							);
			setListAdapter(mAdapter);

            // 各スレッド開始
			if(mReceiveThread == null) {
				mReceiveThread = new ReceiveMsgThread();
			}
			mReceiveThread.start();
            if(mUpdateAdressBookThread == null) {
                mUpdateAdressBookThread = new UpdateAdressBookThread();
            }
            mUpdateAdressBookThread.start();
            if(mTwitterMatchingThread == null) {
                mTwitterMatchingThread = new TwitterMatchingThread();
            }
            mTwitterMatchingThread.start();
            if(mGetFriendsProfileThread == null) {
            	mGetFriendsProfileThread = new GetFriendsProfileThread();
            }
            mGetFriendsProfileThread.start();
		}

	}

	@Override
	public void onStop() {
		super.onStop();

		// Only the message poll is stopped here; the retry loops end on their own when their call
		// returns true.
		if(mReceiveThread != null) {
			mReceiveThread.stop();
			mReceiveThread = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(mReceiveThread != null) {
			mReceiveThread.stop();
			mReceiveThread = null;
		}
        // Clearing these references does not stop a thread already running; it keeps looping until
        // its call returns true.
        if(mPhoneMatchingThread != null) {
            mPhoneMatchingThread = null;
        }
        if(mEmailMatchingThread != null) {
            mEmailMatchingThread = null;
        }
        if(mTwitterMatchingThread != null) {
            mTwitterMatchingThread = null;
        }
        if(mUpdateAdressBookThread != null) {
            mUpdateAdressBookThread = null;
        }
        if(mGetFriendsProfileThread != null) {
        	mGetFriendsProfileThread = null;
        }
	}


	/**
	 * Reads all thread rows, sets on each its unread count, looked up by thread id in the message
	 * database, and returns them in the same order. It returns null if getThreadData does; in that
	 * case only the thread database is opened and closed.
	 */
	private ArrayList<TalkListParam> loadTalkList() {

		ThreadDBOpenHelper helper = new ThreadDBOpenHelper(getActivity());
		SQLiteDatabase db = helper.getReadableDatabase();
		mListItems = helper.getThreadData(db);

		if(mListItems != null) {
			MessageDBOpenHelper messageHelper = new MessageDBOpenHelper(getActivity());
			SQLiteDatabase messageDb = messageHelper.getReadableDatabase();
			
			ArrayList<TalkListParam> list = new ArrayList<TalkListParam>();
			for (int i = 0; i < mListItems.length; i++) {
				mListItems[i].setNew( messageHelper.getNotReads(messageDb, mListItems[i].getThreadId()) );
				list.add(mListItems[i]);
			}
			
			db.close();
			messageDb.close();
			return list;
		} else {
			db.close();
			return null;
		}
		
	}

	private AdapterView.OnItemClickListener mOnItemClick =  new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes mList, which is the list backing the adapter.
			TalkListParam m = mList.get(position);

			// Four strings go to the talk screen: thread id, title, migration flag and recipients.
			String[] param = new String[4];

			param[0] = m.getThreadId();
			// The count is appended to the name only above 2, for example receive count "3" gives
			// "Name(3)"; parseInt throws if the count is not numeric.
			if(Integer.parseInt(m.getReceiveCount()) > 2) {
				param[1] = m.getMemberName() + "("+m.getReceiveCount()+")";
			} else {
				param[1] = m.getMemberName();
			}
			param[2] = m.getIsMigration();
            param[3] = m.getRcpts();

			// The activity named relative to the package is opened through the host activity's
			// callback.
			mListener.onFinishActivity(".activity.TalkActivity", param);

		}
	};

	private AdapterView.OnItemLongClickListener mOnItemLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The dialog answers through onYesButton or onNoButton on this fragment, using the tag
			// stored in args.
			YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoDialogFragment.YesNoListener) mThis);
			Bundle args = new Bundle();
			args.putString("Tag", TAG_DEL);
			args.putString("YesBtn", getActivity().getResources().getString(R.string.delete));
			args.putString("NoBtn", getActivity().getResources().getString(R.string.cancel));
			args.putString("Msg", getActivity().getResources().getString(R.string.talk_del_text));
			dialogFragment.setArguments(args);
			dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");

			// The answer can only arrive after the user taps a button, so delPos is set before
			// onYesButton reads it.
			delPos = position;
			// Returning true consumes the long press, so no item click follows it.
			return true;
		}
	};

	@Override
	public void onYesButton(String tag) {

		if(tag.equals(TAG_DEL)) {
			
			// The row is deleted by getId(), not by thread id. It is removed from mList only after
			// the database delete, and then the adapter is told to redraw.
			ThreadDBOpenHelper helper = new ThreadDBOpenHelper(getActivity());
			SQLiteDatabase db = helper.getWritableDatabase();
			// delPos indexes mList, which drops deleted rows and so stays in step with the list on
			// screen.
			helper.delThreadData(db, mList.get(delPos).getId());
			db.close();
			mList.remove(delPos);
			mAdapter.notifyDataSetChanged();
		}

	}
	@Override
	public void onNoButton(String tag) {

	}



	@Override
	public void onFnishReceiveMsg(final int err) {
		// This may be called off the UI thread, so the spinner is switched off through mHandler,
		// which belongs to the thread that built the fragment. err is not looked at.
		if(mRefresh.isRefreshing()) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mRefresh.setRefreshing(false);
				}
			});
		}
		
	}
	@Override
	public void onFnishPhoneMatching() {

	}
	@Override
	public void onFnishEmailMatching() {

	}
	@Override
	public void onFnishTwitterMatching() {

	}
	@Override
	public void onFnishLoadAddressBook() {

	}
	@Override
	public void onReturnGetProfilePhoto(int error, int response_code,
			String url) {
		// プロフィール写真をダウンロード
		if (error == 0  && response_code == 0) {
		     String profile_filename = mPref.user_id + "_wazapp_icon";
		     FileDownload dl = new FileDownload(this, mActivity);
		     dl.donwLoadSync(url, profile_filename, 3);
		}

	}
	@Override
	public void onFnishGetFriendsProfile() {
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The badge is refreshed on each resume because request broadcasts are not received while
		// paused.
		setRequestNum();
		IntentFilter filter = new IntentFilter("jp.zallalix.WaZapp.MSG_RECV");
		filter.addAction("jp.zallalix.WaZapp.FRIEND_REQUEST_RECV");
		mReceiver = mMsgReceiver;
		// Registered here and unregistered in onPause, so broadcasts are handled only while the
		// fragment is resumed.
		mActivity.registerReceiver(mReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		mActivity.unregisterReceiver(mReceiver);
	}

	/**
	 * 連絡先データ更新スレッド
	 */
	private class UpdateAdressBookThread {
		/**
		 * Calls UpdateAddressBookFull once a second until it returns true. On that pass it starts
		 * the phone and email matching loops, sleeps once more, then exits.
		 */
		private Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean doing = false;
				while(doing == false) {
					doing = mLoadAddressBookFragment.UpdateAddressBookFull();
					if(doing == true) {
						if(mPhoneMatchingThread == null) {
							mPhoneMatchingThread = new PhoneMatchingThread();
						}
						mPhoneMatchingThread.start();
						if(mEmailMatchingThread == null) {
							mEmailMatchingThread = new EmailMatchingThread();
						}
						mEmailMatchingThread.start();
					}

					try {
						Thread.sleep(MATCHING_INTERVAL);
					}
					catch (Exception e) {

					}
				}
			}
		});
		public void start() {
			// A Thread can be started only once; after the first start its state is no longer NEW,
			// so later calls are ignored.
			if(thread.getState() == Thread.State.NEW) {
				thread.start();
			}
		}
	}

	/**
	 * 電話番号突き合わせスレッド
	 */
	private class PhoneMatchingThread {
		private Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean doMatching = false;
				while(doMatching == false) {
					// Retries phone matching once a second until phoneMatchingListStart returns
					// true.
					doMatching = mMatchingFragment.phoneMatchingListStart();
					try {
						Thread.sleep(MATCHING_INTERVAL);
					} 
					catch (Exception e) {

					}
				}
			}
		});
		public void start() {
			if(thread.getState() == Thread.State.NEW) {
				thread.start();
			}
		}
	}
	/**
	 * メール突き合わせスレッド
	 */
	private class EmailMatchingThread {
		private Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean doMatching = false;
				while(doMatching == false) {
					// Same retry pattern as phone matching, for e-mail addresses.
					doMatching = mMatchingFragment.emailMatchingListStart();
					try {
						Thread.sleep(MATCHING_INTERVAL);
					} 
					catch (Exception e) {

					}
				}
			}
		});
		public void start() {
			if(thread.getState() == Thread.State.NEW) {
				thread.start();
			}
		}
	}
	/**
	 * twitter突き合わせスレッド
	 */
	private class TwitterMatchingThread {
		private Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean doMatching = false;
				while(doMatching == false) {
					// The interval is also handed to twitterMatchingStart; the loop still sleeps
					// between attempts.
					doMatching = mMatchingFragment.twitterMatchingStart(MATCHING_INTERVAL);
					try {
						Thread.sleep(MATCHING_INTERVAL);
					} 
					catch (Exception e) {

					}
				}
			}
		});
		public void start() {
			if(thread.getState() == Thread.State.NEW) {
				thread.start();
			}
		}
	}
	/**
	 * friendsプロフィール取得スレッド
	 */
	private class GetFriendsProfileThread {
		private Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean doing = false;
				while(doing == false) {
					// Retries GetFriendsProfile once a second until it returns true.
					doing = mGetFriendsProfileFragment.GetFriendsProfile();
					try {
						Thread.sleep(MATCHING_INTERVAL);
					} 
					catch (Exception e) {

					}
				}
			}
		});
		public void start() {
			if(thread.getState() == Thread.State.NEW) {
				thread.start();
			}
		}
	}
	/**
	 * 新着メッセージ取得スレッド
	 */
	private class ReceiveMsgThread {
		/**
		 * Poll period in milliseconds: one receive attempt every 10 s.
		 */
		final static int sleep_msec = 10000;

		private Thread thread;
		/**
		 * volatile so that the write in stop(), made on the UI thread, is seen by the polling
		 * thread.
		 */
		volatile boolean stop = false;

		public ReceiveMsgThread() {

			thread = new Thread(new Runnable() {

				@Override
				public void run() {

					// The loop ends when stop() is called; a poll is skipped while isReceive()
					// reports true. It polls once every sleep_msec (10 s).
					while(!stop) {
						if(!mReceiveMsgFragment.isReceive()) {
							mReceiveMsgFragment.Receive();
						}
						try {
							Thread.sleep(sleep_msec);
						} 
						catch (Exception e) {

						}
					}
				}
			});

		}

		public void start() {

			if(thread.getState() == Thread.State.NEW) {
				thread.start();
			}
		}


		public void stop() {
			// The sleep is not interrupted, so the loop exits at its next check, up to 10 s later.
			stop = true;
		}
	}

	BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A new message rebuilds mList and the adapter from both databases and scrolls to the
			// top; if loadTalkList returns null, the current adapter stays.
			if(intent.getAction().equals("jp.zallalix.WaZapp.MSG_RECV")) {
				mList = loadTalkList();
				if (mList != null) {
					mAdapter = 
							new TalkListAdapter(
									getActivity(),
									R.layout.list_talk_list,
									mList
									);
					setListAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
					// 画面トップにスクロール
					mListView.smoothScrollToPosition(0);
				}
			} else if(intent.getAction().equals("jp.zallalix.WaZapp.FRIEND_REQUEST_RECV")) {
				// A friend request only refreshes the unread-request badge.
				setRequestNum();
			}
		}
	};

	private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// A receive starts only if none is running. This listener never clears the spinner
			// itself; onFnishReceiveMsg switches it off.
			if(!mReceiveMsgFragment.isReceive()) {
				new Thread( new Runnable() {

					@Override
					public void run() {
						// Receive runs on its own thread so it stays off the UI thread.
						mReceiveMsgFragment.Receive();

					}
				}).start();
			} 
		}
	};
}
