/*
 * Device stand-in: the phone's media store (authority "media"), keeping the rows the app inserts
 * (a camera picture's file, a picture saved to the gallery) and the files behind them, so that
 * MediaStore inserts, queries and streams behave as on a phone.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, orientation INTEGER DEFAULT 0)");
		return true;
	}

	/** Adds a column for every value the app gives that the table lacks. */
	private void columns(ContentValues values) {
		Cursor c = mDb.rawQuery("SELECT * FROM files LIMIT 0", null);
		try {
			for (String key : values.keySet()) {
				if (c.getColumnIndex(key) < 0) {
					mDb.execSQL("ALTER TABLE files ADD COLUMN \"" + key.replace("\"", "") + "\"");
				}
			}
		} finally {
			c.close();
		}
	}

	private static String where(Uri uri, String selection) {
		if (!uri.getLastPathSegment().matches("\\d+")) {
			return selection;
		}
		String byId = "_id = " + ContentUris.parseId(uri);
		return selection == null ? byId : byId + " AND (" + selection + ")";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values = new ContentValues(values);
		columns(values);
		long id = mDb.insert("files", null, values);
		if (values.getAsString("_data") == null) {
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), id + ".jpg");
			ContentValues data = new ContentValues();
			data.put("_data", file.getAbsolutePath());
			mDb.update("files", data, "_id = " + id, null);
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (projection != null) {
			ContentValues wanted = new ContentValues();
			for (String column : projection) {
				wanted.putNull(column);
			}
			columns(wanted);
		}
		return mDb.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		columns(values);
		return mDb.update("files", values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete("files", where(uri, selection), selectionArgs);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = mDb.query("files", new String[] { "_data" }, where(uri, null), null, null, null, null);
		try {
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			File file = new File(c.getString(0));
			file.getParentFile().mkdirs();
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		} finally {
			c.close();
		}
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}
}
