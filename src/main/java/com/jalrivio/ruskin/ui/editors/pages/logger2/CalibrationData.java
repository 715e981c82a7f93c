/*
 * Mutable holder for one calibration point shown as a table row: an enabled flag, a sample index,
 * a raw-or-calibrated display switch and a set of nullable averages, standard deviations, a
 * reference value and a residual. The Double fields start null and stay null until set, and
 * CalibrationPointProvider renders any null one as an empty cell. Both booleans start false, so a
 * new instance shows as an empty row until setEnabled(true) is called.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

public class CalibrationData
{
	private boolean enabled = false;
	/**
	 * Starts at 0 until setEnabled or setSampleIndex changes it.
	 */
	private int sampleIndex;
	private boolean displayRawValues = false;

	/**
	 * Boxed so a value can be absent (null) rather than 0; each starts null.
	 */
	private Double averageCalibratedValue;
	private Double averagePressureValue;
	private Double averageRawValue;
	private Double standardDeviationCalibratedValue;
	private Double standardDeviationRawValue;
	private Double referenceValue;
	private Double standardDeviationReferenceValue;
	private Double calibrationResidual;

	public Double getAverageCalibratedValue()
	{
		return averageCalibratedValue;
	}


	public Double getAveragePressureValue()
	{
		return averagePressureValue;
	}


	public Double getAverageRawValue()
	{
		return averageRawValue;
	}


	public Double getCalibrationResidual()
	{
		return calibrationResidual;
	}


	public Double getReferenceValue()
	{
		return referenceValue;
	}


	public int getSampleIndex()
	{
		return sampleIndex;
	}


	public Double getStandardDeviationCalibratedValue()
	{
		return standardDeviationCalibratedValue;
	}


	public Double getStandardDeviationRawValue()
	{
		return standardDeviationRawValue;
	}


	public Double getStandardDeviationReferenceValue()
	{
		return standardDeviationReferenceValue;
	}


	public boolean isDisplayRawValues()
	{
		return displayRawValues;
	}


	public boolean isEnabled()
	{
		return enabled;
	}


	public void setAverageCalibratedValue(Double averageCalibratedValue)
	{
		this.averageCalibratedValue = averageCalibratedValue;
	}


	public void setAveragePressureValue(Double averagePressureValue)
	{
		this.averagePressureValue = averagePressureValue;
	}


	public void setAverageRawValue(Double averageRawValue)
	{
		this.averageRawValue = averageRawValue;
	}


	public void setCalibrationResidual(Double calibrationResidual)
	{
		this.calibrationResidual = calibrationResidual;
	}


	public void setDisplayRawValues(boolean displayRawValues)
	{
		this.displayRawValues = displayRawValues;
	}


	/**
	 * Resets sampleIndex to -1 on every call, whether enabling or disabling, so setSampleIndex
	 * must come after setEnabled to keep an index.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		sampleIndex = -1;
	}


	public void setReferenceValue(Double referenceValue)
	{
		this.referenceValue = referenceValue;
	}


	public void setSampleIndex(int sampleIndex)
	{
		this.sampleIndex = sampleIndex;
	}


	public void setStandardDeviationCalibratedValue(Double standardDeviationCalibratedValue)
	{
		this.standardDeviationCalibratedValue = standardDeviationCalibratedValue;
	}


	public void setStandardDeviationRawValue(Double standardDeviationRawValue)
	{
		this.standardDeviationRawValue = standardDeviationRawValue;
	}


	public void setStandardDeviationReferenceValue(Double standardDeviationReferenceValue)
	{
		this.standardDeviationReferenceValue = standardDeviationReferenceValue;
	}


}
