/*
 * Runs the app once under Robolectric for a person to look at and prints what it reached: the
 * service's connection and login state, the screen MainActivity started and its page URL, and,
 * when the number check screen opens, its country list with the selected entry starred. All work
 * is pumped through the main looper for a fixed time, and the service is torn down at the end.
 */
package evnedor.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Spinner;

import evnedor.android.activities.MainActivity;
import evnedor.android.activities.VerificaNumeroActivity;
import evnedor.android.utils.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start under Robolectric (README): launches MainActivity with the real MessageService against the stand-in
 * server named by the settings, and prints what it shows. -Dphone and -Dtoken store a number first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() {
		// -Dtoken may be left out; System.getProperty then passes null as the token.
		if (System.getProperty("phone") != null) {
			AppHost.login(System.getProperty("phone"), System.getProperty("token"));
		}
		// As a user who allowed what the app asks for.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
				Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		// Only the service is created and bound here; unlike AppHost.start, no in-process server
		// is started.
		AppHost.bindService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Long.getLong reads -Dseconds, defaulting to 5, so each wait lasts seconds * 1000 ms,
		// e.g. 5000.
		long seconds = Long.getLong("seconds", 5);
		// The condition never holds, so this always pumps the main looper for the full time.
		AppHost.until(() -> false, seconds * 1000);
		// Null when MainActivity started nothing.
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println("Service connected: " + AppHost.service.isConnected() + ", logged in: " + AppHost.service.isLogged());
		System.out.println("MainActivity opened: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
		System.out.println("MainActivity page: " + ((WebView) main.findViewById(R.id.webView)).getUrl());
		if (next != null && next.getComponent().getClassName().endsWith("VerificaNumeroActivity")) {
			Spinner paises = Robolectric.buildActivity(VerificaNumeroActivity.class, next).setup().get().findViewById(R.id.spPais);
			// Waits up to the same time for an adapter; if none is set, the loop's guard checks
			// the adapter again and prints nothing.
			AppHost.until(() -> paises.getAdapter() != null, seconds * 1000);
			for (int i = 0; paises.getAdapter() != null && i < paises.getCount(); i++) {
				Country pais = (Country) paises.getItemAtPosition(i);
				// The selected country is marked with an asterisk.
				System.out.println((i == paises.getSelectedItemPosition() ? "  * " : "    ") + pais.getNome() + " " + pais.getCodigo());
			}
		}
		AppHost.stop();
	}
}
