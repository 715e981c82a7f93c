/*
 * Builds a turbidity calibration certificate PDF from one
 * TurbidityCalibrationCertificateInformation object, which supplies the operator, dates, file
 * name, serial number, units, temperature, coefficients and measured data. The results section is
 * a two-column table: a core data table with reference type, turbidity and voltage ratio rows plus
 * a temperature row on the left, and a coefficients table on the right. The equation image is
 * picked by how many coefficients there are.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.TurbidityCalibrationData;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import java.io.IOException;

public class TurbidityPDFCertificate extends OpticalPDFCertificate {

    private static final String TITLE_TEXT = "Turbidity Calibration Certificate";

    /**
     * Each instance gets its own array, so the units appended in the constructor never build up
     * across certificates; the column order must match getDataStringForColumn.
     */
    private final String[] coreDataHeadings = new String[]{" \nReference", "Turbidity\n", "Voltage\nRatio, Vr"};

    private final TurbidityCalibrationCertificateInformation calibrationInfo;

    /**
     * Constructs the certificate and then calls buildCertificate, so a caller gets a certificate
     * that has already been built.
     */
    public static TurbidityPDFCertificate getCertificate(final TurbidityCalibrationCertificateInformation info) throws IOException {
        final TurbidityPDFCertificate certificate = new TurbidityPDFCertificate(info);
        certificate.buildCertificate();

        return certificate;
    }

    /**
     * The info is stored before the units are read, since the heading update dereferences it; a
     * null argument throws NullPointerException here. With units "NTU" the second heading becomes
     * "Turbidity\n(NTU)".
     */
    protected TurbidityPDFCertificate(final TurbidityCalibrationCertificateInformation calibration) {
        this.calibrationInfo = calibration;
        this.coreDataHeadings[1] += "(" + this.calibrationInfo.getUnits() + ")" ;
    }

    @Override
    public String getTitle() {
        return TITLE_TEXT;
    }

    @Override
    public String getOperator() {
        return this.calibrationInfo.getOperator();
    }

    /**
     * The single header cell spans both columns, and the coefficients follow it with the prefix
     * "C".
     */
    private PdfTable createCoefficientsTable() {
        final float[] colsWidth = {2f, 3f};
        final PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(70);
        table.setHorizontalAlignment(2);

        final PdfTableCell header = this.getHeaderCell(new PdfParagraph(" \nCoefficients", HELVETICA_10_BOLD));
        header.setColspan(2);
        table.addCell(header);

        this.addCoefficients(table, "C", this.calibrationInfo.getCoefficients());

        return table;
    }

    @Override
    protected PdfParagraph getCalibrationInfo() {

        return new PdfParagraph(this.createResultsTable());
    }

    @Override
    protected TurbidityCalibrationCertificateInformation getCalibrationInformation() {
        return this.calibrationInfo;
    }

    @Override
    protected long getIssueDate() {
        return this.calibrationInfo.getIssueDate();
    }

    @Override
    protected long getMeasurementDate() {
        return this.calibrationInfo.getMeasurementDate();
    }

    @Override
    protected PdfContent getEquations() throws IOException {
        return getEquation(this.getEquationImagePath(), 0.25f);
    }

    /**
     * Any count above two picks the cubic image: 4 or 3 coefficients give cubic, and 2 gives
     * linear.
     */
    protected String getEquationImagePath() {
        return (this.calibrationInfo.getCoefficients().length > 2) ? "icons/factory/certificate/Tu_NTU_Cubic_Equation.pdf" : "icons/factory/certificate/Tu_NTU_Linear_Equation.pdf";
    }

    protected String[] getCoreDataHeadings() {
        return this.coreDataHeadings;
    }

    @Override
    protected String getFileName() {
        return this.calibrationInfo.getFileName();
    }

    @Override
    protected String getMetadataTitle() {
        return this.calibrationInfo.getSerialNumber() + " turbidity calibration";
    }

    @Override
    protected String getSubject() {
        return this.calibrationInfo.getSerialNumber() + " turbidity calibration";
    }

    @Override
    protected PdfParagraph getInstrumentInfo() {

        return new PdfParagraph(this.getInstrumentInfoString(), HELVETICA_12_BOLD, 1, 40f);
    }

    @Override
    public byte[] getBytes() throws IOException {
        return super.getBytes();
    }

    /**
     * The header row is followed by one row per reference type. A last cell spanning all three
     * columns gives the temperature to one decimal, so 21.34 prints as "Temperature: 21.3 °C"
     * after a line break.
     */
    protected PdfTable createCoreDataTable() {
        final int numberOfColumns = 3;
        final PdfTable table = new PdfTable(numberOfColumns);
        table.setHorizontalAlignment(0);

        for (final String heading : this.getCoreDataHeadings()) {
            table.addCell(this.getHeaderCell(new PdfParagraph(heading, HELVETICA_10_BOLD)));
        }

        final TurbidityCalibrationData data = this.calibrationInfo.getData();

        // The row count comes from the reference type array alone, so the turbidity and voltage
        // ratio arrays need at least as many entries, or indexing throws
        // ArrayIndexOutOfBoundsException.
        for (int row = 0; row < data.getReferenceType().length; row++) {

            for (int column = 0; column < numberOfColumns; column++) {
                final String dataString = this.getDataStringForColumn(data, column, row);
                final PdfTableCell cell = new PdfTableCell(new PdfParagraph(dataString, TABLE_VALUE_SMALL_TEXT));
                cell.setHorizontalAlignment(2);
                cell.setVerticalAlignment(1);
                table.addCell(cell);
            }
        }

        final PdfParagraph temperature = new PdfParagraph(String.format(" %n%s%.1f %s", "Temperature: ", this.calibrationInfo.getTemperature(), "°C"), TABLE_VALUE_SMALL_TEXT);
        final PdfTableCell cell = new PdfTableCell(temperature, 2, 1);
        cell.setColspan(numberOfColumns);
        table.addCell(cell);

        return table;
    }

    /**
     * Widths 4:2 give the core data two thirds of the full page width and the coefficients one
     * third.
     */
    private PdfTable createResultsTable() {
        final float[] colsWidth = {4f, 2f};
        final PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(1);

        final PdfTableCell leftColumn = new PdfTableCell();
        leftColumn.addElement(this.createCoreDataTable());
        leftColumn.setAlignment(2);
        table.addCell(leftColumn);

        final PdfTableCell rightColumn = new PdfTableCell();
        rightColumn.addElement(this.createCoefficientsTable());
        table.addCell(rightColumn);

        table.setSpacingAfter(40);

        return table;
    }

    /**
     * Column 1 shows turbidity to one decimal (100.04 becomes "100.0"). Column 2 shows the voltage
     * ratio to seven decimals (0.5 becomes "0.5000000"). Column 0, and any other index, falls
     * through to the reference type string.
     */
    protected String getDataStringForColumn(final TurbidityCalibrationData data, final int columnNum, final int rowNum) {
        String dataString;
        switch (columnNum) {
            case 1: dataString = String.format("%.1f", data.getReferenceTurbidity()[rowNum]);
                break;
            case 2: dataString = String.format("%.7f", data.getVoltageRatio()[rowNum]);
                break;
            default: dataString = data.getReferenceType()[rowNum];
                break;
        }
        return dataString;
    }
}
