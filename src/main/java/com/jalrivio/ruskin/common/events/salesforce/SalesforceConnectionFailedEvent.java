/*
 * Reports a failed Salesforce connection for a serial ID, carrying the failure reason, on the
 * connection FAILED topic.
 */
package com.jalrivio.ruskin.common.events.salesforce;

import com.jalrivio.ruskin.common.events.Topic;

/**
 * Used to report a failed Salesforce connection to users of the application.
 */
@Topic(topic = "com/jalrivio/ruskin/events/salesforce/connection/FAILED")
public class SalesforceConnectionFailedEvent extends SalesforceEvent {

    private final String failureReason;

    public SalesforceConnectionFailedEvent(final Object pEventSource,
                                          final String pSerialId,
                                          final String pFailureReason) {
        super(pEventSource, pSerialId);
        // Kept exactly as given; neither this nor the serial ID is checked for null.
        failureReason = pFailureReason;
    }

    public String getFailureReason() {
        return failureReason;
    }
}
