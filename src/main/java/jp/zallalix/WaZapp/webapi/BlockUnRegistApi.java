/*
 * Lifts the block on the users listed in user_ids by posting user_code, user_token and user_ids as
 * a UTF-8 form to the block_unregist endpoint on its own thread. The Fragment held from the
 * constructor is cast to BlockUnRegistListener only when a result is ready. The worker reads the
 * body, shuts the connection manager down and, on a 200 reply, pulls response_code from the
 * top-level JSON object. Other replies and caught exceptions are mapped to numeric result codes.
 * The callback is made on that worker thread.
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
 * ブロック対象解除
 * 指定したユーザーのブロックを解除する
 */
public class BlockUnRegistApi {
    /**
     * Path segment appended to the base URL for the POST.
     */
    static final String API_URL  = "1.0/block_unregist";

    /**
     * Values the second callback argument may take when result is 0, offered for callers to
     * compare; this class does not use them.
     */
    public static final int INVALID_USER = 301;
    public static final int INVALID_USER_IDS = 302;

    /**
     * Kept as a Fragment; the interface cast happens at each callback, so a mismatch surfaces then
     * as ClassCastException.
     */
    private Fragment mListener;

    public interface BlockUnRegistListener{
        /**
         * result 0 marks a parsed 200 reply; 1, 2 and 3 mark encoding, protocol and I/O failures;
         * otherwise result and response_code both carry the HTTP status.
         */
        public abstract void onReturnBlockUnRegist(int result, int response_code);
    }

    public BlockUnRegistApi(Fragment listener){
        mListener = listener;
    }

    /**
     * A new Thread is started per call and the method returns immediately; user_ids is forwarded
     * unchanged.
     */
    public void BlockUnRegist(final String user_code, final String user_token,
            final String user_ids) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("user_code", user_code));
                params.add(new BasicNameValuePair("user_token", user_token));
                params.add(new BasicNameValuePair("user_ids", user_ids));

                HttpPost post = new HttpPost("https://api.backend.example/" + API_URL);
                DefaultHttpClient client = null;
                // The catches must list both IOException subclasses before IOException itself,
                // which Java enforces, so each failure keeps its own code.
                try {
                    post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    client = WaZappUtils.getWaZappHttpClient();
                    HttpResponse res = client.execute(post);
                    int serverResponse = res.getStatusLine().getStatusCode();
                    HttpEntity resEntity = res.getEntity();
                    // The body becomes a String before the connection manager is shut down, so
                    // parsing needs no open connection.
                    String resString  = EntityUtils.toString(resEntity);
                    resEntity.consumeContent();
                    client.getConnectionManager().shutdown();
                    // Only status 200 is parsed; a 403 reply, for example, gives
                    // onReturnBlockUnRegist(403, 403).
                    if (serverResponse == 200) {
                        String current = null;
                        // Remains 0 if response_code is absent from the reply.
                        int response_code = 0;
                        JsonFactory jFactory = new JsonFactory();
                        JsonParser jParser = jFactory.createParser(resString);
                        // Stops at the root object's END_OBJECT. Nested objects and arrays under
                        // other fields are passed over with skipChildren so that an inner
                        // END_OBJECT cannot stop the scan. {"meta":{"a":1},"response_code":0}
                        // gives (0, 0).
                        while (jParser.nextToken() != JsonToken.END_OBJECT) {
                            // A null token marks input that ran out before the root closed; the
                            // thrown IOException becomes result 3.
                            if (jParser.getCurrentToken() == null)
                                throw new IOException("Unexpected end of JSON input");
                            current = jParser.getCurrentName();
                            if (current != null) {
                                jParser.nextToken();
                                if (current.equals("response_code")) {
                                    // Fails with a Jackson parse exception, an IOException, if the
                                    // value is not an integer, giving result 3.
                                    response_code = jParser.getIntValue();
                                } else {
                                    jParser.skipChildren();
                                }
                            }
                        }
                        ((BlockUnRegistListener) mListener).onReturnBlockUnRegist(
                                0, response_code);
                    } else {
                        ((BlockUnRegistListener) mListener).onReturnBlockUnRegist(
                                serverResponse,  serverResponse);
                    }
                } catch (UnsupportedEncodingException e) {
                    ((BlockUnRegistListener) mListener).onReturnBlockUnRegist(
                            1, 1);
                } catch (ClientProtocolException e) {
                    ((BlockUnRegistListener) mListener).onReturnBlockUnRegist(
                            2, 2);
                } catch (IOException e) {
                    ((BlockUnRegistListener) mListener).onReturnBlockUnRegist(
                            3, 3);
                } finally {
                    // Covers exceptions thrown between creating the client and the in-line
                    // shutdown; client is null if creation itself failed.
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
        }).start();
    }


}
