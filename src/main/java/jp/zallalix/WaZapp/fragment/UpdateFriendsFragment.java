/*
 * Headless fragment that fetches the user's match list from the web API and writes it into the
 * local friends database, then reports one integer result to its target fragment. It loads the
 * stored credentials in onStart, and updateFriendsStart sends the request only after that. A
 * nonzero transport error is reported first, then a nonzero server response code, -1 when the
 * database update fails, and 0 on success.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.webapi.GetMatchListApi;

public class UpdateFriendsFragment extends Fragment implements GetMatchListApi.GetMatchListListener {
  private Fragment mThis;
  private WaZappPreference mPref;
  /**
   * Reported to the listener when updateFriendsList returns false.
   */
  private final int DB_ERROR = -1;
  private UpdateFriendsListener mListener;
  private boolean mInit = false;

  public static interface UpdateFriendsListener {

    public void onFnishUpdateFriends(int errorCode);

  }

  public UpdateFriendsFragment() {
  }

  public UpdateFriendsFragment(UpdateFriendsListener targetFragment) {
    if (targetFragment != null && !(targetFragment instanceof Fragment)) {
      throw new RuntimeException("targetFragment is not Fragment");
    } else {
      setTargetFragment((Fragment) targetFragment, 0);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The listener is the target fragment; with no target set, mListener stays null.
      mListener = (UpdateFriendsListener) getTargetFragment();
    } catch (ClassCastException e) {
      throw new ClassCastException(getTargetFragment().toString() +
          " must implement UpdateFriendsListener");
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
    mThis = this;
    mPref = new WaZappPreference(getActivity());
    mPref.allLoadMydata();
    mInit = true;
  }

  public boolean updateFriendsStart() {
    // Returns false and sends nothing until onStart has loaded the credentials.
    if (!mInit) {
      return false;
    }

    GetMatchListApi webapi = new GetMatchListApi(mThis);
    webapi.GetMatchList(mPref.user_code, mPref.user_token);
    return true;
  }

  @Override
  public void onReturnGetMatchList(int error, int response_code, String user_ids) {
    if (error != 0) {
      mListener.onFnishUpdateFriends(error);
      return;
    } else if (response_code != 0) {
      mListener.onFnishUpdateFriends(response_code);
      return;
    }

    // The ids arrive comma-separated, so "5,6" becomes ["5","6"]; an empty string yields [""].
    String[] ids = user_ids.split(",");

    FriendsDBOpenHelper dbHelper = new FriendsDBOpenHelper(getActivity());
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    // Unlike the block-list update, this call also receives the context and the loaded
    // preferences.
    boolean ret = dbHelper.updateFriendsList(db, getActivity(), mPref, ids);
    db.close();
    if (!ret) {
      mListener.onFnishUpdateFriends(DB_ERROR);
    } else {
      mListener.onFnishUpdateFriends(0);
    }
  }
}
