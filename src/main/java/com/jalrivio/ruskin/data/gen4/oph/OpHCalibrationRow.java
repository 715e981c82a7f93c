package com.jalrivio.ruskin.data.gen4.oph;

/**
 * Row describing one plateau of the OpH calibration table.
 *
 * <p>Carries the plateau measurements and the calibrated pH, and exposes the noise check
 * ({@link #rSigmaWithinCriteria}) against the threshold from {@link OpHCalibrationModel}.
 */
public record OpHCalibrationRow(String plateauName, double referencePh, double opticalAverage,
        double opticalSigma, double temperatureAverage, double temperatureSigma, double salinity,
        double calibratedPh) {

    /**
     * @return {@code true} when the plateau's optical sigma (in R units) does not exceed the maximum noise
     *         the criteria allow
     */
    public boolean rSigmaWithinCriteria() {
        // Inclusive comparison: a sigma exactly equal to the threshold passes.
        return opticalSigma <= OpHCalibrationModel.noiseMaxRSigma();
    }
}
