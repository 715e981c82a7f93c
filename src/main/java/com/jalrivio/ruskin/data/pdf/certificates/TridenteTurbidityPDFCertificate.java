package com.jalrivio.ruskin.data.pdf.certificates;

import java.io.IOException;

/**
 * Turbidity certificate for a Tridente turbidity channel: the Tridente (STM32) turbidity layout,
 * with the core data and coefficients side by side, a black cover row and Formazin solution rows.
 */
public class TridenteTurbidityPDFCertificate extends CodaTuPdfCertificate {

	/**
	 * Protected so certificates come from getCertificate, which also builds them.
	 */
	protected TridenteTurbidityPDFCertificate(Stm32TurbidityCalibrationCertificateInformation calibration) {
		super(calibration);
	}

	/**
	 * Return a turbidity certificate for the Tridente channel calibrated.
	 *
	 * @param calibSheet the calibration sheet with the calibration results
	 * @return the built certificate
	 * @throws IOException when the certificate cannot be built
	 */
	public static TridenteTurbidityPDFCertificate getCertificate(Stm32TurbidityCalibrationCertificateInformation calibSheet) throws IOException {
		TridenteTurbidityPDFCertificate certificate = new TridenteTurbidityPDFCertificate(calibSheet);
		// The certificate is built before it is returned. An IOException from building reaches the
		// caller, and then no certificate is returned.
		certificate.buildCertificate();
		return certificate;
	}
}
