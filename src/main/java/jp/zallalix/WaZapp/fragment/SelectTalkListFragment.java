/*
 * Builds the talk-list screen, which has a title bar, a banner ad and a two-tab host ("recents"
 * and "friend"). What the tabs hold depends on registration progress read from preferences. At
 * sequence 2 without PIM permission, both tabs show PimPermitFragment. At any other sequence
 * except 3, both show NoRegistFragment. At sequence 3, the screen fetches a GCM registration id,
 * sends the device details through DeviceRegistApi, fills the tabs with RecentsFragment and
 * FriendsFragment, and updates the title on tab switches. The ad view's pause, resume and destroy
 * calls follow the fragment's own lifecycle.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Locale;
import java.util.TimeZone;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.webapi.DeviceRegistApi;

/**
 * Implementing the listener lets DeviceRegistApi(this) report its result back through
 * onReturnDeviceRegist.
 */
public class SelectTalkListFragment extends Fragment implements DeviceRegistApi.DeviceRegistListener{

	//Wazapp設定データ
	private WaZappPreference mPref;
	
	// タイトルバーテキスト
	private TextView mTitleText;
	
	//Activity
	private Activity mActivity;
	
	//パッケージ名
	private String mPkgName;
	
	//広告
	private AdView mAdView;
	
	public SelectTalkListFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mActivity = getActivity();
		mPkgName = mActivity.getPackageName();	

		//Wazapp設定ファイルロード
		mPref = new WaZappPreference(getActivity());
		mPref.allLoadMydata();
		
		View v = inflater.inflate(R.layout.fragment_select_talklist, container, false); 
				
		// This second preference object supplies the registration step and PIM permission for the
		// branches below; mPref supplies user_code and user_token for device registration.
		WaZappPreference pref = new WaZappPreference(getActivity());
		pref.allLoadMydata();
		pref.loadRegistSequence();
		pref.loadPimPermission();
		
		mTitleText = (TextView)v.findViewById(R.id.talk_title_text);
		// Default title; the unregistered branches clear it to null.
		mTitleText.setText(R.string.talk_list_tab_recents);
		
		//広告処理
		mAdView = (AdView) v.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		FragmentTabHost host = (FragmentTabHost)v.findViewById(android.R.id.tabhost);
		// setup must run before addTab; tab contents live in R.id.content under the child fragment
		// manager.
		host.setup(getActivity(), getChildFragmentManager(), R.id.content);

		// The tab ids "recents" and "friend" are the exact strings changeTitle compares against.
		TabHost.TabSpec tabSpec1 = host.newTabSpec("recents");
		Button recents_btn = new Button(getActivity());
		recents_btn.setBackgroundResource(R.drawable.tab);
		recents_btn.setText(getActivity().getResources().getString(R.string.talk_list_tab_recents));
		recents_btn.setTextColor(Color.rgb(255, 255, 255));//文字色
		recents_btn.setTypeface(Typeface.DEFAULT_BOLD);//文字スタイル（太文字）
		recents_btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);//サイズ
		tabSpec1.setIndicator(recents_btn);
		
		TabHost.TabSpec tabSpec2 = host.newTabSpec("friend");
		Button frend_btn = new Button(getActivity());
		frend_btn.setBackgroundResource(R.drawable.tab);
		frend_btn.setText(getActivity().getResources().getString(R.string.talk_list_tab_friend));
		frend_btn.setTextColor(Color.rgb(255, 255, 255));//文字色
		frend_btn.setTypeface(Typeface.DEFAULT_BOLD);//文字スタイル（太文字）
		frend_btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);//サイズ
		tabSpec2.setIndicator(frend_btn);

		//登録ステップがPIM権限許可OKでまだ選択していない
		if(pref.RegistSequence == 2 && !pref.pim_permission){
			// Branch order matters: at sequence 2 with permission already granted, this test fails
			// and the next one (2 != 3) shows NoRegistFragment.
			host.addTab(tabSpec1, PimPermitFragment.class, null);
			host.addTab(tabSpec2, PimPermitFragment.class, null);
			
			mTitleText.setText(null);
			
		}
		//登録途中
		else if(pref.RegistSequence != 3){
			host.addTab(tabSpec1, NoRegistFragment.class, null);
			host.addTab(tabSpec2, NoRegistFragment.class, null);
			
			mTitleText.setText(null);

		}else{
			//デバイス登録
			String tmp_regId = "";
			// checkDevice and checkManifest throw when GCM cannot be used; any exception leaves
			// tmp_regId at whatever it last held, which is "" if the exception came before
			// getRegistrationId.
			try{
				GCMRegistrar.checkDevice(getActivity());
				GCMRegistrar.checkManifest(getActivity());

				tmp_regId = GCMRegistrar.getRegistrationId(getActivity());

				// An empty id means the device is not yet registered. Registration completes
				// asynchronously, so the reread right after register may still be empty.
				if(tmp_regId.equals("")){
					GCMRegistrar.register(getActivity(), "YOUR_GCM_SENDER_ID");
					tmp_regId = GCMRegistrar.getRegistrationId(getActivity());
				}
			}catch (Exception e) {
			}
			final String regId = tmp_regId;
			final String os = "2";//Android
			final String lang = Locale.getDefault().toString();
			// Sent as the zone ID, for example "Asia/Tokyo"; lang is the locale string, for
			// example "ja_JP".
			String timezone = TimeZone.getDefault().getID();
			final String model_number = Build.MODEL;
			
			final PackageManager packageManager = getActivity().getPackageManager();
			String app_version = "";
			// versionName stays "" if the package lookup throws.
			try {
		        PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
		        app_version = packageInfo.versionName;
		    } catch (PackageManager.NameNotFoundException e) {
		    }
			
		    //デバイス登録
		    DeviceRegistApi webapi = new DeviceRegistApi(this);
			// The server reply arrives through onReturnDeviceRegist on this fragment.
			webapi.DeviceRegist(
					mPref.user_code,mPref.user_token,os,
					lang,timezone,model_number,app_version,regId);

			// Only this branch installs the tab-change listener, so the cleared title in the other
			// branches stays blank when tabs are switched.
			host.addTab(tabSpec1, RecentsFragment.class, null);
			host.addTab(tabSpec2, FriendsFragment.class, null);
			
			//タブ切替時のタイトル文字列変更
			host.setOnTabChangedListener(onbackStackChanged);
		}
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	TabHost.OnTabChangeListener onbackStackChanged = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			changeTitle(tabId);
		}
	};
	
	private void changeTitle(String tabId){
		// Any other tab id leaves the current title unchanged.
		if(tabId.equals("recents")){
    		mTitleText.setText(R.string.talk_list_tab_recents);
		}else if(tabId.equals("friend")){
    		mTitleText.setText(R.string.talk_list_tab_friend);
		}
	}
	
	@Override
	public void onReturnDeviceRegist(int error, int response_code) {
	}
	
	/** Called when leaving the fragment */
	@Override
	public void onPause() {
		// mAdView is assigned in onCreateView, so these ad lifecycle calls depend on the view
		// having been created.
		mAdView.pause();
		super.onPause();
	}

	/** Called when returning to the fragment */
	@Override
	public void onResume() {
		super.onResume();
		mAdView.resume();
	}

	/** Called before the fragment is destroyed */
	@Override
	public void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}
}
