package jp.zallalix.WaZapp.DB;

import java.util.HashMap;

/**
 * Column constants must match the names in the table definition of ContactDBOpenHelper.
 */
public class ContactData {
	
	//column
	public static final String TABLE_NAME = "contacts_table";
	
	public static final String COLUMN_ID = "_id";
	
			//address book
	public static final String COLUMN_AD_ID = "contact_id";
	public static final String COLUMN_AD_NAME = "contact_name";
	public static final String COLUMN_MATCHED_AD = "matched_ad";
	public static final String COLUMN_AD_EXIST = "ad_exist";
	
			//twitter
	public static final String COLUMN_TW_ID = "twitter_id";
	public static final String COLUMN_TW_SCREEN_NAME = "twitter_screen_name";
	public static final String COLUMN_TW_NAME = "twitter_name";
	public static final String COLUMN_TW_FRIEND = "twitter_friend";
	public static final String COLUMN_TW_FOLLOWER = "twitter_follower";
	public static final String COLUMN_MATCHED_TW = "matched_tw";
	public static final String COLUMN_TW_EXIST = "tw_exist";
			
			//personal blacklist
	public static final String COLUMN_BLACK_LIST = "blacklist";
	
	private int id;
	
	private long ad_id;				//address book id
	private String ad_name;			//address book name
	
	/**
	 * A long, as Twitter ids exceed the int range; the table stores twitter_id as text.
	 */
	private long tw_id;				//twitter id
	private String tw_screen_name;	//twitter screen-name
	private String tw_name;			//twitter real name
	private boolean tw_friend;		//friend
	private boolean tw_follower;	//follower
	
	
	/*
	 * blank initialize
	 */
	public ContactData(){
		
		ad_id = 0;
		ad_name = null;
		
		tw_id = 0;
		tw_screen_name = null;
		tw_name = null;
		tw_friend = false;
		tw_follower = false;
	}
	
	/*
	 * initialize
	 * from address book
	 */
	public ContactData(long contact_id, String name){
		
		ad_id = contact_id;
		ad_name = name;
		
		tw_id = 0;
		tw_screen_name = null;
		tw_name = null;
		tw_friend = false;
		tw_follower = false;
	}
	
	
	/*
	 * initialize
	 * from twitter data
	 */
	public ContactData(HashMap<String, String> twitter_data){
		
		ad_id = 0;
		ad_name = null;
		
		// twitter_id must be a decimal that fits in a long, or parseLong throws
		// NumberFormatException. The friend and follower keys must be present, or equals throws
		// NullPointerException. Only "1" sets either flag to true.
		tw_id = Long.parseLong(twitter_data.get(COLUMN_TW_ID));
		tw_screen_name = twitter_data.get(COLUMN_TW_SCREEN_NAME);
		tw_name = twitter_data.get(COLUMN_TW_NAME);
		
		if(twitter_data.get(COLUMN_TW_FRIEND).equals("1")){
			tw_friend = true;
		}
		
		if(twitter_data.get(COLUMN_TW_FOLLOWER).equals("1")){
			tw_follower = true;
		}
	}
	
	/*
	 * setter
	 */
	public void setAddressBookId(long id){
		ad_id = id;
	}
	
	public void setAddressBookName(String name){
		ad_name = name;
	}
	
	public void setTwitterId(long id){
		tw_id = id;
	}
	
	public void setTwitterScreenName(String screen_name){
		tw_screen_name = screen_name;
	}
	
	public void setTwitterName(String name){
		tw_name = name;
	}

	public void setTwitterFriend(boolean friend){
		tw_friend = friend;
	}

	public void setTwitterFollower(boolean follower){
		tw_follower = follower;
	}
	
	/*
	 * getter
	 */

	public long getAddressBookId(){
		return ad_id;
	}

	public String getAddressBookName(){
		return ad_name;
	}

	public long getTwitterId(){
		return tw_id;
	}

	public String getTwitterScreenName(){
		return tw_screen_name;
	}

	public String getTwitterName(){
		return tw_name;
	}

	public boolean getTwitterFriend(){
		return tw_friend;
	}

	public boolean getTwitterFollower(){
		return tw_follower;
	}
	

}
