/*
 * Holds the state of one channel's pressure calibration and fits its coefficients into the
 * attached IL2Calibration. Two regions, cold and warm, each carry head, atmospheric pressure and
 * temperature. The useColdRegionForCalibration flag decides which region is core, fitted by the
 * main polynomial, and which is the correction region. Data points are kept as full arrays plus
 * selections: setDirection rebuilds the cold and warm selections, and the update methods write
 * uncorrected values and errors back into the shared point objects. The calibration must be set
 * before calculateCoefficients, which fits the core first and only then derives the temperature
 * and pressure correction terms.
 */
package com.jalrivio.ruskin.data.pcal;

import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Contains all the state needed for a pressure calibration, along with methods
 * to update state.
 */
public class PCalModel {

    /* Constants */

    public static final double DATA_STD_THRESHOLD = 0.003;

    public static final double THRESHOLD_RESIDUAL_ACCEPTANCE = 0.05;
    public static final double THRESHOLD_RESIDUAL_WARNING = 0.1;
    public static final double TEMPERATURE_CUTOFF = 16.0;

    public static final double DEFAULT_ATMOSPHERIC_PRESSURE = 10.0;
    public static final double DEFAULT_COLD_TEMPERATURE = 2.0;
    public static final double DEFAULT_WARM_TEMPERATURE = 22.0;

    /* Settings for calculations */

    private boolean useAutomaticPlateaus = true;
    private boolean useAutomaticPatm = true;
    private boolean useAutomaticHead = true;
    private boolean useAutomaticTemperature = true;
    private int numberOfSamplesToAverage = 10;
    /**
     * Decides which cold and warm points the initialize...Selections methods keep; it starts as
     * DOWN.
     */
    private PCalDirection direction = PCalDirection.DOWN;
    /**
     * Passed as the regression order to the core fit. A failed atmospheric-temperature fit falls
     * back to an all-zero array of this value plus one.
     */
    private int calibrationOrder = 3;
    /**
     * The default gauge text "20 dbar" gives a pressure rating of 20 through getPressureRating.
     */
    private PCalMensorValues gauge = new PCalMensorValues("20 dbar");

    /* Data used for calibration calculations */

    private String sensorSerialNumber;

    /**
     * Fixed at construction, so a model serves a single channel for its whole life.
     */
    private final int channelIndex;

    /* Two regions for head & patm, one is calibrated and one is used for correction */

    private PcalRegion coldRegion = new PcalRegion();
    /**
     * Which of the two is core and which is correction is decided at every access by
     * useColdRegionForCalibration, so flipping the flag swaps the roles without moving any values.
     */
    private PcalRegion warmRegion = new PcalRegion();

    /**
     * Kept apart from the cold and warm regions. The getter and setter each build a new PcalRegion
     * from the given one, so callers never hold this field's object.
     */
    private PcalRegion independentRegion = new PcalRegion();

    /* Data points used for pressure calibration */

    private PCalDataPoint[] warmRegionDataPoints = new PCalDataPoint[0];
    /**
     * Each full array has a matching selection array. The setters store clones and replace null
     * with an empty array, but the PCalDataPoint objects inside are shared, so the update methods
     * change points seen by every holder.
     */
    private PCalDataPoint[] warmRegionDataPointSelection = new PCalDataPoint[0];
    private PCalDataPoint[] tCalDataPoints = new PCalDataPoint[0];
    private PCalDataPoint[] tCalDataPointSelection = new PCalDataPoint[0];
    private PCalDataPoint[] coldRegionDataPoints = new PCalDataPoint[0];
    private PCalDataPoint[] coldRegionDataPointSelection = new PCalDataPoint[0];

    private PCalCalibrationHumpTestData testData;

    private ConductivityTest conductivityTest;

    private IL2Calibration calibration;

    private PcalSource pcalSource;

    private List<ReferenceData> referenceData;

    private String marketingName;

    private boolean hasTemperatureChannel = false;

    /**
     * Set only by calculateCoreCoeffs: true after a fit with at least four usable points, false
     * otherwise. It gates both correction steps.
     */
    private boolean canCalculateCoefficients = false;

    /**
     * False by default, so the warm region is core and the cold region is the correction region
     * until the setter is called.
     */
    private boolean useColdRegionForCalibration = false;

    public PCalModel(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    public PCalDataPoint[] getAllColdRegionPoints() {
        return coldRegionDataPoints.clone();
    }

    public List<PCalDataPoint> getAllColdRegionPointsAsList() {
        final PCalDataPoint[] array = getAllColdRegionPoints();
        // A fresh mutable ArrayList, so the sorting done by the pressure-trend helpers does not
        // reorder the stored array.
        return new ArrayList<>(Arrays.asList(array));
    }

    public IL2Calibration getCalibration() {
        return calibration;
    }

    public int getCalibrationOrder() {
        return calibrationOrder;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public PCalDataPoint[] getColdRegionSelectedPoints() {
        return coldRegionDataPointSelection.clone();
    }

    public double getColdWaterHead() {
        return coldRegion.getHead();
    }

    /**
     * Returns the cold head when the cold region is core, otherwise the warm head. The other core
     * and correction getters and setters below follow the same rule, with the regions swapped for
     * correction.
     */
    public double getCoreHeadValue() {
        if (useColdRegionForCalibration) {
            return coldRegion.getHead();
        } else {
            return warmRegion.getHead();
        }
    }

    public double getCorrectionHeadValue() {
        if (useColdRegionForCalibration) {
            return warmRegion.getHead();
        } else {
            return coldRegion.getHead();
        }
    }

    public ConductivityTest getConductivityTest() {
        return conductivityTest;
    }

    public PCalDataPoint[] getAllWarmRegionPoints() {
        return warmRegionDataPoints.clone();
    }

    public PCalDataPoint[] getWarmRegionSelectedPoints() {
        return warmRegionDataPointSelection.clone();
    }

    public PCalDataPoint[] getAllTemperatureCorrectionPoints() {
        return tCalDataPoints.clone();
    }

    public PCalDataPoint[] getTemperatureCorrectionSelectedPoints() {
        return tCalDataPointSelection.clone();
    }

    public double getDeadweightValueInDBAR(double psiValue, double atmPressure, double calTemp, double height) {

        // PCalDeadweightValues.get maps the gauge text to its entry, and any gauge whose enum
        // position comes after DBAR_2000 uses the DBAR_COLD table instead of its own.
        if (PCalDeadweightValues.get(gauge.getText()).ordinal() > PCalDeadweightValues.DBAR_2000.ordinal()) {
            return PCalDeadweightValues.DBAR_COLD.getDeadweightValueInDBAR(psiValue, atmPressure, calTemp, height);
        }

        return PCalDeadweightValues.get(gauge.getText()).getDeadweightValueInDBAR(psiValue, atmPressure, calTemp,
                height);
    }

    /**
     * Returns the deadweight values for the current gauge.
     */
    public double[] getDeadweightValues() {

        // Same mapping as getDeadweightValueInDBAR: gauges ordered after DBAR_2000 share the
        // DBAR_COLD values.
        if (PCalDeadweightValues.get(gauge.getText()).ordinal() > PCalDeadweightValues.DBAR_2000.ordinal()) {
            return PCalDeadweightValues.DBAR_COLD.getDeadweightValues();
        }

        return PCalDeadweightValues.get(gauge.getText()).getDeadweightValues();
    }

    public double[] getDeadweightValuesInDBAR(double atmPressure, double calTemp, double height) {
        return PCalDeadweightValues.get(gauge.getText()).getDeadweightValuesInDBAR(atmPressure, calTemp, height);
    }

    public PCalDirection getDirection() {
        return direction;
    }

    public PCalMensorValues getGaugePressure() {
        return gauge;
    }

    public PcalRegion getIndependentRegion() {
        return new PcalRegion(independentRegion);
    }

    public String getMarketingName() {
        return marketingName;
    }

    public int getNumberOfSamplesToAverage() {
        return numberOfSamplesToAverage;
    }

    public double getCorePatm() {
        if (useColdRegionForCalibration) {
            return coldRegion.getPatm();
        } else {
            return warmRegion.getPatm();
        }
    }

    public double getCorrectionPatm() {
        if (useColdRegionForCalibration) {
            return warmRegion.getPatm();
        } else {
            return coldRegion.getPatm();
        }
    }

    public double getPatmWarm() {
        return warmRegion.getPatm();
    }

    public double getPatmCold() {
        return coldRegion.getPatm();
    }

    public PcalSource getPcalSource() {
        return pcalSource;
    }

    public List<ReferenceData> getReferenceData() {
        return referenceData;
    }

    public String getSensorSerialNumber() {
        // A null serial number is reported as "NA"; the stored field stays null.
        return sensorSerialNumber == null ? "NA" : sensorSerialNumber;
    }

    public double getWarmTemperature() {
        return warmRegion.getTemperature();
    }

    public double getColdTemperature() {
        return coldRegion.getTemperature();
    }

    public double getCoreTemperature() {
        if (useColdRegionForCalibration) {
            return coldRegion.getTemperature();
        } else {
            return warmRegion.getTemperature();
        }
    }

    public double getCorrectionTemperature() {
        if (useColdRegionForCalibration) {
            return warmRegion.getTemperature();
        } else {
            return coldRegion.getTemperature();
        }
    }

    public PCalCalibrationHumpTestData getTestData() {
        return testData;
    }

    public boolean useAutomaticPlateaus() {
        return useAutomaticPlateaus;
    }

    public boolean useAutomaticPatm() {
        return useAutomaticPatm;
    }

    public boolean useAutomaticHead() {
        return useAutomaticHead;
    }

    public boolean useAutomaticTemperature() {
        return useAutomaticTemperature;
    }

    public boolean hasTemperatureChannel() {
        return hasTemperatureChannel;
    }

    public void setAllColdRegionPoints(PCalDataPoint[] coldCorrectionCalibrationPoints) {
        this.coldRegionDataPoints = (coldCorrectionCalibrationPoints == null) ? new PCalDataPoint[0]
                : coldCorrectionCalibrationPoints.clone();
    }

    public void setCalibration(IL2Calibration calibration) {
        this.calibration = calibration;
    }

    public void setCalibrationOrder(int calibrationOrder) {
        this.calibrationOrder = calibrationOrder;
    }

    public void setColdRegionSelectedPoints(PCalDataPoint[] coldCorrectionCalibrationPoints) {
        this.coldRegionDataPointSelection = (coldCorrectionCalibrationPoints == null) ? new PCalDataPoint[0]
                : coldCorrectionCalibrationPoints.clone();
    }

    public void setConductivityTest(ConductivityTest test) {
        conductivityTest = test;
    }

    public void setWarmRegionPoints(PCalDataPoint[] warmRegionCalibrationInformation) {
        this.warmRegionDataPoints = (warmRegionCalibrationInformation == null) ? new PCalDataPoint[0]
                : warmRegionCalibrationInformation.clone();
    }

    public void setWarmRegionSelectedPoints(PCalDataPoint[] warmRegionCalibrationSelection) {
        this.warmRegionDataPointSelection = (warmRegionCalibrationSelection == null) ? new PCalDataPoint[0]
                : warmRegionCalibrationSelection.clone();
    }

    public void setTemperatureCorrectionPoints(PCalDataPoint[] temperatureCorrectionCalibrationInformation) {
        this.tCalDataPoints = (temperatureCorrectionCalibrationInformation == null) ? new PCalDataPoint[0]
                : temperatureCorrectionCalibrationInformation.clone();
    }

    public void setTemperatureCorrectionSelectedPoints(PCalDataPoint[] temperatureCorrectionCalibrationSelection) {
        this.tCalDataPointSelection = (temperatureCorrectionCalibrationSelection == null) ? new PCalDataPoint[0]
                : temperatureCorrectionCalibrationSelection.clone();
    }

    public void setDirection(PCalDirection direction) {
        this.direction = direction;
        // Changing the direction rebuilds the cold and warm selections from the full arrays,
        // replacing any hand-made selection in those two regions. The temperature-correction
        // selection is left as it is.
        initializeColdRegionSelections();
        initializeWarmRegionSelections();
    }

    public void setGaugePressure(PCalMensorValues gauge) {
        this.gauge = gauge;
    }

    public void setHasTemperatureChannel(boolean hasTemperatureChannel) {
        this.hasTemperatureChannel = hasTemperatureChannel;
    }

    public void setHead(double head) {
        // Writes the warm region's head whichever region is core; setCoreHead follows the flag
        // instead.
        warmRegion.setHead(head);
    }

    public void setIndependentRegion(PcalRegion region) {
        independentRegion = new PcalRegion(region);
    }

    public void setCoreHead(double head) {
        if (useColdRegionForCalibration) {
            coldRegion.setHead(head);
        } else {
            warmRegion.setHead(head);
        }
    }

    public void setCorrectionHead(double head) {
        if (useColdRegionForCalibration) {
            warmRegion.setHead(head);
        } else {
            coldRegion.setHead(head);
        }
    }

    public void setMarketingName(String marketingName) {
        this.marketingName = marketingName;
    }

    public void setNumberOfSamplesToAverage(int numberOfSamplesToAverage) {
        this.numberOfSamplesToAverage = numberOfSamplesToAverage;
    }

    public void setPatmCore(double patm) {
        if (useColdRegionForCalibration) {
            setPatmColdRegion(patm);
        } else {
            setPatmWarmRegion(patm);
        }
    }

    public void setPatmCorrection(double patm) {
        if (useColdRegionForCalibration) {
            setPatmWarmRegion(patm);
        } else {
            setPatmColdRegion(patm);
        }
    }

    public void setPatmWarmRegion(double patm) {
        warmRegion.setPatm(patm);
    }

    public void setPatmColdRegion(double patmColdWater) {
        coldRegion.setPatm(patmColdWater);
    }

    public void setPcalSources(List<PcalSource> sources) {
        // Keeps only the first source. An empty list makes List.get throw
        // IndexOutOfBoundsException.
        this.pcalSource = sources.get(0);
    }

    public void setReferenceData(List<ReferenceData> referenceData) {
        this.referenceData = referenceData;
    }

    public void setSensorSerialNumber(String sensorSerialNumber) {
        this.sensorSerialNumber = sensorSerialNumber;
    }

    public void setCoreTemperature(double temperature) {
        if (useColdRegionForCalibration) {
            coldRegion.setTemperature(temperature);
        } else {
            warmRegion.setTemperature(temperature);
        }
    }

    public void setCorrectionTemperature(double temperature) {
        if (useColdRegionForCalibration) {
            warmRegion.setTemperature(temperature);
        } else {
            coldRegion.setTemperature(temperature);
        }
    }

    public void setColdRegionTemperature(double temperature) {
        coldRegion.setTemperature(temperature);
    }

    public void setWarmRegionTemperature(double temperature) {
        warmRegion.setTemperature(temperature);
    }

    public void setTestData(PCalCalibrationHumpTestData testData) {
        this.testData = testData;
    }

    public void setUseAutomaticPlateaus(boolean useAutomaticPlateaus) {
        this.useAutomaticPlateaus = useAutomaticPlateaus;
    }

    public void setUseAutomaticPatm(boolean userAutomaticPatm) {
        this.useAutomaticPatm = userAutomaticPatm;
    }

    public void setUseAutomaticHead(boolean useAutomaticHead) {
        this.useAutomaticHead = useAutomaticHead;
    }

    public void setUseAutomaticTemperature(boolean useAutomaticTemperature) {
        this.useAutomaticTemperature = useAutomaticTemperature;
    }

    public void calculateCoefficients() {
        // The core fit runs first and is handed to calibration before the corrections, because the
        // update methods inside the correction steps evaluate points with
        // calibration.getCoreCoefficients(). This call also sets the flag tested next. Temperature
        // correction must precede pressure correction, since the latter reads the temperature
        // terms and the reference temperature that the former writes.
        calibration.setCoreCoefficients(calculateCoreCoeffs());

        // If temperature correction is required and coefficients can be calculated
        if (canCalculateCoefficients && calibration.isCorrectionRequired() && hasTemperatureChannel()) {
            // Calculate temperature correction coefficients
            calibration.setCorrectionCoefficients(calculateTemperatureCorrectionCoefficients());

            // Calculate pressure correction coefficients
            calibration.setCorrectionCoefficients(calculatePressureCorrectionCoefficients());
        }
    }

    /**
     * For the "corr_pres" equation, points with a temperature outside 0 to 28
     * are ignored.
     *
     * @return true if the region must be ignored. False otherwise.
     */
    private boolean ignoreRegion(PCalDataPoint region) {
        // Only the corr_pres equation filters points. A temperature of exactly 0 or 28 is kept,
        // while 30.0 under corr_pres is ignored; for any other equation nothing is ignored.
        if ("corr_pres".equals(calibration.getEquation())) {
            if (region.getTemperature() < 0 || region.getTemperature() > 28.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses polynomial regression to calculate the coefficients.
     *
     * @param x The raw values.
     * @param y The reference values.
     * @param order The order of the regression.
     * @return coefficients.
     */
    private double[] getRegression(double[] x, double[] y, int order) {
        // calculateCoreCoeffs calls a different overload of calculateCoefficients that takes an
        // extra boolean argument.
        return GenerateCalibrationCoefficients.calculateCoefficients(x, y, order);
    }

    /**
     * Calculate the temperature correction coefficients for pressure_atm_temp.
     */
    private double[] calculateTemperatureCorrectionCoefficients() {
        // Runs only after a successful core fit with a temperature channel; otherwise the current
        // correction coefficients are returned untouched.
        if (canCalculateCoefficients && hasTemperatureChannel()) {
            // Ensures that the temperature corrections are up to date
            updateTemperatureCorrectionValueAndErrors();

            // The array is filled in place and handed back. Writes reach indices 0 to 3 for
            // corr_pres and 0 to 5 otherwise, so the array must be at least that long.
            final double[] coefficients = calibration.getCorrectionCoefficients();

            // P = Patm + a1 + a2 * T + a3 * T^2
            final double[] pressureAtmTemperatureCorrection = calculatePressureAtmTempCorrectionCoefficients();

            // P = Patm + a1 * T
            if (getCorrectionCoefficientOrder() == 1) {
                // In the corr_pres layout, slot 0 holds the regression slope and the fit's offset
                // at index 0 is dropped. Slot 1 is cleared for the pressure term added later, slot
                // 2 is the reference temperature and slot 3 the core patm. Example: errors of
                // -0.01 and 0.01 dbar at deltaT -5 and +5 give a slope of 0.002 in slot 0.
                coefficients[0] = pressureAtmTemperatureCorrection[1];
                coefficients[1] = 0;
                coefficients[2] = getCoreTemperature();
                coefficients[3] = getCorePatm();
            } else {
                // You shall give me my patm
                coefficients[0] = getCorePatm();
                // In the cubic layout, slot 0 holds the core patm and slots 1 to 3 the fit's
                // first- to third-order terms, zero when the fit returned fewer. Slot 4 is
                // reserved for the pressure term, and slot 5 holds the reference temperature that
                // getTemperatureCoefficient reads.
                coefficients[1] = pressureAtmTemperatureCorrection[1];
                coefficients[2] = pressureAtmTemperatureCorrection.length <= 2 ? 0 : pressureAtmTemperatureCorrection[2];
                coefficients[3] = pressureAtmTemperatureCorrection.length <= 3 ? 0 : pressureAtmTemperatureCorrection[3];

                coefficients[4] = 0;
                // You shall give me my temperature
                coefficients[5] = getCoreTemperature();
            }

            return coefficients;
        }

        // Do not change coefficients
        return calibration.getCorrectionCoefficients();
    }

    /**
     * Refreshes whichever region is not core, because the pressure correction is fitted from the
     * correction region.
     */
    private void updateCorrectionDataPoints() {
        if (useColdRegionForCalibration) {
            updateWarmRegionValueAndErrors();
        } else {
            updateColdRegionValueAndErrors();
        }
    }

    /**
     * Refreshes the core region's uncorrected values with the coefficients currently held, before
     * the new core fit replaces them.
     */
    private void updateCoreUncorrectedDataAndErrors() {
        if (useColdRegionForCalibration) {
            updateColdRegionValueAndErrors();
        } else {
            updateWarmRegionValueAndErrors();
        }
    }

    /**
     * Calculate the pressure correction coefficient from the correction region
     * and store it in the correction coefficients.
     */
    private double[] calculatePressureCorrectionCoefficients() {
        // Same gate as the temperature step: without a core fit and a temperature channel, the
        // coefficients pass through unchanged.
        if (canCalculateCoefficients && hasTemperatureChannel()) {
            updateCorrectionDataPoints();

            // The one we are going to modify
            final double[] coefficients = calibration.getCorrectionCoefficients();

            // Only one coefficient
            final double p = calculatePressureCorrectionCoefficient();

            // P = Patm + a1 * T
            if (getCorrectionCoefficientOrder() == 1) {
                // corr_pres keeps the pressure term in slot 1 and the cubic layout in slot 4. The
                // slots set by the temperature step are left untouched.
                coefficients[1] = p;
            } else {
                coefficients[4] = p;
            }
            return coefficients;
        }

        // Do not change coefficients
        return calibration.getCorrectionCoefficients();
    }

    /**
     * Reads the reference temperature from the correction coefficients: slot 2 for corr_pres, slot
     * 5 otherwise. The value is meaningful only after calculateTemperatureCorrectionCoefficients
     * has written it.
     */
    private double getTemperatureCoefficient() {
        if (getCorrectionCoefficientOrder() == 1) {
            return getCalibration().getCorrectionCoefficients()[2];
        } else {
            return getCalibration().getCorrectionCoefficients()[5];
        }
    }

    /**
     * Regression of the uncorrected error against the temperature difference
     * from the core temperature.
     */
    private double[] calculatePressureAtmTempCorrectionCoefficients() {
        // Uses the temperature-correction selection, whose uncorrected errors are measured against
        // each point's atmospheric pressure, not its reference pressure.
        final List<PCalDataPoint> list = getTemperatureCorrectionSelectedPointsAsList();

        final List<Double> x = new ArrayList<>();
        final List<Double> y = new ArrayList<>();
        for (PCalDataPoint data : list) {
            // x is the offset from the core temperature, so the fitted terms vanish at that
            // temperature. Example: a core of 22 and a point at 10 give x = -12.
            x.add(data.getTemperature() - getCoreTemperature());
            y.add(data.getErrorInDbarUnCorrected());
        }

        final double[] xx = x.stream().mapToDouble(Double::doubleValue).toArray();
        final double[] yy = y.stream().mapToDouble(Double::doubleValue).toArray();

        // The fit order is 1 for corr_pres and 3 otherwise, which sets how many slope terms the
        // caller can copy.
        final double[] coeffs = getRegression(xx, yy, getCorrectionCoefficientOrder());

        if (coeffs == null) {
            // A null fit becomes an all-zero array, which with the default order 3 gives zeros for
            // slots 1 to 3.
            return new double[getCalibrationOrder() + 1];
        }

        return coeffs;
    }

    /**
     * Calculate correction coefficients. As a first approach, a linear
     * regression is used.
     */
    private double calculatePressureCorrectionCoefficient() {
        // Draws from the correction region's selection. An empty selection yields 0, so the
        // pressure term is cleared.
        final List<PCalDataPoint> list = getCorrectionSelectionPointsAsList();

        if (list.isEmpty()) {
            return 0;
        }

        final List<Double> x = new ArrayList<>();
        final List<Double> y = new ArrayList<>();

        double avgTemp = 0;

        for (PCalDataPoint data : list) {

            // Disabled points are skipped and count neither toward the four-point minimum nor
            // toward the average temperature.
            if (!data.isEnabled()) {
                continue;
            }

            // Delta T = T - Temp_calibration;
            double deltaT = data.getTemperature() - getTemperatureCoefficient();
            // x = reference pressure
            double xVal = data.getReferencePressureInDbar();
            // y = P_calculated_without_temperature_correction - temperature terms - reference pressure = error
            double yVal;
            // y is the residual left after removing the temperature terms and the reference
            // pressure. corr_pres applies slot 0 as a linear slope, while the cubic form applies
            // slots 1 to 3 to rising powers of deltaT.
            if (getCorrectionCoefficientOrder() == 1) {
                yVal = data.getUncorrectedCalculatedValue()
                        - getCalibration().getCorrectionCoefficients()[0] * deltaT
                        - data.getReferencePressureInDbar();
            } else {
                yVal = data.getUncorrectedCalculatedValue()
                        - getCalibration().getCorrectionCoefficients()[1] * deltaT
                        - getCalibration().getCorrectionCoefficients()[2] * Math.pow(deltaT, 2)
                        - getCalibration().getCorrectionCoefficients()[3] * Math.pow(deltaT, 3)
                        - data.getReferencePressureInDbar();
            }

            // Validate for NaN values
            if (Double.isFinite(xVal) && Double.isFinite(yVal)) {
                // Only pairs with both values finite enter the fit and the average temperature, so
                // the divisor below is the count of accepted points.
                x.add(xVal);
                y.add(yVal);
                avgTemp += data.getTemperature();
            }
        }

        // Fewer than four usable points returns 0 instead of fitting.
        if (x.isEmpty() || x.size() < 4) {
            return 0;
        }

        // Calculate the average temperature
        avgTemp = avgTemp / x.size();

        // The linear fit's slope is error per dbar. Dividing it by the gap between the average
        // point temperature and the reference temperature turns it into the stored term. Example:
        // slope 0.0004, average 2 and reference 22 give 0.0004 / -20 = -0.00002.
        final double[] xx = x.stream().mapToDouble(Double::doubleValue).toArray();
        final double[] yy = y.stream().mapToDouble(Double::doubleValue).toArray();

        // Regression degree 1
        final double[] dposCoeffs = getRegression(xx, yy, 1);

        // const + a1 * x: slope coefficient
        // dposCoeffs[1] / (avgTemp - Tcal)
        return dposCoeffs[1] / (avgTemp - getTemperatureCoefficient());
    }

    // Pressure correction order,
    // P = Patm + a1 + a2 * T + a3 * T^2
    // P = Patm + a1 * T
    private int getCorrectionCoefficientOrder() {
        // corr_pres selects the single-slope layout with order 1; every other equation gets the
        // cubic layout with order 3.
        return "corr_pres".equals(calibration.getEquation()) ? 1 : 3;
    }

    protected void initializeTemperatureCorrectionSelection() {

        final List<PCalDataPoint> list = new ArrayList<>();

        // Rebuilds the selection from all temperature-correction points minus those ignoreRegion
        // rejects, then refreshes their errors.
        for (PCalDataPoint data : getAllTemperatureCorrectionPoints()) {
            if (!ignoreRegion(data)) {
                list.add(data);
            }
        }

        tCalDataPointSelection = list.toArray(new PCalDataPoint[list.size()]);

        updateTemperatureCorrectionValueAndErrors();
    }

    protected void updateTemperatureCorrectionValueAndErrors() {
        // Works on a cloned array, but the points are shared, so the values set here land on the
        // stored points.
        for (PCalDataPoint data : getTemperatureCorrectionSelectedPoints()) {
            if (data.isEnabled()) {
                data.setUncorrectedCalculatedValue(calculateUncorrectedPressure(data.getRawValue()));
                // The error is taken against atmospheric pressure. Example: computed 10.12 and
                // patm 10.10 give 0.02 dbar, which with a 20 dbar rating is 0.1 percent of full
                // scale.
                data.setErrorInDbarUnCorrected(data.getUncorrectedCalculatedValue() - data.getPressureAtm());
                data.setErrorInPercentFullScaleUnCorrected(
                        (data.getErrorInDbarUnCorrected() * 100) / (double) getPressureRating());
            }
        }
    }

    private void updateColdRegionValueAndErrors() {
        // Error in dbar and %Full Scale
        for (PCalDataPoint data : getColdRegionSelectedPoints()) {
            if (data.isEnabled()) {
                // Only enabled points are recomputed; disabled ones keep their earlier values.
                data.setUncorrectedCalculatedValue(calculateUncorrectedPressure(data.getRawValue()));
                data.setErrorInDbarUnCorrected(data.getUncorrectedCalculatedValue() - data.getReferencePressureInDbar());
                data.setErrorInPercentFullScaleUnCorrected(
                        (data.getErrorInDbarUnCorrected() * 100) / (double) getPressureRating());

                // For atmospheric-pressure points, the reference is replaced by the cold patm only
                // after the error is computed, so a new patm shows up in that point's error on the
                // next call.
                if (data.isPressureAtmRegion()) {
                    data.setReferencePressureInDbar(getPatmCold());
                }
            }
        }
    }

    private void updateWarmRegionValueAndErrors() {
        // Error in dbar and %Full Scale
        for (PCalDataPoint data : getWarmRegionSelectedPoints()) {
            if (data.isEnabled()) {
                data.setUncorrectedCalculatedValue(calculateUncorrectedPressure(data.getRawValue()));
                data.setErrorInDbarUnCorrected(data.getUncorrectedCalculatedValue() - data.getReferencePressureInDbar());
                data.setErrorInPercentFullScaleUnCorrected(
                        (data.getErrorInDbarUnCorrected() * 100) / (double) getPressureRating());

                // Same order as the cold update, using the warm patm.
                if (data.isPressureAtmRegion()) {
                    data.setReferencePressureInDbar(getPatmWarm());
                }
            }
        }
    }

    private List<PCalDataPoint> getIncreasingPressurePoints(final List<PCalDataPoint> fullListOfPoints) {
        // Make sure the {@code fullListOfPoints} array is sorted by the sampleIndex member, like if it was read from
        // the database.
        Collections.sort(fullListOfPoints, new SortBySampleIndexComparator());

        int indexHead = -1;
        // If only one rise is found, the tail keeps this last index, which subList excludes.
        // Example: 0, 5, 3 gives points 0 and 5.
        int indexTail = fullListOfPoints.size() - 1;

        // The scan length comes from the stored cold-region array, which matches the list passed
        // by initializeColdRegionSelections.
        final int size = getAllColdRegionPoints().length;

        // Finds the first run of rising reference pressures. The head is the point before the
        // first rise, the tail is one past the last rising point, and the scan stops at the first
        // non-rise after the head. Example: 0, 5, 10, 15, 10 gives head 0 and tail 4, returning 0
        // to 15.
        for (int i = 1; i < size; i++) {
            final PCalDataPoint currentPoint = fullListOfPoints.get(i);
            final PCalDataPoint lastPoint = fullListOfPoints.get(i - 1);

            // Keep current element if the pressure value is increased
            if (currentPoint.getReferencePressureInDbar() > lastPoint.getReferencePressureInDbar()) {
                if (indexHead == -1) {
                    indexHead = i - 1;
                } else {
                    indexTail = i + 1;
                }
            } else {
                if (indexHead > -1) {
                    break; // Tail found
                }
            }
        }

        if (indexHead == -1) {
            // Without any rise the selection is empty.
            return new ArrayList<>();
        }

        // Return solution
        return fullListOfPoints.subList(indexHead, indexTail);
    }

    private List<PCalDataPoint> getDecreasingPressurePoints(final List<PCalDataPoint> fullListOfPoints) {
        // Make sure the {@code fullListOfPoints} array is sorted by the sampleIndex member, like if it was read from
        // the database.
        Collections.sort(fullListOfPoints, new SortBySampleIndexComparator());

        final List<PCalDataPoint> list = new ArrayList<>();

        final int size = getAllColdRegionPoints().length;

        // Unlike the rising case, every falling pair in the whole list is collected, not just the
        // first run, and the earlier point is added only at the first fall. Example: 0, 20, 15,
        // 10, 5, 10, 5 gives 20, 15, 10, 5, 5.
        for (int i = 1; i < size; i++) {
            final PCalDataPoint currentPoint = fullListOfPoints.get(i);
            final PCalDataPoint lastPoint = fullListOfPoints.get(i - 1);

            // Keep current element if the pressure value is decreased
            if (currentPoint.getReferencePressureInDbar() < lastPoint.getReferencePressureInDbar()) {
                if (list.isEmpty()) {
                    list.add(lastPoint);
                }
                list.add(currentPoint);
            }
        }

        // Add an empty point at the end
        list.add(new PCalDataPoint());

        // The result always ends with a point built by PCalDataPoint's no-argument constructor, so
        // it is never empty, even when no fall was found.
        return list;
    }

    protected void initializeColdRegionSelections() {
        final List<PCalDataPoint> list = new ArrayList<>();

        // UP and DOWN keep one pressure trend; any other direction keeps every cold point.
        switch (getDirection()) {
        case UP:
            list.addAll(getIncreasingPressurePoints(getAllColdRegionPointsAsList()));
            break;
        case DOWN:
            list.addAll(getDecreasingPressurePoints(getAllColdRegionPointsAsList()));
            break;
        default:
            list.addAll(getAllColdRegionPointsAsList());
            break;
        }

        setColdRegionSelectedPoints(list.toArray(new PCalDataPoint[list.size()]));

        // Errors are refreshed with the current core coefficients once the new selection is
        // stored.
        updateColdRegionValueAndErrors();
    }

    int getPressureRating() {
        // Reads the first space-separated word of the gauge text with commas removed. Example:
        // "1,000 dbar" gives 1000; a first word that is not an integer makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getGaugePressure().getText().split(" ")[0].replace(",", ""));
    }

    /**
     * Calculates the pressure based on the raw value from the
     * {@link PCalDataPoint} and the core calibration coefficients.
     *
     * @param value The raw value obtained from the sensor.
     * @return The calculated pressure based on the coefficients.
     */
    private double calculateUncorrectedPressure(double value) {
        // Evaluates the core polynomial with coefficients in rising power order. Example:
        // coefficients 1 and 0.5 with raw value 4 give 1 + 0.5 * 4 = 3.
        final double[] coefficients = calibration.getCoreCoefficients();
        double result = 0;
        for (int i = 0; i < coefficients.length; i++) {
            result += coefficients[i] * Math.pow(value, i);
        }
        return result;
    }

    public void setCoreSelectionPoints(PCalDataPoint[] corePoints) {
        if (useColdRegionForCalibration) {
            setColdRegionSelectedPoints(corePoints);
        } else {
            setWarmRegionSelectedPoints(corePoints);
        }
    }

    public PCalDataPoint[] getCoreSelectionPoints() {
        if (useColdRegionForCalibration) {
            // Returns the stored selection array itself, not a clone as
            // getColdRegionSelectedPoints and getWarmRegionSelectedPoints do.
            return coldRegionDataPointSelection;
        } else {
            return warmRegionDataPointSelection;
        }
    }

    public List<PCalDataPoint> getCoreSelectionPointsAsList() {
        return new ArrayList<>(Arrays.asList(getCoreSelectionPoints()));
    }

    public void setCorrectionSelectionPoints(PCalDataPoint[] correctionPoints) {
        if (useColdRegionForCalibration) {
            setWarmRegionSelectedPoints(correctionPoints);
        } else {
            setColdRegionSelectedPoints(correctionPoints);
        }
    }

    public PCalDataPoint[] getCorrectionSelectionPoints() {
        if (useColdRegionForCalibration) {
            return warmRegionDataPointSelection;
        } else {
            return coldRegionDataPointSelection;
        }
    }

    public List<PCalDataPoint> getCorrectionSelectionPointsAsList() {
        return new ArrayList<>(Arrays.asList(getCorrectionSelectionPoints()));
    }

    private List<PCalDataPoint> getTemperatureCorrectionSelectedPointsAsList() {
        return new ArrayList<>(Arrays.asList(tCalDataPointSelection));
    }

    private double[] calculateCoreCoeffs() {
        final List<Double> yValues = new ArrayList<>();
        final List<Double> xValues = new ArrayList<>();

        // Core points are refreshed with the coefficients held before this fit.
        updateCoreUncorrectedDataAndErrors();

        for (PCalDataPoint row : getCoreSelectionPoints()) {
            // Disabled points and points with a non-finite reference or raw value are left out of
            // the fit.
            if (row.isEnabled()
                    && Double.isFinite(row.getReferencePressureInDbar())
                    && Double.isFinite(row.getRawValue())) {
                xValues.add(row.getRawValue());
                yValues.add(row.getReferencePressureInDbar());
            }
        }

        // With fewer than four usable points, the existing core coefficients are returned
        // unchanged and the flag is cleared, which also blocks both correction steps.
        if (xValues.size() < 4) {
            canCalculateCoefficients = false;
            return calibration.getCoreCoefficients();
        }

        final double[] xArray = xValues.stream().mapToDouble(d -> d).toArray();
        final double[] yArray = yValues.stream().mapToDouble(d -> d).toArray();

        final double[] coeffs = GenerateCalibrationCoefficients.calculateCoefficients(xArray, yArray, false,
                getCalibrationOrder());
        canCalculateCoefficients = true;
        return coeffs;
    }

    public double getCoreHeadInCentieters() {
        // The stored head is scaled by 100 for centimetres and by 1000 for millimetres, so 0.25
        // reads as 25 cm or 250 mm.
        return getCoreHeadValue() * 100;
    }

    public double getCorrectionHeadInCentimeters() {
        return getCorrectionHeadValue() * 100;
    }

    public double getCoreHeadInMillimeters() {
        return getCoreHeadInCentieters() * 10;
    }

    public double getCorrectionHeadMillimeters() {
        return getCorrectionHeadInCentimeters() * 10;
    }

    public double getColdWaterHeadInCentimeters() {
        return getColdWaterHead() * 100;
    }

    public void initializeWarmRegionSelections() {
        final List<PCalDataPoint> list = new ArrayList<>();
        final PCalDataPoint[] info = getAllWarmRegionPoints();

        // Each warm point is kept or dropped by looking at its neighbours. Under COMPLETE, UP and
        // DOWN, atmospheric-pressure points and the last point are kept; any other direction keeps
        // nothing.
        for (int i = 0; i < info.length; i++) {
            switch (getDirection()) {
            case COMPLETE:
                // COMPLETE drops only points whose next point is disabled.
                if (info[i].isPressureAtmRegion()
                        || i + 1 >= info.length
                        || info[i + 1].isEnabled()) {
                    list.add(info[i]);
                }
                break;

            case UP:
                // UP keeps a point whose enabled successor is higher, or one that rose from its
                // predecessor, so the top of a rise stays. Example: 0, 5, 10, 5 keeps all four, 10
                // by the second test and the last 5 as the final point.
                if (info[i].isPressureAtmRegion()
                    || i + 1 >= info.length
                    || (info[i + 1].isEnabled()
                            && (info[i].getReferencePressureInDbar() < info[i + 1].getReferencePressureInDbar()
                                    || (i > 0 && info[i].getReferencePressureInDbar() > info[i - 1]
                                            .getReferencePressureInDbar())))) {
                    list.add(info[i]);
                }
                break;

            case DOWN:
                // DOWN keeps a point whose enabled successor is lower, so the bottom of a fall
                // stays only as the last point or an atmospheric-pressure point. Example: 20, 15,
                // 10, 15 keeps 20 and 15, drops 10, and keeps the final 15.
                if (info[i].isPressureAtmRegion()
                    || i + 1 >= info.length
                    || (info[i + 1].isEnabled() && info[i + 1].getReferencePressureInDbar() < info[i]
                            .getReferencePressureInDbar())) {
                    list.add(info[i]);
                }
                break;
            default:
                break;
            }
        }

        // Unlike initializeColdRegionSelections, no error refresh follows the new selection.
        setWarmRegionSelectedPoints(list.toArray(new PCalDataPoint[list.size()]));
    }

    public boolean hasCalculatedCoefficients() {
        return canCalculateCoefficients;
    }

    public void setCoreHeadInCentimeters(double value) {
        if (useColdRegionForCalibration) {
            setColdWaterHeadInCentimeters(value);
        } else {
            setWarmHeadInCentimeters(value);
        }
    }

    public void setCorrectionHeadInCentimeters(double value) {
        if (useColdRegionForCalibration) {
            setWarmHeadInCentimeters(value);
        } else {
            setColdWaterHeadInCentimeters(value);
        }
    }

    public void setWarmHeadInCentimeters(double value) {
        // Centimetres are divided by 100 before storing, so 25 cm is stored as 0.25.
        warmRegion.setHead(value / 100.0);
    }

    public void setColdWaterHeadInCentimeters(double value) {
        coldRegion.setHead(value / 100.0);
    }

    /**
     * This method can be used to select what region, cold or warm, will be used
     * to calculate the core calibration coefficients.
     *
     * @param useColdRegionForCalibration {@code true} if the region used for
     * calibration is cold. Otherwise, the region is warm.
     */
    public void setUseColdRegionForCalibration(boolean useColdRegionForCalibration) {
        // Only the flag changes. Selections and region values stay where they are and are read in
        // their new role on the next access.
        this.useColdRegionForCalibration = useColdRegionForCalibration;
    }

    public boolean useColdRegionForCalibration() {
        return useColdRegionForCalibration;
    }
}
