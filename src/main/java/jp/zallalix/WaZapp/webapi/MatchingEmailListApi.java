/*
 * Checks a batch of email addresses against registered users in one request, posting them with the
 * user code and token from a new background thread. As in the single-address request, the table
 * ids, local address names and local address ids stay on the client. However, they and the
 * submitted addresses are echoed back only on success; on any failure every string argument is
 * null. The reply's result_codes and user_ids come through as raw text, with no splitting here.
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

public class MatchingEmailListApi {
	
	static final String API_URL = "1.0/matching_email_list";
	public static final int INVALID_USER = 301;
	public static final int NO_MATCH = 302;
	public static final int ALREADY_FRIEND = 303;
	/**
	 * Must be a Fragment implementing MatchingEmailListListener, because the cast happens at each
	 * callback.
	 */
	private Fragment mListener;
	
	public interface MatchingEmailListListener {
		/**
		 * On success result_code is the reply's response_code, and result_codes is a separate text
		 * field of the reply. On failure status and result_code carry the same error value.
		 */
		public void onReturnMatchingEmailList(String table_ids, String local_adress_names, String local_address_ids, int status, int result_code, String result_codes, String user_ids, String email_addresses);
	}
	
    // 結果を受け取るFragmentを保持する
    public MatchingEmailListApi(Fragment callback) {
        mListener = callback;
    }

    /**
     * All six string arguments are passed and returned as single strings, and the method does not
     * split or count them.
     */
    public void MatchingEmailList(String table_ids, String local_adress_names, String local_address_ids, String user_code, String user_token, String email_addresses) {
    	
    	final String argTableIds = table_ids;
    	final String argLocalAdressNames = local_adress_names;
    	final String argLocalAddressIds = local_address_ids;
    	final String argUserCode = user_code;
    	final String argUserToken = user_token;
    	final String argEmailAddresses = email_addresses;

    	// 通信処理用スレッドを起動
		new Thread(new Runnable() {
			
			// 通信処理を実行する
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user_code", argUserCode));
				params.add(new BasicNameValuePair("user_token", argUserToken));
				// email_addresses is sent as one form value exactly as given.
				params.add(new BasicNameValuePair("email_addresses", argEmailAddresses));
				
				HttpPost httpPost = new HttpPost("https://api.service.example/" + API_URL);
				
				HttpEntity entity = null;
				DefaultHttpClient httpClient = null;
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					httpClient = WaZappUtils.getWaZappHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpPost);
					
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					entity = httpResponse.getEntity();
					// The body is read in full and the entity released before the status is
					// examined.
					String result = EntityUtils.toString(entity);
					entity.consumeContent();
					// Only a 200 reply is parsed, so for example a 503 gives status and
					// result_code 503 with all strings null.
					if(statusCode == 200) {
						int wazapp_result_code = 0;
						String result_codes = "";
						String user_ids = "";
						       
						JsonFactory  f = new JsonFactory();              
						JsonParser jp = f.createParser(result);              
						// Holds each token returned by nextToken so the null check tests it
						// directly.
						JsonToken token;
						while((token = jp.nextToken()) != JsonToken.END_OBJECT){                 
						    // Reached when input ends before the closing brace, for example with
						    // an empty body. The IOException is reported as status 3.
						    if(token == null){
						        throw new IOException("Unexpected end of response");
						    }
						    String name = jp.getCurrentName();                 
						    if(name != null){                     
						        jp.nextToken();                     
						        if(name.equals("response_code")){                         
						        	wazapp_result_code = jp.getIntValue();                  
						        }else if(name.equals("result_codes")){                         
						        	result_codes = jp.getText();
						        }else if(name.equals("user_ids")){                         
						        	user_ids = jp.getText();
					            }else{
					                // Skips an unknown field's nested object or array whole,
					                // keeping inner END_OBJECT tokens from ending the loop.
					                jp.skipChildren();
					            }
						    }
						}
						// オブジェクト(Fragment)のインターフェースを呼び出し
						((MatchingEmailListListener) mListener).onReturnMatchingEmailList(argTableIds, argLocalAdressNames, argLocalAddressIds, 0, wazapp_result_code, result_codes, user_ids, argEmailAddresses);
					} else {
						// オブジェクト(Fragment)のインターフェースを呼び出し
						((MatchingEmailListListener) mListener).onReturnMatchingEmailList(null, null, null, statusCode, statusCode, null, null, null);
					}
				} catch (UnsupportedEncodingException e) {
					// オブジェクト(Fragment)のインターフェースを呼び出し
					((MatchingEmailListListener) mListener).onReturnMatchingEmailList(null, null, null, 1, 1, null, null, null);
				} catch (ClientProtocolException e) {
					// オブジェクト(Fragment)のインターフェースを呼び出し
					((MatchingEmailListListener) mListener).onReturnMatchingEmailList(null, null, null, 2, 2, null, null, null);
				} catch (IOException e) {
					// オブジェクト(Fragment)のインターフェースを呼び出し
					((MatchingEmailListListener) mListener).onReturnMatchingEmailList(null, null, null, 3, 3, null, null, null);
				} finally {
					// Null only if getWaZappHttpClient was never reached, as after an encoding
					// failure.
					if(httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
			
		}).start();
    }
}
