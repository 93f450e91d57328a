package evnedor.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.webkit.*;
import android.webkit.WebChromeClient.FileChooserParams;


import evnedor.android.*;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.commons.utils.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;
import java.util.function.Supplier;
import java.util.regex.*;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
	Application app = RuntimeEnvironment.getApplication();
	MainActivity main;
	WebView web;
	/**
	 * log gathers each script the page receives while until runs; last holds the latest one,
	 * compared by reference.
	 */
	String log = "", last;

	@Before
	public void setUp() throws Exception {
		// Set before the server starts and cleared in tearDown so it does not carry into other
		// tests.
		System.setProperty("evnedor.standin.transcodeMillis", "0");
		// Reports a camera to the app; inputDaPagina turns it off for its later steps.
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
		AppHost.login("+5511999990001", "tok-demo-1");
		AppHost.start();
		// Files are only sent once the service holds a storage config, so each test waits for it,
		// up to 20 s.
		assertTrue(AppHost.until(() -> AppHost.service.storage.getStorageConfig() != null, 20000));
		// Grants every permission the app's manifest requests.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		web = main.findViewById(R.id.webView);
	}

	@After
	public void tearDown() {
		AppHost.stop();
		System.clearProperty("evnedor.standin.transcodeMillis");
	}

	/** Runs the main looper task by task, logging the page's scripts, until what() holds part. */
	String until(Supplier<Object> what, String part) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			ShadowLooper l = shadowOf(Looper.getMainLooper());
			// When idle it sleeps 10 ms so background threads can post work; otherwise it runs
			// exactly one task, because the shadow keeps only the last evaluated script and
			// several tasks at once could hide one.
			if (l.isIdle()) Thread.sleep(10);
			else l.runOneTask();
			String js = shadowOf(web).getLastEvaluatedJavascript();
			if (js != last) log += last = js;
			Object v = what.get();
			// Returns the whole value, so page hands back every script logged since it cleared
			// log.
			if (v != null && v.toString().contains(part)) return v.toString();
		}
		// The failure message carries every script seen, to show what arrived instead.
		throw new AssertionError(part + " not in " + log);
	}

	String page(String part) throws Exception {
		// Clearing log makes only scripts sent after this call count.
		log = "";
		return until(() -> log, part);
	}

	void alert(String msg) throws Exception {
		until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d == null ? null : shadowOf(d).getMessage();
		}, msg);
		// Without the reset, the next alert call could match this same dialog again.
		ShadowAlertDialog.reset();
	}

	/** A file the user's documents app offers, through a pipe that tells no size ahead. */
	Uri doc(String name, byte[] data) {
		Uri u = Uri.parse("content://t/" + name);
		RoboCursor c = new RoboCursor();
		// The cursor answers the metadata query with the MIME type taken from the extension, the
		// byte count and the name.
		c.setColumnNames(Arrays.asList("mime_type", "_size", "_display_name"));
		c.setResults(new Object[][] {{FileUtils.getMimeTypeByExt(FileUtils.getFileExtensionWithoutDot(name)), (long) data.length, name}});
		shadowOf(app.getContentResolver()).setCursor(u, c);
		// available() returning 0 keeps the reader from learning the size from the stream.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(u, () -> new BufferedInputStream(new ByteArrayInputStream(data)) {
			public int available() { return 0; }
		});
		return u;
	}

	static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 2400 x 1600 JPEG at quality 80; after upload it comes back 1920 wide, so the app
		// scales wider images down.
		Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	/** The page asks for a file; the user picks it. */
	void pick(String name, byte[] data) throws Exception {
		main.doSelecionarArquivo();
		// Request code 2 answers doSelecionarArquivo in these tests; inputDaPagina answers the
		// page's file input with 4.
		main.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(doc(name, data)));
	}

	static String val(String js, String name) {
		// Captures the value after a name in a page script, e.g. "fileId", "value":"abc"} gives
		// abc and "storage", "value":2} gives 2; it stops at a quote or a brace.
		Matcher m = Pattern.compile(name + "\", \"value\":\"?([^\"}]*)").matcher(js);
		assertTrue(js, m.find());
		return m.group(1);
	}

	@Test
	public void enviaImagemReduzida() throws Exception {
		pick("foto.jpg", jpeg());
		String js = page("setArquivoSelecionado");
		assertTrue(js.contains("onUploadFileProgress("));
		assertEquals("GDOC_IMAGEM", val(js, "tipo"));
		byte[] b = UrlUtils.download("http://localhost:" + AppHost.server.getHttpPort() + "/storage/1/file?id=" + val(js, "fileId"), 5000);
		assertEquals(1920, BitmapFactory.decodeByteArray(b, 0, b.length).getWidth());
	}

	@Test
	public void fotoDaCamera() throws Exception {
		main.doSelecionarArquivo();
		// doSelecionarArquivo leaves a file whose name starts with "camera" in the app folder;
		// writing a JPEG into it plays the camera, and null result data selects that file.
		File foto = EvneDorUtils.getEvneDorDir(app).listFiles((dir, nome) -> nome.startsWith("camera"))[0];
		FileUtils.writeByteArrayToFile(foto, jpeg());
		main.onActivityResult(2, Activity.RESULT_OK, null);
		assertEquals("GDOC_IMAGEM", val(page("setArquivoSelecionado"), "tipo"));
	}

	@Test
	public void enviaVideoEReusa() throws Exception {
		byte[] mp4 = "\0\0\0\030ftypisom".getBytes();
		pick("v.mp4", mp4);
		String js = page("setArquivoSelecionado");
		// A video goes to storage 2 and shows the processing text.
		assertTrue(js.contains(main.getString(R.string.processando_video)));
		assertEquals("2", val(js, "storage"));
		pick("v.mp4", mp4);
		// The same bytes picked again reuse the stored fileId, and since page cleared log, the
		// absence of a progress script shows no second upload.
		assertEquals(val(js, "fileId"), val(page("setArquivoSelecionado"), "fileId"));
		assertFalse(log.contains("onUploadFileProgress("));
	}

	@Test
	public void vazioNaoSuportadoConversaoFalha() throws Exception {
		// An empty file, an unsupported extension and a video whose conversion fails each end in
		// an alert instead of an upload.
		pick("vazio.jpg", new byte[0]);
		alert(main.getString(R.string.arquivo_em_branco));
		pick("a.txt", "x".getBytes());
		alert(main.getString(R.string.tipo_arquivo_nao_suportado));
		pick("ruim.mp4", "x".getBytes());
		alert("Conversão falhou");
	}

	String[] pdf() throws Exception {
		pick("d.pdf", "%PDF d".getBytes());
		String js = page("setArquivoSelecionado");
		assertEquals("GDOC_PDF", val(js, "tipo"));
		// Returns the fileId and hash that doViewFile needs.
		return new String[] {val(js, "fileId"), val(js, "hash")};
	}

	@Test
	public void abreArquivo() throws Exception {
		String[] d = pdf();
		// With a package named, the file is downloaded with connecting, start and progress scripts
		// in that order, then handed to that package as an ACTION_VIEW intent with the PDF type.
		main.doViewFile(1, d[0], d[1], 3, "com.leitor");
		assertTrue(page("onDownloadFinish('" + d[0]).matches(".*Connecting.*Start.*Progress.*"));
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("com.leitor", i.getPackage());
		assertEquals("application/pdf", i.getType());
		// The intent's URI gives back the uploaded content.
		assertEquals("%PDF d", new BufferedReader(new InputStreamReader(app.getContentResolver().openInputStream(i.getData()))).readLine());

		main.doViewFile(1, d[0], d[1], 3);
		// The second open sends no connecting script, and its intent names no package.
		assertFalse(page("onDownloadFinish").contains("onDownloadConnecting"));
		assertNull(shadowOf(app).getNextStartedActivity().getPackage());
	}

	@Test
	public void abreArquivoFalhas() throws Exception {
		String falha = main.getString(R.string.falha_arquivo_indisponivel);
		// A wrong fileId and a wrong hash both give the file-unavailable alert.
		main.doViewFile(1, "x", "abc", 1);
		alert(falha);
		String[] d = pdf();
		main.doViewFile(1, d[0], "abc", 1);
		alert(falha);
		// With activity checking on, the named package resolves to nothing and the no-app alert
		// appears.
		shadowOf(app).checkActivities(true);
		main.doViewFile(1, d[0], d[1], 1, "com.leitor");
		alert(main.getString(R.string.nenhum_aplicativo_abre_arquivo));
	}

	@Test
	public void inputDaPagina() throws Exception {
		List<Uri[]> got = new ArrayList<>();
		// Accepts images only and asks for no capture.
		FileChooserParams params = new FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] {"image/*"}; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return null; }
		};
		WebChromeClient w = shadowOf(web).getWebChromeClient();
		// got::add receives each chooser's answer, so got.get(n) is the answer to the n-th call.
		w.onShowFileChooser(web, got::add, params);
		main.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(doc("g.jpg", jpeg())));
		// An image picked for the page is also scaled to 1920 wide before the page gets its URI.
		assertEquals(1920, BitmapFactory.decodeStream(app.getContentResolver().openInputStream(got.get(0)[0])).getWidth());

		w.onShowFileChooser(web, got::add, params);
		main.onActivityResult(4, Activity.RESULT_CANCELED, null);
		// Cancelling answers the callback with null.
		assertNull(got.get(1));

		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.any", false);
		w.onShowFileChooser(web, got::add, params);
		main.onActivityResult(4, Activity.RESULT_CANCELED, null);
		assertNull(got.get(2));

		// With storage and camera permissions denied, the chooser requests them; refusing answers
		// the callback with null without any picker.
		shadowOf(app).denyPermissions(CompatibilityUtils.getStorageAndCameraPermission(main));
		w.onShowFileChooser(web, got::add, params);
		ShadowActivity.PermissionsRequest r = shadowOf(main).getLastRequestedPermission();
		main.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(got.get(3));
	}
}
