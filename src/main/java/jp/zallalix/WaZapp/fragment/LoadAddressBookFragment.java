/*
 * Copies the phone numbers and email addresses of device contacts into local phone and email
 * tables. The full load inserts every entry inside one transaction per database and reports its
 * duration as an analytics timing. The update, allowed only after onStart has loaded preferences,
 * looks up each number or address. New ones are inserted and sent to a phone or email matching web
 * API, and known ones whose contact name changed are renamed, including in the friends table when
 * linked to a user. API replies come back through the two listener methods and are handed to
 * MatchingFragment.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.support.v4.app.Fragment;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import jp.zallalix.WaZapp.DB.EmailsDBOpenHelper;
import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper;
import jp.zallalix.WaZapp.DB.PhonesDBOpenHelper;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.webapi.MatchingEmailApi;
import jp.zallalix.WaZapp.webapi.MatchingPhoneApi;

/**
 * Implements both matching listeners so each web API request started below reports its reply to
 * this fragment.
 */
public class LoadAddressBookFragment extends Fragment implements MatchingPhoneApi.MatchingPhoneListener, MatchingEmailApi.MatchingEmailListener  {
	/**
	 * Contract the target fragment must meet; both load methods cast the target to it before doing
	 * any work.
	 */
	public interface LoadAddressBookListener {
		public void onFnishLoadAddressBook();
	}
	
	private LoadAddressBookListener mListener;
	private WaZappPreference mPref;
	/**
	 * Set in onStart once preferences are loaded; the update refuses to run before then because
	 * its API calls need the stored user code and token.
	 */
	private boolean mInit = false;

	/**
	 * No target is set here, so the listener casts in the load methods yield null instead of
	 * throwing.
	 */
	public LoadAddressBookFragment(){
		
	}
	/**
	* リスナーとなるFragmentをターゲットに設定する
	*/
	public LoadAddressBookFragment(LoadAddressBookListener targetFragment){
	    // A null listener is allowed, but a listener that is not a Fragment is rejected.
	    if (targetFragment != null && !(targetFragment instanceof Fragment)) {
	        throw new RuntimeException("targetFragment is not Fragment");
	    }
	    // The listener is kept as the target fragment rather than in a field, and each load reads
	    // it back with getTargetFragment.
	    setTargetFragment((Fragment) targetFragment, 0);
	}
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
    }
	
	@Override
	public void onStart() {
		super.onStart();
		
		mPref = new WaZappPreference(getActivity());
		// Loads the user data, including user code and token, that the matching requests send.
		mPref.allLoadMydata();
		
		mInit = true;
    }
	
	/**
	 * Inserts every phone number and email with no duplicate check and no web API matching, and
	 * works without onStart having run.
	 */
	public void LoadAddressBookFull(){
		try {
			mListener = (LoadAddressBookListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(getTargetFragment().toString() + " must implement ReceiveMsgListener");
		}
		PhonesDBOpenHelper mDBHelper = new PhonesDBOpenHelper(getActivity());
        SQLiteDatabase phones_db = mDBHelper.getReadableDatabase();
        
        EmailsDBOpenHelper mDBeHelper = new EmailsDBOpenHelper(getActivity());
        SQLiteDatabase emails_db = mDBeHelper.getReadableDatabase();
		
		long start = System.currentTimeMillis();
        
        ContentResolver cr = getActivity().getContentResolver();
        Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID }, null, null, null );
        
        int id_idx = 0;
        int name_idx = 0;
        int photo_id_idx = 0;
        String id = "";
        String contactsName = "";
        String photo_id = "";
        c.moveToFirst();
        if(c.moveToFirst()){
        	// Both transactions open before the loop and are committed together after it, so all
        	// inserts of this pass are batched.
        	phones_db.beginTransaction();
            emails_db.beginTransaction();
	        // The loop runs getCount times and advances with moveToNext at the end of each pass.
	        for(int i = 0; i < c.getCount(); i++){
	        	id_idx = c.getColumnIndex(ContactsContract.Contacts._ID);
	        	name_idx = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	        	photo_id_idx = c.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);
	        	
	        	// ContactsContracts.ContactsのPrimaryKey
	        	id = c.getString(id_idx);
	
	        	// 連絡帳に登録されている表示名   	
	        	contactsName = c.getString(name_idx);
	
	        	// アイコンのignore判定用
	        	int icon_flg = c.getInt(photo_id_idx);
	        	// A photo ID of 0 becomes the empty string; any other value becomes its decimal
	        	// text.
	        	if (icon_flg == 0) {
	        	        photo_id = "";
	        	} else {
	        	        photo_id = "" + c.getInt(photo_id_idx);
	        	}
	
	        	// 電話番号情報取得
	        	Cursor pc = cr.query(             	       
	        	      // 連絡先のデータを取得するAPI
	        	      ContactsContract.Data.CONTENT_URI,
	        	      // 取得するカラムの一覧
	        	      new String[] {ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.NUMBER},
	        	      // ContactsContract.Dataテーブルのカラムにあるデータのフィルタリング
	        	      "contact_id = ? AND ( mimetype = ? OR mimetype = ? ) ",
	        	      new String[] { id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,  ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
        	          // ContactsContract.Dataテーブルの順番
	        	      null
	        	);
	        	
	    		if(pc != null){
	    			// Rewinds before the moveToNext loop so the first data row is not skipped.
	    			pc.moveToPosition(-1);
		        	// 電話番号とメールアドレスの取得
		        	while( pc.moveToNext() ) {       
			        	String mime = pc.getString(pc.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE));
			        	
			        	if (mime.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
		                	// 電話番号
		                	String phone = pc.getString( pc.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		                	// Numbers are normalised before storing; the update normalises the
		                	// same way, so its lookups compare like with like.
		                	phone = Utils.cleanNumber(phone);
		
		                	mDBHelper.insertPhones(phones_db, id, contactsName, null, phone);
			        	} else if (mime.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
		                	// メール
		                	String email = pc.getString(pc.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		                	
		                    mDBeHelper.insertEmails(emails_db, id, contactsName, null, email, null);
			        	}
		            }
		        	pc.close();
	        	}
		        c.moveToNext();
	        }
	        c.close();
	        // Marking success before endTransaction commits the batch; ending without it would
	        // roll the inserts back.
	        phones_db.setTransactionSuccessful();
            phones_db.endTransaction();
            emails_db.setTransactionSuccessful();
            emails_db.endTransaction();
	        phones_db.close();
	        emails_db.close();
	        
	        
	        long stop = System.currentTimeMillis();
	        // タイミングの送信
	        String category = "Performance";
	        String name = "LoadAddressBookFull";
	        Tracker tracker = EasyTracker.getInstance(getActivity());
	        // Sends the elapsed milliseconds under category "Performance" and name
	        // "LoadAddressBookFull".
	        tracker.send(
	                MapBuilder.createTiming(category,
	                stop - start, // the duration
	                name,
	                null).build()
	                );
        }else{
        	// With no contacts, the cursor and both databases are closed and no timing is sent.
        	c.close();
        	phones_db.close();
	        emails_db.close();
        }
	}
	
	/**
	 * Returns false only when onStart has not run yet; otherwise true, even with no contacts.
	 * Writes here run one by one, with no transaction.
	 */
	public boolean UpdateAddressBookFull() {
		if(mInit){
			try {
				mListener = (LoadAddressBookListener) getTargetFragment();
			} catch (ClassCastException e) {
				throw new ClassCastException(getTargetFragment().toString() + " must implement ReceiveMsgListener");
			}
			
			PhonesDBOpenHelper mDBHelper = new PhonesDBOpenHelper(getActivity());
	        SQLiteDatabase phones_db = mDBHelper.getReadableDatabase();
	        
	        EmailsDBOpenHelper mDBeHelper = new EmailsDBOpenHelper(getActivity());
	        SQLiteDatabase emails_db = mDBeHelper.getReadableDatabase();
	        FriendsDBOpenHelper mDBfHelper = new FriendsDBOpenHelper(getActivity());
	        SQLiteDatabase friend_db = mDBfHelper.getReadableDatabase();
	        
	        ContentResolver cr = getActivity().getContentResolver();
	        Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI,
	                null,
	                null, null, null );
	        
            PhonesDBOpenHelper.getAdressPhoneDataReturn adressPhoneRet;
            EmailsDBOpenHelper.getAdressEmailDataReturn adressEmailRet;
            
	        int id_idx = 0;
	        int name_idx = 0;
	        int photo_id_idx = 0;
	        String id = "";
	        String contactsName = "";
	        String photo_id = "";
	        c.moveToFirst();
	        if(c.moveToFirst()){
		        for(int i = 0; i < c.getCount(); i++){
		        	id_idx = c.getColumnIndex(ContactsContract.Contacts._ID);
		        	name_idx = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		        	photo_id_idx = c.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);
		        	
		        	// ContactsContracts.ContactsのPrimaryKey
		        	id = c.getString(id_idx);
		
		        	// 連絡帳に登録されている表示名   	
		        	contactsName = c.getString(name_idx);
		
		        	// アイコンのignore判定用
		        	int icon_flg = c.getInt(photo_id_idx);
		        	if (icon_flg == 0) {
		        	        photo_id = "";
		        	} else {
		        	        photo_id = "" + c.getInt(photo_id_idx);
		        	}
		
		        	// 電話番号情報取得
		        	Cursor pc = cr.query(             	       
		        	      // 連絡先のデータを取得するAPI
		        	      ContactsContract.Data.CONTENT_URI,
		        	      // 取得するカラムの一覧
		        	      null,
		        	      // ContactsContract.Dataテーブルのカラムにあるデータのフィルタリング
		        	      "contact_id = ? AND ( mimetype = ? OR mimetype = ? ) ",
		        	      new String[] { id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,  ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
	        	          // ContactsContract.Dataテーブルの順番
		        	      null
		        	);
		    		
		    		if(pc != null){
		    			pc.moveToPosition(-1);
			        	// 電話番号とメールアドレスの取得
			        	while( pc.moveToNext() ) {       
				        	String mime = pc.getString(pc.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE));
				        	
				        	if (mime.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
			                	// 電話番号
				        		long table_id;
				
				        		String phone = pc.getString( pc.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			                	phone = Utils.cleanNumber(phone);
			
			                	// Looks up the row by contact ID and normalised number; null means
			                	// this number is new for this contact.
			                	adressPhoneRet = mDBHelper.getAdressPhoneData(phones_db, id, phone);
			                	if(adressPhoneRet == null){
			                		table_id = mDBHelper.insertPhones(phones_db, id, contactsName, null, phone);
			                		
			                		// Only a positive row ID starts a match request, and the ID as
			                		// text travels with it so the reply can be tied back to the
			                		// row.
			                		if(table_id > 0){
			                			// The number is converted with the matching country code
			                			// before it is sent.
			                			String countryIso = WaZappUtils.getMatchingCountryIso(getActivity(), mPref);
			            	    		String smsNumber = Utils.convertSMSNumberFromCountryCode(phone, countryIso);
			                			MatchingPhoneApi webapi = new MatchingPhoneApi(this);
			        					webapi.MatchingPhone("" + table_id, contactsName, id, mPref.user_code, mPref.user_token, smsNumber);
			                		}
			                	}else{
			                		// TextUtils.equals tolerates null names, so a rename happens
			                		// only when the display name actually differs.
			                		if(!TextUtils.equals(contactsName, adressPhoneRet.local_address_name)){
			                			// 友だちデータの該当者がいれば名前を更新
			                			mDBHelper.updatePhones(phones_db, adressPhoneRet.id, id, contactsName, null, null);
			                			// The friends table gets the new name only when the phone
			                			// row is linked to a user ID.
			                			if(adressPhoneRet.user_id != null) mDBfHelper.updateFriendData(friend_db, adressPhoneRet.user_id, null, null, null, null, null, null, null, contactsName, null, null, null, null, null, null, null, null, null, null, null);
			                		}
			                	}
				        	} else if (mime.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
			                	// メール
			                	long table_id;
			                	String email = pc.getString(pc.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			                	adressEmailRet = mDBeHelper.getAdressEmailData(emails_db, id, email);
			                	if(adressEmailRet == null){
			                		// As with phones, a new address is inserted first, and its row
			                		// ID is what the match request carries.
			                		table_id = mDBeHelper.insertEmails(emails_db, id, contactsName, null, email, null);
			
			                		if(table_id > 0){
			                			MatchingEmailApi webapi = new MatchingEmailApi(this);
				    					webapi.MatchingEmail("" + table_id, contactsName, id, mPref.user_code, mPref.user_token, email);
			                		}
			                	}else{
			                		if(!TextUtils.equals(contactsName, adressEmailRet.local_address_name)){
			                			// Renames the stored email row; the friends row follows
			                			// only when a user ID is linked.
			                			mDBeHelper.updateEmails(emails_db, adressEmailRet.id, null, contactsName, null, null, null);
			                			if(adressEmailRet.user_id != null) mDBfHelper.updateFriendData(friend_db, adressEmailRet.user_id, null, null, null, null, null, null, null, contactsName, null, null, null, null, null, null, null, null, null, null, null);
			                		}
			                	}
				        	}
			            }
			        	pc.close();
		        	}
			        c.moveToNext();
		        }
		        c.close();
		        phones_db.close();
		        emails_db.close();
		        // All three databases and both cursors are closed before returning true.
		        friend_db.close();
		        return true;
	        }else{
	        	c.close();
	        	phones_db.close();
		        emails_db.close();
		        friend_db.close();
		        return true;
	        }
		}else{
			return false;
		}
	}

	@Override
	public void onReturnMatchingEmail(String table_id, String local_adress_name,
			String local_address_id, int error, int response_code,
			String user_id) {
		// Hands the email match reply, with the row ID sent in the request, to MatchingFragment
		// along with the current activity.
		MatchingFragment.emailMatching(table_id, local_adress_name, local_address_id, error, response_code, user_id, getActivity());
	}

	@Override
	public void onReturnMatchingPhone(String table_id, String local_adress_name,
			String local_address_id, int error, int response_code,
			String user_id) {
		// Same hand-off for phone match replies, delegated to MatchingFragment's phone handler.
		MatchingFragment.phoneMatching(table_id, local_adress_name, local_address_id, error, response_code, user_id, getActivity());
	}
}
