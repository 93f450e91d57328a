/*
 * Computes a file's MD5 by streaming it in 64 KiB reads, then hex-encodes the digest with
 * StringUtils.binToHex.
 */
package evnedor.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtils {

	private DigestUtils() {
	}

	/**
	 * The file's MD5 in lower-case hex.
	 */
	public static String md5Hex(File file) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so its absence is turned into an unchecked
			// state error.
			throw new IllegalStateException(e);
		}
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[64 * 1024];
			int n;
			// read returns -1 at the end of the file, which stops the loop.
			while ((n = in.read(buffer)) > 0) {
				md.update(buffer, 0, n);
			}
		}
		return StringUtils.binToHex(md.digest());
	}
}
