/*
 * Builds the optical dissolved-oxygen calibration certificate as a PDF. Its only table lists the
 * coefficients in side-by-side columns of up to twelve rows each. The constructor stores the
 * OptodeCalibrationCertificateInformation and immediately computes how many columns are needed.
 * getCalibrationInfo later lays out one nested coefficient table per column. The remaining
 * overrides supply the title, metadata and a centred instrument paragraph from the same
 * information object.
 */
package com.jalrivio.ruskin.data.calibration.certificates;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.data.calibration.OptodeCalibrationCertificateInformation;

import java.util.Locale;

public class OptodePDFCertificate extends PDFCertificate {

    private final static String TITLE_TEXT = "Optical DO Calibration Certificate";

    private final static String SALINITY_LABEL = "Salinity: 0 PSU";
    private final static String TEMPERATURE_RANGE_LABEL = "Temperature range: 0 - 35 \u00b0C";
    private final static String FOIL_BATCH_LABEL = "Foil batch: ";

    private final static String COEFFICIENT_PREFIX = "C";
    /**
     * Maximum number of coefficient rows in one column. It is used both for the column count and
     * for each column's start index.
     */
    private final static int COEFFICIENTS_PER_COLUMN = 12;

    private final OptodeCalibrationCertificateInformation information;

    /**
     * Computed once in the constructor from the coefficient count at that time, and read by
     * createResultsTable.
     */
    private int numberOfColumns;

    public OptodePDFCertificate(OptodeCalibrationCertificateInformation information) {
        super();
        this.information = information;
        createCoefficientDisplayMatrix();
    }

    /**
     * Ceiling division of the coefficient count by 12. For 25 coefficients, 25 % 12 = 1, so the
     * result is 25 / 12 + 1 = 3 columns. For 24 coefficients it is exactly 2.
     */
    private void createCoefficientDisplayMatrix() {
        this.numberOfColumns = information.getCoefficients().length % COEFFICIENTS_PER_COLUMN == 0 ? information.getCoefficients().length / COEFFICIENTS_PER_COLUMN
                : information.getCoefficients().length / COEFFICIENTS_PER_COLUMN + 1;
    }

    private PdfPTable createCoefficientTable(int coefficientSartIndex) {
        // Fixed widths: 50 units for the label and 100 for the value. setLockedWidth below makes
        // these absolute rather than relative.
        float[] colsWidth = { 50, 100 };
        PdfPTable table = new PdfPTable(2);

        try {
            table.setTotalWidth(colsWidth);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        table.setLockedWidth(true);
        table.setHorizontalAlignment(Element.ALIGN_MIDDLE);

        // This adds up to 12 rows, reading indices start through start + 11 of the coefficient
        // array, stopping at the last coefficient.
        for (int i = 0; i < COEFFICIENTS_PER_COLUMN && coefficientSartIndex + i < information.getCoefficients().length; i++) {
            table.addCell(fillLabelColumn(coefficientSartIndex + i));
            table.addCell(fillCoefficientColumn(coefficientSartIndex + i));
        }

        table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);

        return table;
    }

    /**
     * Adds one nested table per column, starting at index i * 12 (0, 12, 24, …). With 25
     * coefficients, the third column holds only C24.
     */
    private PdfPTable createResultsTable() {
        PdfPTable table = new PdfPTable(numberOfColumns);
        table.setHorizontalAlignment(Element.ALIGN_MIDDLE);
        table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);

        for (int i = 0; i < numberOfColumns; i++) {
            table.addCell(createCoefficientTable(i * COEFFICIENTS_PER_COLUMN));
        }

        return table;
    }

    private PdfPCell fillCoefficientColumn(int index) {
        // The coefficient is cast to float and formatted with Locale.ENGLISH, so the decimal
        // separator is a period whatever the system locale.
        String value = L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(Float.valueOf((float) information.getCoefficients()[index]), Locale.ENGLISH);
        Paragraph p = new Paragraph(value, HELVETICA_12_NORMAL);
        PdfPCell cell = new PdfPCell(p);
        cell.setBorderWidth(0f);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        return cell;
    }

    private PdfPCell fillLabelColumn(int index) {
        // Labels use the zero-based array index, so the first column reads C0 to C11 and the
        // second starts at C12.
        Paragraph p = new Paragraph(COEFFICIENT_PREFIX + index + ":", HELVETICA_12_BOLD);
        PdfPCell cell = new PdfPCell(p);
        cell.setBorderWidth(0f);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);

        return cell;
    }

    @Override
    protected String getCalibrationID() {
        return this.information.getCalibrationID();
    }

    @Override
    protected Paragraph getCalibrationInfo() {
        Paragraph calibrationParagraph = new Paragraph();
        calibrationParagraph.setFont(HELVETICA_10_BOLD);
        PdfPTable table = createResultsTable();
        // Leaves 270 units of space below the coefficient table.
        table.setSpacingAfter(270);
        calibrationParagraph.add(table);
        return calibrationParagraph;
    }

    @Override
    protected String getFileName() {
        return null;
    }

    @Override
    protected Paragraph getInstrumentInfo() {
        // Four centred lines: model and serial, foil batch, then the fixed salinity and
        // temperature-range labels. Those two labels do not come from the information object.
        String loggerInfo = getMarketingName() + "    s/n: " + this.information.getSerialNumber() + "\n" + FOIL_BATCH_LABEL + this.information.getFoilBatch()
                + "\n" + SALINITY_LABEL + "\n" + TEMPERATURE_RANGE_LABEL;

        Paragraph loggerInfoParagraph = new Paragraph(loggerInfo, HELVETICA_12_BOLD);
        loggerInfoParagraph.setAlignment(Element.ALIGN_CENTER);
        loggerInfoParagraph.setSpacingAfter(60);
        return loggerInfoParagraph;
    }

    private String getMarketingName() {
        return this.information.getMarketingName();
    }

    @Override
    protected long getMeasurementDate() {
        return this.information.getMeasurementDate();
    }

    @Override
    protected String getMetadataTitle() {
        return this.information.getSerialNumber() + " dissolved oxygen calibration";
    }

    @Override
    public String getOperator() {
        return this.information.getOperator();
    }

    @Override
    public float getSpacingBeforeCalibrationDate() {
        return 0;
    }

    @Override
    protected String getSubject() {
        return this.information.getSerialNumber() + " dissolved oxygen calibration";
    }

    @Override
    protected String getTitle() {
        return TITLE_TEXT;
    }

}
