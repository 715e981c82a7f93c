/*
 * Builds a transmissometer calibration record and its PDF certificate from the certificate info
 * held in the inherited parser state, reusing the parent parser's reading of the sheet.
 * getCalibration fills the record once and caches it in sfCalibration, calling getPDFBytes for the
 * certificate body. getPDFBytes renders the certificate once, caches the bytes in pdfBytes and
 * hands out copies.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TransmissometerPDFCertificate;

import java.io.IOException;

import org.apache.log4j.Logger;

public class TransmissometerExcelParser extends DissolvedOxygenExcelParser {

	private static final Logger LOG = Logger.getLogger(TransmissometerExcelParser.class);

	@Override
	public SFCalibration getCalibration(boolean requiresApproval) throws IOException {

		// Later calls return the cached record unchanged, even if requiresApproval differs from
		// the first call.
		if (sfCalibration != null) {

			return sfCalibration;
		}

		sfCalibration = new SFCalibration();
		sfCalibration.setCoreCoefficients(info.getCoefficients());

		// Correction coefficients are copied only when the info has them; otherwise the record's
		// field is left as it was.
		if (info.getCorrectionCoefficients() != null) {

			sfCalibration.setCorrectionCoefficients(info.getCorrectionCoefficients());
		}

		sfCalibration.setCertificateBody(getPDFBytes(requiresApproval));

		// For example, serial "12345" and channel 2 give "12345_Trans_2_" followed by the
		// formatted measurement date and ".pdf".
		String fileName = getSerial() + "_Trans_" + getChannelIndex() + "_"
				+ TimeUtils.formatInstantForFilename(info.getMeasurementDate()) + ".pdf";

		sfCalibration.setCertificateName(fileName);

		// A Salesforce lookup failure is only logged, so the record is still returned with the
		// operator, the approver, or both left unset.
		try {

			SFTechnician operator = SalesforceManager.getTechnician(info.getOperator());
			sfCalibration.setOperator(operator.getId());

			if (!requiresApproval) {

				SFTechnician approver = SalesforceManager.getTechnician(info.getApprover());
				sfCalibration.setApprover(approver.getId());
			}

		} catch (SalesforceException e) {

			LOG.error(e.getMessage());
		}

		sfCalibration.setCalibrationDate(info.getMeasurementDate());
		sfCalibration.setIssueDate(info.getIssueDate());
		sfCalibration.setDateStoredInLogger(info.getMeasurementDate());
		sfCalibration.setDescription("Created with Ruskin xls to pdf converter");

		return sfCalibration;
	}

	@Override
	public byte[] getPDFBytes(boolean requiresApproval) throws IOException {

		if (pdfBytes == null) {

			TransmissometerPDFCertificate cert = TransmissometerPDFCertificate.getCertificate(info);
			cert.renderContent();

			pdfBytes = cert.getBytes();

			if (!requiresApproval) {

				// Add the approver signature to the bytes
				pdfBytes = PdfCertificate.addApproverSignatureToCurrentDocument(pdfBytes, info.getApprover());
			}
		}

		// A copy is returned so callers cannot change the cached bytes; if rendering produced
		// null, an empty array comes back.
		return pdfBytes == null ? new byte[0] : pdfBytes.clone();
	}
}
