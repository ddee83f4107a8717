/*
 * Carries one received message across a broadcast as fourteen strings. The sender builds it with
 * the public constructor, Android rebuilds it on the receiving side through CREATOR and the
 * private Parcel constructor, and readers only get values through the getters, since no field
 * changes after construction.
 */
package jp.zallalix.WaZapp.Adapter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A received message as carried by the "jp.zallalix.WaZapp.MSG_RECV" broadcast (extra
 * "talkParamList"). TalkFragment copies each field into a TalkParam.
 */
public class TalkParamParcelable implements Parcelable {
	/**
	 * These fields match TalkParam's string fields one for one. Any of them may be null:
	 * Parcel.writeString and readString carry null through the round trip.
	 */
	private String mId;
	private String mThreadId;
	private String mMessageId;
	private String mSender;
	private String mBodyType;
	private String mLengths;
	private String mPaths;
	private String mText;
	private String mReceiversId;
	private String mReadAt;
	private String mIsMigration;
	private String mSendAt;
	private String mCreatedAt;
	private String mUpdatedAt;

	/**
	 * The arguments come in the same order as the fields. A new field has to be added here, in
	 * writeToParcel and in the Parcel constructor.
	 */
	public TalkParamParcelable(String id, String threadId, String messageId, String sender,
			String bodyType, String lengths, String paths, String text, String receiversId,
			String readAt, String isMigration, String sendAt, String createdAt, String updatedAt) {
		mId = id;
		mThreadId = threadId;
		mMessageId = messageId;
		mSender = sender;
		mBodyType = bodyType;
		mLengths = lengths;
		mPaths = paths;
		mText = text;
		mReceiversId = receiversId;
		mReadAt = readAt;
		mIsMigration = isMigration;
		mSendAt = sendAt;
		mCreatedAt = createdAt;
		mUpdatedAt = updatedAt;
	}

	/**
	 * Only CREATOR calls this. The reads must follow writeToParcel's order exactly, or values
	 * shift into the wrong fields; swapping the first two reads, for example, would store the
	 * thread id as the row id.
	 */
	private TalkParamParcelable(Parcel in) {
		mId = in.readString();
		mThreadId = in.readString();
		mMessageId = in.readString();
		mSender = in.readString();
		mBodyType = in.readString();
		mLengths = in.readString();
		mPaths = in.readString();
		mText = in.readString();
		mReceiversId = in.readString();
		mReadAt = in.readString();
		mIsMigration = in.readString();
		mSendAt = in.readString();
		mCreatedAt = in.readString();
		mUpdatedAt = in.readString();
	}

	public String getId() {
		return mId;
	}

	public String getThreadId() {
		return mThreadId;
	}

	public String getMessageId() {
		return mMessageId;
	}

	public String getSender() {
		return mSender;
	}

	public String getBodyType() {
		return mBodyType;
	}

	public String getLengths() {
		return mLengths;
	}

	public String getPaths() {
		return mPaths;
	}

	public String getText() {
		return mText;
	}

	public String getReceiversId() {
		return mReceiversId;
	}

	public String getReadAt() {
		return mReadAt;
	}

	public String getIsMigration() {
		return mIsMigration;
	}

	public String getSendAt() {
		return mSendAt;
	}

	public String getCreatedAt() {
		return mCreatedAt;
	}

	public String getUpdatedAt() {
		return mUpdatedAt;
	}

	@Override
	public int describeContents() {
		// Returns 0 because the object holds only strings and no file descriptors.
		return 0;
	}

	/**
	 * Writes the fields in constructor order; the Parcel constructor reads them back in the same
	 * order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mThreadId);
		dest.writeString(mMessageId);
		dest.writeString(mSender);
		dest.writeString(mBodyType);
		dest.writeString(mLengths);
		dest.writeString(mPaths);
		dest.writeString(mText);
		dest.writeString(mReceiversId);
		dest.writeString(mReadAt);
		dest.writeString(mIsMigration);
		dest.writeString(mSendAt);
		dest.writeString(mCreatedAt);
		dest.writeString(mUpdatedAt);
	}

	/**
	 * Android finds the unmarshalling factory through this public static field, which must be
	 * named CREATOR.
	 */
	public static final Parcelable.Creator<TalkParamParcelable> CREATOR =
			new Parcelable.Creator<TalkParamParcelable>() {
		@Override
		public TalkParamParcelable createFromParcel(Parcel in) {
			return new TalkParamParcelable(in);
		}

		@Override
		public TalkParamParcelable[] newArray(int size) {
			// Returns an array of the given size whose slots are all null.
			return new TalkParamParcelable[size];
		}
	};
}
