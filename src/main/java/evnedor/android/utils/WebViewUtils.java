/*
 * Runs JavaScript in a WebView without a result callback, either directly or posted to the
 * activity's UI thread.
 */
package evnedor.android.utils;

import android.app.Activity;
import android.webkit.WebView;

public final class WebViewUtils {

	private WebViewUtils() {
	}

	public static void evaluateJavascript(WebView web, String javascript) {
		web.evaluateJavascript(javascript, null);
	}

	/**
	 * For callers off the UI thread, since WebView calls must run on it.
	 */
	public static void evaluateJavascriptOnThread(Activity activity, WebView web, String javascript) {
		activity.runOnUiThread(() -> evaluateJavascript(web, javascript));
	}
}
