/*
 * Shows the page whose address arrives in the intent extra "url" in an in-app WebView with
 * JavaScript, DOM storage and zoom enabled, and keeps every followed link inside that same view.
 * The back button finishes the activity with RESULT_OK, and a lock-guarded flag drops clicks that
 * arrive while one is still being handled.
 */
package evnedor.android.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import evnedor.android.R;

public class InAppWebViewActivity extends EvneDorActivity implements View.OnClickListener {

	private static final String TAG = InAppWebViewActivity.class.getSimpleName();

	private WebView web;
	private Button btVoltarEvneDor;

	private boolean processandoClick = false;
	private final Object processandoClickLock = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_app_webview);
		this.web = this.findViewById(R.id.inAppWebView);
		this.btVoltarEvneDor = this.findViewById(R.id.btVoltarEvneDor);
		this.btVoltarEvneDor.setOnClickListener(this);

		WebSettings settings = this.web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);

		this.web.setBackgroundColor(Color.WHITE);

		// The renderer priority policy exists only from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			this.web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
		}

		// Loading the url itself and returning true keeps navigation inside this WebView rather
		// than handing links to another app.
		this.web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		// With no extras nothing is loaded; failures while loading are only printed.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			try {
				this.web.loadUrl(bundle.getString("url"));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The flag is claimed under the lock and released in finally, so an error sent to
		// showError does not leave later clicks blocked.
		synchronized (this.processandoClickLock) {
			if (this.processandoClick) {
				return;
			}
			this.processandoClick = true;
		}
		try {
			if (v == this.btVoltarEvneDor) {
				this.setResult(Activity.RESULT_OK);
				finish();
			}
		} catch (Throwable e) {
			this.showError(e);
		} finally {
			synchronized (this.processandoClickLock) {
				this.processandoClick = false;
			}
		}
	}

}
