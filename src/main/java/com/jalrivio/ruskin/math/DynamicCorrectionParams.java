package com.jalrivio.ruskin.math;

import com.jalrivio.ruskin.data.model.sample.Sample;

import static java.lang.Math.exp;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;

/**
 * Caches values required to calculate dynamically corrected salinity
 */
public class DynamicCorrectionParams {
    private final double samplingRate;
    private final double deltaT;
    private final double alphaA;
    private final double alphaE;
    private final double tauA;
    private final double tauE;
    private final double ctCoeffA;
    private final double ctCoeffE;
    private final double ascentRateMin;
    private final double ascentRateMax;
    private final double ascentRateCutoff;
    /**
     * The alpha, tau, ctCoeff, cteA and cteB fields below are 0 until setPressure is first called.
     */
    private double ascentRate;
    private double alpha;
    private double tau;
    private double ctCoeff;
    private double cteA;
    private double cteB;
    private final double phi;
    private double previousAscentRate;
    private double previousPressure;
    private double previousTemperatureCorrected;
    private double previousTemperatureShort;
    private Sample sampleN;
    private Sample sampleNp1;

    /**
     * See {@code DynamicCorrection#getDynamicCorrectionParams}
     *
     * @param samplingRate The rate, in samples per second
     * @param deltaT the delta t coefficient
     * @param alphaA the alpha A coefficient
     * @param alphaE the alpha E coefficient
     * @param tauA the tau A coefficient
     * @param tauE the tau E coefficient
     * @param ctcoeffA the conductivity A coefficient
     * @param ctcoeffE the conductivity E coefficient
     * @param ascentRateMin the ascent rate min threshold
     * @param ascentRateMax the ascent rate max threshold
     * @param ascentRateCutoff the cutoff frequency of the ascent rate filter, this
     *                         value controls how much inertia the ascent rate has when updating
     * @param correctedTemperature The corrected temperature of the last sample,
     *                             {@code Double.NaN} if there is no previous sample
     * @param temperatureShort high frequency component for correcting temperature and salinity
     * @param pressure pressure of last sample
     * @param ascentRate The calculated ascent rate
     */
    public DynamicCorrectionParams(double samplingRate, double deltaT,
                                   double alphaA, double alphaE, double tauA, double tauE,
                                   double ctcoeffA, double ctcoeffE,
                                   double ascentRateMin, double ascentRateMax, double ascentRateCutoff,
                                   double correctedTemperature, double temperatureShort,
                                   double pressure, double ascentRate) {
        this.samplingRate = samplingRate;
        this.deltaT = deltaT;
        this.alphaA = alphaA;
        this.alphaE = alphaE;
        this.tauA = tauA;
        this.tauE = tauE;
        this.ctCoeffA = ctcoeffA;
        this.ctCoeffE = ctcoeffE;
        this.ascentRateMin = ascentRateMin;
        this.ascentRateMax = ascentRateMax;
        this.ascentRateCutoff = ascentRateCutoff;
        this.previousTemperatureCorrected = correctedTemperature;
        this.previousTemperatureShort = temperatureShort;
        this.previousPressure = pressure;
        this.previousAscentRate = ascentRate;

        final int lagIndex = (int) (samplingRate * deltaT);
        // Same fraction of a sample period as computed in getCorrectedTemperature. For example, 8
        // Hz and 0.35 s give lagIndex 2 and phi (0.35 - 0.25) * 8 = 0.8.
        phi = (deltaT - (lagIndex / samplingRate)) * samplingRate;
    }

    public double getAscentRate() {
        return ascentRate;
    }

    public double getAscentRateCutoff() {
        return ascentRateCutoff;
    }

    public double getCtCoeff() {
        return ctCoeff;
    }

    public double getCteA() {
        return cteA;
    }

    public double getCteB() {
        return cteB;
    }

    public double getDeltaT() {
        return deltaT;
    }

    public double getPhi() {
        return phi;
    }

    public double getSamplingRate() {
        return samplingRate;
    }

    public double getTau() {
        return tau;
    }

    public double getPreviousAscentRate() {
        return previousAscentRate;
    }

    public double getPreviousPressure() {
        return previousPressure;
    }

    public double getPreviousTemperatureCorrected() {
        return previousTemperatureCorrected;
    }

    public Sample getSampleN() {
        return sampleN;
    }

    public Sample getSampleNp1() {
        return sampleNp1;
    }

    public double getPreviousTemperatureShort() {
        return previousTemperatureShort;
    }

    /**
     * If the previous corrected temperature or the previous temperature short is
     * {@code Double.NaN}, then the dynamic correction calculation is invalid
     *
     * @return true iff this dynamic correction is in a valid state
     */
    public boolean isValid() {
        // NaN in either previous value means there is no earlier sample to continue the recursive
        // filter from.
        if (Double.isNaN(previousTemperatureCorrected) || Double.isNaN(previousTemperatureShort)) {
            return false;
        }
        return true;
    }

    /**
     * Calculates the factors needed for {@code DynamicCorrection#getCorrectedSalinity}
     * based on the provided pressure value
     *
     * @param presChannelValue The pressure channel value of the target (present) record
     */
    public void setPressure(double presChannelValue) {
        // Low pass filter coefficient for the exponentially weighted moving average filter
        // that uses the previous ascent rate and the delta pressure
        final double IIRFilter = 1.0 - exp(-2.0 * Math.PI * ascentRateCutoff / samplingRate);

        // Calculate current rate of ascent from previous ascent rates and pressures and sample rates
        ascentRate = ((1.0 - IIRFilter) * previousAscentRate) + (IIRFilter * (presChannelValue - previousPressure) * samplingRate);
        // Clamped before the power laws, so extreme or negative rates cannot drive pow() out of
        // the calibrated range. The unclamped value is still kept as ascentRate.
        final double ascentRateBounded = min(max(ascentRate, ascentRateMin), ascentRateMax);
        final double nyquistFrequency = 0.5 * samplingRate;

        // Calculate and cache the ctcoeff, dynamic salinity coefficient
        ctCoeff = ctCoeffA * pow(ascentRateBounded, ctCoeffE);
        alpha = alphaA * pow(ascentRateBounded, alphaE);
        tau = tauA * pow(ascentRateBounded, tauE);

        // Calculate the recursive coefficients
        cteA = (4.0 * nyquistFrequency * alpha * tau) / (1.0 + (4.0 * nyquistFrequency * tau));
        // cteA and cteB are the coefficients of the recursive short-term filter used in
        // getCorrectedSalinity. With 4 * nyquist = 2 * samplingRate, cteA = 2fs*alpha*tau / (1 +
        // 2fs*tau).
        cteB = 1.0 - (2.0 * cteA / alpha);
    }

    public void setPreviousAscentRate(double previousAscentRate) {
        this.previousAscentRate = previousAscentRate;
    }

    public void setPreviousPressure(double previousPressure) {
        this.previousPressure = previousPressure;
    }

    public void setPreviousCorrectedTemperature(double previousTemperatureCorrected) {
        this.previousTemperatureCorrected = previousTemperatureCorrected;
    }

    public void setPreviousTemperatureShort(double previousTemperatureShort) {
        this.previousTemperatureShort = previousTemperatureShort;
    }

    public void setSampleN(Sample sampleN) {
        this.sampleN = sampleN;
    }

    public void setSampleNp1(Sample sampleNp1) {
        this.sampleNp1 = sampleNp1;
    }
}
