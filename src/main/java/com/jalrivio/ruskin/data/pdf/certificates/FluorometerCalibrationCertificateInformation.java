/*
 * Adds fluorometer calibration data to the inherited optical certificate information; the field
 * stays null until setData is called.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.FluorometerCalibrationData;

public class FluorometerCalibrationCertificateInformation extends OpticalCalibrationCertificateInformation {

    private FluorometerCalibrationData data;

    public FluorometerCalibrationData getData() {
        return data;
    }

    public void setData(FluorometerCalibrationData data) {
        this.data = data;
    }
}
