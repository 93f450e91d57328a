/*
 * Runs a background loop that keeps the local student data and their photos up to date. Each pass
 * syncs the student list when the service is connected and logged in and more than four hours have
 * passed since the last successful sync. It then downloads every listed photo not yet cached, and
 * waits up to five minutes on a lock that wakeUp can release early. Photo downloads retry up to
 * three times on IO or HTTP errors.
 */
package evnedor.android.service;

import evnedor.android.BuildConfig;
import evnedor.android.core.Constants;
import evnedor.android.data.Aluno;
import evnedor.android.data.DatabaseHandler;
import evnedor.commons.exception.HttpException;
import evnedor.commons.utils.CryptoUtils;
import evnedor.commons.utils.FileUtils;
import evnedor.commons.utils.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class AlunosSincThread extends Thread {
	private final MessageService service;
	private long lastAlunosSinc;
	private final Object lock = new Object();
	/**
	 * Four hours in milliseconds: 1000 * 60 * 60 * 4 = 14,400,000.
	 */
	private static final long ALUNOS_SINC_INTERVAL = 1000 * 60 * 60 * 4;
	
	AlunosSincThread(MessageService service) {
		this.service = service;
	}

	public void run() {
		try {
			while (!isInterrupted()) {
				// lastAlunosSinc starts at 0, so the first connected and logged-in pass always
				// syncs.
				if (service.isConnected() && service.isLogged() && (System.currentTimeMillis() - lastAlunosSinc) > ALUNOS_SINC_INTERVAL) {
					sincAlunos();
				}

				sincImagens();
				
				synchronized(lock) { 
					// Interrupting the thread during this wait ends the loop through the catch
					// below.
					lock.wait(1000 * 60 * 5);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
	}

	private void sincImagens() {
		try {
			for (Long fotoId : DatabaseHandler.getInstance(service).listFotosAlunos()) {
				try {
					File f = new File(service.getCacheDir(), fotoId + ".jpg");
					
					// Cached photos are never refreshed, and a failure here only skips this photo.
					if (!f.exists()) {
						FileUtils.writeByteArrayToFile(f, downloadFoto(fotoId));
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private byte[] downloadFoto(long fotoId) 
			throws IOException, NoSuchAlgorithmException, KeyManagementException, HttpException {
		return downloadFoto(fotoId, 1000 * 60);
	}
	
	public static byte[] downloadFoto(long fotoId, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException, HttpException {
		return downloadFoto(fotoId, timeout, 1);
	}

	private static byte[] downloadFoto(long fotoId, int timeout, int attempt) 
			throws IOException, KeyManagementException, NoSuchAlgorithmException, HttpException {
		try {
			return downloadFoto(Constants.getAppVersion().getWebServer(BuildConfig.APP_SKIN), fotoId, timeout);
		} catch (IOException | HttpException e) {
			// Attempts run 1, 2 and 3, and the third failure is rethrown.
			if (attempt < 3) {
				return downloadFoto(fotoId, timeout, attempt + 1);
			} else {
				throw e;
			}
		}
	}
	
	private static byte[] downloadFoto(String server, long fotoId, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException, HttpException {
		return UrlUtils.download(server + "imagem?id=" + CryptoUtils.encryptHex(String.valueOf(fotoId)), timeout);
	}

	private void sincAlunos() {
		try {
			List<Aluno> alunos = service.getAlunos();

			if (alunos != null) {
				DatabaseHandler.getInstance(service).sincAlunos(alunos);
				// A null list leaves the timestamp unchanged, so the next pass retries.
				lastAlunosSinc = System.currentTimeMillis();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	void wakeUp() {
		synchronized(lock) { 
			lock.notify();
		}
	}
}
