/*
 * Shows one image full size: onCreateView reads a file path from the arguments under ARGS_SRC,
 * decodes that file into a Bitmap and sets it on the layout's ImageView.
 */
package jp.zallalix.WaZapp.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.zallalix.WaZapp.R;

public class FullPhotoFragment extends Fragment {

	public static final String ARGS_SRC = "src";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The arguments bundle must be set before the view is created, since getArguments() is
		// dereferenced directly.
		String src = getArguments().getString(ARGS_SRC);
		View layout = inflater.inflate(R.layout.fragment_full_photo, container,
				false);
		InputStream input = null;
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		try {
			// A missing file is only logged, so input stays null and is handed to decodeStream as
			// is.
			input = new FileInputStream(src);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		Bitmap bm = BitmapFactory.decodeStream(input);
		// The stream is closed right after decoding because the Bitmap no longer needs it; a null
		// stream is skipped.
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		image.setImageBitmap(bm);

		return layout;
	}

}
