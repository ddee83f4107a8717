/*
 * Sends one reply to a friend request to the backend as a URL-encoded form POST and reports the
 * outcome through the FriendRequestResponseListener callback. FriendRequestResponse builds the
 * form from its four arguments, starts a new background thread for the request, body reading and
 * JSON parsing, and returns at once. The listener is the Fragment given to the constructor, cast
 * to the interface when the result is ready. Success, a non-200 status and each caught exception
 * are all reported through that one callback, from the worker thread.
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

public class FriendRequestResponseApi {
	static final String API_URL = "1.0/friend_request_response";

	public static final int INVALID_USER	    = 301;
	public static final int INVALID_USER_ID     = 302;
	public static final int NOT_REQUEST			= 303;
	public static final int ALREDY_FRIEND		= 304;
	
	public static final String PRAM_REQUEST_APPROVAL    	= "1";
	public static final String PRAM_REQUEST_REJECT			= "2";

	public interface FriendRequestResponseListener {
		/**
		 * error is 0 on HTTP 200, the HTTP status for any other reply, or 1, 2, 3 for encoding,
		 * protocol and I/O failures. response_code carries the JSON value on success and mirrors
		 * error otherwise. The seven trailing strings are "" when a 200 reply omits them and null
		 * on every failure.
		 */
		void onReturnFriendRequestResponse(int error, int response_code,
				String user_id, String response, String wazapp_id,
				String wazapp_name, String country, String area, String birthday,
				String language, String gender);
	}

	/**
	 * Stored as a Fragment but cast to FriendRequestResponseListener before each callback, so the
	 * Fragment must implement that interface or the cast throws ClassCastException on the worker
	 * thread.
	 */
	private Fragment mListener;

	public FriendRequestResponseApi() {

	}

	public FriendRequestResponseApi(Fragment listener) {
		this.mListener = listener;
	}

	public void FriendRequestResponse(final String user_code,
			final String user_token, final String user_id,
			final String param_response) {
		// A fresh thread per call that nothing joins, so the caller continues at once and the
		// callback arrives later, off the Android main thread.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				int status = 0;
				HttpResponse response = null;
				DefaultHttpClient httpClient = null;
				HttpEntity httpEntity = null;
				HttpPost httpPost = null;
				String strResult = null;
				String WaZapp_Url = "https://api.backend.example/";

				ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("user_code", user_code));
				pairs.add(new BasicNameValuePair("user_token", user_token));
				pairs.add(new BasicNameValuePair("user_id", user_id));
				// param_response is sent as the "response" field and passed back unchanged as the
				// callback's response argument; user_id is passed back the same way.
				pairs.add(new BasicNameValuePair("response", param_response));
				httpPost = new HttpPost(WaZapp_Url + API_URL);

				try {
					httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

					httpClient = WaZappUtils.getWaZappHttpClient();
					response = httpClient.execute(httpPost);

					status = response.getStatusLine().getStatusCode();

					httpEntity = response.getEntity();
					// Reads the whole body into a string, so the parse below works on memory
					// rather than on the connection's stream.
					strResult = EntityUtils.toString(httpEntity);

					httpEntity.consumeContent();

					// Releases the client before parsing; the finally block repeats this for
					// exception paths that never reach this point.
					httpClient.getConnectionManager().shutdown();

					JsonFactory    factory;
					JsonParser     jp;
					String         fieldName;

					String		     wazapp_id;
					String		     wazapp_name;
					String		     country;
					String		     area;
					String		     birthday;
					String		     language;
					String		     gender;
					int							 response_code;

					// Only exactly 200 is parsed; any other status, for example 500, is reported
					// as error 500 and response_code 500 with null strings.
					if(status == 200){
						// Defaults for a 200 reply that lacks fields: response_code stays 0 and
						// each string stays "".
						response_code = 0;
						wazapp_id     = "";
						wazapp_name   = "";
						country       = "";
						area    	    = "";
						birthday   	  = "";
						language   	  = "";
						gender		    = "";

						factory = new JsonFactory();
						jp = factory.createParser(strResult);

						// The first token is START_OBJECT, whose name is null, so it is passed
						// over; the loop then visits each top-level field and stops at the closing
						// brace.
						while(jp.nextToken() != JsonToken.END_OBJECT){
							// nextToken returns null when the input ends before the closing brace;
							// throwing here reports the truncated body as error 3 instead of
							// looping on null tokens.
							if (jp.getCurrentToken() == null)
								throw new IOException("Unexpected end of JSON input");
							fieldName = jp.getCurrentName();
							if(fieldName != null){
								jp.nextToken();		// move to value, or START_OBJECT/START_ARRAY
								if(fieldName.equals("response_code")){
									// A non-numeric value makes getIntValue throw a parse
									// exception, which is an IOException and so is reported as
									// error 3.
									response_code = jp.getIntValue();
								}else if(fieldName.equals("wazapp_id")){
									wazapp_id = jp.getText();
								}else if(fieldName.equals("wazapp_name")){
									wazapp_name = jp.getText();
								}else if(fieldName.equals("country")){
									country = jp.getText();
								}else if(fieldName.equals("area")){
									area = jp.getText();
								}else if(fieldName.equals("birthday")){
									birthday = jp.getText();
								}else if(fieldName.equals("language")){
									language = jp.getText();
								}else if(fieldName.equals("gender")){
									gender = jp.getText();
								}else{
									// unknown field, skip it
									jp.skipChildren();
								}
							}
						}

						((FriendRequestResponseListener) mListener).onReturnFriendRequestResponse(0, response_code, user_id, param_response, wazapp_id, wazapp_name, country, area, birthday, language, gender);
					}else{
						((FriendRequestResponseListener) mListener).onReturnFriendRequestResponse(status, status, user_id, param_response, null, null, null, null, null, null, null);
					}

				} catch (UnsupportedEncodingException e) {
					((FriendRequestResponseListener) mListener).onReturnFriendRequestResponse(1, 1, user_id, param_response, null, null, null, null, null, null, null);
				} catch (ClientProtocolException e) {
					((FriendRequestResponseListener) mListener).onReturnFriendRequestResponse(2, 2, user_id, param_response, null, null, null, null, null, null, null);
				} catch (IOException e) {
					((FriendRequestResponseListener) mListener).onReturnFriendRequestResponse(3, 3, user_id, param_response, null, null, null, null, null, null, null);
				} finally {
					// Runs on every exit, including exceptions thrown before the in-try shutdown.
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
		});
		thread.start();

		return;
	}
}
