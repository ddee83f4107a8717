/*
 * Searches users by a word against the search_wazappid endpoint on a new background thread and
 * delivers the matches to a Fragment through SearchWaZappIdListener. SearchWaZappId posts the
 * credentials, the word and the paging values offset and length as a UTF-8 form, reads the whole
 * body and, for HTTP 200, stream-parses its users array into WaZappIdSearchListReturn rows.
 * Success and each caught failure end in one listener call on the worker thread.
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
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

//********************************************************************************
//
//　ウェザップID検索API
//
//********************************************************************************
public class SearchWaZappIdApi {
    static final String API_URL = "1.0/search_wazappid";
    public static final int INVALID_USER = 301;
    public static final int NO_RESULT = 302;

    /**
     * Cast to SearchWaZappIdListener only at delivery time, so the Fragment passed in must
     * implement it; the no-argument constructor leaves this null.
     */
    private Fragment mListener;
    public SearchWaZappIdApi() {
    }

    public SearchWaZappIdApi(Fragment listener) {
        mListener = listener;
    }

    /**
     * status is 0 after a parsed HTTP 200, the HTTP code for other responses, or 1, 2 or 3 for
     * encoding, protocol or other I/O errors; apiStatus carries response_code on success and
     * repeats status on failure; returnObj is null unless status is 0.
     */
    public interface SearchWaZappIdListener{
        public void onReturnSearchWaZappId(int status,int apiStatus, ArrayList<WaZappIdSearchListReturn> returnObj);
    }

    /**
     * A result row; values are stored as token text, so a numeric age such as 30 becomes "30", and
     * any field the server omits remains null.
     */
    public class WaZappIdSearchListReturn{
        public String user_id;
        public String wazapp_name;
        public String wazapp_id;
        public String country;
        public String age;
        public String gender;
        public String url;

    }

    /**
     * Returns immediately; all five arguments are always added to the form, and the request runs
     * on the thread started at the end.
     */
    public void SearchWaZappId(final String user_code,final String user_token,final String word,final String offset,final String length) {
        // New for each call; the worker appends to it and passes the same list to the listener.
        final ArrayList<WaZappIdSearchListReturn> searchtList = new ArrayList<WaZappIdSearchListReturn>();

        Thread thread = new Thread(new Runnable() {
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("user_code", user_code));
                params.add(new BasicNameValuePair("user_token", user_token));
                params.add(new BasicNameValuePair("word", word));
                params.add(new BasicNameValuePair("offset", offset));
                params.add(new BasicNameValuePair("length", length));

                HttpPost post = new HttpPost("https://api.service.example/"+API_URL);
                // Left null until obtained inside the try, so the finally clause can skip shutdown
                // when no client exists.
                DefaultHttpClient client = null;
                // Both UnsupportedEncodingException and ClientProtocolException are IOException
                // subclasses, so their clauses must come first to report codes 1 and 2 instead of
                // 3.
                try {
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    client = WaZappUtils.getWaZappHttpClient();
                    HttpResponse response = client.execute(post);
                    int responseCode = response.getStatusLine().getStatusCode();
                    HttpEntity entity = response.getEntity();
                    // The body is copied out before the shutdown because shutting the connection
                    // manager down releases the connection the entity reads from.
                    String json = EntityUtils.toString(entity);
                    entity.consumeContent();
                    client.getConnectionManager().shutdown();

                    // Non-200 responses skip parsing, e.g. a 404 is reported as (404, 404, null).
                    if (responseCode == 200) {
                        JsonFactory f = new JsonFactory();
                        JsonParser jp = f.createParser(json);
                        int apiStatus=0;
                        // Reads the root object one field at a time: the unnamed opening token is
                        // passed over, nextToken moves from each name to its value, and the loop
                        // ends at the root's END_OBJECT. If the text ends early nextToken yields
                        // null, which is thrown as an IOException and reported as status 3.
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            if (jp.getCurrentToken() == null) {
                                throw new IOException("Unexpected end of JSON input");
                            }
                            String fieldName = jp.getCurrentName();
                            if (fieldName!=null){
                                jp.nextToken();
                                if(fieldName.equals("response_code")){
                                    apiStatus=jp.getIntValue();
                                }else if(fieldName.equals("users")){
                                    // An array start reads as "[" and a JSON null as "null", so
                                    // only a real array is walked and a null users value is left
                                    // to skipChildren.
                                    if(jp.getText()!=null && !jp.getText().equals("null") ){
                                        while ( jp.nextToken() != JsonToken.END_ARRAY) {
                                            // Array elements that are not objects are skipped, so
                                            // each row comes from one object.
                                            if (jp.getCurrentToken() == JsonToken.START_OBJECT){
                                                // For {"wazapp_id":"abc","gender":"1"} the row gets
                                                // those two values and its other five fields stay
                                                // null.
                                                WaZappIdSearchListReturn requestItem = new WaZappIdSearchListReturn();
                                                while ( jp.nextToken() != JsonToken.END_OBJECT) {
                                                    String msgFieldName = jp.getCurrentName();
                                                    jp.nextToken();
                                                    if(msgFieldName.equals("user_id")){
                                                        requestItem.user_id = jp.getText();
                                                    }else if(msgFieldName.equals("wazapp_name")){
                                                        requestItem.wazapp_name = jp.getText();
                                                    }else if(msgFieldName.equals("wazapp_id")){
                                                        requestItem.wazapp_id = jp.getText();
                                                    }else if(msgFieldName.equals("country")){
                                                        requestItem.country = jp.getText();
                                                    }else if(msgFieldName.equals("age")){
                                                        requestItem.age = jp.getText();
                                                    }else if(msgFieldName.equals("gender")){
                                                        requestItem.gender = jp.getText();
                                                    }else if(msgFieldName.equals("url")){
                                                        requestItem.url = jp.getText();
                                                    }
                                                }
                                                searchtList.add(requestItem);
                                            }else{
                                                jp.skipChildren();
                                            }
                                        }
                                    }else{
                                        jp.skipChildren();
                                    }
                                }else{
                                    // Other fields are skipped whole; skipChildren moves past a
                                    // nested object or array to its matching end, so its inner
                                    // END_OBJECT cannot end the root loop.
                                    jp.skipChildren();
                                }
                            }
                        }
                        ((SearchWaZappIdListener) mListener).onReturnSearchWaZappId(0,apiStatus,searchtList);
                    }else {
                        ((SearchWaZappIdListener) mListener).onReturnSearchWaZappId(responseCode,responseCode,null);
                    }
                } catch (UnsupportedEncodingException e) {
                    ((SearchWaZappIdListener) mListener).onReturnSearchWaZappId(1,1,null);
                } catch (ClientProtocolException e) {
                    ((SearchWaZappIdListener) mListener).onReturnSearchWaZappId(2,2,null);
                } catch (IOException e) {
                    ((SearchWaZappIdListener) mListener).onReturnSearchWaZappId(3,3,null);
                } finally {
                    // Runs on every path, so a failure in execute or in reading the body still
                    // shuts down the connection manager.
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
        });
        // The thread is not kept anywhere, so the request cannot be joined or cancelled.
        thread.start();
    }

}
