/*
 * Keeps a local SQLite table of friend profiles and turns its rows into display data for friend
 * and block lists. The table is created with three seeded accounts, and allDelete restores those
 * same three rows after it empties the table. Each query method takes an open SQLiteDatabase from
 * the caller and closes only the cursors it opens. Display names come from
 * WaZappUtils.getDispName, which is given two flags and three candidate names. The sync methods
 * take server id lists and mark rows as blocked or unfriended; updateFriendsList calls newUser for
 * unknown ids, and newUser fetches a profile and then picks insert or update through isknowUser.
 */
package jp.zallalix.WaZapp.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import jp.zallalix.WaZapp.Adapter.BlockListParam;
import jp.zallalix.WaZapp.Adapter.FriendListParam;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.webapi.GetProfileApi;

public class FriendsDBOpenHelper extends SQLiteOpenHelper{

	/**
	 * DB名
	 */
	public static final String DB_NAME = "WAZAPP2_friends";
	/**
	 * DBバージョン
	 */
	public static final int DB_VERSION = 1;
	/**
	 * テーブル名
	 */
	public static final String TABLE_NAME = "friends";
	
	/**
	 * log出力表示用タグ
	 */
	public static final String LOG_CLASS = FriendsDBOpenHelper.class.getSimpleName();
	
	/**
	 * Read only by insertOfficialAccount, to look up the string resources used as the seeded
	 * accounts' names.
	 */
	public Context m_context;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public FriendsDBOpenHelper(Context context) {
		// With version 1, onCreate runs only when the database file is first created; onUpgrade
		// has an empty body, so raising DB_VERSION would leave the existing table and rows
		// unchanged.
		super(context, DB_NAME, null, DB_VERSION);
		
		m_context = context;
	}

	/**
	 * データベース作成時のコールバックだよ
	 * 
	 * @param db		データベース
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// テーブルの作成
		createTable(db);
	}

	/**
	 * データベースアップグレード時のコールバックだよ
	 *  
	 * @param db			データベース
	 * @param oldVersion	旧バージョン
	 * @param newVersion	新バージョン
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	

	/**
	 * user_id is an INTEGER PRIMARY KEY, so inserting an id that already exists fails. created_at
	 * and updated_at are NOT NULL, so every insert must supply both. Flags are stored as 0/1 ints,
	 * and is_new and status default to 1 when an insert omits them.
	 */
	private void createTable(SQLiteDatabase db) {
		
		// SQLを実行し、テーブルを作成。
		db.execSQL("CREATE TABLE "+TABLE_NAME+" (" +
				"user_id integer primary key not null," +
				"wazapp_id text default null," +
				"wazapp_name text default null," +
				"country text default null," +
				"area text default null," +
				"birthday text default null," +
				"language text default null," +
				"gender int default 0," +
				"local_address_name text default null," +
				"twitter_name text default null," +
				"local_address_id int default null," +
				"profile_path text default null," +
				"is_local_address int default 0," +
				"is_twitter_id int default 0," +
				"is_new int default 1," +
				"is_block int default 0," +
				"is_friend int default 0," +
				"status int default 1," +
				"match_at text default null," +
				"friended_at text default null," +
				"created_at text not null ," +
				"updated_at text not null" +
				");");
		
		// システムのお友達を作成
		insertOfficialAccount(db);
	}
	
	/**
	 * Inserts the three fixed accounts with ids 90000001 to 90000003, each with is_friend=1,
	 * is_new=0, status=1 and an empty profile_path. Several queries below exclude these ids by
	 * value, so the ids here and the keys arrays must stay in step.
	 */
	private void insertOfficialAccount(SQLiteDatabase db){
		
		// A single timestamp is shared by all four time columns of all three rows.
		String now = Utils.getCurrentTimestamp();
		String user_id;
		String wazapp_id;
		String wazapp_name;

		
		user_id = "90000001";
		wazapp_id = "wazapp_user_support";
		wazapp_name = m_context.getResources().getString(R.string.user_support_name);
		
		
		// SQLを実行。お友達にレコードを追加する
		db.execSQL("INSERT INTO "+TABLE_NAME+" " +
				"(user_id,wazapp_id,wazapp_name,profile_path,is_local_address,is_twitter_id,is_new,is_block,is_friend," +
				"status,match_at,friended_at,created_at,updated_at) VALUES( " +
				"'"+user_id+"','"+wazapp_id+"','"+wazapp_name+"','',0,0,0,0,1," +
				"1,'"+now+"','"+now+"','"+now+"','"+now+"');");



		
		user_id = "90000002";
		wazapp_id = "wazapp_service";
		wazapp_name = m_context.getResources().getString(R.string.service_announce_name);
		
		
		// SQLを実行。お友達にレコードを追加する
		db.execSQL("INSERT INTO "+TABLE_NAME+" " +
				"(user_id,wazapp_id,wazapp_name,profile_path,is_local_address,is_twitter_id,is_new,is_block,is_friend," +
				"status,match_at,friended_at,created_at,updated_at) VALUES( " +
				"'"+user_id+"','"+wazapp_id+"','"+wazapp_name+"','',0,0,0,0,1," +
				"1,'"+now+"','"+now+"','"+now+"','"+now+"');");
		


		
		
		user_id = "90000003";
		wazapp_id = "wazapp_system";
		wazapp_name = m_context.getResources().getString(R.string.system_announce_name);
		
		
		// SQLを実行。お友達にレコードを追加する
		db.execSQL("INSERT INTO "+TABLE_NAME+" " +
				"(user_id,wazapp_id,wazapp_name,profile_path,is_local_address,is_twitter_id,is_new,is_block,is_friend," +
				"status,match_at,friended_at,created_at,updated_at) VALUES( " +
				"'"+user_id+"','"+wazapp_id+"','"+wazapp_name+"','',0,0,0,0,1," +
				"1,'"+now+"','"+now+"','"+now+"','"+now+"');");


	}

	// /////////////////////////////////////////////////////////// //
	// 
	// お友達テーブル操作関数
	//
	// /////////////////////////////////////////////////////////// //

	/*
	 * 友達リスト表示用のデータを取得。リストから除くお友達もこのSQLで排除する
	 */
	public FriendListParam[] getFriendData(SQLiteDatabase db) {

		// Lists friends that are not blocked and have status 1, and leaves out 90000002 and
		// 90000003. Returns null when no row matches. Column indexes: 0 user_id, 1 wazapp_name, 2
		// local_address_name, 3 twitter_name, 4 profile_path, 5 is_local_address, 6 is_twitter_id,
		// 7 is_new.
		FriendListParam[] items = null;
		String sql = "SELECT user_id,wazapp_name,local_address_name,twitter_name,profile_path,is_local_address,is_twitter_id,is_new,is_friend,status" +
				" FROM "+TABLE_NAME +
				" WHERE is_friend=1 AND status=1 AND is_block=0 AND user_id != ? AND user_id != ?;";
		// Binds to the two placeholders in order. 90000001 is not excluded, so that seeded account
		// stays in the friend list.
		String[] keys = {"90000002","90000003"};
		SQLiteCursor c = (SQLiteCursor)db.rawQuery(sql, keys);
		

		// isEof is true when the cursor has at least one row. Each loop pass reads the current row
		// and then moves to the next.
		boolean isEof =	c.moveToFirst();
		if ( isEof ){
			items = new FriendListParam[c.getCount()];
			for ( int i = 0 ; i < c.getCount() ; i++ ) {
				items[i] = new FriendListParam();
				int is_local_address=c.getInt(5);
				int is_twitter_id=c.getInt(6);
				// Arguments are passed as local_address_name, twitter_name and wazapp_name, which
				// is a different order from the SELECT.
				String dispName=WaZappUtils.getDispName(is_local_address, is_twitter_id, c.getString(2), c.getString(3), c.getString(1));
				String dispIcon=c.getString(4);
				// A null or empty path leaves the param's image unset.
				if(dispIcon==null||dispIcon.equals("")){
					
				}else{
					items[i].setImage(dispIcon);
				}
				items[i].setName(dispName);
				items[i].setNew(c.getInt(7));
				//とりあえずfalseにします。
				items[i].setChecked(false);
				items[i].setUserId(c.getString(0));
				c.moveToNext();
			}
			
		}else{
			c.close();
			return null;
		}
		
		//ソートします。
		Arrays.sort(items, new FriendNameComparator());
		// Arrays.sort on objects is stable, so this second sort keeps the name order inside each
		// is_new group. Example: (b,0),(A,1),(c,1) becomes A,b,c after the first sort and
		// A(1),c(1),b(0) after this one.
		Arrays.sort(items, new FriendNewComparator());
		c.close();
		
		return items;
	}
	
	//newのマークを消す
	public void updateNewFriend(SQLiteDatabase db,FriendListParam[] param){
		
		// Builds "user_id = ? OR user_id = ? ..." with one bound id for each leading entry whose
		// new flag is 1. It stops at the first entry that is not new, so it relies on the
		// new-first order that getFriendData returns. Example: flags [1,1,0,1] clear only the
		// first two entries. No update runs if the first entry is not new or the array is empty.
		String whereClause="";
		//更新するuser_idの配列をセットします。
		ArrayList<String> arraylist = new ArrayList<String>();
		for ( int i = 0 ; i < param.length ; i++ ) {
			if(param[i].getNew()==1){
				if(whereClause.equals("")){
					whereClause="user_id = ?";
					arraylist.add(param[i].getUserId());
				}else{
					whereClause=whereClause + " OR user_id = ?";
					arraylist.add(param[i].getUserId());
				}
			}else{
				break;
			}
		}
		if(!whereClause.equals("")){
			ContentValues cv = new ContentValues();
			cv.put("is_new",0);
			String[] array = arraylist.toArray(new String[0]);
		    db.update(TABLE_NAME, cv, whereClause,array);
		}
	}
	
	// ユーザーIDからお友達ステータスを取得
	public String[] getFriendDataByUserId(SQLiteDatabase db, String user_id) {
			
			
			// Returns three elements: the display name, an icon key built from user_id, and
			// is_block read as text ("0" or "1"). When no row with status 1 matches, it returns
			// the array with all three elements null instead of null.
			String[] res = new String[3];
			String sql = 
					"SELECT wazapp_name,local_address_name,twitter_name,profile_path,is_local_address,is_twitter_id,is_block " +
					" FROM "+TABLE_NAME +
					" WHERE status=1 AND user_id=?;";
			SQLiteCursor c = (SQLiteCursor)db.rawQuery(sql, new String[]{String.valueOf(user_id)});
			
	
			boolean isEof =	c.moveToFirst();
			if (!isEof){
				c.close();
			}else{				
				int is_local_address=c.getInt(4);
				int is_twitter_id=c.getInt(5);
				
				String dispName=WaZappUtils.getDispName(is_local_address, is_twitter_id, c.getString(1), c.getString(2),c.getString(0));
	
				res[0]=dispName;
				res[1]=user_id+"_wazapp_icon";
				res[2]=c.getString(6);
				c.close();
				
			}
			return res;
		}
	
	// ユーザーIDからお友達ステータスを取得
	public String[] getFriendDataByUserId2(SQLiteDatabase db, String user_id) {
		
		// Returns eight elements: 0 display name, 1 icon key, 2 is_block, 3 wazapp_id, 4 country,
		// 5 age, 6 gender, 7 is_friend. Returns null when no row with status 1 matches.
		String[] res = new String[8];
		String sql = 
				"SELECT wazapp_name,local_address_name,twitter_name,profile_path,is_local_address,is_twitter_id,is_block,wazapp_id,country,birthday,gender,is_friend " +
				" FROM "+TABLE_NAME +
				" WHERE status=1 AND user_id=?;";
		SQLiteCursor c = (SQLiteCursor)db.rawQuery(sql, new String[]{String.valueOf(user_id)});
		

		boolean isEof =	c.moveToFirst();
		if ( !isEof ) {
			c.close();
			return null;
		} else {			
			int is_local_address=c.getInt(4);
			int is_twitter_id=c.getInt(5);
			
			String dispName=WaZappUtils.getDispName(is_local_address, is_twitter_id, c.getString(1), c.getString(2),c.getString(0));

			res[0]=dispName;
			res[1]=user_id+"_wazapp_icon";
			res[2]=c.getString(6);
			res[3]=c.getString(7);
			res[4]=c.getString(8);
			
			//ageを計算
			String birthday=c.getString(9);
			if(birthday==null){
				res[5]=null;
			}else{
				// Removes the hyphens and parses the rest as an integer. Text that is not all
				// digits after that throws NumberFormatException.
				int birthday_tmp=Integer.parseInt(birthday.replace("-", ""));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				// Today's date as a yyyyMMdd integer. Dividing the difference by 10000 gives whole
				// years, because the month-day part stays below 10000 until the birthday is
				// reached. Example: a difference of 339999 gives 33, and 340000 gives 34.
				int now = Integer.parseInt(sdf.format(new Date()));
				res[5]=(now-birthday_tmp)/10000+"";
				
			}
			res[6]=c.getString(10);
			res[7]=c.getString(11);
			c.close();
			
		}
		return res;
	}
	
	// ユーザーIDから同じlocal_address_idのお友達を取得
	public getFriendDataAllAdressByUserIdResult[] getFriendDataAllAdressByUserId(SQLiteDatabase db, String user_id) {
		
		
		// Works in two steps. It first reads the local_address_id of the given user, then returns
		// every status 1 row that shares that id, the user included. Returns null if the user has
		// no such id or no row matches.
		getFriendDataAllAdressByUserIdResult[] result = null;
		String sql = 
				"SELECT local_address_id " +
				" FROM "+TABLE_NAME +
				" WHERE status=1 AND local_address_id is not null AND user_id=?;";
		SQLiteCursor c = (SQLiteCursor)db.rawQuery(sql, new String[]{String.valueOf(user_id)});
		

		boolean isEof =	c.moveToFirst();
		if (!isEof){
			c.close();
		}else{	
			int local_address_id = c.getInt(0);
			String sql2 = 
					"SELECT user_id,wazapp_name " +					
					" FROM "+TABLE_NAME +
					" WHERE status=1 AND local_address_id ="+ local_address_id +";";
			SQLiteCursor c2 = (SQLiteCursor)db.rawQuery(sql2, null);
			boolean isEof2 =	c2.moveToFirst();
			if (!isEof2){
				c.close();
				c2.close();
			}else{	
				result=new getFriendDataAllAdressByUserIdResult[c2.getCount()];
				for (int i=0;i<c2.getCount();i++){
					result[i]=new getFriendDataAllAdressByUserIdResult();
					// The id is read as an int and turned back into decimal text.
					result[i].userId=c2.getInt(0)+"";
					result[i].wazappName=c2.getString(1);
					c2.moveToNext();
				}
				c.close();
				c2.close();
			}
			
		}
		return result;
	}
	
	public class getFriendDataAllAdressByUserIdResult{
		public String userId;
		public String wazappName;
	}
	
	//ブロックしているお友達リストの為の
	public BlockListParam[] getBlockFriendData(SQLiteDatabase db) {

		// Lists status 1 rows with is_block=1. There is no is_friend filter and no exclusion of
		// the seeded ids. Returns null when no row matches and sorts by name only.
		BlockListParam[] items = null;
		String sql = "SELECT user_id,wazapp_name,local_address_name,twitter_name,profile_path,is_local_address,is_twitter_id,is_new,is_friend,status" +
				" FROM "+TABLE_NAME +
				" WHERE status=1 AND is_block=1;";
		SQLiteCursor c = (SQLiteCursor)db.rawQuery(sql, null);

		boolean isEof =	c.moveToFirst();
		if ( isEof ){
			items = new BlockListParam[c.getCount()];
			for ( int i = 0 ; i < c.getCount() ; i++ ) {
				items[i] = new BlockListParam();
				int is_local_address=c.getInt(5);
				int is_twitter_id=c.getInt(6);
				String dispName=WaZappUtils.getDispName(is_local_address, is_twitter_id, c.getString(2), c.getString(3),c.getString(1));
				String dispIcon=c.getString(4);
				if(dispIcon==null||dispIcon.equals("")){
					
				}else{
					items[i].setImage(dispIcon);
				}
				items[i].setName(dispName);
				items[i].setUserId(c.getString(0));
				c.moveToNext();
			}
			
		}else{
			c.close();
			return items;
		}
		
		//ソートします。
		Arrays.sort(items, new BlockNameComparator());

		c.close();
		
		return items;
	}
	
	
	//is_blockをfalseにして、ブロック解除
	public void updateNewFriend(SQLiteDatabase db,String user_id){		
		
		// This overload clears is_block for one user whatever its status, and leaves updated_at
		// unchanged.
		String whereClause="user_id = ?";
		ContentValues cv = new ContentValues();
		cv.put("is_block",0);			
		db.update(TABLE_NAME, cv, whereClause,new String[]{String.valueOf(user_id)});				
	}
	
	//友達が知っている人か
	public String isknowUser(SQLiteDatabase db,String user_id){
		
		// Returns the display name, or null when no row has this id. There is no status filter, so
		// newUser and newUser2 use the null check to choose between insert and update for rows of
		// any status.
		String s=null;
		String sql = 
						"SELECT wazapp_name,local_address_name,twitter_name,is_local_address,is_twitter_id  " +
						" FROM "+TABLE_NAME +
						" WHERE user_id=?;";
				SQLiteCursor c = (SQLiteCursor)db.rawQuery(sql, new String[]{String.valueOf(user_id)});
				
		
				boolean isEof =	c.moveToFirst();
				if (!isEof){
					c.close();
				}else{			
					int is_local_address=c.getInt(3);
					int is_twitter_id=c.getInt(4);
					
					s=WaZappUtils.getDispName(is_local_address, is_twitter_id, c.getString(1), c.getString(2), c.getString(0));
					c.close();
				}
				return s;
	}
	
	// ユーザーIDからお友達データ登録
	public long insertFriendData(SQLiteDatabase db, String user_id,
			String wazapp_id,String wazapp_name,String country,String area,String birthday,String language,String gender,
			String local_address_name,String twitter_name,String local_address_id, String profile_path,String is_local_address,String is_twitter_id,
			String is_new,String is_block,String is_friend, String match_at,String friended_at) {
		

		// Every value is passed as a string, and SQLite's column affinity stores numeric text in
		// the int columns as numbers. A null argument is skipped, so the column default applies;
		// for example, is_new becomes 1. Returns the new row id, or -1 from db.insert on failure,
		// such as a duplicate user_id.
		String now = Utils.getCurrentTimestamp();
		//wazapp_nameの値がnullのばあい"No Name"を代入
		if (wazapp_name==null||wazapp_name.equals("null")){
			wazapp_name="No Name";
		}		

		ContentValues values = new ContentValues();
		values.put("user_id",user_id);
		if(wazapp_id!=null)values.put("wazapp_id",wazapp_id);
		if(wazapp_name!=null)values.put("wazapp_name",wazapp_name);
		if(country!=null)values.put("country",country);
		if(area!=null)values.put("area",area);
		if(birthday!=null)values.put("birthday",birthday);
		if(language!=null)values.put("language",language);
		if(gender!=null)values.put("gender",gender);
		if(local_address_name!=null)values.put("local_address_name", local_address_name);
		if(twitter_name!=null)values.put("twitter_name", twitter_name);
		if(local_address_id!=null)values.put("local_address_id", local_address_id);
		if(profile_path!=null)values.put("profile_path", profile_path);
		if(is_local_address!=null)values.put("is_local_address", is_local_address);
		if(is_twitter_id!=null)values.put("is_twitter_id", is_twitter_id);
		if(is_new!=null)values.put("is_new", is_new);
		if(is_block!=null)values.put("is_block", is_block);
		if(is_friend!=null)values.put("is_friend", is_friend);
		if(match_at!=null)values.put("match_at",match_at);
		if(friended_at!=null)values.put("friended_at",friended_at);
		values.put("created_at",now);
		values.put("updated_at",now);
		
		long id = db.insert(TABLE_NAME, null, values);
		return id;
		

	}
	
	// ユーザーIDからお友達データ更新
		public boolean updateFriendData(SQLiteDatabase db, String user_id,
				String wazapp_id,String wazapp_name,String country,String area,String birthday,String language,String gender,
				String local_address_name,String twitter_name,String local_address_id, String profile_path,String is_local_address,String is_twitter_id,
				String is_new,String is_block,String is_friend,String status, String match_at,String friended_at) {
			
			String now = Utils.getCurrentTimestamp();


			// Only non-null arguments overwrite columns; updated_at is always set and created_at
			// is never changed. Returns true when at least one row matched user_id.
			String whereClause="user_id =?";
			ContentValues cv = new ContentValues();        
		
			if(wazapp_id!=null)cv.put("wazapp_id",wazapp_id);
			if(wazapp_name!=null)cv.put("wazapp_name",wazapp_name);
			if(country!=null)cv.put("country",country);
			if(area!=null)cv.put("area",area);
			if(birthday!=null)cv.put("birthday",birthday);
			if(language!=null)cv.put("language",language);
			if(gender!=null)cv.put("gender",gender);
			if(local_address_name!=null)cv.put("local_address_name", local_address_name);
			if(twitter_name!=null)cv.put("twitter_name", twitter_name);
			if(local_address_id!=null)cv.put("local_address_id", local_address_id);
			if(profile_path!=null)cv.put("profile_path", profile_path);
			if(is_local_address!=null)cv.put("is_local_address", is_local_address);
			if(is_twitter_id!=null)cv.put("is_twitter_id", is_twitter_id);
			if(is_new!=null)cv.put("is_new", is_new);
			if(is_block!=null)cv.put("is_block",is_block);
			if(is_friend!=null)cv.put("is_friend",is_friend);
			if(status!=null)cv.put("status", status);
			if(match_at!=null)cv.put("match_at",match_at);
			if(friended_at!=null)cv.put("friended_at",friended_at);
			cv.put("updated_at", now);
			
			// UPDATE
	        int ret = db.update(TABLE_NAME, cv, whereClause, new String[]{String.valueOf(user_id)});
			return (ret >= 1 ? true : false);

		}
		
	// サーバから取得したブロックリストを登録
	// 全フレンド一覧より、block_user_idsに存在するレコード以外は解除にする
	public boolean updateBlockList(SQLiteDatabase db, String[] block_user_ids) {
		
		// The map is used only as a set of ids from the server, so duplicate ids collapse into one
		// entry.
		HashMap<String,String> hash_user_ids = new HashMap<String,String>();
		int i;
		
		//block_user_idsをhash_user_idsに変換
		for (  i = 0 ; i < block_user_ids.length; i++ ) {
			hash_user_ids.put(block_user_ids[i], block_user_ids[i]);
		}
		
		// 全フレンドをuser_id、is_blockの状態で取得し一覧に登録する
		String sql = 
				"SELECT user_id,is_block " +					
				" FROM "+TABLE_NAME +
				" WHERE is_friend=1 AND status=1  AND user_id != ? AND user_id != ? AND user_id != ?;";
		// Only rows with is_friend=1 and status 1, minus the three seeded ids, are checked. Other
		// rows keep their is_block value.
		String[] keys = {"90000001","90000002","90000003"};

		SQLiteCursor c = (SQLiteCursor)db.rawQuery(sql, keys);
		//実行ＳＱＬだよ
		boolean isEof =	c.moveToFirst();
		if ( isEof ) {
			String block_ids = "";
			String unblock_ids = "";
			// block_user_idsに含まれis_block=0のものはブロック対象に連結
			// 含まれずis_block=1のものは解除対象に連結
			for ( i = 0 ; i < c.getCount() ; i++ ) {				
				String user_id = c.getString(0);
				int is_block = c.getInt(1);
				
				if(hash_user_ids.get(user_id) != null) {
				//一致するとき
					if(is_block != 1) {
						//0だったとき
						block_ids = block_ids + "user_id =" + user_id+" OR ";
					}
				} else {
					//hash_user_idsにuser_idを探したらnullだったとき
					if(is_block != 0) {
						//１だったとき
						unblock_ids = unblock_ids + "user_id =" + user_id+" OR ";
					}
				}
				c.moveToNext();
			}
			String now = Utils.getCurrentTimestamp();
			
			if(!block_ids.equals("")) {
				// Removes the trailing " OR " (four characters). Example: "user_id =5 OR user_id
				// =7 OR " becomes "user_id =5 OR user_id =7".
				block_ids = block_ids.substring(0, block_ids.length()-4);
				ContentValues cv = new ContentValues();
				cv.put("is_block", "1");
				cv.put("updated_at", now);
				int ret = db.update(TABLE_NAME, cv, block_ids, null);
				
				// On failure this returns before the unblock step runs.
				if(ret < 1){
					return false;
				}	
			}
			
			if(!unblock_ids.equals("")) {
				unblock_ids = unblock_ids.substring(0, unblock_ids.length()-4);
				ContentValues cv = new ContentValues();
				cv.put("is_block", "0");
				cv.put("updated_at", now);
				int ret = db.update(TABLE_NAME, cv, unblock_ids, null);
				
				if(ret < 1){
					return false;
				}	
			}
			
			c.close();
			return true;
			
		}else{
			
			c.close();
			return true;
		}
	}
	
	// サーバから取得したフレンドリストを登録
	// 全フレンド一覧より、friends_user_idsに存在しないレコードはis_friend=0の状態にする
	// friends_user_idsが未登録の場合は新規登録をする→update/insertに分岐させる
	public boolean updateFriendsList(SQLiteDatabase db,Context context,WaZappPreference mPref,String[] friends_user_ids){
		
		// 全フレンドをuser_idの状態で取得し一覧に登録する
		String sql = 
				"SELECT user_id " +					
				" FROM "+TABLE_NAME +
				" WHERE is_friend=1 AND status=1  AND user_id != ? AND user_id != ? AND user_id != ?;";
		// Starts by marking every current friend (minus the seeded ids) with "0". Listed ids that
		// are already known are changed to "1". Unknown ids go to newUser, and newUser's result
		// does not affect this method's return value. Ids still marked "0" are then unfriended
		// here and in the phone and email helpers.
		String[] keys = {"90000001","90000002","90000003"};	
		SQLiteCursor c = (SQLiteCursor)db.rawQuery(sql, keys);

		int i;
		
		//全フレンドをuser_idの状態で取得し一覧に登録する
		c.moveToFirst();
		
		//このデータから一覧とる
		HashMap<String,String> hash_user_ids = new HashMap<String,String>();
		for (  i = 0 ; i < c.getCount() ; i++ ) {				
			// If moveToFirst found no rows, getCount is 0 and this loop does not run.
			hash_user_ids.put(c.getString(0),"0");
			c.moveToNext();
		}
		c.close();
		
		
		// 引数friends_user_idsを順に確認する
		for (  i = 0 ; i < friends_user_ids.length ; i++ ) {
			// 一覧よりfriends_user_idsの一致しているかを確認する。なければ新規で登録する
			if(hash_user_ids.get(friends_user_ids[i]) == null) {
				//取得していなかったお友達のuser_idを探す→newUser
				//一致してなかったら呼び出す
				newUser(db,mPref, friends_user_ids[i]);
			}else {
				//取得済みのお友達
				//一致したらフラグを１にする
				hash_user_ids.put(friends_user_ids[i],"1");
			}
		}
		
		
		
		// 一覧は引数friends_user_idsと一致しないuser_idを is_friend=0　に変更する
		String unFriend_ids = "";
		
		ArrayList<String> arraylist = new ArrayList<String>();
		
		//一致しなかった(フラグが"0"の)user_idを条件に追加
		for ( String key : hash_user_ids.keySet() ) {
		    if(hash_user_ids.get(key).equals("0")) {
		    	unFriend_ids = unFriend_ids + "user_id = ? OR ";
				arraylist.add(key);
		    	
		    }
		}
	
		// The same clause with ? placeholders and the same argument array are passed unchanged to
		// updateUnFriendPhones and updateUnFriendEmails. Any failure returns false, and updates
		// already written stay in place.
		if(!unFriend_ids.equals("")) {
			//外すデータがある時のみ。
			//ORって4文字分
			unFriend_ids = unFriend_ids.substring(0, unFriend_ids.length()-4);
			String now = Utils.getCurrentTimestamp();
			String[] array = arraylist.toArray(new String[0]);
			ContentValues cv = new ContentValues();        
			cv.put("is_friend", "0");
			cv.put("updated_at", now);
			// UPDATE
			int ret = db.update(TABLE_NAME, cv, unFriend_ids, array);
			if(ret < 1){
				return false;
			}	
			
			
			PhonesDBOpenHelper phones_helper = new PhonesDBOpenHelper(context);
		    // Each helper's database is opened just for its one call and then closed.
		    SQLiteDatabase phones_db = phones_helper.getReadableDatabase();
			boolean ret_b = phones_helper.updateUnFriendPhones(phones_db, unFriend_ids,array);
			phones_db.close();
			if(ret_b == false) {
				return false;
			} 
			
			EmailsDBOpenHelper emails_helper = new EmailsDBOpenHelper(context);
		    SQLiteDatabase emails_db = emails_helper.getReadableDatabase();
			ret_b = emails_helper.updateUnFriendEmails(emails_db, unFriend_ids,array);
			emails_db.close();
			if(ret_b == false) {
				return false;
			} 
		}
		return true;
		
	}

	// 未取得のお友達を取得→一覧に登録
	public boolean newUser(SQLiteDatabase db,WaZappPreference mPref, String user_id){
		
		// ユーザープロファイル取得
		GetProfileApi webapi = new GetProfileApi();
		// Fetches the profile with the stored user_code and user_token. Any error, a 303 response
		// or any other nonzero response_code returns false and writes nothing.
		GetProfileApi.GetProfileReturn ret = webapi.GetProfileSync(mPref.user_code ,mPref.user_token, user_id);
		
		if ( ret.error != 0) {
			return false;
		}else{
			
			int response_code = 0; 
			
			response_code = ret.response_code;	// 0:正常 303:ユーザーいない。
			
			if(response_code == 303) {
				// 303:ユーザーいない。
				return false;
			}else if(response_code != 0) {
				// 異常
				return false;
			}else {
				// 正常
				String now = Utils.getCurrentTimestamp();
				
				//既に未取得のお友達を一覧に登録済みの場合、UPDATE
				//登録されていたお友達のuser_idを探す→→一覧の内容をupdate
				String id = isknowUser(db,user_id);
				// A new row gets is_new "1" and is_friend "1". An existing row keeps its is_new,
				// is_block and status, and gets is_friend "1" plus new match_at and friended_at
				// times.
				if(id==null){	
					insertFriendData(db, user_id, ret.wazapp_id,ret.wazapp_name,ret.country,ret.area,ret.birthday,ret.language,ret.gender,
							null, null, null, null, null, null,
							"1", null, "1",now, now);
				} else {
					updateFriendData(db, user_id, ret.wazapp_id,ret.wazapp_name,ret.country,ret.area,ret.birthday,ret.language,ret.gender,
							null, null, null, null, null, null,
							null, null, "1",null, now, now);
					
				}
				

				
				return true;
			}
		}
	}
	
	// 取得済みのプロフィールでお友達を一覧に登録
	public boolean newUser2(SQLiteDatabase db,WaZappPreference mPref, String user_id,
	 String wazapp_id,String wazapp_name,String country,String area,String birthday,String language,String gender){



			// Does the same insert-or-update as newUser, but with profile fields the caller
			// already has. It always returns true, whatever the insert or update returns.
			String now = Utils.getCurrentTimestamp();
			
			//既に未取得のお友達を一覧に登録済みの場合、UPDATE
			//登録されていたお友達のuser_idを探す→→一覧の内容をupdate
			String id = isknowUser(db,user_id);
			if(id==null){	
				insertFriendData(db, user_id, wazapp_id,wazapp_name,country,area,birthday,language,gender,
						null, null, null, null, null, null,
						"1", null, "1",now, now);
			} else {
				updateFriendData(db, user_id, wazapp_id,wazapp_name,country,area,birthday,language,gender,
						null, null, null, null, null, null,
						null, null, "1",null, now, now);
				
			}
			

			
			return true;

	}
	
	/*
	 * 全お友達のユーザーIDを返す。
	 */
	public String[] getAllFriendData(SQLiteDatabase db) {

		// Returns the user_id of every status 1 row except the three seeded ids, whatever its
		// is_friend or is_block value. Returns null when none match.
		String[] items = null;
		String sql = "SELECT user_id,wazapp_name FROM "+TABLE_NAME+" WHERE status=1 AND user_id != ? AND user_id != ? AND user_id != ? ;";
		String[] keys = {"90000001","90000002","90000003"};
		SQLiteCursor c = (SQLiteCursor)db.rawQuery(sql, keys);

		boolean isEof =	c.moveToFirst();
		if ( isEof ){
			items = new String[c.getCount()];
			for ( int i = 0 ; i < c.getCount() ; i++ ) {

				items[i] = c.getString(0);
				c.moveToNext();
			}
			
		}else{
			c.close();
			return null;
		}
		

		c.close();
		if(items.length==0)return null;
		return items;
	}

	/**
	 * データを全削除する
	 * 
	 * @param db
	 */
	public void allDelete(SQLiteDatabase db) {
		// VACUUM cannot run inside an open transaction, so this must be called outside one.
		// Reseeding afterwards leaves the table as onCreate first made it.
		db.execSQL("DELETE FROM " + TABLE_NAME);
		db.execSQL("VACUUM");
		
		insertOfficialAccount(db);
	}
	
	//FriendListParamをnewの順に並び替えをする処理。
	  public class FriendNewComparator  implements Comparator<FriendListParam>{
	        @Override
	        public int compare(FriendListParam o1, FriendListParam o2) {
	            // Sorts in descending order, so flag 1 comes before 0. With 0/1 values the
	            // subtraction cannot overflow.
	            return o2.getNew() - o1.getNew();
	        }
	    }
	  
	//FriendListParamを名前順に並び替えをする処理。
	  public class FriendNameComparator  implements Comparator<FriendListParam>{
	        @Override
	        public int compare(FriendListParam o1, FriendListParam o2) {

	            // compareToIgnoreCase orders names without regard to case, so "alice" and "Bob"
	            // sort as alice, Bob.
	            return o1.getName().compareToIgnoreCase(o2.getName());
	        }
	    }
	  
	//BlockListParamを名前順に並び替えをする処理。
	  public class BlockNameComparator  implements Comparator<BlockListParam>{

	        @Override
	        public int compare(BlockListParam o1, BlockListParam o2) {

	            return o1.getName().compareToIgnoreCase(o2.getName());
	        }
	    }

}
