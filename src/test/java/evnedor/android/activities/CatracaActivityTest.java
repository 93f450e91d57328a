package evnedor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import evnedor.android.AppHost;
import evnedor.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CatracaActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** Logs in as the stand-in's turnstile user, waits for the students' photos and opens the screen from MainActivity. */
	private CatracaActivity abreCatraca() throws Exception {
		// Credentials are stored before start so they are in the prefs when the service is
		// created.
		AppHost.login("+5511999990002", "tok-catraca-2");
		AppHost.start();
		// 1 is UsuarioTipo's APP_CATRACA bit; the photos for ids 501 to 504 must also be cached,
		// within 20 s.
		assertTrue(AppHost.until(() -> AppHost.prefs().getInt("usuario_tipo", 0) == 1
				&& cache(501).exists() && cache(502).exists() && cache(503).exists() && cache(504).exists(), 20000));
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_CALENDAR,
				Manifest.permission.READ_CALENDAR);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent i = shadowOf(main).getNextStartedActivity();
		// A turnstile user is sent from MainActivity straight to CatracaActivity.
		assertEquals(CatracaActivity.class.getName(), i.getComponent().getClassName());
		// Built from the captured intent so the screen gets whatever MainActivity put in it.
		return Robolectric.buildActivity(CatracaActivity.class, i).setup().get();
	}

	private File cache(long id) {
		// Photos are cached as the id plus ".jpg", e.g. id 502 gives 502.jpg in the app's cache
		// folder.
		return new File(app.getCacheDir(), id + ".jpg");
	}

	private static void consulta(CatracaActivity c, String carteirinha) {
		((EditText) c.findViewById(R.id.edCarteirinha)).setText(carteirinha);
		c.findViewById(R.id.btConfirmar).performClick();
	}

	private static String nome(CatracaActivity c) {
		return ((TextView) c.findViewById(R.id.tvNome)).getText().toString();
	}

	private static ImageView ivFoto(CatracaActivity c) {
		return c.findViewById(R.id.ivFoto);
	}

	@Test
	public void cartaoConhecidoMostraNomeEFoto() throws Exception {
		CatracaActivity c = abreCatraca();
		consulta(c, "1002");
		assertEquals("João Pedro Almeida", nome(c));
		// Card 1002 shows the photo cached for id 502; one pixel of the stub file and of the shown
		// bitmap must match.
		assertEquals(BitmapFactory.decodeFile("stubs/data/502.jpg").getPixel(32, 32),
				((BitmapDrawable) ivFoto(c).getDrawable()).getBitmap().getPixel(32, 32));
	}

	@Test
	public void cartaoDesconhecidoOuVazioEFotoForaDoCache() throws Exception {
		CatracaActivity c = abreCatraca();
		// An unknown card shows the not-found toast and clears both name and photo.
		consulta(c, "9999");
		assertEquals(c.getString(R.string.carteirinha_nao_encontrada), ShadowToast.getTextOfLatestToast());
		assertEquals("", nome(c));
		assertNull(ivFoto(c).getDrawable());

		// Blank input gets its own toast instead of a lookup.
		consulta(c, " ");
		assertEquals(c.getString(R.string.informe_carteirinha), ShadowToast.getTextOfLatestToast());

		// With the cached photo for 503 removed, the name still shows at once, while the photo
		// arrives later and its cache file is written again.
		assertTrue(cache(503).delete());
		consulta(c, "1003");
		assertEquals("Maria Eduarda Lima", nome(c));
		assertTrue(AppHost.until(() -> ivFoto(c).getDrawable() != null, 10000));
		assertTrue(cache(503).length() > 0);
	}
}
