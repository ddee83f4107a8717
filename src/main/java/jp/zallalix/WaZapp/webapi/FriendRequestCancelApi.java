/*
 * Withdraws a pending friend request for user_id by posting a form on a new thread and reporting
 * through FriendRequestCancelListener, which the constructor's Fragment must implement. After HTTP
 * 200 the callback receives error 0 and the server's response_code. Any other status is passed
 * twice, and encoding, protocol and I/O failures give 1, 2 or 3. Each callback carries the user_id
 * that was sent.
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

public class FriendRequestCancelApi {
    public static final int INVALID_USER = 301; // 無効ユーザー
    public static final int INVALID_USER_ID = 302; // 無効なユーザーID
    public static final int NOT_REQUEST = 303; // 友達申請中ではない

    static final String API_URL = "1.0/friend_request_cancel";

    private Fragment mListener;

    /**
     * Leaves mListener null; FriendRequestCancel needs the Fragment constructor, so that the
     * worker thread has a listener to call.
     */
    public FriendRequestCancelApi() {
    }

    public FriendRequestCancelApi(Fragment listener) {
        mListener = listener;
    }

    /**
     * Returns at once; the listener is called later from the new thread.
     */
    public void FriendRequestCancel(final String user_code, final String user_token, final String user_id) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
        		params.add(new BasicNameValuePair("user_code", user_code));
        		params.add(new BasicNameValuePair("user_token", user_token));
        		params.add(new BasicNameValuePair("user_id", user_id));

        		HttpPost httpPost = new HttpPost("https://api.chatapp.example/" + API_URL);

        		DefaultHttpClient client = null;
        		// The connection is not shut down right after the body is read; only the finally
        		// block releases it, after parsing and after the listener callback has returned.
        		try {
        			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        			client = WaZappUtils.getWaZappHttpClient();

        			HttpResponse response = client.execute(httpPost);
        			int status = response.getStatusLine().getStatusCode();
        			HttpEntity entity = response.getEntity();
        			String resultString = EntityUtils.toString(entity);
        			entity.consumeContent();

        			// A non-200 status skips parsing and is passed as both error and
        			// response_code.
        			if (status == 200) {
        				int response_code = 0;

        				JsonFactory f = new JsonFactory();
        				JsonParser jp = f.createParser(resultString);
        		        // For a body such as {"response_code":303} the loop stores 303 and the
        		        // callback receives (0, 303, user_id). A missing key leaves 0, and a body
        		        // that ends before its closing brace throws IOException, giving (3, 3,
        		        // user_id).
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

        				((FriendRequestCancelListener) mListener).onReturnFriendRequestCancel(0, response_code, user_id);
        			} else {
        				((FriendRequestCancelListener) mListener).onReturnFriendRequestCancel(status, status, user_id);
        			}
        		} catch (UnsupportedEncodingException e) {
    				((FriendRequestCancelListener) mListener).onReturnFriendRequestCancel(1, 1, user_id);
        		} catch (ClientProtocolException e) {
    				((FriendRequestCancelListener) mListener).onReturnFriendRequestCancel(2, 2, user_id);
        		} catch (IOException e) {
    				((FriendRequestCancelListener) mListener).onReturnFriendRequestCancel(3, 3, user_id);
        		} finally {
        			if (client != null) {
        				client.getConnectionManager().shutdown();
        			}
        		};

            }

        }).start();
    }

    public interface FriendRequestCancelListener {
        public abstract void onReturnFriendRequestCancel(int error, int response_code, String target_user_id);
    }

}
