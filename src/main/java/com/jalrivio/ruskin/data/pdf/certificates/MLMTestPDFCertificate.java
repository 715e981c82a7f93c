/*
 * Builds a PDF system test report from one text block. The block is split at each "SSM:" marker so
 * that the leading section and every marked section get their own paragraph with spacing 20 after.
 * The date is the current time, the operator comes from runtime options and the calibration ID is
 * null.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.pdf.PDFTestReport;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;

public class MLMTestPDFCertificate extends PDFTestReport {
	
	private final String report;
	
	public MLMTestPDFCertificate(String report) {
		this.report = report;
	}
	
	private void addParagraphForString(String subReport) {
		PdfParagraph platformReport = new PdfParagraph(subReport, HELVETICA_10_NORMAL);
		platformReport.setSpacingAfter(20f);
		add(platformReport);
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
		return "Test report";
	}

	@Override
	public String getOperator() {
		return RuntimeOptions.getOperator();
	}

	@Override
	protected PdfParagraph getReportDetails() {
		// Example: "HEM ok SSM:1 pass SSM:2 fail" splits into "HEM ok ", "1 pass " and "2 fail",
		// and the loop restores the prefix to give "SSM:1 pass " and "SSM:2 fail". A report
		// starting with "SSM:" yields an empty first paragraph, split drops a trailing bare
		// "SSM:", and a null report throws NullPointerException.
		String[] ssmReports = report.split("SSM:");
		String hemReport = ssmReports[0];
		addParagraphForString(hemReport);
		for (int i = 1; i < ssmReports.length; i++) {
			addParagraphForString("SSM:".concat(ssmReports[i]));
		}
		return null;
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
