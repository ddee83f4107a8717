/*
 * Posts a phone-number matching request from a new worker thread and reports the result through
 * the Fragment given to the constructor, which is cast to MatchingPhoneListListener only when the
 * result is delivered. Only user_code, user_token and phone_numbers are sent. table_ids and the
 * two local address strings stay in the runnable and come back unchanged on success, so the caller
 * can match the reply to its request. A 200 body is read with a Jackson streaming parser, while
 * other statuses and exceptions arrive as error codes with null data.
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

public class MatchingPhoneListApi {

	/**
	 * Named response_code values. Non-200 replies also copy their HTTP status into response_code,
	 * so check error_code first: an HTTP 303 arrives as (303, 303), but a parsed body holding 303
	 * arrives as (0, 303).
	 */
	public static final int ALREADY_FRIEND = 303;
	
	public static final int NO_MATCH = 302;
	
	public static final int INVALID_USER = 301;
	
	public interface MatchingPhoneListListener {

		/**
		 * @param error_code
		 *            0:Success , 1:UnsupportedEncodingException , 2:ClientProtocolException , 3:IOException
		 * @param response_code
		 * @param result_codes
		 * @param user_ids
		 * @param phone_numbers
		 * @param table_id
		 * @param addressName
		 * @param addressId
		 */
		public void onReturnMatchingPhoneList(String table_id, String addressName,
				String addressId, int error_code, int response_code, String result_codes, String user_ids,
				String phone_numbers);

	}

	static final String API_URL = "1.0/matching_phone_list";
	
	private Fragment mListener = null;

	public MatchingPhoneListApi(Fragment mListener) {
		this.mListener = mListener;
	}

	public void MatchingPhoneList(final String table_ids, final String local_adress_names,final String local_address_ids,
			final String user_code, final String user_token,
			final String phone_numbers) {

		// The callback runs on this worker thread, not the main thread, and separate calls may
		// finish in any order.
		Thread thread = new Thread(new Runnable() {
			public void run() {

				// These defaults survive into a successful callback when a 200 body omits a field:
				// response_code stays 0 and the strings stay empty.
				int response_code = 0;

				String result_codes = "";
				String user_ids = "";

				// サーバーへ送信
				// データはUrlEncodeで渡す
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_code",
						user_code));
				nameValuePairs.add(new BasicNameValuePair("user_token",
						user_token));
				nameValuePairs.add(new BasicNameValuePair("phone_numbers",
						phone_numbers));
				HttpPost httpPost = new HttpPost("https://api.chatapp.example/" + API_URL);

				try {

					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));

					DefaultHttpClient httpClient = WaZappUtils
							.getWaZappHttpClient();

					int code;
					String s;
					// The inner finally releases the connection manager even when execute or the
					// body read throws. The body is already in s by then, so parsing needs no open
					// connection.
					try {
						HttpResponse response = httpClient.execute(httpPost);
						code = response.getStatusLine().getStatusCode();

						HttpEntity resEntity = response.getEntity();
						s = EntityUtils.toString(resEntity);
						resEntity.consumeContent();
					} finally {
						httpClient.getConnectionManager().shutdown();
					}

					switch (code) {
					case HttpStatus.SC_OK:

						// JSONパーズ処理
						JsonFactory jc = new JsonFactory();
						JsonParser parser = jc.createParser(s);

						// Stops at the first END_OBJECT at this level. For
						// {"response_code":0,"x":{"a":1}}, response_code becomes 0 and
						// skipChildren passes over {"a":1}, so its closing brace does not end the
						// loop.
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							// nextToken returns null at end of input, for example on an empty 200
							// body. This check turns that into error 3 instead of an endless loop.
							if (parser.getCurrentToken() == null)
								throw new IOException("Unexpected end of JSON input");

							String name = parser.getCurrentName();
							if (name == null)
								continue;

							// ポインタを進めて値を取り出す
							parser.nextToken();
							if (name.equals("response_code")) {
								response_code = parser.getIntValue();
							} else if (name.equals("result_codes")) {
								result_codes = parser.getText();
							} else if (name.equals("user_ids")) {
								user_ids = parser.getText();
							} else {
								parser.skipChildren();
							}
						}

						// The argument order here differs from the listener's, and
						// onReturnListener reorders them, so edit both together.
						onReturnListener(0, response_code, result_codes, user_ids, phone_numbers, table_ids ,local_address_ids,local_adress_names);
						break;

					default:
						onReturnListener(code, code, null, null, null, null,null,null);
						break;

					}

				} catch (UnsupportedEncodingException e) {
					// Both exceptions caught before IOException are subclasses of it, so this
					// catch order keeps codes 1 and 2 distinct. JSON parse failures are
					// IOExceptions too and give 3.
					onReturnListener(1, 1, null, null, null, null,null,null);
				} catch (ClientProtocolException e) {
					onReturnListener(2, 2, null, null, null, null,null,null);
				} catch (IOException e) {
					onReturnListener(3, 3, null, null, null, null,null,null);
				}
			}

			private void onReturnListener(int errorCode, int responseCode,
					String resultCodes, String userIds, String phoneNumbers,String tableIds ,String localAddressIds, String localAddressNames) {
				((MatchingPhoneListListener) mListener)
						.onReturnMatchingPhoneList(tableIds,localAddressNames,localAddressIds, errorCode, responseCode,
								resultCodes, userIds, phoneNumbers);
			}
		});
		thread.start();
	}

}
