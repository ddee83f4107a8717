/*
 * Registers a wazapp_id for a user by POSTing a form to the backend on a new thread, then reports
 * through the listener. The request, status check, JSON scan and failure codes follow the password
 * variant. Here the client is shut down in a finally that wraps only the request and body read.
 * The JSON is parsed after the connection is closed.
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

public class WazappidRegistApi {

/**
 * Appended to the fixed host to form the POST endpoint.
 */
static final String API_URL="1.0/wazappid_regist";

	/**
	 * Public codes exposed with this API; this class never reads or sends them.
	 */
	public static final int ALREADY_USE=301;
	public static final int INVALID_USER=302;
	public static final int ALREADY_REGIST=303;
	public static final int NG_WORD=304;

/**
 * Success gives (0, response_code from body, ids). On failure both ints match: the HTTP status, or
 * 1, 2 or 3 for encoding, protocol or I/O errors, with null strings.
 */
public	interface WazappidRegistListener{
		public void onReturnWazappidRegist( int error_code, int response_code,String user_id,String user_code,String user_token );
	}
	/**
	 * Cast to the listener on every callback, so the fragment must implement that interface.
	 */
	private Fragment mListener;
	public WazappidRegistApi( Fragment callback ){
		mListener=callback;
	}
	/**
	 * Returns immediately, and the listener runs later on the new thread. user_code and user_token
	 * are omitted from the form when null.
	 */
	public void WazappidRegist( final String user_code,final String user_token,final String wazapp_id ){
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
		  HttpPost httpPost = new HttpPost( "https://api2.app-backend.example/"+ API_URL);
		  // Both UnsupportedEncodingException and ClientProtocolException are IOException
		  // subtypes, so their catches come first to keep codes 1 and 2.
		  try {
		    httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		    // The client is created only after the entity is built, so an encoding failure never
		    // opens a client that would need shutting down.
		    DefaultHttpClient httpClient = WaZappUtils.getWaZappHttpClient();
			int statusCode;
			String result2;
			// The inner finally shuts the client down even when execute or the body read throws.
			// That exception still reaches the outer catches.
			try {
			HttpResponse httpResponse2 = httpClient.execute(httpPost);
			// ステータスコード取得
			statusCode = httpResponse2.getStatusLine().getStatusCode();
			 
			// HTTPレスポンスの文字列取得
			HttpEntity entity2 = httpResponse2.getEntity();
			result2 = EntityUtils.toString(entity2);
			entity2.consumeContent();
			} finally {
			 
			// closeの前にgetConnectionManager().shutdown()呼び出し
			httpClient.getConnectionManager().shutdown();
			}
			// Both locals are definitely assigned here, because any throw above skips this code.
			if ( statusCode==200){//ok
				// These values are reported when the body lacks the matching field.
				int response_code=0;
				String return_user_id="";
				String return_user_code="";
				String return_user_token="";
				JsonFactory f = new JsonFactory();
				JsonParser jp = f.createParser(result2);
		        // Walks one flat object. The opening START_OBJECT has no name and falls to
		        // continue. Nested objects and arrays are skipped whole, so only the outer close
		        // ends the loop.
		        while(jp.nextToken() != JsonToken.END_OBJECT){
		            // Reaching end of input before the closing brace, as with an empty body,
		            // throws and is reported as code 3.
		            if(jp.getCurrentToken() == null){
		            throw new IOException("Unexpected end of JSON input");
		            }
		            String fieldname = jp.getCurrentName();
		            if(fieldname == null){
		            continue;
		            }
		            // Steps from the field name onto its value.
		            jp.nextToken();
		            if(fieldname.equals("response_code")){
		            	// A non-numeric response_code throws from here and ends as code 3.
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
				((WazappidRegistListener) mListener).onReturnWazappidRegist(0, response_code, return_user_id, return_user_code,
						return_user_token);
			}else{
				((WazappidRegistListener) mListener).onReturnWazappidRegist(statusCode, statusCode, null, null, null);
			}
		  } catch (UnsupportedEncodingException e1) {
			  // サポートされていない
			  ((WazappidRegistListener) mListener).onReturnWazappidRegist(1, 1, null, null,
						null);
		  } catch (ClientProtocolException e) {
			  ((WazappidRegistListener) mListener).onReturnWazappidRegist(2, 2, null, null,
						null);
		  } catch (IOException e) {
			  ((WazappidRegistListener) mListener).onReturnWazappidRegist(3, 3, null, null,
						null);
		  }
			    }
	 }).start();
	}
}
