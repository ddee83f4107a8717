package jp.zallalix.WaZapp.Utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the screens: timestamps, the password / QR transform, phone numbers,
 * clipboard and pictures.
 *
 * Timestamps are "yyyy-MM-dd HH:mm:ss" in the device's own time zone, the form the server sends
 * (every request names the device's zone in its User-Agent) and the form the DB compares as text.
 */
public class Utils {

	/** Timestamp pattern of the server and of every DB column holding a date. */
	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String CRYPT_KEY = "WaZappCryptKey21";
	private static final String CRYPT_TRANSFORMATION = "AES/ECB/PKCS5Padding";

	/** ISO 3166-1 alpha-2 country and its calling code: the countries of R.array.country_code / cc_number. */
	private static final String ISO_CALLING_CODES = "JP81 US1 GB44 CA1 AU61 DE49 FR33 IT39 ES34 KR82 CN86 TW886 HK852 SG65 "
			+ "TH66 PH63 ID62 MY60 VN84 IN91 BR55 MX52 RU7 NL31 SE46 CH41 NZ64 PT351 BE32 AT43";
	private static final HashMap<String, String> sCallingCodes = new HashMap<String, String>();
	static {
		for (String entry : ISO_CALLING_CODES.split(" ")) {
			sCallingCodes.put(entry.substring(0, 2), entry.substring(2));
		}
	}

	private Utils() {
	}

	// ---- timestamps

	/** Now, as TIME_FORMAT in the device's default time zone. */
	public static String getCurrentTimestamp() {
		return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
	}

	/** A TIME_FORMAT timestamp shown the Japanese way, e.g. "2014/07/22 17:50". */
	public static String conbertJapanTimestamp(String timestamp) {
		return convertTimestamp(timestamp, new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN));
	}

	/** A TIME_FORMAT timestamp shown the English way, e.g. "Jul 22, 2014 5:50 PM". */
	public static String conbertEnglshTimestamp(String timestamp) {
		return convertTimestamp(timestamp, new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.ENGLISH));
	}

	/** Text that does not parse is shown as it is (null as ""). No time zone is converted. */
	private static String convertTimestamp(String timestamp, SimpleDateFormat display) {
		if (timestamp == null) {
			return "";
		}
		try {
			return display.format(new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(timestamp));
		} catch (ParseException e) {
			return timestamp;
		}
	}

	// ---- password and QR transform

	/** Base64 (NO_WRAP) of AES/ECB/PKCS5Padding over the UTF-8 bytes; null for null. */
	public static String stringEncrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(CRYPT_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, cryptKey());
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/** Inverse of stringEncrypt; null when the text is null or not such a cipher text. */
	public static String stringDecryption(String text) {
		if (text == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(CRYPT_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, cryptKey());
			return new String(cipher.doFinal(Base64.decode(text.trim(), Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** Reads back the Twitter token and secret, which are stored with stringEncrypt. */
	public static String stringDecryptionCommon(String text) {
		return stringDecryption(text);
	}

	private static SecretKeySpec cryptKey() {
		return new SecretKeySpec(CRYPT_KEY.getBytes(Charset.forName("UTF-8")), "AES");
	}

	// ---- phone numbers

	/**
	 * {own line number, SIM country ISO as given by the SIM (e.g. "jp")}; an entry is null when
	 * the telephony service does not know it.
	 */
	public static String[] getTelData(Context context) {
		String[] data = new String[2];
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		data[0] = tm.getLine1Number();
		data[1] = tm.getSimCountryIso();
		for (int i = 0; i < data.length; i++) {
			if (data[i] != null && data[i].trim().length() == 0) {
				data[i] = null;
			}
		}
		return data;
	}

	/** ISO 3166-1 alpha-2 code (any case) → calling code without "+" (e.g. "jp" → "81"), or null. */
	public static String convertCountryIsoToCode(String iso) {
		if (iso == null) {
			return null;
		}
		return sCallingCodes.get(iso.trim().toUpperCase(Locale.US));
	}

	/**
	 * National number plus calling code → international digits without "+", e.g. ("090-1234-5678",
	 * "+81") → "819012345678". Non-digits go; a number written with a leading "+" is already
	 * international; otherwise a leading trunk 0 is dropped and the code put in front, unless the
	 * digits already begin with it. The code may be "81" or "+81"; of a comma list only the first
	 * entry counts. Null number gives null.
	 */
	public static String convertSMSNumberFromCountryCode(String number, String countryCode) {
		if (number == null) {
			return null;
		}
		String trimmed = number.trim();
		String digits = trimmed.replaceAll("[^0-9]", "");
		String code = "";
		if (countryCode != null) {
			code = countryCode.split(",", -1)[0].replaceAll("[^0-9]", "");
		}
		if (trimmed.startsWith("+")) {
			return digits;
		}
		if (digits.startsWith("0")) {
			return code + digits.substring(1);
		}
		if (digits.startsWith(code)) {
			return digits;
		}
		return code + digits;
	}

	/**
	 * International digits → {national number, calling code}, both without "+", e.g.
	 * "819012345678" → {"9012345678", "81"}; null when no known calling code begins the number or
	 * nothing follows it.
	 */
	public static String[] splitSMSNumberToPhoneNumberAndCountryCode(String smsNumber) {
		if (smsNumber == null) {
			return null;
		}
		String digits = smsNumber.replaceAll("[^0-9]", "");
		for (int len = 3; len >= 1; len--) {
			if (digits.length() > len && sCallingCodes.containsValue(digits.substring(0, len))) {
				return new String[] { digits.substring(len), digits.substring(0, len) };
			}
		}
		return null;
	}

	/** An address-book number as digits, keeping a leading "+" (e.g. "+81 (90) 1234-5678" → "+819012345678"). */
	public static String cleanNumber(String number) {
		if (number == null) {
			return null;
		}
		String trimmed = number.trim();
		String digits = trimmed.replaceAll("[^0-9]", "");
		return trimmed.startsWith("+") ? "+" + digits : digits;
	}

	// ---- text

	/** Whether the text parses as a double. */
	public static boolean isDouble(String text) {
		if (text == null) {
			return false;
		}
		try {
			Double.parseDouble(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Byte count of the text in that charset (the platform charset if it is unknown); 0 for null. */
	public static int getByteLength(String text, String charset) {
		if (text == null) {
			return 0;
		}
		try {
			return text.getBytes(charset).length;
		} catch (UnsupportedEncodingException e) {
			return text.getBytes().length;
		}
	}

	/** Puts the text on the clipboard as plain text. */
	public static void copyClipboard(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	// ---- pictures

	/** Size in bytes of the file behind the Uri (file Uri, or content Uri with a data path or size); 0 when unknown. */
	public static long getFileSizebyURI(Context context, Uri uri) {
		if (uri == null) {
			return 0L;
		}
		String path = getPath(context, uri);
		if (path != null) {
			return new File(path).length();
		}
		Cursor c = query(context, uri, MediaStore.MediaColumns.SIZE);
		if (c == null) {
			return 0L;
		}
		try {
			if (c.moveToFirst() && !c.isNull(0)) {
				return c.getLong(0);
			}
			return 0L;
		} finally {
			c.close();
		}
	}

	/** File path behind a file Uri, a MediaStore Uri or a media document Uri; null when there is none. */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return null;
		}
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
			// e.g. "image:42" → row 42 of the images table
			String[] docId = DocumentsContract.getDocumentId(uri).split(":");
			if (docId.length == 2) {
				uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, docId[1]);
			}
		}
		Cursor c = query(context, uri, MediaStore.MediaColumns.DATA);
		if (c == null) {
			return null;
		}
		try {
			if (c.moveToFirst()) {
				return c.getString(0);
			}
			return null;
		} finally {
			c.close();
		}
	}

	/** Rotation in degrees of the picture behind the Uri: MediaStore's orientation if set, else its Exif; 0 when unknown. */
	public static int getOrientation(Context context, Uri uri) {
		Cursor c = query(context, uri, MediaStore.Images.ImageColumns.ORIENTATION);
		if (c != null) {
			try {
				if (c.moveToFirst() && !c.isNull(0) && c.getInt(0) != 0) {
					return c.getInt(0);
				}
			} finally {
				c.close();
			}
		}
		return getOrientationPath(context, getPath(context, uri));
	}

	/** Rotation in degrees (0, 90, 180 or 270) that the Exif orientation of the file asks for. */
	public static int getOrientationPath(Context context, String path) {
		if (path == null) {
			return 0;
		}
		try {
			ExifInterface exif = new ExifInterface(path);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (java.io.IOException e) {
			return 0;
		}
	}

	/** The bitmap turned clockwise by degrees. */
	public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Starts the camera for a result from fragment. The picture goes to fileName under external
	 * storage (EXTRA_OUTPUT is that file's Uri). Returns the MediaStore Uri of a row whose DATA is
	 * that file, which the callers query to delete the file later; null if MediaStore refused the row.
	 */
	public static Uri intentCamera(Activity activity, Fragment fragment, String fileName, int requestCode) {
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		file.getParentFile().mkdirs();

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		fragment.startActivityForResult(intent, requestCode);
		return uri;
	}

	/**
	 * Starts the crop screen for a result from fragment: src cut square to size × size pixels,
	 * written as JPEG to external storage + dirName + "/" + fileName (the bitmap also comes back
	 * in the "data" extra).
	 */
	public static void intentCrop(Activity activity, Fragment fragment, String dirName, String fileName, Uri src, int size, int requestCode) {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + dirName);
		dir.mkdirs();
		File out = new File(dir, fileName);

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(src, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		fragment.startActivityForResult(intent, requestCode);
	}

	/** Saves the bitmap to the gallery (MediaStore.Images.Media.insertImage). */
	public static void addImageAsCamera(ContentResolver cr, Bitmap bitmap) {
		String title = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		MediaStore.Images.Media.insertImage(cr, bitmap, title, null);
	}

	/** One column of the Uri's row, or null when the resolver has no such row or column. */
	private static Cursor query(Context context, Uri uri, String column) {
		if (uri == null) {
			return null;
		}
		return context.getContentResolver().query(uri, new String[] { column }, null, null, null);
	}
}
