/*
 * Shows one tutorial page: a caption and a drawable, both named in the arguments bundle.
 */
package jp.zallalix.WaZapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.zallalix.WaZapp.R;

public class TutorialFragment extends Fragment {
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments must hold "text" and "image"; there is no fallback when the bundle is
		// missing.
		Bundle bundle = getArguments();
		String text = bundle.getString("text");
		String image = bundle.getString("image");
		
		View layout = inflater.inflate(R.layout.fragment_tutorial, container, false);
		
		TextView textView = (TextView)layout.findViewById(R.id.tutorial_text);
		textView.setText(text);
		
		
		ImageView imageView = (ImageView)layout.findViewById(R.id.tutorial_image);
 
		// Resolves the drawable by its resource name within this package, so "image" must match a
		// drawable's name.
		imageView.setImageResource(getResources().getIdentifier(image, "drawable", getActivity().getPackageName()));
 
		return layout;
	}

}
