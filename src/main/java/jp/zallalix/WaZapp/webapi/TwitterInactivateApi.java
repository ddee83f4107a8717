/*
 * Sends user_code, user_token and twitter_id as a UTF-8 form POST to the twitter_inactivate
 * endpoint on a background thread and hands the result to TwitterInactivateListener, which the
 * constructor's fragment must implement. Only response_code is read from a 200 body; other keys
 * are skipped. The client is fetched inside the try and held in a variable that starts null, so
 * the finally block can tell whether there is a connection manager to shut down.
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

public class TwitterInactivateApi {
	/*--------------------------------------------------
	 * インターフェースクラス定義
	 *--------------------------------------------------*/
	public interface TwitterInactivateListener{
		/**
		 * status 0 means a 200 body was parsed and response_code is the server's value, or 0 if
		 * the key is absent; otherwise both arguments carry the same value, the HTTP status or 1,
		 * 2 or 3 for the exception kinds.
		 */
		public abstract void onReturnTwitterInactivate(int status ,int response_code);
	}

	// API URL
	static final String API_URL = "1.0/twitter_inactivate";

	/*----- レスポンスコード -----*/
	public static final int INVALID_USER = 301 ;//無効なユーザ

	// 呼び出し元フラグメント
	private Fragment mListener;
	
	/**
	 * コンストラクタ
	 * @param listener
	 */
	public TwitterInactivateApi (Fragment listener){
		super();
		// Cast to TwitterInactivateListener on every callback; a fragment without that interface
		// causes ClassCastException on the worker.
		mListener = listener;
	}

	/**
	 * Returns at once; each call runs on a thread of its own, so results of overlapping calls may
	 * arrive in any order.
	 */
	public void TwitterInactivate(final String user_code ,final String user_token ,final String twitter_id){

		final Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user_code" ,user_code));
				params.add(new BasicNameValuePair("user_token" ,user_token));
				params.add(new BasicNameValuePair("twitter_id" ,twitter_id));

				HttpPost httppost = new HttpPost("https://api.backend.example/" + API_URL);
				// Stays null if setEntity throws before the client is fetched, and the finally
				// block then skips shutdown.
				DefaultHttpClient client = null;
				// UnsupportedEncodingException becomes 1, ClientProtocolException 2, any other
				// IOException, including JSON parse failures, 3; the subclasses must precede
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
					// Released once the body is read; the finally block repeats the shutdown on
					// every path.
					client.getConnectionManager().shutdown();
					// ---- 処理結果判別 ----
					switch(status){
					case HttpStatus.SC_OK://HTTP_OK = 200
						int response_code = 0;
						JsonFactory factory = new JsonFactory();
						JsonParser parser = factory.createParser(responseBody);
						JsonToken token = JsonToken.NOT_AVAILABLE;
						// For {"response_code":301,"extra":{"a":1}} the loop takes 301 for
						// response_code, skips the extra object whole, then stops at the root
						// END_OBJECT.
						while(token != JsonToken.END_OBJECT){
							token = parser.nextToken();
							if(token == null){
								// An empty body yields no tokens and is reported as status 3.
								throw new IOException("No JSON object in response body");
							}
							//paresecheck
							String currentName = parser.getCurrentName();
							if(currentName != null){
								token = parser.nextToken();
								if(currentName.equals("response_code")){
									response_code = parser.getIntValue();
								}else{
									// Without skipChildren the nested object's END_OBJECT would
									// end the loop before later keys were read.
									parser.skipChildren();//無視
								}
							}
						}
						((TwitterInactivateListener) mListener).onReturnTwitterInactivate(0 ,response_code);
						break;
					default:
						((TwitterInactivateListener) mListener).onReturnTwitterInactivate(status ,status);
						break;
					}
				} catch (UnsupportedEncodingException e) {
					((TwitterInactivateListener) mListener).onReturnTwitterInactivate(1 ,1);
				} catch (ClientProtocolException e) {
					((TwitterInactivateListener) mListener).onReturnTwitterInactivate(2 ,2);
				} catch (IOException e) {
					((TwitterInactivateListener) mListener).onReturnTwitterInactivate(3 ,3);
				} finally {
					if(client != null){
						client.getConnectionManager().shutdown();
					}
				}
			}
		});
		thread.start();
	}
}
