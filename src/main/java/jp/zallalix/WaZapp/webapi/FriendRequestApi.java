/*
 * Sends a friend request for the given user_id by posting a form to the server on a new thread and
 * reporting the result through FriendRequestListener. The Fragment passed to the one-argument
 * constructor must implement that interface. The no-argument constructor leaves no listener, so a
 * request made through it fails when the worker thread tries to report. Every callback echoes
 * user_id as target_user_id, so the caller can tell which of several concurrent requests finished.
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

public class FriendRequestApi {
    public static final int INVALID_USER = 301; // 無効ユーザー
    public static final int INVALID_USER_ID = 302; // 無効なユーザーID
    public static final int ALREDY_FRIEND = 303; // すでに友達追加済み
    public static final int ALREDY_REQUEST = 304; // すでに友達申請中
    public static final int ALREDY_REQUESTED = 305; // すでに友達申請されている
    public static final int BLOCKED = 306; // ブロックされた

    static final String API_URL = "1.0/friend_request";

    private Fragment mListener;

    public FriendRequestApi() {
    }

    public FriendRequestApi(Fragment listener) {
        mListener = listener;
    }

    /**
     * Returns at once; the HTTP exchange, JSON parsing and callback all happen on the new thread,
     * not on the caller's thread.
     */
    public void FriendRequest(final String user_code, final String user_token, final String user_id) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
        		params.add(new BasicNameValuePair("user_code", user_code));
        		params.add(new BasicNameValuePair("user_token", user_token));
        		params.add(new BasicNameValuePair("user_id", user_id));

        		HttpPost httpPost = new HttpPost("https://api.chatapp.example/" + API_URL);
        		DefaultHttpClient client = null;

        		try {
        			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        			client = WaZappUtils.getWaZappHttpClient();

        			HttpResponse response = client.execute(httpPost);
        			int status = response.getStatusLine().getStatusCode();
        			HttpEntity entity = response.getEntity();
        			String resultString = EntityUtils.toString(entity);
        			entity.consumeContent();
        			// Releases the connection once the body is held in memory; the finally block
        			// below releases it again on paths where an exception skipped this line.
        			client.getConnectionManager().shutdown();

        			// A 200 reply gives error 0 with the parsed response_code, and any other
        			// status, such as 404, gives (404, 404). Encoding, protocol and I/O failures
        			// give (1, 1), (2, 2) and (3, 3), and user_id is passed in each case.
        			if (status == 200) {
        				int response_code = 0;

        				JsonFactory f = new JsonFactory();
        				JsonParser jp = f.createParser(resultString);
        		        // Only the top-level response_code is read. Other values, including nested
        		        // objects or arrays, are passed over with skipChildren, so the loop stops
        		        // at the outer closing brace. Without the key the code stays 0, and an
        		        // empty or truncated body raises IOException, reported as error 3.
        		        while(jp.nextToken() != JsonToken.END_OBJECT) {
        		            if (jp.getCurrentToken() == null)
        		            	throw new IOException("Unexpected end of JSON input");
        		            String key = jp.getCurrentName();
        		            if (key != null) {
                		        jp.nextToken();  // move to value

        		            	if (key.equals("response_code")) {
        		            		response_code = jp.getIntValue();
        		            	} else {
            			            // ignore, or skip:
            			            jp.skipChildren();
        		            	}
        		            }
        		        }

        				((FriendRequestListener) mListener).onReturnFriendRequest(0, response_code, user_id);
        			} else {
        				((FriendRequestListener) mListener).onReturnFriendRequest(status, status, user_id);
        			}
        		} catch (UnsupportedEncodingException e) {
    				((FriendRequestListener) mListener).onReturnFriendRequest(1, 1, user_id);
        		} catch (ClientProtocolException e) {
    				((FriendRequestListener) mListener).onReturnFriendRequest(2, 2, user_id);
        		} catch (IOException e) {
    				((FriendRequestListener) mListener).onReturnFriendRequest(3, 3, user_id);
        		} finally {
        			if (client != null) {
        				client.getConnectionManager().shutdown();
        			}
        		};

            }

        }).start();
    }

    public interface FriendRequestListener {
        public abstract void onReturnFriendRequest(int error, int response_code, String target_user_id);
    }

}
