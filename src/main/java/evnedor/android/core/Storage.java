/*
 * Every transfer first resolves a storage id to its base URL through the current StorageConfig,
 * which another thread may swap at any time, so each lookup reads the volatile field once into a
 * local. Uploads stream the file with a fixed length and report whole percentages, and the first
 * line of the server's reply is the new file id. viewFile keeps downloaded copies in the app
 * folder, named by id and version and checked against an md5 hash, and hands them to a viewer app.
 */
package evnedor.android.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import evnedor.android.R;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.commons.exception.HttpException;
import evnedor.commons.utils.DigestUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.commons.utils.UrlUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vimeo.enums.TranscodeStatus;
import com.vimeo.responses.VideoResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Uploads to and downloads from the storages of the StorageConfig the server sent
 * (file storage and video host, HTTP API: {base}upload, {base}file, {base}status).
 */
public class Storage {
	private static final int TIMEOUT = 60 * 1000;
	private static final int BUFFER = 64 * 1024;

	/**
	 * Null until the server's storage list arrives. Every transfer before that fails with an
	 * IOException.
	 */
	private volatile StorageConfig storageConfig;

	public void setStorageConfig(StorageConfig storageConfig) {
		this.storageConfig = storageConfig;
	}

	public StorageConfig getStorageConfig() {
		return storageConfig;
	}

	public StoredFile uploadFile(Context context, File file, String hash, String mime, UploadFileProgressListener listener) throws IOException {
		long storage = storageId(false);
		String id = upload(baseUrl(storage) + "upload?hash=" + StringUtils.encodeUrlParam(hash) + "&mime=" + StringUtils.encodeUrlParam(mime), file, mime, listener);
		// Result: the file storage's id, the id the server answered and the caller's hash, with no
		// video id.
		return new StoredFile(storage, id, hash, null);
	}

	public StoredFile uploadVimeoVideo(Context context, File file, String hash, UploadFileProgressListener listener) throws IOException {
		long storage = storageId(true);
		String id = upload(baseUrl(storage) + "upload?hash=" + StringUtils.encodeUrlParam(hash) + "&mime=" + StringUtils.encodeUrlParam("video/*"), file, "video/*", listener);
		// The server's id is stored twice, as the file id and as the video id.
		return new StoredFile(storage, id, hash, id);
	}

	/**
	 * The video's transcoding status on the video host, null when the host doesn't know the id.
	 */
	public VideoResponse getVimeoVideo(Context context, long storage, String id) throws IOException {
		byte[] body;
		try {
			body = UrlUtils.download(baseUrl(storage) + "status?id=" + StringUtils.encodeUrlParam(id), TIMEOUT);
		} catch (HttpException e) {
			// A 404 means the host doesn't know the id and gives null. Other HTTP errors are
			// wrapped in an IOException.
			if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				return null;
			}
			throw new IOException(e);
		}
		JsonObject json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		// Expects a JSON object with status and playable fields. The status is upper-cased in
		// Locale.ROOT so it matches a TranscodeStatus constant name whatever the device locale. A
		// text with no such constant throws IllegalArgumentException.
		return new VideoResponse(TranscodeStatus.valueOf(json.get("status").getAsString().toUpperCase(Locale.ROOT)), json.get("playable").getAsBoolean());
	}

	/**
	 * Downloads the file into the app folder (a copy there whose md5 matches is used as is) and opens it
	 * with ACTION_VIEW, trying the packages in preferredApps (comma separated) first.
	 */
	public void viewFile(Context context, long storage, String id, String hash, int version, String preferredApps, ViewFileProgressListener listener) throws ViewFileException, IOException {
		// Characters other than letters, digits, dot, underscore and dash become _, and the
		// version is appended, so id a/b at version 3 gives a_b_3.
		File file = new File(EvneDorUtils.getEvneDorDir(context), id.replaceAll("[^A-Za-z0-9._-]", "_") + "_" + version);
		// A cached copy is reused only if its md5 equals hash, ignoring case. Otherwise the file
		// is downloaded again over it.
		if (!file.exists() || !DigestUtils.md5Hex(file).equalsIgnoreCase(hash)) {
			download(context, baseUrl(storage) + "file?id=" + StringUtils.encodeUrlParam(id), file, listener);
			if (!DigestUtils.md5Hex(file).equalsIgnoreCase(hash)) {
				// A download that doesn't match the hash is deleted, so it is never shown or
				// reused.
				file.delete();
				throw new ViewFileException(context.getString(R.string.falha_arquivo_indisponivel));
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The type comes from the file's first bytes, because the cached name has no extension.
		intent.setDataAndType(CompatibilityUtils.getUriFromFile(context, file), mimeType(file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		if (preferredApps != null) {
			// Names are trimmed and blanks skipped, so " pkg.a, ,pkg.b" tries pkg.a, then pkg.b.
			// The first one that can handle the intent opens the file.
			for (String app : preferredApps.split(",")) {
				if (StringUtils.isNotBlank(app)) {
					try {
						// A copy of the intent is used, so the base intent keeps no package for
						// the fallback below.
						context.startActivity(new Intent(intent).setPackage(app.trim()));
						return;
					} catch (ActivityNotFoundException e) {
						// not installed: try the next one
					}
				}
			}
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			throw new ViewFileException(context.getString(R.string.nenhum_aplicativo_abre_arquivo));
		}
	}

	private long storageId(boolean video) throws IOException {
		StorageConfig config = storageConfig;
		// The video storage is the first one flagged 1 in the server's list, and the file storage
		// is the first one without that flag.
		Long storage = config == null ? null : (video ? config.getVideoStorage() : config.getFileStorage());
		if (storage == null) {
			throw new IOException("No " + (video ? "video" : "file") + " storage available");
		}
		return storage;
	}

	private String baseUrl(long storage) throws IOException {
		StorageConfig config = storageConfig;
		String base = config == null ? null : config.getRootFolder(storage);
		if (base == null) {
			throw new IOException("Unknown storage " + storage);
		}
		return base;
	}

	private static String upload(String url, File file, String mime, UploadFileProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", mime);
			long length = file.length();
			// Fixed-length streaming sends the body as it is written instead of buffering the
			// whole file in memory, and it needs the exact length up front.
			connection.setFixedLengthStreamingMode(length);
			try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
				byte[] buffer = new byte[BUFFER];
				long sent = 0;
				int last = -1;
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					sent += n;
					// Whole percent sent, reported only when it changes. A 1 MB file in 64 KB
					// chunks reports 6, 12, 18 … 100. An empty file never enters the loop, so
					// there is no division by zero.
					int percent = (int) ((100 * sent) / length);
					if (percent != last) {
						last = percent;
						listener.onUploadFileProgress(percent);
					}
				}
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("Upload failed: HTTP " + code);
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				// Only the first reply line is read, and it becomes the file id after trimming.
				String id = reader.readLine();
				if (StringUtils.isBlank(id)) {
					throw new IOException("Upload failed: no file id");
				}
				return id.trim();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static void download(Context context, String url, File file, ViewFileProgressListener listener) throws ViewFileException, IOException {
		// Reported before the connection opens, since connecting may take up to the timeout.
		listener.onDownloadConnecting();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			int code = connection.getResponseCode();
			// A 404 becomes a ViewFileException with a message for the user. Other non-200 codes
			// are IOExceptions.
			if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new ViewFileException(context.getString(R.string.falha_arquivo_indisponivel));
			} else if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("Download failed: HTTP " + code);
			}
			// getContentLengthLong gives -1 when the server sends no length.
			listener.onDownloadStart(connection.getContentLengthLong());
			// FileOutputStream truncates any stale copy before the new bytes are written.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[BUFFER];
				long received = 0;
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					received += n;
					// Progress is the running byte count, reported after every chunk.
					listener.onDownloadProgress(received);
				}
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The type told by the file's first bytes (the formats the app sends), else any type.
	 */
	private static String mimeType(File file) throws IOException {
		byte[] head = new byte[12];
		int n;
		try (InputStream in = new FileInputStream(file)) {
			n = in.read(head);
		}
		String s = new String(head, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1);
		if (s.startsWith("%PDF")) {
			return "application/pdf";
		} else if (s.startsWith("\u00ff\u00d8")) {
			return "image/jpeg";
		} else if (s.startsWith("\u0089PNG")) {
			return "image/png";
		} else if (s.startsWith("GIF8")) {
			return "image/gif";
		} else if (s.startsWith("ftyp", 4)) {
			return "video/mp4";
		}
		return "*/*";
	}
}
