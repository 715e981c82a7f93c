/*
 * Builds a PAR calibration certificate PDF from a PARLicorCalibrationCertificateInformation
 * object, feeding title, subject, instrument block, results and file name to the PDFCertificate
 * base class through its overridden hooks. The results block is a table whose left half lists
 * reference PAR values against voltage ratios and whose right half lists coefficients labelled C.
 * After the base class renders the PDF, getBytes passes the bytes through addEquation, which
 * stamps a bundled equation page beneath the first page's content.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.jalrivio.ruskin.data.calibration.PARLicorCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.calibration.PARLicorCalibrationData;
import com.jalrivio.ruskin.images.Activator;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

public class PARLicorPDFCertificate extends PDFCertificate {
	private final static Logger LOG = Logger
			.getLogger(PARLicorPDFCertificate.class);

	private final String titleText 			= "PAR Calibration Certificate";
	
	private final String tableTitle4 = "Coefficients";
	
	/**
	 * Each entry becomes one column of the core data table, so this array's length fixes that
	 * table's column count; \n breaks a heading over several lines.
	 */
	private final String coreDataHeadings[] = {	"PAR\n(\u00b5Mol/m\u00b2s)",
												"Voltage\nRatio" + ", V\n" };		
	
	/**
	 * Source of every value the overrides print on the certificate.
	 */
	private final PARLicorCalibrationCertificateInformation calibrationInfo;

	
	public PARLicorPDFCertificate (PARLicorCalibrationCertificateInformation calibration) {
		calibrationInfo = calibration;
	}
	
	
	/**
	 * Overlays page 1 of the bundled equation PDF onto page 1 of the given certificate and returns
	 * the new bytes; if reading or stamping throws an I/O or document exception it is logged and
	 * the input bytes are returned unchanged, so a certificate is still produced, just without the
	 * equation.
	 */
	private byte[] addEquation(byte[] bytes) {
		Bundle bundle = Activator.getDefault().getBundle();
		IPath path = new Path("icons/factory/certificate/PAR_Equation.pdf");
		URL url = FileLocator.find(bundle, path, Collections.emptyMap());		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PdfReader document = new PdfReader(bytes);
			
			// toFileURL turns the bundle URL into a file URL so FileInputStream can open it by
			// path.
			PdfReader equation = new PdfReader(new FileInputStream(FileLocator.toFileURL(url).getPath()));
		    PdfStamper stamper = new PdfStamper(document, baos);
		    
		    PdfImportedPage page = stamper.getImportedPage(equation, 1);
		    // Under-content is drawn before the page's own content, so the certificate's text
		    // stays on top of the equation.
		    PdfContentByte background = stamper.getUnderContent(1);
		    // Offsets are in PDF points from the lower-left origin: 105 to the right and 130 down.
		    background.addTemplate(page, 105f, -130f);
		    
		    // Closing the stamper writes the finished PDF into baos; reading baos before this
		    // would give incomplete output.
		    stamper.close();
		    return baos.toByteArray();
			
		} catch (FileNotFoundException e) {
			LOG.error(e.getMessage());
		} catch (IOException e) {
			LOG.error(e.getMessage());
		} catch (DocumentException e) {
			LOG.error(e.getMessage());
		}		
		
		return bytes;
	}


	/**
	 * Two columns, name and value, in a 1:1.5 width ratio under a title cell spanning both; the
	 * rows come from the inherited addCoefficients with prefix C.
	 */
	private PdfPTable createCoefficientsTable() {
		//table with 2 columns: coefficient name and value(s)
		float[] colsWidth 	= new float[]{ 1f, 1.5f };
		PdfPTable table 	= new PdfPTable(colsWidth);
		
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_RIGHT);		
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		Paragraph tableHeading1 = new Paragraph("\n" + tableTitle4, HELVETICA_10_BOLD);
		PdfPCell title1 		= new PdfPCell(tableHeading1);
		title1.setBorderWidth(0);
		title1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		title1.setVerticalAlignment(Element.ALIGN_BOTTOM);
		title1.setPaddingBottom(5f);
		title1.setColspan(2);
		table.addCell(title1);
		
		addCoefficients(table, "C", calibrationInfo.getCoefficients());

		return table;
	}
	
	private PdfPTable createCoreDataTable() {
		float[] colsWidth = new float[coreDataHeadings.length];
		Arrays.fill(colsWidth, 1f);
		
		PdfPTable table = new PdfPTable(colsWidth);
		
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		for (String heading : coreDataHeadings) {
			Paragraph columnTitle 	= new Paragraph(heading, HELVETICA_12_BOLD);
			PdfPCell title 			= new PdfPCell(columnTitle);
			title.setBorderWidth(0);
			title.setHorizontalAlignment(Element.ALIGN_RIGHT);
			title.setVerticalAlignment(Element.ALIGN_BOTTOM);
			title.setPaddingBottom(5f);
			
			table.addCell(title);			
		}
		
		//add channel specific data
		PARLicorCalibrationData data = calibrationInfo.getData();	
		Font font = TABLE_VALUE_SMALL_TEXT;

		// Row count comes from the reference type array, so the reference value and voltage ratio
		// arrays must be at least as long or indexing throws ArrayIndexOutOfBoundsException; an
		// empty array leaves only the heading row.
		for (int row = 0; row < data.getReferenceType().length; row++) {
			
			for (int col = 0; col < colsWidth.length; col++) {
				String dataString;
				
				switch (col) {
				case 0:
					// PAR keeps one decimal, e.g. 1523.46 prints as 1523.5; the voltage ratio
					// below keeps seven, e.g. 0.12345678 prints as 0.1234568.
					dataString = String.format("%.1f", data.getReferenceValues()[row]);
					break;
				case 1:
					dataString = String.format("%.7f", data.getVoltageRatio()[row]);
					break;
				default:
					dataString = data.getReferenceType()[row];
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
	 * Outer layout table, 60% of the page width and centred, nesting the core data table in a cell
	 * twice as wide as the coefficients cell.
	 */
	private PdfPTable createResultsTable() {
		float[] colsWidth 	= new float[]{ 2f, 1f };
		PdfPTable table 		= new PdfPTable(colsWidth);
		
		// set relative percent width
		table.setWidthPercentage(60);		
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
	
		//add more complex results table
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
	public byte[] getBytes() {		
		// The base class must render first because addEquation stamps onto an existing PDF.
		byte[] bytes = super.getBytes();		
		return addEquation(bytes);
	}
	
	@Override
	protected Paragraph getCalibrationInfo() {
	    Paragraph calibrationParagraph = new Paragraph();
	    calibrationParagraph.setFont(HELVETICA_12_BOLD);
	    
	    PdfPTable table = createResultsTable();
	    calibrationParagraph.add(table);	    

	    return calibrationParagraph;
	}


	@Override
	protected Paragraph getInstrumentInfo() {
		// A null sensor serial prints as NA; the other values are printed as returned.
		String loggerInfo 	= calibrationInfo.getMarketingName() 	+ "    s/n: " 	+ calibrationInfo.getSerialNumber()
							+ "\nSensor: " + calibrationInfo.getSensor()     	+ "    s/n: " 	+ (calibrationInfo.getSensorSerial() == null ? "NA" : calibrationInfo.getSensorSerial())
							+ "\nChannel: " + calibrationInfo.getChannelIndex();

		Paragraph loggerInfoParagraph = new Paragraph (loggerInfo, HELVETICA_12_BOLD);
		loggerInfoParagraph.setAlignment(Element.ALIGN_CENTER);
		loggerInfoParagraph.setSpacingAfter(40f);
		return loggerInfoParagraph;
	}
	
	@Override
	protected String getSubject() {
		return calibrationInfo.getSerialNumber() + " PAR calibration";
	}

	@Override
	protected String getTitle() {
		return titleText;		
	}

	@Override
	protected long getMeasurementDate() {
		return calibrationInfo.getMeasurementDate();
	}

	@Override
	public String getOperator() {
		return calibrationInfo.getOperator();
	}

	@Override
	protected String getMetadataTitle() {
		return calibrationInfo.getSerialNumber() + " PAR calibration";
	}

	@Override
	protected String getFileName() {
		return calibrationInfo.getFileName();
	}

	@Override
	public float getSpacingBeforeCalibrationDate() {
		return 400f;
	}

	@Override
	protected String getCalibrationID() {
		return null;
	}

}
