/*
 * Holds conductivity calibration inputs and results: device-under-test plateaus, reference
 * plateaus and coefficients, all seeded with defaults by the constructor. Getters hand out the
 * live lists, so callers that edit them change this object.
 */
package com.jalrivio.ruskin.ui.editors.pages.ccal.tritech;

import java.util.ArrayList;
import java.util.List;

public class CcalData
{
	/**
	 * Fixed at 30, and getNumberOfSamplesToAverage returns it unchanged; the class has no setter
	 * for it.
	 */
	private static final int numberOfAveragedSamples = 30;
	private List<CcalPlateauData> deviceUnderTestPlateaus;
	private List<CcalPlateauData> referencePlateaus;
	private List<Double> coefficients;

	public CcalData()
	{
		fillDefaultPlateaus();
		fillDefaultCoefficients();
	}


	private void fillDefaultCoefficients()
	{
		coefficients = new ArrayList<>();
		coefficients.add(0.);
		coefficients.add(0.);
	}


	/**
	 * Seeds two device-under-test plateaus and one reference plateau, each starting with sample
	 * index -1.
	 */
	private void fillDefaultPlateaus()
	{
		deviceUnderTestPlateaus = new ArrayList<CcalPlateauData>();
		deviceUnderTestPlateaus.add(new CcalPlateauData());
		deviceUnderTestPlateaus.add(new CcalPlateauData());

		referencePlateaus = new ArrayList<CcalPlateauData>();
		referencePlateaus.add(new CcalPlateauData());
	}


	public List<Double> getCoefficientList()
	{
		return coefficients;
	}


	/**
	 * Copies the list into a new array, so the two zero defaults give {0.0, 0.0}; a null list
	 * stored through setCoefficients makes this throw.
	 */
	public double[] getCoefficients()
	{
		return coefficients.stream().mapToDouble(Double::doubleValue).toArray();
	}


	public List<CcalPlateauData> getDeviceUnderTestPlateaus()
	{
		return deviceUnderTestPlateaus;
	}


	public int getNumberOfSamplesToAverage()
	{
		return numberOfAveragedSamples;
	}


	public List<CcalPlateauData> getReferencePlateaus()
	{
		return referencePlateaus;
	}


	public void setCoefficients(List<Double> coefficients)
	{
		this.coefficients = coefficients;
	}

}
