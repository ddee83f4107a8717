package jp.zallalix.WaZapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.IntentCompat;

import com.google.analytics.tracking.android.EasyTracker;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.callback.ActivityCallback;
import jp.zallalix.WaZapp.fragment.SettingFragment;

/**
 * Hosts the settings screens (SettingFragment, which holds the settings list and the screens it
 * opens) and starts whichever activity a settings screen names through onFinishActivity.
 */
public class AppSettingActivity extends FragmentActivity implements ActivityCallback{
	private String m_pkgName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_pkgName = getPackageName();
		setContentView(R.layout.activity_app_setting);

		// After a re-creation the fragment manager restores the fragment itself.
		if(savedInstanceState == null){
			Fragment settingFragment = new SettingFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.app_setting_content, settingFragment, "app_setting_content").commit();
		}
	}

	@Override
	public void onFinishActivity(String nextAct, String param) {
		Intent intent = new Intent();
		// nextAct is a class-name suffix such as ".activity.RegistActivity".
		intent.setClassName(m_pkgName, m_pkgName + nextAct);
		if(nextAct.equals(".activity.RegistActivity")){
			// Sent after the account was deleted and every local record wiped: the task, with the
			// talk list below this screen, is cleared, so registration starts afresh and back does
			// not return to the deleted account.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | IntentCompat.FLAG_ACTIVITY_CLEAR_TASK);
		}else if(nextAct.equals(".activity.TalkListActivity")){
			// The talk list that opened the settings is brought back instead of a second one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		// The named activity replaces the settings, so back does not return here.
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
		finish();
	}

	@Override
	public void onFinishActivity(String nextAct, String[] param) {
	}

	@Override
	public void onBackPressed() {
		// super pops a settings sub-screen or, at the settings list, finishes the activity.
		super.onBackPressed();
		if(isFinishing()){
			overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_exit);
		}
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
