package com.jalrivio.ruskin.data.pcal;

import java.util.Locale;

@SuppressWarnings("nls")
public enum PCalDeadweightValues {

	DBAR_10(	new double[] { Double.NaN, 5.9993, 8.999, 12.9985, 15.9982, 19.9977, 22.9974, 26.9969 },	   	 false, 15.0, "10 dbar"),
	DBAR_20(	new double[] { Double.NaN, 6.9992, 11.9986, 16.998, 21.9975, 26.9969, 31.9963, 36.9957 },  	 false, 15.0, "20 dbar"),
	DBAR_50(	new double[] { Double.NaN, 11.9986, 21.9975, 31.9963, 41.9952, 51.994, 61.9929, 71.9917 }, 	 false, 15.0, "50 dbar"),
	DBAR_100(	new double[] { Double.NaN, 21.9975, 21.9975, 41.9952, 61.9929, 81.9906, 101.9883, 131.9848,
			151.9825 }, false, 10.0, "100 dbar"),
	DBAR_200(	new double[] { Double.NaN, 46.9946, 86.99, 131.9848, 171.9802, 211.9756, 261.9699, 301.9653 }, 	 false, 15.0, "200 dbar"),
	DBAR_500(	new double[] { Double.NaN, 101.9883, 201.9768, 301.9653, 400.0432, 500.054, 650.0702, 750.081 },  false, 15.0, "500 dbar"),
	DBAR_1000(	new double[] { Double.NaN, 130, 280, 530, 780, 1030, 1230, 1430 },							     true,  3.0, "1,000 dbar"),
	DBAR_2000(	new double[] { Double.NaN, 280, 530, 1030, 1530, 2030, 2530, 2980 },							 true,  3.0, "2,000 dbar"),
	DBAR_4000(	new double[] { Double.NaN, 1400.42, 2654.19, 3906.42, 5204.9, 6500.46, 7701.62, 9152.13 }, 	 true,  -73.0, "4,000 dbar"),
	DBAR_6000(	new double[] { Double.NaN, 1400.42, 2654.19, 3906.42, 5204.9, 6500.46, 7701.62, 9152.13 }, 	 true,  -73.0, "6,000 dbar"),
	DBAR_10000(	new double[] { Double.NaN, 1400.42, 2654.19, 3906.42, 5204.9, 6500.46, 7701.62, 9152.13 }, 	 true,  -73.0, "10,000 dbar"),
	DBAR_11000(	new double[] { Double.NaN, 1400.42, 2654.19, 3906.42, 5204.9, 6500.46, 7701.62, 9152.13 },	 true,  -73.0, "11,000 dbar"),
	DBAR_COLD(  new double[] { Double.NaN, 2030, 2530, 2980, 3480, 3530, 3980, 4030, 4530 },					 true,  3.0, "cold");

	private double[] deadweightValues;
	private boolean highPressure;
	private double defaultHeight;
	private String text;

	/**
	 * Gets the value by text
	 *
	 * @param text
	 *            the name of the deadweight
	 * @return the matching value, or null if none matches
	 */
	public static PCalDeadweightValues get(String text) {
		// Matching ignores case using the root locale, so "COLD" finds DBAR_COLD whatever the
		// default locale is.
		if (text == null) {
			return null;
		}

		for (PCalDeadweightValues value : values()) {
			if (value.getText().toLowerCase(Locale.ROOT).equals(text.toLowerCase(Locale.ROOT))) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Constructor
	 *
	 * @param values
	 * @param highPressure
	 * @param height
	 * @param text
	 */
	private PCalDeadweightValues(double[] values, boolean highPressure, double height, String text) {
		deadweightValues = values;
		this.highPressure = highPressure;
		defaultHeight = height;
		this.text = text;
	}

	/**
	 * Converts a deadweight value in PSI to DBAR
	 *
	 * @param psiValue
	 *            the value in PSI
	 * @param atmPressure
	 *            the atmPressure in DBAR
	 * @param calTemp
	 *            temperature in C
	 * @param height
	 *            height in cm
	 * @return the value in DBAR, rounded to 4 decimal places
	 */
	public double getDeadweightValueInDBAR(double psiValue, double atmPressure, double calTemp, double height) {
		double dBarValue;
		if (highPressure) {
			// PSI to dbar with buoyancy (1.00005), temperature and gravity (9.80607 / 9.80665) corrections
			double fg = (1 + (0.000023 * (20 - calTemp)));
			dBarValue = psiValue * 1.00005 * 0.68947573 * 9.80607 / 9.80665 * fg + atmPressure - height / 100;
		} else {
			// PSI to dbar
			dBarValue = psiValue * 0.68947573 * 9.80607 / 9.80665 + atmPressure - height / 100;
		}

		// 4-decimal place rounding
		dBarValue = Double.parseDouble(String.format(Locale.ENGLISH, "%.4f", dBarValue));

		return dBarValue;
	}

	/**
	 * Returns the deadweight values
	 *
	 * @return a copy of the deadweight values in PSI
	 */
	public double[] getDeadweightValues() {
		return deadweightValues.clone();
	}

	/**
	 * Gets the deadweight values in DBAR
	 *
	 * @param atmPressure
	 *            atmPressure in dbar
	 * @param calTemp
	 *            temperature in C
	 * @param height
	 *            height of the test in cm
	 * @return the values in DBAR
	 */
	public double[] getDeadweightValuesInDBAR(double atmPressure, double calTemp, double height) {
		double dBarValues[] = new double[deadweightValues.length];

		for (int i = 0; i < dBarValues.length; ++i) {
			// NaN slots become the atmospheric pressure itself, so the point has no height or unit
			// correction applied.
			if (Double.isNaN(deadweightValues[i])) {
				dBarValues[i] = atmPressure;
			} else {
				dBarValues[i] = this.getDeadweightValueInDBAR(deadweightValues[i], atmPressure, calTemp, height);
			}
		}
		return dBarValues;
	}

	public double getDefaultHeight() {
		return defaultHeight;
	}

	public String getText() {
		return text;
	}

}
