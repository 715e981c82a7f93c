/*
 * Builds a turbidity calibration certificate PDF from TurbidityCalibrationCertificateInformation.
 * getCalibrationInfo lays out a results table with the reference data and temperature on the left
 * and the coefficients on the right. getBytes then takes the PDF rendered by the base class and
 * stamps an equation page under page 1. Which equation file is used, and where it is placed,
 * depends on the units and the number of coefficients. The constructor appends the units to a
 * column heading, so calibrationInfo must be assigned first.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.jalrivio.ruskin.data.calibration.TurbidityCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.calibration.TurbidityCalibrationData;
import com.jalrivio.ruskin.images.Activator;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

public class TurbidityPDFCertificate extends PDFCertificate {

	private static final Logger LOG = Logger.getLogger(TurbidityPDFCertificate.class);

	private final String titleText = "Turbidity Calibration Certificate";
	private final String tableTitle4 = "Coefficients";

	/**
	 * An instance array because the constructor edits element 1 for each certificate; a shared
	 * static array would collect units from every instance.
	 */
	private final String[] coreDataHeadings = new String[] {
			"Reference\n", "Turbidity\n", "Voltage\nRatio, V\n"
	};

	private final String TEMPERATURE = "Temperature: ";
	private final String TEMPERATURE_UNITS = "\u00B0C";

	private final TurbidityCalibrationCertificateInformation calibrationInfo;

	public TurbidityPDFCertificate(TurbidityCalibrationCertificateInformation calibration) {
		this.calibrationInfo = calibration;
		// For example, units "NTU" turn the heading into "Turbidity\n(NTU)". This depends on
		// calibrationInfo being assigned on the line above.
		coreDataHeadings[1] += "(" + getUnits() + ")";
	}

	/**
	 * Opens the rendered bytes with a stamper and places page 1 of the chosen equation PDF under
	 * page 1 of the certificate. The horizontal offset comes from getEquationXLocation and the
	 * vertical offset is fixed at -140. On any I/O or document error the message is logged and the
	 * input bytes are returned unchanged.
	 */
	private byte[] addEquation(byte[] bytesIn) {
		Bundle bundle = Activator.getDefault().getBundle();
		Path path = new Path(getEquationImagePath());
		URL url = FileLocator.find(bundle, path, Collections.emptyMap());
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PdfReader doc = new PdfReader(bytesIn);
			PdfReader rd1 = new PdfReader(new FileInputStream(FileLocator.toFileURL(url).getPath()));

			PdfStamper ps = new PdfStamper(doc, baos);
			PdfImportedPage page = ps.getImportedPage(rd1, 1);
			PdfContentByte bg = ps.getUnderContent(1);
			bg.addTemplate(page, getEquationXLocation(), -140f);

			ps.close();
			return baos.toByteArray();

		} catch (FileNotFoundException e) {
			LOG.error(e.getMessage());
		} catch (IOException e) {
			LOG.error(e.getMessage());
		} catch (DocumentException e) {
			LOG.error(e.getMessage());
		}
		return bytesIn;
	}

	private PdfPTable createCoefficientsTable() {
		float[] colsWidth = { 1f, 1.5f};
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_RIGHT);
		table.getDefaultCell().setBorder(com.lowagie.text.Rectangle.NO_BORDER);

		// The leading newline pushes the heading down to line up with the taller data-table
		// headings on the left.
		Paragraph tableHeading1 = new Paragraph("\n" + tableTitle4, HELVETICA_10_BOLD);
		PdfPCell title1 = new PdfPCell(tableHeading1);
		title1.setBorderWidth(0);
		title1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		title1.setVerticalAlignment(Element.ALIGN_BOTTOM);
		title1.setPaddingBottom(5);
		title1.setColspan(2);
		table.addCell(title1);
		addCoefficients(table, "C", calibrationInfo.getCoefficients());
		return table;
	}

	/**
	 * Three equal columns: the reference type as text, the turbidity to one decimal and the
	 * voltage ratio to seven decimals. A final row spanning all columns shows the temperature.
	 */
	private PdfPTable createCoreDataTable() {
		float[] colsWidth = { 1f, 1f, 1f };
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setBorder(com.lowagie.text.Rectangle.NO_BORDER);

		for (String heading : coreDataHeadings) {
			Paragraph columnTitle = new Paragraph(heading, HELVETICA_12_BOLD);
			PdfPCell title = new PdfPCell(columnTitle);
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_RIGHT);
			title.setVerticalAlignment(Element.ALIGN_BOTTOM);
			title.setPaddingBottom(5);
			table.addCell(title);
		}

		// Now add the data to the data table
		Font font = TABLE_VALUE_SMALL_TEXT;
		TurbidityCalibrationData data = calibrationInfo.getData();
		String dataString;
		Paragraph p;
		PdfPCell cell;

		// The row count comes from getReferenceType. getReferenceTurbidity and getVoltageRatio are
		// read at the same index i, so each needs at least that many entries.
		for (int i = 0; i < data.getReferenceType().length; i++) {
			for (int j = 0; j < colsWidth.length; j++) {
				// Column 0 falls through to the default branch and shows the reference type
				// string.
				switch (j) {
				case 1:
					// String.format uses the default locale, so the decimal separator follows it.
					dataString = String.format("%.1f", data.getReferenceTurbidity()[i]);
					break;
				case 2:
					dataString = String.format("%.7f", data.getVoltageRatio()[i]);
					break;
				default:
					dataString = data.getReferenceType()[i];
					break;
				}
				p = new Paragraph(dataString, font);
				cell = new PdfPCell(p);
				cell.setBorderWidth(0);
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

				table.addCell(cell);
			}
		}
		// For example, a temperature of 20.04 prints as "Temperature: 20.0 °C" after a blank line.
		p = new Paragraph("\n" + TEMPERATURE + String.format("%.1f", this.calibrationInfo.getTemperature()) + " "
				+ TEMPERATURE_UNITS, font);
		cell = new PdfPCell(p);
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setColspan(colsWidth.length);
		table.addCell(cell);
		return table;

	}

	private PdfPTable createResultsTable() {

		// A 2:1 split gives the data table twice the width of the coefficients table, and the pair
		// fills 80% of the page width.
		float[] colsWidth = { 2f, 1f };
		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(80);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(com.lowagie.text.Rectangle.NO_BORDER);

		PdfPCell leftColumn = new PdfPCell();
		leftColumn.addElement(createCoreDataTable());
		leftColumn.setBorder(com.lowagie.text.Rectangle.NO_BORDER);
		table.addCell(leftColumn);
		PdfPCell rightColumn = new PdfPCell();
		rightColumn.addElement(createCoefficientsTable());
		rightColumn.setBorder(com.lowagie.text.Rectangle.NO_BORDER);
		table.addCell(rightColumn);

		return table;
	}

	/**
	 * Post-processes the base output: the equation is stamped only after the whole PDF has been
	 * rendered to bytes.
	 */
	@Override
	public byte[] getBytes() {
		byte[] bytes = super.getBytes();
		return addEquation(bytes);
	}

	@Override
	protected String getCalibrationID() {
		return null;
	}

	@Override
	protected Paragraph getCalibrationInfo() {
		Paragraph calibrationParagraph = new Paragraph();
		calibrationParagraph.setFont(HELVETICA_12_BOLD);
		PdfPTable table = createResultsTable();
		table.setSpacingAfter(40f);
		calibrationParagraph.add(table);
		return calibrationParagraph;
	}

	/**
	 * Units exactly equal to "NTU" select an NTU equation, and any other value selects an FTU one.
	 * More than two coefficients means the cubic form, otherwise the linear form. For example,
	 * four coefficients with units "FTU" give Tu_FTU_Cubic_Equation.pdf.
	 */
	private String getEquationImagePath() {
		if (calibrationInfo.getUnits().equals("NTU")) {
			if (calibrationInfo.getCoefficients().length > 2) {
				return "icons/factory/certificate/Tu_NTU_Cubic_Equation.pdf";
			} else {
				return "icons/factory/certificate/Tu_NTU_Linear_Equation.pdf";
			}
		} else {
			if (calibrationInfo.getCoefficients().length > 2) {
				return "icons/factory/certificate/Tu_FTU_Cubic_Equation.pdf";
			} else {
				return "icons/factory/certificate/Tu_FTU_Linear_Equation.pdf";
			}
		}
	}

	/**
	 * Uses the same more-than-two-coefficients test as getEquationImagePath, so the cubic equation
	 * sits further left at x 70 while the linear one sits at 120.
	 */
	private float getEquationXLocation() {
		if (calibrationInfo.getCoefficients().length > 2) {
			return 70f;
		} else {
			return 120f;
		}
	}

	@Override
	protected String getFileName() {
		return calibrationInfo.getFileName();
	}

	@Override
	protected Paragraph getInstrumentInfo() {
		// A null sensor serial prints as "NA". The other fields are concatenated as returned, so a
		// null shows as "null".
		String loggerInfo = calibrationInfo.getMarketingName() + "    s/n: " + calibrationInfo.getSerialNumber() + "\n"
				+ "Sensor: " + calibrationInfo.getSensor() + "    s/n: "
				+ (calibrationInfo.getSensorSerial() == null ? "NA" : calibrationInfo.getSensorSerial()) + "\n"
				+ "Channel: " + calibrationInfo.getChannelIndex() + "    Range: " + calibrationInfo.getChannelRanging();

		Paragraph loggerInfoParagraph = new Paragraph(loggerInfo, HELVETICA_12_BOLD);
		loggerInfoParagraph.setAlignment(Element.ALIGN_CENTER);
		loggerInfoParagraph.setSpacingAfter(40f);
		return loggerInfoParagraph;
	}

	@Override
	protected long getMeasurementDate() {
		return calibrationInfo.getMeasurementDate();
	}

	@Override
	protected String getMetadataTitle() {
		return calibrationInfo.getSerialNumber() + " turbidity calibration";
	}

	@Override
	public String getOperator() {
		return calibrationInfo.getOperator();
	}

	@Override
	public float getSpacingBeforeCalibrationDate() {
		return 350f;
	}

	@Override
	protected String getSubject() {
		return calibrationInfo.getSerialNumber() + " turbidity calibration";
	}

	@Override
	protected String getTitle() {
		return titleText;
	}

	private String getUnits() {
		return calibrationInfo.getUnits();
	}

}
