/*
 * Lays out an optode calibration certificate on a portrait page, with all data read from an
 * OptodeCalibrationCertificateInformation. getCertificate runs the constructor first, which fixes
 * the number of coefficient columns from the coefficient array, and then calls the inherited
 * buildCertificate. The coefficients must therefore be set before getCertificate is called.
 * getCalibrationInfo nests one two-column label/value table per column of up to twelve
 * coefficients inside an outer table, and the other overrides feed text and dates from the same
 * information object.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.data.pdf.Border;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import java.io.IOException;
import java.util.Locale;

public class OptodePDFCertificate extends PortraitPdfCertificate
{
	// text labels
	private static final String TITLE_TEXT = "Optical DO Calibration Certificate";
	private static final String SALINITY_LABEL = "Salinity: 0 PSU";
	private static final String TEMPERATURE_RANGE_LABEL = "Temperature range: 0 - 35 \u00b0C";
	private static final String FOIL_BATCH_LABEL = "Foil batch: ";
	private static final String COEFFICIENT_PREFIX = "C";
	/**
	 * For example, 30 coefficients give three columns holding 12, 12 and 6 entries.
	 */
	private static final int COEFFICIENTS_PER_COLUMN = 12;

	private final OptodeCalibrationCertificateInformation information;
	/**
	 * Set once in the constructor and read when the results table is built.
	 */
	private int numberOfColumns;


	public static OptodePDFCertificate getCertificate(OptodeCalibrationCertificateInformation information) throws IOException
	{
		OptodePDFCertificate certificate = new OptodePDFCertificate(information);
		certificate.buildCertificate();
		return certificate;
	}


	private OptodePDFCertificate(OptodeCalibrationCertificateInformation information)
	{
		this.information = information;
		// If no coefficients were set, getCoefficients returns null and reading its length throws
		// a NullPointerException here.
		createCoefficientDisplayMatrix();
	}


	private void createCoefficientDisplayMatrix()
	{
		// Ceiling division: 24 coefficients give 2 columns, 25 give 3, and an empty array gives 0.
		numberOfColumns = information.getCoefficients().length % COEFFICIENTS_PER_COLUMN == 0 ? information.getCoefficients().length / COEFFICIENTS_PER_COLUMN : information.getCoefficients().length / COEFFICIENTS_PER_COLUMN + 1;
	}


	/**
	 * Builds one column of the grid, starting at coefficientSartIndex and stopping after twelve
	 * entries or at the end of the array, whichever comes first.
	 */
	private PdfTable createCoefficientTable(int coefficientSartIndex)
	{
		float[] colsWidth = { 1f, 2f };
		PdfTable table = new PdfTable(colsWidth, Border.NONE);
		table.setWidthPercentage(80);
		table.setHorizontalAlignment(1);

		// the last column may hold fewer coefficients than a full one
		for (int i = 0; i < COEFFICIENTS_PER_COLUMN && coefficientSartIndex + i < information.getCoefficients().length; i++)
		{
			// Labels use the absolute index, so the second column starts at C12 and not at C0.
			table.addCell(fillLabelColumn(coefficientSartIndex + i));
			table.addCell(fillCoefficientColumn(coefficientSartIndex + i));
		}

		return table;
	}


	private PdfTable createResultsTable()
	{
		PdfTable table = new PdfTable(numberOfColumns);
		table.setHorizontalAlignment(1);

		for (int i = 0; i < numberOfColumns; i++)
		{
			// Start indexes step by twelve: 0, 12, 24 and so on.
			table.addCell(createCoefficientTable(i * COEFFICIENTS_PER_COLUMN));
		}

		table.setSpacingAfter(10);
		return table;
	}


	private PdfTableCell fillCoefficientColumn(int index)
	{
		// The double is cast to float before formatting, so only float precision reaches the page.
		// Locale.ENGLISH keeps a point as the decimal separator.
		String value = L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat((float) information.getCoefficients()[index], Locale.ENGLISH);

		// add style
		PdfTableCell cell = new PdfTableCell(new PdfParagraph(value, HELVETICA_12_NORMAL), Border.NONE);
		cell.setHorizontalAlignment(2);
		cell.setVerticalAlignment(1);

		return cell;
	}


	private PdfTableCell fillLabelColumn(int index)
	{
		// The label is the prefix, then the index, then a colon, as in "C3:".
		PdfTableCell cell = new PdfTableCell(new PdfParagraph(COEFFICIENT_PREFIX + index + ":", HELVETICA_12_BOLD), Border.NONE);
		cell.setHorizontalAlignment(2);
		cell.setVerticalAlignment(1);

		return cell;
	}


	@Override
	protected String getCalibrationID()
	{
		return information.getCalibrationID();
	}


	@Override
	protected PdfParagraph getCalibrationInfo()
	{
		PdfParagraph calibrationParagraph = new PdfParagraph(HELVETICA_10_BOLD);
		PdfTable table = createResultsTable();
		calibrationParagraph.add(table);
		return calibrationParagraph;
	}


	@Override
	protected String getFileName()
	{
		return null;
	}


	@Override
	protected PdfParagraph getInstrumentInfo()
	{
		PdfParagraph loggerInfoParagraph = new PdfParagraph(getInstrumentInfoString(), HELVETICA_12_BOLD);
		loggerInfoParagraph.setAlignment(1);
		loggerInfoParagraph.setSpacingAfter(60f);

		return loggerInfoParagraph;
	}


	@Override
	protected String getInstrumentInfoString()
	{
		// Prints four lines: name with serial number, foil batch, then the fixed salinity and
		// temperature-range labels. A null serial number or foil batch is printed as "null" by
		// string concatenation.
		return getMarketingName() + "    s/n: " + information.getSerialNumber() + "\n" + FOIL_BATCH_LABEL + information.getFoilBatch() + "\n" + SALINITY_LABEL + "\n" + TEMPERATURE_RANGE_LABEL;
	}


	private String getMarketingName()
	{
		return information.getMarketingName();
	}


	@Override
	protected long getMeasurementDate()
	{
		return information.getMeasurementDate();
	}


	@Override
	protected long getIssueDate()
	{
		return information.getIssueDate();
	}


	@Override
	protected String getMetadataTitle()
	{
		// Same text as getSubject.
		return information.getSerialNumber() + " dissolved oxygen calibration";
	}


	@Override
	public String getOperator()
	{
		return information.getOperator();
	}


	@Override
	protected String getSubject()
	{
		return information.getSerialNumber() + " dissolved oxygen calibration";
	}


	@Override
	public String getTitle()
	{
		return TITLE_TEXT;
	}

}
