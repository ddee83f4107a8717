/*
 * Shows the blocked friends in a list and lets each row be ticked. The constructor loads the
 * stored user code and token once and builds one icon loader that every row shares. getView then
 * reuses a row's views through its ViewHolder, fills the name and checkbox from the item, and
 * hands the icon view and user id to that loader with a default drawable.
 */
package jp.zallalix.WaZapp.Adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.zallalix.WaZapp.GetProfileIconThread;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;

/**
 * Blocked friend rows (R.layout.list_friend_list) with a checkbox that marks the row for
 * unblocking. The rows are the list given to the constructor, so removing an item from it and
 * calling notifyDataSetChanged drops the row.
 */
public class BlockListAdapter extends ArrayAdapter<BlockListParam> {

	private int mResource;
	private LayoutInflater mInflater;
	private GetProfileIconThread mProfileIcon;

	public BlockListAdapter(Context context, int resource, ArrayList<BlockListParam> items) {
		super(context, resource, items);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// Lookups run only when a row is first inflated; a recycled row carries its holder in the
		// tag. Every field below is set again because a reused row still shows the previous item.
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

		BlockListParam item = getItem(position);

		holder.name_text.setText(item.getName());
		// A blocked friend is never shown as new.
		holder.new_text.setVisibility(View.GONE);
		// The tick is read from the item, so a recycled row never keeps another friend's tick.
		holder.checkBox.setChecked(item.getChecked());
		mProfileIcon.setProfileIcon(holder.icon_img, item.getUserId(), R.drawable.parts_profile_icon, true);

		return view;
	}
}
