package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Base for the static helpers that build and parse the pipe-delimited values used by the
 * instrument commands; subclasses add the per-command reads and writes.
 */
public class Gen4Command {

	private static final Logger LOG = Logger.getLogger(Gen4Command.class);

	protected static final String CHAR_EMPTY = "";
	protected static final String CHAR_PIPE = "|";
	protected static final String CHAR_SLASH = "/";
	protected static final String CHAR_COMMA = ",";
	private static final String NONE = "none";
	private static final String NA = "na";
	protected static final String RECEIVE_EXPRESSION = "(.*)\r\n";
	protected static final String SPLIT_BY_PIPE = "\\|";
	
	/**
	 * Any version newer than 1.999.999 counts as V2, so 2.0.0 and later qualify while every 1.x
	 * release does not.
	 */
	private static final FirmwareVersion GEN4_V2_THRESHOLD = FirmwareVersion.of("1.999.999");
	
	/**
	 * Compared after trimming and lower-casing, so " N/A " and "None" also count as no value.
	 */
	private static final List<String> NO_VALUE_TOKENS = List.of(CHAR_EMPTY, "na", "n/a", "none", "unknown");

	/**
	 * Convert a list of integers to a pipe delimited value
	 *
	 * @param numbers
	 *            List of integers
	 * @return a String of values separated by pipes
	 */
	protected static String intListToPipeDelimitedString(List<Integer> numbers) {
		// An empty or null list is sent as "none", the same token pipeDelimitedStringToIntList
		// maps back to an empty list.
		if (numbers == null  || numbers.isEmpty()) {
			return NONE;
		}

		return numbers
				.stream()
				.map(String::valueOf)
				.collect(Collectors.joining(CHAR_PIPE));
	}
	
	private static boolean isNoValueToken(String value) {
		// These tokens all mean "no usable value", so the caller falls back to a default
		// instead of failing to parse or aborting the read.
		return NO_VALUE_TOKENS.contains(value.trim().toLowerCase(Locale.ROOT));
	}

	/**
	 * Check if the response indicates that the intended value is available or not.
	 *
	 * @param response
	 *            Value of interest
	 * @return true if it's a valid value, false otherwise
	 */
	protected static boolean isValueAvailable(String response) {
		// Only the exact lower-case "na" counts as unavailable here, unlike isNoValueToken, which
		// also trims, ignores case and accepts other tokens.
		return !NA.equals(response);
	}

	protected static String listToPipeDelimitedString(List<String> string) {
		return String.join(CHAR_PIPE, string);
	}

	private static void logUnusableValue(String key, String value, Object fallback) {
		LOG.warn(String.format("Instrument reported an unusable value for '%s': '%s'. Using %s instead.", key, value, fallback));
	}

	protected static double parseDouble(Map<String, String> map, String key, double defaultValue) {
		return parseDouble(map.get(key), key, defaultValue);
	}

	protected static double parseDouble(String value, String key, double defaultValue) {
		// A "no value" marker (e.g. "n/a" or "none") or a non-finite result ("NaN"/"Infinity") denotes an
		// unusable value. Fall back to the caller's default value rather than throwing, keeping the read going.
		if (value != null && !isNoValueToken(value)) {
			try {
				double parsed = Double.parseDouble(value.trim());
				if (Double.isFinite(parsed))
					return parsed;
			} catch (NumberFormatException e) {
				// fall through to the default-value fallback below
			}
			// Reached only for a present value that failed to parse or was not finite, so missing
			// keys and no-value tokens fall back silently.
			logUnusableValue(key, value, defaultValue);
		}
		return defaultValue;
	}

	protected static int parseInt(Map<String, String> map, String key, int defaultValue) {
		return parseInt(map.get(key), key, defaultValue);
	}

	protected static int parseInt(String value, String key, int defaultValue) {
		// Unlike parseDouble, a null or no-value token returns the default without logging; only
		// unparsable text is logged.
		if (value == null || isNoValueToken(value))
			return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			logUnusableValue(key, value, defaultValue);
			return defaultValue;
		}
	}

	protected static long parseLong(Map<String, String> map, String key, long defaultValue) {
		return parseLong(map.get(key), key, defaultValue);
	}

	protected static long parseLong(String value, String key, long defaultValue) {
		if (value == null || isNoValueToken(value))
			return defaultValue;
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			logUnusableValue(key, value, defaultValue);
			return defaultValue;
		}
	}

	/**
	 * Convert a pipe delimited string to a list of integers
	 *
	 * @param string
	 *            Pipe delimited string
	 * @return a list of integer values
	 */
	protected static List<Integer> pipeDelimitedStringToIntList(String string) {
		// A non-numeric element still throws NumberFormatException, unlike the parse helpers,
		// which fall back to a default.
		if (StringUtils.isNullOrEmpty(string) || NONE.equals(string)) {
			return Collections.emptyList();
		}

		return Arrays.stream(string.split(SPLIT_BY_PIPE))
				.map(Integer::parseInt)
				.collect(Collectors.toList());
	}

	public static List<String> pipeDelimitedStringToList(String string) {
		if (StringUtils.isNullOrEmpty(string)) {
			return Collections.emptyList();
		}
		// The returned list is fixed-size; a trailing pipe yields no empty last element because
		// split drops trailing empty strings.
		return Arrays.asList(string.split(SPLIT_BY_PIPE));
	}
	
	/**
	 * Returns whether the firmware connected by the transport supports Gen4 Api V2.
	 */
	public static boolean supportsV2Api(CommandTransport transport) {
		FirmwareType firmwareType = transport.getFirmwareType();
		FirmwareVersion firmwareVersion = transport.getFirmwareVersion();
		// Without both type and version the API level cannot be judged, so the older API is
		// assumed.
		if (firmwareType == null || firmwareVersion == null) {
			return false;
		}

		return firmwareType.isGeneration4() 
				? firmwareVersion.isNewerThan(GEN4_V2_THRESHOLD) 
				: false;
	}
}
