/*
 * Fetches message records for a list of message IDs. It posts the IDs, at most 20 per request, as
 * one comma-separated form field and parses each JSON reply into ReceiveMsgReturn objects
 * collected in mMessages. ReceiveMsg runs the batches on a new thread and reports to the Fragment
 * cast to ReceiveMsgListener. ReceiveMsgSync runs them on the caller's thread and returns a
 * ReceiveMsgSyncReturn. Both assign a new list to mMessages first and their request helpers append
 * to it, so the field holds the latest call's results. The first failing batch stops the run, and
 * what was collected so far is not handed out.
 */
package jp.zallalix.WaZapp.webapi;

import android.support.v4.app.Fragment;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.zallalix.WaZapp.Utils.WaZappUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * WaZappのAPIをコールするためのクラスです。
 * Apiのレスポンスは、呼び出し時に設定したListenerのコールバックメソッドで受け取ります。
 */
public class ReceiveMsgApi {
	static final String API_URL = "1.0/receive_msg";

	// Return用
	public class ReceiveMsgReturn {
		public String filename;
		public String message_id;
		public String thread_id;
		public String sender;
		public String send_at;
		public String user_ids;
		public String body_type;
		public String paths;
		public String lengths;
		public String text;
	}
	/**
	 * Gets a new list at the start of ReceiveMsg and ReceiveMsgSync; request and requestSync
	 * append every parsed message to it.
	 */
	private ArrayList<ReceiveMsgReturn> mMessages;
	
	/**
	 * Every callback casts this to ReceiveMsgListener, so the Fragment given must implement it.
	 */
	private Fragment mListener;
	
	public static final int INVALID_USER = 301;

	/**
	 * 返却用リスナーの定義
	 * Fragmentで、このインターフェースを継承して使用します
	 */
	public interface ReceiveMsgListener {
		/**
		 * APIの結果を返却
		 * 
		 * 1.typeとresponseCodeが0の場合、APIは成功でmessagesに結果が入る
		 * 2.typeが0でresponseCodeが0以外の場合はサーバ側のエラーコード
		 * 3.typeが0以外の場合はHTTPのステータスコード、またはリクエストエラー(1〜3)
		 * 
		 * @param type  0：正常　0以外：HTTPステータスまたはリクエストエラー
		 * @param responseCode  エラーコード
		 * @param messages  メッセージリスト（エラー時はnull）
		 */
		void onReturnReceiveMsg(int type, int responseCode, ArrayList<ReceiveMsgReturn> messages);
	}
	
	/**
	 * Leaves mListener null; ReceiveMsgSync and requestSync never read it, so they work without a
	 * listener.
	 */
	public ReceiveMsgApi(){
		
	}
	
	/**
	 * Fragmentを指定してオブジェクトを生成します。
	 * @param callback  受け取ったクライアントのFragment
	 * 
	 */
	public ReceiveMsgApi(Fragment callback) {
		// コールバックを設定
		mListener = callback;
	}

	/**
	 * メッセージ取得を通知
	 * 非同期、すぐに戻る
	 * @param user_code  利用者コード
	 * @param user_token  ユーザートークン
	 * @param message_ids  メッセージID（配列）
	 */
	public void ReceiveMsg(final String user_code
			, final String user_token
			, final ArrayList<String> message_ids){
		mMessages = new ArrayList<ReceiveMsgReturn>();
		
		// ReceiveMsg returns at once. The batches run one after another on this thread, and the
		// listener is called from it, either with the full list after the last batch or with the
		// first error.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// 20件単位でAPIをコールする
				int counter = 0;
				String ids = "";
				// Each ID is appended with a trailing comma, and a batch is sent whenever counter
				// reaches 20. For 45 IDs this sends 20, then 20 here, then the last 5 after the
				// loop. An empty list sends nothing and reports (0, 0) with an empty list.
				for (int i = 0; i < message_ids.size(); i++) {
					ids = ids + message_ids.get(i) + ",";
					counter++;

					if (counter == 20) {
						// 20件
						counter = 0;
						ids = ids.substring(0, ids.length()-1);
						if (!request(user_code, user_token, ids)) {
							// A false return means request has already reported the error to the
							// listener, so the thread ends without sending the rest or calling the
							// success callback.
							return;
						}
						ids = "";
					}
				}
				// 端数分をリクエスト
				if (counter != 0) {
					ids = ids.substring(0, ids.length()-1);
					if (!request(user_code, user_token, ids)) {
						return;
					}
				}
				
				((ReceiveMsgListener)mListener).onReturnReceiveMsg(0, 0, mMessages);
			}
		}).start();
	}

	/**
	 * Posts one batch and appends its parsed messages to mMessages. Errors go straight to the
	 * listener: a server error as (0, response_code), an HTTP status as (status, status), and
	 * encoding, protocol and I/O failures as 1, 2 and 3.
	 * @return false after an error, so no further batch is sent and no success follows
	 */
	private boolean request(final String user_code
		, final String user_token
		, final String message_ids) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code", user_code));
		params.add(new BasicNameValuePair("user_token", user_token));
		params.add(new BasicNameValuePair("message_ids", message_ids));
		
		// クライアントを作成
		HttpPost httpPost = new HttpPost("https://api2.msgservice.example/1.0/receive_msg");
		
		DefaultHttpClient httpClient = null;
		try {
			HttpResponse httpResponse;
			
			// If the form cannot be encoded, httpClient is still null, and the
			// UnsupportedEncodingException catch reports 1 without a shutdown.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httpClient = WaZappUtils.getWaZappHttpClient();
			httpResponse = httpClient.execute(httpPost);
			
			final int responseCode = httpResponse.getStatusLine().getStatusCode();
			final HttpEntity responseEntity = httpResponse.getEntity();
			// The body is read into a string and the client shut down before parsing, so the
			// parser never holds the connection.
			final String responseBody = EntityUtils.toString(responseEntity);
			responseEntity.consumeContent();
			httpClient.getConnectionManager().shutdown();
			
			// Only 200 is parsed; any other status, e.g. 404, is reported as (404, 404). Request
			// failures use 1 to 3, which no HTTP status takes.
			switch (responseCode) {
			case 200:
				// jacksonのパーサーを作成
				JsonFactory jsonFactory = new JsonFactory();
				JsonParser jp = jsonFactory.createParser(responseBody);
				String name;
				int response_code=0;
				// The first token is the root START_OBJECT, which has no name and is passed by the
				// null check. After each field name, nextToken moves onto its value. Values under
				// unknown keys are skipped whole, so the END_OBJECT that ends this loop is the
				// root's.
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					if (jp.getCurrentToken() == null) {
						// nextToken gives null at end of input; without this check a truncated
						// body would loop forever on the null name. The IOException is caught
						// below and reported as 3.
						throw new IOException("Response body ended before the root object closed");
					}
					name = jp.getCurrentName();
					if (name == null) {
						continue;
					}
					jp.nextToken();
					if (name.equals("response_code")) {
						response_code = jp.getIntValue();
					} else if(name.equals("messages")){
						// Each object element becomes one ReceiveMsgReturn; any other element is
						// skipped, with skipChildren doing nothing for a scalar.
						while(jp.nextToken() != JsonToken.END_ARRAY){
							if(jp.getCurrentToken() == JsonToken.START_OBJECT){
								ReceiveMsgReturn msg = new ReceiveMsgReturn();
								while(jp.nextToken() != JsonToken.END_OBJECT){
									String field_name = jp.getCurrentName();
									jp.nextToken();
									if(field_name.equals("filename")){
										msg.filename = jp.getText();
									}else if(field_name.equals("message_id")){
										msg.message_id = jp.getText();
									}else if(field_name.equals("thread_id")){
										msg.thread_id = jp.getText();
									}else if(field_name.equals("sender")){
										msg.sender = jp.getText();
									}else if(field_name.equals("body_type")){
										msg.body_type = jp.getText();
									}else if(field_name.equals("lengths")){
										msg.lengths = jp.getText();
									}else if(field_name.equals("text")){
										msg.text = jp.getText();
									}else if(field_name.equals("send_at")){
										msg.send_at = jp.getText();
									}else if(field_name.equals("user_ids")){
										msg.user_ids = jp.getText();
									}
								}
								// Added before response_code is checked, so a batch with a nonzero
								// code still leaves its entries in mMessages, though the error
								// path never passes the list on.
								mMessages.add(msg);
							}else{
								jp.skipChildren();
							}
						}						
					} else {
						jp.skipChildren();
					}
				}
				// Only a nonzero server code is reported here, and it ends the call.
				if(response_code != 0){
					((ReceiveMsgListener)mListener).onReturnReceiveMsg(0, response_code, null);
					return false;
				}
				break;
			default:
				// responseCodeを0でなくして、HTTPのレスポンスコードを返却にセット
				((ReceiveMsgListener)mListener).onReturnReceiveMsg(responseCode, responseCode, null);
				return false;
			}
		} catch (UnsupportedEncodingException e) {
			// リクエストエラーが発生
			((ReceiveMsgListener)mListener).onReturnReceiveMsg(1, 1, null);
			return false;
		} catch (ClientProtocolException e) {
			// リクエストエラーが発生
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
			((ReceiveMsgListener)mListener).onReturnReceiveMsg(2, 2, null);
			return false;
		} catch (IOException e) {
			// リクエストエラーが発生
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
			((ReceiveMsgListener)mListener).onReturnReceiveMsg(3, 3, null);
			return false;
		}
		return true;
	}

	//----------------------------------------------------------------------------
	// 同期版API
	//----------------------------------------------------------------------------
	/**
	 * 同期処理用の戻り値
	 */
	public class ReceiveMsgSyncReturn {
		/**
		 * 0 on success, else the HTTP status or 1 to 3, as with the listener's type.
		 */
		public int error;
		public int response_code;
		public ArrayList<ReceiveMsgReturn> messages = null;
	}

	/**
	 * 【同期】メッセージ取得を通知
	 * 
	 * @param user_code  利用者コード
	 * @param user_token  ユーザートークン
	 * @param message_ids  メッセージID（配列）
	 * 
	 * @return ReceiveMsgSyncReturn
	 * 			error=0,response_code=0 時にメッセージ取得時に戻り値取得可能
	 * 
	 */
	public ReceiveMsgSyncReturn ReceiveMsgSync(final String user_code
		, final String user_token
		, final ArrayList<String> message_ids){
		mMessages = new ArrayList<ReceiveMsgReturn>();
		ReceiveMsgSyncReturn ret = new ReceiveMsgSyncReturn();
		
		// 20件単位でAPIをコールする
		int counter = 0;
		String ids = "";
		for (int i = 0; i < message_ids.size(); i++) {
			ids = ids + message_ids.get(i) + ",";
			counter++;

			if (counter == 20) {
				// 20件
				counter = 0;
				ids = ids.substring(0, ids.length()-1);
				// A non-null array means this batch failed; its error and response_code are copied
				// into ret, and later batches are not sent.
				int[] reqret = requestSync(user_code, user_token, ids);
				
				if(reqret != null){
					// エラーが発生
					ret.error = reqret[0];
					ret.response_code = reqret[1];
					return ret;
				}
				ids = "";
			}
		}
		// 端数分をリクエスト
		if (counter != 0) {
			ids = ids.substring(0, ids.length()-1);
			int[] reqret = requestSync(user_code, user_token, ids);
			
			if(reqret != null){
				// エラーが発生
				ret.error = reqret[0];
				ret.response_code = reqret[1];
				return ret;
			}
		}

		ret.error = 0;
		ret.response_code = 0;
		// The caller receives the list object itself; a later call assigns a new list to mMessages
		// and leaves this one as it is.
		ret.messages = mMessages;
		
		return ret;
	}

	/**
	 * receive_msgをリクエストする
	 * 
	 * @return 成功時にはnullを返却。エラー時にint[error, response_code]を返却。
	 */
	private int[] requestSync(final String user_code
		, final String user_token
		, final String message_ids) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code", user_code));
		params.add(new BasicNameValuePair("user_token", user_token));
		params.add(new BasicNameValuePair("message_ids", message_ids));
		
		// クライアントを作成
		HttpPost httpPost = new HttpPost("https://api2.msgservice.example/1.0/receive_msg");
		
		DefaultHttpClient httpClient = null;
		try {
			HttpResponse httpResponse;
			
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httpClient = WaZappUtils.getWaZappHttpClient();
			httpResponse = httpClient.execute(httpPost);
			
			final int responseCode = httpResponse.getStatusLine().getStatusCode();
			final HttpEntity responseEntity = httpResponse.getEntity();
			final String responseBody = EntityUtils.toString(responseEntity);
			responseEntity.consumeContent();
			httpClient.getConnectionManager().shutdown();
			
			switch (responseCode) {
			case 200:
				// jacksonのパーサーを作成
				JsonFactory jsonFactory = new JsonFactory();
				JsonParser jp = jsonFactory.createParser(responseBody);
				String name;
				int response_code=0;
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					if (jp.getCurrentToken() == null) {
						throw new IOException("Response body ended before the root object closed");
					}
					name = jp.getCurrentName();
					if (name == null) {
						continue;
					}
					jp.nextToken();
					if (name.equals("response_code")) {
						response_code = jp.getIntValue();
					} else if(name.equals("messages")){
						while(jp.nextToken() != JsonToken.END_ARRAY){
							if(jp.getCurrentToken() == JsonToken.START_OBJECT){
								ReceiveMsgReturn msg = new ReceiveMsgReturn();
								while(jp.nextToken() != JsonToken.END_OBJECT){
									String field_name = jp.getCurrentName();
									jp.nextToken();
									if(field_name.equals("filename")){
										msg.filename = jp.getText();
									}else if(field_name.equals("message_id")){
										msg.message_id = jp.getText();
									}else if(field_name.equals("thread_id")){
										msg.thread_id = jp.getText();
									}else if(field_name.equals("sender")){
										msg.sender = jp.getText();
									}else if(field_name.equals("body_type")){
										msg.body_type = jp.getText();
									}else if(field_name.equals("lengths")){
										msg.lengths = jp.getText();
									}else if(field_name.equals("text")){
										msg.text = jp.getText();
									}else if(field_name.equals("send_at")){
										msg.send_at = jp.getText();
									}else if(field_name.equals("user_ids")){
										msg.user_ids = jp.getText();
									}
								}
								mMessages.add(msg);
							}else{
								jp.skipChildren();
							}
						}						
					} else {
						jp.skipChildren();
					}
				}
				// Outcomes as arrays: a server error gives {0, response_code}, status 503 gives
				// {503, 503}, and request failures give {1, 1}, {2, 2} or {3, 3}. The result is
				// null only after a 200 whose response_code is 0 or missing.
				if(response_code != 0){
					// サーバのレスポンスエラー
					int[] ret = new int[2];
					ret[0] = 0;
					ret[1] = response_code;
					return ret;
				}
				break;
			default:
				// HTTPエラー
				int[] ret = new int[2];
				ret[0] = responseCode;
				ret[1] = responseCode;
				return ret;
			}
		} catch (UnsupportedEncodingException e) {
			// リクエストエラーが発生
			int[] ret = new int[2];
			ret[0] = 1;
			ret[1] = 1;
			return ret;
		} catch (ClientProtocolException e) {
			// リクエストエラーが発生
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
			int[] ret = new int[2];
			ret[0] = 2;
			ret[1] = 2;
			return ret;
		} catch (IOException e) {
			// リクエストエラーが発生
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
			int[] ret = new int[2];
			ret[0] = 3;
			ret[1] = 3;
			return ret;
		}
		
		return null;
	}
}
