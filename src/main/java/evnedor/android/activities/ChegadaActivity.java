/*
 * Screen for reporting an arrival, set up from the starting intent: colours, distance, an optional
 * icon, the gates as a JSON array and whether the panic button shows. Tapping a gate or the panic
 * button posts the arrival id, gate, panic flag and, when a location permission is granted, the
 * newest last-known position to the server's chegada endpoint on a background thread, then
 * finishes with RESULT_OK. Location permissions are requested as the screen opens so the lookup at
 * send time can succeed.
 */
package evnedor.android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import evnedor.android.BuildConfig;
import evnedor.android.R;
import evnedor.android.core.Constants;
import evnedor.android.utils.CompatibilityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ChegadaActivity extends EvneDorActivity {

	private static final int TIMEOUT = 30 * 1000;
	private static final int REQUEST_LOCALIZACAO = 1;

	/**
	 * Arrival id from the intent extra "chegada", 0 when absent. It is sent with every post.
	 */
	private long chegada;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chegada);
		final Intent intent = getIntent();
		chegada = intent.getLongExtra("chegada", 0);

		findViewById(R.id.llChegada).setBackgroundColor(Color.parseColor(intent.getStringExtra("bgColor")));
		final TextView tvDistancia = findViewById(R.id.tvDistancia);
		tvDistancia.setTextColor(Color.parseColor(intent.getStringExtra("fgColor")));
		tvDistancia.setText(getString(R.string.distancia_escola, intent.getIntExtra("distancia", 0)));

		final String icone = intent.getStringExtra("icone");
		// getIdentifier returns 0 for an unknown drawable name, so a missing or unknown icon
		// leaves the image hidden.
		final int iconeId = (icone == null) ? 0 : getResources().getIdentifier(icone, "drawable", getPackageName());
		if (iconeId != 0) {
			final ImageView ivIcone = findViewById(R.id.ivIcone);
			ivIcone.setImageResource(iconeId);
			ivIcone.setVisibility(View.VISIBLE);
		}

		final LinearLayout llPortarias = findViewById(R.id.llPortarias);
		try {
			// Each element needs an id and a nome and gets one button, in array order. A parse
			// error stops the loop, but the buttons added so far stay.
			final JSONArray portarias = new JSONArray(intent.getStringExtra("portarias"));
			for (int i = 0; i < portarias.length(); i++) {
				final JSONObject portaria = portarias.getJSONObject(i);
				final long id = portaria.getLong("id");
				final Button bt = new Button(this);
				bt.setText(portaria.getString("nome"));
				bt.setOnClickListener(v -> enviaChegada(id, false));
				llPortarias.addView(bt);
			}
		} catch (Throwable e) {
			showError(e);
		}

		final View btPanico = findViewById(R.id.btPanico);
		btPanico.setVisibility(intent.getBooleanExtra("showPanicButton", false) ? View.VISIBLE : View.GONE);
		// The panic post always uses gate 0.
		btPanico.setOnClickListener(v -> enviaChegada(0, true));
		CompatibilityUtils.checkPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCALIZACAO);
	}

	private void enviaChegada(final long portaria, final boolean panic) {
		createProgress(getString(R.string.enviando_chegada), true, false);
		new Thread(() -> {
			try {
				// Form body such as chegada=15&portaria=3&panic=false&lat=-23.5&lng=-46.6. Values
				// are joined as plain text.
				String body = "chegada=" + chegada + "&portaria=" + portaria + "&panic=" + panic;
				final Location local = getUltimaLocalizacao();
				if (local != null) {
					body += "&lat=" + local.getLatitude() + "&lng=" + local.getLongitude();
				}
				post(Constants.getAppVersion().getWebServer(BuildConfig.APP_SKIN) + "chegada", body);
				// The progress is dismissed on both paths, before finishing on success and before
				// the dialog on failure.
				dismissProgressOnThread();
				runOnUiThread(() -> {
					setResult(RESULT_OK);
					finish();
				});
			} catch (Throwable e) {
				e.printStackTrace();
				dismissProgressOnThread();
				// On failure the screen stays open, so the user can tap a gate again.
				showDialog(getString(R.string.falha_envio_chegada));
			}
		}).start();
	}

	private Location getUltimaLocalizacao() {
		// Either permission is enough. With neither, the post goes out without coordinates.
		if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				&& (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			return null;
		}
		final LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location ultima = null;
		// Only enabled providers are asked, and the fix with the latest time wins: gps at 10:00
		// and network at 10:05 gives the network fix. The result is null when no provider has a
		// fix.
		for (String provider : lm.getProviders(true)) {
			final Location l = lm.getLastKnownLocation(provider);
			if ((l != null) && ((ultima == null) || (l.getTime() > ultima.getTime()))) {
				ultima = l;
			}
		}
		return ultima;
	}

	private static void post(String url, String body) throws IOException {
		final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream os = con.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// getResponseCode sends the request and waits for the reply. Any status outside
			// 200..299 becomes an IOException, so the caller shows the failure dialog.
			final int status = con.getResponseCode();
			if ((status < 200) || (status > 299)) {
				throw new IOException("HTTP " + status);
			}
		} finally {
			con.disconnect();
		}
	}
}
