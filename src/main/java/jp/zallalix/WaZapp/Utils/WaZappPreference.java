/*
 * Keeps the user's profile and account settings in public fields and in step with the app's
 * default SharedPreferences. Reads go through allLoadMydata or one of the single-field load
 * methods, each copying a stored value into its field, or null, 0 or false when the key is absent.
 * Writes need a fixed order: beginEdit opens an editor, each setter stages its value in that
 * editor and updates the field at once, and editCommitMyData or editCommit writes the batch and
 * drops the editor. Only editCommitMyData also stamps updated_at with the current time in the same
 * batch.
 */
package jp.zallalix.WaZapp.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 設定情報を読み込むクラス
 */
public class WaZappPreference {
	/**
	 * The public fields hold only what the last load or setter call put there, so values committed
	 * by another instance of this class are not seen until a load method runs again on this one.
	 */
	public String  user_code;
	public String  user_token;
	public String  user_id;
	public String  wazapp_id;
	public String  wazapp_name;
	public String  phone_numbers;
	public String  phone_number_country_codes;
	public String  mails;
	public String  twitters;
	public String  country;
	public String  area;
	public String  birthday;
	public String  language;
	/**
	 * Stored with putInt and read with getInt, so 0 stands both for a stored 0 and for a key that
	 * was never written.
	 */
	public int     gender;
	public String  access_token;
	public String  access_token_secret;
	public String  wazapp_id_search_permit;
	public String  created_at;
	public String  updated_at;
	public boolean pim_permission;
	public boolean set_pass;
	public String  sub_device_id;
	public String  sub_device_expire;
	public String  last_receive_date;
	public String  official_user_support_thread_id;
	public int     RegistSequence;
	public boolean RegistWazappId21;

	/**
	 * These strings are the keys in the preferences file; changing one leaves values already
	 * stored under the old key unread, and the field then loads its default.
	 */
	final private  String KEY_USER_CODE = "user_code";
	final private  String KEY_USER_TOKEN = "user_token";
	final private  String KEY_USER_ID = "user_id";
	final private  String KEY_WAZAPP_ID = "wazapp_id";
	final private  String KEY_WAZAPP_NAME = "wazapp_name";
	final private  String KEY_PHONE_NUMBERS = "phone_numbers";
	final private  String KEY_PHONE_NUMBER_COUNTRY_CODES = "phone_number_country_codes";

	final private  String KEY_MAILS = "mails";
	final private  String KEY_TWITTERS = "twitters";
	final private  String KEY_COUNTRY = "country";
	final private  String KEY_AREA = "area";
	final private  String KEY_BIRTHDAY = "birthday";
	final private  String KEY_LANGUAGE = "language";
	final private  String KEY_GENDER = "gender";
	/**
	 * The constant names carry an extra word, but the stored key strings are the same as the field
	 * names.
	 */
	final private  String KEY_TWITTER_ACCESS_TOKEN = "access_token";
	final private  String KEY_TWITTER_ACCESS_TOKEN_SECRET = "access_token_secret";

	final private  String KEY_OFFICIAL_USER_SUPPORT_THREAD_ID = "official_user_support_thread_id";

	final private  String KEY_WAZAPP_ID_SEARCH_PERMIT = "wazapp_id_search_permit";
	final private  String KEY_CREATED_AT = "created_at";
	final private  String KEY_UPDATED_AT = "updated_at";
	final private  String KEY_PIM_PERMISSION = "pim_permission";
	final private  String KEY_SET_PASS = "set_pass";

	// サブデバイスの項目
	final private  String KEY_SUB_DEVICE_ID = "sub_device_id";
	final private  String KEY_SUB_DEVICE_EXPIRE = "sub_device_expire";
	//Push通知の配送日時
	final private  String KEY_LAST_RECEIVE_DATE = "last_receive_date";

	// 登録順を保持する項目
	final private  String KEY_REGIST_SEQUENCE = "regist_sequence";

	final private  String KEY_REGIST_WAZAPP_ID_2_1 = "regist_wazapp_id_2_1";

	//　デフォルト値
	final private  String DEFAULT_VALUE_STRING = null;
	final private  int    DEFAULT_VALUE_INT = 0;

	/**
	 * mEdit is non-null only between beginEdit and a commit; the setters and both commit methods
	 * use it without a null check.
	 */
	SharedPreferences.Editor mEdit;
	SharedPreferences mPref;

	/**
	 * コンストラクタ.
	 * @param context アプリケーションのcontext
	 */
	public WaZappPreference(Context context) {
		/* デフォルトのShared Preferenceを取得する */
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mEdit = null;
	}

	/**
	 * Shared Preferencesから指定のマイデータを読み込む.
	 */
	public void allLoadMydata(){
		// Each getter must match the type its setter stored (putInt for gender and
		// regist_sequence, putBoolean for the three flags, putString for the rest);
		// SharedPreferences throws ClassCastException when a key holds another type.
		this.user_code  = mPref.getString(KEY_USER_CODE, DEFAULT_VALUE_STRING);
		this.user_token = mPref.getString(KEY_USER_TOKEN, DEFAULT_VALUE_STRING);
		user_id = mPref.getString(KEY_USER_ID, DEFAULT_VALUE_STRING);
		wazapp_id = mPref.getString(KEY_WAZAPP_ID, DEFAULT_VALUE_STRING);
		wazapp_name = mPref.getString(KEY_WAZAPP_NAME, DEFAULT_VALUE_STRING);
		phone_numbers = mPref.getString(KEY_PHONE_NUMBERS, DEFAULT_VALUE_STRING);
		phone_number_country_codes = mPref.getString(KEY_PHONE_NUMBER_COUNTRY_CODES, DEFAULT_VALUE_STRING);

		mails = mPref.getString(KEY_MAILS, DEFAULT_VALUE_STRING);
		twitters = mPref.getString(KEY_TWITTERS, DEFAULT_VALUE_STRING);
		country = mPref.getString(KEY_COUNTRY, DEFAULT_VALUE_STRING);
		area = mPref.getString(KEY_AREA, DEFAULT_VALUE_STRING);
		birthday = mPref.getString(KEY_BIRTHDAY, DEFAULT_VALUE_STRING);
		language = mPref.getString(KEY_LANGUAGE, DEFAULT_VALUE_STRING);
		gender = mPref.getInt(KEY_GENDER, DEFAULT_VALUE_INT);
		access_token = mPref.getString(KEY_TWITTER_ACCESS_TOKEN, DEFAULT_VALUE_STRING);
		access_token_secret = mPref.getString(KEY_TWITTER_ACCESS_TOKEN_SECRET, DEFAULT_VALUE_STRING);
		wazapp_id_search_permit = mPref.getString(KEY_WAZAPP_ID_SEARCH_PERMIT, DEFAULT_VALUE_STRING);
		created_at = mPref.getString(KEY_CREATED_AT, DEFAULT_VALUE_STRING);
		// updated_at has no public setter; it changes only through editCommitMyData.
		updated_at = mPref.getString(KEY_UPDATED_AT, DEFAULT_VALUE_STRING);
		pim_permission = mPref.getBoolean(KEY_PIM_PERMISSION, false);
		set_pass = mPref.getBoolean(KEY_SET_PASS, false);
		sub_device_id = mPref.getString(KEY_SUB_DEVICE_ID, DEFAULT_VALUE_STRING);
		sub_device_expire = mPref.getString(KEY_SUB_DEVICE_EXPIRE, DEFAULT_VALUE_STRING);
		last_receive_date = mPref.getString(KEY_LAST_RECEIVE_DATE, DEFAULT_VALUE_STRING);

		RegistSequence = mPref.getInt(KEY_REGIST_SEQUENCE, DEFAULT_VALUE_INT);
		official_user_support_thread_id = mPref.getString(KEY_OFFICIAL_USER_SUPPORT_THREAD_ID, DEFAULT_VALUE_STRING);

		RegistWazappId21 = mPref.getBoolean(KEY_REGIST_WAZAPP_ID_2_1, false);

	}

	// 単体Load
	public void loadUserCode(){
		// Each single load refreshes one field and leaves the others as they are, which lets a
		// caller pick up one key without reloading all of them.
		this.user_code  = mPref.getString(KEY_USER_CODE, DEFAULT_VALUE_STRING);
	}
	public void loadUserToken() {
		this.user_token = mPref.getString(KEY_USER_TOKEN, DEFAULT_VALUE_STRING);
	}
	public void loadUserId(){
		user_id = mPref.getString(KEY_USER_ID, DEFAULT_VALUE_STRING);
	}
	public void loadWazappId(){
		wazapp_id = mPref.getString(KEY_WAZAPP_ID, DEFAULT_VALUE_STRING);
	}
	public void loadWazappName(){
		wazapp_name = mPref.getString(KEY_WAZAPP_NAME, DEFAULT_VALUE_STRING);
	}
	public void loadPhoneNumbers(){
		phone_numbers = mPref.getString(KEY_PHONE_NUMBERS, DEFAULT_VALUE_STRING);
	}

	public void loadPhoneNumberCountryCodes(){
		phone_number_country_codes = mPref.getString(KEY_PHONE_NUMBER_COUNTRY_CODES, DEFAULT_VALUE_STRING);
	}

	public void loadMails(){
		mails = mPref.getString(KEY_MAILS, DEFAULT_VALUE_STRING);
	}
	public void loadTwitters(){
		twitters = mPref.getString(KEY_TWITTERS, DEFAULT_VALUE_STRING);
	}
	public void loadCountry(){
		country = mPref.getString(KEY_COUNTRY, DEFAULT_VALUE_STRING);
	}
	public void loadArea(){
		area = mPref.getString(KEY_AREA, DEFAULT_VALUE_STRING);
	}
	public void loadBirthday(){
		birthday = mPref.getString(KEY_BIRTHDAY, DEFAULT_VALUE_STRING);
	}
	public void loadLanguage(){
		language = mPref.getString(KEY_LANGUAGE, DEFAULT_VALUE_STRING);
	}
	public void loadGender(){
		gender = mPref.getInt(KEY_GENDER, DEFAULT_VALUE_INT);
	}
	public void loadAccessToken(){
		access_token = mPref.getString(KEY_TWITTER_ACCESS_TOKEN, DEFAULT_VALUE_STRING);
	}
	public void loadAccessTokenSecret(){
		access_token_secret = mPref.getString(KEY_TWITTER_ACCESS_TOKEN_SECRET, DEFAULT_VALUE_STRING);
	}
	public void loadWazappIdSearchPermit(){
		wazapp_id_search_permit = mPref.getString(KEY_WAZAPP_ID_SEARCH_PERMIT, DEFAULT_VALUE_STRING);
	}
	public void  loadCreatedAt(){
		created_at = mPref.getString(KEY_CREATED_AT, DEFAULT_VALUE_STRING);
	}
	public void loadUpdatedAt(){
		updated_at = mPref.getString(KEY_UPDATED_AT, DEFAULT_VALUE_STRING);
	}
	public void loadPimPermission(){
		pim_permission = mPref.getBoolean(KEY_PIM_PERMISSION, false);
	}
	public void loadSetPass(){
		set_pass = mPref.getBoolean(KEY_SET_PASS, false);
	}
	public void loadSubDeviceId(){
		sub_device_id = mPref.getString(KEY_SUB_DEVICE_ID, DEFAULT_VALUE_STRING);
	}
	public void loadSubDeviceExpire(){
		sub_device_expire = mPref.getString(KEY_SUB_DEVICE_EXPIRE, DEFAULT_VALUE_STRING);
	}
	public void loadLastReceiveDate(){
		last_receive_date = mPref.getString(KEY_LAST_RECEIVE_DATE, DEFAULT_VALUE_STRING);
	}

	public void loadRegistSequence() {
		RegistSequence = mPref.getInt(KEY_REGIST_SEQUENCE, DEFAULT_VALUE_INT);
	}

	public void loadOfficialUserSupportThreadId() {
		official_user_support_thread_id = mPref.getString(KEY_OFFICIAL_USER_SUPPORT_THREAD_ID, DEFAULT_VALUE_STRING);
	}

	public void loadRegistWazappId21() {
		RegistWazappId21 = mPref.getBoolean(KEY_REGIST_WAZAPP_ID_2_1, false);
	}

	/**
	 * 編集を開始する.
	 */
	public void beginEdit() {
		// Each call takes a new editor; calling it again before a commit drops the earlier editor,
		// so its staged values are never written, while the fields the setters already changed
		// keep their new values.
		mEdit = mPref.edit();
	}

	/**
	 * user_code を更新する.
	 */
	public void setUserCode(String _userCode) {
		// Every setter follows this pattern: stage the value in mEdit, then assign the field, so
		// the field shows the new value before it is committed; beginEdit must have been called
		// first or mEdit is null here.
		this.mEdit.putString(KEY_USER_CODE, _userCode);
		this.user_code = _userCode;
	}

	/**
	 * user_token を更新する.
	 */
	public void setUserToken(String _userToken) {
		this.mEdit.putString(KEY_USER_TOKEN, _userToken);
		this.user_token = _userToken;
	}

	/**
	 * user_id を更新する.
	 */
	public void setUserId(String _userId) {
		this.mEdit.putString(KEY_USER_ID, _userId);
		this.user_id = _userId;
	}

	/**
	 * wazapp_id を更新する.
	 */
	public void setWazappId(String _WazappId) {
		this.mEdit.putString(KEY_WAZAPP_ID, _WazappId);
		this.wazapp_id = _WazappId;
	}

	/**
	 * wazapp_name を更新する.
	 */
	public void setWazappName(String _WazappName) {
		this.mEdit.putString(KEY_WAZAPP_NAME, _WazappName);
		this.wazapp_name = _WazappName;
	}

	/**
	 * phone_numbers を更新する.
	 */
	public void setPhoneNumbers(String _PhoneNumbers) {
		this.mEdit.putString(KEY_PHONE_NUMBERS, _PhoneNumbers);
		this.phone_numbers = _PhoneNumbers;
	}

	/**
	 * phone_number_country_codes を更新する.
	 */
	public void setPhoneNumberCountryCodes(String _PhoneNumberCountryCodes) {
		this.mEdit.putString(KEY_PHONE_NUMBER_COUNTRY_CODES, _PhoneNumberCountryCodes);
		this.phone_number_country_codes = _PhoneNumberCountryCodes;
	}

	/**
	 * mails を更新する.
	 */
	public void setMails(String _Mails) {
		this.mEdit.putString(KEY_MAILS, _Mails);
		this.mails = _Mails;
	}

	/**
	 * twitters を更新する.
	 */
	public void setTwitters(String _Twitters) {
		this.mEdit.putString(KEY_TWITTERS, _Twitters);
		this.twitters = _Twitters;
	}

	/**
	 * country を更新する.
	 */
	public void setCountry(String _Country) {
		this.mEdit.putString(KEY_COUNTRY, _Country);
		this.country = _Country;
	}

	/**
	 * area を更新する.
	 */
	public void setArea(String _Area) {
		this.mEdit.putString(KEY_AREA, _Area);
		this.area = _Area;
	}

	/**
	 * birthday を更新する.
	 */
	public void setBirthday(String _Birthday) {
		this.mEdit.putString(KEY_BIRTHDAY, _Birthday);
		this.birthday = _Birthday;
	}

	/**
	 * language を更新する.
	 */
	public void setLanguage(String _Language) {
		this.mEdit.putString(KEY_LANGUAGE, _Language);
		this.language = _Language;
	}

	/**
	 * gender を更新する.
	 */
	public void setGender(int _Gender) {
		// Example: beginEdit(), setGender(2), editCommit() makes gender 2 at once, and a new
		// instance calling loadGender() reads 2; if the commit is skipped, that new instance reads
		// 0.
		this.mEdit.putInt(KEY_GENDER, _Gender);
		this.gender = _Gender;
	}

	/**
	 * access_token を更新する.
	 */
	public void setTwitterAccessToken(String _AccessToken) {
		this.mEdit.putString(KEY_TWITTER_ACCESS_TOKEN, _AccessToken);
		this.access_token = _AccessToken;
	}

	/**
	 * access_token_secret を更新する.
	 */
	public void setTwitterAccessTokenSecret(String _AccessTokenSecret) {
		this.mEdit.putString(KEY_TWITTER_ACCESS_TOKEN_SECRET, _AccessTokenSecret);
		this.access_token_secret = _AccessTokenSecret;
	}


	/**
	 * wazapp_id_search_permit を更新する.
	 */
	public void setWazappIdSearchPermit(String _WazappIdSearchPermit) {
		this.mEdit.putString(KEY_WAZAPP_ID_SEARCH_PERMIT, _WazappIdSearchPermit);
		this.wazapp_id_search_permit = _WazappIdSearchPermit;
	}

	/**
	 * created_at を更新する.
	 */
	public void setCreatedAt(String _CreatedAt) {
		this.mEdit.putString(KEY_CREATED_AT, _CreatedAt);
		this.created_at = _CreatedAt;
	}

	/**
	 * updated_at を現在時刻で更新する.
	 */
	private void setUpdatedAt() {
		// Stages the stamp in the same editor as the other values, so it is written in the same
		// commit as the changes it dates.
		String updateTime =  Utils.getCurrentTimestamp();
		this.mEdit.putString(KEY_UPDATED_AT, updateTime);
		this.updated_at = updateTime;
	}

	/**
	 * pim_permission を更新する.
	 */
	public void setPimPermission(boolean _PimPermission) {
		this.mEdit.putBoolean(KEY_PIM_PERMISSION, _PimPermission);
		this.pim_permission = _PimPermission;
	}

	/**
	 * set_pass を更新する.
	 */
	public void setSetPass(boolean _SetPass) {
		this.mEdit.putBoolean(KEY_SET_PASS, _SetPass);
		this.set_pass = _SetPass;
	}

	/**
	 * sub_device_id を更新する.
	 */
	public void setSubDeviceId(String _SubDeviceId) {
		this.mEdit.putString(KEY_SUB_DEVICE_ID, _SubDeviceId);
		this.sub_device_id = _SubDeviceId;
	}

	/**
	 * sub_device_expire を更新する.
	 */
	public void setSubDeviceExpire(String _SubDeviceExpire) {
		this.mEdit.putString(KEY_SUB_DEVICE_EXPIRE, _SubDeviceExpire);
		this.sub_device_expire = _SubDeviceExpire;
	}

	/**
	 * last_receive_date を更新する.
	 */
	public void setLastReceiveDate(String _LastReceiveDate) {
		this.mEdit.putString(KEY_LAST_RECEIVE_DATE, _LastReceiveDate);
		this.last_receive_date = _LastReceiveDate;
	}

	/**
	 * 登録順を更新する
	 */
	public void setRegistSequence(int _Sequence) {
		this.mEdit.putInt(KEY_REGIST_SEQUENCE, _Sequence);
		this.RegistSequence = _Sequence;
	}

	/**
	 * 公式ユーザーさまサポートのスレッドID
	 */
	public void setOfficialUserSupportThreadId(String _ThreadId) {
		this.mEdit.putString(KEY_OFFICIAL_USER_SUPPORT_THREAD_ID, _ThreadId);
		this.official_user_support_thread_id = _ThreadId;
	}

	/**
	 * Stored with putBoolean; loadRegistWazappId21 and allLoadMydata read false when the key is
	 * absent.
	 */
	public void setRegistWazappId21(boolean isCompleteRegist) {
		this.mEdit.putBoolean(KEY_REGIST_WAZAPP_ID_2_1, isCompleteRegist);
		this.RegistWazappId21 = isCompleteRegist;
	}

	/**
	 * 編集した内容を反映する.
	 */
	public void editCommitMyData(){
		// setUpdatedAt has to run before commit because it stages into mEdit, which is set to null
		// right after.
		setUpdatedAt();
		// commit writes every staged value to storage together, synchronously on the calling
		// thread.
		mEdit.commit();
		// Clearing the editor means any later setter needs a new beginEdit first.
		mEdit = null;
	}

	/**
	 * 編集した内容を反映する.
	 * ※updated_at は更新しない。
	 */
	public void editCommit() {
		// Same write as editCommitMyData without staging a new updated_at, so the stored and
		// in-memory updated_at stay as they were.
		mEdit.commit();
		mEdit = null;
	}
}
