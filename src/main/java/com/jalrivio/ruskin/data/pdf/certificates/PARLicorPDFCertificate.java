/*
 * Lays out a Licor PAR calibration certificate on a portrait page. getCertificate wraps a
 * PARLicorCalibrationCertificateInformation and then calls the inherited buildCertificate.
 * getCalibrationInfo places a two-column table of PAR reference values and voltage ratios beside a
 * coefficients table. The instrument text, dates, titles and file name come from the same
 * information object, and the equation graphic is the same PDF resource the Bio-spherical
 * certificate uses.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.PARLicorCalibrationData;
import com.jalrivio.ruskin.data.pdf.Border;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import java.io.IOException;
import java.util.Arrays;

public class PARLicorPDFCertificate extends PortraitPdfCertificate
{
	// text labels
	private static final String TITLE_TEXT = "PAR Calibration Certificate";
	// columns headings
	private final String[] coreDataHeadings = { "PAR\n(\u00b5Mol/m\u00b2s)", "Voltage\nRatio, V\n" };
	private final PARLicorCalibrationCertificateInformation calibrationInfo;


	/**
	 * 
	 * @param information
	 *            Licor Quantum PAR calibration certificate information
	 * @return build up certificate;
	 * @throws IOException
	 *             if issues with IO while creating the certificate.
	 */
	public static PARLicorPDFCertificate getCertificate(PARLicorCalibrationCertificateInformation information) throws IOException
	{
		PARLicorPDFCertificate certificate = new PARLicorPDFCertificate(information);
		certificate.buildCertificate();
		return certificate;
	}


	private PARLicorPDFCertificate(PARLicorCalibrationCertificateInformation calibration)
	{
		calibrationInfo = calibration;
	}


	private PdfTable createCoefficientsTable()
	{
		float[] colsWidth = { 1f, 1.5f };
		PdfTable table = new PdfTable(colsWidth);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(2);

		// add table title
		PdfTableCell title1 = new PdfTableCell(new PdfParagraph("\nCoefficients", HELVETICA_10_BOLD), Border.NONE);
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
		// One equal-width column per heading.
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
		PARLicorCalibrationData data = calibrationInfo.getData();
		// The row count comes from the reference-type array, although no column prints it. The
		// reference-value and voltage-ratio arrays must be at least this long, or indexing throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < data.getReferenceType().length; i++)
		{
			for (int j = 0; j < colsWidth.length; j++)
			{
				String dataString;
				switch (j)
				{
				case 0:
					// One decimal using the default locale, for example 1500.0.
					dataString = String.format("%.1f", data.getReferenceValues()[i]);
					break;

				case 1:
					// Seven decimals, for example 0.0123456.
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
		// Data on the left at 2 parts, coefficients on the right at 1 part, across 60% of the page
		// width, followed by 30 units of spacing.
		float colsWidth[] =
		{ 2f, 1f };

		PdfTable table = new PdfTable(colsWidth);
		table.setWidthPercentage(60);
		table.setHorizontalAlignment(1);

		// add core data in left column
		PdfTableCell leftColumn = new PdfTableCell();
		leftColumn.addElement(createCoreDataTable());
		table.addCell(leftColumn);

		// add coefficients in right column
		PdfTableCell rightColumn = new PdfTableCell();
		rightColumn.addElement(createCoefficientsTable());
		table.addCell(rightColumn);

		table.setSpacingAfter(30);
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
		// Passes 1 and 40f, the same values the Bio-spherical certificate sets through
		// setAlignment and setSpacingAfter.
		return new PdfParagraph(getInstrumentInfoString(), HELVETICA_12_BOLD, 1, 40f);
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
