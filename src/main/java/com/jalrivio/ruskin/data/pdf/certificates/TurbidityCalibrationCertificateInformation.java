package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.TurbidityCalibrationData;

/**
 * Optical certificate information for a turbidity sensor: its calibration data, which may be null
 * until set, and the measurement units, NTU until set.
 */
public class TurbidityCalibrationCertificateInformation extends OpticalCalibrationCertificateInformation {

	/**
	 * Null until setData is called, and getData returns null until then.
	 */
	private TurbidityCalibrationData data;
	private String units = "NTU";

	public TurbidityCalibrationData getData() {
		return data;
	}

	public String getUnits() {
		return units;
	}

	public void setData(TurbidityCalibrationData data) {
		this.data = data;
	}

	public void setUnits(String units) {
		this.units = units;
	}
}
