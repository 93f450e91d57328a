/*
 * Null-tolerant string helpers, digit filtering, UTF-8 URL-parameter encoding and hex conversion;
 * each method stands alone and holds no state.
 */
package evnedor.commons.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean equals(String a, String b) {
		// Two nulls count as equal; a null against any string is unequal.
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isBlank(CharSequence s) {
		// Whitespace-only text counts as blank, e.g. "  " is blank while " a " is not.
		return s == null || s.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(CharSequence s) {
		return !isBlank(s);
	}

	public static boolean startsWith(String s, String prefix) {
		return s != null && prefix != null && s.startsWith(prefix);
	}

	public static boolean containsIgnoreCase(String s, String part) {
		// Both sides are lower-cased with the default locale before the substring check.
		return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
	}

	/**
	 * Keeps only the digits, e.g. "(11) 9999-8888" gives "1199998888"; null gives "".
	 */
	public static String filtraNumeros(CharSequence s) {
		StringBuilder digits = new StringBuilder();
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				if (Character.isDigit(s.charAt(i))) {
					digits.append(s.charAt(i));
				}
			}
		}
		return digits.toString();
	}

	public static String encodeUrlParam(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * "0aff" gives {0x0a, 0xff}; null gives null.
	 */
	public static byte[] hexToBin(String hex) {
		if (hex == null) {
			return null;
		}
		// An odd length drops the last character: "0af" gives the single byte 0x0a.
		byte[] bin = new byte[hex.length() / 2];
		for (int i = 0; i < bin.length; i++) {
			bin[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bin;
	}

	/**
	 * Lower-case hex of the bytes, e.g. {0x0a, 0xff} gives "0aff".
	 */
	public static String binToHex(byte[] bin) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bin) {
			// %02x pads each byte to two digits and prints negative bytes unsigned, so 0x0a gives
			// "0a" and (byte) 0xff gives "ff".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
