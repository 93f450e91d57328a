/*
 * Drives MainActivity's QR-reading and arrival screens under Robolectric. Each test calls a
 * MainActivity entry point and catches the activity it starts for a result. It then plays the
 * permission answer, the camera or a click on that activity, feeds the result back to
 * MainActivity, and checks the JavaScript sent to the WebView or what AppHost.server recorded.
 * setUp logs in, starts AppHost and reports camera and location hardware as present before
 * building MainActivity. The pedido field links abre, which records the started request, to
 * devolve, which answers it, so abre must run first.
 */
package evnedor.android.activities;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.location.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;


import evnedor.android.AppHost;
import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class QRCodeChegadaTest {

	/**
	 * The text drawn into the test pictures; leQRCode expects it back URL-encoded as the first
	 * argument of onQRCodeLido.
	 */
	private static final String QR = "https://evnedor.test/a?id=7&n=Jose";
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity main;
	/**
	 * The request caught by the latest abre; devolve answers MainActivity with its intent, so it
	 * always belongs to the newest screen opened.
	 */
	private IntentForResult pedido;

	@Before
	public void setUp() throws Exception {
		AppHost.login("+5511999990001", "tok-demo-1");
		AppHost.start();
		// Both features start as present; the tests that want the missing-hardware dialogs turn
		// one off just before the call that should show them.
		recurso("android.hardware.camera.any", true);
		recurso("android.hardware.location", true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	private void recurso(String feature, boolean tem) {
		shadowOf(app.getPackageManager()).setSystemFeature(feature, tem);
	}

	private <T extends Activity> T abre(Class<T> c) {
		// Takes MainActivity's next start-for-result and fails unless it targets c; the activity
		// is then built from that same intent so its extras reach it.
		pedido = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(c.getName(), pedido.intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, pedido.intent).setup().get();
	}

	// The camera app's answer; qr == null: a blank picture.
	private static void fotografa(LeitorQRCodeActivity leitor, String qr, int result) throws Exception {
		// The reader must have asked for ACTION_IMAGE_CAPTURE; the picture is saved in the app's
		// temp dir under the last path segment of the EXTRA_OUTPUT URI the reader supplied.
		IntentForResult cam = shadowOf(leitor).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		// The 300x300 matrix is made even when qr is null, but then every pixel is drawn white.
		var m = new QRCodeWriter().encode(QR, BarcodeFormat.QR_CODE, 300, 300);
		Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		// i walks all 90000 = 300 * 300 pixels row by row, with x = i % 300 and y = i / 300; for
		// example i = 301 is pixel (1, 1).
		for (int i = 0; i < 90000; i++) {
			b.setPixel(i % 300, i / 300, qr != null && m.get(i % 300, i / 300) ? Color.BLACK : Color.WHITE);
		}
		Uri uri = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
		try (var os = new FileOutputStream(new File(EvneDorUtils.getEvneDorTempDir(leitor), uri.getLastPathSegment()))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		// The result is delivered only after the file is written, so the reader can open the
		// picture when it handles RESULT_OK.
		shadowOf(leitor).receiveResult(cam.intent, result, null);
	}

	// The user's answer when the screen asks for perm.
	private static void permite(Activity a, String perm, boolean sim) {
		ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
		assertEquals(perm, r.requestedPermissions[0]);
		// Granting in the shadow application first keeps later permission checks consistent with
		// the result passed to onRequestPermissionsResult; a denial leaves the permission
		// ungranted.
		if (sim) shadowOf(a.getApplication()).grantPermissions(perm);
		a.onRequestPermissionsResult(r.requestCode, new String[] {perm},
				new int[] {sim ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
	}

	private void devolve(Activity a) {
		// Waits up to 10 s for the screen to finish, then hands its result code and intent to
		// MainActivity as the answer to pedido.
		assertTrue(AppHost.until(a::isFinishing, 10000));
		shadowOf(main).receiveResult(pedido.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	private boolean js(String s) {
		// Polls for up to 2 s until the WebView's last evaluated script equals s, so only the
		// newest script counts.
		return AppHost.until(() -> s.equals(shadowOf((WebView) main.findViewById(R.id.webView)).getLastEvaluatedJavascript()), 2000);
	}

	private void semCodigo() {
		// Waits up to 9 s for the not-found toast; reset clears it so the next call has to see a
		// new toast.
		assertTrue(AppHost.until(() -> app.getString(R.string.codigo_nao_encontrado).equals(ShadowToast.getTextOfLatestToast()), 9000));
		ShadowToast.reset();
	}

	private void dialogo(int msg) {
		assertEquals(app.getString(msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void leQRCode() throws Exception {
		main.doLeQRCode(0, 0, false);
		LeitorQRCodeActivity leitor = abre(LeitorQRCodeActivity.class);
		// A denied camera permission ends the reader, and MainActivity reports a cancelled
		// reading.
		permite(leitor, Manifest.permission.CAMERA, false);
		devolve(leitor);
		assertTrue(js("onLeituraQRCodeCancelada();"));

		main.doLeQRCode(0, 0, false);
		leitor = abre(LeitorQRCodeActivity.class);
		permite(leitor, Manifest.permission.CAMERA, true);
		fotografa(leitor, QR, RESULT_OK);
		devolve(leitor);
		// Expected call: the URL-encoded text, then the ordinal of QR_CODE as the format and of
		// URI as the parsed result type.
		assertTrue(js("onQRCodeLido('" + URLEncoder.encode(QR, "UTF-8") + "', " + BarcodeFormat.QR_CODE.ordinal() + ", "
				+ ParsedResultType.URI.ordinal() + ");"));
	}

	@Test
	public void ramosDoLeitor() throws Exception {
		// 1 << EAN_13.ordinal() sets only the EAN_13 bit, so the QR picture gets the not-found
		// toast just like the blank one, and the reader stays open until the camera is cancelled.
		main.doLeQRCode(1 << BarcodeFormat.EAN_13.ordinal(), 1, false);
		LeitorQRCodeActivity leitor = abre(LeitorQRCodeActivity.class);
		permite(leitor, Manifest.permission.CAMERA, true);
		fotografa(leitor, null, RESULT_OK);
		semCodigo();
		fotografa(leitor, QR, RESULT_OK);
		semCodigo();
		fotografa(leitor, null, RESULT_CANCELED);
		devolve(leitor);
		assertTrue(js("onLeituraQRCodeCancelada();"));

		// Without the camera feature, doLeQRCode shows the camera_requerida dialog instead of
		// opening the reader.
		recurso("android.hardware.camera.any", false);
		main.doLeQRCode(0, 0, false);
		dialogo(R.string.camera_requerida);
	}

	private ChegadaActivity chegada(boolean panico) {
		// Arrival 77 at distance 350, two gates with ids 1 and 2, background and text colours, and
		// the panic flag.
		main.doEstouChegandoWithPortarias(77, 350, "[{\"id\":1,\"nome\":\"A\"},{\"id\":2,\"nome\":\"B\"}]", "#004488", "#FFEE00", "x", panico);
		return abre(ChegadaActivity.class);
	}

	@Test
	public void chegada() throws Exception {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(-23.5);
		l.setLongitude(-46.25);
		// A last known GPS fix; its -23.5 and -46.25 come back as lat and lng in each recorded
		// arrival.
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);

		ChegadaActivity c = chegada(false);
		permite(c, Manifest.permission.ACCESS_FINE_LOCATION, true);
		// The six-digit colour #004488 comes out as the fully opaque 0xFF004488.
		assertEquals(0xFF004488, ((ColorDrawable) c.findViewById(R.id.llChegada).getBackground()).getColor());
		TextView tv = c.findViewById(R.id.tvDistancia);
		assertEquals(0xFFFFEE00, tv.getCurrentTextColor());
		assertTrue(tv.getText().toString().contains(" 350 "));
		assertEquals(View.GONE, c.findViewById(R.id.btPanico).getVisibility());
		ViewGroup portarias = c.findViewById(R.id.llPortarias);
		assertEquals(2, portarias.getChildCount());
		// Clicking the second row sends portaria=2, the gate's id from the JSON, which differs
		// from the row index 1.
		portarias.getChildAt(1).performClick();
		devolve(c);
		assertEquals(RESULT_OK, shadowOf(c).getResultCode());
		assertEquals("chegada=77&portaria=2&panic=false&lat=-23.5&lng=-46.25", AppHost.server.getArrivals().get(0));

		c = chegada(true);
		assertEquals(View.VISIBLE, c.findViewById(R.id.btPanico).getVisibility());
		// The panic button sends portaria=0 with panic=true instead of a gate id.
		c.findViewById(R.id.btPanico).performClick();
		devolve(c);
		assertEquals("chegada=77&portaria=0&panic=true&lat=-23.5&lng=-46.25", AppHost.server.getArrivals().get(1));

		// With the location feature removed, the call shows the gps_requerido dialog.
		recurso("android.hardware.location", false);
		main.doEstouChegandoWithPortarias(77, 350, "[]", "#004488", "#FFEE00", "", false);
		dialogo(R.string.gps_requerido);
	}
}
