/*
 * Fills ImageViews with user profile icons keyed by user id, starting from fast local sources and
 * then fetching the icon in the background. A call first checks fixed keys, then the soft
 * in-memory cache, then the first-pass currentCache or the locally stored icon file. gettingList
 * makes only the first request for a key start a download thread; later views for the same key
 * just wait in its list. The thread resolves the URL if none was given, downloads and decodes the
 * file, caches the result, and posts to the handler to set it on every waiting view that still
 * carries that key as its tag.
 */
package jp.zallalix.WaZapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.webapi.FileDownload;
import jp.zallalix.WaZapp.webapi.GetProfilePhotoApi;

public class GetProfileIconThread {
	/**
	 * Views waiting for each key's download; it is touched only inside the synchronized methods,
	 * which lock this object.
	 */
	private HashMap<String, ArrayList<ImageView> > gettingList = new HashMap<String, ArrayList<ImageView> >();
	/**
	 * Finished results, guarded by synchronized(cache). A null referent marks a failed fetch and
	 * is not a hit, so that key gets fetched again on a later call.
	 */
	private HashMap<String, SoftReference<Bitmap> > cache = new HashMap<String, SoftReference<Bitmap> >();
	/**
	 * Remembers what the first pass showed for a key; it is used without a lock, so it should only
	 * be touched from the thread that calls setProfileIcon.
	 */
	private HashMap<String, SoftReference<Bitmap> > currentCache = new HashMap<String, SoftReference<Bitmap> >();
	
	static final int MODE_CHK = 1;
	static final int MODE_SET = 2;

	private String mUserCode;
	private String mUserToken;
	
	private Context mContext;
	private Handler mHandler;

	public GetProfileIconThread(Handler handler, Context context, String user_code, String user_token){
		mHandler = handler;
		mContext = context;
		mUserCode = user_code;
		mUserToken = user_token;
	}
	
	public void setProfileIcon(ImageView imgView, String cache_key, int defaultIcon, boolean radius_cut){
		_setProfileIcon(imgView, cache_key, defaultIcon, radius_cut, null);
	}
	
	public void setProfileIcon(ImageView imgView, String cache_key, int defaultIcon, boolean radius_cut, String url){
		_setProfileIcon(imgView, cache_key, defaultIcon, radius_cut, url);
	}
	
	private void _setProfileIcon(final ImageView imgView, final String cache_key, final int defaultIcon, final boolean radius_cut, final String url){
		//Setting cache_key to tag
		imgView.setTag(cache_key);

		//固定の3ユーザーはアプリアイコンを表示
		if(cache_key.equals("90000001") || cache_key.equals("90000002") || cache_key.equals("90000003")){
			imgView.setImageResource(R.drawable.ic_launcher);
			return;
		}
		
		//キャッシュに存在チェック
		SoftReference<Bitmap> ref;
		synchronized (cache) {
			ref = this.cache.get(cache_key);
		}
		// A soft reference can be cleared by the garbage collector, in which case the lookup falls
		// through as a miss.
		if(ref != null && ref.get() != null){
			imgView.setImageBitmap(ref.get());
			return;
		}
		//currentCacheチェック
		SoftReference<Bitmap> current_ref = this.currentCache.get(cache_key);
		// An entry here means the local file was already tried; a null referent means the default
		// icon was shown then.
		if(current_ref != null){	//すでに一回通っているが、まだ取得できていない
			//キャッシュにはないが取得処理には入っているので、とりあえずチェック前のIconイメージ
			if(current_ref.get() != null){
				imgView.setImageBitmap(current_ref.get());
			}else{
				imgView.setImageResource(defaultIcon);
			}
		}else{	//一度も入っていない
			//デフォルト表示(仮)を表示
			String profile_filename = cache_key + "_wazapp_icon";
			Bitmap bitmap = null;
			try {
				bitmap = decodeIconFile(profile_filename);
			} catch (FileNotFoundException e1) {
				//ファイルがない
				imgView.setImageResource(defaultIcon);
				this.currentCache.put(cache_key, new SoftReference<Bitmap>(null));
			}
			if(bitmap == null){
				imgView.setImageResource(defaultIcon);	//仮アイコン
				this.currentCache.put(cache_key, new SoftReference<Bitmap>(null));	//無効アイコン
			}else{
				Bitmap radius_bm;
				if(radius_cut){
			        radius_bm = WaZappUtils.RadiusImage(bitmap);
				}else{
					// A mutable copy is taken so the decoded original can be recycled right after.
					radius_bm = bitmap.copy(bitmap.getConfig(), true);
				}
				imgView.setImageBitmap(radius_bm);
				this.currentCache.put(cache_key, new SoftReference<Bitmap>(radius_bm));
				bitmap.recycle();
			}
		}

		// MODE_CHK returns true only for the first view registered for this key, so only that call
		// starts the download thread.
		boolean ret = updateGettingList(MODE_CHK, imgView, cache_key, null);
		
		if(ret){
			Thread getIconThread = new Thread(new Runnable() {
		         public void run() {
					String photo_url = url;
					// Without a given URL, the profile-photo API looks it up; any error or nonzero
					// response leaves a null cache entry.
					if(photo_url == null){
			            //プロフィール取得
			            GetProfilePhotoApi webapi_photo = new GetProfilePhotoApi();
			            GetProfilePhotoApi.GetProfilePhotoReturn ret_photo = webapi_photo.GetProfilePhotoSync(mUserCode, mUserToken, cache_key);
			            if(ret_photo.error != 0){
			           		// Error. Releasing the key lets the next request for it retry.
			           		putCache(cache_key, null);
			           		removeGettingList(cache_key);
			           		return;
			            }
			            if(ret_photo.response_code != 0){
		            		//対応ユーザーなし
			           		putCache(cache_key, null);
			           		removeGettingList(cache_key);
			           		return;
			            }
			            photo_url = ret_photo.url;
					}

					//アイコン画像をダウンロード
					FileDownload webapi_download = new FileDownload(mContext);
					String profile_filename = cache_key + "_wazapp_icon";
					// Saves under the same name decodeIconFile reads, so later first-pass loads
					// can find the icon without a download.
					webapi_download.donwLoadSync(photo_url, profile_filename, 3);
					Bitmap bitmap = null;
			        try {
						bitmap = decodeIconFile(profile_filename);
					} catch (FileNotFoundException e1) {
						//ファイル取得できないと思うけど。
						putCache(cache_key, BitmapFactory.decodeResource(mContext.getResources(), defaultIcon));	//デフォルトアイコン
						removeGettingList(cache_key);
						return;
					}
			        // An undecodable file releases the key without updating the waiting views,
			        // which keep the icon from the first pass.
			        if(bitmap == null){
			        	putCache(cache_key, null);
			        	removeGettingList(cache_key);
			        }else{
			            Bitmap radius_bm;
			            if(radius_cut){
			                radius_bm = WaZappUtils.RadiusImage(bitmap);
			            }else{
			            	radius_bm = bitmap.copy(bitmap.getConfig(), true);
			            }

	                	//キャッシュへKEYと一緒に登録
	                	putCache(cache_key, radius_bm);
	                	final Bitmap bitmap_tmp = bitmap;
	                	final Bitmap bitmap1 = radius_bm; 
	            		// Setting the views and recycling the source bitmap both happen on the
	            		// handler's thread.
	            		mHandler.post(new Runnable() {
        	                public void run() {
        	                	updateGettingList(MODE_SET, imgView, cache_key, bitmap1);
        	                	bitmap_tmp.recycle();
        	                }
        	    		});
			        }
		        }
			});
			getIconThread.start();
		}
	}
	
	/**
	 * In MODE_SET it sets the bitmap on each waiting view whose tag still equals the key and then
	 * clears the key; it returns false when no view is waiting.
	 */
	private synchronized boolean updateGettingList(int mode, ImageView imgView, String cache_key, Bitmap bitmap){
		if(mode == MODE_CHK){
			ArrayList<ImageView> item = gettingList.get(cache_key);
			if (item == null) {
				ArrayList<ImageView> newItem = new ArrayList<ImageView>();
				newItem.add(imgView);
				gettingList.put(cache_key, newItem);
			}else{
				item.add(imgView);
				gettingList.put(cache_key, item);
				return false;
			}
		}else{
			ArrayList<ImageView> item = gettingList.get(cache_key);
			if (item != null) {
				for (int i=0; i<item.size(); i++) {
					ImageView iv = item.get(i);
					if(iv.getTag().equals(cache_key)){
						iv.setImageBitmap(bitmap);
					}
				}
			}else{
				return false;
			}
			gettingList.remove(cache_key);
		}
		return true;
	}

	/**
	 * Opens the file in the app's private storage and always closes the stream; a file that cannot
	 * be decoded yields null.
	 */
	private Bitmap decodeIconFile(String profile_filename) throws FileNotFoundException {
		FileInputStream fis = mContext.openFileInput(profile_filename);
		try {
			return BitmapFactory.decodeStream(fis);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
			}
		}
	}

	private void putCache(String cache_key, Bitmap bitmap) {
		synchronized (cache) {
			cache.put(cache_key, new SoftReference<Bitmap>(bitmap));
		}
	}

	private synchronized void removeGettingList(String cache_key) {
		gettingList.remove(cache_key);
	}
}
