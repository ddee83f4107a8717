/*
 * Opens one conversation in a TalkFragment, passing on the thread id, member name, migration flag
 * and recipients it receives as string extras under the KEY_ constants. The same keys name the
 * fragment's arguments, so callers and the fragment share them. Back navigation slides right, and
 * analytics tracking follows start and stop. Both ActivityCallback methods do nothing.
 */
package jp.zallalix.WaZapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.google.analytics.tracking.android.EasyTracker;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.callback.ActivityCallback;
import jp.zallalix.WaZapp.fragment.TalkFragment;

public class TalkActivity extends FragmentActivity implements ActivityCallback{

	/**
	 * Extra and argument keys. TalkListActivity fills them from a String[] in the order thread id,
	 * member name, migration flag, recipients.
	 */
	public static final String KEY_MEMBER_NAME = "member_name";
	public static final String KEY_THREAD_ID = "thread_id";
	public static final String KEY_RCPTS = "rcpts";
	public static final String KEY_IS_MIGRATION = "is_migration";

	Fragment talkFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talk);

		Intent i = getIntent();
		String thread_id = i.getStringExtra(KEY_THREAD_ID);
		String member_name = i.getStringExtra(KEY_MEMBER_NAME);
		String is_migration = i.getStringExtra(KEY_IS_MIGRATION);
		String rcpts = i.getStringExtra(KEY_RCPTS);

		// A restored activity keeps the fragment restored with it.
		// All four extras must be non-null and non-empty, including is_migration, which travels as
		// a string. Otherwise no fragment is added and the screen stays empty.
		if(savedInstanceState == null && thread_id != null && !thread_id.equals("") && member_name != null && !member_name.equals("") && is_migration != null && !is_migration.equals("") && rcpts != null && !rcpts.equals("")){
			// The field is set only when a fragment is built here. After a restore it stays null,
			// and the fragment restored under tag "talk_content" is the live one.
			talkFragment = new TalkFragment();
			Bundle bundle = new Bundle();
			bundle.putString(KEY_THREAD_ID, thread_id);
			bundle.putString(KEY_MEMBER_NAME, member_name);
			bundle.putString(KEY_IS_MIGRATION, is_migration);
			bundle.putString(KEY_RCPTS, rcpts);
			talkFragment.setArguments(bundle);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.talk_content, talkFragment, "talk_content").commit();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the superclass has finished the activity, so the slide-right animation
		// applies to this exit.
		overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_exit);
	}
	
	@Override
	public void onFinishActivity(String nextAct, String param) {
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
