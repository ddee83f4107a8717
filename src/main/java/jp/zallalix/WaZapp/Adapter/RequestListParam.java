package jp.zallalix.WaZapp.Adapter;

/**
 * One row of RequestListAdapter: a section header (isSection, sectionName) or a user. The user
 * fields are those of DB/RequestDBOpenHelper.RequestData (url = its profile_path).
 */
public class RequestListParam {
	/** A request this user sent (request_kind 1 in the request table). */
	public static final int KIND_REQUEST = 1;
	/** A request this user received (request_kind 2 in the request table). */
	public static final int KIND_REQUESTED = 2;

	private boolean mIsSection;
	private String mSectionName;

	private int mRequestKind;
	private String mUserId;
	private String mWazappId;
	private String mWazappName;
	private String mCountry;
	private String mAge;
	private String mGender;
	/** Profile photo URL. */
	private String mUrl;
	/** "0" = not read yet, "1" = read; null for search results. */
	private String mReadAt;

	public RequestListParam() {
	}

	public boolean isSection() {
		return mIsSection;
	}

	public void setIsSection(boolean isSection) {
		mIsSection = isSection;
	}

	public String getSectionName() {
		return mSectionName;
	}

	public void setSectionName(String sectionName) {
		mSectionName = sectionName;
	}

	public void setRequestKind(int requestKind) {
		mRequestKind = requestKind;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getWazappId() {
		return mWazappId;
	}

	public void setWazappId(String wazappId) {
		mWazappId = wazappId;
	}

	public String getWazappName() {
		return mWazappName;
	}

	public void setWazappName(String wazappName) {
		mWazappName = wazappName;
	}

	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String country) {
		mCountry = country;
	}

	public String getAge() {
		return mAge;
	}

	public void setAge(String age) {
		mAge = age;
	}

	public String getGender() {
		return mGender;
	}

	public void setGender(String gender) {
		mGender = gender;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getReadAt() {
		return mReadAt;
	}

	public void setReadAt(String readAt) {
		mReadAt = readAt;
	}
}
