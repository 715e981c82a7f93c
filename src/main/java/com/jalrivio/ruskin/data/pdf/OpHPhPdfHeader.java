/*
 * Certificate header that passes the shared fields to PdfHeader and adds one more instrument
 * information field, "Initial accuracy", holding the value given to the constructor.
 */
package com.jalrivio.ruskin.data.pdf;

import java.util.List;

public class OpHPhPdfHeader extends PdfHeader {

    private final String initialAccuracy;

    public OpHPhPdfHeader(String certificateNo,
                          String facility,
                          String marketingName,
                          String partNumber,
                          String pressureRating,
                          String serialId,
                          String title,
                          String initialAccuracy) {
        super(certificateNo,
                facility,
                marketingName,
                partNumber,
                pressureRating,
                serialId,
                title);
        this.initialAccuracy = initialAccuracy;
    }

    /**
     * The field is appended to the list from the base class, so it appears last, with its value
     * passed through formatString.
     */
    @Override
    protected List<HeaderField> getInstrumentInformation() {
        final List<HeaderField> instrumentInfo = super.getInstrumentInformation();
        instrumentInfo.add(new HeaderField("Initial accuracy", formatString(initialAccuracy)));
        return instrumentInfo;
    }
}
