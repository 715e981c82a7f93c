/*
 * Builds calibration certificate PDFs with the com.lowagie PDF library, and stamps technician
 * signatures onto them. getBytes runs createCertificate and then stamps the operator signature.
 * createCertificate lays out the logo, the title and the subclass-supplied instrument and
 * calibration paragraphs in normal flow. It then draws the date table and the signature table at
 * fixed positions near the page bottom. The addSignature overloads draw a technician's signature
 * PDF under page 1 at fixed centre points that line up with those signature lines. Static helpers
 * also merge single-page PDFs and overlay an equation PDF taken from the plugin bundle.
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
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/** Abstract class for PDF Calibration certificates.
 * Subclasses create the logger specific info to display.
 */
public abstract class PDFCertificate {
    /**
     * Every catch block in this class only logs, so callers get fallback output instead of an
     * exception: the unchanged input, or whatever bytes were written.
     */
    private static final Logger LOG = Logger.getLogger(PDFCertificate.class);

    /**
     * Helvetica sizes used for labels, headings and the footer.
     */
    protected static final Font HELVETICA_8_NORMAL = new Font(Font.HELVETICA, 8, Font.NORMAL);
    protected static final Font HELVETICA_8_BOLD = new Font(Font.HELVETICA, 8, Font.BOLD);

    protected static final Font HELVETICA_10_NORMAL = new Font(Font.HELVETICA, 10, Font.NORMAL);
    protected static final Font HELVETICA_10_BOLD = new Font(Font.HELVETICA, 10, Font.BOLD);

    protected static final Font HELVETICA_12_NORMAL = new Font(Font.HELVETICA, 12, Font.NORMAL);
    protected static final Font HELVETICA_12_BOLD = new Font(Font.HELVETICA, 12, Font.BOLD);

    protected static final Font HELVETICA_15_BOLD = new Font(Font.HELVETICA, 15, Font.BOLD);
    protected static final Font HELVETICA_15_BOLD_UNDERLINE = new Font(Font.HELVETICA, 15,
            Font.BOLD | Font.UNDERLINE);

    protected static final Font HELVETICA_18_BOLD = new Font(Font.HELVETICA, 18, Font.BOLD);
    protected static final Font HELVETICA_20_BOLD = new Font(Font.HELVETICA, 20, Font.BOLD);
    
    /**
     * Courier is monospaced, so value and coefficient text keeps equal character widths and
     * numbers line up down a column.
     */
    protected static final Font TABLE_VALUE_TEXT = new Font(Font.COURIER, 12, Font.NORMAL);
    protected static final Font TABLE_VALUE_SMALL_TEXT = new Font(Font.COURIER, 10, Font.NORMAL);
    protected static final Font TABLE_VALUE_SMALL_TEXT_8 = new Font(Font.COURIER, 8, Font.NORMAL);
    
    protected static final Font COEFFICIENT_TEXT = new Font(Font.COURIER, 12, Font.BOLD);
    protected static final Font COEFFICIENT_SMALL_TEXT = new Font(Font.COURIER, 10, Font.BOLD);
    protected static final Font COEFFICIENT_SMALL_TEXT_8 = new Font(Font.COURIER, 8, Font.BOLD);

    protected static final String OPERATOR_NAME = "                    ";
    protected static final String SIGNATURE_LINE = " _________________ ";
    protected static final String OPERATOR_SIGNATURE_LABEL = "Operator:";
    protected static final String APPROVER_SIGNATURE_LABEL = "Approver:";
    /**
     * The padding inside these literals does not set the layout; getDateOfCalInfo pads each label
     * again with String.format.
     */
    protected static final String ISSUE_DATE_LABEL =         "Issue Date:";
    protected static final String MEASUREMENT_DATE_LABEL =   "Calibration Date:";
    protected static final String FILENAME_LABEL = "File Name:";
    protected static final String CALIBRATIONID_LABEL = "Calibration ID: ";

    /**
     * Centre points in PDF points from the page's lower-left corner. The signature template is
     * centred horizontally on X with its bottom edge at Y, and the technician name is drawn 15
     * points lower, at Y = 42.
     */
    protected static final int OPERATOR_SIGNATURE_CENTER_X = 212;
    protected static final int OPERATOR_SIGNATURE_CENTER_Y = 57;

    protected static final int APPROVER_SIGNATURE_CENTER_X = 450;
    protected static final int APPROVER_SIGNATURE_CENTER_Y = 57;

    /**
     * Assigned in createCertificate before any subclass hook runs, so getInstrumentInfo and
     * getCalibrationInfo can use it while the document is open.
     */
    protected PdfWriter docWriter;

    /**
     * createCertificate calls these hooks in this order: getTitle, getInstrumentInfo,
     * getCalibrationInfo, getOperator, getSubject and getMetadataTitle. After those come the
     * date-table hooks: getSpacingBeforeCalibrationDate, getMeasurementDate, getFileName and
     * getCalibrationID.
     */
    protected abstract String getTitle();

    protected abstract String getSubject();

    protected abstract Paragraph getInstrumentInfo();

    protected abstract Paragraph getCalibrationInfo();

    /**
     * Passed to the same TimeUtils formatter as System.currentTimeMillis() for the issue date, so
     * it must use the same time unit.
     */
    protected abstract long getMeasurementDate();
    
    /**
     * Returns the file name shown on the certificate. If it is null or empty, the calibration ID is shown instead.
     */
    protected abstract String getFileName();

    /**
     * Only read when getFileName returns null or empty. If this also returns null, the date table
     * gets no third row.
     */
    protected abstract String getCalibrationID();

    protected abstract String getMetadataTitle();

    /**
     * Used both as the PDF author metadata and as the user name looked up in Salesforce for the
     * operator signature. getBytes calls it a second time, after createCertificate.
     */
    public abstract String getOperator();

     /**
      * Some data logger calibration certs require more spacing between this parameter. This accounts for that.
      */
	public abstract float getSpacingBeforeCalibrationDate();


    /** Stamps the approver's signature onto the first page of the input PDF and writes the result to the output file.
     * @param inputFile path of the PDF to sign
     * @param outputfile path of the PDF to write
     * @param tech technician whose signature is added
     */
    public static void addApproverSignature(final String inputFile, final String outputfile, final SFTechnician tech) {
       // Approver position (450, 57) lies to the right of the operator position on the same
       // baseline. This overload reads and writes files and returns nothing.
       addSignature(APPROVER_SIGNATURE_CENTER_X, APPROVER_SIGNATURE_CENTER_Y, inputFile, outputfile, tech);
   }
    
    /**
     * Looks the technician up by user name. If the Salesforce lookup fails, the technician is null
     * and the input bytes come back unsigned.
     */
    public static byte[] addApproverSignatureToCurrentDocument(byte[] inputFile, String tech){
    	return addSignature(APPROVER_SIGNATURE_CENTER_X, APPROVER_SIGNATURE_CENTER_Y, inputFile, getTechnician(tech));
    	
    }

    /**
     * File-to-file variant at the operator position (212, 57). Failures are only logged.
     */
    public static void addOperatorSignature(final String inputFile, final String outputfile, final SFTechnician tech) {
        addSignature(OPERATOR_SIGNATURE_CENTER_X, OPERATOR_SIGNATURE_CENTER_Y, inputFile, outputfile, tech);
    }
    
    /** Adds a technician's digital signature and name to the first page of the given PDF.
     * Returns the input unchanged if the technician or the signature is missing, or on error.
     */
    private static byte[] addSignature(final int signatureCenterX, final int signatureCenterY, final byte[] inputFile, final SFTechnician tech) {
    	// No technician means nothing to draw, so the certificate is returned exactly as given.
    	if (tech == null){
    		LOG.error("Trying to use a NULL technician to create calibration document!");
    		return inputFile;
    	}
    	// The dialog is opened on the active workbench window's shell, so this path needs the
    	// running Eclipse UI. After the user closes the dialog, the unsigned input is returned.
    	if (tech.getSignature() == null){
    		LOG.error("Technician is missing a signature: " +  tech.getUserName());
    		MessageBox dialog =  
    				  new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_INFORMATION | SWT.OK);
    				dialog.setText("Technician missing signature");
    				dialog.setMessage("The technician '" + tech.getUserName() + "' is missing a signature. No signature will be added.");
    				dialog.open();
    		return inputFile;
    	}
        try {
        	// The stamper writes the modified copy into this buffer; the inputFile array itself is
        	// only read.
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final PdfReader inputPageReader = new PdfReader(inputFile);
            // The stored signature is itself a PDF; its first page is imported as a reusable
            // template.
            final PdfReader signatureReader = new PdfReader(tech.getSignature());
            PdfStamper stamper = new PdfStamper(inputPageReader, baos);
            PdfImportedPage signature = stamper.getImportedPage(signatureReader, 1);
            float signatureWidth = signature.getBoundingBox().getWidth();
            // Under-content places the signature beneath the existing page content, so the
            // certificate's text and signature lines stay drawn on top of it.
            PdfContentByte under = stamper.getUnderContent(1);
            // Horizontal centring: a 120-point-wide signature at the operator point starts at x =
            // 212 - 60 = 152. Its lower-left corner sits at y = 57.
            under.addTemplate(signature, signatureCenterX - signatureWidth / 2, signatureCenterY);
            // User name is centred on the same X, 15 points below the template's bottom edge.
            ColumnText.showTextAligned(under, Element.ALIGN_CENTER, new Phrase(tech.getUserName()), signatureCenterX, signatureCenterY - 15, 0);
            // Closing the stamper finishes writing the PDF into baos; toByteArray must come after
            // this or it returns an incomplete document.
            stamper.close();
            return baos.toByteArray();
        } catch (final FileNotFoundException e) {
            LOG.error(e.getMessage());
        } catch (final IOException e) {
            LOG.error(e.getMessage());
        } catch (final DocumentException e) {
        	LOG.error(e.getMessage());
        }
        // Reached only after a caught exception, giving the caller the unsigned original.
        return inputFile;
    }
    
    /**
     * Same drawing steps as the byte-array overload, but the technician is used without a null
     * check and the result streams to outputfile.
     */
    private static void addSignature(final int signatureCenterX, final int signatureCenterY, final String inputFile, final String outputfile, final SFTechnician tech) {
        try {
            final PdfReader inputPageReader = new PdfReader(new FileInputStream(inputFile));
            final PdfReader signatureReader = new PdfReader(tech.getSignature());
            PdfStamper stamper = new PdfStamper(inputPageReader, new FileOutputStream(outputfile));
            PdfImportedPage signature = stamper.getImportedPage(signatureReader, 1);
            float signatureWidth = signature.getBoundingBox().getWidth();
            PdfContentByte under = stamper.getUnderContent(1);
            under.addTemplate(signature, signatureCenterX - signatureWidth / 2, signatureCenterY);
            ColumnText.showTextAligned(under, Element.ALIGN_CENTER, new Phrase(tech.getUserName()), signatureCenterX, signatureCenterY - 15, 0);
            stamper.close();
        } catch (final FileNotFoundException e) {
            LOG.error(e.getMessage());
        } catch (final IOException e) {
            LOG.error(e.getMessage());
        } catch (final DocumentException e) {
        	LOG.error(e.getMessage());
        }
    }

    /**
     * Returns null when SalesforceException is thrown. addSignature treats a null technician as
     * "leave unsigned".
     */
    private static SFTechnician getTechnician(final String technician){
    	SFTechnician tech = null;
		try {
			tech = SalesforceManager.getTechnician(technician);
		} catch (final SalesforceException e) {
			LOG.error(e.getMessage());
		}
		return tech;
    }
    
    /**
     * Merges data taken from a pdf array into a new pdf page. Use this to create a
     * single multi page PDF file out of an array of independent 1 page PDFs.
     * 
     * @param pdfFiles
     *            array of pdf byte arrays with each item having only one page.
     * @return byte array containing multipage pdf.
     */
    public static byte[] merge(byte[][] pdfFiles) {
        // The output uses the Document's default page size. Each imported page is placed unscaled
        // at the origin (0, 0).
        Document document = new Document();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Local writer; it shadows the docWriter field and leaves the field untouched.
            PdfWriter docWriter = PdfWriter.getInstance(document, baos);
            document.open();
            PdfContentByte content = docWriter.getDirectContent();

            // Every page of every input is copied in order, one output page each. An input with
            // three pages therefore adds three pages, not one.
            for (byte[] pdfFile : pdfFiles) {
                PdfReader reader = new PdfReader(pdfFile);
                for (int pageNo = 1; pageNo <= reader.getNumberOfPages(); pageNo++) {
                    document.newPage();
                    PdfImportedPage page = docWriter.getImportedPage(reader, pageNo);
                    content.addTemplate(page, 0, 0);
                }
            }
            // Closing writes the finished PDF into baos. If an exception is caught before this,
            // the bytes written so far are returned.
            document.close();
        } catch (DocumentException e) {
            LOG.error(e.getMessage());
        } catch (IOException e) {
            LOG.error(e.getMessage());
        }
        return baos.toByteArray();
    }

    protected double verticalRange = 0;

    /**
     * Borderless cell, right-aligned and top-aligned. Callers add cells in label/value pairs, so a
     * two-column table shows one coefficient per row.
     */
    protected void addCoefficientCell(PdfPTable table, Font font, String data) {
        Paragraph p = new Paragraph(data, font);
        PdfPCell cell = new PdfPCell(p);
        cell.setBorderWidth(0f);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setVerticalAlignment(Element.ALIGN_TOP);
        table.addCell(cell);
    }

    /**
     * Labels are the prefix plus the array index: prefix "D" with three values gives "D0:", "D1:"
     * and "D2:". Each value is narrowed to float before engineering formatting, so digits beyond
     * float precision are lost.
     */
    protected void addCoefficients(PdfPTable table, String prefix, double[] coeffs) {
        for (int i = 0; i < coeffs.length; i++) {
            addCoefficientCell(table, COEFFICIENT_SMALL_TEXT_8, prefix + i + ":");
            addCoefficientCell(table, COEFFICIENT_SMALL_TEXT_8,
                    L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(Float.valueOf((float) coeffs[i]), Locale.ENGLISH));
        }
    }

    /**
     * Core coefficients are labelled C0, C1 and so on. When the calibration supports a K factor
     * whose prefix is "C" (any case), the coefficient at the K index gets a "(K) " marker. For
     * example, with K index 2 that label reads "(K) C2:".
     */
    protected void addCoreCoefficients(PdfPTable table, IL2Calibration calibration) {
        double[] c = calibration.getCoreCoefficients();
        for (int i = 0; i < c.length; i++) {
            StringBuilder label = new StringBuilder();
            // supportsKFactor is tested first, so the prefix and index are only read when the
            // calibration supports a K factor.
            if (calibration.supportsKFactor() && calibration.getKFactorPrefix().equalsIgnoreCase("C")
                    && i == calibration.getKFactorIndex()) {
                label.append("(").append("K").append(")");
                label.append(" ");
            }
            label.append("C");
            label.append(i);
            addCoefficient(table, label.toString(), c[i]);
        }
    }

    /**
     * Writes a single label/value row; the value is formatted the same way as in addCoefficients.
     */
    protected void addCoefficient(PdfPTable table, String label, double coefficient) {
        addCoefficientCell(table, COEFFICIENT_SMALL_TEXT_8, label + ":");
        addCoefficientCell(table, COEFFICIENT_SMALL_TEXT_8,
                L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(Float.valueOf((float) coefficient), Locale.ENGLISH));
    }

    /**
     * Spans two columns, so in a two-column coefficient table it fills one whole empty row.
     */
    protected void addCoefficientSpacer(PdfPTable table, Font font) {
        PdfPCell cell = new PdfPCell(new Paragraph("", font));
        cell.setBorderWidth(0f);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setColspan(2);
        table.addCell(cell);
    }

    /**
     * Method to add static images into the different calibration certificates.
     * 
     * @param bytes
     *            byte array with PDF contents
     * @param imagePath
     *            path to image to add to PDF.
     * @param x
     *            x origin of pdf image.
     * @param y
     *            y origin of pdf image.
     * @return byte array containing new PDF with image.
     */
    protected static byte[] addEquation(byte[] bytes, String imagePath, int x, int y) {
        // imagePath is resolved inside this bundle, and the file is read as a PDF, not a raster
        // image. Its first page is drawn under page 1 with its lower-left corner at (x, y).
        Bundle bundle = Activator.getDefault().getBundle();

        final Path path = new Path(imagePath);
        final URL url = FileLocator.find(bundle, path, Collections.<String, String> emptyMap());

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
        	PdfReader reader = new PdfReader(bytes);
        	// FileLocator.toFileURL gives a file-system location for the bundle entry, which
        	// FileInputStream needs.
        	try (FileInputStream fis = new FileInputStream(FileLocator.toFileURL(url).getPath())) {
        		PdfReader equation = new PdfReader(fis);
        		PdfStamper stamper = new PdfStamper(reader, baos);
        		PdfImportedPage page = stamper.getImportedPage(equation, 1);
        		PdfContentByte under = stamper.getUnderContent(1);
        		under.addTemplate(page, x, y);
        		stamper.close();

        		// Returned inside the try, after stamper.close has flushed the result. On an
        		// IOException or DocumentException the original bytes are returned instead.
        		return baos.toByteArray();
        	}
        } catch (IOException | DocumentException e) {
            LOG.error(e.getMessage());
        }
        return bytes;
    }

    /**
     * Add operator signature to current certificate.
     */
    public byte[] addOperatorSignatureToCurrentDocument(byte[] inputFile, String tech) {
        return addSignature(OPERATOR_SIGNATURE_CENTER_X, OPERATOR_SIGNATURE_CENTER_Y, inputFile, getTechnician(tech));
    }
    
    /**
     * Read data from subclass and add them to the builder.
     * 
     * @return Return byte array containing PDF data.
     */
    private byte[] createCertificate() {
        // Page size comes from the facility's configured size name; all four margins are 10
        // points.
        Document document = new Document(PageSize.getRectangle(RuntimeOptions.getFacilityDocumentSize()), 10, 10, 10, 10);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            docWriter = PdfWriter.getInstance(document, baos);

            // Footer
            final HeaderFooter footer = new HeaderFooter(new Phrase(RuntimeOptions.getFacilityFooterText(), HELVETICA_10_NORMAL),
                    false);
            footer.setAlignment(Element.ALIGN_CENTER);
            document.setFooter(footer);

            document.open();

            // Facility logo
            Image facilityLogo = Image.getInstance(RuntimeOptions.getFacilityLogo());
            // Caps the logo width at 110 points. A 220-point-wide logo gets 110 / 220 * 100 = 50
            // percent; smaller logos keep their size.
            if (facilityLogo.getWidth() > 110) {
                facilityLogo.scalePercent((110 / facilityLogo.getWidth()) * 100);
            }

            // UNDERLYING lets the following title text sit over the logo area instead of starting
            // below the image.
            facilityLogo.setAlignment(Image.UNDERLYING);
            facilityLogo.setIndentationLeft(10);
            document.add(facilityLogo);

            // Title line
            Paragraph title = new Paragraph(getTitle(), HELVETICA_18_BOLD);
            title.setAlignment(Element.ALIGN_CENTER);
            title.setSpacingAfter(10);
            document.add(title);

            document.add(getInstrumentInfo());
            document.add(getCalibrationInfo());

            // Metadata
            document.addAuthor(getOperator());
            document.addCreator(RuntimeOptions.getFacilityName());
            document.addSubject(getSubject());
            document.addTitle(getMetadataTitle());

            // The date table is drawn in an absolute box from (0, 0) to (500, 160) at the page
            // bottom, independent of how far the flowing content reached. Long instrument or
            // calibration info can therefore overlap it.
            ColumnText column = new ColumnText(docWriter.getDirectContent());
            column.setSimpleColumn(0, 0, 500, 160);
            column.addElement(getDateOfCalInfo());
            column.go();
            ColumnText signatureColumn = new ColumnText(docWriter.getDirectContent());
            // The signature table is drawn into the lower box, up to y = 70. The stamped
            // signatures at y = 57 are aimed at these lines.
            signatureColumn.setSimpleColumn(0, 0, 600, 70);
            signatureColumn.addElement(createSignatureTable());
            signatureColumn.go();

        } catch (DocumentException de) {
            LOG.error(de.getMessage());
        } catch (IOException ioe) {
            LOG.error(ioe.getMessage());
        }

        // Runs even after a caught exception, so a partly built document is still closed and
        // returned.
        document.close();

        return baos.toByteArray();
    }

    protected PdfPTable createSignatureTable() {
        // Four columns: operator label, line, approver label, line. They split 70 percent of the
        // page width in the ratio 1:2:2:2.
        float[] colsWidth = { 1f, 2f, 2f, 2f};

        final PdfPTable table = new PdfPTable(colsWidth);
        table.setWidthPercentage(70);
        table.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        table.setSpacingAfter(10);

        // Row1
        Font font = HELVETICA_10_NORMAL;
        Paragraph p = new Paragraph(OPERATOR_SIGNATURE_LABEL, font);
        PdfPCell cell = new PdfPCell(p);
        cell.setBorderWidth(0f);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        table.addCell(cell);

        p = new Paragraph(SIGNATURE_LINE, font);
        cell = new PdfPCell(p);
        cell.setBorderWidth(0f);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        table.addCell(cell);

        p = new Paragraph(APPROVER_SIGNATURE_LABEL, font);
        cell = new PdfPCell(p);
        cell.setBorderWidth(0f);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        table.addCell(cell);

        p = new Paragraph(SIGNATURE_LINE, font);
        cell = new PdfPCell(p);
        cell.setBorderWidth(0f);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        table.addCell(cell);

        return table;
    }

    /**
     * Creates the certificate and adds the operator's signature to it.
     * 
     * @return byte array containing the signed PDF.
     */
    public byte[] getBytes() {
    	// createCertificate runs first, then getOperator supplies the Salesforce user name whose
    	// signature is stamped at the operator position.
    	return addOperatorSignatureToCurrentDocument(createCertificate(), getOperator());
    }

    /**
     * Two columns: each date row is followed by an empty cell to complete the row, and the
     * file-name or ID row spans both columns.
     */
    private PdfPTable getDateOfCalInfo() {
        float[] colsWidth = { 1f, 1f};
        final PdfPTable table = new PdfPTable(colsWidth);
        table.setWidthPercentage(90);
        table.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        // The subclass value pushes the table down inside the 160-point column that
        // createCertificate draws it in.
        table.setSpacingBefore(getSpacingBeforeCalibrationDate());
        table.setSpacingAfter(0);
        
        Font font = HELVETICA_10_NORMAL;
        
        String measruementDate = TimeUtils.formatInstantForCalibrationCertificate(getMeasurementDate());
        // "%1$-20s" left-justifies the label in 20 characters: "Calibration Date:" has 17
        // characters, so 3 spaces are appended before the date.
        String content = String.format("%1$-" + 20 + "s", MEASUREMENT_DATE_LABEL) + measruementDate;
        Paragraph p = new Paragraph(content, font);
        PdfPCell cell = new PdfPCell(p);
        cell.setBorderWidth(0f);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        table.addCell(cell);
        content = "";
        p = new Paragraph(content, font);
        cell = new PdfPCell(p);
        cell.setBorderWidth(0f);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        table.addCell(cell);
       
        // The issue date is the moment the certificate is generated, not a stored value.
        String certificateDate = TimeUtils.formatInstantForCalibrationCertificate(System.currentTimeMillis());
        // The label is padded to 23 characters: "Issue Date:" has 11, so 12 spaces follow it.
        content = String.format("%1$-" + 23 + "s", ISSUE_DATE_LABEL) + certificateDate;
        p = new Paragraph(content, font);
        cell = new PdfPCell(p);
        cell.setBorderWidth(0f);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        table.addCell(cell);
        content = "";
        p = new Paragraph(content, font);
        cell = new PdfPCell(p);
        cell.setBorderWidth(0f);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        table.addCell(cell);
        
        String filename = getFileName();

        // A non-empty file name takes priority. Otherwise the calibration ID is shown, and if that
        // is null too, the table ends after the two date rows.
        if ((filename != null) && !filename.isEmpty()) {
        	content = String.format("%1$-" + 23 + "s", FILENAME_LABEL) + filename;
        	p = new Paragraph(content, font);
        	cell = new PdfPCell(p);
        	cell.setBorderWidth(0f);
        	cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        	cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        	cell.setColspan(2);
        	table.addCell(cell);
        } else {
            String calibrationID = getCalibrationID();
            if (calibrationID != null) {
            	content = String.format("%1$-" + 23 + "s", CALIBRATIONID_LABEL) + calibrationID;
            	p = new Paragraph(content, font);
            	cell = new PdfPCell(p);
            	cell.setBorderWidth(0f);
            	cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            	cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            	cell.setColspan(2);
            	table.addCell(cell);
            }
        }

        return table;
    }
}
