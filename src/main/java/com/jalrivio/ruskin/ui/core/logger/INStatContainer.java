/*
 * Supplies a single int value through getNStat; nothing else is required.
 */
package com.jalrivio.ruskin.ui.core.logger;

public interface INStatContainer
{
	public int getNStat();
}
