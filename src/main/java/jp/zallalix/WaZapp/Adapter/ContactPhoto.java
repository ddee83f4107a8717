package jp.zallalix.WaZapp.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

/**
 * Reads an address-book contact's photo by its PHOTO_ID, as the invite lists keep it.
 */
public class ContactPhoto {

	/** The photo stored in the contacts data row photoId, or null when there is none (null id, no row or no picture). */
	public static Bitmap load(Context context, String photoId) {
		if (photoId == null) {
			return null;
		}
		Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
				ContactsContract.Data._ID + " = ?", new String[] { photoId }, null);
		try {
			if (!c.moveToFirst() || c.isNull(0)) {
				return null;
			}
			byte[] data = c.getBlob(0);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} finally {
			c.close();
		}
	}
}
