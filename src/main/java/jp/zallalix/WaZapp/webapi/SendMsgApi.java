/*
 * Posts a chat message to the send_msg endpoint on a background thread and returns the server's
 * create_at and message_id to a Fragment through SendMsgListener. SendMsg sends the credentials,
 * thread_id, length and whichever of text, photo and voice are non-null as a UTF-8 form. On a
 * parsed HTTP 200 it sets the given ProgressBar to 100 and reports success. Every callback carries
 * the position given to the constructor, so the caller can match the result to its item.
 */
package jp.zallalix.WaZapp.webapi;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.ProgressBar;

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
//　メッセージ送信API
//
//********************************************************************************
public class SendMsgApi {
    static final String API_URL = "1.0/send_msg";
    public static final int INVALID_USER = 301;
    public static final int INVALID_THREAD_ID = 302;
    public static final int PHOTO_SEND_ERROR =303;
    public static final int VOICE_SEND_ERROR =304;

    /**
     * Cast to SendMsgListener when the result is delivered, so the Fragment must implement that
     * interface.
     */
    private Fragment mListener;
    private ProgressBar mProg;
    /**
     * Passed back unchanged as pos in every callback.
     */
    private int mPos;
    private Context mContex;
    /**
     * Set to false only after execute returns a response; if execute throws, it stays true.
     */
    private boolean progressF = true;
    private Handler mHandler = new Handler();
    int draw=0;
    int prog=0;
    int add =1;

    public SendMsgApi(Fragment listener,ProgressBar prog,int pos, Context context) {
        mListener = listener;
        mProg = prog;
        mPos = pos;
        mContex = context;
    }

    /**
     * status and apiStatus follow the pattern 0 plus response_code on success, the HTTP code twice
     * for non-200, or 1, 2 or 3 for encoding, protocol or other I/O failures; create_at and
     * message_id are null on every failure path.
     */
    public interface SendMsgListener{
        public void onReturnSendMsg(int status,int apiStatus, String create_at,String message_id,int pos);
    }


    /**
     * text, photo and voice are sent only when non-null; the other four arguments are always
     * added.
     */
    public void SendMsg(final String user_code,final String user_token,final String thread_id,final String length,final String text,final String photo,final String voice) {

        Thread thread = new Thread(new Runnable() {
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("user_code", user_code));
                params.add(new BasicNameValuePair("user_token", user_token));
                params.add(new BasicNameValuePair("thread_id", thread_id));
                params.add(new BasicNameValuePair("length", length));
                if(text!=null){
                    params.add(new BasicNameValuePair("text", text));
                }
                if(photo!=null){
                    params.add(new BasicNameValuePair("photo", photo));
                }
                if(voice!=null){
                    params.add(new BasicNameValuePair("voice", voice));
                }

                HttpPost post = new HttpPost("https://api.service.example/"+API_URL);
                // Obtained outside the try, so the finally clause always has a client to shut
                // down.
                DefaultHttpClient client = WaZappUtils.getWaZappHttpClient();
                // UnsupportedEncodingException and ClientProtocolException extend IOException, so
                // their clauses must precede the IOException one to keep codes 1 and 2.
                try {
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    HttpResponse response = client.execute(post);

                    // プログレスバー終了
                    progressF = false;


                    int responseCode = response.getStatusLine().getStatusCode();
                    HttpEntity entity = response.getEntity();
                    // The body is read in full before the shutdown below, since shutdown releases
                    // the connection the entity streams from.
                    String json = EntityUtils.toString(entity);
                    entity.consumeContent();
                    client.getConnectionManager().shutdown();

                    if (responseCode == 200) {
                        JsonFactory f = new JsonFactory();
                        JsonParser jp = f.createParser(json);
                        int apiStatus=0;
                        // Empty rather than null, so a 200 body lacking these fields reports ""
                        // and null marks only a failure.
                        String create_at="";
                        String message_id="";
                        // Walks the root object until its END_OBJECT, skipping unknown values
                        // whole; a truncated body makes nextToken return null and is reported as
                        // status 3. For {"response_code":0,"message_id":"77"} the callback gets
                        // (0, 0, "", "77", mPos).
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            if (jp.getCurrentToken() == null) {
                                throw new IOException("Unexpected end of JSON input");
                            }
                            String fieldName = jp.getCurrentName();
                            if (fieldName!=null){
                                jp.nextToken();
                                if(fieldName.equals("response_code")){
                                    apiStatus=jp.getIntValue();
                                }else if(fieldName.equals("create_at")){
                                    create_at=jp.getText();
                                }else if(fieldName.equals("message_id")){
                                    message_id=jp.getText();
                                }else{
                                    jp.skipChildren();
                                }
                            }
                        }
                        // Reached only when the whole body parsed, so a truncated 200 leaves the
                        // bar unchanged; this call runs on the worker thread.
                        mProg.setProgress(100);
                        ((SendMsgListener) mListener).onReturnSendMsg(0,apiStatus,create_at,message_id,mPos);
                    }else {
                        ((SendMsgListener) mListener).onReturnSendMsg(responseCode,responseCode,null,null,mPos);
                    }
                } catch (UnsupportedEncodingException e) {
                    ((SendMsgListener) mListener).onReturnSendMsg(1,1,null,null,mPos);
                } catch (ClientProtocolException e) {
                    ((SendMsgListener) mListener).onReturnSendMsg(2,2,null,null,mPos);
                } catch (IOException e) {
                    ((SendMsgListener) mListener).onReturnSendMsg(3,3,null,null,mPos);
                } finally {
                    // Runs on every path, so a failure in execute or in reading the body still
                    // shuts down the connection manager.
                    client.getConnectionManager().shutdown();
                }
            }
        });
        thread.start();
    }
}
