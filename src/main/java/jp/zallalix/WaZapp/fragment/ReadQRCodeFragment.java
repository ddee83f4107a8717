/*
 * Scans a QR code through a camera view, decrypts the text into a user id and sends it to the
 * server as a friend request. The server's answer is then reported in a one-button dialog, and on
 * success the friend is first saved to SQLite. The scan listener stores the id in mRequestUserId
 * and shows a blocking spinner. The server callback posts to the handler, dismisses the spinner
 * and maps its codes to messages. Confirming either dialog calls reStartCamera so another code can
 * be scanned.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment.YesNoListener;
import jp.zallalix.WaZapp.QRCodeReaderSurfaceView;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.webapi.FriendRequestQrApi;
import jp.zallalix.WaZapp.webapi.FriendRequestQrApi.FriendRequestQrListener;

public class ReadQRCodeFragment extends Fragment implements YesNoListener,
		FriendRequestQrListener {
	/**
	 * Dialog tags passed back to onYesButton so it can tell which dialog was confirmed.
	 */
	public static String TAG_ERROR = "error";
	public static String DIALOG_TAG_COMPLEATE_FRIEND = "compleate_friend";
	private QRCodeReaderSurfaceView mQrReadView;
	private Activity mActivity;
	private WaZappPreference mPref;
	private Handler mHandler = new Handler();
	private Fragment mThis;
	private ProgressDialog mProgressDialog;
	/**
	 * Decrypted text of the latest scan, kept so the success callback can store it as the friend's
	 * id; each scan overwrites it.
	 */
	private String mRequestUserId;

	// QRコードを読み取り後、Webapiで友達申請を行う。
	QRCodeReaderSurfaceView.QRCodeReaderListener mQrCodeReader = new QRCodeReaderSurfaceView.QRCodeReaderListener() {
		@Override
		public void onReadQr(String _read_string) {
			// QRコードをデコードしてサーバに送信する。
			String read_string = _read_string;
			// The id is kept decrypted for local storage, and the server gets it re-encrypted with
			// Utils.stringEncrypt.
			read_string = Utils.stringDecryption(read_string);
			mRequestUserId = read_string;
			// mThis and mPref are only set in onActivityCreated, so a scan arriving earlier would
			// fail here; the result returns through onReturnFriendRequestQr.
			FriendRequestQrApi webapi = new FriendRequestQrApi(mThis);
			webapi.FriendRequestQr(mPref.user_code, mPref.user_token, Utils
					.stringEncrypt(read_string));
			// The spinner cannot be cancelled by the user and is dismissed only in
			// onReturnFriendRequestQr.
			mProgressDialog.show();
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.fragment_read_qr_code, container, false);

		Button my_qr_btn = (Button) v.findViewById(R.id.my_qr_btn);
		my_qr_btn.setOnClickListener(mOnMyQrCode);

		// The dialog is built here, before onActivityCreated attaches the scan listener, so it
		// exists when the first scan arrives.
		initProgress();
		return v;
	}

	private OnClickListener mOnMyQrCode = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle args = new Bundle();
			args.putString(MyQRCodeFragment.KEY_BUTTON_TEXT, getActivity().getResources().getString(R.string.scan_qr_code));
			Fragment myQRCodeFragment = new MyQRCodeFragment();
			myQRCodeFragment.setArguments(args);
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			setAnimation(ft);
			// Added to the back stack, so pressing back returns from the user's own QR screen to
			// this scanner.
			ft.replace(R.id.search_friend_content,myQRCodeFragment, "search_friend_content");
			ft.addToBackStack("search_friend_content");
			ft.commit();
		}

	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		mThis = this;
		mPref = new WaZappPreference(getActivity());
		mPref.allLoadMydata();
		// QRCode読み取り設定を初期化
		mQrReadView = (QRCodeReaderSurfaceView) mActivity
				.findViewById(R.id.qrReadView);
		// The reader view is looked up in the activity's layout, not in the view inflated by this
		// fragment.
		mQrReadView.setListener(mQrCodeReader);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void setAnimation(FragmentTransaction ft) {
		ft.setCustomAnimations(R.anim.fadein2, R.anim.fadeout2, R.anim.fadein2, R.anim.fadeout2);
	}

	private void initProgress() {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
	}

	@Override
	public void onReturnFriendRequestQr(final int error,
			final int response_code, final String user_id,
			final String wazapp_id, final String wazapp_name,
			final String country, final String area, final String birthday,
			final String language, final String gender) {

		// mHandler uses the looper of the thread that created the fragment, so the dialogs and
		// database work run there and not on the API's calling thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				// The transport error is checked before the server code. 301 and 302 give the same
				// generic message, 303 means already friends, and any other nonzero code is
				// appended. For example, error 0 and code 404 show the failure text followed by
				// "ErrorCode:404". Only code 0 with no error counts as success.
				if (error != 0) {
					errorPopUp(getActivity().getResources()
									.getString(R.string.failed_friend_request_qr)
									+ "\nErrorCode:" + error);
				} else if (response_code == 301) {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_friend_request_qr));
				} else if (response_code == 302) {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_friend_request_qr));
				} else if (response_code == 303) {
					errorPopUp(getActivity().getResources().getString(
							R.string.qr_read_already_friend));
				} else if (response_code != 0) {
					errorPopUp(getActivity().getResources()
									.getString(R.string.failed_friend_request_qr)
									+ "\nErrorCode:" + response_code);
				} else {
					// sqliteにユーザーデータを追加
					FriendsDBOpenHelper friendsHelper = new FriendsDBOpenHelper(
							mActivity);
					// Opened readable but written through newUser2 with the scanned id and the
					// returned profile, then closed at once.
					SQLiteDatabase friendsDb = friendsHelper
							.getReadableDatabase();

					// 新規登録
					friendsHelper.newUser2(friendsDb,
							mPref, mRequestUserId, wazapp_id, wazapp_name,
							country, area, birthday, language, gender);
					friendsDb.close();

					// Tagged as the completion dialog so that pressing OK restarts the camera.
					YesNoDialogFragment dialogFragment = new YesNoDialogFragment(
							(YesNoListener) mThis);
					Bundle args = new Bundle();
					args.putString("Tag", DIALOG_TAG_COMPLEATE_FRIEND);
					args.putString("YesBtn", getActivity().getResources().getString(R.string.ok));
					args.putString(
							"Msg",
							String.format(
									getActivity()
											.getResources()
											.getString(
													R.string.read_qr_view_request_friend),
									wazapp_name));
					dialogFragment.setArguments(args);
					dialogFragment.show(getActivity()
							.getSupportFragmentManager(), "dialog");
				}
			}
		});
	}

	/**
	 * Shows msg with a Close button under TAG_ERROR; closing it restarts scanning through
	 * onYesButton.
	 */
	public void errorPopUp(String msg) {
		YesNoDialogFragment dialogFragment = new YesNoDialogFragment(
				(YesNoListener) mThis);
		Bundle args = new Bundle();
		args.putString("Tag", TAG_ERROR);
		args.putString("YesBtn", getActivity().getResources().getString(R.string.close));
		args.putString("Msg", msg);
		dialogFragment.setArguments(args);
		dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	@Override
	public void onYesButton(String tag) {
		// Both known tags restart the camera and other tags are ignored; a null tag would throw
		// here.
		if (tag.equals(TAG_ERROR)) {
			mQrReadView.reStartCamera();
		} else if (tag.equals(DIALOG_TAG_COMPLEATE_FRIEND)) {
			mQrReadView.reStartCamera();
		}
	}

	/**
	 * Both dialogs here set only a Yes button, so this stays empty and the camera is not restarted
	 * from it.
	 */
	@Override
	public void onNoButton(String tag) {

	}
}
