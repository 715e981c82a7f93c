package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.certificates.tables.ReferenceStandardsAndMaterialsWithIdTable;

import java.io.IOException;

/**
 * A {@link CodaChlaPdfCertificate} for chlorophyll channels in Tridente calibrations. There is also an option to
 * use the older style (435) chlorophyll standard, which sets a different tolerance value.
 */
public class TridenteChlorophyllCalibrationCertificate extends CodaChlaPdfCertificate {

    /**
     * Returns a non-null certificate instance for the specified data.
     *
     * @param calibrationInfo all of the relevant information for the calibration
     * @return a non-null certificate
     * @throws IOException if resources to be embedded cannot be loaded correctly
     */
    public static TridenteChlorophyllCalibrationCertificate getChlaCertificate(final OpticalFluorometerCalibrationCertificateInformation calibrationInfo) throws IOException {
        TridenteChlorophyllCalibrationCertificate certificate = new TridenteChlorophyllCalibrationCertificate(calibrationInfo);
        certificate.buildCertificate();
        return certificate;
    }

    /**
     * Returns a non-null certificate instance for the specified data, using the 435 style chlorophyl standard
     * with a tolerance value of 20.
     *
     * @param calibrationInfo all of the relevant information for the calibration
     * @return a non-null certificate
     * @throws IOException if resources to be embedded cannot be loaded correctly
     */
    public static TridenteChlorophyllCalibrationCertificate getChla435Certificate(final OpticalFluorometerCalibrationCertificateInformation calibrationInfo) throws IOException {
        // This changes the caller's information object before the certificate is built, so the
        // tolerance of 20 stays with it afterwards.
        TridenteChlorophyllCalibrationCertificate certificate = new TridenteChlorophyllCalibrationCertificate(getChlorophyl435Information(calibrationInfo));
        certificate.buildCertificate();
        return certificate;
    }

    /**
     * Constructor.
     *
     * @param calibrationInfo {@link OpticalFluorometerCalibrationCertificateInformation}
     */
    protected TridenteChlorophyllCalibrationCertificate(final OpticalFluorometerCalibrationCertificateInformation calibrationInfo) {
        super(calibrationInfo);
    }

    /**
     * Returns the provided {@link OpticalFluorometerCalibrationCertificateInformation} with the tolerance value set to 20.
     *
     * @param calibrationInfo {@link OpticalFluorometerCalibrationCertificateInformation}
     * @return the provided {@link OpticalFluorometerCalibrationCertificateInformation}
     */
    private static OpticalFluorometerCalibrationCertificateInformation getChlorophyl435Information(final OpticalFluorometerCalibrationCertificateInformation calibrationInfo) {
        // Sets the value on the object passed in and returns that same object, not a copy.
        calibrationInfo.setToleranceValue(20.0F);
        return calibrationInfo;
    }

    /**
     * Adds the table of reference standards and equipment used for the calibration.
     *
     * {@inheritDoc}
     */
    @Override
    protected void addReferenceStandardEquipmentInformation(PdfParagraph paragraph) {
        PdfParagraph referenceParagraph = new PdfParagraph("", null, 1, 0);
        referenceParagraph.setIndentationLeft(10f);

        ReferenceStandardsAndMaterialsWithIdTable table = new ReferenceStandardsAndMaterialsWithIdTable();
        // The third entry comes from the calibration; the first two are fixed.
        table.add(ReferenceStandardEquipment.SIGMA_ALDRICH_CHLOROPHYLL, ReferenceStandardEquipment.ALIGENT_UV_SPECTROPHOTOMETER, getCalibrationInformation().getReferenceEquipment());

        referenceParagraph.add(table);
        paragraph.add(referenceParagraph);
    }

    /**
     * Returns a 35%-scale image of the chlorophyll derivation equation.
     *
     * @return a non-null image
     */
    @Override
    protected PdfContent getEquations() throws IOException {
        // The equation page is drawn at 35% scale.
        return getEquation("icons/factory/certificate/chla_deri_pulse3.pdf", 0.35f);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getPlotTitle() {
        return "Calibration Error vs. Chlorophyll-a";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getReferenceType(final int rowNum) {
        // Row 0 is the dark reading. Every other row is labelled as fluorescein.
        if(rowNum == 0){
            return "Black cover";
        }
        return "Fluorescein solution";
    }
}
