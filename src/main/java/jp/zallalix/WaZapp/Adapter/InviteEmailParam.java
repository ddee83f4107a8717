package jp.zallalix.WaZapp.Adapter;

/**
 * One address-book contact of the e-mail invitation list (InviteEmailFragment.loadSMSList).
 */
public class InviteEmailParam {
	/** The contact's CONTACT_ID in the address book. */
	private String mLocalAddressId;
	private String mName;
	/** The contact's PHOTO_ID as a decimal string; null when the contact has no photo. */
	private String mImage;
	/** Every e-mail address of the contact, in address-book order. */
	private String[] mEmail;
	/** When an invitation was last sent (Utils.TIME_FORMAT); null or empty when never. */
	private String mInvitedAt;
	/** Chosen for the next invitation mail. */
	private boolean mChecked;
	/** Index into the e-mail addresses of the address the invitation goes to. */
	private int mSelectAddress;

	public InviteEmailParam() {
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

	public String[] getEmail() {
		return mEmail;
	}

	public void setEmail(String[] email) {
		mEmail = email;
	}

	public String getInvitedAt() {
		return mInvitedAt;
	}

	public void setInvitedAt(String invitedAt) {
		mInvitedAt = invitedAt;
	}

	public boolean getChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
	}

	public int getSelectAddress() {
		return mSelectAddress;
	}

	public void setSelectAddress(int selectAddress) {
		mSelectAddress = selectAddress;
	}
}
