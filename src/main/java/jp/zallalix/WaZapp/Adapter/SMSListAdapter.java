package jp.zallalix.WaZapp.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.zallalix.WaZapp.R;

/**
 * Contacts to invite by SMS (R.layout.list_friend_list rows) with a name filter. The list given
 * to the constructor is the list shown: the filter narrows it in place, so a caller's position in
 * it is a position in the list view. mItems keeps every contact.
 */
public class SMSListAdapter extends ArrayAdapter<InviteSMSParam> {

	/** The list shown (the caller's list). */
	private ArrayList<InviteSMSParam> mShown;
	/** Every contact, in the order given. */
	private ArrayList<InviteSMSParam> mItems;
	private int mResource;
	private LayoutInflater mInflater;
	private Context mContext;
	/** Photos by PHOTO_ID; a null value marks a photo that could not be read. */
	private HashMap<String, Bitmap> mPhotos = new HashMap<String, Bitmap>();
	private Filter mFilter;

	public SMSListAdapter(Context context, int resource, ArrayList<InviteSMSParam> items) {
		super(context, resource, items);
		mContext = context;
		mShown = items;
		mItems = new ArrayList<InviteSMSParam>(items);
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
	public int getCount() {
		return mShown.size();
	}

	@Override
	public InviteSMSParam getItem(int position) {
		return mShown.get(position);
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

		InviteSMSParam item = mShown.get(position);

		holder.name_text.setText(item.getName());
		// The row's badge tells that an invitation was sent before.
		if (item.getInvitedAt() != null && !item.getInvitedAt().equals("")) {
			holder.new_text.setText(R.string.invite_invited);
			holder.new_text.setVisibility(View.VISIBLE);
		} else {
			holder.new_text.setVisibility(View.GONE);
		}
		// A row is picked by a tap, not checked.
		holder.checkBox.setVisibility(View.GONE);

		Bitmap photo = getPhoto(item.getImage());
		if (photo != null) {
			holder.icon_img.setImageBitmap(photo);
		} else {
			holder.icon_img.setImageResource(R.drawable.parts_profile_icon);
		}
		return view;
	}

	private Bitmap getPhoto(String photoId) {
		if (photoId == null) {
			return null;
		}
		if (!mPhotos.containsKey(photoId)) {
			mPhotos.put(photoId, ContactPhoto.load(mContext, photoId));
		}
		return mPhotos.get(photoId);
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new NameFilter<InviteSMSParam>(mItems, mShown, this) {
				@Override
				String nameOf(InviteSMSParam item) {
					return item.getName();
				}
			};
		}
		return mFilter;
	}
}
