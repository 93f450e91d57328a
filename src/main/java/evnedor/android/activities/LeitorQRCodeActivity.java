/*
 * Takes a picture with the device's camera app and decodes a barcode from it with ZXing, returning
 * the text, the format ordinal and the parsed result-type ordinal. pedeFoto checks the camera
 * permission, creates a temp file and launches the capture; onActivityResult decodes the file on a
 * background thread, deletes it and hands the result back on the UI thread. A picture with no code
 * shows a message and asks for a new one. A refusal or cancel deletes the file and finishes with
 * RESULT_CANCELED. The temp file's path survives recreation through the saved state.
 */
package evnedor.android.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.commons.utils.FileUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class LeitorQRCodeActivity extends EvneDorActivity {

	private static final int REQUEST_CAMERA = 1;
	/** Longest side, in pixels, of the picture handed to ZXing. */
	private static final int MAX_LADO = 2048;

	/**
	 * Temp file the camera app writes into. It is saved in onSaveInstanceState because the
	 * activity may be rebuilt while the camera app is in front.
	 */
	private File foto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leitor_qrcode);
		// On recreation a capture is already under way, so only the path is restored and no second
		// camera is launched.
		final String salva = (savedInstanceState == null) ? null : savedInstanceState.getString("foto");
		if (salva != null) {
			foto = new File(salva);
		} else {
			pedeFoto();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (foto != null) {
			outState.putString("foto", foto.getAbsolutePath());
		}
	}

	private void pedeFoto() {
		// Returns here when the check fails. onRequestPermissionsResult then calls pedeFoto again
		// on a grant, or cancels on a refusal.
		if (!CompatibilityUtils.checkPermissions(this, new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA)) {
			return;
		}
		try {
			foto = File.createTempFile("QRCODE_", ".jpg", EvneDorUtils.getEvneDorTempDir(this));
			final Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			i.putExtra(MediaStore.EXTRA_OUTPUT, CompatibilityUtils.getUriFromFile(this, foto));
			// These grants let the camera app write the picture through the file's content URI.
			i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// cameraSource 1 asks for the front camera. Any other value leaves the camera app's
			// default.
			if (getIntent().getIntExtra("cameraSource", 0) == 1) {
				// Camera apps differ in the extra they read for the front camera.
				i.putExtra("android.intent.extras.CAMERA_FACING", 1);
				i.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
				i.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
			}
			startActivityForResult(i, REQUEST_CAMERA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.aplicativo_nao_encontrado, Toast.LENGTH_LONG).show();
			cancela();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.falha_gravando_arquivo, Toast.LENGTH_LONG).show();
			cancela();
		}
	}

	private void cancela() {
		FileUtils.delete(foto);
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked, which is the camera permission, since pedeFoto asks
		// for that one alone.
		if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			pedeFoto();
		} else {
			cancela();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			cancela();
			return;
		}
		// Kept in a local so the thread works on this file even if a later pedeFoto replaces foto.
		final File lida = foto;
		new Thread(() -> {
			final Result result = decodifica(lida);
			// The file is deleted whether or not a code was found. A retry creates a new temp
			// file.
			FileUtils.delete(lida);
			runOnUiThread(() -> entregaResultado(result));
		}).start();
	}

	private void entregaResultado(Result result) {
		if (result == null) {
			Toast.makeText(this, R.string.codigo_nao_encontrado, Toast.LENGTH_LONG).show();
			// With no code found, it asks for another picture instead of finishing.
			pedeFoto();
			return;
		}
		final Intent data = new Intent();
		data.putExtra("qrcode", result.getText());
		data.putExtra("format", result.getBarcodeFormat().ordinal());
		data.putExtra("type", ResultParser.parseResult(result).getType().ordinal());
		setResult(RESULT_OK, data);
		finish();
	}

	private Result decodifica(File file) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, to choose the sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		final int lado = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		// Doubles the sample size until the longest side fits MAX_LADO. A 4000 px side gives 2
		// (2000 px), and a 5000 px side gives 4 (1250 px). An unreadable file reports -1, the loop
		// doesn't run and the decode below returns null.
		while ((lado / options.inSampleSize) > MAX_LADO) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap == null) {
			return null;
		}
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		final int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// Recycled once the pixels are copied out, so the bitmap's memory is freed before ZXing
		// runs.
		bitmap.recycle();

		// formats is a bit mask over BarcodeFormat ordinals, and 0 allows every format. For
		// example, mask 5 (bits 0 and 2) allows the formats with ordinals 0 and 2.
		final int formats = getIntent().getIntExtra("formats", 0);
		final List<BarcodeFormat> permitidos = new ArrayList<>();
		for (BarcodeFormat f : BarcodeFormat.values()) {
			if ((formats == 0) || ((formats & (1 << f.ordinal())) != 0)) {
				permitidos.add(f);
			}
		}
		final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, permitidos);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
		} catch (NotFoundException e) {
			return null;
		}
	}
}
