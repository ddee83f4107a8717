/*
 * Device stand-in: the phone's address book, answering the ContactsContract queries the app makes
 * (contacts, data, data/phones, data/emails) from an in-memory table of the contacts the device
 * was given.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {
	private static SQLiteDatabase sDb;

	@Override
	public boolean onCreate() {
		sDb = SQLiteDatabase.create(null);
		sDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, photo_id INTEGER)");
		sDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT)");
		// as on a phone, data rows also carry their contact's columns (Data.DISPLAY_NAME, Data.PHOTO_ID)
		sDb.execSQL("CREATE VIEW data_view AS SELECT data._id AS _id, contact_id, mimetype, data1, display_name, photo_id"
				+ " FROM data JOIN contacts ON contacts._id = data.contact_id");
		return true;
	}

	static void add(Context context, String name, String[] phones, String[] emails) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		contact.put("has_phone_number", phones.length > 0 ? 1 : 0);
		contact.put("photo_id", 0);
		long id = sDb.insert("contacts", null, contact);
		for (String phone : phones) {
			addData(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone);
		}
		for (String email : emails) {
			addData(id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email);
		}
		context.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	private static void addData(long contactId, String mimetype, String value) {
		ContentValues data = new ContentValues();
		data.put("contact_id", contactId);
		data.put("mimetype", mimetype);
		data.put("data1", value);
		sDb.insert("data", null, data);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		String path = uri.getPath();
		// A contact URI with an id appended, such as /contacts/5, still reads the whole contacts
		// table here, while the platform provider returns only that contact.
		if (path.startsWith("/contacts")) {
			builder.setTables("contacts");
		} else {
			builder.setTables("data_view");
			if (path.startsWith("/data/phones")) {
				builder.appendWhere("mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
			} else if (path.startsWith("/data/emails")) {
				builder.appendWhere("mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'");
			}
		}
		return builder.query(sDb, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, where the platform provider answers with the contact or data
		// MIME type.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
