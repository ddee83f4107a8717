/*
 * Static helpers shared across the app: fragment back navigation, lookups that map codes to
 * display names through parallel string-array resources, bitmap cropping and scaling for banners,
 * thumbnails, rounded icons and outgoing images, URL linkifying for text views, comma-list
 * building, an HTTP client with a custom User-Agent, and country-code selection. No state is held
 * between calls; each method works only on its arguments and the app's resources or preferences.
 * The bitmap methods retry at smaller output sizes after an OutOfMemoryError and give up after a
 * scale of 10.
 */
package jp.zallalix.WaZapp.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.utils.Arrays;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zallalix.WaZapp.R;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class WaZappUtils {
	
	/**
	 * Pops one fragment back-stack entry if any exist; otherwise the back step leaves the screen
	 * by finishing the activity.
	 */
	public static void goBack(Activity activity, FragmentManager fm) {
		
	    int count = fm.getBackStackEntryCount();
	    if (count == 0) {
	    	activity.finish();
	    } else {
	    	fm.popBackStack();
		}
				
	}
	
	public static String countryCodeToCountryName(Context context , String code) {
		
        String[] country_code;
        String[] country_name;
        
        // 国コードと国名のテーブル設定
        country_code = context.getResources().getStringArray(R.array.country_code);
        country_name = context.getResources().getStringArray(R.array.country_name);
        
        // The index found in the code array is used directly on the name array, so both resource
        // arrays must list entries in the same order and have matching lengths.
        return country_name[android.utils.Arrays.findFirstStartWith(country_code, code)];
		
	}
	
    public static String areaCodeToAreaName(Context context, String code) {
    	
        String[] area_code;
        String[] area_name;
        
        // 地域コードと地域名のテーブル設定
        area_code = context.getResources().getStringArray(R.array.area_code);
        area_name = context.getResources().getStringArray(R.array.area_name);
        
        return area_name[android.utils.Arrays.findFirstStartWith(area_code, code)];
    	
    }
    
    public static String languageCodeToLanguageName(Context context, String code) {
    	
        String[] lang_code;
        String[] lang_name;
        
        // 言語コードと言語名のテーブル設定
        lang_code = context.getResources().getStringArray(R.array.lang_code);
        lang_name = context.getResources().getStringArray(R.array.lang_name);
        
        // Unlike its neighbours this uses the imported Arrays class, which names the same
        // android.utils.Arrays type.
        return lang_name[Arrays.findFirstStartWith(lang_code, code)];
    	
    }
    
    /**
     * Priority is address-book name, then Twitter name, then the WaZapp name; a flag counts as set
     * only when it equals exactly 1.
     */
    public static String getDispName(int isAdress, int isTwitter, String adressName, String twitterName, String wazappName) {
    	
		String dispName = wazappName;
		if (isAdress == 1) {
			// 住所録の名前をセット
			dispName = adressName;
		} else if (isTwitter == 1) {
			// Twitterの名前をセット
			dispName = twitterName;
		}
		
		return dispName;
    	
    }
    
    public static void WaZappToast(Context context, String msg) {
    	
    	Toast t = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
    	
    	
		View v = t.getView();
		// Replaces the toast's default background with a dark grey, rgb(64, 64, 64).
		v.setBackgroundColor(Color.rgb(64, 64, 64));
		
		t.show();
    	
    }
    
    public static Bitmap clipImage(Bitmap src) {
		
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		
		Bitmap resizeBitmap;
			
		// 画像幅によって縦,横クリップ範囲変更
	  	if(srcWidth > srcHeight){
	  		    
	    	// Landscape source: takes a centred square's width and the top 16% of its height. For
	    	// 1000x500 this is x 250..750, y 0..80, stretched into 400x64.
	    	Rect clipRect = new Rect(srcWidth / 2 - srcHeight / 2 , 0, srcWidth / 2 + srcHeight / 2, (int)(srcHeight * 0.16));
	  	    Rect destRect = new Rect(0,0,400 , 64);
	  		resizeBitmap = Bitmap.createBitmap(400, 64, Config.ARGB_8888);
	  		Canvas canvas = new Canvas(resizeBitmap);
	  		canvas.drawBitmap(src, clipRect, destRect, new Paint());
	  	    		  		    
	    }else{
	  		    
	    	// Portrait source: starts at the top of the centred square and takes 16% of the width
	    	// in height. For 500x1000 this is y 250..330 across the full width.
	    	Rect clipRect = new Rect(0, srcHeight / 2 - srcWidth / 2 , srcWidth, srcHeight / 2 - srcWidth / 2 + (int)(srcWidth * 0.16));
	  	    Rect destRect = new Rect(0,0,400 , 64);
	  		resizeBitmap = Bitmap.createBitmap(400, 64, Config.ARGB_8888);
	  		Canvas canvas = new Canvas(resizeBitmap);
	  		canvas.drawBitmap(src, clipRect, destRect, new Paint());
	    }
		
		return resizeBitmap;
		
    }
    
    public static Bitmap thumbnailImage(Bitmap src) {
		
    	Bitmap dst = null;
		int scale = 1;
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
			
		// Each OutOfMemoryError raises the divisor, so the square shrinks from 400 to 200, 133 and
		// so on down to 40; if all ten attempts fail, dst stays null.
		while (scale <= 10) {
			try {
								
			// 画像幅によって縦,横クリップ範囲変更
		  	if(srcWidth > srcHeight){
		  		    
		    	// Centre-crops the longer side to a square the length of the shorter side before
		    	// scaling it into the output square.
		    	Rect clipRect = new Rect(srcWidth / 2 - srcHeight / 2 , 0, srcWidth / 2 + srcHeight / 2, srcHeight);
		  	    Rect destRect = new Rect(0,0,400/scale , 400/scale);
		  		dst = Bitmap.createBitmap(400/scale, 400/scale, Config.ARGB_8888);
		  		Canvas canvas = new Canvas(dst);
		  		canvas.drawBitmap(src, clipRect, destRect, new Paint());
		  	    		  		    
		    }else{
		  		    
		    	Rect clipRect = new Rect(0, srcHeight / 2 - srcWidth / 2 , srcWidth , srcHeight / 2 + srcWidth / 2);
		  	    Rect destRect = new Rect(0,0,400/scale , 400/scale);
		  		dst = Bitmap.createBitmap(400/scale, 400/scale, Config.ARGB_8888);
		  		Canvas canvas = new Canvas(dst);
		  		canvas.drawBitmap(src, clipRect, destRect, new Paint());
		    }
			
			break;
			} catch (OutOfMemoryError e) {
			scale++;
			}
		}
		
		return dst;
		
    }
    
	public static Bitmap RadiusImage(Bitmap image) {

        int w = image.getWidth();
        int h = image.getHeight();
        // Only the top-left r x r region of the image is kept, not a centred square.
        int r = Math.min(w, h);

        Bitmap mask_bitmap = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        Canvas mask_canvas = new Canvas(mask_bitmap);
        Paint mask_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The mask bitmap is w x h, but only the r x r rounded rectangle is opaque; the corner
        // radius is r/8 by integer division, so r = 100 gives 12.
        mask_canvas.drawRoundRect(new RectF(0, 0, r, r), r / 8, r / 8,
                mask_paint);

        Bitmap bitmap = Bitmap.createBitmap(r, r, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        canvas.drawBitmap(mask_bitmap, 0, 0, paint);

        // アルファブレンディングを適用
        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(image, new Rect(0, 0, r, r), new Rect(0, 0, r, r),
                paint);
        
        Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setColor(Color.BLACK);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        // With SRC_IN the 3-pixel black border is only painted where pixels already exist,
        // following the rounded shape.
        framePaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawRoundRect(new RectF(0, 0, r, r), r / 8, r / 8, framePaint);
        
        return bitmap;
    }
	
	public static Bitmap cropSendImage(Bitmap src) {
		int scale = 1;
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		// These ratios show how far each side must shrink to fit 960x1280; if both are at least 1,
		// the source already fits and is returned unchanged.
		double dscalex = 960/(double)srcWidth;
		double dscaley = 1280/(double)srcHeight;
		// 960 × 1280以下の縦横比を維持して出来るだけ高解像度でリサイズ
		if(!(1<=dscalex&&1<=dscaley)){

			Bitmap dst = null;

			while (scale <= 10) {
				try {
					int dstWidth;
					int dstHeight;
					// The smaller ratio limits the size. For 1920x1280, dscalex = 0.5 and dscaley
					// = 1.0, so the output is 960x640; after an OutOfMemoryError at scale 2 it
					// becomes 480x320.
					if(dscalex<dscaley){
						// dscalexが採用された場合
						dstWidth = 960/scale;
						dstHeight = (int)(srcHeight*dscalex)/scale;
					}else{
						// dscaleyが採用された場合
						dstWidth  = (int)(srcWidth*dscaley)/scale;
						dstHeight = 1280/scale;
					}
					Rect clipRect = new Rect(0, 0, srcWidth , srcHeight);
					Rect destRect = new Rect(0, 0, dstWidth , dstHeight);
					dst = Bitmap.createBitmap(dstWidth, dstHeight, Config.ARGB_8888);
					Canvas canvas = new Canvas(dst);
					canvas.drawBitmap(src, clipRect, destRect, new Paint());
					
					break;
				} catch (OutOfMemoryError e) {
					scale++;
				}
			}

			return dst;

		}else{
			return src;
		}
	}
	
	public static Bitmap cropLoad(Context context , Uri uri) {
		InputStream in = null;
		Bitmap dst = null;
		
		int CROP_WIDTH = 960;
		int CROP_HEIGHT = 1280;
		int scale = 1;

		try {
			in = context.getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			return dst;
		}
		
		BitmapFactory.Options optionsOnlyForObtainingSize = new BitmapFactory.Options();
		// ビットマップをメモリ上にロードしないオプション .
		optionsOnlyForObtainingSize.inJustDecodeBounds = true;
		// This first pass only reads the image size; the stream is used up by it and has to be
		// reopened before the real decode.
		BitmapFactory.decodeStream(in, null, optionsOnlyForObtainingSize);
		try {
			in.close();
		} catch (IOException e) {
		}
		
		
		int imageWidth = optionsOnlyForObtainingSize.outWidth;
		int imageHeight = optionsOnlyForObtainingSize.outHeight;
		
		// Landscape images use a 1280x960 crop box instead of 960x1280, so the long sides are
		// compared with each other.
		if (imageWidth > imageHeight) {
			// Aspect が1超の場合、クロップサイズの幅高さを入れ替え
			int w = CROP_WIDTH;
			CROP_WIDTH = CROP_HEIGHT;
			CROP_HEIGHT = w;
		}
		
				
		while (true) {
			if (scale <= 10) {
				
				// Each increase in scale halves or further divides the box by integer division,
				// which raises both rates and leads to stronger subsampling on the next attempt.
				float rateW = (float)imageWidth / (CROP_WIDTH / scale);
				float rateH = (float)imageHeight / (CROP_HEIGHT / scale);

				// イメージがクロップ範囲に対して縦横とも2倍を超える場合画像縮小でビットマップを作成
				try {
					in = context.getContentResolver().openInputStream(uri);
				} catch (FileNotFoundException e) {
					dst = null;
					break;
				}

				if (rateW > 2 && rateH > 2) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					
					// The smaller rate decides the subsample, so neither side falls below the box.
					float rate = rateW > rateH ? rateH : rateW;
					int inSampleSize = (int)Math.floor(rate);
					
					// Picks the largest power of two not above floor(rate). For a 4000x3000 image
					// the rates are 3.125, floor gives 3, and inSampleSize ends at 2.
					for(int i = 2 ; i <= inSampleSize ; i *= 2){
						options.inSampleSize = i;
					}
					try {
						dst = BitmapFactory.decodeStream(in, null, options);
					} catch (OutOfMemoryError e) {
						try {
							in.close();
						} catch (IOException e2) {
						}
						// The decode that ran out of memory is retried with a smaller box, and the
						// loop reopens the stream.
						scale++;
						continue;
					}
				} 
				// 縦横いずれかが2倍以下の場合
				else {
					try {
						dst = BitmapFactory.decodeStream(in, null, null);
					} catch (OutOfMemoryError e) {
						try {
							in.close();
						} catch (IOException e2) {
						}
						scale++;
						continue;
					}
				}
			}

			try {
				in.close();
			} catch (IOException e) {
			}

			// Reached after a successful decode or once scale passes 10, so the method returns
			// either the decoded bitmap or whatever dst holds at that point.
			break;

		}

		
		return dst;
		
	}
	
	public static void insertHttpLink(Context context, String text, TextView view) {
		
	    // リンクにするパターン設定
	    final Pattern URL_MATCH_PATTERN = Pattern.compile("(http://|https://){1}[\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+]+",
	            Pattern.CASE_INSENSITIVE);

	    SpannableString spannableString = new SpannableString(text);
	    Matcher matcher = URL_MATCH_PATTERN.matcher(text);

	    while (matcher.find()) {
	        WaZappUrlClickableSpan wazappUrclickableSpan = new WaZappUrlClickableSpan(context, matcher.group());
	        // Each span covers exactly one match; EXCLUSIVE_EXCLUSIVE keeps text inserted at
	        // either edge outside the link.
	        spannableString.setSpan(wazappUrclickableSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }

	    view.setText(spannableString);
	    // Without LinkMovementMethod, taps on the text would not reach the clickable spans.
	    view.setMovementMethod(LinkMovementMethod.getInstance());
	
	}

	public static String makeAddData(String currentData, String addData) {
		// カンマ区切りのデータの末尾にaddDataを追加する
        
        String formatData = "";
		
        if (currentData != null) {
        	// The string is split and rebuilt with a trailing comma. "a,b" plus "c" gives "a,b,c",
        	// and because split drops trailing empty pieces, "a,b," also gives "a,b,c". A null
        	// current value gives just "c".
        	String[] formatArray = currentData.split(",");
        	
        	for (int i = 0; i < formatArray.length; i++) {
        		formatData += formatArray[i] + ",";
        	}
	        
        }
        
        formatData += addData;
        
        return formatData;
	}
	
    public static DefaultHttpClient getWaZappHttpClient() {
    	
    	//UserAgentにWaZappの情報を追加
    	DefaultHttpClient _httpClientObj = new DefaultHttpClient();
    	HttpParams _httpParamsObj = _httpClientObj.getParams();
    	String lang = Locale.getDefault().toString();
    	TimeZone defaultTz = TimeZone.getDefault();
    	String timezone = defaultTz.getID();
    	String model_number = Build.MODEL;
    	// The agent reads like "Android WaZapp ja_JP/Asia/Tokyo " followed by the device model,
    	// taken from the default locale, the time zone ID and Build.MODEL.
    	_httpParamsObj.setParameter(
    			CoreProtocolPNames.USER_AGENT,
    			"Android WaZapp "+lang+"/"+timezone+" "+model_number
    			);
    	
    	return(_httpClientObj);

    }

	public static boolean isOfficialUserId(String userId) {
		// A null userId throws a NullPointerException here.
		if (userId.equals("90000001") ||
			userId.equals("90000002") ||
			userId.equals("90000003")) {
			return true;
		} else {
			return false;
		}
	}

	public static String getMatchingCountryIso(Context contex, WaZappPreference pref) {
		// This value is returned when every source below yields nothing.
		String isoCountryCode = "1";
		
		String tel_info[] = Utils.getTelData(contex);

		String telCountryCode = "";
		if (tel_info[1] != null) {
			telCountryCode = Utils.convertCountryIsoToCode(tel_info[1]);
		}
		// A code from the phone's data comes first; after that the stored phone-number country
		// code is returned as stored, and only the stored country is converted before falling back
		// to "1".
		if (telCountryCode != null && telCountryCode.equals("") == false) {
			isoCountryCode = telCountryCode;
		}else {

			//端末から取得できない場合はWaZappPreferenceの値で補完する。
			pref.loadPhoneNumberCountryCodes();
			String countryIso = pref.phone_number_country_codes;
			if(countryIso != null && countryIso.equals("") == false){
				isoCountryCode = countryIso;
			}else{
				pref.loadCountry();
				isoCountryCode = Utils.convertCountryIsoToCode(pref.country);
				if (isoCountryCode == null || isoCountryCode.equals("")){
					isoCountryCode = "1";
				}
			}		
		}
		
		return isoCountryCode;
	}

	//国コードから、ドロワーの国旗アイコンを取得する
	public static String getFlagImageResourceByCountryCode(Context context,String country_code){
        String[] flag_country_code;
        String[] flag_country_name;
        
        // 国コードとフラグアイコンのテーブル設定
        flag_country_code = context.getResources().getStringArray(R.array.flag_country_code);
        flag_country_name = context.getResources().getStringArray(R.array.flag_resource_name);
        
        // Uses the same parallel-array lookup as the name helpers, returning a resource name
        // string rather than a resource ID.
        return flag_country_name[android.utils.Arrays.findFirstStartWith(flag_country_code, country_code)];		
	}

  /**
   * Returns the same result as isOfficialUserId for the same three IDs.
   */
  public static boolean isOfficial(String user_id) {
    if (user_id.equals("90000001") || user_id.equals("90000002")
        || user_id.equals("90000003")) {
      return true;
    } else {
      return false;
    }
  }
}
