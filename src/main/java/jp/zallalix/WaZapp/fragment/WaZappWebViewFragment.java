/*
 * Shows the page named by the url argument in a WebView, with a title bar, a close button, back
 * and forward buttons, and a menu. A custom WebViewClient is given the title view and the two
 * navigation buttons. The menu opens a list dialog whose selection returns through onSelectList:
 * it either opens the current page in an external browser and closes the screen, or copies the
 * page's address to the clipboard. Closing is delegated to the host activity through
 * ActivityCallback.
 */
package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jp.zallalix.WaZapp.DialogFragment.ListDialogFragment;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.WaZappWebViewClient;
import jp.zallalix.WaZapp.callback.ActivityCallback;

public class WaZappWebViewFragment extends Fragment implements
  ListDialogFragment.ListSelectListener {
  public static final String KEY_URL = "url";

  private WebView mWv;
  private ActivityCallback mListener;
  private Fragment mThis;
  private Activity mActivity;
  /**
   * Tag given to the menu dialog and checked in onSelectList to recognise its result.
   */
  private static final String TAG_MENU = "menu";

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The host activity must implement ActivityCallback; a ClassCastException is rethrown with
      // the activity's name.
      mListener = (ActivityCallback) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() +
          " must implement ActivityCallback");
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    mActivity = getActivity();
    mThis = this;
    View v = inflater.inflate(R.layout.fragment_wazapp_webview, container, false);
    // The url argument must be set before the view is created, because getArguments() is read
    // directly.
    String url = getArguments().getString(KEY_URL);

    TextView title_text = (TextView) v.findViewById(R.id.webview_title_text);
    ImageView back_btn = (ImageView) v.findViewById(R.id.back_btn);
    ImageView webviewBackBtn = (ImageView) v.findViewById(R.id.webview_back_btn);
    ImageView webviewForwardBtn = (ImageView) v.findViewById(R.id.webview_forward_btn);
    ImageView menuBtn = (ImageView) v.findViewById(R.id.menu_btn);
    back_btn.setOnClickListener(mOnClickBack);
    webviewBackBtn.setOnClickListener(mOnClickWebBack);
    webviewForwardBtn.setOnClickListener(mOnClickWebForward);
    menuBtn.setOnClickListener(mOnClickMenu);

    mWv = (WebView) v.findViewById(R.id.webView1);
    // The client receives the title view and both navigation buttons.
    WaZappWebViewClient webViewClient = new WaZappWebViewClient(mActivity);
    webViewClient.setTitleTextView(title_text);
    webViewClient.setNextFoward(webviewBackBtn, webviewForwardBtn);
    mWv.setWebViewClient(webViewClient);
    // JavaScript is enabled for every page loaded here.
    mWv.getSettings().setJavaScriptEnabled(true);
    mWv.setVerticalScrollbarOverlay(true);
    mWv.loadUrl(url);
    return v;
  }

  @Override
  public void onSelectList(String tag, int select) {
    if (tag.equals(TAG_MENU)) {
      if (select == 0) {
        String url = mWv.getUrl();
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
        // After the page is handed to an external browser, this screen is closed through the host
        // activity.
        mListener.onFinishActivity(null, (String) null);
      }
      if (select == 1) {
        String url = mWv.getUrl();
        Utils.copyClipboard(mActivity, url);
        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.url_copied),
            Toast.LENGTH_SHORT).show();
      }
    }
  }

  private View.OnClickListener mOnClickBack = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      String extra = null;
      // Closes the screen through the host activity with no result data.
      mListener.onFinishActivity(null, extra);
    }
  };

  private View.OnClickListener mOnClickWebBack = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Back and forward move only when the WebView has history in that direction; otherwise the
      // click does nothing.
      if (mWv.canGoBack()) {
        mWv.goBack();
      }
    }
  };

  private View.OnClickListener mOnClickWebForward = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (mWv.canGoForward()) {
        mWv.goForward();
      }
    }
  };

  private View.OnClickListener mOnClickMenu = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The order of this array defines the indices handled in onSelectList.
      String[] listItems = {
          mActivity.getResources().getString(R.string.open_brawser),
          mActivity.getResources().getString(R.string.copy_link),
          mActivity.getResources().getString(R.string.cancel)
      };

      // This fragment is the dialog's listener, so the selection comes back to onSelectList tagged
      // with TAG_MENU.
      ListDialogFragment dialogFragment = new ListDialogFragment(
          (ListDialogFragment.ListSelectListener) mThis);
      Bundle args = new Bundle();
      args.putString("Tag", TAG_MENU);
      args.putStringArray("items", listItems);
      dialogFragment.setArguments(args);
      dialogFragment.show(getActivity().getSupportFragmentManager(),
          "dialog");
    }
  };
}
