package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.common.TimeUtils;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DateTime;

/**
 * Converts time values to and from SWT DateTime widgets to a number of milliseconds since January 1, 1970.
 * All conversions default to the system default time zone as provided by {@link ZoneId#systemDefault()} unless
 * time zone offset is specified.
 */
public class Time {
	/**
	 * Convert an SWT DateTime widget containing a DATE value to a number of milliseconds since January 1, 1970.
	 * All conversions default to the system default time zone.
	 * @param date a date picker widget.
	 * @return timestamp as number of milliseconds since January 1, 1970.
	 */
	public static long getSwtDate(DateTime date) {
		return getSwtDate(date, ZoneId.systemDefault());
	}

	/**
	 * Convert an SWT DateTime widget containing a DATE value to a number of milliseconds since January 1, 1970.
	 * The conversion uses the given time zone offset.
	 * @param date a date picker widget.
	 * @param timeZone time zone offset from GMT.
	 * @return timestamp as number of milliseconds since January 1, 1970.
	 */
	public static long getSwtDate(DateTime date, double timeZone) {
		return getSwtDate(date, offsetToZoneOffset(timeZone));
	}

	/**
	 * Convert an SWT DateTime widget containing a DATE value to a number of milliseconds since January 1, 1970.
	 * All conversions default to the time zone provided.
	 * @param date The SWT widget containing DATE values.
	 * @return date milliseconds since January 1, 1970.
	 */
	public static long getSwtDate(DateTime date, ZoneId timeZone) {
		// SWT months are 0-based while LocalDate months are 1-based, so 1 is added. Example:
		// getMonth() 0 with day 15 gives January 15 at local midnight in timeZone.
		final LocalDate d = LocalDate.of(date.getYear(), date.getMonth() + 1, date.getDay());
		// atStartOfDay gives the midnight wall time. If midnight falls in a gap in timeZone,
		// ZonedDateTime moves it forward.
		final ZonedDateTime zdt = ZonedDateTime.of(d.atStartOfDay(), timeZone);
		return zdt.toInstant().toEpochMilli();
	}

	/**
	 * Convert an SWT DateTime widget containing DATE and TIME values to a number of milliseconds since January 1, 1970.
	 * All conversions default to the system default time zone.
	 * @param date a date picker widget.
	 * @param time a time picker widget.
	 * @return date and time as number of milliseconds since January 1, 1970.
	 */
	public static long getSwtDateTime(DateTime date, DateTime time) {
		return getSwtDateTime(date, time, ZoneId.systemDefault());
	}

	/**
	 * Convert an SWT DateTime widget containing DATE and TIME values to a number of milliseconds since January 1, 1970.
	 * The conversion uses the given time zone offset.
	 * @param date a date picker widget.
	 * @param time a time picker widget.
	 * @param timeZone time zone offset from GMT.
	 * @return date and time as number of milliseconds since January 1, 1970.
	 */
	public static long getSwtDateTime(DateTime date, DateTime time, double timeZone) {
		return getSwtDateTime(date, time, offsetToZoneOffset(timeZone));
	}

	/**
	 * Convert an SWT DateTime widget containing DATE and TIME values to a number of milliseconds since January 1, 1970.
	 * @param date The SWT widget containing DATE values.
	 * @param time The SWT widget containing TIME values.
	 * @return date and time milliseconds since January 1, 1970.
	 */
	public static long getSwtDateTime(DateTime date, DateTime time, ZoneId timeZone) {
		// With no time widget the result is the start of the date's day.
		if (time == null) {
			return getSwtDate(date, timeZone);
		}

		final LocalDate d = LocalDate.of(date.getYear(), date.getMonth() + 1, date.getDay());
		// Milliseconds are not read, so the result is always a whole second.
		final LocalTime t = LocalTime.of(time.getHours(), time.getMinutes(), time.getSeconds());
		final ZonedDateTime zdt = ZonedDateTime.of(d, t, timeZone);
		return zdt.toInstant().toEpochMilli();
	}

	/**
	 * Obtain the duration in milliseconds for a DateTime SWT object which exclusively uses the time object.
	 * @param time to convert to a duration
	 * @return duration in milliseconds of the time shown by the DateTime SWT object
	 */
	public static long getSwtTimeDuration(DateTime time) {
		// The time is read as an elapsed time from midnight. Example: 01:30:15 gives 5415000 ms.
		return Duration.ofHours(time.getHours())
				.plus(Duration.ofMinutes(time.getMinutes()))
				.plus(Duration.ofSeconds(time.getSeconds())).toMillis();
	}

	/**
	 * Set the date of an SWT DateTime widget from a number of milliseconds since January 1, 1970.
	 * All conversions default to the system default time zone.
	 * @param widget The SWT widget to set.
	 * @param timestamp in milliseconds since January 1, 1970.
	 */
	public static void setSwtDate(DateTime widget, long timestamp) {
		setSwtDate(widget, timestamp, ZoneId.systemDefault());
	}

	/**
	 * Set the date of an SWT DateTime widget from a number of milliseconds since January 1, 1970.
	 * The conversion uses the given time zone offset.
	 * @param widget The SWT widget to set.
	 * @param timestamp in milliseconds since January 1, 1970.
	 * @param timeZoneIn time zone offset from GMT.
	 */
	public static void setSwtDate(DateTime widget, long timestamp, double timeZoneIn) {
		setSwtDate(widget, timestamp, offsetToZoneOffset(timeZoneIn));
	}

	/**
	 * Set the date of an SWT DateTime widget from a number of milliseconds since January 1, 1970.
	 * @param widget The SWT widget to set.
	 * @param timestamp in milliseconds since January 1, 1970.
	 * @param timeZone the time zone ID, for example "Europe/Paris"
	 */
	public static void setSwtDate(DateTime widget, long timestamp, ZoneId timeZone) {
		final Instant instant = Instant.ofEpochMilli(timestamp);
		final ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, timeZone);
		// Converts the 1-based java.time month back to SWT's 0-based month.
		widget.setDate(zdt.getYear(), zdt.getMonth().getValue() - 1, zdt.getDayOfMonth());
	}

	/**
	 * Set the time of an SWT DateTime widget from a number of milliseconds since January 1, 1970.
	 * All conversions default to the system default time zone.
	 * @param widget The SWT widget to set.
	 * @param timestamp in milliseconds since January 1, 1970.
	 */
	public static void setSwtTime(DateTime widget, long timestamp) {
		setSwtTime(widget, timestamp, ZoneId.systemDefault());
	}

	/**
	 * Set the time of an SWT DateTime widget from a number of milliseconds since January 1, 1970.
	 * The conversion uses the given time zone offset.
	 * @param widget The SWT widget to set.
	 * @param timestamp in milliseconds since January 1, 1970.
	 * @param timeZoneIn time zone offset from GMT.
	 */
	public static void setSwtTime(DateTime widget, long timestamp, double timeZoneIn) {
		setSwtTime(widget, timestamp, offsetToZoneOffset(timeZoneIn));
	}

	/**
	 * Set the time of an SWT DateTime widget from a number of milliseconds since January 1, 1970.
	 * @param widget The SWT widget to set.
	 * @param timestamp in milliseconds since January 1, 1970.
	 * @param timeZone the time zone ID, for example "Europe/Paris"
	 */
	public static void setSwtTime(DateTime widget, long timestamp, ZoneId timeZone) {
		final Instant instant = Instant.ofEpochMilli(timestamp);
		final ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, timeZone);
		// Drops the seconds for SHORT style, because that style shows no seconds field.
		widget.setTime(zdt.getHour(), zdt.getMinute(), getVisibleSeconds(widget.getStyle(), zdt.getSecond()));
	}

	/**
	 * Throw away seconds, if the widget does not show those seconds.
	 * @param style Widget style flags.
	 * @param seconds Number of seconds.
	 * @return The value from parameter <code>seconds</code> or zero, depending on the widget style flags.
	 */
	static int getVisibleSeconds(int style, int seconds) {
		// SHORT is the style of a time widget without a seconds field.
		if ((style & SWT.SHORT) != 0) {
			return 0;
		}
		return seconds;
	}

	private static ZoneId offsetToZoneOffset(double timeZone) {
		return TimeUtils.offsetToZoneOffset(timeZone);
	}
}
