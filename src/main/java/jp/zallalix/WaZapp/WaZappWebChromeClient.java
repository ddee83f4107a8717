package jp.zallalix.WaZapp;

import android.webkit.WebChromeClient;

/**
 * WebChromeClient of the in-app web screens. Setting one lets pages use JavaScript dialogs; the
 * platform's default handling is kept.
 */
public class WaZappWebChromeClient extends WebChromeClient {
}
