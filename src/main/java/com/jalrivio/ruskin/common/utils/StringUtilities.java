package com.jalrivio.ruskin.common.utils;

import java.util.Objects;

public final class StringUtilities {

	private StringUtilities() {}

	public static final String EMPTY_STRING = ""; //$NON-NLS-1$
	
    public static final char CHARACTER_NEGATIVE_POWER = '\u207B'; // looks comparable in most fonts to '-' (0x002D)
    public static final char CHARACTER_MU = '\u03BC'; // the Greek letter character mu (U+03BC)
    public static final char CHARACTER_MICRO = '\u00B5'; // the micro symbol (U+00B5)
    public static final char CHARACTER_POWER1 = '\u00B9';
    public static final char CHARACTER_POWER2 = '\u00B2';
    public static final char CHARACTER_POWER3 = '\u00B3';
    public static final char CHARACTER_POWER4 = '\u2074';
    public static final char CHARACTER_DEGREES = '\u00B0';
    public static final char CHARACTER_SUBSCRIPT2 = '\u2082';
    public static final char CHARACTER_SPACE = '\u0020';
    public static final char CHARACTER_NBSP = '\u00A0';
    
	public static final String SUPERSCRIPT_4 = "\u2074";

	public static String capitalize(String string) {
		if (isNullOrEmpty(string)) {
			return EMPTY_STRING;
		}
		// Only the first character is upper-cased, using the default locale; the rest stays as it
		// is.
		return string.substring(0, 1).toUpperCase() + string.substring(1);
	}

	/**
	 * Converts a String with Gen4 compatible input format to Ruskin's internal Unicode compatible data model.
	 *
	 * @param value String to be converted
	 * @return null if value is null, otherwise converted String.
	 */
	public static String fromGen4SafeCommand(String value) {
		if (value == null) {
			return null;
		}
		// This is the reverse of toGen4SafeCommand, so the two mappings must be kept in step.
		return value.replace('_', ' ')
				.replace('!', '|')
				.replaceAll("\\^1", String.valueOf(CHARACTER_POWER1)) //$NON-NLS-1$
				.replaceAll("\\^2", String.valueOf(CHARACTER_POWER2)) //$NON-NLS-1$
				.replaceAll("\\^3", String.valueOf(CHARACTER_POWER3)) //$NON-NLS-1$
				.replaceAll("\\^4", String.valueOf(CHARACTER_POWER4)); //$NON-NLS-1$
	}


    private static boolean hasOverflow(String str, int bounds) {
        return str.length() > bounds;
    }

	public static boolean isDoubleValue(String string) {
		if (string == null) {
			return false;
		}
		try {
			// Double.parseDouble accepts "NaN", "Infinity" and surrounding whitespace, so those
			// count as doubles here.
			Double.parseDouble(string);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isIntegerValue(String input) {
		try {
			// A null input makes parseInt throw NumberFormatException, so null gives false.
			Integer.parseInt(input);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isLongValue(String input) {
		try {
			Long.parseLong(input);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNumeric(String string) {
		// Throws on null, and returns true for an empty string.
		return string.chars().allMatch(Character::isDigit);
	}

	/**
	 * Parses value as a double, trimming leading/trailing whitespace.
	 *
	 * @return parsed value if valid and finite, otherwise null
	 */
	public static Double parseDoubleOrNull(String value) {
		if (value == null) {
			return null;
		}
		try {
			final double parsed = Double.parseDouble(value.trim());
			// "NaN" and "Infinity" parse without error but give null here.
			return Double.isFinite(parsed) ? parsed : null;
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	public static double parseOrDefault(String input, double defaultValue) {
		// Unlike parseDoubleOrNull, this returns NaN or infinity when the input spells them.
		if (isDoubleValue(input)) {
			return Double.parseDouble(input);
		} else {
			return defaultValue;
		}
	}

	public static int parseOrDefault(String input, int defaultValue) {
		if (isIntegerValue(input)) {
			return Integer.parseInt(input);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Replaces non-breaking spaces (U+00A0) with ordinary spaces.
	 *
	 * @param value string that may contain non-breaking spaces
	 * @return input with non-breaking spaces replaced by regular spaces
	 */
	public static String replaceNbspWithSpace(String value) {
		if (value == null) {
			return value;
		}
		return value.replace('\u00A0', ' ');
	}

	public static String subscript(String baseString, int value) {
		if (value < 0 || value > 9) {
			throw new IllegalArgumentException("The input value must be an int value between 0 and 9 inclusive.");
		} else {
			/*
			From Unicode.org:
			
			"2080 SUBSCRIPT ZERO - CHARACTER FOR SUBSCRIPT ZERO
			2081 SUBSCRIPT ONE - CHARACTER FOR SUBSCRIPT ONE
			2082 SUBSCRIPT TWO - CHARACTER FOR SUBSCRIPT TWO
			2083 SUBSCRIPT THREE - CHARACTER FOR SUBSCRIPT THREE
			2084 SUBSCRIPT FOUR - CHARACTER FOR SUBSCRIPT FOUR
			2085 SUBSCRIPT FIVE - CHARACTER FOR SUBSCRIPT FIVE
			2086 SUBSCRIPT SIX - CHARACTER FOR SUBSCRIPT SIX
			2087 SUBSCRIPT SEVEN - CHARACTER FOR SUBSCRIPT SEVEN
			2088 SUBSCRIPT EIGHT - CHARACTER FOR SUBSCRIPT EIGHT
			2089 SUBSCRIPT NINE - CHARACTER FOR SUBSCRIPT NINE
			"
			*/
			final char SUBSCRIPT_ZERO = '\u2080';
			// Adds the digit to U+2080, e.g. 3 gives U+2083, SUBSCRIPT THREE.
			return baseString + Character.toString((SUBSCRIPT_ZERO + value));
		}
	}

	/**
	 * Converts a plain text String to a Gen4 compatible String. Should only be called on operator / user input.
	 *
	 * @param value String to be converted
	 * @return value where superscript units are escaped and spaces are replaced with underscores
	 */
	public static String toGen4SafeCommand(String value) {
		if (value == null) {
			return value;
		}
		// Each replaceAll pattern is a literal superscript character; "\\^1" in the replacement
		// gives a literal "^1" in the output.
		return value.replace(' ', '_')
				.replace('|', '!')
				.replaceAll(String.valueOf(CHARACTER_POWER1), "\\^1") //$NON-NLS-1$
				.replaceAll(String.valueOf(CHARACTER_POWER2), "\\^2") //$NON-NLS-1$
				.replaceAll(String.valueOf(CHARACTER_POWER3), "\\^3") //$NON-NLS-1$
				.replaceAll(String.valueOf(CHARACTER_POWER4), "\\^4"); //$NON-NLS-1$
	}

	/**
	 * Converts a string for use on a non-Unicode compatible device. The following transformations occur:
	 *
	 * - the degrees sign is reduced to the word 'degrees' if a degrees sign is all by itself.
	 * - superscript units (⁻¹²³⁴) are replaced with their ASCII equivalent
	 * - the degree sign is removed
	 * - the micro / mu character is replaced by ASCII 'u'
	 *
	 * This method is suitable only for use on things that are strictly ASCII, so should not be used on user inputs
	 * such as sensor names.
	 *
	 * Here are some examples of how the conversions occur:
	 *
	 * input example         output example
	 * °                       degrees
	 * °C                      C
	 * Inlet Zone °C           Inlet Zone C
	 *
	 * @param value String to be converted
	 * @return value with above substitutions
	 */
	public static String toPlainText(String value) {
		if (value == null) {
			return value;
		} else if (value.equals(String.valueOf(CHARACTER_DEGREES))) {
			return "degrees"; // eg input '°', output is 'degrees'
		}
		// Each replace works on the result of the one before, so the degree sign is removed after
		// the superscript digits are mapped.
		return value.replace(CHARACTER_NEGATIVE_POWER, '-')
				.replace(CHARACTER_POWER1, '1')
				.replace(CHARACTER_POWER2, '2')
				.replace(CHARACTER_POWER3, '3')
				.replace(CHARACTER_POWER4, '4')
				.replace(String.valueOf(CHARACTER_DEGREES), EMPTY_STRING)
				.replace(CHARACTER_MICRO, 'u')
				.replace(CHARACTER_MU, 'u');
	}

	/**
	 * Removes unsupported characters to align with Ruskin's internally supported character set.
	 *
	 * @param string String to be processed
	 * @return string where unsupported characters are removed
	 */
	public static String toRuskinFormattedString(String string) {
		if (string == null) {
			return string;
		}

		//
		// Removes every character but the characters listed within \u0020-\u007E. These are all printable characters
		// from Ruskin's point of view. We also include the Unicode superscript characters that are all matched within
		// the expression below, see for example \u00B2, \u00B3.
		//
		return string.replaceAll("[^( -~|\u207B|\u00B0|\u00B9|\u00B2|\u00B3|\u2074|\u00B5|\u03BC)]", EMPTY_STRING)
				.trim();
	}

	/**
	 * Converts units in a string to Unicode compatible units.
	 *
	 * @param value String to be converted, using Ruskin units.
	 * @return value where '-' and the digits 1 to 4 are replaced with their superscript characters
	 */
	public static String toUnicode(String value) {
		if (value == null) {
			return value;
		}
		// Every '-' and digit 1 to 4 is changed, wherever it appears in the text.
		return value.replace('-', CHARACTER_NEGATIVE_POWER)
				.replace('1', CHARACTER_POWER1)
				.replace('2', CHARACTER_POWER2)
				.replace('3', CHARACTER_POWER3)
				.replace('4', CHARACTER_POWER4);
	}

    public static String truncate(String str, int bounds) {
        Objects.requireNonNull(str, "Input cannot be null");

        if (!hasOverflow(str, bounds)) {
            return str;
        }
        // Keeps room for "...", e.g. "abcdefgh" with bounds 6 gives "abc...". With bounds below 3
        // the output is still longer than bounds.
        final int cutLength = Math.max(0, bounds - 3);
        return str.substring(0, cutLength).stripTrailing() + "...";
    }

    public static String wrap(String str, int bounds) {
        Objects.requireNonNull(str, "Input cannot be null");

        /* Base case */
        if (!hasOverflow(str, bounds)) {
            return str;
        }

        /* Otherwise, we need to wrap */
        final int maxIndex = Math.min(str.length(), bounds + 1);

        /* Find the index of the last space before maxIndex. */
        final int splitIndex = str.lastIndexOf(' ', maxIndex - 1);

        /* Guard if no spaces found */
        if (splitIndex == -1) {
            // A single word longer than bounds is returned whole and not split.
            return str;
        }

        /* Split and recurse */
        final String firstPart = str.substring(0, splitIndex);
        final String secondPart = str.substring(splitIndex + 1);

        // Each recursive call handles the text after the split, so every line is wrapped against
        // the same bounds.
        return firstPart + System.lineSeparator() + wrap(secondPart, bounds);
    }
}
