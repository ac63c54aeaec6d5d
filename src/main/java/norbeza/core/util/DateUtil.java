/*
 * Formats and parses dates with a new SimpleDateFormat on each call, so no formatter instance is
 * shared between threads.
 */
package norbeza.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * A value that does not match the pattern throws IllegalArgumentException.
	 */
	public static Date stringToDate(String value, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(value);
		} catch (ParseException e) {
			// The value that failed becomes the message and the ParseException stays as the cause.
			throw new IllegalArgumentException(value, e);
		}
	}
}
