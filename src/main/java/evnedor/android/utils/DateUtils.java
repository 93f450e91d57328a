package evnedor.android.utils;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

	private DateUtils() {
	}

	/**
	 * True when now is past start plus amount units of calendarField.
	 */
	public static boolean expired(Date start, int calendarField, int amount) {
		Calendar limit = Calendar.getInstance();
		limit.setTime(start);
		limit.add(calendarField, amount);
		return new Date().after(limit.getTime());
	}
}
