package evnedor.commons.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Copies the stream into the file (replaced); the stream is left open.
	 */
	public static void copyInputStreamToFile(InputStream in, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
	}

	public static void writeByteArrayToFile(File file, byte[] data) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	public static boolean delete(File file) {
		return (file != null) && file.delete();
	}

	/**
	 * The last path segment without its extension.
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * The last path segment's extension, "" when it has none.
	 */
	public static String getFileExtensionWithoutDot(String path) {
		if (path == null) {
			return "";
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	/**
	 * The mime type of the image, video and document extensions the app handles; null for others.
	 */
	public static String getMimeTypeByExt(String ext) {
		switch (ext == null ? "" : ext.toLowerCase(Locale.ROOT)) {
			case "jpg":
			case "jpeg":
				return "image/jpeg";
			case "png":
				return "image/png";
			case "gif":
				return "image/gif";
			case "webp":
				return "image/webp";
			case "heic":
				return "image/heic";
			case "mp4":
				return "video/mp4";
			case "3gp":
				return "video/3gpp";
			case "webm":
				return "video/webm";
			case "mov":
				return "video/quicktime";
			case "pdf":
				return "application/pdf";
			default:
				return null;
		}
	}
}
