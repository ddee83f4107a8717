package jp.zallalix.WaZapp.Adapter;

/**
 * One mutual follow on Twitter that can be invited by direct message (TwitterUtils.getMutualFollow).
 */
public class InviteTwitterParam {
	/** The numeric Twitter user id, as a decimal string. */
	private String mTwitterId;
	/** The screen name, without "@". */
	private String mScreenName;
	/** When an invitation was last sent (Utils.TIME_FORMAT); null or empty when never. */
	private String mInvitedAt;

	public InviteTwitterParam() {
	}

	public String getTwitterId() {
		return mTwitterId;
	}

	public void setTwitterId(String twitterId) {
		mTwitterId = twitterId;
	}

	public String getScreenName() {
		return mScreenName;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public String getInvitedAt() {
		return mInvitedAt;
	}

	public void setInvitedAt(String invitedAt) {
		mInvitedAt = invitedAt;
	}
}
