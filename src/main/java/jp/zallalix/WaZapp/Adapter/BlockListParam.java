package jp.zallalix.WaZapp.Adapter;

/**
 * One blocked friend row of BlockListAdapter, filled by FriendsDBOpenHelper.getBlockFriendData.
 */
public class BlockListParam {
	private String mUserId;
	private String mName;
	/** profile_path of the friends table; null when none is stored. */
	private String mImage;
	/** Checked for unblocking. */
	private boolean mChecked;

	public BlockListParam() {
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

	public boolean getChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
	}
}
