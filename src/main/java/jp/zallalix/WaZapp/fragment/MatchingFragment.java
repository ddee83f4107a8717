/*
 * Matches the user's stored phone numbers, email addresses and Twitter mutual follows against the
 * server, so that contacts who are also users end up as rows in the local friends database. Each
 * start method reads rows from a local SQLite helper and sends them to a web API, either in
 * comma-joined batches of up to MATCHING_LIST_NUM or one request at a time with a pause between
 * them. The listener callbacks count the replies, and the last one to arrive calls the target
 * fragment's MatchingListener. Each reply that names another user goes through newUser, which
 * fetches that profile and inserts or updates the friend row, and then the phone, email or Twitter
 * row is linked to that user id. None of the start methods work until onActivityCreated has loaded
 * the preferences and set mInit.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

import jp.zallalix.WaZapp.Adapter.InviteTwitterParam;
import jp.zallalix.WaZapp.DB.EmailsDBOpenHelper;
import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper;
import jp.zallalix.WaZapp.DB.PhonesDBOpenHelper;
import jp.zallalix.WaZapp.DB.TwittersDBOpenHelper;
import jp.zallalix.WaZapp.Utils.TwitterUtils;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.webapi.GetProfileApi;
import jp.zallalix.WaZapp.webapi.MatchingEmailApi;
import jp.zallalix.WaZapp.webapi.MatchingEmailListApi;
import jp.zallalix.WaZapp.webapi.MatchingPhoneApi;
import jp.zallalix.WaZapp.webapi.MatchingPhoneListApi;
import jp.zallalix.WaZapp.webapi.MatchingTwitterApi;

/**
 * 
 * マッチングFragment マッチングを行うFragmentです。
 * 
 * 電話番号やメールアドレス、Twitterのマッチングに対応しています。
 * 
 * この処理には時間がかかるので実行する際にはプログレスバーなどでインジケーターを入れることを推奨します。
 * 
 */
public class MatchingFragment extends Fragment implements
		MatchingPhoneApi.MatchingPhoneListener,
		MatchingEmailApi.MatchingEmailListener,
		MatchingTwitterApi.MatchingTwitterListener,
		MatchingPhoneListApi.MatchingPhoneListListener,
		MatchingEmailListApi.MatchingEmailListListener {

	/**
	 * Batch replies received so far. Each is compared with mPhoneListSize or mEmailListSize to
	 * find the last reply, and each is reset to zero when its list start method runs.
	 */
	private int mPhoneListCount = 0;
	private int mEmailListCount = 0;

	/**
	 * Reply counters for the one-request-per-entry mode. They only change through the synchronized
	 * CountUP methods, which return the new value.
	 */
	private int mPhoneCount = 0;
	private int mEmailCount = 0;
	private int mTwitterCount = 0;

	/**
	 * Number of batch requests sent. It is the number of entries divided by MATCHING_LIST_NUM,
	 * rounded up.
	 */
	private int mPhoneListSize;
	private int mEmailListSize;

	/**
	 * Number of single requests sent. For Twitter this counts only mutual follows whose id is not
	 * already in the twitters table.
	 */
	private int mPhoneSize;
	private int mEmailSize;
	private int mTwitterSize;

	/**
	 * Set in onActivityCreated and read by every start method and callback.
	 */
	private FragmentActivity mActivity;
	private WaZappPreference mPref;

	/**
	 * Largest number of entries in one batch request. For example, 120 phones are sent as three
	 * requests of 50, 50 and 20.
	 */
	private static final int MATCHING_LIST_NUM = 50;

	/**
	 * Stays false until onActivityCreated finishes, and each start method returns false while it
	 * is false.
	 */
	private boolean mInit = false;

	/**
	 * TargetFragment使用時はこのコンストラクタを推奨します。
	 * 
	 * @param targetFragment 結果を受け取るFragment(MatchingListenerを実装していること)
	 */
	public MatchingFragment(MatchingListener targetFragment) {
		super();

		// A null listener passes this check and becomes a null target. A listener that is not a
		// Fragment is rejected here, because setTargetFragment only accepts a Fragment.
		if (targetFragment != null) {
			if (!(targetFragment instanceof Fragment)) {
				throw new RuntimeException("targetFragment is not Fragment");
			}
		}

		// The target is read again in each start method and cast to MatchingListener there.
		setTargetFragment((Fragment) targetFragment, 0);
	}

	/**
	 * 
	 * getTargetFragmentを使う場合このコンストラクタではいけません。
	 * 
	 */
	public MatchingFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Preferences are loaded once here. The start methods then read phone_numbers, mails,
		// user_code, user_token, twitters and the two access token fields from mPref.
		mActivity = getActivity();
		mPref = new WaZappPreference(mActivity);

		mPref.allLoadMydata();

		// The token and its secret are loaded apart from the other data; twitterMatchingStart
		// decrypts them before calling Twitter.
		mPref.loadAccessToken();

		mPref.loadAccessTokenSecret();

		// Set last, so a start method can only run after all preference fields are loaded.
		mInit = true;
	}

	/**
	 * 
	 * 電話番号のマッチングをAPIを使ってリスト形式で送信します。
	 * 
	 * @return 初期化前ならfalse それ以外はtrue
	 */
	public boolean phoneMatchingListStart() {

		if (!mInit) {
			return false;
		}
		try {
			// The listener is taken from the current target on every start, so the callbacks
			// report to that fragment. If the target does not implement MatchingListener, the cast
			// fails and the exception is thrown again with the target's name.
			mListener = (MatchingListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(getTargetFragment().toString()
					+ " must implement ReceiveMsgListener");
		}

		// With no phone number stored for the user, matching finishes at once and the database is
		// not read. The listener is still called, so the caller is not left waiting.
		if (mPref.phone_numbers == null || mPref.phone_numbers.equals("")) {
			mListener.onFnishPhoneMatching();
			return true;
		}

		PhonesDBOpenHelper phonesHelper = new PhonesDBOpenHelper(
				mActivity);
		SQLiteDatabase phonesDb = phonesHelper.getReadableDatabase();

		ArrayList<PhonesDBOpenHelper.getPhoneNoFriend> phones = phonesHelper
				.getPhoneNoFriend(phonesDb);
		// The database is closed before any request is sent, because the rows are already in
		// memory.
		phonesDb.close();

		if (phones == null) {
			mListener.onFnishPhoneMatching();
			return true;
		}

		// The reply counter is reset before requests go out. The batch count on the next line
		// rounds up, for example (101 + 49) / 50 = 3.
		mPhoneListCount = 0;
		// 送信するリクエスト数(MATCHING_LIST_NUM件ごと)
		mPhoneListSize = (phones.size() + MATCHING_LIST_NUM - 1) / MATCHING_LIST_NUM;

		// Four parallel strings, each with one item per entry at the same position. The reply
		// handler splits them back apart and needs their lengths to match.
		String table_ids = "";
		String local_address_name = "";
		String local_address_ids = "";
		String phone_numbers = "";

		int count = 0;
		// The country code is looked up once and used to convert every number to its SMS form
		// before it is sent.
		String countryIso = WaZappUtils.getMatchingCountryIso(
				mActivity, mPref);

		for (int i = 0; i < phones.size(); i++) {
			table_ids += phones.get(i).id + ",";
			local_address_name += phones.get(i).local_address_name + ",";
			local_address_ids += phones.get(i).local_address_id + ",";

			String smsNumber = Utils.convertSMSNumberFromCountryCode(phones
					.get(i).phone_number, countryIso);

			phone_numbers += smsNumber + ",";
			count++;
			// When a batch is full, the trailing comma is trimmed from each string, the batch is
			// sent, and the accumulators and count start over.
			if (count == MATCHING_LIST_NUM) {
				table_ids = table_ids.substring(0, table_ids.length() - 1);
				local_address_name = local_address_name.substring(0,
						local_address_name.length() - 1);
				local_address_ids = local_address_ids.substring(0,
						local_address_ids.length() - 1);
				phone_numbers = phone_numbers.substring(0,
						phone_numbers.length() - 1);

				MatchingPhoneListApi webapi = new MatchingPhoneListApi(this);
				webapi.MatchingPhoneList(table_ids, local_address_name,
						local_address_ids, mPref.user_code, mPref.user_token,
						phone_numbers);

				table_ids = "";
				local_address_name = "";
				local_address_ids = "";
				phone_numbers = "";
				count = 0;
			}
		}

		// Sends the last, partly filled batch. The count check keeps substring from running on an
		// empty string, where an end index of -1 would throw.
		if (count != 0) {
			table_ids = table_ids.substring(0, table_ids.length() - 1);
			local_address_name = local_address_name.substring(0,
					local_address_name.length() - 1);
			local_address_ids = local_address_ids.substring(0,
					local_address_ids.length() - 1);
			phone_numbers = phone_numbers
					.substring(0, phone_numbers.length() - 1);

			MatchingPhoneListApi webapi = new MatchingPhoneListApi(this);
			webapi.MatchingPhoneList(table_ids, local_address_name,
					local_address_ids, mPref.user_code, mPref.user_token,
					phone_numbers);
		}

		return true;
	}

	/**
	 * Implemented by the target fragment. Each method is called when every reply of that kind has
	 * been counted, or at once when there is nothing to send.
	 */
	public interface MatchingListener {
		abstract void onFnishPhoneMatching();

		abstract void onFnishEmailMatching();

		abstract void onFnishTwitterMatching();
	}

	/**
	 * Set by the start methods. The reply callbacks depend on one of them having run first.
	 */
	private MatchingListener mListener;

	@Override
	public void onReturnMatchingPhoneList(String table_ids,
			String local_adress_names, String local_address_ids, int error,
			int response_code, String result_codes, String user_ids,
			String phone_numbers) {

		// A failed batch is still counted, so the finish call comes even when some batches fail;
		// none of the entries in a failed batch are matched.
		if (error != 0 || response_code != 0) {
			if (phoneListCountUP() == mPhoneListSize) {
				mListener.onFnishPhoneMatching();
			}
			return;
		}

		// A limit of -1 keeps trailing empty items, so positions stay aligned. For example, "a,,"
		// gives three items instead of one.
		String[] table_ids_array = table_ids.split(",", -1);
		String[] local_adress_names_array = local_adress_names.split(",", -1);
		String[] local_address_ids_array = local_address_ids.split(",", -1);
		String[] result_codes_array = result_codes.split(",", -1);
		String[] user_ids_array = user_ids.split(",", -1);

		// If any array has a different length from the others, the whole batch is skipped but
		// still counted.
		if (table_ids_array.length != local_adress_names_array.length
				|| table_ids_array.length != local_address_ids_array.length
				|| table_ids_array.length != result_codes_array.length
				|| table_ids_array.length != user_ids_array.length) {
			if (phoneListCountUP() == mPhoneListSize) {
				mListener.onFnishPhoneMatching();
			}
			return;
		}

		Activity activity = mActivity;

		// Each position is handled by phoneMatching, which makes a synchronous profile request for
		// every other user matched. Result codes are parsed as ints, so a code that is not a
		// number throws NumberFormatException.
		for (int i = 0; i < user_ids_array.length; i++) {
			phoneMatching(table_ids_array[i], local_adress_names_array[i],
					local_address_ids_array[i], error,
					Integer.parseInt(result_codes_array[i]), user_ids_array[i],
					activity);

		}

		// The finish call depends only on how many replies have been counted, not on the order in
		// which batches return.
		if (phoneListCountUP() == mPhoneListSize) {
			mListener.onFnishPhoneMatching();
		}
	}

	/**
	 * Replies may arrive on several threads, so the increment and the read of the new count are
	 * done together under the fragment's lock.
	 */
	synchronized public int phoneListCountUP() {
		return ++mPhoneListCount;
	}

	/**
	 * 
	 * メールアドレスのマッチングをAPIを使ってリスト形式で送信します。
	 * 
	 * @return 初期化前ならfalse それ以外はtrue
	 */
	public boolean emailMatchingListStart() {

		if (!mInit) {
			return false;
		}
		try {
			mListener = (MatchingListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(getTargetFragment().toString()
					+ " must implement ReceiveMsgListener");
		}

		// No stored email address means matching ends at once, like the phone check.
		if (mPref.mails == null || mPref.mails.equals("")) {
			mListener.onFnishEmailMatching();
			return true;
		}

		EmailsDBOpenHelper emailsHelper = new EmailsDBOpenHelper(
				mActivity);
		SQLiteDatabase emailsDb = emailsHelper.getReadableDatabase();

		ArrayList<EmailsDBOpenHelper.getEmailNoFriend> emails = emailsHelper
				.getEmailNoFriend(emailsDb);
		emailsDb.close();

		if (emails == null) {
			mListener.onFnishEmailMatching();
			return true;
		}

		// Same batching as for phones: for example, 50 emails give one request and 51 give two.
		mEmailListCount = 0;
		// 送信するリクエスト数(MATCHING_LIST_NUM件ごと)
		mEmailListSize = (emails.size() + MATCHING_LIST_NUM - 1) / MATCHING_LIST_NUM;

		String table_ids = "";
		String local_address_name = "";
		String local_address_ids = "";
		String email_addresses = "";

		int count = 0;
		// Email addresses are sent as stored, with no conversion by country code.
		for (int i = 0; i < emails.size(); i++) {
			table_ids += emails.get(i).id + ",";
			local_address_name += emails.get(i).local_address_name + ",";
			local_address_ids += emails.get(i).local_address_id + ",";
			email_addresses += emails.get(i).email + ",";
			count++;
			if (count == MATCHING_LIST_NUM) {
				table_ids = table_ids.substring(0, table_ids.length() - 1);
				local_address_name = local_address_name.substring(0,
						local_address_name.length() - 1);
				local_address_ids = local_address_ids.substring(0,
						local_address_ids.length() - 1);
				email_addresses = email_addresses.substring(0,
						email_addresses.length() - 1);

				MatchingEmailListApi webapi = new MatchingEmailListApi(this);
				webapi.MatchingEmailList(table_ids, local_address_name,
						local_address_ids, mPref.user_code, mPref.user_token,
						email_addresses);

				table_ids = "";
				local_address_name = "";
				local_address_ids = "";
				email_addresses = "";
				count = 0;
			}
		}

		// Leftover partial batch, guarded the same way as the phone version.
		if (count != 0) {
			table_ids = table_ids.substring(0, table_ids.length() - 1);
			local_address_name = local_address_name.substring(0,
					local_address_name.length() - 1);
			local_address_ids = local_address_ids.substring(0,
					local_address_ids.length() - 1);
			email_addresses = email_addresses.substring(0,
					email_addresses.length() - 1);

			MatchingEmailListApi webapi = new MatchingEmailListApi(this);
			webapi.MatchingEmailList(table_ids, local_address_name,
					local_address_ids, mPref.user_code, mPref.user_token,
					email_addresses);
		}

		return true;
	}

	@Override
	public void onReturnMatchingEmailList(String table_ids,
			String local_adress_names, String local_address_ids, int error,
			int response_code, String result_codes, String user_ids,
			String email_addresses) {

		// Failed or mismatched email batches are counted without matching, as in the phone
		// handler.
		if (error != 0 || response_code != 0) {
			if (emailListCountUP() == mEmailListSize) {
				mListener.onFnishEmailMatching();
			}
			return;
		}

		String[] table_ids_array = table_ids.split(",", -1);
		String[] local_adress_names_array = local_adress_names.split(",", -1);
		String[] local_address_ids_array = local_address_ids.split(",", -1);
		String[] result_codes_array = result_codes.split(",", -1);
		String[] user_ids_array = user_ids.split(",", -1);

		if (table_ids_array.length != local_adress_names_array.length
				|| table_ids_array.length != local_address_ids_array.length
				|| table_ids_array.length != result_codes_array.length
				|| table_ids_array.length != user_ids_array.length) {
			if (emailListCountUP() == mEmailListSize) {
				mListener.onFnishEmailMatching();
			}
			return;
		}

		Activity activity = mActivity;

		// Each aligned entry goes through emailMatching, which links the email row once newUser
		// succeeds.
		for (int i = 0; i < user_ids_array.length; i++) {
			emailMatching(table_ids_array[i], local_adress_names_array[i],
					local_address_ids_array[i], error,
					Integer.parseInt(result_codes_array[i]), user_ids_array[i],
					activity);

		}

		if (emailListCountUP() == mEmailListSize) {
			mListener.onFnishEmailMatching();
		}
	}

	/**
	 * Same locking as phoneListCountUP, here for email batch replies.
	 */
	synchronized public int emailListCountUP() {
		return ++mEmailListCount;
	}

	/**
	 * 電話番号のマッチングをAPIを1件ずつ,sleepMsec間隔で送信します。
	 * この処理には時間がかかるのでAsyncTaskなどで実行することを推奨します。
	 * @param sleepMsec 一件ごとの待ち時間をmsecで指定
	 * @return 初期化前ならfalse それ以外はtrue
	 */
	public boolean phoneMatchingStart(int sleepMsec) {

		if (!mInit) {
			return false;
		}

		try {
			mListener = (MatchingListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(getTargetFragment().toString()
					+ " must implement ReceiveMsgListener");
		}

		if (mPref.phone_numbers == null || mPref.phone_numbers.equals("")) {
			mListener.onFnishPhoneMatching();
			return true;
		}

		PhonesDBOpenHelper phonesHelper = new PhonesDBOpenHelper(
				mActivity);
		SQLiteDatabase phonesDb = phonesHelper.getReadableDatabase();

		ArrayList<PhonesDBOpenHelper.getPhoneNoFriend> phones = phonesHelper
				.getPhoneNoFriend(phonesDb);
		phonesDb.close();

		if (phones == null) {
			mListener.onFnishPhoneMatching();
			return true;
		}

		// One request per phone. Matching finishes when mPhoneCount reaches mPhoneSize.
		mPhoneCount = 0;
		mPhoneSize = phones.size();

		String countryIso = WaZappUtils.getMatchingCountryIso(
				mActivity, mPref);

		for (int i = 0; i < mPhoneSize; i++) {

			String smsNumber = Utils.convertSMSNumberFromCountryCode(phones
					.get(i).phone_number, countryIso);

			// The calling thread sleeps for sleepMsec after each request, so this takes at least
			// size × sleepMsec milliseconds. An interrupted sleep is ignored and the loop goes on.
			MatchingPhoneApi webapi = new MatchingPhoneApi(this);
			webapi.MatchingPhone(phones.get(i).id,
					phones.get(i).local_address_name,
					phones.get(i).local_address_id, mPref.user_code,
					mPref.user_token, smsNumber);

			try {
				Thread.sleep(sleepMsec);
			} catch (final Exception mException) {
			}
		}

		return true;
	}

	@Override
	public void onReturnMatchingPhone(String table_id,
			String local_adress_name, String local_address_id, int error,
			int response_code, String user_id) {

		Activity activity = mActivity;

		// Single replies share phoneMatching with the batch path. Whether a row is linked depends
		// only on response_code.
		phoneMatching(table_id, local_adress_name, local_address_id, error,
				response_code, user_id, activity);

		// Every reply is counted, whether it matched or not.
		if (phoneCountUP() == mPhoneSize) {
			mListener.onFnishPhoneMatching();
		}
	}

	synchronized public int phoneCountUP() {
		return ++mPhoneCount;
	}

	/**
	 * メールアドレスをAPIを1件ずつ,sleepMsec間隔で送信します。
	 * この処理には時間がかかるのでAsyncTaskなどで実行することを推奨します。
	 * @param sleepMsec 一件ごとの待ち時間をmsecで指定
	 * @return 初期化前ならfalse それ以外はtrue
	 */
	public boolean emailMatchingStart(int sleepMsec) {

		if (!mInit) {
			return false;
		}
		try {
			mListener = (MatchingListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(getTargetFragment().toString()
					+ " must implement ReceiveMsgListener");
		}

		if (mPref.mails == null || mPref.mails.equals("")) {
			mListener.onFnishEmailMatching();
			return true;
		}

		EmailsDBOpenHelper emailsHelper = new EmailsDBOpenHelper(
				mActivity);
		SQLiteDatabase emailsDb = emailsHelper.getReadableDatabase();

		ArrayList<EmailsDBOpenHelper.getEmailNoFriend> emails = emailsHelper
				.getEmailNoFriend(emailsDb);
		emailsDb.close();

		if (emails == null) {
			mListener.onFnishEmailMatching();
			return true;
		}

		// One request per email row. The counter is reset before sending.
		mEmailCount = 0;
		mEmailSize = emails.size();

		for (int i = 0; i < mEmailSize; i++) {
			MatchingEmailApi webapi = new MatchingEmailApi(this);
			webapi.MatchingEmail(emails.get(i).id,
					emails.get(i).local_address_name,
					emails.get(i).local_address_id, mPref.user_code,
					mPref.user_token, emails.get(i).email);

			try {
				Thread.sleep(sleepMsec);
			} catch (final Exception mException) {
			}
		}

		return true;
	}

	@Override
	public void onReturnMatchingEmail(String table_id,
			String local_adress_name, String local_address_id, int error,
			int response_code, String user_id) {

		Activity activity = mActivity;

		emailMatching(table_id, local_adress_name, local_address_id, error,
				response_code, user_id, activity);

		// The listener is called when the reply count reaches the number of emails sent.
		if (emailCountUP() == mEmailSize) {
			mListener.onFnishEmailMatching();
		}
	}

	public synchronized int emailCountUP() {
		return ++mEmailCount;
	}

	/**
	 * Twitterのマッチングを行います。
	 * 
	 * @return 初期化前ならfalse それ以外はtrue
	 */
	public boolean twitterMatchingStart(int sleepMsec) {

		if (!mInit) {
			return false;
		}
		try {
			mListener = (MatchingListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(getTargetFragment().toString()
					+ " must implement ReceiveMsgListener");
		}

		// Without an access token, Twitter matching finishes at once.
		if (mPref.access_token == null || mPref.access_token.equals("")) {
			mListener.onFnishTwitterMatching();
			return true;
		}

		// The stored token and secret are decrypted before they are used.
		String token = Utils.stringDecryptionCommon(mPref.access_token);
		String secret = Utils.stringDecryptionCommon(mPref.access_token_secret);

		// A null result from the mutual-follow lookup ends matching at once.
		ArrayList<InviteTwitterParam> list = TwitterUtils.getMutualFollow(
				mPref.twitters, token, secret);

		if (list == null) {
			mListener.onFnishTwitterMatching();
			return true;
		}

		TwittersDBOpenHelper twittersHelper = new TwittersDBOpenHelper(
				mActivity);
		SQLiteDatabase twittersDb = twittersHelper.getReadableDatabase();

		HashMap<String, TwittersDBOpenHelper.twitterFriendDataReturn> twitterFriends = twittersHelper
				.getTwitterFriendData(twittersDb);
		twittersDb.close();

		// Drops mutual follows whose Twitter id is already a key in the twitters table. After a
		// removal, i is stepped back so the item that moved into that slot is checked. For
		// example, in [A, B, C] with A known, A is removed and B is checked next.
		if (twitterFriends != null) {
			for (int i = 0; i < list.size(); i++) {
				TwittersDBOpenHelper.twitterFriendDataReturn item = twitterFriends.get(list.get(i)
						.getTwitterId());

				if (item != null) {
					list.remove(i);
					i--;
				}
			}

			// If every mutual follow is already known, matching ends here. When the table read
			// returns null, nothing is filtered out.
			if (list.size() == 0) {
				mListener.onFnishTwitterMatching();
				return true;
			}
		}

		// The size is taken after filtering, so the finish check counts only the requests actually
		// sent.
		mTwitterCount = 0;
		mTwitterSize = list.size();

		for (int i = 0; i < mTwitterSize; i++) {
			MatchingTwitterApi webapi = new MatchingTwitterApi(this);
			webapi.MatchingTwitter(list.get(i).getScreenName(), mPref.user_code,
					mPref.user_token, list.get(i).getTwitterId());

			try {
				Thread.sleep(sleepMsec);
			} catch (final Exception mException) {

			}
		}

		return true;
	}

	@Override
	public void onReturnMatchingTwitter(String twitter_name,
			String twitter_id, int error, int response_code, String user_id) {

		// Codes 0 and 303 are both handled as matches. The error argument is not checked here.
		if (response_code == 0 || response_code == 303) {

			// A reply that names the user's own id is only counted.
			if (!mPref.user_id.equals(user_id)) {

				// Passing twitter_name makes newUser store the Twitter name on the friend row
				// instead of address fields.
				boolean ret = newUser(null, null, null, user_id, twitter_name,
						mActivity);
				if (ret) {
					TwittersDBOpenHelper twittersHelper = new TwittersDBOpenHelper(
							mActivity);
					SQLiteDatabase twittersDb = twittersHelper
							.getReadableDatabase();

					// If the Twitter id already has a row, that row is updated with the user id
					// and name; otherwise a new row is inserted.
					String id = twittersHelper.isInserted(twittersDb,
							twitter_id);

					if (id != null) {
						twittersHelper.updateTwitters(twittersDb, id, user_id,
								null, twitter_name, "1", null);

					} else {
						twittersHelper.insertTwitters(twittersDb, user_id,
								twitter_id, twitter_name, "1", null);
					}
					twittersDb.close();
				}
			}
		}

		// Counted on every path, so a reply that does not match still moves toward the finish
		// call.
		if (TwitterCountUP() == mTwitterSize) {
			mListener.onFnishTwitterMatching();
		}
	}

	public synchronized int TwitterCountUP() {
		return ++mTwitterCount;
	}

	/**
	 * Shared by all three matching paths. Because it is static, it loads preferences itself. It
	 * fetches the profile synchronously and returns false on any error, on 303 or on any other
	 * non-zero code, so the caller links nothing. Otherwise it inserts or updates the friend row
	 * and returns true.
	 */
	public static boolean newUser(String table_id, String local_address_name,
			String local_address_id, String userId, String twitter_name,
			Activity activity) {

		WaZappPreference pref = new WaZappPreference(activity);
		pref.allLoadMydata();

		{
			GetProfileApi webapi = new GetProfileApi();
			GetProfileApi.GetProfileReturn ret = webapi.GetProfileSync(pref.user_code,
					pref.user_token, userId);

			if (ret.error != 0)
				return false;
			if (ret.response_code == 303) {
				return false;
			}
			if (ret.response_code != 0)
				return false;

			// The friends database is opened only after every early return, and each branch below
			// closes it.
			FriendsDBOpenHelper friendHelper = new FriendsDBOpenHelper(activity);
			SQLiteDatabase friendDb = friendHelper.getReadableDatabase();

			// One timestamp is used for both time arguments, so they match exactly.
			String now = Utils.getCurrentTimestamp();

			// isknowUser returning null means the user is new, so the row is inserted. A null
			// twitter_name marks the phone or email path, which stores the local address name and
			// id. The Twitter path stores the name and leaves the address fields null.
			if (friendHelper.isknowUser(friendDb, userId) == null) {
				if (twitter_name == null) {
					friendHelper.insertFriendData(friendDb, userId,
							ret.wazapp_id, ret.wazapp_name, ret.country,
							ret.area, ret.birthday, ret.language, ret.gender,
							local_address_name, null, local_address_id, null,
							"1", null, "1", null, "1", now, now);
				} else {
					friendHelper.insertFriendData(friendDb, userId,
							ret.wazapp_id, ret.wazapp_name, ret.country,
							ret.area, ret.birthday, ret.language, ret.gender,
							null, twitter_name, null, null, null, "1", "1",
							null, "1", now, now);
				}
				friendDb.close();
			} else {
				if (twitter_name == null) {
					friendHelper.updateFriendData(friendDb, userId,
							ret.wazapp_id, ret.wazapp_name, ret.country,
							ret.area, ret.birthday, ret.language, ret.gender,
							local_address_name, null, local_address_id, null,
							"1", null, null, null, "1", null, now, now);
				} else {
					friendHelper.updateFriendData(friendDb, userId,
							ret.wazapp_id, ret.wazapp_name, ret.country,
							ret.area, ret.birthday, ret.language, ret.gender,
							null, twitter_name, null, null, null, "1", null,
							null, "1", null, now, now);
				}
				friendDb.close();
			}
		}
		return true;
	}

	/**
	 * Static, so both the batch and single phone replies can use it. Own-user replies and replies
	 * with other codes change nothing.
	 */
	public static void phoneMatching(String table_id,
			String local_adress_name, String local_address_id, int error,
			int response_code, String user_id, Activity activity) {

		WaZappPreference pref = new WaZappPreference(activity);
		pref.allLoadMydata();

		if (response_code == 0 || response_code == 303) {

			if (!pref.user_id.equals(user_id)) {
				boolean ret = newUser(table_id, local_adress_name,
						local_address_id, user_id, null, activity);
				if (ret) {
					PhonesDBOpenHelper phonesHelper = new PhonesDBOpenHelper(
							activity);
					SQLiteDatabase phonesDb = phonesHelper.getReadableDatabase();
					// The phone row is linked to the user id only after newUser has written the
					// friend row.
					phonesHelper.updatePhones(phonesDb, table_id, null, null,
							user_id, null);
					phonesDb.close();
				}
			}
		}

	}

	/**
	 * Works like phoneMatching. It also passes "1" as the last argument to updateEmails.
	 */
	public static void emailMatching(String table_id,
			String local_adress_name, String local_address_id, int error,
			int response_code, String user_id, Activity activity) {

		WaZappPreference pref = new WaZappPreference(activity);
		pref.allLoadMydata();

		if (response_code == 0 || response_code == 303) {
			if (!pref.user_id.equals(user_id)) {
				boolean ret = newUser(table_id, local_adress_name,
						local_address_id, user_id, null, activity);
				if (ret) {
					EmailsDBOpenHelper emailsHelper = new EmailsDBOpenHelper(
							activity);
					SQLiteDatabase emailsDb = emailsHelper.getReadableDatabase();
					emailsHelper.updateEmails(emailsDb, table_id, null, null,
							user_id, null, "1");
					emailsDb.close();
				}
			}
		}

	}
}
