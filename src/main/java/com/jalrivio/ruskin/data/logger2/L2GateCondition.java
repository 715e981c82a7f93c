/*
 * Names the three gate modes, each with a display name, and turns text into a mode by matching
 * either the constant name or the display name, ignoring case.
 */
package com.jalrivio.ruskin.data.logger2;

import java.util.Locale;

/**
 * Defines the gate mode used when the L2 twist's accelerometry option is installed.
 */
public enum L2GateCondition
{
	NONE("none"), THRESHOLDING("thresholding"), TWISTACTIVATION("twist activation");

	public static L2GateCondition stringToMode(final String qualifier)
	{
		for (final L2GateCondition mode : L2GateCondition.values())
		{
			// For example, both "TWISTACTIVATION" and "Twist Activation" match TWISTACTIVATION.
			if (qualifier.equalsIgnoreCase(mode.toString().toLowerCase(Locale.ROOT)) || qualifier.equalsIgnoreCase(mode.getName().toLowerCase(Locale.ROOT)))
			{
				return mode;
			}
		}
		// Text that matches no mode falls back to NONE rather than null.
		return NONE;
	}

	private String name;

	L2GateCondition(final String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
