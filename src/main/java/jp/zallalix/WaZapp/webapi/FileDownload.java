/*
 * Downloads a URL with a blocking GET and stores the body in one of three ways chosen by mode.
 * Photos are decoded and re-saved as JPEG together with a thumbnail, voice data is copied byte for
 * byte, and profile photos are re-encoded into the app's private file storage. donwLoadSync runs
 * on the calling thread and reports only a boolean. FlushedInputStream wraps the response stream
 * before each bitmap decode.
 */
package jp.zallalix.WaZapp.webapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.zallalix.WaZapp.Utils.WaZappUtils;

public class FileDownload {
	public static final int MODE_PHOTO = 1;
	public static final int MODE_VOICE = 2;
	public static final int MODE_PROFILE_PHOTO = 3;

	private Fragment mListener;
	private Context mContext;

	/**
	 * コンストラクタ
	 */
	public FileDownload(Fragment listener, Context context) {
		mListener = listener;
		mContext = context;
	}

	public FileDownload(Context context) {
		mContext = context;
	}

	/**
	 * ファイルダウンロード(同期処理)
	 */
	public boolean donwLoadSync(String urlpath, String filepath, int mode) {
		// Any exception ends in the empty catch and a false return, so callers cannot tell causes
		// apart; this includes a null bitmap from an undecodable body failing at compress.
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(urlpath).openConnection();
			http.setAllowUserInteraction(false); // ユーザの操作を許可しない
			http.setInstanceFollowRedirects(true); // HTTP リダイレクトを自動的に従う
			http.setRequestMethod("GET"); // リクエストメソッドとしてGETを指定
			http.connect();

			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// For profile photos a 404 deletes the stored copy; in this mode filepath is a
				// name in the app's private files directory, as with openFileOutput below, while
				// the other modes treat it as a filesystem path.
				if (mode == MODE_PROFILE_PHOTO && http.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
					mContext.deleteFile(filepath);
				return false;
			}

			if (mode == MODE_PHOTO) {
				try {
					InputStream in = http.getInputStream();
					try {
						FileOutputStream fos = new FileOutputStream(filepath);
						Bitmap photoBmp;
						try {
							photoBmp = BitmapFactory.decodeStream(new FlushedInputStream(in));
							photoBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						} finally {
							fos.close();
						}
						// The thumbnail is written beside the photo with the suffix _tumb, so a
						// photo at /x/a yields /x/a_tumb.
						Bitmap thumbBmp = WaZappUtils.thumbnailImage(photoBmp);
						fos = new FileOutputStream(filepath + "_tumb");
						try {
							thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						} finally {
							fos.close();
						}

						thumbBmp.recycle();
						photoBmp.recycle();
					} finally {
						in.close();
					}
				} catch (OutOfMemoryError oome) {
					return false;
				}
			} else if (mode == MODE_VOICE) {
				File file = new File(filepath);
				// Parent directories are created only when the target is missing, so the stream
				// below can open a path whose folders do not exist yet.
				if (!file.exists()) {
					File parent_dir = file.getParentFile();
					parent_dir.mkdirs();
				}

	            InputStream in = http.getInputStream();
	            try {
	                FileOutputStream fos = new FileOutputStream(file);
	                try {
	                    int len;
	                    byte[] buffer = new byte[1024];

	                    while((len = in.read(buffer)) > 0) {
	                        fos.write(buffer, 0, len);
	                    }
	                } finally {
	                    fos.close();
	                }
	            } finally {
	                in.close();
	            }
			} else if (mode == MODE_PROFILE_PHOTO) {
				InputStream in = http.getInputStream();
				try {
					FileOutputStream fos = mContext.openFileOutput(filepath, Context.MODE_PRIVATE);
					try {
						Bitmap photoBmp = BitmapFactory.decodeStream(new FlushedInputStream(in));
						photoBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);

						photoBmp.recycle();
					} finally {
						fos.close();
					}
				} finally {
					in.close();
				}
			}

			// A mode other than the three constants skips the body entirely and still reaches this
			// true return.
			return true;
		} catch (Exception e) {

		}

		return false;
	}

	/**
	 * Makes skip advance the full requested count unless the stream ends first, because the
	 * wrapped stream's skip may return fewer bytes than asked, even 0, while data remains.
	 */
	static class FlushedInputStream extends FilterInputStream {
	    public FlushedInputStream(InputStream inputStream) {
	        super(inputStream);
	    }

	    @Override
	    public long skip(long n) throws IOException {
	        long totalBytesSkipped = 0L;
	        while (totalBytesSkipped < n) {
	            long bytesSkipped = in.skip(n - totalBytesSkipped);
	            // When the wrapped skip makes no progress, reading one byte distinguishes a stall
	            // from the end of the stream. With n = 10, skips of 4 and then 0 followed by a
	            // successful read bring the total to 5 and the loop continues.
	            if (bytesSkipped == 0L) {
	                  int _byte = read();
	                  if (_byte < 0) {
	                      break;  // we reached EOF
	                  } else {
	                      bytesSkipped = 1; // we read one byte
	                  }
	            }
	            totalBytesSkipped += bytesSkipped;
	        }
	        return totalBytesSkipped;
	    }
	}

    public interface PhoneRegistListener {
        public abstract void onReturnPhoneRegist(int error, int error_code, String user_code, String min_app_version, String current_app_version);
    }

}
