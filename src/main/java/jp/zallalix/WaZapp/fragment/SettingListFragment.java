/*
 * Settings menu fragment: each row either swaps a child fragment into the setting_content
 * container on the back stack, or launches an activity in this package by class name. The
 * delete-account button opens a yes/no dialog. Confirming it calls AccountInactiveApi with the
 * stored user code and token and shows a blocking spinner, and the API reports back through
 * onReturnAccountInactive. On success, the stored profile preferences, seven local databases and
 * the saved QR code file are cleared, and then the host activity is asked to move to the
 * registration activity. onAttach must run first so the host's ActivityCallback is available at
 * that point.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import jp.zallalix.WaZapp.DB.EmailsDBOpenHelper;
import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper;
import jp.zallalix.WaZapp.DB.MessageDBOpenHelper;
import jp.zallalix.WaZapp.DB.PhonesDBOpenHelper;
import jp.zallalix.WaZapp.DB.RequestDBOpenHelper;
import jp.zallalix.WaZapp.DB.ThreadDBOpenHelper;
import jp.zallalix.WaZapp.DB.TwittersDBOpenHelper;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.callback.ActivityCallback;
import jp.zallalix.WaZapp.webapi.AccountInactiveApi;

public class SettingListFragment extends Fragment implements AccountInactiveApi.AccountInactiveListener,
		YesNoDialogFragment.YesNoListener {
	
	/**
	 * The host activity, cast in onAttach and used only at the end of a successful account
	 * deletion to switch to the registration screen.
	 */
	ActivityCallback mListener;
	
	/**
	 * Tag for plain error pop-ups; onYesButton does not match it, so closing an error dialog
	 * triggers nothing further.
	 */
	public static String TAG_ERROR = "error";
	/**
	 * Tag that onYesButton matches to start the account deactivation request.
	 */
	final static String TAG_DEL_ACCOUNT = "del_account";
	
	private Activity mActivity;
	/**
	 * The same object as this, kept so anonymous listeners can pass the fragment as the dialog's
	 * YesNoListener and as the API's listener.
	 */
	private Fragment mThis;
	
	/**
	 * Filled in onCreateView; it supplies user_code and user_token for the deactivation call and
	 * is wiped on success.
	 */
	private WaZappPreference mPref;
	
	private ProgressDialog mProgressDialog;
	
	private RelativeLayout mProfile_content;
	private RelativeLayout mAccount_content;
	private RelativeLayout mBlock_list_content;
	
	private RelativeLayout mTutorial_content;
	private RelativeLayout mFaq_content;
	private RelativeLayout mTerm_content;
	private RelativeLayout mPrivacy_content;
	private RelativeLayout mTwitter_content;
	
	private Button mDelAccount;
	
	/**
	 * Package name used as the prefix when building fully qualified activity class names for the
	 * explicit intents below.
	 */
	private String mPkgName;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
            mListener = (ActivityCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ActivityCallback");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_setting_list, container,false);
		mActivity = getActivity();
		mThis = this;
		mPkgName = mActivity.getPackageName();
		mPref = new WaZappPreference(mActivity);
		// Loads the stored user data and the other saved values before any click handler can read
		// mPref fields such as user_code and user_token.
		mPref.allLoadMydata();
		mPref.loadSetPass();
		mPref.loadSubDeviceId();
		mPref.loadSubDeviceExpire();
		mPref.loadLastReceiveDate();
		
		
		mProfile_content = (RelativeLayout)v.findViewById(R.id.profile_content);
		mAccount_content = (RelativeLayout)v.findViewById(R.id.account_detail_content);
		mBlock_list_content = (RelativeLayout)v.findViewById(R.id.block_list_content);
		
		mTutorial_content = (RelativeLayout)v.findViewById(R.id.tutorial_content);
		mFaq_content = (RelativeLayout)v.findViewById(R.id.faq_content);
		mTerm_content = (RelativeLayout)v.findViewById(R.id.term_content);
		mPrivacy_content = (RelativeLayout)v.findViewById(R.id.privacy_content);
		mTwitter_content = (RelativeLayout)v.findViewById(R.id.twitter_content);
		
		mDelAccount = (Button)v.findViewById(R.id.del_account_btn);

		mProfile_content.setOnClickListener(onProfileListener);
		mAccount_content.setOnClickListener(onAccountListener);
		mBlock_list_content.setOnClickListener(onBlockListListener);

		mTutorial_content.setOnClickListener(onTutorialListener);
		mFaq_content.setOnClickListener(onFaqListener);
		mTerm_content.setOnClickListener(onTermListener);
		mPrivacy_content.setOnClickListener(onPrivacyListener);
		mTwitter_content.setOnClickListener(onTwitterListener);
		
        mDelAccount.setOnClickListener(onDeleteListener);
        
        
		// The spinner is built here but is only shown once the deletion request has been sent.
		initProgress();
		
        return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	/**
	 * Opens the profile editor in place of this list; the back stack entry lets Back return to the
	 * settings list with the pop animations from setAnimation.
	 */
	View.OnClickListener onProfileListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Fragment fragment = new RegistProfileFragment();
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

			setAnimation(ft);

			//レイアウト設定
             //状態を保持してメインフラグメントを変更
            ft.replace(R.id.setting_content, fragment);
            //トランザクションをバックスタックへ追加
            ft.addToBackStack("RegistProfileFragment");
            //トランザクションを実行
            ft.commit();
			
		}
	};	
	
	/**
	 * Same pattern as the profile row, but it opens the account screen.
	 */
	View.OnClickListener onAccountListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Fragment fragment = new RegistAccountFragment();
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

			setAnimation(ft);

			//レイアウト設定
             //状態を保持してメインフラグメントを変更
            ft.replace(R.id.setting_content, fragment);
            //トランザクションをバックスタックへ追加
            ft.addToBackStack("RegistAccountFragment");
            //トランザクションを実行
            ft.commit();
			
		}
	};	
	
	/**
	 * Same pattern again, opening the block list in setting_content.
	 */
	View.OnClickListener onBlockListListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Fragment fragment = new BlockListFragment();
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

			setAnimation(ft);

			//レイアウト設定
             //状態を保持してメインフラグメントを変更
            ft.replace(R.id.setting_content, fragment);
            //トランザクションをバックスタックへ追加
            ft.addToBackStack("BlockListFragment");
            //トランザクションを実行
            ft.commit();
			
		}
	};
	
	
	/**
	 * Starts the tutorial activity through an explicit intent built from the package name, using
	 * the same slide animations as the forward fragment transitions.
	 */
	View.OnClickListener onTutorialListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
	        intent.setClassName(mPkgName, mPkgName + ".activity.TutorialActivity");
	        startActivity(intent);
	        mActivity.overridePendingTransition(R.anim.slide_left_enter,R.anim.slide_left_exit);
		}
	};
	
	/**
	 * The FAQ, terms, privacy and Twitter rows all open InternalWebViewActivity and differ only in
	 * the "mode" extra, here "2"; what each value shows is decided by that activity.
	 */
	View.OnClickListener onFaqListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
	        intent.setClassName(mPkgName, mPkgName + ".activity.InternalWebViewActivity");
	        intent.putExtra("mode", "2");
	        startActivity(intent);
	        mActivity.overridePendingTransition(R.anim.slide_left_enter,R.anim.slide_left_exit);
		}
	};
	
	View.OnClickListener onTermListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
	        intent.setClassName(mPkgName, mPkgName + ".activity.InternalWebViewActivity");
	        intent.putExtra("mode", "1");
	        startActivity(intent);
	        mActivity.overridePendingTransition(R.anim.slide_left_enter,R.anim.slide_left_exit);
		}
	};
	
	View.OnClickListener onPrivacyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
	        intent.setClassName(mPkgName, mPkgName + ".activity.InternalWebViewActivity");
	        intent.putExtra("mode", "3");
	        startActivity(intent);
	        mActivity.overridePendingTransition(R.anim.slide_left_enter,R.anim.slide_left_exit);
		}
	};
	
	View.OnClickListener onTwitterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
	        intent.setClassName(mPkgName, mPkgName + ".activity.InternalWebViewActivity");
	        intent.putExtra("mode", "4");
	        startActivity(intent);
	        mActivity.overridePendingTransition(R.anim.slide_left_enter,R.anim.slide_left_exit);
		}
	};
	
    /**
     * The first pair animates the forward transaction; the second pair plays when Back pops it
     * from the stack.
     */
    private void setAnimation(FragmentTransaction ft){
        ft.setCustomAnimations(
                R.anim.slide_left_enter,
                R.anim.slide_left_exit,
                R.anim.slide_right_enter,
                R.anim.slide_right_exit
                );
	}
    
	/**
	 * Shows a dialog tagged TAG_ERROR that is given only a YesBtn label (the close string) and the
	 * message; it reuses this fragment as its listener.
	 */
	public void errorPopUp(String msg){
		YesNoDialogFragment dialogFragment = new YesNoDialogFragment(
        		(YesNoDialogFragment.YesNoListener) mThis);
		Bundle args = new Bundle();
		args.putString("Tag", TAG_ERROR);
		args.putString("YesBtn", this.getActivity().getResources().getString(R.string.close));
		args.putString("Msg", msg);
		dialogFragment.setArguments(args);
		dialogFragment.show(this.getActivity().getSupportFragmentManager(), "dialog");
	}
	/**
	 * Only asks for confirmation; the request itself starts in onYesButton, and only when the
	 * dialog returns TAG_DEL_ACCOUNT.
	 */
	View.OnClickListener onDeleteListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			YesNoDialogFragment dialogFragment = new YesNoDialogFragment(
					(YesNoDialogFragment.YesNoListener) mThis);
			Bundle args = new Bundle();
			args.putString("Tag",TAG_DEL_ACCOUNT);
			args.putString("YesBtn", SettingListFragment.this.getActivity().getResources().getString(R.string.app_setting_del_account_confirm));
			args.putString("NoBtn", SettingListFragment.this.getActivity().getResources().getString(R.string.cancel));
			args.putString("Msg",SettingListFragment.this.getActivity().getResources().getString(R.string.app_setting_del_account_text));
			dialogFragment.setArguments(args);
			dialogFragment.show(SettingListFragment.this.getActivity().getSupportFragmentManager(), "dialog");
		}
	};
	
	/**
	 * Non-cancelable, so the user cannot dismiss it while the deactivation request is pending;
	 * only onReturnAccountInactive hides it.
	 */
	private void initProgress(){
		mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
	}

	@Override
	public void onYesButton(String tag) {
		// Only the delete-account confirmation acts here; error dialogs share this listener with
		// TAG_ERROR and fall through.
		if(tag.equals(TAG_DEL_ACCOUNT)){
			
			AccountInactiveApi webapi = new AccountInactiveApi(mThis);
			// Uses the credentials loaded in onCreateView; the outcome arrives later through
			// onReturnAccountInactive, because this fragment is the listener passed in.
			webapi.AccountInactive(mPref.user_code, mPref.user_token);
			
			mProgressDialog.show();

		}
	}

	@Override
	public void onNoButton(String tag) {
		
	}

	@Override
	public void onReturnAccountInactive(int error, int response_code) {
		// Dismissed first so the spinner goes away on every outcome, including failures.
		mProgressDialog.dismiss();
		// A non-zero error is reported before response_code is looked at. For example, error 0 and
		// response_code 3 gives a message ending in ErrorCode:3. Only a result where both are 0
		// counts as success.
		if(error != 0){
			errorPopUp(getActivity().getResources().getString(R.string.failed_profile_regist)
					+ "\nErrorCode:" + error);
		}else{
			if(response_code != 0){
				errorPopUp(getActivity().getResources().getString(R.string.failed_profile_regist)
						+ "\nErrorCode:" + response_code);
			}else{
				// All local account fields are reset within one beginEdit/editCommit pair, leaving
				// the profile, tokens, sub-device and registration state empty.
				mPref.beginEdit();
				mPref.setUserCode(null);
				mPref.setUserToken(null);
				mPref.setUserId(null);
				mPref.setWazappId(null);
				mPref.setWazappName(null);
				mPref.setPhoneNumbers(null);
				mPref.setPhoneNumberCountryCodes(null);
				mPref.setMails(null);
				mPref.setTwitters(null);
				mPref.setCountry(null);
				mPref.setArea(null);
				mPref.setBirthday(null);
				mPref.setLanguage(null);
				mPref.setGender(0);
				mPref.setTwitterAccessToken(null);
				mPref.setTwitterAccessTokenSecret(null);
				mPref.setCreatedAt(null);
				mPref.setPimPermission(false);
				mPref.setSetPass(false);
				mPref.setSubDeviceId(null);
				mPref.setSubDeviceExpire(null);
				mPref.setLastReceiveDate(null);
				mPref.setRegistSequence(0);
				mPref.setRegistWazappId21(false);
				mPref.editCommit();
				
				// 友達データ削除
				FriendsDBOpenHelper friendHelper = new FriendsDBOpenHelper(mActivity);
		        // Each table is emptied with its helper's allDelete on its own connection, which
		        // is closed straight after.
		        SQLiteDatabase friendDb = friendHelper.getReadableDatabase();
		        friendHelper.allDelete(friendDb);
		        friendDb.close();
		        
		        // 電話番号削除
		        PhonesDBOpenHelper phoneHelper = new PhonesDBOpenHelper(mActivity);
		        SQLiteDatabase phoneDb = phoneHelper.getReadableDatabase();
		        phoneHelper.allDelete(phoneDb);
		        phoneDb.close();
		        
		        // メール削除
		        EmailsDBOpenHelper emailHelper = new EmailsDBOpenHelper(mActivity);
		        SQLiteDatabase emailDb = emailHelper.getReadableDatabase();
		        emailHelper.allDelete(emailDb);
		        emailDb.close();
		        
		        // Twitter削除
		        TwittersDBOpenHelper twitterHelper = new TwittersDBOpenHelper(mActivity);
		        SQLiteDatabase twitterDb = twitterHelper.getReadableDatabase();
		        twitterHelper.allDelete(twitterDb);
		        twitterDb.close();
				
		        // チャットスレッド削除
				ThreadDBOpenHelper threadrHelper = new ThreadDBOpenHelper(mActivity);
		        SQLiteDatabase threadDb = threadrHelper.getReadableDatabase();
		        threadrHelper.allDelete(threadDb);
		        threadDb.close();
		        
		        // メッセージ削除
		        MessageDBOpenHelper messageHelper = new MessageDBOpenHelper(mActivity);
		        SQLiteDatabase messageDb = messageHelper.getReadableDatabase();
		        messageHelper.allDelete(messageDb);
		        messageDb.close();
		        
		        // リクエスト（申請）削除
		        RequestDBOpenHelper requestHelper = new RequestDBOpenHelper(mActivity);
		        SQLiteDatabase requestDb = requestHelper.getReadableDatabase();
		        requestHelper.allDelete(requestDb);
		        requestDb.close();
		        
				// 自分のQRコード画像削除
		        String filename = "my_qr_code";
		        // Removes the saved QR code image from app-private storage; Context.deleteFile
		        // returns false when the file is absent, and that result is ignored here.
		        mActivity.deleteFile(filename);
				
		        // 登録画面へ遷移
		        String str =null;
		        
		        // Hands control to the host with the registration activity's relative class name
		        // and a null second argument; this runs only after all the local data above has
		        // been cleared.
		        mListener.onFinishActivity(".activity.RegistActivity",str);
			}
		}
		
	}

}
