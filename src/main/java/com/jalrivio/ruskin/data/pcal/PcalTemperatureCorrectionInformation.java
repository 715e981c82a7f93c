/*
 * A plain holder for eight double values describing a pressure reading at a given bath temperature
 * and atmospheric pressure, with its error before and after correction, in dbar and as a share of
 * full scale. Each value is read and written only through its own getter and setter, with no
 * checks and no links between fields.
 */
package com.jalrivio.ruskin.data.pcal;

public class PcalTemperatureCorrectionInformation {
	/**
	 * Every field starts as NaN, so a value that was never set reads back as NaN. Any comparison
	 * with NaN is false, so callers must test with Double.isNaN rather than with == or <.
	 */
	private double atmPressure = Double.NaN;
	private double bathTemperature = Double.NaN;
	private double pressureVoltageRatio = Double.NaN;
	private double calculatedPressure = Double.NaN;
	private double nonCorrectedErrorInDbar = Double.NaN;
	private double nonCorrectedErrorinFullScale = Double.NaN;
	private double correctedErrorInDbar = Double.NaN;
	private double correctedErrorInFullScale = Double.NaN;
	
	
	public double getAtmPressure() {
		return atmPressure;
	}
	
	public double getBathTemperature() {
		return bathTemperature;
	}
	
	public double getCalculatedPressure() {
		return calculatedPressure;
	}
	
	public double getCorrectedErrorInDbar() {
		return correctedErrorInDbar;
	}
	
	public double getCorrectedErrorInFullScale() {
		return correctedErrorInFullScale;
	}
	
	public double getNonCorrectedErrorInDbar() {
		return nonCorrectedErrorInDbar;
	}
	
	public double getNonCorrectedErrorInFullScale() {
		return nonCorrectedErrorinFullScale;
	}
	
	public double getPressureVoltageRatio() {
		return pressureVoltageRatio;
	}
	
	public void setAtmPressure(double atmPressure) {
		this.atmPressure = atmPressure;
	}
	
	public void setBathTemperature(double bathTemperature) {
		this.bathTemperature = bathTemperature;
	}
	
	public void setCalculatedPressure(double calculatedPressure) {
		this.calculatedPressure = calculatedPressure;
	}
	
	public void setCorrectedErrorInDbar(double correctedErrorInDbar) {
		this.correctedErrorInDbar = correctedErrorInDbar;
	}
	
	public void setCorrectedErrorInFullScale(double correctedErrorInFullScale) {
		this.correctedErrorInFullScale = correctedErrorInFullScale;
	}
	
	public void setNonCorrectedErrorInDbar(double nonCorrectedErrorInDbar) {
		this.nonCorrectedErrorInDbar = nonCorrectedErrorInDbar;
	}
	
	/**
	 * The setter is spelled with a lowercase "in" while its getter uses "In", so callers need both
	 * spellings exactly as written.
	 */
	public void setNonCorrectedErrorinFullScale(double nonCorrectedErrorinFullScale) {
		this.nonCorrectedErrorinFullScale = nonCorrectedErrorinFullScale;
	}
	
	public void setPressureVoltageRatio(double pressureVoltageRatio) {
		this.pressureVoltageRatio = pressureVoltageRatio;
	}

}
