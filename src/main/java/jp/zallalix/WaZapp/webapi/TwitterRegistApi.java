/*
 * Sends user_code, user_token and twitter_id as a UTF-8 form POST to the twitter_regist endpoint
 * on a background thread and passes the outcome to TwitterRegistListener, which the constructor's
 * fragment must implement. An inner try/finally shuts the connection manager down right after the
 * status and body are read, so the connection is released before parsing and also when execute
 * throws. Only response_code is taken from a 200 body; other statuses are passed through, and
 * exceptions become status 1, 2 or 3.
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

/**
 * Twitter連携認証用
 */
public class TwitterRegistApi {
	/*--------------------------------------------------
	 * インターフェースクラス定義
	 *--------------------------------------------------*/
	public interface TwitterRegistListener{
		/**
		 * response_code is the server's value only when status is 0, defaulting to 0 if the key is
		 * absent; on other paths it equals status. Called on the worker thread.
		 */
		public abstract void onReturnTwitterRegist(int status ,int response_code);
	}

	// API URL
	static final String API_URL = "1.0/twitter_regist";

	/*----- レスポンスコード -----*/
	public static final int INVALID_USER = 301 ;//無効なユーザ
	public static final int ALREADY_TWITTERID = 302;//すでに登録済のTwitterIDが存在する

	// 呼び出し元フラグメント
	private Fragment mListener;
	
	/**
	 * コンストラクタ
	 * @param listener
	 */
	public TwitterRegistApi(Fragment listener){
		super();
		// Cast to TwitterRegistListener when reporting, so the fragment must implement it or the
		// worker throws ClassCastException.
		mListener = listener;
	}

	/**
	 * Starts a new thread per call and returns immediately; concurrent calls report in whatever
	 * order they finish.
	 */
	public void TwitterRegist(final String user_code ,final String user_token ,final String twitter_id){

		final Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user_code" ,user_code));
				params.add(new BasicNameValuePair("user_token" ,user_token));
				params.add(new BasicNameValuePair("twitter_id" ,twitter_id));

				HttpPost httppost = new HttpPost("https://api.backend.example/" + API_URL);
				// Catch order matters: UnsupportedEncodingException gives 1 and
				// ClientProtocolException gives 2, and only then does any other IOException, parse
				// errors included, give 3.
				try {
					httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					// ----[実行]----
					DefaultHttpClient client = WaZappUtils.getWaZappHttpClient();
					// Declared before the inner try so the switch can read them; it is reached
					// only when execute and toString both succeeded, since the finally block does
					// not swallow their exceptions.
					int status;
					String responseBody;
					try {
						HttpResponse r = client.execute(httppost);
						status = r.getStatusLine().getStatusCode();
						HttpEntity entity = r.getEntity();
						responseBody = EntityUtils.toString(entity);
						entity.consumeContent();
					} finally {
						// Always runs, success or failure, before any parsing starts.
						client.getConnectionManager().shutdown();
					}
					// ---- 処理結果判別 ----
					switch(status){
					case HttpStatus.SC_OK://HTTP_OK = 200
						int response_code = 0;
						JsonFactory factory = new JsonFactory();
						JsonParser parser = factory.createParser(responseBody);
						JsonToken token = JsonToken.NOT_AVAILABLE;
						// Given {"response_code":302,"note":[1,2]}, the loop reads 302, skips the
						// note array whole, and stops at the closing END_OBJECT of the root.
						while(token != JsonToken.END_OBJECT){
							token = parser.nextToken();
							if(token == null){
								// A body with no tokens left, such as an empty one, is reported as
								// status 3.
								throw new IOException("No JSON object in response body");
							}
							//paresecheck
							String currentName = parser.getCurrentName();
							if(currentName != null){
								// Advances from the key to its value so getIntValue reads the
								// number; a non-numeric value throws a parse error, ending as
								// status 3.
								token = parser.nextToken();
								if(currentName.equals("response_code")){
									response_code = parser.getIntValue();
								}else{
									parser.skipChildren();//無視
								}
							}
						}
						((TwitterRegistListener) mListener).onReturnTwitterRegist(0 ,response_code);
						break;
					default:
						((TwitterRegistListener) mListener).onReturnTwitterRegist(status ,status);
						break;
					}
				} catch (UnsupportedEncodingException e) {
					((TwitterRegistListener) mListener).onReturnTwitterRegist(1 ,1);
				} catch (ClientProtocolException e) {
					((TwitterRegistListener) mListener).onReturnTwitterRegist(2 ,2);
				} catch (IOException e) {
					((TwitterRegistListener) mListener).onReturnTwitterRegist(3 ,3);
				}
			}
		});
		thread.start();
	}
}
