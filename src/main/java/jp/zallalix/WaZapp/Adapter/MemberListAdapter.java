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
 * Cells of the member grid of TalkSettingFragment: icon and name of each member, and the tile that
 * adds members (user id "-1").
 */
public class MemberListAdapter extends ArrayAdapter<MemberListParam> {

	/** user id of the add-member tile */
	private static final String ADD_MEMBER_ID = "-1";

	private LayoutInflater mInflater;
	private int mResource;
	private GetProfileIconThread mProfileIcon;

	/**
	 * id is the cell layout, R.layout.grid_member_list.
	 */
	public MemberListAdapter(Context c, int id, ArrayList<MemberListParam> items) {
		super(c, id, items);
		mResource = id;
		mInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		WaZappPreference pref = new WaZappPreference(c);
		pref.allLoadMydata();
		mProfileIcon = new GetProfileIconThread(new Handler(), c, pref.user_code, pref.user_token);
	}

	/**
	 * Kept as the cell's tag, because the icon's view id is replaced by the user id.
	 */
	static class ViewHolder {
		ImageView icon_img;
		TextView name_text;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		if(view == null){
			view = mInflater.inflate(mResource, parent, false);
			holder = new ViewHolder();
			holder.icon_img = (ImageView)view.findViewById(R.id.icon_img);
			holder.name_text = (TextView)view.findViewById(R.id.name_text);
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}

		MemberListParam item = getItem(position);

		if(ADD_MEMBER_ID.equals(item.getUserId())){
			// The tag is reset so that a download still running for the view's former member does
			// not replace the add icon.
			holder.icon_img.setTag(ADD_MEMBER_ID);
			holder.icon_img.setImageResource(R.drawable.talk_btn_add_member);
			holder.icon_img.setId(View.NO_ID);
			holder.name_text.setText(R.string.talk_setting_add_member);
		}else{
			mProfileIcon.setProfileIcon(holder.icon_img, item.getUserId(), R.drawable.parts_talk_profile_icon, true);
			// The click listener reads the member's user id back from the view id.
			holder.icon_img.setId(Integer.parseInt(item.getUserId()));
			if(item.getName() == null || item.getName().equals("")){
				holder.name_text.setText(R.string.talk_no_name);
			}else{
				holder.name_text.setText(item.getName());
			}
		}
		holder.icon_img.setOnClickListener(item.getIconClickListener());
		return view;
	}
}
