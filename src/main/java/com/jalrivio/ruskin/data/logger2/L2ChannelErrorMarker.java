/*
 * Holds one error found at a given time and sample on one channel, plus the schedule it belongs to
 * and whether it is drawn. Time, error and indices are fixed at construction; schedule id,
 * visibility and the unknown error code can change afterwards.
 */
package com.jalrivio.ruskin.data.logger2;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * Implementation of error used on channels.
 */
public class L2ChannelErrorMarker implements IL2Error {

    private final long time;
    private final L2Error error;
    private int sampleIndex = 0;
    /**
     * The -1 default is always replaced, since both constructors assign the channel index.
     */
    private int channelIndex = -1;
    /**
     * Stays 0 under the four-argument constructor until setScheduleId is called.
     */
    private int scheduleId = 0;
    private boolean isVisible = true;

    // If the error is unknown, this may hold the error code from the logger.
    private int unknownErrorCode;

    /**
     * Each marker draws with its own solid stroke one unit wide.
     */
    private final Stroke stroke = new BasicStroke(1F);

    public L2ChannelErrorMarker(final long time, final L2Error error, final int sampleNdx, final int channelNdx) {
        this.time = time;
        sampleIndex = sampleNdx;
        this.error = error;
        channelIndex = channelNdx;
    }

    public L2ChannelErrorMarker(final long time, final L2Error error, final int sampleNdx, final int channelNdx, final int scheduleId) {
        this.time = time;
        sampleIndex = sampleNdx;
        this.error = error;
        channelIndex = channelNdx;
        this.scheduleId = scheduleId;
    }

    @Override
    public int getChannelIndex() {
        return channelIndex;
    }

    @Override
    public L2Error getError() {
        return error;
    }

    @Override
    public int getSampleIndex() {
        return sampleIndex;
    }

    @Override
    public int getScheduleId() {
        return scheduleId;
    }

    @Override
    public Stroke getStroke() {
        return stroke;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public int getUnknownErrorCode() {
        return unknownErrorCode;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public void setScheduleId(final int scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * Without this call getUnknownErrorCode returns 0, which convert copies into the database
     * record.
     */
    public void setUnknownErrorCode(final int code) {
        unknownErrorCode = code;
    }

    @Override
    public void setVisible(final boolean visible) {
        isVisible = visible;
    }

}
