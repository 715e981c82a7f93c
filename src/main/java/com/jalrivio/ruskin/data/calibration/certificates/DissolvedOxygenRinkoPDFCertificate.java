/*
 * Builds the PDF calibration certificate for a Rinko dissolved-oxygen sensor by overriding the
 * table and header hooks of DissolvedOxygenPDFCertificate. The results table is two columns side
 * by side: a core data table of reference and Rinko values on the left and a coefficients table on
 * the right. The C coefficients are always listed, and the X correction coefficients follow only
 * when present. No equation is stamped, so the bytes from the parent class are returned as they
 * are. All values are read from the inherited calibrationInfo.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.jalrivio.ruskin.data.calibration.DissolvedOxygenCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.calibration.DissolvedOxygenCalibrationData;

import java.util.Arrays;

public class DissolvedOxygenRinkoPDFCertificate extends DissolvedOxygenPDFCertificate{

	/**
	 * Each embedded newline breaks a heading over several lines. The number of headings also sets
	 * the column count in createCoreDataTable.
	 */
	private final String[] coreDataHeadings = new String[] { "Reference\nDO (%)\n", "Rinko\nDO (%)" };

	public DissolvedOxygenRinkoPDFCertificate(DissolvedOxygenCalibrationCertificateInformation calibration) {
		super(calibration);
	}

	@Override
	/**
	 * The Rinko certificate carries no equation, so the bytes are returned unchanged.
	 */
	protected byte[] addEquation(byte[] bytes) {
		return bytes;
	}
	/**
	 * Creates a two-column table containing the polynomial coefficients,
	 * followed by the correction coefficients when present.
	 * @return the formatted table
	 */
	@Override
	protected PdfPTable createCoefficientsTable() {
		
		// The widths are relative, so the label column gets a quarter of the table and the value
		// column three quarters.
		final float colsWidth[] = {1, 3};
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_RIGHT);
		table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);

		Paragraph tableHeading1 = new Paragraph("Coefficients", HELVETICA_10_BOLD);
		PdfPCell title1 = new PdfPCell(tableHeading1);
		title1.setBorderWidth(0);
		title1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		title1.setVerticalAlignment(Element.ALIGN_TOP);
		title1.setPaddingBottom(5);
		// Spanning both columns puts the heading on its own full-width first row, so the
		// coefficient rows below stay paired.
		title1.setColspan(2);
		table.addCell(title1);
		addCoefficients(table, "C", calibrationInfo.getCoefficients());
		// A spacer and the X group are added only when correction coefficients exist; otherwise
		// the table ends after the C group.
		if(calibrationInfo.getCorrectionCoefficients() != null) {
			addCoefficientSpacer(table, COEFFICIENT_SMALL_TEXT);
			addCoefficients(table, "X", calibrationInfo.getCorrectionCoefficients());
		}
		return table;

	}
	
	/**
	 * Adds the calibration data to the certificate
	 * @return the formatted table
	 */
	@Override
	protected PdfPTable createCoreDataTable() {
		// There is one equal-width column per heading, so with two headings each takes half of the
		// 80% table width.
		final float colsWidth[] = new float[getCoreDataHeadings().length];
		Arrays.fill(colsWidth, 1);
		
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(80);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);

		for (String heading : getCoreDataHeadings()) {
			Paragraph columnTitle = new Paragraph(heading, HELVETICA_12_BOLD);
			PdfPCell title = new PdfPCell(columnTitle);
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_RIGHT);
			title.setVerticalAlignment(Element.ALIGN_BOTTOM);
			title.setPaddingBottom(5);
			table.addCell(title);
		}
		
		DissolvedOxygenCalibrationData data = calibrationInfo.getData();
		Font font = TABLE_VALUE_SMALL_TEXT; 

		// The reference array sets the row count, so the voltage-ratio array must be at least as
		// long or indexing throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < data.getReference().length; i++) {
			for (int j = 0; j < colsWidth.length; j++) {
				String dataString;
				switch (j) {
				case 0:
					// For example, 95.5 becomes "95.500" and a ratio of 0.123456789 becomes
					// "0.1234568". String.format uses the default locale, so the decimal separator
					// can differ.
					dataString = String.format("%.3f", data.getReference()[i]);
					break;
				case 1:
					dataString = String.format("%.7f", data.getVoltageRatio()[i]);
					break;
				// Any column beyond the two handled ones gets an empty cell, so each row still
				// fills exactly one cell per column.
				default:
					dataString = "";
					break;
				}
				Paragraph p = new Paragraph(dataString, font);
				PdfPCell cell = new PdfPCell(p);
				cell.setBorderWidth(0);
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				table.addCell(cell);
			}
		}

		return table;
	}

	/**
	 * Creates a table of all the result data to go on the certificate
	 * @return results table, ready for certificate insertion
	 */
	@Override
	protected PdfPTable createResultsTable() {
		// At 2.5:1 across 60% of the page, the data table gets about 43% and the coefficients
		// about 17%.
		final float colsWidth[] = {2.5f, 1};
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(60);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);

		PdfPCell leftColumn = new PdfPCell();
		leftColumn.addElement(createCoreDataTable());
		leftColumn.setBorder(PdfPCell.NO_BORDER);
		table.addCell(leftColumn);

		PdfPCell rightColumn = new PdfPCell();
		rightColumn.addElement(createCoefficientsTable());
		rightColumn.setBorder(PdfPCell.NO_BORDER);
		table.addCell(rightColumn);
		return table;
		
	}
	
	/**
	 * The PDF as a byte array
	 * @return the certificate, ready to write to a file etc.
	 */
	@Override
	public byte[] getBytes() {
		return super.getBytes();
	}

	/**
	 * @return a copy of the core data headings
	 */
	@Override
	public String[] getCoreDataHeadings() {
		// Returning a clone keeps callers from altering the headings that size the core data
		// table.
		return coreDataHeadings.clone();
	}

	@Override
	protected Paragraph getInstrumentInfo() {
		// Only the sensor serial has a fallback ("NA"); every other value is appended as returned.
		final String loggerInfo = new StringBuilder()
				.append(calibrationInfo.getMarketingName())
				.append("    s/n: ").append(calibrationInfo.getSerialNumber())
				.append("\nSensor: ").append(calibrationInfo.getSensor())
				.append("    s/n: ").append(calibrationInfo.getSensorSerial() == null ? "NA" : calibrationInfo.getSensorSerial())
				.append("\nChannel: ").append(calibrationInfo.getChannelIndex())
				.toString();
		Paragraph loggerInfoParagraph = new Paragraph(loggerInfo, HELVETICA_12_BOLD);
		loggerInfoParagraph.setAlignment(Element.ALIGN_CENTER);
		loggerInfoParagraph.setSpacingAfter(40);
		return loggerInfoParagraph;
	}

	@Override
	protected long getMeasurementDate() {
		return calibrationInfo.getMeasurementDate();
	}

	/**
	 * Spacing placed before the calibration date on this certificate style.
	 */
	@Override
	public float getSpacingBeforeCalibrationDate() {
		// 260 points, more than the fluorometer certificate's 200.
		return 260;
	}
}
