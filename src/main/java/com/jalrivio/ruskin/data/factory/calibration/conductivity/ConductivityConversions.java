package com.jalrivio.ruskin.data.factory.calibration.conductivity;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class can be used to convert individual conductivity values (taken or sampled individually) and to calculate calibration coefficients.
 */
public class ConductivityConversions {

	private static final double CONVERSION_FACTOR = 42.914; // This is the conversion factor used to convert conductivity ratio to conductivity.
	private static final double LINEARITY_RESIDUAL_ACCEPTANCE_THRESHOLD = 0.003; // Linearity range residuals less thank 0.003 are acceptable
	private static final double TEMPERATURE_CORRECTION_RESIDUAL_ACCEPTANCE_THRESHOLD = 0.006; // T Comp residuals less thank 0.006 are acceptable

	private static final double[] A_COEFFICIENTS = { 0.0286231, -0.000152423, -0.000173606, 0.0000382416,
			-0.0000045135, 0.000000207 };
	private static final double[] B_COEFFICIENTS = { -0.0000006065, 0.000001297, 0.0000002837, 0.00000005524,
			-0.00000001344, 0.0000000006470 };
	private static final double[] C_COEFFICIENTS = { 0.67661, 0.0200564, 0.000110426, -6.9698E-07, 1.0031E-09 };
	private static final double[] L_COEFFICIENTS = { 0.01497, 0.000317, -0.0000004 };

	public static double calculate_Conductivity(double salinity, double temperature_ITS90) {
		return calculate_R(salinity, temperature_ITS90) * CONVERSION_FACTOR;
	}

	private static double calculate_R(double salinity, double temperature_ITS90) {
		return calculate_rt(temperature_ITS90) * calculate_Rt(salinity, temperature_ITS90);
	}

	private static double calculate_rt(double temperature_ITS90) {
		return computeFactor(C_COEFFICIENTS, get_ITS68_Temperature(temperature_ITS90));
	}

	/**
	 * Salinity polynomials use powers in half steps, i.e. sqrt(S). tcomp is measured from 15
	 * degrees on the ITS-68 scale.
	 */
	private static double calculate_Rt(double salinity, double temperature_ITS90) {
		double A = computeFactorHalfSteps(A_COEFFICIENTS, salinity);
		double B = computeFactorHalfSteps(B_COEFFICIENTS, salinity);
		double L = computeFactorHalfSteps(L_COEFFICIENTS, salinity);

		double tcomp = get_ITS68_Temperature(temperature_ITS90) - 15.0;
		double value = tcomp / (1.0 + (L * tcomp)) * B;

		// Equals 1 at salinity 35 whatever the temperature.
		return 1 + (salinity - 35.0) * (A - value);
	}

	public static double calculateCellConstant(ResistorLoopInformation[] resistanceLoop,
			SalinityBathInformation bathInformation) {
		// Falls back to the preference value instead of fitting against an unreliable bath.
		if (bathInformation.hasErrors()) {
			// Cannot calculate cell constant reliably if the bath information is unreliable
			return RBRPreferences.getConductivityCalibrationCellConstant();
		}

		double[] x = new double[resistanceLoop.length];
		double[] y = new double[resistanceLoop.length];

		for (int i = 0; i < resistanceLoop.length; i++) {
			double referenceResistance = resistanceLoop[i].getReferenceResistance();
			x[i] = resistanceLoop[i].getMeasuredVoltageRatio();
			// Float.MAX_VALUE marks an unused loop point. It contributes y = 0 but still takes
			// part in the fit.
			if (referenceResistance == Float.MAX_VALUE) {
				// This point is unused in the calibration
				y[i] = 0;
			} else {
				y[i] = 1 / referenceResistance;
			}
		}

		double[] coefficients = GenerateCalibrationCoefficients.calculateCoefficients(x, y, false, 1);
		// A straight-line fit of conductance against voltage ratio, evaluated at the bath's ratio.
		// The bath conductivity divided by this conductance, scaled by 1/1000, gives the cell
		// constant.
		double value = coefficients[0] + coefficients[1] * bathInformation.getMeasuredVoltageRatio();

		return (bathInformation.getReferenceConductivity() / value) / 1000.0;
	}

	/**
	 * Calculate the core coefficients and, when both salinity baths are valid, recalculate the correction coefficients.
	 *
	 * @param info
	 */
	private static void calculateCoefficients(ConductivityCalibrationInformation info) {
		// Uses enabled plateaus only. Without core coefficients nothing later in this method is
		// computed.
		double[] coefficients = calculateCoreCoefficients(info.getEnabledLinearityPlateaus());
		if (coefficients == null) {
			return;
		}
		info.setCoreCoefficients(coefficients);

		// Correction coefficients need both baths valid. Otherwise the existing correction
		// coefficients are kept.
		if (info.getSalinityBathT15() == null || info.getSalinityBathT15().hasErrors()) {
			return;
		}

		if (info.getSalinityBathT25() == null || info.getSalinityBathT25().hasErrors()) {
			return;
		}

		updateCorrectionCoefficients(info);
	}

	/**
	 * Calculate the core coefficients from the supplied resistor loop calibration information
	 *
	 * @param info
	 *
	 * @return The core coefficients, or null if any enabled input is NaN
	 */
	private static double[] calculateCoreCoefficients(ResistorLoopInformation[] info) {
		List<Double> xList = new ArrayList<>();
		List<Double> yList = new ArrayList<>();

		// Get the list of all enabled inputs.
		for (ResistorLoopInformation data : info) {
			if (data.isEnabled()) {
				xList.add(data.getMeasuredVoltageRatio());
				yList.add(data.getReferenceConductivity());
			}
		}

		// List.contains uses Double.equals, which matches NaN, unlike ==.
		if (yList.contains(Double.NaN) || xList.contains(Double.NaN)) {
			return null;
		}

		double[] x = xList.stream().mapToDouble(d -> d).toArray();
		double[] y = yList.stream().mapToDouble(d -> d).toArray();

		return GenerateCalibrationCoefficients.calculateCoefficients(x, y, false, 1);
	}

	private static void calculateCorrectedConductivity1XCoefficients(ConductivityCalibrationInformation info) {
		double[] coeffs = info.getCorrectionCoefficients();

		// calculateX1 reads X0 from the stored calibration, so the new X0 is saved before X1 is
		// computed.
		coeffs[0] = calculateX0(info);
		info.setCorrectionCoefficients(coeffs);
		coeffs[1] = calculateX1(info);
		// Index layout differs per equation. Here the bath temperature goes in 7 and the pressure
		// in 8.
		coeffs[7] = info.getSalinityBathT15().getBathTemperature();
		coeffs[8] = info.getCalibrationPressure();

		info.setCorrectionCoefficients(coeffs);
	}

	private static void calculateCorrectedConductivity2XCoefficients(ConductivityCalibrationInformation info) {
		double[] coeffs = info.getCorrectionCoefficients();

		coeffs[0] = calculateX0(info);
		// calculateX1 reads X[0] from the stored calibration, so the new X0 must be saved before
		// X1 is computed.
		info.setCorrectionCoefficients(coeffs); // setCorrectionCoefficients must be called here!

		coeffs[1] = calculateX1(info);
		info.setCorrectionCoefficients(coeffs); // setCorrectionCoefficients must be called here!

		coeffs[5] = info.getSalinityBathT15().getBathTemperature();
		info.setCorrectionCoefficients(coeffs); // setCorrectionCoefficients must be called here!

		coeffs[6] = info.getCalibrationPressure();
		info.setCorrectionCoefficients(coeffs); // setCorrectionCoefficients must be called here!
	}

	private static void calculateCorrectedConductivity4XCoefficients(ConductivityCalibrationInformation info) {
		double[] coeffs = info.getCorrectionCoefficients();

		coeffs[0] = calculateX0(info);
		info.setCorrectionCoefficients(coeffs); // setCorrectionCoefficients must be called here!

		coeffs[1] = calculateX1(info);
		info.setCorrectionCoefficients(coeffs); // setCorrectionCoefficients must be called here!

		coeffs[6] = info.getSalinityBathT15().getBathTemperature();
		info.setCorrectionCoefficients(coeffs); // setCorrectionCoefficients must be called here!

		coeffs[7] = info.getCalibrationPressure();
		info.setCorrectionCoefficients(coeffs); // setCorrectionCoefficients must be called here!
	}

	/**
	 * Layout for corr_cond and unknown equations: X0, X1, X2, the T15 bath temperature, then the
	 * pressure.
	 */
	private static void calculateCorrectedConductivityXCoefficients(ConductivityCalibrationInformation info) {
		double[] coeffs = info.getCorrectionCoefficients();

		coeffs[0] = calculateX0(info);
		info.setCorrectionCoefficients(coeffs);
		coeffs[1] = calculateX1(info);
		coeffs[2] = calculateX2(info);

		coeffs[3] = info.getSalinityBathT15().getBathTemperature();
		coeffs[4] = info.getCalibrationPressure();

		info.setCorrectionCoefficients(coeffs);
	}

	private static void calculateResiduals(ConductivityCalibrationInformation info) {
		updateResistorLoopResiduals(info);
		updateTcompResiduals(info);
	}

	/**
	 * The correction coefficients X0, X1 and X2 can be calculated from the core coefficients c0, c1 and c2 and the calibration information.
	 *
	 * @param info
	 * @return
	 */
	private static double calculateX0(ConductivityCalibrationInformation info) {
		// Only c0 and c1 are used, so any K held in c2 does not affect the calculated values.
		double[] c = info.getCoreCoefficients();
		TemperatureCorrectionInformation[] tempInfo = info.getTemperatureCalibrationPoints();

		ArrayList<Double> xValues = new ArrayList<>();
		ArrayList<Double> yValues = new ArrayList<>();
		for (TemperatureCorrectionInformation element : tempInfo) {
			element.setCalculatedValue(computeFactor(Arrays.copyOf(c, 2), element.getVoltageRatio()));
			// Points with a bath temperature of zero or below still get a calculated value but are
			// left out of the fit.
			if (element.getBathTemperature() > 0) {
				xValues.add(element.getBathTemperature());
				yValues.add(element.getCalculatedValue());
			}
		}
		// Linear fit of the calculated values against bath temperature; X0 is the slope

		double[] x = GenerateCalibrationCoefficients.calculateCoefficients(
				xValues.stream().mapToDouble(Double::doubleValue).toArray(),
				yValues.stream().mapToDouble(Double::doubleValue).toArray(), false, 1);
		// Returns 0 when the fit yields fewer than two coefficients.
		return x != null && x.length >= 2 ? x[1] : 0;
	}

	/**
	 * The correction coefficients X0, X1 and X2 can be calculated from the core coefficients c0, c1 and c2 and the calibration information.
	 *
	 * @param info
	 * @return
	 */
	private static double calculateX1(ConductivityCalibrationInformation info) {
		double[] X = info.getCorrectionCoefficients();
		double[] c = info.getCoreCoefficients();
		SalinityBathInformation bath = info.getSalinityBathT25();

		/* calculate an X1 for the 25 degree R values */
		double calibratedValueIn25DegreeBath = computeFactor(Arrays.copyOf(c, 2), bath.getMeasuredVoltageRatio());

		// The 15 degree bath is the temperature origin, so X1 is a relative error per degree above
		// it.
		double tcomp = bath.getBathTemperature() - info.getSalinityBathT15().getBathTemperature();
		double value = calibratedValueIn25DegreeBath - X[0] * tcomp;

		value = (value / bath.getReferenceConductivity()) - 1;

		// Avoid dividing by zero when both baths have the same temperature
		return tcomp == 0 ? 0 : value / tcomp;
	}

	/**
	 * The correction coefficients X0, X1 and X2 can be calculated from the core coefficients c0, c1 and c2 and the calibration information.
	 *
	 * @param info
	 * @return
	 */
	private static double calculateX2(ConductivityCalibrationInformation info) {
		double[] X = info.getCorrectionCoefficients();

		// Keeps an existing finite X2 and replaces only a non-finite one with the default.
		if (!Double.isFinite(X[2])) {
			X[2] = 0.6E-6;
		}
		return X[2];
	}

	/**
	 * Computes a polynomial for the given coefficients and data.
	 *
	 * @param coefficient
	 *            Array containing the polynomial coefficients.
	 * @param data
	 *            The data over which to compute the polynomial.
	 * @return The result of the calculation.
	 */
	private static final double computeFactor(double[] coefficient, double data) {
		// Calculate factor for data
		double factor = 0;
		for (int i = 0; i < coefficient.length; i++) {
			factor = factor + (coefficient[i] * Math.pow(data, i));
		}
		return factor;
	}

	private static double computeFactorHalfSteps(double[] coefficient, double data) {

		// Calculate factor for data
		double factor = 0;
		for (int i = 0; i < coefficient.length; i++) {
			factor = factor + coefficient[i] * Math.pow(data, i / 2.0);
		}
		return factor;
	}

	/**
	 * Conversion from ITS-90 to ITS-68
	 *
	 * @param temperature_ITS90
	 * @return
	 */
	private static final double get_ITS68_Temperature(double temperature_ITS90) {
		// Linear scaling by 1.00024, e.g. 25.0 becomes 25.006.
		return temperature_ITS90 * 1.00024;
	}

	/**
	 * Order matters: the bath conductivities feed the cell constant, the cell constant feeds the
	 * loop reference conductivities, and those feed the coefficient fit and then the residuals.
	 */
	public static ConductivityCalibrationInformation updateCalculations(ConductivityCalibrationInformation info) {

		updateConductivity(info.getSalinityBathT15());
		updateConductivity(info.getSalinityBathT25());
		updateCellConstant(info);
		updateReferenceConductivity(info.getAllLinearityPlateaus(), info.getCellConstant());
		calculateCoefficients(info);
		calculateResiduals(info);

		return info;
	}

	private static void updateCellConstant(ConductivityCalibrationInformation info) {
		if (info.getSalinityBathT15() == null) {
			return;
		}

		info.setCellConstant(calculateCellConstant(info.getEnabledLinearityPlateaus(), info.getSalinityBathT15()));
	}

	private static void updateConductivity(SalinityBathInformation info) {
		if (info == null) {
			return;
		}

		info.setReferenceConductivity(
				calculate_Conductivity(info.getReferenceSalinity(), info.getBathTemperature()));

		info.checkForErrors();
	}

	private static void updateCorrectionCoefficients(ConductivityCalibrationInformation info) {
		switch (info.getCalibration().getEquation()) {
			case "corr_cond1":
				calculateCorrectedConductivity1XCoefficients(info);
				break;
			case "corr_cond2":
			case "corr_cond3":
				calculateCorrectedConductivity2XCoefficients(info);
				break;
			case "corr_cond4":
				calculateCorrectedConductivity4XCoefficients(info);
				break;
			case "corr_cond":
			default:
				calculateCorrectedConductivityXCoefficients(info);
		}
	}

	private static void updateReferenceConductivity(ResistorLoopInformation[] info,
			double cellConstant) {
		for (ResistorLoopInformation resistor : info) {
			if (resistor.getReferenceResistance() == Float.MAX_VALUE) {
				resistor.setReferenceConductivity(0);
			} else {
				resistor.setReferenceConductivity(
						1000 * cellConstant / resistor.getReferenceResistance());
			}
		}
	}

	private static void updateResistorLoopResiduals(ConductivityCalibrationInformation info) {
		ResistorLoopInformation[] linearity = info.getAllLinearityPlateaus();
		double[] c = info.getCoreCoefficients();

		for (ResistorLoopInformation element : linearity) {
			// c1 converts a voltage-ratio standard deviation into conductivity units.
			element.setStandardDeviationInRealUnits(c[1] * element.getMeasuredStandardDeviation());
			element.setCalculatedConductivity(computeFactor(Arrays.copyOf(c, 2), element.getMeasuredVoltageRatio()));
			element.setResiduals(element.getCalculatedConductivity() - element.getReferenceConductivity());
			element.setHasError(Math.abs(element.getResiduals()) > LINEARITY_RESIDUAL_ACCEPTANCE_THRESHOLD);
		}
	}

	/**
	 * Update the temperature compensation residuals
	 *
	 * The midpoint of the residual range is removed and the residuals are then compared to a threshold
	 *
	 * @param info
	 */
	private static void updateTcompResiduals(ConductivityCalibrationInformation info) {
		double[] x = info.getCorrectionCoefficients();
		TemperatureCorrectionInformation[] tcompData = info.getTemperatureCalibrationPoints();

		// Calculate the residuals and the minimum and maximum of the residuals
		double min = Double.MAX_VALUE;
		// min starts at Double.MAX_VALUE, not negative infinity. With no points, the midpoint is
		// not finite, and the second loop does not run.
		double max = Double.NEGATIVE_INFINITY;
		double median = 0;
		for (TemperatureCorrectionInformation element : tcompData) {
			// x[3] is the T15 slot only in the corr_cond layout. Other equations store other
			// values at index 3.
			double temperatureDifference = element.getBathTemperature() - x[3];
			double residual = element.getCalculatedValue() - (x[0] * temperatureDifference);
			element.setResidual(residual);
			max = Math.max(max, residual);
			min = Math.min(min, residual);
		}
		// This is the midpoint of the range, not a median. Subtracting it centres the residuals
		// around zero before the threshold test.
		median = min + (max - min) / 2;

		// Compare the residuals (midpoint removed) with the threshold
		for (TemperatureCorrectionInformation element : tcompData) {
			element.setResidual(element.getResidual() - median);
			element.setHasError(Math.abs(element.getResidual()) > TEMPERATURE_CORRECTION_RESIDUAL_ACCEPTANCE_THRESHOLD);
		}
	}
}
