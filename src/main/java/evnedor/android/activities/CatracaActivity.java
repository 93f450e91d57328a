/*
 * Looks up a student by the card number typed in and shows the name and photo. The photo is read
 * from the cache folder as the photo id plus .jpg, or else downloaded on a background thread,
 * written there and then shown.
 */
package evnedor.android.activities;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import evnedor.android.R;
import evnedor.android.data.Aluno;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.service.AlunosSincThread;
import evnedor.commons.utils.FileUtils;

import java.io.File;

public class CatracaActivity extends EvneDorActivity {

	private static final int FOTO_TIMEOUT = 30 * 1000;

	private EditText edCarteirinha;
	private TextView tvNome;
	private ImageView ivFoto;
	/**
	 * Student last looked up, null when none. The download thread compares against it, so a late
	 * photo is shown only for the card still on screen.
	 */
	private Aluno aluno;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catraca);
		edCarteirinha = findViewById(R.id.edCarteirinha);
		tvNome = findViewById(R.id.tvNome);
		ivFoto = findViewById(R.id.ivFoto);
		findViewById(R.id.btConfirmar).setOnClickListener(v -> consultaAluno());
	}

	private void consultaAluno() {
		final String carteirinha = edCarteirinha.getText().toString().trim();
		// An empty field skips the database: "  " trims to "" and leads to the informe_carteirinha
		// message instead of a lookup.
		aluno = carteirinha.isEmpty() ? null : DatabaseHandler.getInstance(this).getAlunoByCarteirinha(carteirinha);
		// Cleared first so the previous student's photo never stays next to a new name or an
		// error.
		ivFoto.setImageDrawable(null);
		if (aluno == null) {
			tvNome.setText(null);
			Toast.makeText(this, carteirinha.isEmpty() ? R.string.informe_carteirinha : R.string.carteirinha_nao_encontrada, Toast.LENGTH_LONG).show();
			return;
		}
		tvNome.setText(aluno.getNome());
		// Kept in a final local because the aluno field may change before the download thread
		// ends.
		final Aluno consultado = aluno;
		final File foto = new File(getCacheDir(), consultado.getFoto() + ".jpg");
		if (foto.exists()) {
			ivFoto.setImageBitmap(BitmapFactory.decodeFile(foto.getPath()));
			return;
		}
		new Thread(() -> {
			try {
				FileUtils.writeByteArrayToFile(foto, AlunosSincThread.downloadFoto(consultado.getFoto(), FOTO_TIMEOUT));
				runOnUiThread(() -> {
					// Another card may have been typed while the photo was downloading.
					if (aluno == consultado) {
						ivFoto.setImageBitmap(BitmapFactory.decodeFile(foto.getPath()));
					}
				});
			} catch (Throwable e) {
				// A failed download leaves the photo empty and tells the user nothing.
				e.printStackTrace();
			}
		}).start();
	}
}
