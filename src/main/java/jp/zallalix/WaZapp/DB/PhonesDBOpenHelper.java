/*
 * Keeps a local SQLite table tying address-book entries and their phone numbers to an optional
 * user_id and an invitation time. Each method works on an SQLiteDatabase passed in by the caller,
 * who keeps opening, closing and transactions. Queries copy cursor rows into small holder objects
 * and return null, not an empty result, when nothing matches. Only rows whose user_id is null come
 * back from getPhoneNoFriend; updatePhones and updateUnFriendPhones set and clear that column.
 */
package jp.zallalix.WaZapp.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import java.util.ArrayList;

import jp.zallalix.WaZapp.Utils.Utils;

public class PhonesDBOpenHelper extends SQLiteOpenHelper {
	
	public static final String LOG_CLASS = PhonesDBOpenHelper.class.getSimpleName() ;
	
	//DBバージョン
	public static final int DB_VERSION = 1;
	//DB名
	public static final String DB_NAME = "WAZAPP2_phones" ;
	
	public static final String TABLE_NAME = "phones" ;
	
	//public インターフェース用
	public class inviteDataReturn{
		public String invited_at ;
		public int user_id ;
	}
	
	/**
	 * A row with null user_id from getPhoneNoFriend; ids are kept as strings.
	 */
	public class getPhoneNoFriend{
		public String id ;
		public String local_address_id ;
		public String local_address_name ;
		public String phone_number ;
	}
	
	public class getAdressPhoneDataReturn{
		public String id ;
		public String local_address_name ;
		public String user_id ;
	}

	
	public Context m_context;
	

	public PhonesDBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		m_context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		//phoneテーブルの生成
		createTable(db);
	}

	/**
	 * Empty, so raising DB_VERSION keeps the existing table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * The UNIQUE pair lets a contact hold several numbers and a number appear under several
	 * contacts, but refuses a repeated pair.
	 */
	private void createTable(SQLiteDatabase db) {
		String sql = "";
		sql += "CREATE TABLE phones (";
		sql += "id               integer primary key autoincrement not null,";		
		sql += "local_address_id integer not null,";		
		sql += "local_address_name text default null,";
		sql += "user_id          integer default null,";
		sql += "phone_number     text not null,";
		sql += "invited_at       text default null,";
		sql += "created_at       text not null,";
		sql += "updated_at       text not null,";		
		sql += "UNIQUE(local_address_id, phone_number)";
		sql += ");";
		db.execSQL(sql);
	}

	
	//ユーザーIDから連絡先内の電話番号をピックアップ
	public String[] getPhoneNumberByUserId(SQLiteDatabase db,String user_id){
		String[] result = null ;
		
	    String sql = "SELECT phone_number FROM phones ";
	    sql+=" WHERE user_id=? GROUP BY phone_number ;";
	    SQLiteCursor c = (SQLiteCursor) db.rawQuery(sql,new String[]{String.valueOf(user_id)});

	    boolean isEof = c.moveToFirst();
	    //カーソルが無い場合
		if(!isEof){
			c.close();
			return(result);
		}
		
		//データ取り出し
		result = new String[c.getCount()] ;
		for(int i=0;i<c.getCount();i++){
			result[i] = c.getString(0);
			c.moveToNext();
		}		
		c.close();
		
		//returnに格納
		return(result) ;
	}
	

	//ローカルIDとの一致で招待時刻を取得
	public SparseArray<inviteDataReturn> getInviteData(SQLiteDatabase db,String ids){
		 SparseArray<inviteDataReturn> items = null ;
		
	    String sql = "SELECT local_address_id,invited_at,user_id FROM phones ";
	    sql+=" WHERE "+ids+" GROUP BY local_address_id;";
	    SQLiteCursor c = (SQLiteCursor) db.rawQuery(sql,null);

	    boolean isEof = c.moveToFirst();
	    
		//カーソルが無い場合
		if(!isEof){
			c.close();
			return(items);
		}
		
		//データ取り出し
		items = new SparseArray<inviteDataReturn>();
		for(int i=0;i<c.getCount();i++){
			inviteDataReturn item = new inviteDataReturn();
			item.invited_at = c.getString(1);
			item.user_id    = c.getInt(2);
			
			items.put(c.getInt(0), item);
			c.moveToNext();
		}		
		c.close();
		
		//returnに格納
		return(items) ;
	}
	
	
	/**
	 * Stamps the current time on every row of the contact, whatever its number. Only when no row
	 * matched is phone_number used, for a new row with user_id 0 and that time in all three time
	 * columns. Returns the time.
	 */
	public String updateInviteAt(SQLiteDatabase db, String local_address_id, String phone_number){

		String invite_at = Utils.getCurrentTimestamp() ;
		
		String sql ="";
		sql += "local_address_id = ?" ;
		
		if(sql.equals("")){
			invite_at = null;
		
		}else{
		
			//招待日時UPDATE内容
			ContentValues cv = new ContentValues();
			cv.put("invited_at", invite_at);
	
			//更新処理
			int ret = db.update(TABLE_NAME, cv, sql, new String[]{String.valueOf(local_address_id)});
			
			//1件更新もなかったらinsert
			if(ret<1){
				int userId = 0 ;
				
				ContentValues values = new ContentValues() ;

				values.put("local_address_id", local_address_id);
				values.put("user_id", userId);
				values.put("phone_number", phone_number);
				values.put("invited_at", invite_at);
				values.put("created_at", invite_at);
				values.put("updated_at", invite_at);
				db.insert(TABLE_NAME, null, values);
				
			}		
		}
		
		return(invite_at);
	}
	
	
	/**
	 * Rows made by updateInviteAt hold user_id 0, not null, so they are not listed.
	 */
	public ArrayList<getPhoneNoFriend> getPhoneNoFriend(SQLiteDatabase db){
		ArrayList<getPhoneNoFriend> items = null ;
		
	    String sql = "SELECT id,local_address_id,local_address_name,phone_number FROM phones ";
	    sql+=" WHERE user_id IS NULL ";
	    sql+=" ORDER BY id ASC;";
	    SQLiteCursor c = (SQLiteCursor) db.rawQuery(sql,null);


	    boolean isEof = c.moveToFirst();
		
	    //カーソルが無い場合
	    if(!isEof){
		   c.close();
		   return(items);
		}
	    
		//データ取り出し
	    items = new ArrayList<getPhoneNoFriend>();

	    for(int i=0;i<c.getCount();i++){
	    	getPhoneNoFriend item = new getPhoneNoFriend() ;
			item.id                  = c.getString(0);
			item.local_address_id    = c.getString(1) ;
			item.local_address_name  = c.getString(2) ;
			item.phone_number        = c.getString(3) ;
			
			items.add(item);
			c.moveToNext();
	    }		
	    c.close();
	
	    //returnに格納
	    return(items) ;
	}
	
	/**
	 * Only non-null arguments are written; with all four null the ContentValues stay empty and
	 * SQLiteDatabase.update throws. updated_at is untouched; false means no row has that id.
	 */
	public boolean updatePhones(SQLiteDatabase db, String id,String local_address_id,String local_address_name,String user_id,String phone_number){

		boolean ret = true ; 
		
		String sql ="" ;
		sql+="id =?";
		
		ContentValues cv = new ContentValues();
		
		if(local_address_id!=null){
			cv.put("local_address_id", local_address_id) ;
		}
		if(local_address_name!=null){
			cv.put("local_address_name", local_address_name) ;
		}
		if(user_id!=null){
			cv.put("user_id", user_id) ;
		}
		if(phone_number!=null){
			cv.put("phone_number", phone_number) ;
		}
		int iRet = db.update(TABLE_NAME, cv, sql, new String[]{String.valueOf(id)});
		if(iRet<1){
			ret = false ;
		}
		
	    return(ret);
	}
	
	
	/**
	 * The WHERE covers the unique pair, so at most one row matches.
	 */
	public getAdressPhoneDataReturn getAdressPhoneData(SQLiteDatabase db, String local_address_id,String phone_number){
		getAdressPhoneDataReturn ret = null ;
		
		String sql = "SELECT id,local_address_name,user_id "+" FROM phones ";
		sql+=" WHERE local_address_id = ? AND phone_number = ?;";
		String[] keys = new String[]{local_address_id,phone_number};
		
		SQLiteCursor c = (SQLiteCursor) db.rawQuery(sql,keys);
		
		//カーソルが無い場合
		boolean isEof = c.moveToFirst();
		if(!isEof){
			c.close();
			return(ret);
		}else{
			ret = new getAdressPhoneDataReturn() ;
			
			ret.id             = c.getString(0) ;
			ret.local_address_name = c.getString(1) ;
			ret.user_id = c.getString(2) ;
			c.close();
		}
		//returnに格納
		return(ret);
	}
	
	/**
	 * sql holds the current timestamp for both created_at and updated_at. Returns the new id, or
	 * -1 when insert fails, as for a pair already stored.
	 */
	public long insertPhones(SQLiteDatabase db,String local_address_id,String local_address_name,String user_id,String phone_number){
		long id ;
		
		String sql = Utils.getCurrentTimestamp() ;
		ContentValues values = new ContentValues() ;

		values.put("local_address_id", local_address_id);
		if(local_address_name!=null){
			values.put("local_address_name", local_address_name);
		}
		if(user_id!=null){
			values.put("user_id", user_id);
		}
		values.put("phone_number", phone_number);
		values.put("created_at", sql);
		values.put("updated_at", sql);
		id = db.insert(TABLE_NAME, null, values);
		
		return(id);
		
	}
	
	/**
	 * The caller supplies the WHERE clause and its bound values. Clearing user_id brings those
	 * rows into getPhoneNoFriend; true means at least one row changed.
	 */
	public boolean updateUnFriendPhones(SQLiteDatabase db,String where, String[] user_ids){
		boolean result ;
		 
		 
		ContentValues cv = new ContentValues();
		cv.putNull("user_id");
		
		//更新処理

		int ret = db.update(TABLE_NAME, cv, where, user_ids);

		result = (ret<1)? false : true;
	    return(result);
	}

	
	
	/**
	 * VACUUM rebuilds the file to free space, and SQLite refuses it inside a transaction, so call
	 * this outside one.
	 */
	public void allDelete(SQLiteDatabase db) {
		String sqlDelete  = "DELETE FROM " + TABLE_NAME;
		String sqlVacuum  = "VACUUM";
		db.execSQL(sqlDelete);
		db.execSQL(sqlVacuum);
	}
	
	
	

}
