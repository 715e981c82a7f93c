/*
 * Builds the PAR calibration certificate as a PDF and stamps a PAR equation page under its first
 * page. getCalibrationInfo calls createResultsTable. That method places a five-column reference
 * data table beside a coefficient table, then adds a standard-lamp line beneath both. getBytes
 * renders the base document through the inherited getBytes and passes it to addEquation, which
 * falls back to the unstamped bytes on any read or stamping error. All printed values come from
 * the PARBiosphericalCalibrationCertificateInformation passed to the constructor.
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
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.data.calibration.PARBiosphericalCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.calibration.PARBiosphericalCalibrationData;
import com.jalrivio.ruskin.images.Activator;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

public class PARBiosphericalPDFCertificate extends PDFCertificate {

    private static final Logger LOG = Logger.getLogger(PARBiosphericalPDFCertificate.class);

    private final String titleText = "PAR Calibration Certificate";
    private final String tableTitle4 = "Coefficients";

    private final String STANDARD_LAMP = "Standard Lamp: ";

    /**
     * The length of this array sets the column count in createCoreDataTable. Adding a heading adds
     * a column, and that column also needs a case in the switch there, or it falls to the default
     * and repeats the reference label.
     */
    private final String[] coreDataHeadings = { "Reference\n", "PAR\n(quanta/cm\u00B2s)", "PAR\n(\u00B5Mol/m\u00B2/s)", "Sensor\noutput, mV", "Voltage\nRatio, V\n" };

    /**
     * Set once in the constructor and read by every builder and override.
     */
    private final PARBiosphericalCalibrationCertificateInformation calibrationInfo;

    public PARBiosphericalPDFCertificate(PARBiosphericalCalibrationCertificateInformation calibration) {
        super();

        calibrationInfo = calibration;
    }

    /**
     * Reads the rendered certificate and the bundled PAR equation PDF, then lays the equation's
     * first page under page 1 of a new copy. If the file is missing, or reading or stamping fails,
     * the message is logged and the original bytes are returned.
     */
    private byte[] addEquation(byte[] bytes) {
        Bundle bundle = Activator.getDefault().getBundle();
        Path path = new Path("icons/factory/certificate/PAR_Equation.pdf");
        URL url = FileLocator.find(bundle, path, Collections.emptyMap());

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PdfReader document = new PdfReader(bytes);
            PdfReader equation = new PdfReader(new FileInputStream(FileLocator.toFileURL(url).getPath()));

            PdfStamper stamper = new PdfStamper(document, baos);
            PdfImportedPage page = stamper.getImportedPage(equation, 1);
            PdfContentByte background = stamper.getUnderContent(1);
            // Drawn beneath the page content, 105 units right and 130 units down from the origin,
            // so its horizontal placement differs from the ORP equation.
            background.addTemplate(page, 105f, -130f);

            // Closing the stamper flushes the stamped document into baos, so it has to precede
            // toByteArray.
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

    private PdfPTable createCoefficientsTable() {
        // Two relative columns at full width, with the second 1.5 times as wide as the first.
        float[] colsWidth = { 1f, 1.5f };
        PdfPTable table = new PdfPTable(colsWidth);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);

        // The newline adds a blank line above the heading, and colspan 2 makes it span both
        // columns.
        Paragraph tableHeading1 = new Paragraph("\n" + tableTitle4, HELVETICA_10_BOLD);
        PdfPCell title1 = new PdfPCell(tableHeading1);
        title1.setBorderWidth(0);
        title1.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        title1.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
        title1.setPaddingBottom(5);
        title1.setColspan(2);
        table.addCell(title1);

        // The prefix "C" and the coefficient array are passed to the inherited addCoefficients,
        // which adds the rows under the heading.
        addCoefficients(table, "C", calibrationInfo.getCoefficients());
        return table;
    }

    private PdfPTable createCoreDataTable() {
        // One column per heading, each with equal weight 1, so five headings give five columns of
        // a fifth each.
        float[] colsWidth = new float[coreDataHeadings.length];
        Arrays.fill(colsWidth, 1f);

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

        PARBiosphericalCalibrationData data = calibrationInfo.getData();

        // Data -- first column is label
        Font font = TABLE_VALUE_SMALL_TEXT;
        // Rows follow the reference-type array. The quanta, reference, sensor-output and
        // voltage-ratio arrays are indexed with the same i, so each must be at least as long.
        for (int i = 0; i < data.getReferenceType().length; i++) {
            for (int j = 0; j < colsWidth.length; j++) {
                String dataString;
                switch (j) {
                    case 1:
                        // A positive quanta value goes through the engineering formatter with
                        // argument 3. A zero or negative value falls back to one decimal, e.g. 0
                        // becomes "0.0".
                        if (data.getReferenceQuantaValues()[i] > 0) {
                            dataString = L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(Double.valueOf(data.getReferenceQuantaValues()[i]), 3, Locale.ENGLISH);
                        } else {
                            dataString = String.format("%.1f", data.getReferenceQuantaValues()[i]);
                        }
                        break;
                    case 2:
                        // The µMol reference value is shown with one decimal, e.g. 1500.26 becomes
                        // "1500.3".
                        dataString = String.format("%.1f", data.getReferenceValues()[i]);
                        break;
                    case 3:
                        dataString = String.format("%.1f", data.getSensorOutputValues()[i]);
                        break;
                    case 4:
                        // The voltage ratio uses seven decimals, e.g. 0.25 becomes "0.2500000".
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

        return table;
    }

    private PdfPTable createResultsTable() {
        // A 3.5:1 split of the 95% width, so the five-column data table gets about 78% of it and
        // the coefficients the rest.
        float[] colsWidth = { 3.5f, 1f };
        PdfPTable table = new PdfPTable(colsWidth);
        table.setWidthPercentage(95f);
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

        // Standard used
        Paragraph p = new Paragraph("\n" + STANDARD_LAMP + calibrationInfo.getStandard(), TABLE_VALUE_SMALL_TEXT);
        PdfPCell cell = new PdfPCell(p);
        cell.setBorderWidth(0);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setColspan(colsWidth.length);
        table.addCell(cell);

        return table;
    }

    //
    // ========================================
    //      Overridden methods
    // ========================================
    //

    @Override
    public byte[] getBytes() {
        // The inherited rendering must finish before addEquation can open the bytes and stamp the
        // equation.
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

        // Three centred lines: model and serial, sensor and sensor serial (or "NA" when null),
        // then the channel index. Unlike the ORP certificate, no range is printed.
        String loggerInfo = calibrationInfo.getMarketingName() + "    s/n: " + calibrationInfo.getSerialNumber() + "\n" + "Sensor: "
                + calibrationInfo.getSensor() + "    s/n: " + (calibrationInfo.getSensorSerial() == null ? "NA" : calibrationInfo.getSensorSerial()) + "\n"
                + "Channel: " + calibrationInfo.getChannelIndex();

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
        // Returns the same text as getSubject, e.g. serial 12345 gives "12345 PAR calibration".
        return calibrationInfo.getSerialNumber() + " PAR calibration";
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
        return calibrationInfo.getSerialNumber() + " PAR calibration";
    }

    @Override
    protected String getTitle() {
        return titleText;
    }

}
