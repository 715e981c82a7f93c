/*
 * Mutable record for one calibration plateau: a conductivity value, a sample index, a standard
 * deviation and an enabled flag.
 */
package com.jalrivio.ruskin.ui.editors.pages.ccal.tritech;

public class CcalPlateauData
{
	private double conductivityValue;
	private int index;
	private double standardDeviation;
	private boolean enabled = true;

	public CcalPlateauData()
	{
		// -1 is the index before any setSampleIndex call; enabled starts true and both doubles
		// start at 0.
		index = -1;
	}


	public double getConductivityValue()
	{
		return conductivityValue;
	}


	public int getSampleIndex()
	{
		return index;
	}


	public double getStandardDeviation()
	{
		return standardDeviation;
	}


	public boolean isEnabled()
	{
		return enabled;
	}


	public void setConductivityValue(double avgVoltageRatio)
	{
		conductivityValue = avgVoltageRatio;
	}


	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}


	public void setSampleIndex(int sampleIndex)
	{
		index = sampleIndex;
	}


	public void setStandardDeviation(double standardDeviation)
	{
		this.standardDeviation = standardDeviation;
	}

}
