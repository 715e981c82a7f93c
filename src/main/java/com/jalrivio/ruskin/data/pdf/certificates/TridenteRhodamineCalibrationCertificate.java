package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.OpticalFluorometerCalibrationData;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;
import com.jalrivio.ruskin.data.pdf.certificates.tables.ReferenceStandardsAndMaterialsWithIdTable;

import java.io.IOException;

/**
 * Rhodamine certificate for a Tridente fluorometer; it replaces the base core data table with an
 * 8-point heading table and adds an initial accuracy line to the instrument info.
 */
public class TridenteRhodamineCalibrationCertificate extends TridenteFluorometerPDFCertificate {

    /**
     * Order must match the switch in createCoreDataTable: column 0 is the reference type, then
     * reference, voltage ratio, measured and calibration error.
     */
    private final String[] coreDataHeadings = new String[] { 
            "Reference method", 
            "Reference Value (µg/L)",
            "Voltage Ratio, Vr", 
            "Measured (µg/L)",
            "Calibration Error (µg/L)" 
    };

    /**
     * Protected so other code goes through get, which builds the certificate first.
     */
    protected TridenteRhodamineCalibrationCertificate(OpticalFluorometerCalibrationCertificateInformation calibration) {
        super(calibration);
    }

    /**
     * Construct a TridenteRhodamineCalibrationCertificate from a calibration instance.
     *
     * @param certificateInfo the calibration information to be included on the certificate
     * @return a TridenteRhodamineCalibrationCertificate for the data of the given calibration
     */
    public static TridenteRhodamineCalibrationCertificate get(OpticalFluorometerCalibrationCertificateInformation certificateInfo) throws IOException {
        // The certificate is built before it is returned, so callers always receive a populated
        // document.
        TridenteRhodamineCalibrationCertificate certificate = new TridenteRhodamineCalibrationCertificate(certificateInfo);
        certificate.buildCertificate();
        return certificate;
    }

    @Override
    protected void addReferenceStandardEquipmentInformation(PdfParagraph paragraph) {
    	// The empty paragraph only holds the indented reference table.
    	PdfParagraph referenceParagraph = new PdfParagraph("", null, 1, 0f);
        referenceParagraph.setIndentationLeft(10);
    	ReferenceStandardsAndMaterialsWithIdTable table = new ReferenceStandardsAndMaterialsWithIdTable();
        // The rhodamine standard is listed first, ahead of the reference equipment taken from
        // the calibration information.
        table.add(ReferenceStandardEquipment.MOLEKULA_RHODAMINE);
    	table.add(getCalibrationInformation().getReferenceEquipment());
    	referenceParagraph.add(table);
        paragraph.add(referenceParagraph);
    }

    @Override
    protected PdfTable createCoreDataTable() {
        // Five widths for five headings; the first column is half again as wide as the others to
        // fit the reference method name.
        float[] colsWidth = new float[]{1.5f, 1f, 1f, 1f, 1f};
        PdfTable table = new PdfTable(colsWidth);
        table.setHorizontalAlignment(0);

        // The headings make up the first row, one cell for each of the five columns.
        for (String heading : coreDataHeadings) {
            PdfParagraph columnTitle = new PdfParagraph(heading, HELVETICA_8_BOLD);
            PdfTableCell title = new PdfTableCell(columnTitle);
            title.setHorizontalAlignment(2);
            title.setVerticalAlignment(2);
            title.setPaddingBottom(5);
            table.addCell(title);
        }

        final OpticalFluorometerCalibrationData data = getCalibrationInformation().getData();
        // rowNum advances with row, so both always hold the same index.
        int rowNum = 0;
        // One row per reference point; voltage ratio and measured arrays are indexed by the same
        // row, so they must be at least as long as the reference array.
        for (int row = 0; row < data.getReference().length; row++) {
            // There are five columns from the widths array, matching the five headings and the
            // cases below. Adding a column means adding a width, a heading and a case together.
            for (int col = 0; col < colsWidth.length; col++) {
                String dataString;
                switch (col) {
                    case 0:
                        dataString = getReferenceType(rowNum);
                        break;
                    case 1:
                        // Formatted with the default locale; 250.0 prints as 250.000.
                        dataString = String.format("%.3f", data.getReference()[rowNum]);
                        break;
                    case 2:
                        // The voltage ratio gets seven places, so 0.5 prints as 0.5000000.
                        dataString = String.format("%.7f", data.getVoltageRatio()[rowNum]);
                        break;
                    case 3:
                        // Measured is printed with the same three places as the reference, so the
                        // two columns line up digit for digit.
                        dataString = String.format("%.3f", data.getMeasured()[rowNum]);
                        break;
                    case 4:
                        // Calibration error is computed from measured and reference values with
                        // the same precision arguments used for the plot, so table and plot agree.
                        dataString = String.format("%.3f", getCalibrationError(data
                                .getMeasured()[rowNum], 3, data.getReference()[rowNum], 3, 3));
                        break;
                    default:
                        // Reachable only if the width array grows without a matching case; the
                        // cell is then blank.
                        dataString = "";
                }
                PdfTableCell cell = new PdfTableCell(new PdfParagraph(dataString, TABLE_VALUE_SMALL_TEXT_8));
                cell.setHorizontalAlignment(2);
                cell.setVerticalAlignment(1);
                table.addCell(cell);
            }
            rowNum++;
            // The table is logged after each data row, once per reference point.
            LOG.info(table.toString());
        }

        // The leading %n pushes the temperature below the data rows, and the colspan makes it span
        // the full table width.
        PdfParagraph temperatureParagraph = new PdfParagraph(String.format("%n%s%.1f %s", "Temperature: ", getCalibrationInformation().getTemperature(), "°C"), TABLE_VALUE_SMALL_TEXT_8);
        PdfTableCell temperatureCell = new PdfTableCell(temperatureParagraph);
        temperatureCell.setHorizontalAlignment(2);
        temperatureCell.setVerticalAlignment(1);
        temperatureCell.setColspan(colsWidth.length);
        table.addCell(temperatureCell);
        // For n reference values the table has 5 + 5n + 1 cells: the headings, the data rows and
        // the spanning temperature cell.
        return table;
    }

    @Override
    protected String getInstrumentInfoString() {
        StringBuilder builder = new StringBuilder(super.getInstrumentInfoString());
        // The accuracy line follows the base instrument info on a line of its own.
        builder.append("\n");
        OpticalFluorometerCalibrationData data = getCalibrationInformation().getData();
        // Tolerance percent is a fraction: with 0.05 and a tolerance value of 400 this prints
        // "5.0% FS (20.0 µg/L)".
        builder.append(String.format("Initial Accuracy: %.1f%% FS (%.1f %s)", data.getTolerancePercent() * 100.0, data.getTolerancePercent() * data.getToleranceValue(), getChannelUnits()));
        return builder.toString();
    }

    @Override
    protected PdfContent getEquations() throws IOException {
        float scale = 0.25f;
        // Path of the equation graphic, scaled to a quarter of its size.
        String EQUATION_PDF = "icons/factory/certificate/Rhodamine_Equation.pdf";
        // An IOException from getEquation passes up to the caller.
        return getEquation(EQUATION_PDF, scale);
    }

    @Override
    protected String getChannelUnits() {
        // This must match the µg/L literals in the headings and the axis label.
        return "µg/L";
    }

    @Override
    public String getTitle() {
        return "Rhodamine Calibration Certificate";
    }

    @Override
    protected String getPlotTitle() {
        return "Calibration Error vs. Rhodamine";
    }

    @Override
    protected String getPlotXAxisLabel() {
        return "Rhodamine (µg/L)";
    }

    @Override
    protected String getReferenceType(int rowNum) {
        // Row 0 is always the tape reference; every later row is a rhodamine solution.
        return (rowNum == 0) ? "Tape" : "Rhodamine solution";
    }
    
}
