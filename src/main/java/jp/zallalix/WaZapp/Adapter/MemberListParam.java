package jp.zallalix.WaZapp.Adapter;

import android.view.View;

/**
 * One cell of the member grid of TalkSettingFragment. User id "-1" marks the tile that adds
 * members; it has no name or image.
 */
public class MemberListParam {
	private String mUserId;
	private String mName;
	/** file name of the member's stored icon, "<user id>_wazapp_icon" */
	private String mImage;
	/** put on the cell's icon, whose view id is the member's user id */
	private View.OnClickListener mIconClickListener;

	public MemberListParam() {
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

	public View.OnClickListener getIconClickListener() {
		return mIconClickListener;
	}

	public void setIconClickListener(View.OnClickListener listener) {
		mIconClickListener = listener;
	}
}
