/*
 * Shows a photo in a PhotoConfirmFragment with two buttons whose labels come from the caller, and
 * returns the choice as the activity result. The right button returns RESULT_OK and the left
 * returns RESULT_CANCELED. Both hand back the same tag and image URI, so the caller can tell which
 * request was answered.
 */
package jp.zallalix.WaZapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.fragment.PhotoConfirmFragment;

public class PhotoConfirmActivity extends FragmentActivity implements PhotoConfirmFragment.PhotoConfirmListener {

	/** 呼び出し時の引数 / Argument when invoked */
	public static final String ARGS_IMG = "Img";
	public static final String ARGS_TAG = "Tag";
	public static final String ARGS_RIGHT_BTN = "RightBtn";
	public static final String ARGS_LEFT_BTN = "LeftBtn";
	/** 返り値 / return value */
	public static final String RETURN_IMG = "return_img";
	public static final String RETURN_TAG = "return_tag";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_confirm);

		// getExtras() is dereferenced directly, so the launching intent must carry extras.
		String tag = getIntent().getExtras().getString(ARGS_TAG);
		String rightBtn = getIntent().getExtras().getString(ARGS_RIGHT_BTN);
		String leftBtn = getIntent().getExtras().getString(ARGS_LEFT_BTN);
		Uri img =(Uri)getIntent().getExtras().get(ARGS_IMG);

		// A restored activity keeps the fragment restored with it.
		// The fragment is added only with a non-empty tag and an image. Otherwise the screen is
		// just the empty layout.
		if(savedInstanceState == null && tag != null && !tag.equals("") && img != null){
			PhotoConfirmFragment fragment = new PhotoConfirmFragment();
			Bundle bundle = new Bundle();
			// The fragment argument keys are literals equal to the values of the ARGS_ constants.
			bundle.putString("Tag", tag);
			bundle.putParcelable("Img", img);
			bundle.putString("RightBtn", rightBtn);
			bundle.putString("LeftBtn", leftBtn);
			fragment.setArguments(bundle);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.image_content, fragment, "image_content").commit();
		}
	}

	@Override
	public void onRightButton(String tag, Uri img) {
		// Result extras use the RETURN_ keys, not the ARGS_ keys the values arrived under.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString(RETURN_TAG, tag);
		bundle.putParcelable(RETURN_IMG, img);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onLeftButton(String tag, Uri img) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString(RETURN_TAG, tag);
		bundle.putParcelable(RETURN_IMG, img);
		intent.putExtras(bundle);
		// Canceling still returns the tag and image, so a caller that gets RESULT_CANCELED can
		// still read them from the data intent.
		setResult(RESULT_CANCELED, intent);
		finish();
	}

}
