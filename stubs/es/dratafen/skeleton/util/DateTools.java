// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting and day/week tests in the default time zone and locale.
 */
public class DateTools {

	public static String format(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	public static String formatCurrent(String pattern) {
		return format(System.currentTimeMillis(), pattern);
	}

	public static boolean isToday(long millis) {
		return isSameDay(Calendar.getInstance(), calendar(millis));
	}

	public static boolean isYesterday(long millis) {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		return isSameDay(yesterday, calendar(millis));
	}

	/**
	 * True when both times fall in the week that starts on the same day (the locale's first day of week).
	 */
	public static boolean isSameWeek(long first, long second) {
		return isSameDay(weekStart(first), weekStart(second));
	}

	/**
	 * The full weekday name, e.g. "Monday".
	 */
	public static String getDayOfWeek(long millis) {
		return format(millis, "EEEE");
	}

	private static Calendar calendar(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar;
	}

	private static Calendar weekStart(long millis) {
		Calendar calendar = calendar(millis);
		calendar.add(Calendar.DAY_OF_YEAR, -((calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7));
		return calendar;
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
