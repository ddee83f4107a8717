/*
 * Keeps one local SQLite table that joins address-book contacts and Twitter accounts into rows per
 * person, and builds an XML list of mutual Twitter ids. Callers pass in the open database, and
 * most methods check that it is open and otherwise do nothing or return a default. Syncing works
 * as mark and sweep: the truncate methods set the exist flags to '0', insert sets ad_exist back to
 * '1' for contacts it is given, and the delete methods then remove or blank rows still at '0'.
 * setMatchAdId and setMatchTwId set the matched flags, and setMatchTwId folds a matched Twitter
 * row into its contact row through marge. Ids starting with tw_ refer to twitter_id stored without
 * that prefix; ids starting with wz_ live in contact_id and are kept out of the address-book
 * sweep.
 */
package jp.zallalix.WaZapp.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContactDBOpenHelper extends SQLiteOpenHelper {

	/**
	 * Log tag used by insert's error path.
	 */
	public static final String TAG = "WAZAPP";
	/**
	 * Read only by the constructor, so a new value takes effect for helpers created afterwards;
	 * raising DB_VERSION makes onUpgrade drop all stored rows.
	 */
	public static  String  DB_NAME    = "contact.db";
	public static  int     DB_VERSION = 8;
	private Context		mContext;
	
	//テーブルを作る
	private static final String CREATE_TABLE 	=  "create table contacts_table ( "
												   + "_id integer primary key autoincrement not null , "
												   + "contact_id text unique, "
												   + "contact_name text, "
												   + "matched_ad text, "
												   + "ad_exist text, "

												   + "twitter_id text unique, "
												   + "twitter_screen_name text, "
												   + "twitter_name text, "
												   + "matched_tw text, "
												   + "twitter_friend text, "
												   + "twitter_follower text, "
												   + "tw_exist text, "
												   + "blacklist text default 0"
												   + ");";
	//インデックスを作る
	private static final String[] CREATE_INDEX = {"create index primary_index " + "ON " + "contacts_table ( "
												+ "matched_ad , matched_tw , blacklist , twitter_screen_name , contact_name "
												+ "); "		};
	
	//テーブルを再作成
	private static final String DROP_TABLE = "drop table if exists contacts_table ;";
	
	
	//XML
	private static final String TAG_WAZAPP_API    = "wazapp_api";
	/**
	 * Element names of the document built by getTwitterXml: wazapp_api holds head with total_num,
	 * then twids with one twid per id.
	 */
	private static final String TAG_HEADER        = "head";
	private static final String TAG_BODY          = "twids";
	private static final String TAG_ITEM          = "twid";
	private static final String TAG_NUMBER        = "total_num";
	
	/**
	 * Public copies of the item and list element names, so code reading the same XML can use
	 * matching tag names.
	 */
	public final String XML_TWITTER_ID_S  = TAG_ITEM;
	public final String XML_TWITTER_ID_P  = TAG_BODY;

	/*
	 * initialize
	 */
	public ContactDBOpenHelper(final Context context) {
		
		// The null factory selects the default cursor; SQLiteOpenHelper runs onCreate or onUpgrade
		// when a database is first obtained from it, not here.
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}
	

	/*
	 * called from superclass
	 * create db
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// The table must exist before the index loop, since each index statement refers to
		// contacts_table.
		db.execSQL(CREATE_TABLE);
		
		// Runs every statement in CREATE_INDEX in order, so adding an index means adding an array
		// entry.
		for(int i = 0; i < CREATE_INDEX.length; i++){
			db.execSQL(CREATE_INDEX[i]);
		}
		
	}
	
	/*
	 * called from superclass
	 * upgrade db
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change discards every row; onCreate then rebuilds the table and index from
        // scratch.
        db.execSQL(DROP_TABLE);
        
        onCreate(db);
		
	}
	
	
	/*
	 * insert contact into SQLite DB
	 */
	public void insert(final SQLiteDatabase db, final String[] ids, final String[] names) {
		
		// A closed database is skipped silently, with no rows written.
		if(db.isOpen()) {
			try{
	
				// All inserts and updates share one transaction, so an IllegalStateException part
				// way through rolls back every row of this call.
				db.beginTransaction();
				// New rows start with matched_ad '0' and ad_exist '1'; the '1' marks the contact
				// as still present for the sweep in deleteAddrBook.
				String query = "INSERT INTO " 		+ ContactData.TABLE_NAME 
							+ " ( " 				+ ContactData.COLUMN_AD_ID 
							+ " , "  			+ ContactData.COLUMN_AD_NAME 
							+ " , " 				+ ContactData.COLUMN_MATCHED_AD 
							+ " , " 			+ ContactData.COLUMN_AD_EXIST 
							+ " ) " 			+ "VALUES " 
							+ "( ?" 			+ ", ?" 
							+ ", '0'" 			+ ", '1'" 
							+ ");";
				
				// Existing rows get the same flag reset, so setMatchAdId must run again afterwards
				// to restore matched_ad.
				String query_u = "UPDATE " 		+ ContactData.TABLE_NAME  										
							+ " SET " 			+ ContactData.COLUMN_AD_NAME + " = ?" 
							+ ", " 				+ ContactData.COLUMN_MATCHED_AD + " = '0'" 
							+ ", " 				+ ContactData.COLUMN_AD_EXIST + " = '1'"
							+ " WHERE "			+ ContactData.COLUMN_AD_ID + " = ?"
							+ ";";
				
				String query_e = "SELECT " 	  + ContactData.COLUMN_AD_ID 
							   + " FROM " 	  + ContactData.TABLE_NAME 
							   + " WHERE "    + ContactData.COLUMN_AD_ID + " = ?"
	             			   + "; ";	
				
				
				
				// Both statements are compiled once and rebound on each pass of the loop.
				SQLiteStatement st = db.compileStatement(query);
				SQLiteStatement st_u = db.compileStatement(query_u);
		
				int length = ids.length;
	
				// names must be at least as long as the used part of ids, since names[i] is read
				// for each i.
				for(int i=0 ; i < length ; i++){
					
					// The first null id ends the loop, so ids may be padded with nulls after its
					// last real entry.
					if( ids[i] == null ){
						break;
					}else{
						// contact_id is unique, so a row count above zero means this contact
						// already has its single row and is updated rather than inserted.
						Cursor cur_e = db.rawQuery( query_e, new String[]{ ids[i] } );
						if(cur_e.getCount() > 0){
							
							if(names[i] != null) {
								st_u.bindString(1, names[i]);
							} else {
								st_u.bindNull(1);
							}
							st_u.bindString(2, ids[i]);
							st_u.execute();
							
						}else{
							st.bindString(1, ids[i]);
							
							if(names[i] != null) {
								st.bindString(2, names[i]);
							} else {
								st.bindNull(2);
							}
							st.executeInsert();
						}
						cur_e.close();
					}
				}
				st.close();
				st_u.close();
				
				// Reached only when every row succeeded; without it endTransaction rolls the batch
				// back.
				db.setTransactionSuccessful();
				
			} catch(IllegalStateException e) {
				Log.e(TAG, e.getMessage());
			} finally{
				// endTransaction is skipped if the database was closed meanwhile.
				if(db.isOpen()){
					db.endTransaction();
				}
			}
		
		}
		return;
	}

	/*
	 * marge the twitter screen name into addrss book contact
	 */
	public void marge(final SQLiteDatabase db, String addrid, String twitterid) {
		// Declared outside the try so the finally block can close it.
		Cursor cur_tw = null;
		
		if(db.isOpen()) {
			
			db.beginTransaction();
			
			try{

				
				// Loads the Twitter-side row for twitterid, whose fields are copied onto the
				// contact row below.
				String query_tw = "SELECT " 	    + ContactData.COLUMN_TW_ID 
									+ " , " 			+ ContactData.COLUMN_TW_NAME 
									+ " , " 			+ ContactData.COLUMN_TW_SCREEN_NAME
									+ " , " 			+ ContactData.COLUMN_TW_FRIEND
									+ " , " 			+ ContactData.COLUMN_TW_FOLLOWER
									+ " , " 			+ ContactData.COLUMN_MATCHED_TW
									+ " , " 			+ ContactData.COLUMN_BLACK_LIST
									+ " FROM " 		+ ContactData.TABLE_NAME 
									+ " WHERE " 	+ ContactData.COLUMN_TW_ID + " = ?"
									+ ";"				;
				
				cur_tw = db.rawQuery( query_tw, new String[]{ twitterid } );
				
				if( cur_tw != null && cur_tw.moveToFirst() ){
					// Deletes the Twitter row only when it has no contact name, meaning it stands
					// alone rather than being a contact row already holding this id.
					String query_d =  "DELETE FROM " 		+ ContactData.TABLE_NAME 
									+ " WHERE " 	+ ContactData.COLUMN_TW_ID + " = ? AND (" + ContactData.COLUMN_AD_NAME + " IS NULL" + " OR " +ContactData.COLUMN_AD_NAME + " = '')" 
									+ "; ";					

					SQLiteStatement st_d = db.compileStatement(query_d);
					
					st_d.bindString(1, twitterid);
					// twitter_id is unique, so the standalone row must be gone before the update
					// below can put the same id on the contact row.
					st_d.execute();
					st_d.close();
					
					String query_u = "UPDATE " 			+ ContactData.TABLE_NAME 
					+ " SET " 			+ ContactData.COLUMN_TW_ID + " = ?"
					+ ", " 				+ ContactData.COLUMN_TW_NAME + " = ?"
					+ ", " 				+ ContactData.COLUMN_TW_SCREEN_NAME + " = ?"
					+ ", " 				+ ContactData.COLUMN_TW_FRIEND + " = ?"
					+ ", " 				+ ContactData.COLUMN_TW_FOLLOWER + " = ?"
					+ ", " 				+ ContactData.COLUMN_MATCHED_TW + " = ?"

					+ " WHERE "  	+ ContactData.COLUMN_AD_ID + " = ?"
					+ "; ";					
		
					SQLiteStatement st_u = db.compileStatement(query_u);
					
					// bindString rejects null, so each copied Twitter column must be non-null in
					// the source row.
					st_u.bindString(1, cur_tw.getString( cur_tw.getColumnIndex(ContactData.COLUMN_TW_ID) ));
					st_u.bindString(2, cur_tw.getString( cur_tw.getColumnIndex(ContactData.COLUMN_TW_NAME) ));
					st_u.bindString(3, cur_tw.getString( cur_tw.getColumnIndex(ContactData.COLUMN_TW_SCREEN_NAME) ));
					st_u.bindString(4, cur_tw.getString( cur_tw.getColumnIndex(ContactData.COLUMN_TW_FRIEND) ));
					st_u.bindString(5, cur_tw.getString( cur_tw.getColumnIndex(ContactData.COLUMN_TW_FOLLOWER) ));
					// matched_tw is copied as it stood; setMatchTwId sets it to '1' after this
					// call returns.
					st_u.bindString(6, cur_tw.getString( cur_tw.getColumnIndex(ContactData.COLUMN_MATCHED_TW) ));
		
					st_u.bindString(7, addrid);
					st_u.execute();
					st_u.close();
					
					// A block on the Twitter row carries over to the merged contact row, but a '0'
					// never clears an existing block on it.
					if("1".equals(cur_tw.getString( cur_tw.getColumnIndex(ContactData.COLUMN_BLACK_LIST) ))) {
						ContentValues args = new ContentValues();
						args.put(ContactData.COLUMN_BLACK_LIST, "1");
						db.update(ContactData.TABLE_NAME, args, ContactData.COLUMN_AD_ID + " = ? ", new String[]{addrid});
					}
					
					// Commits the delete, copy and blacklist step together; any exception leaves
					// them rolled back by endTransaction.
					db.setTransactionSuccessful();
					
				}else{
					
					// With no Twitter row found, the transaction is committed only if a row
					// already pairs addrid with twitterid; nothing is written either way.
					String query = "SELECT "
						+ ContactData.COLUMN_ID
						+ " FROM " 		+ ContactData.TABLE_NAME
						+ " WHERE " 	+ ContactData.COLUMN_AD_ID + " = ? AND " + ContactData.COLUMN_TW_ID + " = ?"
						+ ";"
						;
					
					Cursor cur = db.rawQuery( query, new String[]{ addrid, twitterid } );
					if( cur.moveToFirst() ) {
						db.setTransactionSuccessful();
					}
					cur.close();
				}
				cur_tw.close();
				
			} finally{
				// Closes the cursor if the try block left it open, including when an exception was
				// thrown.
				if(cur_tw != null && !cur_tw.isClosed()) {
					cur_tw.close();
				}
				db.endTransaction();
			}
			
			
			
		}
	}
	
	/*
	 * select the twitter screen name of the given id
	 * the id carries a 3-character prefix
	 */
	public String getTwitterScreenNameById(final SQLiteDatabase db, final String id) {
		
		// Stays empty when the database is closed or no row matches.
		String screen_name = "";
		if(db.isOpen()) {
			
			//trim the 3-character prefix
			String str = id.substring(3);
			
		    // The id must be at least three characters, or substring throws; for example tw_12345
		    // looks up twitter_id 12345.
		    Cursor cur = db.query(ContactData.TABLE_NAME, new String[]{ContactData.COLUMN_TW_SCREEN_NAME},
		                                                  ContactData.COLUMN_TW_ID + " = ? ", new String[]{str},
		                                                  null, null, null);
	
			if(cur != null && cur.moveToFirst()){
				// getString yields null when the row exists but its screen name is NULL.
				screen_name = cur.getString(cur.getColumnIndex(ContactData.COLUMN_TW_SCREEN_NAME));
				cur.close();
			} else {
				if(cur != null) {
					cur.close();
				}
			}
		}

		return screen_name;
	}
	
	/*
	 * set match address book contacts
	 */
	public void setMatchAdId(final SQLiteDatabase db, final String[] addrid) {
		
		if(db.isOpen()) {
			
			// Visits every row that has a contact_id, setting matched_ad to '1' or '0' on each.
			Cursor cur = db.query(ContactData.TABLE_NAME, new String[]{ContactData.COLUMN_AD_ID}, 
		                                                  ContactData.COLUMN_AD_ID + " IS NOT NULL", null, null, null, null);
			
			if(cur != null && cur.moveToFirst()){
				
				int colIndex = cur.getColumnIndex(ContactData.COLUMN_AD_ID);
					
				do{
					// For example, with addrid sorted as {"12","3","45"}, a row with id 3 is found
					// at index 1 and gets '1', while id 7 gets a negative index and '0'.
					String adid = cur.getString(colIndex);
					ContentValues args = new ContentValues();
					
					//binarySearch() needs addrid to be sorted
					if(Arrays.binarySearch(addrid, adid) >= 0) {
						args.put(ContactData.COLUMN_MATCHED_AD, "1");
					} else {
						args.put(ContactData.COLUMN_MATCHED_AD, "0");
					}
					
					if(adid != null) {
						db.update(ContactData.TABLE_NAME, args, ContactData.COLUMN_AD_ID + " = ? ", new String[]{adid});
					}
					
				}while(cur.moveToNext());
				
				cur.close();
			}
			if(cur != null) {
				cur.close();
			}
			
		}
	}
	
	/*
	 * set match twitter contacts
	 * if address book and twitter matched, marge twitter into address book
	 */
	public void setMatchTwId(final SQLiteDatabase db, final HashMap<String, String> tweet_tw_id_adr_id_map) {
		
		if(db.isOpen()) {
			
			// Visits every row holding a Twitter id and sets matched_tw from whether the map has
			// that id.
			Cursor cur = db.query(ContactData.TABLE_NAME, new String[]{ContactData.COLUMN_TW_ID}, 
                                                                      ContactData.COLUMN_TW_ID + " IS NOT NULL ", null, null, null,null);
			if(cur != null && cur.moveToFirst()){
				
				int colIndex = cur.getColumnIndex(ContactData.COLUMN_TW_ID);
					
				do{
					String twid = cur.getString(colIndex);
					ContentValues args = new ContentValues();

					// A key mapped to null or an empty contact id still marks the row matched,
					// without merging.
					if(tweet_tw_id_adr_id_map.containsKey(twid)) {
						args.put(ContactData.COLUMN_MATCHED_TW, "1");
						
						String adid = tweet_tw_id_adr_id_map.get(twid);
						
						if(adid != null && !adid.equals("")) {
							//marge twitter screen name into address book
							marge(db, adid, twid);
						}
						
					} else {
						args.put(ContactData.COLUMN_MATCHED_TW, "0");
					}
					
					// Matches by twitter_id rather than row id, since after a merge the id lives
					// on a different row.
					db.update(ContactData.TABLE_NAME, args, ContactData.COLUMN_TW_ID + " = ? ", new String[]{twid});
					
				}while(cur.moveToNext());
				
				cur.close();
			}
			if(cur != null) {
				cur.close();
			}
			
		}
	}
	
	
	/*
	 * is the contact a matched user
	 * address book or twitter
	 */
	public boolean isUser(final SQLiteDatabase db, final String s_id) {
		
		// Stays false for a null id, a closed database, or an id with no row.
		boolean return_v = false;
		
		if(db.isOpen() && s_id != null) {
			
			// wz_ ids count as users without any query.
			if(s_id.startsWith("wz_")){
				return_v = true;
			} else {
				
				String id = s_id;
				
				String query = "";
				if(id.startsWith("tw_")){
					// replace removes each occurrence of tw_, giving the key stored in twitter_id.
					id = id.replace("tw_", "");
					query = "SELECT " + ContactData.COLUMN_MATCHED_AD + " , " + ContactData.COLUMN_MATCHED_TW + " FROM " + ContactData.TABLE_NAME + " WHERE " + ContactData.COLUMN_TW_ID  + " = ?;";
				}else{
					query = "SELECT " + ContactData.COLUMN_MATCHED_AD + " , " + ContactData.COLUMN_MATCHED_TW + " FROM " + ContactData.TABLE_NAME + " WHERE " + ContactData.COLUMN_AD_ID  + " = ?;";
				}
				
				
		
				Cursor cur = db.rawQuery(query, new String[]{id});
		
				if(cur != null && cur.moveToFirst()){
					
					String adm = cur.getString(cur.getColumnIndex(ContactData.COLUMN_MATCHED_AD));
					String twm = cur.getString(cur.getColumnIndex(ContactData.COLUMN_MATCHED_TW));
		
					cur.close();
		
					
					// Either flag set to anything other than '0' makes the contact a user; NULL
					// counts as not matched.
					if(   ( adm != null && !"0".equals(adm) ) ||
						  ( twm != null && !"0".equals(twm) )
						){
						
						return_v = true;
					}
				}else{
					if(cur != null) {
						cur.close();
					}
				}
				
			}
		}
		
		return return_v;
	}
	
	/*
	 * select twitter ids that are both friend and follower
	 */
	public Cursor selectTwitterId(final SQLiteDatabase db) {
		
		// Null is returned when the database is closed; otherwise the caller owns the cursor and
		// must close it.
		Cursor cur = null;
		if(db.isOpen()) {
			// Matches only rows where both columns hold the text '1', that is, mutual friend and
			// follower.
			cur = db.query(ContactData.TABLE_NAME, new String[]{ContactData.COLUMN_TW_ID},												  
					ContactData.COLUMN_TW_FRIEND + " = ? AND " + ContactData.COLUMN_TW_FOLLOWER + " = ? ", new String[]{"1","1"},null,null,null);
			
		}
		return cur;
		
	}
	
	/*
	 * truncate twitter data
	 */
	public void truncateTwitter(final SQLiteDatabase db) {
		
		// Marks every row's Twitter data as absent; deleteTwitter later removes or blanks rows
		// still at '0'.
		if(db.isOpen()) {
			ContentValues args = new ContentValues();
			args.put(ContactData.COLUMN_TW_EXIST, "0");
			db.update(ContactData.TABLE_NAME, args, null, null);
		}
	}
	
	/*
	 * truncate address book data
	 */
	public void truncateAddrBook(final SQLiteDatabase db) {
		
		// Marks address-book rows as absent, skipping wz_ ids so deleteAddrBook keeps them; insert
		// sets current contacts back to '1'.
		if(db.isOpen()) {
			ContentValues args = new ContentValues();
			args.put(ContactData.COLUMN_AD_EXIST, "0");
			db.update(ContactData.TABLE_NAME, args, ContactData.COLUMN_AD_ID + " NOT LIKE ? || '%' ", new String[]{"wz_"});
		}
	}
	
	/*
	 * delete twitter recoed
	 */
	public void deleteTwitter(final SQLiteDatabase db) {
		
		// The delete and the blanking update run in one transaction, so both or neither take
		// effect.
		if(db.isOpen()) {

			try{
				db.beginTransaction();
				
				//delete no contact name data
				db.delete(ContactData.TABLE_NAME, ContactData.COLUMN_AD_NAME + " IS NULL AND "
		                                        + ContactData.COLUMN_TW_EXIST + " = '0' ", null);
				
				//null update 
				String query_u = "UPDATE " 		+ ContactData.TABLE_NAME 
								+ " SET " 			+ ContactData.COLUMN_TW_ID + " = ? "
								+ ", " 				+ ContactData.COLUMN_TW_NAME + " = ? "
								+ ", " 				+ ContactData.COLUMN_TW_SCREEN_NAME + " = ? "
								+ ", "				+ ContactData.COLUMN_TW_FRIEND + " = ? "                             
								+ ", "				+ ContactData.COLUMN_TW_FOLLOWER + " = ? "      
								+ ", "				+ ContactData.COLUMN_MATCHED_TW + " = ? "       
								+ ", "				+ ContactData.COLUMN_TW_EXIST + " = ?"   
								+ "WHERE "			+ ContactData.COLUMN_TW_EXIST + " = '0'; ";     
				
				
				// Blanks the Twitter columns, tw_exist included, on rows that keep an address-book
				// name; SQLite allows many NULLs in the unique twitter_id column.
				SQLiteStatement st = db.compileStatement(query_u);
				
				st.bindNull(1);
				st.bindNull(2);
				st.bindNull(3);
				st.bindNull(4);
				st.bindNull(5);
				st.bindNull(6);
				st.bindNull(7);
				st.execute();
				st.close();

				// Without this mark endTransaction rolls back both steps.
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
			}
			
			
		}
	}
	
	/*
	 * delete address book record
	 */
	public void deleteAddrBook(final SQLiteDatabase db) {
		
		// Mirrors deleteTwitter for the address-book columns, again leaving wz_ ids alone.
		if(db.isOpen()) {

			
			try{
				db.beginTransaction();
				
				//delete no twitter name data
				db.delete(ContactData.TABLE_NAME, ContactData.COLUMN_TW_NAME + " IS NULL AND "
		                                        + ContactData.COLUMN_AD_EXIST + " = '0' " 
		                                        + "AND " + ContactData.COLUMN_AD_ID + " NOT LIKE 'wz_' || '%'", null);
				
				//null update 
				String query_u = "UPDATE " 		+ ContactData.TABLE_NAME 
					+ " SET " 			+ ContactData.COLUMN_AD_ID + " = ? "
					+ ", " 				+ ContactData.COLUMN_AD_NAME + " = ? "
					+ ", " 				+ ContactData.COLUMN_MATCHED_AD + " = ? "
					+ ", "				+ ContactData.COLUMN_AD_EXIST + " = ?"                              
					+ "WHERE "			+ ContactData.COLUMN_AD_EXIST + " = '0' " 
					+ "AND " + ContactData.COLUMN_AD_ID + " NOT LIKE 'wz_' || '%'; ";     
				
				// contact_id is unique, yet nulling it on many rows does not conflict, since
				// SQLite unique columns accept repeated NULLs.
				SQLiteStatement st = db.compileStatement(query_u);
				
				st.bindNull(1);
				st.bindNull(2);
				st.bindNull(3);
				st.bindNull(4);
				st.execute();
				st.close();

				// Commits the delete and the blanking together.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
		}
	}
	
	/*
	 * get twitter friend + follower list xml
	 */
	public String getTwitterXml(final SQLiteDatabase db) throws ParserConfigurationException {
		
		// Stays null when the database is closed or there are no mutual ids.
		String return_v = null;
		
		if(db.isOpen()) {
			

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder doc_builder = factory.newDocumentBuilder();
			
			Document doc = doc_builder.newDocument();
			Element wazapp_api = doc.createElement(TAG_WAZAPP_API);
			
			// The count below is read before iteration, so total_num equals the number of twid
			// elements.
			Cursor cur = selectTwitterId(db);
			
			//head
			Element head = doc.createElement(TAG_HEADER);
			Element total_num = doc.createElement(TAG_NUMBER);
			total_num.appendChild(doc.createTextNode(String.valueOf(cur.getCount())));
			
			head.appendChild(total_num);
			wazapp_api.appendChild(head);
			
			//body
			Element body = doc.createElement(TAG_BODY);
			
			
			// With no rows the cursor is closed and no XML is built, so null is returned.
			if(cur.getCount() == 0){
				cur.close();
			} else {
				
				if(cur != null && cur.moveToFirst()){
					do {
						Element person = doc.createElement(TAG_ITEM);
						person.appendChild(doc.createTextNode(  cur.getString(cur.getColumnIndex(ContactData.COLUMN_TW_ID)) ));
						body.appendChild(person);
					} while(cur.moveToNext());
					
					// The root is attached to the document only after the body is filled.
					wazapp_api.appendChild(body);
		            
			        doc.appendChild(wazapp_api);
				}
				if(cur != null) {
					cur.close();
				}
		        
		        StringWriter writer = new StringWriter();
		        StreamResult result = new StreamResult(writer);
		        
		        // On a transform failure the error is logged and whatever the writer holds,
		        // possibly empty, is returned.
		        try {
		            TransformerFactory tf = TransformerFactory.newInstance();
		            Transformer transformer = tf.newTransformer();
		            DOMSource source = new DOMSource(doc);
		            transformer.transform(source, result);
		        } catch (TransformerException e) {
		        	Log.e("WAZAPP", "TransformerException:" + e.getMessage());
		        }
		        
		        return_v = writer.toString();
			}
			
	        
			
		}
		
		return return_v;
	}
	
	/*
	 * set black list
	 * if the person is blocked, set '1' 
	 * else set '0' 
	 */
	public void setBlackList(final SQLiteDatabase db, final String id, final boolean b) {
		
		// Only '1' blocks; any false value stores '0'.
		ContentValues args = new ContentValues();
		
		if(b) {
			args.put(ContactData.COLUMN_BLACK_LIST, "1");
		} else {
			args.put(ContactData.COLUMN_BLACK_LIST, "0");
		}
		
		// tw_12345 updates twitter_id 12345; any other id, wz_ ids included, is matched against
		// contact_id as given.
		if(id.startsWith("tw_")){
			db.update(ContactData.TABLE_NAME, args, ContactData.COLUMN_TW_ID + " = ? ", new String[]{id.substring(3)});
		} else {
			db.update(ContactData.TABLE_NAME, args, ContactData.COLUMN_AD_ID + " = ? ", new String[]{id});
		}
	}
	
	/*
	 * is in black list 
	 */
	public boolean isInBlackList(final SQLiteDatabase db, String id) {
		
		// No row, a NULL value, or anything but '1' leaves the result false.
		boolean in_black_list = false;
		
		if(db.isOpen()) {
			
			String[] selectionArgs;
			String whereClause;
			String[] column;
			
			// The prefix is dropped before querying, since twitter_id is stored without it.
			if(id.startsWith("tw_")){
				id = id.substring(3);
				
				column = new String[]{ContactData.COLUMN_TW_ID, ContactData.COLUMN_BLACK_LIST};
				whereClause = ContactData.COLUMN_TW_ID + " = ? ";
			} else {
				column = new String[]{ContactData.COLUMN_AD_ID, ContactData.COLUMN_BLACK_LIST};
				whereClause = ContactData.COLUMN_AD_ID + " = ? ";
			}
			
			selectionArgs = new String[]{id};
			
		    Cursor cur = db.query(ContactData.TABLE_NAME, column,
		                                                  whereClause, selectionArgs,
		                                                  null, null, null);
			
			if(cur != null && cur.moveToFirst()){
				String result = cur.getString(cur.getColumnIndex(ContactData.COLUMN_BLACK_LIST));
				cur.close();
				
				if(result != null && result.equals("1")) {
					in_black_list = true;
				}
			} else {
				if(cur != null) {
					cur.close();
				}
			}
		}
		
		return in_black_list;
		
	}
	
	/*
	 * get black list person
	 */
	public String[] getBlackListPid(final SQLiteDatabase db) {
		
		// Never null: a closed database or no blocked rows yields an empty array.
		String[] black_list;
		if(db.isOpen()) {
			
			Cursor cur = db.query(ContactData.TABLE_NAME, new String[]{ContactData.COLUMN_AD_ID, ContactData.COLUMN_TW_ID},												  
					ContactData.COLUMN_BLACK_LIST + " = ? ", new String[]{"1"}, null, null, null);
			
			int adid_index = cur.getColumnIndex(ContactData.COLUMN_AD_ID);
			int twid_index = cur.getColumnIndex(ContactData.COLUMN_TW_ID);
			
			if(cur != null && cur.moveToFirst()){
				black_list = new String[cur.getCount()];
				
				for(int i = 0; i < cur.getCount(); i++) {
					// Prefers contact_id and falls back to twitter_id, which comes back without a
					// tw_ prefix.
					black_list[i] =  cur.getString(adid_index);
					
					if(black_list[i] == null) {
						
						black_list[i] = cur.getString(twid_index);
					}
					// Advances once per slot, so the array follows cursor order.
					cur.moveToNext();
				}
				cur.close();
			} else {
				black_list = new String[0];
				
				if(cur != null) {
					cur.close();
				}
				
			}
			
			
		} else {
			black_list = new String[0];
		}
		
		
		
		return black_list;
	}

	/*
	 * has ID
	 */
	public boolean hasId(final SQLiteDatabase db, final String id) {
		
		// True when at least one row holds the id; duplicates cannot occur since both id columns
		// are unique.
		boolean return_v = false;
		
		if(db.isOpen()) {

			String query = "";
			String key = id;
			// tw_ ids are looked up in twitter_id, all others in contact_id.
			if(id.startsWith("tw_")){
				//twitter ids are stored without the prefix
				key = id.substring(3);
				query = "SELECT " + ContactData.COLUMN_TW_ID + " FROM " + ContactData.TABLE_NAME + " WHERE " + ContactData.COLUMN_TW_ID  + " = ?;";
			}else{
				query = "SELECT " + ContactData.COLUMN_AD_ID + " FROM " + ContactData.TABLE_NAME + " WHERE " + ContactData.COLUMN_AD_ID  + " = ?;";
			}
			
			
	
			Cursor cur = db.rawQuery(query, new String[]{key});
	
			if(cur != null && cur.getCount() > 0){
				return_v = true;
			}else{
				return_v = false;
			}
			
			if(cur != null) {
				cur.close();
			}
		}
		
		return return_v;
		
	}

	/*
	 * get unknown person id
	 */
	public String[] getUnknownPid(final SQLiteDatabase db) {
		
		
		String[] unknown_pids;
		
		if(db.isOpen()) {
			// In LIKE the underscore also matches any single character, so wz_% covers ids that
			// start with wz followed by at least one character.
			String query = "SELECT " + ContactData.COLUMN_AD_ID
						 + " FROM " + ContactData.TABLE_NAME
						 + " WHERE " + ContactData.COLUMN_AD_ID + " LIKE ? || '%' ;";
			
			Cursor cur = db.rawQuery(query, new String[]{"wz_"});
			
			if(cur != null && cur.moveToFirst()){
				
				// Sized from the row count, with one slot filled per cursor step below.
				unknown_pids = new String[cur.getCount()];
				
				int index = cur.getColumnIndex(ContactData.COLUMN_AD_ID);
				
				for(int i = 0; i < cur.getCount(); i++) {
					unknown_pids[i] = cur.getString(index);
					cur.moveToNext();
				}
				
				cur.close();
			} else {
				// Empty result, never null, when nothing matches.
				unknown_pids = new String[0];
				
				if(cur != null) {
					cur.close();
				}
			}
			
		} else {
			unknown_pids = new String[0];
		}
		
		return unknown_pids;
	}

	/*
	 * get address book contact name
	 */
	public String getContactNameByContactId(final SQLiteDatabase db, final String contactid) {
		
		// Returns an empty string when no row matches, but null when the row exists with a NULL
		// name.
		String name = "";
		
		if(db.isOpen()) {

		    Cursor cur = db.query(ContactData.TABLE_NAME, new String[]{ContactData.COLUMN_AD_NAME},
		                                                  ContactData.COLUMN_AD_ID + " = ? ", new String[]{contactid},
		                                                  null, null, null);
			
			if(cur != null && cur.moveToFirst()){
				name = cur.getString(cur.getColumnIndex(ContactData.COLUMN_AD_NAME));
				cur.close();
			} else {
				if(cur != null) {
					cur.close();
				}
			}
		}

		return name;
		
	}
	
	/**
	 * Writes two fixed rows with explicit _id values; contact_id is unique, so running it again on
	 * the same table makes execSQL throw a constraint error.
	 */
	private void insertContantTable(SQLiteDatabase db) {
		String query = "";
		
		
		// Both rows are flagged present and matched in the address book, with blacklist '0' and no
		// Twitter data.
		query = "INSERT INTO " + "contacts_table " +
				"(_id,contact_id,contact_name,matched_ad,ad_exist,twitter_id,twitter_screen_name,twitter_name,matched_tw,twitter_friend,twitter_follower,tw_exist,blacklist)" +
				"VALUES" +
				"(133,'221','テスト221','1','1',null,null,null,null,null,null,null,'0');";
		db.execSQL(query);
		
		query = "INSERT INTO " + "contacts_table " +
		"(_id,contact_id,contact_name,matched_ad,ad_exist,twitter_id,twitter_screen_name,twitter_name,matched_tw,twitter_friend,twitter_follower,tw_exist,blacklist)" +
		"VALUES" +
		"(151,'3','テスト3','1','1',null,null,null,null,null,null,null,'0');";
		db.execSQL(query);
	}
}
