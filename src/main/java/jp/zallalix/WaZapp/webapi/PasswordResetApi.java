/*
 * Sends a password reset request for the given user on a new worker thread and reports to the
 * constructor's Fragment, cast to PasswordResetListener. The request carries only user_code and
 * user_token, and a 200 body is scanned for response_code alone. The outcome reaches the listener
 * as an (error_code, response_code) pair on the worker thread.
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
　1.0/password_reset

<概要>
　パスワードのリセット

<要求パラメータ>
　・ user_code ：ユーザーコード
　・ user_token ：ユーザートークン

<応答パラメータ>
　・ response_code
　	 1 = 上記以外のエラー
　	 301=無効なユーザー(ユーザーコードもしくはユーザートークンで認証できなかった場合）

<応答例>
　{
　	"response_code" : 0
　}

　http status code
　　200 = 正常
=============================================================================
*/

public class PasswordResetApi {

	/**
	 * The one named response_code value. An HTTP 301 on a non-200 reply also gives response_code
	 * 301, but with error_code 301, while this server result comes with error_code 0.
	 */
	public static final int INVALID_USER = 301;

	public interface PasswordResetListener {

		/**
		 * @param error_code
		 *            0:Success , 1:UnsupportedEncodingException , 2:ClientProtocolException , 3:IOException
		 * @param response_code
		 */
		public void onReturnPasswordReset(int error_code, int response_code);

	}

	static final String API_URL = "1.0/password_reset";
	
	private Fragment mListener = null;

	public PasswordResetApi(Fragment mListener) {
		this.mListener = mListener;
	}

	public void PasswordReset(final String user_code, final String user_token) {

		Thread thread = new Thread(new Runnable() {
			public void run() {

				int error_code = 0;
				// Remains 0 when a 200 body lacks response_code, which the listener cannot tell
				// apart from success.
				int response_code = 0;

				// サーバーへ送信
				// データはUrlEncodeで渡す
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_code",
						user_code));
				nameValuePairs.add(new BasicNameValuePair("user_token",
						user_token));
				HttpPost httpPost = new HttpPost("https://api.chatapp.example/" + API_URL);
				// Taken before the try so that the finally can always release it, including after
				// an exception.
				DefaultHttpClient httpClient = WaZappUtils.getWaZappHttpClient();

				try {

					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));

					HttpResponse response = httpClient.execute(httpPost);
					int code = response.getStatusLine().getStatusCode();

					HttpEntity resEntity = response.getEntity();
					String s = EntityUtils.toString(resEntity);
					resEntity.consumeContent();
					// Parsing below uses only s, so the connection can be closed here. The finally
					// repeats the shutdown for paths that fail earlier.
					httpClient.getConnectionManager().shutdown();

					switch (code) {
					case HttpStatus.SC_OK:

						// JSONパーズ処理
						JsonFactory jc = new JsonFactory();
						JsonParser parser = jc.createParser(s);

						JsonToken token;
						// Keeping the token returned by nextToken lets the check below catch end
						// of input. An empty 200 body gives null at once and ends as error 3
						// instead of looping.
						while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
							if (token == null)
								throw new IOException("Unexpected end of JSON input");

							String name = parser.getCurrentName();
							if (name == null)
								continue;

							// ポインタを進めて値を取り出す
							parser.nextToken();
							if (name.equals("response_code")) {
								response_code = parser.getIntValue();

							} else {
								parser.skipChildren();
							}
						}

						break;

					default:
						// A non-200 status such as 502 gives (502, 502).
						error_code = code;
						response_code = code;
						break;

					}

					onReturnListener(error_code, response_code);

				} catch (UnsupportedEncodingException e) {
					// Codes 1 to 3 are below every HTTP status, so they never clash with the
					// default case. The two subclass catches must stay ahead of IOException.
					onReturnListener(1, 1);
				} catch (ClientProtocolException e) {
					onReturnListener(2, 2);
				} catch (IOException e) {
					onReturnListener(3, 3);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}

			// Runs on the worker thread. The Fragment is cast here, so one that does not implement
			// PasswordResetListener fails with a ClassCastException at delivery.
			private void onReturnListener(int errorCode, int responseCode) {
				((PasswordResetListener) mListener).onReturnPasswordReset(
						errorCode, responseCode);
			}
		});
		thread.start();
	}

}
