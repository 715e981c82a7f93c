package com.jalrivio.ruskin.data.pdf.certificates;

import java.util.Optional;

/**
 * A {@link PortraitPdfCertificate} for optical instrument calibrations.
 */
public abstract class OpticalPDFCertificate extends PortraitPdfCertificate {

	/**
	 * Creates a PDF certificate that will display an optical instrument calibration.
	 */
	protected OpticalPDFCertificate() {
		this(false);
	}

	/**
	 * Creates a PDF certificate that will display an optical instrument calibration.
	 * @param isLandscape a flag that indicates whether the PDF certificate will have landscape orientation or not.
	 */
	protected OpticalPDFCertificate(boolean isLandscape) {
		super(isLandscape);
	}
	
	/**
	 * Concrete subclasses will return their specific calibration information object, which
	 * supplies the marketing name, serial number, sensor, sensor serial number, channel index
	 * and channel ranging information.
	 * @return the specific calibration information object for the subclass.
	 */
	protected abstract <T extends OpticalCalibrationCertificateInformation> T getCalibrationInformation();
	
	@Override
	protected String getInstrumentInfoString() {
		StringBuilder builder = new StringBuilder();
		OpticalCalibrationCertificateInformation information = getCalibrationInformation();
		builder.append(information.getMarketingName()).append("    s/n: ").append(information.getSerialNumber()).append("\n");
		// The sensor line is shown only when a sensor serial exists, even if getSensor is null.
		// Example: "Sensor: X s/n: 12".
		Optional.ofNullable(information.getSensorSerial()).ifPresent(sensor -> {
			builder.append("Sensor: ").append(information.getSensor());
			builder.append(" s/n: ").append(information.getSensorSerial());
			// The platform line separator is used here, while the other lines use "\n".
			builder.append(System.lineSeparator());
		});
		builder.append("Channel: ").append(information.getChannelIndex());
		// The range is appended only for ranging channels that have a ranging value, for example
		// "Channel: 2    Range: auto".
		if (information.isRangingChannel() && information.getChannelRanging() != null) {
			builder.append("    Range: ").append(information.getChannelRanging());
		}
		return builder.toString();
	}

}
