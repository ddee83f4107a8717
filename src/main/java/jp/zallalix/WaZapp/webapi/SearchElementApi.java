/*
 * Runs a filtered user search against the search_element endpoint on a new background thread and
 * reports the result to a Fragment through SearchElementListener. SearchElement builds a UTF-8
 * form POST from its arguments, gets an HTTP client from WaZappUtils and reads the whole body into
 * a string. For HTTP 200 it stream-parses that string with Jackson into a list of
 * ElementSearchListReturn rows. Success and each caught failure end in a single listener call,
 * made on the worker thread rather than the UI thread.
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
//　条件検索API
//
//********************************************************************************
public class SearchElementApi {
    static final String API_URL = "1.0/search_element";
    public static final int INVALID_USER = 301;
    public static final int NO_RESULT = 302;

    /**
     * Cast to SearchElementListener only when the result is delivered, so the Fragment given to
     * the constructor must implement that interface; the no-argument constructor leaves this null.
     */
    private Fragment mListener;
    public SearchElementApi() {
    }

    public SearchElementApi(Fragment listener) {
        mListener = listener;
    }

    /**
     * status is 0 after a parsed HTTP 200, the HTTP code for any other response, or 1, 2 or 3 for
     * an encoding, protocol or other I/O failure, so it never collides with an HTTP code;
     * apiStatus is the body's response_code on success and repeats status otherwise; returnObj is
     * null whenever status is not 0.
     */
    public interface SearchElementListener{
        public void onReturnSearchElement(int status,int apiStatus, ArrayList<ElementSearchListReturn>  returnObj);
    }

    /**
     * One row per object in the users array; each field holds the raw token text, so a numeric age
     * of 25 arrives as "25", and fields absent from the JSON stay null.
     */
    public class ElementSearchListReturn{
        public String user_id;
        public String wazapp_name;
        public String wazapp_id;
        public String country;
        public String age;
        public String gender;
        public String url;

    }

    /**
     * Returns at once, and the request runs on the thread started at the end. country, gender,
     * age_min and age_max are filters sent only when non-null, while user_code, user_token, offset
     * and length are always added.
     */
    public void SearchElement(final String user_code,final String user_token,final String country,final String gender,final String age_min,final String age_max,final String offset,final String length) {
        // A fresh list per call, captured by the worker, filled during parsing and handed as-is to
        // the listener.
        final ArrayList<ElementSearchListReturn> searchtList = new ArrayList<ElementSearchListReturn>();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("user_code", user_code));
                params.add(new BasicNameValuePair("user_token", user_token));
                if(country!=null){
                    params.add(new BasicNameValuePair("country", country));
                }
                if(gender!=null){
                    params.add(new BasicNameValuePair("gender", gender));
                }
                if(age_min!=null){
                    params.add(new BasicNameValuePair("age_min", age_min));
                }
                if(age_max!=null){
                    params.add(new BasicNameValuePair("age_max", age_max));
                }
                params.add(new BasicNameValuePair("offset", offset));
                params.add(new BasicNameValuePair("length", length));

                HttpPost post = new HttpPost("https://api.service.example/"+API_URL);
                // Starts null so the finally clause shuts down only a client that was actually
                // obtained.
                DefaultHttpClient client = null;
                // Catch order matters: UnsupportedEncodingException and ClientProtocolException
                // both extend IOException, so they must come before the IOException clause to keep
                // their own codes 1 and 2.
                try {
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    client = WaZappUtils.getWaZappHttpClient();
                    HttpResponse response = client.execute(post);
                    int responseCode = response.getStatusLine().getStatusCode();
                    HttpEntity entity = response.getEntity();
                    // The body is copied into a string before the connection manager is shut down,
                    // because the entity reads from the connection that shutdown releases.
                    String json = EntityUtils.toString(entity);
                    entity.consumeContent();
                    client.getConnectionManager().shutdown();

                    // Only HTTP 200 is parsed; any other code goes straight to the listener, e.g.
                    // a 500 gives (500, 500, null).
                    if (responseCode == 200) {
                        JsonFactory f = new JsonFactory();
                        JsonParser jp = f.createParser(json);
                        int apiStatus=0;
                        // Walks the root object token by token: the opening START_OBJECT has no
                        // name and is passed over, each field name is followed by nextToken onto
                        // its value, and the loop stops at the root's END_OBJECT. A body cut short
                        // makes nextToken return null, which is thrown as an IOException and
                        // reported as status 3.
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
                                    // getText is "[" on an array start and "null" on a JSON null,
                                    // so a null users value falls to skipChildren, which does
                                    // nothing for a scalar.
                                    if(jp.getText()!=null && !jp.getText().equals("null") ){
                                        while ( jp.nextToken() != JsonToken.END_ARRAY) {
                                            // Non-object elements of the array are skipped whole,
                                            // so only objects become rows.
                                            if (jp.getCurrentToken() == JsonToken.START_OBJECT){
                                                // For {"user_id":"12","age":25} this yields a row
                                                // with user_id "12" and age "25", and the other five
                                                // fields null.
                                                ElementSearchListReturn requestItem = new ElementSearchListReturn();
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
                                    // Other fields are skipped whole: for an object or array value
                                    // skipChildren jumps to its matching end, so an inner
                                    // END_OBJECT is never taken for the root's.
                                    jp.skipChildren();
                                }
                            }
                        }
                        ((SearchElementListener) mListener).onReturnSearchElement(0,apiStatus,searchtList);
                    }else {
                        ((SearchElementListener) mListener).onReturnSearchElement(responseCode,responseCode,null);
                    }
                } catch (UnsupportedEncodingException e) {
                    ((SearchElementListener) mListener).onReturnSearchElement(1,1,null);
                } catch (ClientProtocolException e) {
                    ((SearchElementListener) mListener).onReturnSearchElement(2,2,null);
                } catch (IOException e) {
                    ((SearchElementListener) mListener).onReturnSearchElement(3,3,null);
                } finally {
                    // Shuts down again on every path, so a throw from execute or from reading the
                    // body still releases the connection manager.
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
        });
        // The thread is not kept, so the caller cannot join or cancel the request.
        thread.start();
    }
}
