/*
 * Keeps Twitter contacts in a separate SQLite database: which user each Twitter id belongs to,
 * whether it is a friend and when it was invited. Lookups run raw queries and return null instead
 * of an empty result when nothing matches, and the maps they return are keyed by twitter_id.
 * Writes either insert a row with fresh timestamps or update selected columns, and updateInviteAt
 * combines the two as an update-or-insert. onUpgrade does nothing, so the schema stays at version
 * 1.
 */
package jp.zallalix.WaZapp.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

import jp.zallalix.WaZapp.Utils.Utils;

public class TwittersDBOpenHelper extends SQLiteOpenHelper {
	public final static String LOG_CLASS = TwittersDBOpenHelper.class.getSimpleName();
	public static final String DB_NAME = "WAZAPP2"+"_twitters";
	public static final int DB_VERSION = 1;

	public static final String TABLE_NAME = "twitters";

	public Context m_context;

	public TwittersDBOpenHelper(Context context) {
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

	private void createTable(SQLiteDatabase db) {
		db.execSQL(
				"CREATE TABLE " + TABLE_NAME + " (" +
				"id               integer primary key autoincrement not null," +
				"user_id          integer default null," +
				"twitter_id       text not null," +
				"twitter_name     text default null," +
				"is_friend        integer default 0," +
				"invited_at       text default null," +
				"created_at       text not null," +
				"updated_at       text not null" +
				");"
			);
	}

	//user_idに紐づくtwitter名を取得
	public String[] getTwitterIdByUserId(SQLiteDatabase db,String user_id) {
		// Only twitter_name, column 0, is returned, with one entry per distinct twitter_id; the
		// result is null when the user has no rows.
		String[] result = null;
		String sqlStr = "SELECT twitter_name,twitter_id " +
						" FROM " + TABLE_NAME + " " +
						" WHERE user_id=?" +
						" GROUP BY twitter_id ;";
		SQLiteCursor c = (SQLiteCursor) db.rawQuery(sqlStr, new String[]{String.valueOf(user_id)});
		boolean isEof = c.moveToFirst();
		//見つかった時
		if(isEof){
			result = new String[c.getCount()];
			for(int i=0;i<c.getCount();i++){
				result[i] = c.getString(0);
				c.moveToNext();
			}
		}else{
			c.close();
			return result;
		}
		c.close();
		return result;
	}

	/**
	 * Holds the invite time and friend flag of one twitter_id as a value in getInviteData's map.
	 */
	public class inviteDataReturn{
	    public String invited_at;
	    public int is_friend;
	}

	public HashMap<String,inviteDataReturn> getInviteData(SQLiteDatabase db,String ids){
		HashMap<String,inviteDataReturn> items = null;
		// ids is placed verbatim after WHERE, so the caller must pass a complete SQL condition.
		// GROUP BY gives one row per twitter_id, so each key appears only once in the map.
		String sqlStr = "SELECT twitter_id,invited_at,is_friend " +
						  "FROM " + TABLE_NAME + " " +
						 "WHERE " + ids + " " +
						 "GROUP BY twitter_id;";
		SQLiteCursor c = (SQLiteCursor) db.rawQuery(sqlStr, null);
		boolean isEof = c.moveToFirst();
		//見つかった時
		if(isEof){
			items = new HashMap<String,inviteDataReturn>();
			for(int i=0;i<c.getCount();i++){
				inviteDataReturn item = new inviteDataReturn();
				item.invited_at = c.getString(1);
				item.is_friend = c.getInt(2);
				items.put(c.getString(0), item);
				c.moveToNext();
			}
		}else{
			// Returns null when no rows match.
			c.close();
			return items;
		}
		c.close();
		return items;
	}

	/**
	 * ユーザーの招待日時を更新する
	 */
	public String updateInviteAt( SQLiteDatabase db,String twitter_id,String twitter_name){
		// The same timestamp is stored and returned on both the update and the insert path.
		String invite_at = Utils.getCurrentTimestamp();
		String whereClause = "twitter_id = ?";
		if(whereClause.equals("")){
			invite_at = null;
		}else{
			ContentValues cv = new ContentValues();
			cv.put("invited_at", invite_at);
			int ret = db.update(TABLE_NAME, cv, whereClause,new String[]{String.valueOf(twitter_id)});
			//アップデートで失敗なら新しくデータを入れる
			if (ret < 1){
				int user_id = 0;
				int is_friend = 0;
				ContentValues values = new ContentValues();
				values.put("user_id", user_id);
				values.put("twitter_id", twitter_id);
				values.put("twitter_name", twitter_name);
				values.put("is_friend", is_friend);
				values.put("invited_at", invite_at);
				values.put("created_at", invite_at);
				values.put("updated_at", invite_at);
				db.insert(TABLE_NAME, null, values);
			}
		}
		return invite_at;
	}

	/**
	 * Holds one twitter id as a value in getTwitterFriendData's map.
	 */
	public class twitterFriendDataReturn{
		public String twitter_id;
	}
	/**
	 * twitterIdとfriend関係が成立しているか？
	 */
	public HashMap<String,twitterFriendDataReturn> getTwitterFriendData(SQLiteDatabase db)  {
		HashMap<String,twitterFriendDataReturn> items = null;

		// Selects only rows with is_friend set to 1; each map entry's key and value hold the same
		// twitter_id.
		String sqlStr = "SELECT twitter_id,is_friend " +
			       		  "FROM " + TABLE_NAME + " " +
			       		  "WHERE is_friend =  1;";
		SQLiteCursor c = (SQLiteCursor) db.rawQuery(sqlStr, null);
		boolean isEof = c.moveToFirst();
		//見つかった時
		if(isEof){
			items = new HashMap<String,twitterFriendDataReturn>();
			for(int i=0;i<c.getCount();i++){
				twitterFriendDataReturn item = new twitterFriendDataReturn();
				item.twitter_id = c.getString(0);
				items.put(c.getString(0), item);
				c.moveToNext();
			}
		}else{
			c.close();
			return items;
		}
		c.close();
		return items;
	}

	/**
	 * twittersDBにデータを保存する
	 */
	public long insertTwitters(SQLiteDatabase db,String user_id,String twitter_id,String twitter_name,
									   String is_friend,String invited_at ){
		long id = 0;
		String currentTime = Utils.getCurrentTimestamp();
		ContentValues values = new ContentValues();
		values.put("user_id", user_id);
		values.put("twitter_id", twitter_id);
		values.put("twitter_name", twitter_name);
		// A null is_friend or invited_at leaves the column default, 0 or null. db.insert returns
		// the new row id, or -1 on failure.
		if(is_friend != null) values.put("is_friend", is_friend);
		if(invited_at != null) values.put("invited_at", invited_at);
		values.put("created_at", currentTime);
		values.put("updated_at", currentTime);
		id = db.insert(TABLE_NAME, null, values);
		// 挿入された行のIDを返す
		return id;
	}
	/**
	 * twitter_idを照合して既にデータが存在するか判定する
	 * @return 存在する場合はid、存在しない場合はnull
	 */
	public String isInserted( SQLiteDatabase db,String twitter_id)
	{
		String sqlStr = "SELECT id " +
                        "FROM " + TABLE_NAME + " " +
                        "WHERE twitter_id = ?;";
		// When several rows share one twitter_id, the id of the first returned row is used.
		SQLiteCursor c1 = (SQLiteCursor) db.rawQuery(sqlStr, new String[]{twitter_id});
		boolean isEof = c1.moveToFirst();
		//見つかった時
		if(isEof){
			String result = c1.getString(0);
			c1.close();
			return result;
		}
		c1.close();
		return null;
	}
	/**
	 * twitterDBを更新する
	 */
	public boolean updateTwitters( SQLiteDatabase db,String id,String user_id,String twitter_id,String twitter_name,
			String is_friend,String invited_at)
	{
		boolean ret = false;
		String currentTime = Utils.getCurrentTimestamp();
		// Matches on the primary key id, such as the one isInserted returns. Null arguments keep
		// the stored values, updated_at is always refreshed, and the method returns true when a
		// row changed.
		String whereClause = "id = ?";
		ContentValues cv = new ContentValues();
		if(user_id != null)cv.put( "user_id", user_id);
		if(twitter_id != null)cv.put( "twitter_id", twitter_id);
		if(twitter_name != null)cv.put( "twitter_name", twitter_name);
		if(is_friend != null)cv.put( "is_friend", is_friend);
		if(invited_at != null)cv.put( "invited_at", invited_at);
		cv.put("updated_at", currentTime);
		int result = db.update(TABLE_NAME, cv, whereClause,new String[]{String.valueOf(id)});
		if (result < 1){
			return ret;
		} else {
			ret = true;
			return ret;
		}
	}

	/**
	 * data削除
	 */
	public void allDelete(SQLiteDatabase db){
		// Removes every row, then VACUUM gives the freed space back.
		db.execSQL("DELETE FROM twitters");
		db.execSQL("VACUUM");
	}
}
