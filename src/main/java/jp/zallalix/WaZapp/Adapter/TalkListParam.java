package jp.zallalix.WaZapp.Adapter;

/**
 * One conversation of the talk list (RecentsFragment, TalkListAdapter), filled from the thread
 * table by ThreadDBOpenHelper.
 */
public class TalkListParam {
	/** row id in the thread table (ThreadDBOpenHelper.delThreadData deletes by it) */
	private String mId;
	private String mThreadId;
	/**
	 * user id of the other member (in a group: the last sender); null while the thread has no
	 * message
	 */
	private String mUserId;
	/** last message text; null unless the last message is text */
	private String mMsg;
	/**
	 * preview text of a last photo message from the thread table, e.g. "You sent a photo"
	 * (ReceiveMsgFragment's own rows hold the photo's path instead); null otherwise
	 */
	private String mImage;
	/** preview text of a last voice message, e.g. "Voice message(5Sec)"; null otherwise */
	private String mVoice;
	/** names of the other members, comma-separated */
	private String mMemberName;
	/** number of unread messages as a decimal string */
	private String mNew;
	/** number of members including this user, as a decimal string */
	private String mReceiveCount;
	/** "1" for a thread taken over from the old database */
	private String mIsMigration;
	/** send time of the last message, "yyyy-MM-dd HH:mm:ss" */
	private String mDate;
	/** user ids of all members, comma-separated */
	private String mRcpts;

	public TalkListParam() {
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getThreadId() {
		return mThreadId;
	}

	public void setThreadId(String threadId) {
		mThreadId = threadId;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getMsg() {
		return mMsg;
	}

	public void setMsg(String msg) {
		mMsg = msg;
	}

	public String getImage() {
		return mImage;
	}

	public void setImage(String image) {
		mImage = image;
	}

	public String getVoice() {
		return mVoice;
	}

	public void setVoice(String voice) {
		mVoice = voice;
	}

	public String getMemberName() {
		return mMemberName;
	}

	public void setMemberName(String memberName) {
		mMemberName = memberName;
	}

	public String getNew() {
		return mNew;
	}

	public void setNew(String newCount) {
		mNew = newCount;
	}

	public String getReceiveCount() {
		return mReceiveCount;
	}

	public void setReceiveCount(String receiveCount) {
		mReceiveCount = receiveCount;
	}

	public String getIsMigration() {
		return mIsMigration;
	}

	public void setIsMigration(String isMigration) {
		mIsMigration = isMigration;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}

	public String getRcpts() {
		return mRcpts;
	}

	public void setRcpts(String rcpts) {
		mRcpts = rcpts;
	}
}
