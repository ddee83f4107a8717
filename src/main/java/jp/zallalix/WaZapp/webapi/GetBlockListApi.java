/*
 * Fetches the caller's block list from the backend with a form POST on a background thread and
 * delivers it through GetBlockListListener. The constructor stores the Fragment that receives the
 * result; GetBlockList sends user_code and user_token, reads response_code and user_ids from the
 * JSON reply, and reports success or failure through the single callback, from the worker thread.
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

public class GetBlockListApi {
	static final String API_URL = "1.0/get_block_list";

	public static final int INVALID_USER	    = 301;
	
	public interface GetBlockListListener {
		/**
		 * user_ids is the field's text, passed on as one string and not split here; it is "" when
		 * a 200 reply omits it and null on every failure. error is 0, the HTTP status, or 1, 2, 3
		 * for encoding, protocol and I/O failures.
		 */
		void onReturnGetBlockList(int error, int response_code,
				String user_ids);
	}

	/**
	 * Cast to GetBlockListListener at callback time, so the Fragment must implement that
	 * interface.
	 */
	private Fragment mListener;

	public GetBlockListApi(Fragment listener) {
		this.mListener = listener;
	}

	public void GetBlockList(final String user_code, final String user_token) {
		// GetBlockList returns before the request finishes; results come only through the
		// callback.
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
					
					JsonFactory    factory;
					JsonParser     jp;
					String         fieldName;

					String		     user_ids;
					int							 response_code;
					
					// Any status other than 200, for example 404, is reported as error 404,
					// response_code 404 and null user_ids.
					if(status == 200){
						response_code = 0;
						user_ids = "";

						factory = new JsonFactory();
						jp = factory.createParser(strResult);
		
						// Unknown fields are skipped with skipChildren, so a nested object's
						// closing brace cannot end this top-level loop early.
						while(jp.nextToken() != JsonToken.END_OBJECT){
							// A body that ends before its closing brace yields null tokens; the
							// thrown IOException reports it as error 3 instead of looping.
							if (jp.getCurrentToken() == null)
								throw new IOException("Unexpected end of JSON input");
							fieldName = jp.getCurrentName();
							if(fieldName != null){
								jp.nextToken();		// move to value, or START_OBJECT/START_ARRAY
								if(fieldName.equals("response_code")){
									response_code = jp.getIntValue();
								}else if(fieldName.equals("user_ids")){
									user_ids = jp.getText();
								}else{
									// unknown field, skip it
									jp.skipChildren();
								}
							}
						}
		
						((GetBlockListListener) mListener).onReturnGetBlockList(0, response_code, user_ids);
					}else{
						((GetBlockListListener) mListener).onReturnGetBlockList(status, status, null);
					}
		
				} catch (UnsupportedEncodingException e) {
					((GetBlockListListener) mListener).onReturnGetBlockList(1, 1, null);
				} catch (ClientProtocolException e) {
					((GetBlockListListener) mListener).onReturnGetBlockList(2, 2, null);
				} catch (IOException e) {
					((GetBlockListListener) mListener).onReturnGetBlockList(3, 3, null);
				} finally {
					// Covers exception paths that skip the in-try shutdown.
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
