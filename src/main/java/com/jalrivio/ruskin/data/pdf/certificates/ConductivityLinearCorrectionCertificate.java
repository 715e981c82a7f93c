/*
 * Builds a portrait PDF conductivity calibration certificate from a
 * ConductivityLinearCorrectionCertificateInformation. getCertificate constructs the object and
 * calls buildCertificate at once, so the info must be fully populated before that call. The
 * overridden hooks supply the page content: the equation image, a residual plot, instrument text,
 * dates, titles and a results area. The results area is a two-column table, with per-point
 * calibration data on the left and the coefficient listing on the right.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.data.logger2.dataset.CalibrationModel;
import com.jalrivio.ruskin.data.pdf.Border;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfFont;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfPlot;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import java.io.IOException;
import java.util.Locale;

public class ConductivityLinearCorrectionCertificate extends PortraitPdfCertificate {

	private static final String TITLE_TEXT = "Conductivity Calibration Certificate";

	/**
	 * The data rows in createCoreDataTable add four cells per point in this same order, so
	 * headings and row cells must stay in step.
	 */
	private final String[] coreDataHeadings = {
		"Reference\n(mS/cm)",
		"Raw\n(VR)",
		"Calibrated\n(mS/cm)",
		"Residual\n(mS/cm)"
	};

	private static final String TABLE_TITLE = "Coefficients";

	private final ConductivityLinearCorrectionCertificateInformation info;

	/**
	 * The certificate is built here, which reads the equation, both coefficient arrays and the
	 * calibration data; a coefficient array left unset makes the info getters' clone throw
	 * NullPointerException.
	 */
	public static ConductivityLinearCorrectionCertificate getCertificate(final ConductivityLinearCorrectionCertificateInformation info) throws IOException {
		final ConductivityLinearCorrectionCertificate ret = new ConductivityLinearCorrectionCertificate(info);
		ret.buildCertificate();
		return ret;
	}

	private ConductivityLinearCorrectionCertificate(final ConductivityLinearCorrectionCertificateInformation info) {
		this.info = info;
	}

	@Override
	protected void addCoefficientCell(final PdfTable t, final PdfFont font, final String data) {
		final PdfTableCell cell1 = new PdfTableCell(new PdfParagraph(data, font), Border.NONE);
		cell1.setHorizontalAlignment(2);
		cell1.setVerticalAlignment(1);
		t.addCell(cell1);
	}

	@Override
	protected void addCoefficients(final PdfTable t, final String prefix, final double[] coeffs) {
		// Each coefficient adds a label cell and a value cell, filling one row of the two-column
		// table; the labels are the prefix plus the index, e.g. "C0:", "C1:". An empty array adds
		// no rows.
		for (int i = 0; i < coeffs.length; i++) {
			addCoefficientCell(t, COEFFICIENT_SMALL_TEXT_8, prefix + i + ":");
			addCoefficientCell(t, COEFFICIENT_SMALL_TEXT_8, L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(coeffs[i], Locale.ENGLISH));
		}
	}

	@Override
	protected PdfContent getEquations() throws IOException {
		// Matches the equation name exactly, and any other name returns null with no image; a null
		// name throws NullPointerException in the string switch.
		switch (info.getEquation()) {
			case "corr_cond":
				return getEquation("icons/factory/certificate/corr_cond.pdf", 0.25f);
			case "corr_cond1":
				return getEquation("icons/factory/certificate/corr_cond1.pdf", 0.25F);
			case "corr_cond2":
				return getEquation("icons/factory/certificate/corr_cond2.pdf", 0.25F);
			case "corr_cond3":
				return getEquation("icons/factory/certificate/corr_cond3.pdf", 0.25F);
			case "corr_cond4":
				return getEquation("icons/factory/certificate/corr_cond4.pdf", 0.25F);
		}
		return null;
	}

	protected PdfTable createCoefficientsTable() {
		final float[] colsWidth = new float[] { 1, 2 };
		final PdfTable t = new PdfTable(colsWidth);

		t.setWidthPercentage(100);
		t.setHorizontalAlignment(2);
		final PdfTableCell title1 = new PdfTableCell(new PdfParagraph(TABLE_TITLE, HELVETICA_10_BOLD));
		title1.setHorizontalAlignment(2);
		title1.setVerticalAlignment(2);
		title1.setPaddingBottom(5);
		title1.setColspan(2);
		t.addCell(title1);
		// Core coefficients are listed first as C0, C1, …, followed by correction coefficients as
		// X0, X1, …, all under the title that spans both columns.
		addCoefficients(t, "C", info.getCoreCoefficients());
		addCoefficients(t, "X", info.getCorrectionCoefficients());
		return t;
	}

	private PdfTable createCoreDataTable() {
		final PdfTable t = new PdfTable(coreDataHeadings.length);

		t.setSpacingAfter(10);
		t.setWidthPercentage(90);
		t.setHorizontalAlignment(1);
		for (final String coreDataHeading : coreDataHeadings) {
			final PdfTableCell title = new PdfTableCell(new PdfParagraph(coreDataHeading, HELVETICA_8_BOLD));
			title.setHorizontalAlignment(2);
			title.setVerticalAlignment(2);
			title.setPaddingBottom(5);
			t.addCell(title);
		}
		// One row per calibration point. The raw value has 6 decimals and the others 5, and the
		// residual is recomputed from the calibrated and converted reference values rather than
		// taken from the stored residual that the plot uses.
		for (final CalibrationModel.CalibrationData data : this.info.getCalibrationData()) {
			t.addCell(getTableDataCell(5, data.getConvertedReferenceValue(), TABLE_VALUE_SMALL_TEXT));
			t.addCell(getTableDataCell(6, data.getAverageRawValue(), TABLE_VALUE_SMALL_TEXT));
			t.addCell(getTableDataCell(5, data.getAverageCalibratedValue(), TABLE_VALUE_SMALL_TEXT));
			t.addCell(getTableDataCell(5, getCalibrationError(data.getAverageCalibratedValue(), 5, data.getConvertedReferenceValue(), 5, 5), TABLE_VALUE_SMALL_TEXT));
		}
		return t;
	}

	@Override
	protected PdfParagraph getPlots() {
		final PdfParagraph p = new PdfParagraph(HELVETICA_8_NORMAL);
		p.setAlignment(1);
		p.add(createCoreResidualPlot());
		return p;
	}

	private PdfPlot createCoreResidualPlot() {

		final int width = 500;
		final int height = 120;
		final double verticalRange = 0.03;

		// The plot uses the unconverted reference value on x and the stored residual on y, unlike
		// the table. Both arrays are sized from the same list, so the loop fills them exactly.
		final int dataLength = info.getCalibrationData().size();
		final double[] xValues = new double[dataLength];
		final double[] yValues = new double[dataLength];

		int i = 0;

		for (final CalibrationModel.CalibrationData linearity : info.getCalibrationData()) {
			xValues[i] = linearity.getReferenceValue();
			yValues[i++] = linearity.getCalibrationResidual();
		}

		return PdfPlot.getPlot(xValues, yValues, "Calibration error vs. Conductivity", "Conductivity ", "Error ", width, height, verticalRange);
	}

	private PdfTable createResultsTable() {
		// The 3:1 weights give the data table three quarters of the width and the coefficients
		// table one quarter.
		final float[] colsWidth = new float[] { 3, 1 };
		final PdfTable t = new PdfTable(colsWidth);
		t.setWidthPercentage(100);
		t.setHorizontalAlignment(1);

		final PdfTableCell leftColumn = new PdfTableCell();
		leftColumn.addElement(createCoreDataTable());
		t.addCell(leftColumn);

		final PdfTableCell rightColumn = new PdfTableCell();
		rightColumn.addElement(createCoefficientsTable());
		t.addCell(rightColumn);

		return t;
	}

	@Override
	public byte[] getBytes() throws IOException {
		return super.getBytes();
	}

	@Override
	protected String getCalibrationID() {
		return null;
	}

	@Override
	protected PdfParagraph getCalibrationInfo() {
		final PdfTable t = new PdfTable();
		t.setWidthPercentage(90);
		t.addCell(createResultsTable());
		final PdfParagraph p = new PdfParagraph(t);
		p.setSpacingAfter(20);
		return p;
	}

	@Override
	protected String getFileName() {
		return null;
	}

	@Override
	protected PdfParagraph getInstrumentInfo() {
		final PdfParagraph loggerInfoParagraph = new PdfParagraph(getInstrumentInfoString(), HELVETICA_10_BOLD);
		loggerInfoParagraph.setAlignment(1);
		loggerInfoParagraph.setSpacingAfter(30);
		return loggerInfoParagraph;
	}

	@Override
	protected String getInstrumentInfoString() {
		return info.getInstrumentInfo();
	}

	@Override
	protected long getMeasurementDate() {
		return info.getLoggingStart();
	}

	@Override
	protected long getIssueDate() {
		return info.getIssueDate();
	}

	@Override
	protected String getMetadataTitle() {
		return info.getLoggerSerial() + " conductivity calibration";
	}

	@Override
	public String getOperator() {
		// The operator name comes from the runtime options, not from the info object.
		return RuntimeOptions.getOperator();
	}

	@Override
	protected String getSubject() {
		// Matches the metadata title: the logger serial followed by " conductivity calibration".
		return info.getLoggerSerial() + " conductivity calibration";
	}

	private PdfTableCell getTableDataCell(final int decimals, final double data, final PdfFont font) {
		// String.format without a locale uses the JVM default, so the decimal separator can vary,
		// while coefficients are formatted with Locale.ENGLISH. For example, decimals 5 and 1.2
		// give "1.20000" under an English locale.
		final PdfParagraph cell1 = new PdfParagraph(String.format("%." + decimals + "f", data), font);
		final PdfTableCell ret = new PdfTableCell(cell1);
		ret.setHorizontalAlignment(2);
		ret.setVerticalAlignment(0);
		return ret;
	}

	@Override
	public String getTitle() {
		return TITLE_TEXT;
	}

}
