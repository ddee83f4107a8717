/*
 * Asks the server to delete the user's profile photo by posting only the user's code and token as
 * a UTF-8 form on a new background thread. The result goes to the Fragment through
 * ProfilePhotoUnregistListener. With HTTP 200 the integer response_code is read from the JSON body
 * and passed with a result of 0. Any other status is passed as both arguments, and encoding,
 * protocol or I/O exceptions become (1, 1), (2, 2) or (3, 3). The callback is invoked on the
 * worker thread.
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
 * プロフィール画像削除用API
 *
 */
public class ProfilePhotoUnregistApi {

	/**
	 * Must implement ProfilePhotoUnregistListener; the cast happens at callback time, on the
	 * worker thread.
	 */
	private Fragment mListener;

	static final String API_URL = "1.0/profile_photo_unregist";

	public interface ProfilePhotoUnregistListener{
		public void onReturnProfilePhotoUnregist(int result, int response_code);
	}
	
	/**
	 * constructor
	 * @param context
	 */
	public ProfilePhotoUnregistApi(Fragment context) {
		this.mListener = context;
	}
	
	/**
	 * 誤ったユーザの場合
	 */
	public static final int INVALID_USER = 301;

	/**
	 * バックエンド（S3）エラー
	 */
	public static final int S3_ERROR = 302;
	
	/**
	 * プロフィール画像を削除する
	 */
	public void ProfilePhotoUnregist(final String user_code, final String user_token)
	{
		final int result = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response_code = 0;

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("user_code", user_code));
				nameValuePairs.add(new BasicNameValuePair("user_token", user_token));

				HttpPost httpPost = new HttpPost("https://api.app-server.example/" + API_URL);
				// Stays null if building the entity or obtaining the client throws, and the
				// finally block checks for that before shutting down.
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

					httpClient.getConnectionManager().shutdown();
					//接続をクローズ

					//JSON解析処理
					if (code == 200) {
						//返ってきたJSONの解析
						JsonFactory factory = new JsonFactory();
						JsonParser parser = factory.createParser(json);

						// Runs to the first END_OBJECT of the reply; skipChildren below consumes
						// nested objects and arrays so their closing tokens do not end it early.
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							if (parser.getCurrentToken() == null)
								throw new IOException("Unexpected end of JSON input");

							//属性名のチェック
							String name = parser.getCurrentName();
							if (name != null) {
								//次のトークンに進む
								parser.nextToken();
								if (name.equals("response_code")) {
									// Only response_code is kept; e.g.
									// {"response_code":301,"other":{}} gives callback (0, 301),
									// which is INVALID_USER.
									response_code = parser.getIntValue();
								} else {
									parser.skipChildren();
								}
							}
						}
						//パース完了
						((ProfilePhotoUnregistListener) mListener).onReturnProfilePhotoUnregist(result, response_code);
					}
					else {
						((ProfilePhotoUnregistListener) mListener).onReturnProfilePhotoUnregist(code, code);
					}
				} catch (UnsupportedEncodingException e) {
                    ((ProfilePhotoUnregistListener) mListener).onReturnProfilePhotoUnregist(1, 1);
				} catch (ClientProtocolException e) {
                    ((ProfilePhotoUnregistListener) mListener).onReturnProfilePhotoUnregist(2, 2);
				} catch (IOException e) {
                    ((ProfilePhotoUnregistListener) mListener).onReturnProfilePhotoUnregist(3, 3);
				} finally {
					if (httpClient != null) {
						// Covers the exception paths, where the shutdown after the body read was
						// never reached.
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
		}).start();
	}
}
