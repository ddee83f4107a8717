package jp.zallalix.WaZapp.Adapter;

import android.view.View;

/**
 * One friend row of FriendListAdapter, filled by FriendsDBOpenHelper.getFriendData.
 */
public class FriendListParam {
	private String mUserId;
	private String mName;
	/** profile_path of the friends table; null when none is stored. */
	private String mImage;
	/** 1 = a new friend (shows the NEW mark), 0 = not new. */
	private int mNew;
	/** Selected for a new chat. */
	private boolean mChecked;
	/** Click listener of the row's icon; the icon view's tag holds the user id. */
	private View.OnClickListener mOnImageListener;

	public FriendListParam() {
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setImage(String image) {
		mImage = image;
	}

	public int getNew() {
		return mNew;
	}

	public void setNew(int isNew) {
		mNew = isNew;
	}

	public boolean getChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
	}

	public View.OnClickListener getOnImageListener() {
		return mOnImageListener;
	}

	public void setOnImageListener(View.OnClickListener listener) {
		mOnImageListener = listener;
	}
}
