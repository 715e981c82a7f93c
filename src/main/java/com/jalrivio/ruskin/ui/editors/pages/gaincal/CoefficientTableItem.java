/*
 * Immutable row for one coefficient of one channel: its value, whether it is failing, and a limit
 * description, all fixed by the constructor.
 */
package com.jalrivio.ruskin.ui.editors.pages.gaincal;

public class CoefficientTableItem
{
	private final boolean failing;
	private final String limitDescription;


	public CoefficientTableItem(String channel, String coefficient, double value, boolean failing, String limitDescription)
	{
		this.channel = channel;
		this.coefficient = coefficient;
		this.value = value;
		this.failing = failing;
		this.limitDescription = limitDescription;
	}

	/**
	 * Declared after the constructor but final like the fields above, so each is assigned exactly
	 * once there.
	 */
	private final String channel;
	private final String coefficient;
	private final double value;


	public String getChannel()
	{
		return channel;
	}


	public String getCoefficient()
	{
		return coefficient;
	}


	public double getValue()
	{
		return value;
	}


	public boolean isFailing()
	{
		return failing;
	}


	public String getLimitDescription()
	{
		return limitDescription;
	}
}
