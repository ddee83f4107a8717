/*
 * Displays the user's QR code, read from a private app file named "my_qr_code", and fetches it
 * from the server when that file is absent. onActivityCreated tries the file first. On
 * FileNotFoundException it shows the progress bar and calls GetQrcodeApi with the user code and
 * token loaded from preferences. onReturnGetQrcode downloads the returned URL into the same file
 * name, then posts UI work through mHandler that reloads the bitmap or opens an error dialog. The
 * fragment needs an arguments bundle, and errorPopUp relies on mThis, which is set in
 * onActivityCreated.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.zallalix.WaZapp.DialogFragment.YesNoDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.WaZappPreference;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.webapi.FileDownload;
import jp.zallalix.WaZapp.webapi.GetQrcodeApi;

public class MyQRCodeFragment extends Fragment implements GetQrcodeApi.GetQrcodeListener, YesNoDialogFragment.YesNoListener{

	/**
	 * Optional argument key. When present, its string replaces the back button's label.
	 */
	public static String KEY_BUTTON_TEXT = "key_button_text";

	private ImageView mQrImage;
	private ProgressBar mProgressbar;
	private Activity mActivity;
	private Fragment mThis;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the fragment.
	 */
	private Handler mHandler = new Handler();
	private WaZappPreference mPref;
	public static String TAG_ERROR = "error";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_my_qr_code, container, false);
		mQrImage = (ImageView)v.findViewById(R.id.qr_image);
		mProgressbar = (ProgressBar)v.findViewById(R.id.progressbar);
		Button back_btn = (Button)v.findViewById(R.id.back_btn);

		// getArguments must return a bundle here, even when no label is given.
		String button_text = getArguments().getString(KEY_BUTTON_TEXT);
		if(button_text != null){
			back_btn.setText(button_text);
		}
		back_btn.setOnClickListener(mOnBackBtn);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mActivity = getActivity();
		mThis = this;

		mPref = new WaZappPreference(getActivity());
		// Fills user_code and user_token before the API call below.
		mPref.allLoadMydata();

		try {
			Bitmap bmp = loadQrBitmap();
			mQrImage.setImageBitmap(bmp);
			mProgressbar.setVisibility(View.GONE);
		} catch (FileNotFoundException e) {
			mProgressbar.setVisibility(View.VISIBLE);
			GetQrcodeApi getQrcodeApi = new GetQrcodeApi(
					MyQRCodeFragment.this
					);
			getQrcodeApi.GetQrcode(mPref.user_code, mPref.user_token);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onReturnGetQrcode(final int error, final int response_code,
			final String url) {
		// Only a result with both codes 0 downloads the image, saving it under the name
		// loadQrBitmap opens.
		if(error == 0 && response_code == 0){
			String profile_filename = "my_qr_code";
			FileDownload task = new FileDownload(mActivity);
			task.donwLoadSync(url, profile_filename, 3);
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The callback may arrive after the fragment is detached, and in that case nothing
				// is shown.
				if(getActivity() == null){
					return;
				}
				// error is checked first, so a failed request reports that code even if
				// response_code is also non-zero. For example, error 0 with response_code 5 shows
				// ErrorCode:5.
				if(error != 0){
					errorPopUp(getActivity().getResources().getString(R.string.failed_get_qr_code)+"\n"+"ErrorCode:"+error);
					mProgressbar.setVisibility(View.GONE);
				} else {
					if(response_code != 0){
						errorPopUp(getActivity().getResources().getString(R.string.failed_get_qr_code)+"\n"+"ErrorCode:"+response_code);
						mProgressbar.setVisibility(View.GONE);
					} else {
						try {
							Bitmap bmp = loadQrBitmap();
							mQrImage.setImageBitmap(bmp);
						} catch (FileNotFoundException e) {
							errorPopUp(getActivity().getResources().getString(R.string.failed_get_qr_code));
						}
						mProgressbar.setVisibility(View.GONE);
					}
				}

			}
		});

	}

	private View.OnClickListener mOnBackBtn = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            WaZappUtils.goBack(mActivity, getFragmentManager());
        }
	};

    public void errorPopUp(String msg){
        // Only a close button is set, and the dialog's answer comes back to this fragment's
        // onYesButton and onNoButton, which do nothing.
        YesNoDialogFragment dialogFragment = new YesNoDialogFragment((YesNoDialogFragment.YesNoListener)mThis);
        Bundle args = new Bundle();
        args.putString("Tag", TAG_ERROR);
        args.putString("YesBtn", getActivity().getResources().getString(R.string.close));
        args.putString("Msg", msg);
        dialogFragment.setArguments(args);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
    }

	private Bitmap loadQrBitmap() throws FileNotFoundException {
		// Throws FileNotFoundException until the file has been downloaded, which callers treat as
		// the cue to fetch or to report failure. The stream is always closed, and a failure to
		// close is ignored.
		FileInputStream in = getActivity().openFileInput("my_qr_code");
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void onYesButton(String tag) {

	}

	@Override
	public void onNoButton(String tag) {

	}
}
