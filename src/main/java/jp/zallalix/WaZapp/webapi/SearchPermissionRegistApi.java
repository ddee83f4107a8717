/*
 * Posts a permission value for the user to the search_permission_regist endpoint on a background
 * thread and reports back to a Fragment through SearchPermissionRegistListener.
 * SearchPermissionRegist sends user_code, user_token and permission as a UTF-8 form, reads the
 * whole body, and for HTTP 200 extracts only response_code. Each callback runs on the worker
 * thread and echoes the permission that was sent.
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
//　公開許可登録API
//
//********************************************************************************
public class SearchPermissionRegistApi {
    static final String API_URL = "1.0/search_permission_regist";
    public static final int INVALID_USER = 301;
    public static final String PERMIT_PUBLIC = "1";
    public static final String PERMIT_PRIVATE = "2";

    /**
     * Cast to SearchPermissionRegistListener when the result is delivered, so it must implement
     * that interface; the no-argument constructor leaves it null.
     */
    private Fragment mListener;
    public SearchPermissionRegistApi() {
    }

    public SearchPermissionRegistApi(Fragment listener) {
        mListener = listener;
    }

    /**
     * status is 0 after a parsed HTTP 200, the HTTP code otherwise, or 1, 2 or 3 for encoding,
     * protocol or other I/O errors; apiStatus is response_code on success and a copy of status on
     * failure; returnObj is the permission argument on every path, so the caller knows which value
     * the result is for.
     */
    public interface SearchPermissionRegistListener{
        public void onReturnSearchPermissionRegist(int status,int apiStatus, String returnObj);
    }


    /**
     * Returns at once; all three arguments are always added to the form.
     */
    public void SearchPermissionRegist(final String user_code, final String user_token, final String permission) {

        Thread thread = new Thread(new Runnable() {
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("user_code", user_code));
                params.add(new BasicNameValuePair("user_token", user_token));
                params.add(new BasicNameValuePair("permission", permission));

                HttpPost post = new HttpPost("https://api.service.example/"+API_URL);
                // Starts null so the finally clause shuts down only a client that was actually
                // obtained.
                DefaultHttpClient client = null;
                // UnsupportedEncodingException and ClientProtocolException extend IOException, so
                // their clauses must precede the IOException one to keep codes 1 and 2.
                try {
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    client = WaZappUtils.getWaZappHttpClient();
                    HttpResponse response = client.execute(post);
                    int responseCode = response.getStatusLine().getStatusCode();
                    HttpEntity entity = response.getEntity();
                    // Read in full before the shutdown below, since the entity streams from the
                    // connection that shutdown releases.
                    String json = EntityUtils.toString(entity);
                    entity.consumeContent();
                    client.getConnectionManager().shutdown();

                    if (responseCode == 200) {
                        JsonFactory f = new JsonFactory();
                        JsonParser jp = f.createParser(json);
                        // Stays 0 when the body has no response_code field.
                        int apiStatus=0;
                        // Steps through the root object until its END_OBJECT; a truncated body
                        // makes nextToken return null and is reported as status 3. For
                        // {"response_code":0,"extra":[1,2]} the array is stepped over by
                        // skipChildren and the callback gets (0, 0, permission).
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            if (jp.getCurrentToken() == null) {
                                throw new IOException("Unexpected end of JSON input");
                            }
                            String fieldName = jp.getCurrentName();
                            if (fieldName!=null){
                                jp.nextToken();
                                if(fieldName.equals("response_code")){
                                    apiStatus=jp.getIntValue();
                                }else{
                                    jp.skipChildren();
                                }
                            }
                        }
                        ((SearchPermissionRegistListener) mListener).onReturnSearchPermissionRegist(0,apiStatus,permission);
                    }else {
                        ((SearchPermissionRegistListener) mListener).onReturnSearchPermissionRegist(responseCode,responseCode,permission);
                    }
                } catch (UnsupportedEncodingException e) {
                    ((SearchPermissionRegistListener) mListener).onReturnSearchPermissionRegist(1,1,permission);
                } catch (ClientProtocolException e) {
                    ((SearchPermissionRegistListener) mListener).onReturnSearchPermissionRegist(2,2,permission);
                } catch (IOException e) {
                    ((SearchPermissionRegistListener) mListener).onReturnSearchPermissionRegist(3,3,permission);
                } finally {
                    // Repeats the shutdown on every path so a throw from execute or from reading
                    // still releases the connection manager.
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
        });
        thread.start();
    }
}
