/*
 * Shows and edits the account details registered for the user: the ID, phone numbers, email
 * addresses, one Twitter name and the ID-search permission. On creation it first draws what the
 * preferences already hold. It then shows a blocking spinner and asks the server for the
 * registered accounts. That callback rewrites the stored phone and mail lists and requests the ID
 * info, whose callback stores the permission, redraws and closes the spinner. Long-pressing a row
 * remembers its index and opens a list dialog whose first item starts the matching inactivate
 * call; each inactivate callback removes that index from the comma-separated preference and
 * redraws the list.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.zallalix.WaZapp.DialogFragment.ListDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment.YesNoListener;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.TwitterUtils;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.webapi.EmailInactivateApi;
import jp.zallalix.WaZapp.webapi.EmailInactivateApi.EmailInactivateListener;
import jp.zallalix.WaZapp.webapi.GetRegistAccountApi;
import jp.zallalix.WaZapp.webapi.GetRegistAccountApi.GetRegistAccountListener;
import jp.zallalix.WaZapp.webapi.GetWazappidInfoApi;
import jp.zallalix.WaZapp.webapi.GetWazappidInfoApi.GetWazappidInfoListener;
import jp.zallalix.WaZapp.webapi.PhoneInactivateApi;
import jp.zallalix.WaZapp.webapi.PhoneInactivateApi.PhoneInactivateListener;
import jp.zallalix.WaZapp.webapi.SearchPermissionRegistApi;
import jp.zallalix.WaZapp.webapi.SearchPermissionRegistApi.SearchPermissionRegistListener;
import jp.zallalix.WaZapp.webapi.TwitterInactivateApi;
import jp.zallalix.WaZapp.webapi.TwitterInactivateApi.TwitterInactivateListener;

/**
 * アカウント情報登録画面
 *
 */
public class RegistAccountFragment extends Fragment implements ListDialogFragment.ListSelectListener,
PhoneInactivateListener, EmailInactivateListener, TwitterInactivateListener, YesNoListener,
GetRegistAccountListener, SearchPermissionRegistListener, GetWazappidInfoListener {
	/**
	 * Captured in onCreateView; its layout inflater builds every account row.
	 */
	private Activity mActivity;
	/**
	 * The fragment itself, kept so anonymous listeners and the Twitter thread can pass it where a
	 * dialog or web API listener is needed, since this inside them is the inner object.
	 */
	private Fragment mThis;
	/**
	 * Cached account data; fields such as phone_numbers reflect the last load or commit made
	 * through this object.
	 */
	private WaZappPreference mPref;
	/**
	 * Created with the fragment, so it is bound to the looper of the thread that constructs it;
	 * callbacks post through it to change views on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * One spinner shared by every request; it is not cancelable, so each request path must end in
	 * a dismiss.
	 */
	private ProgressDialog mProgressDialog;
	private int mEndCount = 0;
	
	private RelativeLayout mMyPassword;
	private RelativeLayout mWazappIdSearch;
	private RelativeLayout mMyQrCode;
	
	private ImageView mAddPhoneBtn;
	private ImageView mAddEmailBtn;
	private ImageView mAddTwitterBtn;
	
	private TextView mMyWaZappId;
	private LinearLayout mPhoneNumber;
	private LinearLayout mEmailNumber;
	private LinearLayout mTwitterNumber;
    
	private CheckBox mPermitCheckBox;
	
	/**
	 * Index into the split list of the row last long-pressed; the delete choice and the inactivate
	 * callback both read it, so it must stay the same between them.
	 */
	private int delPos;
	/**
	 * The row view last long-pressed.
	 */
	private View delView;
	/**
	 * Dialog tags; onSelectList compares the tag returned by the list dialog with these to pick
	 * which account to inactivate.
	 */
	private static final String TAG_PHONE_DEL		= "phone_del";
	private static final String TAG_EMAIL_DEL		= "email_del";
	private static final String TAG_TWITTER_DEL		= "twitter_del";
	public static String TAG_PASSWORD_NOT_SET		= "password_not_set";
	/**
	 * Tag given to the single-button error dialog; onYesButton and onNoButton do nothing with it.
	 */
	public static String TAG_ERROR					= "error";
	
	/**
	 * コンストラクタ
	 */
    public RegistAccountFragment() {
    }
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    
	    // attachToRoot is false because the fragment manager attaches the returned view itself.
	    View v = inflater.inflate(R.layout.fragment_regist_account, container, false);
	    
	    mActivity = getActivity();
	    mThis = this;
	    
	    mPref = new WaZappPreference(getActivity());
	    
	    // My data and the password flag must be loaded before the rows are drawn and before the
	    // password row's click handler reads set_pass.
	    mPref.allLoadMydata();
	    mPref.loadSetPass();
		
		mMyPassword = (RelativeLayout)v.findViewById(R.id.my_password_content);
		mWazappIdSearch = (RelativeLayout)v.findViewById(R.id.wazapp_id_search_content);
		mMyQrCode = (RelativeLayout)v.findViewById(R.id.my_qr_content);
		mPermitCheckBox = (CheckBox)v.findViewById(R.id.permit_check_box);
		
		mAddPhoneBtn = (ImageView) v.findViewById(R.id.phone_add_btn);
		mAddEmailBtn = (ImageView) v.findViewById(R.id.email_add_btn);
		mAddTwitterBtn = (ImageView) v.findViewById(R.id.twitter_add_btn);
		
		mMyWaZappId = (TextView)v.findViewById(R.id.my_wazapp_id_text);
		mPhoneNumber = (LinearLayout)v.findViewById(R.id.phone_number_content);
		mEmailNumber = (LinearLayout)v.findViewById(R.id.email_number_content);
		mTwitterNumber = (LinearLayout)v.findViewById(R.id.twitter_number_content);
		
		dispWaZappID();
		// The box shows search as allowed when the stored value is "1" or missing (null); any
		// other value unchecks it. The listener is attached only further down, so this initial
		// setChecked sends no request.
		if(mPref.wazapp_id_search_permit != null && !mPref.wazapp_id_search_permit.equals("1")) mPermitCheckBox.setChecked(false);
		else																		  mPermitCheckBox.setChecked(true);
		
		// Rows are drawn only for a non-empty list, because splitting "" would still yield one
		// empty entry.
		if(mPref.phone_numbers != null && !mPref.phone_numbers.equals(""))
		{
			dispPhoneNumber();
		}
		
		if(mPref.mails != null && !mPref.mails.equals(""))
		{
			dispEmail();
		}
		
		if(mPref.twitters != null && !mPref.twitters.equals(""))
		{
			dispTwitter();
		}
		mMyPassword.setOnClickListener(onMyPasswordListener);
		mWazappIdSearch.setOnClickListener(onWazappIdSearchListener);
		mMyQrCode.setOnClickListener(onQrCodeListener);
		mPermitCheckBox.setOnCheckedChangeListener(onPermitCheckedChange);
		mAddPhoneBtn.setOnClickListener(onPhoneListener);
		mAddEmailBtn.setOnClickListener(onEmailListener);
		mAddTwitterBtn.setOnClickListener(onTwitterListener);
		
		// The spinner must exist before any request shows it; it stays up until dispData, reached
		// through the GetRegistAccount and then GetWazappidInfo callbacks, dismisses it.
		initProgress();
		GetRegistAccountApi getaccount_webapi = new GetRegistAccountApi(this);
		getaccount_webapi.GetRegistAccount(mPref.user_code, mPref.user_token);
		mProgressDialog.show();
		
	    return v;
	}
	
   @Override 
   public void onActivityCreated (Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
   }

	private void dispWaZappID()
	{
		mMyWaZappId.setText(mPref.wazapp_id);
	}
	
	/**
	 * Adds one row per comma-separated number, pairing entry i of phone_numbers with entry i of
	 * phone_number_country_codes, so both lists must have the same count. With numbers "111,222"
	 * and codes "81,1" the rows read "+81 111" and "+1 222". Callers clear mPhoneNumber first, or
	 * rows would repeat.
	 */
	private void dispPhoneNumber()
	{
		String[] phoneNumbers = mPref.phone_numbers.split(",");
		String[] countryCodes = mPref.phone_number_country_codes.split(",");
		for(int i = 0; i < phoneNumbers.length; i++)
		{
			View view = mActivity.getLayoutInflater().inflate(R.layout.sub_account, null);
        	mPhoneNumber.addView(view);
        	
        	TextView text = (TextView)view.findViewById(R.id.setting_text);
        	text.setText(("+" + countryCodes[i] + " " + phoneNumbers[i]));
        	
        	// The tag is the row's index in the split list; the long-click handler uses it to find
        	// the same entry again.
        	view.setTag(i);
        	view.setOnLongClickListener(mOnPhoneLongClick);
		}
	}
	
	/**
	 * Adds one row per comma-separated address, tagged with its index; the container must be
	 * cleared first by the caller when redrawing.
	 */
	private void dispEmail()
	{
		String[] mails = mPref.mails.split(",");
		for(int i = 0; i < mails.length; i++)
		{
			View view = mActivity.getLayoutInflater().inflate(R.layout.sub_account, null);
        	mEmailNumber.addView(view);
        	
        	TextView text = (TextView)view.findViewById(R.id.setting_text);
        	text.setText(mails[i]);
        	
        	view.setTag(i);
        	view.setOnLongClickListener(mOnEmailLongClick);
		}
	}
	
	/**
	 * Shows the single stored Twitter name prefixed with "@" and hides the add button, since only
	 * one account is kept; the row's tag is always 0.
	 */
	private void dispTwitter()
	{
		String twitters = mPref.twitters;
		View view = mActivity.getLayoutInflater().inflate(R.layout.sub_account, null);
    	mTwitterNumber.addView(view);
    	
    	TextView text = (TextView)view.findViewById(R.id.setting_text);
    	text.setText("@" + twitters);
    	
    	view.setTag(0);
    	view.setOnLongClickListener(mOnTwitterLongClick);
    	
    	mAddTwitterBtn.setVisibility(View.GONE);
	}
	
	/**
	 * Opens the change screen when a password is already set and the register screen otherwise,
	 * sliding it in and pushing a back-stack entry named after that screen.
	 */
	OnClickListener onMyPasswordListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			Fragment fragment = null;
			String backStackName = "";
			if(mPref.set_pass) {
				fragment = new ChangePasswordFragment();
				backStackName = "ChangePasswordFragment";
			}
			else {
				fragment = new RegistPasswordFragment();
				backStackName = "RegistPasswordFragment";
			}
			
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
			ft.replace(R.id.setting_content, fragment);
			ft.addToBackStack(backStackName);
			ft.commit();
		}
	};
	
	/**
	 * Tapping anywhere on the search row toggles the box, so the row and the box share one path to
	 * the server.
	 */
	OnClickListener onWazappIdSearchListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// the checkbox's listener sends the change
			if(mPermitCheckBox.isChecked()) {
				mPermitCheckBox.setChecked(false);
			}
			else {
				mPermitCheckBox.setChecked(true);
			}
		}
	};
	
	OnClickListener onQrCodeListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			/**
			 * マイQRコード画面を開く
			 */
            Bundle args = new Bundle();
            // Passes the label for the QR screen's back button as an argument.
            args.putString(MyQRCodeFragment.KEY_BUTTON_TEXT, getActivity().getResources().getString(R.string.app_setting_account_my_qr_back));
			Fragment fragment = new MyQRCodeFragment();
			fragment.setArguments(args);
			
	        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
	        setAnimation(ft);
	        ft.replace(R.id.setting_content, fragment);
	        ft.addToBackStack("MyQRCodeFragment");
	        ft.commit();
		}
	};
	
	/**
	 * Uses the same fade for enter, exit and both back-stack pops.
	 */
	private void setAnimation(FragmentTransaction ft) {
		ft.setCustomAnimations(R.anim.fadein2, R.anim.fadeout2, R.anim.fadein2, R.anim.fadeout2);
	}
	
	/**
	 * Every checked change made while this listener is attached sends the new state to the server;
	 * code that sets the box from stored data detaches it first.
	 */
	OnCheckedChangeListener onPermitCheckedChange = new OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			permitChamge(isChecked);
		}
	};
	
	OnClickListener onPhoneListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The add mode constant tells the phone screen to register a new number rather than
			// edit one.
			Fragment fragment = new RegistPhoneNumberFragment(RegistPhoneNumberFragment.MODE_ADD);
			
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
			ft.replace(R.id.setting_content, fragment);
			ft.addToBackStack("AddPhoneNumberFragment");
			ft.commit();
		}
	};
	
	OnClickListener onEmailListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Fragment fragment = new RegistEmailFragment();
			
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
			ft.replace(R.id.setting_content, fragment);
			ft.addToBackStack("RegistEmailFragment");
			ft.commit();
		}
	};
	
	OnClickListener onTwitterListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Fragment fragment = new RegistTwitterFragment();
			
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
			ft.replace(R.id.setting_content, fragment);
			ft.addToBackStack("RegistTwitterFragment");
			ft.commit();
		}
	};
	
	private OnLongClickListener mOnPhoneLongClick = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// The index comes from the row's tag, and the stored numbers are split again so the
			// dialog title shows the number without its country code.
			int pos = (Integer)v.getTag();
			String[] phoneNumbers = mPref.phone_numbers.split(",");
			
			// Item 0 is delete and item 1 is cancel; onSelectList acts only on index 0.
			String[]items = {getActivity().getResources().getString(R.string.app_setting_account_phone_del),
							 getActivity().getResources().getString(R.string.regist_profile_select_cancel)};
			ListDialogFragment dialogFragment = new ListDialogFragment((ListDialogFragment.ListSelectListener)mThis);
			Bundle args = new Bundle();
	        args.putString("title", phoneNumbers[pos]);
	        args.putString("Tag", TAG_PHONE_DEL);
	        args.putStringArray("items", items);
	        dialogFragment.setArguments(args);
	        dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	        
	        // The dialog answers later through onSelectList, which reads these saved values.
	        delPos = pos;
	        delView = v;
	        
			// Returning true consumes the long press so no click follows it.
			return true;
		}
	};
	
	private OnLongClickListener mOnEmailLongClick = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			int pos = (Integer)v.getTag();
			String[] emails = mPref.mails.split(",");
			String email = emails[pos];
			
			String[]items = {getActivity().getResources().getString(R.string.app_setting_account_email_del),
					 getActivity().getResources().getString(R.string.regist_profile_select_cancel)};
			ListDialogFragment dialogFragment = new ListDialogFragment((ListDialogFragment.ListSelectListener)mThis);
			Bundle args = new Bundle();
	        args.putString("title", email);
	        args.putString("Tag", TAG_EMAIL_DEL);
	        args.putStringArray("items", items);
	        dialogFragment.setArguments(args);
	        dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	        
	        delPos = pos;
	        delView = v;
	        
			return true;
		}
	};
	
	private OnLongClickListener mOnTwitterLongClick = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			int pos = (Integer)v.getTag();
			
			String[]items = {getActivity().getResources().getString(R.string.app_setting_account_twitter_del),
					 getActivity().getResources().getString(R.string.regist_profile_select_cancel)};
			ListDialogFragment dialogFragment = new ListDialogFragment((ListDialogFragment.ListSelectListener)mThis);
			Bundle args = new Bundle();
	        // The title is the stored name without the "@" shown in the row.
	        args.putString("title", mPref.twitters);
	        args.putString("Tag", TAG_TWITTER_DEL);
	        args.putStringArray("items", items);
	        dialogFragment.setArguments(args);
	        dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	        
	        delPos = pos;
	        delView = v;
	        
			return true;
		}
	};
	
	@Override
	public void onSelectList(String tag, int select) {
		if(select == 0) {
			if(tag.equals(TAG_PHONE_DEL)) {
				String[] phoneNumbers = mPref.phone_numbers.split(",");
				String[] countryCodes = mPref.phone_number_country_codes.split(",");
				// Joins the number and its country code into SMS form, then drops a leading '+' so
				// the value is sent without it, e.g. "+81111" becomes "81111".
				String smsNumber = Utils.convertSMSNumberFromCountryCode(phoneNumbers[delPos], countryCodes[delPos]);
				if(smsNumber.charAt(0) == '+') {
					smsNumber = smsNumber.substring(1);
				}
				PhoneInactivateApi phone_webapi = new PhoneInactivateApi(this);
				phone_webapi.PhoneInactivate(mPref.user_code, mPref.user_token, smsNumber);
				mProgressDialog.show();
			}
			else if(tag.equals(TAG_EMAIL_DEL)) {
				String[] emails = mPref.mails.split(",");
				EmailInactivateApi email_webapi = new EmailInactivateApi(this);
				email_webapi.EmailInactivate(mPref.user_code, mPref.user_token, emails[delPos]);
				mProgressDialog.show();
			}
			else if(tag.equals(TAG_TWITTER_DEL)) {
				// Decrypting the stored token and secret, looking up the Twitter ID and the
				// inactivate call all run on a new thread, while the spinner is shown at once on
				// the calling thread.
				new Thread(new Runnable() {
			        @Override
					public void run(){
			        	String token = Utils.stringDecryptionCommon(mPref.access_token);
						String secret = Utils.stringDecryptionCommon(mPref.access_token_secret);
						long id = TwitterUtils.getTwitterId(token, secret);
			        	TwitterInactivateApi twitter_webapi = new TwitterInactivateApi(mThis);
			        	// The numeric ID is sent as its decimal string.
			        	twitter_webapi.TwitterInactivate(mPref.user_code, mPref.user_token, (id + ""));
			        }
			    }).start();
				mProgressDialog.show();
			}
		}
	}
	
	private void permitChamge(boolean isChecked) {
		String permit = "";
		// Sends "1" to allow and "2" to deny, matching how the stored value sets the box; the
		// spinner stays until onReturnSearchPermissionRegist.
		permit = isChecked ? "1" : "2";
		SearchPermissionRegistApi webapi = new SearchPermissionRegistApi(this);
        webapi.SearchPermissionRegist(mPref.user_code, mPref.user_token, permit);
        mProgressDialog.show();
	}
	
	@Override
	public void onReturnPhoneInactivate(int error, int response_code) {
		mProgressDialog.dismiss();
		if(error != 0) {
			errorPopUp(getActivity().getResources().getString(R.string.failed_phone_inactive) + "\nErrorCode:" + error);
		}
		else {
			if(response_code != 0) {
				errorPopUp(getActivity().getResources().getString(R.string.failed_phone_inactive) + "\nErrorCode:" + response_code);
			}
			else {
				String[] phoneNumbers = mPref.phone_numbers.split(",");
				String[] countryCodes = mPref.phone_number_country_codes.split(",");
				String newPhoneNumber = "";
				String newCountryCode = "";
				// Rebuilds both lists without entry delPos, keeping numbers and codes aligned.
				// With "111,222,333" and delPos 1 the loop gives "111,333," and the trailing comma
				// is cut to "111,333"; deleting the only entry leaves "".
				for(int i = 0; i < phoneNumbers.length; i++)
				{
					if(i == delPos) continue;
					newPhoneNumber += phoneNumbers[i] + ",";
					newCountryCode += countryCodes[i] + ",";
				}
				if(newPhoneNumber.length() > 0)  newPhoneNumber = newPhoneNumber.substring(0, newPhoneNumber.length() - 1);
				if(newCountryCode.length() > 0)  newCountryCode = newCountryCode.substring(0, newCountryCode.length() - 1);
				
				// The commit comes before the posted redraw, which reads the updated fields.
				mPref.beginEdit();
				mPref.setPhoneNumbers(newPhoneNumber);
				mPref.setPhoneNumberCountryCodes(newCountryCode);
				mPref.editCommitMyData();
				
				// The redraw is posted so view changes run on the handler's thread; rows are
				// rebuilt from the new list so every tag again matches its index.
				mHandler.post(new Runnable() {
			        @Override
			        public void run() {
			        	mPhoneNumber.removeAllViews();
			        	if(mPref.phone_numbers != null && !mPref.phone_numbers.equals(""))
						{
			        		dispPhoneNumber();
						}
			        }
			    });
			}
		}
	}
	
	@Override
	public void onReturnEmailInactivate(int error, int response_code) {
		mProgressDialog.dismiss();
		if(error != 0) {
			errorPopUp(getActivity().getResources().getString(R.string.failed_email_inactive) + "\nErrorCode:" + error);
		}
		else {
			if(response_code != 0) {
				errorPopUp(getActivity().getResources().getString(R.string.failed_email_inactive) + "\nErrorCode:" + response_code);
			}
			else {
				// Same removal as for phones: "a,b,c" with delPos 2 becomes "a,b", and removing
				// the only address leaves "".
				String[] emails = mPref.mails.split(",");
				String newEmail = "";
				for(int i = 0; i < emails.length; i++)
				{
					if(i == delPos) continue;
					newEmail += emails[i] + ",";
				}
				if(newEmail.length() > 0)  newEmail = newEmail.substring(0, newEmail.length() - 1);
				mPref.beginEdit();
				mPref.setMails(newEmail);
				mPref.editCommitMyData();
				
				mHandler.post(new Runnable() {
			        @Override
			        public void run() {
			        	mEmailNumber.removeAllViews();
			        	if(mPref.mails != null && !mPref.mails.equals(""))
						{
			        		dispEmail();
						}
			        }
			    });
			}
		}
	}
	
	@Override
	public void onReturnTwitterInactivate(int error, int response_code) {
		mProgressDialog.dismiss();
		if(error != 0) {
			errorPopUp(getActivity().getResources().getString(R.string.failed_twitter_inactive) + "\nErrorCode:" + error);
		}
		else {
			if(response_code != 0) {
				errorPopUp(getActivity().getResources().getString(R.string.failed_twitter_inactive) + "\nErrorCode:" + response_code);
			}
			else {
				// Only one Twitter account is kept, so success clears the name and both tokens
				// rather than removing by index.
				mPref.beginEdit();
				mPref.setTwitters(null);
				mPref.setTwitterAccessToken(null);
				mPref.setTwitterAccessTokenSecret(null);
				mPref.editCommitMyData();
				
				mHandler.post(new Runnable() {
			        @Override
			        public void run() {
			        	mTwitterNumber.removeAllViews();
			        	if(mPref.twitters != null && !mPref.twitters.equals(""))
						{
			        		dispTwitter();
						}
			        	else {
			        		// With the name cleared the add button is shown again, undoing the
			        		// hide done when the row was drawn.
			        		mAddTwitterBtn.setVisibility(View.VISIBLE);
			        	}
			        }
			    });
			}
		}
	}
	
	/**
	 * Shows msg in a dialog with a single close button, tagged TAG_ERROR.
	 */
	public void errorPopUp(String msg) {
		YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
		Bundle args = new Bundle();
        args.putString("Tag", TAG_ERROR);
        args.putString("YesBtn", getActivity().getResources().getString(R.string.close));
        args.putString("Msg", msg);
        dialogFragment.setArguments(args);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	/**
	 * Builds the spinner used by every request; it must run before the first show().
	 */
	private void initProgress() {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
	}
	
	/**
	 * The error dialog needs no follow-up, so both buttons are ignored.
	 */
	@Override
	public void onYesButton(String tag) {

	}
	
	@Override
	public void onNoButton(String tag) {

	}
	
	@Override
	public void onReturnGetRegistAccount(int error, int response_code, String phone_numbers,
			String email_addresses) {
		if(error == 0 && response_code == 0) {
			mPref.beginEdit();
			// An empty value or the literal "null" clears both phone lists.
			if(phone_numbers != null && !phone_numbers.equals("") && !phone_numbers.equals("null")) {
				String[] phones = phone_numbers.split(",");
				String newPhoneNumbers				  = "";
				String newPhoneNumberCountryCodes	  = "";
				for(int i = 0; i < phones.length; i++)
				{
					if(phones.equals("") || phones[i].equals("null")) continue;
					// Each SMS-form entry is split into number and country code; entries for which
					// the split returns null are dropped, and if none remain both lists are
					// cleared.
					String[] splitNum = Utils.splitSMSNumberToPhoneNumberAndCountryCode(phones[i]);
					if(splitNum != null) {
						newPhoneNumbers 			 += splitNum[0] + ",";
						newPhoneNumberCountryCodes	 += splitNum[1] + ",";
					}
				}
				// Both lists grew together, so both are non-empty here and each loses its trailing
				// comma.
				if(!newPhoneNumbers.equals("")) {
					newPhoneNumbers 			 = newPhoneNumbers.substring(0, newPhoneNumbers.length() - 1);
					newPhoneNumberCountryCodes	 = newPhoneNumberCountryCodes.substring(0, newPhoneNumberCountryCodes.length() - 1);
					mPref.setPhoneNumbers(newPhoneNumbers);
					mPref.setPhoneNumberCountryCodes(newPhoneNumberCountryCodes);
				}
				else {
					mPref.setPhoneNumbers(null);
					mPref.setPhoneNumberCountryCodes(null);
				}
			}
			else {
				mPref.setPhoneNumbers(null);
				mPref.setPhoneNumberCountryCodes(null);
			}
			// An empty value or the literal "null" clears the mail list, as does a list whose
			// entries are all skipped.
			if(email_addresses != null && !email_addresses.equals("") && !email_addresses.equals("null")) {
				String[] mails = email_addresses.split(",");
				String newMails	 				    = "";
				for(int i = 0; i < mails.length; i++)
				{
					// Each mail is copied as given; an entry that is the string "null" is
					// skipped.
					if(mails.equals("") || mails[i].equals("null")) continue;
					newMails 					 += mails[i] + ",";
				}
				if(!newMails.equals("")) {
					newMails 					 = newMails.substring(0, newMails.length() - 1);
					mPref.setMails(newMails);
				}
				else mPref.setMails(null);
			}
			else mPref.setMails(null);
			// One commit writes both lists before the next request reads the preferences.
			mPref.editCommitMyData();
			GetWazappidInfoApi webapi = new GetWazappidInfoApi(this);
		    webapi.GetWazappidInfo(mPref.user_code, mPref.user_token);
		}
		else {
			GetWazappidInfoApi webapi = new GetWazappidInfoApi(this);
		    webapi.GetWazappidInfo(mPref.user_code, mPref.user_token);
		}
	}
	
	/**
	 * Posted to the handler thread: closes the spinner, sets the box from the stored permission
	 * and redraws phones and mails from the cache. The Twitter row is left as drawn in
	 * onCreateView.
	 */
	private void dispData() {
		mHandler.post(new Runnable() {
	        @Override
	        public void run() {
	        	mProgressDialog.dismiss();
	        	// Detached so setting the box from stored data sends no permission request.
	        	mPermitCheckBox.setOnCheckedChangeListener(null);
	        	if(mPref.wazapp_id_search_permit != null && !mPref.wazapp_id_search_permit.equals("1")) mPermitCheckBox.setChecked(false);
				else																		  mPermitCheckBox.setChecked(true);
	        	mPermitCheckBox.setOnCheckedChangeListener(onPermitCheckedChange);
	        	
	        	mPhoneNumber.removeAllViews();
	        	if(mPref.phone_numbers != null && !mPref.phone_numbers.equals(""))
				{
					dispPhoneNumber();
				}
	        	
	        	mEmailNumber.removeAllViews();
	        	if(mPref.mails != null && !mPref.mails.equals(""))
				{
					dispEmail();
				}
	        }
	    });
	}
	
	/** Turns the checkbox back without its listener, which would send the change again. */
	private void revertPermitCheckBox() {
		mPermitCheckBox.setOnCheckedChangeListener(null);
		mPermitCheckBox.setChecked(!mPermitCheckBox.isChecked());
		mPermitCheckBox.setOnCheckedChangeListener(onPermitCheckedChange);
	}

	@Override
	public void onReturnSearchPermissionRegist(final int error, final int response_code, final String permission) {
		// Runs on the handler thread because it shows dialogs and changes the box. On failure the
		// box is flipped back so it again shows the state before the tap; on success the returned
		// permission is stored.
		mHandler.post(new Runnable() {
	        @Override
	        public void run() {
	        	mProgressDialog.dismiss();
	    		if(error != 0) {
	    			errorPopUp(getActivity().getResources().getString(R.string.failed_search_permission_regist) + "\nErrorCode:" + error);
	    			revertPermitCheckBox();
	    		}
	    		else {
	    			if(response_code != 0) {
	    				errorPopUp(getActivity().getResources().getString(R.string.failed_search_permission_regist) + "\nErrorCode:" + response_code);
	    				revertPermitCheckBox();
	    			}
	    			else {
	    				mPref.beginEdit();
	    				mPref.setWazappIdSearchPermit(permission);
	    				mPref.editCommitMyData();
	    			}
	    		}
	        }
	    });
	}
	
	@Override
	public void onReturnGetWazappidInfo(int error, int response_code, String wazapp_id, String permission) {
		if(error == 0 && response_code == 0) {
			mPref.beginEdit();
			mPref.setWazappIdSearchPermit(permission);
			mPref.editCommitMyData();
			dispData();
		}
		else {
			dispData();
		}
	}
}
