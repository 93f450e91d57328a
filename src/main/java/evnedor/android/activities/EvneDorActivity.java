/*
 * Base activity that loads a private preferences file and configures Crashlytics from it, starts
 * MessageService and binds to it through an EvneDorServiceConnection, and unbinds again on
 * destroy. Subclasses use its helpers to show one tracked progress dialog guarded by progressLock,
 * to post alert dialogs to the UI thread, and to wait in verificaConexao until the service binding
 * is up. The getSelectedFile methods turn a picked content Uri or a camera file into a temporary
 * file in the app directory (rescaled for images, copied otherwise). They add it to a caller-owned
 * list unless a file with the same MD5 hash is already there, and return the clip type the list
 * now represents, or null when the file is rejected or unreadable.
 */
package evnedor.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.data.ClipAlbum;
import evnedor.android.service.EvneDorServiceConnection;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.ImageUtils;
import evnedor.android.utils.ProgressDialog;
import evnedor.commons.utils.DigestUtils;
import evnedor.commons.utils.FileUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.ClipAlbumType;
import evnedor.core.enums.ClipType;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class EvneDorActivity extends Activity {

	/**
	 * Wall-clock limit in milliseconds (60000) for how long verificaConexao keeps polling the
	 * service connection.
	 */
	private static final long CONNECTION_TIMEOUT = 60 * 1000;

	/**
	 * Created in onCreate before binding and passed to both bindService and unbindService, so it
	 * must stay the same object while bound.
	 */
	EvneDorServiceConnection service;

	SharedPreferences preferences;

	/**
	 * Reset by createProgress and set by the dialog's cancel listener; verificaConexao reads it to
	 * stop waiting early.
	 */
	boolean progressCanceled;
	ProgressDialog progress;
	/**
	 * createProgress, the cancel listener, dismissProgress and setProgressValue all read or write
	 * progress under this lock.
	 */
	final Object progressLock = new Object();

	/**
	 * Lets doUnbindService skip unbindService when no bind was made, since unbinding a connection
	 * that is not registered throws.
	 */
	private boolean mIsBound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are loaded first because configureCrashlytics reads them, and the connection
		// object is created before doBindService hands it to bindService.
		preferences = getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE);
		EvneDorUtils.configureCrashlytics(this.preferences);
		MessageService.startService(this);
		this.service = new EvneDorServiceConnection();
		doBindService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the service is requested again each time the activity returns
		// to the foreground.
		MessageService.startService(this);
	}

	private void doBindService() {
		// BIND_AUTO_CREATE lets the binding create the service if it is not already running.
		bindService(new Intent(this, MessageService.class), this.service, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	private void doUnbindService() {
		if (mIsBound) {
			unbindService(this.service);
			mIsBound = false;
		}
	}

	void createProgress(String msg) {
		createProgress(msg, true, true);
	}

	/**
	 * Resets the cancel flag and tracks a new dialog, showing it directly, so callers invoke it
	 * from the UI thread. Indeterminate dialogs use the spinner style; determinate ones use the
	 * horizontal bar that setProgressValue fills.
	 */
	void createProgress(String msg, boolean indeterminate, boolean cancelable) {
		synchronized (this.progressLock) {
			this.progressCanceled = false;
			this.progress = new ProgressDialog(EvneDorActivity.this);
			this.progress.setMessage(msg);
			this.progress.setIndeterminate(indeterminate);
			this.progress.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);

			this.progress.setCancelable(cancelable);
			if (cancelable) {
				// Cancelling clears the reference, so later dismiss and progress updates do
				// nothing, and raises the flag that verificaConexao checks.
				this.progress.setOnCancelListener(dialog -> {
					synchronized (EvneDorActivity.this.progressLock) {
						EvneDorActivity.this.progressCanceled = true;
						EvneDorActivity.this.progress = null;
					}
				});
			}
			// With a maximum of 100, setProgressValue arguments act as percentages, e.g. 45 fills
			// 45 of 100.
			this.progress.setProgress(0);
			this.progress.setMax(100);
			this.progress.show();
		}
	}

	/**
	 * Posts dismissProgress to the UI thread so worker threads can close the dialog.
	 */
	void dismissProgressOnThread() {
		runOnUiThread(EvneDorActivity.this::dismissProgress);
	}

	/**
	 * Does nothing when no dialog is tracked, so repeated calls or calls after a cancel are
	 * no-ops; exceptions from dismiss are only printed.
	 */
	void dismissProgress() {
		try {
			synchronized (this.progressLock) {
				if (this.progress != null) {
					this.progress.dismiss();
					this.progress = null;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callable from any thread; the update is posted to the UI thread and skipped if the dialog
	 * was dismissed or cancelled in the meantime.
	 */
	void setProgressValue(final int value) {
		runOnUiThread(() -> {
			synchronized (EvneDorActivity.this.progressLock) {
				if (EvneDorActivity.this.progress != null) {
					EvneDorActivity.this.progress.setProgress(value);
				}
			}
		});
	}

	void showDialog(String message) {
		showDialog(message, false, null);
	}

	void showDialogCentralized(String message) {
		showDialog(message, true, null);
	}

	void showDialog(String message, OnCancelListener onCancelListener) {
		showDialog(message, false, onCancelListener);
	}

	/**
	 * Without a listener the builder's default cancel behaviour is kept; with one, cancelling the
	 * dialog invokes it.
	 */
	void showDialog(String message, boolean center, OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		if (onCancelListener != null) {
			builder.setCancelable(true);
			builder.setOnCancelListener(onCancelListener);
		}
		showDialog(builder, center);
	}

	ProgressDialog showDialog(MainActivity context, String sTitle, String sMessage, OnCancelListener onCancel) {
		return ProgressDialog.show(context, sTitle, sMessage, true, true, onCancel);
	}

	/**
	 * Shows on the UI thread so any thread may call the public variants; centering looks up the
	 * platform message view after show, once the dialog's views exist.
	 */
	private void showDialog(final AlertDialog.Builder builder, final boolean center) {
		runOnUiThread(() -> {
			try {
				AlertDialog alert = builder.show();
				if (center) {
					TextView t = alert.findViewById(android.R.id.message);
					if (t != null) {
						t.setGravity(Gravity.CENTER);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		});
	}

	void broadcastEnviaClipsPendentes() {
		// The action comes from EvneDorUtils, and the int extra "cmd" tells the receiver which
		// command to run.
		Intent intent = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));
		intent.putExtra("cmd", 9);
		sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		// Unbinds before the superclass teardown so the binding does not outlive the activity.
		doUnbindService();
		super.onDestroy();
	}

	/**
	 * Blocks the calling thread, polling every 100 ms (about 600 polls within CONNECTION_TIMEOUT),
	 * so it must run off the UI thread. Returns false with no dialog if the user cancelled the
	 * progress dialog, false with a retry dialog if the service is still not connected after the
	 * timeout, and true as soon as it connects.
	 */
	boolean verificaConexao() throws InterruptedException {
		long t = System.currentTimeMillis();
		while (this.service.isNotConnected() && (System.currentTimeMillis() - t < EvneDorActivity.CONNECTION_TIMEOUT) && !this.progressCanceled) {
			Thread.sleep(100);
		}
		if (this.progressCanceled) {
			return false;
		}
		if (this.service.isNotConnected()) {
			this.dismissProgressOnThread();
			showDialog(getString(R.string.falha_conexao_tente_novamente), null);
			return false;
		}
		return true;
	}

	/**
	 * Every throwable is printed and reported to Crashlytics. RuntimeExceptions other than
	 * NullPointerException show their own message in an error alert; all others, including NPEs
	 * and checked exceptions, get a generic retry dialog.
	 */
	void showError(Throwable ex) {
		ex.printStackTrace();
		FirebaseCrashlytics.getInstance().recordException(ex);
		final boolean logar = (ex instanceof RuntimeException) && !(ex instanceof NullPointerException);
		if (logar) {
			runOnUiThread(() -> {
				try {
					createAlert(EvneDorActivity.this, getString(R.string.erro), ex.getMessage()).show();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			});
		} else {
			showDialog(getString(R.string.falha_generica_tente_novamente), null);
		}
	}

	/**
	 * Only builds the dialog; callers show it themselves on the UI thread.
	 */
	AlertDialog createAlert(Context c, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(title).setMessage(message).setCancelable(true)

				.setPositiveButton(getString(R.string.ok), null);
		return builder.create();
	}

	/**
	 * If no app can handle the Uri, an alert is shown instead of letting the exception escape.
	 */
	void openLink(Uri uri) {
		try {
			AndroidUtils.openUri(this, uri, null, null);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			showDialog(getString(R.string.aplicativo_nao_encontrado));
		}
	}

	/**
	 * Reads mime type, size and display name from the provider's first row. A missing row or
	 * column, a size of zero or less, or an unsupported type shows an alert and returns null. The
	 * type depends on the list size after adding, e.g. one image in an empty list gives
	 * GDOC_IMAGEM and a second distinct file gives GDOC_ALBUM; a duplicate hash leaves the list
	 * and so the count unchanged.
	 */
	private ClipType getSelectedFile(List<ClipAlbum> files, Uri uri, boolean permitirNaoImagens) throws IOException {
		try (Cursor returnCursor = this.getContentResolver().query(uri, new String[]{"mime_type", "_size", "_display_name"}, null, null, null)) {
			if (returnCursor == null) {
				this.showFileNotAccessibleAlert();
				return null;
			}
			if (!returnCursor.moveToNext()) {
				this.showFileNotAccessibleAlert();
				return null;
			}
			final int sizeIndex = returnCursor.getColumnIndex("_size");
			final int mimeIndex = returnCursor.getColumnIndex("mime_type");
			final int nameIndex = returnCursor.getColumnIndex("_display_name");
			if ((sizeIndex < 0) || (mimeIndex < 0) || (nameIndex < 0)) {
				this.showFileNotSupportedAlert();
				return null;
			}
			final long size = returnCursor.getLong(sizeIndex);
			if (size <= 0L) {
				this.showFileEmptyAlert();
				return null;
			}
			final String mimeType = returnCursor.getString(mimeIndex);
			final String fileName = returnCursor.getString(nameIndex);

			if ((mimeType != null) && mimeType.startsWith("image/")) {
				File temp = File.createTempFile("POST_", ".tmp", EvneDorUtils.getEvneDorDir(this));
				if (!this.normalizeImage(temp, uri)) {
					return null;
				}
				addFile(files, new ClipAlbum(ClipAlbumType.IMAGEM, fileName, temp.getAbsolutePath(), DigestUtils.md5Hex(temp), temp.length()));
				return files.size() > 1 ? ClipType.GDOC_ALBUM : ClipType.GDOC_IMAGEM;
			} else if ((mimeType != null) && mimeType.startsWith("video/")) {
				File temp = File.createTempFile("POST_", ".tmp", EvneDorUtils.getEvneDorDir(this));
				if (!this.copyUriToFile(temp, uri, size)) {
					return null;
				}
				addFile(files, new ClipAlbum(ClipAlbumType.VIDEO, fileName, temp.getAbsolutePath(), DigestUtils.md5Hex(temp), temp.length()));
				return files.size() > 1 ? ClipType.GDOC_ALBUM : ClipType.VIMEO_VIDEO;
			} else if (permitirNaoImagens && (mimeType != null) && mimeType.equals("application/pdf")) {
				File temp = File.createTempFile("POST_", ".tmp", EvneDorUtils.getEvneDorDir(this));
				if (!this.copyUriToFile(temp, uri, size)) {
					return null;
				}
				// PDFs are stored with a null album type.
				addFile(files, new ClipAlbum(null, fileName, temp.getAbsolutePath(), DigestUtils.md5Hex(temp), temp.length()));
				return files.size() > 1 ? ClipType.GDOC_ALBUM : ClipType.GDOC_PDF;
			} else {
				this.showFileNotSupportedAlert();
				return null;
			}
		}
	}

	/**
	 * The check uses size plus one, so a list already holding 20 files rejects the next one. A Uri
	 * in data takes priority; otherwise cameraFile must exist with nonzero length and is treated
	 * as an image.
	 */
	protected ClipType getSelectedFile(List<ClipAlbum> files, Intent data, boolean permitirNaoImagens, File cameraFile) throws IOException {
		if ((files.size() + 1) > 20) {
			this.showFilesLimitAlert();
			return null;
		}

		Uri uri = (data == null) ? null : data.getData();
		if (uri != null) {
			return this.getSelectedFile(files, uri, permitirNaoImagens);
		} else if ((cameraFile == null) || (cameraFile.length() == 0)) {
			this.showFileEmptyAlert();
			return null;
		} else {
			// Unlike the Uri path, the type is chosen from the size before adding, so a duplicate
			// camera image in a non-empty list still yields GDOC_ALBUM.
			ClipType type = files.size() > 0 ? ClipType.GDOC_ALBUM : ClipType.GDOC_IMAGEM;
			final String fileName = cameraFile.getName();
			File temp = File.createTempFile("POST_", ".tmp", EvneDorUtils.getEvneDorDir(this));
			// The camera file is read back through a content Uri so it goes through the same
			// scaling step as picked images.
			if (!this.normalizeImage(temp, CompatibilityUtils.getUriFromFile(this, cameraFile))) {
				return null;
			}
			addFile(files, new ClipAlbum(ClipAlbumType.IMAGEM, fileName, temp.getAbsolutePath(), DigestUtils.md5Hex(temp), temp.length()));
			return type;
		}
	}

	/**
	 * Deduplicates by MD5 hash, so the same content under another name or path is not added twice.
	 */
	private void addFile(List<ClipAlbum> files, ClipAlbum file) {
		if (!this.contains(files, file)) {
			files.add(file);
		}
	}

	private boolean contains(List<ClipAlbum> files, ClipAlbum file) {
		for (ClipAlbum f : files) {
			if (StringUtils.equals(f.getHash(), file.getHash())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A thrown failure is reported through showError and yields false; a false result from
	 * scaleMaxSize is passed through with no alert here.
	 */
	private boolean normalizeImage(File temp, Uri uri) {
		try {
			return ImageUtils.scaleMaxSize(this.getContentResolver(), uri, temp, 1920);
		} catch (Throwable e) {
			this.showError(e);
			return false;
		}
	}

	/**
	 * Returns false with an alert when no stream opens or fs exceeds the limit; once open, the
	 * stream is closed in finally on every path, and copy errors propagate as IOException.
	 */
	private boolean copyUriToFile(File tempFile, Uri uri, long fs) throws IOException {
		final InputStream is = this.getContentResolver().openInputStream(uri);
		if (is == null) {
			this.showFileNotAccessibleAlert();
			return false;
		}
		try {
			// 400 MB
			if (fs > 419430400L) {
				this.showFileSizeLimitAlert();
				return false;
			}
			FileUtils.copyInputStreamToFile(is, tempFile);
		} finally {
			is.close();
		}
		return true;
	}

	/**
	 * Each alert helper posts to the UI thread and first closes any tracked progress dialog.
	 */
	private void showFileSizeLimitAlert() {
		runOnUiThread(() -> {
			try {
				dismissProgress();
				createAlert(EvneDorActivity.this, getString(R.string.alerta), getString(R.string.tamanho_arquivo_maior_permitido)).show();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		});
	}

	private void showFilesLimitAlert() {
		runOnUiThread(() -> {
			try {
				dismissProgress();
				createAlert(EvneDorActivity.this, getString(R.string.alerta), getString(R.string.numero_maximo_arquivos_excedidos)).show();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		});
	}

	protected void showFileEmptyAlert() {
		runOnUiThread(() -> {
			try {
				dismissProgress();
				createAlert(EvneDorActivity.this, getString(R.string.alerta), getString(R.string.arquivo_em_branco)).show();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		});
	}

	protected void showFileNotAccessibleAlert() {
		runOnUiThread(() -> {
			try {
				dismissProgress();
				createAlert(EvneDorActivity.this, getString(R.string.alerta), getString(R.string.falha_lendo_arquivo)).show();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		});
	}

	protected void showFileNotSupportedAlert() {
		runOnUiThread(() -> {
			try {
				dismissProgress();
				createAlert(EvneDorActivity.this, getString(R.string.alerta), getString(R.string.tipo_arquivo_nao_suportado)).show();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		});
	}

}
