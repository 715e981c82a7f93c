/*
 * Builds a portrait ORP calibration certificate from turbidity calibration information. The static
 * factory constructs the object and calls buildCertificate, and the overridden hooks supply the
 * content. Instrument info is logger text plus a reference-standards table. Calibration info is a
 * results table that nests the core data table beside the coefficients table. The equations come
 * from a bundled PDF resource, and the metadata, dates and operator are read straight from the
 * information object.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.TurbidityCalibrationData;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.pdf.Border;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;
import com.jalrivio.ruskin.data.pdf.certificates.tables.ReferenceStandardsAndMaterialsTable;

import java.io.IOException;

public class ORPPDFCertificate extends PortraitPdfCertificate {
	/**
	 * Headings for the three core-data columns, in column order; the embedded newlines stack their
	 * words, and createCoreDataTable emits one heading cell per entry.
	 */
	private final String[] coreDataHeadings = new String[] {"Reference\nSolution\n", "Solution\nVoltage,mV\n", "Voltage\nRatio, Vr\n"};
	private final TurbidityCalibrationCertificateInformation calibrationInfo;
	private static final String TITLE_TEXT = "ORP Calibration Certificate"; 

	/**
	 * The only way to get an instance, since the constructor is private; buildCertificate runs
	 * before the certificate is returned, and its IOException reaches the caller.
	 */
	public static ORPPDFCertificate getCertificate(TurbidityCalibrationCertificateInformation calibrationInfo) throws IOException {
		ORPPDFCertificate result = new ORPPDFCertificate(calibrationInfo);
		result.buildCertificate();
		return result;
	}
	

	private ORPPDFCertificate(TurbidityCalibrationCertificateInformation calibrationInfo) {
		super();
		this.calibrationInfo = calibrationInfo;
	}

	/**
	 * Creates a table containing the calibration coefficients
	 */
	private PdfTable createCoefficientsTable() {
		// Two columns sized 1.5 to 1, with a heading that spans both and whose leading newline
		// adds a blank line above the text; the coefficient rows come from addCoefficients with
		// the prefix "C".
		float[] colsWidth = {1.5f, 1f};
		PdfTable table = new PdfTable(colsWidth);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(2);
		
		PdfParagraph tableHeading1 = new PdfParagraph("\nCoefficients", HELVETICA_10_BOLD);
		PdfTableCell title1 = new PdfTableCell(tableHeading1, Border.NONE);
		title1.setHorizontalAlignment(2);
		title1.setVerticalAlignment(2);
		title1.setPaddingBottom(5f);
		title1.setColspan(2);
		table.addCell(title1);
		addCoefficients(table, "C", calibrationInfo.getCoefficients());
		return table;
	}

	/**
	 * Creates the table with the core factory data
	 */
	private PdfTable createCoreDataTable() {
		float[] colsWidth = {1f, 1f, 1f};
		PdfTable table = new PdfTable(colsWidth);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(0);
		for (String heading : coreDataHeadings) {
			PdfTableCell title = new PdfTableCell(new PdfParagraph(heading, HELVETICA_12_BOLD));
			title.setHorizontalAlignment(2);
			title.setVerticalAlignment(2);
			title.setPaddingBottom(5f);
			table.addCell(title);			
		}
		
		TurbidityCalibrationData data = calibrationInfo.getData();
		
		// One row per reference type, filled three cells at a time. The turbidity and voltage
		// ratio arrays use the same index, so each must be at least as long as getReferenceType(),
		// or an ArrayIndexOutOfBoundsException is thrown.
		for (int i = 0; i < data.getReferenceType().length; i++) {
			for(int j = 0; j < colsWidth.length; j++) {
				String dataString;
				switch (j) {
				case 0:
					dataString = data.getReferenceType()[i];
					break;
				case 1:
					// Example: 452.6 becomes "453", and the voltage ratio 0.12345678 below becomes
					// "0.1234568"; String.format uses the default locale, so the decimal separator
					// can differ.
					dataString = String.format("%.0f", data.getReferenceTurbidity()[i]);
					break;
				case 2:
					dataString = String.format("%.7f", data.getVoltageRatio()[i]);
					break;
				default: 
					dataString = data.getReferenceType()[i];
					break;
				
				}
				PdfTableCell cell = new PdfTableCell(new PdfParagraph(dataString, TABLE_VALUE_SMALL_TEXT), Border.NONE);
				cell.setHorizontalAlignment(2);
				cell.setVerticalAlignment(1);
				table.addCell(cell);
			}
		}
		// The temperature row spans every column because its colspan follows colsWidth.length;
		// 21.46 prints as "21.5 °C".
		PdfParagraph p = new PdfParagraph("\nTemperature: " + String.format("%.1f", calibrationInfo.getTemperature()) + " °C", TABLE_VALUE_SMALL_TEXT);
		PdfTableCell cell = new PdfTableCell(p, Border.NONE);
		cell.setHorizontalAlignment(2);
		cell.setVerticalAlignment(1);
		cell.setColspan(colsWidth.length);
		table.addCell(cell);
		
		return table;
	}

	/**
	 * Creates a table containing the calibration parameters and data that have been fit.
	 * @return the core data table alongside the coefficients table.
	 */
	private PdfTable createResultsTable() {
		// Outer layout table, 80 percent wide with columns in a 2 to 1 ratio: the core data table
		// fills the wider left cell and the coefficients table fills the right.
		float[] colsWidth = {2, 1};
		PdfTable table = new PdfTable(colsWidth);
		table.setWidthPercentage(80);
		table.setHorizontalAlignment(1);
		
		PdfTableCell leftColumn = new PdfTableCell();
		leftColumn.addElement(createCoreDataTable());
		table.addCell(leftColumn);
		
		PdfTableCell rightColumn = new PdfTableCell();
		rightColumn.addElement(createCoefficientsTable());
		table.addCell(rightColumn);
		
		return table;
	}

	@Override
	public PdfContent getEquations() throws IOException {
		return getEquation("icons/factory/certificate/ORP_Equation.pdf", 0.3f);
	}


	@Override
	public byte[] getBytes() throws IOException {
		return super.getBytes();
	}


	@Override
	protected PdfParagraph getCalibrationInfo() {
		// The results table is wrapped in a paragraph because this hook must return a
		// PdfParagraph.
		PdfParagraph calibrationParagraph = new PdfParagraph(HELVETICA_12_BOLD);
		calibrationParagraph.add(createResultsTable());
		return calibrationParagraph;
	}

	@Override
	protected String getFileName() {
		return calibrationInfo.getFileName();
	}

	@Override
	protected PdfParagraph getInstrumentInfo() {
		PdfParagraph paragraph = new PdfParagraph();
		paragraph.add(addLoggerInformation());
		paragraph.add(addReferenceStandardEquipmentInformation());
		return paragraph;
	}	
	

	protected PdfParagraph addLoggerInformation() {
		PdfParagraph loggerInfoParagraph = new PdfParagraph(getInstrumentInfoString(), HELVETICA_10_BOLD, 1, 0.0f);
		loggerInfoParagraph.setAlignment(1);
		return loggerInfoParagraph;
	}

	protected PdfParagraph addReferenceStandardEquipmentInformation() {
		// An empty paragraph with no font serves as a container indented 60 on the left; the table
		// always lists the same two reference-standard entries, whatever the calibration data.
		PdfParagraph referenceParagraph = new PdfParagraph("", null, 1, 0.0f);
		referenceParagraph.setIndentationLeft(60f);
		ReferenceStandardsAndMaterialsTable table = new ReferenceStandardsAndMaterialsTable();
		table.add(ReferenceStandardEquipment.HANNA_HI7021L);
		table.add(ReferenceStandardEquipment.HANNA_HI7022L);
		referenceParagraph.add(table);
		return referenceParagraph;
	}

	@Override
	protected String getInstrumentInfoString() {
		// Five text lines: name and serial, sensor and sensor serial, channel index, then range
		// and accuracy text that is fixed and does not depend on the calibration data.
		return calibrationInfo.getMarketingName() + "    s/n: " + calibrationInfo.getSerialNumber() 
				+ "\nSensor: " + calibrationInfo.getSensor() + "    s/n: " + calibrationInfo.getSensorSerial()
				+ "\nChannel: " + calibrationInfo.getChannelIndex()
				+ "\nCalibrated range: 240-470mV\n Accuracy: ± 1mV";
	}


	@Override
	protected long getMeasurementDate() {
		return calibrationInfo.getMeasurementDate();
	}


	@Override
	protected long getIssueDate() {
		return calibrationInfo.getIssueDate();
	}


	@Override
	protected String getMetadataTitle() {
		// The title and the subject carry the same serial-based text; for example, serial 12345
		// gives "12345 ORP calibration".
		return calibrationInfo.getSerialNumber() + " ORP calibration";
	}


	@Override
	public String getOperator() {
		return calibrationInfo.getOperator();
	}


	@Override
	protected String getSubject() {
		return calibrationInfo.getSerialNumber() + " ORP calibration";
	}


	@Override
	public String getTitle() {
		return TITLE_TEXT;
	}
	
	
}
