/*
 * Posts a Twitter ID to the matching endpoint from a new worker thread and passes the outcome to
 * the constructor's Fragment, cast to MatchingTwitterListener at delivery. twitter_name is not
 * sent. It comes back with twitter_id in every callback, including failures, so the caller can
 * tell which lookup finished. The 200 and non-200 cases set locals and share the single callback
 * after the switch. Exception paths call back from their catch blocks, and the finally block then
 * releases the HTTP client.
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
=============================================================================
<API>
　1.0/matching_twitter

<概要>
　TwitterのIDをマッチングする

<要求パラメータ>
　・ user_code ：ユーザーコード
　・ user_token ：ユーザートークン

　・ twitter_id ：TwitterのID

<応答パラメータ>
　・ response_code
　	 1 = 上記以外のエラー

　	・ user_id ：見つかったユーザーID（マッチングしたユーザーがいない場合はなし）

<応答例>
　{
　	"response_code" : 0
　}

　http status code
　　200 = 正常
=============================================================================
 */

public class MatchingTwitterApi {

	/**
	 * Named response_code values whose numbers overlap HTTP statuses that non-200 replies also put
	 * in response_code. error_code 0 marks a parsed body.
	 */
	public static final int ALREADY_FRIEND = 303;

	public static final int NO_MATCH = 302;

	public static final int INVALID_USER = 301;

	public interface MatchingTwitterListener {

		/**
		 * @param error_code
		 *            0:Success , 1:UnsupportedEncodingException , 2:ClientProtocolException , 3:IOException
		 * @param response_code
		 * @param user_id
		 * @param twitter_name
		 * @param twitter_id
		 */
		public void onReturnMatchingTwitter(String twitter_name,
				String twitter_id, int error_code, int response_code,
				String user_id);

	}

	static final String API_URL = "1.0/matching_twitter";

	private Fragment mListener = null;

	public MatchingTwitterApi(Fragment mListener) {
		this.mListener = mListener;
	}

	public void MatchingTwitter(final String twitter_name,
			final String user_code, final String user_token,
			final String twitter_id) {

		Thread thread = new Thread(new Runnable() {
			public void run() {

				int error_code = 0;
				int response_code = 0;
				// Stays empty if a 200 body has no user_id: {"response_code":0} gives user_id "".
				// Only the non-200 and exception paths give null.
				String user_id = "";

				// サーバーへ送信
				// データはUrlEncodeで渡す
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_code",
						user_code));
				nameValuePairs.add(new BasicNameValuePair("user_token",
						user_token));
				nameValuePairs.add(new BasicNameValuePair("twitter_id",
						twitter_id));
				HttpPost httpPost = new HttpPost("https://api.chatapp.example/" + API_URL);
				// Declared outside the try and null-checked in finally, because setEntity can
				// throw before getWaZappHttpClient has run.
				DefaultHttpClient httpClient = null;

				try {

					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));

					httpClient = WaZappUtils
							.getWaZappHttpClient();

					HttpResponse response = httpClient.execute(httpPost);
					int code = response.getStatusLine().getStatusCode();

					HttpEntity resEntity = response.getEntity();
					String s = EntityUtils.toString(resEntity);
					resEntity.consumeContent();
					// The body is already in s, so the connection is shut down here. The finally
					// covers the paths that throw before this line.
					httpClient.getConnectionManager().shutdown();

					switch (code) {
					case HttpStatus.SC_OK:

						// JSONパーズ処理
						JsonFactory jc = new JsonFactory();
						JsonParser parser = jc.createParser(s);

						// Loops to the first END_OBJECT at top level, and skipChildren steps over
						// nested objects or arrays under other names so their closing tokens do
						// not end it. A null token, for example from an empty body, becomes error
						// 3.
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							if (parser.getCurrentToken() == null)
								throw new IOException("Unexpected end of JSON input");

							String name = parser.getCurrentName();
							if (name == null)
								continue;

							// ポインタを進めて値を取り出す
							parser.nextToken();
							if (name.equals("response_code")) {
								response_code = parser.getIntValue();

							} else if (name.equals("user_id")) {
								user_id = parser.getText();

							} else {
								parser.skipChildren();
							}
						}

						break;

					default:
						// Any non-200 status, such as 404, is reported as error_code 404 and
						// response_code 404 with user_id null.
						error_code = code;
						response_code = code;
						user_id = null;
						break;

					}

					onReturnListener(error_code,
							response_code, user_id, twitter_name, twitter_id);

				} catch (UnsupportedEncodingException e) {
					onReturnListener(1, 1, null, twitter_name,
							twitter_id);

				} catch (ClientProtocolException e) {
					onReturnListener(2, 2, null, twitter_name,
							twitter_id);
				} catch (IOException e) {
					onReturnListener(3, 3, null, twitter_name,
							twitter_id);
				} finally {
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}

			private void onReturnListener(int errorCode, int responseCode,
					String userId, String twitterName,
					String twitterId) {
				((MatchingTwitterListener) mListener).onReturnMatchingTwitter(
						twitterName, twitterId, errorCode,
						responseCode, userId);
			}
		});
		thread.start();
	}

}
