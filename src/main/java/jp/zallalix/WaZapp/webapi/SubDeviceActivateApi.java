/*
 * Sends a sub device id and password as a UTF-8 form POST to the sub_device_activate endpoint on a
 * background thread, then reports the outcome through SubDeviceActivateListener, which the
 * fragment given to the constructor must implement. The worker reads the whole body, and on HTTP
 * 200 a streaming Jackson parser pulls response_code, user_id, user_code and user_token out of the
 * top-level object. The first callback argument tells the outcomes apart: 0 for a parsed 200, 1, 2
 * or 3 for the caught exception kinds, and otherwise the raw HTTP status, with the strings null on
 * every non-zero path.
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

public class SubDeviceActivateApi {
	static final String API_URL = "1.0/sub_device_activate";
	/*--------------------------------------------------
	 * インターフェースクラス定義
	 *--------------------------------------------------*/
	public interface SubDeviceActivateListener{
		/**
		 * return_code holds the server's response_code only when status is 0, and otherwise
		 * repeats status; the call is made on the worker thread, not the main thread.
		 */
		public abstract void onReturnSubDeviceActivate(int status ,int return_code ,String user_id ,String user_code ,String user_token);
	}
	
	//レスポンスコード
	// ---エラー---
	public static final int AUTH_FAIL = 301;	//ID,パスワード認証エラー
	public static final int ID_EXPIRED = 302;	//ID有効期限切れ
	
	// 呼び出し元フラグメント
	private Fragment mListener;
	
	/**
	 * コンストラクタ
	 * @param listener
	 */
	public SubDeviceActivateApi(Fragment listener){
		super();
		// Kept as a Fragment but cast to SubDeviceActivateListener at every callback, so a
		// fragment that does not implement it makes the worker throw ClassCastException instead of
		// reporting.
		mListener = listener;
	}

	/**
	 * Returns at once; each call starts its own thread, so overlapping calls run in parallel and
	 * their callbacks may arrive in any order.
	 */
	public void SubDeviceActivate(final String sub_device_id,final String password){

		final Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("sub_device_id" ,sub_device_id));
				params.add(new BasicNameValuePair("password" ,password));

				HttpPost httppost = new HttpPost("https://api.backend.example/" + API_URL);
				DefaultHttpClient client = WaZappUtils.getWaZappHttpClient();
				// The catches below map UnsupportedEncodingException to 1, ClientProtocolException
				// to 2 and any other IOException, including Jackson parse errors and the
				// missing-object case, to 3; both subclasses must stay listed before IOException
				// for their codes to be reachable.
				try {
					httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					// ----[実行]----
					HttpResponse r = client.execute(httppost);
					int status = r.getStatusLine().getStatusCode();
					HttpEntity entity = r.getEntity();
					String responseBody = EntityUtils.toString(entity);
					entity.consumeContent();
					// Releases the connection as soon as the body string is held; the finally
					// block shuts the manager down again on every path, including failures before
					// this point.
					client.getConnectionManager().shutdown();
					// ---- 処理結果判別 ----
					switch(status){
					case HttpStatus.SC_OK://HTTP_OK = 200
						int response_code = 0 ;
						String user_id = "";
						String user_code = "";
						String user_token = "";
						JsonFactory factory = new JsonFactory();
						JsonParser parser = factory.createParser(responseBody);
						JsonToken token = JsonToken.NOT_AVAILABLE;
						// Walks tokens until the root object closes. For
						// {"response_code":0,"user_id":"u1"} it sees START_OBJECT (no name), then
						// response_code with value 0, then user_id with "u1", then END_OBJECT,
						// which ends the loop; a key missing from the body keeps its default of 0
						// or the empty string.
						while(token != JsonToken.END_OBJECT){
							token = parser.nextToken();
							if(token == null){
								// Running out of tokens, as with an empty body, is reported like
								// any other I/O failure, with status 3.
								throw new IOException("No JSON object in response body");
							}
							//paresecheck
							String currentName = parser.getCurrentName();
							if(currentName != null){
								// Steps from the field name onto its value, so the getters below
								// read the value rather than the key.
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
									// Skipping the whole nested object or array of an unknown key
									// keeps its inner END_OBJECT from ending the loop early.
									parser.skipChildren();//無視
								}
							}
						}
						((SubDeviceActivateListener) mListener).onReturnSubDeviceActivate(0 ,response_code ,user_id , user_code , user_token);
						break;
					default:
						((SubDeviceActivateListener) mListener).onReturnSubDeviceActivate(status ,status ,null, null, null);
						break;
					}
				} catch (UnsupportedEncodingException e) {
					((SubDeviceActivateListener) mListener).onReturnSubDeviceActivate(1 ,1 ,null, null, null);
				} catch (ClientProtocolException e) {
					((SubDeviceActivateListener) mListener).onReturnSubDeviceActivate(2 ,2 ,null, null, null);
				} catch (IOException e) {
					((SubDeviceActivateListener) mListener).onReturnSubDeviceActivate(3 ,3 ,null, null, null);
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		});
		thread.start();
	}

}
