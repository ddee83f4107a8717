package jp.zallalix.WaZapp.Adapter;

/**
 * One address-book contact of the SMS invitation list (InviteSMSFragment.loadSMSList).
 */
public class InviteSMSParam {
	/** The contact's _ID in the address book. */
	private String mLocalAddressId;
	private String mName;
	/** The contact's PHOTO_ID as a decimal string; null when the contact has no photo. */
	private String mImage;
	/** Every phone number of the contact, in address-book order. */
	private String[] mPhoneNumber;
	/** When an invitation was last sent (Utils.TIME_FORMAT); null or empty when never. */
	private String mInvitedAt;

	public InviteSMSParam() {
	}

	public String getLocalAddressId() {
		return mLocalAddressId;
	}

	public void setLocalAddressId(String localAddressId) {
		mLocalAddressId = localAddressId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getImage() {
		return mImage;
	}

	public void setImage(String image) {
		mImage = image;
	}

	public String[] getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String[] phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public String getInvitedAt() {
		return mInvitedAt;
	}

	public void setInvitedAt(String invitedAt) {
		mInvitedAt = invitedAt;
	}
}
