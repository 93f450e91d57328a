/*
 * Tests the phone-number verification screen under Robolectric with a Brazilian Portuguese locale.
 * Each test starts AppHost, opens VerificaNumeroActivity and drives it through the country
 * spinner, the phone field and the request and validate buttons. The asynchronous answers are
 * awaited with AppHost.until. Success means the activity finishes with RESULT_OK; the first test
 * also checks that the number and token are stored and then used in MainActivity's login URL.
 * Tests switch AppHost.server's code mode to reach the SMS-sending and SMS-retriever paths, and
 * tearDown stops AppHost after each test.
 */
package evnedor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import evnedor.android.AppHost;
import evnedor.android.R;
import evnedor.android.adapter.CountryAdapter;
import evnedor.android.utils.Country;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class VerificaNumeroActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** Starts the activity and waits for the stand-in's country list. */
	private static VerificaNumeroActivity abre(Intent i) {
		VerificaNumeroActivity a = Robolectric.buildActivity(VerificaNumeroActivity.class, i).setup().get();
		// A non-null spinner adapter is taken as the sign that the country list has loaded; the
		// wait lasts up to 10 s.
		assertTrue(AppHost.until(() -> ((Spinner) a.findViewById(R.id.spPais)).getAdapter() != null, 10000));
		return a;
	}

	private static void pede(VerificaNumeroActivity a, String iso, String numero) {
		Spinner sp = a.findViewById(R.id.spPais);
		// getPosition maps the ISO code to its row; the code then waits up to 1 s for the spinner
		// to report that country before typing the number and pressing the button.
		sp.setSelection(((CountryAdapter) sp.getAdapter()).getPosition(iso));
		AppHost.until(() -> ((Country) sp.getSelectedItem()).getIso().equals(iso), 1000);
		((TextView) a.findViewById(R.id.edPhone)).setText(numero);
		a.findViewById(R.id.btSolicitarConf).performClick();
	}

	private static void valida(VerificaNumeroActivity a, String codigo) {
		((TextView) a.findViewById(R.id.edCodigo)).setText(codigo);
		a.findViewById(R.id.btValidar).performClick();
	}

	private static boolean dialogo(String msg) {
		// String.valueOf turns a missing message into the text null, so the poll keeps going until
		// a dialog shows exactly msg or 10 s pass.
		return AppHost.until(() -> msg.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
	}

	private static boolean pedeCodigo(VerificaNumeroActivity a) {
		// The code field turning visible marks that the request was accepted and a typed code is
		// now expected.
		return AppHost.until(() -> a.findViewById(R.id.edCodigo).getVisibility() == View.VISIBLE, 10000);
	}

	@Test
	public void novoUsuarioVerificaNumeroComToken() throws Exception {
		AppHost.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// No number is stored, since no AppHost.login ran, so MainActivity starts the verification
		// screen as soon as it is set up.
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(VerificaNumeroActivity.class.getName(), i.getComponent().getClassName());
		VerificaNumeroActivity a = abre(i);
		Spinner sp = a.findViewById(R.id.spPais);
		assertEquals("BR", ((Country) sp.getSelectedItem()).getIso());
		View row = sp.getAdapter().getView(sp.getSelectedItemPosition(), null, sp);
		assertEquals("Brasil", ((TextView) row.findViewById(R.id.tvNome)).getText().toString());
		assertEquals("+55", ((TextView) row.findViewById(R.id.tvCodigo)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.ivBandeira)).getDrawable());

		// No code is typed: in the default mode the screen finishes by itself within 15 s of the
		// request.
		pede(a, "BR", "11988887777");
		assertTrue(AppHost.until(a::isFinishing, 15000));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The stored number is the +55 code of the chosen country followed by the typed digits
		// 11988887777.
		assertEquals("+5511988887777", AppHost.prefs().getString("phone_number", null));
		String token = AppHost.prefs().getString("access_token", null);
		assertNotNull(token);
		assertTrue(AppHost.until(AppHost.service::isLogged, 10000));
		// Returning RESULT_OK to MainActivity makes it load the login page with the phone
		// URL-encoded (+ becomes %2B) and the stored token.
		shadowOf(main).receiveResult(i, Activity.RESULT_OK, null);
		String url = ((WebView) main.findViewById(R.id.webView)).getUrl();
		assertTrue(url, url.contains("login?os=ANDROID&phone=%2B5511988887777&access_token=" + token));
	}

	@Test
	public void modoEnvioDeSms() throws Exception {
		AppHost.start();
		// In send mode the app opens an SMS to the number given in smsto:, and the test plays that
		// SMS arriving from the user's number with the prepared body.
		AppHost.server.setCodeMode("send");
		VerificaNumeroActivity a = abre(new Intent(app, VerificaNumeroActivity.class));
		pede(a, "BR", "11966665555");
		assertTrue(AppHost.until(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals("smsto:5511900000001", sms.getDataString());
		AppHost.server.receiveSms("+5511966665555", sms.getStringExtra("sms_body"));
		assertTrue(AppHost.until(a::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void errosECodigoPeloSmsRetriever() throws Exception {
		AppHost.start();
		// Telephony is reported so that the screen can use the SMS retriever, which the last part
		// of the test relies on.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		VerificaNumeroActivity a = abre(new Intent(app, VerificaNumeroActivity.class));
		// 123 gets the app's own celular_invalido text, while CK with 12345 gets past the app and
		// receives the literal text from the server reply.
		pede(a, "BR", "123");
		assertTrue(dialogo(a.getString(R.string.celular_invalido)));

		pede(a, "CK", "12345");
		assertTrue(dialogo("Número inválido"));
		// Cancelling the refusal dialog opens the store link that came with the reply.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertTrue(AppHost.until(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
		assertEquals("market://details?id=evnedor.android.stpauleducconf", shadowOf(a).getNextStartedActivity().getDataString());

		AppHost.server.setCodeMode("sms");
		pede(a, "BR", "11977776666");
		assertTrue(pedeCodigo(a));
		// An empty code and a five-digit code each get the app's own messages; only a six-digit
		// wrong code reaches the server, which answers Código inválido.
		valida(a, "");
		assertTrue(dialogo(a.getString(R.string.informe_codigo_confirmacao)));
		valida(a, "12345");
		assertTrue(dialogo(a.getString(R.string.codigo_invalido)));
		// Picks a six-digit code sure to differ from the issued one: 000000, or 111111 when 000000
		// happens to be the issued code.
		valida(a, AppHost.server.getLastCode("+5511977776666").equals("000000") ? "111111" : "000000");
		assertTrue(dialogo("Código inválido"));

		// A new request issues a new code, so getLastCode then returns the one the broadcast must
		// carry.
		pede(a, "BR", "11977776666");
		assertTrue(pedeCodigo(a));
		// Plays a successful SMS retriever broadcast whose text contains the code; the activity
		// must take the code from it and confirm on its own.
		app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
				.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
				.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> EvneDor código " + AppHost.server.getLastCode("+5511977776666") + " jW9pgZJ3WvY"));
		assertTrue(AppHost.until(a::isFinishing, 15000));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		// A screen built after AppHost is stopped cannot reach the server and shows the
		// connection-failure dialog.
		AppHost.stop();
		VerificaNumeroActivity semServidor = Robolectric.buildActivity(VerificaNumeroActivity.class).setup().get();
		assertTrue(dialogo(semServidor.getString(R.string.falha_conexao_tente_novamente)));
	}
}
