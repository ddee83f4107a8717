/*
 * Device stand-in: where Robolectric's own shadows behave unlike a phone, these put the phone's
 * behaviour back. Listed in robolectric.properties.
 */
package device;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;

public class PhoneShadows {
	private PhoneShadows() {
	}

	/** The platform's own TabHost: its tab indicators sit in the TabWidget, which takes their taps. */
	@Implements(TabHost.class)
	public static class PlatformTabHost extends ShadowViewGroup {
	}

	/** The platform's own TabSpec, which makes the indicators that the TabWidget holds. */
	@Implements(TabHost.TabSpec.class)
	public static class PlatformTabSpec {
	}

	/**
	 * A page loads at once and the app's WebViewClient hears it started and finished, as on a phone
	 * (the page itself stays blank: there is no renderer and no internet here).
	 */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		public LoadingWebView() {
			performSuccessfulPageLoadClientCallbacks();
		}
	}

	/** The keyboard writes into the field in focus, which is so its target. */
	@Implements(InputMethodManager.class)
	public static class FocusedFieldKeyboard extends ShadowInputMethodManager {
		@Override
		@Implementation
		protected boolean isActive(View view) {
			return view.isFocused();
		}
	}
}
