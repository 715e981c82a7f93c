/*
 * Saves a PAA10 verification certificate through the shared save job and, only if the save
 * succeeded, publishes it for the same serial and channel. The certificate is rendered from the
 * validation data's certificate information, and the assigned certificate number is written into
 * that same object.
 */
package com.jalrivio.ruskin.calibration.validation.paa10;

import com.jalrivio.ruskin.common.job.calibration.SaveCalibrationJob;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.pdf.certificates.KellerCertificatePublisher;
import com.jalrivio.ruskin.data.pdf.certificates.Paa10VerificationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;

import java.io.IOException;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class SavePaa10CalibrationJob extends SaveCalibrationJob {

    private final Paa10PressureCalibrationValidationData data;
    private final String serialId;
    private final int channelIndex;

    public SavePaa10CalibrationJob(
            final String serialId,
            final String model,
            final int channelIndex,
            final L2RuskinChannel channel,
            final Paa10PressureCalibrationValidationData data){
        super(serialId,model,channelIndex,channel);
        this.data = Objects.requireNonNull(data, "data cannot be null");
        this.serialId = serialId;
        this.channelIndex = channelIndex;
        // Marked as a system job, which the Eclipse Jobs API keeps out of the default progress
        // display.
        this.setSystem(true);
    }

    @Override
    protected IStatus run(final IProgressMonitor monitor){
        final IStatus status = super.run(monitor);
        // Publishing runs only when the save succeeded; the base job always returns OK and reports
        // a failed save through isSaveSucceeded.
        if (isSaveSucceeded()) {
            KellerCertificatePublisher.publish(this.serialId, this.channelIndex);
        }
        return status;
    }

    /**
     * Builds the PDF from the validation data's certificate information on each call, so it
     * carries the certificate number once setCertificateNumber has stored it.
     */
    @Override
    public PdfCertificate getCertificate() throws IOException {
        return Paa10VerificationCertificate.getPaa10VerificationCertificate(data.getCertificateInformation());
    }

    /**
     * Writes into the shared certificate information, not into a field of this job.
     */
    @Override
    protected void setCertificateNumber(final String certificateNumber) {
        data.getCertificateInformation().setCertificateId(certificateNumber);
    }
}
