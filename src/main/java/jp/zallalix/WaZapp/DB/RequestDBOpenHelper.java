/*
 * Keeps a local SQLite table of requests, one row per user_id, holding profile text, request_kind,
 * status and a read_at flag. Each method takes an SQLiteDatabase from the caller. The list queries
 * return rows with status 1 for request_kind 1 or 2. updateRequestList brings the table in line
 * with an array from the caller: it calls newRequest and updateRequest, and sets status 0 on rows
 * absent from the array. newRequest and status-0 updates write read_at "0"; countNotReadRequest
 * counts such kind 2 rows, and updateRead sets read_at "1" on every status 1 row.
 */
package jp.zallalix.WaZapp.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

import jp.zallalix.WaZapp.Utils.Utils;

public class RequestDBOpenHelper extends SQLiteOpenHelper {
	
	public static final String LOG_CLASS = RequestDBOpenHelper.class.getSimpleName() ;

	//DBバージョン
	public static final int DB_VERSION = 1;
	//DB名
	public static final String DB_NAME = "WAZAPP2_request" ;
	
	public static final String TABLE_NAME = "request" ;
	
	
	public Context m_context;
	

	
	/**
	 * SQLiteOpenHelper opens its own file, WAZAPP2_request, and calls onCreate only when that file
	 * does not exist yet.
	 */
	public RequestDBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		m_context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		//requestテーブルの生成
		createTable(db);
	}

	/**
	 * Empty, so raising DB_VERSION leaves the table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * user_id is the primary key with no autoincrement, so its value comes from the caller and a
	 * second insert of the same id fails. read_at has text affinity, so the 0 default, the "0"
	 * written elsewhere and the literal 0 in countNotReadRequest all compare as the text "0".
	 */
	private void createTable(SQLiteDatabase db) {
		String sql = "";
		sql += "CREATE TABLE request (";
		sql += "user_id integer primary key not null,";		
		sql += "request_kind int not null,";		
		sql += "wazapp_id text default null,";
		sql += "wazapp_name text default null,";
		sql += "profile_path text default null,";
		sql += "country text default null,";
		sql += "age text default null,";
		sql += "gender text default null,";
		sql += "status int default 1,";
		sql += "read_at          text default 0,";
		sql += "created_at       text not null,";
		sql += "updated_at       text not null";		
		sql += ");";
		db.execSQL(sql);
	}
	
	
	/**
	 * Static, so callers can build it without a helper. read_at is filled only by the two list
	 * queries; updateRequestList reuses user_id in its map values as a marker.
	 */
	public static class RequestData{
		public String user_id ;
		public int    request_kind ;
		public String wazapp_id ;
		public String wazapp_name ;
		public String profile_path ;
		public String country ;
		public String age ;
		public String gender ;
		public int status ;
		public String read_at ;
	}
	
	
	//Request情報返す
			public ArrayList<RequestData> getRequestListData(SQLiteDatabase db){
				String  sql;
				
				//SQL組み立て
				ArrayList<RequestData> returnList = null;

				//リクエスト一覧取得
			    sql = "SELECT user_id,request_kind,wazapp_id,wazapp_name,country,age,gender,profile_path,status,read_at ";
			    sql+= "FROM request ";
			    sql+= " WHERE status=1 AND request_kind=1 ";
			    sql+= " ORDER BY read_at ASC ;" ;
			    SQLiteCursor c = (SQLiteCursor) db.rawQuery(sql,null);
		
			    boolean isEof = c.moveToFirst();
				
			    //カーソルが無い場合
			    if(!isEof){
				   c.close();
				   return(returnList);
				}
			    if(c.getCount()==0){
				   c.close();
				   return(returnList);
				}
			    returnList = new ArrayList<RequestData>() ;
			    for(int i=0;i<c.getCount();i++){
			    	RequestData item = new RequestData() ;
			    	
			    	item.user_id     = c.getString(0);
			    	item.request_kind= c.getInt(1);
			    	item.wazapp_id   = c.getString(2);
			    	item.wazapp_name = c.getString(3);
			    	item.country     = c.getString(4);
			    	item.age         = c.getString(5);
			    	item.gender      = c.getString(6);
			    	item.profile_path= c.getString(7);
			    	item.status      = c.getInt(8);
			    	item.read_at     = c.getString(9);
			    	c.moveToNext();
			    	
			    	returnList.add(item);
			    }
			    c.close();
				
				//リターン格納
				return(returnList) ;
			
			}
			
			
			//Requested情報返す
			public ArrayList<RequestData> getRequestedListData(SQLiteDatabase db){
				String  sql;
				
				//SQL組み立て
				ArrayList<RequestData> returnList = null;

				//リクエスト一覧取得
			    sql = "SELECT user_id,request_kind,wazapp_id,wazapp_name,country,age,gender,profile_path,status,read_at ";
			    sql+= "FROM request ";
			    sql+= " WHERE status=1 AND request_kind=2 ";
			    sql+= " ORDER BY read_at ASC ;" ;
			    SQLiteCursor c = (SQLiteCursor) db.rawQuery(sql,null);
		
			    boolean isEof = c.moveToFirst();
				
			    //カーソルが無い場合
			    if(!isEof){
				   c.close();
				   return(returnList);
				}
			    if(c.getCount()==0){
				   c.close();
				   return(returnList);
				}
			    returnList = new ArrayList<RequestData>() ;
			    for(int i=0;i<c.getCount();i++){
			    	RequestData item = new RequestData() ;
			    	
			    	item.user_id     = c.getString(0);
			    	item.request_kind= c.getInt(1);
			    	item.wazapp_id   = c.getString(2);
			    	item.wazapp_name = c.getString(3);
			    	item.country     = c.getString(4);
			    	item.age         = c.getString(5);
			    	item.gender      = c.getString(6);
			    	item.profile_path= c.getString(7);
			    	item.status      = c.getInt(8);
			    	item.read_at     = c.getString(9);
			    	c.moveToNext();
			    	
			    	returnList.add(item);
			    }
			    c.close();
				
				//リターン格納
				return(returnList) ;
			
			}
			
			
			/**
			 * wazapp_id is not unique in the schema, so when several rows share it the first one
			 * the cursor returns is used. read_at is not selected and stays null.
			 */
			public RequestData getDataByWazappId(SQLiteDatabase db,String wazapp_id){
				RequestData item = null ;
				String sql = "SELECT user_id,request_kind,wazapp_id,wazapp_name,country,age,gender,profile_path,status";
			    sql += " FROM request ";
			    sql += " WHERE wazapp_id=?;";
			    SQLiteCursor c = (SQLiteCursor) db.rawQuery(sql,new String[]{String.valueOf(wazapp_id)});
				
			    boolean isEof = c.moveToFirst();
				
			    //DBが取得できない場合
			    if(!isEof){
			    	c.close();
			    	return(item);
			    }
			    if(c.getCount()==0){
			    	c.close();
			    	return(item);
			    }
			    item              = new RequestData() ;
			    item.user_id      = c.getString(0);
		    	item.request_kind = c.getInt(1);
		    	item.wazapp_id    = c.getString(2);
		    	item.wazapp_name  = c.getString(3);
		    	item.country      = c.getString(4);
		    	item.age          = c.getString(5);
		    	item.gender       = c.getString(6);
		    	item.profile_path = c.getString(7);
		    	item.status       = c.getInt(8);
			    c.close();
			    return(item);
			}
			
			/**
			 * Every row with the given status, whatever its kind; read_at stays null. Null when
			 * none match.
			 */
			public ArrayList<RequestData> getDataByStatus(SQLiteDatabase db,String status){
				ArrayList<RequestData> items = null ;
				String sql = "SELECT user_id,request_kind,wazapp_id,wazapp_name,country,age,gender,profile_path,status";
			    sql += " FROM request ";
			    sql += " WHERE status=?;";
			    SQLiteCursor c = (SQLiteCursor) db.rawQuery(sql,new String[]{String.valueOf(status)});
				
			    boolean isEof = c.moveToFirst();
				
			    //DBが取得できない場合
			    if(!isEof){
			    	c.close();
			    	return(items);
			    }
			    if(c.getCount()==0){
			    	c.close();
			    	return(items);
			    }
			    items = new ArrayList<RequestData>() ;
			    for(int i=0;i<c.getCount();i++){
			    	RequestData item = new RequestData() ;
			    	
				    item.user_id      = c.getString(0);
			    	item.request_kind = c.getInt(1);
			    	item.wazapp_id    = c.getString(2);
			    	item.wazapp_name  = c.getString(3);
			    	item.country      = c.getString(4);
			    	item.age          = c.getString(5);
			    	item.gender       = c.getString(6);
			    	item.profile_path = c.getString(7);
			    	item.status       = c.getInt(8);
			    	
			    	items.add(item);
			    	c.moveToNext();
			    }
			    c.close();
			    return(items);
			}
			
			
			/**
			 * user_id is the primary key, so at most one row matches; read_at stays null.
			 */
			public RequestData getDataByUserId(SQLiteDatabase db,String user_id){
				RequestData item = null ;
				String sql = "SELECT user_id,request_kind,wazapp_id,wazapp_name,country,age,gender,profile_path,status";
			    sql += " FROM request ";
			    sql += " WHERE user_id=?;";
			    SQLiteCursor c = (SQLiteCursor) db.rawQuery(sql,new String[]{String.valueOf(user_id)});
				
			    boolean isEof = c.moveToFirst();
			    
			    //DBが取得できない場合
			    if(!isEof){
			    	c.close();
			    	return(item);
			    }
			    if(c.getCount()==0){
			    	c.close();
			    	return(item);
			    }
			    item              = new RequestData() ;
			    item.user_id      = c.getString(0);
		    	item.request_kind = c.getInt(1);
		    	item.wazapp_id = c.getString(2);
		    	item.wazapp_name= c.getString(3);
		    	item.country      = c.getString(4);
		    	item.age          = c.getString(5);
		    	item.gender       = c.getString(6);
			    item.profile_path = c.getString(7);
			    item.status       = c.getInt(8);
			    c.close();
			    return(item);
			}
			
			/**
			 * Counts kind 2 rows with status 1 and read_at 0. COUNT always yields one row, so the
			 * result is 0 when none match.
			 */
			public int countNotReadRequest(SQLiteDatabase db){
				int item = 0 ;
				String sql = "SELECT COUNT(user_id)";
			    sql += " FROM request ";
			    sql += " WHERE request_kind=2 AND status=1 AND read_at=0;";
			    SQLiteCursor c = (SQLiteCursor) db.rawQuery(sql,null);
				
			    boolean isEof = c.moveToFirst();
			    
			    //DBが取得できない場合
			    if(!isEof){
			    	c.close();
			    	return(item);
			    }
			    if(c.getCount()==0){
			    	c.close();
			    	return(item);
			    }
			    item              = c.getInt(0);
			    c.close();
			    return(item);
			}
			
			/**
			 * Makes the table match request_datas. Stored rows go into a map by user_id, each
			 * tagged "0". Each incoming item is inserted if unknown, updated and tagged "1" if any
			 * of eight fields differ, or tagged "2" if all are equal. Rows still tagged "0" with
			 * nonzero status get status 0 and read_at "0". Example: stored 10, 11 and 12, all
			 * status 1, and input of 10 unchanged plus 13: 13 is inserted, 10 is left alone, and
			 * 11 and 12 are disabled in one update.
			 */
			public boolean updateRequestList(SQLiteDatabase db,Context context,final RequestData[] request_datas){
				String sql = "SELECT user_id,status,request_kind,wazapp_id,wazapp_name,country,age,gender,profile_path ";
			    sql += "FROM request ";
			    sql += "WHERE user_id != ? AND user_id != ? AND user_id != ?;";
			    // Rows with these three user_ids are never read into the map, so they are neither
			    // compared nor disabled here.
			    String[] keys = new String[]{"90000001","90000002","90000003"};
			    SQLiteCursor c = (SQLiteCursor) db.rawQuery(sql,keys);
			    c.moveToFirst();
			    HashMap<String,RequestData> hash_app_request_data_ids = new HashMap<String,RequestData>();
			    if(c.getCount()!=0){
			    	for(int i=0;i<c.getCount();i++){
						RequestData add_item = new RequestData() ;
						// The marker starts at "0", meaning the row has not been seen in the input
						// yet.
						add_item.user_id      = "0";
								
						add_item.status       = c.getInt(1);
						add_item.request_kind = c.getInt(2);
						add_item.wazapp_id    = c.getString(3);
						add_item.wazapp_name  = c.getString(4);
						add_item.country      = c.getString(5);
						add_item.age          = c.getString(6);
						add_item.gender       = c.getString(7);
						add_item.profile_path = c.getString(8);
						// Keys are user_id read back as text, so an incoming user_id must have the
						// same text form, such as "123", to match.
						hash_app_request_data_ids.put(c.getString(0), add_item);
						c.moveToNext();
					}
			    }
			    
			    for(int i=0;i<request_datas.length;i++){
					RequestData item = request_datas[i];
					// Normalising before the comparison lets a stored "No Name" equal an incoming
					// "null" name. item.wazapp_name must not be null.
					if(item.wazapp_name.equals("null")){
						item.wazapp_name = "No Name";
					}
			    
					if(hash_app_request_data_ids.get(item.user_id)==null){
						newRequest(db,item);
					}else{
						RequestData find_item = hash_app_request_data_ids.get(item.user_id);
						// equals is called on the incoming fields, so wazapp_id, wazapp_name,
						// country, age, gender and profile_path of each item must be non-null.
						if(!(item.status==find_item.status && item.request_kind==find_item.request_kind && item.wazapp_id.equals(find_item.wazapp_id) && item.wazapp_name.equals(find_item.wazapp_name) && item.country.equals(find_item.country) && item.age.equals(find_item.age) && item.gender.equals(find_item.gender) && item.profile_path.equals(find_item.profile_path))){
							find_item.user_id = "1";
							hash_app_request_data_ids.put(item.user_id,find_item);
							updateRequest(db,item) ;
						}else{
							find_item.user_id = "2";
							hash_app_request_data_ids.put(item.user_id,find_item);
						}
					}
			    }
			    
			    // Each row to disable adds a placeholder joined with OR, and its key is bound in
			    // the same order.
			    String disable_sql = "";
			    ArrayList<String> disable_id_list = new ArrayList<String>();
			    for (String key : hash_app_request_data_ids.keySet()) {
			    	if(hash_app_request_data_ids.get(key).user_id.equals("0") && hash_app_request_data_ids.get(key).status!=0){
						disable_sql += "user_id = ? OR ";
						disable_id_list.add(key);
			    	}
			    }
			    if(!disable_sql.equals("")){
			    	// Drops the trailing " OR ", four characters, so two ids give "user_id = ? OR
			    	// user_id = ?".
			    	disable_sql = disable_sql.substring(0, disable_sql.length()-4);
			    	
			    	String now = Utils.getCurrentTimestamp() ;
					String[] array = disable_id_list.toArray(new String[0]);
					
					//更新処理
					ContentValues cv = new ContentValues();
					cv.put("status", "0");
					cv.put("read_at", "0");
					cv.put("updated_at", now);
					// status and read_at are put as strings; the column affinities store them as
					// the integer 0 and the text "0".
					int ret = db.update(TABLE_NAME, cv, disable_sql, array);
					// False only when this disabling update changes no row; results of newRequest
					// and updateRequest are not checked.
					if(ret<1){
						c.close();
			    		return(false);
					}
			    }
			    c.close();
			    return(true);
			}
			
			/**
			 * Replaces a "null" name with "No Name" and sets read_at "0", so a kind 2 row with
			 * status 1 is counted by countNotReadRequest. Returns the row id, or -1 when user_id
			 * already exists.
			 */
			public long newRequest(SQLiteDatabase db,RequestData item){
				long id ;
				
				String now = Utils.getCurrentTimestamp() ;
				if(item.wazapp_name.equals("null")){
					item.wazapp_name = "No Name";
				}
				ContentValues values = new ContentValues() ;

				values.put("user_id", item.user_id);
				values.put("request_kind", item.request_kind);
				values.put("wazapp_id", item.wazapp_id);
				values.put("wazapp_name", item.wazapp_name);
				values.put("country", item.country);
				values.put("age", item.age);
				values.put("gender", item.gender);
				values.put("profile_path", item.profile_path);
				values.put("status", item.status);
				values.put("read_at", "0");
				values.put("created_at", now);
				values.put("updated_at", now);
				id = db.insert(TABLE_NAME, null, values);
	    		
				return(id);
				
			}
			
			/**
			 * Overwrites every profile field and status for the user_id. read_at is reset to "0"
			 * only when the new status is 0; otherwise the stored value is kept. True if the row
			 * exists.
			 */
			public boolean updateRequest(SQLiteDatabase db, RequestData item){
				boolean result = false;
				
				String now = Utils.getCurrentTimestamp() ;
				 
				
				//更新処理
		    	ContentValues cv = new ContentValues();
		    	String where = "user_id = ? ";
	    		cv.put("status", item.status);
	    		cv.put("request_kind", item.request_kind);
		    	cv.put("wazapp_id", item.wazapp_id);
				cv.put("wazapp_name", item.wazapp_name);
				cv.put("country", item.country);
				cv.put("age", item.age);
				cv.put("gender", item.gender);
				cv.put("profile_path", item.profile_path);
				cv.put("updated_at", now);
				
				if(item.status==0){
					cv.put("read_at", "0");
				}

				String[] whereArgs = new String[1];
				whereArgs[0] = item.user_id;
				int ret = db.update(TABLE_NAME, cv, where, whereArgs);

				result = (ret<1)? false : true;
			    return(result);
			}
			
			/**
			 * Sets read_at "1" on every status 1 row, of either kind; false when there is none.
			 */
			public boolean updateRead(SQLiteDatabase db){
				boolean result = false;
				
				String now = Utils.getCurrentTimestamp() ;
				 
				
				//更新処理
		    	ContentValues cv = new ContentValues();
		    	String where = "status = 1 ";
	    		cv.put("read_at", "1");
		    	cv.put("updated_at", now);

				int ret = db.update(TABLE_NAME, cv, where, null);

				result = (ret<1)? false : true;
			    return(result);
			}
			

			/**
			 * Same as in PhonesDBOpenHelper: VACUUM frees the file space and must run outside a
			 * transaction.
			 */
			public void allDelete(SQLiteDatabase db) {
				String sqlDelete  = "DELETE FROM " + TABLE_NAME;
				String sqlVacuum  = "VACUUM";
				db.execSQL(sqlDelete);
				db.execSQL(sqlVacuum);
			}

}
