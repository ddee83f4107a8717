/*
 * Asks the server for the caller's match list on a background thread and passes the outcome to a
 * Fragment through GetMatchListListener. GetMatchList posts the user's code and token as a UTF-8
 * form and reads the whole reply into a string. It then stream-parses that string as JSON for
 * response_code and user_ids. Outcomes arrive in onReturnGetMatchList: error 0 with the parsed
 * values, the HTTP status for a non-200 reply, or 1, 2 or 3 for the caught exception kinds.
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GetMatchListApi {
    /**
     * Known response_code values that listeners can compare with rtCode when error is 0; this
     * class never reads them.
     */
    public static final int INVALID_USER = 301;
    public static final int NO_FRIEND = 302;

    static final String API_URL = "1.0/get_match_list";
    /**
     * Kept as a plain Fragment and cast to GetMatchListListener only when a result is delivered,
     * so the fragment must implement that interface.
     */
    private Fragment mListener;

    public interface GetMatchListListener
    {
        /**
         * rtCode repeats error on failure and carries response_code on success; user_ids is null
         * on failure and empty when the reply lacks it.
         */
        void onReturnGetMatchList(int error, int rtCode, String user_ids);
    }

    public GetMatchListApi(Fragment fragment)
    {
        mListener = fragment;
    }


    /**
     * Returns at once; each call starts its own thread, and the listener is invoked on that
     * thread, not the main thread.
     */
    public void GetMatchList(final String user_code, final String user_token)
    {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run()
            {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("user_code", user_code));
                params.add(new BasicNameValuePair("user_token", user_token));

                HttpPost request = new HttpPost("https://api.service.example/" + API_URL);

                DefaultHttpClient client = null;
                try {
                    request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    client = WaZappUtils.getWaZappHttpClient();
                    HttpResponse response = client.execute(request);
                    int httpCode = response.getStatusLine().getStatusCode();
                    HttpEntity httpEntity = response.getEntity();
                    // The body is buffered into a string before the connection manager shuts down,
                    // so the parse below runs from memory.
                    String responseData = EntityUtils.toString(httpEntity);
                    httpEntity.consumeContent();
                    ClientConnectionManager manager = client.getConnectionManager();
                    manager.shutdown();

                    // Example: a 500 reply reaches the listener as (500, 500, null), and the body
                    // is not parsed.
                    if (httpCode != HttpStatus.SC_OK) {
                        ((GetMatchListListener)mListener).onReturnGetMatchList(httpCode, httpCode, null);
                    } else {
                        // Defaults for omitted fields: a body of {"response_code":301} gives (0,
                        // 301, ""), and 301 equals INVALID_USER.
                        int response_code = 0;
                        String user_ids = "";

                        JsonFactory jf = new JsonFactory();
                        JsonParser jp = jf.createParser(responseData);
                        JsonToken token;
                        // A null token means the text ended before END_OBJECT; it becomes an
                        // IOException and so error 3.
                        while ((token = jp.nextToken()) != JsonToken.END_OBJECT) {
                            if (token == null) {
                                throw new IOException("Unexpected end of response body");
                            }
                            String fieldName = jp.getCurrentName();
                            // The opening START_OBJECT has no current name and is passed over
                            // here.
                            if (fieldName == null) {
                                continue;
                            }
                            // Steps from the field name onto its value; a non-numeric
                            // response_code makes getIntValue throw, which is reported as error 3.
                            jp.nextToken();
                            if (fieldName.equals("response_code")) {
                                response_code = jp.getIntValue();
                            } else if (fieldName.equals("user_ids")) {
                                user_ids = jp.getText();
                            } else {
                                // Unknown fields: skipChildren jumps over an object or array value
                                // and does nothing for a scalar.
                                jp.skipChildren();
                            }
                        }
                        ((GetMatchListListener)mListener).onReturnGetMatchList(0, response_code, user_ids);
                    }
                } catch (UnsupportedEncodingException e) {
                    ((GetMatchListListener)mListener).onReturnGetMatchList(1, 1, null);
                } catch (ClientProtocolException e) {
                    ((GetMatchListListener)mListener).onReturnGetMatchList(2, 2, null);
                } catch (IOException e) {
                    ((GetMatchListListener)mListener).onReturnGetMatchList(3, 3, null);
                } finally {
                    // client is still null when the form entity could not be built, because no
                    // client was fetched.
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
        });

        thread.start();
    }

}
