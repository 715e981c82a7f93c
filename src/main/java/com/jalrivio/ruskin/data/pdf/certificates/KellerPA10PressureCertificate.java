/*
 * Builds a landscape PDF pressure calibration certificate from Keller calibration information.
 * `buildCertificate` sets the header and then calls `createBody`. `createBody` first rejects data
 * with any point lacking a measured pressure. It then adds a reference standards table, one error
 * plot with a max-residuals table for each distinct target temperature, a signature block, a fixed
 * coefficients table and an overall max-residuals table. Each plot graphs reference-minus-measured
 * error against absolute pressure over a green acceptance band. Subclasses can change the absolute
 * pressure, the band width and the pressure axis minimum through protected hooks.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.pcal.KellerPressureCalibrationInformation;
import com.jalrivio.ruskin.data.pcal.KellerPressureMeasurement;
import com.jalrivio.ruskin.data.pcal.Residual;
import com.jalrivio.ruskin.data.pdf.CalibrationSignatureBlock;
import com.jalrivio.ruskin.data.pdf.KellerPdfHeader;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfPlot;
import com.jalrivio.ruskin.data.pdf.certificates.tables.BorderedCoefficientsTable;
import com.jalrivio.ruskin.data.pdf.certificates.tables.MaxResidualsTable;
import com.jalrivio.ruskin.data.pdf.certificates.tables.ReferenceStandardsTable;

import java.awt.Color;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.graphics.RGB;

public class KellerPA10PressureCertificate extends LandscapePdfCertificate {

    /**
     * Added to a gauge reading only when the measurement's barometer value is NaN.
     */
    static final double STANDARD_ATMOSPHERE = 10; // dbar

    /**
     * Set only by the constructor that takes calibration information; every build step reads it,
     * so building requires it to be non-null.
     */
    protected KellerPressureCalibrationInformation calibrationInformation;

    /**
     * Constructs and builds in one step, so a validation IOException reaches the caller and no
     * certificate is returned.
     */
    public static KellerPA10PressureCertificate getCertificate(KellerPressureCalibrationInformation calibrationInfo) throws IOException {
        KellerPA10PressureCertificate cert = new KellerPA10PressureCertificate(calibrationInfo);
        cert.buildCertificate();
        return cert;
    }

    public KellerPA10PressureCertificate(KellerPressureCalibrationInformation calibrationInfo) {
        // The pressure rating is the max pressure as text, e.g. 1000.0 becomes "1000.0".
        super(calibrationInfo.getCalibrationId(), "Keller", calibrationInfo.getProductCategory(), calibrationInfo.getProductType(), String.valueOf(calibrationInfo.getMaxPressure()), calibrationInfo.getSerialNumber());
        this.calibrationInformation = calibrationInfo;
    }

    /**
     * Leaves calibrationInformation unset, so this instance cannot build until that field is
     * assigned.
     */
    public KellerPA10PressureCertificate(String calibrationId, String brand, String category, String productType, String pressureRating, String serial) {
        super(calibrationId, brand, category, productType, pressureRating, serial);
    }

    @Override
    public void buildCertificate() throws IOException {
        setHeader(new KellerPdfHeader(getCertificateNo(),
                                      calibrationInformation.getProductCategory(),
                                      calibrationInformation.getProductType(),
                                      calibrationInformation.getSerialNumber(),
                                      String.valueOf(calibrationInformation.getTransducerRating()),
                                      String.valueOf(calibrationInformation.getMaxPressure()),
                                      getTitle()));
        // The header is set before the body is created.
        createBody();
    }

    @Override
    public void createBody() throws IOException {

        // Runs before anything is added, so an invalid point leaves the body empty instead of half
        // built.
        requireMeasuredPressures();

        addReferenceStandards();
        addResidualPlots();
        addSignOffDetails();
        addCoefficientsTable();
        addOverallMaxResidualsTable();
    }

    protected double getAbsolutePressure(KellerPressureMeasurement pm) {
        double barometerPressure = pm.getReferenceBarometer();
        // Example: pressure 50 with a NaN barometer gives 60; with a barometer of 10.13 it gives
        // 60.13.
        return pm.getPressure() + (Double.isNaN(barometerPressure) ? STANDARD_ATMOSPHERE : barometerPressure);
    }

    /**
     * Uses exact double equality. The int temperatures from getPlotTemperatures match only targets
     * that are whole degrees: a target of 20.4 is rounded to 20 there, matches nothing here, and
     * gives an empty list.
     */
    public List<KellerPressureMeasurement> filterByTemperature(double temperature) {
        return calibrationInformation.getCalibrationData()
                       .stream()
                       .filter(pm -> pm.getTargetTemperature() == temperature)
                       .collect(Collectors.toList());
    }

    /** Acceptance band half-width in dbar. */
    protected double getErrorBand() {
        // Example: a max pressure of 1000 dbar gives a half-width of 0.1 dbar.
        return 0.0001 * calibrationInformation.getMaxPressure();
    }

    public PdfPlot getPlot(String name, List<KellerPressureMeasurement> list, int newX, int newY, RGB c) {
        // Returns null on no data, and addPlotWithResiduals then skips the plot.
        if (list == null || list.isEmpty()) return null;
        // Sorting by absolute pressure makes the plotted line run monotonically up the pressure
        // axis.
        List<KellerPressureMeasurement> sorted = list.stream()
                                                     .sorted(Comparator.comparingDouble(this::getAbsolutePressure))
                                                     .collect(Collectors.toList());
        int size = sorted.size();
        double[] x = new double[size];
        double[] y = new double[size];
        // Extremes start at opposite limits so the first point sets both.
        double minPressure = Double.MAX_VALUE;
        double maxPressure = -Double.MAX_VALUE;
        double maxAbsError = 0.0;
        for (int i = 0; i < size; i++) {
            KellerPressureMeasurement m = sorted.get(i);
            // Error is reference minus measured pressure; positive values plot to the right of 0.
            x[i] = m.getReferencePressure() - m.getPressure();
            y[i] = getAbsolutePressure(m);
            minPressure = Math.min(minPressure, y[i]);
            maxPressure = Math.max(maxPressure, y[i]);
            maxAbsError = Math.max(maxAbsError, Math.abs(x[i]));
        }

        String xAxisLabel = "Error (dbar)";
        String yAxisLabel = "Absolute pressure (dbar)";
        int width = 175;
        int height = 220;
        double pressureSpan = maxPressure - minPressure;
        // The lower margin is 5% of the pressure span. If all points share one pressure, it is 5%
        // of that pressure but at least 1 dbar. Example: points from 10 to 1010 give a margin of
        // 50.
        double lowerFrameMargin = (pressureSpan > 0) ? pressureSpan * 0.05 : Math.max(maxPressure * 0.05, 1.0);
        double axisMinimum = getPressureAxisMinimum(minPressure, lowerFrameMargin);
        // The top gets 12% of the visible range and never less than the lower margin. Example:
        // axis from 0 with a max of 1010 gives 121.2.
        double upperFrameMargin = Math.max((maxPressure - axisMinimum) * 0.12, lowerFrameMargin);

        double errorBand = getErrorBand();
        // The error axis is symmetric about zero and is wide enough for both the band and the
        // worst point. Example: band 0.1 and worst error 0.3 give max(0.25, 0.36) = 0.36.
        double halfRange = Math.max(2.5 * errorBand, maxAbsError * 1.2);
        PdfPlot plot = PdfPlot.getPlot(x, y, name, xAxisLabel, yAxisLabel, width, height, maxPressure);
        plot.setHorizontalRange(-halfRange, halfRange);
        plot.setVerticalRange(axisMinimum, maxPressure + upperFrameMargin);
        plot.setAbsolutePosition(newX, newY);
        plot.setLineColor(0, c);
        plot.addVerticalBand(-errorBand, errorBand, new Color(0, 128, 0));

        return plot;
    }

    /**
     * The base certificate anchors the pressure axis at zero and ignores both arguments.
     */
    protected double getPressureAxisMinimum(double minPressure, double lowerFrameMargin) {
        return 0.0;
    }

    protected List<Integer> getPlotTemperatures() {
        // Rounds each target to the nearest degree, removes duplicates and sorts ascending; each
        // value becomes one plot column.
        return calibrationInformation.getCalibrationData()
                                     .stream()
                                     .map(pm -> (int) Math.round(pm.getTargetTemperature()))
                                     .distinct()
                                     .sorted()
                                     .collect(Collectors.toList());
    }

    @Override
    public String getTitle() {
        return "Pressure Calibration Certificate";
    }

    protected void addSignOffDetails() {
        // The second timestamp is the current time when the block is built, not a value from the
        // calibration data.
        add(new CalibrationSignatureBlock(getDocument(),
                                          calibrationInformation.getCreationDate(),
                                          System.currentTimeMillis(),
                                          "NA",
                                          calibrationInformation.getOperator(),
                                          "NA"));
    }

    private void addCoefficientsTable() {
        BorderedCoefficientsTable coreCoefficientsTable = new BorderedCoefficientsTable();
        coreCoefficientsTable.setAbsolutePosition(631, 130);
        // These four coefficients are the same for every calibration.
        coreCoefficientsTable.add(new double[] { 0.0, 1.0, 0.0, 0.0 });
        add(coreCoefficientsTable);
    }

    protected void addOverallMaxResidualsTable() {
        MaxResidualsTable maxResidualsTable = getOverallMaxResidualsTable();
        maxResidualsTable.setAbsolutePosition(310, 130);
        add(maxResidualsTable);
    }

    protected void addPlotWithResiduals(PdfParagraph container, int temperature, int x, int y, RGB c) {
        // Leading spaces pad the title; the escape is the degree sign, e.g. "20 °C Measurement
        // Results".
        PdfPlot plot = getPlot("             " + temperature + " \u00B0C Measurement Results",
                               filterByTemperature(temperature),
                               x,
                               y,
                               c);
        if (plot != null) { container.add(plot); }
        // The residuals table is added even when there is no plot for this temperature.
        MaxResidualsTable maxResidualsTable = getMaxResidualsTable(temperature, x, y);
        container.add(maxResidualsTable);
    }

    private void addReferenceStandards() {
        ReferenceStandardsTable referenceStandardsTable =
            new ReferenceStandardsTable();
        referenceStandardsTable.setWidthPercentage(89);
        referenceStandardsTable.setAbsolutePosition(35, 510);
        referenceStandardsTable.add(calibrationInformation.getPressureReferenceType(),
                                    calibrationInformation.getPressureReferenceModel(),
                                    "Pressure ref.",
                                    calibrationInformation.getPressureReferenceSerialNumber());
        referenceStandardsTable.add(calibrationInformation.getTemperatureReferenceType(),
                                    calibrationInformation.getTemperatureReferenceModel(),
                                    "Temperature ref.",
                                    calibrationInformation.getTemperatureReferenceSerialNumber());

        add(referenceStandardsTable);
    }

    protected void addResidualPlots() {
        PdfParagraph container = new PdfParagraph();
        RGB[] rgb = RBRPreferences.getChannelRgbDefaults();
        List<Integer> temperatures = getPlotTemperatures();
        int x = 10;
        // Columns start at x 10 and step 180 for plots 175 wide. Colours cycle through the palette
        // when there are more temperatures than colours.
        for (int i = 0; i < temperatures.size(); i++) {
            addPlotWithResiduals(container, temperatures.get(i), x, 430, rgb[i % rgb.length]);
            x += 180;
        }
        add(container);
    }

    /**
     * Verifies the loaded calibrationInformation is usable for this
     * facility's PDF generation.
     * Keller sensors must have pressures measured
     *
     * @throws IOException if the calibration information is unusable
     */
    void requireMeasuredPressures() throws IOException {
        // The first NaN pressure aborts the whole certificate.
        for (KellerPressureMeasurement pm : calibrationInformation.getCalibrationData()) {
            if (Double.isNaN(pm.getPressure())) {
                throw new IOException(
                    String.format("Keller calibration of sensor %s has a point without a measured pressure",
                                  calibrationInformation.getSerialNumber()));
            }
        }
    }

    /**
     * Retrieves the max residuals table corresponding to the set target temperature
     *
     * @param temperature target temperature
     */
    protected MaxResidualsTable getMaxResidualsTable(int temperature, int x, int y) {
        MaxResidualsTable maxResidualsTable = new MaxResidualsTable(temperature);
        // Min and max residuals for this temperature fill the two columns of the table.
        Residual minRes = calibrationInformation.getMinResiduals(temperature);
        Residual maxRes = calibrationInformation.getMaxResiduals(temperature);
        double[] dbar = new double[] { minRes.getDbar(), maxRes.getDbar() };
        double[] percentFS = new double[] { minRes.getPercentFS(), maxRes.getPercentFS() };
        maxResidualsTable.add(dbar, percentFS);
        // The table is placed relative to its plot's position. Example: a plot at (190, 430) puts
        // the table at (215, 200).
        maxResidualsTable.setAbsolutePosition(x + 25, y - 230);
        return maxResidualsTable;
    }

    protected MaxResidualsTable getOverallMaxResidualsTable() {
        MaxResidualsTable maxResidualsTable = new MaxResidualsTable(0);
        maxResidualsTable.setTableTitle("Overall Max Residuals");
        // The result for true fills the first column and the result for false fills the second.
        // The caller sets the position.
        Residual minRes = calibrationInformation.getOverallResidual(true);
        Residual maxRes = calibrationInformation.getOverallResidual(false);
        double[] dbar = new double[] { minRes.getDbar(), maxRes.getDbar() };
        double[] percentFS = new double[] { minRes.getPercentFS(), maxRes.getPercentFS() };
        maxResidualsTable.add(dbar, percentFS);
        return maxResidualsTable;
    }
}
