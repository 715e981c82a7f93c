package com.jalrivio.ruskin.data.gen4;

/**
 * Date time format styles.
 */
public enum DateTimeFormat {

	/**
	 * Constant names are matched by get and, in lower case, sent out by toCommand, so renaming one
	 * changes the accepted input and the command text.
	 */
	STANDARD, MILLISECONDS;

	/**
	 * Get the date time format for the given {@code format}.
	 * <p>
	 * The format is matched case insensitively.
	 *
	 * @param format The desired format
	 * @return The given format
	 * @throws IllegalArgumentException no format matches the input
	 */
	public static DateTimeFormat get(String format) {
		for (DateTimeFormat dateTimeFormat : values()) {
			// A null format matches nothing and leads to the exception below.
			if (dateTimeFormat.toString().equalsIgnoreCase(format)) {
				return dateTimeFormat;
			}
		}
		throw new IllegalArgumentException("Unknown datetimeformat type: " + format);
	}

	/**
	 * Get the date time format for the given {@code format} or the
	 * {@code defaultFormat} if it does not match a known format.
	 * <p>
	 * The format is matched case insensitively.
	 *
	 * @param format        The format to match
	 * @param defaultFormat The default date time format value
	 * @return The given format or the default
	 */
	public static DateTimeFormat getOrDefault(String format, DateTimeFormat defaultFormat) {
		try {
			return get(format);
		} catch (IllegalArgumentException e) {
			// Any unknown or null format falls back to the default, which may itself be null.
			return defaultFormat;
		}
	}

	public boolean isMilliseconds() {
		return this.equals(MILLISECONDS);
	}

	public boolean isStandard() {
		return this.equals(STANDARD);
	}

	/**
	 * Get the format used to construct communications using this date time format.
	 *
	 * @return The format used in constructing commands with this {@code format}.
	 */
	public String toCommand() {
		// For example, MILLISECONDS becomes "milliseconds".
		return this.toString().toLowerCase();
	}
}
