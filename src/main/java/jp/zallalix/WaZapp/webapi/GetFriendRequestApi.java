/*
 * Downloads two lists of friend requests, under the JSON keys "requests" and "requested", from the
 * backend with a form POST. GetFriendRequest runs the request on a new thread and delivers the
 * parsed lists through GetFriendRequestListener; GetFriendRequestSync does the same request and
 * parsing on the caller's thread and returns them in a RequestListSyncReturn. Both use one error
 * scheme: 0 on HTTP 200, the status for other HTTP replies, and 1, 2 or 3 for encoding, protocol
 * and I/O failures, malformed JSON included. Each array element that is an object becomes one
 * entry, copied field by field.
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

public class GetFriendRequestApi {
	static final String API_URL = "1.0/get_friend_request_list";

	public static final int NO_REQURST	    = 301;
	
	/**
	 * One element of the "requests" array; any of the seven keys missing from its object stays
	 * null. It is a non-static inner class, so creating one needs a GetFriendRequestApi instance.
	 */
	public class RequestListReturn {
		public String user_id;
		public String wazapp_name;
		public String wazapp_id;
		public String country;
		public String age;
		public String gender;
		public String url;
	}

	/**
	 * Same fields as RequestListReturn, filled from the "requested" array instead.
	 */
	public class RequestedListReturn {
		public String user_id;
		public String wazapp_name;
		public String wazapp_id;
		public String country;
		public String age;
		public String gender;
		public String url;
	}

	/**
	 * Result holder for GetFriendRequestSync; on any failure error and response_code hold the same
	 * code and both lists stay null.
	 */
	public class RequestListSyncReturn {
		public int							 response_code;
		public int		               error;
		public ArrayList<RequestListReturn> requestList;
		public ArrayList<RequestedListReturn> 		 requestedList;
	}

	public interface GetFriendRequestListener {
		/**
		 * On failure both lists are null rather than empty; on success either may be empty when
		 * the reply omits its array or sends null.
		 */
		void onReturnGetFriendRequest(int error, int responseCode,
				ArrayList<RequestListReturn> requestList,
				ArrayList<RequestedListReturn> requestedList);
	}

	/**
	 * Set only by the one-argument constructor and cast to GetFriendRequestListener when
	 * GetFriendRequest finishes.
	 */
	private Fragment mListener;

	/**
	 * Leaves mListener unset; GetFriendRequestSync does not use it.
	 */
	public GetFriendRequestApi() {
		
	}
	
	public GetFriendRequestApi(Fragment listener) {
		this.mListener = listener;
	}

	public void GetFriendRequest(final String user_code, final String user_token) {
		// Created per call, outside the thread, and captured by the runnable, so each call fills
		// its own lists and hands them to the listener as they are.
		final ArrayList<RequestListReturn> requestList = new ArrayList<RequestListReturn>();
		final ArrayList<RequestedListReturn> requestedList = new ArrayList<RequestedListReturn>();

		// The caller returns immediately; the callback runs on this worker thread, not the Android
		// main thread.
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
				httpPost = new HttpPost(WaZapp_Url + API_URL);

				try {
					httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

					httpClient = WaZappUtils.getWaZappHttpClient();
					response = httpClient.execute(httpPost);

					status = response.getStatusLine().getStatusCode();

					httpEntity = response.getEntity();
					strResult = EntityUtils.toString(httpEntity);

					httpEntity.consumeContent();

					httpClient.getConnectionManager().shutdown();

					int			 		 		 response_code;
					
					JsonFactory    factory;
					JsonParser     jp;
					String         fieldName;

					// Only 200 is parsed; a 503 reply, for example, becomes error 503,
					// response_code 503 and null lists.
					if(status == 200){
						response_code = 0;

						factory = new JsonFactory();
						jp = factory.createParser(strResult);

						// The opening START_OBJECT has no name and is passed over, each named
						// field is dispatched below, and the loop ends at the reply's closing
						// brace.
						while(jp.nextToken() != JsonToken.END_OBJECT){
							// Input that ends early gives a null token; throwing turns a truncated
							// body into error 3 rather than an endless loop.
							if (jp.getCurrentToken() == null)
								throw new IOException("Unexpected end of JSON input");
							fieldName = jp.getCurrentName();
							if(fieldName != null){
								jp.nextToken();		// move to value, or START_OBJECT/START_ARRAY
								if(fieldName.equals("response_code")){
									response_code = jp.getIntValue();
								}else if(fieldName.equals("requests")){
									// A JSON null has the text "null"; skipChildren on it does
									// nothing, so the list stays empty.
									if(jp.getText() == null || jp.getText().equals("null")){
										jp.skipChildren();
									 }else{
										 // Walks the array's elements until it closes; only
										 // objects become entries.
										 while (jp.nextToken() != JsonToken.END_ARRAY) {
											 if(jp.getCurrentToken() == JsonToken.START_OBJECT){
												 RequestListReturn tempList = new RequestListReturn();
												 // Reads one entry: each pass takes a field name,
												 // steps to its value and stores it if the name is
												 // one of the seven known keys, while other names
												 // assign nothing.
												 while (jp.nextToken() != JsonToken.END_OBJECT) {
													 String msgName = jp.getCurrentName();
													 jp.nextToken(); // move from field name to its value
													 if (msgName.equals("user_id")) {
														 tempList.user_id = jp.getText();
													 }else if (msgName.equals("wazapp_name")) {
														 tempList.wazapp_name = jp.getText();
													 }else if (msgName.equals("wazapp_id")) {
														 tempList.wazapp_id = jp.getText();
													 }else if (msgName.equals("country")) {
														 tempList.country = jp.getText();
													 }else if (msgName.equals("age")) {
														 tempList.age = jp.getText();
													 }else if (msgName.equals("gender")) {
														 tempList.gender = jp.getText();
													 }else if (msgName.equals("url")) {
														 tempList.url = jp.getText();
													 }
												}
												// Entries keep the array's order:
												// [{"user_id":"a"},{"user_id":"b"}] gives two
												// entries, a then b, with their other fields null.
												requestList.add(tempList);
											} else {
												// Non-object elements are skipped: skipChildren
												// passes over a nested array in full and leaves a
												// scalar as it is.
												jp.skipChildren();
											}
										}
									 }
								}else if(fieldName.equals("requested")){
									// Handled the same way as "requests", but filling
									// requestedList.
									if(jp.getText() == null || jp.getText().equals("null")){
										jp.skipChildren();
									 }else{
										 while (jp.nextToken() != JsonToken.END_ARRAY) {
											 if(jp.getCurrentToken() == JsonToken.START_OBJECT){
												 RequestedListReturn tempList = new RequestedListReturn();
												 while (jp.nextToken() != JsonToken.END_OBJECT) {
													 String msgName = jp.getCurrentName();
													 jp.nextToken(); // move from field name to its value
													 if (msgName.equals("user_id")) {
														 tempList.user_id = jp.getText();
													 }else if (msgName.equals("wazapp_name")) {
														 tempList.wazapp_name = jp.getText();
													 }else if (msgName.equals("wazapp_id")) {
														 tempList.wazapp_id = jp.getText();
													 }else if (msgName.equals("country")) {
														 tempList.country = jp.getText();
													 }else if (msgName.equals("age")) {
														 tempList.age = jp.getText();
													 }else if (msgName.equals("gender")) {
														 tempList.gender = jp.getText();
													 }else if (msgName.equals("url")) {
														 tempList.url = jp.getText();
													 }
												}
												requestedList.add(tempList);
											} else {
												jp.skipChildren();
											}
										}
									 }
								}else{
									// unknown field, skip it
									jp.skipChildren();
								}
							}
						}

						((GetFriendRequestListener) mListener).onReturnGetFriendRequest(0, response_code, requestList, requestedList);
					}else{
						((GetFriendRequestListener) mListener).onReturnGetFriendRequest(status, status, null, null);
					}

				} catch (UnsupportedEncodingException e) {
					((GetFriendRequestListener) mListener).onReturnGetFriendRequest(1, 1, null, null);
				} catch (ClientProtocolException e) {
					((GetFriendRequestListener) mListener).onReturnGetFriendRequest(2, 2, null, null);
				} catch (IOException e) {
					((GetFriendRequestListener) mListener).onReturnGetFriendRequest(3, 3, null, null);
				} finally {
					// Runs on every exit, including exceptions thrown before the in-try shutdown.
					if (httpClient != null) httpClient.getConnectionManager().shutdown();
				}
			}
		});
		thread.start();

		return;
	}


	/**
	 * Blocking counterpart of GetFriendRequest with the same request and parsing; the network call
	 * runs on the caller's thread, so on Android it must not be called from the main thread.
	 */
	public RequestListSyncReturn GetFriendRequestSync(final String user_code, final String user_token) {
		RequestListSyncReturn ret = new RequestListSyncReturn();
		int status = 0, response_code = 0;
		// Placed in ret only on success; failures leave ret's list fields null.
		final ArrayList<RequestListReturn> requestList = new ArrayList<RequestListReturn>();
		final ArrayList<RequestedListReturn> requestedList = new ArrayList<RequestedListReturn>();

		HttpResponse response = null;
		DefaultHttpClient httpClient = null;
		HttpEntity httpEntity = null;
		HttpPost httpPost = null;
		String strResult = null;
		String WaZapp_Url = "https://api.backend.example/";

		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("user_code", user_code));
		pairs.add(new BasicNameValuePair("user_token", user_token));
		httpPost = new HttpPost(WaZapp_Url + API_URL);

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

			httpClient = WaZappUtils.getWaZappHttpClient();
			response = httpClient.execute(httpPost);

			status = response.getStatusLine().getStatusCode();

			httpEntity = response.getEntity();
			strResult = EntityUtils.toString(httpEntity);

			httpEntity.consumeContent();

			httpClient.getConnectionManager().shutdown();

			JsonFactory    factory;
			JsonParser     jp;
			String         fieldName;

			// Only status 200 is parsed; for any other status ret carries that status as both
			// error and response_code.
			if(status == 200){
				response_code = 0;

				factory = new JsonFactory();
				jp = factory.createParser(strResult);

				// Parses the body exactly as GetFriendRequest does; a truncated body throws here
				// and becomes error 3.
				while(jp.nextToken() != JsonToken.END_OBJECT){
					if (jp.getCurrentToken() == null)
						throw new IOException("Unexpected end of JSON input");
					fieldName = jp.getCurrentName();
					if(fieldName != null){
						jp.nextToken();		// move to value, or START_OBJECT/START_ARRAY
						if(fieldName.equals("response_code")){
							response_code = jp.getIntValue();
						}else if(fieldName.equals("requests")){
							 if(jp.getText() == null || jp.getText().equals("null")){
								 jp.skipChildren();
							 }else{
								 while (jp.nextToken() != JsonToken.END_ARRAY) {
									 if(jp.getCurrentToken() == JsonToken.START_OBJECT){
										 RequestListReturn tempList = new RequestListReturn();
										 while (jp.nextToken() != JsonToken.END_OBJECT) {
											 String msgName = jp.getCurrentName();
											 jp.nextToken(); // move from field name to its value
											 if (msgName.equals("user_id")) {
												 tempList.user_id = jp.getText();
											 }else if (msgName.equals("wazapp_name")) {
												 tempList.wazapp_name = jp.getText();
											 }else if (msgName.equals("wazapp_id")) {
												 tempList.wazapp_id = jp.getText();
											 }else if (msgName.equals("country")) {
												 tempList.country = jp.getText();
											 }else if (msgName.equals("age")) {
												 tempList.age = jp.getText();
											 }else if (msgName.equals("gender")) {
												 tempList.gender = jp.getText();
											 }else if (msgName.equals("url")) {
												 tempList.url = jp.getText();
											 }
										}
										requestList.add(tempList);
									} else {
										jp.skipChildren();
									}
								}
							 }
						}else if(fieldName.equals("requested")){
							if(jp.getText() == null || jp.getText().equals("null")){
								 jp.skipChildren();
							 }else{
								 while (jp.nextToken() != JsonToken.END_ARRAY) {
									 if(jp.getCurrentToken() == JsonToken.START_OBJECT){
										 RequestedListReturn tempList = new RequestedListReturn();
										 while (jp.nextToken() != JsonToken.END_OBJECT) {
											 String msgName = jp.getCurrentName();
											 jp.nextToken(); // move from field name to its value
											 if (msgName.equals("user_id")) {
												 tempList.user_id = jp.getText();
											 }else if (msgName.equals("wazapp_name")) {
												 tempList.wazapp_name = jp.getText();
											 }else if (msgName.equals("wazapp_id")) {
												 tempList.wazapp_id = jp.getText();
											 }else if (msgName.equals("country")) {
												 tempList.country = jp.getText();
											 }else if (msgName.equals("age")) {
												 tempList.age = jp.getText();
											 }else if (msgName.equals("gender")) {
												 tempList.gender = jp.getText();
											 }else if (msgName.equals("url")) {
												 tempList.url = jp.getText();
											 }
										}
										requestedList.add(tempList);
									} else {
										jp.skipChildren();
									}
								}
							 }
						}else{
							// unknown field, skip it
							jp.skipChildren();
						}
					}
				}

				ret.error = 0;
				ret.response_code = response_code;
				ret.requestList = requestList;
				ret.requestedList = requestedList;
				// The finally block still shuts the client down before this value reaches the
				// caller.
				return ret;
			}else{
				ret.error = status;
				ret.response_code = status;
				return ret;
			}

		} catch (UnsupportedEncodingException e) {
			// Each catch returns ret with error and response_code equal (1, 2 or 3) and both lists
			// null.
			ret.error = 1;
			ret.response_code = 1;
			return ret;
		} catch (ClientProtocolException e) {
			ret.error = 2;
			ret.response_code = 2;
			return ret;
		} catch (IOException e) {
			ret.error = 3;
			ret.response_code = 3;
			return ret;
		} finally {
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
		}
	}
}
