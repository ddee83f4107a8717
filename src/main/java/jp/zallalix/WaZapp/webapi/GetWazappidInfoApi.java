/*
 * Looks up the wazapp_id and permission fields for an account by posting the user code and token
 * as a UTF-8 form from a new background thread. The result goes to the constructor's Fragment,
 * cast to GetWazappidInfoListener, on that worker thread. Fields missing from a 200 reply keep
 * their defaults of 0 and empty strings.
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

public class GetWazappidInfoApi {
	
	static final String API_URL = "1.0/get_wazappid_info";
	public static final int INVALID_USER = 301;
	public static final int WAZAPP_ID_NOTFOUND = 302;
	private Fragment mListener;
	
	public interface GetWazappidInfoListener {
		/**
		 * status is 0 when a 200 reply was parsed, and then the second int is the server's
		 * response_code. Otherwise both ints hold the same failure value.
		 */
		public void onReturnGetWazappidInfo(int status, int wazapp_reurn_code, String wazapp_id, String permission);
	}
	
	public GetWazappidInfoApi() {
	}
   
    // 結果を受け取るFragmentを保持する
    public GetWazappidInfoApi(Fragment callback) {
        mListener = callback;
    }

    public void GetWazappidInfo(String user_code, String user_token) {
    	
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
				// Catch order matters here. UnsupportedEncodingException and
				// ClientProtocolException both extend IOException, so they must come first to
				// yield 1 and 2. Every other IOException, including JSON syntax errors and the
				// end-of-input check below, yields 3.
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					httpClient = WaZappUtils.getWaZappHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpPost);
					
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					entity = httpResponse.getEntity();
					String result = EntityUtils.toString(entity);
					// The body is read and released before the status check, so non-200 replies
					// are drained as well.
					entity.consumeContent();
					// A non-200 reply skips parsing, so for example HTTP 404 reaches the listener
					// as (404, 404, null, null).
					if(statusCode == 200) {
						int wazapp_result_code = 0;
						String wazapp_id = "";
						String permission = "";
						       
						JsonFactory  f = new JsonFactory();              
						JsonParser jp = f.createParser(result);              
						while(jp.nextToken() != JsonToken.END_OBJECT){                 
						    // A null token means the text ended before the object closed, such as
						    // with an empty body or an unclosed object.
						    if (jp.getCurrentToken() == null)
						        throw new IOException("Unexpected end of JSON input");
						    String name = jp.getCurrentName();                 
						    if(name != null){                     
						        jp.nextToken();                     
						        if(name.equals("response_code")){                         
						        	// getIntValue throws a parse error, reported as 3, if
						        	// response_code is not a number.
						        	wazapp_result_code = jp.getIntValue();                  
						        }else if(name.equals("wazapp_id")){                         
						        	wazapp_id = jp.getText();
						        }else if(name.equals("permission")){                         
						        	permission = jp.getText();
					            }else{
					                jp.skipChildren();
					            }
						    }
						}
						// オブジェクト(Fragment)のインターフェースを呼び出し
						((GetWazappidInfoListener) mListener).onReturnGetWazappidInfo(0, wazapp_result_code, wazapp_id, permission);
					} else {
						// オブジェクト(Fragment)のインターフェースを呼び出し
						((GetWazappidInfoListener) mListener).onReturnGetWazappidInfo(statusCode, statusCode, null, null);
					}
				} catch (UnsupportedEncodingException e) {
					// オブジェクト(Fragment)のインターフェースを呼び出し
					((GetWazappidInfoListener) mListener).onReturnGetWazappidInfo(1, 1, null, null);
				} catch (ClientProtocolException e) {
					// オブジェクト(Fragment)のインターフェースを呼び出し
					((GetWazappidInfoListener) mListener).onReturnGetWazappidInfo(2, 2, null, null);
				} catch (IOException e) {
					// オブジェクト(Fragment)のインターフェースを呼び出し
					((GetWazappidInfoListener) mListener).onReturnGetWazappidInfo(3, 3, null, null);
				} finally {
					// This finally block is the only shutdown in this class. It is skipped only
					// when the client was never obtained, as when form encoding failed.
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
			
		}).start();
    }

}
