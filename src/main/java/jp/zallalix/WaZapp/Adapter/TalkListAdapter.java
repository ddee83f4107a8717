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
import java.util.Locale;

import jp.zallalix.WaZapp.GetProfileIconThread;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;

/**
 * Rows of the talk list (RecentsFragment): icon, member names, preview of the last message, its
 * date and the unread count.
 */
public class TalkListAdapter extends ArrayAdapter<TalkListParam> {

	private LayoutInflater mInflater;
	private int mResource;
	private GetProfileIconThread mProfileIcon;

	/**
	 * id is the row layout, R.layout.list_talk_list. Icons are loaded with the current user's
	 * code and token, so they need the preferences to be registered.
	 */
	public TalkListAdapter(Context c, int id, ArrayList<TalkListParam> items) {
		super(c, id, items);
		mResource = id;
		mInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		WaZappPreference pref = new WaZappPreference(c);
		pref.allLoadMydata();
		mProfileIcon = new GetProfileIconThread(new Handler(), c, pref.user_code, pref.user_token);
	}

	static class ViewHolder {
		ImageView icon_img;
		TextView name_text, msg_text, date_text, new_text;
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
			holder.msg_text = (TextView)view.findViewById(R.id.msg_text);
			holder.date_text = (TextView)view.findViewById(R.id.date_text);
			holder.new_text = (TextView)view.findViewById(R.id.new_text);
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}

		TalkListParam item = getItem(position);

		// ICON: threads taken over from the old database, and threads whose other member is not
		// known yet, show the default icon. The tag is reset so that a download still running for
		// the view's former user does not land on this row.
		String userId = item.getUserId();
		if(userId == null || userId.equals("") || "1".equals(item.getIsMigration())){
			holder.icon_img.setTag("");
			holder.icon_img.setImageResource(R.drawable.parts_talk_profile_icon);
		}else{
			mProfileIcon.setProfileIcon(holder.icon_img, userId, R.drawable.parts_talk_profile_icon, true);
		}

		// NAME: groups of more than two members show the member count, as the chat title does,
		// e.g. "Ann,Bob(3)".
		String name = item.getMemberName();
		if(name == null || name.equals("")){
			name = getContext().getResources().getString(R.string.talk_no_name);
		}
		if(toInt(item.getReceiveCount()) > 2){
			name = name + "(" + item.getReceiveCount() + ")";
		}
		holder.name_text.setText(name);

		// LAST MESSAGE: at most one of the three is set.
		if(item.getMsg() != null){
			holder.msg_text.setText(item.getMsg());
		}else if(item.getImage() != null){
			holder.msg_text.setText(item.getImage());
		}else if(item.getVoice() != null){
			holder.msg_text.setText(item.getVoice());
		}else{
			holder.msg_text.setText("");
		}

		// DATE
		String date = item.getDate();
		if(date == null || date.equals("")){
			holder.date_text.setText("");
		}else if(Locale.JAPAN.equals(Locale.getDefault())){
			holder.date_text.setText(Utils.conbertJapanTimestamp(date));
		}else{
			holder.date_text.setText(Utils.conbertEnglshTimestamp(date));
		}

		// UNREAD: hidden at 0 and capped at "99+", like the friend request badge.
		int count = toInt(item.getNew());
		if(count <= 0){
			holder.new_text.setVisibility(View.GONE);
		}else{
			holder.new_text.setVisibility(View.VISIBLE);
			if(count > 99){
				holder.new_text.setText("99+");
			}else{
				holder.new_text.setText("" + count);
			}
		}
		return view;
	}

	/**
	 * 0 for null or a value that is not a whole number.
	 */
	private static int toInt(String value){
		if(value == null){
			return 0;
		}
		try{
			return Integer.parseInt(value.trim());
		}catch(NumberFormatException e){
			return 0;
		}
	}
}
