package com.jalrivio.ruskin.data.factory.calibration.conductivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;

import org.junit.jupiter.api.Test;

/**
 * The CCal job as the conductivity analysis page runs it: cell constant from the resistor loop
 * and the 15 degree salinity bath, core coefficients C0/C1 fitted over the loop, X0/X1 from the
 * temperature points and the 25 degree bath, and residual checks.
 */
class ConductivityCalibrationJobTest {

	private static final double K = 4.2;
	private static final double C0 = 0.05;
	private static final double C1 = 60;

	/**
	 * The inverse of conductivity = C0 + C1 · ratio, e.g. 42.914 mS/cm gives (42.914 - 0.05) / 60
	 * = 0.7144.
	 */
	private static double ratioFor(double conductivity) {
		return (conductivity - C0) / C1;
	}

	private static SalinityBathInformation bath(int index, double temperature) {
		SalinityBathInformation bath = new SalinityBathInformation(index);
		bath.setBathTemperature(temperature);
		bath.setReferenceSalinity(35);
		bath.setCalibrationRegion(new CalibrationRegion(index, 0, 1, "bath " + index, ""));
		bath.setMeasuredVoltageRatio(ratioFor(ConductivityConversions.calculate_Conductivity(35, temperature)));
		return bath;
	}

	@Test
	void coefficientsAndCellConstantFromLoopAndBaths() {
		ResistorLoopInformation[] loop = new ResistorLoopInformation[6];
		for (int i = 0; i < loop.length; i++) {
			// Loop conductivities are 5, 17, 29, 41, 53 and 65 mS/cm.
			double conductivity = 5 + 12 * i;
			loop[i] = new ResistorLoopInformation(i);
			loop[i].setEnabled(true);
			// The resistance that yields this conductivity with cell constant K, e.g. 1000 · 4.2 /
			// 5 = 840.
			loop[i].setReferenceResistance(1000 * K / conductivity);
			loop[i].setMeasuredVoltageRatio(ratioFor(conductivity));
		}
		// One point off by 0.01 mS/cm, left out of the fit.
		loop[5].setMeasuredVoltageRatio(ratioFor(65.01));
		// Though left out of the fit, plateau 5 is still checked and must be flagged.
		loop[5].setEnabled(false);

		// The sensor reads 0.1 % more per degree above 15 degrees.
		double x0 = 0.02;
		TemperatureCorrectionInformation[] points = new TemperatureCorrectionInformation[4];
		for (int i = 0; i < points.length; i++) {
			// Points at 5, 13, 21 and 29 degrees.
			double t = 5 + 8 * i;
			// Conductivity 40 + x0 · t, e.g. t = 13 gives 40.26 mS/cm.
			points[i] = new TemperatureCorrectionInformation(t, ratioFor(40 + x0 * t), 0, 0, false);
		}

		ConductivityCalibrationInformation info = new ConductivityCalibrationInformation(1);
		info.setCalibration(new L2GenericCalibration(0, new double[] { 0, 1 }, new double[5], new int[0], "corr_cond", 1));
		info.setResistorLoopInformation(loop);
		info.setSalinityBathT15(bath(0, 15));
		info.setSalinityBathT25(bath(1, 25));
		info.setTemperatureCalibrationPoints(points);

		ConductivityConversions.updateCalculations(info);

		// The reference conductivity of 35 salinity at 15 degrees is about 42.914 mS/cm.
		assertEquals(42.914, info.getSalinityBathT15().getReferenceConductivity(), 0.01);
		assertEquals(K, info.getCellConstant(), 1e-6);
		assertEquals(C0, info.getCoreCoefficients()[0], 1e-6);
		assertEquals(C1, info.getCoreCoefficients()[1], 1e-6);
		double[] x = info.getCorrectionCoefficients();
		assertEquals(x0, x[0], 1e-6);
		assertEquals(15, x[3], 0);
		assertEquals(10, x[4], 0);
		// X1 is worked out from the X0 just fitted.
		assertEquals((info.getSalinityBathT25().getReferenceConductivity() - x0 * 10)
				/ info.getSalinityBathT25().getReferenceConductivity() - 1, 10 * x[1], 1e-9);
		// The enabled points lie exactly on the fitted line, so plateau 0 has no error.
		assertFalse(info.getAllLinearityPlateaus()[0].hasError());
		assertTrue(info.getAllLinearityPlateaus()[5].hasError());
		// The point at 21 degrees lies on the fitted correction, so its residual is zero.
		assertEquals(0, points[2].getResidual(), 1e-6);
	}
}
