/*
 * Renders one block of polling text as a PDF test report with fixed title and subject strings, no
 * calibration ID, the current clock time as its measurement date and the operator from runtime
 * options.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.pdf.PDFTestReport;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;

public class MLMPollingPDFCertificate extends PDFTestReport {
	
	private final String report;
	
	public MLMPollingPDFCertificate(String report) {
		this.report = report;
	}

	@Override
	protected Integer getCalibrationID() {
		return null;
	}

	@Override
	protected long getMeasurementDate() {
		return System.currentTimeMillis();
	}

	@Override
	protected String getMetadataTitle() {
		return "Polling report";
	}

	@Override
	public String getOperator() {
		return RuntimeOptions.getOperator();
	}

	@Override
	protected PdfParagraph getReportDetails() {
		PdfParagraph reportParagraph = new PdfParagraph(report, HELVETICA_10_NORMAL);
		reportParagraph.setSpacingAfter(20f);
		// The paragraph is appended to the report directly, so the method returns null rather than
		// handing it back.
		add(reportParagraph);
		return null;
	}

	@Override
	protected String getSubject() {
		return "Polling report";
	}

	@Override
	protected String getTitle() {
		return "MLM Polling Report";
	}

}
