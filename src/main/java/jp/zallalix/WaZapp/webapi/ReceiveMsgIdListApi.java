/*
 * Requests a list of message IDs and a last received date with one form POST of user_code,
 * user_token and the optional date bounds. It then reads response_code, message_ids and
 * last_received_date from the JSON reply. ReceiveMsgIdList does this on a new thread and reports
 * to the Fragment cast to ReceiveMsgIdListListener. ReceiveMsgIdListSync does it on the caller's
 * thread and returns a ReceiveMsgIdListReturn. Apart from the listener, the instance keeps no
 * state between calls.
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
public class ReceiveMsgIdListApi {
	static final String API_URL = "1.0/receive_msg_id_list";
	
	/**
	 * Each callback casts this to ReceiveMsgIdListListener, so the Fragment given must implement
	 * it.
	 */
	private Fragment mListener;
	
	public static final int INVALID_USER = 301;

	/**
	 * 返却用リスナーの定義
	 * Fragmentで、このインターフェースを継承して使用します
	 */
	public interface ReceiveMsgIdListListener {
		/**
		 * APIの結果を返却
		 * 
		 * 1.typeとresponseCodeが0の場合、APIは成功で結果は戻値
		 * 2.typeが0でresponseCodeが0以外の場合はサーバ側のエラーコード
		 * 3.typeが0以外の場合はHTTPのステータスコード、またはリクエストエラー(1〜3)
		 * 
		 * @param type  0：正常　0以外：HTTPステータスまたはリクエストエラー
		 * @param responseCode  エラーコード
		 * @param message_ids  メッセージID（カンマ区切り）
		 * @param last_received_date  最終期日
		 */
		void onReturnReceiveMsgIdList(int type, int responseCode, String message_ids, String last_received_date);
	}
	
	/**
	 * Fragmentを指定してオブジェクトを生成します。
	 * @param callback  受け取ったクライアントのFragment
	 * 
	 */
	public ReceiveMsgIdListApi(Fragment callback) {
		// コールバックを設定
		mListener = callback;
	}

	/**
	 * メッセージリストを取得
	 * 非同期、すぐに戻る
	 * @param user_code  利用者コード
	 * @param user_token  ユーザートークン
	 * @param start_date  開始日（nullの場合は送信しない）
	 * @param end_date  終了日（nullの場合は送信しない）
	 */
	public void ReceiveMsgIdList(final String user_code
			, final String user_token
			, final String start_date
			, final String end_date){
		// ReceiveMsgIdList returns at once; the request and the listener call both happen on this
		// worker thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user_code", user_code));
				params.add(new BasicNameValuePair("user_token", user_token));
				
				// A null date leaves the parameter out of the form rather than sending it empty.
				if(start_date != null){
					params.add(new BasicNameValuePair("start_date", start_date));
				}
				if(end_date != null){
					params.add(new BasicNameValuePair("end_date", end_date));
				}
				
				// クライアントを作成
				HttpPost httpPost = new HttpPost("https://api2.msgservice.example/1.0/receive_msg_id_list");
				
				try {
					HttpResponse httpResponse;
					DefaultHttpClient httpClient;
					
					// UTF-8 form encoding happens before the client is obtained, so an
					// UnsupportedEncodingException reports (1, 1) with no client to shut down.
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					httpClient = WaZappUtils.getWaZappHttpClient();
					final int responseCode;
					final String responseBody;
					// This finally shuts the connection manager down whether execute and the body
					// read succeed or throw, so the outer catch blocks need no cleanup.
					try {
						httpResponse = httpClient.execute(httpPost);
					
						responseCode = httpResponse.getStatusLine().getStatusCode();
						final HttpEntity responseEntity = httpResponse.getEntity();
						responseBody = EntityUtils.toString(responseEntity);
						responseEntity.consumeContent();
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
					
					switch (responseCode) {
					case 200:
						// jacksonのパーサーを作成
						JsonFactory jsonFactory = new JsonFactory();
						JsonParser jp = jsonFactory.createParser(responseBody);
						String name;
						// response_code stays 0 when the key is missing. It is passed to the
						// listener as is, zero or not, so the listener must check it to tell a
						// server error from success.
						int response_code=0;
						// Missing keys leave "" here; the strings are null only in the HTTP and
						// request error callbacks.
						String message_ids="";
						String last_received_date="";
						// The same walk as in ReceiveMsgApi: the nameless root START_OBJECT is
						// passed over, unknown values are skipped whole, and end of input throws
						// an IOException that is reported as 3.
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							if (jp.getCurrentToken() == null) {
								throw new IOException("Response body ended before the root object closed");
							}
							name = jp.getCurrentName();
							if (name == null) {
								continue;
							}
							jp.nextToken();
							// nextToken has moved onto the value, so getIntValue reads the number;
							// a non-numeric value throws and is reported as 3.
							if (name.equals("response_code")) {
								response_code = jp.getIntValue();
							} else if (name.equals("message_ids")) {
								message_ids = jp.getText();
							} else if (name.equals("last_received_date")) {
								last_received_date = jp.getText();
							} else {
								jp.skipChildren();
							}
						}
						((ReceiveMsgIdListListener)mListener).onReturnReceiveMsgIdList(0, response_code, message_ids, last_received_date);
						break;
					// Any status but 200, e.g. 500, is reported as (500, 500, null, null) without
					// parsing the body.
					default:
						// responseCodeを0でなくして、HTTPのレスポンスコードを返却にセット
						((ReceiveMsgIdListListener)mListener).onReturnReceiveMsgIdList(responseCode, responseCode, null, null);
						break;
					}
				} catch (UnsupportedEncodingException e) {
					// リクエストエラーが発生
					((ReceiveMsgIdListListener)mListener).onReturnReceiveMsgIdList(1, 1, null, null);
				} catch (ClientProtocolException e) {
					// リクエストエラーが発生
					((ReceiveMsgIdListListener)mListener).onReturnReceiveMsgIdList(2, 2, null, null);
				} catch (IOException e) {
					// リクエストエラーが発生
					((ReceiveMsgIdListListener)mListener).onReturnReceiveMsgIdList(3, 3, null, null);
				}
			}
		}).start();
	}

	//----------------------------------------------------------------------------
	// 同期版API
	//----------------------------------------------------------------------------
	/**
	 * 同期処理用の戻り値
	 */
	public class ReceiveMsgIdListReturn {
		/**
		 * 0 after a 200 reply, else the HTTP status or 1 to 3; response_code then carries the
		 * server's value.
		 */
		public int error;
		public int response_code;
		/**
		 * These stay null on HTTP and request errors; after a 200, a missing key gives "" instead.
		 */
		public String message_ids = null;
		public String last_received_date = null;
	}

	/**
	 * 【同期】メッセージリストを取得
	 * 
	 * @param user_code  利用者コード
	 * @param user_token  ユーザートークン
	 * @param start_date  開始日（nullの場合は送信しない）
	 * @param end_date  終了日（nullの場合は送信しない）
	 * 
	 * @return ReceiveMsgIdListReturn
	 * 			error=0,response_code=0 時のみ下記有効
	 * 			message_ids:メッセージID（カンマ区切り）
	 * 			last_received_date:最終期日
	 */
	public ReceiveMsgIdListReturn ReceiveMsgIdListSync(final String user_code
		, final String user_token
		, final String start_date
		, final String end_date){
		
		// error and response_code start at 0. Each failure path sets them and falls through to the
		// final return, while a 200 returns early.
		ReceiveMsgIdListReturn ret = new ReceiveMsgIdListReturn();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code", user_code));
		params.add(new BasicNameValuePair("user_token", user_token));
		
		if(start_date != null){
			params.add(new BasicNameValuePair("start_date", start_date));
		}
		if(end_date != null){
			params.add(new BasicNameValuePair("end_date", end_date));
		}
		
		// クライアントを作成
		HttpPost httpPost = new HttpPost("https://api2.msgservice.example/1.0/receive_msg_id_list");
		
		try {
			HttpResponse httpResponse;
			DefaultHttpClient httpClient;
			
			// Built before httpClient exists, so an encoding failure here needs no shutdown and
			// yields error 1.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httpClient = WaZappUtils.getWaZappHttpClient();
			final int responseCode;
			final String responseBody;
			try {
				httpResponse = httpClient.execute(httpPost);
			
				responseCode = httpResponse.getStatusLine().getStatusCode();
				final HttpEntity responseEntity = httpResponse.getEntity();
				responseBody = EntityUtils.toString(responseEntity);
				responseEntity.consumeContent();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			
			switch (responseCode) {
			case 200:
				// jacksonのパーサーを作成
				JsonFactory jsonFactory = new JsonFactory();
				JsonParser jp = jsonFactory.createParser(responseBody);
				String name;
				int response_code=0;
				String message_ids="";
				String last_received_date="";
				// A truncated body makes nextToken return null; the IOException thrown then leaves
				// this method with error 3.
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
					} else if (name.equals("message_ids")) {
						message_ids = jp.getText();
					} else if (name.equals("last_received_date")) {
						last_received_date = jp.getText();
					} else {
						jp.skipChildren();
					}
				}
				// A 200 reply returns with error 0 even when response_code is nonzero, so callers
				// must check both fields.
				ret.error = 0;
				ret.response_code = response_code;
				ret.message_ids = message_ids;
				ret.last_received_date = last_received_date;
				return ret;
			default:
				// responseCodeを0でなくして、HTTPのレスポンスコードを返却にセット
				ret.error = responseCode;
				ret.response_code = responseCode;
				break;
			}
		} catch (UnsupportedEncodingException e) {
			// リクエストエラーが発生
			ret.error = 1;
			ret.response_code = 1;
		} catch (ClientProtocolException e) {
			// リクエストエラーが発生
			ret.error = 2;
			ret.response_code = 2;
		} catch (IOException e) {
			// リクエストエラーが発生
			ret.error = 3;
			ret.response_code = 3;
		}
		
		return ret;
	}
}
