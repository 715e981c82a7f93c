package com.jalrivio.ruskin.ui.core.logger;

/**
 * Used to indicate whether or not a given schedule is allowed, despite being technically supported.
 */
public enum Schedule
{
	/**
	 * Ranks how acceptable a schedule is, from ERROR to OKAY, with UNKNOWN when undecided.
	 */
	ERROR, FORBIDDEN, WARNING, OKAY, UNKNOWN
}
