/*
 * Holds one sensor channel's calibration record (serial, channel type and index, calibration date,
 * up to eight coefficients and an equation string) as a plain model for database mapping. The
 * coefficients live in one array that is exposed both as getC0 to getC7 and as a copied whole
 * array, and toString lists every public getter by reflection.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class used as the model for a SensorCalibration object for persisting to the database.
 *
 */
public class SensorCalibration {

	private String serial = "";
	private String channelType;
	private int channelindex;
	private long calibrationDate;
	/**
	 * Defaults to eight null entries, so an instance built with the no-argument constructor
	 * returns null from every getCn.
	 */
	private Double[] coeffs = new Double[8];
	private String ssType; 
	private String calibrationEquation;

	public SensorCalibration() {};
	
	public SensorCalibration(String ssType, String serial, String channelType, int channelIndex, long calibrationDate,
			Double [] coeffs, String calibrationEquation) {
		super();
		this.serial = serial;
		this.channelType = channelType;
		this.channelindex = channelIndex;
		this.calibrationDate = calibrationDate;
		// The array is cloned, so later changes to the caller's array do not reach this object;
		// the getCn methods index directly, so an array shorter than eight makes the higher
		// getters throw ArrayIndexOutOfBoundsException.
		this.coeffs = coeffs.clone(); 
		this.ssType = ssType;
		this.calibrationEquation = calibrationEquation;
	}
	
	public SensorCalibration(String ssType, String serial, String channelType, int channelIndex, long calibrationDate,
			Double c0, Double c1, Double c2, Double c3, Double c4, Double c5, Double c6, Double c7,
			String calibrationEquation) {
		super();
		this.serial = serial;
		this.channelType = channelType;
		this.channelindex = channelIndex;
		this.calibrationDate = calibrationDate;
		this.coeffs = new Double[]{c0, c1, c2, c3, c4, c5, c6, c7};
		this.ssType = ssType;
		this.calibrationEquation = calibrationEquation;
	}

	public Double getC0() {
		return coeffs[0];
	}
	
	public Double getC1() {
		return coeffs[1];
	}
	
	public Double getC2() {
		return coeffs[2];
	}
	
	public Double getC3() {
		return coeffs[3];
	}
	
	public Double getC4() {
		return coeffs[4];
	}
	
	public Double getC5() {
		return coeffs[5];
	}
	
	public Double getC6() {
		return coeffs[6];
	}
	
	public Double getC7() {
		return coeffs[7];
	}
	
	public long getCalibrationDate() {
		return calibrationDate;
	}

	public String getCalibrationEquation() {
		return calibrationEquation;
	}
	
	public int getChannelIndex() { 
		return channelindex; 
	}
	
	public String getChannelType() {
		return channelType;
	}
	
	public Double[] getCoeffs() {
		// Returns a copy, so callers cannot change the stored coefficients through it.
		return coeffs.clone();
	}

	public String getSerial() {
		return serial;
	}

	public String getSsType() {
		return ssType;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	@Override
	public String toString() {
		StringBuilder st = new StringBuilder();

		// A getter that fails ends the listing without an error, and the text built so far is
		// still returned.
		try {
			st.append("\n[");
			st.append(this.getClass().getSimpleName());
			st.append("]");

			// List the values of all public getters by reflection
			for (Method method : this.getClass().getMethods()) {
				String n = method.getName();
				if (n.startsWith("get") || n.startsWith("is")) {
					st.append("\n");
					st.append(n.replace("get", "").replace("is", ""));
					st.append(": ");
					st.append(method.invoke(this));
				}
			}

		} catch (IllegalAccessException | InvocationTargetException | NullPointerException e) {
		}

		return st.toString();
	}
}
