/*
 * Builds a two-column table of five labelled rows for a calibration certificate. Each constructor
 * stores its values, sets the table width and position, then calls addContent last, because the
 * rows are read from those fields. The two constructors differ in taking the calibration date as a
 * long to format or as ready text, and in their column and table widths.
 */
package com.jalrivio.ruskin.data.pdf;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.pdf.certificates.tables.FormattedPdfTable;

import java.util.Objects;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * A PDF table that lists the calibration date, issue date, file name, operator and approver of a calibration.
 */
public class CalibrationSignatureBlock extends FormattedPdfTable {

	private static final int LABEL_MAX_CHAR = 17;
	private static final int VALUE_MAX_CHAR = 26;

	private final String calibrationDate;
	private final String issueDate;
	private final String fileName;
	private final String operator;
	private final String approver;

	/**
	 * Formats the given calibrationDate for display
	 */
	public CalibrationSignatureBlock(PDDocument document, long calibrationDate, long issueDate, String fileName,
			String operator, String approver) {
		// The value column is ten units wider here than in the text-date constructor, giving
		// weights of 17 to 36.
		super(new float[] { LABEL_MAX_CHAR, VALUE_MAX_CHAR + 10 });
		this.calibrationDate = TimeUtils.formatInstantForCalibrationCertificate(calibrationDate);
		this.issueDate = TimeUtils.formatInstantForCalibrationCertificate(issueDate);
		// File name is required and a null throws here, while a null operator or approver becomes
		// an empty cell instead.
		this.fileName = Objects.requireNonNull(fileName, "fileName cannot be null");
		this.operator = operator != null ? operator : "";
		this.approver = approver != null ? approver : "";
		// The table takes 60 percent width, against 35 in the other constructor.
		setWidthPercentage(60);
		setAbsolutePosition(40, 130);
		addContent();
	}

	/**
	 * Display the optional calibrationDate instead
	 */
	public CalibrationSignatureBlock(PDDocument document, String calibrationDate, long issueDate, String fileName,
			String operator, String approver) {
		super(new float[] { LABEL_MAX_CHAR, VALUE_MAX_CHAR });
		this.calibrationDate = calibrationDate != null ? calibrationDate : "";
		this.issueDate = TimeUtils.formatInstantForCalibrationCertificate(issueDate);
		this.fileName = Objects.requireNonNull(fileName, "fileName cannot be null");
		this.operator = operator != null ? operator : "";
		this.approver = approver != null ? approver : "";
		setWidthPercentage(35);
		setAbsolutePosition(40, 130);
		addContent();
	}

	@Override
	public float getTableCellBottomPadding() {
		// Five units of space under each cell's content, replacing the superclass value.
		return 5;
	}

	private void addCell(String key, String value) {
		// label right aligned, value left aligned
		addCell(key, 2);
		addCell(value, 0);
	}

	private void addContent() {
		// Rows follow call order; each helper call adds a label cell then a value cell, filling
		// one row.
		addCell("Calibration date: ", calibrationDate);
		addCell("Issue date: ", issueDate);
		addCell("File name: ", fileName);
		addCell("Calibrated by: ", operator);
		addCell("Approved by: ", approver);
	}
}
