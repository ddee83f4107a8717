/*
 * Registers the users listed in user_ids as blocked for the caller by posting user_code,
 * user_token and user_ids as a UTF-8 form on a new background thread. The outcome goes to the
 * Fragment given to the constructor, cast to BlockRegistListener at delivery time. The body is
 * read into a String and the connection manager shut down before a 200 reply is scanned for its
 * top-level response_code. Other statuses, and failures while encoding, sending or parsing, are
 * turned into numeric result codes. Callbacks run on the worker thread.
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
 * ブロック対象登録
 * 指定したユーザーをブロック対象として登録する
 */
public class BlockRegistApi {
    /**
     * Joined to the fixed base URL to form the request target.
     */
    static final String API_URL  = "1.0/block_regist";

    /**
     * response_code values callers may compare with the second callback argument when result is 0;
     * nothing in this class reads them.
     */
    public static final int INVALID_USER = 301;
    public static final int INVALID_USER_IDS = 302;

    /**
     * Cast to BlockRegistListener on each delivery; a Fragment lacking the interface causes a
     * ClassCastException on the worker thread.
     */
    private Fragment mListener;

    public interface BlockRegistListener{
        /**
         * result 0 means a 200 reply with response_code parsed from it; 1, 2 and 3 mark encoding,
         * protocol and I/O failures; any other value is the HTTP status, repeated as
         * response_code.
         */
        public abstract void onReturnBlockRegist(int result, int response_code);
    }

    public BlockRegistApi(Fragment listener){
        mListener = listener;
    }

    /**
     * user_ids is sent exactly as given, with no splitting or checking here; the method returns
     * before the request starts.
     */
    public void BlockRegist(final String user_code, final String user_token,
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
                // The specific catches precede IOException, which both of them extend; Java
                // requires this order, and it keeps codes 1 and 2 apart from 3.
                try {
                    post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    client = WaZappUtils.getWaZappHttpClient();
                    HttpResponse res = client.execute(post);
                    int serverResponse = res.getStatusLine().getStatusCode();
                    HttpEntity resEntity = res.getEntity();
                    // Reading the whole body before shutdown lets the connection be released
                    // before parsing begins.
                    String resString  = EntityUtils.toString(resEntity);
                    resEntity.consumeContent();
                    client.getConnectionManager().shutdown();
                    // Any status other than 200 skips parsing; a 404 reply becomes
                    // onReturnBlockRegist(404, 404).
                    if (serverResponse == 200) {
                        String current = null;
                        // Defaults to 0 when the reply lacks response_code.
                        int response_code = 0;
                        JsonFactory jFactory = new JsonFactory();
                        JsonParser jParser = jFactory.createParser(resString);
                        // Reads tokens of the root object until its END_OBJECT; for each named
                        // field the parser steps to the value. With
                        // {"response_code":302,"list":[1,2]}, the array is skipped by skipChildren
                        // and the result is (0, 302).
                        while (jParser.nextToken() != JsonToken.END_OBJECT) {
                            // End of input before the root closes, such as an empty body, is
                            // turned into an IOException and reported as 3.
                            if (jParser.getCurrentToken() == null)
                                throw new IOException("Unexpected end of JSON input");
                            current = jParser.getCurrentName();
                            if (current != null) {
                                jParser.nextToken();
                                if (current.equals("response_code")) {
                                    // A string or other non-integer value here throws a Jackson
                                    // parse exception, an IOException, so the callback gets 3.
                                    response_code = jParser.getIntValue();
                                } else {
                                    jParser.skipChildren();
                                }
                            }
                        }
                        ((BlockRegistListener) mListener).onReturnBlockRegist(
                                0, response_code);
                    } else {
                        ((BlockRegistListener) mListener).onReturnBlockRegist(
                                serverResponse,  serverResponse);
                    }
                } catch (UnsupportedEncodingException e) {
                    ((BlockRegistListener) mListener).onReturnBlockRegist(
                            1, 1);
                } catch (ClientProtocolException e) {
                    ((BlockRegistListener) mListener).onReturnBlockRegist(
                            2, 2);
                } catch (IOException e) {
                    ((BlockRegistListener) mListener).onReturnBlockRegist(
                            3, 3);
                } finally {
                    // Shuts the connection manager down if an exception came before the in-line
                    // shutdown; the null check covers getWaZappHttpClient failing.
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
        }).start();
    }


}
