/*
 * Refreshes the stored profile of each user ID returned by getAllFriendData, sending one
 * GetProfileApi request per ID, and tells the target fragment once every request has answered.
 * onStart must run before GetFriendsProfile, which returns false until then. Each reply, success
 * or error, is counted, and the reply that brings the count up to the number of IDs fires
 * onFnishGetFriendsProfile.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;

import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.webapi.GetProfileApi;

public class GetFriendsProfileFragment extends Fragment implements
		GetProfileApi.GetProfileListener {
	private WaZappPreference mPref;
	private Activity mActivity;
	private GetFriendsProfileListener mListener;
	private boolean mInit = false;
	private int mGetProfileTaskNum = 0;
	private int mEndCount = 0;

	private final static int SLEEP_MSEC = 100;

	public interface GetFriendsProfileListener {
		public void onFnishGetFriendsProfile();
	}

	public GetFriendsProfileFragment() {
	}

	/**
	 * The target must be null or a Fragment; anything else throws before setTargetFragment is
	 * reached.
	 */
	public GetFriendsProfileFragment(GetFriendsProfileListener targetFragment) {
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
	}

	@Override
	public void onStart() {
		super.onStart();

		mPref = new WaZappPreference(getActivity());
		mPref.allLoadMydata();

		mActivity = getActivity();
		mInit = true;
	}

	public boolean GetFriendsProfile() {
		boolean ret = false;

		if (!mInit) {
			return ret;
		}

		try {
			// The listener is read from the target fragment on each call, not at attach time.
			mListener = (GetFriendsProfileListener) getTargetFragment();
		} catch (ClassCastException e) {
			// targetFragmentが、引数TargetFragmentの型のインターフェイスを定義しない場合
			throw new ClassCastException(getTargetFragment().toString()
					+ " must implement ReceiveMsgListener");
		}

		FriendsDBOpenHelper FrndHelper = new FriendsDBOpenHelper(getActivity());
		SQLiteDatabase FrndDb = FrndHelper.getReadableDatabase();
		String[] users = FrndHelper.getAllFriendData(FrndDb);
		FrndDb.close();

		// With no friends stored, the listener is called at once and the method still returns
		// true.
		if (users != null && users.length != 0) {
			ret = true;
			// The counters are reset before any request goes out, so only replies to this batch
			// count toward the total.
			mGetProfileTaskNum = users.length;
			mEndCount = 0;
			
			for (int i = 0; i < users.length; i++) {
				GetProfileApi webapi = new GetProfileApi(this);
				webapi.GetProfile(mPref.user_code, mPref.user_token, users[i]);
				try {
					// Waits 100 ms between requests on the calling thread, so 20 friends block it
					// for about 2 s.
					Thread.sleep(SLEEP_MSEC);
				} catch (Exception e) {
				}
			}
		} else {
			mListener.onFnishGetFriendsProfile();
			ret = true;
		}

		return ret;
	}

	@Override
	public void onReturnGetProfile(int error, int response_code,
			String user_id, String wazapp_id, String wazapp_name,
			String country, String area, String birthday, String language,
			String gender) {

		// Replies with code 303 or any other non-zero code skip the database update but are still
		// counted, so the listener fires even when some requests fail.
		if (response_code == 303) {
			count();
		} else if (response_code != 0) {
			// error
			count();
		} else {

			FriendsDBOpenHelper FrndHelper = new FriendsDBOpenHelper(mActivity);
			SQLiteDatabase FrndDb = FrndHelper.getReadableDatabase();
			FrndHelper.updateFriendData(FrndDb, user_id, wazapp_id, wazapp_name,
					country, area, birthday, language, gender, null, null, null,
					null, null, null, null, null, null, null, null, null);
			FrndDb.close();
			count();
		}
		
		return;
	}
	
	void count(){
		boolean end = countUP();
		if(end){
			mListener.onFnishGetFriendsProfile();
		}
	}

	/**
	 * Synchronized so that replies arriving on different threads don't lose increments; with 3
	 * friends, the third reply returns true.
	 */
	public synchronized boolean countUP() {
		mEndCount++;
		return (mEndCount >= mGetProfileTaskNum);
	}
}
