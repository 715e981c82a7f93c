/*
 * Produces the pressure calibration certificate for an L2Dataset, handing the superclass the
 * dataset and its PCal page information, and overriding how the instrument block, results layout
 * and coefficient tables are drawn. The instrument block derives the sensor rating from the gauge
 * pressure text and picks the reference instrument line from the dataset's database type.
 * Coefficient tables show core C and correction X coefficients, either stacked in one table or,
 * for the corr_pres5 equation, side by side.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;

public class PCalPDFCertificate extends L1PCalPDFCertificate {	
	
	public PCalPDFCertificate(L2Dataset dataset) {
		super(dataset, dataset.getPCalCalibrationPageInformation());
	}
	
	/**
	 * Casts the inherited dataset back to the L2Dataset type the constructor received.
	 */
	private L2Dataset getDataset() {
		return (L2Dataset) dataset;
	}	

	@Override
	protected Paragraph getInstrumentInfo() {		
		// Takes the first space-separated token of the gauge pressure text and strips commas, e.g.
		// "1,000 dbar" gives 1000; a non-numeric token throws NumberFormatException.
		int rating 	= Integer.parseInt(info.getGaugePressure().getText().split(" ")[0].replace(",", ""));
		String sensorSerial = info.getSensorSerialNumber();
		
		// Accuracy is 0.05% of full scale, so a 1000 dbar rating prints 0.5 dbar.
		String loggerInfo 	= info.getMarketingName() 			+ "    s/n: " 	+ getDataset().getLoggerSerial()
							+ "\nSensor rating: " + rating 	+ " dbar"       + "  s/n: " + (sensorSerial == null ? "NA" : sensorSerial)
							+ "\nNominal accuracy: 0.05%FS (" + (0.0005 * rating) + " dbar)";
		
		
		switch (getDataset().getDbType()) {
		case PCALDEADWEIGHT:
			// Ratings above 1000 dbar select the first reference line; exactly 1000 takes the
			// second.
			if (rating > 1000) {
				loggerInfo += "\nReference instrument: DWT DH-Budenberg 580MW s/n: 30296 ";	
			} else {
				loggerInfo += "\nReference instrument: DWT Pressurements W1900/3 s/n: 13540-1 ";
			}
			break;

		// Any other database type names the pressure source model and serial from the page
		// information.
		default:
			loggerInfo +="\nReference instrument: Mensor " + info.getPcalSource().getModel() + " s/n: " + info.getPcalSource().getSerial();
			break;
		}

		Paragraph loggerInfoParagraph = new Paragraph (loggerInfo, HELVETICA_10_BOLD);		
		loggerInfoParagraph.setAlignment(Element.ALIGN_CENTER);
		loggerInfoParagraph.setSpacingAfter(10f);
		return loggerInfoParagraph;
	}
	
	/**
	 * Outer table, 90% wide and centred, holding the core data table and the coefficients table
	 * side by side in a 9:6 width split.
	 */
	@Override
	protected PdfPTable createResultsTable() {
		float[] colsWidth 	= new float[]{ 9f, 6f };
		PdfPTable table 		= new PdfPTable(colsWidth);
		
		table.setWidthPercentage(90);		
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
	
		PdfPCell leftColumn = new PdfPCell();	
		leftColumn.addElement(createCoreDataTable());
		leftColumn.setBorder(Rectangle.NO_BORDER);		
		table.addCell(leftColumn);
		
		PdfPCell rightColumn = new PdfPCell();
		rightColumn.addElement(createCoefficientsTable());
		rightColumn.setBorder(Rectangle.NO_BORDER);
		table.addCell(rightColumn);		
		
		return table;
	}	
	
	@Override
	protected PdfPTable createCoefficientsTable() {		
		// The corr_pres5 equation switches to the side-by-side layout; calling equals on the
		// literal also copes with a null equation.
		if("corr_pres5".equals(calibration.getEquation()))
			return createExtendedCoefficientTable();
		
		//table with 2 columns: coefficients name and value(s)
		float[] colsWidth 	= new float[]{ 2f, 3f };
		PdfPTable table 		= new PdfPTable(colsWidth);
		
		table.setWidthPercentage(70);
		table.setHorizontalAlignment(Element.ALIGN_RIGHT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		Paragraph tableHeading1 = new Paragraph("\nCoefficients", HELVETICA_10_BOLD);
		PdfPCell title1 		= new PdfPCell(tableHeading1);
		title1.setBorderWidth(0);
		title1.setHorizontalAlignment(Element.ALIGN_CENTER);
		title1.setVerticalAlignment(Element.ALIGN_BOTTOM);
		title1.setPaddingBottom(5f);
		title1.setColspan(2);
		table.addCell(title1);

		addCoefficients(table, "C", calibration.getCoreCoefficients());

		// Correction rows, after a spacer row, appear only when correction coefficients exist;
		// null or empty leaves just the C rows.
		if (calibration.getCorrectionCoefficients() != null && calibration.getCorrectionCoefficients().length > 0) {
			addCoefficientSpacer(table, COEFFICIENT_SMALL_TEXT_8);
			addCoefficients(table, "X", calibration.getCorrectionCoefficients());
		}

		return table;
	}

	/**
	 * Two equal columns under a shared title: C coefficients on the left and X coefficients on the
	 * right, each in its own nested table.
	 */
	protected PdfPTable createExtendedCoefficientTable() {
		//table with 2 columns: core and correction coefficient tables
		float[] colsWidth 	= new float[]{ 1f, 1f };
		PdfPTable table 		= new PdfPTable(colsWidth);
		
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_RIGHT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		Paragraph tableHeading1 = new Paragraph("\nCoefficients", HELVETICA_10_BOLD);
		PdfPCell title1 		= new PdfPCell(tableHeading1);
		title1.setBorderWidth(0);
		title1.setHorizontalAlignment(Element.ALIGN_CENTER);
		title1.setVerticalAlignment(Element.ALIGN_BOTTOM);
		title1.setPaddingBottom(5f);
		title1.setColspan(2);
		table.addCell(title1);
	
		table.addCell(createCoreCoefficientTable());
		table.addCell(createCorrectionCoefficientTable());
		
		return table;
	}

	/**
	 * Nested 1:3 name-to-value table of C coefficients that fills its cell.
	 */
	private PdfPTable createCoreCoefficientTable() {
		float[] colsWidth 	= new float[]{ 1f, 3f };
		PdfPTable table 		= new PdfPTable(colsWidth);
		
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_RIGHT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
	
		addCoefficients(table, "C", calibration.getCoreCoefficients());
		
		return table;
	}

	/**
	 * Same layout as the core table, filled with X coefficients.
	 */
	private PdfPTable createCorrectionCoefficientTable() {
		float[] colsWidth 	= new float[]{ 1f, 3f };
		PdfPTable table 		= new PdfPTable(colsWidth);
		
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_RIGHT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

		addCoefficients(table, "X", calibration.getCorrectionCoefficients());
		
		return table;
	}
	
	
}
