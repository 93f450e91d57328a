package evnedor.android.activities;

import static android.content.pm.ActivityInfo.*;
import static android.content.pm.PackageManager.*;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.webkit.*;
import android.widget.ImageView;

import evnedor.android.*;
import evnedor.android.core.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBridgeTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity h;
	private WebView web;
	private WebViewClient c;
	private String feed;

	@Before
	public void setUp() throws Exception {
		AppHost.login("+5511999990001", "tok-demo-1");
		AppHost.start();
		web = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.webView);
		// The activity itself is the object exposed to the page as "handler".
		h = (MainActivity) shadowOf(web).getJavascriptInterface("handler");
		c = shadowOf(web).getWebViewClient();
		feed = s("feed.xhtml");
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	private static String s(String page) {
		// Builds a URL on the app's web server for this build's skin, e.g. s("a") is that base
		// followed by "a".
		return Constants.getAppVersion().getWebServer(BuildConfig.APP_SKIN) + page;
	}

	private Intent next() {
		return shadowOf(h).getNextStartedActivity();
	}

	private void url(String u) {
		// Loads complete through the main looper, so the URL is polled for up to 5 s.
		assertTrue(AppHost.until(() -> web.getUrl().startsWith(u), 5000));
	}

	private int or(String o) {
		h.setOrientation(o);
		return h.getRequestedOrientation();
	}

	private int tela() {
		// Non-zero while the window keeps the screen on.
		return h.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON;
	}

	private int st(String cls) {
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, cls));
	}

	private String up(int p) {
		// "m();" is evaluated first as a marker: if the broadcast sends no script, the last one
		// stays "m();".
		web.evaluateJavascript("m();", null);
		app.sendBroadcast(new Intent(EvneDorUtils.getBroadcastUploadProgress(app)).putExtra("clipid", 7L).putExtra("progress", p));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(web).getLastEvaluatedJavascript();
	}

	@Test
	public void linksTextoIcone() {
		h.doOpenExternalLink("http://e/a");
		Intent i = next();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://e/a", i.getDataString());
		h.doOpenExternalLink("http://e/b", Intent.ACTION_SEND, "application/pdf");
		assertEquals(Intent.ACTION_SEND, (i = next()).getAction());
		assertEquals("application/pdf", i.getType());
		// "_self" loads the URL in this WebView, while "_blank" opens it in InAppWebViewActivity.
		h.doOpenExternalLink(feed, null, null, "_self");
		url(feed);
		h.doOpenExternalLink("http://e/c", null, null, "_blank");
		InAppWebViewActivity in = Robolectric.buildActivity(InAppWebViewActivity.class, next()).setup().get();
		assertEquals("http://e/c", ((WebView) in.findViewById(R.id.inAppWebView)).getUrl());
		in.findViewById(R.id.btVoltarEvneDor).performClick();
		assertTrue(in.isFinishing());
		h.doCopyText("r", "t1");
		assertEquals("t1", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
		h.doShareText("t2");
		assertEquals("t2", next().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		// An unknown school id shows no dialog; 3046 shows one with its icon.
		h.setAlternativeIcon(9999, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		h.setAlternativeIcon(3046, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d.<ImageView>findViewById(R.id.ivIcone).getDrawable());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click before the component states are read.
		shadowOf(Looper.getMainLooper()).idle();
		String alias = "evnedor.android.activities.MainActivity_escola_3046";
		// Confirming enables the school's activity alias, disables MainActivity itself and records
		// the alias in the prefs.
		assertEquals(COMPONENT_ENABLED_STATE_ENABLED, st(alias));
		assertEquals(COMPONENT_ENABLED_STATE_DISABLED, st(MainActivity.class.getName()));
		assertEquals(alias, AppHost.prefs().getString("current_alias", null));
		assertEquals(SCREEN_ORIENTATION_LANDSCAPE, or("LANDSCAPE"));
		assertEquals(SCREEN_ORIENTATION_PORTRAIT, or("PORTRAIT"));
		assertEquals(SCREEN_ORIENTATION_FULL_USER, or("DEFAULT"));
		// With activity checking on, "x:y" resolves to no app and the not-found alert appears.
		shadowOf(app).checkActivities(true);
		h.doOpenExternalLink("x:y");
		assertEquals(h.getString(R.string.aplicativo_nao_encontrado), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void statusEVoltar() {
		// Marks feed as a finished page; status 0 then returns to it, while 500 sends the WebView
		// to the login page.
		c.onPageFinished(web, feed);
		web.loadUrl(s("a"));
		h.onStatusCode(0);
		url(feed);
		h.onStatusCode(500);
		url(s("login?"));
		web.loadUrl(s("a"));
		// On an app page, back is passed to the page's doBack(); on an outside URL it returns to
		// feed; on index.xhtml it finishes the activity.
		h.onBackPressed();
		assertEquals("doBack();", shadowOf(web).getLastEvaluatedJavascript());
		web.loadUrl("http://e/d");
		h.onBackPressed();
		assertEquals(feed, web.getUrl());
		// 403 removes the stored access token and opens the number check screen.
		h.onStatusCode(403);
		assertFalse(AppHost.prefs().contains("access_token"));
		assertEquals(VerificaNumeroActivity.class.getName(), next().getComponent().getClassName());
		web.loadUrl(s("index.xhtml"));
		h.onBackPressed();
		assertTrue(h.isFinishing());
	}

	@Test
	public void carregamentoEProgresso() {
		String play = "https://play.google.com/store/apps/details?id=x";
		// Store links and outside URLs leave the WebView as intents, while an app server URL loads
		// in place.
		c.shouldOverrideUrlLoading(web, play);
		assertEquals(play, next().getDataString());
		c.shouldOverrideUrlLoading(web, "http://e/e");
		assertEquals("http://e/e", next().getDataString());
		c.shouldOverrideUrlLoading(web, feed);
		assertEquals(feed, web.getUrl());
		String ch = s("mobile/colabChegadas.xhtml");
		// The arrivals page keeps the screen on, is shown once finished and broadcasts cmd 9;
		// starting the feed page clears the flag.
		c.onPageStarted(web, ch, null);
		assertNotEquals(0, tela());
		c.onPageFinished(web, ch);
		assertTrue(web.isShown());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(b -> b.getIntExtra("cmd", 0) == 9));
		c.onPageStarted(web, feed, null);
		assertEquals(0, tela());
		// A host-lookup error reloads the current page; a timeout goes to login.
		c.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", "");
		url(ch);
		c.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "", "");
		url(s("login?"));
		// Progress for clip 7 is reported under the install id joined to the clip id, e.g.
		// "<installId>_7"; a repeated value sends no script, so only the marker is left.
		String js = "onUploadProgress('" + EvneDorUtils.getInstallId(AppHost.prefs()) + "_7', ";
		assertEquals(js + "10);", up(10));
		assertEquals("m();", up(10));
		assertEquals(js + "20);", up(20));
	}
}
