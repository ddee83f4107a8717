/*
 * Sends a wazapp_id on its own as a UTF-8 form POST to the wazappid_chk_uniq endpoint on a
 * background thread and reports through WazappidChkUniqApiListener. An inner try/finally shuts the
 * connection manager down right after the status and body are read, before parsing. Only
 * response_code is taken from a 200 body; any other status is passed through, and exceptions
 * become status 1, 2 or 3.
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

public class WazappidChkUniqApi {
	/*--------------------------------------------------
	 * インターフェースクラス定義
	 *--------------------------------------------------*/
	public interface WazappidChkUniqApiListener{
		/**
		 * response_code is the server's value only when status is 0, or 0 if the key is absent;
		 * otherwise it repeats status. Called on the worker thread.
		 */
		public abstract void onReturnWazappidChkUniqApi(int status ,int response_code);
	}
	
	//定数値
	// ---エラー---
	public static final int ALREADY_USE = 301;	//ID使用済
	public static final int NG_WORD = 302;//不正なIDが使用されています。
	
	// API URL
	static final String API_URL = "1.0/wazappid_chk_uniq";
	// 呼び出し元フラグメント
	private Fragment mListener;
	
	/**
	 * Leaves mListener null, so an instance built this way has no listener to report results to.
	 */
	public WazappidChkUniqApi(){
		super();
	}
	
	public WazappidChkUniqApi(Fragment listener){
		super();
		// Cast to WazappidChkUniqApiListener at each callback; the fragment must implement it or
		// the worker throws ClassCastException.
		mListener = listener;
	}
	
	/**
	 * Returns at once; each call runs on a new thread, so results of overlapping checks may arrive
	 * in any order.
	 */
	public void WazappidChkUniq(final String wazapp_id){
		final Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("wazapp_id" ,wazapp_id));
				
				HttpPost httppost = new HttpPost("https://api.backend.example/" + API_URL);
				// UnsupportedEncodingException gives 1, ClientProtocolException 2, other
				// IOExceptions, including parse errors, 3; the subclasses must be caught before
				// IOException.
				try {
					httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					// ----[実行]----
					DefaultHttpClient client = WaZappUtils.getWaZappHttpClient();
					// Declared before the inner try so the switch can read them; it runs only
					// after execute and toString succeeded, since the finally block rethrows their
					// exceptions.
					int status;
					String responseBody;
					try {
						HttpResponse r = client.execute(httppost);
						status = r.getStatusLine().getStatusCode();
						HttpEntity entity = r.getEntity();
						responseBody = EntityUtils.toString(entity);
						entity.consumeContent();
					} finally {
						// Always runs, whether or not execute throws, before the body is parsed.
						client.getConnectionManager().shutdown();
					}
					// ---- 処理結果判別 ----
					switch(status){
					case HttpStatus.SC_OK://HTTP_OK = 200
						int response_code = 0;
						JsonFactory factory = new JsonFactory();
						JsonParser parser = factory.createParser(responseBody);
						JsonToken token = JsonToken.NOT_AVAILABLE;
						// For {"response_code":301} the loop sees START_OBJECT, then the key with
						// value 301, then END_OBJECT, and reports 0 with 301; unknown keys' nested
						// values are skipped whole.
						while(token != JsonToken.END_OBJECT){
							token = parser.nextToken();
							if(token == null){
								// An empty body has no tokens and is reported as status 3.
								throw new IOException("No JSON object in response body");
							}
							//paresecheck
							String currentName = parser.getCurrentName();
							if(currentName != null){
								token = parser.nextToken();
								if(currentName.equals("response_code")){
									response_code = parser.getIntValue();
								}else{
									parser.skipChildren();//無視
								}
							}
						}
						((WazappidChkUniqApiListener) mListener).onReturnWazappidChkUniqApi(0 ,response_code);
						break;
					default:
						((WazappidChkUniqApiListener) mListener).onReturnWazappidChkUniqApi(status ,status);
						break;
					}
				} catch (UnsupportedEncodingException e) {
					((WazappidChkUniqApiListener) mListener).onReturnWazappidChkUniqApi(1 ,1);
				} catch (ClientProtocolException e) {
					((WazappidChkUniqApiListener) mListener).onReturnWazappidChkUniqApi(2 ,2);
				} catch (IOException e) {
					((WazappidChkUniqApiListener) mListener).onReturnWazappidChkUniqApi(3 ,3);
				}
			}
		});
		thread.start();
	}
}
