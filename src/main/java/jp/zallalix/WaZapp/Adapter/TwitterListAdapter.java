/*
 * Shows one row per Twitter account to invite. getView reuses recycled rows through a ViewHolder
 * and fills each one from the item at its position. The icon is always the default one, and the
 * check box is hidden on every row.
 */
package jp.zallalix.WaZapp.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.zallalix.WaZapp.R;

/**
 * Mutual Twitter follows to invite by direct message (R.layout.list_friend_list rows): "@" and
 * the screen name, with a badge once invited.
 */
public class TwitterListAdapter extends ArrayAdapter<InviteTwitterParam> {

	/**
	 * This is the same list handed to super, so the positions read in getView line up with the
	 * rows the adapter counts.
	 */
	private ArrayList<InviteTwitterParam> mItems;
	private int mResource;
	private LayoutInflater mInflater;

	public TwitterListAdapter(Context context, int resource, ArrayList<InviteTwitterParam> items) {
		super(context, resource, items);
		mItems = items;
		mResource = resource;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// Only a newly inflated row looks up its views; recycled rows get their holder back from
		// the tag.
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

		InviteTwitterParam item = mItems.get(position);

		holder.name_text.setText("@" + item.getScreenName());
		// Both null and "" count as not invited. The else branch hides the badge so that a
		// recycled row does not keep the previous account's badge.
		if (item.getInvitedAt() != null && !item.getInvitedAt().equals("")) {
			holder.new_text.setText(R.string.invite_invited);
			holder.new_text.setVisibility(View.VISIBLE);
		} else {
			holder.new_text.setVisibility(View.GONE);
		}
		// A row is picked by a tap, not checked.
		holder.checkBox.setVisibility(View.GONE);
		// The default icon is set on every row, replacing any image a recycled view still shows.
		holder.icon_img.setImageResource(R.drawable.parts_profile_icon);
		return view;
	}
}
