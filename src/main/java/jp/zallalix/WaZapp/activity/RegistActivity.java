/*
 * Hosts the registration flow: it keeps the screen on, adds a SelectRegistFragment on first
 * creation, and on callback starts the activity named by a package-relative class suffix.
 */
package jp.zallalix.WaZapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.callback.ActivityCallback;
import jp.zallalix.WaZapp.fragment.SelectRegistFragment;

public class RegistActivity extends FragmentActivity implements ActivityCallback{

	private String m_pkgName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_pkgName = getPackageName();
		setContentView(R.layout.activity_regist);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (savedInstanceState == null) {
			Fragment mRegist = new SelectRegistFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.fragment_regist, mRegist, "fragment_regist").commit();
		}
	}

	@Override
	public void onFinishActivity(String nextAct, String param){
		Intent intent = new Intent();
		// nextAct is a suffix appended to the package name, such as ".activity.TalkActivity", so
		// it must begin with a dot.
		intent.setClassName(m_pkgName, m_pkgName + nextAct);
		// Params "1" and "3" are passed on as the "mode" extra and this activity stays open
		// beneath. These are the values InternalWebViewActivity reads as terms of use and privacy
		// policy. Any other param, null included, starts nextAct with no extra and finishes this
		// activity.
		if (param != null && param.equals("1")){
			intent.putExtra("mode", "1");
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
		} else if (param != null && param.equals("3")){
			intent.putExtra("mode", "3");
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
		} else {
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
			finish();
		}
	}

	@Override
	public void onFinishActivity(String nextAct, String[] param) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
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
