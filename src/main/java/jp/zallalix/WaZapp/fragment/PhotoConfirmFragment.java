/*
 * Shows a picked photo for confirmation, with up to two labelled buttons. The host activity must
 * implement PhotoConfirmListener, and the arguments carry a tag, the image Uri and the two labels.
 * The image is loaded by WaZappUtils.cropLoad and rotated by the orientation read for the Uri. A
 * button with no label is hidden together with its padding view. Either button passes the tag and
 * Uri to the listener, then pops the back stack.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappUtils;

/**
 * 選択した写真を確認するためのクラスです.
 */
public class PhotoConfirmFragment extends Fragment {

    /**
     * Argument keys. RightBtn and LeftBtn hold labels, and a missing label hides that button. Tag
     * is handed back to the listener, and Img holds the photo Uri.
     */
    public static final String ARGS_RIGHT_BTN = "RightBtn";
    public static final String ARGS_LEFT_BTN = "LeftBtn";
    public static final String ARGS_TAG = "Tag";
    public static final String ARGS_IMG = "Img";

    private String mArgsTag;

    private Button mRightBtn;
    private Button mLeftBtn;
    private TextView mPadding1, mPadding3;
    private ImageView mImg;
    private PhotoConfirmListener mListener;
    private Uri mUri;

    public interface PhotoConfirmListener{
        void onRightButton(String tag, Uri uri);
        void onLeftButton(String tag, Uri uri);
    }

    public PhotoConfirmFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The listener is the host activity. If it does not implement the interface, onAttach
            // fails with a ClassCastException naming it.
            mListener = (PhotoConfirmListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PhotoConfirmListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_photo_confirm, container, false);

        mImg = (ImageView)v.findViewById(R.id.image);
        mRightBtn = (Button)v.findViewById(R.id.right_btn);
        mLeftBtn = (Button)v.findViewById(R.id.left_btn);
        mPadding1 = (TextView)v.findViewById(R.id.padding1);
        mPadding3 = (TextView)v.findViewById(R.id.padding3);
        mRightBtn.setOnClickListener(mOnRightSelect);
        mLeftBtn.setOnClickListener(mOnLeftSelect);

        /* 引数取得 */
        mArgsTag = getArguments().getString(ARGS_TAG);
        String args_rightBtn = getArguments().getString(ARGS_RIGHT_BTN);
        String args_leftBtn = getArguments().getString(ARGS_LEFT_BTN);
        mUri = (Uri) getArguments().get(ARGS_IMG);

        // イメージ設定. 回転情報がある場合回転させる.
        int orientation;
        // API 19 and above read the orientation through a file path from Utils.getPath. Older
        // versions read it straight from the Uri.
        boolean isKitKat = (Build.VERSION.SDK_INT >= 19)? true : false;
        if(isKitKat){
            String path = Utils.getPath(getActivity(), mUri);
            orientation = Utils.getOrientationPath(getActivity(), path);
        } else {
            orientation = Utils.getOrientation(getActivity(), mUri);
        }
        Bitmap bitmap =  WaZappUtils.cropLoad(getActivity(), mUri);
        // A null bitmap leaves the image view empty, and the buttons are still set up.
        if(bitmap != null){
            // Orientation 0 needs no rotation, and any other value is passed to rotateImage.
            if(orientation != 0){
                bitmap = Utils.rotateImage(bitmap, orientation);
            }
            mImg.setImageBitmap(bitmap);
        }

        /* 表示設定 */
        if (args_rightBtn == null){
            // For example, with only a LeftBtn label given, right_btn and padding3 are both GONE.
            mRightBtn.setVisibility(View.GONE);
            mPadding3.setVisibility(View.GONE);
        } else {
            mRightBtn.setText(args_rightBtn);
            mRightBtn.setOnClickListener(mOnRightSelect);
        }

        if (args_leftBtn == null){
            mLeftBtn.setVisibility(View.GONE);
            mPadding1.setVisibility(View.GONE);
        } else {
            mLeftBtn.setText(args_leftBtn);
            mLeftBtn.setOnClickListener(mOnLeftSelect);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private View.OnClickListener mOnRightSelect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener runs before the pop, while this fragment is still on the back stack.
            mListener.onRightButton(mArgsTag, mUri);
            getFragmentManager().popBackStack();
        }
    };

    private View.OnClickListener mOnLeftSelect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mListener.onLeftButton(mArgsTag, mUri);
            getFragmentManager().popBackStack();
        }
    };

}
