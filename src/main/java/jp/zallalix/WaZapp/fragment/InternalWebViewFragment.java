/*
 * A fragment that shows a web page inside the app and hands back-navigation to its host activity.
 * It reads "url" and "title" from its arguments, loads the URL with JavaScript on through the
 * app's own WebViewClient and WebChromeClient, and shows the title in a header text view. onAttach
 * keeps the host as an ActivityCallback so that the back image can ask it to finish.
 */
package jp.zallalix.WaZapp.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.WaZappWebChromeClient;
import jp.zallalix.WaZapp.WaZappWebViewClient;
import jp.zallalix.WaZapp.callback.ActivityCallback;

public class InternalWebViewFragment extends Fragment {
	ActivityCallback mListener;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// The host must implement ActivityCallback; otherwise the cast fails and is rethrown
			// with the activity named in the message.
			mListener = (ActivityCallback)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ActivityCallback");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	private OnClickListener mOnClickBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both arguments are null, so the host finishes without any result data.
			mListener.onFinishActivity(null, (String) null);
		}
	};
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_internal_webview, container, false);
		// getArguments() returns null when no Bundle was set, so the fragment must be created with
		// arguments holding these keys.
		String url = getArguments().getString("url");
		String title = getArguments().getString("title");
		WebView wv = (WebView)v.findViewById(R.id.webView1);
		TextView title_text = (TextView)v.findViewById(R.id.webview_title_text);
		ImageView back_btn = (ImageView)v.findViewById(R.id.back_btn);
		WaZappWebViewClient WebViewClient = new WaZappWebViewClient(getActivity());
		WaZappWebChromeClient WebChromeClient = new WaZappWebChromeClient();
		// Passing true also clears the on-disk cache files, so the page is fetched fresh and not
		// served from an earlier cache.
		wv.clearCache(true);
		wv.setWebViewClient(WebViewClient);
		wv.setWebChromeClient(WebChromeClient);
		wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(url);
        
        title_text.setText(title);
        back_btn.setOnClickListener(mOnClickBack);
		return v;
	}

}
