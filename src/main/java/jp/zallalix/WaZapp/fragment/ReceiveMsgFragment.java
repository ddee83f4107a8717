/*
 * Pulls new chat messages from the server, stores them in the local message database, and
 * refreshes the per-thread summary rows and display names. Receive is the single entry point and
 * needs onStart to have run first, because onStart loads the user credentials and last receive
 * date into mPref and sets mInit. Receive fetches the ID list since the last receive date and
 * drops IDs already stored. It then fetches the bodies, downloads photo and voice files through
 * getMsgData, and inserts each message. It keeps the newest message per thread, inserts or updates
 * thread rows with names from the friends table or newUser, saves the server time, calls the
 * listener and broadcasts the new messages.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.zallalix.WaZapp.Adapter.TalkListParam;
import jp.zallalix.WaZapp.Adapter.TalkParamParcelable;
import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper;
import jp.zallalix.WaZapp.DB.MessageDBOpenHelper;
import jp.zallalix.WaZapp.DB.ThreadDBOpenHelper;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.webapi.FileDownload;
import jp.zallalix.WaZapp.webapi.GetProfileApi;
import jp.zallalix.WaZapp.webapi.GetProfileApi.GetProfileReturn;
import jp.zallalix.WaZapp.webapi.ReceiveMsgApi;
import jp.zallalix.WaZapp.webapi.ReceiveMsgApi.ReceiveMsgReturn;
import jp.zallalix.WaZapp.webapi.ReceiveMsgApi.ReceiveMsgSyncReturn;
import jp.zallalix.WaZapp.webapi.ReceiveMsgIdListApi;
import jp.zallalix.WaZapp.webapi.ReceiveMsgIdListApi.ReceiveMsgIdListReturn;

/**
 * メッセージ受信を実行するFragmentクラス
 */
public class ReceiveMsgFragment extends Fragment {

	/**
	 * フィニッシュリスナインターフェイス
	 * 
	 */
	public interface ReceiveMsgListener {
		public void onFnishReceiveMsg(int error);
	}

	public ReceiveMsgFragment() {
	}

	/**
	 * The listener must itself be a Fragment, because it is stored as the target fragment and
	 * Receive casts it back to ReceiveMsgListener. A null listener passes the check and clears the
	 * target.
	 */
	public ReceiveMsgFragment(ReceiveMsgListener targetFragment) {
		if (targetFragment != null) {
			if (!(targetFragment instanceof Fragment)) {
				throw new RuntimeException("targetFragment is not Fragment");
			}
		}
		setTargetFragment((Fragment) targetFragment, 0);
	}

	private FragmentActivity mActivity;
    private Fragment mThis;
	private ReceiveMsgListener mListener; // リスナインスタンス
	private WaZappPreference mPref; // ランタイムデータ
	private boolean mInit = false; // 初期化完了フラグ
	/**
	 * Set to true on entry to Receive and reset to false before each of its returns.
	 */
	private boolean isReceive = false; // 受信処理実行中のみtrue
	/**
	 * Server-supplied time from the ID list call. It becomes the next last receive date only on
	 * the success paths, so a failed run retries the same window next time.
	 */
	private String mNow; // メッセージ受信時のサーバ端末日時

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
        mThis = this;
		mActivity = getActivity();

		// 各種パラメータのロード
		mPref = new WaZappPreference(mActivity);
		mPref.allLoadMydata();
		mPref.loadLastReceiveDate();

		mInit = true;
	}

	/**
	 * 受信処理中かどうかを返す
	 * 
	 * @return true:受信中, false:受信中ではない
	 */
	public boolean isReceive() {
		return (isReceive);
	}

	/**
	 * 受信処理実行
	 */
	public void Receive() {

		// If onStart has not run yet, the method returns without calling the listener at all.
		isReceive = true;

		// 初期化が終わっていない場合は後続処理を実行しない
		if (mInit == false) {
			isReceive = false;
			return;
		}

		// 呼び出し元Fragmentのインターフェイスを参照
		try {
			// The listener is read again from the target fragment on every call instead of being
			// cached at construction.
			mListener = (ReceiveMsgListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(getTargetFragment().toString()
					+ " must implement ReceiveMsgListener");
		}

		// メッセージID取得処理実行
		ReceiveMsgIdListApi webapi = new ReceiveMsgIdListApi(this);
		// Asks only for IDs received after the stored last receive date. That date is loaded in
		// onStart.
		ReceiveMsgIdListReturn apiMsgIdList = webapi.ReceiveMsgIdListSync(
				mPref.user_code, mPref.user_token, mPref.last_receive_date,
				null);

		// 通信エラーの場合はコールバックを呼び出し、終了。
		if (apiMsgIdList.error != 0) {
			// Network failures report the error code, and server failures below report the
			// response code. Neither path advances the last receive date.
			mListener.onFnishReceiveMsg(apiMsgIdList.error);
			isReceive = false;
			return;
		}

		// サーバエラーの場合はコールバックを呼び出し、終了。
		if (apiMsgIdList.response_code != 0) {
			mListener.onFnishReceiveMsg(apiMsgIdList.response_code);
			isReceive = false;
			return;
		}

		// 受信日時を保持
		mNow = apiMsgIdList.last_received_date;

		// 受信メッセージIDを分解
		String[] ids = apiMsgIdList.message_ids.split(",");

		// 未受信のメッセージがない場合は後続処理を実行しない
		if (apiMsgIdList.message_ids.equals("") || ids == null
				|| ids.length == 0) {
			saveLastReceiveDate();
			mListener.onFnishReceiveMsg(0);
			isReceive = false;
			return;
		}

		// すでにDBに登録されているIDを除外する
		ArrayList<String> msgIdList = new ArrayList<String>();
		// First filter pass: only IDs not yet in the message table are requested in full. If all
		// are known, the date is saved and the listener gets 0.
		MessageDBOpenHelper helper = new MessageDBOpenHelper(mActivity);
		SQLiteDatabase db = helper.getReadableDatabase();
		for (int i = 0; i < ids.length; i++) {
			if (helper.isAlreadyMsg(db, ids[i]) == false) {
				msgIdList.add(ids[i]);
			}
		}
		db.close();

		// すでにDBに登録されているIDを除外した結果、未受信のメッセージがない場合は後続処理を実行しない
		if (msgIdList.size() == 0) {
			mPref.beginEdit();
			mPref.setLastReceiveDate(mNow);
			mPref.editCommit();
			mListener.onFnishReceiveMsg(0);
			isReceive = false;
			return;
		}

		// メッセージ取得処理実行
		ReceiveMsgApi receiveWebapi = new ReceiveMsgApi(this);
		ReceiveMsgSyncReturn apiMsgList = receiveWebapi.ReceiveMsgSync(
				mPref.user_code, mPref.user_token, msgIdList);

		// 通信エラーの場合はコールバックを呼び出し、終了。
		if (apiMsgList.error != 0) {
			mListener.onFnishReceiveMsg(apiMsgList.error);
			isReceive = false;
			return;
		}

		// サーバエラーの場合はコールバックを呼び出し、終了。
		if (apiMsgList.response_code != 0) {
			mListener.onFnishReceiveMsg(apiMsgList.response_code);
			isReceive = false;
			return;
		}

		// スレッドID毎に送信日時が最も新しいメッセージを待避するためのHashMap
		HashMap<String, ReceiveMsgReturn> thread_ids = new HashMap<String, ReceiveMsgReturn>();

		// データベースヘルパーオブジェクト生成（メッセージデータ）
		MessageDBOpenHelper messageHelper = new MessageDBOpenHelper(mActivity);
		// データベースオブジェクト読み取りモードで取得
		SQLiteDatabase messageDb = messageHelper.getReadableDatabase();

		// データベースヘルパーオブジェクト生成（友達データ）
		FriendsDBOpenHelper friendHelper = new FriendsDBOpenHelper(mActivity);
		// データベースオブジェクト読み取りモードで取得
		SQLiteDatabase friendDb = friendHelper.getReadableDatabase();

		// データベースヘルパーオブジェクト生成（スレッドデータ）
		ThreadDBOpenHelper threadHelper = new ThreadDBOpenHelper(mActivity);
		// データベースオブジェクト読み取りモードで取得
		SQLiteDatabase threadDb = threadHelper.getReadableDatabase();

		// 上記で取得したメッセージ内容のパラメータリスト
		ArrayList<TalkParamParcelable> talkParamList = new ArrayList<TalkParamParcelable>();

		// 取得したメッセージ数分繰り返す
		for (int i = 0; i < apiMsgList.messages.size(); i++) {

			// Turns the server body_type into three 0/1 flags, one each for text, photo and voice.
			// For example, "hi,,x" gives "1,0,1". Because split drops trailing empty fields,
			// "hi,," gives ["hi"] and becomes "1,0,0".
			String[] bodys = apiMsgList.messages.get(i).body_type.split(",");

			String text = "0";
			String photo = "0";
			String voice = "0";

			if (bodys.length >= 1) {
				if (bodys[0].equals("") == false) {
					text = "1";
				}
			}
			if (bodys.length >= 2) {
				if (bodys[1].equals("") == false) {
					photo = "1";
				}
			}
			if (bodys.length >= 3) {
				if (bodys[2].equals("") == false) {
					voice = "1";
				}
			}
			// The normalized form always has three fields, so later code can index [1] and [2]
			// safely. getMsgData must still receive the raw value, which is why the overwrite
			// comes after it.
			String body_type = text + "," + photo + "," + voice;
			// 画像・ボイスがある場合は取得処理
			apiMsgList.messages.get(i).paths = getMsgData(
					apiMsgList.messages.get(i).body_type,
					apiMsgList.messages.get(i).filename);
			apiMsgList.messages.get(i).body_type = body_type;

			// Each message gets its own transaction. A duplicate or failed insert only skips that
			// message, and the finally block still ends the transaction.
			long id;
			try {
				// はじめのトランザクションが始まる場所で
				messageDb.beginTransaction();

				// すでにDBに登録されていないことの確認
				if (messageHelper.isAlreadyMsg(messageDb,
						apiMsgList.messages.get(i).message_id) == true) {
					messageDb.setTransactionSuccessful();
					continue;
				}

				// メッセージ閲覧日時の設定
				String reatAt = null;
				// Messages sent by this user are stored with send_at as their read time, so they
				// do not count as unread.
				if (apiMsgList.messages.get(i).sender.equals(mPref.user_id))
					reatAt = apiMsgList.messages.get(i).send_at;

				// データベースへ登録
				id = messageHelper.insertMessageData(messageDb,
						apiMsgList.messages.get(i).thread_id,
						apiMsgList.messages.get(i).message_id,
						apiMsgList.messages.get(i).sender,
						body_type, apiMsgList.messages.get(i).lengths,
						apiMsgList.messages.get(i).paths,
						apiMsgList.messages.get(i).text,
						apiMsgList.messages.get(i).user_ids, reatAt, null,
						apiMsgList.messages.get(i).send_at);
				// A negative row ID means the insert failed. The message is left out of the
				// broadcast list and out of the thread summaries.
				if (id < 0) {
					messageDb.setTransactionSuccessful();
					continue;
				}

				// トランザクションが正常に終了したらsetTransactionSuccessful()を呼ぶ
				messageDb.setTransactionSuccessful();
			} finally {
				// トランザクションが終わるところでendTransaction()を呼ぶ
				messageDb.endTransaction();
			}

			
			// talkParamに登録する用のパラメータ作成
			TalkParamParcelable talkItem = setTalk("" + id,
					apiMsgList.messages.get(i).thread_id,
					apiMsgList.messages.get(i).message_id,
					apiMsgList.messages.get(i).sender,
					body_type, apiMsgList.messages.get(i).lengths,
					apiMsgList.messages.get(i).paths,
					apiMsgList.messages.get(i).text,
					apiMsgList.messages.get(i).user_ids, "0", "0",
					apiMsgList.messages.get(i).send_at,
					apiMsgList.messages.get(i).send_at,
					apiMsgList.messages.get(i).send_at);
			talkParamList.add(talkItem);

			// スレッドID毎に送信日時を比較して最新のメッセージデータのみを残す
			ReceiveMsgReturn item = thread_ids.get(apiMsgList.messages.get(i).thread_id);
			// Keeps only the latest message per thread. A later send_at replaces the stored one.
			// An equal time or an unparsable date keeps the earlier entry.
			if ( item != null ){
				SimpleDateFormat df = new SimpleDateFormat(Utils.TIME_FORMAT);
				try {
					Date date1 = df.parse(apiMsgList.messages.get(i).send_at);
					Date date2 = df.parse(item.send_at);
					if (date1.after(date2)) {
						thread_ids.put(apiMsgList.messages.get(i).thread_id, apiMsgList.messages.get(i));
					}
				} catch (ParseException e) {
					// 日時を解析できない場合は既存のデータを残す
				}
			} else {
				thread_ids.put(apiMsgList.messages.get(i).thread_id, apiMsgList.messages.get(i));
			}
		}

		// Reached when every fetched message was a duplicate or failed to insert. The date is
		// still saved and the listener gets 0.
		if( thread_ids.size() == 0 ){
			saveLastReceiveDate();
			friendDb.close();
			threadDb.close();
			messageDb.close();
			mListener.onFnishReceiveMsg(0);
			isReceive = false;
			return;
		}
		// Caches user ID to display name for this run, so each user is looked up at most once
		// across threads.
		HashMap<String,String> userData = new HashMap<String,String>();
		// 新規登録用のTalkList
		ArrayList<TalkListParam> newThreads = new ArrayList<TalkListParam>();
		// 更新用のTalkList
		ArrayList<TalkListParam> updateThreads = new ArrayList<TalkListParam>();

		for( String key : thread_ids.keySet() ){
			// Sets the preview text for the thread summary. Photo messages use a sent or received
			// label depending on the sender, and voice messages show their length.
			if (thread_ids.get(key).body_type.split(",")[1].equals("1")) {
				if (thread_ids.get(key).sender.equals(mPref.user_id))
					thread_ids.get(key).text = ""+ mActivity.getResources().getText(R.string.talk_list_photo_send );
				else
					thread_ids.get(key).text = ""+ mActivity.getResources().getText(R.string.talk_list_photo_recv);

			} else if (thread_ids.get(key).body_type.split(",")[2].equals("1")) {
				// 音声
				double su = Double.parseDouble(thread_ids.get(key).lengths.split(",")[2]);
				// The voice length is the third lengths field, rounded half-up through BigDecimal.
				// For example, "2.5" becomes 3, which yields "(3Sec)".
				BigDecimal bi = new BigDecimal(String.valueOf(su));
				int sec = (int) bi.setScale(0, BigDecimal.ROUND_HALF_UP)
						.doubleValue();
				thread_ids.get(key).text = mActivity.getResources().getText(
						R.string.talk_list_voice_msg) + "(" + sec + "Sec)";
			}
			// 自分のユーザコードを消して、カンマで区切り直す
			String sender = "";
			String view_name = "";
			// Builds the names of every member except this user. The sender is only known directly
			// when the thread has exactly two members. For example, user_ids "me,a,b" give
			// view_name "NameA,NameB".
			String[] users = thread_ids.get(key).user_ids.split(",");
			for (int i = 0; i < users.length; i++) {
				if( users[i].equals(mPref.user_id) == false ){
					if( users.length == 2 ){
						sender = users[i];
					}
					if ( userData.get(users[i]) == null ) {
						// Looks in the friends table first. Otherwise newUser fetches and stores
						// the profile, and an empty or "null" result is shown as "NoName".
						String wazapp_name = friendHelper.isknowUser(friendDb, users[i]);
						if( wazapp_name != null){
							userData.put(users[i], wazapp_name);
						}else{
							//						取得できなかった場合はユーザデータを取得
							wazapp_name = newUser(users[i]);
							if (wazapp_name == null || wazapp_name.equals("") || wazapp_name.equals("null") ) {
								wazapp_name = "NoName";
								
							}
							if (wazapp_name != null) {
								userData.put(users[i], wazapp_name);
							}
						}
					}
					view_name += userData.get(users[i]) + ",";
				}
			}
			// Counts every member in user_ids, including this user.
			int receivers_count = users.length;
			view_name = view_name.substring(0, view_name.length() - 1);
			// 2人以上でのやり取りの場合は最後の送信者が記載されていないので取得する
			if (sender.equals("")) {
				// For group threads, the sender shown is read back from the message table instead.
				sender = messageHelper.getLastSend(messageDb,mPref.user_id,thread_ids.get(key).thread_id);
			}
			// 未読メッセージの数を取得
			String not_reads = messageHelper.getNotReads(messageDb,thread_ids.get(key).thread_id);

			// 同じスレッドIDがすでにDBにあるかチェック
			TalkListParam talkList = threadHelper.isAlreadyThread(threadDb,
					thread_ids.get(key).thread_id);
			// An existing thread row is updated in place. Otherwise a new row is inserted, and its
			// returned ID seeds the TalkListParam built by setTalkList.
			if (talkList != null) {
				threadHelper.updateThreadData(threadDb, thread_ids.get(key).thread_id, thread_ids.get(key).body_type,
						thread_ids.get(key).lengths, thread_ids.get(key).paths,
						thread_ids.get(key).text, thread_ids.get(key).send_at,
						view_name, sender);
				talkList.setNew(not_reads);
				updateThreads.add(talkList);
			} else {
				TalkListParam talkList2 = setTalkList(threadHelper.insertThreadData(threadDb,
						thread_ids.get(key).thread_id, sender,
						thread_ids.get(key).body_type, thread_ids.get(key).lengths,
						thread_ids.get(key).paths, thread_ids.get(key).text, view_name,
						thread_ids.get(key).user_ids, null, ""+receivers_count, null,
						thread_ids.get(key).send_at),thread_ids.get(key),view_name,not_reads,""+receivers_count);
				newThreads.add(talkList2);
			}
		}
		// データベースをクローズ
		friendDb.close();
		threadDb.close();
		messageDb.close();

		// 受信処理の完了を設定
		mPref.beginEdit();
		mPref.setLastReceiveDate(mNow); // 最終受信日時
		mPref.editCommit();

		mListener.onFnishReceiveMsg(0);

		// setPackage limits delivery to receivers inside this app. The extra carries every message
		// inserted in this run.
		Intent myBroadcast = new Intent("jp.zallalix.WaZapp.MSG_RECV");
		myBroadcast.setPackage(mActivity.getPackageName());
		myBroadcast.putExtra("talkParamList", talkParamList);
		mActivity.sendBroadcast(myBroadcast);
		
		isReceive = false;
		return;
	}

	/**
	 * Returns a path string with three comma-separated fields: an empty text slot, the photo path,
	 * and the voice path. With a photo only, it returns ",<photo>,". With neither, it returns
	 * ",,". setTalkList later reads the photo path at index 1.
	 */
	private String getMsgData(String body_type, String filename) {
		String[] bodys = body_type.split(",");

		String paths = ",";
		if (bodys.length >= 2) {
			if (bodys[1].equals("") == false) {
				String img_dir = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/wazapp/photo/";
				String img_filename = img_dir + filename;
				// If the file name resolves outside the photo directory, nothing is downloaded and
				// the photo field stays empty.
				if (isInsideDir(img_dir, img_filename)) {
					FileDownload webapi = new FileDownload(this, mActivity);
					// The second body field is passed as the download source. Type 1 is used for
					// photos and type 2 for voice files.
					webapi.donwLoadSync(bodys[1], img_filename, 1);
					paths += img_filename + ",";
				} else {
					paths += ",";
				}
			} else {
				paths += ",";
			}
		} else {
			paths += ",";
		}
		if (bodys.length >= 3) {
			if (bodys[2].equals("") == false) {
				String voice_dir = Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ "/wazapp/voice/";
				String voice_filename = voice_dir + filename + ".ogg";
				if (isInsideDir(voice_dir, voice_filename)) {
					FileDownload webapi = new FileDownload(this, mActivity);
					webapi.donwLoadSync(bodys[2], voice_filename, 2);
					paths += voice_filename;
				}
			}
		}
		return paths;		
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved first. The appended
	 * separator stops a sibling such as "photo2" from matching "photo". An IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the user's profile name after storing it in the friends table. It returns "" on a
	 * network error, a nonzero response code, or a failed insert.
	 */
	public String newUser(String userId) {

		GetProfileApi webapi = new GetProfileApi(this);
		GetProfileReturn ret = webapi.GetProfileSync(
				mPref.user_code, mPref.user_token, userId);

		// 通信エラーの場合は終了。
		if (ret.error != 0) {
			return "";
		}

		// サーバエラーの場合、終了
		if (ret.response_code == 303) {
			return "";
		}

		// サーバエラーの場合、終了
		if (ret.response_code != 0) {
			return "";
		}

		// データベースヘルパーオブジェクト生成
		FriendsDBOpenHelper helper = new FriendsDBOpenHelper(mActivity);
		// データベースオブジェクト読み取りモードで取得
		SQLiteDatabase db = helper.getReadableDatabase();
		// 新規登録・更新
		long id = helper.insertFriendData(
				db, userId, ret.wazapp_id, ret.wazapp_name, ret.country,
				ret.area, ret.birthday, ret.language, ret.gender, null, null,
				null, null, null, null, "0", null, null, null, null);
		db.close();
		if (id < 0) {
			return "";
		}

		return ret.wazapp_name;
	}

	/**
	 * Wraps the arguments into one parcelable item for the broadcast list. The first argument is
	 * the local row ID.
	 */
	private TalkParamParcelable setTalk(String string, String thread_id,
			String message_id, String sender, String body_type, String lengths,
			String paths, String text, String receivers_id, String read_at,
			String is_migration, String send_at, String created_at,
			String updated_at) {

		TalkParamParcelable item = new TalkParamParcelable(string, thread_id,
				message_id, sender, body_type, lengths, paths, text,
				receivers_id, read_at, is_migration, send_at, created_at,
				updated_at);
		return item;
	}

	/**
	 * The preview is chosen by the first set flag in the order text, photo, voice. The voice label
	 * uses the raw length string without rounding, unlike Receive.
	 */
	private TalkListParam setTalkList(long string, ReceiveMsgReturn thread_ids,
			String view_name, String not_reads, String receivers_count) {
		TalkListParam item = new TalkListParam();
		item.setId("" + string);
		item.setThreadId(thread_ids.thread_id);
		item.setUserId(thread_ids.sender);
		String[] type = thread_ids.body_type.split(",");
		if (type[0].equals("1")) {
			// テキスト
			item.setMsg(thread_ids.text);
			item.setImage(null);
			item.setVoice(null);
		} else if (type[1].equals("1")) {
			// 画像
			String[] path = thread_ids.paths.split(",");
			item.setMsg(null);
			item.setImage(path[1]);
			item.setVoice(null);
		} else if (type[2].equals("1")) {
			// 音声
			String[] length = thread_ids.lengths.split(",");
			item.setMsg(null);
			item.setImage(null);
			item.setVoice("Voice message(" + length[2] + "Sec)");
		}
		item.setMemberName(view_name);
		item.setNew(not_reads);
		item.setReceiveCount(receivers_count);
		item.setIsMigration("0");
		item.setDate(thread_ids.send_at);
		item.setRcpts(thread_ids.user_ids);
		return item;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// 受信完了の記録
	private void saveLastReceiveDate() {

		// 受信処理の完了を設定
		mPref.beginEdit();
		mPref.setLastReceiveDate(mNow); // 最終受信日時
		mPref.editCommit();
	}	
}
