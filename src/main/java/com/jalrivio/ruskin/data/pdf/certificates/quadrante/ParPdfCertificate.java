/*
 * Specializes the shared irradiance certificate for PAR sensors: it supplies PPF density headings,
 * µmol/m²/s units, one fixed equation asset and the title, and widens the spacing after the
 * results block. Instances are created only through getCertificate, which builds the certificate
 * before returning it.
 */
package com.jalrivio.ruskin.data.pdf.certificates.quadrante;

import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;

import java.io.IOException;

/**
 * PAR calibration certificate generator.
 * <p>
 * Note: Derived classes must invoke {@link PdfCertificate#buildCertificate()} in order to build a certificate!
 */
public class ParPdfCertificate extends IrradiancePdfCertificate {

    /**
     * Five headings in the column order written by addCoreDataPoints; the %s and %n placeholders
     * are left for headersWithUnits in the base class.
     */
    private static final String[] CORE_DATA_TABLE_HEADINGS = new String[]{
            "Reference PPF Density (%s)",
            "Voltage ratio, V",
            "Temperature, T%n(°C)",
            "Measured PPF Density, PPF_c%n(%s)",
            "Calibration error (%s)"};
    private static final String[] TEMP_CORRECTION_TABLE_HEADERS = new String[]{
            "Temperature (ITS-90)",
            "Voltage ratio, V",
            "Measured PPF Density, PPF_c%n(%s)"};

    public static ParPdfCertificate getCertificate(
            final IrradianceCalibrationData data
    ) throws IOException {
        ParPdfCertificate certificate = new ParPdfCertificate( data );
        certificate.buildCertificate();
        return certificate;
    }

    /**
     * Private, so callers always get an already built certificate from getCertificate.
     */
    private ParPdfCertificate( final IrradianceCalibrationData data ) {
        super( data );
    }


    @Override
    protected PdfParagraph getCalibrationInfo() throws IOException {
        // Same layout as the base version, except 40 rather than 20 spacing after the paragraph.
        PdfParagraph paragraph = new PdfParagraph( HELVETICA_8_NORMAL );

        PdfTable table = new PdfTable( 1 );
        table.setWidthPercentage( 90 );
        table.setHorizontalAlignment( 1 );
        table.addCell( createResultsTable() );
        paragraph.add( table );
        paragraph.setSpacingAfter( 40 );

        return paragraph;
    }

    @Override
    protected String getChannelUnits() {
        return "µmol/m\u00B2/s";
    }

    @Override
    protected String[] getCoreDataTableHeaders() {
        return CORE_DATA_TABLE_HEADINGS;
    }

    @Override
    protected PdfContent getEquations() throws IOException {
        // The same equation asset is used whatever calibration equation type the data holds.
        return getEquation("icons/factory/certificate/corr_irr2_ppfdensity.pdf", 0.25f);
    }

    @Override
    protected String[] getTempCorrectionTableHeaders() {
        return TEMP_CORRECTION_TABLE_HEADERS;
    }

    @Override
    public String getTitle() {
        return "PAR Calibration Certificate";
    }


}
