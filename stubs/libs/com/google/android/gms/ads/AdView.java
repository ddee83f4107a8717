/*
 * Stand-in for Google Mobile Ads' AdView (ads are a service that is not rebuilt): a plain grey
 * banner placeholder that fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.DKGRAY);
	}

	public void loadAd(AdRequest request) {
		setText("AD");
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
