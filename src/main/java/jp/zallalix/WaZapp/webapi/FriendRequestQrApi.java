/*
 * Posts a friend request to the friend_request_qr endpoint on a new thread. It hands the result,
 * including the target user's profile fields from the reply, to FriendRequestQrListener, which the
 * constructor's Fragment must implement. On HTTP 200 the callback gets error 0, the response_code
 * and seven text fields. On other statuses and on encoding, protocol or I/O failures it gets
 * (status, status), (1, 1), (2, 2) or (3, 3), along with user_id and nulls for the profile.
 * FriendRequestQrReturn has fields matching the callback's success arguments.
 */
package jp.zallalix.WaZapp.webapi;

import android.support.v4.app.Fragment;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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

public class FriendRequestQrApi {
    public static final int INVALID_USER = 301; // 無効ユーザー
    public static final int INVALID_USER_ID = 302; // 無効なユーザーID
    public static final int ALREADY_FRIEND = 303; // すでに友達追加済み

    static final String API_URL = "1.0/friend_request_qr";

    private Fragment mListener;

    /**
     * Leaves mListener null; FriendRequestQr needs the Fragment constructor, so that the worker
     * thread has a listener to call.
     */
    public FriendRequestQrApi() {
    }

    public FriendRequestQrApi(Fragment listener) {
        mListener = listener;
    }

    /**
     * Returns at once; the callback runs later on the new thread.
     */
    public void FriendRequestQr(final String user_code, final String user_token, final String user_id) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
        		params.add(new BasicNameValuePair("user_code", user_code));
        		params.add(new BasicNameValuePair("user_token", user_token));
        		params.add(new BasicNameValuePair("user_id", user_id));

        		HttpPost httpPost = new HttpPost("https://api.chatapp.example/" + API_URL);

        		try {
        			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        			// The client is local to this block and there is no outer finally; the inner
        			// try below shuts it down whether or not execute and the body read succeed.
        			DefaultHttpClient client = WaZappUtils.getWaZappHttpClient();

        			int status;
        			String resultString;
        			try {
        				HttpResponse response = client.execute(httpPost);
        				status = response.getStatusLine().getStatusCode();
        				HttpEntity entity = response.getEntity();
        				resultString = EntityUtils.toString(entity);
        				entity.consumeContent();
        			} finally {
        				// Shutting down before parsing frees the connection as soon as the body
        				// string is held, so a parsing error cannot leave the connection open.
        				client.getConnectionManager().shutdown();
        			}

        			if (status == 200) {
        				int response_code = 0;
        				// Profile fields start empty, so a 200 reply that omits one reaches the
        				// listener as an empty string; this differs from the null each field gets
        				// on failure.
        				String wazapp_id = "";
        				String wazapp_name = "";
        				String country = "";
        				String area = "";
        				String birthday = "";
        				String language = "";
        				String gender = "";

        				JsonFactory f = new JsonFactory();
        				JsonParser jp = f.createParser(resultString);
        		        // Each recognised top-level key copies its value's text. For example,
        		        // {"response_code":0,"wazapp_name":"A","extra":{}} sets only response_code
        		        // and wazapp_name and skips the nested object. A truncated body throws
        		        // IOException, reported as (3, 3).
        		        while(jp.nextToken() != JsonToken.END_OBJECT) {
        		            if (jp.getCurrentToken() == null)
        		            	throw new IOException("Unexpected end of JSON input");
        		            String key = jp.getCurrentName();
        		            if (key != null) {
                		        jp.nextToken();  // move to value

        		            	if (key.equals("response_code")) {
        		            		response_code = jp.getIntValue();
        		            	} else if (key.equals("wazapp_id")) {
        		            		wazapp_id = jp.getText();
        		            	} else if (key.equals("wazapp_name")) {
        		            		wazapp_name = jp.getText();
        		            	} else if (key.equals("country")) {
        		            		country = jp.getText();
        		            	} else if (key.equals("area")) {
        		            		area = jp.getText();
        		            	} else if (key.equals("birthday")) {
        		            		birthday = jp.getText();
        		            	} else if (key.equals("language")) {
        		            		language = jp.getText();
        		            	} else if (key.equals("gender")) {
        		            		gender = jp.getText();
        		            	} else {
            			            // ignore, or skip:
            			            jp.skipChildren();
        		            	}
        		            }
        		        }

        				((FriendRequestQrListener) mListener).onReturnFriendRequestQr(0, response_code, user_id, wazapp_id, wazapp_name, country, area, birthday, language, gender);
        			} else {
        				((FriendRequestQrListener) mListener).onReturnFriendRequestQr(status, status, user_id, null, null, null, null, null, null, null);
        			}
        		} catch (UnsupportedEncodingException e) {
    				((FriendRequestQrListener) mListener).onReturnFriendRequestQr(1, 1, user_id, null, null, null, null, null, null, null);
        		} catch (ClientProtocolException e) {
    				((FriendRequestQrListener) mListener).onReturnFriendRequestQr(2, 2, user_id, null, null, null, null, null, null, null);
        		} catch (IOException e) {
    				((FriendRequestQrListener) mListener).onReturnFriendRequestQr(3, 3, user_id, null, null, null, null, null, null, null);
        		};

            }

        }).start();
    }

    /**
     * The seven profile arguments are null whenever error is nonzero.
     */
    public interface FriendRequestQrListener {
        public abstract void onReturnFriendRequestQr(int error, int response_code, String target_user_id,
        		String wazapp_id, String wazapp_name, String country, String area, String birthday, String language, String gender);
    }

    /**
     * Because this is a non-static inner class, an instance can only be created through an
     * existing FriendRequestQrApi; its fields match the callback's success arguments.
     */
    public class FriendRequestQrReturn {
    	public int error;
    	public int response_code;
    	public String wazapp_id = null;
    	public String wazapp_name = null;
    	public String country = null;
    	public String area = null;
    	public String birthday = null;
    	public String language = null;
    	public String gender = null;
    }
}
