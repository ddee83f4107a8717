/*
 * Saves the user's profile on a new background thread. It posts the user's code and token, plus
 * whichever of wazapp_id, wazapp_name, country, area, birthday, language and gender are non-null,
 * as a UTF-8 form. The reply goes to the Fragment through ProfileRegistListener. A 200 response
 * gives (0, response_code) parsed from the JSON body, another status gives the status twice, and
 * encoding, protocol or I/O failures give 1, 2 or 3. Values are sent as given, with no format
 * checks here.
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
 * プロフィール登録用API
 *
 */
public class ProfileRegistApi {

	/**
	 * Cast to ProfileRegistListener at every callback, so the Fragment must implement that
	 * interface.
	 */
	private Fragment mListener;

	static final String API_URL = "1.0/profile_regist";

	public interface ProfileRegistListener{
		public void onReturnProfileRegist(int result, int response_code);
	}
	
	/**
	 * constructor
	 * @param context
	 */
	public ProfileRegistApi(Fragment context) {
		this.mListener = context;
	}
	
	/**
	 * 誤ったユーザの場合
	 */
	public static final int INVALID_USER = 301;
	
	/**
	 * WAZAPP IDが不正
	 */
	public static final int INVALID_WAZAPPID = 302;
	
	/**
	 * プロフィールを登録する
	 */
	public void ProfileRegist(final String user_code, final String user_token, final String wazapp_id,
							  final String wazapp_name, final String country, final String area, final String birthday,
							  final String language, final String gender)
	{
		// Final so the Runnable can capture it; it is the result argument only when the status is
		// 200.
		final int result = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response_code = 0;

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				// user_code and user_token are always sent; the seven profile fields below are
				// optional.
				nameValuePairs.add(new BasicNameValuePair("user_code", user_code));
				nameValuePairs.add(new BasicNameValuePair("user_token", user_token));
				// A null field is omitted rather than sent, so a call with only gender set posts
				// just three pairs.
				if (wazapp_id != null) {
					nameValuePairs.add(new BasicNameValuePair("wazapp_id", wazapp_id));
				}
				if (wazapp_name != null)
					nameValuePairs.add(new BasicNameValuePair("wazapp_name", wazapp_name));
				if (country != null)
					nameValuePairs.add(new BasicNameValuePair("country", country));
				if (area != null)
					nameValuePairs.add(new BasicNameValuePair("area", area));
				if (birthday != null)
					nameValuePairs.add(new BasicNameValuePair("birthday", birthday));
				if (language != null)
					nameValuePairs.add(new BasicNameValuePair("language", language));
				if (gender != null)
					nameValuePairs.add(new BasicNameValuePair("gender", gender));

				HttpPost httpPost = new HttpPost("https://api.app-server.example/" + API_URL);
				DefaultHttpClient httpClient = null;
				try {
					//postパラメータセット
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					//リクエスト送信、レスポンス受信処理
					httpClient = WaZappUtils.getWaZappHttpClient();
					HttpResponse response = httpClient.execute(httpPost);
					// The status alone decides between parsing and reporting the code, e.g. 503
					// gives callback (503, 503).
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

						while (parser.nextToken() != JsonToken.END_OBJECT) {
							// nextToken returns null at end of input; without this check a reply
							// lacking its closing brace would loop forever, and the IOException
							// instead reaches the callback as (3, 3).
							if (parser.getCurrentToken() == null)
								throw new IOException("Unexpected end of JSON input");

							//属性名のチェック
							String name = parser.getCurrentName();
							if (name != null) {
								//次のトークンに進む
								parser.nextToken();
								if (name.equals("response_code")) {
									// Holds 301 or 302 for the named constants; if the field is
									// absent it stays 0 and the callback gets (0, 0).
									response_code = parser.getIntValue();
								} else {
									parser.skipChildren();
								}
							}
						}
						//パース完了
						((ProfileRegistListener) mListener).onReturnProfileRegist(result, response_code);
					}
					else {
						((ProfileRegistListener) mListener).onReturnProfileRegist(code, code);
					}
				} catch (UnsupportedEncodingException e) {
                    ((ProfileRegistListener) mListener).onReturnProfileRegist(1, 1);
				} catch (ClientProtocolException e) {
                    ((ProfileRegistListener) mListener).onReturnProfileRegist(2, 2);
				} catch (IOException e) {
                    ((ProfileRegistListener) mListener).onReturnProfileRegist(3, 3);
				} finally {
					if (httpClient != null) {
						// Reached on every path, including exceptions thrown before the shutdown
						// after the body read.
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
		}).start();
	}
}
