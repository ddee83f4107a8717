/*
 * Registers an email address for a user by posting a UTF-8 form to the server on a new thread,
 * then reports the outcome through a callback on the caller's Fragment. The Fragment given to the
 * constructor must implement EmailRegistListener, because each result is delivered by casting it.
 * The callback runs on the worker thread, not on the thread that called EmailRegist. After HTTP
 * 200 it receives error 0 and the server's response_code; otherwise both arguments carry a nonzero
 * code.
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

public class EmailRegistApi {
    public static final int INVALID_USER = 301; // 無効ユーザー
    public static final int ALREADY_ADDRESS = 302; // すでに登録済みのメールアドレス

    static final String API_URL = "1.0/email_regist";

    private Fragment mListener;

    public EmailRegistApi(Fragment listener) {
        mListener = listener;
    }

    /**
     * Returns at once; the request and the callback happen later on the new thread, so repeated
     * calls run concurrently and may report in any order.
     */
    public void EmailRegist(final String user_code, final String user_token, final String email_address) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
        		params.add(new BasicNameValuePair("user_code", user_code));
        		params.add(new BasicNameValuePair("user_token", user_token));
        		params.add(new BasicNameValuePair("email_address", email_address));

        		HttpPost httpPost = new HttpPost("https://api.chatapp.example/" + API_URL);
        		DefaultHttpClient client = null;

        		try {
        			// If the UTF-8 charset is unsupported, the request is reported as
        			// onReturnEmailRegist(1, 1).
        			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        			client = WaZappUtils.getWaZappHttpClient();

        			HttpResponse response = client.execute(httpPost);
        			int status = response.getStatusLine().getStatusCode();
        			HttpEntity entity = response.getEntity();
        			String resultString = EntityUtils.toString(entity);
        			entity.consumeContent();
        			// Releases the connection on the normal path; the finally block repeats this
        			// so the connection is also released when an exception skips this line.
        			client.getConnectionManager().shutdown();

        			// Any status other than 200 is passed as both arguments, so a 500 reply yields
        			// onReturnEmailRegist(500, 500) and the body is never parsed.
        			if (status == 200) {
        				int response_code = 0;

        				JsonFactory f = new JsonFactory();
        				JsonParser jp = f.createParser(resultString);
        		        // Walks top-level tokens until the closing brace. For
        		        // {"response_code":302,"x":{...}} the opening brace has no name,
        		        // response_code becomes 302, and skipChildren jumps over the nested object
        		        // so its END_OBJECT does not end the loop. A missing key leaves 0, and an
        		        // empty or truncated body gives a null token, whose IOException is
        		        // reported as (3, 3).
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

        				((EmailRegistListener) mListener).onReturnEmailRegist(0, response_code);
        			} else {
        				((EmailRegistListener) mListener).onReturnEmailRegist(status, status);
        			}
        		} catch (UnsupportedEncodingException e) {
    				((EmailRegistListener) mListener).onReturnEmailRegist(1, 1);
        		} catch (ClientProtocolException e) {
    				((EmailRegistListener) mListener).onReturnEmailRegist(2, 2);
        		} catch (IOException e) {
    				((EmailRegistListener) mListener).onReturnEmailRegist(3, 3);
        		} finally {
        			if (client != null) {
        				client.getConnectionManager().shutdown();
        			}
        		};

            }

        }).start();
    }

    public interface EmailRegistListener {
        public abstract void onReturnEmailRegist(int error, int response_code);
    }

}
