package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.CalibrationCondition;
import com.jalrivio.ruskin.data.calibration.DissolvedOxygenCalibrationData;
import com.jalrivio.ruskin.data.pdf.Border;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfFont;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import java.io.IOException;

/**
 * The {@code DissolvedOxygenPDFCertificate} class handles the generation of tabulated Dissolved Oxygen
 * certificate content and provides tailored
 * strings to the {@link PortraitPdfCertificate} class.
 */
public class DissolvedOxygenPDFCertificate extends PortraitPdfCertificate {

    /**
     * Title text.
     */
    private static final String TITLE_TEXT = "DO Calibration Certificate";

    /**
     * Heading of the calibration conditions table.
     */
    private static final String CALIBRATION_CONDITIONS = "Calibration conditions";

    /**
     * Headings to be listed in the Core Data table.
     */
    private final String[] coreDataHeadings = {"Reference\nmethod\n", "Reference\n(%)\n", "Voltage\nRatio, Vr\n"};

    /**
     * Calibration certificate information
     */
    protected final DissolvedOxygenCalibrationCertificateInformation calibrationInfo;

    /**
     * Gets a new instance of a {@code DissolvedOxygenPDFCertificate}.
     * @param info Calibration certificate information to populate the DissolvedOxygen template.
     * @return a built PDF Dissolved Oxygen certificate.
     * @throws IOException if the certificate cannot be built.
     */
    public static DissolvedOxygenPDFCertificate getCertificate(DissolvedOxygenCalibrationCertificateInformation info) throws IOException {
        // The constructor only stores the info; buildCertificate must run before the certificate
        // has content, so callers go through this factory rather than the constructor.
        final DissolvedOxygenPDFCertificate certificate = new DissolvedOxygenPDFCertificate(info);
        certificate.buildCertificate();
        return certificate;
    }

    /**
     * Creates a new instance of the {@code DissolvedOxygenPDFCertificate} class.
     * @param info Calibration certificate information to populate the DissolvedOxygen template.
     */
    protected DissolvedOxygenPDFCertificate(DissolvedOxygenCalibrationCertificateInformation info) {
        super();
        calibrationInfo = info;
    }

    private void addCalibrationConditions(PdfTable table) {
        // The heading cell spans every column so the parameter and value pairs below start on a
        // fresh row.
        table.addCell(getCell(CALIBRATION_CONDITIONS, HELVETICA_10_BOLD, table.getNumberOfColumns()));
        for(CalibrationCondition condition: calibrationInfo.getCalibrationConditions()) {
            table.addCell(getCell(condition.getParameter(), TABLE_VALUE_SMALL_TEXT, 1));
            // Value and units are joined with a space; a null units value would print as the text
            // "null".
            String text = condition.getValue()  + " " + condition.getUnits();
            table.addCell(getCell(text, TABLE_VALUE_SMALL_TEXT, 1));
        }
    }

    /**
     * This method creates and places calibration conditions into a PDF table.
     *
     * @return a {@link PdfParagraph} containing the calibration conditions table.
     */
    private PdfContent createCalibrationConditionsTable() {
        PdfTable table = new PdfTable(2);
        table.setWidthPercentage(50);
        table.setSpacingAfter(20);
        addCalibrationConditions(table);
        PdfParagraph paragraph = new PdfParagraph();
        // Indenting by 100 with a 50 percent width places the conditions table near the middle of
        // the page.
        paragraph.setIndentationLeft(100);
        paragraph.add(table);
        return paragraph;
    }

    /**
     * Create coefficients table default method.
     *
     * @return PdfTable
     */
    protected PdfTable createCoefficientsTable() {
        final float[] colsWidth = {0.7f, 1f};
        final PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        // Alignment 2 right-aligns the table inside its column of the results table.
        table.setHorizontalAlignment(2);

        final PdfTableCell title1 = new PdfTableCell(new PdfParagraph("Coefficients", HELVETICA_10_BOLD), Border.NONE);
        title1.setHorizontalAlignment(2);
        title1.setVerticalAlignment(0);
        title1.setPaddingBottom(5f);
        // The title spans both coefficient columns so coefficient rows begin below it.
        title1.setColspan(colsWidth.length);
        table.addCell(title1);
        addCoefficients(table, "C", calibrationInfo.getCoefficients());
        return table;
    }

    /**
     * Create core data table default method.
     *
     * @return PdfTable
     */
    protected PdfTable createCoreDataTable() {
        // Three equal widths, one per entry in the core data headings; the header loop and the row
        // loop both assume that count, so adding a heading needs a matching width and switch case.
        final float[] colsWidth = {1f, 1f, 1f};
        final PdfTable table = new PdfTable(colsWidth);
        String value;

        table.setWidthPercentage(100);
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
        // Row count comes from the reference array alone; the voltage ratio and reference method
        // arrays must be at least as long, or indexing them throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.getReference().length; ++i) {
            for (int j = 0; j < colsWidth.length; ++j) {
                // Column 0 falls to the default branch and shows the reference method text; column
                // 1 is the reference with three decimals (for example 20.9 prints as "20.900") and
                // column 2 the voltage ratio with seven.
                switch (j) {
                    case 1:
                        value = String.format("%.3f", data.getReference()[i]);
                        break;
                    case 2:
                        value = String.format("%.7f", data.getVoltageRatio()[i]);
                        break;
                    default:
                        value = data.getReferenceMethod()[i];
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
     * Create results table default method.
     *
     * @param spacingAfter spacing after the table.
     * @return PdfTable
     */
    protected PdfTable createResultsTable(int spacingAfter) {
        final float[] colsWidth = {3f, 1f};
        final PdfTable table = new PdfTable(colsWidth, Border.NONE);
        table.setWidthPercentage(80);
        table.setHorizontalAlignment(1);

        // Left column
        final PdfTableCell leftColumn = new PdfTableCell();
        // The core data table fills the wider left column, three parts of four of the results
        // table width.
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

    @Override
    public byte[] getBytes() throws IOException {
        // The equation page is overlaid onto the finished document bytes, so this must run after
        // super.getBytes has produced the complete PDF.
        return addEquation(super.getBytes(), "icons/factory/certificate/DO_Equation.pdf", 120, -180);
    }

    /**
     * Get equations for DO
     * @return PdfContent
     * @throws IOException if the equation cannot be loaded.
     */
    @Override
    protected PdfContent getEquations() throws IOException {
        return getEquation("icons/factory/certificate/DO_Equation.pdf", 0.3f);
    }

    /**
     * Get calibration info default method
     *
     * @return PdfParagraph
     */
    @Override
    protected PdfParagraph getCalibrationInfo() {
        final PdfParagraph calibrationParagraph = new PdfParagraph(HELVETICA_12_BOLD);
        // The results table comes before the conditions table, so on the page the conditions sit
        // below the data and coefficients.
        calibrationParagraph.add(createResultsTable(20));
        calibrationParagraph.add(createCalibrationConditionsTable());
        calibrationParagraph.setIndentationLeft(20f);
        return calibrationParagraph;
    }

    private PdfTableCell getCell(String text, PdfFont font, int columnSpan) {
        PdfTableCell cell = new PdfTableCell(new PdfParagraph(text, font), 0, 1);
        cell.setColspan(columnSpan);
        return cell;
    }

    /**
     * Get core data headings default method.
     *
     * @return String[]
     */
    public String[] getCoreDataHeadings() {
        // A copy is returned so callers cannot alter the headings used by later table builds.
        return coreDataHeadings.clone();
    }

    /**
     * Get the name of the generated file
     * @return the file name for saving.
     */
    @Override
    protected String getFileName() {
        return calibrationInfo.getFileName();
    }

    /**
     * Default method for getting logger info.
     *
     * @return PdfParagraph.
     */
    @Override
    protected PdfParagraph getInstrumentInfo() {
        final PdfParagraph loggerInfoParagraph = new PdfParagraph(getInstrumentInfoString(), HELVETICA_12_BOLD);
        loggerInfoParagraph.setAlignment(1);
        loggerInfoParagraph.setSpacingAfter(40f);
        return loggerInfoParagraph;
    }

    /**
     * Gets a formatted instrument info string.
     *
     * @return the instrument info string.
     */
    @Override
    protected String getInstrumentInfoString() {
        // A missing sensor serial prints as "NA" instead of "null"; the other fields are
        // concatenated as they come.
        return calibrationInfo.getMarketingName() + "    s/n: " + calibrationInfo.getSerialNumber() +
                "\nSensor: " + calibrationInfo.getSensor() + "    s/n: " +
                (calibrationInfo.getSensorSerial() == null ? "NA" : calibrationInfo.getSensorSerial()) +
                "\nChannel: " + calibrationInfo.getChannelIndex() + "    Range: " + calibrationInfo.getChannelRanging();
    }

    /**
     * Gets the measurement date value.
     *
     * @return a long representing the measurement date.
     */
    @Override
    protected long getMeasurementDate() {
        return calibrationInfo.getMeasurementDate();
    }

    /**
     * Gets the issue date value.
     *
     * @return a long representing the issue date.
     */
    @Override
    protected long getIssueDate() {
        return calibrationInfo.getIssueDate();
    }

    /**
     * Gets the title for the PDF document.
     *
     * @return the metadata title string.
     */
    @Override
    protected String getMetadataTitle() {
        return calibrationInfo.getSerialNumber() + " DO calibration";
    }

    /**
     * Gets the operator name, formatted for printing into a document.
     *
     * @return a {@link String} represent the operator name.
     */
    @Override
    public String getOperator() {
        return calibrationInfo.getOperator();
    }

    /**
     * Gets the subject for the PDF document.
     *
     * @return the metadata subject string.
     */
    @Override
    protected String getSubject() {
        return calibrationInfo.getSerialNumber() + " DO calibration";
    }

    /**
     * Gets the title of the certificate.
     * @return {@link String} the certificate title.
     */
    @Override
    public String getTitle() {
        return TITLE_TEXT;
    }
}
