/*
 * Asks the server whether a phone number matches a registered user, posting it with the user code
 * and token as a UTF-8 form from a new background thread. The table id, local address name and
 * local address id are not sent. They are returned untouched with every reported outcome, success
 * or failure, so concurrent lookups can be matched to their contacts. Status 0 carries the reply's
 * response_code and user_id, while other statuses repeat one code twice with a null user id.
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
import org.apache.http.util.EntityUtils;

public class MatchingPhoneApi {
	
	static final String API_URL = "1.0/matching_phone";
	public static final int INVALID_USER = 301;
	public static final int NO_MATCH = 302;
	public static final int ALREADY_FRIEND = 303;
	/**
	 * Cast to MatchingPhoneListener at each callback, so the constructor's Fragment must implement
	 * it.
	 */
	private Fragment mListener;
	
	public interface MatchingPhoneListener {
		public void onReturnMatchingPhone(String table_id, String local_adress_name, String local_address_id, int status, int result_code, String user_id);
	}
	
    // 結果を受け取るFragmentを保持する
    public MatchingPhoneApi(Fragment callback) {
        mListener = callback;
    }

    /**
     * Returns at once, and the listener runs later on the worker thread started here.
     */
    public void MatchingPhone(String table_id, String local_adress_name, String local_address_id, String user_code, String user_token, String phone_number) {
    	
    	final String argTableId = table_id;
    	final String argLocalAdressName = local_adress_name;
    	final String argLocalAddressId = local_address_id;
    	final String argUserCode = user_code;
    	final String argUserToken = user_token;
    	final String argPhoneNumber = phone_number;

    	// 通信処理用スレッドを起動
		new Thread(new Runnable() {
			
			// 通信処理を実行する
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user_code", argUserCode));
				params.add(new BasicNameValuePair("user_token", argUserToken));
				// The number is sent as given, and the method does no formatting or validation.
				params.add(new BasicNameValuePair("phone_number", argPhoneNumber));
				
				HttpPost httpPost = new HttpPost("https://api.service.example/" + API_URL);
				
				HttpEntity entity = null;
				DefaultHttpClient httpClient = null;
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					httpClient = WaZappUtils.getWaZappHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpPost);
					
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					entity = httpResponse.getEntity();
					String result = EntityUtils.toString(entity);
					// Consumes the entity before branching on the status, so the stream is drained
					// on both paths.
					entity.consumeContent();
					if(statusCode == 200) {
						int wazapp_result_code = 0;
						// This default is returned if a 200 reply has no user_id field.
						String wazapp_id = "";
						       
						JsonFactory  f = new JsonFactory();              
						JsonParser jp = f.createParser(result);              
						// Scans the top-level object until END_OBJECT. For
						// {"response_code":0,"user_id":"u1","x":{}} it reads 0 and "u1" and skips
						// x. An empty body gives a null token and status 3.
						while(jp.nextToken() != JsonToken.END_OBJECT){                 
						    if (jp.getCurrentToken() == null)
						        throw new IOException("Unexpected end of JSON input");
						    String name = jp.getCurrentName();                 
						    if(name != null){                     
						        jp.nextToken();                     
						        if(name.equals("response_code")){                         
						        	// A non-numeric response_code makes getIntValue throw, which
						        	// the IOException clause reports as 3.
						        	wazapp_result_code = jp.getIntValue();                  
						        }else if(name.equals("user_id")){                         
						        	wazapp_id = jp.getText();
					            }else{
					                jp.skipChildren();
					            }
						    }
						}
						// オブジェクト(Fragment)のインターフェースを呼び出し
						((MatchingPhoneListener) mListener).onReturnMatchingPhone(argTableId, argLocalAdressName, argLocalAddressId, 0, wazapp_result_code, wazapp_id);
					} else {
						// オブジェクト(Fragment)のインターフェースを呼び出し
						((MatchingPhoneListener) mListener).onReturnMatchingPhone(argTableId, argLocalAdressName, argLocalAddressId, statusCode, statusCode, null);
					}
				} catch (UnsupportedEncodingException e) {
					// オブジェクト(Fragment)のインターフェースを呼び出し
					((MatchingPhoneListener) mListener).onReturnMatchingPhone(argTableId, argLocalAdressName, argLocalAddressId, 1, 1, null);
				} catch (ClientProtocolException e) {
					// オブジェクト(Fragment)のインターフェースを呼び出し
					((MatchingPhoneListener) mListener).onReturnMatchingPhone(argTableId, argLocalAdressName, argLocalAddressId, 2, 2, null);
				} catch (IOException e) {
					// オブジェクト(Fragment)のインターフェースを呼び出し
					((MatchingPhoneListener) mListener).onReturnMatchingPhone(argTableId, argLocalAdressName, argLocalAddressId, 3, 3, null);
				} finally {
					// Shutdown runs after success and after every caught failure, except when the
					// client was never obtained.
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
			
		}).start();
    }
}
