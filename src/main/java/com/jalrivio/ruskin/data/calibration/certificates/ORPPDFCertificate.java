/*
 * Builds the ORP calibration certificate as a PDF and stamps an equation page onto its first page.
 * The overridden methods give the PDFCertificate base class the title, metadata strings, an
 * instrument paragraph and a results paragraph, all read from the
 * TurbidityCalibrationCertificateInformation passed to the constructor. getCalibrationInfo calls
 * createResultsTable, which nests createCoreDataTable (one row per reference, then the
 * temperature) beside createCoefficientsTable. getBytes takes the bytes from the inherited
 * getBytes and passes them through addEquation, which returns them unchanged if the equation file
 * cannot be read or stamped.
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

public class ORPPDFCertificate extends PDFCertificate {

    private static final Logger LOG = Logger.getLogger(ORPPDFCertificate.class);

    private final String titleText = "ORP Calibration Certificate";
    private final String tableTitle4 = "Coefficients";
    /**
     * One heading per column of createCoreDataTable. Cells are added left to right and wrap row by
     * row, so this array must stay three entries long to match colsWidth there. The trailing
     * newline gives each bold title an extra line.
     */
    private final String[] coreDataHeadings = { "Reference\nSolution\n", "Solution\nVoltage,mV\n", "Voltage\nRatio, Vr\n" };

    private final String TEMPERATURE = "Temperature: ";
    private final String TEMPERATURE_UNITS = "\u00b0C";

    /**
     * Held for the object's life and read by every table builder and override, so it must be
     * non-null when those run.
     */
    private final TurbidityCalibrationCertificateInformation calibrationInfo;

    public ORPPDFCertificate(TurbidityCalibrationCertificateInformation calibration) {
        super();

        calibrationInfo = calibration;
    }

    /**
     * Opens the finished certificate bytes and the bundled equation PDF, then writes a copy with
     * the equation's first page laid under page 1. Any FileNotFoundException, IOException or
     * DocumentException is logged by message only, and the input bytes are returned as they were.
     */
    private byte[] addEquation(byte[] bytes) {
        Bundle bundle = Activator.getDefault().getBundle();
        Path path = new Path("icons/factory/certificate/ORP_Equation.pdf");
        URL url = FileLocator.find(bundle, path, Collections.emptyMap());

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PdfReader document = new PdfReader(bytes);
            // toFileURL resolves the bundle entry to a file URL so that its path can be opened
            // with FileInputStream.
            PdfReader equation = new PdfReader(new FileInputStream(FileLocator.toFileURL(url).getPath()));

            PdfStamper stamper = new PdfStamper(document, baos);

            PdfImportedPage page = stamper.getImportedPage(equation, 1);
            PdfContentByte background = stamper.getUnderContent(1);

            // Under-content is drawn beneath the existing page content. The equation page is
            // offset 120 units right and 130 units down from the page origin.
            background.addTemplate(page, 120f, -130f);

            // The stamper writes the output into baos when it closes, so toByteArray must come
            // after this call.
            stamper.close();

            return baos.toByteArray();

        } catch (FileNotFoundException e) {
            LOG.error(e.getMessage());
        } catch (IOException e) {
            LOG.error(e.getMessage());
        } catch (DocumentException e) {
            LOG.error(e.getMessage());
        }
        // Reached only after a logged exception, so the certificate is still delivered, just
        // without the equation.
        return bytes;
    }

    /**
     * Builds the right-hand coefficient block: a full-width, two-column table whose first column
     * is 1.5 times the width of the second.
     */
    private PdfPTable createCoefficientsTable() {
        float[] colsWidth = { 1.5f, 1f };
        PdfPTable table = new PdfPTable(colsWidth);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);

        // The leading newline leaves a blank line above the heading, and colspan 2 stretches it
        // across both columns.
        Paragraph tableHeading1 = new Paragraph("\n" + tableTitle4, HELVETICA_10_BOLD);
        PdfPCell title1 = new PdfPCell(tableHeading1);
        title1.setBorderWidth(0);
        title1.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        title1.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
        title1.setPaddingBottom(5);
        title1.setColspan(2);
        table.addCell(title1);

        // The label prefix "C" and the coefficient array are handed to the inherited
        // addCoefficients, which fills the rows below the heading.
        addCoefficients(table, "C", calibrationInfo.getCoefficients());
        return table;
    }

    private PdfPTable createCoreDataTable() {
        float[] colsWidth = { 1f, 1f, 1f };
        PdfPTable table = new PdfPTable(colsWidth);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);

        // Add headings
        for (String heading : coreDataHeadings) {
            Paragraph columnTitle = new Paragraph(heading, HELVETICA_12_BOLD);
            PdfPCell title = new PdfPCell(columnTitle);
            title.setBorderWidth(0);
            title.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            title.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            title.setPaddingBottom(5);
            table.addCell(title);
        }

        TurbidityCalibrationData data = calibrationInfo.getData();

        // Data
        Font font = TABLE_VALUE_SMALL_TEXT;
        // The row count comes from the reference-type array. The turbidity and voltage-ratio
        // arrays are read with the same index, so each must be at least that long.
        for (int i = 0; i < data.getReferenceType().length; i++) {
            for (int j = 0; j < colsWidth.length; j++) {
                String dataString;
                // Column 0 is the reference label, column 1 is getReferenceTurbidity to one
                // decimal, and column 2 is the voltage ratio to seven decimals. For example,
                // 12.345 shows as "12.3" and 0.5 shows as "0.5000000".
                switch (j) {
                    case 1:
                        dataString = String.format("%.1f", data.getReferenceTurbidity()[i]);
                        break;
                    case 2:
                        dataString = String.format("%.7f", data.getVoltageRatio()[i]);
                        break;
                    case 0:
                    default:
                        dataString = data.getReferenceType()[i];
                        break;
                }
                Paragraph p = new Paragraph(dataString, font);
                PdfPCell cell = new PdfPCell(p);
                cell.setBorderWidth(0f);
                cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
                cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                table.addCell(cell);
            }
        }

        // Temperature
        Paragraph p = new Paragraph("\n" + TEMPERATURE + String.format("%.1f", calibrationInfo.getTemperature()) + " " + TEMPERATURE_UNITS, font);
        PdfPCell cell = new PdfPCell(p);
        cell.setBorderWidth(0f);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setColspan(colsWidth.length);
        table.addCell(cell);

        return table;
    }

    /**
     * Places the core data table and the coefficient table side by side in a centred table at 80%
     * width. The 2:1 column weights give the data two thirds of that width.
     */
    private PdfPTable createResultsTable() {
        float[] colsWidth = { 2f, 1f };
        PdfPTable table = new PdfPTable(colsWidth);
        table.setWidthPercentage(80f);
        table.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
        table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);

        PdfPCell leftColumn = new PdfPCell();
        leftColumn.addElement(createCoreDataTable());
        leftColumn.setBorder(PdfPCell.NO_BORDER);
        table.addCell(leftColumn);

        PdfPCell rightColumn = new PdfPCell();
        rightColumn.addElement(createCoefficientsTable());
        rightColumn.setBorder(PdfPCell.NO_BORDER);
        table.addCell(rightColumn);

        return table;
    }

    //
    // ========================================
    //      Overridden methods
    // ========================================
    //

    @Override
    public byte[] getBytes() {
        // The base document must be fully rendered before the equation can be stamped onto it.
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
        calibrationParagraph.add(table);
        return calibrationParagraph;
    }

    @Override
    protected String getFileName() {
        return calibrationInfo.getFileName();
    }

    @Override
    protected Paragraph getInstrumentInfo() {

        // Three centred lines: model and serial, sensor and sensor serial, then channel and range.
        // A null sensor serial prints as "NA".
        String loggerInfo = calibrationInfo.getMarketingName() + "    s/n: " + calibrationInfo.getSerialNumber() + "\n" + "Sensor: "
                + calibrationInfo.getSensor() + "    s/n: " + (calibrationInfo.getSensorSerial() == null ? "NA" : calibrationInfo.getSensorSerial()) + "\n"
                + "Channel: " + calibrationInfo.getChannelIndex() + "    Range: " + calibrationInfo.getChannelRanging();

        Paragraph loggerInfoParagraph = new Paragraph(loggerInfo, HELVETICA_12_BOLD);
        loggerInfoParagraph.setAlignment(Element.ALIGN_CENTER);
        loggerInfoParagraph.setSpacingAfter(40);
        return loggerInfoParagraph;
    }

    @Override
    protected long getMeasurementDate() {
        return calibrationInfo.getMeasurementDate();
    }

    @Override
    protected String getMetadataTitle() {
        // Returns the same string as getSubject, e.g. serial 12345 gives "12345 ORP calibration".
        return calibrationInfo.getSerialNumber() + " ORP calibration";
    }

    @Override
    public String getOperator() {
        return calibrationInfo.getOperator();
    }

    @Override
    public float getSpacingBeforeCalibrationDate() {
        return 400f;
    }

    @Override
    protected String getSubject() {
        return calibrationInfo.getSerialNumber() + " ORP calibration";
    }

    @Override
    protected String getTitle() {
        return titleText;
    }

}
