/*
 * Shows the user's received and sent friend requests, fetched from the server once the activity is
 * created. The fetch starts with the stored user code and token while a non-cancelable spinner is
 * shown. The result comes back through onReturnGetFriendRequest, which posts its work through
 * mHandler, saves the rows to the local request database, reads them back and builds mList with
 * section headers for the adapter. Tapping a request row opens a profile dialog. That dialog's
 * cancel, approve and reject callbacks remove the user's row from mList. The ad view follows the
 * fragment's pause, resume and destroy.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import jp.zallalix.WaZapp.Adapter.RequestListAdapter;
import jp.zallalix.WaZapp.Adapter.RequestListParam;
import jp.zallalix.WaZapp.DB.RequestDBOpenHelper;
import jp.zallalix.WaZapp.DialogFragment.ProfileDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.webapi.GetFriendRequestApi;

public class RequestListFragment extends ListFragment implements
		YesNoDialogFragment.YesNoListener, GetFriendRequestApi.GetFriendRequestListener,
		ProfileDialogFragment.ProfileDialogListener {
	private Activity mActivity;
	/**
	 * Holds this fragment so that the anonymous listeners can cast it to the dialog listener
	 * interfaces it implements.
	 */
	private Fragment mThis;
	private RequestListAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	private Handler mHandler = new Handler();
	/**
	 * Backs the adapter in display order, section headers included, so an adapter position is also
	 * an index here; it stays null until a response with code 0 arrives.
	 */
	ArrayList<RequestListParam> mList;

	private ListView mListview;
	private TextView mNoDataText;
	private WaZappPreference mPref;
	
	public static String TAG_ERROR = "error";
	
	private AdView mAdView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_request_list,
				container, false);
		
		mAdView = (AdView) v.findViewById(R.id.adView);
		
		AdRequest adRequest = new AdRequest.Builder()
			.build();
		
		mAdView.loadAd(adRequest);
		
		return v;
	}

	private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The position indexes mList directly because the adapter was built from mList; taps
			// on section headers open nothing.
			RequestListParam item = mList.get(position);
			if (!item.isSection()) {
				ProfileDialogFragment dialogFragment = new ProfileDialogFragment(
						(ProfileDialogFragment.ProfileDialogListener) mThis);
				Bundle args = new Bundle();
				args.putString("user_id", "" + item.getUserId());
				dialogFragment.setArguments(args);
				dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mActivity = getActivity();
		mThis = this;
		mPref = new WaZappPreference(getActivity());
		mPref.allLoadMydata();
		
		// The list and the no-data text are found through the activity rather than the inflated
		// view, which works because the fragment's view is attached by onActivityCreated.
		mListview = (ListView) mActivity.findViewById(android.R.id.list);
		mNoDataText = (TextView) mActivity.findViewById(R.id.no_data_text);
		mNoDataText.setVisibility(View.INVISIBLE);
		
		mListview.setOnItemClickListener(mOnItemClick);

		// Web API
		GetFriendRequestApi webapi = new GetFriendRequestApi(mThis);
		// The reply arrives in onReturnGetFriendRequest; user_code and user_token come from
		// allLoadMydata above.
		webapi.GetFriendRequest(mPref.user_code, mPref.user_token);

		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog
				.setMessage(mActivity.getResources().getString(R.string.loading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the spinner blocks the screen until the callback dismisses it,
		// whatever the outcome.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onReturnGetFriendRequest(final int error,
			final int response_code,
			final ArrayList<GetFriendRequestApi.RequestListReturn> requestList,
			final ArrayList<GetFriendRequestApi.RequestedListReturn> requestedList) {
		// The result is handled inside a runnable posted to mHandler, so all view and dialog work
		// runs on the handler's thread; every branch first dismisses the spinner.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				// A transport error is checked before response_code; for example, error 5 shows
				// the failure text followed by a new line and "ErrorCode:5".
				if (error != 0) {
					mNoDataText.setVisibility(View.VISIBLE);
					
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_friend_request_qr)
							+ "\n" + "ErrorCode:" + error);
				} else if (response_code == 301) {
					RequestDBOpenHelper requestHelper = new RequestDBOpenHelper(mActivity);
					SQLiteDatabase requestDb = requestHelper.getReadableDatabase();
					// Code 301 passes an empty array to updateRequestList, shows the no-data text
					// and sets no adapter.
					RequestDBOpenHelper.RequestData[] requestDatas = {};
					requestHelper.updateRequestList(requestDb, mActivity, requestDatas);
					requestDb.close();
					
					mNoDataText.setVisibility(View.VISIBLE);
				} else if (response_code == 0) {
					mNoDataText.setVisibility(View.INVISIBLE);
					
					// Received requests fill the first slots and sent requests follow; with 2
					// received and 3 sent, the array has 5 slots: received at 0 and 1, sent at 2,
					// 3 and 4 (offset requestedList.size() + i below).
					RequestDBOpenHelper.RequestData[] requestDatas = new RequestDBOpenHelper.RequestData[(requestedList.size() + requestList.size())];
					for (int i = 0; i < requestedList.size(); i++) {
						RequestDBOpenHelper.RequestData requestData = new RequestDBOpenHelper.RequestData();
						GetFriendRequestApi.RequestedListReturn requestedData = requestedList.get(i);
						
						requestData.user_id = requestedData.user_id;
						// Received requests are stored with request_kind 2, sent ones with 1
						// (below), and both get status 1.
						requestData.request_kind = 2;
						requestData.wazapp_id = requestedData.wazapp_id;
						requestData.wazapp_name = requestedData.wazapp_name;
						requestData.country = requestedData.country;
						requestData.age = requestedData.age;
						requestData.gender = requestedData.gender;
						requestData.profile_path = requestedData.url;
						requestData.status = 1;
						
						requestDatas[i] = requestData;
					}
					
					for (int i = 0; i < requestList.size(); i++) {
						RequestDBOpenHelper.RequestData requestData = new RequestDBOpenHelper.RequestData();
						GetFriendRequestApi.RequestListReturn requestDatum = requestList.get(i);
						
						requestData.user_id = requestDatum.user_id;
						requestData.request_kind = 1;
						requestData.wazapp_id = requestDatum.wazapp_id;
						requestData.wazapp_name = requestDatum.wazapp_name;
						requestData.country = requestDatum.country;
						requestData.age = requestDatum.age;
						requestData.gender = requestDatum.gender;
						requestData.profile_path = requestDatum.url;
						requestData.status = 1;
						
						requestDatas[requestedList.size() + i] = requestData;
					}

					// リクエスト情報をDBに保存
					RequestDBOpenHelper requestHelper = new RequestDBOpenHelper(mActivity);
					SQLiteDatabase requestDb = requestHelper.getReadableDatabase();
					requestHelper.updateRequestList(requestDb, mActivity, requestDatas);
					
					// リクエスト情報をDBから再読込
					ArrayList<RequestDBOpenHelper.RequestData> requestedDatum = requestHelper.getRequestedListData(requestDb);
					ArrayList<RequestDBOpenHelper.RequestData> requestDatum = requestHelper.getRequestListData(requestDb);
					requestHelper.updateRead(requestDb);
					requestDb.close();

					mList = new ArrayList<RequestListParam>();

					if (requestedDatum != null) {
						for (int i = 0; i < requestedDatum.size(); i++) {
							// A header is added only before the first row of a group, so an empty
							// or null group gets no header; with 1 received and 2 sent, mList
							// becomes [header, received, header, sent, sent], 5 entries.
							if (i == 0) {
								// Item (Section)
								RequestListParam sectionItem = new RequestListParam();
								sectionItem.setIsSection(true);
								sectionItem.setSectionName(getActivity().getResources()
										.getString(R.string.requests_from_friends));
								mList.add(sectionItem);
							}
							RequestDBOpenHelper.RequestData requestData = requestedDatum.get(i);
							// General item
							RequestListParam addItem = new RequestListParam();
							addItem.setRequestKind(RequestListParam.KIND_REQUESTED);	// REQUESTED
							addItem.setUserId(requestData.user_id);
							addItem.setWazappName(requestData.wazapp_name);
							addItem.setWazappId(requestData.wazapp_id);
							addItem.setCountry(requestData.country);
							addItem.setAge(requestData.age);
							addItem.setGender(requestData.gender);
							addItem.setUrl(requestData.profile_path);
							addItem.setIsSection(false);
							addItem.setReadAt(requestData.read_at);
							mList.add(addItem);
						}
					}

					if (requestDatum != null) {
						for (int i = 0; i < requestDatum.size(); i++) {
							if (i == 0) {
								// Item (Section)
								RequestListParam sectionItem = new RequestListParam();
								sectionItem.setIsSection(true);
								sectionItem.setSectionName(getActivity().getResources()
										.getString(R.string.requests_to_friends));
								mList.add(sectionItem);
							}
							RequestDBOpenHelper.RequestData requestData = requestDatum.get(i);
							// General item
							RequestListParam addItem = new RequestListParam();
							addItem.setRequestKind(RequestListParam.KIND_REQUEST);	// REQUEST
							addItem.setUserId(requestData.user_id);
							addItem.setWazappName(requestData.wazapp_name);
							addItem.setWazappId(requestData.wazapp_id);
							addItem.setCountry(requestData.country);
							addItem.setAge(requestData.age);
							addItem.setGender(requestData.gender);
							addItem.setUrl(requestData.profile_path);
							addItem.setIsSection(false);
							addItem.setReadAt(requestData.read_at);
							mList.add(addItem);
						}
					}

					// A new adapter is made on each successful load, so later calls to removeList
					// notify this instance.
					mAdapter = new RequestListAdapter(mActivity,
							R.layout.list_request_list, mList);

					setListAdapter(mAdapter);
				} else {
					// Any other response code shows the same failure text, with response_code in
					// place of error.
					mNoDataText.setVisibility(View.VISIBLE);
					
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_friend_request_qr)
							+ "\n" + "ErrorCode:" + response_code);
				}
			}
		});
	}
	
	/**
	 * The dialog carries tag TAG_ERROR and only a close button; onYesButton takes no action for
	 * it.
	 */
	public void errorPopUp(String msg) {
		YesNoDialogFragment dialogFragment = new YesNoDialogFragment(
				(YesNoDialogFragment.YesNoListener) mThis);
		Bundle args = new Bundle();
		args.putString("Tag", TAG_ERROR);
		args.putString("YesBtn",
				getActivity().getResources().getString(R.string.close));
		args.putString("Msg", msg);
		dialogFragment.setArguments(args);
		dialogFragment.show(
				getActivity().getSupportFragmentManager(),
				"dialog");
	}


	@Override
	public void onYesButton(String tag) {
		
	}

	@Override
	public void onNoButton(String tag) {
		
	}

	@Override
	public void onRequest(String user_id) {
	}

	@Override
	public void onRequestCancel(String user_id) {
		// Cancel, approve and reject all handle it the same way: the row is dropped from the list
		// on screen without a reload.
		removeList(user_id);
	}

	@Override
	public void onRequestApproval(String user_id) {
		removeList(user_id);
	}

	@Override
	public void onRequestReject(String user_id) {
		removeList(user_id);
	}
	
	/**
	 * Scans mList in order, skips section headers and removes only the first row whose user id
	 * equals user_id; if nothing matches, the list and adapter are left as they are.
	 */
	private void removeList(String user_id) {
		int index = -1;
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).isSection() == false) {
				if (mList.get(i).getUserId().equals(user_id)) {
					index = i;
					break;
				}
			}
		}
		if (index != -1) {
			mList.remove(index);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		// The ad is paused before super.onPause and resumed after super.onResume, so it runs only
		// while the fragment is resumed.
		mAdView.pause();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mAdView.resume();
	}
	
	@Override
	public void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}
}
