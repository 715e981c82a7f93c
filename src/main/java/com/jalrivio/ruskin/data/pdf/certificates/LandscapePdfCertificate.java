/*
 * Abstract base for landscape certificates that carry a header built from a
 * LandscapeCertificateInformation. buildCertificate first sets the header from the information and
 * the title, then calls createBody, which does nothing here, so subclasses override createBody for
 * content and getTitle for the heading. One constructor takes the information object directly. The
 * other builds the information object from six strings through toInformation, whose landscape
 * setters turn null into an empty string. Operator signatures are ignored, and getBytes returns
 * the parent's byte array.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfHeader;

import java.io.IOException;

/**
 * Abstract certificate implementation with the landscape header.
 *
 */
public abstract class LandscapePdfCertificate extends PdfDocument implements PdfCertificate {

    /** Repository of information: <b>Protected</b> so that subclasses can access it */
    protected final LandscapeCertificateInformation information;

    /**
     * Creates the certificate from the given information.
     */
    public LandscapePdfCertificate(final LandscapeCertificateInformation information) {
        // Page size comes from the runtime options; the remaining arguments are passed to the
        // parent unchanged.
        super(RuntimeOptions.getFacilityDocumentSize(), 30, 30, 20, 20, true);
        this.information = information;
    }

    /**
     * Creates the certificate from the individual header values.
     */
    public LandscapePdfCertificate(
            final String certificateNo,
            final String facility,
            final String marketingName,
            final String partNumber,
            final String pressureRating,
            final String serialId) {
        // Delegates so both constructors end with the same information field.
        this(toInformation(certificateNo, facility, marketingName, partNumber, pressureRating, serialId));
    }

    /**
     * Not implemented as this certificate type doesn't support signatures
     *
     */
    @Override
    public void addOperatorSignature(final String technician) throws IOException {
        // do nothing
    }

    @Override
    public void buildCertificate() throws IOException {
        // The header is set before the body is created, and it takes its title from getTitle, so a
        // subclass override controls the heading.
        setHeader(
                new PdfHeader(
                        information.getCertificateNo(),
                        information.getFacility(),
                        information.getMarketingName(),
                        information.getPartNumber(),
                        information.getPressureRating(),
                        information.getSerialNumber(),
                        getTitle()));
        createBody();
    }

    /**
     * Not implemented, to be filled in subclasses
     *
     * @throws IOException
     */
    @Override
    public void createBody() throws IOException {
    }

    @Override
    public byte[] getBytes() throws IOException {
        // Returns the parent's rendered bytes.
        return getByteArray();
    }

    public String getCertificateNo() {
        return information.getCertificateNo();
    }

    private static LandscapeCertificateInformation toInformation(
            final String certificateNo,
            final String facility,
            final String marketingName,
            final String partNumber,
            final String pressureRating,
            final String serialId) {
        final LandscapeCertificateInformation information = new LandscapeCertificateInformation();
        information.setCertificateNo(certificateNo);
        information.setFacility(facility);
        information.setMarketingName(marketingName);
        information.setPartNumber(partNumber);
        information.setPressureRating(pressureRating);
        information.setSerialNumber(serialId);
        return information;
    }

    /**
     * Renders the document content.
     *
     * @throws IOException
     */
    @Override
    public void renderContent() throws IOException {
        // Delegates to the parent with no extra content.
        super.renderContent();
    }
}
