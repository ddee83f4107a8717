/*
 * Registers a phone number by posting it as a UTF-8 form on a new background thread, along with
 * the user's code and token when they are present. The server's answer goes to the Fragment
 * through PhoneRegistListener. On HTTP 200 the JSON body supplies response_code, user_id,
 * user_code, user_token and limit_time, passed with a result of 0. Another status passes the
 * status as both codes and nulls for the strings, and encoding, protocol or I/O failures pass 1, 2
 * or 3 with nulls. The callback runs on the worker thread.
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
 * 電話番号登録用API
 *
 */
public class PhoneRegistApi {

	private Fragment mListener;
	
	public interface PhoneRegistListener{
		/**
		 * The four strings are empty when a 200 body lacks them and null on every other path, so
		 * callers can tell a parsed reply from a failure.
		 */
		public void onReturnPhoneRegist(int result, int response_code, String user_id, String user_code, String user_token, String limit_time);
	}

	/**
	 * constructor
	 * @param context
	 */
	public PhoneRegistApi(Fragment context) {
		this.mListener = context;
	}
	
	/**
	 * 既に登録されている電話番号
	 */
	public static final int ALREADY_NUMBER = 301;
	
	/**
	 * 誤ったユーザの場合
	 */
	public static final int INVALID_USER = 302;

	/**
	 * SMS送信 短時間の制限
	 */
	public static final int SHORT_LIMIT = 303;

	/**
	 * SMS送信 長時間の制限
	 */
	public static final int LONG_LIMIT = 304;
	
	static final String API_URL = "2.0/phone_regist";
	
	/**
	 * 電話番号を登録する
	 */
	public void PhoneRegist(final String user_code, final String user_token, final String phone_number)
	{
		final int result = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response_code = 0;
				String user_id = "";
				String registed_user_code = "";
				String registed_user_token = "";
				String limit_time = "";

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				// A null user_code or user_token is left out of the form, so the request can carry
				// the phone number alone; phone_number is always sent.
				if(user_code != null)
					nameValuePairs.add(new BasicNameValuePair("user_code", user_code));
				if (user_token != null)
					nameValuePairs.add(new BasicNameValuePair("user_token", user_token));
				nameValuePairs.add(new BasicNameValuePair("phone_number", phone_number));


				HttpPost httpPost = new HttpPost("https://api.app-server.example/" + API_URL);
				// Null until the client is obtained, so the finally block shuts it down only if it
				// was created.
				DefaultHttpClient httpClient = null;
				try {
					//postパラメータセット
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					//リクエスト送信、レスポンス受信処理
					httpClient = WaZappUtils.getWaZappHttpClient();
					HttpResponse response = httpClient.execute(httpPost);
					int code = response.getStatusLine().getStatusCode();

					HttpEntity resEntity = response.getEntity();
					String json = EntityUtils.toString(resEntity);

					resEntity.consumeContent();

					//JSON解析処理
					if (code == 200) {
						//返ってきたJSONの解析
						JsonFactory factory = new JsonFactory();
						JsonParser parser = factory.createParser(json);

						JsonToken token;
						// Stops at the first END_OBJECT; each field name is followed by nextToken
						// to reach its value, and values of unknown fields are skipped whole.
						while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
							if (token == null)
								throw new IOException("Unexpected end of JSON input");

							//属性名のチェック
							String name = parser.getCurrentName();
							if (name != null) {
								//次のトークンに進む
								parser.nextToken();
								if (name.equals("response_code")) {
									response_code = parser.getIntValue();
								} else if (name.equals("user_id")) {
									// getText returns the value's text form, so a numeric user_id
									// arrives as its digits, e.g. 123 becomes "123".
									user_id = parser.getText();
								} else if (name.equals("user_code")) {
									registed_user_code = parser.getText();
								} else if (name.equals("user_token")) {
									registed_user_token = parser.getText();
								} else if (name.equals("limit_time")) {
									limit_time = parser.getText();
								} else {
									parser.skipChildren();
								}
							}
						}
						//パース完了
						((PhoneRegistListener) mListener).onReturnPhoneRegist(
								result, response_code, user_id, registed_user_code, registed_user_token, limit_time);
					}
					else {
						((PhoneRegistListener) mListener).onReturnPhoneRegist(code, code, null, null, null, null);
					}
				} catch (UnsupportedEncodingException e) {
                    ((PhoneRegistListener) mListener).onReturnPhoneRegist(1, 1, null, null, null, null);
				} catch (ClientProtocolException e) {
                    ((PhoneRegistListener) mListener).onReturnPhoneRegist(2, 2, null, null, null, null);
				} catch (IOException e) {
                    ((PhoneRegistListener) mListener).onReturnPhoneRegist(3, 3, null, null, null, null);
				} finally {
					//接続をクローズ
					if (httpClient != null) {
						// Runs after parsing and on every exception path, so this is the one place
						// the client is shut down.
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
		}).start();
	}
}
