/*
 * Produces the crude oil fluorometer calibration certificate by overriding the hooks of
 * PortraitPdfCertificate with values read from a FluorometerCalibrationCertificateInformation.
 * getCertitficate constructs the object and then calls buildCertificate, so the information is
 * already stored when the build runs. The calibration section nests a ResultsTable inside a
 * centred one-column table. That ResultsTable holds the reference data rows, the coefficients and
 * the calibration temperature.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.FluorometerCalibrationData;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;
import com.jalrivio.ruskin.data.pdf.certificates.tables.ResultsTable;

import java.io.IOException;

/**
 * This class creates the Crude Oil calibration PDF document
 * 
 *
 */
public class CrudeOilPdfCertificate extends PortraitPdfCertificate {

    /**
     * The %s slots go through headersWithUnits before the table is made, and the three headings
     * match the three columns filled by addCoreDataPoints.
     */
    private static final String[] CORE_DATA_TABLE_HEADINGS = { "Reference method (%s)", "Reference (%s)", "Voltage ratio, V" };

    private final FluorometerCalibrationCertificateInformation calibrationInfo;

    /**
     * The only way for outside callers to get a built certificate, since the constructor is
     * protected and does not build.
     */
    public static CrudeOilPdfCertificate getCertitficate(FluorometerCalibrationCertificateInformation info) throws IOException {
        CrudeOilPdfCertificate certificate = new CrudeOilPdfCertificate(info);
        certificate.buildCertificate();
        return certificate;
    }

    protected CrudeOilPdfCertificate(FluorometerCalibrationCertificateInformation calibration) {
        calibrationInfo = calibration;
    }

    @Override
    public String getOperator() {
        return calibrationInfo.getOperator();
    }

    @Override
    protected PdfParagraph getCalibrationInfo() throws IOException {
        PdfParagraph paragraph = new PdfParagraph(HELVETICA_8_NORMAL);
        // A one-column wrapper at 90% width, centred, holds the results table inside the returned
        // paragraph.
        PdfTable table = new PdfTable(1);
        table.setWidthPercentage(90);
        table.setHorizontalAlignment(1);
        table.addCell(createResultsTable());

        paragraph.add(table);
        paragraph.setSpacingAfter(60f);

        return paragraph;
    }

    @Override
    protected String getChannelUnits() {
        return "ppb";
    }

    @Override
    protected PdfContent getEquations() throws IOException {
        return getEquation("icons/factory/certificate/FL(ppb)_Equation.pdf");
    }

    @Override
    protected String getFileName() {
        return "";
    }

    @Override
    protected PdfContent getInstrumentInfo() {
        PdfParagraph loggerInfoParagraph = new PdfParagraph(getInstrumentInfoString(), HELVETICA_12_BOLD);
        loggerInfoParagraph.setAlignment(1);
        loggerInfoParagraph.setSpacingAfter(40f);

        return loggerInfoParagraph;
    }

    @Override
    protected String getInstrumentInfoString() {
        StringBuilder builder = new StringBuilder();
        // Builds up to four lines: model and serial, an optional sensor line, the channel with a
        // range note for ranging channels, and the fixed dye standard line. A null sensor drops
        // the sensor line, and a null sensor serial prints as NA.
        builder.append(calibrationInfo.getMarketingName()).append("    s/n: ").append(calibrationInfo.getSerialNumber()).append("\n");
        String sensor = calibrationInfo.getSensor();
        if (sensor != null) {
            builder.append("Sensor: ").append(sensor);
            builder.append("    s/n: ").append(calibrationInfo.getSensorSerial() == null ? "NA" : calibrationInfo.getSensorSerial()).append("\n");
        }
        builder.append("Channel: ").append(calibrationInfo.getChannelIndex());
        if (calibrationInfo.isRangingChannel())
            builder.append("    Range: ").append(" 0-150ppb (auto range gain setting)");
        builder.append("\n");
        builder.append("Turner PTSA dye standard: PN#: 10-608, LOT#: AS1E0130");

        return builder.toString();
    }

    @Override
    protected long getIssueDate() {
        return calibrationInfo.getIssueDate();
    }

    @Override
    protected long getMeasurementDate() {
        return calibrationInfo.getMeasurementDate();
    }

    @Override
    protected String getMetadataTitle() {
        return calibrationInfo.getSerialNumber() + " Crude Oil calibration";
    }

    @Override
    protected String getSubject() {
        return calibrationInfo.getSerialNumber() + " Crude Oil calibration";
    }

    @Override
    public String getTitle() {
        return "Crude Oil Calibration Certificate";
    }

    private void addCoreDataPoints(PdfTable table) {
        FluorometerCalibrationData data = calibrationInfo.getData();
        // The row count comes from the measured array, while the reference method, reference and
        // voltage ratio arrays are read at the same row, so each must be at least that long.
        for (int row = 0; row < data.getMeasured().length; row++) {
            for (int column = 0; column < table.getNumberOfColumns(); column++) {
                String dataString;
                switch (column) {
                    case 0:
                        dataString = data.getReferenceMethod()[row];
                        break;
                    case 1:
                        // String.format uses the default locale, so the decimal separator follows
                        // it. References print with one decimal and voltage ratios with seven,
                        // e.g. 0.1234567.
                        dataString = String.format("%.1f", data.getReference()[row]);
                        break;
                    case 2:
                        dataString = String.format("%.7f", data.getVoltageRatio()[row]);
                        break;
                    // Any column past the third gets an empty cell.
                    default:
                        dataString = "";
                }
                PdfTableCell cell = new PdfTableCell(new PdfParagraph(dataString, TABLE_VALUE_SMALL_TEXT_8), 2, 1);
                table.addCell(cell);
            }
        }
    }

    private PdfTable createResultsTable() {

        ResultsTable table = new ResultsTable();

        // The core data table is created with an empty title and 3 columns, then filled row by
        // row.
        PdfTable coreDataTable = table.addDataTable("", headersWithUnits(CORE_DATA_TABLE_HEADINGS), 3);
        addCoreDataPoints(coreDataTable);

        // Coefficients and then the calibration temperature are appended after the data table.
        table.addCoefficientsTable(calibrationInfo.getCoefficients());
        table.addCalibrationTemperature(calibrationInfo.getTemperature());

        return table;
    }


}
