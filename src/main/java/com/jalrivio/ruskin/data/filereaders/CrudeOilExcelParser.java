/*
 * Makes crude oil certificates from the fluorometer calibration information held by the inherited
 * parser, replacing only the PDF step.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.data.pdf.certificates.CrudeOilPdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.FluorometerCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;

import java.io.IOException;

public class CrudeOilExcelParser extends FluorometerExcelParser {

	/**
	 * Renders a fresh certificate on every call, with no caching; when no approval is required,
	 * the approver's signature is added to the rendered bytes.
	 */
	@Override
	public byte[] getPDFBytes(boolean requiresApproval) throws IOException {
		FluorometerCalibrationCertificateInformation info = getCalibrationCertificateInformation();
		CrudeOilPdfCertificate certificate;

		certificate = CrudeOilPdfCertificate.getCertitficate(info);
		certificate.renderContent();
		return requiresApproval ? certificate.getBytes() : PdfCertificate.addApproverSignatureToCurrentDocument(certificate.getBytes(), info.getApprover());
	}

}
