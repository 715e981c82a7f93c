package com.jalrivio.ruskin.data.pdf.certificates;

/**
 * Container for the information common to all Landscape certificates ({@link LandscapePdfCertificate}).
 *
 */
public class LandscapeCertificateInformation extends GeneralCalibrationCertificateInformation {

    /**
     * The certificate number
     */
    private String certificateNo = "";
    /**
     * The facility where the certificate was produced
     */
    private String facility = "";
    /**
     * The instrument part number
     */
    private String partNumber = "";
    /**
     * The pressure rating for this instrument
     */
    private String pressureRating = "";

    /** Default constructor. */
    public LandscapeCertificateInformation() {
        // Every field here defaults to an empty string, and the setters map null to empty, so
        // getters never return null.
        super();
    }

    /**
     * Copy constructor.
     *
     * @param info the copy
     */
    public LandscapeCertificateInformation(final LandscapeCertificateInformation info) {
        // The strings are shared with the source object; both sides hold the same immutable
        // values.
        super(info);
        certificateNo = info.certificateNo;
        facility = info.facility;
        partNumber = info.partNumber;
        pressureRating = info.pressureRating;
    }

    public String getCertificateNo() {
        return certificateNo;
    }

    public String getFacility() {
        return facility;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public String getPressureRating() {
        return pressureRating;
    }

    public void setCertificateNo(final String certificateNo) {
        this.certificateNo = certificateNo == null ? "" : certificateNo;
    }

    public void setFacility(final String facility) {
        this.facility = facility == null ? "" : facility;
    }

    public void setPartNumber(final String partNumber) {
        this.partNumber = partNumber == null ? "" : partNumber;
    }

    public void setPressureRating(final String pressureRating) {
        this.pressureRating = pressureRating == null ? "" : pressureRating;
    }
}
