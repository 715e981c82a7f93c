package com.jalrivio.ruskin.data.logger2;

import java.util.Locale;

/**
 * Enum for the directions used in directional sampling mode.
 */
public enum Direction
{
	/**
	 * The index is the logger's own encoding of the direction, not the enum ordinal, though both
	 * happen to match here.
	 */
	ASCENDING("Ascending", 0), DESCENDING("Descending", 1);

	/**
	 * Get a Direction instance by way of the specified integer parameter
	 * 
	 * @param index
	 *            The logger representation of the direction value
	 * @return The Direction instance matching the index value
	 */
	public static Direction getCondition(final int index)
	{
		for (final Direction condition : values())
		{
			if (condition.getIndex() == index)
			{
				return condition;
			}
		}

		// Returns null, not a default, when no direction has this index; callers must check.
		return null;
	}

	/**
	 * Get a Direction instance from the given String parameter.
	 * 
	 * @param test
	 *            the String parameter
	 * @return a Direction instance equivalent to the given String
	 */
	public static Direction getCondition(final String test)
	{
		for (final Direction condition : values())
		{
			// Case-insensitive match on the display name, using the root locale so locale case
			// rules cannot change the result; a null string throws.
			if (test.toLowerCase(Locale.ROOT).equals(condition.getName().toLowerCase(Locale.ROOT)))
			{
				return condition;
			}
		}

		// An unmatched name also yields null.
		return null;
	}

	/**
	 * The name of the direction.
	 */
	private final String name;

	/**
	 * The direction's index within the enumeration.
	 */
	private final int index;

	/**
	 * Creates the logger2 sampling direction with the given name.
	 * 
	 * @param name
	 *            the name of the logger2 sampling direction
	 * @param index
	 *            the logger2 sampling direction index within an enumeration
	 */
	Direction(final String name, final Integer index)
	{
		this.name = name;
		this.index = index;
	}

	/**
	 * Get the logger2's index upon which this Direction instance belongs.
	 * 
	 * @return the integer index
	 */
	public int getIndex()
	{
		return index;
	}

	/**
	 * Gets the name of the direction.
	 * 
	 * @return the name of the direction
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns whether the sampling is descending.
	 * 
	 * @return whether the sampling is descending
	 */
	public boolean isDescending()
	{
		return equals(DESCENDING);
	}
}
