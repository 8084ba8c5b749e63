package com.pelvivio.endurance.spectatorapp.model.xtify;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Simple utility class to convert to/from ISO8601 datetime strings.
 * 
 */
public class ISO8601 {
	/**
	 * Z formats and parses numeric offsets such as +0100 and carries no milliseconds. A bare "Z"
	 * suffix does not match this pattern.
	 */
	public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

	/**
	 * convert Calendar object into ISO8601 string.
	 * 
	 * @param c
	 *            Calendar object to convert
	 * @return converted string
	 */
	public static String toString(Calendar c) {
		return toString(c.getTime());
	}

	/**
	 * convert Date object into ISO8601 string.
	 * 
	 * @param d
	 *            Date object to convert
	 * @return converted string
	 */
	public static String toString(Date d) {
		// A new formatter on each call, because SimpleDateFormat holds mutable state and is not
		// thread-safe. The output uses the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
		return sdf.format(d);
	}

	/**
	 * parse the ISO8601 datetime string into Date object.
	 * 
	 * @param timeString
	 *            string to parse
	 * @return parsed Date object, otherwise null if input is null
	 */
	public static Date toDate(String timeString) throws ParseException {
		// A null input returns null. Text that does not match DATE_PATTERN throws ParseException.
		return timeString == null ? null : toCalendar(timeString).getTime();
	}

	/**
	 * parse the ISO8601 datetime string into Calendar object.
	 * 
	 * @param timeString
	 *            string to parse
	 * @return parsed Calendar object, otherwise null if input is null
	 */
	public static Calendar toCalendar(String timeString) throws ParseException {
		Calendar c = null;

		if (timeString != null) {
			SimpleDateFormat fmt = new SimpleDateFormat(DATE_PATTERN);
			Date d = fmt.parse(timeString);
			// The parsed instant is kept, but the calendar uses the default time zone, not the
			// offset in the string.
			c = Calendar.getInstance();
			c.setTime(d);
		}

		return c;
	}
}
