package com.jalrivio.ruskin.common.validation;

/**
 * Implementation for a naming constraints validator applied to Gen4 configurations.
 */
public class Gen4NamingConstraintsValidator extends NamingConstraintsValidator
{
	/**
	 * A string containing the non alphanumeric characters not allowed in names for gen4 loggers
	 */
	private static final String INVALID_SPECIAL_CHARACTERS_REGEX = "[\\u0080-\\uFFFF \"#\\$&%'()*\\,\\/;<=>?@\\[\\]\\\\^`{}|~]";

	/**
	 * The only difference between the two subclasses is the regex; this one does not reject '!',
	 * unlike the L3.5 set.
	 */
	@Override
	protected String getInvalidSpecialCharactersRegex()
	{
		return INVALID_SPECIAL_CHARACTERS_REGEX;
	}
}
