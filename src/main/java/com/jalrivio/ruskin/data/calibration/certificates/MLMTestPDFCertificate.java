/*
 * Supplies a test report's contents: the text given to the constructor becomes the details
 * paragraph, stamped with the runtime operator and the current time, with fixed title strings and
 * no calibration ID.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.Paragraph;
import com.jalrivio.ruskin.common.RuntimeOptions;

public class MLMTestPDFCertificate extends PDFTestReport {
	
	private final String report;

	public MLMTestPDFCertificate(String report) {
		this.report = report;
	}


	@Override
	protected Integer getCalibrationID() {
		return null;
	}

	@Override
	protected long getMeasurementDate() {
		// The date is taken when the report is built, not from any logged measurement.
		return System.currentTimeMillis();
	}

	@Override
	protected String getMetadataTitle() {		
		return "Test report";
	}

	@Override
	public String getOperator() {
		return RuntimeOptions.getOperator();
	}
	
	@Override
	protected Paragraph getReportDetails() {
		Paragraph paragraph = new Paragraph(report,HELVETICA_10_NORMAL);
		// Leaves 20 points of space below the report text.
		paragraph.setSpacingAfter(20f);		
		return paragraph;
		
	}
	
	@Override
	protected String getSubject() {
		return "Test report";
	}
	
	@Override
	protected String getTitle() {
		return "MLM system test report";
	}
	
}
