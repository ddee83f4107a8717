/*
 * Exchanges an ID and password for user_id, user_code and user_token. A new thread posts both as a
 * form, reads those keys and response_code from the JSON reply, and passes them to the Fragment
 * cast to RestoreAuthListener. A 200 reply is passed on with type 0 and the server's
 * response_code, whatever its value. Any other status and each request failure are passed on with
 * null strings.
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
 * WaZappのAPIをコールするためのクラスです。
 * Apiのレスポンスは、呼び出し時に設定したListenerのコールバックメソッドで受け取ります。
 */
public class RestoreAuthApi {
	static final String API_URL = "1.0/restore_auth";

	/**
	 * Each callback casts this to RestoreAuthListener, so the Fragment given must implement it.
	 */
	private Fragment mListener;
	
	public static final int INVALID_ID = 301;
	public static final int INVALID_PASSWORD = 302;
	
	/**
	 * 返却用リスナーの定義
	 * Fragmentで、このインターフェースを継承して使用します
	 */
	public interface RestoreAuthListener {
		/**
		 * 返却データを取得します。
		 * id, code, tokenがnullの場合は送信に失敗（HTTP・リクエスト エラー）した事を意味しています。
		 * @param type 0：正常 0以外：HTTPステータスまたはリクエストエラー(1〜3)
		 * @param responseCode  エラーコード
		 * @param id  ID
		 * @param code 利用者コード
		 * @param token ユーザートークン
		 */
		void onReturnRestoreAuth(int type, int responseCode, String id, String code, String token);
	}
	
	/**
	 * Fragmentを指定してオブジェクトを生成します。
	 * @param callback  受け取ったクライアントのFragment
	 * 
	 */
	public RestoreAuthApi(Fragment callback) {
		// コールバックを設定
		mListener = callback;
	}

	/**
	 * 認証情報の復元
	 * 非同期、すぐに戻る
	 * @param id  ID
	 * @param password  パスワード
	 */
	public void RestoreAuth(final String id
		, final String password){

		// RestoreAuth returns at once; the request and the listener call run on this worker
		// thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("id", id));
				params.add(new BasicNameValuePair("password", password));
				
				// クライアントを作成
				HttpPost httpPost = new HttpPost("https://api2.msgservice.example/1.0/restore_auth");
				// Declared before try so the finally can reach it; it stays null if encoding the
				// form throws, and the finally then skips the shutdown.
				DefaultHttpClient httpClient = null;
				
				try {
					HttpResponse httpResponse;
					
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					httpClient = WaZappUtils.getWaZappHttpClient();
					httpResponse = httpClient.execute(httpPost);
					
					final int responseCode = httpResponse.getStatusLine().getStatusCode();
					final HttpEntity responseEntity = httpResponse.getEntity();
					final String responseBody = EntityUtils.toString(responseEntity);
					responseEntity.consumeContent();
					// Shut down once the body is in memory; the finally shuts down again, which
					// also covers paths where an exception skipped this line.
					httpClient.getConnectionManager().shutdown();
					
					switch (responseCode) {
					case 200:
						// jacksonのパーサーを作成
						JsonFactory jsonFactory = new JsonFactory();
						JsonParser jp = jsonFactory.createParser(responseBody);
						String name;
						int response_code=0;
						// Missing keys stay "", so the strings are null only in the HTTP and
						// request error callbacks.
						String user_id="";
						String user_code="";
						String user_token="";
						JsonToken token;
						// The token is kept so that end of input, a null token, can be caught;
						// otherwise a truncated body would loop forever on the null name. The
						// IOException is reported as 3.
						while ((token = jp.nextToken()) != JsonToken.END_OBJECT) {
							if (token == null) {
								throw new IOException("Unexpected end of JSON input");
							}
							name = jp.getCurrentName();
							if (name == null) {
								continue;
							}
							jp.nextToken();
							if (name.equals("response_code")) {
								response_code = jp.getIntValue();
							} else if (name.equals("user_id")) {
								user_id = jp.getText();
							} else if (name.equals("user_code")) {
								user_code = jp.getText();
							} else if (name.equals("user_token")) {
								user_token = jp.getText();
							} else {
								jp.skipChildren();
							}
						}
						((RestoreAuthListener)mListener).onReturnRestoreAuth(0, response_code, user_id, user_code, user_token);
						break;
					// Any status but 200, e.g. 401, becomes (401, 401, null, null, null) without
					// parsing the body.
					default:
						// responseCodeを0でなくして、HTTPのレスポンスコードを返却にセット
						((RestoreAuthListener)mListener).onReturnRestoreAuth(responseCode, responseCode, null, null, null);
						break;
					}
				} catch (UnsupportedEncodingException e) {
					// リクエストエラーが発生
					((RestoreAuthListener)mListener).onReturnRestoreAuth(1, 1, null, null, null);
				} catch (ClientProtocolException e) {
					// リクエストエラーが発生
					((RestoreAuthListener)mListener).onReturnRestoreAuth(2, 2, null, null, null);
				} catch (IOException e) {
					// リクエストエラーが発生
					((RestoreAuthListener)mListener).onReturnRestoreAuth(3, 3, null, null, null);
				} finally {
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
				
			}
		}).start();
	}
}
