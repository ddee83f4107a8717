/*
 * Asks the server to create a thread for a set of users from a new worker thread, and reports
 * through the constructor's Fragment cast to NewThreadListener. NewThread and NewThreadTag send
 * identical requests to the same endpoint and parse the same fields. They differ only in which
 * listener overload receives the result, and NewThreadTag passes its tag back without sending it.
 * A 200 body yields response_code, create_at and thread_id, while non-200 statuses and exceptions
 * come back as codes with null strings. The listener is an interface holding both overloads, so an
 * implementing Fragment must provide both even if only one method here is used.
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

public class NewThreadApi {

	/**
	 * Named response_code values. The same numbers can reach response_code as HTTP statuses on a
	 * non-200 reply, so read error_code first; it is 0 only when a 200 body was parsed.
	 */
	public static final int ALREADY_THREAD = 303;

	public static final int INVALID_USER_IDS = 302;

	public static final int INVALID_USER = 301;

	public interface NewThreadListener {

		/**
		 * @param error_code
		 *            0:Success , 1:UnsupportedEncodingException , 2:ClientProtocolException , 3:IOException
		 * @param response_code
		 * @param create_at
		 * @param thread_id
		 */
		public void onReturnNewThread(int error_code, int response_code,
				String create_at, String thread_id);

		/**
		 * @param error_code
		 * @param response_code
		 * @param create_at
		 * @param thread_id
		 * @param tag
		 *            ：そのほかユーザーデータ
		 */
		public void onReturnNewThread(int error_code, int response_code,
				String create_at, String thread_id, String tag);

	}

	static final String API_URL = "1.0/new_thread";

	private Fragment mListener = null;

	public NewThreadApi(Fragment mListener) {
		this.mListener = mListener;
	}

	/**
	 * user_ids is sent as a single form field exactly as given. No splitting or joining happens
	 * here.
	 */
	public void NewThread(final String user_code, final String user_token,
			final String user_ids) {

		Thread thread = new Thread(new Runnable() {
			public void run() {

				int error_code = 0;
				int response_code = 0;
				// Empty strings remain if a 200 body omits create_at or thread_id, while the
				// non-200 and exception paths report null. This lets a caller tell a missing field
				// from a failed call.
				String create_at = "";
				String thread_id = "";

				// サーバーへ送信
				// データはUrlEncodeで渡す
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_code",
						user_code));
				nameValuePairs.add(new BasicNameValuePair("user_token",
						user_token));
				nameValuePairs.add(new BasicNameValuePair("user_ids", user_ids));
				HttpPost httpPost = new HttpPost("https://api.chatapp.example/" + API_URL);
				// Created before the try so that the finally can always shut it down. A failure in
				// this call happens outside the try and produces no callback.
				DefaultHttpClient httpClient = WaZappUtils.getWaZappHttpClient();

				try {

					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));

					HttpResponse response = httpClient.execute(httpPost);
					int code = response.getStatusLine().getStatusCode();

					HttpEntity resEntity = response.getEntity();
					String s = EntityUtils.toString(resEntity);

					resEntity.consumeContent();
					// Shut down right after reading. The finally repeats this so that paths which
					// throw earlier still release the client.
					httpClient.getConnectionManager().shutdown();

					switch (code) {
					case HttpStatus.SC_OK:

						// JSONパーズ処理
						JsonFactory jc = new JsonFactory();
						JsonParser parser = jc.createParser(s);

						// Reads top-level fields until the first END_OBJECT. For example,
						// {"response_code":0,"create_at":"t1","thread_id":"7","meta":[1]} yields
						// 0, "t1" and "7", with skipChildren passing over [1].
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							// Without this null check, an empty or cut-off body would keep
							// returning null tokens and never reach END_OBJECT.
							if (parser.getCurrentToken() == null)
								throw new IOException("Unexpected end of JSON input");

							String name = parser.getCurrentName();
							if (name == null)
								continue;

							// ポインタを進めて値を取り出す
							parser.nextToken();
							if (name.equals("response_code")) {
								// A non-numeric response_code makes getIntValue throw a parse
								// exception, which is reported as error 3.
								response_code = parser.getIntValue();

							} else if (name.equals("create_at")) {
								create_at = parser.getText();

							} else if (name.equals("thread_id")) {
								thread_id = parser.getText();

							} else {
								parser.skipChildren();
							}
						}

						break;

					default:
						error_code = code;
						response_code = code;
						create_at = null;
						thread_id = null;
						break;

					}

					onReturnListener(error_code,
							response_code, create_at, thread_id);

				} catch (UnsupportedEncodingException e) {
					// Exception codes 1 to 3 fill both slots. They are below any HTTP status, so
					// they never collide with the non-200 case.
					onReturnListener(1, 1, null, null);

				} catch (ClientProtocolException e) {
					onReturnListener(2, 2, null, null);
				} catch (IOException e) {
					onReturnListener(3, 3, null, null);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}

			private void onReturnListener(int errorCode, int responseCode,
					String createAt, String threadId) {
				((NewThreadListener) mListener).onReturnNewThread(errorCode,
						responseCode, createAt, threadId);
			}
		});
		thread.start();
	}

	/**
	 * Sends the same request as NewThread. tag is never sent and comes back only through the
	 * five-argument onReturnNewThread, on failure as well as success.
	 */
	public void NewThreadTag(final String user_code, final String user_token,
			final String user_ids, final String tag) {

		Thread thread = new Thread(new Runnable() {
			public void run() {

				int error_code = 0;
				int response_code = 0;
				String create_at = "";
				String thread_id = "";

				// サーバーへ送信
				// データはUrlEncodeで渡す
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_code",
						user_code));
				nameValuePairs.add(new BasicNameValuePair("user_token",
						user_token));
				nameValuePairs.add(new BasicNameValuePair("user_ids", user_ids));
				HttpPost httpPost = new HttpPost("https://api.chatapp.example/" + API_URL);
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

							} else if (name.equals("create_at")) {
								create_at = parser.getText();

							} else if (name.equals("thread_id")) {
								thread_id = parser.getText();

							} else {
								parser.skipChildren();
							}
						}

						break;

					default:
						// A 403 reply, for example, gives (403, 403, null, null, tag). The tag is
						// kept on every path.
						error_code = code;
						response_code = code;
						create_at = null;
						thread_id = null;
						break;

					}

					onReturnListener(error_code,
							response_code, create_at, thread_id, tag);

				} catch (UnsupportedEncodingException e) {
					onReturnListener(1, 1, null, null, tag);
				} catch (ClientProtocolException e) {
					onReturnListener(2, 2, null, null, tag);
				} catch (IOException e) {
					onReturnListener(3, 3, null, null, tag);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}

			// Calls the tagged overload. The runnable in NewThread has its own four-argument
			// version, which calls the other overload.
			private void onReturnListener(int errorCode, int responseCode,
					String createAt, String threadId, String tag) {
				((NewThreadListener) mListener).onReturnNewThread(errorCode,
						responseCode, createAt, threadId, tag);
			}
		});
		thread.start();
	}

}
