/*
 * Builds a message pop-up from the fragment's arguments and reports the pressed button, with the
 * "Tag" argument, to the target fragment. The constructor stores the caller as target, onAttach
 * casts it to YesNoListener, and each button handler reads the target again when pressed before
 * calling onYesButton or onNoButton.
 */
package jp.zallalix.WaZapp.DialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import jp.zallalix.WaZapp.R;

/**
 * Message / confirm pop-up. TargetFragment: getTargetFragment()
 *
 * Arguments: "Tag" (handed back to the listener), "Msg", "YesBtn", optional "NoBtn" (without it
 * the pop-up has one button), optional "check_on" = "ON" (a check mark above the message, for
 * success pop-ups). The pop-up closes only through its buttons.
 */
public class YesNoDialogFragment extends DialogFragment {

	/**
	 * ボタン押下イベントを取得するリスナー
	 */
	public interface YesNoListener {
		public void onYesButton(String tag);
		public void onNoButton(String tag);
	}

	private YesNoListener mListener;

	private String mTag;

	public YesNoDialogFragment() {
	}

	public YesNoDialogFragment(YesNoListener targetFragment) {
		// A null target passes this check; the buttons then close the pop-up without any report.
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
		String noBtn = args.getString("NoBtn");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setMessage(args.getString("Msg"))
				.setPositiveButton(args.getString("YesBtn"), mOnYes);
		// Without "NoBtn" there is no negative button, so onNoButton is never called.
		if (noBtn != null) {
			builder.setNegativeButton(noBtn, mOnNo);
		}
		if ("ON".equals(args.getString("check_on"))) {
			ImageView check = new ImageView(getActivity());
			check.setImageResource(R.drawable.ic_check);
			// This converts 12 dp to pixels: at density 2.0 the padding is 24 px on the left, top
			// and right, with none below the mark.
			int pad = (int) (12 * getResources().getDisplayMetrics().density);
			check.setPadding(pad, pad, pad, 0);
			builder.setCustomTitle(check);
		}
		// Back and outside touches are ignored, so every close of the pop-up goes through mOnYes
		// or mOnNo.
		setCancelable(false);
		return builder.create();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (YesNoListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement YesNoListener");
		}
	}

	private DialogInterface.OnClickListener mOnYes = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// No dismiss call is needed here, since an AlertDialog closes itself after a button's
			// listener returns.
			mListener = (YesNoListener) getTargetFragment();
			if (mListener != null) {
				mListener.onYesButton(mTag);
			}
		}
	};

	private DialogInterface.OnClickListener mOnNo = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// This uses the same target lookup as mOnYes, so both buttons report to whichever
			// fragment is the target when pressed.
			mListener = (YesNoListener) getTargetFragment();
			if (mListener != null) {
				mListener.onNoButton(mTag);
			}
		}
	};

}
