/*
 * Deactivates an email address for a user by posting user_code, user_token and email_address as a
 * UTF-8 form to the email_inactivate endpoint on a new thread. The constructor's Fragment is cast
 * to EmailInactivateListener when the outcome is reported. The status and body are read inside an
 * inner try whose finally shuts the connection manager down. A 200 body is then parsed for its
 * top-level response_code. Any other status and any caught exception become a numeric result, and
 * the callback runs on the worker thread.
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * メールアドレス無効
 * 指定したメールアドレスを無効にする
 */
public class EmailInactivateApi {
    /**
     * Relative endpoint path, joined to the base URL for the POST.
     */
    static final String API_URL = "1.0/email_inactivate";

    /**
     * Available for callers to compare with the second callback argument when result is 0; the
     * class never reads it.
     */
    public static final int INVALID_USER = 301;

    /**
     * The interface cast is made at callback time, so a Fragment lacking EmailInactivateListener
     * throws ClassCastException on the worker thread.
     */
    private Fragment mListener;

    public interface EmailInactivateListener{
        /**
         * result is 0 after a parsed 200 reply, 1, 2 or 3 after an encoding, protocol or I/O
         * failure, and otherwise the HTTP status, also given as response_code.
         */
        public abstract void onReturnEmailInactivate(int result, int response_code);
    }

    public EmailInactivateApi(Fragment listener){
        mListener = listener;
    }

    /**
     * Each call starts its own thread and returns at once; email_address is forwarded unchanged.
     */
    public void EmailInactivate(final String user_code, final String user_token,
            final String email_address) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("user_code", user_code));
                params.add(new BasicNameValuePair("user_token", user_token));
                params.add(new BasicNameValuePair("email_address", email_address));

                HttpPost post = new HttpPost("https://api.backend.example/" + API_URL);
                // The catch order, with the two subclasses ahead of IOException, is required by
                // Java and keeps results 1, 2 and 3 distinct.
                try {
                    post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    DefaultHttpClient client = WaZappUtils.getWaZappHttpClient();
                    // Declared outside the inner try so they can be used after its finally; an
                    // exception inside skips straight to the outer catches.
                    int serverResponse;
                    String resString;
                    // Shutdown in the finally runs both after a normal read and when execute or
                    // the read throws.
                    try {
                        HttpResponse res = client.execute(post);
                        serverResponse = res.getStatusLine().getStatusCode();
                        HttpEntity resEntity = res.getEntity();
                        resString = EntityUtils.toString(resEntity);
                        resEntity.consumeContent();
                    } finally {
                        client.getConnectionManager().shutdown();
                    }
                    // Other statuses bypass parsing; a 401 reply becomes
                    // onReturnEmailInactivate(401, 401).
                    if (serverResponse == 200) {
                        String current = null;
                        // Stays 0 if response_code is missing from the body.
                        int response_code = 0;
                        JsonFactory jFactory = new JsonFactory();
                        JsonParser jParser = jFactory.createParser(resString);
                        // Moves through the root object's fields, stepping to each value.
                        // skipChildren passes over nested objects and arrays so an inner
                        // END_OBJECT does not stop the loop; {"x":[1],"response_code":301} gives
                        // (0, 301).
                        while (jParser.nextToken() != JsonToken.END_OBJECT) {
                            // Input that ends before the root object closes gives a null token,
                            // turned into an IOException and result 3.
                            if (jParser.getCurrentToken() == null)
                                throw new IOException("Unexpected end of JSON input");
                            current = jParser.getCurrentName();
                            if (current != null) {
                                jParser.nextToken();
                                if (current.equals("response_code")) {
                                    // A non-integer value throws a Jackson parse exception, which
                                    // is an IOException, so result 3 is reported.
                                    response_code = jParser.getIntValue();
                                } else {
                                    jParser.skipChildren();
                                }
                            }
                        }
                        ((EmailInactivateListener) mListener).onReturnEmailInactivate(
                                0, response_code);
                    } else {
                        ((EmailInactivateListener) mListener).onReturnEmailInactivate(
                                serverResponse,  serverResponse);
                    }
                } catch (UnsupportedEncodingException e) {
                    ((EmailInactivateListener) mListener).onReturnEmailInactivate(
                            1, 1);
                } catch (ClientProtocolException e) {
                    ((EmailInactivateListener) mListener).onReturnEmailInactivate(
                            2, 2);
                } catch (IOException e) {
                    ((EmailInactivateListener) mListener).onReturnEmailInactivate(
                            3, 3);
                }
            }
        }).start();
    }
}
