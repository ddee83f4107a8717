package jp.zallalix.WaZapp.Adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

/**
 * Reads an address-book contact's photo by its PHOTO_ID, as the invite lists keep it.
 */
public class ContactPhoto {

	/**
	 * The photo stored in the contacts data row photoId, or null when there is none (null id, no
	 * row, no picture or no contacts provider).
	 */
	public static Bitmap load(Context context, String photoId) {
		if (photoId == null) {
			return null;
		}
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
					ContactsContract.Data._ID + " = ?", new String[] { photoId }, null);
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			byte[] data = c.getBlob(0);
			if (data == null) {
				return null;
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (RuntimeException e) {
			// no contacts provider, or the row is gone
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
