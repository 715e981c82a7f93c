/*
 * Holds turbidity calibration data for certificates, stored as the Tridente subtype, plus a units
 * string that is FTU until setUnits replaces it.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.TridenteTurbidityCalibrationData;
import com.jalrivio.ruskin.data.calibration.TurbidityCalibrationData;

public class Stm32TurbidityCalibrationCertificateInformation extends TurbidityCalibrationCertificateInformation {

    private TridenteTurbidityCalibrationData data;
    private String units = "FTU"; // default value

    @Override
    public TridenteTurbidityCalibrationData getData() {
        return data;
    }

    @Override
    public String getUnits() {
        return units;
    }

    @Override
    public void setData(TurbidityCalibrationData data) {
        // The cast throws ClassCastException for any other TurbidityCalibrationData subtype, while
        // null is accepted and stored.
        this.data = (TridenteTurbidityCalibrationData) data;
    }

    @Override
    public void setUnits(String units) {
        this.units = units;
    }
}
