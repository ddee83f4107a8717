package jp.zallalix.WaZapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.google.analytics.tracking.android.EasyTracker;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.callback.ActivityCallback;
import jp.zallalix.WaZapp.fragment.SearchFriendFragment;

/**
 * Hosts SearchFriendFragment (friend requests, ID search, QR code) and opens the invite screen from
 * it.
 */
public class SearchFriendActivity extends FragmentActivity implements ActivityCallback{
	private String m_pkgName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_pkgName = getPackageName();
		setContentView(R.layout.activity_search_friend);

		// After a re-creation the fragment manager restores the fragment itself.
		if(savedInstanceState == null){
			Fragment searchFriendFragment = new SearchFriendFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.search_friend_activity_content, searchFriendFragment, "search_friend_activity_content").commit();
		}
	}

	@Override
	public void onFinishActivity(String nextAct, String param) {
		// Only the invite screen is started from here; this activity stays in the back stack.
		if(nextAct != null && nextAct.equals(".activity.InviteActivity")){
			Intent intent = new Intent();
			intent.setClassName(m_pkgName, m_pkgName + nextAct);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
		}
	}

	@Override
	public void onFinishActivity(String nextAct, String[] param) {
	}

	@Override
	public void onBackPressed() {
		// super pops a back-stack entry (the my-QR screen) or finishes the activity.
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
