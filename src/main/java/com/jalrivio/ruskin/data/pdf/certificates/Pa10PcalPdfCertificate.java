/*
 * Builds a portrait PDF pressure calibration certificate entirely from the values held in a
 * Pa10PcalPdfCertificateInformation object. The instrument section prints the logger's name,
 * serial number, rating and a nominal accuracy derived from the rating, followed by a fixed
 * reference equipment table. The calibration section places an offset calibration table beside a
 * coefficients table, then a full scale verification table with its footnote. The supplemental
 * section adds a summary of the third-party calibration and a residual plot of error against
 * temperature. The v1 flag fixed at construction picks five-column tables or seven-column tables
 * that add as-left readings, and instances are only obtained through getCertificate, which builds
 * before returning.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.pcal.KellerPressureCalibrationInformation;
import com.jalrivio.ruskin.data.pcal.KellerPressureMeasurement;
import com.jalrivio.ruskin.data.pcal.PressureAdjustmentData;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfPlot;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;
import com.jalrivio.ruskin.data.pdf.certificates.tables.ReferenceStandardsAndMaterialsWithIdTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class Pa10PcalPdfCertificate extends PortraitPdfCertificate {

    /**
     * Only source of the printed values, tables and plot data; assigned once in the constructor
     * and read by every content method.
     */
    protected final Pa10PcalPdfCertificateInformation info;
    /**
     * True selects the five-column offset and full scale tables; false selects the seven-column
     * variants that add as-left value and as-left difference columns.
     */
    private boolean v1;

    private static final String KELLER_CALIBRATION_TABLE_TITLE = "Keller calibration results";
    private static final String OFFSET_CALIBRATION_TABLE_TITLE = "Offset calibration";
    /**
     * Each table's column count comes from its header array's length, so adding a header adds a
     * column, but the row-filling switch needs a matching case or that column's cells stay empty;
     * the \n splits a heading over stacked lines.
     */
    private static final String[] OFFSET_CALIBRATION_TABLE_HEADERS = {
            "Applied\npressure\n(dbar)",
            "As found\n(dbar)",
            "As found\ndifference\n(dbar)",
            "Nominal\naccuracy\n(dbar)",
            "Adjusted",
    };

    private static final String[] OFFSET_CALIBRATION_V2_TABLE_HEADERS = {
            "Applied\npressure\n(dbar)",
            "As found\n(dbar)",
            "As found\ndifference\n(dbar)",
            "Nominal\naccuracy\n(dbar)",
            "Adjusted",
            "As left\n(dbar)",
            "As left\ndifference\n(dbar)",
    };

    private static final String FULL_SCALE_VERIFICATION_TABLE_TITLE = "Full scale verification";
    private static final String[] FULL_SCALE_VERIFICATION_TABLE_HEADERS = {
            "Applied\npressure\n(dbar)",
            "As found\n(dbar)",
            "As found\ndifference\n(dbar)",
            "Acceptance\nlimit\n(dbar)\u00B9",
            "Adjusted",
    };

    private static final String[] FULL_SCALE_V2_VERIFICATION_TABLE_HEADERS = {
            "Applied\npressure\n(dbar)",
            "As found\n(dbar)",
            "As found\ndifference\n(dbar)",
            "Acceptance\nlimit\n(dbar)\u00B9",
            "Adjusted",
            "As left\n(dbar)",
            "As left\ndifference\n(dbar)",
    };

    /**
     * The constructor is private, so this is the only way to get an instance; info and v1 are
     * assigned before buildCertificate runs, which the content methods below rely on.
     */
    public static Pa10PcalPdfCertificate getCertificate(
            Pa10PcalPdfCertificateInformation info, boolean v1) throws IOException {
        Pa10PcalPdfCertificate certificate = new Pa10PcalPdfCertificate(info, v1);
        certificate.buildCertificate();
        return certificate;
    }

    private Pa10PcalPdfCertificate(Pa10PcalPdfCertificateInformation info, boolean v1) {
        this.info = info;
        this.v1 = v1;        
    }

    @Override
    protected PdfParagraph getInstrumentInfo() {
        PdfParagraph paragraph = new PdfParagraph();
        addLoggerInformation(paragraph);
        addReferenceStandardEquipmentInformation(paragraph);
        // Appended after the logger text and reference equipment table, so it prints directly
        // above the offset and full scale results it describes.
        paragraph.add(new PdfParagraph("Note: The following offset calibration and full scale verification were performed at Acme Instruments", HELVETICA_8_BOLD, 0, 10));
        return paragraph;
    }

    private void addReferenceStandardEquipmentInformation(PdfParagraph paragraph) {
        PdfParagraph referenceParagraph = new PdfParagraph();
        referenceParagraph.setIndentationLeft(10);
        ReferenceStandardsAndMaterialsWithIdTable table = new ReferenceStandardsAndMaterialsWithIdTable();
        // The reference equipment list is fixed and does not depend on info.
        table.add(
                ReferenceStandardEquipment.MENSOR_612000,
                ReferenceStandardEquipment.PAROSCIENTIFIC_145142,
                ReferenceStandardEquipment.MENSOR_BAROMETER_612000);
        referenceParagraph.add(table);
        paragraph.add(referenceParagraph);
    }

    protected void addLoggerInformation(PdfParagraph paragraph) {
        PdfParagraph loggerInfoParagraph = new PdfParagraph(getInstrumentInfoString(), HELVETICA_8_BOLD, 1, 0);
        paragraph.add(loggerInfoParagraph);
    }

    @Override
    protected String getInstrumentInfoString() {
        // Takes the first space-separated token of the gauge pressure and drops thousands
        // separators, e.g. "1,000 dbar" becomes 1000; a first token that is not a plain integer
        // throws NumberFormatException.
        int rating = Integer.parseInt(info.getGaugePressure().split(" ")[0].replace(",", ""));
        String ratingString = info.getGaugePressure();
        StringBuilder sb = new StringBuilder();
        sb.append(info.getMarketingName());
        sb.append("    ");
        sb.append("s/n: ").append(info.getSerialNumber());
        sb.append("\n");
        sb.append("Instrument rating: ").append(ratingString);
        sb.append("\n");
        // 0.01 %FS equals 0.0001 times the rating, so a rating of 1000 gives 0.1 dbar; the double
        // is appended with its default string form, not a fixed number of decimals.
        sb.append("Nominal accuracy: 0.01%FS (").append((0.0001 * rating)).append(" dbar)");
        sb.append("\n");
        return sb.toString();
    }

    private String getKellerResultsString() {
        StringBuilder sb = new StringBuilder();
        KellerPressureCalibrationInformation kellerInfo = info.getKellerCalibrationInformation();
        sb.append("Product Category: ").append(kellerInfo.getProductCategory()).append("\n");
        sb.append("Type: ").append(kellerInfo.getProductType()).append("\n");
        sb.append("Serial Number: ").append(kellerInfo.getSerialNumber()).append("\n");
        // Min and max come straight from the calibration information and are joined by " ... "
        // with no space before the unit, e.g. "0 ... 1000dbar".
        sb.append("Pressure range: ").append(kellerInfo.getMinPressure()).append(" ... ").append(kellerInfo.getMaxPressure()).append("dbar").append("\n");
        return sb.toString();
    }

    private PdfTable createCoefficientsTable() {
        float[] colsWidth = {1f, 1f};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(2);
        PdfTableCell title = new PdfTableCell(
                new PdfParagraph("Coefficients", HELVETICA_10_BOLD),
                1, 2);
        title.setPaddingBottom(5);
        title.setColspan(2);
        table.addCell(title);
        
        // Coefficient rows use the "C" prefix; the correction coefficients use "X" in
        // createCorrectionCoefficientTable.
        addCoefficients(table, "C", info.getCoefficients());

        // Two empty cells form a blank spacer row between the coefficients and the head value.
        table.addCell(new PdfTableCell()); // empty left column
        table.addCell(new PdfTableCell()); // empty right column
        PdfTableCell headValueCell = createHeadValueTableCell();
        headValueCell.setColspan(2);
        headValueCell.setPaddingTop(5);
        table.addCell(headValueCell);

        return table;
    }

    /**
     * Narrow label column beside a wider value column, holding the same "C" coefficients as the
     * coefficients table but with no title or head row.
     */
    private PdfTable createCoreCoefficientTable() {
        float[] colsWidth = {1f, 3f};
        PdfTable table = new PdfTable(colsWidth);
        table.setHorizontalAlignment(2);
        addCoefficients(table, "C", info.getCoefficients());
        return table;
    }

    /**
     * Same layout as the core table but filled from the correction coefficients with an "X"
     * prefix.
     */
    private PdfTable createCorrectionCoefficientTable() {
        float[] colsWidth = {1f, 3f};
        PdfTable table = new PdfTable(colsWidth);
        table.setHorizontalAlignment(2);
        addCoefficients(table, "X", info.getCorrectionCoefficients());
        return table;
    }

    /**
     * Two columns in a 5:1 ratio: the verification table takes the wide left cell and an empty
     * cell fills the right, so each row is complete before the temperature row.
     */
    protected PdfTable createFullScaleValidationResultsTable(boolean version1) {
        float[] colsWidth = {5f, 1f};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(90);
        table.setHorizontalAlignment(0);

        PdfTableCell leftColumn = new PdfTableCell(version1 ? createFullScaleVerificationTable() : createFullScaleVerificationV2Table(), 0, 1, 20);
        table.addCell(leftColumn);
        table.addCell(new PdfTableCell());

        // The temperature row is paired with an empty right cell, and the footnote spans both
        // columns below it.
        table.addCell(addCalibrationTemperature(info.getFullScaleAdjustmentTemperature()));
        table.addCell(new PdfTableCell()); // empty right cell
        PdfTableCell cell = new PdfTableCell(getFullValueTableFootnotes(), 1, 1);
        cell.setColspan(2);
        table.addCell(cell);
        table.setSpacingAfter(5);
        return table;
    }

    /**
     * Same 5:1 layout as the full scale section, but the right-hand cell holds the coefficients
     * table so it sits beside the offset results.
     */
    protected PdfTable createOffsetCalibrationResultsTable(boolean version1) {
        float[] colsWidth = {5f, 1f};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(90);
        table.setHorizontalAlignment(0);

        PdfTableCell leftColumn = new PdfTableCell(version1 ? createOffsetCalibrationTable() : createOffsetCalibrationV2Table(), 0, 1, 5);
        table.addCell(leftColumn);
        table.addCell(createCoefficientsTable());

        table.addCell(addCalibrationTemperature(info.getOffsetAdjustmentTemperature()));
        table.setSpacingAfter(5);
        return table;
    }

    public PdfParagraph addCalibrationTemperature(double temperature) {
        // String.format uses the default locale, so the decimal separator may differ by machine;
        // one decimal is kept, e.g. 21.46 prints as 21.5.
        String tempText = String.format("Temperature: %.1f °C", temperature);
        PdfParagraph paragraph = new PdfParagraph(tempText, TABLE_VALUE_SMALL_TEXT_8);
        paragraph.setAlignment(2);
        return paragraph;
    }

    private PdfParagraph getFullValueTableFootnotes() {
        PdfParagraph paragraph = new PdfParagraph("", TABLE_VALUE_SMALL_TEXT_8);
        paragraph.add("\u00B9 Determined by the calibration measurement uncertainty");
        paragraph.setAlignment(2);
        return paragraph;
    }

    /**
     * A single-column stack of title, third-party summary text and a note, shown above the
     * residual plot in the supplemental content.
     */
    protected PdfTable createKellerResultsSection() {
        PdfTable table = new PdfTable(1);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(1);
        PdfTableCell cell = new PdfTableCell(
                new PdfParagraph(KELLER_CALIBRATION_TABLE_TITLE, HELVETICA_10_BOLD),
                1, 1);
        table.addCell(cell);
        table.addCell(new PdfTableCell(
                new PdfParagraph(getKellerResultsString(), HELVETICA_8_NORMAL),
                1, 1));
        table.addCell(new PdfTableCell(
                new PdfParagraph("Note: The following calibration was performed at Keller", HELVETICA_8_BOLD), 
                1, 1)
        );
        return table;
    }

    private PdfTable createOffsetCalibrationTable() {
        // All columns get equal weight, one per header.
        float[] colsWidth = new float[OFFSET_CALIBRATION_TABLE_HEADERS.length];
        Arrays.fill(colsWidth, 1.0f);
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        // The title cell spans every column, so it takes up the whole first row.
        PdfTableCell tableTitle = new PdfTableCell(new PdfParagraph(OFFSET_CALIBRATION_TABLE_TITLE, HELVETICA_10_BOLD),
                1, 2);
        tableTitle.setPaddingBottom(5);
        tableTitle.setColspan(colsWidth.length);
        table.addCell(tableTitle);

        for (String heading : OFFSET_CALIBRATION_TABLE_HEADERS) {
            PdfParagraph columnTitle = new PdfParagraph(heading, HELVETICA_8_BOLD);
            PdfTableCell title = new PdfTableCell(columnTitle);
            title.setHorizontalAlignment(2);
            title.setVerticalAlignment(2);
            title.setPaddingBottom(5);
            table.addCell(title);
        }

        // Every offset plateau gets a row; unlike the full scale tables, no point is skipped.
        for (PressureAdjustmentData plateau : info.getOffsetAdjustmentData()) {
            // One cell per column, so each plateau fills exactly one row and the next plateau
            // starts a new row.
            for (int i = 0; i < table.getNumberOfColumns(); i++) {
                String s;
                switch (i) {
                    case 0:
                        s = String.format("%.3f", plateau.getReferencePressure());
                        break;
                    case 1:
                        s = String.format("%.3f", plateau.getAsFoundValue());
                        break;
                    case 2:
                        s = String.format("%.3f", plateau.getAsFoundError());
                        break;
                    case 3:
                        // The nominal accuracy and the adjusted flag are whole-calibration values,
                        // so the same text repeats on every row.
                        s = String.format("\u00B1%.3f", info.getNominalAccuracy());
                        break;
                    case 4:
                        s = info.isOffsetAdjusted() ? "Yes" : "No";
                        break;
                    // Any column beyond the handled cases gets an empty cell, which keeps the row
                    // length aligned with the headers.
                    default:
                        s = "";
                }
                String dataString = s;
                PdfTableCell cell = new PdfTableCell(
                        new PdfParagraph(dataString, TABLE_VALUE_SMALL_TEXT_8));
                cell.setHorizontalAlignment(2);
                cell.setVerticalAlignment(1);
                table.addCell(cell);
            }
        }
        return table;
    }

	private PdfTable createOffsetCalibrationV2Table() {
        float[] colsWidth = new float[OFFSET_CALIBRATION_V2_TABLE_HEADERS.length];
        Arrays.fill(colsWidth, 1.0f);
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        PdfTableCell tableTitle = new PdfTableCell(new PdfParagraph(OFFSET_CALIBRATION_TABLE_TITLE, HELVETICA_10_BOLD),
                1, 2);
        tableTitle.setColspan(colsWidth.length);
        table.addCell(tableTitle);

        for (String heading : OFFSET_CALIBRATION_V2_TABLE_HEADERS) {
            PdfParagraph columnTitle = new PdfParagraph(heading, HELVETICA_8_BOLD);
            PdfTableCell title = new PdfTableCell(columnTitle);
            title.setHorizontalAlignment(2);
            title.setVerticalAlignment(2);
            title.setPaddingBottom(5);
            table.addCell(title);
        }

        // Same rows as the five-column table, plus the plateau's as-left value and as-left error
        // in the last two columns.
        for (PressureAdjustmentData plateau : info.getOffsetAdjustmentData()) {
            for (int i = 0; i < table.getNumberOfColumns(); i++) {
                String s;
                switch (i) {
                    case 0:
                        s = String.format("%.3f", plateau.getReferencePressure());
                        break;
                    case 1:
                        s = String.format("%.3f", plateau.getAsFoundValue());
                        break;
                    case 2:
                        s = String.format("%.3f", plateau.getAsFoundError());
                        break;
                    case 3:
                        s = String.format("\u00B1%.3f", info.getNominalAccuracy());
                        break;
                    case 4:
                        s = info.isOffsetAdjusted() ? "Yes" : "No";
                        break;
                    case 5:
                        s = String.format("%.3f", plateau.getAsLeftValue());
                        break;
                    case 6:
                        s = String.format("%.3f", plateau.getAsLeftError());
                        break;
                    default:
                        s = "";
                }
                String dataString = s;
                PdfTableCell cell = new PdfTableCell(
                        new PdfParagraph(dataString, TABLE_VALUE_SMALL_TEXT_8));
                cell.setHorizontalAlignment(2);
                cell.setVerticalAlignment(1);
                table.addCell(cell);
            }
        }
        return table;
	}    

    private PdfTable createFullScaleVerificationTable() {
        float[] colsWidth = new float[FULL_SCALE_VERIFICATION_TABLE_HEADERS.length];
        Arrays.fill(colsWidth, 1.0f);
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        PdfTableCell tableTitle = new PdfTableCell(
                new PdfParagraph(FULL_SCALE_VERIFICATION_TABLE_TITLE, HELVETICA_10_BOLD),
                1, 2);
        tableTitle.setPaddingBottom(5);
        tableTitle.setColspan(colsWidth.length);
        table.addCell(tableTitle);

        for (String heading : FULL_SCALE_VERIFICATION_TABLE_HEADERS) {
            PdfParagraph columnTitle = new PdfParagraph(heading, HELVETICA_8_BOLD);
            PdfTableCell title = new PdfTableCell(columnTitle);
            title.setHorizontalAlignment(2);
            title.setVerticalAlignment(2);
            title.setPaddingBottom(5);
            table.addCell(title);
        }

        // Points whose isEnabled is false are left out entirely, so the table may have fewer rows
        // than the adjustment data list.
        for (PressureAdjustmentData point : info.getFullScaleAdjustmentData()) {
            if (!point.isEnabled()) {
                continue;
            }
            for (int i = 0; i < table.getNumberOfColumns(); i++) {
                String s;
                switch (i) {
                    case 0:
                        s = String.format("%.3f", point.getReferencePressure());
                        break;
                    case 1:
                        s = String.format("%.3f", point.getAsFoundValue());
                        break;
                    case 2:
                        s = String.format("%.3f", point.getAsFoundError());
                        break;
                    case 3:
                        // The acceptance limit, not the nominal accuracy, is printed for full
                        // scale points, again identical on every row.
                        s = String.format("\u00B1%.3f", info.getAcceptanceLimit());
                        break;
                    case 4:
                        // The full scale Adjusted column reflects the slope adjustment flag, while
                        // the offset tables use the offset flag.
                        s = info.isSlopeAdjusted() ? "Yes" : "No";
                        break;
                    default:
                        s = "";
                }
                String dataString = s;
                PdfTableCell cell = new PdfTableCell(new PdfParagraph(dataString, TABLE_VALUE_SMALL_TEXT_8),
                        2, 1);
                table.addCell(cell);
            }
        }
        return table;
    }

    private PdfTable createFullScaleVerificationV2Table() {
        float[] colsWidth = new float[FULL_SCALE_V2_VERIFICATION_TABLE_HEADERS.length];
        Arrays.fill(colsWidth, 1.0f);
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        PdfTableCell tableTitle = new PdfTableCell(
                new PdfParagraph(FULL_SCALE_VERIFICATION_TABLE_TITLE, HELVETICA_10_BOLD),
                1, 2);
        tableTitle.setPaddingBottom(5);
        tableTitle.setColspan(colsWidth.length);
        table.addCell(tableTitle);

        for (String heading : FULL_SCALE_V2_VERIFICATION_TABLE_HEADERS) {
            PdfParagraph columnTitle = new PdfParagraph(heading, HELVETICA_8_BOLD);
            PdfTableCell title = new PdfTableCell(columnTitle);
            title.setHorizontalAlignment(2);
            title.setVerticalAlignment(2);
            title.setPaddingBottom(5);
            table.addCell(title);
        }

        // Same filtering as the five-column version: disabled points produce no row.
        for (PressureAdjustmentData point : info.getFullScaleAdjustmentData()) {
            if (!point.isEnabled()) {
                continue;
            }
            for (int i = 0; i < table.getNumberOfColumns(); i++) {
                String s;
                switch (i) {
                    case 0:
                        s = String.format("%.3f", point.getReferencePressure());
                        break;
                    case 1:
                        s = String.format("%.3f", point.getAsFoundValue());
                        break;
                    case 2:
                        s = String.format("%.3f", point.getAsFoundError());
                        break;
                    case 3:
                        s = String.format("\u00B1%.3f", info.getAcceptanceLimit());
                        break;
                    case 4:
                        s = info.isSlopeAdjusted() ? "Yes" : "No";
                        break;
                    case 5:
                        s = String.format("%.3f", point.getAsLeftValue());
                        break;
                    case 6:
                        s = String.format("%.3f", point.getAsLeftError());
                        break;
                    default:
                        s = "";
                        break;
                }
                String dataString = s;
                PdfTableCell cell = new PdfTableCell(new PdfParagraph(dataString, TABLE_VALUE_SMALL_TEXT_8),
                        2, 1);
                table.addCell(cell);
            }
        }
        return table;
    }

    @Override
    public void addSupplimentalContent() {
        // The summary table is added before the plot, so the plot follows it on the page.
        add(createKellerResultsSection());
        add(getkellerDataPlot());
    }

    private PdfTableCell createHeadValueTableCell() {
        // The cast truncates toward zero, so 12.9 mm prints as "Head (mm) = 12".
        int head = (int) info.getCoreHeadInMillimeters();
        String content = "Head (mm) = " + head;
        return new PdfTableCell(new PdfParagraph(content, HELVETICA_8_NORMAL), 2,
                0);
    }

    @Override
    protected PdfParagraph getCalibrationInfo() throws IOException {
        PdfParagraph paragraph = new PdfParagraph();
        // Offset results come first, then full scale verification, both using the layout chosen by
        // v1.
        paragraph.add(createOffsetCalibrationResultsTable(v1));
        paragraph.add(createFullScaleValidationResultsTable(v1));
        return paragraph;
    }

    private XYDataset getkellerDataDataset() {
        XYSeriesCollection xyDataset = new XYSeriesCollection();
        List<KellerPressureMeasurement> measurements = info.getKellerCalibrationInformation().getCalibrationData();

        // One series per target pressure, plotting error against temperature
        Map<Double, List<KellerPressureMeasurement>> seriesMap = new HashMap<>();
        for(KellerPressureMeasurement measurement : measurements) {
            // getOrDefault returns a new list for an unseen pressure and put stores it, so each
            // distinct target pressure ends up with one list in input order; keys are Double, so
            // only exactly equal pressures share a series.
            List<KellerPressureMeasurement> list = seriesMap.getOrDefault(measurement.getTargetPressure(), new ArrayList<>());
            list.add(measurement);
            seriesMap.put(measurement.getTargetPressure(), list);
        }

        // HashMap iteration order is unspecified, so the order in which series, and their legend
        // entries, are added is not sorted by pressure.
        for(Double targetPressure : seriesMap.keySet()) {
            // Each series is named after its target pressure with one decimal, e.g. 100.0 becomes
            // "100.0 dbar"; two keys that round to the same text get the same label.
            XYSeries series = new XYSeries(String.format("%.1f dbar", targetPressure));
            seriesMap.get(targetPressure)
                    .stream()
                    .forEach(s->series.add(s.getTargetTemperature(), s.getPressureError()));
            xyDataset.addSeries(series);
        }

        return xyDataset;
    }

    private PdfPlot getkellerDataPlot() {
        XYDataset xyDataset = getkellerDataDataset();
        int rating = info.getKellerCalibrationInformation().getMaxPressure();
        double truncatedPercentFS = 0.005;
        // The vertical limit is 0.005 %FS of the maximum pressure, e.g. 1000 dbar gives 1000 *
        // 0.005 / 100 = 0.05 dbar.
        verticalRange = (rating * truncatedPercentFS) / 100;
        return getResidualPlot(xyDataset, verticalRange, rating, "", "Temperature (°C)", "Error (dbar)", 120);
    }

    /**
     * The limits value is handed to PdfPlot.getPlot as the vertical range, and the second axis
     * shows the same range as a percentage of full scale.
     */
    private PdfPlot getResidualPlot(XYDataset xyDataset, double limits, int guage, String title, String xAxisLabel, String yAxisLabel, int height) {
        PdfPlot plot = PdfPlot.getPlot(xyDataset, title, xAxisLabel, yAxisLabel, 500, height, limits, true);
        // Converts the dbar limit to %FS, e.g. 0.05 * 100 / 1000 = 0.005 %FS; with a rating of
        // zero the limit is also zero and this division gives NaN.
        plot.addSecondRangeAxis("Error (%FS)", limits * 100 / guage);
        return plot;
    }

    @Override
    protected PdfContent getEquations() throws IOException {
        // The equation graphic is loaded from the PDF resource at this path and drawn at scale
        // 0.3.
        return getEquation("icons/factory/certificate/PA10_Equation.pdf", 0.3f);
    }

    @Override
    protected String getFileName() {
        return info.getFileName();
    }

    @Override
    protected long getMeasurementDate() {
        return info.getMeasurementDate();
    }

    @Override
    protected long getIssueDate() {
        return info.getIssueDate();
    }

    @Override
    protected String getMetadataTitle() {
        return "Pressure Calibration and Verification Certificate";
    }

    @Override
    protected String getSubject() {
        return "Calibration certificate";
    }

    @Override
    public String getTitle() {
        return "        Pressure Calibration and Verification Certificate";
    }

    @Override
    protected String getCalibrationID() {
        return info.getCertificateId();
    }
}
