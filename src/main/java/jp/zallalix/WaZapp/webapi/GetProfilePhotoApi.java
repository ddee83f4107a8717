/*
 * Requests the url of a user's profile photo from the server in one of two ways. In the first, a
 * new thread sends the result to a Fragment through GetProfilePhotoListener. In the second, the
 * call blocks in the caller and returns a GetProfilePhotoReturn. Both build the same UTF-8 form of
 * user_code, user_token and user_id, buffer the reply body as a string, and pick response_code and
 * url out of the top-level JSON object. The result code is 0 after a parsed reply, the HTTP status
 * for a non-200 one, and 1, 2 or 3 for the caught exception kinds.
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

public class GetProfilePhotoApi {
    /**
     * Known response_code value, for comparison with rtCode or response_code when the result code
     * is 0.
     */
    public static final int INVALID_USER = 301;

    static final String API_URL = "1.0/get_profile_photo";
    /**
     * Null after the no-argument constructor; GetProfilePhoto casts it to GetProfilePhotoListener
     * whenever it reports.
     */
    private Fragment mListener;

    public interface GetProfilePhotoListener
    {
        /**
         * rtCode equals result on failure and holds the server's response_code on success; url is
         * null on failure and empty if the reply omits it.
         */
        void onReturnGetProfilePhoto(int result, int rtCode, String url);
    }

    public GetProfilePhotoApi()
    {
    }

    public GetProfilePhotoApi(Fragment fragment)
    {
        mListener = fragment;
    }


    /**
     * Starts one worker thread per call and returns; the listener is called on that thread.
     */
    public void GetProfilePhoto(final String user_code, final String user_token, final String user_id)
    {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run()
            {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("user_code", user_code));
                params.add(new BasicNameValuePair("user_token", user_token));
                params.add(new BasicNameValuePair("user_id", user_id));

                HttpPost request = new HttpPost("https://api.service.example/" +  API_URL);

                DefaultHttpClient client = null;
                try {
                    request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    // Fetched inside the try, so client is still null in the finally block if the
                    // form entity cannot be built.
                    client = WaZappUtils.getWaZappHttpClient();
                    HttpResponse response = client.execute(request);
                    int httpCode = response.getStatusLine().getStatusCode();
                    HttpEntity httpEntity = response.getEntity();
                    // Read fully into memory before the connections are shut down, so parsing
                    // needs no live connection.
                    String responseData = EntityUtils.toString(httpEntity);
                    httpEntity.consumeContent();
                    ClientConnectionManager manager = client.getConnectionManager();
                    manager.shutdown();

                    // A 404 reply, for example, reports (404, 404, null) without reading the body
                    // as JSON.
                    if (httpCode != HttpStatus.SC_OK) {
                        ((GetProfilePhotoListener)mListener).onReturnGetProfilePhoto(httpCode, httpCode, null);
                    } else {
                        // Defaults for omitted fields: a body of {"response_code":301} reports (0,
                        // 301, ""), and 301 equals INVALID_USER.
                        int response_code = 0;
                        String url = "";

                        JsonFactory jf = new JsonFactory();
                        JsonParser jp = jf.createParser(responseData);
                        // Stops at END_OBJECT; if the tokens run out first, the IOException raised
                        // here is reported as 3.
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            if (jp.getCurrentToken() == null)
                                throw new IOException("Unexpected end of JSON input");
                            String fieldName = jp.getCurrentName();
                            if (fieldName == null) {
                                continue;
                            }
                            // Advances from the field name to its value before the value is read.
                            jp.nextToken();
                            if (fieldName.equals("response_code")) {
                                response_code = jp.getIntValue();
                            } else if (fieldName.equals("url")) {
                                url = jp.getText();
                            } else {
                                // Unused fields are skipped, with nested objects or arrays jumped
                                // to their closing token.
                                jp.skipChildren();
                            }
                        }
                        ((GetProfilePhotoListener)mListener).onReturnGetProfilePhoto(0, response_code, url);
                    }
                } catch (UnsupportedEncodingException e) {
                    ((GetProfilePhotoListener)mListener).onReturnGetProfilePhoto(1, 1, null);
                } catch (ClientProtocolException e) {
                    ((GetProfilePhotoListener)mListener).onReturnGetProfilePhoto(2, 2, null);
                } catch (IOException e) {
                    ((GetProfilePhotoListener)mListener).onReturnGetProfilePhoto(3, 3, null);
                } finally {
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Return type of GetProfilePhotoSync; error and response_code follow the callback's result and
     * rtCode.
     */
    public class GetProfilePhotoReturn {
        public int error;
        public int response_code;
        /**
         * Stays null if the request fails or the reply has no url field.
         */
        public String url = null;
    }

    /**
     * Runs on the calling thread and blocks until the reply is parsed or a failure code is set, so
     * it must not be called on the Android main thread.
     */
    public GetProfilePhotoReturn GetProfilePhotoSync(final String user_code, final String user_token, final String user_id)
    {
        GetProfilePhotoReturn ret = new GetProfilePhotoReturn();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("user_code", user_code));
        params.add(new BasicNameValuePair("user_token", user_token));
        params.add(new BasicNameValuePair("user_id", user_id));

        HttpPost request = new HttpPost("https://api.service.example/" +  API_URL);

        // Starts null so the finally block can tell whether a client was ever fetched.
        DefaultHttpClient client = null;
        try {
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            client = WaZappUtils.getWaZappHttpClient();
            HttpResponse response = client.execute(request);
            int httpCode = response.getStatusLine().getStatusCode();
            HttpEntity httpEntity = response.getEntity();
            String responseData = EntityUtils.toString(httpEntity);
            httpEntity.consumeContent();
            ClientConnectionManager manager = client.getConnectionManager();
            manager.shutdown();

            // A 500 reply returns error 500, response_code 500 and url null.
            if (httpCode != HttpStatus.SC_OK) {
                ret.error         = httpCode;
                ret.response_code = httpCode;
            } else {

                JsonFactory jf = new JsonFactory();
                JsonParser jp = jf.createParser(responseData);
                // Same walk as the asynchronous path, storing the recognised fields in ret.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    if (jp.getCurrentToken() == null)
                        throw new IOException("Unexpected end of JSON input");
                    String fieldName = jp.getCurrentName();
                    if (fieldName == null) {
                        continue;
                    }
                    jp.nextToken();
                    if (fieldName.equals("response_code")) {
                        ret.response_code = jp.getIntValue();
                    } else if (fieldName.equals("url")) {
                        ret.url = jp.getText();
                    } else {
                        jp.skipChildren();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Both more specific exceptions extend IOException, so their catches must precede the
            // IOException catch.
            ret.error         = 1;
            ret.response_code = 1;
        } catch (ClientProtocolException e) {
            ret.error         = 2;
            ret.response_code = 2;
        } catch (IOException e) {
            ret.error = 3;
            ret.response_code = 3;
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        // error is 0 only after a parsed reply; a parsed reply that lacks response_code also
        // leaves response_code at 0.
        return ret;
    }
}
