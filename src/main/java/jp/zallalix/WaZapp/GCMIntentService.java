/*
 * Handles push messages delivered through the GCM base service and turns each one into local data
 * plus a status-bar notification. The "kind" extra selects the path: message pushes fetch the
 * message from the server, download photo or voice attachments, store the message, update or
 * create its thread row, resolve member names into the friends table, and broadcast the new items.
 * Friend-request pushes rebuild the stored request list and broadcast a refresh. Each recognized
 * kind then posts one notification that replaces the previous one. getMessage and getFriendRequest
 * set the shared mPref and mContext fields, which getMsgData and newUser read later.
 */
package jp.zallalix.WaZapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import jp.zallalix.WaZapp.Adapter.TalkParamParcelable;
import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper;
import jp.zallalix.WaZapp.DB.MessageDBOpenHelper;
import jp.zallalix.WaZapp.DB.RequestDBOpenHelper;
import jp.zallalix.WaZapp.DB.ThreadDBOpenHelper;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.activity.TalkListActivity;
import jp.zallalix.WaZapp.webapi.FileDownload;
import jp.zallalix.WaZapp.webapi.GetFriendRequestApi;
import jp.zallalix.WaZapp.webapi.GetProfileApi;
import jp.zallalix.WaZapp.webapi.ReceiveMsgApi;

public class GCMIntentService extends GCMBaseIntentService {
	
    /**
     * The sender ID constant below is passed to the base service, which uses it for registration.
     */
    public GCMIntentService() {
        super(serviceID);
    }
    
    public static final String serviceID = "YOUR_GCM_SENDER_ID";
    
    final String MSG_PUSH = "msg_push";
    final String FRIEND_REQUEST_PUSH = "friend_request_push";
    final String FRIEND_REQUEST_RESPONSE_PUSH = "friend_request_response_push";
    /**
     * Key read when no "kind" extra is present; under that layout the whole payload is the value
     * of this one key.
     */
    final String AMAZON_SNS_PUSH = "default";

    /**
     * Registration, unregistration and error callbacks are left empty, so these events cause no
     * local change.
     */
    @Override
    public void onRegistered(Context context, String registrationId) {
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    @Override
    public void onError(Context context, String errorId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // プッシュ通知の種類を判断
        String kind = intent.getStringExtra("kind");
        if(kind == null){
        	// Amazon対応版
        	kind = intent.getStringExtra(AMAZON_SNS_PUSH);
        	if(kind != null){
        		// The single "default" payload string becomes both the notification text and the
        		// ticker.
        		notificationMessage(kind, kind);
        	}
        }else if(kind.equals(MSG_PUSH)){
            // テロップコメントのメッセージを取得
            ArrayList<String> messageId = new ArrayList<String>();
            messageId.add(intent.getStringExtra("messageId"));
            // Runs its network and database work synchronously, so the notification below is only
            // posted after the message has been stored and broadcast.
            getMessage(context, messageId);
            String msg = intent.getStringExtra("msg");
            String tickerText = intent.getStringExtra("tickerText");
            
            notificationMessage(msg, tickerText);
        }else if(kind.equals(FRIEND_REQUEST_PUSH)){
            getFriendRequest(context);
            String msg = intent.getStringExtra("msg");
            String tickerText = intent.getStringExtra("tickerText");
        	
            notificationMessage(msg, tickerText);
        }else if(kind.equals(FRIEND_REQUEST_RESPONSE_PUSH)){
            String msg = intent.getStringExtra("msg");
            String tickerText = intent.getStringExtra("tickerText");
        	
            notificationMessage(msg, tickerText);
        }
    }
    
    /**
     * Posts the notification under the fixed id R.string.app_name, so each push replaces the
     * previous one instead of stacking; tapping it opens TalkListActivity and auto-cancel removes
     * it.
     */
    private void notificationMessage(String msg, String tickerText){
        Intent notificationIntent = new Intent(getApplicationContext(), TalkListActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setTicker(tickerText);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentTitle("WaZapp");
        mBuilder.setContentText(msg);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
        mBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(R.string.app_name);
        mNotificationManager.notify(R.string.app_name, mBuilder.build());
    }
    
    /**
     * Set by getMessage and getFriendRequest; newUser and getMsgData read them, so those two must
     * only run after one of the setters.
     */
    WaZappPreference mPref;
    private Context mContext;
    
    /**
     * Fetches the listed message ids from the server and, for each result, downloads attachments,
     * inserts the message, and updates thread and friend data; it finally broadcasts all inserted
     * items in one intent.
     */
    private void getMessage(Context context, ArrayList<String> messageId) {
    	mContext = context;
    	//Shared Pref 
    	mPref = new WaZappPreference(context);
        mPref.allLoadMydata();
		
        //新着メッセージ問い合わせ
        ReceiveMsgApi receiveWebapi = new ReceiveMsgApi();
    	ReceiveMsgApi.ReceiveMsgSyncReturn apiMsgList = receiveWebapi.ReceiveMsgSync(mPref.user_code, mPref.user_token, messageId);
    	// Either a transport error or a nonzero server response aborts before any database is
    	// opened.
    	if(apiMsgList.error != 0) {	//通信エラー
    		return;
    	}else if(apiMsgList.response_code != 0){	//通信エラー
    		return;
    	}
		
		//メッセージをDBに追加
    	MessageDBOpenHelper messageHelper = new MessageDBOpenHelper(mContext);
    	SQLiteDatabase messageDb = messageHelper.getReadableDatabase();
    	
    	//自分以外の友達を取得するHelper
    	FriendsDBOpenHelper friendHelper = new FriendsDBOpenHelper(mContext);
    	SQLiteDatabase friendDb = friendHelper.getReadableDatabase();
    	//スレッド更新用Helper
    	ThreadDBOpenHelper threadHelper = new ThreadDBOpenHelper(mContext);
        SQLiteDatabase threadDb = threadHelper.getReadableDatabase();
		
		//Broadcast用
    	ArrayList<TalkParamParcelable> talkParamList = new ArrayList<TalkParamParcelable>();

		for(int i = 0; i < apiMsgList.messages.size(); i++){
			//DL処理
			String[] bodys = apiMsgList.messages.get(i).body_type.split(",");
			String text, photo, voice;
			text = "0";
			photo = "0";
			voice = "0";
			if(bodys.length >= 1 && !bodys[0].equals("")) text = "1";
			if(bodys.length >= 2 && !bodys[1].equals("")) photo = "1";
			if(bodys.length >= 3 && !bodys[2].equals("")) voice = "1";
			String body_type = text + "," + photo + "," + voice;
			// getMsgData still needs the raw field values as download sources, so it runs before
			// body_type is overwritten with the flags below.
			apiMsgList.messages.get(i).paths = this.getMsgData(apiMsgList.messages.get(i).body_type, apiMsgList.messages.get(i).filename);
			//不明な値を入れ替え
			apiMsgList.messages.get(i).body_type = body_type;

	    	//同じMessageがきていないかチェック
			long id;
			boolean stop = false;
	    	try{
	    		// The transaction covers only the duplicate check and the insert; the thread and
	    		// friend updates further down run outside it.
	    		messageDb.beginTransaction();
		    	if(messageHelper.isAlreadyMsg(messageDb, apiMsgList.messages.get(i).message_id)){
		    		//已にメッセージがあるなら、終了
		    		messageDb.setTransactionSuccessful();
		    		stop = true;
		    		// This return leaves the whole method, so later messages in the list are not
		    		// handled and no broadcast is sent; the finally block still ends the
		    		// transaction and, because stop is set, closes all three databases.
		    		return;
		    	}else{
					// 新規インサート
		    		String reatAt = null;
					// Only messages sent by the current user get a read time, namely their own
					// send time.
					if(apiMsgList.messages.get(i).sender.equals(this.mPref.user_id)){
						//送信者が自分のメッセージ
						reatAt = apiMsgList.messages.get(i).send_at;
					}
					id = messageHelper.insertMessageData
								(messageDb, apiMsgList.messages.get(i).thread_id, 
								apiMsgList.messages.get(i).message_id, apiMsgList.messages.get(i).sender, 
								body_type, apiMsgList.messages.get(i).lengths, apiMsgList.messages.get(i).paths, 
								apiMsgList.messages.get(i).text, apiMsgList.messages.get(i).user_ids, 
								reatAt, null, apiMsgList.messages.get(i).send_at);
					// A negative row id means the insert failed; the method then exits the same
					// way as for a duplicate.
					if(id < 0){
						//インサート失敗時は処理を終了
						messageDb.setTransactionSuccessful();
						stop = true;
						return;
					}
					messageDb.setTransactionSuccessful();
		    	}
	    	}finally{
	    		messageDb.endTransaction();
	    		// stop is set only on the early returns, so on the normal path the databases stay
	    		// open for the thread updates.
	    		if(stop){
	    			friendDb.close();
	    			threadDb.close();
	    			messageDb.close();
	    		}
	    	}
			
			//intent用パラメータ
			TalkParamParcelable talkItem = setTalk("" + id, apiMsgList.messages.get(i).thread_id, apiMsgList.messages.get(i).message_id, 
					apiMsgList.messages.get(i).sender, body_type, apiMsgList.messages.get(i).lengths, apiMsgList.messages.get(i).paths, 
					apiMsgList.messages.get(i).text, apiMsgList.messages.get(i).user_ids, "0", "0", 
					apiMsgList.messages.get(i).send_at, apiMsgList.messages.get(i).send_at, apiMsgList.messages.get(i).send_at);

			talkParamList.add(talkItem);

			
			//スレッドの更新情報をつくる
	    	//text
			if(apiMsgList.messages.get(i).body_type.split(",")[1].equals("1")){	//photo
				if(apiMsgList.messages.get(i).sender.equals(this.mPref.user_id)){	//送信メッセージ
					apiMsgList.messages.get(i).text = context.getResources().getText(R.string.talk_list_photo_send)+"";
				}else{
					apiMsgList.messages.get(i).text = context.getResources().getText(R.string.talk_list_photo_recv)+"";
				}
			}else if(apiMsgList.messages.get(i).body_type.split(",")[2].equals("1")){	//voice
				// The third lengths field is rounded half up to whole seconds, so "3.5" shows as
				// "(4Sec)".
				double su = Double.parseDouble(apiMsgList.messages.get(i).lengths.split(",")[2]);
				BigDecimal bi = new BigDecimal(String.valueOf(su));
				int sec = (int)bi.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
				apiMsgList.messages.get(i).text = context.getResources().getText(R.string.talk_list_voice_msg) + "(" + sec + "Sec)";
			}
	    	//view_name & last_sender
	    	HashMap<String, String> userData = new HashMap<String, String>();
			String sender = "";
			String view_name = "";
			// user_ids includes the current user. In a two-member thread the other member is taken
			// as sender, and view_name collects the names of all other members, each followed by a
			// comma.
			String[] users = apiMsgList.messages.get(i).user_ids.split(",");
			for(int j = 0; j < users.length; j++){
				if(!users[j].equals(mPref.user_id)){
					if(users.length == 2){
						sender = users[j];
					}
					if(userData.get(users[j]) == null){
						// Known friends come from the local table; unknown ids go through newUser,
						// which fetches and stores the profile. An empty result or the literal
						// "null" is shown as "NoName".
						String wazapp_name = friendHelper.isknowUser(friendDb, users[j]);
						if(wazapp_name != null){
							userData.put(users[j], wazapp_name);
						}else{
							wazapp_name = newUser(users[j]);
							if(wazapp_name == null || wazapp_name.equals("") || wazapp_name.equals("null")){
								wazapp_name = "NoName";
							}
							if(wazapp_name != null){
								userData.put(users[j], wazapp_name);
							}
						}
					}
					view_name += userData.get(users[j])+",";
				}
			}
			// The count includes the current user's own id.
			int receivers_count = users.length;
			// Drops the trailing comma, so "Alice,Bob," becomes "Alice,Bob".
			view_name = view_name.substring(0, view_name.length()-1);
			
			// With more than two members no sender was picked above, so the last sender is read
			// from the message table.
			if(sender.equals("")){
				//sender取得
				sender = messageHelper.getLastSend(messageDb, mPref.user_id, apiMsgList.messages.get(i).thread_id);
			}
			
			// An existing thread only gets its preview, time and last sender updated; a new thread
			// also stores the member list, view name and member count.
			if(threadHelper.isAlreadyThread(threadDb, apiMsgList.messages.get(i).thread_id) != null){
				//スレッド既存なので、最終送信者のアップデート
				threadHelper.updateThreadData(threadDb, apiMsgList.messages.get(i).thread_id, 
						apiMsgList.messages.get(i).body_type, apiMsgList.messages.get(i).lengths, apiMsgList.messages.get(i).paths, 
						apiMsgList.messages.get(i).text, apiMsgList.messages.get(i).send_at, null, sender);
			}else{
				//新規
				threadHelper.insertThreadData(threadDb, apiMsgList.messages.get(i).thread_id, 
						apiMsgList.messages.get(i).sender, apiMsgList.messages.get(i).body_type, apiMsgList.messages.get(i).lengths, 
						apiMsgList.messages.get(i).paths, apiMsgList.messages.get(i).text, 
						view_name, apiMsgList.messages.get(i).user_ids, null, receivers_count+"", null,
						apiMsgList.messages.get(i).send_at);
			}
		}

		friendDb.close();
		threadDb.close();
		messageDb.close();
		
		//新着メッセージ到着のBroadcast
		Intent myBroadcast = new Intent("jp.zallalix.WaZapp.MSG_RECV");
		// setPackage limits delivery to receivers inside this app; the list travels as Parcelable
		// items.
		myBroadcast.setPackage(context.getPackageName());
		myBroadcast.putExtra("talkParamList", talkParamList);
		context.sendBroadcast(myBroadcast);
	}
	
	/**
	 * Builds the paths string as text, photo and voice slots separated by commas, with the text
	 * slot always empty. A photo alone gives ",<photo>,"; a voice alone gives ",,<voice>"; neither
	 * gives ",,".
	 */
	private String getMsgData(String body_type, String filename){
		String paths = ",";

		String[] bodys = body_type.split(",");
		//photo
		if(bodys.length >= 2 && !bodys[1].equals("")){
			String photo_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wazapp/photo";
			String img_filename = photo_dir + "/" + filename;
			
			// If the file name resolves outside the photo directory (for example via ".."),
			// nothing is downloaded and the photo slot is left empty.
			if(isInsideDir(photo_dir, img_filename)){
				FileDownload webapi = new FileDownload(mContext);
				//ダウンロードして保存
				webapi.donwLoadSync(bodys[1], img_filename, 1);
				paths += img_filename + ",";
			}else{
				paths +=",";
			}
		}else{
			paths +=",";
		}
		//voice
		if(bodys.length >= 3 && !bodys[2].equals("")){
			String voice_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wazapp/voice";
			String voice_filename = voice_dir + "/" + filename + ".ogg";
			
			if(isInsideDir(voice_dir, voice_filename)){
				FileDownload webapi = new FileDownload(mContext);
				//ダウンロードして保存
				webapi.donwLoadSync(bodys[2], voice_filename, 2);
				// When the voice check fails, nothing is appended, so the voice slot stays empty.
				paths +=voice_filename;
			}
		}
		return paths;
	}
	
	/**
	 * Compares canonical paths and requires the directory prefix plus a separator, so a sibling
	 * such as ".../photo2" or the directory itself does not match; an IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(String dir, String path){
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Fetches a profile and stores it as a friend row, returning its name. Every failure,
	 * including response 303 and a failed insert, returns "", which getMessage then shows as
	 * "NoName".
	 */
	public String newUser(String user_id){
        String user_code = mPref.user_code;
        String user_token = mPref.user_token;
        
    	//情報取得Web API
    	GetProfileApi webapi = new GetProfileApi();
    	GetProfileApi.GetProfileReturn ret = webapi.GetProfileSync(user_code, user_token, user_id);
    	if(ret.error != 0) {	//通信エラー
    		return "";
    	}else if(ret.response_code == 303){	//対象ユーザーなし
    		return "";
    	}else if(ret.response_code != 0){	//サーバー側エラー
    		return "";
    	}

        // DBに保存
        FriendsDBOpenHelper friendHelper = new FriendsDBOpenHelper(this.mContext);
        SQLiteDatabase friendDb = friendHelper.getReadableDatabase();
        long id = friendHelper.insertFriendData(friendDb, user_id, ret.wazapp_id, ret.wazapp_name, ret.country, ret.area, ret.birthday, ret.language, ret.gender, null, null, null, null, null, null, "0", null, null, null, null);
        
        friendDb.close();
        if(id < 0){
        	return "";	
        }
        
    	return ret.wazapp_name;
	}
	
	private TalkParamParcelable setTalk(String id, String thread_id, String message_id, String sender, String body_type, String lengths, String paths, String text, String receivers_id,
			String read_at, String is_migration, String send_at, String created_at, String updated_at){
		TalkParamParcelable item = new TalkParamParcelable(id, thread_id, message_id, sender, 
				body_type, lengths, paths, text, receivers_id, read_at, is_migration, send_at,
				created_at, updated_at);
		return item;
	}
	
	/**
	 * Downloads the full friend-request list and replaces the stored list with it, then broadcasts
	 * a refresh; response 301 and other errors return silently with no broadcast.
	 */
	private void getFriendRequest(Context context) {
		//WebAPIからフレンドリクエストを取得し、DBにインサート
        //Shared Pref 
		mContext = context;
    	mPref = new WaZappPreference(context);
        mPref.allLoadMydata();

        GetFriendRequestApi webapi = new GetFriendRequestApi();
		GetFriendRequestApi.RequestListSyncReturn request = webapi.GetFriendRequestSync(mPref.user_code, mPref.user_token);
		if(request.error != 0) {	//通信エラー
			return;
		}else if(request.response_code == 301){
			//頻繁
			return;
		}else if(request.response_code != 0){	//サーバー側エラー
			return;
		}

		// Entries from requestedList fill the front of the array with request_kind 2, and entries
		// from requestList follow with kind 1. With 2 and 3 entries, indices 0–1 are kind 2 and
		// 2–4 are kind 1; all have status 1.
		RequestDBOpenHelper.RequestData[] requestDataArray = new RequestDBOpenHelper.RequestData[request.requestedList.size() + request.requestList.size()];
		RequestDBOpenHelper.RequestData requestDataItem;
		int i;
		//送信から
		for(i = 0; i < request.requestedList.size(); i++){
			requestDataItem = new RequestDBOpenHelper.RequestData();
			GetFriendRequestApi.RequestedListReturn item = request.requestedList.get(i);
			requestDataItem.user_id = item.user_id;
			requestDataItem.request_kind = 2;
			requestDataItem.wazapp_id = item.wazapp_id;
			requestDataItem.wazapp_name = item.wazapp_name;
			//after request
			requestDataItem.country = item.country;;
			requestDataItem.age = item.age;
			requestDataItem.gender = item.gender;
			requestDataItem.profile_path = item.url;
			requestDataItem.status = 1;
			requestDataArray[i] = requestDataItem;
		}
		
		//受信
		for(i = 0; i < request.requestList.size(); i++){
			requestDataItem = new RequestDBOpenHelper.RequestData();
			GetFriendRequestApi.RequestListReturn item = request.requestList.get(i);
			requestDataItem.user_id = item.user_id;
			requestDataItem.request_kind = 1;
			requestDataItem.wazapp_id = item.wazapp_id;
			requestDataItem.wazapp_name = item.wazapp_name;
			//after request
			requestDataItem.country = item.country;;
			requestDataItem.age = item.age;
			requestDataItem.gender = item.gender;
			requestDataItem.profile_path = item.url;
			requestDataItem.status = 1;
			requestDataArray[request.requestedList.size() + i] = requestDataItem;
		}
		
		//DBにインサート
		RequestDBOpenHelper requestHelper = new RequestDBOpenHelper(mContext);
		SQLiteDatabase requestDb = requestHelper.getReadableDatabase();
		requestHelper.updateRequestList(requestDb, mContext, requestDataArray);
		//フレンドリクエスト受信のBroadcast
		Intent myBroadcast = new Intent("jp.zallalix.WaZapp.FRIEND_REQUEST_RECV");
		// Unlike the message broadcast, this intent is not restricted to the app's package.
		context.sendBroadcast(myBroadcast);
	}

}
