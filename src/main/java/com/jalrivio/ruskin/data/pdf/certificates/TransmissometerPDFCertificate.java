package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.pdf.PdfContent;

import java.io.IOException;

/**
 * Adds custom Transmissometer information to the dissolved oxygen PDF Certificate.
 */
public class TransmissometerPDFCertificate extends DissolvedOxygenPDFCertificate {

    private static final String TITLE_TEXT = "Transmittance Calibration Certificate";
    /**
     * The trailing newlines pad every heading to the same number of lines.
     */
    private static final String[] CORE_DATA_HEADINGS = {"Reference\nmethod\n", "Reference\n(Tr)\n", "Voltage\nRatio, Vr\n"};

    protected final DissolvedOxygenCalibrationCertificateInformation calibrationInfo;

    /**
     * Returns a non-null certificate instance for the specified data.
     *
     * @param calibrationInfo all of the relevant information for the calibration
     * @return a non-null certificate
     * @throws IOException if resources to be embedded cannot be loaded correctly
     */
    public static TransmissometerPDFCertificate getCertificate(final DissolvedOxygenCalibrationCertificateInformation calibrationInfo) throws IOException {
        TransmissometerPDFCertificate certificate = new TransmissometerPDFCertificate(calibrationInfo);
        certificate.buildCertificate();
        return certificate;
    }

    /**
     * Constructs a new transmissometer certificate with the given calibration information.
     * @param calibrationInfo the calibration data and relevant information
     */
    private TransmissometerPDFCertificate(final DissolvedOxygenCalibrationCertificateInformation calibrationInfo) {
        super(calibrationInfo);
        // Kept here as well as in the superclass so this class can reach the serial number.
        this.calibrationInfo = calibrationInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PdfContent getEquations() throws IOException {
        // The 0.3 is the scale at which the embedded equation page is drawn.
        return getEquation("icons/factory/certificate/Trans_Equation.pdf", 0.3f);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getCoreDataHeadings() {
        // A copy is returned so callers cannot change the shared static headings.
        return CORE_DATA_HEADINGS.clone();
    }

    @Override
    protected String getMetadataTitle() {
        return calibrationInfo.getSerialNumber() + " " + "Transmittance calibration";
    }

    @Override
    protected String getSubject() {
        return calibrationInfo.getSerialNumber() + " " + "Transmittance calibration";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return TITLE_TEXT;
    }
}
