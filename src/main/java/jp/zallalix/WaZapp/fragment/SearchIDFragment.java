/*
 * Searches for users either by profile criteria or by WaZapp ID, and lists the results page by
 * page. Once the activity exists, the criteria dialog opens. Its onSearch callback stores the
 * criteria, clears the list and requests the first page from offset 0. Results come back through
 * the two onReturn callbacks, which run their work via mHandler and append rows. Scrolling to the
 * end requests the next page, using the current list size as the offset. mAllLoadFlg stops paging
 * after a short page or a 302 response. Tapping a row stores or refreshes the user in the local
 * request database and then opens a profile dialog. A request sent from that dialog removes the
 * user from the list.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import jp.zallalix.WaZapp.Adapter.RequestListAdapter;
import jp.zallalix.WaZapp.Adapter.RequestListParam;
import jp.zallalix.WaZapp.DB.RequestDBOpenHelper;
import jp.zallalix.WaZapp.DialogFragment.ProfileDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.SearchIdDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.webapi.SearchElementApi;
import jp.zallalix.WaZapp.webapi.SearchWaZappIdApi;

public class SearchIDFragment extends ListFragment
			implements YesNoDialogFragment.YesNoListener, SearchIdDialogFragment.SearchIdListener, SearchElementApi.SearchElementListener, SearchWaZappIdApi.SearchWaZappIdListener, ProfileDialogFragment.ProfileDialogListener {

	/**
	 * Tag given to the error dialog. The yes/no callbacks below ignore it, so that dialog has no
	 * follow-up action.
	 */
	public static String TAG_ERROR			= "error";

	private AdView mAdView;
	
	private Activity mActivity;
	private Fragment mThis;

	private ProgressDialog			mProgressDialog;

	private WaZappPreference		mPref;
	private RequestListAdapter	mAdapter;

	private ListView			mListview;
	private TextView			mSearchDetailText;
	private Button				mResearchBtn;

	ArrayList<RequestListParam>	mList;

	/**
	 * Page size sent with every search. It also marks the end of results: a page shorter than this
	 * sets mAllLoadFlg.
	 */
	private static int	SEARCH_LENGTH = 20;

	/**
	 * 1 means criteria search and 2 means WaZapp ID search. Any other value, including the initial
	 * 0, sends no request.
	 */
	private int		mSearchType;
	private String	mSearchCountry;
	private String	mSearchGender;
	private String	mSearchAgeMin;
	private String	mSearchAgeMax;
	private String	mSearchWaZappId;
	
	/**
	 * Set once the server has nothing more to return; it blocks further scroll-triggered loads
	 * until a new search resets it.
	 */
	private boolean	mAllLoadFlg = false;

	/**
	 * Created with the fragment, so the Runnables posted by the result callbacks run on that
	 * thread's looper.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_search_id_list, container, false);
		
	    mAdView = (AdView)v.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
		
		return v;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    
		mActivity = getActivity();
		mThis = this;
		
		mPref = new WaZappPreference(getActivity());
		mPref.allLoadMydata();


		mList = new ArrayList<RequestListParam>();
		mAdapter = new RequestListAdapter(mActivity, R.layout.list_request_list, mList);

		setListAdapter(mAdapter);
		// These views are found through the activity, which only works once this fragment's layout
		// is attached to the activity's hierarchy.
		mListview = (ListView)mActivity.findViewById(android.R.id.list);
		mSearchDetailText = (TextView)mActivity.findViewById(R.id.search_detail_text);
		mResearchBtn = (Button)mActivity.findViewById(R.id.research_btn);

		mListview.setOnItemClickListener(mOnItemClick);
		mResearchBtn.setOnClickListener(mOnReSearchClick);

		mListview.setOnScrollListener(onScroll);

		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage(mActivity.getResources().getString(R.string.loading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, because while it is showing it also acts as the in-flight guard in
		// onScroll. Dismissing it early would allow duplicate page requests.
		mProgressDialog.setCancelable(false);
		
		mSearchCountry = null;
		mSearchGender = null;
		mSearchAgeMin = null;
		mSearchAgeMax = null;
		mSearchWaZappId = null;

		mAllLoadFlg = false;

		// All criteria were just reset to null, so the first dialog opens with nothing prefilled.
		dispSearchPopup();

	}

	private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			RequestListParam item = mList.get(position);
			// Section rows are headers with no user, so they ignore taps.
			if(!item.isSection()){
				RequestDBOpenHelper	RequestHelper = new RequestDBOpenHelper(mActivity);
				SQLiteDatabase	RequestDb = RequestHelper.getReadableDatabase();
				RequestDBOpenHelper.RequestData	reqData = RequestHelper.getDataByUserId(RequestDb, item.getUserId());

				if(reqData ==null){
					RequestDBOpenHelper.RequestData	data = new RequestDBOpenHelper.RequestData();
					data.user_id		= item.getUserId();
					// A new row records the user with kind 1 and status 0, using the values shown
					// in the list.
					data.request_kind	= 1;
					data.wazapp_id		= item.getWazappId();
					data.wazapp_name	= item.getWazappName();
					data.country		= item.getCountry();
					data.age			= item.getAge();
					data.gender			= item.getGender();
					data.profile_path	= item.getUrl();
					data.status			= 0;
					RequestHelper.newRequest(RequestDb, data);

					RequestDb.close();

				} else {
					// 保存済みの内容と異なる場合だけ更新する
					if(reqData.status != 0
						|| !item.getWazappId().equals(reqData.wazapp_id)
						|| !item.getWazappName().equals(reqData.wazapp_name)
						|| !item.getCountry().equals(reqData.country)
						|| !item.getAge().equals(reqData.age)
						|| !item.getGender().equals(reqData.gender)
						|| !item.getUrl().equals(reqData.profile_path)
					){
						// The update writes the same kind and status as an insert, so after a tap
						// the stored row always matches the listed item with status 0.
						RequestDBOpenHelper.RequestData	data = new RequestDBOpenHelper.RequestData();
						data.user_id		= item.getUserId();
						data.request_kind	= 1;
						data.wazapp_id		= item.getWazappId();
						data.wazapp_name	= item.getWazappName();
						data.country		= item.getCountry();
						data.age			= item.getAge();
						data.gender			= item.getGender();
						data.profile_path	= item.getUrl();
						data.status			= 0;
						RequestHelper.updateRequest(RequestDb, data);

						RequestDb.close();

					}
				}
				RequestHelper.close();
				// The user id is passed as a string; the dialog's onRequest callback later uses it
				// to drop that row from the list.
				ProfileDialogFragment dialogFragment = new ProfileDialogFragment((ProfileDialogFragment.ProfileDialogListener)mThis);
				Bundle args = new Bundle();
				args.putString("user_id",	"" + item.getUserId());

				dialogFragment.setArguments(args);
				dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
			}
		}

	};

	private View.OnClickListener mOnReSearchClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			dispSearchPopup();
		}
	};

	AbsListView.OnScrollListener onScroll = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			int lastCount = firstVisibleItem + visibleItemCount;
			// Without this check an empty list would satisfy lastCount == totalItemCount (0 == 0)
			// and fire a load before the first search returns.
			if(mList.size()==0){
				return;
			}
			if(!mProgressDialog.isShowing()){
				if(!mAllLoadFlg){
						// 末尾までスクロールしたら続きを読み込む
						if( lastCount == totalItemCount ){
							if(mSearchType==1){
								SearchElementApi webapi = new SearchElementApi(mThis);
								// The offset is the number of rows already loaded. For example,
								// after two full pages mList.size() is 40, so the request asks for
								// 20 rows starting at "40".
								webapi.SearchElement(mPref.user_code, mPref.user_token, mSearchCountry, mSearchGender, mSearchAgeMin, mSearchAgeMax, "" + mList.size(), "" + SEARCH_LENGTH);

							} else if(mSearchType==2){
								// wazapp id
								SearchWaZappIdApi webapi = new SearchWaZappIdApi(mThis);
								webapi.SearchWaZappId(mPref.user_code, mPref.user_token, mSearchWaZappId, "" + mList.size(), "" + SEARCH_LENGTH);

							}
							mProgressDialog.show();
						}
				}
			}
		}

	};


	@Override
	public void onStart() {
		super.onStart();
	}

	private void dispSearchPopup(){
		// The current criteria are passed so that the dialog can show the previous search when the
		// user searches again.
		SearchIdDialogFragment dialogFragment = new SearchIdDialogFragment((SearchIdDialogFragment.SearchIdListener)mThis);
		Bundle args = new Bundle();
		args.putInt("SearchType",	mSearchType);
		args.putString("Country",	mSearchCountry);
		args.putString("Gender",	mSearchGender);
		args.putString("AgeMin",	mSearchAgeMin);
		args.putString("AgeMax",	mSearchAgeMax);
		args.putString("WazappID",	mSearchWaZappId);
		
		dialogFragment.setArguments(args);
		dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	public void errorPopUp(String msg){
		YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoDialogFragment.YesNoListener)mThis);
		Bundle args = new Bundle();
		args.putString("Tag", TAG_ERROR);
		args.putString("YesBtn",	getActivity().getResources().getString(R.string.close));
		args.putString("Msg",	msg);

		dialogFragment.setArguments(args);
		dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	@Override
	public void onSearch(int search_type,
			String country, String gender, String ageMin, String ageMax, String wazappID) {
		mSearchType = search_type;
		mSearchCountry	= country;
		mSearchGender	= gender;
		mSearchAgeMin	= ageMin;
		mSearchAgeMax	= ageMax;
		mSearchWaZappId	= wazappID;

		// Clearing before the request and resetting mAllLoadFlg lets paging start again from
		// offset 0 for the new criteria.
		if(mList !=null){
			mList.clear();
		}
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}

		mAllLoadFlg = false;

		if(search_type==1){
			// 条件
			String	text_tmp = "";
			if(country != null){
				text_tmp = text_tmp + "\"" + WaZappUtils.countryCodeToCountryName(mActivity, country) +"\" ";
			}
			if(gender != null){
				String	gender_name = "";
				if(gender.equals("1")){
					gender_name = getActivity().getResources().getString(R.string.regist_profile_gender_male);
				} else if(gender.equals("2")){
					gender_name = getActivity().getResources().getString(R.string.regist_profile_gender_female);
				}
				text_tmp = text_tmp + "\"" + gender_name +"\" ";
			}
			if(ageMin != null && ageMax!= null){
				text_tmp = text_tmp + "\"" + ageMin + "-" + ageMax + "\" ";
			}
			// When no criterion is set, the search is shown as a random search.
			if(text_tmp.equals("")){
				mSearchDetailText.setText(getActivity().getResources().getString(R.string.random_search));
			} else {
				mSearchDetailText.setText(String.format(getActivity().getResources().getString(R.string.search_results), text_tmp));
			}

			SearchElementApi webapi = new SearchElementApi(mThis);
			webapi.SearchElement(mPref.user_code, mPref.user_token, mSearchCountry, mSearchGender, mSearchAgeMin, mSearchAgeMax, "0", "" + SEARCH_LENGTH);
			mProgressDialog.show();

		} else if(search_type==2){
			// wazapp id
			mSearchDetailText.setText(String.format(getActivity().getResources().getString(R.string.wazapp_id_search_results), wazappID));
			SearchWaZappIdApi webapi = new SearchWaZappIdApi(mThis);
			webapi.SearchWaZappId(mPref.user_code, mPref.user_token, mSearchWaZappId, "0", "" + SEARCH_LENGTH);
			mProgressDialog.show();

		}

	}

	@Override
	public void onSearchCancel() {
	}


	// 条件検索
	@Override
	public void onReturnSearchElement(int error, int response_code, final ArrayList<SearchElementApi.ElementSearchListReturn> searchList) {
		// Checks run in this order: a non-zero error shows a popup; response 302 silently ends
		// paging; response 0 appends the page; any other code shows a popup with that code. Every
		// branch dismisses the progress dialog first, which re-enables scroll loading.
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				mProgressDialog.dismiss();
				if(error!=0){
					errorPopUp(getActivity().getResources().getString(R.string.failed_search_element) + "\n" + "ErrorCode:" + error);
					return;
				}
				if(response_code==302){
					mAllLoadFlg = true;
					return;
				}
				if(response_code==0){
					// A full page leaves paging open. Any other size, for example 7 rows, marks
					// the results as complete, so no empty follow-up request is sent.
					if(searchList.size()!=SEARCH_LENGTH){
						mAllLoadFlg = true;
					}
					for(int i=0; i<searchList.size(); i++){
						SearchElementApi.ElementSearchListReturn item = searchList.get(i);

						RequestListParam	addItem = new RequestListParam();
						addItem.setRequestKind(RequestListParam.KIND_REQUESTED);
						addItem.setUserId(item.user_id);
						addItem.setWazappName(item.wazapp_name);
						addItem.setWazappId(item.wazapp_id);
						addItem.setCountry(item.country);
						addItem.setAge(item.age);
						addItem.setGender(item.gender);
						addItem.setUrl(item.url);

						addItem.setIsSection(false);
						mList.add(addItem);
					}

					mAdapter.notifyDataSetChanged();
					return;
				}
				errorPopUp(getActivity().getResources().getString(R.string.failed_search_element) + "\n" + "ErrorCode:" + response_code);
			}
		});
	}

	// WaZappID検索
	@Override
	public void onReturnSearchWaZappId(int error, int response_code,
			final ArrayList<SearchWaZappIdApi.WaZappIdSearchListReturn> searchList) {
		// Follows the same order of checks and the same paging rule as the criteria-search
		// callback, with its own failure message.
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				mProgressDialog.dismiss();
				if(error!=0){
					errorPopUp(getActivity().getResources().getString(R.string.failed_search_wazapid) + "\n" + "ErrorCode:" + error);
					return;
				}
				if(response_code==302){
					mAllLoadFlg = true;
					return;
				}
				if(response_code==0){
					if(searchList.size()!=SEARCH_LENGTH){
						mAllLoadFlg = true;
					}
					for(int i=0; i<searchList.size(); i++){
						SearchWaZappIdApi.WaZappIdSearchListReturn item = searchList.get(i);

						RequestListParam	addItem = new RequestListParam();
						addItem.setRequestKind(RequestListParam.KIND_REQUESTED);
						addItem.setUserId(item.user_id);
						addItem.setWazappName(item.wazapp_name);
						addItem.setWazappId(item.wazapp_id);
						addItem.setCountry(item.country);
						addItem.setAge(item.age);
						addItem.setGender(item.gender);
						addItem.setUrl(item.url);

						addItem.setIsSection(false);
						mList.add(addItem);
					}

					mAdapter.notifyDataSetChanged();
					return;
				}
				errorPopUp(getActivity().getResources().getString(R.string.failed_search_wazapid) + "\n" + "ErrorCode:" + response_code);
			}
		});
	}

	@Override
	public void onYesButton(String tag) {
	}

	@Override
	public void onNoButton(String tag) {
	}

	@Override
	public void onRequest(String user_id) {
		// Only the first row with a matching user id is removed. An id that is not in the list
		// changes nothing.
		int	index = -1;
		for(int i=0; i<mList.size(); i++){
			if(mList.get(i).getUserId().equals(user_id)){
				index = i;
				break;
			}
		}
		if(index!=-1){
			mList.remove(index);
			mAdapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onRequestCancel(String user_id) {
	}

	@Override
	public void onRequestApproval(String user_id) {
	}

	@Override
	public void onRequestReject(String user_id) {
	}

	@Override
	public void onPause() {
		// The ad view is paused, resumed and destroyed in step with the fragment's lifecycle.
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
