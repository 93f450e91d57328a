package evnedor.commons.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CryptoUtils {

	private CryptoUtils() {
	}

	/**
	 * The same text always gives the same hex, so the server can match it against its own ids.
	 */
	public static String encryptHex(String text) throws NoSuchAlgorithmException {
		return StringUtils.binToHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
	}
}
