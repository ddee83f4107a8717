/*
 * Runs a staged start-up sequence and reports its outcome to the target fragment through
 * InitProcessListener. In step 1, onStart sends three server requests at once: creating the
 * support thread, fetching the match list and fetching the block list. Each success increments a
 * shared counter, and the third one calls nextStep. nextStep loads the address book and starts
 * phone matching; its completion starts email matching, and that completion starts message
 * receiving, which reports success with code 0. A failed step-1 request reports its code and a
 * label instead of advancing.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper;
import jp.zallalix.WaZapp.DB.MessageDBOpenHelper;
import jp.zallalix.WaZapp.DB.ThreadDBOpenHelper;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.webapi.GetBlockListApi;
import jp.zallalix.WaZapp.webapi.GetMatchListApi;
import jp.zallalix.WaZapp.webapi.GetProfileApi;
import jp.zallalix.WaZapp.webapi.NewThreadApi;

public class InitProcessFragment extends Fragment implements
		NewThreadApi.NewThreadListener, MatchingFragment.MatchingListener,
		ReceiveMsgFragment.ReceiveMsgListener,
		GetMatchListApi.GetMatchListListener,
		GetBlockListApi.GetBlockListListener {
	private Activity mActivity;
	private WaZappPreference mPref;
	private InitProcessListener mListener;
	private Fragment mThis;

	/**
	 * Helper fragments are created and added without a view in onStart, and they call back into
	 * this fragment when their work ends.
	 */
	private LoadAddressBookFragment mLoadAddressBookFragment;
	private MatchingFragment mMatchingFragment;
	private ReceiveMsgFragment mReceiveMsgFragment;

	// メッセージ取得用
	private MessageDBOpenHelper mMessageHelper;
	/**
	 * Opened in onStart and used when the support thread reply arrives.
	 */
	private SQLiteDatabase mMessageDb;

	// 処理Step数
	private final String STEP1 = "step1";
	/**
	 * Number of step-1 replies that must succeed before nextStep runs.
	 */
	private final int STEP1_PARA_NUM = 3;
	private int mEndCount = 0;
	/**
	 * Current stage, from 1 to 4; countUP can only report completion while it is 1.
	 */
	private int mStep;

	public interface InitProcessListener {
		public void onFnishInitProcess(int err, String msg);
	}

	public InitProcessFragment() {
	}

	/**
	 * Same rule as the default path: the target must be null or a Fragment, or a RuntimeException
	 * is thrown.
	 */
	public InitProcessFragment(InitProcessListener targetFragment) {
		if (targetFragment == null) {
		} else if (targetFragment instanceof Fragment) {
		} else {
			throw new RuntimeException("targetFragment is not Fragment");
		}
		setTargetFragment((Fragment) targetFragment, 0);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The target must implement InitProcessListener; otherwise a ClassCastException naming
			// the target is thrown.
			mListener = (InitProcessListener) getTargetFragment();
		} catch (ClassCastException e) {
			// targetFragmentが、引数TargetFragmentの型のインターフェイスを定義しない場合
			throw new ClassCastException(getTargetFragment().toString()
					+ " must implement InitProcessListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// All of this runs on every onStart, so each start adds new helper fragments and sends the
		// three requests again.
		mThis = this;
		mActivity = getActivity();

		// インスタンス作成
		mLoadAddressBookFragment = new LoadAddressBookFragment();
		mMatchingFragment = new MatchingFragment(this);
		mReceiveMsgFragment = new ReceiveMsgFragment(
				(ReceiveMsgFragment.ReceiveMsgListener) mThis);

		// 登録
		FragmentManager manager = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(mLoadAddressBookFragment, "LoadAddressBookFragment");
		ft.add(mMatchingFragment, "MatchingFragment");
		ft.add(mReceiveMsgFragment, "ReceiveMsgFragment");
		ft.commit();

		// load preference
		mPref = new WaZappPreference(getActivity());
		mPref.allLoadMydata();

		// 処理開始
		mStep = 1;
		// Reset so that three fresh successes are needed for this run.
		mEndCount = 0;

		// メッセージテーブルの取得(NewThreadApi後に使用する)
		mMessageHelper = MessageDBOpenHelper.getInstance(getActivity());
		mMessageDb = mMessageHelper.getReadableDatabase();

		// NewThread
		String user_ids = "90000001" + "," + mPref.user_id;
		NewThreadApi webapi = new NewThreadApi(mThis);
		webapi.NewThreadTag(mPref.user_code, mPref.user_token, user_ids, STEP1);

		// get matchlist
		GetMatchListApi match_list_webapi = new GetMatchListApi(mThis);
		match_list_webapi.GetMatchList(mPref.user_code, mPref.user_token);

		// get blocklist
		GetBlockListApi block_webapi = new GetBlockListApi(mThis);
		block_webapi.GetBlockList(mPref.user_code, mPref.user_token);
	}

	/**
	 * The untagged reply is ignored; only the tagged overload advances the sequence.
	 */
	@Override
	public void onReturnNewThread(int error, int response_code,
			String create_at, String thread_id) {
	}

	@Override
	public void onReturnNewThread(int error, int response_code,
			String create_at, String thread_id, String tag) {

		if (error != 0) {
			mListener.onFnishInitProcess(error, "Thread Init");
		} else if (response_code != 0 && response_code != 303) {
			mListener.onFnishInitProcess(response_code, "Thread Init");
		} else {
			boolean end = false;

			ThreadDBOpenHelper ThrdHelper = new ThreadDBOpenHelper(
					getActivity());
			SQLiteDatabase ThrdDB = ThrdHelper.getReadableDatabase();

			if (tag.equals(STEP1)) {

				// サポートスレッドID保存
				mPref.beginEdit();
				mPref.setOfficialUserSupportThreadId(thread_id);
				mPref.editCommit();

				// サポートスレッドをDBに登録する
				String thread_name = getActivity().getResources().getString(
						R.string.user_support_name);
				String swazapp = "90000001";
				String rcpts = "90000001" + "," + mPref.user_id;
				// Each field holds three comma-separated slots and only the first carries the
				// text: a 12-character body gives sizes "12,,", with empty path slots.
				String body_type = "1,0,0";
				String paths = ",,";
				String body = mActivity.getResources().getString(
						R.string.user_support_first_msg);
				String sizes = body.length() + ",,";
				String createdat = Utils.getCurrentTimestamp();
				ThrdHelper.insertThreadData(ThrdDB, thread_id, swazapp,
						body_type, sizes, paths, body, thread_name, rcpts,
						null, "2", "0", createdat);

				// メッセージ登録
				mMessageHelper.insertMessageData(mMessageDb, thread_id, "-1",
						swazapp, body_type, sizes, paths, body, rcpts, null,
						"0", "1970-01-01 00:00:00");
			}

			ThrdDB.close();

			// Only successful replies are counted; after an error the listener has been told and
			// the counter never reaches three, so nextStep is not called.
			end = countUP();
			if (end) {
				nextStep();
			}
		}
	}

	@Override
	public void onReturnGetMatchList(int error, int response_code,
			String user_ids) {
		if (error != 0) {
			mListener.onFnishInitProcess(error, "MatchList Init");
		} else if (response_code == 302) {
			boolean end = countUP();
			if (end) {
				nextStep();
			}
		} else if (response_code == 0) {
			// Each ID except the user's own goes through newUser, which waits for its own profile
			// request, so this callback blocks until all of them finish; for "5,7,9" with own ID
			// 7, users 5 and 9 are fetched.
			String[] user_id_list = user_ids.split(",");
			for (int i = 0; i < user_id_list.length; i++) {
				if (user_id_list[i].equals(mPref.user_id)) {
					// ユーザ自身のユーザID
				} else {
					// 知らないユーザ登録
					newUser(user_id_list[i]);
				}
			}

			boolean end = countUP();
			if (end) {
				nextStep();
			}
		} else {
			mListener.onFnishInitProcess(response_code, "MatchList Init");
		}

	}

	@Override
	public void onReturnGetBlockList(int error, int response_code,
			String user_ids) {
		if (error != 0) {
			mListener.onFnishInitProcess(error, "BlockList Init");
		} else if (response_code != 0) {
			mListener.onFnishInitProcess(response_code, "BlockList Init");
		} else {
			String[] block_list = user_ids.split(",");

			FriendsDBOpenHelper FrndHelper = new FriendsDBOpenHelper(
					getActivity());
			SQLiteDatabase FrndDb = FrndHelper.getReadableDatabase();

			// The whole block list is written in one call; a false result is reported as code -1
			// and is not counted.
			boolean ret = FrndHelper.updateBlockList(FrndDb, block_list);
			FrndDb.close();

			if (!ret) {
				mListener.onFnishInitProcess(-1, "BlockList Init");
			} else {
				boolean end = countUP();
				if (end) {
					nextStep();
				}
			}
		}

	}

	/**
	 * Synchronized because the three step-1 replies may arrive on different threads; in step 1 the
	 * calls return false, false, then true on the third.
	 */
	public synchronized boolean countUP() {
		mEndCount++;
		return (mStep == 1 && mEndCount >= STEP1_PARA_NUM);
	}

	long start;

	/**
	 * Steps 2 and 3 are set back to back: the address book load is called, then phone matching is
	 * started, and mStep records the stage reached.
	 */
	private void nextStep() {
		mStep = 2;
		mLoadAddressBookFragment.LoadAddressBookFull();

		start = System.currentTimeMillis();

		mStep = 3;
		mMatchingFragment.phoneMatchingListStart();
	}

	@Override
	public void onFnishPhoneMatching() {

		long now = System.currentTimeMillis();
		start = System.currentTimeMillis();
		// The end of phone matching starts email matching, keeping the matching runs in order.
		mMatchingFragment.emailMatchingListStart();
	}

	@Override
	public void onFnishTwitterMatching() {
	}

	@Override
	public void onFnishEmailMatching() {
		long now = System.currentTimeMillis();

		// The end of email matching moves to step 4, receiving messages.
		mStep = 4;
		mReceiveMsgFragment.Receive();
	}

	@Override
	public void onFnishReceiveMsg(int err) {

		// The error code from receiving is not passed on; the listener is given 0 and null.
		mListener.onFnishInitProcess(0, null);
	}

	/**
	 * Fetches the profile synchronously and returns true only when the user was unknown and a new
	 * row was inserted. It returns false on an error, on code 303 or any other non-zero code, and
	 * when an existing row was updated instead.
	 */
	public boolean newUser(String uid) {
		boolean ret;
		GetProfileApi webapi = new GetProfileApi(this);
		GetProfileApi.GetProfileReturn ret_v = webapi
				.GetProfileSync(mPref.user_code, mPref.user_token, uid);

		if (ret_v.error != 0) {
			ret = false;
		} else if (ret_v.response_code == 303) {
			ret = false;
		} else if (ret_v.response_code != 0) {
			// error
			ret = false;
		} else {
			FriendsDBOpenHelper FrndHelper = new FriendsDBOpenHelper(mActivity);
			SQLiteDatabase FrndDb = FrndHelper.getReadableDatabase();
			String createdAt = Utils.getCurrentTimestamp();
			String updatedAt = createdAt;

			String reg = FrndHelper.isknowUser(FrndDb, uid);
			// A null result from isknowUser is treated as no row for this ID, so a new row is
			// inserted; otherwise the existing row is updated.
			if (reg == null) {
				FrndHelper.insertFriendData(FrndDb, uid, ret_v.wazapp_id,
						ret_v.wazapp_name, ret_v.country, ret_v.area,
						ret_v.birthday, ret_v.language, ret_v.gender, null,
						null, null, null, null, null, "1", null, "1",
						createdAt, updatedAt);
				ret = true;
			} else {
				FrndHelper.updateFriendData(FrndDb, uid, ret_v.wazapp_id,
						ret_v.wazapp_name, ret_v.country, ret_v.area,
						ret_v.birthday, ret_v.language, ret_v.gender, null,
						null, null, null, null, null, null, null, "1", null,
						updatedAt, updatedAt);
				ret = false;
			}

			FrndDb.close();
		}

		return ret;
	}

}
