/*
 * Saves a PA10 calibration through the base save job, then publishes a certificate for the serial
 * and channel once the save has succeeded. The certificate type depends on the validation data's
 * correction method. setCertificateNumber writes into that data's certificate information, which
 * getCertificate then reads.
 */
package com.jalrivio.ruskin.calibration.validation.pa10;

import com.jalrivio.ruskin.common.job.calibration.SaveCalibrationJob;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.pdf.certificates.KellerCertificatePublisher;
import com.jalrivio.ruskin.data.pdf.certificates.Pa10CorrectionCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.Pa10VerificationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;

import java.io.IOException;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class SavePa10CalibrationJob extends SaveCalibrationJob {

    private final Pa10PressureCalibrationValidationData data;
    private final String serialId;
    private final int channelIndex;

    public SavePa10CalibrationJob(String serialId, String model, int channelIndex, L2RuskinChannel channel, Pa10PressureCalibrationValidationData data) {
        super(serialId, model, channelIndex, channel);
        this.data = Objects.requireNonNull(data, "data cannot be null");
        this.serialId = serialId;
        this.channelIndex = channelIndex;
        // Marks this as a system job under the Eclipse Jobs API, which keeps it out of the usual
        // progress views.
        setSystem(true);
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
    	final IStatus status = super.run(monitor);
    	// Publishing happens only after a successful save; the base job always returns OK and
    	// reports a failed save through isSaveSucceeded.
    	if (isSaveSucceeded()) {
    		KellerCertificatePublisher.publish(serialId, channelIndex);
    	}
    	return status;
    }

    @Override
    public PdfCertificate getCertificate() throws IOException {
        // OFFSET correction yields a verification certificate, and every other method yields a
        // correction certificate.
        if (data.getCorrectionMethod() == Pa10CorrectionMethod.OFFSET) {
            return Pa10VerificationCertificate.getPa10VerificationCertificate(data.getCertificateInformation());
        }
        return Pa10CorrectionCertificate.getPa10CorrectionCertificate(data.getCertificateInformation());
    }

    @Override
    protected void setCertificateNumber(String certificateNumber) {
        // Writes into the shared certificate information object, so certificates that
        // getCertificate builds afterwards carry this number.
        data.getCertificateInformation().setCertificateId(certificateNumber);
    }
}
