/*
 * Registers device details for a user by posting eight form fields in UTF-8 to the 2.0
 * device_regist endpoint on a new background thread. The Fragment passed in is cast to
 * DeviceRegistListener when the result is delivered. An inner try/finally bounds the network part:
 * the connection manager is shut down as soon as the status and body are read, or when that step
 * throws. On a 200 reply the top-level response_code is then parsed. Every other outcome the
 * catches see is reduced to a numeric result, and the callback runs on the worker thread.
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
 * 端末登録
 * 指定した端末情報を登録する
 */
public class DeviceRegistApi {

    /**
     * Unlike the other endpoints here, this one uses the 2.0 prefix.
     */
    static final String API_URL = "2.0/device_regist";

    /**
     * A response_code value callers may check in the second callback argument when result is 0;
     * this class does not test it.
     */
    public static final int INVALID_USER = 301;

    /**
     * The interface cast is done at delivery time, so a Fragment that lacks DeviceRegistListener
     * throws ClassCastException on the worker thread.
     */
    private Fragment mListener;

    public interface DeviceRegistListener{
        /**
         * result 0 means a 200 reply with response_code parsed; 1, 2 or 3 mark encoding, protocol
         * or I/O failure; any other result is the HTTP status, repeated as response_code.
         */
        public abstract void onReturnDeviceRegist(int result, int response_code);
    }

    public DeviceRegistApi(Fragment listener){
        mListener = listener;
    }

    /**
     * All eight values are sent unchanged as form fields in the order listed; the call returns
     * before the request starts.
     */
    public void DeviceRegist(final String user_code, final String user_token,
            final String os, final String lang, final String timezone,
            final String model_number, final String app_version,
            final String push_code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("user_code", user_code));
                params.add(new BasicNameValuePair("user_token", user_token));
                params.add(new BasicNameValuePair("os", os));
                params.add(new BasicNameValuePair("lang", lang));
                params.add(new BasicNameValuePair("timezone", timezone));
                params.add(new BasicNameValuePair("model_number", model_number));
                params.add(new BasicNameValuePair("app_version", app_version));
                params.add(new BasicNameValuePair("push_code", push_code));

                HttpPost post = new HttpPost("https://api.backend.example/" + API_URL);
                // The catches below take UnsupportedEncodingException and ClientProtocolException
                // before IOException, their superclass, as Java requires, so codes 1 and 2 stay
                // distinct from 3.
                try {
                    post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    DefaultHttpClient client = WaZappUtils.getWaZappHttpClient();
                    // These are declared outside the inner try so they can be read after its
                    // finally; any exception in that try skips the reads that follow.
                    int serverResponse;
                    String resString;
                    // The finally shuts the connection manager down on both normal and exceptional
                    // exit; any exception then passes on to the outer catches.
                    try {
                        HttpResponse res = client.execute(post);
                        serverResponse = res.getStatusLine().getStatusCode();
                        HttpEntity resEntity = res.getEntity();
                        resString = EntityUtils.toString(resEntity);
                        resEntity.consumeContent();
                    } finally {
                        client.getConnectionManager().shutdown();
                    }
                    // Any other status skips parsing; a 503 reply becomes
                    // onReturnDeviceRegist(503, 503).
                    if (serverResponse == 200) {
                        String current = null;
                        // Stays 0 if the body has no response_code field.
                        int response_code = 0;
                        JsonFactory jFactory = new JsonFactory();
                        JsonParser jParser = jFactory.createParser(resString);
                        // Steps through the root object's tokens. After each field name the parser
                        // moves to the value, and skipChildren passes over nested containers so
                        // their closing brace does not end the loop.
                        // {"device":{"id":5},"response_code":301} gives (0, 301).
                        while (jParser.nextToken() != JsonToken.END_OBJECT) {
                            // An empty or truncated body yields a null token; the IOException
                            // thrown here is reported as 3.
                            if (jParser.getCurrentToken() == null)
                                throw new IOException("Unexpected end of JSON input");
                            current = jParser.getCurrentName();
                            if (current != null) {
                                jParser.nextToken();
                                if (current.equals("response_code")) {
                                    // A non-integer value makes getIntValue throw a Jackson parse
                                    // exception, which is an IOException, giving result 3.
                                    response_code = jParser.getIntValue();
                                } else {
                                    jParser.skipChildren();
                                }
                            }
                        }
                        ((DeviceRegistListener) mListener).onReturnDeviceRegist(
                                0, response_code);
                    } else {
                        ((DeviceRegistListener) mListener).onReturnDeviceRegist(
                                serverResponse,  serverResponse);
                    }
                } catch (UnsupportedEncodingException e) {
                    ((DeviceRegistListener) mListener).onReturnDeviceRegist(
                            1, 1);
                } catch (ClientProtocolException e) {
                    ((DeviceRegistListener) mListener).onReturnDeviceRegist(
                            2, 2);
                } catch (IOException e) {
                    ((DeviceRegistListener) mListener).onReturnDeviceRegist(
                            3, 3);
                }
            }
        }).start();
    }

}
