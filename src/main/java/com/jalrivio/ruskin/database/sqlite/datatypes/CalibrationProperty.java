/*
 * Names calibration properties, each paired with the string key that getKey returns.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

public enum CalibrationProperty
{
	PRESSURE_HEAD("pressure.head");

	private String key;

	private CalibrationProperty(String key)
	{
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}
}
