/*
 * Extends the conductivity certificate for a variant that adds a K factor, unless the
 * calibration's equation is "corr_cond3"; for that equation, both overrides return the parent's
 * result unchanged. For every other equation, a second equation graphic is stamped over the
 * parent's, and rows for C1cal and K are appended to the coefficients table. Plots are 130 points
 * tall instead of 140 when temperature correction is required.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.pdf.PdfPTable;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.util.Locale;

/**
 * Implementation of PDFCertificate for Conductivity core calibrations with
 * Saildrone. Contains all the calibration information available to the user.
 */

public class CCalSaildronePDFCertificate extends CCalPDFCertificate {

	/**
	 * Constructs and returns a conductivity core Saildrone calibration
	 * formatted certificate from the provided RSKDataset.
	 * 
	 * @param dataset
	 *            The RSKDataset.
	 */
	public CCalSaildronePDFCertificate(RSKDataset dataset) {
		super(dataset);
	}

	@Override
	protected byte[] addEquation(byte[] bytes) {
		if ("corr_cond3".equals(calibrationInfo.getCalibration().getEquation())) {
			return super.addEquation(bytes);
		} else {
			// The parent's graphic is applied first, and the extra graphic is then stamped onto
			// those bytes, so both appear.
			return addEquation(super.addEquation(bytes), "icons/factory/certificate/corr_cond_C1_with_K_equation.pdf", 340, -150);
		}
	}



	@Override
	protected PdfPTable createCoefficientsTable() {
		PdfPTable table = super.createCoefficientsTable();
		if ("corr_cond3".equals(calibrationInfo.getCalibration().getEquation())) {
			return table;
		} else {
			KFactor k = calibrationInfo.getKFactor();
			// C1cal is core coefficient index 1 divided by K; for example, 0.5 with K = 1.25 gives
			// 0.4. This needs at least two core coefficients. A K of zero gives an infinite or NaN
			// result rather than an exception.
			double c1cal = calibrationInfo.getCalibration().getCoreCoefficients()[1] / k.getValue();
	
			// Each pair of cells fills the table's two columns as one label/value row.
			addCoefficientCell(table, TABLE_VALUE_SMALL_TEXT_8, "C1cal:");
			addCoefficientCell(table, TABLE_VALUE_SMALL_TEXT_8, L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(c1cal, Locale.ENGLISH));
			addCoefficientCell(table, TABLE_VALUE_SMALL_TEXT_8, "K:");
			addCoefficientCell(table, TABLE_VALUE_SMALL_TEXT_8, L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(k.getValue(), Locale.ENGLISH));
			return table;
		}
	}

	@Override
	protected int getPlotHeight() {
		return calibrationInfo.getCalibration().isCorrectionRequired() ? 130 : 200;
	}
}
