/*
 * Runs at launch. It loads the stored user data, registration progress and PIM permission into a
 * WaZappPreference, shows a SplashFragment, and opens the request database so its tables exist. On
 * a first run (RegistSequence 0) it also creates the photo and voice folders on external storage,
 * opens six more databases to create their tables, and registers the device for GCM push.
 * onFinishActivity later picks the next screen from the same preference fields, so these must be
 * loaded in onCreate first.
 */
package jp.zallalix.WaZapp.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;

import jp.zallalix.WaZapp.DB.EmailsDBOpenHelper;
import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper;
import jp.zallalix.WaZapp.DB.MessageDBOpenHelper;
import jp.zallalix.WaZapp.DB.PhonesDBOpenHelper;
import jp.zallalix.WaZapp.DB.RequestDBOpenHelper;
import jp.zallalix.WaZapp.DB.ThreadDBOpenHelper;
import jp.zallalix.WaZapp.DB.TwittersDBOpenHelper;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.callback.ActivityCallback;
import jp.zallalix.WaZapp.fragment.SplashFragment;

public class SplashActivity extends FragmentActivity implements ActivityCallback{
	/**
	 * Loaded once in onCreate and read again when onFinishActivity chooses the next screen.
	 */
	WaZappPreference m_pref;
	
	private String m_pkgName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_pkgName = getPackageName();
		setContentView(R.layout.activity_splash);
		
		 // Preference
        	m_pref = new WaZappPreference(this);
	 
		// ログインユーザーの情報を取得
		m_pref.allLoadMydata();
		m_pref.loadRegistSequence();
		m_pref.loadPimPermission();

		if (savedInstanceState == null) {
			Fragment splash = new SplashFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.fragment_splash, splash, "splash_Fragment").commit();
		}

		// テーブル作成のためDBを開く
		RequestDBOpenHelper drh = new RequestDBOpenHelper(this);
		// getWritableDatabase makes SQLiteOpenHelper create the database and run its table setup
		// if needed. The handle is closed at once because only that side effect is wanted. This
		// database is opened on every launch, not only the first.
		SQLiteDatabase rdb = drh.getWritableDatabase();
		rdb.close();

		// 初回起動の場合
		if ( m_pref.RegistSequence == 0 ){
			// mkdirs also creates the missing wazapp parent folder, so the photo and voice folders
			// need no separate step for it.
			if(!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/wazapp/photo/").isDirectory() ) {
				File photoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/wazapp/photo/");
				photoDir.mkdirs();
			}
			
			if(!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/wazapp/voice/").isDirectory() ) {
				File voiceDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/wazapp/voice/");
				voiceDir.mkdirs();
			}

			// データベースを開く(テーブルを作成のため)
			ThreadDBOpenHelper tdb = new ThreadDBOpenHelper(this);
			SQLiteDatabase db = tdb.getWritableDatabase();
			db.close();
			FriendsDBOpenHelper ftdb = new FriendsDBOpenHelper(this);
			db = ftdb.getWritableDatabase();
			db.close();
			MessageDBOpenHelper mdb = new MessageDBOpenHelper(this);
			db = mdb.getWritableDatabase();
			db.close();
			PhonesDBOpenHelper pdb = new PhonesDBOpenHelper(this);
			db = pdb.getWritableDatabase();
			db.close();
			EmailsDBOpenHelper edb = new EmailsDBOpenHelper(this);
			db = edb.getWritableDatabase();
			db.close();
			TwittersDBOpenHelper twdb = new TwittersDBOpenHelper(this);
			db = twdb.getWritableDatabase();
			db.close();
	        try{
	            // checkDevice and checkManifest throw when GCM cannot be used, and the catch below
	            // lets startup carry on without a registration.
	            GCMRegistrar.checkDevice(this);
	            GCMRegistrar.checkManifest(this);
	            final String tmp_regId = GCMRegistrar.getRegistrationId(this);
	            // An empty stored id means none exists yet, so registration is requested. A stored
	            // id is left as it is.
	            if (tmp_regId.equals("")) {
	                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
	                GCMRegistrar.getRegistrationId(this);
	            }
	        }catch(Exception e){
	            // GCM registration failures are ignored
	        }			
		}
	}

	@Override
	public void onFinishActivity(String nextAct, String param){
		// Routing by RegistSequence: 0 goes to the tutorial, and so does 3 while RegistWazappId21
		// is false. 1 and 2 go to nextAct without a transition animation.
		if ( m_pref.RegistSequence == 0 ){
			Intent intent = new Intent();
			intent.setClassName(m_pkgName, m_pkgName + ".activity.TutorialActivity");
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
		} else if ( m_pref.RegistSequence == 3 && m_pref.RegistWazappId21 == false){
			Intent intent = new Intent();
			intent.setClassName(m_pkgName, m_pkgName + ".activity.TutorialActivity");
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
		} else if ( m_pref.RegistSequence == 1 || m_pref.RegistSequence == 2){
			Intent intent = new Intent();
			intent.setClassName(m_pkgName, m_pkgName + nextAct);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else {
			// Whether pim_permission is true or false, nextAct starts with no animation and this
			// activity finishes.
			if (m_pref.pim_permission == false){
				Intent intent = new Intent();
				intent.setClassName(m_pkgName, m_pkgName + nextAct);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			} else {
				Intent intent = new Intent();
				intent.setClassName(m_pkgName, m_pkgName + nextAct);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		}
	}

	@Override
	public void onFinishActivity(String nextAct, String[] param) {
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
