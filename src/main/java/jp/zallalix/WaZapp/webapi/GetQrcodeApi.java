/*
 * Asks the server for a url belonging to the caller's QR code on a new thread and reports the
 * result to a Fragment through GetQrcodeListener. GetQrcode posts the user's code and token as a
 * UTF-8 form, buffers the reply body, and parses its top-level JSON object for response_code and
 * url. Results carry 0 after a parsed reply, the HTTP status for a non-200 reply, or 1, 2 or 3 for
 * encoding, protocol and I/O failures.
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

public class GetQrcodeApi {
    /**
     * Known response_code values, compared by listeners with rtCode when error is 0.
     */
    public static final int INVALID_USER = 301;
    public static final int MAKE_QR_CODE_FAILD = 302;
    public static final int S3_TRANSFER_FAILD = 303;

    static final String API_URL = "1.0/get_qrcode";
    /**
     * Null after the no-argument constructor; otherwise cast to GetQrcodeListener at each
     * callback.
     */
    private Fragment mListener;

    public interface GetQrcodeListener
    {
        /**
         * rtCode repeats error on failure and carries response_code on success; url is null on
         * failure and empty if omitted.
         */
        void onReturnGetQrcode(int error, int rtCode, String url);
    }

    public GetQrcodeApi()
    {
    }

    public GetQrcodeApi(Fragment fragment)
    {
        mListener = fragment;
    }


    /**
     * Returns at once after starting a worker thread; the listener is invoked on that thread.
     */
    public void GetQrcode(final String user_code, final String user_token)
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
                    // Fetched inside the try, so the finally block sees null if the form entity
                    // failed.
                    client = WaZappUtils.getWaZappHttpClient();
                    HttpResponse response = client.execute(request);
                    int httpCode = response.getStatusLine().getStatusCode();
                    HttpEntity httpEntity = response.getEntity();
                    // Buffered to a string before the connection manager shuts down, so the parse
                    // works from memory.
                    String responseData = EntityUtils.toString(httpEntity);
                    httpEntity.consumeContent();
                    ClientConnectionManager manager = client.getConnectionManager();
                    manager.shutdown();

                    // A 503 reply, for example, reports (503, 503, null) unparsed.
                    if (httpCode != HttpStatus.SC_OK) {
                        ((GetQrcodeListener)mListener).onReturnGetQrcode(httpCode, httpCode, null);
                    } else {
                        // Defaults for omitted fields: {"response_code":302} reports (0, 302, ""),
                        // and 302 equals MAKE_QR_CODE_FAILD.
                        int response_code = 0;
                        String url = "";

                        JsonFactory jf = new JsonFactory();
                        JsonParser jp = jf.createParser(responseData);
                        // Input that ends before END_OBJECT raises the IOException below, which is
                        // reported as error 3.
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            if (jp.getCurrentToken() == null)
                                throw new IOException("Unexpected end of JSON input");
                            String fieldName = jp.getCurrentName();
                            if (fieldName == null) {
                                continue;
                            }
                            // Steps from the field name to its value, so getIntValue and getText
                            // read the value.
                            jp.nextToken();
                            if (fieldName.equals("response_code")) {
                                response_code = jp.getIntValue();
                            } else if (fieldName.equals("url")) {
                                url = jp.getText();
                            } else {
                                // Other fields are skipped, with nested objects or arrays jumped
                                // to their end.
                                jp.skipChildren();
                            }
                        }
                        ((GetQrcodeListener)mListener).onReturnGetQrcode(0, response_code, url);
                    }
                } catch (UnsupportedEncodingException e) {
                    ((GetQrcodeListener)mListener).onReturnGetQrcode(1, 1, null);
                } catch (ClientProtocolException e) {
                    ((GetQrcodeListener)mListener).onReturnGetQrcode(2, 2, null);
                } catch (IOException e) {
                    ((GetQrcodeListener)mListener).onReturnGetQrcode(3, 3, null);
                } finally {
                    // Shuts the client down only if one was fetched.
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
        });

        thread.start();
    }

}
