/*
 * String constants naming sensor parameters; the private constructor keeps the class from being
 * instantiated.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

public class SensorParameters {
	public static final String FOILBATCH = "foilbatch";
	public static final String RANGE = "range";
	public static final String SERIAL = "serial";
	public static final String WAVELENGTH = "wavelength";

	private SensorParameters() {
		// prevent instantiation
	}
}
