/*
 * Reports download progress for a serial ID on the UI progress UPDATED topic, with an integer
 * progress value, a message and optional time, rate and size figures. Three shorter constructors
 * delegate to the full one and fill each omitted value with a default: an empty message, zero time
 * remaining, and -1.0 for both transfer rate and size remaining.
 */
package com.jalrivio.ruskin.common.events.ui;

import com.jalrivio.ruskin.common.events.SerialEvent;
import com.jalrivio.ruskin.common.events.Topic;

/**
 * Carries details about the progress of a product download.
 */
@Topic(topic = "com/jalrivio/ruskin/events/ui/progress/UPDATED")
public class DownloadProgressUpdateEvent extends SerialEvent {

    private final int progress;
    private final String message;
    private final int timeRemainingEstimateMillis;
    private final double transferRateInMb;
    /**
     * An event built through any of the shorter constructors returns -1.0 from both MB getters.
     */
    private final double sizeRemainingInMb;

    public DownloadProgressUpdateEvent(final Object source, final String serialId, final int progress) {
        this(source, serialId, "", progress, 0, -1.0, -1.0);
    }

    public DownloadProgressUpdateEvent(final Object source, final String serialId, final String message, final int progress) {
        this(source, serialId, message, progress, 0, -1.0, -1.0);
    }

    /**
     * This value is stored as timeRemainingEstimateMillis, so it is read as milliseconds; the two
     * shorter constructors pass 0.
     */
    public DownloadProgressUpdateEvent(final Object source, final String serialId, final String message, final int progress,
            final int timeRemainingEstimate) {
        this(source, serialId, message, progress, timeRemainingEstimate, -1.0, -1.0);
    }

    public DownloadProgressUpdateEvent(final Object source, final String serialId, final String message, final int progress,
            final int timeRemainingEstimate, final double pTransferRateInMb, final double pSizeRemainingInMb) {
        super(source, serialId);
        this.message = message;
        this.progress = progress;
        timeRemainingEstimateMillis = timeRemainingEstimate;
        transferRateInMb = pTransferRateInMb;
        sizeRemainingInMb = pSizeRemainingInMb;
    }

    public int getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }

    public double getSizeRemainingInMb() {
        return sizeRemainingInMb;
    }

    public int getTimeRemainingEstimateMillis() {
        return timeRemainingEstimateMillis;
    }

    public double getTransferRateInMb() {
        return transferRateInMb;
    }
 }
