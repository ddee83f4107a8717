/*
 * Sends a phone number, the user's code and token, and a PIN code as a UTF-8 form POST on a new
 * background thread, then reports the outcome to the Fragment given to the constructor through
 * PhoneActivateListener. On HTTP 200 it reads the integer response_code from the JSON body and
 * passes (0, response_code). Any other status is passed as both arguments, and encoding, protocol
 * or I/O failures pass 1, 2 or 3. The callback runs on the worker thread, so the Fragment must
 * implement the interface and deal with threading itself.
 */
package jp.zallalix.WaZapp.webapi;

import android.support.v4.app.Fragment;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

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
 * 電話番号認証用API
 *
 */
public class PhoneActivateApi {

	/**
	 * Held as a Fragment but cast to PhoneActivateListener at every callback, so a Fragment that
	 * does not implement it fails with a ClassCastException on the worker thread.
	 */
	private Fragment mListener;
	
	public interface PhoneActivateListener{
		public void onReturnPhoneActivate(int result, int response_code);
	}
	
	/**
	 * constructor
	 * @param context
	 */
	public PhoneActivateApi(Fragment context) {
		this.mListener = context;
	}
	
	/**
	 * PIN CODE が不正
	 */
	public static final int INVALID_PIN_CODE = 301;
	
	static final String API_URL = "2.0/phone_activate";
	
	/**
	 * PIN CODE で電話番号を認証する
	 */
	public void PhoneActivate(final String user_code, final String user_token, final String phone_number,final String pin_code)
	{
		// Final so the Runnable can capture it; the first callback argument is always 0 on a 200
		// response.
		final int result = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response_code = 0;

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("user_code", user_code));
				nameValuePairs.add(new BasicNameValuePair("user_token", user_token));
				nameValuePairs.add(new BasicNameValuePair("phone_number", phone_number));
				nameValuePairs.add(new BasicNameValuePair("pin_code", pin_code));

				HttpPost httpPost = new HttpPost("https://api.app-server.example/" + API_URL);
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					//postパラメータセット
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					//リクエスト送信、レスポンス受信処理
					HttpResponse response = httpClient.execute(httpPost);
					int code = response.getStatusLine().getStatusCode();

					HttpEntity resEntity = response.getEntity();
					String json = EntityUtils.toString(resEntity);

					resEntity.consumeContent();

					httpClient.getConnectionManager().shutdown();
					//接続をクローズ

					//JSON解析処理
					if (code == 200) {
						//返ってきたJSONの解析
						JsonFactory factory = new JsonFactory();
						JsonParser parser = factory.createParser(json);

						JsonToken token;
						// Stops at the first END_OBJECT; nested objects and arrays are skipped
						// below so their closing token cannot end the loop early.
						while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
							// A null token means the input ended before the closing brace; the
							// thrown IOException is reported as (3, 3).
							if (token == null)
								throw new IOException("Unexpected end of JSON input");

							//属性名のチェック
							String name = parser.getCurrentName();
							if (name != null) {
								//次のトークンに進む
								parser.nextToken();
								if (name.equals("response_code")) {
									// For {"response_code":301} this gives callback (0, 301),
									// which matches INVALID_PIN_CODE; if the field is absent it
									// stays 0.
									response_code = parser.getIntValue();
								} else {
									parser.skipChildren();
								}
							}
						}
						//パース完了
						((PhoneActivateListener) mListener).onReturnPhoneActivate(result, response_code);
					}
					else {
						((PhoneActivateListener) mListener).onReturnPhoneActivate(code, code);
					}
				} catch (UnsupportedEncodingException e) {
                    ((PhoneActivateListener) mListener).onReturnPhoneActivate(1, 1);
				} catch (ClientProtocolException e) {
                    ((PhoneActivateListener) mListener).onReturnPhoneActivate(2, 2);
				} catch (IOException e) {
                    ((PhoneActivateListener) mListener).onReturnPhoneActivate(3, 3);
				} finally {
					// Runs on every outcome, including exceptions thrown before the shutdown after
					// the body read.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
}
