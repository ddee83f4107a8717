/*
 * Drives the first-run profile setup screen, from loading what the server already has through to
 * registering the device and starting initial setup. On view creation it fires three fetches
 * (profile photo, profile fields, registered account) whose callbacks write into one preference
 * edit; the callback that completes the count of three commits it and fills the form through
 * dispData. The user edits fields through choice dialogs, each committing to WaZappPreference at
 * once, and can pick or shoot an icon that is cropped, saved to internal storage and uploaded as
 * base64. Start validates every field, posts the profile, then posts device details; on success it
 * either runs InitProcessFragment or first asks the pim permission question, advancing the regist
 * sequence to 2 and then 3 before moving to the talk list.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

import jp.zallalix.WaZapp.DialogFragment.AreaChoiceDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.AreaChoiceDialogFragment.AreaSelectListener;
import jp.zallalix.WaZapp.DialogFragment.BirthDayDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.BirthDayDialogFragment.BirthdaySelectListener;
import jp.zallalix.WaZapp.DialogFragment.CountryChoiceDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.CountryChoiceDialogFragment.CountrySelectListener;
import jp.zallalix.WaZapp.DialogFragment.LanguageChoiceDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.LanguageChoiceDialogFragment.LanguageSelectListener;
import jp.zallalix.WaZapp.DialogFragment.ListDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.ListDialogFragment.ListSelectListener;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment.YesNoListener;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.callback.ActivityCallback;
import jp.zallalix.WaZapp.fragment.InitProcessFragment.InitProcessListener;
import jp.zallalix.WaZapp.webapi.DeviceRegistApi;
import jp.zallalix.WaZapp.webapi.DeviceRegistApi.DeviceRegistListener;
import jp.zallalix.WaZapp.webapi.FileDownload;
import jp.zallalix.WaZapp.webapi.GetProfileApi;
import jp.zallalix.WaZapp.webapi.GetProfileApi.GetProfileListener;
import jp.zallalix.WaZapp.webapi.GetProfilePhotoApi;
import jp.zallalix.WaZapp.webapi.GetProfilePhotoApi.GetProfilePhotoListener;
import jp.zallalix.WaZapp.webapi.GetRegistAccountApi;
import jp.zallalix.WaZapp.webapi.GetRegistAccountApi.GetRegistAccountListener;
import jp.zallalix.WaZapp.webapi.ProfilePhotoRegistApi;
import jp.zallalix.WaZapp.webapi.ProfilePhotoRegistApi.ProfilePhotoRegistListener;
import jp.zallalix.WaZapp.webapi.ProfileRegistApi;
import jp.zallalix.WaZapp.webapi.ProfileRegistApi.ProfileRegistListener;

public class FirstRegistProfileFragment extends Fragment implements CountrySelectListener, AreaSelectListener, LanguageSelectListener, BirthdaySelectListener, YesNoListener, ListSelectListener, ProfileRegistListener, ProfilePhotoRegistListener, DeviceRegistListener, InitProcessListener, GetProfilePhotoListener, GetProfileListener, GetRegistAccountListener {
	/**
	 * Tags travel as the "Tag" argument of YesNoDialogFragment and ListDialogFragment;
	 * onYesButton, onNoButton and onSelectList compare against them to route a button press to its
	 * flow. TAG_ERROR has no branch in either YesNo handler, so closing an error dialog only
	 * dismisses it.
	 */
	public static String TAG_ERROR = "error";
	public static String TAG_INIT_RETRY = "retry";
	static final String TAG_INPUT_ERROR = "input_error";
	static final String TAG_PIM_PERMISSION = "pim_permission";

	/**
	 * The camera writes CAMERA_OUTPUT_FILENAME and the crop step writes CROP_OUTPUT_FILENAME under
	 * CROP_PHOTO_DIRNAME on external storage; onActivityResult deletes both once the cropped
	 * bitmap has been read back.
	 */
	static final String CAMERA_OUTPUT_FILENAME = "camera_tmp.jpg";
	static final String CROP_OUTPUT_FILENAME = "crop_tmp.jpg";
	private final String CROP_PHOTO_DIRNAME = "/wazapp/photo/";
	static final String TAG_SELECT_PHOTO = "select_photo";

	/**
	 * Passed to Utils.intentCrop as the requested output size.
	 */
	static final int CROP_SIZE = 128;

	/**
	 * REQUEST_GET_CONTENT is shared by the camera and the pre-API-19 picker, so onActivityResult
	 * tells them apart by whether mImageUri points at a non-empty file.
	 */
	static final int REQUEST_GET_CONTENT = 0;
	static final int REQUEST_CROP_PICK = 1;
	static final int REQUEST_GET_CONTENT_KITKAT = 2;

	
	/**
	 * Output URI returned by Utils.intentCamera; static, so it is shared by every instance of this
	 * fragment. It stays set after the temp file is deleted, which is why onActivityResult checks
	 * the file size before using it.
	 */
	private static Uri mImageUri;
	private static int mOrientation = 0;

	private Activity mActivity;
	/**
	 * Lets the anonymous listeners below pass the fragment itself as the dialog and web API
	 * listener, since this inside them is the listener object.
	 */
	private Fragment mThis;
	private WaZappPreference mPref;

	//計3つのAPIの完了を待つ
	private final int TASK_NUM = 3;

	private ImageView mIconImg;
	private EditText mNicknameEdit;
	private TextView mCountryText;
	private TextView mAreaText;
	private TextView mLanguageText;
	private TextView mBirthdayText;

	private Button mFemaleBtn;
	private Button mMaleBtn;
	private Button mStartBtn;

	private TextView mTermsOfUseText;
	private TextView mPrivacyPilicyText;

	private ProgressDialog mProgressDialog;
	private ProgressDialog mInitializingProgressDialog;

	private Handler mHandler = new Handler();

	//Activityに値を渡すためのインターフェース
	ActivityCallback mListener;

	/**
	 * Number of fetch callbacks received so far, successful or not; reset in onCreateView before
	 * the requests go out.
	 */
	private int mEndCount = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast with a clearer message if the host activity cannot receive
			// onFinishActivity calls.
			mListener = (ActivityCallback)activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ActivityCallback") ;
		} 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_first_regist_profile, container, false);

        
        mActivity = getActivity();
        mThis = this;
        
        // Activity起動次にEditTextのフォーカスを飛ばす
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // Loading stored data first means the fetch callbacks only overwrite fields the server
        // returns with a usable value; the rest keep their saved values.
        mPref = new WaZappPreference(getActivity());
        mPref.allLoadMydata();
        mPref.loadPimPermission();

        mIconImg = (ImageView)v.findViewById(R.id.icon_img);
        mNicknameEdit = (EditText)v.findViewById(R.id.nickname_edit);
        mCountryText = (TextView)v.findViewById(R.id.country_text);
        mAreaText = (TextView)v.findViewById(R.id.area_text);
        mLanguageText = (TextView)v.findViewById(R.id.language_text);
        mBirthdayText = (TextView)v.findViewById(R.id.birthday_text);
        
        mFemaleBtn = (Button)v.findViewById(R.id.female_btn);
        mMaleBtn = (Button)v.findViewById(R.id.male_btn);
        mStartBtn = (Button)v.findViewById(R.id.start_btn);
        
        mTermsOfUseText = (TextView)v.findViewById(R.id.terms_of_use_text);
        mPrivacyPilicyText = (TextView)v.findViewById(R.id.privacy_pilicy_text);
        
        mIconImg.setOnClickListener(mOnClickIcon);
        mNicknameEdit.setOnEditorActionListener(mOnClickEnter);

        mCountryText.setOnClickListener(mOnClickCountry);
        mAreaText.setOnClickListener(mOnClickArea);
        mLanguageText.setOnClickListener(mOnClickLanguage);
        mBirthdayText.setOnClickListener(mOnClickBirthday);

        mFemaleBtn.setOnClickListener(mOnClickFemale);
        mMaleBtn.setOnClickListener(mOnClickMale);
        mStartBtn.setOnClickListener(mOnClickStart);
        
        mTermsOfUseText.setOnClickListener(mOnClickTermsOfUseText);
        mPrivacyPilicyText.setOnClickListener(mOnClickPrivacyPilicy);
        
        // Both progress dialogs must exist before the show call below and before any callback
        // dismisses them.
        initProgress();

        mEndCount = 0;

        // This single edit is left open for the three fetch callbacks, which call setters without
        // beginEdit; whichever callback makes countUP return true commits it.
        mPref.beginEdit();

        //プロフィール写真取得
        GetProfilePhotoApi photo_webapi = new GetProfilePhotoApi(this);
        // The three requests run independently and may finish in any order; each callback calls
        // countUP whatever its result.
        photo_webapi.GetProfilePhoto(mPref.user_code, mPref.user_token, mPref.user_id);

		//プロフィール項目取得
		GetProfileApi profile_webapi = new GetProfileApi(this);
		profile_webapi.GetProfile(mPref.user_code, mPref.user_token, mPref.user_id);

		//登録アカウント取得
		GetRegistAccountApi getaccount_webapi = new GetRegistAccountApi(this);
		getaccount_webapi.GetRegistAccount(mPref.user_code, mPref.user_token);

        // Dismissed by dispData once all three fetches have reported back.
        mProgressDialog.show();

        return v;
    }
    
	@Override
	public void onSelectCountry(String country_code, String country_name) {
		// Picking the same country does nothing; a new country clears the stored area and its
		// label, because areas are chosen per country (mOnClickArea sends the country code).
		// country_code must be non-null.
		if(!country_code.equals(mPref.country)){
			mPref.beginEdit();
			mPref.setCountry(country_code);
			mPref.setArea(null);
			mPref.editCommitMyData();

			mCountryText.setText(country_name);
			mAreaText.setText(null);
		}
	}

	@Override
	public void onSelectArea(String area_code, String area_name) {
		// Only a changed area is written and shown; the label shows the name while preferences
		// keep the code.
		if(!area_code.equals(mPref.area)){
			mPref.beginEdit();
			mPref.setArea(area_code);
			mPref.editCommitMyData();
			
			mAreaText.setText(area_name);
		}
	}
	
	@Override
	public void onSelectLanguage(String lang_code, String lang_name) {
		// Same pattern as area: the code is stored, the name is displayed, an unchanged pick is
		// ignored.
		if(!lang_code.equals(mPref.language)){
			mPref.beginEdit();
			mPref.setLanguage(lang_code);
			mPref.editCommitMyData();
			
			mLanguageText.setText(lang_name);
		}
	}

	@Override
	public void onSelectBirthday(String date) {
		// The date string is both stored and shown as received from the dialog.
		if(!date.equals(mPref.birthday)){
			mPref.beginEdit();
			mPref.setBirthday(date);
			mPref.editCommitMyData();
			
			mBirthdayText.setText(date);
		}
	}

	@Override
	public void onYesButton(String tag) {
		// Accepting pim permission stores true, then adds the headless InitProcessFragment, which
		// reports back through onFnishInitProcess where the initializing dialog is dismissed.
		if(tag.equals(TAG_PIM_PERMISSION)){
			mPref.beginEdit();
			mPref.setPimPermission(true);
			mPref.editCommitMyData();

			mInitializingProgressDialog.show();
			
			//初期化処理
			Fragment fragment = new InitProcessFragment((InitProcessListener)mThis);
	    	getActivity().getSupportFragmentManager().beginTransaction().add(fragment, "InitProcessFragment").commit();
			
		}
		else if(tag.equals(FirstRegistProfileFragment.TAG_INIT_RETRY)){
			mInitializingProgressDialog.show();
			
			//初期化処理
			Fragment fragment = new InitProcessFragment((InitProcessListener)mThis);
	    	getActivity().getSupportFragmentManager().beginTransaction().add(fragment, "InitProcessFragment").commit();
		}
	}

	@Override
	public void onNoButton(String tag) {
		// The input error dialog carries only a close button with this tag, so nothing more
		// happens.
		if(tag.equals(TAG_INPUT_ERROR)){
		}
		else if(tag.equals(TAG_PIM_PERMISSION)){
			// Declining stores false and skips initial setup; the regist sequence stays at the 2
			// set in onReturnDeviceRegist, since only onFnishInitProcess sets 3.
			mPref.beginEdit();
			mPref.setPimPermission(false);
			mPref.editCommitMyData();

			//初期化処理は行わずにトーク一覧移動
			mListener.onFinishActivity(".activity.TalkListActivity",(String)null);
			getActivity().finish();
		}
	}

    private View.OnClickListener mOnClickIcon = new View.OnClickListener() {
        public void onClick(View v) {

        	// Item order fixes the indexes onSelectList sees: 0 takes a photo, 1 picks an image, 2
        	// (cancel) has no branch.
        	String[] listItems = {
        			getActivity().getResources().getString(R.string.regist_profile_select_take_photo),
        			getActivity().getResources().getString(R.string.regist_profile_select_chose),
        			getActivity().getResources().getString(R.string.regist_profile_select_cancel)
        	};

        	ListDialogFragment dialogFragment = new ListDialogFragment((ListSelectListener)mThis);
            Bundle args = new Bundle();
            args.putString("Tag", TAG_SELECT_PHOTO);
            args.putStringArray("items", listItems);
            dialogFragment.setArguments(args);        	
            dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    };
	
    private TextView.OnEditorActionListener mOnClickEnter = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Reacts to a hardware Enter key or the IME Go action, hides the keyboard and saves
			// the nickname; returning true consumes every editor action, including those not
			// handled here.
			if( (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || 
					actionId == EditorInfo.IME_ACTION_GO) {
			    InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY );
			    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
			    
			    mPref.beginEdit();
			    mPref.setWazappName(v.getText().toString());
			    mPref.editCommitMyData();
			}
			return true;
		}
	};

    private View.OnClickListener mOnClickCountry = new View.OnClickListener() {
        public void onClick(View v) {
        	CountryChoiceDialogFragment dialogFragment = new CountryChoiceDialogFragment((CountrySelectListener)mThis);
            Bundle args = new Bundle();
            args.putString("country_code", mPref.country);
            dialogFragment.setArguments(args);
        	dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	     }
    };
    private View.OnClickListener mOnClickArea = new View.OnClickListener() {
        public void onClick(View v) {
        	// The area list depends on the country, so tapping area before a country is set does
        	// nothing.
        	if(mPref.country != null){
	        	AreaChoiceDialogFragment dialogFragment = new AreaChoiceDialogFragment((AreaSelectListener)mThis);
	            Bundle args = new Bundle();
	            args.putString("area_code", mPref.area);
	            args.putString("country_code", mPref.country);
	            dialogFragment.setArguments(args);
	        	dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
        	}
        }
    };

    private View.OnClickListener mOnClickLanguage = new View.OnClickListener() {
        public void onClick(View v) {
        	LanguageChoiceDialogFragment dialogFragment = new LanguageChoiceDialogFragment((LanguageSelectListener)mThis);
        	Bundle args = new Bundle();
            args.putString("language_code", mPref.language);
            dialogFragment.setArguments(args);
	        dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    };
    
    private View.OnClickListener mOnClickBirthday = new View.OnClickListener() {
        public void onClick(View v) {
        	BirthDayDialogFragment dialogFragment = new BirthDayDialogFragment((BirthdaySelectListener)mThis);
            Bundle args = new Bundle();
            args.putString("birthday", mPref.birthday);
            dialogFragment.setArguments(args);
            dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    };
    
    private View.OnClickListener mOnClickFemale = new View.OnClickListener() {
        public void onClick(View v) {
        	
        	// Gender is stored as 2 for female and 1 for male; 0 means unset and fails validation
        	// in mOnClickStart. Only a change is written.
        	if(mPref.gender != 2){
	        	mMaleBtn.setSelected(false);
	        	mFemaleBtn.setSelected(true);
	        	
	        	mPref.beginEdit();
	        	mPref.setGender(2);
	        	mPref.editCommitMyData();
        	}
        }
    };
    
    private View.OnClickListener mOnClickMale = new View.OnClickListener() {
        public void onClick(View v) {
        	
        	if(mPref.gender != 1){
	        	mMaleBtn.setSelected(true);
	        	mFemaleBtn.setSelected(false);
	        	
	        	mPref.beginEdit();
	        	mPref.setGender(1);
	        	mPref.editCommitMyData();
        	}
        }
    };
    
    private View.OnClickListener mOnClickStart = new View.OnClickListener() {
        public void onClick(View v) {
        	
        	// An empty nickname is stored as null so the null check below treats it like any other
        	// missing field.
        	String nickname = mNicknameEdit.getText().toString();
        	
	    	if(nickname != null && !nickname.equals("")){
	    		mPref.beginEdit();
	    		mPref.setWazappName(mNicknameEdit.getText().toString());
	    		mPref.editCommitMyData();
	    	}
	    	else{
		    	mPref.beginEdit();
		    	mPref.setWazappName(null);
		    	mPref.editCommitMyData();
	    		
	    	}
        	
	    	// Any missing field shows the input error dialog and sends nothing; gender 0 counts as
	    	// missing.
	    	if(mPref.wazapp_name == null || mPref.country == null || mPref.area == null || 
	    			mPref.language == null || mPref.birthday == null || mPref.gender == 0){
	        	
				YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
				Bundle args = new Bundle();
				args.putString("Tag", TAG_INPUT_ERROR);
				args.putString("NoBtn", getActivity().getResources().getString(R.string.close));
				args.putString("Msg", getActivity().getResources().getString(R.string.regist_profile_input_error));
				dialogFragment.setArguments(args);
				dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	        	
        	}
        	else{

        		ProfileRegistApi webapi = new ProfileRegistApi(mThis);
            	// Gender goes as a string, e.g. 2 becomes "2"; the reply arrives in
            	// onReturnProfileRegist, which keeps the progress dialog up on success until
            	// device registration ends.
            	webapi.ProfileRegist(mPref.user_code, mPref.user_token, null, mPref.wazapp_name, mPref.country, mPref.area, mPref.birthday, mPref.language, mPref.gender+"");

            	mProgressDialog.show();
        	}
        }
    };
    
    private View.OnClickListener mOnClickTermsOfUseText = new View.OnClickListener() {
        public void onClick(View v) {
        	// Hands the activity name and the argument "1" to the host activity through the
        	// callback.
        	mListener.onFinishActivity(".activity.InternalWebViewActivity","1");
        }
    };
    
    private View.OnClickListener mOnClickPrivacyPilicy = new View.OnClickListener() {
        public void onClick(View v) {
            // Same as the terms link, with argument "3".
            mListener.onFinishActivity(".activity.InternalWebViewActivity","3");
        }
    };

	@Override
	public void onSelectList(String tag, int select) {
		
		if(tag.equals(TAG_SELECT_PHOTO)){
			
			// Utils.intentCamera returns the URI the photo will be written to; its result comes
			// back under REQUEST_GET_CONTENT.
			if(select == 0){
				//カメラ起動
				mImageUri = Utils.intentCamera(mActivity, this, CAMERA_OUTPUT_FILENAME, REQUEST_GET_CONTENT);

			}
			else if(select ==1){
				// Below API 19 the picker uses ACTION_GET_CONTENT; from 19 on ACTION_OPEN_DOCUMENT
				// is used with its own request code so the result handler can take a persistable
				// URI permission.
				if(Build.VERSION.SDK_INT < 19){
					Intent intent;
					intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, REQUEST_GET_CONTENT);
					
				}
				else{
					//KitKat以降はACTION_OPEN_DOCUMENTを使う
				    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				    intent.addCategory(Intent.CATEGORY_OPENABLE);
				    intent.setType("image/*");
				    startActivityForResult(intent, REQUEST_GET_CONTENT_KITKAT);
				    
				}
			}
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Handles two stages: a camera or picker result is sent on to the crop activity, and the
    	// crop result is decoded, shown, saved and uploaded.
    	if((requestCode == REQUEST_GET_CONTENT || requestCode == REQUEST_GET_CONTENT_KITKAT)
    			&& resultCode == Activity.RESULT_OK){
	    	if (resultCode != Activity.RESULT_OK)
	    	{
	    		return;
	    	}
	    	
	    	Uri uri = null;
	    	if(requestCode == REQUEST_GET_CONTENT){
	    		
	    		//カメラ撮影の一時ファイルが有効ならそれを使い、なければ選択結果を使う
		        	if(mImageUri != null){
		        		if(Utils.getFileSizebyURI(mActivity, mImageUri)>0L){
			        		uri = mImageUri;
			        	}
			        	else{
			        		uri = data.getData();
			        	}
		        	}
		        	else{
		        		uri = data.getData();
		        	}
		        	
				mOrientation = Utils.getOrientation(mActivity,uri);

	    	}
	    	else if(requestCode == REQUEST_GET_CONTENT_KITKAT){
	    	
	    		uri = data.getData();
	    		
				// Keeps only the read and write grant bits from the returned intent so the
				// permission taken matches what the document provider granted.
				final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				mActivity.getContentResolver().takePersistableUriPermission(uri, takeFlags);
				
				String path = Utils.getPath(mActivity,uri);
				mOrientation = Utils.getOrientationPath(mActivity,path);
	    	}

			// 画像を加工し、書き出すためのアプリを呼び出すためのインテント
	        Utils.intentCrop(mActivity,this, CROP_PHOTO_DIRNAME, CROP_OUTPUT_FILENAME, uri, CROP_SIZE, REQUEST_CROP_PICK);
    	}

    	if (requestCode == REQUEST_CROP_PICK && resultCode == Activity.RESULT_OK) {
    		// 一時ファイルを削除する
    		if (mImageUri != null) {
    		    // Resolves the camera temp file to a filesystem path through the MediaStore DATA
    		    // column so it can be deleted.
    		    Cursor c = mActivity.getContentResolver()
    		            .query(mImageUri, null, null, null, null);
    		    c.moveToFirst();
    		    
    		    String filename = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
    		    c.close();
    		    File file = new File(filename);
    		    file.delete();
    		}
    		
            Bitmap bitmap = null;

    		
            try{
	    		// Reads the cropped image from external storage; if the file is absent the bitmap
	    		// is taken from the result's "data" extra instead.
	    		final String SDCARD_CROPPATH =  Environment.getExternalStorageDirectory().getAbsolutePath() + CROP_PHOTO_DIRNAME;

                File file = new File(SDCARD_CROPPATH + "/" + CROP_OUTPUT_FILENAME);

                FileInputStream in = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(in);
                try {
                	in.close();
                } catch (IOException e) {
                }
                file.delete();
                
            }
            catch(FileNotFoundException e1){
        		Bundle extras = data.getExtras();
                bitmap = extras.getParcelable("data");
            }
			
        	//画像を円形クロップ
			Bitmap nbm = WaZappUtils.RadiusImage(bitmap);
        	
        	//bitmapをimageViewに設定
            mIconImg.setImageBitmap(nbm);
			
  		    //InternalStorageにファイル作成
  		    FileOutputStream out = null;
			    
  		    try {
  		    	// Same name dispData reads and onReturnGetProfilePhoto downloads to, so a new
  		    	// photo replaces the stored icon.
  		    	out = getActivity().openFileOutput(mPref.user_id + "_wazapp_icon", Context.MODE_PRIVATE);
  		    	bitmap.compress(CompressFormat.JPEG, 100, out);

  		    } catch (FileNotFoundException e) {
  		    } finally {
              if(out != null){
              	try {
  					out.close();
  		    	} catch (IOException e) {
  					e.printStackTrace();
  		    	}
  		    }
  		  }

            //プロフィール写真蓄積
            //bitmapをbase64にエンコード
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          bitmap.compress(CompressFormat.JPEG, 100, baos);
          
          // NO_WRAP keeps the base64 text on one line with no line breaks.
          String photo = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
          ProfilePhotoRegistApi webapi = new ProfilePhotoRegistApi(mThis);
          webapi.ProfilePhotoRegist(mPref.user_code, mPref.user_token, photo);
            
          // Dismissed in onReturnProfilePhotoRegist.
          mProgressDialog.show();
          
    	}
    }

	/**
	 * Fetches the GCM registration id first, then posts the result handling to the main thread;
	 * the id is sent later with the device details.
	 */
	@Override
	public void onReturnProfileRegist(int error, int response_code) {
		
		final int tmp_error = error;
		final int tmp_response = response_code;
		
		//端末固有の番号取得（送信はdevice_regist）
		String tmp_regId = "none";
	    // Any exception leaves the id as "none". When no id is stored yet, register is called and
	    // the id is read again at once and sent as it is, even if still empty.
	    try{
			GCMRegistrar.checkDevice(getActivity());
		    GCMRegistrar.checkManifest(getActivity());
	        tmp_regId = GCMRegistrar.getRegistrationId(getActivity());
	        if (tmp_regId.equals("")) {
	            GCMRegistrar.register(getActivity(), "YOUR_GCM_SENDER_ID");
	            tmp_regId = GCMRegistrar.getRegistrationId(getActivity());
	        }
	    } catch (Exception e) {}
			
		final String regId = tmp_regId;

		
		// UI work is posted through mHandler onto the thread that created it. error is checked
		// before response_code, so e.g. error 0 with response 5 shows "ErrorCode:5".
		mHandler.post(new Runnable() {
			public void run() {
				if(tmp_error != 0){
			    	errorPopUp(getActivity().getResources().getString(R.string.failed_profile_regist) + "\n" + "ErrorCode:" + tmp_error);
					mProgressDialog.dismiss();
				}
				else if(tmp_response != 0){
			    	errorPopUp(getActivity().getResources().getString(R.string.failed_profile_regist) + "\n" + "ErrorCode:" + tmp_response);
					mProgressDialog.dismiss();
				}
				else{
					//OS種別
					String os = "2";

					String lang = Locale.getDefault().toString();
					TimeZone defaultZone = TimeZone.getDefault();
					String timezone = defaultZone.getID();
					String model_number = Build.MODEL;

					PackageManager packageManager = getActivity().getPackageManager();
					// Left empty if the package lookup throws NameNotFoundException.
					String app_version = "";
					try{
						PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
						app_version = packageInfo.versionName;
					}catch(PackageManager.NameNotFoundException e){
					}

	        		// The progress dialog shown at Start stays up until onReturnDeviceRegist.
	        		DeviceRegistApi webapi = new DeviceRegistApi(mThis);
	            	webapi.DeviceRegist(mPref.user_code, mPref.user_token, os, lang, timezone, model_number, app_version, regId);
	            }
			}
		});
	}
	
	@Override
	public void onReturnProfilePhotoRegist(int error, int response_code) {

		final int tmp_error = error;
		final int tmp_response = response_code;
		
		// Ends the photo upload started in onActivityResult; failures only show a message, and the
		// icon already displayed stays.
		mHandler.post(new Runnable() {
			public void run() {
				mProgressDialog.dismiss();
				if(tmp_error != 0){
			    	errorPopUp(getActivity().getResources().getString(R.string.failed_profile_photo_regist) + "\n" + "ErrorCode:" + tmp_error);
				}
				else if(tmp_response != 0){
			    	errorPopUp(getActivity().getResources().getString(R.string.failed_profile_photo_regist) + "\n" + "ErrorCode:" + tmp_response);
				}
			}
		});
	}
	@Override
	public void onReturnDeviceRegist(int error, int response_code) {
		final int tmp_error = error;
		final int tmp_response = response_code;
		
		// On success the regist sequence becomes 2, then either initial setup starts at once or
		// the pim permission question is asked, whose answer lands in onYesButton or onNoButton.
		mHandler.post(new Runnable() {
			public void run() {
				mProgressDialog.dismiss();
				if(tmp_error != 0){
			    	errorPopUp(getActivity().getResources().getString(R.string.failed_device_regist) + "\n" + "ErrorCode:" + tmp_error);
				}
				else if(tmp_response != 0){
			    	errorPopUp(getActivity().getResources().getString(R.string.failed_device_regist) + "\n" + "ErrorCode:" + tmp_response);
				}
				else{
					mPref.beginEdit();
					mPref.setRegistSequence(2);
					// Uses editCommit rather than editCommitMyData for the sequence value.
					mPref.editCommit();

					if(mPref.pim_permission){
						mInitializingProgressDialog.show();

						//初期化処理
						Fragment fragment = new InitProcessFragment((InitProcessListener)mThis);
				    	getActivity().getSupportFragmentManager().beginTransaction().add(fragment, "InitProcessFragment").commit();

					}
					else{
						YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
						Bundle args = new Bundle();
						args.putString("Tag", TAG_PIM_PERMISSION);
						args.putString("YesBtn", getActivity().getResources().getString(R.string.yes));
						args.putString("NoBtn", getActivity().getResources().getString(R.string.no));
						args.putString("Msg", getActivity().getResources().getString(R.string.regist_pim_permission_text));
						dialogFragment.setArguments(args);
						dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
					}
				}
			}
		});
	}
	
	/**
	 * Shows a dialog with only a close button tagged TAG_ERROR, which neither YesNo handler acts
	 * on.
	 */
	public void errorPopUp(String msg){
		YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
		Bundle args = new Bundle();
		args.putString("Tag", TAG_ERROR);
		args.putString("YesBtn", getActivity().getResources().getString(R.string.close));
		args.putString("Msg", msg);
		dialogFragment.setArguments(args);
		dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
    }
	
	/**
	 * Both dialogs are spinners that cannot be cancelled, so the user waits for the callback that
	 * dismisses them.
	 */
	private void initProgress(){
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		
		mInitializingProgressDialog = new ProgressDialog(getActivity());
		mInitializingProgressDialog.setMessage(getActivity().getResources().getString(R.string.regist_initializing));
		mInitializingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mInitializingProgressDialog.setCancelable(false);
    }
	
	/**
	 * Called by InitProcessFragment. A failure offers a retry showing the failed step name and
	 * code; success stores sequence 3 and asks the host to open the talk list.
	 */
	@Override
	public void onFnishInitProcess(int err, String err_process) {
		mInitializingProgressDialog.dismiss();
		if(err != 0){
			initRetryPopUp(getActivity().getResources().getString(R.string.failed_init_process) + "\n" + "ErrorProcess:"+err_process + "\n" + "ErrorCode:" + err);
		}
		else{
			mPref.beginEdit();
			mPref.setRegistSequence(3);
			mPref.editCommit();
			mListener.onFinishActivity(".activity.TalkListActivity",(String)null);
		}
		
	}

	public void initRetryPopUp(String msg){
		YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoListener)mThis);
		Bundle args = new Bundle();
		args.putString("Tag", TAG_INIT_RETRY);
		args.putString("YesBtn", getActivity().getResources().getString(R.string.retry));
		args.putString("Msg", msg);
		dialogFragment.setArguments(args);
		dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
    }


	@Override
	public void onReturnGetProfile(int error, int response_code, String user_id, String wazapp_id, String wazapp_name, String country, String area, String birthday, String language, String gender) {
		
		// Each field is copied only when non-null, non-empty and not the literal text "null";
		// otherwise the locally loaded value stays. gender must parse as an integer.
		if( error == 0 && response_code == 0){

			if(wazapp_id != null && !wazapp_id.equals("") && !wazapp_id.equals("null"))
				mPref.setWazappId(wazapp_id);
			
			if(wazapp_name != null && !wazapp_name.equals("") && !wazapp_name.equals("null"))
				mPref.setWazappName(wazapp_name);

			if(country != null && !country.equals("") && !country.equals("null"))
				mPref.setCountry(country);

			if(area != null && !area.equals("") && !area.equals("null"))
				mPref.setArea(area);

			if(birthday != null && !birthday.equals("") && !birthday.equals("null"))
				mPref.setBirthday(birthday);

			if(language != null && !language.equals("") && !language.equals("null"))
				mPref.setLanguage(language);
			
			if(gender != null && !gender.equals("") && !gender.equals("null"))
				mPref.setGender(Integer.parseInt(gender));
			
			// Setters above wrote into the edit opened in onCreateView, so committing here also
			// saves what the other callbacks set.
			boolean end = countUP();
			
			if(end){
				mPref.editCommitMyData();	
				dispData();
			}
		}
		else{
			
			// A failed fetch still counts toward the three, so the form is filled from local data.
			boolean end = countUP();
			
			if(end){
				mPref.editCommitMyData();	
				dispData();
			}
		}
	}

	@Override
	public void onReturnGetProfilePhoto(int error, int response_code, String url) {

		if( error == 0 && response_code == 0){

			//プロフィール写真のダウンロード
			String profile_filename = mPref.user_id + "_wazapp_icon";
			FileDownload downloader = new FileDownload(this, mActivity);
			// The file is written under the name dispData reads; with no photo returned, dispData
			// falls back to the default icon.
			downloader.donwLoadSync(url, profile_filename, 3);
			
			boolean end = countUP();
			
			if(end){
				mPref.editCommitMyData();	
				dispData();
			}
		}
		else{
			
			boolean end = countUP();
			
			if(end){
				mPref.editCommitMyData();	
				dispData();
			}
		}
	}
	
	@Override
	public void onReturnGetRegistAccount(int error, int response_code, String phone_numbers, String email_addresses) {
		if( error == 0 && response_code == 0){

			// Each comma-separated entry is split by Utils into number and country code and
			// appended to two parallel comma lists. Example: two valid entries give "n1,n2" and
			// "c1,c2" after the trailing comma is cut. Entries that are the text "null" or that
			// Utils cannot split are dropped.
			if(phone_numbers != null && !phone_numbers.equals("") && !phone_numbers.equals("null")){
				String newPhoneNumbers = "";
				String newPhoneNumberCountryCodes = "";
				String[] phones = phone_numbers.split(",");
				for(int i=0; i<phones.length; i++){
					if(phones.equals("") || phones[i].equals("null")){
						continue;
					}
					
					String[] splitNum = Utils.splitSMSNumberToPhoneNumberAndCountryCode(phones[i]);
					if(splitNum != null){
						newPhoneNumbers += splitNum[0] + ",";
						newPhoneNumberCountryCodes += splitNum[1] + ",";
					}
				}
				
				if(!newPhoneNumbers.equals("")){
					newPhoneNumbers = newPhoneNumbers.substring(0, newPhoneNumbers.length()-1);
					newPhoneNumberCountryCodes = newPhoneNumberCountryCodes.substring(0, newPhoneNumberCountryCodes.length()-1);
					mPref.setPhoneNumbers(newPhoneNumbers);
					mPref.setPhoneNumberCountryCodes(newPhoneNumberCountryCodes);
				}
				else{
					mPref.setPhoneNumbers(null);
					mPref.setPhoneNumberCountryCodes(null);
				}
			}
			else{
				mPref.setPhoneNumbers(null);
				mPref.setPhoneNumberCountryCodes(null);
			}
			
			// Addresses are rejoined without entries that are the text "null"; if none remain or
			// the field is empty, the stored list is cleared.
			if(email_addresses != null && !email_addresses.equals("") && !email_addresses.equals("null")){
				String newMails = "";
				String[] mails = email_addresses.split(",");
				for(int i=0; i<mails.length; i++){
					if(mails.equals("") || mails[i].equals("null")){
						continue;
					}
					newMails += mails[i] + ",";
				}
				
				if(!newMails.equals("")){
					newMails = newMails.substring(0, newMails.length()-1);
					mPref.setMails(newMails);
				}
				else{
					mPref.setMails(null);
				}
			}
			else{
				mPref.setMails(null);
			}
			
			boolean end = countUP();
			
			if(end){
				mPref.editCommitMyData();	
				dispData();
			}
		}
		else{
			
			boolean end = countUP();
			
			if(end){
				mPref.editCommitMyData();	
				dispData();
			}
		}
	}
	
	/**
	 * synchronized so callers each raise the count once without losing an update. Returns false
	 * for the first and second call and true from the third on, e.g. counts 1, 2 give false and 3
	 * gives true.
	 */
	synchronized public boolean countUP(){

		mEndCount++;

		if(mEndCount >= TASK_NUM){
			return true;
		}
		return false;
	}

	/**
	 * Runs on the handler thread because the fetch callbacks may arrive off it; it dismisses the
	 * loading dialog and fills every widget from preferences.
	 */
	private void dispData(){

		mHandler.post(new Runnable() {
			public void run() {
				mProgressDialog.dismiss();
				
				Bitmap nbm;
                try {
        			// A missing icon file raises FileNotFoundException and the default profile
        			// drawable is shown unrounded instead.
        			FileInputStream in = mActivity.openFileInput(mPref.user_id + "_wazapp_icon");
        			Bitmap bmp = BitmapFactory.decodeStream(in);
        			try {
        				in.close();
        			} catch (IOException e) {
        			}

        			//画像を円形クロップ
        			nbm = WaZappUtils.RadiusImage(bmp);
                } catch (FileNotFoundException e) {
                	nbm = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.parts_profile_icon);
                }
	        	
	        	//bitmapをimageViewに設定
	            mIconImg.setImageBitmap(nbm);

	            // Fields still null are left as the layout shows them.
	            if(mPref.wazapp_name != null){
	            	mNicknameEdit.setText(mPref.wazapp_name);
	            }

	            if(mPref.country != null){
		            mCountryText.setText(WaZappUtils.countryCodeToCountryName(mActivity, mPref.country));
	            }

	            if(mPref.area != null){
		            mAreaText.setText(WaZappUtils.areaCodeToAreaName(mActivity, mPref.area));
	            }

	            if(mPref.language != null){
		            mLanguageText.setText(WaZappUtils.languageCodeToLanguageName(mActivity, mPref.language));
	            }

	            if(mPref.birthday != null){
		            mBirthdayText.setText(mPref.birthday);
	            }
	            
	        	if(mPref.gender == 1){
		            mMaleBtn.setSelected(true);
		            mFemaleBtn.setSelected(false);
	        	}
	        	else if(mPref.gender == 2){
		            mMaleBtn.setSelected(false);
		            mFemaleBtn.setSelected(true);
	        	}
	        	else{
		            mMaleBtn.setSelected(false);
		            mFemaleBtn.setSelected(true);
		            
		        	mPref.beginEdit();
		        	mPref.setGender(2);
		        	mPref.editCommitMyData();
	        	}

			}
		});
	}
}
