/*
 * Builds a menu dialog from the fragment's arguments and reports the tapped item to the target
 * fragment. The constructor stores the caller as target, onAttach casts the target to
 * ListSelectListener, and the item handler reads the target again at tap time, reports the tag and
 * index, then dismisses.
 */
package jp.zallalix.WaZapp.DialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * Item-list dialog (menus). TargetFragment: getTargetFragment()
 *
 * Arguments: "Tag" (handed back to the listener), "items" (String[]), optional "title". A tap on
 * an item reports its index in "items"; back closes the dialog without a report.
 */
public class ListDialogFragment extends DialogFragment {

	/**
	 * 項目選択イベントを取得するリスナー
	 */
	public interface ListSelectListener {
		public void onSelectList(String tag, int select);
	}

	private ListSelectListener mListener;

	private String mTag;

	public ListDialogFragment() {
	}

	public ListDialogFragment(ListSelectListener targetFragment) {
		// A null target passes this check; the dialog then has no listener and a tap only closes
		// it.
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
		mTag = args.getString("Tag");
		String title = args.getString("title");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setItems(args.getStringArray("items"), mOnSelect);
		if (title != null) {
			builder.setTitle(title);
		}
		return builder.create();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ListSelectListener) getTargetFragment();
		} catch (ClassCastException e) {
			// Attaching fails when the target fragment does not implement ListSelectListener, so a
			// wrong target is caught before the dialog is built.
			throw new ClassCastException(activity.toString()
					+ " must implement ListSelectListener");
		}
	}

	/**
	 * ダイアログ項目選択時のリスナー
	 */
	private DialogInterface.OnClickListener mOnSelect = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			mListener = (ListSelectListener) getTargetFragment();
			if (mListener != null) {
				// which is the 0-based position in "items"; a tap on the third entry reports 2.
				mListener.onSelectList(mTag, which);
			}
			dismiss();
		}
	};

}
