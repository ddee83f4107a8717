/*
 * When the span is clicked, starts the app's WebViewActivity and passes the stored URL as the
 * "url" extra, building the activity's class name from the context's package name.
 */
package jp.zallalix.WaZapp.Utils;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

public class WaZappUrlClickableSpan extends ClickableSpan {

	private String url;
	private Context mContext;

	 public WaZappUrlClickableSpan(Context context, String url) {
		this.url = url;
		mContext = context;
	 }

	 @Override
	 public void onClick(View widget) {
	     String packageName  = mContext.getPackageName();
	     Intent intent = new Intent();
	     intent.putExtra("url", this.url);
	     intent.setClassName(packageName, packageName + ".activity.WebViewActivity");
	     mContext.startActivity(intent);

	 }

}
