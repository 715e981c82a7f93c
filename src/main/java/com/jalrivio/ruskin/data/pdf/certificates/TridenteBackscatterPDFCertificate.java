/*
 * Builds a backscatter calibration certificate for Tridente instruments on top of the turbidity
 * certificate by overriding the pieces that the inherited buildCertificate assembles. All
 * calibration data comes from one TridenteBackscatterCalibrationCertificateInformation, which is
 * kept in a field and also handed to the superclass. The results section is a two-column outer
 * table. Its wider left cell holds the per-point core data table and its right cell holds the
 * coefficients table. The instrument section adds calibrated-range and accuracy lines to the
 * inherited instrument text, followed by a fixed reference equipment table. Units for every
 * heading and label come from the same information object.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.TridenteTurbidityCalibrationData;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;
import com.jalrivio.ruskin.data.pdf.certificates.tables.ReferenceStandardsAndMaterialsWithIdTable;

import java.io.IOException;

public class TridenteBackscatterPDFCertificate extends TurbidityPDFCertificate {

    /**
     * Kept here with its concrete type so the Tridente-specific getData() and getUnits() are
     * available; the superclass receives the same instance.
     */
    private final TridenteBackscatterCalibrationCertificateInformation calibrationInfo;

    public static TridenteBackscatterPDFCertificate getBackscatterCertificate(TridenteBackscatterCalibrationCertificateInformation certificateInformation) throws IOException {
        // The certificate is built right after construction, so every overridden getter has to
        // work once the constructor has set calibrationInfo.
        TridenteBackscatterPDFCertificate certificate = new TridenteBackscatterPDFCertificate(certificateInformation);
        certificate.buildCertificate();
        return certificate;
    }

    protected TridenteBackscatterPDFCertificate(TridenteBackscatterCalibrationCertificateInformation certificateInformation) {
        super(certificateInformation);
        this.calibrationInfo = certificateInformation;
    }

    /**
     * Two equal-width columns. The heading cell spans both of them, and addCoefficients fills the
     * rows below it, labelling the values with the prefix "C".
     */
    private PdfTable createCoefficientsTable(){
        float[] colsWidth = {1,1};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(2);

        //HEADING
        PdfParagraph tableHeading = new PdfParagraph("Coefficients", HELVETICA_10_BOLD);
        PdfTableCell title = new PdfTableCell(tableHeading);
        title.setHorizontalAlignment(2);
        title.setVerticalAlignment(0);
        title.setPaddingBottom(5f);
        title.setColspan(2);
        table.addCell(title);
       addCoefficients(table, "C", calibrationInfo.getCoefficients());
        return table;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String[] getCoreDataHeadings(){
        // Five headings, one per column of the core data table; the unit text is inserted into
        // every heading that shows a value.
        return new String[] {"Reference", String.format("Reference%nValue (%s)", getUnits()), "Voltage\nRatio, Vr", String.format("Measured%n(%s)", getUnits()), String.format("Calibration%nError (%s)", getUnits())};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PdfTable createCoreDataTable() {
        // Five widths, matching the five headings and the five cases of the row switch; if one of
        // the three changes, the cells shift into the wrong columns.
        float[] colsWidth = {1.5f,1,1,1,1.2f};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        for (String heading : getCoreDataHeadings()) {
            PdfParagraph columnTitle = new PdfParagraph(heading, HELVETICA_12_BOLD);
            PdfTableCell title = new PdfTableCell(columnTitle);
            title.setHorizontalAlignment(2);
            title.setVerticalAlignment(2);
            title.setPaddingBottom(5f);
            table.addCell(title);
        }

        TridenteTurbidityCalibrationData data = calibrationInfo.getData();
        // One row per reference value. The voltage ratio and measured arrays are indexed by the
        // same i, so they must be at least as long as the reference array.
        for(int i = 0; i<data.getReferenceTurbidity().length; i++ ){
            for(int j = 0; j < colsWidth.length; j++){
                String dataString;
                switch(j){

                    case 0:
                        // Row 0 is labelled "Black cover" and every later row "Bead suspension"
                        // (see getReferenceType).
                        dataString = getReferenceType(i);
                        break;

                    case 1:
                        dataString = String.format("%.3f", data.getReferenceTurbidity()[i]);
                        break;

                    case 2:
                        dataString = String.format("%.7f", data.getVoltageRatio()[i]);
                        break;

                    case 3:
                        dataString = String.format("%.3f", data.getMeasured()[i]);
                        break;

                    case 4:
                        // The error comes from the inherited getCalibrationError, using the
                        // measured and reference values of the same row.
                        double calibrationError = getCalibrationError(data.getMeasured()[i], 3, data.getReferenceTurbidity()[i], 3,3);
                        dataString = String.format("%.3f",  calibrationError);
                        break;

                    default:
                        dataString = getReferenceType(i);
                        break;
                }

                PdfTableCell cell = new PdfTableCell(new PdfParagraph(dataString, TABLE_VALUE_SMALL_TEXT_8));
                cell.setHorizontalAlignment(2);
                cell.setVerticalAlignment(1);
                table.addCell(cell);
            }
        }

        // A final cell that spans all columns shows the calibration temperature to one decimal
        // place, for example 20.04 becomes "20.0 °C".
        PdfParagraph paragraph = new PdfParagraph("\nTemperature: " + String.format("%.1f", getCalibrationInformation().getTemperature()) + " °C", TABLE_VALUE_SMALL_TEXT_8);
        PdfTableCell cell = new PdfTableCell(paragraph);
        cell.setHorizontalAlignment(2);
        cell.setVerticalAlignment(1);
        cell.setColspan(colsWidth.length);
        table.addCell(cell);

        return table;
    }

    /**
     * Creates the table containing the core data table (measured & reference values) and
     * the coefficients table.
     *
     * @param spacingAfter the spacing after the table
     * @return the table that contains the coefficient and core data tables
     */
    private PdfTable createResultsTable(int spacingAfter){
        // A 3:1 width ratio gives the core data table three quarters of the outer table and the
        // coefficients table one quarter.
        float[] colsWidth = {3, 1};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(90);
        table.setHorizontalAlignment(1);

        PdfTableCell leftColumn = new PdfTableCell();
        leftColumn.addElement(createCoreDataTable());
        table.addCell(leftColumn);

        PdfTableCell rightColumn = new PdfTableCell();
        rightColumn.addElement(createCoefficientsTable());
        table.addCell(rightColumn);

        table.setSpacingAfter(spacingAfter);
        return table;
    }

    /**
     * The backscatter calibration certificate contains all calibration info in one table.
     *
     * @return paragraph containing results table
     */
    @Override
    protected PdfParagraph getCalibrationInfo(){
        PdfParagraph calibrationParagraph = new PdfParagraph(HELVETICA_12_BOLD);

        // A spacing of 60 after the results table separates it from the content that follows.
        calibrationParagraph.add(createResultsTable(60));

        return calibrationParagraph;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    protected PdfContent getEquations() throws IOException {
        return getEquation("icons/factory/certificate/Backscatter_Equation.pdf", 0.25f);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getFileName() {
        return "";
    }

    @Override
    protected PdfParagraph getInstrumentInfo() {
        PdfParagraph paragraph = new PdfParagraph();
        // Logger text goes in first and the reference equipment table after it, which sets their
        // order on the page.
        addLoggerInformation(paragraph);
        addReferenceStandardEquipmentInformation(paragraph);
        paragraph.setSpacingAfter(10f);
        return paragraph;
    }

    private void addLoggerInformation(PdfParagraph paragraph) {
        PdfParagraph loggerInfoParagraph = new PdfParagraph(getInstrumentInfoString(), HELVETICA_10_BOLD, 1, 0);

        paragraph.add(loggerInfoParagraph);
    }

    private void addReferenceStandardEquipmentInformation(PdfParagraph paragraph) {
        PdfParagraph referenceParagraph = new PdfParagraph("", null, 1, 0);
        referenceParagraph.setIndentationLeft(10f);

        ReferenceStandardsAndMaterialsWithIdTable table = new ReferenceStandardsAndMaterialsWithIdTable();
        // Every backscatter certificate lists the same three pieces of reference equipment;
        // nothing in the calibration data changes this list.
        table.add(ReferenceStandardEquipment.SEQUOIA_LISST_TRANSMISSOMETER, ReferenceStandardEquipment.THERMO_FISHER_SCIENTIFIC_NANOSPHERES, ReferenceStandardEquipment.RBR_TRIDENTE_211713);

        referenceParagraph.add(table);
        paragraph.add(referenceParagraph);
    }

    @Override
    protected String getInstrumentInfoString() {
        StringBuilder builder = new StringBuilder(super.getInstrumentInfoString());
        TridenteTurbidityCalibrationData data = calibrationInfo.getData();

        builder.append("\n");
        // The calibrated range always starts at 0 and ends at the tolerance value, which is
        // appended as a double, for example "0-25.0NTU".
        builder.append("Calibrated Range: ").append("0-").append(data.getToleranceValue()).append(getUnits()).append("\n");
        // With a tolerance percent of 0.02, a tolerance value of 25 and units "NTU", this line
        // reads "Initial accuracy (% of calibrated range): 2% of 25.00NTU (0.5000NTU)". The "%%"
        // produces a literal percent sign.
        builder.append(String.format("Initial accuracy (%% of calibrated range): %.0f%% of %.2f%s (%.4f%s)",  data.getTolerancePercent() * 100f, data.getToleranceValue(), getUnits(), data.getTolerancePercent() * data.getToleranceValue(), getUnits()));

        return builder.toString();
    }

    /**
     * Returns the reference sample used for a given row.
     *
     * @param rowNum the row to get the reference standard for
     * @return the type of reference standard used for the row
     */
    protected String getReferenceType(final int rowNum) {
        if(rowNum == 0){
            return "Black cover";
        }
        return "Bead suspension";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return "Backscatter Calibration Certificate";
    }

    /**
     * Gets the name of the units that this calibration certificate represents.
     *
     * @return the name of the units for this calibration certificate
     */
    private String getUnits() {
        return calibrationInfo.getUnits();
    }
}
