package jp.zallalix.WaZapp.DialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.zallalix.WaZapp.Adapter.ContactPhoto;
import jp.zallalix.WaZapp.R;

/**
 * Picks the phone number or e-mail address to invite, for a contact that has several.
 * TargetFragment: getTargetFragment()
 *
 * Arguments: "kind" (1 phone numbers for SMS, 2 e-mail addresses), "name" and "icon" (the contact's name and photo id,
 * null when it has none) for the title, "address_id" (the contact's id, handed back), "data"
 * (the numbers or addresses to choose from).
 */
public class SelectInviteDialogFragment extends DialogFragment {

	/**
	 * 選択イベントを取得するリスナー. select is the chosen entry of "data", selectPos its index.
	 */
	public interface SelectInviteListener {
		public void onSelect(String select, String addressId, int selectPos);
	}

	private SelectInviteListener mListener;

	private String[] mData;
	private String mAddressId;

	public SelectInviteDialogFragment() {
	}

	/**
	 * The listener must be a Fragment; null passes the check and sets no target.
	 */
	public SelectInviteDialogFragment(SelectInviteListener targetFragment) {
		if (targetFragment != null && !(targetFragment instanceof Fragment)) {
			throw new RuntimeException("targetFragment is not Fragment");
		}
		setTargetFragment((Fragment) targetFragment, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		int kind = args.getInt("kind");
		mAddressId = args.getString("address_id");
		mData = args.getStringArray("data");

		// Title: the contact's photo and name, and what to choose.
		View title = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_invite_title, null);
		ImageView icon = (ImageView) title.findViewById(R.id.icon_img);
		Bitmap photo = ContactPhoto.load(getActivity(), args.getString("icon"));
		if (photo != null) {
			icon.setImageBitmap(photo);
		} else {
			icon.setImageResource(R.drawable.parts_profile_icon);
		}
		((TextView) title.findViewById(R.id.name_text)).setText(args.getString("name"));
		((TextView) title.findViewById(R.id.select_text)).setText(kind == 2 ?
				R.string.select_invite_email : R.string.select_invite_sms);

		return new AlertDialog.Builder(getActivity())
				.setCustomTitle(title)
				.setItems(mData, mOnSelect)
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (SelectInviteListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SelectInviteListener");
		}
	}

	/**
	 * ダイアログ項目選択時のリスナー
	 */
	private DialogInterface.OnClickListener mOnSelect = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			mListener = (SelectInviteListener) getTargetFragment();
			if (mListener != null) {
				mListener.onSelect(mData[which], mAddressId, which);
			}
			dismiss();
		}
	};
}
