/*
 * Stores one row per talk thread in its own SQLite database and turns rows into TalkListParam
 * objects for the talk list. The table is created on first open, and onUpgrade does nothing, so
 * the schema stays at version 1. Writers insert rows, update them by thread_id or blank a thread's
 * content. Readers fetch all threads with the newest send_at first, or one thread by thread_id,
 * and setTalkList converts each row. setThreadData bulk-copies rows from a cursor the caller
 * supplies, inside one transaction, and looks up recipient names through ContactDBOpenHelper,
 * which is why the Context is kept.
 */
package jp.zallalix.WaZapp.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import jp.zallalix.WaZapp.Adapter.TalkListParam;
import jp.zallalix.WaZapp.Utils.Utils;

public class ThreadDBOpenHelper extends SQLiteOpenHelper{

	public final static String LOG_CLASS = ThreadDBOpenHelper.class.getSimpleName();
	public static final String DB_NAME = "WAZAPP2"+"_thread";
	public static final int DB_VERSION = 1;

	public static final String TABLE_NAME = "thread";
	public static final String  THREAD_ID = "thread_id";			//thread_id
	public static final int THREAD_ID_INDEX = 1;
	public static final String SENDER = "sender";
	public static final String BODY_TYPE = "body_type";	//  含まれるデータの種別(テキスト,画像,音声)をカンマ区切りで格納
	public static final String LENGTHS = "lengths";
	public static final String PATHS = "paths";
	public static final String TEXT = "text";
	public static final String VIEW_NAME = "view_name";
	public static final String NOT_READS = "not_reads";
	public static final String RECEIVERS_COUNT = "receivers_count";
	public static final String IS_MIGRATION = "is_migration";
	public static final String CREATED_AT = "created_at";
	public static final String UPDATED_AT = "updated_at";

	public static final String MESSAGE_TO = "1";
	public static final String MESSAGE_FROM = "2";

	/**
	 * Kept so setThreadData can open the contact database for each copied row.
	 */
	public Context m_context;

	public ThreadDBOpenHelper(Context context){
    	super(context,DB_NAME,null,DB_VERSION);
    	m_context = context;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * テーブルを作成
	 */
	private void createTable(SQLiteDatabase db){
		// thread_id is unique, so a lookup by it matches at most one row. view_name, rcpts,
		// receivers_count, created_at and updated_at are not null, so every insert must supply
		// them or it fails.
		db.execSQL(
				"CREATE TABLE " + TABLE_NAME + " (" +
				"id               integer primary key autoincrement not null," +
				THREAD_ID + "        integer unique," +
				SENDER + "           integer default null," +
				BODY_TYPE + "        text default null," +
				LENGTHS + "          text default null," +
				PATHS + "            text default null," +
				TEXT + "             text default null," +
				VIEW_NAME + "        text not null," +
				"rcpts            text not null," +
				NOT_READS + "        integer default 0," +
				RECEIVERS_COUNT + "  integer not null," +
				IS_MIGRATION + "     integer default 0," +
				"send_at    \u3000\u3000   text default null," +
				CREATED_AT + "       text not null," +
				UPDATED_AT + "       text not null" +
				");"
		);
	}

	//トークリスト項目選択用SQL
	private final String SET_TALK_LIST_SELECT_SQL = 	"SELECT id,thread_id,sender,body_type,lengths,paths,text,view_name,not_reads,receivers_count,is_migration,send_at,rcpts ";

	/**
	 * ThreadDBからトークリスト表示に必要なデータを取出す
	 */
	public TalkListParam[] getThreadData(SQLiteDatabase db){
		TalkListParam[] items = null;
		// Newest send_at comes first, and the column order of the select fixes the positions
		// setTalkList reads.
		String sqlStr = SET_TALK_LIST_SELECT_SQL + "FROM " + TABLE_NAME + "  ORDER BY send_at DESC;";
		SQLiteCursor c = (SQLiteCursor) db.rawQuery(sqlStr, null);
		boolean isEof = c.moveToFirst();
		//見つかった時
		if(isEof){
			items = new TalkListParam[c.getCount()];
			for(int i=0;i<c.getCount();i++){
				items[i] = setTalkList(c);
				c.moveToNext();
			}
		}else{
			// An empty table returns null rather than an empty array, so callers must check for
			// null.
			c.close();
			return null;
		}
		c.close();
		return items;
	}


	/**
	 * ThreadDBからデータを削除する
	 */
	public void delThreadData(SQLiteDatabase db,String threadId)
	{

		// Matches the primary key id column, not thread_id; delThreadDataForThreadId is the
		// variant that matches on thread_id.
		db.delete(TABLE_NAME,"id = ?", new String[]{String.valueOf(threadId)});
	}

	/**
	 * ThreadDBからデータを削除する
	 */
	public void delThreadDataForThreadId(SQLiteDatabase db,String thread_id)
	{

		db.delete(TABLE_NAME,THREAD_ID +" = ?", new String[]{String.valueOf(thread_id)});
	}


	/**
	 * ThreadDBにデータを保存する
	 */
	public long insertThreadData(SQLiteDatabase db,String thread_id,String sender,String body_type,String lengths,String paths,String text,String view_name, String rcpts ,String not_reads,String receivers_count,String is_migration,String send_at)
	{
		long id = 0;
		// created_at and updated_at get the same timestamp. Null optional arguments are left out
		// so column defaults apply, such as 0 for not_reads, but receivers_count has no default,
		// so passing null there makes the insert fail.
		String currentTime = Utils.getCurrentTimestamp();
		ContentValues values = new ContentValues();
		values.put(THREAD_ID, thread_id);
		if(sender != null) values.put(SENDER,sender);
		if(body_type != null) values.put(BODY_TYPE,body_type);
		if(lengths != null) values.put(LENGTHS,lengths);
		if(paths != null) values.put(PATHS,paths);
		if(text != null) values.put(TEXT,text);
		values.put(VIEW_NAME,view_name);
		values.put("rcpts",rcpts);
		if(not_reads != null) values.put(NOT_READS,not_reads);
		if(receivers_count != null) values.put(RECEIVERS_COUNT,receivers_count);
		if(is_migration != null) values.put(IS_MIGRATION,is_migration);
		if(send_at != null) values.put("send_at",send_at);
		values.put(CREATED_AT, currentTime);
		values.put(UPDATED_AT, currentTime);

		// db.insert returns the new row id, or -1 when the insert fails, for example on a
		// duplicate thread_id.
		id = db.insert(TABLE_NAME, null, values);
		// 挿入された行のIDを返す
		return id;
	}

	/**
	 * ThreadDBを更新する
	 */
	public boolean updateThreadData(SQLiteDatabase db,String thread_Id,String body_type,String lengths,String paths,String text,String send_at,String view_name,String sender)
	{
		String currentTime = Utils.getCurrentTimestamp();
		String whereClause = THREAD_ID + " = ?";
		int ret = 0;

		ContentValues cv = new ContentValues();

		// Only non-null arguments overwrite columns, so passing null keeps the stored value;
		// updated_at is refreshed on every call.
		if(body_type != null)cv.put(BODY_TYPE, body_type);
		if(lengths != null)cv.put(LENGTHS, lengths);
		if(paths != null)cv.put(PATHS, paths);
		if(text != null)cv.put(TEXT, text);
		if(send_at != null)cv.put("send_at", send_at);
		if(view_name != null)cv.put(VIEW_NAME,view_name);
		if(sender != null)cv.put(SENDER,sender);

		cv.put(UPDATED_AT, currentTime);
		ret = db.update(TABLE_NAME, cv, whereClause,new String[]{String.valueOf(thread_Id)});

		// true when at least one row with this thread_id was changed.
		if (ret >= 1){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Thread_idを照合して既にデータが存在するか判定する
	 */
	public TalkListParam isAlreadyThread(SQLiteDatabase db ,String message_id )
	{
		TalkListParam item = null;
		// Because thread_id is unique this finds at most one row; the method returns it as a
		// TalkListParam, or null if there is none.
		String sqlStr = SET_TALK_LIST_SELECT_SQL + " FROM " + TABLE_NAME + "  WHERE " + THREAD_ID  + " = ?";
		SQLiteCursor c = (SQLiteCursor) db.rawQuery(sqlStr, new String[]{String.valueOf(message_id)});
		boolean isEof = c.moveToFirst();
		//見つかった時
		if(isEof){
			item = setTalkList(c);
		}else{
			c.close();
			return item;
		}
		c.close();
		return item;
	}

	/**
	 * talklit用配列にの各データをセット
	 */
	private TalkListParam setTalkList(SQLiteCursor c){
		// Columns are read by position, in the order of SET_TALK_LIST_SELECT_SQL.
		TalkListParam item = new TalkListParam();
		item.setId(c.getString(0));
		item.setThreadId(c.getString(1));
		item.setUserId(c.getString(2));

		if(c.getString(3) == null){
			item.setMsg(null);
			item.setImage(null);
			item.setVoice(null);
		}else{
			// body_type holds three comma-separated flags for text, image and voice, and the first
			// flag equal to "1" decides which field gets the text column's value. For "0,1,0",
			// type[1] matches, so the text column becomes the image and msg and voice stay null;
			// if no flag is "1", none of the three is set.
			String[] type = c.getString(3).split(",");
			if(type[0].equals("1")){
				item.setMsg(c.getString(6));
				item.setImage(null);
				item.setVoice(null);
			}else if(type[1].equals("1")){
				item.setMsg(null);
				item.setImage(c.getString(6));
				item.setVoice(null);
			}else if(type[2].equals("1")){
				item.setMsg(null);
				item.setImage(null);
				item.setVoice(c.getString(6));
			}
		}

		item.setMemberName(c.getString(7));
		item.setNew(c.getString(8));
		item.setReceiveCount(c.getString(9));
		item.setIsMigration(c.getString(10));
		// send_at, column 11, becomes the display date.
		item.setDate(c.getString(11));
		item.setRcpts(c.getString(12));

		return item;
	}

	/**
	 * トーク削除
	 */
		public boolean updateClearThreadData(SQLiteDatabase db,String thread_Id)
		{
			String whereClause = THREAD_ID + " = ?";
			int ret = 0;

			// Clears the message content, sender and send_at but keeps the row with its view_name,
			// counts and updated_at, so the thread still appears in getThreadData with no last
			// message.
			ContentValues cv = new ContentValues();
			cv.putNull(BODY_TYPE);
			cv.putNull(LENGTHS);
			cv.putNull(PATHS);
			cv.putNull(TEXT);
			cv.putNull("send_at");
			cv.putNull(SENDER);

			ret = db.update(TABLE_NAME, cv, whereClause,new String[]{String.valueOf(thread_Id)});

			if (ret >= 1){
				return true;
			} else {
				return false;
			}
		}
	/**
	 * data削除
	 */
		public void allDelete(SQLiteDatabase db){
			// Removes every row, then VACUUM rebuilds the database file to give the freed space
			// back.
			db.execSQL("DELETE FROM thread");
			db.execSQL("VACUUM");
		}

		/**
		 * Copies each row of the given cursor into this table as a new thread, all in one
		 * transaction; it does nothing if the database is closed or the cursor is empty. It reads
		 * these source columns: 1 names the generated photo file, 2 is the text, 3 is an image
		 * path, 4 a timestamp, 5 the image source flag, 6 comma-separated contact ids and 7 a
		 * voice path.
		 */
		public void setThreadData(SQLiteDatabase db,SQLiteCursor cursor){

			if(db.isOpen()){
				boolean isEof = cursor.moveToFirst();
				//見つかった時
				if(isEof){
					db.beginTransaction();
					try{

						// Placeholders follow the column list, not the table order, so bind index
						// 13 is rcpts.
						SQLiteStatement stmt = db.compileStatement(
								"INSERT INTO " + TABLE_NAME +
				                " ( "+THREAD_ID+", " + SENDER + ", " + BODY_TYPE + ", " + LENGTHS + ", " + PATHS + ", " + TEXT + ", "+
				                VIEW_NAME+", " +	NOT_READS + ", " +	RECEIVERS_COUNT + ", " +	IS_MIGRATION + ", " +
				                CREATED_AT + ", " +	UPDATED_AT + ", rcpts" +
				                " ) VALUES " +
				                "( ?, ?, ?, ?, ?," +
				                " ?, ?, ?, ?, ?, ?, ?, ?);");
							for(int i=0;i<cursor.getCount();i++){

								// thread_id is the row's position in the cursor, starting at 1,
								// and sender is always 0.
								stmt.bindLong(1,i+1);
								stmt.bindLong(2,0);

								// body_type starts as text, "1,0,0", and the later checks
								// overwrite it, so the last matching kind wins: a voice path beats
								// an image path.
								stmt.bindString(3, "1,0,0");
								// paths gets three comma-separated slots for text, image and
								// voice, and the text slot is always empty. Example: column 3
								// "a.jpg" with column 5 "1" and no voice gives ",a.jpg,".
								String filepaths = "";
								if(cursor.getString(2) != null && !cursor.getString(2).equals("")){
									stmt.bindString(3, "1,0,0");
									filepaths += 	  ",";
								}else{
									filepaths += 	  ",";
								}
								if(cursor.getString(3) == null || cursor.getString(3).equals("") || cursor.getString(3).equals("NONE")){
									filepaths += 	  ",";
								}else{
									// When column 5 is neither "1" nor "2", the image slot and its
									// comma are left out, yet body_type still becomes "0,1,0".
									if(cursor.getString(5).equals("1")){
										filepaths +=  cursor.getString(3) + ",";
									}else if(cursor.getString(5).equals("2")){
										filepaths +=  "/storage/sdcard0/wazapp/photo/" + cursor.getString(1) + ".jpg" + ",";
									}
									stmt.bindString(3, "0,1,0");
								}
								if(cursor.getString(7) != null && !cursor.getString(7).equals("") && !cursor.getString(7).equals("NONE")){
									stmt.bindString(3, "0,0,1");
									filepaths +=   cursor.getString(7);
								}
								// lengths is always "0,0,0" for copied rows.
								stmt.bindString(4,"0,0,0");

								stmt.bindString(5,filepaths);
								if(cursor.getString(2) == null){
									stmt.bindNull(6);
								}else{
									stmt.bindString(6,cursor.getString(2));
								}
								// Column 6 holds comma-separated contact ids. Each id's name is
								// looked up and joined into view_name, and the number of ids
								// becomes receivers_count.
								String[] arr = cursor.getString(6).split(",");
								String sviewname = null;
								ContactDBOpenHelper contanthelper = new ContactDBOpenHelper(m_context);
								SQLiteDatabase contactdb = contanthelper.getReadableDatabase();
								for(int j = 0 ; j < arr.length; j++){
									// sviewname starts as null, so the concatenation begins with
									// the text "null". For ids "3,5" that resolve to A and B it
									// builds "nullA,B,", and the substring that follows yields
									// "A,B".
									sviewname = sviewname + contanthelper.getContactNameByContactId(contactdb, arr[j]) + ",";
								}
								// 先頭の"null"と末尾のカンマを取り除く
								sviewname = sviewname.substring(4,sviewname.length() - 1);
								stmt.bindString(7,sviewname);
								// The contact helper is opened and closed once for every copied
								// row.
								contanthelper.close();
								stmt.bindLong(8,0);

								stmt.bindLong(9,arr.length);
								// is_migration is set to 1 for copied rows, and created_at and
								// updated_at both take the source timestamp from column 4.
								stmt.bindLong(10,1);
								stmt.bindString(11,cursor.getString(4));
								stmt.bindString(12,cursor.getString(4));
								stmt.bindString(13,cursor.getString(6));

								stmt.executeInsert();
								cursor.moveToNext();
							}
							stmt.close();
							// Marks success so endTransaction commits. If any row throws, the
							// finally block ends the transaction without this mark and all copied
							// rows are rolled back.
							db.setTransactionSuccessful();

					}finally{
						db.endTransaction();
					}
				}
			}
		}

}
