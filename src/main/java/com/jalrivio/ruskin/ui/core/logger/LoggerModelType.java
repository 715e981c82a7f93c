/*
 * Marks a logger model as HARDWARE or UI, with a test for each.
 */
package com.jalrivio.ruskin.ui.core.logger;

public enum LoggerModelType
{
	HARDWARE, UI;

	public boolean isUi()
	{
		return this.equals(UI);
	}

	public boolean isHardware()
	{
		return this.equals(HARDWARE);
	}
}
