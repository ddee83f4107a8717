/*
 * Stores chat messages in an SQLite table and, when that table is first created, moves messages
 * over from an older database. Callers get one shared helper through getInstance and pass in the
 * SQLiteDatabase they opened. The query methods read a thread newest first, page backwards by send
 * time and message id, count unread rows, and pick the latest message or sender; the update
 * methods stamp read times or the server id. On creation, createTable builds the table, and
 * setMessageData splits each old row into text, photo and voice rows, writes them in one
 * transaction, then writes one row per distinct old user id into the thread table of
 * ThreadDBOpenHelper. The id counters used during migration are instance state, reset at the start
 * of each migration.
 */
package jp.zallalix.WaZapp.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jp.zallalix.WaZapp.Adapter.TalkParam;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Record;
import jp.zallalix.WaZapp.Utils.Utils;

/**
 * @class  MessageDBOpenHelper
 * @brief データベース操作クラス(/data/data/パッケージ名/database/WAZAPP2_message)
 *        メッセージ用
 */
public class MessageDBOpenHelper extends SQLiteOpenHelper {

    // ログタグ
	public static final String LOG_CLASS = MessageDBOpenHelper.class.getSimpleName();                    ///< LOG_CLASS

	/**
	 * SQLiteOpenHelper opens or creates the database file under this name and compares DB_VERSION
	 * with the stored version to choose between onCreate and onUpgrade.
	 */
	public static final String DB_NAME = "WAZAPP2_message";                     ///<< DB名
    public static final int DB_VERSION = 1;                                     ///<< DBバージョン

	public static final String TABLE_NAME       = "message";                     ///< テーブル名
    /**
     * getMessageData reads the larger of this value and the unread count; getMessageAddData pages
     * by exactly this value.
     */
    private static      int    MESSAGE_LIMIT    = 15;                      ///< メッセージ取得件数(未読件数がこれを超える場合は未読件数分)
    
    // ユニークにするための起始値
	public static final int MESSAGE_ID_START = -100000;
	/**
	 * Migration builds each id as the text of this start value followed by a running counter, so
	 * the first ids are "-1000000", "-1000001" and so on; see setMessageData.
	 */
	public static final int THREAD_ID_START  = -100000;

    /***********************************************************
	 * テーブルカラム名
 	 ***********************************************************/
    public static final String MESSAGE_ID   = "message_id";                      ///< messageid
    public static final String THREAD_ID    = "thread_id";                       ///< thread
    public static final String SENDER       = "sender";                          ///< 送信者(自分の場合は"-1")
    public static final String BODY_TYPE    = "body_type";                       ///< メッセージタイプ カンマ区切りで文字 画像 音声,(0,1,0)などの形で保存
    public static final String LENGTHS      = "lengths";                         ///< タイプ毎の容量(カンマ区切り)
    public static final String PATHS        = "paths";                           ///< 各ファイル場所のパス(カンマ区切り)
    public static final String TEXT         = "text";                            ///< 本文
    public static final String RECEIVERS_ID = "receivers_id";                    ///< 受信者ID(カンマ区切り)
    public static final String READ_AT      = "read_at";                         ///< 読み込み時刻
    /**
     * This name and RECEIVERS_COUNT, RCPTS and VIEW_NAME are not columns of the message table;
     * only insertToThreadDb uses them, for the thread table.
     */
    public static final String NOT_READS    = "not_reads";                         ///< 未読数(コンタクト一覧用)
    public static final String RECEIVERS_COUNT  = "receivers_count";             ///< 受信者数
    public static final String IS_MIGRATION = "is_migration";                    ///< 移行バッチの印
    public static final String RCPTS        = "rcpts";                           ///< 受信者のカンマ区切り
    public static final String VIEW_NAME    = "view_name";                       ///< view名
    public static final String SEND_AT      = "send_at";                         ///< 送信時刻
    public static final String CREATED_AT   = "created_at";                      ///< 作成時刻
    public static final String UPDATED_AT   = "updated_at";                      ///< 更新時刻

	/**
	 * Each body type marks one of three slots in [text, photo, voice] order; paths and lengths use
	 * the same slot order, so a photo row's path sits in the middle slot.
	 */
	public static final String BODYTYPE_TEXT  = "1,0,0";                   ///< メッセージタイプ(テキスト)
    public static final String BODYTYPE_PHOTO = "0,1,0";                   ///< メッセージタイプ(写真)
    public static final String BODYTYPE_VOICE = "0,0,1";                   ///< メッセージタイプ(音声)
	/**
	 * Both values are compared with the old database's to-or-from column during migration;
	 * MESSAGE_TO marks a message the user sent.
	 */
	public static final String MESSAGE_FROM   = "2";                       ///< メッセージタイプ(受)
	public static final String MESSAGE_TO     = "1";                       ///< メッセージタイプ(送)

	/**
	 * Kept so createTable and setMessageData can open the old, contact and thread helpers and read
	 * string resources.
	 */
	public Context m_context; // 呼び出し元のコンテキスト
	
	/**
	 * Both counters are reset at the start of setMessageData and advanced only while migrating.
	 */
	private int message_id_count = 0; // ユニークなID取得用
	private int thread_id_count = 0;  // ユニークなID取得用
	
	/**
     * @brief シングルトン保持用
     */
    private static MessageDBOpenHelper sSingleton = null;
   
	/**
     * @brief コンストラクタ
     */
    public MessageDBOpenHelper(Context context){
        super(context, DB_NAME, null, DB_VERSION);
        m_context = context; // コンテキストを保存
    }
    
    /**
   	 * シングルトン取得
   	 * 
   	 * @param context
   	 * @return
   	 */
   	public static synchronized MessageDBOpenHelper getInstance(Context context) {
   		// The context of the first call is kept; a context passed later is ignored once the
   		// instance exists. The method is synchronized so two threads can't each create one.
   		if (null == sSingleton) {
   			sSingleton = new MessageDBOpenHelper(context);
   		}
   		return sSingleton;
   	}

    /**
     * SQLiteOpenHelper runs this only when the database file has no table yet, so the migration
     * from the old database also runs only at that moment.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

	/**
	 * No upgrade steps exist; SQLiteOpenHelper calls this only when DB_VERSION rises above the
	 * stored version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
     * @brief テーブル生成
     * @param SQLiteDatabase dbSQLDB
     */
    private void createTable(SQLiteDatabase db){

    	// テーブル作成
        String SQL = "CREATE TABLE "+ TABLE_NAME ;
        SQL += " (";
        // The local row id is the key for delMessageData, readMessageData, updateSendDoneData and
        // getReceiversId; message_id is a separate value with no unique constraint.
        SQL += "id"       +" integer primary key autoincrement not null,";
        SQL += THREAD_ID  +" integer not null,";
        SQL += MESSAGE_ID +" integer not null,"; // 自身DB内でユニークになればいい。
        SQL += SENDER     +" integer not null,";
        SQL += BODY_TYPE  +" text not null,";
        SQL += LENGTHS    +" text not null,";
        SQL += PATHS      +" text not null,";
        SQL += TEXT       +" text default null,";
        SQL += RECEIVERS_ID +" text not null,";
        // A row counts as unread while read_at still equals 0, this default; getNotReads relies on
        // that.
        SQL += READ_AT      +" text default 0,";
        SQL += IS_MIGRATION +" integer default 0,";
        SQL += SEND_AT      +" 　text default null,";
        SQL += CREATED_AT   +" text not null,";
        SQL += UPDATED_AT   +" text not null"; 
        SQL += ");";
        db.execSQL(SQL);
        
        // 旧DBのmessageデータを取得し変換する。
        OldMessageDBOpenHelper helper = new OldMessageDBOpenHelper(m_context);
        SQLiteDatabase sqldb = helper.getReadableDatabase();
        SQLiteCursor c = (SQLiteCursor) helper.readDBToMessage(sqldb);
        
        // データ移行
        this.setMessageData(db, c);
        sqldb.close();
    }
    
    /**
     * メッセージデータの参照
     * 
     * @param db SQLiteDatabase
     * @param thread_id 検索対象のthread_id
     * @return ret メッセージ一覧(該当なしの場合はnull)
     */
    public TalkParam[] getMessageData(SQLiteDatabase db, String thread_id) {
        // Returns null, not an empty array, when the thread has no rows.
        TalkParam[] ret = null;

        // リミットの設定 未読分が取れなくならないように
        int limit = MESSAGE_LIMIT;
        // Example: 20 unread rows give LIMIT 20 so every unread row is shown; 3 unread rows keep
        // the limit at 15.
        int not_reads = Integer.parseInt(this.getNotReads(db, thread_id));
        if (not_reads > MESSAGE_LIMIT) {
            // 未読件数が制限数を超過するようなら未読分取得する。
        	limit = not_reads;
        }

        // DBアクセス
        String SQL = "SELECT " +
            "id"       + "," +
            THREAD_ID  + "," +
            MESSAGE_ID + "," +
            SENDER     + "," +
            BODY_TYPE  + "," +
            LENGTHS    + "," +
            PATHS      + "," +
            TEXT       + "," +
            RECEIVERS_ID + "," +
            READ_AT    + "," +
            IS_MIGRATION + "," +
            SEND_AT    + "," +
            CREATED_AT + "," +
            UPDATED_AT +
        " FROM "+ TABLE_NAME + " " +
        " WHERE " + THREAD_ID + "= ? " + // threadid別で参照
        " ORDER BY " + SEND_AT + " DESC," + MESSAGE_ID + " DESC LIMIT " + limit + ";"; // 新しい順
        // Rows come newest first, send_at descending with message_id descending as tie breaker;
        // getMessageAddData continues from the last row of this result.
        SQLiteCursor c = (SQLiteCursor)db.rawQuery(SQL, new String[] { thread_id });
        boolean isEof = c.moveToFirst();
        if(isEof){
            // Cursor indexes follow the SELECT list above, so 0 is the local id and 13 is
            // updated_at; changing the SELECT means changing these indexes.
            ret = new TalkParam[c.getCount()];
            for(int nt = 0; nt < c.getCount(); nt++){
                ret[nt] = new TalkParam();
                ret[nt].setId(c.getString(0));
                ret[nt].setThreadId(c.getString(1));
                ret[nt].setMessageId(c.getString(2));
                ret[nt].setSender(c.getString(3));
                ret[nt].setBodyType(c.getString(4));
                ret[nt].setLengths(c.getString(5));
                ret[nt].setPaths(c.getString(6));
                ret[nt].setText(c.getString(7));
                ret[nt].setReceiversId(c.getString(8));
                ret[nt].setReadAt(c.getString(9));
                ret[nt].setIsMigration(c.getString(10));
                ret[nt].setSendAt(c.getString(11));
                ret[nt].setCreatedAt(c.getString(12));
                ret[nt].setUpdatedAt(c.getString(13));
                c.moveToNext();
            }
            c.close();
        }else{
            c.close();
        }
        return ret;
    }
    
    /**
     * 続きのメッセージデータの参照
     * 
     * @param db SQLiteDatabase
     * @param thread_id 検索対象のthread_id
     * @return ret メッセージ一覧(該当なしの場合はnull)
     */
    public TalkParam[] getMessageAddData(SQLiteDatabase db, 
                                          String thread_id,
                                          String last_message_id, // 最後のメッセージID
                                          String last_send_at // 最後のメッセージの送信時間
                        ) {
        // last_message_id and last_send_at are expected from the oldest row the caller already
        // holds, the last element of the previous array; the result is up to 15 older rows, again
        // newest first, or null when none remain.
        TalkParam[] ret = null;

        // 続きなのでメッセージ数で制限
        int limit = MESSAGE_LIMIT;

        // DBアクセス
        String SQL = "SELECT " +
            "id"       + "," +
            THREAD_ID  + "," +
            MESSAGE_ID + "," +
            SENDER     + "," +
            BODY_TYPE  + "," +
            LENGTHS    + "," +
            PATHS      + "," +
            TEXT       + "," +
            RECEIVERS_ID + "," +
            READ_AT    + "," +
            IS_MIGRATION + "," +
            SEND_AT    + "," +
            CREATED_AT + "," +
            UPDATED_AT +
        " FROM "+ TABLE_NAME + " " +
        " WHERE " + THREAD_ID + "= ? " + // threadid別で参照
            "AND (" + SEND_AT + " < ? " +
            "OR (" + SEND_AT + " = ? AND " + MESSAGE_ID + " < ?)) " +
        " ORDER BY " + SEND_AT + " DESC," + MESSAGE_ID + " DESC LIMIT " + limit + ";"; // 新しい順
        // A row is returned when its send_at is earlier than the last shown one, or when the
        // send_at is equal and its message_id is smaller.
        SQLiteCursor c = (SQLiteCursor)db.rawQuery(SQL, new String[] { thread_id, last_send_at, last_send_at, last_message_id });
        boolean isEof = c.moveToFirst();
        if(isEof){
            // The array is sized by the row count and filled while the cursor steps forward, with
            // the same column mapping as getMessageData.
            ret = new TalkParam[c.getCount()];
            for(int nt = 0; nt < c.getCount(); nt++){
                ret[nt] = new TalkParam();
                ret[nt].setId(c.getString(0));
                ret[nt].setThreadId(c.getString(1));
                ret[nt].setMessageId(c.getString(2));
                ret[nt].setSender(c.getString(3));
                ret[nt].setBodyType(c.getString(4));
                ret[nt].setLengths(c.getString(5));
                ret[nt].setPaths(c.getString(6));
                ret[nt].setText(c.getString(7));
                ret[nt].setReceiversId(c.getString(8));
                ret[nt].setReadAt(c.getString(9));
                ret[nt].setIsMigration(c.getString(10));
                ret[nt].setSendAt(c.getString(11));
                ret[nt].setCreatedAt(c.getString(12));
                ret[nt].setUpdatedAt(c.getString(13));
                c.moveToNext();
            }
            c.close();
        }else{
            c.close();
        }
        return ret;
    }
        
    
    /**
     * 指定データの削除
     * @param db SQLiteDatabase
     * @param id 削除するID
     */
    public void delMessageData(SQLiteDatabase db, String id){
        // Deletes by the local row id, not by message_id; no other table is touched.
        db.delete(TABLE_NAME, "id" + " = ?", new String[] { id });
    }

    /**
     * @brief メッセージ既読時間
     * @param SQLiteDatabase dbSQLDB
     * @param long idユニークキー
     */
    public void readMessageData(SQLiteDatabase db, String id) {
        // Sets read_at of one row to the current timestamp, which drops that row out of the
        // getNotReads count.
        String whereClause = "id" + " = ?";
        ContentValues cv = new ContentValues();
        String now = Utils.getCurrentTimestamp();
        cv.put(READ_AT, now);

        // アップデート
        db.update(TABLE_NAME, cv, whereClause, new String[] { id });
    }
    
    /**
     * @brief メッセージ既読時間一括更新
     * @param SQLiteDatabase dbSQLDB
     * @param long thread_id スレッドID
     */
    public void readAllMessageData(SQLiteDatabase db, String thread_id) {
    	// スレッド内の全メッセージを既読にする。
        String whereClause = THREAD_ID + " = ?";
        // Every row of the thread gets the same new timestamp, including rows read earlier, whose
        // read time is replaced.
        ContentValues cv = new ContentValues();
        String now = Utils.getCurrentTimestamp();
        cv.put(READ_AT, now);

        // アップデート
        db.update(TABLE_NAME, cv, whereClause, new String[] { thread_id });
    }
    
    /**
     * @brief メッセージ書き込み
     * @param SQLiteDatabase dbSQLDB
     */
    public long insertMessageData(SQLiteDatabase db,
    						   String thread_id,
    						   String message_id,
						       String sender,
						       String body_type,
						       String lengths,
						       String paths,
						       String text,
						       String receivers_id,
						       String read_at,
						       String is_migration,
						       String send_at
                          ) {
        // Holds the new local row id returned by SQLiteDatabase.insert, which is -1 when the
        // insert fails.
        long id = 0l;
        String now = Utils.getCurrentTimestamp();
  
        ContentValues values = new ContentValues();
        values.put(THREAD_ID, thread_id);
        values.put(MESSAGE_ID, message_id);
        values.put(SENDER, sender);
        values.put(BODY_TYPE, body_type);
        values.put(LENGTHS, lengths);
        values.put(PATHS, paths);
        // Null optional values are left out so the column defaults apply: text null, read_at 0
        // (unread), is_migration 0, send_at null.
        if (text != null) {
            values.put(TEXT, text);
        }
        values.put(RECEIVERS_ID, receivers_id);
        if (read_at != null) {
            values.put(READ_AT, read_at);
        }
        if (is_migration != null) {
        	values.put(IS_MIGRATION, is_migration);
        }
        if (send_at != null) {
        	values.put(SEND_AT, send_at);
        }
        // created_at and updated_at share one timestamp taken before the insert.
        values.put(CREATED_AT,now);
        values.put(UPDATED_AT,now);

      	id =  db.insert(TABLE_NAME, null, values);
      	return id;
    }

    /**
     * 送信先IDの取得
     * 
     * @param db SQLiteDatabase
     * @param thread_id 検索対象のthread_id
     * @return ret 送信先ID(該当なしの場合はnull)
     */
    public String getReceiversId(SQLiteDatabase db, String thread_id) {
        String ret = null;

        // DBアクセス
        String SQL = "SELECT " +
            RECEIVERS_ID +
        " FROM "+ TABLE_NAME + " " +
        " WHERE " + THREAD_ID + " = ? " + // threadid別で参照
        " ORDER BY " + "id" + " ASC LIMIT 1;"; // 1件で充分
        // Takes receivers_id from the thread's earliest row by local id; null when the thread has
        // no rows.
        SQLiteCursor c = (SQLiteCursor)db.rawQuery(SQL, new String[] { thread_id });
        boolean isEof = c.moveToFirst();
        if(!isEof){
            c.close();
        }else{
            ret = c.getString(0);
            c.close();
        }
        return ret;
    }
    
    /**
     * 書き込み済みDBのMessageIdの更新
     * @param SQLiteDatabase db
     * @param String id
     * @param String message_id
     */
    public void updateSendDoneData(SQLiteDatabase db, String id, String message_id, String send_at){
    	// Replaces message_id and send_at of a row found by its local id; updated_at is left
    	// unchanged.
    	String whereClause = "id" + " = ?";
        ContentValues cv = new ContentValues();
        cv.put(MESSAGE_ID, message_id);
        cv.put(SEND_AT, send_at);
        db.update(TABLE_NAME, cv, whereClause, new String[] { id });
    }

    /**
     * 指定MessageIdあるかどうか
     * @param SQLiteDatabase db
     * @param String id
     */
    public boolean isAlreadyMsg(SQLiteDatabase db,String message_id) {
    	// Matches message_id across all threads, not within one; the result is true when at least
    	// one row has it.
    	String SQL =  "SELECT " +
          MESSAGE_ID+
      " FROM "+ TABLE_NAME + // テーブル名
      	    " WHERE " + MESSAGE_ID + " = ?";
      SQLiteCursor c = (SQLiteCursor) db.rawQuery(SQL, new String[] { message_id });
      
      boolean isEof = c.moveToFirst();
      if (!isEof) {
    	  c.close();
    	  return false;
      } else {
    	  c.close();
    	  return true;
      }
    }

    /**
     * 未読数の取得
     * 
     * @param db SQLiteDatabase
     * @param thread_id 検索対象のthread_id
     * @return ret 未読数(最大99999)
     */
    public String getNotReads(SQLiteDatabase db, String thread_id) {
        // "0" is returned when the query yields no row; otherwise the count, capped and turned
        // into a string that getMessageData parses with Integer.parseInt.
        String ret = null;

        // DBアクセス
        String SQL = "SELECT " +
        		"COUNT(" + READ_AT + ")" + // read_atの"数"をcountして未読のメッセージ数取得
        " FROM " + TABLE_NAME +
        " WHERE " + THREAD_ID + " = ? " +
        		"AND " + READ_AT + " = 0;"; // 未読のメッセージ数を取得
       
        // COUNT(read_at) counts the thread's rows whose read_at compares equal to 0, so rows
        // stamped by readMessageData or readAllMessageData are not counted.
        SQLiteCursor c = (SQLiteCursor)db.rawQuery(SQL, new String[] { thread_id });
        boolean isEof = c.moveToFirst();
        if(!isEof){
            ret = "0";
            c.close();
        }else{
        	int count = 0;
        	count = c.getInt(0);
        	// Example: 123456 unread rows give "99999".
        	if (count > 99999) {
        		count = 99999;
        	}
            c.close();
            ret = ""+count;
        }
        return ret;
    }
    
    /**
	 * 全てのメッセージを削除する。
	 * 
	 * @param db SQLiteDatabase
	 */
	public void allDelete(SQLiteDatabase db) {

		// データ削除のSQL文を実行します。
		db.execSQL("DELETE FROM " + TABLE_NAME);

		// 実行結果でデータベースの空き容量が減ることはありません。
		// VACUUMすることで不要なファイルを消去し、空き容量を解放することができます。
		db.execSQL("VACUUM");
	}
	
	
	/**
     * 指定した送信者以外で最後に送信した人
     * 
     * @param db SQLiteDatabase
     * @param sender 自身
     * @param thread_id スレッドID
     * @return ret 送信者(該当なしの場合はnull)
     */
    public String getLastSend(SQLiteDatabase db, String sender, String thread_id) {
        // Null when every row of the thread has the given sender or the thread is empty.
        String ret = null;

        // DBアクセス
        String SQL = "SELECT " +
        		SENDER +
        		" FROM " + TABLE_NAME +
        		" WHERE " + SENDER + " != ?" + 
        		" AND " + THREAD_ID + " = ?" +
        		" ORDER BY " + SEND_AT + " DESC " +
        		" LIMIT 1";
        // Only the given thread is searched. Null send_at values sort last in DESC order.
        SQLiteCursor c = (SQLiteCursor)db.rawQuery(SQL, new String[] { sender, thread_id });
        boolean isEof = c.moveToFirst();
        if(!isEof){
            c.close();
        }else{
            ret = c.getString(0);
            c.close();
        }
        return ret;
    }
	
	/**
     * スレッドの最後のメッセージ情報を取得
     */
	public class getLastMsgReturn {
		/**
		 * Fields follow the SELECT of getLastMsg in order: local id, sender, body type, lengths,
		 * paths, text, send_at.
		 */
		public String id;
		public String sender;
		public String body_type;
		public String lengths;
		public String paths;
		public String text;
		public String send_at;
	}
    /**
     * Uses the same ordering as getMessageData, so the result is the first element that method
     * would return; null when the thread has no rows.
     */
    public getLastMsgReturn getLastMsg(SQLiteDatabase db, String thread_id) {
        getLastMsgReturn ret = null;

        // DBアクセス
        String SQL = "SELECT " +
                "id" + "," +
                SENDER     + "," +
                BODY_TYPE  + "," +
                LENGTHS    + "," +
                PATHS      + "," +
                TEXT       + "," +
                SEND_AT    +
                " FROM "+ TABLE_NAME+ " " + // テーブル名
                " WHERE " + THREAD_ID + "= ? " + // threadid別で参照
                " ORDER BY " + SEND_AT + " DESC," + MESSAGE_ID + " DESC LIMIT 1;"; // 新しい順

        SQLiteCursor c = (SQLiteCursor)db.rawQuery(SQL, new String[] { thread_id });
        boolean isEof = c.moveToFirst();
        if(!isEof){
            c.close();
        }else{
        	// getLastMsgReturn is a non-static inner class, so it is created through this helper
        	// instance.
        	ret = this.new getLastMsgReturn();
        	ret.id = c.getString(0);
        	ret.sender = c.getString(1);
        	ret.body_type = c.getString(2);
        	ret.lengths = c.getString(3);
        	ret.paths = c.getString(4);
        	ret.text = c.getString(5);
        	ret.send_at = c.getString(6);
            c.close();
        }
        return ret;
    }
	
	/**
	 * 旧DBのメッセージデータを変換してDBに書き込み
	 * 
	 * @param db SQLiteDatabase
	 */
    public void setMessageData(SQLiteDatabase db, SQLiteCursor c)
    {
    	// DBが開いている場合のみ処理する。
    	if (db.isOpen()) {

    	// 先頭からループ(1件毎)
        boolean isEof = c.moveToFirst();
        // An empty old cursor ends the migration here, with nothing written to either table.
        if(!isEof){
            c.close();
        }else{

        	// コンタクトDBのオープン処理
            ContactDBOpenHelper contanthelper = new ContactDBOpenHelper(m_context);
        	// Contact names are looked up for each user id of each old row; the contact database
        	// stays open until the message transaction ends.
        	SQLiteDatabase contactdb = contanthelper.getReadableDatabase();
        	
        	// Keyed by the old user id string, the map holds the newest migrated message of each
        	// partner; its values become the thread rows written after the message transaction.
        	HashMap<String, MigrationData> thread_data = new HashMap<String, MigrationData>();
        	// Both counters restart at 0 on each call, so the generated ids differ from one
        	// another only within one migration run.
        	message_id_count = 0;
        	thread_id_count = 0;
        	
            // All message inserts share one transaction; an exception before
            // setTransactionSuccessful rolls all of them back and the thread table is then not
            // written.
            db.beginTransaction();
            try { // トランザクション開始
            	
                // Old columns read below: 1 goes into a received photo's file name, 2 is text, 4
                // the photo path, 5 a timestamp used for read and send time, 6 the to-or-from
                // flag, 7 the comma-separated user ids, 8 the voice path.
                for(int nt = 0; nt < c.getCount(); nt++){
                	
                	MigrationData base_message = new MigrationData();
                	
                	/*
                	 * 1 DBからデータ取得
                	 */
                	base_message.old_to_or_from = c.getString(6);
                	// The user id string serves as sender of received messages, as the list
                	// resolved to names, and as the thread's rcpts value and map key.
                	base_message.old_user_id = c.getString(7);
                	base_message.thread_rcpts = c.getString(7);
                	
                	// senderを設定
                	if (base_message.old_to_or_from.equals(MESSAGE_TO)) { // 自分からなら
                		// Messages the user sent get sender "-1"; any other flag value gives the
                		// old user id, commas included.
                		base_message.sender = "-1"; // -1
                	} else {
                		base_message.sender = base_message.old_user_id; // 相手なら
                	}
                	
                	/*
                	 * 2.1 カンマ区切りのIDから名前を取得しviewname作成
                	 */
                	String[] arr = base_message.old_user_id.split(",");
                	// Example: user ids "12,34" whose names are A and B give viewname "A,B" and
                	// receivers_count "2"; each name is followed by a comma and the last one is
                	// cut off.
                	String viewname = "";
                	String receivers_count = "" + arr.length;
                	for(String contactId : arr) {
    					// ユーザーの名前を取得
                		viewname += contanthelper.getContactNameByContactId(contactdb, contactId) + ",";
        			}
                	viewname = viewname.substring(0, viewname.length() - 1); // 最後の","除去
                	// receivers_id receives the joined names, not the ids; the ids stay in
                	// thread_rcpts.
                	base_message.receivers_id = viewname;
                	base_message.thread_view_name = viewname;
                	base_message.thread_receivers_count = receivers_count;
                	
                	// The old row has no read time, so its timestamp is stored in read_at and the
                	// migrated rows no longer match read_at = 0 in getNotReads.
                	base_message.read_at = c.getString(5); // 分からないので作成時刻
                	base_message.send_at = c.getString(5); // 作成時刻
                	// insertToThreadDb binds this as null, so migrated thread rows carry no
                	// sender.
                	base_message.thread_sender = null; // 分からないので一旦null
                	
                	// text,pathsを元にタイプを割り出す。[テキスト,写真,ボイス]の順
                	String body_type = "";
                	
                	// Text, photo and voice are read once per old row; each non-empty one becomes
                	// its own new row in the loop below.
                	String text = c.getString(2);
        			String photo = c.getString(4);
        			String voice = c.getString(8);
        			
        			// 旧メッセージ1件をタイプ毎のメッセージに分割する
        			for (int j=0;j<3;j++) {
        				
        				MigrationData message;
        				
        				// コピー作成
        				try
                	    {
        					// Each slot starts from a shallow copy of base_message, so the fields
        					// set below and the copy stored in thread_data stay separate from
        					// those of the other slots.
        					message = (MigrationData)base_message.clone();
                	    }catch(CloneNotSupportedException e)
                	    {
                	    	message = new MigrationData();
                	    	message = base_message;
                	    }
        				
        				// j picks the slot: 0 text, 1 photo, 2 voice. An empty or "NONE" value is
        				// skipped with continue, so an old row with text and a photo gives two new
        				// rows and one with neither gives none.
        				if (j == 0) {
        					if (text == null || "".equals(text)) {
        						continue;
        					} else {
        						body_type = BODYTYPE_TEXT;
        					}
        				} else if (j == 1) {
        					if (photo == null || "".equals(photo) || "NONE".equals(photo)) {
        						continue;
        					} else {
        						body_type = BODYTYPE_PHOTO;
        					}
        				} else if (j == 2) {
        					if (voice == null || "".equals(voice) || "NONE".equals(voice)) {
        						continue;
        					} else {
        						body_type = BODYTYPE_VOICE;
        					}
        				}
        				
        				/*
	        			 * 3 insert用のidの作成
	        			 */
	        			message.message_id = "" + MESSAGE_ID_START + "" + message_id_count;
	        			// The message id is string concatenation, not addition: counter 5 gives
	        			// "-1000005" and counter 12 gives "-10000012". The counter advances only
	        			// for slots that are kept.
	        			message_id_count++;
        		            		
	        			/*
	        			 * 3.1 body_type作成
	        			 */
	        			message.body_type = body_type;

	        			/*
	        			 * 3.2 paths部分(カンマ区切りで[テキスト,写真,ボイス]の順)
	        			 */
	        			String file_paths = "";
	        			// The path string keeps three comma-separated slots; a text row leaves all
	        			// three empty.
	        			if (BODYTYPE_TEXT.equals(body_type)) {
	        				file_paths = ",,";
	        			}
	        			if (BODYTYPE_PHOTO.equals(body_type)) {
	        				// A sent photo keeps its old path; a received photo gets a path made
	        				// of the external storage directory, the wazapp/photo folder and old
	        				// column 1 plus ".jpg". Any other flag value leaves file_paths empty.
	        				if (message.old_to_or_from.equals(MESSAGE_TO)) { // 自分から
	        					file_paths = "," + c.getString(4) + ","; // 旧DBのパス情報
	        				} else if (message.old_to_or_from.equals(MESSAGE_FROM)) { // 相手からなら
	        					file_paths = "," + Environment.getExternalStorageDirectory().getAbsolutePath() + "/wazapp/photo/"
	        							+ c.getString(1) + ".jpg" + ","; // 新の形式のパス情報
	        				}
	        			}
	        			if (BODYTYPE_VOICE.equals(body_type)) {
	        				// Voice rows put the old voice path in the third slot after two empty
	        				// ones.
	        				file_paths = ",," + c.getString(8); // 旧DBのファイルのパス情報
	        			}
	        			message.paths = file_paths;
	        			
	        			/*
	        			 * 3.3 長さ部分(ボイスのみ再生時間)
	        			 */
	        			double voice_length = 0; // 時間を取得(新)
	        			// Only voice rows read their file; getVoiceSize gives 0 when the file
	        			// can't be read, and the row is still written.
	        			if (BODYTYPE_VOICE.equals(body_type)) {
	        				voice_length = this.getVoiceSize(c.getString(8));
	        			}
	        			// lengths follows the same three-slot order, and only the voice slot is
	        			// filled. A voice length of 3.5 gives "0,0,3.5". Other types give
	        			// "0,0,0.0".
	        			String files_lengths = "0,0," + voice_length;
	        			message.lengths = files_lengths;
	
	        			/*
	        			 * 3.4 表示用のメッセージ
	        			 */
	        			if (BODYTYPE_TEXT.equals(body_type)) {
	        				// Text rows keep the old text; photo and voice rows get a display text
	        				// from string resources, chosen by direction for photos.
	        				message.text = c.getString(2);
	        			} else if (BODYTYPE_PHOTO.equals(body_type)) {
	        				if (message.old_to_or_from.equals(MESSAGE_TO)) {
	        					message.text = this.m_context.getResources().getText(R.string.talk_list_photo_send) + "";
	        				} else {
	        					message.text = this.m_context.getResources().getText(R.string.talk_list_photo_recv) + "";
	        				}
	        			} else if (BODYTYPE_VOICE.equals(body_type)){
	        				BigDecimal bi = new BigDecimal(voice_length);
	    					// The duration is rounded half up to whole seconds: 3.5 becomes 4,
	    					// giving the voice resource text followed by "(4Sec)", and 3.4 gives
	    					// "(3Sec)".
	    					int sec = (int)bi.setScale(0,BigDecimal.ROUND_HALF_UP).doubleValue();
	    					message.text = this.m_context.getResources().getText(R.string.talk_list_voice_msg) + "" + "(" + sec + "Sec)"; // 新の形式
	        			}
	        			/*
		        		 * 2.2 thread(相手固有で)insert用リスト作成
		        		 */
		        		MigrationData thread = thread_data.get(message.old_user_id);
	    	        	// The first row seen for a user id fixes the thread_id; later rows of that
	    	        	// user id reuse it, so they all share one thread.
	    	        	if (thread != null) { // 既存のスレッドであれば一番新しい送信日で上書きする。
	    	        		message.thread_id = thread.thread_id; // 前に作成したthread_idを再利用
	    	        		// Both send_at values are parsed with Utils.TIME_FORMAT, using a new
	    	        		// SimpleDateFormat for each comparison.
	    	        		SimpleDateFormat df = new SimpleDateFormat(Utils.TIME_FORMAT);
	    	        		Date date1; // 新データ
	    	        		Date date2; // 既存データ
	    	        		try {
	    	        			date1 = df.parse(message.send_at); // 新しい日付の場合既存を上書きする。
	    	        			date2 = df.parse(thread.send_at);
	    	        			// Only a strictly later send time replaces the stored message;
	    	        			// equal times keep the earlier entry and a parse failure leaves it
	    	        			// as it was. The slots of one old row share a send time, so the
	    	        			// first non-empty slot stands for that row.
	    	        			if (date1.after(date2)) {
	    	        				thread_data.put(message.old_user_id, message); // threadの単位で上書き
	    	        			}
	    	        		} catch (ParseException e) {
	    	        			// 書き込まない
	    	        		}
	    	        	} else { // 新規のidなら
	    	        		// Thread ids follow the same string scheme as message ids: counter 0
	    	        		// gives "-1000000".
	    	        		message.thread_id = "" + THREAD_ID_START + "" + thread_id_count; // ユニークな数を作成
	    	            	thread_id_count++;
	    	        		// The stored object is the same one inserted just below, so the thread
	    	        		// row later gets this message's body type, paths, text and send time.
	    	        		thread_data.put(message.old_user_id, message);
	    	        	}
	    	        	
	        			/*
	    	        	 * 作ったデータをテーブルにinsert
	    	        	 */
	    	        	insertToMessageDb(db, message);
        			}
                	// The cursor advances once per old row, after all of that row's slots are
                	// handled.
                	c.moveToNext();
                }
	            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                // コンタクトDBのクローズ
                contactdb.close();
            }
            c.close();
            
            // スレッド毎の最新メッセージをスレッドDBに書き込む
        	ThreadDBOpenHelper threadhelper = new ThreadDBOpenHelper(m_context);
        	// Thread rows go in their own transaction on the thread database; a failure there
        	// doesn't undo the message rows already committed.
        	SQLiteDatabase threaddb = threadhelper.getReadableDatabase(); // スレッドDB
        	
            threaddb.beginTransaction();
            try { // トランザクション開始
            	// One thread row per map entry, that is per distinct old user id; HashMap
            	// iteration gives no set order for these inserts.
            	for (String id : thread_data.keySet()) {
            		MigrationData message = thread_data.get(id);
            		this.insertToThreadDb(threaddb, message);
            	}
	            threaddb.setTransactionSuccessful();
            } finally {
                threaddb.endTransaction();
                // スレッドDBのクローズ
                threaddb.close();
            }
        }
    	}
    }
    
    /**
     * The column order of this statement fixes bind indexes 1 to 13; nulls are bound with bindNull
     * because bindString rejects null.
     */
    public void insertToMessageDb(SQLiteDatabase db,MigrationData message) {
    	String now = Utils.getCurrentTimestamp();

    	// prepare message
    	SQLiteStatement stmt = db.compileStatement( 
        			"INSERT INTO "+TABLE_NAME+" "+
        	         "(" +
        	         " "+THREAD_ID+", "+
        	         " "+MESSAGE_ID+", "+
        	         " "+SENDER+", "+
        	         " "+BODY_TYPE+", "+
        	         " "+LENGTHS+", "+
        	         " "+PATHS+", "+
        	         " "+TEXT+", "+
        	         " "+RECEIVERS_ID+", "+
        	         " "+READ_AT+", "+
        	         " "+IS_MIGRATION+", "+
        	         " "+SEND_AT+", "+
        	         " "+CREATED_AT+", "+
        	         " "+UPDATED_AT+" "+
         	         ") "+
        	     "VALUES "+ 
         	         "( "+
         	         " ?, "+
         	         " ?, "+
         	         " ?, "+
         	       	 " ?, "+
         	  		 " ?, "+
         	  		 " ?, "+
         	  		 " ?, "+
         	  		 " ?, "+
         	  		 " ?, "+
         	  		 " ?, "+
         	  		 " ?, "+
         	  		 " ?, "+
         	         " ? "+
         	         "); ");

        if (message.thread_id != null) {
        	stmt.bindString(1, message.thread_id);
        } else {
        	stmt.bindNull(1);
        }
        if (message.message_id != null) {
        	stmt.bindString(2, message.message_id);
        } else {
        	stmt.bindNull(2);
        }
        if (message.sender != null) {
        	stmt.bindString(3, message.sender);
        } else {
        	stmt.bindNull(3);
        }
        if (message.body_type != null) {
        	stmt.bindString(4, message.body_type);
        } else {
        	stmt.bindNull(4);
        }
        if (message.lengths != null) {
        	stmt.bindString(5, message.lengths);
        } else {
        	stmt.bindNull(5);
        }
        if (message.paths != null) {
        	stmt.bindString(6, message.paths);
        } else {
        	stmt.bindNull(6);
        }
        if (message.text != null) {
        	stmt.bindString(7, message.text);
        } else {
        	stmt.bindNull(7);
        }
        if (message.receivers_id != null) {
        	stmt.bindString(8, message.receivers_id);
        } else {
        	stmt.bindNull(8);
        }
        if (message.read_at != null) {
        	stmt.bindString(9, message.read_at);
        } else {
        	stmt.bindNull(9);
        }
        // is_migration is 1 for every row written here, marking it as migrated; created_at and
        // updated_at get the same timestamp.
        stmt.bindString(10, "1");
        if (message.send_at != null) {
        	stmt.bindString(11, message.send_at);
        } else {
        	stmt.bindNull(11);
        }
        // 作成時刻
        stmt.bindString(12, now);
        // 更新時刻
        stmt.bindString(13, now);
        stmt.executeInsert();
        stmt.close();
    }
    
    /**
     * Carries one migrated row plus the thread values derived from it; thread_ fields feed only
     * insertToThreadDb, and old_ fields keep raw old values used for branching.
     */
    class MigrationData implements Cloneable {
    	String thread_id;
    	String message_id;
    	String sender;
    	String body_type;
    	String lengths;
    	String paths;
    	String text;
    	String receivers_id;
    	String thread_receivers_count;
    	String read_at;
    	String send_at; // 本来の時刻
    	String thread_rcpts;
    	String thread_view_name;
    	String thread_sender;
    	
    	String old_to_or_from;
    	String old_user_id;
    	
    	@Override
    	  public Object clone() throws CloneNotSupportedException {
    	    return (MigrationData)super.clone();
    	  }
    	
    }

    /*
     * returns an audio duration in seconds
     *
     * @param outputFilePath the audio input file path
     * @return the duration in seconds (0 if the file cannot be read)
     */
    public double getVoiceSize(String outputFilePath) {

        // Stays 0 when the file can't be read, which setMessageData writes into lengths as
        // "0,0,0.0".
        double duration = 0;
    	byte[] input_buf = null;
    	
        // Any read failure returns 0. The whole file is read into memory before
        // Record.getTotalSeconds measures it.
        try {
    		FileInputStream fis = new FileInputStream(outputFilePath); 
			input_buf = new byte[fis.available()]; 
			fis.read(input_buf); 
			fis.close();            
        } catch (Exception e) {
          return duration;
        }

        Record record = new Record();
        duration = record.getTotalSeconds(input_buf);
        return duration;
    }
	
	/**
	 * Writes one summary row into the table named "thread" of the database it is given; body type,
	 * lengths, paths, text and send_at come from the partner's newest migrated message.
	 */
	public void insertToThreadDb(SQLiteDatabase db,MigrationData message) {
		String THREAD_TABLE_NAME = "thread";
    	String now = Utils.getCurrentTimestamp();

    	// prepare message
    	SQLiteStatement stmt = db.compileStatement( 
        		"INSERT INTO "+THREAD_TABLE_NAME+" "+
        	         "(" +
        	         " "+THREAD_ID+", "+
        	         " "+SENDER+", "+
        	         " "+BODY_TYPE+", "+
        	         " "+LENGTHS+", "+
        	         " "+PATHS+", "+
        	         " "+TEXT+", "+
        	         " "+VIEW_NAME+", "+
        	         " "+RCPTS+", "+
        	         " "+NOT_READS+", "+
        	         " "+RECEIVERS_COUNT+", "+
        	         " "+IS_MIGRATION+", "+
        	         " "+SEND_AT+", "+
        	         " "+CREATED_AT+", "+
        	         " "+UPDATED_AT+" "+
         	         ") "+
        	     "VALUES "+ 
         	         "( "+
         	         " ?, "+
         	         " ?, "+
         	       	 " ?, "+
         	  		 " ?, "+
         	  		 " ?, "+
         	  		 " ?, "+
         	  		 " ?, "+ 
         	  		 " ?, "+ 
         	  		 " ?, "+
         	  		 " ?, "+
         	  		 " ?, "+
         	  		 " ?, "+
         	  		 " ?, "+
         	         " ? "+
         	         "); ");
        if (message.thread_id != null) {
        	stmt.bindString(1, message.thread_id);
        } else {
        	stmt.bindNull(1);
        }
        // thread_sender is set to null for each migrated message, so this binds null.
        if (message.thread_sender != null) {
        	stmt.bindString(2, message.thread_sender);
        } else {
        	stmt.bindNull(2);
        }
        if (message.body_type != null) {
        	stmt.bindString(3, message.body_type);
        } else {
        	stmt.bindNull(3);
        }
        if (message.lengths != null) {
        	stmt.bindString(4, message.lengths);
        } else {
        	stmt.bindNull(4);
        }
        if (message.paths != null) {
        	stmt.bindString(5, message.paths);
        } else {
        	stmt.bindNull(5);
        }
        if (message.text != null) {
        	stmt.bindString(6, message.text);
        } else {
        	stmt.bindNull(6);
        }
        if (message.thread_view_name != null) {
        	stmt.bindString(7, message.thread_view_name);
        } else {
        	stmt.bindNull(7);
        }
        if (message.thread_rcpts != null) {
        	stmt.bindString(8, message.thread_rcpts);
        } else {
        	stmt.bindNull(8);
        }
        // not_reads starts at 0 and is_migration at 1 for every thread row written here.
        stmt.bindString(9, "0");
        if (message.thread_receivers_count != null) {
        	stmt.bindString(10, message.thread_receivers_count);
        } else {
        	stmt.bindNull(10);
        }
        stmt.bindString(11, "1");
        if (message.send_at != null) {
        	stmt.bindString(12, message.send_at);
        } else {
        	stmt.bindNull(12);
        }
        // 作成時刻
        stmt.bindString(13, now);
        // 更新時刻
        stmt.bindString(14, now);
        stmt.executeInsert();
        stmt.close();
    }

}
