/*
 * Extends the conductivity certificate by appending C1cal and K rows to the coefficients table,
 * except for the corr_cond3 equation, where the base table is returned unchanged. The factory
 * mirrors the superclass factory, building the certificate before returning it.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ConductivityCalibrationInformation;
import com.jalrivio.ruskin.data.pdf.PdfTable;

import java.io.IOException;
import java.util.Locale;

public class CCalSaildronePDFCertificate extends CCalPDFCertificate {
	
	public static CCalSaildronePDFCertificate getCertificate(final ConductivityCalibrationInformation calibrationInfo,
			 final String filename, 
			 final String loggerSerial, 
			 final long loggingStart,
			 final long issueDate,
			 final boolean freshWaterConductivity) throws IOException {
		final CCalSaildronePDFCertificate certificate = new CCalSaildronePDFCertificate(calibrationInfo, loggerSerial, filename, loggingStart, issueDate, freshWaterConductivity);
		certificate.buildCertificate();
		return certificate;
	}
	
	/**
	 * Private, so getCertificate is the only way to create this variant, and every instance it
	 * returns is built.
	 */
	private CCalSaildronePDFCertificate(final ConductivityCalibrationInformation calibrationInfo, final String loggerSerial, final String filename, final long loggingStart, final long issueDate, final boolean freshWaterConductivity) {
		// The superclass receives the filename first, then the logger serial.
		super(calibrationInfo, filename, loggerSerial, loggingStart, issueDate, freshWaterConductivity);
	}
	
	@Override
	protected PdfTable createCoefficientsTable() {
		final PdfTable table = super.createCoefficientsTable();
		if("corr_cond3".equals(calibrationInfo.getCalibration().getEquation())) {
			return table;
		}
		final KFactor kFactor = calibrationInfo.getKFactor();
		// C1cal is core coefficient 1 divided by the K factor; for example a coefficient of 0.5
		// with K = 2 gives 0.25.
		final double c1cal = calibrationInfo.getCalibration().getCoreCoefficients()[1] / kFactor.getValue();
		// The table has two columns, so each label-and-value pair of cells forms one row; values
		// use English number formatting.
		addCoefficientCell(table, TABLE_VALUE_SMALL_TEXT_8, "C1cal:");
		addCoefficientCell(table, TABLE_VALUE_SMALL_TEXT_8, L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(c1cal, Locale.ENGLISH));
		addCoefficientCell(table, TABLE_VALUE_SMALL_TEXT_8, "K:");
		addCoefficientCell(table, TABLE_VALUE_SMALL_TEXT_8, L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(kFactor.getValue(), Locale.ENGLISH));
		return table;
	}
}
