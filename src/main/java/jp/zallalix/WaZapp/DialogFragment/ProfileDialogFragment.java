/*
 * Shows a full-screen popup with a transparent background for one user, chosen by the KEY_USER_ID
 * argument. From it the local user can send, cancel, approve or reject a friend request, and block
 * or unblock that user. onCreateDialog reads the local friends, request, phone, email and Twitter
 * databases once to fill in the name, the info line, the flag, the contact list and which action
 * buttons show. Each button starts a web API call with this fragment as its listener and shows a
 * modal spinner. The matching onReturn callback hides the spinner and then shows an error popup,
 * or updates the database and either notifies the target fragment and dismisses or refreshes the
 * buttons through setBlockBtn. Tapping the icon enlarges it over a shadow view, and the action
 * buttons stay disabled until the shrink animation ends.
 */
package jp.zallalix.WaZapp.DialogFragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.zallalix.WaZapp.DB.EmailsDBOpenHelper;
import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper;
import jp.zallalix.WaZapp.DB.FriendsDBOpenHelper.getFriendDataAllAdressByUserIdResult;
import jp.zallalix.WaZapp.DB.PhonesDBOpenHelper;
import jp.zallalix.WaZapp.DB.RequestDBOpenHelper;
import jp.zallalix.WaZapp.DB.RequestDBOpenHelper.RequestData;
import jp.zallalix.WaZapp.DB.TwittersDBOpenHelper;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.webapi.BlockRegistApi;
import jp.zallalix.WaZapp.webapi.BlockUnRegistApi;
import jp.zallalix.WaZapp.webapi.FriendRequestApi;
import jp.zallalix.WaZapp.webapi.FriendRequestCancelApi;
import jp.zallalix.WaZapp.webapi.FriendRequestResponseApi;
import jp.zallalix.WaZapp.webapi.GetProfileApi;
import jp.zallalix.WaZapp.webapi.GetProfileApi.GetProfileReturn;

/**
 * Implements the listener of every web API it starts, so each API object built with mThis reports
 * its result straight back to this fragment.
 */
public class ProfileDialogFragment extends DialogFragment implements
		YesNoDialogFragment.YesNoListener,
		FriendRequestApi.FriendRequestListener,
		FriendRequestCancelApi.FriendRequestCancelListener,
		FriendRequestResponseApi.FriendRequestResponseListener, BlockUnRegistApi.BlockUnRegistListener, BlockRegistApi.BlockRegistListener{

	private Activity mActivity;
	private String mUserId;
	/**
	 * Same object as this, kept so the anonymous click listeners can hand the fragment to the API
	 * constructors and to the error popup.
	 */
	private DialogFragment mThis;
	/**
	 * Tag given to the error popup; onYesButton and onNoButton ignore it, so closing that popup
	 * does nothing more here.
	 */
	public static String TAG_ERROR = "error";
	/**
	 * Spinner shown while an API call is outstanding; every result path, including a failed
	 * profile fetch, dismisses it.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Holds the logged-in user's code and token, loaded in onCreateDialog and sent with every API
	 * call.
	 */
	private WaZappPreference mPref;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that built it; the API
	 * callbacks run their UI work through it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Argument key for the profile owner's id; onCreateDialog reads it from the arguments bundle.
	 */
	public static final String KEY_USER_ID = "user_id";

	private ImageView mIconImg;
	/**
	 * Moving copy of the icon, used by both the enlarge and the shrink animation.
	 */
	private ImageView mScaleUpIconImg;
	/**
	 * Enlarged icon shown when the enlarge animation ends; tapping it starts the shrink.
	 */
	private ImageView mScaleUpIconDoneImg;
	/**
	 * Overlay stretched to the content height; while it is VISIBLE, the close button and the icon
	 * tap are ignored.
	 */
	private View mShadowView;
	/**
	 * Read from getTargetFragment just before each notification, not when the fragment is created.
	 */
	private ProfileDialogListener mListener;
	private RelativeLayout mAllContent;

	// アイコンと名前のレイアウト（アニメーションの位置計算に使う）
	private RelativeLayout mProfileLayout;

	private Button mRejectBtn;
	private Button mRequestBtn;
	private Button mApprovalBtn;
	private Button mCancelRequesBtn;
	private Button mBlockBtn;

	/**
	 * True while the shown user is blocked. It decides between unblock and block in mOnClickBlock,
	 * and it makes the shrink animation disable the request buttons again.
	 */
	private boolean mBlockFlag;

	/**
	 * Callbacks to the target fragment after a server call succeeds. Each receives the user id
	 * passed back by the API, and the dialog dismisses right after.
	 */
	public interface ProfileDialogListener {
		public void onRequest(String user_id);

		public void onRequestCancel(String user_id);

		public void onRequestApproval(String user_id);

		public void onRequestReject(String user_id);
	}

	/**
	 * Stores the listener as the target fragment with request code 0. A non-null listener that is
	 * not a Fragment throws at once, and a null listener passes null to setTargetFragment.
	 */
	public ProfileDialogFragment(ProfileDialogListener targetFragment) {
		if (targetFragment != null) {
			if (targetFragment instanceof Fragment == false)
				throw new RuntimeException("targetFragment is not Fragment");
		}
		setTargetFragment((Fragment) targetFragment, 0);
	}

	/**
	 * Public no-argument form that the framework uses when it recreates the fragment; it sets no
	 * target.
	 */
	public ProfileDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Caches the activity and the self reference, and loads the stored user code and token
		// before any button can send a request.
		mActivity = getActivity();
		mThis = this;
		mPref = new WaZappPreference(getActivity());
		mPref.allLoadMydata();

		Bundle bundle = getArguments();
		// getArguments() must return a bundle here, or this line throws; callers set KEY_USER_ID
		// through setArguments before showing the dialog.
		mUserId = bundle.getString(KEY_USER_ID);

		// ダイアログ本体の生成
		Dialog fragmentDialog = new Dialog(getActivity());
		// タイトルバー無くす
		fragmentDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// 全画面表示
		fragmentDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// レイアウト指定
		fragmentDialog.setContentView(R.layout.fragment_profile_dialog);
		// 背景透明
		fragmentDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));

		// Parent of the icon; its offset plus the icon's offset gives the icon position that both
		// animations start or end at.
		mProfileLayout = (RelativeLayout) fragmentDialog
				.findViewById(R.id.icon_and_name);
		mIconImg = (ImageView) fragmentDialog.findViewById(R.id.icon_img);
		TextView nameText = (TextView) fragmentDialog
				.findViewById(R.id.name_text);
		LinearLayout profileList = (LinearLayout) fragmentDialog
				.findViewById(R.id.profile_list);
		mScaleUpIconImg = (ImageView) fragmentDialog
				.findViewById(R.id.scale_up_icon_img);

		mScaleUpIconDoneImg = (ImageView) fragmentDialog
				.findViewById(R.id.scale_up_icon_done_img);
		mShadowView = fragmentDialog.findViewById(R.id.shadow_view);

		mAllContent = (RelativeLayout) fragmentDialog
				.findViewById(R.id.all_content);
		TextView wazappText = (TextView) fragmentDialog
				.findViewById(R.id.wazapp_id_text);
		TextView infoText = (TextView) fragmentDialog
				.findViewById(R.id.info_text);
		ImageView countryImg = (ImageView) fragmentDialog
				.findViewById(R.id.country_img);

		// Holds the four request buttons; the whole group is hidden for approved friends.
		RelativeLayout requestBtnContent = (RelativeLayout) fragmentDialog
				.findViewById(R.id.request_btn_content);
		mRejectBtn = (Button) fragmentDialog.findViewById(R.id.reject_btn);
		mRequestBtn = (Button) fragmentDialog.findViewById(R.id.request_btn);
		mApprovalBtn = (Button) fragmentDialog.findViewById(R.id.approval_btn);
		mCancelRequesBtn = (Button) fragmentDialog
				.findViewById(R.id.cancel_request_btn);

		// Holds the block button; the group is hidden for official accounts in the friend branch.
		RelativeLayout blockBtnContent = (RelativeLayout) fragmentDialog
				.findViewById(R.id.block_btn_content);
		mBlockBtn = (Button) fragmentDialog.findViewById(R.id.block_btn);

		// 閉じるボタン
		View close_btn = fragmentDialog.findViewById(R.id.close_btn);
		close_btn.setOnClickListener(mOnClickclose);
		mIconImg.setOnClickListener(mOnClickProfileIcon);
		mScaleUpIconDoneImg.setOnClickListener(mOnClickScaleUpProfileIcon);

		mRejectBtn.setOnClickListener(mOnClickReject);
		mRequestBtn.setOnClickListener(mOnClickRequest);
		mApprovalBtn.setOnClickListener(mOnClickApproval);
		mCancelRequesBtn.setOnClickListener(mOnClickCancelReques);
		mBlockBtn.setOnClickListener(mOnClickBlock);

		// Built once and reused by every button. It cannot be cancelled, so the user cannot act
		// again until the callback dismisses it.
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage(mActivity.getResources().getString(
				R.string.loading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);

		// The enlarged state starts hidden, and the close and icon handlers read the shadow's
		// visibility to tell which state is active.
		mScaleUpIconImg.setVisibility(View.INVISIBLE);
		mScaleUpIconDoneImg.setVisibility(View.INVISIBLE);
		mShadowView.setVisibility(View.GONE);

		// The icon is a file in the app's private storage named after the user id; for example,
		// user 42 reads 42_wazapp_icon.
		String iconFile = mUserId + "_wazapp_icon";
		// Official accounts use the launcher icon and read no file.
		if (WaZappUtils.isOfficial(mUserId)) {// 公式の場合
			mIconImg.setImageResource(R.drawable.ic_launcher);
			mScaleUpIconImg.setImageResource(R.drawable.ic_launcher);
			mScaleUpIconDoneImg.setImageResource(R.drawable.ic_launcher);
		} else {
			FileInputStream fo;
			try {
				fo = mActivity.openFileInput(iconFile);
				// A file that exists but cannot be decoded gives null here and falls back to the
				// placeholder, the same as a missing file.
				Bitmap bm = BitmapFactory.decodeStream(fo);
				try {
					fo.close();
				} catch (IOException e) {
				}
				if (bm == null) {
					mIconImg.setImageResource(R.drawable.parts_profile_icon);
					mScaleUpIconImg
							.setImageResource(R.drawable.parts_profile_icon);
					mScaleUpIconDoneImg
							.setImageResource(R.drawable.parts_profile_icon);
				} else {
					Bitmap radius_bm = WaZappUtils.RadiusImage(bm);
					mIconImg.setImageBitmap(radius_bm);
					mScaleUpIconImg.setImageBitmap(radius_bm);
					mScaleUpIconDoneImg.setImageBitmap(radius_bm);
					// The source bitmap is recycled once the rounded bitmap has been set on all
					// three views.
					bm.recycle();
				}
			} catch (FileNotFoundException e) {
				mIconImg.setImageResource(R.drawable.parts_profile_icon);
				mScaleUpIconImg.setImageResource(R.drawable.parts_profile_icon);
				mScaleUpIconDoneImg
						.setImageResource(R.drawable.parts_profile_icon);
			}
		}

		FriendsDBOpenHelper friendHelper = new FriendsDBOpenHelper(mActivity);
		SQLiteDatabase db = friendHelper.getReadableDatabase();

		// 友達DBを見て、承認済み友達なら名前とプロフィール表示、リクエストボタン消す
		String deta[] = friendHelper.getFriendDataByUserId2(db, mUserId);

		// This branch is taken only when a row exists and field 7 is anything but "0". A null row,
		// or a "0", falls to the pending branch, so this branch never indexes a null array.
		if ((deta != null) && ((deta == null) || (!deta[7].equals("0")))) { // 友達

			requestBtnContent.setVisibility(View.GONE);

			// 友達DB
			if (deta[0] != null) {
				nameText.setText(deta[0]);
			} else {
				nameText.setText("no name");
			}

			// 公式対応
			if (WaZappUtils.isOfficial(mUserId)) {
				// Official accounts show no id, no info line, no flag and no block button.
				wazappText.setText("");
			} else {
				if (deta[3] != null) {
					wazappText.setText(deta[3]);
				} else {
					wazappText.setText("");
				}
			}

			String age = "-";
			String gender = "-";

			if (deta[5] != null) {
				age = deta[5];
			}
			if (deta[6] != null) {
				// Gender "1" shows the male label and any other non-null value the female label;
				// null keeps "-", as does a null age.
				if (deta[6].equals("1")) {
					gender = mActivity.getResources().getString(
							R.string.regist_profile_gender_male);
				} else {
					gender = mActivity.getResources().getString(
							R.string.regist_profile_gender_female);
				}
			}
			// 公式対応
			if (WaZappUtils.isOfficial(mUserId)) {
				infoText.setText("");
			} else {
				infoText.setText(String.format(mActivity.getResources()
						.getString(R.string.profile_popup_profile_info),
						gender, age));
			}

			// 公式対応
			if (WaZappUtils.isOfficial(mUserId)) {
				countryImg.setVisibility(View.GONE);
			} else {
				if (deta[4] != null) {
					// Turns the country code into a drawable name and looks it up by name;
					// getIdentifier returns 0 when no drawable has that name.
					String country_resources_id = WaZappUtils
							.getFlagImageResourceByCountryCode(mActivity,
									deta[4]);
					countryImg.setImageResource(mActivity.getResources()
							.getIdentifier(country_resources_id, "drawable",
									mActivity.getPackageName()));
				} else {
					countryImg.setVisibility(View.GONE);
				}
			}

			// 公式対応
			if (WaZappUtils.isOfficial(mUserId)) {
				blockBtnContent.setVisibility(View.GONE);
				mBlockFlag = false;
			} else {
				// 　blockボタン有効
				mBlockBtn.setText(mActivity.getResources().getString(
						R.string.profile_popup_block));
				mBlockFlag = false;
				// Field 2 equal to "1" means blocked: the button reads unblock and mBlockFlag
				// becomes true. The request buttons are already hidden here, so setBlockBtn is not
				// called.
				if ((deta[2] != null) && (deta[2].equals("1"))) {
					mBlockBtn.setText(mActivity.getResources().getString(
							R.string.profile_popup_unblock));
					mBlockFlag = true;
				}
			}

			// Each returned entry gets its own block of contact details below. db is closed right
			// after, because the later steps use the helper only to create an inner-class
			// instance.
			getFriendDataAllAdressByUserIdResult friends[] = friendHelper
					.getFriendDataAllAdressByUserId(db, mUserId);
			db.close();

			// 追加されたばかりで、認証されていないからかアドレス帳に自分が登録されてない場合
			// 自身だけ追加
			if (friends == null) {
				// With no entries, one entry is built from the friend row's id and name, so the
				// shown user's own contacts are still listed.
				friends = new getFriendDataAllAdressByUserIdResult[1];
				friends[0] = friendHelper.new getFriendDataAllAdressByUserIdResult();
				friends[0].userId = mUserId;
				friends[0].wazappName = deta[0];
			}

			// The three contact databases are opened once for the whole loop and closed after it.
			PhonesDBOpenHelper phonsHelper = new PhonesDBOpenHelper(mActivity);
			SQLiteDatabase phonesDb = phonsHelper.getReadableDatabase();

			EmailsDBOpenHelper emailsHelper = new EmailsDBOpenHelper(mActivity);
			SQLiteDatabase emailsDb = emailsHelper.getReadableDatabase();

			TwittersDBOpenHelper twittersHelper = new TwittersDBOpenHelper(
					mActivity);
			SQLiteDatabase twitterDb = twittersHelper.getReadableDatabase();

			for (int i = 0; i < friends.length; i++) {
				// Inflated with no parent and then added by hand, so the layout params of the sub
				// layout's root are not used.
				View view = mActivity.getLayoutInflater().inflate(
						R.layout.sub_profile_list, null);
				profileList.addView(view);
				TextView wazapp_name_text = (TextView) view
						.findViewById(R.id.wazapp_name_text);
				LinearLayout phone_number_content = (LinearLayout) view
						.findViewById(R.id.phone_number_content);
				LinearLayout email_content = (LinearLayout) view
						.findViewById(R.id.email_content);
				LinearLayout twitter_content = (LinearLayout) view
						.findViewById(R.id.twitter_content);

				// Only the entry that matches the shown user gets its radio image selected.
				if (friends[i].userId.equals(mUserId)) {
					ImageView img = (ImageView) view.findViewById(R.id.radio);
					img.setSelected(true);
				}

				wazapp_name_text.setText(friends[i].wazappName);

				String phones[] = phonsHelper.getPhoneNumberByUserId(phonesDb,
						friends[i].userId);
				// A null array hides the phone section. Each number gets a row whose call button
				// carries the number as its tag for onClickCallBtn.
				if (phones != null) {
					for (int j = 0; j < phones.length; j++) {
						View phone_view = mActivity.getLayoutInflater()
								.inflate(R.layout.sub_profile_phone, null);
						phone_number_content.addView(phone_view);
						TextView phone_text = (TextView) phone_view
								.findViewById(R.id.phone_text);
						phone_text.setText(phones[j]);

						ImageView phone_call_btn = (ImageView) phone_view
								.findViewById(R.id.call_btn);
						phone_call_btn.setTag(phones[j]);
						phone_call_btn.setOnClickListener(onClickCallBtn);
					}
				} else {
					phone_number_content.setVisibility(View.GONE);
				}

				String emails[] = emailsHelper.getEmailByUserId(emailsDb,
						friends[i].userId);
				if (emails != null) {
					for (int j = 0; j < emails.length; j++) {
						View email_view = mActivity.getLayoutInflater()
								.inflate(R.layout.sub_profile_email, null);
						email_content.addView(email_view);
						TextView email_text = (TextView) email_view
								.findViewById(R.id.email_text);
						email_text.setText(emails[j]);
					}
				} else {
					email_content.setVisibility(View.GONE);
				}

				// Each id is shown with an added "@", so "abc" displays as "@abc"; a null array
				// hides the section.
				String twitters[] = twittersHelper.getTwitterIdByUserId(
						twitterDb, friends[i].userId);
				if (twitters != null) {
					for (int j = 0; j < twitters.length; j++) {
						View twitter_view = mActivity.getLayoutInflater()
								.inflate(R.layout.sub_profile_twitter, null);
						twitter_content.addView(twitter_view);
						TextView twitter_text = (TextView) twitter_view
								.findViewById(R.id.twitter_text);
						twitter_text.setText("@" + twitters[j]);
					}
				} else {
					twitter_content.setVisibility(View.GONE);
				}
			}
			phonesDb.close();
			emailsDb.close();
			twitterDb.close();
		} else { // 承認されていない友達

			// The friends database is closed before the request lookup; deta is an array that has
			// already been read, so it stays usable.
			db.close();
			RequestDBOpenHelper requestHelper = new RequestDBOpenHelper(
					mActivity);
			SQLiteDatabase requestDb = requestHelper.getReadableDatabase();
			RequestData request = requestHelper
					.getDataByUserId(requestDb, mUserId);

			// リクエストDB
			if ((request == null) || (request.status == 0)) {
				mRejectBtn.setVisibility(View.GONE);
				mRequestBtn.setVisibility(View.VISIBLE);
				mApprovalBtn.setVisibility(View.GONE);
				mCancelRequesBtn.setVisibility(View.GONE);
			} else {// リクエスト中or保留
				// request_kind 1 is a request this user sent, which shows only cancel. Kind 2 is
				// one received, which shows approve and reject. Any other kind keeps the layout's
				// default visibilities.
				if (request.request_kind == 1) { // リクエスト送信済み
					mRejectBtn.setVisibility(View.GONE);
					mRequestBtn.setVisibility(View.GONE);
					mApprovalBtn.setVisibility(View.GONE);
					mCancelRequesBtn.setVisibility(View.VISIBLE);
				} else if (request.request_kind == 2) { // リクエスト受け取った

					mRejectBtn.setVisibility(View.VISIBLE);
					mRequestBtn.setVisibility(View.GONE);
					mApprovalBtn.setVisibility(View.VISIBLE);
					mCancelRequesBtn.setVisibility(View.GONE);
				}
			}

			// blockFlag=1なら
			if ((deta != null) && ("1".equals(deta[2]))) {
				setBlockBtn(true);
			}

			// Sets the label and flag from the same field 2 test. An unblocked or missing row gets
			// the block label and false, matching what setBlockBtn(false) would set.
			mBlockBtn.setText(mActivity.getResources().getString(
					R.string.profile_popup_block));
			mBlockFlag = false;
			if ((deta != null) && (deta[2] != null) && (deta[2].equals("1"))) {
				mBlockBtn.setText(mActivity.getResources().getString(
						R.string.profile_popup_unblock));
				mBlockFlag = true;
			}

			// The profile text prefers the request row, then the friend row. With neither, every
			// field is blanked and the contact list is hidden.
			if (request != null) {
				// リクエストDB
				if (request.wazapp_name != null) {
					nameText.setText(request.wazapp_name);
				} else {
					nameText.setText("no name");
				}

				if (request.wazapp_id != null) {
					wazappText.setText(request.wazapp_id);
				} else {
					wazappText.setText("");
				}

				String age = "-";
				String gender = "-";

				if (request.age != null) {
					age = request.age;
				}
				if (request.gender != null) {
					if (request.gender.equals("1")) {
						gender = mActivity.getResources().getString(
								R.string.regist_profile_gender_male);
					} else {
						gender = mActivity.getResources().getString(
								R.string.regist_profile_gender_female);
					}
				}

				infoText.setText(String.format(mActivity.getResources()
						.getString(R.string.profile_popup_profile_info),
						gender, age));

				if (request.country != null) {
					String country_resources_id = WaZappUtils
							.getFlagImageResourceByCountryCode(mActivity,
									request.country);
					countryImg.setImageResource(mActivity.getResources()
							.getIdentifier(country_resources_id, "drawable",
									mActivity.getPackageName()));
				} else {
					countryImg.setVisibility(View.GONE);
				}
			} else if (deta != null) {// どちらでもない場合

				if (deta[0] != null) {
					nameText.setText(deta[0]);
				} else {
					nameText.setText("no name");
				}

				if (deta[3] != null) {
					wazappText.setText(deta[3]);
				} else {
					wazappText.setText("");
				}

				String age = "-";
				String gender = "-";

				if (deta[5] != null) {
					age = deta[5];
				}
				if (deta[6] != null) {
					if (deta[6].equals("1")) {
						gender = mActivity.getResources().getString(
								R.string.regist_profile_gender_male);
					} else {
						gender = mActivity.getResources().getString(
								R.string.regist_profile_gender_female);
					}
				}

				infoText.setText(String.format(mActivity.getResources()
						.getString(R.string.profile_popup_profile_info),
						gender, age));

				if (deta[4] != null) {
					String country_resources_id = WaZappUtils
							.getFlagImageResourceByCountryCode(mActivity,
									deta[4]);
					countryImg.setImageResource(mActivity.getResources()
							.getIdentifier(country_resources_id, "drawable",
									mActivity.getPackageName()));
				} else {
					countryImg.setVisibility(View.GONE);
				}
			} else {
				// No data on this user at all, so only the action buttons remain useful.
				nameText.setText("no name");
				wazappText.setText("");
				infoText.setText("");
				countryImg.setVisibility(View.GONE);
				profileList.setVisibility(View.GONE);
			}
		}
		return fragmentDialog;
	}

	/**
	 * ブロック状態に合わせて各ボタンの表示と有効/無効を切り替える
	 * 
	 * @param block
	 */
	private void setBlockBtn(boolean block) {
		// mBlockBtn's enabled state is never changed here, so the user can still toggle blocking
		// while the other four buttons are gray.
		if (block) {
			mRejectBtn.setEnabled(false);
			mRequestBtn.setEnabled(false);
			mApprovalBtn.setEnabled(false);
			mCancelRequesBtn.setEnabled(false);

			mRejectBtn.setBackgroundResource(R.drawable.btn_round_gray);
			mRequestBtn.setBackgroundResource(R.drawable.btn_round_gray);
			mApprovalBtn.setBackgroundResource(R.drawable.btn_round_gray);
			mCancelRequesBtn.setBackgroundResource(R.drawable.btn_round_gray);

			mBlockBtn.setText(mActivity.getResources().getString(
					R.string.profile_popup_unblock));
			mBlockFlag = true;
		} else {
			mRejectBtn.setEnabled(true);
			mRequestBtn.setEnabled(true);
			mApprovalBtn.setEnabled(true);
			mCancelRequesBtn.setEnabled(true);

			mRejectBtn.setBackgroundResource(R.drawable.btn_round_green);
			mRequestBtn.setBackgroundResource(R.drawable.btn_round_green);
			mApprovalBtn.setBackgroundResource(R.drawable.btn_round_green);
			mCancelRequesBtn.setBackgroundResource(R.drawable.btn_round_green);

			mBlockBtn.setText(mActivity.getResources().getString(
					R.string.profile_popup_block));
			mBlockFlag = false;
		}
	}

	/** 電話番号の発信ボタン */
	private View.OnClickListener onClickCallBtn = new View.OnClickListener() {
		// The number comes from the tag set when the row was built. ACTION_CALL places the call
		// directly rather than opening the dialer, and it needs the CALL_PHONE permission.
		public void onClick(View v) {
			String tel = (String) v.getTag();
			Intent intent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + tel));
			startActivity(intent);
		}
	};

	/** バツボタンが押された場合 */
	private View.OnClickListener mOnClickclose = new View.OnClickListener() {
		public void onClick(View v) {
			// Ignored while the enlarged icon is showing, so the popup closes only from the normal
			// state.
			if (!(mShadowView.getVisibility() == View.VISIBLE)) {
				dismiss();
			}
		}
	};

	/** プロフィールアイコンがクリックされた場合 */
	private View.OnClickListener mOnClickProfileIcon = new View.OnClickListener() {
		public void onClick(View v) {
			// Runs only from the normal state; taps during or after enlarging are ignored.
			if (!(mShadowView.getVisibility() == View.VISIBLE)) {
				ViewGroup.LayoutParams sdv = mShadowView.getLayoutParams();
				// Stretches the shadow to the content height measured at tap time, because that
				// height is known only after layout.
				sdv.height = mAllContent.getHeight();
				mShadowView.setLayoutParams(sdv);

				mScaleUpIconImg.setVisibility(View.VISIBLE);
				mShadowView.setVisibility(View.VISIBLE);

				// 各ボタンクリックされないように
				mBlockBtn.setEnabled(false);
				mRejectBtn.setEnabled(false);
				mRequestBtn.setEnabled(false);
				mApprovalBtn.setEnabled(false);
				mCancelRequesBtn.setEnabled(false);
				// アニメセット生成
				AnimationSet mAnimSet = new AnimationSet(false);
				// 回数セット
				mAnimSet.setRepeatCount(1);
				// スケールアップ
				ScaleAnimation animeScale = new ScaleAnimation(1.0f, 2.0f,
						1.0f, 2.0f, 0.0f, 0.0f);
				// Doubles the size around pivot 0,0, so the image grows right and down from its
				// top-left corner.
				mAnimSet.addAnimation(animeScale);

				// Icon position in content coordinates: the icon's left inside mProfileLayout plus
				// that layout's left, and the same for top.
				int left_pos = mIconImg.getLeft() + mProfileLayout.getLeft();
				int top_pos = mIconImg.getTop() + mProfileLayout.getTop();

				// Moves from the icon's spot to half the content size minus one icon size. For
				// content 720 by 1200 and an icon 100 by 100, the end is 260, 500, where the
				// doubled 200-pixel image spans 260 to 460 and 500 to 700, centred on 360, 600.
				// Both ends are deltas from the view's laid-out position.
				Animation animeTranslate = new TranslateAnimation(left_pos,
						mAllContent.getWidth() / 2
								- mScaleUpIconImg.getWidth(), top_pos,
						mAllContent.getHeight() / 2
								- mScaleUpIconImg.getHeight());
				mAnimSet.addAnimation(animeTranslate);

				// 300ms で実行
				mAnimSet.setDuration(300);
				// アニメーションの適用
				mScaleUpIconImg.setAnimation(mAnimSet);
				// アニメーション完了時のリスナ登録
				mAnimSet.setAnimationListener(new AnimationListener() {
					// No fill-after is set, so the moving copy would jump back when the animation
					// ends. It is hidden instead, and the static enlarged image is shown.
					public void onAnimationEnd(Animation anim) {
						mScaleUpIconImg.setVisibility(View.INVISIBLE);
						mScaleUpIconDoneImg.setVisibility(View.VISIBLE);
					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationStart(Animation animation) {
					}
				});
				// アニメーション実行
				mAnimSet.start();
			}
		}
	};

	/** スケールアップされたプロフィールアイコンがクリックされた場合 */
	private View.OnClickListener mOnClickScaleUpProfileIcon = new View.OnClickListener() {
		public void onClick(View v) {
			// Acts only while enlarged: the static image is hidden at once, and the moving copy
			// shrinks back.
			if (mShadowView.getVisibility() == View.VISIBLE) {
				mScaleUpIconDoneImg.setVisibility(View.INVISIBLE);

				// アニメセット生成
				AnimationSet mAnimSet = new AnimationSet(false);
				// 回数セット
				mAnimSet.setRepeatCount(1);
				// スケールダウン
				ScaleAnimation animeScale = new ScaleAnimation(2.0f, 1.0f,
						2.0f, 1.0f, 0.0f, 0.0f);
				// Goes from double size back to normal around the same top-left pivot, the reverse
				// of the enlarge.
				mAnimSet.addAnimation(animeScale);

				int left_pos = mIconImg.getLeft() + mProfileLayout.getLeft();
				int top_pos = mIconImg.getTop() + mProfileLayout.getTop();

				// Reverse of the enlarge path: from the centred spot back to the icon's position.
				Animation animeTranslate = new TranslateAnimation(mAllContent
						.getWidth()
						/ 2 - mScaleUpIconImg.getWidth(), left_pos, mAllContent
						.getHeight()
						/ 2 - mScaleUpIconImg.getHeight(), top_pos);
				mAnimSet.addAnimation(animeTranslate);

				// 300ms で実行
				mAnimSet.setDuration(300);
				// Fill-after holds the last frame at the icon's place until onAnimationEnd hides
				// the view.
				mAnimSet.setFillAfter(true);
				mAnimSet.setFillEnabled(true);

				// アニメーションの適用
				mScaleUpIconImg.setAnimation(mAnimSet);
				// アニメーション完了時のリスナ登録
				mAnimSet.setAnimationListener(new AnimationListener() {
					public void onAnimationEnd(Animation anim) {
						mScaleUpIconImg.setVisibility(View.INVISIBLE);
						// The shadow becomes INVISIBLE rather than GONE; the checks only compare
						// with VISIBLE, so either one restores the normal state.
						mShadowView.setVisibility(View.INVISIBLE);
						// 各ボタンクリックできるように
						mBlockBtn.setEnabled(true);
						mRejectBtn.setEnabled(true);
						mRequestBtn.setEnabled(true);
						mApprovalBtn.setEnabled(true);
						mCancelRequesBtn.setEnabled(true);
						// Enabling all five buttons above would reactivate a blocked user's
						// request buttons, so setBlockBtn(true) disables and grays them again.
						if (mBlockFlag) {
							setBlockBtn(true);
						}
					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationStart(Animation animation) {
					}
				});
				// アニメーション実行
				mAnimSet.start();
			}
		}
	};

	/** 友達リクエストリクエストボタンが押された場合 */
	private View.OnClickListener mOnClickRequest = new View.OnClickListener() {
		public void onClick(View v) {
			// The server reply arrives in onReturnFriendRequest, and the spinner stays up until
			// then.
			FriendRequestApi webapi = new FriendRequestApi(mThis);
			webapi.FriendRequest(mPref.user_code, mPref.user_token, mUserId);
			mProgressDialog.show();
		}
	};

	/** 友達リクエストリクエスト取り消しボタンが押された場合 */
	private View.OnClickListener mOnClickCancelReques = new View.OnClickListener() {
		public void onClick(View v) {
			// The reply arrives in onReturnFriendRequestCancel.
			FriendRequestCancelApi webapi = new FriendRequestCancelApi(mThis);
			webapi.FriendRequestCancel(mPref.user_code, mPref.user_token,
					mUserId);
			mProgressDialog.show();
		}
	};

	/** 友達リクエストリクエスト承認ボタンが押された場合 */
	private View.OnClickListener mOnClickApproval = new View.OnClickListener() {
		public void onClick(View v) {
			FriendRequestResponseApi webapi = new FriendRequestResponseApi(
					mThis);
			// "1" approves. The reply goes to onReturnFriendRequestResponse, which stores the
			// friend when the response is "1".
			webapi.FriendRequestResponse(mPref.user_code, mPref.user_token,
					mUserId, "1");
			mProgressDialog.show();
		}
	};

	/** 友達リクエストリクエスト拒否ボタンが押された場合 */
	private View.OnClickListener mOnClickReject = new View.OnClickListener() {
		public void onClick(View v) {
			FriendRequestResponseApi webapi = new FriendRequestResponseApi(
					mThis);
			// "2" rejects; the same callback then only notifies onRequestReject.
			webapi.FriendRequestResponse(mPref.user_code, mPref.user_token,
					mUserId, "2");
			mProgressDialog.show();
		}
	};

	/** ブロックボタンが押された場合 */
	private View.OnClickListener mOnClickBlock = new View.OnClickListener() {
		public void onClick(View v) {
			// mBlockFlag picks the call. After creation it changes only through setBlockBtn on a
			// successful result, so a failed call leaves it as it was.
			if (mBlockFlag) {// ブロック中なら解除
				BlockUnRegistApi webapi = new BlockUnRegistApi(mThis);
				webapi.BlockUnRegist(mPref.user_code, mPref.user_token, mUserId);
				mProgressDialog.show();
			} else {// ブロックしていなければブロック
				BlockRegistApi webapi = new BlockRegistApi(mThis);
				webapi.BlockRegist(mPref.user_code, mPref.user_token, mUserId);
				mProgressDialog.show();
			}
		}
	};

	/**
	 * These lifecycle overrides only call the base class.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * The error popup needs no follow-up, so both YesNo callbacks are empty.
	 */
	public void onYesButton(String tag) {
	}

	public void onNoButton(String tag) {
	}

	@Override
	public void onReturnFriendRequestResponse(final int error,
			final int response_code, final String user_id,
			final String response, final String wazapp_id,
			final String wazapp_name, final String country, final String area,
			final String birthday, final String language, final String gender) {
		// Posted so that the spinner, the popup and dismiss run on mHandler's thread, whatever
		// thread the API calls back on. A non-zero error is checked first, then response_code,
		// where 304 gets the already-friend message. Any other non-zero code gets the generic
		// message, and the dialog stays open.
		mHandler.post(new Runnable() {
			public void run() {
				mProgressDialog.dismiss();
				if (error != 0) {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_friend_request_cancel)
							+ "\nErrorCode:" + error);
				} else if (response_code == 304) {// 既に友達
					errorPopUp(getActivity().getResources().getString(
							R.string.qr_read_already_friend)
							+ "\nErrorCode:" + response_code);
				} else if (response_code != 0) {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_friend_request_cancel)
							+ "\nErrorCode:" + response_code);
				} else {
					// Response "1" stores the user in the friends database before the target
					// fragment hears onRequestApproval. "2" only notifies onRequestReject. The
					// dialog dismisses after either value or any other.
					if (response.equals("1")) {
						FriendsDBOpenHelper friendsHelper = new FriendsDBOpenHelper(
								mActivity);
						SQLiteDatabase friendsDb = friendsHelper
								.getReadableDatabase();
						friendsHelper.newUser2(friendsDb, mPref, user_id,
								wazapp_id, wazapp_name, country, area,
								birthday, language, gender);
						friendsDb.close();

						// The listener is read from the target fragment at this point; with no
						// target, nothing is notified.
						mListener = (ProfileDialogListener) getTargetFragment();
						if (mListener != null) {
							mListener.onRequestApproval(user_id);
						}
					} else if (response.equals("2")) {
						mListener = (ProfileDialogListener) getTargetFragment();
						if (mListener != null) {
							mListener.onRequestReject(user_id);
						}
					}
					dismiss();
				}
			}
		});
	}

	@Override
	public void onReturnFriendRequestCancel(final int error,
			final int response_code, final String user_id) {
		mHandler.post(new Runnable() {
			public void run() {
				mProgressDialog.dismiss();
				// Success is reported only when both error and response_code are 0; the dialog
				// then notifies onRequestCancel and dismisses.
				if (error != 0) {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_friend_request_cancel)
							+ "\nErrorCode:" + error);
				} else if (response_code != 0) {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_friend_request_cancel)
							+ "\nErrorCode:" + response_code);
				} else {
					mListener = (ProfileDialogListener) getTargetFragment();
					if (mListener != null) {
						mListener.onRequestCancel(user_id);
					}
					dismiss();
				}
			}
		});
	}

	@Override
	public void onReturnFriendRequest(final int error, final int response_code,
			final String user_id) {
		mHandler.post(new Runnable() {
			public void run() {
				mProgressDialog.dismiss();
				if (error != 0) {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_friend_request)
							+ "\nErrorCode:" + error);
				} else if (response_code == 303) {// 既に友達リクエスト
					errorPopUp(getActivity().getResources().getString(
							R.string.qr_read_already_friend)
							+ "\nErrorCode:" + response_code);
				} else if (response_code != 0) {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_friend_request)
							+ "\nErrorCode:" + response_code);
				} else {
					mListener = (ProfileDialogListener) getTargetFragment();
					if (mListener != null) {
						mListener.onRequest(user_id);
					}
					dismiss();
				}
			}
		});
	}

	@Override
	public void onReturnBlockRegist(final int error, final int response_code) {
		// Only the error branches post right away. The success branch does its database work, and
		// any profile fetch, on the calling thread, then posts the UI change.
		if (error != 0) {
			mHandler.post(new Runnable() {
				public void run() {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_block_regist)
							+ "\nErrorCode:" + error);
					mProgressDialog.dismiss();
				}
			});
		} else if (response_code != 0) {
			mHandler.post(new Runnable() {
				public void run() {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_block_regist)
							+ "\nErrorCode:" + response_code);
					mProgressDialog.dismiss();
				}
			});
		} else {
			FriendsDBOpenHelper friendHelper = new FriendsDBOpenHelper(mActivity);
			SQLiteDatabase db = friendHelper.getReadableDatabase();
			// A null result means the user has no row in the friends database yet.
			String isFriend = friendHelper.isknowUser(db, mUserId);
			if (isFriend == null) {
				// 未知のユーザーなのでプロフィールを取得する
				GetProfileApi webapi = new GetProfileApi();
				// A blocking fetch of the profile, so a new row can carry the name, id and other
				// details. The row is inserted with "1" in the same slot the update below sets. On
				// a fetch error the spinner closes with no popup and no row is written.
				GetProfileReturn ret = webapi.GetProfileSync(mPref.user_code,
						mPref.user_token, mUserId);
				if (ret.error != 0) {
					db.close();
					mHandler.post(new Runnable() {
						public void run() {
							mProgressDialog.dismiss();
						}
					});
					return;
				}

				//友達登録
				friendHelper.insertFriendData(db, mUserId, ret.wazapp_id, ret.wazapp_name, ret.country, ret.area, ret.birthday, ret.language, ret.gender, 
										null, null, null, null, null, null, null, "1", "0", null, null);
				
			} else {
				// Existing user: "1" goes into the same argument slot the insert uses, with null
				// in every other slot.
				friendHelper.updateFriendData(db, mUserId, null, null, null, null, null, null, null, null, null, null, null, null, null, null, "1", null, null, null, null);
			}
			db.close();
			
			mHandler.post(new Runnable() {
				public void run() {
					mProgressDialog.dismiss();
					// Switches the label to unblock, sets mBlockFlag and grays the request
					// buttons.
					setBlockBtn(true);
				}
			});
		}
	}

	@Override
	public void onReturnBlockUnRegist(final int error, final int response_code) {
		// Unlike block registration, the database work here also runs inside the posted runnable.
		mHandler.post(new Runnable() {
			public void run() {
				mProgressDialog.dismiss();
				if (error != 0) {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_block_unregist)
							+ "\nErrorCode:" + error);
				} else if (response_code != 0) {
					errorPopUp(getActivity().getResources().getString(
							R.string.failed_block_unregist)
							+ "\nErrorCode:" + response_code);
				} else {
					FriendsDBOpenHelper friendHelper = new FriendsDBOpenHelper(mActivity);
					SQLiteDatabase db = friendHelper.getReadableDatabase();
					String isFriend = friendHelper.isknowUser(db, mUserId);
					// An unknown user gets a bare row with "0" in the block slot; a known user has
					// that slot updated to "0".
					if(isFriend==null){
						friendHelper.insertFriendData(db, mUserId, null, null, null, null, null, null, null, null, null, null, null, null, null, null, "0", "0", null, null);
					}else{
						friendHelper.updateFriendData(db, mUserId, null, null, null, null, null, null, null, null, null, null, null, null, null, null, "0", null, null, null, null);
					}
					db.close();
					
					// Enables the request buttons again in green, restores the block label and
					// clears mBlockFlag.
					setBlockBtn(false);
				}
			}
		});
	}

	/**
	 * Shows msg in a one-button YesNo popup with this fragment as its listener, through the
	 * activity's support fragment manager under the tag "dialog".
	 */
	public void errorPopUp(String msg) {
		DialogFragment dialogFragment = new YesNoDialogFragment(
				(YesNoDialogFragment.YesNoListener) mThis);
		Bundle args = new Bundle();
		args.putString("Tag", TAG_ERROR);
		args.putString("YesBtn", getActivity().getResources().getString(
				R.string.close));
		args.putString("Msg", msg);

		dialogFragment.setArguments(args);
		dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}
}
