/*
 * Shows a list of photo file paths full screen in a swipeable pager, with a button bar that hides
 * itself after about three seconds without a touch. onCreate reads the paths and start index from
 * the intent, wires the buttons and pager, and starts a timer thread that only sleeps and posts
 * elapsed time back to the main thread. There mCounter is added to by the timer and reset by the
 * touch listener. onDestroy interrupts the thread, and the save button copies the current page's
 * image into the device image store.
 */
package jp.zallalix.WaZapp.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.zallalix.WaZapp.Adapter.FullPhotoPagerAdapter;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;

public class FullPhotoActivity extends FragmentActivity{
	public static final String ARGS_LIST = "list";
	public static final String ARGS_POS = "pos";

	private ViewPager mViewPager;
	private ArrayList<String> mList;
	private RelativeLayout mBtnBar;
	/**
	 * Milliseconds the bar has stayed visible since the last touch. It is read and written only on
	 * the main thread, by posted timer runnables and by the touch listener.
	 */
	private long mCounter = 0;
	private Context mThis;
	private Thread mTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_photo);
		mThis = this;
		
		Intent intent = getIntent();
		mList = intent.getStringArrayListExtra(ARGS_LIST);
		int pos = intent.getIntExtra(ARGS_POS, 0);
		
		// Without a path list nothing is wired and no timer starts, so the screen stays as the
		// bare layout.
		if(mList != null){
			mBtnBar = (RelativeLayout)findViewById(R.id.btn_bar);
			Button doneBtn = (Button)findViewById(R.id.done_btn);
			Button saveBtn = (Button)findViewById(R.id.save_btn);
			mViewPager = (ViewPager)findViewById(R.id.view_pager);
			FrameLayout allContent = (FrameLayout)findViewById(R.id.all_content);
			
			doneBtn.setOnClickListener(onDoneListener);
			saveBtn.setOnClickListener(onSaveListener);
			allContent.setOnTouchListener(onImageTouchListener);
			
			FragmentManager fm = getSupportFragmentManager();
			FullPhotoPagerAdapter adapter = new FullPhotoPagerAdapter(fm);
			adapter.addAll(mList);
			mViewPager.setAdapter(adapter);
			mViewPager.setCurrentItem(pos);

			// Created on the main thread, so posted runnables run there and mCounter and mBtnBar
			// are never touched from the timer thread.
			final Handler handler = new Handler();
			mTimer = new Thread(new Runnable() {
				@Override
				public void run() {
					int wait = 500;
					while(true) {
						
						final long start = System.currentTimeMillis();
						
						try{
							// An interrupt from onDestroy ends the loop. One that lands outside
							// the sleep stays flagged and makes the next sleep throw at once.
							Thread.sleep(wait);
						}catch(InterruptedException e){ return; }
						
						final long stop = System.currentTimeMillis();

						handler.post(new Runnable() {
							@Override
							public void run() {
								if(mBtnBar.getVisibility() == View.VISIBLE){
									// Adds the measured time rather than the nominal 500 ms. Six
									// ticks of 501 ms reach 3006 and hide the bar, while exact 500
									// ms ticks need a seventh to reach 3500.
									mCounter = mCounter + (stop-start);
									if(mCounter > 3000){
										invisibleBar();
										mCounter = 0;
									}
								}
							}
						});
					}
				}
			});
			mTimer.start();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(mTimer != null){
			mTimer.interrupt();
		}
		super.onDestroy();
	}
	
	private void visibleBar(){
		mBtnBar.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(mThis, R.anim.fadein);
		mBtnBar.startAnimation(anim);
	}
	
	private void invisibleBar(){
		mBtnBar.setVisibility(View.GONE);
		Animation anim = AnimationUtils.loadAnimation(mThis, R.anim.fadeout);
		mBtnBar.startAnimation(anim);
	}
	
	View.OnClickListener onDoneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	View.OnClickListener onSaveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = mViewPager.getCurrentItem();
			// The pager index is also the list index, because the adapter was filled from mList in
			// order.
			String src = mList.get(position);
			InputStream input = null;
			
			try {
				input = new FileInputStream(src);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			Bitmap bm = BitmapFactory.decodeStream(input);
			if(input != null){
				try{
					input.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			// A missing or undecodable file leaves no bitmap, and the method returns without
			// saving or showing the toast.
			if(bm == null){
				return;
			}
			ContentResolver cr = getContentResolver();
			Utils.addImageAsCamera(cr, bm);
			
			Toast.makeText(mThis, getResources().getString(R.string.image_save),
					          Toast.LENGTH_LONG).show();
		}
	};
	
	View.OnTouchListener onImageTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(mBtnBar.getVisibility() == View.GONE){
				visibleBar();
			}
			mCounter = 0;
			// Returning false leaves the touch unconsumed, so other handling of the event still
			// runs.
			return false;
		}
	};
}
