package jp.zallalix.WaZapp.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.google.analytics.tracking.android.EasyTracker;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.callback.ActivityCallback;
import jp.zallalix.WaZapp.fragment.InviteSelectFragment;

/**
 * Hosts InviteSelectFragment: invitations by SMS, e-mail and Twitter direct message.
 */
public class InviteActivity extends FragmentActivity implements ActivityCallback{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);

		// After a re-creation the fragment manager restores the fragment itself.
		if(savedInstanceState == null){
			Fragment inviteSelectFragment = new InviteSelectFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.invite_activity_content, inviteSelectFragment, "invite_activity_content").commit();
		}
	}

	@Override
	public void onFinishActivity(String nextAct, String param) {
		// InviteSelectFragment closes the activity itself (its back button).
	}

	@Override
	public void onFinishActivity(String nextAct, String[] param) {
	}

	@Override
	public void onBackPressed() {
		// super pops a back-stack entry (the direct-message screen) or finishes the activity.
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
