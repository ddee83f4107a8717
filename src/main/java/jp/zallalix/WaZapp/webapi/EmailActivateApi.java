/*
 * Activates an email address by posting user_code, user_token, email_address and pin_code as a
 * UTF-8 form to the email_activate endpoint on a background thread. The outcome goes to the
 * constructor's Fragment, cast to EmailActivateListener when delivered. The connection manager is
 * shut down in an inner finally right after the status and body are read. A 200 body is then
 * scanned for its top-level response_code. Other statuses and caught exceptions become numeric
 * result codes, and the callback is made on the worker thread, not the UI thread.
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
 * メールアドレス有効
 * 指定したメールアドレスを有効にする
 */
public class EmailActivateApi {
    /**
     * Appended to the base URL to build the request target.
     */
    static final String API_URL = "1.0/email_activate";

    /**
     * The response_code value callers can compare with the second callback argument when result is
     * 0; this class does not test it.
     */
    public static final int INVALID_PIN_CODE = 301;

    /**
     * Cast to EmailActivateListener on each delivery; a Fragment without the interface fails there
     * with ClassCastException.
     */
    private Fragment mListener;

    public interface EmailActivateListener{
        /**
         * result 0 means response_code was parsed from a 200 reply; 1, 2 and 3 mark encoding,
         * protocol and I/O failures; any other result is the HTTP status, also passed as
         * response_code.
         */
        public abstract void onReturnEmailActivate(int result, int response_code);
    }

    public EmailActivateApi(Fragment listener){
        mListener = listener;
    }

    /**
     * Returns immediately; the address and PIN are sent as given, without checks in this method.
     */
    public void EmailActivate(final String user_code, final String user_token,
            final String email_address, final String pin_code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("user_code", user_code));
                params.add(new BasicNameValuePair("user_token", user_token));
                params.add(new BasicNameValuePair("email_address", email_address));
                params.add(new BasicNameValuePair("pin_code", pin_code));

                HttpPost post = new HttpPost("https://api.backend.example/" + API_URL);
                // IOException is caught after its two subclasses; Java requires that order, and it
                // keeps codes 1 and 2 separate from 3.
                try {
                    post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    DefaultHttpClient client = WaZappUtils.getWaZappHttpClient();
                    // Declared before the inner try so they are still in scope after its finally.
                    int serverResponse;
                    String resString;
                    // The finally releases the connection manager whether execute or the body read
                    // succeeds or throws, before any parsing.
                    try {
                        HttpResponse res = client.execute(post);
                        serverResponse = res.getStatusLine().getStatusCode();
                        HttpEntity resEntity = res.getEntity();
                        resString = EntityUtils.toString(resEntity);
                        resEntity.consumeContent();
                    } finally {
                        client.getConnectionManager().shutdown();
                    }
                    // Only 200 is parsed; a 400 reply becomes onReturnEmailActivate(400, 400).
                    if (serverResponse == 200) {
                        String current = null;
                        // Remains 0 when the reply has no response_code.
                        int response_code = 0;
                        JsonFactory jFactory = new JsonFactory();
                        JsonParser jParser = jFactory.createParser(resString);
                        // Scans the root object until its END_OBJECT, moving from each field name
                        // to its value. Nested objects and arrays are skipped whole, so a reply
                        // such as {"user":{"a":1},"response_code":301} still ends with (0, 301).
                        while (jParser.nextToken() != JsonToken.END_OBJECT) {
                            // A null token means the body ended before the root closed; the
                            // IOException thrown leads to result 3.
                            if (jParser.getCurrentToken() == null)
                                throw new IOException("Unexpected end of JSON input");
                            current = jParser.getCurrentName();
                            if (current != null) {
                                jParser.nextToken();
                                if (current.equals("response_code")) {
                                    // A non-integer value throws a Jackson parse exception, an
                                    // IOException, so the callback gets 3.
                                    response_code = jParser.getIntValue();
                                } else {
                                    jParser.skipChildren();
                                }
                            }
                        }
                        ((EmailActivateListener) mListener).onReturnEmailActivate(
                                0, response_code);
                    } else {
                        ((EmailActivateListener) mListener).onReturnEmailActivate(
                                serverResponse,  serverResponse);
                    }
                } catch (UnsupportedEncodingException e) {
                    ((EmailActivateListener) mListener).onReturnEmailActivate(
                            1, 1);
                } catch (ClientProtocolException e) {
                    ((EmailActivateListener) mListener).onReturnEmailActivate(
                            2, 2);
                } catch (IOException e) {
                    ((EmailActivateListener) mListener).onReturnEmailActivate(
                            3, 3);
                }
            }
        }).start();
    }

}
