/*
 * Headless fragment that fetches the user's block list from the web API and writes it into the
 * local friends database, then reports a single integer result to its target fragment. It loads
 * the stored credentials in onStart, and updateBlockUserStart only issues the request after that
 * has happened. The result is reported as follows: a nonzero transport error first, then a nonzero
 * server response code, -1 if the database update fails, and 0 on success.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.webapi.GetBlockListApi;

public class UpdateBlockUserFragment extends Fragment implements GetBlockListApi.GetBlockListListener {
  private Fragment mThis;
  private WaZappPreference mPref;
  /**
   * Reported to the listener when updateBlockList returns false.
   */
  private final int DB_ERROR = -1;
  private UpdateBlockUserListener mListener;
  private boolean mInit = false;

  public static interface UpdateBlockUserListener {

    public void onFnishUpdateBlockUser(int errorCode);

  }

  public UpdateBlockUserFragment() {
  }

  public UpdateBlockUserFragment(UpdateBlockUserListener targetFragment) {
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
      mListener = (UpdateBlockUserListener) getTargetFragment();
    } catch (ClassCastException e) {
      throw new ClassCastException(getTargetFragment().toString() +
          " must implement UpdateBlockUserListener");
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

  public boolean updateBlockUserStart() {
    // Returns false and sends nothing until onStart has loaded the credentials.
    if (!mInit) {
      return false;
    }

    GetBlockListApi webapi = new GetBlockListApi(mThis);
    webapi.GetBlockList(mPref.user_code, mPref.user_token);
    return true;
  }

  @Override
  public void onReturnGetBlockList(int error, int response_code, String user_ids) {
    if (error != 0) {
      mListener.onFnishUpdateBlockUser(error);
      return;
    } else if (response_code != 0) {
      mListener.onFnishUpdateBlockUser(response_code);
      return;
    }

    // The ids arrive comma-separated, so "12,34" becomes ["12","34"]; an empty string yields one
    // empty element, [""].
    String[] ids = user_ids.split(",");

    FriendsDBOpenHelper dbHelper = new FriendsDBOpenHelper(getActivity());
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    boolean ret = dbHelper.updateBlockList(db, ids);
    db.close();
    if (!ret) {
      mListener.onFnishUpdateBlockUser(DB_ERROR);
    } else {
      mListener.onFnishUpdateBlockUser(0);
    }

  }
}
