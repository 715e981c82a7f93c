package com.jalrivio.ruskin.common.validation;

/**
 * Implementation for a naming constraints validator applied to L3.5 configurations.
 */
public class L3_5NamingConstraintsValidator extends NamingConstraintsValidator
{
	/**
	 * A string containing the non alphanumeric characters not allowed in names for l3.5 loggers
	 */
	private static final String INVALID_SPECIAL_CHARACTERS_REGEX = "[\\u0080-\\uFFFF !\"#\\$&%'()*\\,\\/;<=>?@\\[\\]\\\\^`{}|~]";

	/**
	 * Differs from the Gen4 set only by also rejecting '!' and space-adjacent characters listed
	 * here; anything from U+0080 upward is rejected in both.
	 */
	@Override
	protected String getInvalidSpecialCharactersRegex()
	{
		return INVALID_SPECIAL_CHARACTERS_REGEX;
	}
}
