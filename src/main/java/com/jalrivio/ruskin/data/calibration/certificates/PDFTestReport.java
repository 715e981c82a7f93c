/*
 * Builds a one-page test report PDF in memory and stamps technician signatures onto PDFs. A
 * subclass supplies title, details, operator, test date, calibration ID and metadata through the
 * abstract hooks. getBytes calls createCertificate, which lays out logo, title, details, a date
 * table and a bottom signature table, then stamps the operator's signature over that table. The
 * static helpers draw a technician's signature PDF and printed name beneath page 1's content at
 * one of two fixed centres, after looking the technician up by a normalised name. merge
 * concatenates whole PDFs page by page. createCertificate keeps its PdfWriter in the protected
 * docWriter field while the page is built.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.images.Activator;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

public abstract class PDFTestReport {

	private static final Logger LOG = Logger.getLogger( PDFTestReport.class );

	/**
	 * Writes a copy of inputFile to outputfile with the approver signature at the right-hand
	 * centre (450, 57). tech must be non-null, because the file-based addSignature uses it without
	 * a check.
	 */
	public static void addApproverSignature(String inputFile, String outputfile, SFTechnician tech) {
		addSignature(approverSignatureCenterX, approverSignatureCenterY, inputFile, outputfile, tech);
	}

	/**
	 * Resolves the name through getTechnician and returns new bytes carrying the approver
	 * signature. If the lookup fails or stamping throws, the same input array is returned
	 * unchanged.
	 */
	public static byte[] addApproverSignatureToCurrentDocument(byte[] inputFile, String tech) {
		return addSignature(approverSignatureCenterX, approverSignatureCenterY, inputFile, getTechnician(tech));
	}

	public static void addOperatorSignature(String inputFile, String outputfile, SFTechnician tech) {
		addSignature(operatorSignatureCenterX, operatorSignatureCenterY, inputFile, outputfile, tech);
	}

	/**
	 * Draws page 1 of the signature PDF under page 1 of inputFile, centred horizontally on
	 * signatureCenterX with its bottom at signatureCenterY, and prints the user name centred 15
	 * points lower. For example, a 100-point-wide signature at the operator centre spans x 162 to
	 * 262 at y 57, with the name on y 42. Later pages pass through unchanged.
	 */
	private static byte[] addSignature(int signatureCenterX, int signatureCenterY, byte[] inputFile, SFTechnician tech) {

		// Technician lookup failed; leave the document unsigned
		if (tech == null) {
			return inputFile;
		}

		try {

			// The stamper writes into this buffer, and the buffer is complete only after
			// stamper.close(), so toByteArray must come after the close.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			PdfReader reader = new PdfReader(inputFile);
			PdfReader signature = new PdfReader(tech.getSignature());
			PdfStamper stamper = new PdfStamper(reader, baos);
			PdfImportedPage page = stamper.getImportedPage(signature, 1);
			float width = page.getBoundingBox().getWidth();
			// Under-content is painted before the page's own content, so the signature lines and
			// labels of the signature table stay visible on top of the signature image.
			PdfContentByte background = stamper.getUnderContent(1);
			background.addTemplate(page, signatureCenterX - (width / 2), signatureCenterY);
			ColumnText.showTextAligned(background, Element.ALIGN_CENTER, new Phrase(tech.getUserName()), signatureCenterX, signatureCenterY - 15, 0);
			stamper.close();
			
			return baos.toByteArray();
			
		} catch (FileNotFoundException e) { LOG.error(e.getMessage()); 
		} catch (IOException e) { LOG.error(e.getMessage());
		} catch (DocumentException e) { LOG.error(e.getMessage()); }
		// Reached only after a logged failure; the report stays unsigned.
		return inputFile;
	}
	/**
	 * File-to-file form of the stamping above, with the same geometry. On failure the error is
	 * only logged; nothing is returned or rethrown.
	 */
	private static void addSignature(int signatureCenterX, int signatureCenterY, String inputFile, String outputfile, SFTechnician tech) {

		try {

			PdfReader reader = new PdfReader(new FileInputStream(inputFile));
			PdfReader signature = new PdfReader(tech.getSignature());
			PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputfile));
			PdfImportedPage page = stamper.getImportedPage(signature, 1);
			float width = page.getBoundingBox().getWidth();
			PdfContentByte background = stamper.getUnderContent(1);
			background.addTemplate(page, signatureCenterX - (width / 2), signatureCenterY);
			ColumnText.showTextAligned(background, Element.ALIGN_CENTER, new Phrase(tech.getUserName()), signatureCenterX, signatureCenterY - 15, 0);
			stamper.close();

		} catch (FileNotFoundException e) { LOG.error(e.getMessage()); 
		} catch (IOException e) { LOG.error(e.getMessage());
		} catch (DocumentException e) { LOG.error(e.getMessage()); }
	}

	/**
	 * Turns a display name into a lookup key: it lower-cases with Locale.ROOT so the result does
	 * not depend on the default locale, then deletes dots and spaces. For example, "A. B Cde"
	 * becomes "abcde". Returns null when the Salesforce lookup throws. A null argument throws
	 * NullPointerException before any lookup.
	 */
	private static SFTechnician getTechnician(String technician) {

		SFTechnician tech = null;

		try {
			tech = SalesforceManager.getTechnician(technician.toLowerCase(Locale.ROOT).replace(".", "").replaceAll(" ", ""));
		} catch (SalesforceException e) { LOG.error( e.getMessage() ); }

		return tech;
	}

	/**
	 * Concatenates the inputs in array order. Every page of each input gets a fresh page of the
	 * default Document size and is drawn at the origin without scaling, so larger pages are cut
	 * off at the top and right. On error the failure is logged and whatever bytes were written so
	 * far are returned.
	 */
	public static byte[] merge(byte[][] pdfFiles) {

		Document document = new Document();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			PdfWriter docWriter = PdfWriter.getInstance(document, baos);
			document.open();
			PdfContentByte cb = docWriter.getDirectContent();

			for (byte[] in : pdfFiles) {
				PdfReader reader = new PdfReader(in);
				for (int i = 1; i <= reader.getNumberOfPages(); i++) {
					document.newPage();
					PdfImportedPage page = docWriter.getImportedPage(reader, i);
					cb.addTemplate(page, 0, 0);
				}
			}
			document.close();
		} catch (DocumentException e) { LOG.error(e.getMessage());
		} catch (IOException e) { LOG.error(e.getMessage()); }
		return baos.toByteArray();
	}

	/** Standard font used for most of the text - Helvetica normal, size 10 */
	protected static final Font HELVETICA_10_NORMAL = new Font(Font.HELVETICA, 10, Font.NORMAL);
	/** Standard font used for the title - Helvetica bold, size 20 */
	private static final Font HELVETICA_20_BOLD = new Font(Font.HELVETICA, 20, Font.BOLD);
	/** Center X of first signature block*/
	private static final int operatorSignatureCenterX = 212;
	/** Center Y of first signature block*/
	private static final int operatorSignatureCenterY = 57;
	/** Center X of second signature block*/
	private static final int approverSignatureCenterX = 450;
	/** Center Y of second signature block*/
	private static final int approverSignatureCenterY = 57;
	/** Text of operator's title of signature block */
	private static final String OPERATOR_SIGNATURE_LABEL = "Operator:";
	/** Text for the line for signature */
	private static final String SIGNATURE_LINE = " _________________ ";
	/** Text of approver's title of signature block */
	private static final String APPROVER_SIGNATURE_LABEL = "Approver:";
	
	/** Label of the test date */
	private static final String TEST_DATE_LABEL = "Test performed on:";
	
	private static final String CALIBRATION_ID = "Calibration ID: ";
	
	/** PdfWriter used to write the created pdf document to the output stream */
	protected PdfWriter docWriter;
	/** Vertical range */
	protected Double verticalRange = 0.0;

	/**
	 * Instance counterpart of the approver helper for the left-hand operator centre (212, 57);
	 * getBytes signs each new report through it.
	 */
	public byte[] addOperatorSignatureToCurrentDocument(byte[] inputFile, String tech) {
		return addSignature(operatorSignatureCenterX, operatorSignatureCenterY, inputFile, getTechnician(tech));
	}

	/**
	 * Builds the unsigned report. The page size comes from the facility setting, with 10-point
	 * margins, and the footer is attached before open() so that it applies from the first page.
	 * Content is added top-down: logo, title, the subclass's details, then the date table. Errors
	 * are logged and close() still runs after either catch, so callers always receive bytes,
	 * possibly for a partial document.
	 */
	private byte[] createCertificate() { 

		Document document = new Document(PageSize.getRectangle(RuntimeOptions.getFacilityDocumentSize()), 10, 10, 10, 10);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			// Get a PDF writer to use to create the pdf certificate
			docWriter = PdfWriter.getInstance(document, baos);

			HeaderFooter footer = new HeaderFooter(new Phrase(RuntimeOptions.getFacilityFooterText()), false);
			footer.setAlignment(HeaderFooter.ALIGN_CENTER);
			document.setFooter(footer);
			
			document.open();

			// Add the RBR Logo
			Bundle bundle = Activator.getDefault().getBundle();
			Path path = new Path("icons/factory/certificate/RBR_logo.png");
			URL url = FileLocator.find(bundle, path, Collections.emptyMap());
			Image rbrLogo = Image.getInstance(url);
			rbrLogo.scalePercent(15);
			// UNDERLYING lets the title flow over the logo rather than starting below it.
			rbrLogo.setAlignment(Image.UNDERLYING);
			rbrLogo.setIndentationLeft(10f);
			document.add(rbrLogo);

			// Title
			Paragraph title = new Paragraph(getTitle(), HELVETICA_20_BOLD);
			title.setAlignment(Element.ALIGN_CENTER);
			title.setSpacingAfter(20);
			document.add(title);

			document.add(getReportDetails());
			document.add(getSignatureInfo());

			document.addAuthor( getOperator() );
			document.addCreator("RBR");
			document.addSubject( getSubject() );
			document.addTitle( getMetadataTitle() );

			// Place the signature table at the bottom of the page
			ColumnText ct = new ColumnText(docWriter.getDirectContent());
			// The column covers x 0–600 and y 0–70 from the page bottom. The signature table
			// therefore sits in the band that holds the stamp centres at y 57, however long the
			// content above it is.
			ct.setSimpleColumn(0,0,600,70);
			ct.addElement(createSignatureTable());
			ct.go();

		} catch (DocumentException de) {
			LOG.error( de.getMessage() );
		} catch (IOException ioe) {
			LOG.error( ioe.getMessage() );
		}
		document.close();

		return baos.toByteArray();
	}
	
	/**
	 * create table for signature info - one row. Four columns: operator
	 * label, operator signature line, approver label, approver signature line.
	 * 
	 * @return table to add to page
	 */
	protected PdfPTable createSignatureTable() {

		// Relative widths 1:2:2:2 over 70% of the page give the operator label 10% of the page
		// width and each other cell 20%.
		float[] colsWidth = { 1f, 2f, 2f, 2f};

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(70); // percentage
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		table.setSpacingAfter(10f);

		Font font = HELVETICA_10_NORMAL;

		// OPERATOR SIGNATURE

		// Operator label
		Paragraph p = new Paragraph(OPERATOR_SIGNATURE_LABEL, font);
		PdfPCell cell = new PdfPCell(p);
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);

		// Signature line
		p = new Paragraph(SIGNATURE_LINE, font);
		cell = new PdfPCell(p);
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);

		// Approver label
		p = new Paragraph(APPROVER_SIGNATURE_LABEL, font);
		cell = new PdfPCell(p);
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);

		// Signature line
		p = new Paragraph(SIGNATURE_LINE, font);
		cell = new PdfPCell(p);
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);

		return table;
		
	}

	/**
	 * Subclasses get a signed report here. If the technician named by getOperator() cannot be
	 * found, the report is returned unsigned.
	 */
	public byte[] getBytes() {
		return addOperatorSignatureToCurrentDocument(createCertificate(), getOperator());
	}
	protected abstract Integer getCalibrationID();

	
	/**
	 * This method returns the date of the test as a long timestamp
	 * 
	 * @return
	 */
	protected abstract long getMeasurementDate();
	
	protected abstract String getMetadataTitle();
	
	public abstract String getOperator();

	/**
	 * This method returns general information on the report
	 * @return
	 */
	protected abstract Paragraph getReportDetails();
	
	/**
	 * Get the table with the test date and, if available, the calibration ID.
	 * 
	 * @return
	 */
	private PdfPTable getSignatureInfo() {
		
		float[] colsWidth = { 1f, 1f };

		PdfPTable table = new PdfPTable(colsWidth);
		table.setWidthPercentage(80); // percentage
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		table.setSpacingAfter(0);

		Font font = HELVETICA_10_NORMAL;

		long measurementDate = getMeasurementDate();
		String date = TimeUtils.formatInstantForCalibrationCertificate(measurementDate);
		// The 18-character label is padded to 20, so two spaces come before the date.
		String content = String.format("%1$-20s", TEST_DATE_LABEL) + date;
		Paragraph p = new Paragraph(content, font);
		PdfPCell cell = new PdfPCell(p);
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);

		// Need an empty cell to pad the table
		content = "";
		p = new Paragraph(content, font);
		cell = new PdfPCell(p);
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);
		
		Integer calibrationID = getCalibrationID();

		// A null ID adds no row. Otherwise a single cell spanning both columns completes the row
		// on its own.
		if(calibrationID != null) {
			
			// "Calibration ID: " has 16 characters and is padded to 23, giving seven extra spaces
			// before the ID.
			content = String.format("%1$-23s", CALIBRATION_ID) + calibrationID.toString();
			p = new Paragraph(content, font);
			cell = new PdfPCell(p);
			cell.setBorderWidth(0);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setColspan(2);
			table.addCell(cell);
			
		}
		
		return table;
		
	}
	
	protected abstract String getSubject();

	protected abstract String getTitle();

}
