/*
 * Fetches one user's profile from the server in one of two ways. In the first, a new thread
 * delivers the result to a Fragment through GetProfileListener. In the second, the call blocks and
 * returns a GetProfileReturn. Both paths post the caller's code and token plus the requested
 * user_id as a UTF-8 form, buffer the reply as a string, and stream-parse its top-level JSON
 * object for response_code and seven profile text fields. Both use one code scheme: 0 after a
 * parsed reply, the HTTP status for a non-200 reply, and 1, 2 or 3 for encoding, protocol and
 * other I/O failures.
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

public class GetProfileApi {
    /**
     * Known response_code values that a caller can compare with rtCode or
     * GetProfileReturn.response_code after a reply with error 0.
     */
    public static final int INVALID_USER = 301;
    public static final int INVALID_USER_ID = 302;
    public static final int NOT_REGIST = 303;

    static final String API_URL = "1.0/get_profile";
    /**
     * Set only by the Fragment constructor; GetProfile casts it to GetProfileListener at each
     * callback, so it must refer to a fragment implementing that interface.
     */
    private Fragment mListener;

    public interface GetProfileListener
    {
        /**
         * ref_user_id echoes the requested user_id on every outcome, so a listener waiting on
         * several profiles can tell replies apart. The profile strings are null on failure and
         * empty when the reply lacks them.
         */
        void onReturnGetProfile(int error, int rtCode, String ref_user_id, String wazapp_id, String wazapp_name, String country, String area, String birthday, String language, String gender);
    }

    /**
     * Leaves mListener null; GetProfileSync returns its result and never reads mListener.
     */
    public GetProfileApi()
    {
    }

    public GetProfileApi(Fragment fragment)
    {
        mListener = fragment;
    }


    /**
     * Returns immediately after starting one new thread per call; the listener runs on that worker
     * thread.
     */
    public void GetProfile(final String user_code, final String user_token, final String user_id)
    {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run()
            {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("user_code", user_code));
                params.add(new BasicNameValuePair("user_token", user_token));
                params.add(new BasicNameValuePair("user_id", user_id));

                HttpPost request = new HttpPost("https://api.service.example/" + API_URL);

                // Fetched before the try, so the finally block can shut it down without a null
                // check.
                DefaultHttpClient client = WaZappUtils.getWaZappHttpClient();
                try {
                    request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    HttpResponse response = client.execute(request);
                    int httpCode = response.getStatusLine().getStatusCode();
                    HttpEntity httpEntity = response.getEntity();
                    // The whole body is read into a string before the connection manager shuts
                    // down, so the JSON parse below works from memory.
                    String responseData = EntityUtils.toString(httpEntity);
                    httpEntity.consumeContent();
                    ClientConnectionManager manager = client.getConnectionManager();
                    manager.shutdown();

                    // Non-200 replies skip parsing: a 403 reaches the listener as 403, 403,
                    // user_id, then seven nulls.
                    if (httpCode != HttpStatus.SC_OK) {
                        ((GetProfileListener)mListener).onReturnGetProfile(httpCode, httpCode, user_id, null, null, null, null, null, null, null);
                    } else {
                        // Defaults for omitted fields: {"response_code":302} yields 0, 302,
                        // user_id, then seven empty strings, and 302 matches INVALID_USER_ID.
                        int response_code = 0;
                        String wazapp_id = "";
                        String wazapp_name = "";
                        String country = "";
                        String area = "";
                        String birthday = "";
                        String language = "";
                        String gender = "";

                        JsonFactory jf = new JsonFactory();
                        JsonParser jp = jf.createParser(responseData);
                        // Walks the top-level object token by token. A null current token means
                        // the input ran out before END_OBJECT, which becomes an IOException and
                        // thus error 3.
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            if (jp.getCurrentToken() == null)
                                throw new IOException("Unexpected end of JSON input");
                            String fieldName = jp.getCurrentName();
                            // The opening START_OBJECT carries no name and is passed over here.
                            if (fieldName == null) {
                                continue;
                            }
                            // Moves from the field name to its value, so the reads below see the
                            // value and not the name.
                            jp.nextToken();
                            if (fieldName.equals("response_code")) {
                                response_code = jp.getIntValue();
                            } else if (fieldName.equals("wazapp_id")) {
                                wazapp_id = jp.getText();
                            } else if (fieldName.equals("wazapp_name")) {
                                wazapp_name = jp.getText();
                            } else if (fieldName.equals("country")) {
                                country = jp.getText();
                            } else if (fieldName.equals("area")) {
                                area = jp.getText();
                            } else if (fieldName.equals("birthday")) {
                                birthday = jp.getText();
                            } else if (fieldName.equals("language")) {
                                language = jp.getText();
                            } else if (fieldName.equals("gender")) {
                                gender = jp.getText();
                            } else {
                                // Fields this method does not use are skipped; a nested object or
                                // array is jumped to its closing token.
                                jp.skipChildren();
                            }
                        }
                        ((GetProfileListener)mListener).onReturnGetProfile(0, response_code, user_id, wazapp_id, wazapp_name, country, area, birthday, language, gender);
                    }
                } catch (UnsupportedEncodingException e) {
                    ((GetProfileListener)mListener).onReturnGetProfile(1, 1, user_id, null, null, null, null, null, null, null);
                } catch (ClientProtocolException e) {
                    ((GetProfileListener)mListener).onReturnGetProfile(2, 2, user_id, null, null, null, null, null, null, null);
                } catch (IOException e) {
                    ((GetProfileListener)mListener).onReturnGetProfile(3, 3, user_id, null, null, null, null, null, null, null);
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        });

        thread.start();
    }

    /**
     * Result of GetProfileSync, mirroring the callback arguments; as an inner class, each instance
     * is tied to the GetProfileApi that created it.
     */
    public class GetProfileReturn {
        public int error;
        public int response_code;
        /**
         * Profile fields stay null when the reply lacks them or the request fails, whereas
         * GetProfile passes empty strings for absent fields.
         */
        public String wazapp_id = null;
        public String wazapp_name = null;
        public String country = null;
        public String area = null;
        public String birthday = null;
        public String language = null;
        public String gender = null;
    }

    /**
     * Blocking form of GetProfile: it runs the request on the calling thread and returns only once
     * the reply is parsed or a failure code is recorded, so it must not be called on the Android
     * main thread.
     */
    public GetProfileReturn GetProfileSync(final String user_code, final String user_token, final String user_id)
    {
        // error and response_code start at 0, so a parsed reply without response_code returns 0
        // and 0.
        GetProfileReturn ret = new GetProfileReturn();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("user_code", user_code));
        params.add(new BasicNameValuePair("user_token", user_token));
        params.add(new BasicNameValuePair("user_id", user_id));

        HttpPost request = new HttpPost("https://api.service.example/" + API_URL);

        DefaultHttpClient client = WaZappUtils.getWaZappHttpClient();
        try {
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response = client.execute(request);
            int httpCode = response.getStatusLine().getStatusCode();
            HttpEntity httpEntity = response.getEntity();
            String responseData = EntityUtils.toString(httpEntity);
            httpEntity.consumeContent();
            ClientConnectionManager manager = client.getConnectionManager();
            manager.shutdown();

            // Example: a 502 reply returns error 502, response_code 502, and null profile fields.
            if (httpCode != HttpStatus.SC_OK) {
                ret.error        = httpCode;
                ret.response_code = httpCode;
            } else {

                JsonFactory jf = new JsonFactory();
                JsonParser jp = jf.createParser(responseData);
                // Same top-level walk as in GetProfile, writing each recognised field straight
                // into ret.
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
                    } else if (fieldName.equals("wazapp_id")) {
                        ret.wazapp_id = jp.getText();
                    } else if (fieldName.equals("wazapp_name")) {
                        ret.wazapp_name = jp.getText();
                    } else if (fieldName.equals("country")) {
                        ret.country = jp.getText();
                    } else if (fieldName.equals("area")) {
                        ret.area = jp.getText();
                    } else if (fieldName.equals("birthday")) {
                        ret.birthday = jp.getText();
                    } else if (fieldName.equals("language")) {
                        ret.language = jp.getText();
                    } else if (fieldName.equals("gender")) {
                        ret.gender = jp.getText();
                    } else {
                        jp.skipChildren();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException and ClientProtocolException are both IOExceptions, so
            // they must be caught before IOException for codes 1 and 2 to be reachable.
            ret.error        =  1;
            ret.response_code = 1;
        } catch (ClientProtocolException e) {
            ret.error        =  2;
            ret.response_code = 2;
        } catch (IOException e) {
            ret.error         = 3;
            ret.response_code = 3;
        } finally {
            client.getConnectionManager().shutdown();
        }

        // Callers should check error first; the profile fields hold data only when it is 0.
        return ret;
    }
}
