/*
 * Fixed table of PA10 calibration criteria keyed by an integer pressure rating, with each entry
 * naming a sensor and three tolerance figures. fromRating is the only lookup, and callers then
 * read the figures through the getters.
 */
package com.jalrivio.ruskin.calibration.validation.pa10;

import com.jalrivio.ruskin.data.gen4.Pa10;

public enum Pa10PressureRange {
	/*         rating,    sensor,                       pa10 uncertainty, verification uncert, std dev tolerance
	   |         |          |                                 |                |                  |    */
	DBAR_20     (20,        Pa10.KELLER_30_DBAR,             0.015,           0.0154,            0.0006),
	DBAR_100    (100,       Pa10.KELLER_110_DBAR,            0.011,           0.0243,            0.003),
	DBAR_300    (300,       Pa10.KELLER_310_DBAR,            0.0311,          0.0692,            0.009),
	DBAR_1000   (1000,      Pa10.KELLER_1_000_DBAR,          0.1,             0.224,             0.03),
	DBAR_1250   (1250,      Pa10.KELLER_1_350_DBAR,          0.675,           0.678,             0.0375),
	DBAR_2000   (2000,      Pa10.KELLER_2_000_DBAR,          0.201,           0.45,              0.06),
	DBAR_6000   (6000,      Pa10.KELLER_6_000_DBAR,          0.601,           1.59,              0.12),
	DBAR_10000  (10000,     Pa10.KELLER_10_000_DBAR_REV,     1.0,             2.26,              0.3);
	
	/**
	 * Lookup key for fromRating; it is matched exactly and is held apart from the sensor constant.
	 */
	private final int rating;
	private final Pa10 sensor;
	private final double pa10Uncertainty;
	private final double verificationUncertainty;
	private final double standardDeviationTolerance;
	
	private Pa10PressureRange(int rating, Pa10 sensor, double pa10Uncertainty, double verificationUncertainty, double standardDeviationTolerance) {
		this.rating = rating;
		this.sensor = sensor;
		this.pa10Uncertainty = pa10Uncertainty;
		this.verificationUncertainty = verificationUncertainty;
		this.standardDeviationTolerance = standardDeviationTolerance;
	}
	
	public static Pa10PressureRange fromRating(int rating) {
		// Linear scan over all eight constants; the ratings are distinct, so at most one matches.
		for (Pa10PressureRange range : Pa10PressureRange.values()) {
			if (range.rating == rating) {
				return range;
			}
		}
		// A rating not in the table, such as 500, throws instead of returning null, so callers
		// need no null check but must handle the exception.
		throw new IllegalStateException("No PA10 calibration criteria defined for pressure rating: " + rating);
	}
	
	public double getPa10Uncertainty() {
		return pa10Uncertainty;
	}
	
	public int getRating() {
		return rating;
	}
	
	public Pa10 getSensor() {
		return sensor;
	}
	
	public double getStandardDeviationTolerance() {
		return standardDeviationTolerance;
	}
	
	public double getVerificationUncertainty() {
		return verificationUncertainty;
	}
}
