/*
 * Builds and holds a PA10 pressure calibration for one channel of a logger dataset. The
 * constructor takes reference plateaus and pipe-off/atmosphere runs, derives each run's water head
 * from the uncorrected readings, and fits an offset or a linear correction over the included
 * points. It then writes the result to the channel's temporary calibration and assembles the
 * certificate information. The static helpers look up the instrument and its PA10 sensor in
 * Salesforce and return -1 or empty when the lookup fails. Errors compare a reading taken through
 * the initial (uncorrected) or correction (corrected) coefficients with the reference pressure
 * plus the run head, and nothing is persisted until save() schedules the prepared job.
 */
package com.jalrivio.ruskin.calibration.validation.pa10;

import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SFSensor;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.gen4.Pa10;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.pcal.PressureAdjustmentData;
import com.jalrivio.ruskin.data.pdf.certificates.Pa10PcalPdfCertificateInformation;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.math.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Container for data from a PA10 pressure calibration.
 */
public class Pa10PressureCalibrationValidationData {

    private static final Logger LOG = Logger.getLogger(Pa10PressureCalibrationValidationData.class);

    /** The fitted order of the linear pressure correction (offset + slope). */
    private static final int LINEAR_FIT_ORDER = 1;

    /** Sensors rated at or below this pressure are barometers, not the PA10 sensor. */
    private static final int BAROMETER_RATING_DBAR = 12;

    /**
     * The minimum span of the points fitted by the linear correction, as a fraction of the sensor
     * full scale, so the slope of the fit stays meaningful.
     */
    private static final double MINIMUM_FIT_SPAN_FRACTION_OF_FULL_SCALE = 0.10;

    /**
     * One-based channel number; the constructor reads dataset channel channelIndex - 1.
     */
    private final int channelIndex;
    /**
     * The reference plateau with the highest raw sensor pressure, picked by raw sensor pressure
     * and not by reference pressure; the single-point full-scale getters and checks use it.
     */
    private final Pa10PressureData fullScalePoint;
    /**
     * Pipe-off plateau of the first run only; later runs' pipe-off plateaus stay in pipeOffPoints.
     */
    private final Pa10PressureData pipeOffPoint;

    /**
     * Returns the rating of the first matching PA10 sensor in the list, or -1 when no sensor
     * qualifies.
     */
    public static int findPa10SensorPressureRating(List<SFSensor> sensors) {
        return findPa10Sensor(sensors)
                .map(Pa10PressureCalibrationValidationData::getSensorRating)
                .orElse(-1);
    }

    /**
     * Maps the first qualifying PA10 sensor's part number to a Pa10 part; empty when no sensor
     * qualifies or the part number is not recognised.
     */
    public static Optional<Pa10> findPa10SensorPart(List<SFSensor> sensors) {
        return findPa10Sensor(sensors).flatMap(sensor -> Pa10.fromProductNumber(sensor.getPartNumber()));
    }

    /**
     * Scans in list order and returns the first sensor that is not junked, passes isPa10Sensor and
     * is rated above 12 dbar. A sensor whose rating resolves to -1 is skipped like a barometer.
     */
    private static Optional<SFSensor> findPa10Sensor(List<SFSensor> sensors) {

        for (SFSensor sensor : sensors) {

            if (sensor.isJunked()) {
                continue;
            }

            if (!isPa10Sensor(sensor)) {
                continue;
            }

            if (getSensorRating(sensor) > BAROMETER_RATING_DBAR) {
                return Optional.of(sensor);
            }
        }

        return Optional.empty();
    }

    public static int getPressureRating(RSKDataset dataset) {
        // The logger serial number is turned into the string key used for the Salesforce lookup.
        return getPressureRating(Integer.toString(dataset.getLoggerSerial()));
    }

    /**
     * Reads the instrument's calibrated pressure range from Salesforce; a SalesforceException
     * yields -1 instead of propagating.
     */
    public static int getPressureRating(String serial) {
        try {
            SFInstrument sfDescription = SalesforceManager.getSFDescription(serial);
            return sfDescription.getCalibratedPressureRange();
        } catch (SalesforceException e) {
            return -1;
        }
    }

    /**
     * Does its own Salesforce lookup, separate from getPressureRating and getSensorPart, so the
     * constructor queries Salesforce three times.
     */
    public static int getSensorPressureRating(RSKDataset dataset) {
        try {
            SFInstrument sfDescription = SalesforceManager.getSFDescription(
                    Integer.toString(dataset.getLoggerSerial()));
            return findPa10SensorPressureRating(sfDescription.getSensors());
        } catch (SalesforceException e) {
            return -1;
        }
    }

    public static Optional<Pa10> getSensorPart(RSKDataset dataset) {
        try {
            SFInstrument sfDescription = SalesforceManager.getSFDescription(
                    Integer.toString(dataset.getLoggerSerial()));
            return findPa10SensorPart(sfDescription.getSensors());
        } catch (SalesforceException e) {
            return Optional.empty();
        }
    }

    /**
     * Prefers the Salesforce rating when it is a positive number, rounded to the nearest dbar
     * (20.4 gives 20, 20.5 gives 21). Otherwise it falls back to the rating implied by the part
     * number, and to -1 when that is unknown.
     */
    private static int getSensorRating(SFSensor sensor) {

        if (!Double.isNaN(sensor.getPressureRating()) && sensor.getPressureRating() > 0.0) {

            return (int) Math.round(sensor.getPressureRating());
        }

        return Pa10.fromProductNumber(sensor.getPartNumber()).map(Pa10::getPressureRating).orElse(-1);
    }

    private static boolean isPa10Sensor(SFSensor sensor) {

        // PAA10 models are excluded before the PA10 label test, so a model that also matches the
        // PA10 label is still rejected.
        if (Pa10.isPaa10Model(sensor.getModel())) {
            return false;
        }

        // Either a PA10 label in the model or a valid PA10 product number is enough to accept the
        // sensor.
        if (!Pa10.labelContainsPa10(sensor.getModel())
                && !Pa10.isValidProductNumber(sensor.getPartNumber())) {
            return false;
        }

        return true;
    }

    /**
     * One pipe-off plateau per run, in run order, taken with the chosen pipe-off pair.
     */
    private final List<Pa10PressureData> pipeOffPoints = new ArrayList<>();
    /**
     * Per-run end time and head; getHead and getRunNumber walk it in order, so it must follow the
     * run order.
     */
    private final List<Run> runs = new ArrayList<>();
    /**
     * The runs exactly as passed in, exposed read-only through getRuns.
     */
    private final List<Pa10Run> calibrationRuns = new ArrayList<>();
    private final Pa10PipeOffPair pipeOffPair;
    private final Pa10PressureData atmospherePoint;

    /**
     * End time and water head of one run; the head is zero when the head is not applied.
     */
    private static final class Run {

        private final long endTime;
        private final double head;

        Run(long endTime, double head) {
            this.endTime = endTime;
            this.head = head;
        }
    }

    /**
     * The atmospheric reference regions, one for each run.
     */
    private final List<Pa10PressureData> atmospherePoints = new ArrayList<>();
    /**
     * Reference plateaus; the full-scale point and, for the linear method, the fit points come
     * from here.
     */
    private final List<Pa10PressureData> mensorStablePoints = new ArrayList<>();
    /**
     * Head of the first run, used by getHead() and by equals, hashCode and toString.
     */
    private final double headInDbar;
    private final boolean headApplied;
    /**
     * Region ids left out of the fit; held as an immutable copy, so later changes to the caller's
     * set have no effect.
     */
    private final Set<Integer> excludedRegionIds;
    private final Pa10CorrectionMethod correctionMethod;
    private final Pa10AcceptanceCriteria acceptanceCriteria;
    private final int pressureRating;
    private final int sensorPressureRating;
    private final Optional<Pa10> sensorPart;
    /**
     * Standard deviation limit for the instrument's pressure range, compared strictly in
     * isStandardDeviationValid.
     */
    private final double standardDeviationTolerance;

    /**
     * Copy of the channel's core coefficients taken before the temporary calibration is
     * overwritten, so uncorrected readings stay based on the original calibration.
     */
    private final double[] initialCoefficients;

    /**
     * Set once in the constructor by performOffsetCorrection or performLinearCorrection; zero
     * offset with slope one would leave the readings unchanged.
     */
    private double correctionOffset;
    private double correctionSlope;
    /**
     * Initial coefficients scaled by the slope with the offset added to the constant term;
     * corrected readings and the temporary calibration use them.
     */
    private double [] correctionCoefficients;

    private final Pa10PcalPdfCertificateInformation certificateInformation;

    /**
     * Prepared in the constructor but only scheduled by save().
     */
    private final SavePa10CalibrationJob saveCalibrationJob;

    private final RSKDataset dataset;

    /**
     * Single-point form that applies the head and excludes no regions.
     */
    public Pa10PressureCalibrationValidationData(
            RSKDataset dataset,
            int channelIndex,
            List<Pa10PressureData> mensorStablePoints,
            Pa10PressureData pipeOffData,
            Pa10PressureData atmospherePoint) {

        this(dataset, channelIndex, mensorStablePoints, pipeOffData, atmospherePoint, true);
    }

    public Pa10PressureCalibrationValidationData(
            RSKDataset dataset,
            int channelIndex,
            List<Pa10PressureData> mensorStablePoints,
            Pa10PressureData pipeOffData,
            Pa10PressureData atmospherePoint,
            boolean applyHead) {

        // An empty exclusion set keeps every region in the fit.
        this(dataset, channelIndex, mensorStablePoints, pipeOffData, atmospherePoint, applyHead, Set.of());
    }

    public Pa10PressureCalibrationValidationData(
            RSKDataset dataset,
            int channelIndex,
            List<Pa10PressureData> mensorStablePoints,
            Pa10PressureData pipeOffData,
            Pa10PressureData atmospherePoint,
            boolean applyHead,
            Set<Integer> excludedRegionIds) {

        // Each single pipe-off and atmosphere point is wrapped as a one-element list; null points
        // are rejected here before any run is built.
        this(
                dataset,
                channelIndex,
                mensorStablePoints,
                List.of(Objects.requireNonNull(pipeOffData)),
                List.of(Objects.requireNonNull(atmospherePoint)),
                applyHead,
                excludedRegionIds);
    }

    public Pa10PressureCalibrationValidationData(
            RSKDataset dataset,
            int channelIndex,
            List<Pa10PressureData> mensorStablePoints,
            List<Pa10PressureData> calibrationPipeOffData,
            List<Pa10PressureData> calibrationAtmospherePoints,
            boolean applyHead,
            Set<Integer> excludedRegionIds) {

        // Defaults to the linear correction judged against the sensor full scale.
        this(
                dataset,
                channelIndex,
                mensorStablePoints,
                calibrationPipeOffData,
                calibrationAtmospherePoints,
                applyHead,
                excludedRegionIds,
                Pa10CorrectionMethod.LINEAR,
                Pa10AcceptanceCriteria.SENSOR_FULL_SCALE);
    }

    public Pa10PressureCalibrationValidationData(
            RSKDataset dataset,
            int channelIndex,
            List<Pa10PressureData> mensorStablePoints,
            List<Pa10PressureData> calibrationPipeOffData,
            List<Pa10PressureData> calibrationAtmospherePoints,
            boolean applyHead,
            Set<Integer> excludedRegionIds,
            Pa10CorrectionMethod correctionMethod) {

        // Keeps the given correction method and judges it against the sensor full scale.
        this(
                dataset,
                channelIndex,
                mensorStablePoints,
                calibrationPipeOffData,
                calibrationAtmospherePoints,
                applyHead,
                excludedRegionIds,
                correctionMethod,
                Pa10AcceptanceCriteria.SENSOR_FULL_SCALE);
    }

    /**
     * Builds the runs from the pipe-off and atmosphere points as end-of-run pairs.
     */
    public Pa10PressureCalibrationValidationData(
            RSKDataset dataset,
            int channelIndex,
            List<Pa10PressureData> mensorStablePoints,
            List<Pa10PressureData> calibrationPipeOffData,
            List<Pa10PressureData> calibrationAtmospherePoints,
            boolean applyHead,
            Set<Integer> excludedRegionIds,
            Pa10CorrectionMethod correctionMethod,
            Pa10AcceptanceCriteria acceptanceCriteria) {

        // Pairs the pipe-off and atmosphere lists into runs and reads each run's end-of-run pair.
        this(dataset, channelIndex, mensorStablePoints,
                Pa10Run.endOfRunPairs(calibrationPipeOffData, calibrationAtmospherePoints),
                Pa10PipeOffPair.END_OF_RUN,
                applyHead, excludedRegionIds, correctionMethod, acceptanceCriteria);
    }

    /**
     * Builds the calibration from explicit runs; the pipe-off pair selects which pipe-off and
     * atmosphere regions of each run are used.
     */
    public Pa10PressureCalibrationValidationData(
            RSKDataset dataset,
            int channelIndex,
            List<Pa10PressureData> mensorStablePoints,
            List<Pa10Run> runs,
            Pa10PipeOffPair pipeOffPair,
            boolean applyHead,
            Set<Integer> excludedRegionIds,
            Pa10CorrectionMethod correctionMethod,
            Pa10AcceptanceCriteria acceptanceCriteria) {

        // The constructor's step order matters: the initial coefficients must be set before the
        // heads are computed, and the runs list must exist before the fit, because expected
        // pressures depend on the run heads.
        Objects.requireNonNull(dataset, "dataset cannot be null");
        this.correctionMethod = Objects.requireNonNull(correctionMethod);
        this.acceptanceCriteria = Objects.requireNonNull(acceptanceCriteria);
        this.pipeOffPair = Objects.requireNonNull(pipeOffPair);
        // An empty run list would leave no atmosphere or pipe-off point, so it is rejected before
        // anything else is built.
        if (runs.isEmpty()) {
            throw new IllegalStateException("A PA10 calibration needs a pipe-off and an atmospheric plateau");
        }
        calibrationRuns.addAll(runs);
        for (Pa10Run run : runs) {
            atmospherePoints.add(run.getAtmosphere(pipeOffPair));
            pipeOffPoints.add(run.getPipeOff(pipeOffPair));
        }
        // The first run's pair serves as the single atmosphere and pipe-off point for the
        // single-point getters and checks.
        Pa10PressureData atmospherePoint = atmospherePoints.get(0);
        Pa10PressureData pipeOffPoint = pipeOffPoints.get(0);

        this.excludedRegionIds = Set.copyOf(excludedRegionIds);

        this.dataset = dataset;

        L2RuskinChannel channel = dataset.getChannel(channelIndex - 1); // 0-based

        // Cloned so that setting the temporary calibration later cannot alter the coefficients
        // used for uncorrected readings.
        this.initialCoefficients = channel.getCalibration().getCoreCoefficients().clone();

        this.pressureRating = getPressureRating(dataset);
        this.sensorPressureRating = getSensorPressureRating(dataset);
        this.sensorPart = getSensorPart(dataset);
        // The tolerance follows from the instrument range, not from the sensor rating.
        this.standardDeviationTolerance =
                Pa10PressureRange.fromRating(pressureRating).getStandardDeviationTolerance();
        this.channelIndex = channelIndex;

        this.pipeOffPoint = Objects.requireNonNull(pipeOffPoint);
        this.atmospherePoint = atmospherePoint;

        // A null list of reference plateaus is treated as empty, which then fails the full-scale
        // check below.
        Optional.ofNullable(mensorStablePoints).ifPresent(this.mensorStablePoints::addAll);
        // The plateau with the highest raw sensor reading becomes the full-scale point; with no
        // reference plateaus the calibration cannot be built.
        this.fullScalePoint = this.mensorStablePoints.stream()
                .max(Comparator.comparing(Pa10PressureData::getSensorPressure))
                .orElseThrow(() -> new IllegalStateException(
                        "A PA10 calibration needs at least one reference plateau besides the atmospheric one"));

        this.headApplied = applyHead;
        // Each run's head is its pipe-off reading minus its atmosphere reading, both taken with
        // the initial coefficients. For example, readings of 10.35 and 10.13 give a head of 0.22
        // dbar.
        for (Pa10Run run : runs) {
            this.runs.add(new Run(run.getEndTime(), applyHead ? getTankHead(run, pipeOffPair) : 0.0));
        }
        this.headInDbar = this.runs.get(0).head;
        LOG.info(String.format(
                "PA10 calibration for %d: instrument range %d dbar, sensor rating %d dbar, sensor %s, %s",
                dataset.getLoggerSerial(),
                pressureRating,
                sensorPressureRating,
                sensorPart.map(Pa10::getConfiguredPartNumber).orElse("unknown"),
                getAcceptanceCriteriaDescription()));

        // Any method other than OFFSET takes the linear fit; both set the offset, slope and
        // correction coefficients that the steps below depend on.
        if (correctionMethod == Pa10CorrectionMethod.OFFSET) {
            performOffsetCorrection();
        } else {
            performLinearCorrection();
        }

        // Apply the correction to the channel's temporary calibration.
        IL2Calibration calibration = channel.getTemporaryCalibration();
        // The temporary calibration receives the correction coefficients and the dataset's
        // calibration date; the original coefficients stay in initialCoefficients.
        calibration.setCalibrationTime(dataset.getCalibrationDate());
        calibration.setCoreCoefficients(correctionCoefficients);
        channel.setTemporaryCalibration(calibration);

        // Pre-compute all the information needed for generating a PDF certificate.
        certificateInformation = new Pa10PcalPdfCertificateInformation(dataset.toCalibrationCertificateInformation());
        // Each run head is multiplied by 1000 for the certificate; a head of 0.22 is recorded as
        // 220.
        certificateInformation.setCoreHeadsInMillimeters(
                getRunHeads().stream().map(head -> head * 1000.0).collect(Collectors.toList()));
        // Adjustment rows are built only from the points included in the fit, each with its own
        // run head.
        certificateInformation.setPressureFullScaleAdjustmentData(getAdjustmentData());
        certificateInformation.setGaugePressure(Integer.toString(pressureRating));
        certificateInformation.setPressureRating(pressureRating);
        certificateInformation.setFullScalePressure(
                acceptanceCriteria.getCertificateFullScale(pressureRating, sensorPressureRating, sensorPart));
        certificateInformation.setLoggerModel(dataset.getPartNumber());
        certificateInformation.setCoefficients(initialCoefficients);
        // Read back from the temporary calibration, which at this point holds
        // correctionCoefficients.
        certificateInformation.setCorrectionCoefficients(channel.getTemporaryCalibration().getCoreCoefficients());
        certificateInformation.setIsOffsetAdjusted(isOffsetAdjusted());
        certificateInformation.setSlopeAdjusted(correctionMethod == Pa10CorrectionMethod.LINEAR);
        certificateInformation.setNominalAccuracy(acceptanceCriteria.getNominalAccuracy(
                pressureRating, sensorPressureRating, sensorPart));
        certificateInformation.setReferenceStandards(getReferenceList(dataset));

        channel.getTemporaryCalibration().setMeasurementDate(dataset.getCalibrationDate());

        // The job keeps references to the channel and to this object and runs only when save()
        // schedules it.
        saveCalibrationJob = new SavePa10CalibrationJob(
                Integer.toString(dataset.getLoggerSerial()),
                dataset.getLoggerModel(),
                channelIndex,
                channel,
                this);
    }

    /**
     * Evaluates the polynomial with coefficients in ascending powers, c[0] + c[1]x + ..., by
     * Horner's scheme.
     */
    public double applyCoefficients(double value, double[] c) {
        return MathUtils.hornerPolynomialSolverAscendingPower(value, c);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pa10PressureCalibrationValidationData)) {
            return false;
        }
        // Two objects with matching channel, offset, slope and head compare equal.
        Pa10PressureCalibrationValidationData other = (Pa10PressureCalibrationValidationData) obj;
        // Only the channel, offset, slope and first-run head take part, matching hashCode; the
        // points and the dataset are ignored.
        return channelIndex == other.channelIndex && Double.compare(correctionOffset, other.correctionOffset) == 0
                && Double.compare(correctionSlope, other.correctionSlope) == 0 && Double.compare(headInDbar, other.headInDbar) == 0;
    }

    public Pa10AcceptanceCriteria getAcceptanceCriteria() {
        return acceptanceCriteria;
    }

    public String getAcceptanceCriteriaDescription() {
        return acceptanceCriteria.describe(pressureRating, sensorPressureRating, sensorPart);
    }

    /**
     * The accepted corrected error for a point.
     */
    public double getAcceptanceTolerance(Pa10PressureData point) {
        // The tolerance comes from the point itself, so each plateau can carry its own limit.
        return point.getAcceptanceTolerance();
    }

    public double getAtmosphereCorrectedError() {
        return getCorrectedError(atmospherePoint);
    }

    public Pa10PressureData getAtmosphereData() {
        return atmospherePoint;
    }

    /**
     * Compares the uncorrected reading with the reference pressure and adds no head; atmosphere
     * points have zero head in getHead, so this matches getUncorrectedError for them.
     */
    public double getAtmosphereError(final Pa10PressureData atmosphere) {
        return getUncorrectedReading(atmosphere) - atmosphere.getReferencePressure();
    }

    public double getAtmosphereReferencePressure() {
        return atmospherePoint.getReferencePressure();
    }

    public double getAtmosphereSensorPressure() {
        return getUncorrectedReading(atmospherePoint);
    }

    public double getAtmosphereSensorPressureStdDev() {
        return atmospherePoint.getSensorPressureStdDev();
    }

    public double getAtmosphericPressureUncorrectedError() {
        return getUncorrectedError(atmospherePoint);
    }

    public double getAtmosphericStandardDeviationPercent() {
        // Returned as a fraction, not multiplied by 100: a standard deviation of 0.01 against a
        // full-scale reference of 100 gives 0.0001.
        return atmospherePoint.getSensorPressureStdDev() / fullScalePoint.getReferencePressure();
    }

    /**
     * The offset method uses only the first atmosphere point and the full-scale point, while the
     * linear method uses every atmosphere point and every reference plateau. Both lists are sorted
     * by time and returned read-only.
     */
    public List<Pa10PressureData> getCalibrationPoints() {
        List<Pa10PressureData> points = new ArrayList<>();
        if (correctionMethod == Pa10CorrectionMethod.OFFSET) {
            points.add(atmospherePoint);
            points.add(fullScalePoint);
        } else {
            points.addAll(atmospherePoints);
            points.addAll(mensorStablePoints);
        }
        points.sort(Comparator.comparingLong(Pa10PressureData::getTime));
        return Collections.unmodifiableList(points);
    }

    public List<Pa10PressureData> getFitPoints() {
        // Drops points whose region id is excluded; both correction methods and the certificate
        // adjustment rows use this subset.
        return getCalibrationPoints().stream().filter(this::isIncluded).collect(Collectors.toList());
    }

    public Pa10PcalPdfCertificateInformation getCertificateInformation() {
        return certificateInformation;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public double getCorrectedReading(final Pa10PressureData point) {
        // Applies the correction coefficients to the raw sensor pressure, giving offset + slope
        // times the initial reading.
        return applyCoefficients(point.getSensorPressure(), correctionCoefficients);
    }

    /**
     * The difference between the corrected reading and the expected pressure at the point.
     */
    public double getCorrectedError(final Pa10PressureData point) {
        return getCorrectedReading(point) - getExpectedPressure(point);
    }

    public double[] getCorrectionCoefficients() {
        return correctionCoefficients;
    }

    public Pa10CorrectionMethod getCorrectionMethod() {
        return correctionMethod;
    }

    public double getCorrectionOffset() {
        return correctionOffset;
    }

    public double getCorrectionSlope() {
        return correctionSlope;
    }

    public RSKDataset getDataset() {
        return dataset;
    }

    /**
     * The true pressure for the point, which is the reference pressure plus the tank head for the
     * run it belongs to.
     */
    public double getExpectedPressure(final Pa10PressureData point) {
        // For example, a reference of 50.0 dbar in a run with a 0.22 dbar head gives 50.22 dbar;
        // atmosphere points add nothing.
        return point.getReferencePressure() + getHead(point);
    }

    public double getFullScaleCorrected() {
        return getCorrectedReading(fullScalePoint);
    }

    public double getFullScaleCorrectedError() {
        return getCorrectedError(fullScalePoint);
    }

    public Pa10PressureData getFullScaleData() {
        return fullScalePoint;
    }

    public double getFullScalePressureUncorrectedError() {
        return getUncorrectedError(fullScalePoint);
    }

    public double getFullScaleReferencePressure() {
        return fullScalePoint.getReferencePressure();
    }

    public double getFullScaleSensorPressure() {
        return getUncorrectedReading(fullScalePoint);
    }

    public double getFullScaleSensorPressureStdDev() {
        return fullScalePoint.getSensorPressureStdDev();
    }

    public double getHead() {
        return headInDbar;
    }

    /**
     * The water head added to the reference pressure at the point: zero for an atmospheric point,
     * otherwise the head of the run the point belongs to, or the head of the last run for points
     * after every run's end.
     */
    public double getHead(final Pa10PressureData point) {

        // Atmosphere points are matched by identity, not by value, so a copy of an atmosphere
        // point is treated as a submerged point.
        if (isAtmospherePoint(point)) {
            return 0.0;
        }

        // Runs are checked in order and the first run ending at or after the point's time wins.
        // With runs ending at 100 and 200 and heads 0.5 and 0.6, time 50 gives 0.5, time 150 gives
        // 0.6, and time 250 falls through to the last head, 0.6.
        for (final Run run : runs) {
            if (point.getTime() <= run.endTime) {
                return run.head;
            }
        }

        return runs.get(runs.size() - 1).head;
    }

    public List<Double> getRunHeads() {
        return runs.stream().map(run -> run.head).collect(Collectors.toList());
    }

    public int getRunCount() {
        return runs.size();
    }

    /**
     * The run the point belongs to, numbered from one.
     */
    public int getRunNumber(final Pa10PressureData point) {
        // Atmosphere points are placed by their position in the run list; other points use the
        // same end-time search as getHead, with later points counted in the last run.
        for (int i = 0; i < atmospherePoints.size(); i++) {
            if (atmospherePoints.get(i) == point) {
                return i + 1;
            }
        }
        for (int i = 0; i < runs.size(); i++) {
            if (point.getTime() <= runs.get(i).endTime) {
                return i + 1;
            }
        }
        return runs.size();
    }

    public List<Pa10Run> getRuns() {
        return Collections.unmodifiableList(calibrationRuns);
    }

    public double[] getInitialCoefficients() {
        return initialCoefficients;
    }

    public List<Pa10PressureData> getMensorStableRegions() {
        // Returns the internal mutable list; a change through it affects later fit points and
        // checks but not the correction already computed.
        return mensorStablePoints;
    }

    public Pa10PressureData getPipeOffData() {
        return pipeOffPoint;
    }

    /**
     * Which of the pipe-off/atmosphere pairs the correction regions were taken from.
     */
    public Pa10PipeOffPair getPipeOffPair() {
        return pipeOffPair;
    }

    public double getPipeOffReferencePressure() {
        return pipeOffPoint.getReferencePressure();
    }

    public double getPipeOffSensorPressure() {
        // Gives the raw sensor pressure without applying the initial coefficients, unlike
        // getAtmosphereSensorPressure and getFullScaleSensorPressure.
        return pipeOffPoint.getSensorPressure();
    }

    public double getPipeOffSensorPressureStdDev() {
        return pipeOffPoint.getSensorPressureStdDev();
    }

    public int getPressureRating() {
        return pressureRating;
    }

    public int getSensorPressureRating() {
        return sensorPressureRating;
    }

    public Optional<Pa10> getSensorPart() {
        return sensorPart;
    }

    public double getSensorStandardDeviationTolerance() {
        return standardDeviationTolerance;
    }

    /**
     * The water head of the run: the difference of the uncorrected readings at its pipe-off and
     * atmosphere plateaus.
     */
    public double getTankHead(final Pa10Run run, final Pa10PipeOffPair pair) {
        // Both plateaus are read with the initial coefficients, so the head does not depend on the
        // correction being fitted.
        return getUncorrectedReading(run.getPipeOff(pair)) - getUncorrectedReading(run.getAtmosphere(pair));
    }

    /**
     * The difference between the reading with the initial coefficients and the expected pressure.
     */
    public double getUncorrectedError(final Pa10PressureData point) {
        return getUncorrectedReading(point) - getExpectedPressure(point);
    }

    public double getUncorrectedReading(final Pa10PressureData point) {
        return applyCoefficients(point.getSensorPressure(), initialCoefficients);
    }

    /**
     * Whether any run captured both a start and an end pipe-off/atmosphere pair.
     */
    public boolean hasStartAndEndPairs() {
        return calibrationRuns.stream().anyMatch(Pa10Run::hasStartAndEndPairs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(channelIndex, correctionOffset, correctionSlope, headInDbar);
    }

    public boolean isAtmosphericPressureWithinTolerance() {
        return isUncorrectedWithinTolerance(atmospherePoint);
    }

    public boolean isAtmosphericStandardDeviationValid() {
        return isStandardDeviationValid(atmospherePoint);
    }

    public boolean isCorrectedAtmosphericPressureWithinTolerance() {
        return isCorrectedWithinTolerance(atmospherePoint);
    }

    public boolean isCorrectedFullScalePressureWithinTolerance() {
        return isCorrectedWithinTolerance(fullScalePoint);
    }

    public boolean isCorrectedWithinTolerance(final Pa10PressureData point) {

        // Inclusive bound on the absolute error: an error of exactly the tolerance passes.
        if (Math.abs(getCorrectedError(point)) <= getAcceptanceTolerance(point)) {
            return true;
        }

        return false;
    }

    /**
     * Whether every point included in the fit is within tolerance after correction.
     */
    public boolean isCorrectionWithinTolerance() {
        // Checks only the fit points, so excluded regions cannot fail the correction; an empty fit
        // list passes.
        return getFitPoints().stream().allMatch(this::isCorrectedWithinTolerance);
    }

    public boolean isAtmospherePoint(final Pa10PressureData point) {
        return atmospherePoints.stream().anyMatch(atmosphere -> atmosphere == point);
    }

    public boolean isIncluded(final Pa10PressureData point) {
        // Points whose region id is not in the excluded set are included.
        return !excludedRegionIds.contains(point.getRegionId());
    }

    public boolean isFullScaleStandardDeviationValid() {
        return isStandardDeviationValid(fullScalePoint);
    }

    public boolean isHeadApplied() {
        return headApplied;
    }

    /**
     * Whether the order zero coefficient of the corrected calibration is non-zero.
     */
    public boolean isOffsetAdjusted() {
        // Tests the final constant term, which is the slope times the initial constant plus the
        // offset, so it can be non-zero even when the fitted offset is zero.
        if (correctionCoefficients[0] != 0) {
            return true;
        }
        return false;
    }

    public boolean isStandardDeviationValid(final Pa10PressureData point) {
        // A strict bound: a standard deviation equal to the tolerance is invalid.
        if (Math.abs(point.getSensorPressureStdDev()) < getSensorStandardDeviationTolerance()) {
            return true;
        }

        return false;
    }

    public boolean isUncorrectedFullScalePressureWithinTolerance() {
        return isUncorrectedWithinTolerance(fullScalePoint);
    }

    public boolean isUncorrectedWithinTolerance(final Pa10PressureData point) {

        // Same inclusive test as the corrected check, but using the initial coefficients.
        if (Math.abs(getUncorrectedError(point)) <= getAcceptanceTolerance(point)) {
            return true;
        }

        return false;
    }

    public Job save() {
        // Schedules the job prepared in the constructor and returns it so the caller can follow
        // its progress.
        saveCalibrationJob.schedule();
        return saveCalibrationJob;
    }

    @Override
    public String toString() {
        return "Pa10PressureCalibrationValidationData{" +
                "channelIndex=" + channelIndex +
                ", correctionOffset=" + correctionOffset +
                ", correctionSlope=" + correctionSlope +
                ", head=" + headInDbar +
                '}';
    }

    private boolean canAddBarometer(final List<ReferenceStandardEquipment> referenceList, final PcalSource source) {
        // Refuses a barometer source whose serial already appears in the list, so a barometer
        // reported by several sources is listed only once.
        return !referenceList.stream().anyMatch(r -> r.getSerialId().equals(source.getSerial()) && r.getModelNo().equals(r.getModelNo()));
    }

    private List<PressureAdjustmentData> getAdjustmentData() {
        // One adjustment row per fit point, carrying both coefficient sets and that point's head.
        return getFitPoints().stream()
                    .map(p -> p.toPressureAdjustmentData(initialCoefficients, correctionCoefficients, getHead(p)))
                    .collect(Collectors.toList());
    }

    /**
     * Builds slope times p(x) plus offset by scaling every coefficient and adding the offset to
     * the constant term. For example, [1.0, 2.0] with offset 0.1 and slope 1.01 gives [1.11,
     * 2.02]; the array must hold at least one coefficient.
     */
    private double[] getLinearAdjustedCoefficients(double[] coefficients, double offset, double slope) {
        double[] c = new double[coefficients.length];
        for (int i = 0; i < coefficients.length; i++) {
            c[i] = slope * coefficients[i];
        }
        c[0] = c[0] + offset;
        return c;
    }

    /**
     * Select the reference equipment for the calibration certificate from the pcal sources of the
     * dataset.
     */
    private List<ReferenceStandardEquipment> getReferenceList(final RSKDataset dataset) {

        final List<ReferenceStandardEquipment> referenceList = new ArrayList<>();
        // Sources are visited in their stored order, which sets the order of equipment on the
        // certificate.
        final List<PcalSource> downloadedSources = dataset.getDataReader().getPcalSources();

        for (final PcalSource source : downloadedSources) {

            // Barometer sources are deduplicated by serial. The Paroscientific source always maps
            // to one fixed entry, and every other source is looked up as Mensor equipment by
            // serial with no deduplication.
            if (source.isReferenceBarometer()) {

                if (!canAddBarometer(referenceList, source)) {
                    continue;
                }
                referenceList.addAll(ReferenceStandardEquipment.getBarometer(source.getSerial()));

            } else if (source.isParoscientificReference()) {
                referenceList.addAll(List.of(ReferenceStandardEquipment.PAROSCIENTIFIC_145142));
            } else {
                referenceList.addAll(ReferenceStandardEquipment.getMensor(source.getSerial()));
            }
        }

        return referenceList;
    }

    private void performOffsetCorrection() {
        // With the offset method the fit points are the first atmosphere point and the full-scale
        // point minus any excluded ones, so excluding both leaves nothing to fit.
        List<Pa10PressureData> points = getFitPoints();
        if (points.isEmpty()) {
            throw new IllegalStateException(
                    "The offset correction needs the atmospheric or the full-scale plateau in the fit");
        }
        // The offset is the mean of expected minus uncorrected over the fit points; differences of
        // 0.02 and 0.04 give 0.03, with the slope fixed at one.
        correctionOffset = points.stream()
                .mapToDouble(p -> getExpectedPressure(p) - getUncorrectedReading(p))
                .average().getAsDouble();
        correctionSlope = 1.0;
        correctionCoefficients = getLinearAdjustedCoefficients(initialCoefficients, correctionOffset, correctionSlope);
    }

    private void performLinearCorrection() {
        // The fit needs two points at least, since one point cannot fix both an offset and a
        // slope.
        List<Pa10PressureData> points = getFitPoints();
        if (points.size() < 2) {
            throw new IllegalStateException("At least two calibration points must be included in the fit");
        }
        // The slope must rest on a span of pressure and not on two nearly identical readings, so
        // the fitted points must span a stated fraction of the full scale.
        double span = points.stream().mapToDouble(this::getExpectedPressure).max().getAsDouble()
                - points.stream().mapToDouble(this::getExpectedPressure).min().getAsDouble();
        // For a 100 dbar sensor the points must span 10 dbar. If the sensor rating lookup returned
        // -1 the minimum is negative, and any span passes.
        double minimumSpan = MINIMUM_FIT_SPAN_FRACTION_OF_FULL_SCALE * sensorPressureRating;
        if (span < minimumSpan) {
            throw new IllegalStateException(String.format(
                    "The fitted points span %.4f dbar; they must span at least %.4f dbar"
                            + " (10%% of the sensor full scale)",
                    span, minimumSpan));
        }
        // Fits expected pressure against the uncorrected reading, so the line maps
        // initial-calibration readings onto true pressure, and composing it with the initial
        // polynomial gives the correction coefficients.
        double[] reading = points.stream().mapToDouble(this::getUncorrectedReading).toArray();
        double[] expected = points.stream().mapToDouble(this::getExpectedPressure).toArray();
        double[] line = GenerateCalibrationCoefficients.calculateCoefficients(
                reading, expected, LINEAR_FIT_ORDER);
        // A result without exactly an offset and a slope means the fit failed, so no correction is
        // stored.
        if (line.length != LINEAR_FIT_ORDER + 1) {
            throw new IllegalStateException(
                    "The linear fit through " + points.size() + " calibration points failed");
        }
        // Index 0 holds the offset and index 1 the slope, the ascending order used by
        // applyCoefficients.
        correctionOffset = line[0];
        correctionSlope = line[1];
        correctionCoefficients = getLinearAdjustedCoefficients(initialCoefficients, correctionOffset, correctionSlope);
    }
}
