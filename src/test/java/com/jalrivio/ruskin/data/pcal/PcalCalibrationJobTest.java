package com.jalrivio.ruskin.data.pcal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;

import org.junit.jupiter.api.Test;

/**
 * The PCal job (pressure calibration tab): the cubic core coefficients fitted from the enabled
 * plateaux of the warm region, each plateau's error in dbar and in % of the gauge's full scale,
 * and no fit from fewer than four plateaux.
 */
class PcalCalibrationJobTest {

	/**
	 * Core coefficients c0 to c3 of the cubic the reference pressures are made from; the fit must
	 * recover them.
	 */
	private static final double[] C = { -10.1, 2050.0, 30.0, -4.0 };

	private static PCalDataPoint plateau(int index, double raw) {
		PCalDataPoint point = new PCalDataPoint(index);
		point.setEnabled(true);
		point.setRawValue(raw);
		// An exact cubic in raw, so a fit of four or more plateaux returns C up to rounding.
		point.setReferencePressureInDbar(C[0] + C[1] * raw + C[2] * raw * raw + C[3] * raw * raw * raw);
		return point;
	}

	private static PCalModel model(PCalDataPoint... points) {
		PCalModel model = new PCalModel(2);
		// The coefficients the plateaux are read with: 0, 2000, 0, 0, that is 2000 dbar per raw
		// unit.
		model.setCalibration(new L2GenericCalibration(0, new double[] { 0, 2000, 0, 0 }, new double[0], new int[0], "cubic_pres", 2));
		// A full scale of 1,000 dbar; the percent error divides by it.
		model.setGaugePressure(new PCalMensorValues("1,000 dbar"));
		model.setWarmRegionPoints(points);
		model.setCoreSelectionPoints(points);
		return model;
	}

	@Test
	void cubicFromWarmRegionPlateaux() {
		PCalDataPoint[] points = new PCalDataPoint[6];
		for (int i = 0; i < points.length; i++) {
			// Raw values 0.005, 0.105, ... 0.505, so points[2] has raw 0.205.
			points[i] = plateau(i, 0.005 + 0.1 * i);
		}
		PCalModel model = model(points);
		model.calculateCoefficients();

		assertTrue(model.hasCalculatedCoefficients());
		assertArrayEquals(C, model.getCalibration().getCoreCoefficients(), 1e-6);
		// Errors are those of the coefficients the plateaux were read with (C = 0, 2000, 0, 0).
		double expected = 2000 * 0.205 - points[2].getReferencePressureInDbar();
		assertEquals(expected, points[2].getErrorInDbarUnCorrected(), 1e-9);
		// Percent of full scale: the dbar error * 100 / 1000.
		assertEquals(expected * 100 / 1000, points[2].getErrorInPercentFullScaleUnCorrected(), 1e-9);
	}

	@Test
	void fewerThanFourPlateauxKeepTheCoefficients() {
		PCalDataPoint[] points = { plateau(0, 0.1), plateau(1, 0.2), plateau(2, 0.3), plateau(3, 0.4) };
		// With one of four disabled only three plateaux remain, one short of a cubic fit.
		points[3].setEnabled(false);
		PCalModel model = model(points);
		model.calculateCoefficients();
		assertFalse(model.hasCalculatedCoefficients());
		// A delta of 0: the coefficients must be left exactly as they were.
		assertArrayEquals(new double[] { 0, 2000, 0, 0 }, model.getCalibration().getCoreCoefficients(), 0);
	}

	@Test
	void increasingDirectionOnFallingColdPlateaux() {
		// The cold plateaux only fall, and the warm run ends on an ordinary plateau.
		PCalModel model = model(plateau(0, 0.1), plateau(1, 0.2), plateau(2, 0.3));
		model.setAllColdRegionPoints(new PCalDataPoint[] { plateau(0, 0.4), plateau(1, 0.3), plateau(2, 0.2) });
		model.setDirection(PCalDirection.UP);
		// No cold plateau rises, so an upward direction selects none of them.
		assertEquals(0, model.getColdRegionSelectedPoints().length);
		assertEquals(3, model.getWarmRegionSelectedPoints().length);
	}
}
