package com.jalrivio.ruskin.data.gen4.calibration;

/**
 * Holds one channel's calibration date in milliseconds, its equation, core and correction
 * coefficients and channel indices. Record equality compares the arrays by reference.
 */
public record SensorChannelCalibration(long calDateMillis, String equation, double[] core, double[] correction, int[] channelIndices) {
}
