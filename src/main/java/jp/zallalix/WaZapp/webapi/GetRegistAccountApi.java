/*
 * Fetches the phone_numbers and email_addresses fields for an account by posting the user code and
 * token as a UTF-8 form from a new background thread. The Fragment given to the constructor
 * receives the outcome through GetRegistAccountListener, called on that worker thread. A 200 reply
 * is read as a flat JSON object and reported with status 0. Any other HTTP status is passed as
 * both int arguments, and local failures become 1, 2 or 3 with null strings.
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

public class GetRegistAccountApi {
	
	static final String API_URL = "1.0/get_regist_account";
	public static final int INVALID_USER = 301;
	/**
	 * Stored as a Fragment but cast to GetRegistAccountListener at each callback, so the Fragment
	 * passed in must implement that interface.
	 */
	private Fragment mListener;
	
	public interface GetRegistAccountListener {
		public void onReturnGetRegistAccount(int status, int wazapp_result_code, String phone_numbers, String email_addresses);
	}
	
	/**
	 * Leaves mListener null, so results from GetRegistAccount need the Fragment-taking
	 * constructor.
	 */
	public GetRegistAccountApi() {
	}

    // 結果を受け取るFragmentを保持する
    public GetRegistAccountApi(Fragment callback) {
        mListener = callback;
    }

    /**
     * Returns at once. The request, parsing and callback all run on the thread started below, so
     * the listener must move to the UI thread itself before touching views.
     */
    public void GetRegistAccount(String user_code, String user_token) {
    	
    	final String argusercode = user_code;
    	final String argusertoken = user_token;

    	// 通信処理用スレッドを起動
		new Thread(new Runnable() {
			
			// 通信処理を実行する
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user_code", argusercode));
				params.add(new BasicNameValuePair("user_token", argusertoken));
				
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
					entity.consumeContent();
					// Shuts the connection manager down once the body is in memory. The finally
					// block repeats this and also covers failures thrown before this point.
					httpClient.getConnectionManager().shutdown();
					if(statusCode == 200) {
						int wazapp_result_code = 0;
						String phone_numbers = "";
						String email_addresses = "";
						       
						JsonFactory  f = new JsonFactory();              
						JsonParser jp = f.createParser(result);              
						// Reads the top-level object token by token until its END_OBJECT.
						// START_OBJECT has no name and is passed over, and each FIELD_NAME is
						// followed by a nextToken onto its value. For
						// {"response_code":0,"phone_numbers":"x"} the result code becomes 0 and
						// phone_numbers becomes "x", while email_addresses keeps its empty
						// default.
						while(jp.nextToken() != JsonToken.END_OBJECT){                 
						    if (jp.getCurrentToken() == null)
						        throw new IOException("Unexpected end of JSON input");
						    String name = jp.getCurrentName();                 
						    if(name != null){                     
						        jp.nextToken();                     
						        if(name.equals("response_code")){                         
						        	wazapp_result_code = jp.getIntValue();                  
						        }else if(name.equals("phone_numbers")){                         
						        	phone_numbers = jp.getText();                         
						        }else if(name.equals("email_addresses")){                         
						        	email_addresses = jp.getText();                         
					            }else{
					                // Skips a nested object or array of an unknown field so its
					                // inner END_OBJECT cannot end the outer loop early.
					                jp.skipChildren();
					            }
						    }
						}
						// オブジェクト(Fragment)のインターフェースを呼び出し
						((GetRegistAccountListener) mListener).onReturnGetRegistAccount(0, wazapp_result_code, phone_numbers, email_addresses);
					} else {
						// オブジェクト(Fragment)のインターフェースを呼び出し
						((GetRegistAccountListener) mListener).onReturnGetRegistAccount(statusCode, statusCode, null, null);
					}
				} catch (UnsupportedEncodingException e) {
					// オブジェクト(Fragment)のインターフェースを呼び出し
					((GetRegistAccountListener) mListener).onReturnGetRegistAccount(1, 1, null, null);
				} catch (ClientProtocolException e) {
					// オブジェクト(Fragment)のインターフェースを呼び出し
					((GetRegistAccountListener) mListener).onReturnGetRegistAccount(2, 2, null, null);
				} catch (IOException e) {
					// オブジェクト(Fragment)のインターフェースを呼び出し
					((GetRegistAccountListener) mListener).onReturnGetRegistAccount(3, 3, null, null);
				} finally {
					if(httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
			
		}).start();
    }
}
