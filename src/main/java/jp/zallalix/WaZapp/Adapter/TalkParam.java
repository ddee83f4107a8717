package jp.zallalix.WaZapp.Adapter;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * One message row of TalkAdapter, filled from the message table (MessageDBOpenHelper) or built by
 * TalkFragment for a new or received message. The listeners are the TalkFragment handlers that
 * the adapter puts on the row's views.
 */
public class TalkParam {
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
	 * true: a picture is shown as its thumbnail, with the zoom button; false: as its "_clip"
	 * preview. Rows read from the database get no setter call, so it starts true as for every
	 * row TalkFragment builds.
	 */
	private boolean mImageOpen = true;
	/** true while this voice message is being played */
	private boolean mIsVoicePlay;
	/** true: the adapter sends this message to the server when it next draws the row */
	private boolean mDoSend;
	private boolean mIsSendError;

	private View.OnClickListener mOnImageListener;
	private View.OnClickListener mOnVoiceListener;
	private View.OnClickListener mOnZoomListener;
	private View.OnClickListener mOnIconClickListener;
	private View.OnClickListener mOnSendErrorClickListener;
	private View.OnLongClickListener mOnListLongClickListener;
	private View.OnLongClickListener mOnTextLongClickListener;
	/** receives SendMsgApi's result; must implement SendMsgApi.SendMsgListener */
	private Fragment mOnSendMsg;

	public TalkParam() {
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

	public String getMessageId() {
		return mMessageId;
	}

	public void setMessageId(String messageId) {
		mMessageId = messageId;
	}

	public String getSender() {
		return mSender;
	}

	public void setSender(String sender) {
		mSender = sender;
	}

	public String getBodyType() {
		return mBodyType;
	}

	public void setBodyType(String bodyType) {
		mBodyType = bodyType;
	}

	public String getLengths() {
		return mLengths;
	}

	public void setLengths(String lengths) {
		mLengths = lengths;
	}

	public String getPaths() {
		return mPaths;
	}

	public void setPaths(String paths) {
		mPaths = paths;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public String getReceiversId() {
		return mReceiversId;
	}

	public void setReceiversId(String receiversId) {
		mReceiversId = receiversId;
	}

	public String getReadAt() {
		return mReadAt;
	}

	public void setReadAt(String readAt) {
		mReadAt = readAt;
	}

	public String getIsMigration() {
		return mIsMigration;
	}

	public void setIsMigration(String isMigration) {
		mIsMigration = isMigration;
	}

	public String getSendAt() {
		return mSendAt;
	}

	public void setSendAt(String sendAt) {
		mSendAt = sendAt;
	}

	public String getCreatedAt() {
		return mCreatedAt;
	}

	public void setCreatedAt(String createdAt) {
		mCreatedAt = createdAt;
	}

	public String getUpdatedAt() {
		return mUpdatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		mUpdatedAt = updatedAt;
	}

	public boolean getImageOpen() {
		return mImageOpen;
	}

	public void setImageOpen(boolean imageOpen) {
		mImageOpen = imageOpen;
	}

	public boolean getIsVoicePlay() {
		return mIsVoicePlay;
	}

	public void setIsVoicePlay(boolean isVoicePlay) {
		mIsVoicePlay = isVoicePlay;
	}

	public boolean getDoSend() {
		return mDoSend;
	}

	public void setDoSend(boolean doSend) {
		mDoSend = doSend;
	}

	public boolean getIsSendError() {
		return mIsSendError;
	}

	public void setIsSendError(boolean isSendError) {
		mIsSendError = isSendError;
	}

	/**
	 * No caller sets this listener, so it stays null and a tap on a picture does nothing.
	 */
	public View.OnClickListener getOnImageListener() {
		return mOnImageListener;
	}

	public View.OnClickListener getOnVoiceListener() {
		return mOnVoiceListener;
	}

	public void setOnVoiceListener(View.OnClickListener listener) {
		mOnVoiceListener = listener;
	}

	public View.OnClickListener getOnZoomListener() {
		return mOnZoomListener;
	}

	public void setOnZoomListener(View.OnClickListener listener) {
		mOnZoomListener = listener;
	}

	public View.OnClickListener getOnIconClickListener() {
		return mOnIconClickListener;
	}

	public void setOnIconClickListener(View.OnClickListener listener) {
		mOnIconClickListener = listener;
	}

	public View.OnClickListener getOnSendErrorClickListener() {
		return mOnSendErrorClickListener;
	}

	public void setOnSendErrorClickListener(View.OnClickListener listener) {
		mOnSendErrorClickListener = listener;
	}

	public View.OnLongClickListener getOnListLongClickListener() {
		return mOnListLongClickListener;
	}

	public void setOnListLongClickListener(View.OnLongClickListener listener) {
		mOnListLongClickListener = listener;
	}

	public View.OnLongClickListener getOnTextLongClickListener() {
		return mOnTextLongClickListener;
	}

	public void setOnTextLongClickListener(View.OnLongClickListener listener) {
		mOnTextLongClickListener = listener;
	}

	public Fragment getOnSendMsg() {
		return mOnSendMsg;
	}

	public void setOnSendMsg(Fragment listener) {
		mOnSendMsg = listener;
	}
}
