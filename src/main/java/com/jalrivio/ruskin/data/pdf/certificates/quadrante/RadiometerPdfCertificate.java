/*
 * Specializes the shared irradiance certificate for radiometers, supplying irradiance headings,
 * µW/cm²/nm units, the title and an equation chosen from the data's calibration equation type.
 * getCertificate constructs and builds in one call; the constructor is protected, so subclasses
 * can also use it.
 */
package com.jalrivio.ruskin.data.pdf.certificates.quadrante;

import com.jalrivio.ruskin.data.pdf.PdfContent;

import java.io.IOException;

/**
 * Radiometry L2 Certificate
 * <p>
 * Note: Derived classes must invoke {@link PdfCertificate#buildCertificate()} in order to build a certificate!
 */
public class RadiometerPdfCertificate extends IrradiancePdfCertificate {

    /**
     * Five headings matching the five columns of the optical-power table; the three temperature
     * headings below match the three-column correction table.
     */
    private static final String[] CORE_DATA_TABLE_HEADINGS = new String[]{
            "Reference Irradiance (%s)",
            "Voltage ratio, V",
            "Temperature, T%n(°C)",
            "Measured%nIrradiance, Irr_c%n(%s)",
            "Calibration error (%s)"};
    private static final String[] TEMP_CORRECTION_TABLE_HEADERS = new String[]{
            "Temperature (ITS-90)",
            "Voltage ratio, V",
            "Measured%nIrradiance, Irr_c%n(%s)"};

    protected RadiometerPdfCertificate( final IrradianceCalibrationData data ) {
        super( data );
    }

    public static RadiometerPdfCertificate getCertificate( final IrradianceCalibrationData data ) throws IOException {
        RadiometerPdfCertificate certificate = new RadiometerPdfCertificate( data );
        certificate.buildCertificate();
        return certificate;
    }

    @Override
    protected String[] getCoreDataTableHeaders() {
        return CORE_DATA_TABLE_HEADINGS;
    }

    @Override
    protected PdfContent getEquations() throws IOException {
        // Only corr_irr and corr_irr2 are accepted; any other string throws
        // IllegalArgumentException, and a null type throws NullPointerException from the string
        // switch.
        switch ( getData().getCalibrationEquationType() ) {
            case "corr_irr":
                return getEquation( "icons/factory/certificate/corr_irr.pdf", 0.25f );
            case "corr_irr2":
                return getEquation( "icons/factory/certificate/corr_irr2.pdf", 0.25f );
            default:
                throw new IllegalArgumentException( "Unknown radiometer calibration equation type" );
        }
    }

    @Override
    protected String[] getTempCorrectionTableHeaders() {
        return TEMP_CORRECTION_TABLE_HEADERS;
    }

    @Override
    public String getTitle() {
        return "Radiometer Calibration Certificate";
    }

    @Override
    protected String getChannelUnits() {
        return "µW/cm\u00B2/nm";
    }
}
