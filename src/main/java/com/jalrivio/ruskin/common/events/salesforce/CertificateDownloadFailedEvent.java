/*
 * Reports that downloading calibration certificates failed for the serial ID held by
 * SalesforceEvent, carrying an error message, on the certificate download FAILED topic.
 */
package com.jalrivio.ruskin.common.events.salesforce;

import com.jalrivio.ruskin.common.events.Topic;

/**
 * Used to report a failed calibration certificate download to users of the application.
 */
@Topic(topic = "com/jalrivio/ruskin/events/salesforce/certificate/download/FAILED")
public class CertificateDownloadFailedEvent extends SalesforceEvent {

    private final String errorMessage;

    public CertificateDownloadFailedEvent(final Object pEventSource,
                                          final String pSerialId,
                                          final String pErrorMessage) {
        super(pEventSource, pSerialId);
        // Stored exactly as passed; a null message is not rejected.
        errorMessage = pErrorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
