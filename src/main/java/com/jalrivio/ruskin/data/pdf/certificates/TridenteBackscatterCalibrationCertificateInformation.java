package com.jalrivio.ruskin.data.pdf.certificates;

/**
 * Stores Tridente backscatter data. It is Tridente turbidity information whose units are those of
 * the backscatter channel, per metre per steradian, until set.
 */
public class TridenteBackscatterCalibrationCertificateInformation extends Stm32TurbidityCalibrationCertificateInformation {

    public TridenteBackscatterCalibrationCertificateInformation() {
        // This replaces any inherited default units; a later setUnits call still wins.
        setUnits("1/m/sr");
    }
}
