/*
 * Posts a wazapp_id and password as a UTF-8 form to the wazappid_auth endpoint on a background
 * thread and reports through WazappIdAuthListener, which the fragment given to the constructor
 * must implement. On HTTP 200 a Jackson streaming parser takes response_code, user_id, user_code
 * and user_token from the top-level object. Other statuses are passed on unparsed and exceptions
 * become status 1, 2 or 3, with null strings; the client starts null so the finally block shuts
 * down only a connection manager that exists.
 */
package jp.zallalix.WaZapp.webapi;

import android.support.v4.app.Fragment;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.zallalix.WaZapp.Utils.WaZappUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class WazappIdAuthApi {
	/*--------------------------------------------------
	 * インターフェースクラス定義
	 *--------------------------------------------------*/
	public interface WazappIdAuthListener{
		/**
		 * status is 0 only after a 200 body is parsed, and only then are the strings non-null and
		 * response_code the server's value; otherwise response_code repeats status. Invoked on the
		 * worker thread.
		 */
		public abstract void onReturnWazappIdAuth(int status ,int response_code ,String user_id ,String user_code ,String user_token);

	}


	//レスポンスコード
	// ---エラー---
	public static final int INVALID_ID = 301;
	public static final int INVALID_PASSWORD = 302;


	// API URL
	static final String API_URL = "1.0/wazappid_auth";

	//メンバ変数
	// 呼び出し元フラグメント
	private Fragment mListener;


	/**
	 * コンストラクタ
	 * @param listener
	 */
	public WazappIdAuthApi (Fragment listener){
		super();
		// Cast to WazappIdAuthListener at each callback, so a fragment that does not implement it
		// makes the worker throw ClassCastException.
		mListener = listener;
	}


	//API実行
	public void WazappIdAuth(final String wazapp_id,final String password){

		// Each call gets its own thread and returns at once; results of overlapping calls may
		// arrive in any order.
		final Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("wazapp_id" ,wazapp_id));
				params.add(new BasicNameValuePair("password" ,password));

				HttpPost httppost = new HttpPost("https://api.backend.example/" + API_URL);
				// Null until fetched below; if setEntity throws first, the finally block sees null
				// and skips shutdown.
				DefaultHttpClient client = null;
				// UnsupportedEncodingException maps to 1, ClientProtocolException to 2, any other
				// IOException, parse errors included, to 3; the subclasses must stay ahead of
				// IOException.
				try {
					httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					// ----[実行]----
					client = WaZappUtils.getWaZappHttpClient();
					HttpResponse r = client.execute(httppost);
					int status = r.getStatusLine().getStatusCode();
					HttpEntity entity = r.getEntity();
					String responseBody = EntityUtils.toString(entity);
					entity.consumeContent();
					// Frees the connection once the body is held; the finally block shuts it down
					// again on every path.
					client.getConnectionManager().shutdown();
					// ---- 処理結果判別 ----
					switch(status){
					case HttpStatus.SC_OK://HTTP_OK = 200
						int response_code = 0;
						String user_id = "";
						String user_code = "";
						String user_token = "";

						JsonFactory factory = new JsonFactory();
						JsonParser parser = factory.createParser(responseBody);
						JsonToken token = JsonToken.NOT_AVAILABLE;
						// For {"response_code":0,"user_id":"u1","user_code":"c1"} the loop reads
						// each key then its value, leaves user_token as the empty string because
						// it is absent, and stops at the root END_OBJECT.
						while(token != JsonToken.END_OBJECT){
							token = parser.nextToken();
							if(token == null){
								// An empty or truncated body runs out of tokens and is reported as
								// status 3.
								throw new IOException("No JSON object in response body");
							}
							//paresecheck
							String currentName = parser.getCurrentName();
							if(currentName != null){
								// Steps past the key onto its value so the getters read the value.
								token = parser.nextToken();
								if(currentName.equals("response_code")){
									response_code = parser.getIntValue();
								}else if(currentName.equals("user_id")){
									user_id = parser.getText();
								}else if(currentName.equals("user_code")){
									user_code = parser.getText();
								}else if(currentName.equals("user_token")){
									user_token = parser.getText();
								}else{
									// Skips an unknown key's nested object or array whole so its
									// END_OBJECT does not end the loop.
									parser.skipChildren();//無視
								}
							}
						}
						//VIEWクラスにレスポンス返す
						((WazappIdAuthListener) mListener).onReturnWazappIdAuth(0 ,response_code , user_id , user_code ,user_token);
						break;
					default:
						((WazappIdAuthListener) mListener).onReturnWazappIdAuth(status ,status ,null ,null ,null);
						break;
					}
				} catch (UnsupportedEncodingException e) {
					((WazappIdAuthListener) mListener).onReturnWazappIdAuth(1 ,1 ,null ,null ,null);
				} catch (ClientProtocolException e) {
					((WazappIdAuthListener) mListener).onReturnWazappIdAuth(2 ,2 ,null ,null ,null);
				} catch (IOException e) {
					((WazappIdAuthListener) mListener).onReturnWazappIdAuth(3 ,3 ,null ,null ,null);
				} finally {
					// Shuts down only when the client was obtained, on success and failure alike.
					if(client != null){
						client.getConnectionManager().shutdown();
					}
				}
			}
		});
		thread.start();
	}

}
