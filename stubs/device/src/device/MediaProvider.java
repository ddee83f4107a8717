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
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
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
					try {
						mDb.execSQL("ALTER TABLE files ADD COLUMN \"" + key.replace("\"", "") + "\"");
					} catch (android.database.sqlite.SQLiteException e) {
						// already added: the cached "SELECT *" still lists the columns it was prepared with
					}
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
		return streams(ContentUris.withAppendedId(uri, id));
	}

	/**
	 * Lets the row's file be read and written as a plain file stream: Robolectric can't close the
	 * ParcelFileDescriptor of openFile on this JVM (java.io is not opened to it).
	 */
	private Uri streams(final Uri uri) {
		org.robolectric.Shadows.shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			Cursor c = mDb.query("files", new String[] { "_data" }, where(uri, null), null, null, null, null);
			try {
				return c.moveToFirst() ? new FileInputStream(c.getString(0)) : null;
			} catch (FileNotFoundException e) {
				return null;
			} finally {
				c.close();
			}
		});
		org.robolectric.Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
			Cursor c = mDb.query("files", new String[] { "_data" }, where(uri, null), null, null, null, null);
			try {
				File file = new File(c.moveToFirst() ? c.getString(0) : "");
				file.getParentFile().mkdirs();
				return new java.io.FileOutputStream(file);
			} catch (FileNotFoundException e) {
				return null;
			} finally {
				c.close();
			}
		});
		return uri;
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

	/**
	 * MediaStore.scanFile, which Android calls when a camera intent carries a file:// output: the
	 * content Uri of the file's row (made when the file has none).
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method)) {
			long id;
			Cursor c = mDb.query("files", new String[] { "_id" }, "_data = ?", new String[] { arg }, null, null, null);
			try {
				if (c.moveToFirst()) {
					id = c.getLong(0);
				} else {
					ContentValues values = new ContentValues();
					values.put("_data", arg);
					id = mDb.insert("files", null, values);
				}
			} finally {
				c.close();
			}
			out.putParcelable(android.content.Intent.EXTRA_STREAM,
					streams(ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)));
		}
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}
}
