/*
 * Holds the result of checking one pressure channel against a single reference point, and derives
 * an offset-corrected coefficient set. The constructor does all the work in order: it copies the
 * channel's core coefficients and computes the uncorrected error and tolerance flags. It then
 * shifts the constant coefficient so the sensor matches the reference, writes the shifted set into
 * the channel's temporary calibration, fills the certificate information, and creates the save job
 * that holds this object. After construction the state does not change; getters only read it, and
 * save schedules the job.
 */
package com.jalrivio.ruskin.calibration.validation.paa10;

import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureCalibrationValidationData;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureData;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.pcal.PressureAdjustmentData;
import com.jalrivio.ruskin.data.pdf.certificates.Paa10PcalPdfCertificateInformation;
import com.jalrivio.ruskin.math.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.jobs.Job;

public class Paa10PressureCalibrationValidationData {

    /**
     * Both errors pass when their absolute value is <= this value, while the standard deviation
     * check uses a strict < against STDDEV_TOLERANCE.
     */
    public static final double ACCEPTANCE_TOLERANCE = 0.0051;
    public static final double STDDEV_TOLERANCE = 0.0003;
    private final RSKDataset dataset;
    private final int channelIndex;
    private final Pa10PressureData atmospherePoint;
    private final double[] initialCoefficients;
    private double uncorrectedError;
    private boolean isAtmosphericPressureWithinTolerance;
    private boolean isAtmosphericStandardDeviationValid;
    private double offsetCorrection;
    private double[] offsetCorrectionCoefficients;
    private double correctedError;
    private boolean isCorrectedWithinTolerance;
    private final Paa10PcalPdfCertificateInformation certificateInformation;
    private final SavePaa10CalibrationJob saveCalibrationJob;

    /**
     * True when the pressure rating read from the dataset is below 12, so a rating of 10 qualifies
     * and 12 does not; the String overload applies the same cut to a serial.
     */
    public static boolean isPaa10(final RSKDataset dataset) {
        final int pressureRange = Pa10PressureCalibrationValidationData.getPressureRating(dataset);
        return pressureRange < 12;
    }

    public static boolean isPaa10(final String serial) {
        final int pressureRange = Pa10PressureCalibrationValidationData.getPressureRating(serial);
        return pressureRange < 12;
    }

    public Paa10PressureCalibrationValidationData(
            final RSKDataset dataset,
            final int channelIndex,
            final Pa10PressureData atmospherePoint) {
        this.dataset = Objects.requireNonNull(dataset, "dataset cannot be null");
        this.atmospherePoint = Objects.requireNonNull(atmospherePoint, "atmospherePoint cannot be null");
        this.channelIndex = channelIndex;

        // channelIndex is 1-based here, so index 1 reads channel 0. The coefficients are cloned so
        // that later writes to the array cannot alter the values recorded as initial.
        final L2RuskinChannel channel = dataset.getChannel(channelIndex - 1);
        this.initialCoefficients = channel.getCalibration().getCoreCoefficients().clone();
        // Both steps must run before the certificate block below, which reads
        // offsetCorrectionCoefficients through isOffsetAdjusted and getFullScaleAdjustmentData.
        performValidation();
        performOffsetCorrection();
        // Store the offset-corrected coefficients as the channel's temporary calibration
        final IL2Calibration cal = channel.getTemporaryCalibration();
        cal.setCalibrationTime(dataset.getCalibrationDate());
        cal.setCoreCoefficients(offsetCorrectionCoefficients);
        channel.setTemporaryCalibration(cal);
        // Create the certificate information block using the calibration data
        certificateInformation = new Paa10PcalPdfCertificateInformation(dataset.toCalibrationCertificateInformation());
        certificateInformation.setChannelIndex(channelIndex);
        certificateInformation.setLoggerModel(dataset.getPartNumber());
        certificateInformation.setCoefficients(initialCoefficients);
        certificateInformation.setCorrectionCoefficients(
                channel.getTemporaryCalibration().getCoreCoefficients());
        certificateInformation.setIsOffsetAdjusted(this.isOffsetAdjusted());
        certificateInformation.setPressureFullScaleAdjustmentData(getFullScaleAdjustmentData());
        certificateInformation.setPressureRating(Pa10PressureCalibrationValidationData.getPressureRating(dataset));
        certificateInformation.setReferenceStandards(getReferenceList(dataset));

        // Create a job to save the data
        saveCalibrationJob = new SavePaa10CalibrationJob(
                Integer.toString(dataset.getLoggerSerial().intValue()),
                dataset.getLoggerModel(),
                channelIndex,
                channel,
                this
        );
    }

    /**
     * Applies the original coefficients to the averaged sensor reading and subtracts the
     * reference. Example: coefficients {0.5, 1.0}, sensor 10.0 and reference 10.51 give 10.5 -
     * 10.51 = -0.01; |-0.01| exceeds 0.0051, so the pressure flag is false.
     */
    private void performValidation() {
        //Calculate all errors and check for range compliance
        //Apply original coeffs to the raw pressure value
        final double appliedSensor = MathUtils.hornerPolynomialSolverAscendingPower(
                atmospherePoint.getSensorPressure(),
                initialCoefficients
        );
        this.uncorrectedError = appliedSensor - atmospherePoint.getReferencePressure();
        this.isAtmosphericPressureWithinTolerance = Math.abs(uncorrectedError) <= ACCEPTANCE_TOLERANCE;
        this.isAtmosphericStandardDeviationValid = atmospherePoint.getSensorPressureStdDev() < STDDEV_TOLERANCE;
    }

    /**
     * Sets the offset to reference minus applied value, adds it to coefficient 0 (the constant
     * term in ascending-power order), then reapplies the polynomial to check the result. With the
     * example above the offset is +0.01 and c0 becomes 0.51. The corrected value is then 10.51,
     * giving a corrected error of 0 up to rounding, which passes.
     */
    private void performOffsetCorrection() {
        //apply original coefficients to atm pressure
        final double appliedSensor = MathUtils.hornerPolynomialSolverAscendingPower(
                atmospherePoint.getSensorPressure(),
                initialCoefficients
        );
        //determine offset nedded to correct reference and offset calculated sensor values
        this.offsetCorrection = atmospherePoint.getReferencePressure() - appliedSensor;
        //apply offset to c0
        this.offsetCorrectionCoefficients = this.initialCoefficients.clone();
        // Working on a clone keeps initialCoefficients unchanged for the certificate and for
        // getAtmosphereSensorPressure.
        offsetCorrectionCoefficients[0] = this.offsetCorrectionCoefficients[0] + this.offsetCorrection;

        //Apply offset corrected coefficients to sensor pressure
        final double correctedSensor = MathUtils.hornerPolynomialSolverAscendingPower(
                atmospherePoint.getSensorPressure(),
                offsetCorrectionCoefficients
        );
        this.correctedError = correctedSensor - atmospherePoint.getReferencePressure();
        this.isCorrectedWithinTolerance = Math.abs(correctedError) <= ACCEPTANCE_TOLERANCE;
    }

    public RSKDataset getDataset() {
        return dataset;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public Pa10PressureData getAtmosphereData() {
        return atmospherePoint;
    }

    public double getAtmosphereReferencePressure() {
        return atmospherePoint.getReferencePressure();
    }

    /**
     * Recomputes the applied value from the original coefficients on every call instead of reading
     * a stored field.
     */
    public double getAtmosphereSensorPressure() {
        return MathUtils.hornerPolynomialSolverAscendingPower(
                atmospherePoint.getSensorPressure(),
                initialCoefficients
        );
    }

    public double getAtmosphericPressureUncorrectedError() {
        return uncorrectedError;
    }

    public boolean isAtmosphericPressureWithinTolerance() {
        return isAtmosphericPressureWithinTolerance;
    }

    public boolean isAtmosphericStandardDeviationValid() {
        return isAtmosphericStandardDeviationValid;
    }

    public double getSensorStandardDeviationTolerance() {
        return STDDEV_TOLERANCE;
    }

    public double getAcceptanceTolerance() {
        return ACCEPTANCE_TOLERANCE;
    }

    public double getOffsetCorrection() {
        return offsetCorrection;
    }

    /**
     * Returns a copy so callers cannot change the stored corrected coefficients.
     */
    public double[] getOffsetCorrectionCoefficients() {
        return this.offsetCorrectionCoefficients.clone();
    }

    public double getFullScaleOffsetCorrectedError()
    {
        return correctedError;
    }

    public boolean isCorrectedWithinTolerance() {
        return isCorrectedWithinTolerance;
    }

    /**
     * Compares the corrected constant coefficient with zero; for example, c0 0.5 plus offset 0.01
     * gives 0.51 and true.
     */
    public boolean isOffsetAdjusted() {
        return this.offsetCorrectionCoefficients[0] != 0;
    }

    public Paa10PcalPdfCertificateInformation getCertificateInformation() {
        return certificateInformation;
    }

    public boolean isCalibrationRequired() {
        return false;
    }

    /**
     * Schedules the job built in the constructor and returns it so callers can wait on it; every
     * call schedules that same job instance.
     */
    public Job save() {
        saveCalibrationJob.schedule();
        return saveCalibrationJob;
    }

    /**
     * A one-element list: the atmosphere point converted with both the initial and the corrected
     * coefficient sets.
     */
    private List<PressureAdjustmentData> getFullScaleAdjustmentData(){
        return List.of(
                atmospherePoint.toPressureAdjustmentData(initialCoefficients, offsetCorrectionCoefficients, 0)
        );
    }

    /**
     * Keeps only the data reader's pcal sources flagged as reference barometers and looks up each
     * serial as reference equipment; a serial with no match adds nothing.
     */
    private List<ReferenceStandardEquipment> getReferenceList(final RSKDataset dataset){
        return dataset.getDataReader().getPcalSources().stream().filter(
                pcalSource -> pcalSource.isReferenceBarometer()
        ).flatMap(
                pcalSource -> ReferenceStandardEquipment.getBarometer(pcalSource.getSerial()).stream()
        ).collect(
                Collectors.toCollection(ArrayList::new)
        );
    }
}
