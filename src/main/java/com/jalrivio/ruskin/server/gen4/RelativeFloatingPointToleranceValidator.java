package com.jalrivio.ruskin.server.gen4;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Validates that the response of set commands has made the intended changes to the logger, by comparing a set command
 * with its response.
 * Validation fails if response values for any keys in the command differ from the command values by more than the relative floating point epsilon.
 * The relative floating point epsilon is based on single precision ({@code 2^-23 = 1.1920929e-7}).
 * The relative floating point tolerance does not claim to error-proof the stack against loss of precision,
 * it is just a significant improvement on absolutely comparing values.
 * <p>
 * Values are extracted using regex; names made of word characters (letters, digits, or underscores) to the LEFT of an equals sign (=),
 * followed by the first valid floating point number to the right of the equals sign.
 * Only the first value following an equals sign on the same command/response line is recognized and paired with the preceding key.
 */

public final class RelativeFloatingPointToleranceValidator
{
	private static final Logger LOG = Logger.getLogger(RelativeFloatingPointToleranceValidator.class);
	private static final int FLOAT_PRECISION_MANTISSA = 23;
	/**
	 * 2^-23 ≈ 1.19e-7, the spacing of single precision values near 1.0.
	 */
	private static final double FLOAT_PRECISION_EPSILON = Math.pow(2, -FLOAT_PRECISION_MANTISSA);
	/**
	 * Group 2 also accepts values with no digit before the point, such as ".5", and an exponent,
	 * such as "1e-3". A key repeated in the input keeps its last value.
	 */
	private static final Pattern KEY_VALUE_PATTERN = Pattern.compile("(\\w+)\\s*=\\s*([-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?)");// Get the first floating point to the right of an '=' to the right of key


	private RelativeFloatingPointToleranceValidator()
	{
		//no instantiation of this utility class
	}

	/**
	 * Validates that the response of a set command has made the intended changes to the logger.
	 * Validation fails if response values for keys in the command differ from the command values by more than
	 * the relative single precision epsilon.
	 * Values are extracted using regex; names made of word characters (letters, digits, or underscores) to the LEFT of an equals sign (=),
	 * followed by the first valid floating point number to the right of the equals sign.
	 * Only the first value following an equals sign on the same command/response line is recognized and paired with the preceding key.
	 *
	 * @param command The original command sent to the logger
	 * @param response The full response from the logger
	 * @return success - {@code true} if the response matches the intended changes of the command within single precision, {@code false} otherwise
	 */

	public static boolean validate(String command, String response)
	{
		// Null safety check
		if (command == null || response == null)
		{
			return false;
		}

		Map<String, Double> commandMap = extractKeyValues(command);
		Map<String, Double> responseMap = extractKeyValues(response);

		// The same leading keyword and the same key set are both required, so comparing by key
		// below never sees a key missing from the response.
		if (!isResponseForCommand(command, response, commandMap.keySet(), responseMap.keySet()))
		{
			return false;
		}

		return areKeyValuePairsWithinPrecision(commandMap, responseMap);
	}

	private static boolean areKeyValuePairsWithinPrecision(Map<String, Double> commandMap, Map<String, Double> responseMap)
	{
		// We know command and response have the same structure (keys), so iterate one set
		for (String key : commandMap.keySet())
		{
			double cmdVal = commandMap.get(key);
			// This unboxing can't hit a null, because the key sets were checked as equal.
			double respVal = responseMap.get(key);

			if (!areRelativelyEqualWithinFloatPrecision(cmdVal, respVal))
			{
				LOG.error(String.format("Value for key '%s' out of tolerance: command=%s, response=%s",
						key, cmdVal, respVal));
				return false;
			}
		}

		return true;
	}


	/**
	 * Extracts all keys and values from an input using a regex pattern<p>
	 * Regex matches keys and values using the format key=value where value is the first valid floating point number following '='.<p>
	 *
	 * @param input The string to parse
	 * @return A Map of keys to values, where the value is the first floating point after an '=' directly following key.
	 */
	private static Map<String, Double> extractKeyValues(String input)
	{
		Map<String, Double> map = new HashMap<>();
		Matcher matcher = KEY_VALUE_PATTERN.matcher(input);

		while (matcher.find())
		{
			map.put(matcher.group(1), Double.parseDouble(matcher.group(2)));
		}

		return map;
	}

	/**
	 * A helper method to identify the leading keyword of a given string.
	 * Delimited by the first occurrence of a space (' ').
	 * If no space is found, the entire string is returned as the keyword.
	 */

	private static String extractFirstKeyword(String input)
	{
		String trimmed = input.trim();
		int firstSpace = trimmed.indexOf(' ');
		// A leading space can't occur after trim, so firstSpace > 0 covers every match.
		return (firstSpace > 0) ? trimmed.substring(0, firstSpace) : trimmed;
	}

	private static boolean isResponseForCommand(String command, String response, Set<String> commandKeySet, Set<String> responseKeySet)
	{
		// Equal empty key sets pass, so a command with no key=value pairs validates on its keyword
		// alone.
		return (extractFirstKeyword(command).equals(extractFirstKeyword(response))
					&& (commandKeySet.equals(responseKeySet)));
	}

	private static boolean areRelativelyEqualWithinFloatPrecision(double a, double b)
	{
		// The response value is the divisor. A zero response matches only a zero command, which
		// also avoids dividing by zero.
		if (b == 0)
		{
			if (a == 0)
			{
				return true; // avoid division-by-zero
			}
			else
			{
				return false;
			}
		}

		// Example: a = 1.0000001 and b = 1.0 give a ratio of 1.0000001, so the difference of 1e-7
		// is within 1.19e-7 and passes.
		if (Math.abs((a / b) - 1) <= FLOAT_PRECISION_EPSILON)
		{
			return true;
		}

		return false;
	}
}
