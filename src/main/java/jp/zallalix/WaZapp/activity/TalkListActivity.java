/*
 * Home list of conversations. It adds a SelectTalkListFragment on first creation and opens
 * settings or friend search from two click handlers. It starts TalkActivity or RegistActivity when
 * the fragment's callback names them by package-relative suffix. It never finishes itself, so it
 * stays beneath whatever it starts.
 */
package jp.zallalix.WaZapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.callback.ActivityCallback;
import jp.zallalix.WaZapp.fragment.SelectTalkListFragment;

public class TalkListActivity extends FragmentActivity implements ActivityCallback{
	private String m_pkgName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_pkgName = getPackageName();
		setContentView(R.layout.activity_talklist);

		if (savedInstanceState == null) {
			Fragment mSelectList = new SelectTalkListFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.talklist_content, mSelectList, "talklist_content").commit();
		}
	}

	/**
	 * Takes the clicked view but ignores it. The target class is named as a suffix of the package
	 * name.
	 */
	public void onSettingClick(View v){
		Intent intent = new Intent();
		intent.setClassName(m_pkgName, m_pkgName + ".activity.AppSettingActivity");
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
	}

	public void onInviteClick(View v){
		Intent intent = new Intent();
		intent.setClassName(m_pkgName, m_pkgName + ".activity.SearchFriendActivity");
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
	}

	@Override
	public void onFinishActivity(String nextAct, String param) {
		Intent intent = new Intent();
		intent.setClassName(m_pkgName, m_pkgName + nextAct);
		// Only these two suffixes start anything, and any other nextAct is ignored. nextAct must
		// be non-null because equals is called on it, and param is unused.
		if(nextAct.equals(".activity.TalkActivity")){
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
		}
		if(nextAct.equals(".activity.RegistActivity")){
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
		}
	}

	@Override
	public void onFinishActivity(String nextAct, String[] param) {
		Intent intent = new Intent();
		intent.setClassName(m_pkgName, m_pkgName + nextAct);
		if(nextAct.equals(".activity.TalkActivity")){
			// param needs at least four entries, and TalkActivity adds its fragment only if all
			// four are non-null and non-empty.
			intent.putExtra(TalkActivity.KEY_THREAD_ID, param[0]);
			intent.putExtra(TalkActivity.KEY_MEMBER_NAME, param[1]);
			intent.putExtra(TalkActivity.KEY_IS_MIGRATION, param[2]);
			intent.putExtra(TalkActivity.KEY_RCPTS, param[3]);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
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
