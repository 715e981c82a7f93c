/*
 * Reports finished certificate downloads for a serial ID, listing the absolute paths of the
 * downloaded files, on the certificate download FINISHED topic.
 */
package com.jalrivio.ruskin.common.events.salesforce;

import com.jalrivio.ruskin.common.events.Topic;

import java.util.List;

/**
 * Used to list paths of downloaded calibration certificates to users of the application.
 */
@Topic(topic = "com/jalrivio/ruskin/events/salesforce/certificate/download/FINISHED")
public class CertificateDownloadFinishedEvent extends SalesforceEvent {

    private final List<String> downloadAbsoluteFilePaths;

    public CertificateDownloadFinishedEvent(final Object pEventSource,
                                            final String pSerialId,
                                            final List<String> pDownloadAbsoluteFilePaths) {
        super(pEventSource, pSerialId);
        // List.copyOf makes an unmodifiable snapshot, so later changes to the caller's list do not
        // show through the getter; a null list or null path throws NullPointerException.
        downloadAbsoluteFilePaths = List.copyOf(pDownloadAbsoluteFilePaths);
    }

    public List<String> getDownloadAbsoluteFilePaths() {
        return downloadAbsoluteFilePaths;
    }
}
