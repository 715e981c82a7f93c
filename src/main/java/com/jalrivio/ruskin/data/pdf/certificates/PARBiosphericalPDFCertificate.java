/*
 * Lays out a Bio-spherical PAR calibration certificate on a portrait page. getCertificate
 * constructs the object around a PARBiosphericalCalibrationCertificateInformation and then calls
 * the inherited buildCertificate. getCalibrationInfo places a five-column table of calibration
 * points beside a coefficients table, with a standard-lamp row spanning underneath. The instrument
 * text, dates, titles and file name come from the same information object, and the equation
 * graphic is a PDF resource loaded through getEquation.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.data.calibration.PARBiosphericalCalibrationData;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class PARBiosphericalPDFCertificate extends PortraitPdfCertificate
{
	// text labels
	private static final String TITLE_TEXT = "PAR Calibration Certificate";
	private static final String STANDARD_LAMP = "Standard Lamp: ";
	// columns headings
	private final String[] coreDataHeadings = { "Reference\n", "PAR\n(quanta/cm\u00b2s)", "PAR\n(\u00b5Mol/m\u00b2/s)", "Sensor\noutput, mV", "Voltage\nRatio, V\n" };
	private final PARBiosphericalCalibrationCertificateInformation calibrationInfo;


	/**
	 * 
	 * @param calibration
	 *            Bio-Spherical PAR calibration certificate information
	 * @return build up certificate;
	 * @throws IOException
	 *             if issues with IO while creating the certificate.
	 */
	public static PARBiosphericalPDFCertificate getCertificate(PARBiosphericalCalibrationCertificateInformation calibration) throws IOException
	{
		PARBiosphericalPDFCertificate certificate = new PARBiosphericalPDFCertificate(calibration);

		certificate.buildCertificate();
		return certificate;
	}


	private PARBiosphericalPDFCertificate(PARBiosphericalCalibrationCertificateInformation calibration)
	{
		calibrationInfo = calibration;
	}


	/**
	 * Right-hand table: a "Coefficients" title spanning both columns, then the rows that the
	 * inherited addCoefficients adds with prefix "C".
	 */
	private PdfTable createCoefficientsTable()
	{
		float[] colsWidth = { 1f, 1.5f };
		PdfTable table = new PdfTable(colsWidth);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(2);

		// add table title
		PdfTableCell title1 = new PdfTableCell(new PdfParagraph("\nCoefficients", HELVETICA_10_BOLD));
		title1.setHorizontalAlignment(2);
		title1.setVerticalAlignment(2);
		title1.setPaddingBottom(5f);
		title1.setColspan(2);
		table.addCell(title1);

		// add coefficients
		addCoefficients(table, "C", calibrationInfo.getCoefficients());

		return table;

	}


	// the actual data
	private PdfTable createCoreDataTable()
	{
		// One equal-width column per heading, so adding a heading widens the table automatically.
		float[] colsWidth = new float[coreDataHeadings.length];
		Arrays.fill(colsWidth, 1f);
		PdfTable table = new PdfTable(colsWidth);

		table.setWidthPercentage(100);
		table.setHorizontalAlignment(0);

		// add column headings
		for (String s : coreDataHeadings)
		{
			PdfTableCell title = new PdfTableCell(new PdfParagraph(s, HELVETICA_12_BOLD));
			title.setHorizontalAlignment(2);
			title.setVerticalAlignment(2);
			title.setPaddingBottom(5f);
			table.addCell(title);
		}

		// add calibration data
		PARBiosphericalCalibrationData data = calibrationInfo.getData();
		// The row count comes from the reference-type array. Every other data array must be at
		// least this long, or indexing throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < data.getReferenceType().length; i++)
		{
			for (int j = 0; j < colsWidth.length; j++)
			{
				String dataString;
				switch (j)
				{
				case 0:
					dataString = data.getReferenceType()[i];
					break;
				case 1:
					// Positive quanta values use the engineering format with 3 passed as the extra
					// argument. Zero or negative values fall back to one decimal, for example 0
					// prints as "0.0".
					if (data.getReferenceQuantaValues()[i] > 0)
					{

						dataString = L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(data.getReferenceQuantaValues()[i], 3, Locale.ENGLISH);
					}
					else
					{
						// String.format without a locale uses the default locale, so the decimal
						// separator can differ from the Locale.ENGLISH column.
						dataString = String.format("%.1f", data.getReferenceQuantaValues()[i]);
					}
					break;

				case 2:
					dataString = String.format("%.1f", data.getReferenceValues()[i]);
					break;

				case 3:
					dataString = String.format("%.1f", data.getSensorOutputValues()[i]);
					break;

				case 4:
					// Seven decimals, for example 0.1234567.
					dataString = String.format("%.7f", data.getVoltageRatio()[i]);
					break;
				default:
					continue;
				}
				PdfTableCell cell = new PdfTableCell(new PdfParagraph(dataString, TABLE_VALUE_SMALL_TEXT));
				cell.setHorizontalAlignment(2);
				cell.setVerticalAlignment(1);
				table.addCell(cell);
			}
		}
		return table;
	}


	private PdfTable createResultsTable()
	{
		// Data table on the left at 3.5 parts, coefficients on the right at 1 part, across 95% of
		// the page width.
		float colsWidth[] =
		{ 3.5f, 1f };

		PdfTable table = new PdfTable(colsWidth);
		table.setWidthPercentage(95);
		table.setHorizontalAlignment(1);

		// add core data in left column
		PdfTableCell leftColumn = new PdfTableCell();
		leftColumn.addElement(createCoreDataTable());
		table.addCell(leftColumn);

		// add coefficients in right column
		PdfTableCell rightColumn = new PdfTableCell();
		rightColumn.addElement(createCoefficientsTable());
		table.addCell(rightColumn);

		// The leading newline adds a blank line above the lamp text. The colspan equal to the
		// column count makes this row span the full width.
		PdfTableCell cell = new PdfTableCell(new PdfParagraph("\n" + STANDARD_LAMP + calibrationInfo.getStandard(), TABLE_VALUE_SMALL_TEXT));
		cell.setHorizontalAlignment(1);
		cell.setVerticalAlignment(1);
		cell.setColspan(colsWidth.length);
		table.addCell(cell);

		return table;
	}


	@Override
	public byte[] getBytes() throws IOException
	{
		return super.getBytes();
	}


	@Override
	protected PdfContent getEquations() throws IOException
	{
		// The equation is read from a bundled PDF resource and scaled by 0.35.
		return getEquation("icons/factory/certificate/PAR_Equation.pdf", 0.35f);
	}


	@Override
	protected PdfParagraph getCalibrationInfo()
	{
		PdfParagraph calibrationParagraph = new PdfParagraph(HELVETICA_12_BOLD);
		calibrationParagraph.add(createResultsTable());
		return calibrationParagraph;
	}


	@Override
	protected String getFileName()
	{
		return calibrationInfo.getFileName();
	}


	@Override
	protected PdfParagraph getInstrumentInfo()
	{
		PdfParagraph loggerInfoParagraph = new PdfParagraph(getInstrumentInfoString(), HELVETICA_12_BOLD);
		loggerInfoParagraph.setAlignment(1);
		loggerInfoParagraph.setSpacingAfter(40f);
		return loggerInfoParagraph;
	}


	@Override
	protected String getInstrumentInfoString()
	{
		// Only the sensor serial has a null fallback ("NA"). Other null fields print as "null".
		return calibrationInfo.getMarketingName() + "    s/n: " + calibrationInfo.getSerialNumber() + "\n" + "Sensor: " + calibrationInfo.getSensor() + "    s/n: " + (calibrationInfo.getSensorSerial() == null ? "NA" : calibrationInfo.getSensorSerial()) + "\n" + "Channel: " + calibrationInfo.getChannelIndex();
	}


	@Override
	protected long getMeasurementDate()
	{
		return calibrationInfo.getMeasurementDate();
	}


	@Override
	protected long getIssueDate()
	{
		return calibrationInfo.getIssueDate();
	}


	@Override
	protected String getMetadataTitle()
	{
		// Same text as getSubject.
		return calibrationInfo.getSerialNumber() + " PAR calibration";
	}


	@Override
	public String getOperator()
	{
		return calibrationInfo.getOperator();
	}


	@Override
	protected String getSubject()
	{
		return calibrationInfo.getSerialNumber() + " PAR calibration";
	}


	@Override
	public String getTitle()
	{
		return TITLE_TEXT;
	}
}
