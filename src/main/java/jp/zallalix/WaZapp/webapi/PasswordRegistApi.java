/*
 * Registers or changes the password on the server from a new worker thread and reports the result
 * to the constructor's Fragment cast to PasswordRegistListener. Only response_code is read from a
 * 200 body, and all other fields are skipped. The listener receives just two integers, so success,
 * server-side refusals and transport failures must all be told apart from error_code and
 * response_code.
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
　1.0/password_regist

<概要>
　パスワード登録/変更

<要求パラメータ>
　・ user_code ：ユーザーコード
　・ user_token ：ユーザートークン

　・ new_password : 新しいパスワード
　・ old_password : 古いパスワード（新規登録の場合は指定しない）

<応答パラメータ>
　・ response_code
　	 1 = 上記以外のエラー
　	 301＝無効なユーザー(ユーザーコードもしくはユーザートークンで認証できなかった場合）
	 302=既に登録済みです
	 303=未登録です
	 304=認証失敗です

<応答例>
　{
　	"response_code" : 0
　}

　http status code
　　200 = 正常
=============================================================================
*/

public class PasswordRegistApi {

	/**
	 * Named values from the response_code table in the class comment. error_code tells them apart
	 * from HTTP statuses with the same numbers: an HTTP 303 gives (303, 303), but a refusal for
	 * being unregistered gives (0, 303).
	 */
	public static final int NOT_SETTING = 303;

	public static final int AUTH_FAIL = 304;

	public static final int ALREDY_SETTING = 302;

	public static final int INVALID_USER = 301;

	public interface PasswordRegistListener {

		/**
		 * @param error_code
		 *            0:Success , 1:UnsupportedEncodingException , 2:ClientProtocolException , 3:IOException
		 * @param response_code
		 */
		public void onReturnPasswordRegist(int error_code, int response_code);

	}

	static final String API_URL = "1.0/password_regist";
	
	private Fragment mListener = null;

	public PasswordRegistApi(Fragment mListener) {
		this.mListener = mListener;
	}

	public void PasswordRegist(final String user_code, final String user_token,
			final String new_password, final String old_password) {

		Thread thread = new Thread(new Runnable() {
			public void run() {

				int error_code = 0;
				// Stays 0 if a 200 body has no response_code field, which looks the same as
				// success to the listener.
				int response_code = 0;

				// サーバーへ送信
				// データはUrlEncodeで渡す
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_code",
						user_code));
				nameValuePairs.add(new BasicNameValuePair("user_token",
						user_token));
				nameValuePairs.add(new BasicNameValuePair("new_password",
						new_password));
				// A null old_password leaves the field out of the form entirely, which is the
				// new-registration case. An empty string would still be sent as an empty field.
				if(old_password != null){
					nameValuePairs.add(new BasicNameValuePair("old_password",
							old_password));
				}
				HttpPost httpPost = new HttpPost("https://api.chatapp.example/" + API_URL);
				// Obtained before the try, so the finally can shut it down without a null check.
				DefaultHttpClient httpClient = WaZappUtils.getWaZappHttpClient();

				try {

					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));

					HttpResponse response = httpClient.execute(httpPost);
					int code = response.getStatusLine().getStatusCode();

					HttpEntity resEntity = response.getEntity();
					String s = EntityUtils.toString(resEntity);
					resEntity.consumeContent();
					httpClient.getConnectionManager().shutdown();

					switch (code) {
					case HttpStatus.SC_OK:

						// JSONパーズ処理
						JsonFactory jc = new JsonFactory();
						JsonParser parser = jc.createParser(s);

						// The same top-level scan as the other calls. A null token means the input
						// ended, for example an empty body, and gives error 3; skipChildren steps
						// over any nested value.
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

							} else {
								parser.skipChildren();
							}
						}

						break;

					default:
						// A non-200 status such as 500 is reported as (500, 500).
						error_code = code;
						response_code = code;
						break;

					}

					onReturnListener(error_code, response_code);

				} catch (UnsupportedEncodingException e) {
					// UnsupportedEncodingException and ClientProtocolException both extend
					// IOException, so they must be caught first to keep codes 1 and 2.
					onReturnListener(1, 1);
				} catch (ClientProtocolException e) {
					onReturnListener(2, 2);
				} catch (IOException e) {
					onReturnListener(3, 3);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}

			private void onReturnListener(int errorCode, int responseCode) {
				((PasswordRegistListener) mListener).onReturnPasswordRegist(
						errorCode, responseCode);
			}
		});
		thread.start();
	}

}
