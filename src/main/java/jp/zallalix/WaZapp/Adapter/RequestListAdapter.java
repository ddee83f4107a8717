/*
 * Lists friend requests and search results under section headers. getItemViewType sorts rows by
 * isSection into two types, so the list reuses a header view only for headers. getView then shows
 * one of the two parts of the shared layout. A user row gets the name, an info line built from
 * gender and age, the NEW mark and an icon. The icon comes from one loader built in the
 * constructor from the stored user code and token. isEnabled keeps headers from being clicked.
 */
package jp.zallalix.WaZapp.Adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.zallalix.WaZapp.GetProfileIconThread;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;

/**
 * Friend-request and search-result rows (R.layout.list_request_list). Two row types: a section
 * header and a user row; both parts live in the one layout and the row type picks the visible one.
 */
public class RequestListAdapter extends ArrayAdapter<RequestListParam> {

	private static final int TYPE_REQUEST = 0;
	private static final int TYPE_SECTION = 1;

	private Context mContext;
	private ArrayList<RequestListParam> mItems;
	private int mResource;
	private LayoutInflater mInflater;
	private GetProfileIconThread mProfileIcon;

	public RequestListAdapter(Context context, int resource, ArrayList<RequestListParam> items) {
		super(context, resource, items);
		mContext = context;
		mItems = items;
		mResource = resource;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		WaZappPreference pref = new WaZappPreference(context);
		pref.allLoadMydata();
		mProfileIcon = new GetProfileIconThread(new Handler(), context, pref.user_code, pref.user_token);
	}

	static class ViewHolder {
		View section_content;
		TextView section_text;
		View request_content;
		ImageView icon_img;
		TextView name_text;
		TextView info_text;
		TextView new_text;
	}

	@Override
	public int getViewTypeCount() {
		// This must equal the number of distinct values getItemViewType returns, here TYPE_REQUEST
		// (0) and TYPE_SECTION (1).
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// This indexes mItems, the same list given to the base adapter, so positions agree with
		// getItem.
		return mItems.get(position).isSection() ? TYPE_SECTION : TYPE_REQUEST;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returns false because headers are disabled, which makes the list ask isEnabled for each
		// position.
		return false;
	}

	/** Section headers cannot be clicked. */
	@Override
	public boolean isEnabled(int position) {
		return !mItems.get(position).isSection();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(mResource, parent, false);
			holder = new ViewHolder();
			holder.section_content = view.findViewById(R.id.section_content);
			holder.section_text = (TextView)view.findViewById(R.id.section_text);
			holder.request_content = view.findViewById(R.id.request_content);
			holder.icon_img = (ImageView)view.findViewById(R.id.icon_img);
			holder.name_text = (TextView)view.findViewById(R.id.name_text);
			holder.info_text = (TextView)view.findViewById(R.id.info_text);
			holder.new_text = (TextView)view.findViewById(R.id.new_text);
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}

		RequestListParam item = mItems.get(position);

		if (item.isSection()) {
			holder.section_content.setVisibility(View.VISIBLE);
			holder.request_content.setVisibility(View.GONE);
			holder.section_text.setText(item.getSectionName());
			// Headers return here; the user part stays GONE, so its old values are not seen.
			return view;
		}

		holder.section_content.setVisibility(View.GONE);
		holder.request_content.setVisibility(View.VISIBLE);

		holder.name_text.setText(item.getWazappName());

		// Gender "1" gives the male label and "2" the female one; anything else, null included,
		// stays "-". For gender "2" and an empty age, the line is formatted with the female label
		// and "-".
		String gender = "-";
		if ("1".equals(item.getGender())) {
			gender = mContext.getResources().getString(R.string.regist_profile_gender_male);
		} else if ("2".equals(item.getGender())) {
			gender = mContext.getResources().getString(R.string.regist_profile_gender_female);
		}
		String age = "-";
		if (item.getAge() != null && !item.getAge().equals("")) {
			age = item.getAge();
		}
		holder.info_text.setText(String.format(
			mContext.getResources().getString(R.string.profile_popup_profile_info), gender, age));

		// A request not read yet ("0") gets the NEW mark.
		if ("0".equals(item.getReadAt())) {
			holder.new_text.setVisibility(View.VISIBLE);
		} else {
			holder.new_text.setVisibility(View.GONE);
		}

		// The url from the server is downloaded directly; without one the photo API is asked.
		String url = item.getUrl();
		// An empty url is handled like no url, so the loader is given null rather than an empty
		// address.
		if (url != null && url.equals("")) {
			url = null;
		}
		mProfileIcon.setProfileIcon(holder.icon_img, item.getUserId(), R.drawable.parts_profile_icon, true, url);

		return view;
	}
}
