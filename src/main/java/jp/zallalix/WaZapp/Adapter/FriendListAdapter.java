package jp.zallalix.WaZapp.Adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.zallalix.WaZapp.GetProfileIconThread;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;

/**
 * Friend rows (R.layout.list_friend_list) with a name filter. The list given to the constructor
 * stays the full list; mItems holds the rows currently shown, which the filter narrows.
 */
public class FriendListAdapter extends ArrayAdapter<FriendListParam> {

	/**
	 * The rows currently shown (the filter result). A separate list from the one given to the
	 * constructor, so callers can remove a row from each of them.
	 */
	public ArrayList<FriendListParam> mItems;

	private ArrayList<FriendListParam> mAllItems;
	private int mResource;
	private LayoutInflater mInflater;
	private GetProfileIconThread mProfileIcon;
	private Filter mFilter;

	public FriendListAdapter(Context context, int resource, ArrayList<FriendListParam> items) {
		super(context, resource, items);
		mAllItems = items;
		mItems = new ArrayList<FriendListParam>(items);
		mResource = resource;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		WaZappPreference pref = new WaZappPreference(context);
		pref.allLoadMydata();
		mProfileIcon = new GetProfileIconThread(new Handler(), context, pref.user_code, pref.user_token);
	}

	static class ViewHolder {
		ImageView icon_img;
		TextView name_text;
		TextView new_text;
		CheckBox checkBox;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public FriendListParam getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(mResource, parent, false);
			holder = new ViewHolder();
			holder.icon_img = (ImageView)view.findViewById(R.id.icon_img);
			holder.name_text = (TextView)view.findViewById(R.id.name_text);
			holder.new_text = (TextView)view.findViewById(R.id.new_text);
			holder.checkBox = (CheckBox)view.findViewById(R.id.checkBox);
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}

		FriendListParam item = mItems.get(position);

		holder.name_text.setText(item.getName());
		if (item.getNew() == 1) {
			holder.new_text.setVisibility(View.VISIBLE);
		} else {
			holder.new_text.setVisibility(View.GONE);
		}
		holder.checkBox.setChecked(item.getChecked());

		// setProfileIcon also stores the user id as the icon view's tag, which the icon click
		// listener reads.
		mProfileIcon.setProfileIcon(holder.icon_img, item.getUserId(), R.drawable.parts_profile_icon, true);
		if (item.getOnImageListener() != null) {
			holder.icon_img.setOnClickListener(item.getOnImageListener());
		} else {
			// Without a listener the icon must not take the row's clicks.
			holder.icon_img.setOnClickListener(null);
			holder.icon_img.setClickable(false);
		}

		return view;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new NameFilter<FriendListParam>(mAllItems, mItems, this) {
				@Override
				String nameOf(FriendListParam item) {
					return item.getName();
				}
			};
		}
		return mFilter;
	}
}
