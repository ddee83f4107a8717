/*
 * Sends user_code and user_token as a UTF-8 form POST to the sub_device_regist endpoint on a
 * background thread and reports to the constructor's fragment through SubDeviceRegistListener. The
 * worker reads the status and the whole body inside an inner try whose finally shuts the client's
 * connection manager down before any parsing, so the connection is released whether execute
 * succeeds or throws. A 200 body is scanned with Jackson for response_code, sub_device_id and
 * sub_device_expire; any other status is passed on unparsed, and exceptions become status 1, 2 or
 * 3.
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SubDeviceRegistApi {
    /*--------------------------------------------------
     * インターフェースクラス定義
     *--------------------------------------------------*/
    public interface SubDeviceRegistListener{
        /**
         * status is 0 only when a 200 body was parsed, and only then are the strings non-null and
         * return_code the server's response_code; on every other path return_code repeats status.
         * Invoked on the worker thread.
         */
        public abstract void onReturnSubDeviceRegist(int status ,int return_code ,String sub_device_id ,String sub_device_expire);
    }

    //レスポンスコード
    // ---エラー---
    public static final int INVALID_USER = 301;	//無効なUser_code,User_token

    static final String API_URL = "1.0/sub_device_regist";

    // 呼び出し元フラグメント
    private Fragment mListener;

    /**
     * コンストラクタ
     */
    public SubDeviceRegistApi(Fragment listener){
        super();
        // Cast to SubDeviceRegistListener at each callback, so the fragment must implement that
        // interface or the worker throws ClassCastException.
        mListener = listener;
    }

    //API実行
    public void SubDeviceRegist(final String user_code,final String user_token){

        // Each call starts a separate thread and returns immediately; concurrent calls share
        // nothing but the listener, and their callbacks may come in any order.
        final Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("user_code" ,user_code));
                params.add(new BasicNameValuePair("user_token" ,user_token));

                HttpPost httppost = new HttpPost("https://api.backend.example/" + API_URL);
                // UnsupportedEncodingException maps to 1, ClientProtocolException to 2 and any
                // other IOException, including a Jackson parse error or a body with no object, to
                // 3; the two subclasses must stay ahead of IOException in the catch list or their
                // codes could not be reached.
                try {
                    httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    // ----[実行]----
                    DefaultHttpClient client = WaZappUtils.getWaZappHttpClient();
                    // Declared outside the inner try so the switch can use them; they count as
                    // assigned there because the finally block rethrows anything execute or
                    // toString throws, so the switch runs only after both succeeded.
                    int status;
                    String responseBody;
                    try {
                        HttpResponse r = client.execute(httppost);
                        status = r.getStatusLine().getStatusCode();
                        HttpEntity entity = r.getEntity();
                        responseBody = EntityUtils.toString(entity);
                        entity.consumeContent();
                    } finally {
                        // Runs whether or not execute throws, and before parsing, so the
                        // connection is never held while the body is scanned.
                        client.getConnectionManager().shutdown();
                    }
                    // ---- 処理結果判別 ----
                    switch(status){
                        case HttpStatus.SC_OK://HTTP_OK = 200
                            int response_code = 0;
                            String sub_device_id = "";
                            String sub_device_expire = "";

                            JsonFactory factory = new JsonFactory();
                            JsonParser parser = factory.createParser(responseBody);
                            JsonToken token = JsonToken.NOT_AVAILABLE;
                            // Reads tokens until the root object closes. For
                            // {"response_code":0,"sub_device_id":"d1"} the loop sees START_OBJECT
                            // with no name, then response_code with 0, then sub_device_id with
                            // "d1", then END_OBJECT; sub_device_expire, being absent, stays the
                            // empty string.
                            while(token != JsonToken.END_OBJECT){
                                token = parser.nextToken();
                                if(token == null){
                                    // An empty or truncated body runs out of tokens before
                                    // END_OBJECT and is reported as status 3.
                                    throw new IOException("No JSON object in response body");
                                }
                                //paresecheck
                                String currentName = parser.getCurrentName();
                                if(currentName != null){
                                    // Moves from the key onto its value so getIntValue and getText
                                    // read the value; getIntValue on a non-numeric value throws a
                                    // parse error, which also ends as status 3.
                                    token = parser.nextToken();
                                    if(currentName.equals("response_code")){
                                        response_code = parser.getIntValue();
                                    }else if(currentName.equals("sub_device_id")){
                                        sub_device_id = parser.getText();
                                    }else if(currentName.equals("sub_device_expire")){
                                        sub_device_expire = parser.getText();
                                    }else{
                                        // An unknown key's nested object or array is skipped
                                        // whole, so its inner END_OBJECT cannot stop the loop.
                                        parser.skipChildren();//無視
                                    }
                                }
                            }
                            ((SubDeviceRegistListener) mListener).onReturnSubDeviceRegist(0 ,response_code ,sub_device_id ,sub_device_expire);
                            break;
                        default:
                            ((SubDeviceRegistListener) mListener).onReturnSubDeviceRegist(status ,status ,null ,null);
                            break;
                    }
                } catch (UnsupportedEncodingException e) {
                    ((SubDeviceRegistListener) mListener).onReturnSubDeviceRegist(1 ,1 ,null ,null);
                } catch (ClientProtocolException e) {
                    ((SubDeviceRegistListener) mListener).onReturnSubDeviceRegist(2 ,2 ,null ,null);
                } catch (IOException e) {
                    ((SubDeviceRegistListener) mListener).onReturnSubDeviceRegist(3 ,3 ,null ,null);
                }
            }
        });
        thread.start();
    }
}
