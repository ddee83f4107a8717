/*
 * Registers a wazapp_id plus password for a user by POSTing a form to the backend on a new thread,
 * then reports the outcome through the listener. user_code and user_token are sent only when
 * non-null. On HTTP 200 the flat JSON body is scanned for response_code, user_id, user_code and
 * user_token. Any other status or an exception reports a failure code with null strings.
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

public class WazappidPasswordRegistApi {

	/**
	 * Joined to the fixed host when the POST is built, giving the full endpoint URL.
	 */
	static final String API_URL="1.0/wazappid_password_regist";

	/**
	 * Public codes exposed next to this API; nothing in this class reads or sends them.
	 */
	public static final int ALREADY_USE=301;
	public static final int INVALID_USER=302;
	public static final int ALREADY_REGIST=303;
	public static final int NG_WORD=304;
	public static final int PASSWORD_ALREDY_SETTING=305;

/**
 * Success gives error_code 0 with response_code from the body. On failure both ints are equal: the
 * HTTP status, for example (404, 404), or 1, 2 or 3 for encoding, protocol or I/O errors.
 */
public	interface WazappidPasswordRegistListener{
		public void onReturnWazappidPasswordRegist( int error_code, int response_code,String user_id,String user_code,String user_token );
	}
	/**
	 * Stored as a Fragment and cast to the listener at each callback, so the fragment given must
	 * implement the interface or the cast throws on the worker thread.
	 */
	private Fragment mListener;
	public WazappidPasswordRegistApi( Fragment callback ){
		mListener=callback;
	}
	/**
	 * Returns at once. The request and the callback both run on the new thread, so the listener is
	 * not called on the caller's thread.
	 */
	public void WazappidPasswordRegist( final String user_code,final String user_token,final String wazapp_id,final String password ){
		 new Thread(new Runnable() {
			 
			    @Override
			   public void run() {
		  ArrayList<NameValuePair> params  = new ArrayList<NameValuePair>();
		  if ( user_code!=null   ){
			  params.add(new BasicNameValuePair ("user_code", user_code ));
		  }
		  if ( user_token!=null   ){
			  params.add(new BasicNameValuePair ("user_token", user_token ));
		  }
			params.add(new BasicNameValuePair ("wazapp_id", wazapp_id ));
			params.add(new BasicNameValuePair ("password", password ));
		  HttpPost httpPost = new HttpPost( "https://api2.app-backend.example/"+ API_URL);
		  // The client is shut down once the body has been read and again in finally, so shutdown
		  // is also reached when execute or parsing throws.
		  DefaultHttpClient httpClient = WaZappUtils.getWaZappHttpClient();
		  // UnsupportedEncodingException and ClientProtocolException both extend IOException, so
		  // they must be caught before it to keep their own codes 1 and 2.
		  try {
		    httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse2 = httpClient.execute(httpPost);
			// ステータスコード取得
			int statusCode = httpResponse2.getStatusLine().getStatusCode();
			 
			// HTTPレスポンスの文字列取得
			HttpEntity entity2 = httpResponse2.getEntity();
			String result2 = EntityUtils.toString(entity2);
			// The whole body is already held in result2, so parsing below does not need the
			// connection that is shut down next.
			entity2.consumeContent();
			 
			// closeの前にgetConnectionManager().shutdown()呼び出し
			httpClient.getConnectionManager().shutdown();
			if ( statusCode==200){//ok
				// These defaults reach the listener when a field is absent from the body.
				int response_code=0;
				String return_user_id="";
				String return_user_code="";
				String return_user_token="";
				JsonFactory f = new JsonFactory();
				JsonParser jp = f.createParser(result2);
		        JsonToken token;
		        // The first START_OBJECT has no name and is passed over by continue. Nested values
		        // are skipped, so the loop stops only at the top-level close. For example,
		        // {"response_code":1,"x":{"a":2}} yields response_code 1.
		        while((token = jp.nextToken()) != JsonToken.END_OBJECT){
		            // A null token means input ended before the closing brace, such as an empty
		            // body. The thrown IOException becomes code 3.
		            if(token == null){
		            throw new IOException("Unexpected end of JSON input");
		            }
		            String fieldname = jp.getCurrentName();
		            if(fieldname == null){
		            continue;
		            }
		            // Moves from the field name to its value.
		            jp.nextToken();
		            if(fieldname.equals("response_code")){
		            	// A non-numeric value makes this throw an IOException subtype, which is
		            	// reported as code 3.
		            	response_code=jp.getIntValue();
		            }else if(fieldname.equals("user_id")){
		            	return_user_id=jp.getText();
		            }else if(fieldname.equals("user_code")){
		            	return_user_code=jp.getText();
		            }else if(fieldname.equals("user_token")){
		            	return_user_token=jp.getText();
		            }else {
		                 jp.skipChildren();
		           }
		        }
		        //okしか返らない（エラーはstatusで返る
				((WazappidPasswordRegistListener) mListener).onReturnWazappidPasswordRegist(0, response_code, return_user_id, return_user_code,
						return_user_token);
			}else{
				((WazappidPasswordRegistListener) mListener).onReturnWazappidPasswordRegist(statusCode, statusCode, null, null, null);
			}
		  } catch (UnsupportedEncodingException e1) {
			  // サポートされていない
			  ((WazappidPasswordRegistListener) mListener).onReturnWazappidPasswordRegist(1, 1, null, null,
						null);
		  } catch (ClientProtocolException e) {
			  ((WazappidPasswordRegistListener) mListener).onReturnWazappidPasswordRegist(2, 2, null, null,
						null);
		  } catch (IOException e) {
			  ((WazappidPasswordRegistListener) mListener).onReturnWazappidPasswordRegist(3, 3, null, null,
						null);
		  } finally {
			  httpClient.getConnectionManager().shutdown();
		  }
			    }
	 }).start();
	}
}
