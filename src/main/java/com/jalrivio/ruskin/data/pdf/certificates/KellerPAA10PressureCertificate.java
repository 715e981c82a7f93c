/*
 * Reuses the base certificate's layout but plots raw measured pressure with no atmosphere added.
 * It uses a fixed ±0.05 dbar acceptance band and starts the pressure axis just below the lowest
 * point instead of at zero.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.pcal.KellerPressureCalibrationInformation;
import com.jalrivio.ruskin.data.pcal.KellerPressureMeasurement;

import java.io.IOException;

public class KellerPAA10PressureCertificate extends KellerPA10PressureCertificate {

    private static final double ACCEPTANCE_BAND = 0.05;      // +/- 0.05 dbar

    public static KellerPAA10PressureCertificate getCertificate(KellerPressureCalibrationInformation calibrationInfo) throws IOException {
        KellerPAA10PressureCertificate cert = new KellerPAA10PressureCertificate(calibrationInfo);
        cert.buildCertificate();
        return cert;
    }

    public KellerPAA10PressureCertificate(KellerPressureCalibrationInformation calibrationInfo) {
        super(calibrationInfo);
    }

    @Override
    protected double getAbsolutePressure(KellerPressureMeasurement pm) {
        // No barometer or standard atmosphere is added; sorting and plot heights both use this
        // value.
        return pm.getPressure();
    }

    @Override
    protected double getErrorBand() {
        return ACCEPTANCE_BAND;
    }

    @Override
    protected double getPressureAxisMinimum(double minPressure, double lowerFrameMargin) {
        // Example: points from 100 to 1000 give a margin of 45, so the axis starts at 55.
        return minPressure - lowerFrameMargin;
    }
}
