/*
 * Stores chat messages in one SQLite table whose schema and column names come from OldMessageData,
 * and offers inserts, updates, deletes and cursor queries over it. Every method takes the
 * SQLiteDatabase from the caller instead of opening one itself, and most return quietly, or return
 * null or an empty result, when that database is closed. Rows from the first insert carry
 * MESSAGE_TO and read_flag '1' and leave voice_file NULL; rows from the second carry MESSAGE_FROM
 * and read_flag '0' with whatever voice value is given. A voice download is tracked by voice_file
 * being set while dirpath stays NULL until setVoicePath fills it. Dates are converted from UTC to
 * device-local text on insert, so text ordering on created follows time.
 */
package jp.zallalix.WaZapp.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class OldMessageDBOpenHelper extends SQLiteOpenHelper {
	
    public static final boolean DEBUG = false;

	public static final String TAG = "WAZAPP";

    /**
     * Every column is text, including created and read_flag, so dates sort as strings and the read
     * flag is compared as '0'/'1' text; _id is the primary key, so a second row with the same _id
     * fails with a constraint error.
     */
    public static final String CREATE_TABLE =
        "create table " +
        OldMessageData.TABLE_NAME + " ( " +
        OldMessageData.COLUMN_ID   + " text primary key, " +
        OldMessageData.COLUMN_NAME + " text, " +
        OldMessageData.COLUMN_CODE + " text, " +
        OldMessageData.COLUMN_TEXT + " text, " +
    	OldMessageData.COLUMN_VOICE + " text, " +
        OldMessageData.COLUMN_PHOTO + " text, " +
        OldMessageData.COLUMN_DATE + " text, " +
    	OldMessageData.COLUMN_TO_OR_FROM + " text, " +
        OldMessageData.COLUMN_USER_ID + " text, " +
        OldMessageData.COLUMN_DIRPATH + " text, " +
    	OldMessageData.COLUMN_READ_FLAG + " text); ";
    
    /**
     * Three indexes, each named after the column it covers, run in order by onCreate after the
     * table exists; the _id index sits alongside the one SQLite already keeps for the text primary
     * key.
     */
    public static final String[] CREATE_INDEX = { 
        "create index " + OldMessageData.COLUMN_ID   + " ON " + OldMessageData.TABLE_NAME + " ( " + OldMessageData.COLUMN_ID   + " );",
        "create index " + OldMessageData.COLUMN_TO_OR_FROM + " ON " + OldMessageData.TABLE_NAME + " ( " + OldMessageData.COLUMN_TO_OR_FROM + " );",
        "create index " + OldMessageData.COLUMN_USER_ID + " ON " + OldMessageData.TABLE_NAME + " ( " + OldMessageData.COLUMN_USER_ID + " );"
    };

    /**
     * Used only by recreate; "if exists" lets it run on a database where the table was never
     * created.
     */
    private static final String DROP_TABLE =
            "drop table if exists " + 
            OldMessageData.TABLE_NAME + " ;";

    /**
     * Read by the constructor, so a change to either static only affects helpers built afterwards;
     * raising DB_VERSION above the stored version makes SQLiteOpenHelper call onUpgrade on the
     * next open.
     */
    public static String DB_NAME = "message.db";
    public static int DB_VERSION = 5;

    /**
     * The null cursor factory means queries return the default SQLite cursors.
     */
    public OldMessageDBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only when the database has no stored version yet; the table must be created before the
     * index loop because each index refers to it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
        for (int i = 0; i < CREATE_INDEX.length; i++) {
            db.execSQL(CREATE_INDEX[i]);
        }
    }

    /**
     * Each step checks the stored old version on its own, so a database at version 2 gets both
     * columns added in turn, and one at version 4 gets no change on the way to 5. The statements
     * name message_table and its columns literally rather than through OldMessageData.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	if (oldVersion < 3) {
    		db.execSQL("ALTER TABLE message_table ADD COLUMN photo_file text;");
    	}
    	if (oldVersion < 4) {
    		db.execSQL("ALTER TABLE message_table ADD COLUMN name text;");
    	}
    }

    /**
     * Writes a row with to_or_from fixed to MESSAGE_TO and read_flag to '1'; voice_file is not in
     * the column list, so it stays NULL. Because of that NULL, the voice_file != 'NONE' and
     * voice_file = 'NONE' tests used elsewhere match neither, so these rows are never listed by
     * getUndownloadedMsgCode and never touched by markAsReadByUser or markAsReadByMsgCode.
     */
    public void insert(SQLiteDatabase db,
    		String message_code, String message_id, String name, String text,
    		String photo, String date, String rcpt) {
    	// A closed database is skipped without any error, so the caller cannot tell that nothing
    	// was written.
    	if (db.isOpen() == false) {
    		return;
    	}
    	// The transaction commits only if setTransactionSuccessful is reached; any exception, such
    	// as bindString rejecting a null message_code, message_id or rcpt with
    	// IllegalArgumentException, goes through endTransaction first, rolling back, and then
    	// propagates to the caller.
    	db.beginTransaction();
    	try {
    		SQLiteStatement stmt;
    		// The read_flag value '1' is written into the SQL as a literal, so only eight
    		// placeholders are bound.
    		stmt = db.compileStatement(
    			"INSERT INTO " + 
    				OldMessageData.TABLE_NAME + " ( " + 
    		    	OldMessageData.COLUMN_CODE + ", " + 
    		    	OldMessageData.COLUMN_ID + ", " + 
    		    	OldMessageData.COLUMN_NAME + ", " + 
    		    	OldMessageData.COLUMN_TEXT + ", " + 
    		    	OldMessageData.COLUMN_PHOTO + ", " + 
    		    	OldMessageData.COLUMN_TO_OR_FROM + ", " + 
    		    	OldMessageData.COLUMN_DATE + ", " + 
    		    	OldMessageData.COLUMN_USER_ID + ", " + 
    		    	OldMessageData.COLUMN_READ_FLAG + " ) " +
    				"VALUES ( " +
    				"?, " + // message_code
    				"?, " + // message_id
    				"?, " + // name
    				"?, " + // text
    		    	"?, " + // photo
    		    	"?, " + // to_or_from
    		    	"?, " + // date
    		    	"?, " + // rcpt (user_id)
    		    	"'1');"); // read_flag
    		// The inner finally closes the compiled statement even when a bind or executeInsert
    		// throws. Only name, text and photo may be null and become SQL NULL, and the date goes
    		// through convertUtcToLocalTime, so an unparseable date is stored as an empty string.
    		try {
    		// message_code
    		stmt.bindString(1, message_code);
    		// message_id
    		stmt.bindString(2, message_id);
    		// name
    		if (name != null) {
    			stmt.bindString(3, name);
    		} else {
    			stmt.bindNull(3);
    		}
    		// text
    		if (text == null) {
    			stmt.bindNull(4);
    		} else {
    			stmt.bindString(4, text);
    		}
    		// photo
    		if (photo != null) {
    			stmt.bindString(5, photo);
    		} else {
    			stmt.bindNull(5);
    		}
    		// to_or_from
            stmt.bindString(6, OldMessageData.MESSAGE_TO);
    		// date
    		stmt.bindString(7, convertUtcToLocalTime(date));
    		// rcpt
    		stmt.bindString(8, rcpt);
    		// execute
    		stmt.executeInsert();
    		} finally {
    			stmt.close();
    		}
    		db.setTransactionSuccessful();
        } finally {
        	db.endTransaction();
        }
    }
    
    /**
     * Writes a row with to_or_from fixed to MESSAGE_FROM and read_flag '0'; unlike the other
     * insert, it stores voice_file, and it catches every exception itself, so nothing reaches the
     * caller.
     */
    public void insert(SQLiteDatabase db,
    		String message_code, String message_id, String name, String text,
    		String voice_file, String photo_url, String date, String sender) {
    	if (db.isOpen() == false) {
    		return;
    	}
    	db.beginTransaction();
    	try {
    		SQLiteStatement stmt;
    		stmt = db.compileStatement(
    			"INSERT INTO " + 
    				OldMessageData.TABLE_NAME + " ( " + 
    		    	OldMessageData.COLUMN_CODE + ", " + 
    		    	OldMessageData.COLUMN_ID + ", " + 
    		    	OldMessageData.COLUMN_NAME + ", " + 
    		    	OldMessageData.COLUMN_TEXT + ", " + 
    		    	OldMessageData.COLUMN_VOICE + ", " + 
    		    	OldMessageData.COLUMN_PHOTO + ", " + 
    		    	OldMessageData.COLUMN_DATE + ", " + 
    		    	OldMessageData.COLUMN_TO_OR_FROM + ", " + 
    		    	OldMessageData.COLUMN_USER_ID + ", " + 
    		    	OldMessageData.COLUMN_READ_FLAG + " ) " +
    				"VALUES ( " +
    				"?, " + // message_code
    				"?, " + // message_id
    				"?, " + // name
    				"?, " + // text
    		    	"?, " + // voice
    		    	"?, " + // photo
    		    	"?, " + // date
    		    	"?, " + // to_or_from
    		    	"?, " + // user_id
    		    	"'0');"); // read_flag
    		// message_code
    		stmt.bindString(1, message_code);
    		// message_id
    		stmt.bindString(2, message_id);
    		// name
    		if (name != null) {
    			stmt.bindString(3, name);
    		} else {
    			stmt.bindNull(3);
    		}
    		// text
    		if (text == null) {
    			stmt.bindNull(4);
    		} else {
    			stmt.bindString(4, text);
    		}
    		// voice
    		if (voice_file != null) {
    			stmt.bindString(5, voice_file);
    		} else {
    			stmt.bindNull(5);
    		}
    		// photo
    		if (photo_url != null) {
    			stmt.bindString(6, photo_url);
    		} else {
    			stmt.bindNull(6);
    		}
    		// date
    		stmt.bindString(7, convertUtcToLocalTime(date));
    		// to_or_from
            stmt.bindString(8, OldMessageData.MESSAGE_FROM);
            // sender (user_id)
            if (sender == null) {
            	// A null sender is stored as the literal user id "unknown", so all such messages
            	// share one user_id group in the grouped queries.
            	sender = "unknown";
            }
    		stmt.bindString(9, sender);
            // A constraint failure, such as a repeated _id, is logged and swallowed, and
            // setTransactionSuccessful still runs, so the transaction commits with no new row and
            // the call returns normally.
            try {
                // execute
                stmt.executeInsert();
                stmt.close();
            } catch (SQLiteConstraintException e) {
                Log.e(TAG, "sender is receiver");
                Log.e(TAG, e.getMessage(), e);
                stmt.close();
            }
    		db.setTransactionSuccessful();
    	} catch (Exception e) {
    		// Any other exception, including IllegalArgumentException from binding a null
    		// message_code or message_id, is logged here; because setTransactionSuccessful was
    		// skipped, endTransaction rolls back.
    		Log.e(TAG, e.getMessage(), e);
        } finally {
        	db.endTransaction();
        }
    }
    
    /**
     * Writes the saved voice file path for message_code into dirpath. Once dirpath is non-NULL,
     * the row drops out of getUndownloadedMsgCode, and markAsReadByFileName can later find it by
     * the same path. An unknown message_code updates no rows and raises no error.
     */
    public void setVoicePath(SQLiteDatabase db, String message_code, String filename) {
    	if (db.isOpen() == false) {
    		return;
    	}
    	db.beginTransaction();
    	try {
    		SQLiteStatement stmt;
    		stmt = db.compileStatement(
    			"UPDATE " + OldMessageData.TABLE_NAME +
    			" SET " +
    			OldMessageData.COLUMN_DIRPATH + " = ?" +
    			" WHERE " +
    			OldMessageData.COLUMN_CODE + " = ?;"
    		);
    		stmt.bindString(1, filename); // dirpath
    		stmt.bindString(2, message_code);   // message_code
    		stmt.execute();
    		stmt.close();
    		db.setTransactionSuccessful();
    	} finally {
    		db.endTransaction();
    	}
    }
    
    /**
     * Returns every message whose user_id equals personId exactly, newest first, or null when the
     * database is closed; the caller owns the cursor and must close it.
     */
    public Cursor select(SQLiteDatabase db, String personId) {
        Cursor cursor = null;
        if (db.isOpen()) {
            String table = OldMessageData.TABLE_NAME;
            String[] columns = new String[] {
                OldMessageData.COLUMN_ID,
                OldMessageData.COLUMN_NAME,
                OldMessageData.COLUMN_CODE,
                OldMessageData.COLUMN_TO_OR_FROM,
                OldMessageData.COLUMN_USER_ID,
                OldMessageData.COLUMN_DIRPATH,
                OldMessageData.COLUMN_PHOTO,
                OldMessageData.COLUMN_TEXT,
                OldMessageData.COLUMN_DATE,
                OldMessageData.COLUMN_READ_FLAG
            };
            String where = OldMessageData.COLUMN_USER_ID + " = ? ";
            String[] whereArgs = new String[] { personId };
            String groupBy = null;
            String having = null;
            // created holds "yyyy-MM-dd HH:mm:ss" text with zero-padded fields, so descending text
            // order is also descending time order.
            String orderBy = OldMessageData.COLUMN_DATE + " DESC ";
            cursor = db.query(table, columns, where, whereArgs, groupBy, having, orderBy);
        }
        return cursor;
    }

    /**
     * Builds one row per user_id: the inner query sorts all messages by created ascending, the
     * outer GROUP BY collapses each user's rows into one, and the groups are sorted newest first.
     * Returns null when the database is closed.
     */
    public Cursor select(SQLiteDatabase db) {
        Cursor cursor = null;
        if (db.isOpen()) {
            String[] columns = new String[] {
            	OldMessageData.COLUMN_ID,
                OldMessageData.COLUMN_NAME,
                OldMessageData.COLUMN_TO_OR_FROM,
                OldMessageData.COLUMN_USER_ID,
                OldMessageData.COLUMN_DIRPATH,
                OldMessageData.COLUMN_TEXT,
                OldMessageData.COLUMN_DATE,
                OldMessageData.COLUMN_READ_FLAG
            };
            // Arrays.toString turns {"_id", "name"} into "[_id, name]"; stripping the brackets
            // leaves "_id, name", a comma list usable in a SELECT.
            String columnString = Arrays.toString(columns)
                .replace("[", "")
                .replace("]", "");
            String query = "SELECT " + columnString
                + " FROM ( SELECT " + columnString
                + " FROM " + OldMessageData.TABLE_NAME
                + " ORDER BY " + OldMessageData.COLUMN_DATE + " ASC ) "
                + "GROUP BY " + OldMessageData.COLUMN_USER_ID
                + " ORDER BY " + OldMessageData.COLUMN_DATE + " DESC ";
            cursor = db.rawQuery(query, null);
        }
        return cursor;
    }

    /**
     * Unlike the other writers, it does not check isOpen, so a closed database fails at
     * beginTransaction instead of returning quietly; an unknown message_code deletes nothing.
     */
    public void delete(SQLiteDatabase db, String message_code) {
    	db.beginTransaction();
    	try {
    		SQLiteStatement stmt;
    		stmt = db.compileStatement(
    				"DELETE FROM " +
    				OldMessageData.TABLE_NAME +
    				" WHERE " + OldMessageData.COLUMN_CODE + " = ?;"
    		);
    		stmt.bindString(1, message_code);
    		stmt.execute();
    		stmt.close();
    		db.setTransactionSuccessful();
    	} finally {
    		db.endTransaction();
    	}
    }
    
    /**
     * Drops the table with all its rows and rebuilds the empty table and its indexes through
     * onCreate; the stored version is left as it is.
     */
    public void recreate(SQLiteDatabase db) {
    	db.execSQL(DROP_TABLE);
    	onCreate(db);
    }
    
    /**
     * Returns true only when at least one row has this message_code; msg is a flag, null for no
     * match and "" otherwise, and a closed database gives false.
     */
    public boolean hasMessage(SQLiteDatabase db, String message_code) {
    	boolean result = false;
    	if (db.isOpen() == true) {
    		String select =
    				"SELECT " + OldMessageData.COLUMN_CODE + " FROM " + 
    		            OldMessageData.TABLE_NAME + " WHERE " + 
    		            OldMessageData.COLUMN_CODE + " = ?;";
        	String[] args = { message_code };
        	Cursor c = db.rawQuery(select, args);
        	String msg = null;
        	if (c == null || c.getCount() == 0) {
        		msg = null;
        	} else {
        		msg = "";
        	}
        	if (c != null) {
        		c.close();
        	}
        	if (msg != null) {
        		result = true;
        	}
    	}
    	return result;
    }
    
    /**
     * Lists the message_code of each row whose voice_file is set to something other than 'NONE'
     * while dirpath is still NULL, that is, voice files with no saved path yet. A NULL voice_file
     * compares as unknown in SQL and is left out. Returns an empty array, never null, when nothing
     * matches or the database is closed.
     */
    public String[] getUndownloadedMsgCode(SQLiteDatabase db) {
    	String[] result = {};
    	if (db.isOpen() == true) {
    		String select = "SELECT " + OldMessageData.COLUMN_CODE + 
    				" FROM " + OldMessageData.TABLE_NAME +
    				" WHERE " + OldMessageData.COLUMN_VOICE +
    				" != 'NONE' AND " + OldMessageData.COLUMN_DIRPATH 
    				+ " IS NULL;";
    		Cursor c = db.rawQuery(select, new String[] {});
    		if (c == null || !c.moveToFirst()) {
    			if (c != null) {
    				c.close();
    			}
    		} else {
    			// moveToFirst has already placed the cursor on row 0, so each pass reads the
    			// current row and then advances; with 3 matches the loop reads rows 0, 1 and 2.
    			result = new String[c.getCount()];
    			for (int i = 0; i < c.getCount(); i++) {
    				result[i] = c.getString(c.getColumnIndex(OldMessageData.COLUMN_CODE));
    				c.moveToNext();
    			}
    			c.close();
    		}
    	}
    	return result;
    }
    
    /**
     * Marks as read every message of user_id whose voice_file is exactly 'NONE'; rows carrying a
     * voice file, or a NULL voice_file, keep their flag, and voice rows can instead be marked by
     * markAsReadByFileName through their dirpath.
     */
    public void markAsReadByUser(SQLiteDatabase db, String user_id) {
    	if (db.isOpen() == false) {
    		return;
    	}
    	db.beginTransaction();
    	try {
    		String update =
    				"UPDATE " + OldMessageData.TABLE_NAME + " " +
    				"SET " + OldMessageData.COLUMN_READ_FLAG + " = '1' " +
    				"WHERE " + OldMessageData.COLUMN_USER_ID + " = ? " +
    				"AND " + OldMessageData.COLUMN_VOICE + " = ?;";
    		SQLiteStatement stmt = db.compileStatement(update);
    		stmt.bindString(1, user_id);
    		stmt.bindString(2, "NONE");
    		stmt.execute();
    		stmt.close();
    		db.setTransactionSuccessful();
    	} finally {
    		db.endTransaction();
    	}
    }
    
    /**
     * Marks as read the rows whose dirpath equals file_name, the path written by setVoicePath; no
     * voice_file test is applied.
     */
    public void markAsReadByFileName(SQLiteDatabase db, String file_name) {
    	if (db.isOpen() == false) {
    		return;
    	}
    	db.beginTransaction();
    	try {
    		String update =
    				"UPDATE " + OldMessageData.TABLE_NAME + " " +
    				"SET " + OldMessageData.COLUMN_READ_FLAG + " = '1' " +
    				"WHERE " + OldMessageData.COLUMN_DIRPATH + " = ?;";
    		SQLiteStatement stmt = db.compileStatement(update);
    		stmt.bindString(1, file_name);
    		stmt.execute();
    		stmt.close();
    		db.setTransactionSuccessful();
    	} finally {
    		db.endTransaction();
    	}
    }
    
    /**
     * Same rule as markAsReadByUser but for one message_code: the flag changes only when
     * voice_file is exactly 'NONE'.
     */
    public void markAsReadByMsgCode(SQLiteDatabase db, String message_code) {
    	if (db.isOpen() == false) {
    		return;
    	}
    	db.beginTransaction();
    	try {
    		String update =
    				"UPDATE " + OldMessageData.TABLE_NAME + " " +
    				"SET " + OldMessageData.COLUMN_READ_FLAG + " = '1' " +
    				"WHERE " + OldMessageData.COLUMN_CODE + " = ? " +
    				"AND " + OldMessageData.COLUMN_VOICE + " = ?;";
    		SQLiteStatement stmt = db.compileStatement(update);
    		stmt.bindString(1, message_code);
    		stmt.bindString(2, "NONE");
    		stmt.execute();
    		stmt.close();
    		db.setTransactionSuccessful();
    	} finally {
    		db.endTransaction();
    	}
    }

    /*
    ** 日時変換関連
    */

	public static String convertUtcToLocalTime(String datetime) {
		// Reads datetime as UTC in "yyyy-MM-dd HH:mm:ss" form and rewrites it in the same pattern
		// in the device's default zone; with a zone of UTC+9, 09:00:00 becomes 18:00:00, and the
		// day moves forward when the shift passes midnight. A ParseException returns "" instead of
		// throwing. A new formatter is built per call, so no formatter state is shared between
		// threads.
		String dformat = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat tz_trans = new SimpleDateFormat(dformat);
		tz_trans.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date;
		try {
			date = tz_trans.parse(datetime);
		} catch (ParseException e) {
			return "";
		}
		
		// The same formatter is reused for output, so it must be switched to the local zone after
		// parsing, or the text would come back unchanged in UTC.
		tz_trans.setTimeZone(Calendar.getInstance().getTimeZone());
		return tz_trans.format(date);
	}
    
    /*
    ** DB→スレッド一覧
    */
    
    public Cursor readDBToThread(SQLiteDatabase db) {
        // Groups all messages by user_id and selects MAX(created) under the created name; with a
        // single max() aggregate, SQLite takes the other, ungrouped columns from the row holding
        // that maximum, so each row is a user's newest message. No ORDER BY is given, and null is
        // returned for a closed database.
        Cursor cursor = null;
        if (db.isOpen()) {
            String[] columns = new String[] {
            	OldMessageData.COLUMN_ID,
                OldMessageData.COLUMN_CODE,
                OldMessageData.COLUMN_TEXT,
                OldMessageData.COLUMN_PHOTO,
                "MAX( " + OldMessageData.COLUMN_DATE + " ) AS " + OldMessageData.COLUMN_DATE,
                OldMessageData.COLUMN_TO_OR_FROM,
                OldMessageData.COLUMN_USER_ID,
                OldMessageData.COLUMN_DIRPATH,
                OldMessageData.COLUMN_READ_FLAG
            };
            String columnString = Arrays.toString(columns)
                .replace("[", "")
                .replace("]", "");
            String query = "SELECT " + columnString + " FROM "
                + OldMessageData.TABLE_NAME + " GROUP BY "
                + OldMessageData.COLUMN_USER_ID;
            cursor = db.rawQuery(query, null);
        }
        return cursor;
    }
    
    /*
    ** DB→メッセージ一覧
    */
    
    public Cursor readDBToMessage(SQLiteDatabase db) {
        // Returns every column except name for every row, with no filter and no ORDER BY, so rows
        // come in whatever order SQLite yields; null when the database is closed.
        Cursor cursor = null;
        if (db.isOpen()) {
            String[] columns = new String[] {
            	OldMessageData.COLUMN_ID,
                OldMessageData.COLUMN_CODE,
                OldMessageData.COLUMN_TEXT,
                OldMessageData.COLUMN_VOICE,
                OldMessageData.COLUMN_PHOTO,
                OldMessageData.COLUMN_DATE,
                OldMessageData.COLUMN_TO_OR_FROM,
                OldMessageData.COLUMN_USER_ID,
                OldMessageData.COLUMN_DIRPATH,
                OldMessageData.COLUMN_READ_FLAG
            };
            String columnString = Arrays.toString(columns)
                .replace("[", "")
                .replace("]", "");
            String query = "SELECT " + columnString + " FROM "
                + OldMessageData.TABLE_NAME;
            cursor = db.rawQuery(query, null);
        }
        return cursor;
    }
    
    /* debug用 */
    private void insertOldTable(SQLiteDatabase db) {
    	// Rows are inserted as literal SQL naming the columns directly; to_or_from uses '1' and
    	// '2' as MESSAGE_TO and MESSAGE_FROM do, and created uses the same "yyyy-MM-dd HH:mm:ss"
    	// text form that convertUtcToLocalTime produces.
    	db.execSQL("INSERT INTO message_table  (_id,name,message_code,message,voice_file,photo_file,created,to_or_from,user_id,dirpath,read_flag)VALUES('96d452975657d9028fd03e3e4ddd000544471c436fc7c542463831ae3a54fcc1','ゆーざ221','fc6dbf07b0c1d27fef254fa1120a30a605565fb5c628094ada771a93df334938','てすと','NONE','NONE','2013-07-22 17:50:17','2','221',null,'1');");
    	db.execSQL("INSERT INTO message_table  (_id,name,message_code,message,voice_file,photo_file,created,to_or_from,user_id,dirpath,read_flag)VALUES('d5365fdd867a0f1df1d664b0d17b1081915838e37afa95a83a0573ebbe067d11','ゆーざ221','78d1736b2e07bd8670670c6a62804a241b45e372019fac035dbe2cd7fd1e37b8','てすと2',null,null,'2013-07-22 18:16:41','1','221',null,'1');");
    	db.execSQL("INSERT INTO message_table  (_id,name,message_code,message,voice_file,photo_file,created,to_or_from,user_id,dirpath,read_flag)VALUES('4c34bc9ebdd72d61361da676ca728d19096ea270ab18ee198039a991eba7dbb8','ゆーざ221','48317f79d4331a41959ab62ba733804fd2075184d38fa14d3a3cb8652561e0d0','てすと3','NONE','NONE','2013-07-22 18:19:17','2','221',null,'1');");
    	db.execSQL("INSERT INTO message_table  (_id,name,message_code,message,voice_file,photo_file,created,to_or_from,user_id,dirpath,read_flag)VALUES('480cedf16e9c63e4ecc269f3f85b88a21c4a63e4f1f4dd6ed5a7e6e8a3985d53','ゆーざ221','e4620a60b5f3f849bfa1e05a2ed2ceefae29694a334833c19f6f2ff01a5106ce','てすと4','NONE','NONE','2013-07-22 18:23:06','2','221',null,'1');");
    	db.execSQL("INSERT INTO message_table  (_id,name,message_code,message,voice_file,photo_file,created,to_or_from,user_id,dirpath,read_flag)VALUES('b2134dcd0867b81a6394ebeffe9e6aba9fade1265b539c6f76a829d9db24a400','ゆーざ3','3f7fe2f12c07e07b66cf6bf32f0f060d3ab8bec4406eea44e71eb6b708e1af87','',null,'/storage/sdcard0/wazapp/photo/3f7fe2f12c07e07b66cf6bf32f0f060d3ab8bec4406eea44e71eb6b708e1af87.jpg','2013-07-22 18:33:01','1','3',null,'1');");
    	db.execSQL("INSERT INTO message_table  (_id,name,message_code,message,voice_file,photo_file,created,to_or_from,user_id,dirpath,read_flag)VALUES('b19f57cecf186d1bf30d986f99f4cb54540865e2cb6cc871b48dfce06d316901','ゆーざ3','cff7647b05fddaca71bfcf7a15c916aa92f65efa91f7130977ded3c09b4fa1c9','',null,null,'2013-07-22 18:34:54','1','3','/storage/sdcard0/wazapp/.message/1374485704502.ogg','1');");
    	db.execSQL("INSERT INTO message_table  (_id,name,message_code,message,voice_file,photo_file,created,to_or_from,user_id,dirpath,read_flag)VALUES('600f9376b4ea04330d09c6a9ff17b94d4039490fc11337cc3ef6b6726010cc70','自分 (+2)','071cd69a3f99a84eba6fde9b789a3a24cae7baa28e7b73df4572f077ce4d7160','てすと5',null,'/storage/sdcard0/wazapp/photo/071cd69a3f99a84eba6fde9b789a3a24cae7baa28e7b73df4572f077ce4d7160.jpg','2013-07-22 18:42:48','1','3,221',null,'1');");
    	db.execSQL("INSERT INTO message_table (_id,name,message_code,message,voice_file,photo_file,created,to_or_from,user_id,dirpath,read_flag) VALUES ('bb3265630229bbadf71e9f0c6d105d0ba0f0b32d5f82a1d2174ddeff988d1e06','ゆーざ221','050aee8a23a3ffad874be7682388d6ff8cdfc10c2f25f875de9c662feba4b76d','テスト','NONE','NONE','2013-07-25 14:48:37','2','221',null,'1');");
    	db.execSQL("INSERT INTO message_table (_id,name,message_code,message,voice_file,photo_file,created,to_or_from,user_id,dirpath,read_flag) VALUES ('79c5697d543bc8e9805a3a9c338a056d509fc4ea0cc525f243ed862b44ea37ad','ゆーざ221','97c9e4d5b2ae78c2508b0d0bb34ed39baef593ad84e3306db428fa58d7e6529e','＜テキストなし＞','NONE','http://storage.example/photo_data/97c9e4d5b2ae78c2508b0d0bb34ed39baef593ad84e3306db428fa58d7e6529e.jdat?AWSAccessKeyId=YOUR_ACCESS_KEY_ID&Expires=1374731565&Signature=YOUR_SIGNATURE','2013-07-25 14:49:41','2','221',null,'1');");
    	db.execSQL("INSERT INTO message_table (_id,name,message_code,message,voice_file,photo_file,created,to_or_from,user_id,dirpath,read_flag) VALUES ('9b005656be87fb848a6e91b45026dc4a92b76a7add8a2ad95fc44e0033d023f8','ゆーざ221','ac064559eb1ef77491e262a1cfdfe2bb5b340ec57b2281041bba3301c28e6d20','画像+テキスト','NONE','http://storage.example/photo_data/ac064559eb1ef77491e262a1cfdfe2bb5b340ec57b2281041bba3301c28e6d20.jdat?AWSAccessKeyId=YOUR_ACCESS_KEY_ID&Expires=1374731669&Signature=YOUR_SIGNATURE','2013-07-25 14:51:14','2','221',null,'1');");
    	db.execSQL("INSERT INTO message_table  (_id,name,message_code,message,voice_file,photo_file,created,to_or_from,user_id,dirpath,read_flag) VALUES ('51a667144fc44c8002831e0904c4d32e0fe54fb47976743d78919b1d07f43c00','ゆーざ221','7d11abb9f9ab1e14fec1a9153fb7bd80142838f95eade93de12335c8348aa053','音声+テキスト','http://storage.example/voice_data/7d11abb9f9ab1e14fec1a9153fb7bd80142838f95eade93de12335c8348aa053.dat?AWSAccessKeyId=YOUR_ACCESS_KEY_ID&Expires=1374731745&Signature=YOUR_SIGNATURE','NONE','2013-07-25 14:52:36','2','221','/storage/sdcard0/wazapp/.message/1374731572823.ogg','0');");
    	db.execSQL("INSERT INTO message_table  (_id,name,message_code,message,voice_file,photo_file,created,to_or_from,user_id,dirpath,read_flag) VALUES ('3f0004e709692331bc3826e545338e6e7e3948f226f568af1d087b1307b7f993','ゆーざ221','b9470da8ddcdec5691d7af50ffb0c99ac8fa80f6f15e63acf49e1feb835bdcea',null,'http://storage.example/voice_data/b9470da8ddcdec5691d7af50ffb0c99ac8fa80f6f15e63acf49e1feb835bdcea.dat?AWSAccessKeyId=YOUR_ACCESS_KEY_ID&Expires=1374731790&Signature=YOUR_SIGNATURE','NONE','2013-07-25 14:53:23','2','221','/storage/sdcard0/wazapp/.message/1374731617925.ogg','0');");
    	db.execSQL("INSERT INTO message_table  (_id,name,message_code,message,voice_file,photo_file,created,to_or_from,user_id,dirpath,read_flag) VALUES ('fa3edd30dd75fefb47ec4f50ecb25b72042777d1289f32c41abde9c54b218af7','ゆーざ221','6a8f3cc74a8f5d7054221456f5ad12a2b1735796beeb214d63656b14f2b2ca42','画像+音声+テキスト','http://storage.example/voice_data/6a8f3cc74a8f5d7054221456f5ad12a2b1735796beeb214d63656b14f2b2ca42.dat?AWSAccessKeyId=YOUR_ACCESS_KEY_ID&Expires=1374731895&Signature=YOUR_SIGNATURE','http://storage.example/photo_data/6a8f3cc74a8f5d7054221456f5ad12a2b1735796beeb214d63656b14f2b2ca42.jdat?AWSAccessKeyId=YOUR_ACCESS_KEY_ID&Expires=1374731895&Signature=YOUR_SIGNATURE','2013-07-25 14:54:59','2','221','/storage/sdcard0/wazapp/.message/1374731723397.ogg','0');");

    }
    

}
