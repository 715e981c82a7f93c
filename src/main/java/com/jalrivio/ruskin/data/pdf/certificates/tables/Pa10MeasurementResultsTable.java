/*
 * Builds the "Measurement Results" table of a PA10 calibration certificate, turning each
 * PressureAdjustmentData entry into one row of eight cells, or nine when a temperature column is
 * included. The constructor fixes the column count through the width array and a matching heading
 * array, so both must change together. For each row, add picks a decimal precision from the
 * pressure rating, or from the row's nominal accuracy when there is no rating. It builds a printf
 * pattern from that precision and applies it to every pressure value. The verification column also
 * shows the accuracy as a percentage of full scale.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.data.pcal.PressureAdjustmentData;
import com.jalrivio.ruskin.data.pdf.Border;
import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfFont;
import com.jalrivio.ruskin.math.MathUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Calibration Certificate Measurement Results Table for PA10
 *
 *
 *  |----------------------------------------------------------------------------------------------------------------------------------------------|
 *  |                                                       Measurement Results                                                                    |
 *  |----------------------------------------------------------------------------------------------------------------------------------------------|
 *  | Applied Pressure(dbar) | As Found(dbar) | As Found Error(dbar) | Verification Criteria(dbar)    | Pass/Fail |  As Left(dbar) | As Left Error(dbar) | Pass/Fail |
 *  |----------------------------------------------------------------------------------------------------------------------------------------------|
 *  |   00000.000            |   00000.000    |     00000.000        |      00000.000  (0.0000% FS)   |           |    00000.000   |     00000.000       |           |
 *  |   00000.000            |   00000.000    |     00000.000        |      00000.000  (0.0000% FS)   |           |    00000.000   |     00000.000       |           |
 *   ---------------------------------------------------------------------------------------------------------------------------------------------
 *
 *
 *   |----------------------------------------------------------------------------------------------------------------------------------------------|
 *   |                                                           Measurement Results                                                                |
 *   |----------------------------------------------------------------------------------------------------------------------------------------------|
 *                                                                                                                 |    Temperature
 *                                                                                                                 |      (°C)
 *   Applied Pressure(dbar) | As Found(dbar) | As Found Error(dbar) | Verification Criteria(dbar)    | Pass/Fail |  As Left(dbar) | As Left Error(dbar) | Pass/Fail |
 *   ---------------------------------------------------------------------------------------------------------------------------------------------
 *        00000.000         |      000.000   |      00000.000       |       00000.000  (0.0000% FS)  |     ____  |   000.000      |     00000.000       |     ____  |   xxxxxxx
 *                                                                                                                 |
 *                                                                                                                 |
 *   |----------------------------------------------------------------------------------------------------------------------------------------------|
 *
 *
 */
public class Pa10MeasurementResultsTable extends FormattedPdfTable {

    private static final String TEMPERATURE_HEADING = "Temperature" + "\n(°C)";
    private static final List<String> DEFAULT_COLUMN_HEADINGS = List.of("Applied Pressure" + "\n(dbar)",
                                                                        "As Found" + "\n(dbar)",
                                                                        "As Found Error" + "\n(dbar)",
                                                                        "Verification Criteria" + "\n(dbar / %FS)",
                                                                        "Pass/Fail" + "\n ",
                                                                        "As Left" + "\n(dbar)",
                                                                        "As Left Error" + "\n(dbar)",
                                                                        "Pass/Fail" + "\n ");

    /**
     * Multiplied by the pressure rating to give the smallest pressure step shown, and the scale of
     * that step after stripping zeros becomes the decimal count; e.g. a rating of 1000 gives
     * 0.01000, stripped to 0.01, so two decimals.
     */
    private static final BigDecimal DECIMAL_PLACES_FRACTION_OF_RATING = new BigDecimal("0.00001");
    /**
     * Upper bound applied by clampDecimalPlaces; the lower bound is zero.
     */
    private static final int MAXIMUM_DECIMAL_PLACES = 6;
    /**
     * Shared by the row switch and buildColumnWidths so the wider column and the verification text
     * stay on the same index.
     */
    private static final int VERIFICATION_CRITERIA_COLUMN = 3;
    /**
     * Relative width of the verification column; every other column gets 1.0, so this one is 1.8
     * times as wide to fit the value plus the %FS suffix.
     */
    private static final float VERIFICATION_CRITERIA_COLUMN_WIDTH = 1.8f;
    private final String[] columnHeadings;
    /**
     * Zero or negative makes getDecimalPlaces fall back to the nominal accuracy of each row.
     */
    private final int pressureRating;
    /**
     * Divisor for the %FS figure; zero or negative drops the percentage from the verification
     * text.
     */
    private final int fullScalePressure;

    /**
     * Uses the rating as the full-scale pressure too, so the %FS figure is taken against the
     * rating.
     */
    public Pa10MeasurementResultsTable(boolean includeTemperature, int pressureRating) {
        this(includeTemperature, pressureRating, pressureRating);
    }

    /**
     * The temperature flag sets the column count through both the widths passed to the parent and
     * the headings, and the two must agree.
     */
    public Pa10MeasurementResultsTable(boolean includeTemperature, int pressureRating, int fullScalePressure) {
        super(buildColumnWidths(includeTemperature));
        this.columnHeadings = buildColumnHeadings(includeTemperature);
        this.pressureRating = pressureRating;
        this.fullScalePressure = fullScalePressure;
    }

    /**
     * Build the measure results table and add the provided data to it row by row.
     *
     * @param calibrationData The the pressure_adjustment table contents
     */
    public void add(final List<PressureAdjustmentData> calibrationData) {
        // Rejects a missing or empty list before any cell is added, so no cells are written for
        // it.
        if (calibrationData == null || calibrationData.isEmpty()) {
            throw new IllegalArgumentException("calibrationData cannot be null or empty");
        }

        for (PressureAdjustmentData data : calibrationData) {
            final double nominalAccuracy = data.getNominalAccuracy();
            // Recomputed per row: with a positive rating every row gets the same precision, but in
            // the fallback each row's own accuracy decides it.
            final int decimalPlaces = getDecimalPlaces(nominalAccuracy);

            // Field width is the decimals plus seven; e.g. two decimals give "%9.2f", which prints
            // 12.5 as "    12.50" so values line up in the column.
            final String format = "%" + (decimalPlaces + 7) + "." + decimalPlaces + "f";

            /* Iterate through the headings and pull the corresponding data out per row */
            for (int i = 0; i < getNumberOfColumns(); i++) {
                final String string;
                // Cases follow the heading order in DEFAULT_COLUMN_HEADINGS, with index 8 matching
                // the temperature heading appended last.
                switch (i) {
                    case 0: // applied pressure
                        string = String.format(format, data.getReferencePressure());
                        break;
                    case 1: // as found value
                        string = String.format(format, data.getAsFoundValue());
                        break;
                    case 2: // as found error
                        string = String.format(format, data.getAsFoundError());
                        break;
                    case VERIFICATION_CRITERIA_COLUMN: // verification criteria
                        string = formatVerificationCriteria(nominalAccuracy, decimalPlaces);
                        break;
                    case 4: // pass/fail
                        // Pass flags are printed as words rather than passed through the numeric
                        // pattern.
                        string = data.getAsFoundPass() ? "Pass" : "Fail";
                        break;
                    case 5: // as left value
                        string = String.format(format, data.getAsLeftValue());
                        break;
                    case 6: // as left error
                        string = String.format(format, data.getAsLeftError());
                        break;
                    case 7: // pass/fail
                        string = data.getAsLeftPass() ? "Pass" : "Fail";
                        break;
                    case 8: // temperature
                        // A NaN temperature prints as NA; otherwise one decimal in a width of
                        // five, e.g. 21.46 gives " 21.5".
                        string = (Double.isNaN(data.getTemperature())
                                ? "NA"
                                : String.format("%5.1f", data.getTemperature()));
                        break;
                    // Reached only if the table has more than the nine columns handled above.
                    default:
                        throw new IllegalArgumentException("No column defined for " + i);
                }
                // Cells are added one after another, so each row must supply exactly one cell per
                // column for the next row to begin at its first column.
                this.addCell(string);
            }
        }
    }

    /**
     * Keeps the count within 0 to 6; a negative BigDecimal scale, e.g. a rating of 1,000,000
     * giving 1E+1 with scale -1, becomes 0.
     */
    private static int clampDecimalPlaces(int decimalPlaces) {
        return Math.min(Math.max(decimalPlaces, 0), MAXIMUM_DECIMAL_PLACES);
    }

    private String formatVerificationCriteria(final double nominalAccuracy, final int decimalPlaces) {
        // The accuracy is shown as a ± tolerance with the same decimals as the pressure columns.
        final String base = String.format("±%." + decimalPlaces + "f", nominalAccuracy);

        if (fullScalePressure <= 0) {
            return base;
        }

        // Example: accuracy 0.5 with full scale 1000 gives 0.5 / 1000 * 100 = 0.05, so at two
        // decimals the text reads "±0.50 (0.050% FS)"; dividing the double by the int keeps the
        // division in floating point.
        final double percentFullScale = nominalAccuracy / fullScalePressure * 100.0;
        return String.format("%s (%.3f%% FS)", base, percentFullScale);
    }

    /**
     * The rating path gives the same result for every row, while the fallback depends on the
     * accuracy passed in.
     */
    private int getDecimalPlaces(double nominalAccuracy) {
        // If we have a pressure sensor rating then compute the necessary resolution directly from it,
        // otherwise use the decimal places of the nominal accuracy
        if (pressureRating > 0) {
            // Example: a rating of 20 gives 0.00020, stripped to 0.0002 with scale 4, so four
            // decimals.
            final BigDecimal resolution = BigDecimal.valueOf(pressureRating)
                                                    .multiply(DECIMAL_PLACES_FRACTION_OF_RATING)
                                                    .stripTrailingZeros();
            return clampDecimalPlaces(resolution.scale());
        }

        // One more decimal than MathUtils reports for the accuracy itself, so values carry a digit
        // beyond the tolerance; the clamp still caps it at six.
        return clampDecimalPlaces(MathUtils.getDecimalPlaces(nominalAccuracy) + 1);
    }

    @Override
    public int getTableCellHorizontalAlignment() {
        return 1;
    }

    @Override
    public Border getTableHeaderBorder() {
        // Header cells get only the bottom border, drawing a rule under the headings.
        return Border.BOTTOM;
    }

    @Override
    public PdfFont getTableHeaderFont() {
        return PdfDocument.HELVETICA_10_NORMAL;
    }

    @Override
    public PdfFont getTableTitleFont() {
        return PdfDocument.HELVETICA_12_BOLD;
    }

    @Override
    protected String[] getColumnHeadings() {
        // Returns the array built in the constructor, so its length follows the temperature flag.
        return this.columnHeadings;
    }

    @Override
    protected String getTableTitle() {
        return "Measurement Results";
    }

    /**
     * Copies the immutable default list into an ArrayList so the temperature heading can be
     * appended as the last column, index 8.
     */
    private static String[] buildColumnHeadings(boolean includeTemperature) {
        List<String> headings = new ArrayList<>(DEFAULT_COLUMN_HEADINGS);
        if (includeTemperature) {
            headings.add(TEMPERATURE_HEADING);
        }
        return headings.toArray(new String[0]);
    }

    private static float[] buildColumnWidths(boolean includeTemperature) {
        // Example: with temperature this gives 9 widths, 1.0 each except 1.8 at index 3; without
        // it, the same pattern over 8.
        int numberOfColumns = includeTemperature ? DEFAULT_COLUMN_HEADINGS.size() + 1 : DEFAULT_COLUMN_HEADINGS.size();
        float[] widths = new float[numberOfColumns];
        for (int index = 0; index < widths.length; index++) {
            widths[index] = index == VERIFICATION_CRITERIA_COLUMN ? VERIFICATION_CRITERIA_COLUMN_WIDTH : 1.0f;
        }
        return widths;
    }
}
