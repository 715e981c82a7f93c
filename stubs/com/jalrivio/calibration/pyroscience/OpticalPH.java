/*
 * Stand-in for the PyroScience optical pH sensor library (com.jalrivio.calibration.pyroscience),
 * which can't be had: only the members Ruskin calls.
 */
package com.jalrivio.calibration.pyroscience;

/**
 * The optical pH model. The foil's indicator gives an optical signal R that follows pH along a
 * sigmoid between its protonated (bottom) and deprotonated (top) levels:
 *
 * <pre>
 * R = bottom(T) + (top(T) - bottom(T)) / (1 + 10^((pKa(T, I) - pH) / slope(T)))
 * pH = pKa(T, I) + slope(T) * log10((R - bottom(T)) / (top(T) - R)) + offset
 * </pre>
 *
 * with, for ΔT = T - 20 °C, top(T) = top + topT·ΔT, bottom(T) = bottom + bottomT·ΔT,
 * slope(T) = slope + slopeT·ΔT and pKa(T, I) = pKa + pKaT·ΔT - pKaIs1·√I / (1 + pKaIs2·√I), the
 * ionic strength I (mol/kg) coming from the salinity S (g/L) as I = 19.924·S / (1000 - 1.005·S).
 */
public final class OpticalPH {

	/** The temperature (°C) the coefficients are given at. */
	public static final double REFERENCE_TEMPERATURE = 20.0;

	/** Final pH shift of a fully hydrated foil. */
	static final double HYDRATION_SHIFT = -0.05;
	/** Hydration time constant at the reference temperature (ms): 7 days. */
	static final double HYDRATION_TAU_MILLIS = 7 * 24 * 3600e3;
	/** Fraction of the indicator bleached by one measurement. */
	static final double BLEACHING_PER_MEASUREMENT = 2e-7;

	private OpticalPH() {
	}

	/**
	 * Ionic strength (mol/kg) of sea water of the given salinity (g/L).
	 */
	public static double ionicStrength(double salinity) {
		return 19.924 * salinity / (1000.0 - 1.005 * salinity);
	}

	static double pKa(OpHSpotCoefficients spot, double temperature, double salinity) {
		double root = Math.sqrt(Math.max(0.0, ionicStrength(salinity)));
		return spot.pKa() + spot.pKaT() * (temperature - REFERENCE_TEMPERATURE)
				- spot.pKaIs1() * root / (1.0 + spot.pKaIs2() * root);
	}

	static double slope(OpHSpotCoefficients spot, double temperature) {
		return spot.slope() + spot.slopeT() * (temperature - REFERENCE_TEMPERATURE);
	}

	/**
	 * The pH a reading gives.
	 *
	 * @param r the optical signal
	 * @param temperature °C
	 * @param salinity g/L
	 * @param offset pH added at the end (the offset calibration)
	 * @return the pH, NaN when R lies outside the foil's range (bottom..top) or an input is NaN
	 */
	public static double pH(OpHSpotCoefficients spot, OpHCalibrationResult result, double r, double temperature,
			double salinity, double offset) {
		double dt = temperature - REFERENCE_TEMPERATURE;
		double top = result.top() + spot.topT() * dt;
		double bottom = result.bottom() + spot.bottomT() * dt;
		double ratio = (r - bottom) / (top - r);
		if (!(ratio > 0) || Double.isInfinite(ratio)) {
			return Double.NaN;
		}
		return pKa(spot, temperature, salinity) + slope(spot, temperature) * Math.log10(ratio) + offset;
	}

	/**
	 * The share of the indicator that is deprotonated at a pH: 0 at the bottom, 1 at the top.
	 */
	static double deprotonated(OpHSpotCoefficients spot, OpHCalibrationPoint point) {
		double exponent = (pKa(spot, point.temperature(), point.salinity()) - point.pH())
				/ slope(spot, point.temperature());
		return 1.0 / (1.0 + Math.pow(10.0, exponent));
	}

	/**
	 * Finds top and bottom (at the reference temperature) from two readings at different pH: each
	 * reading gives R = bottom(T)·(1 - f) + top(T)·f for its deprotonated share f, two linear
	 * equations in top and bottom.
	 *
	 * @throws IllegalArgumentException when the two readings do not tell top from bottom (same
	 *         deprotonated share) or an input is not finite
	 */
	public static OpHCalibrationResult calibrate(OpHSpotCoefficients spot, OpHCalibrationPoint low,
			OpHCalibrationPoint high) {
		double f1 = deprotonated(spot, low);
		double f2 = deprotonated(spot, high);
		double determinant = f1 - f2;
		if (!Double.isFinite(determinant) || Math.abs(determinant) < 1e-12) {
			throw new IllegalArgumentException("The calibration points do not determine the foil's range");
		}
		double y1 = low.r() - (low.temperature() - REFERENCE_TEMPERATURE)
				* (spot.topT() * f1 + spot.bottomT() * (1.0 - f1));
		double y2 = high.r() - (high.temperature() - REFERENCE_TEMPERATURE)
				* (spot.topT() * f2 + spot.bottomT() * (1.0 - f2));
		// f1·top + (1 - f1)·bottom = y1 and f2·top + (1 - f2)·bottom = y2
		double top = (y1 * (1.0 - f2) - y2 * (1.0 - f1)) / determinant;
		double bottom = (f1 * y2 - f2 * y1) / determinant;
		if (!Double.isFinite(top) || !Double.isFinite(bottom)) {
			throw new IllegalArgumentException("The calibration points are not finite");
		}
		return new OpHCalibrationResult(top, bottom);
	}

	/**
	 * The pH error from the foil's hydration: it approaches {@link #HYDRATION_SHIFT} with a time
	 * constant of 7 days at 20 °C that halves with every 10 °C warmer. Pressure and salinity do not
	 * act on it; a foil whose range (top - bottom) is not positive gives NaN.
	 *
	 * @param elapsed ms since the deployment's first sample
	 */
	public static double hydrationDrift(long elapsed, long samplePeriod, double pH, double temperature,
			double pressure, double salinity, double top, double bottom) {
		if (!Double.isFinite(pH) || !(top - bottom > 0)) {
			return Double.NaN;
		}
		double t = Double.isFinite(temperature) ? temperature : REFERENCE_TEMPERATURE;
		double tau = HYDRATION_TAU_MILLIS * Math.pow(2.0, -(t - REFERENCE_TEMPERATURE) / 10.0);
		return HYDRATION_SHIFT * (1.0 - Math.exp(-Math.max(0L, elapsed) / tau));
	}

	/**
	 * The pH error from photobleaching: every measurement bleaches a small share of the indicator,
	 * shrinking the foil's range from the top down; a reading then sits lower in the range than the
	 * calibration expects. After n = elapsed / samplePeriod measurements the range is
	 * s = (1 - k)^n of what it was, and a reading at the deprotonated share f = top / (top + bottom)
	 * is read at s·f, an error of log10(s·f / (1 - s·f)) - log10(f / (1 - f)) pH (slope 1).
	 */
	public static double photodegradationDrift(long elapsed, long samplePeriod, double pH, double temperature,
			double pressure, double salinity, double top, double bottom) {
		if (!Double.isFinite(pH) || !(top - bottom > 0) || samplePeriod <= 0) {
			return Double.NaN;
		}
		double measurements = Math.max(0L, elapsed) / (double) samplePeriod;
		double remaining = Math.pow(1.0 - BLEACHING_PER_MEASUREMENT, measurements);
		double f = 1.0 / (1.0 + (bottom / top));
		double bleached = remaining * f;
		return Math.log10(bleached / (1.0 - bleached)) - Math.log10(f / (1.0 - f));
	}
}
