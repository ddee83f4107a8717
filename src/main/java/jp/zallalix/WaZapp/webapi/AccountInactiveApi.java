/*
 * Deactivates an account by sending the user code and token as a UTF-8 form POST to the
 * account_inactivate endpoint on a new background thread. The Fragment passed to the constructor
 * receives the outcome and must implement AccountInactiveListener. The worker runs the request
 * with the client from WaZappUtils, reads the whole body into a String and shuts the connection
 * manager down before it parses anything. Only a 200 reply is parsed as JSON. Each caught outcome
 * ends in one callback, made on the worker thread rather than the UI thread.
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
 * アカウント無効
 * 指定したアカウントを無効にする
 */
public class AccountInactiveApi {
    /**
     * Relative path appended to the fixed base URL when the POST is built.
     */
    static final String API_URL = "1.0/account_inactivate";

    /**
     * A response_code value that callers can compare with the second callback argument when the
     * first is 0; this class never checks it itself.
     */
    public static final int INVALID_USER = 301;

    /**
     * Stored as a Fragment and cast to AccountInactiveListener only when a result is delivered, so
     * a Fragment without the interface fails with ClassCastException on the worker thread, not in
     * the constructor.
     */
    private Fragment mListener;

    public interface AccountInactiveListener{
        /**
         * result is 0 after a 200 reply, the HTTP status for any other reply, or 1, 2 or 3 for an
         * encoding, protocol or other I/O failure; response_code holds the parsed field only when
         * result is 0.
         */
        public abstract void onReturnAccountInactive(int result, int response_code);
    }

    public AccountInactiveApi(Fragment listener){
        mListener = listener;
    }

    /**
     * Returns at once; each call starts its own Thread, so the order of callbacks is not bound to
     * the order of calls.
     */
    public void AccountInactive(final String user_code, final String user_token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("user_code", user_code));
                params.add(new BasicNameValuePair("user_token", user_token));

                HttpPost post = new HttpPost("https://api.backend.example/" + API_URL);
                DefaultHttpClient client = null;
                // Java rejects a subclass catch placed after its superclass, so the
                // UnsupportedEncodingException and ClientProtocolException catches must stay ahead
                // of the IOException catch for codes 1 and 2 to be reported.
                try {
                    post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    client = WaZappUtils.getWaZappHttpClient();
                    HttpResponse res = client.execute(post);
                    int serverResponse = res.getStatusLine().getStatusCode();
                    HttpEntity resEntity = res.getEntity();
                    // The body is read fully and consumed first, so the parser works on a String
                    // that outlives the connection.
                    String resString = EntityUtils.toString(resEntity);
                    resEntity.consumeContent();
                    client.getConnectionManager().shutdown();
                    // Only exactly 200 is parsed; a 500 reply, for example, becomes
                    // onReturnAccountInactive(500, 500).
                    if (serverResponse == 200) {
                        String current = null;
                        // Stays 0 if the body has no response_code field.
                        int response_code = 0;
                        JsonFactory jFactory = new JsonFactory();
                        JsonParser jParser = jFactory.createParser(resString);
                        // The root START_OBJECT has no name and is passed over, and each field
                        // name is followed by nextToken onto its value. With
                        // {"data":{"x":1},"response_code":301}, skipChildren jumps the nested
                        // object so its END_OBJECT does not end the loop, and the call is (0,
                        // 301).
                        while (jParser.nextToken() != JsonToken.END_OBJECT) {
                            // A null token means the input ended before the root object closed, as
                            // with an empty or truncated body; the thrown IOException yields
                            // result 3.
                            if (jParser.getCurrentToken() == null)
                                throw new IOException("Unexpected end of JSON input");
                            current = jParser.getCurrentName();
                            if (current != null) {
                                jParser.nextToken();
                                if (current.equals("response_code")) {
                                    // A non-numeric value makes getIntValue throw a Jackson parse
                                    // exception, which is an IOException and so also gives result
                                    // 3.
                                    response_code = jParser.getIntValue();
                                } else {
                                    jParser.skipChildren();
                                }
                            }
                        }
                        ((AccountInactiveListener) mListener).onReturnAccountInactive(
                                0, response_code);
                    } else {
                        ((AccountInactiveListener) mListener).onReturnAccountInactive(
                                serverResponse,  serverResponse);
                    }
                } catch (UnsupportedEncodingException e) {
                    ((AccountInactiveListener) mListener).onReturnAccountInactive(
                            1, 1);
                } catch (ClientProtocolException e) {
                    ((AccountInactiveListener) mListener).onReturnAccountInactive(
                            2, 2);
                } catch (IOException e) {
                    ((AccountInactiveListener) mListener).onReturnAccountInactive(
                            3, 3);
                } finally {
                    // Releases the connection manager when execute or the body read throws before
                    // the in-line shutdown; client is still null if getWaZappHttpClient itself
                    // threw.
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
        }).start();
    }

}
