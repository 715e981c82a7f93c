/*
 * Stand-in for the PyroScience optical pH sensor library (com.jalrivio.calibration.pyroscience),
 * which can't be had: only the members Ruskin calls.
 */
package com.jalrivio.calibration.pyroscience;

/**
 * The sensor's calibration registers, as stored (whole numbers): the temperature coefficients of
 * top, bottom, slope and pKa and the slope in millionths, pKa and its ionic strength terms in
 * thousandths; the low and high points' R in millionths, temperature in m°C and salinity in mg/L;
 * the pH offset in thousandths of pH.
 */
public record CalibrationRegisters(int topT, int bottomT, int slopeT, int slope, int pKaT, int pKa, int pKaIs1,
		int pKaIs2, int lowR, int lowTemperature, int lowSalinity, int highR, int highTemperature,
		int highSalinity, int offset) {

	/** Number of calibration registers. */
	static final int COUNT = 15;

	static CalibrationRegisters of(int[] r) {
		return new CalibrationRegisters(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10], r[11],
				r[12], r[13], r[14]);
	}

	/**
	 * The foil coefficients these registers define.
	 */
	public OpHSpotCoefficients spot() {
		return new OpHSpotCoefficients(pKa * 1e-3, slope * 1e-6, topT * 1e-6, bottomT * 1e-6, slopeT * 1e-6,
				pKaT * 1e-6, pKaIs1 * 1e-3, pKaIs2 * 1e-3);
	}
}
