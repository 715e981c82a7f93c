package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.DissolvedOxygenCalibrationData;
import com.jalrivio.ruskin.data.pdf.Border;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import java.io.IOException;
import java.util.Arrays;

/**
 * The {@code DissolvedOxygenRinkoPDFCertificate} class handles the generation of tabulated Rinko Dissolved Oxygen
 * certificate content and provides tailored
 * strings to the {@link PortraitPdfCertificate} class.
 */
public class DissolvedOxygenRinkoPDFCertificate extends DissolvedOxygenPDFCertificate {

    /**
     * Headings to be listed in the Core Data table.
     */
    private final String[] coreDataHeadings = {"Reference\nDO (%)\n", "Rinko\nDO (%)"};

    /**
     * Get a new instance of a {@code DissolvedOxygenRinkoPDFCertificate}.
     * @param info Calibration certificate information to populate the DissolvedOxygen template.
     * @return a built PDF Rinko Dissolved Oxygen certificate.
     * @throws IOException if the certificate cannot be built.
     */
    public static DissolvedOxygenRinkoPDFCertificate getCertificate(DissolvedOxygenCalibrationCertificateInformation info) throws IOException {
        final DissolvedOxygenRinkoPDFCertificate certificate = new DissolvedOxygenRinkoPDFCertificate(info);
        certificate.buildCertificate();
        return certificate;
    }

    /**
     * Creates a new instance of the {@code DissolvedOxygenRinkoPDFCertificate} class.
     * @param info Calibration certificate information to populate the DissolvedOxygen template.
     */
    private DissolvedOxygenRinkoPDFCertificate(DissolvedOxygenCalibrationCertificateInformation info) {
        super(info);
    }

    /**
     * Rinko do not have equations.
     * @param bytes to add to.
     * @return The input bytes.
     */
    protected byte[] addEquation(final byte[] bytes) throws IOException {
        return bytes;
    }

    /**
     * Creates the coefficients table used in the right hand column
     * of the core information section.
     *
     * @return The table as a {@link PdfTable}.
     */
    @Override
    protected PdfTable createCoefficientsTable() {
        float[] colsWidth = {1f, 3f};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(2);
        // Unlike the parent, this title cell is built without Border.NONE, so it uses the cell's
        // default border.
        PdfTableCell title1 = new PdfTableCell(new PdfParagraph("Coefficients", HELVETICA_10_BOLD));
        title1.setHorizontalAlignment(2);
        title1.setVerticalAlignment(0);
        title1.setPaddingBottom(5f);
        title1.setColspan(colsWidth.length);
        table.addCell(title1);
        addCoefficients(table, "C", calibrationInfo.getCoefficients());
        // Correction coefficients are optional; when present they follow a spacer row and are
        // labelled with "X" to set them apart from the "C" coefficients.
        if(calibrationInfo.getCorrectionCoefficients() != null) {
            addCoefficientSpacer(table, COEFFICIENT_SMALL_TEXT);
            addCoefficients(table, "X", calibrationInfo.getCorrectionCoefficients());
        }
        return table;
    }

    @Override
    protected PdfTable createCoreDataTable() {
        // One equal-width column per heading, so the column count follows getCoreDataHeadings;
        // with two headings the default branch is never reached.
        final float[] colsWidth = new float[getCoreDataHeadings().length];
        Arrays.fill(colsWidth, 1f);

        final PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(80);
        table.setHorizontalAlignment(0);

        // Table header
        for (final String heading : getCoreDataHeadings()) {
            final PdfTableCell title = new PdfTableCell(new PdfParagraph(heading, HELVETICA_12_BOLD), Border.NONE);
            title.setHorizontalAlignment(2);
            title.setVerticalAlignment(2);
            title.setPaddingBottom(5f);
            table.addCell(title);
        }

        // Table content
        final DissolvedOxygenCalibrationData data = calibrationInfo.getData();
        // Rows follow the reference array length; the voltage ratio array must be at least as
        // long.
        for (int i = 0; i < data.getReference().length; ++i) {
            for (int j = 0; j < colsWidth.length; ++j) {

                String value;
                switch (j) {
                    case 0:
                        // Column 0 is the reference value with three decimals and column 1 the
                        // voltage ratio with seven, shown under the "Rinko DO (%)" heading.
                        value = String.format("%.3f", data.getReference()[i]);
                        break;
                    case 1:
                        value = String.format("%.7f", data.getVoltageRatio()[i]);
                        break;
                    default:
                        // An empty cell keeps the row complete if more headings than data columns
                        // are ever defined.
                        value = "";
                        break;
                }

                final PdfTableCell cell = new PdfTableCell(new PdfParagraph(value, TABLE_VALUE_SMALL_TEXT), Border.NONE);
                cell.setHorizontalAlignment(2);
                cell.setVerticalAlignment(1);
                table.addCell(cell);
            }
        }
        return table;
    }

    /**
     * Creates the results table used on the Certificate summarizing the calibration data tables.
     *
     * @return The table as a {@link PdfTable}.
     */
    @Override
    protected PdfTable createResultsTable(int spacingAfter) {
        final float[] colsWidth = {2.5f, 1f};
        final PdfTable table = new PdfTable(colsWidth, Border.NONE);
        // Narrower than the parent's 80 percent, to suit the two-column core data table.
        table.setWidthPercentage(60);
        table.setHorizontalAlignment(1);

        // Left column
        final PdfTableCell leftColumn = new PdfTableCell();
        leftColumn.addElement(createCoreDataTable());
        table.addCell(leftColumn);

        // Right column
        final PdfTableCell rightColumn = new PdfTableCell();
        rightColumn.addElement(createCoefficientsTable());
        table.addCell(rightColumn);

        // Set spacing
        table.setSpacingAfter(spacingAfter);

        return table;
    }

    /**
     * Get the bytes for serialization.
     *
     * @return a new instance of the document to be saved as byte array.
     */
    @Override
    public byte[] getBytes() throws IOException {
        // This defers entirely to the parent, so the parent's equation overlay still runs.
        return super.getBytes();
    }

    /**
     * Get core data headings default method.
     *
     * @return String[]
     */
    @Override
    public String[] getCoreDataHeadings() {
        return coreDataHeadings.clone();
    }

    /**
     * Rinko do not have equations.
     *
     * @return null
     * @throws IOException never thrown here.
     */
    @Override
    protected PdfContent getEquations() throws IOException {
        // Returns null in place of equation content; the base certificate must accept null here.
        return null;
    }

    /**
     * Default method for getting logger info.
     *
     * @return PdfParagraph.
     */
    @Override
    protected PdfParagraph getInstrumentInfo() {
        // The channel ranging shown in the parent's instrument line is left out here.
        String loggerInfo = calibrationInfo.getMarketingName() + "    s/n: " + calibrationInfo.getSerialNumber() +
                "\nSensor: " + calibrationInfo.getSensor() + "    s/n: " +
                (calibrationInfo.getSensorSerial() == null ? "NA" : calibrationInfo.getSensorSerial()) +
                "\nChannel: " + calibrationInfo.getChannelIndex();
        PdfParagraph loggerInfoParagraph = new PdfParagraph(loggerInfo, HELVETICA_12_BOLD);
        loggerInfoParagraph.setAlignment(1);
        loggerInfoParagraph.setSpacingAfter(40f);
        return loggerInfoParagraph;
    }

    /**
     * Get the measurement date value as a long.
     *
     * @return a long representing the measurement date.
     */
    @Override
    protected long getMeasurementDate() {
        return calibrationInfo.getMeasurementDate();
    }
}
