package com.jalrivio.ruskin.calibration.gcal;

/**
 * The optical signal and optical reference standard deviations measured on a plateau.
 */
public record PlateauNoise( String plateau, double signalStandardDeviation, double referenceStandardDeviation )
{
}
