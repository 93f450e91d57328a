package evnedor.commons.utils;

public final class NumberUtils {

	private NumberUtils() {
	}

	/**
	 * Numbers and numeric text give their value; null and anything else give 0.
	 */
	public static long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return value == null ? 0L : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public static int toInt(Object value) {
		return (int) toLong(value);
	}
}
