/*
 * Contract for error markers placed on a channel's data, with visibility and stroke for drawing;
 * convert builds the database Error record from schedule id, channel index, unknown error code,
 * time and sample index.
 */
package com.jalrivio.ruskin.data.logger2;

import java.awt.Stroke;

public interface IL2Error {

    default com.jalrivio.ruskin.database.sqlite.datatypes.Error convert() {
        return new com.jalrivio.ruskin.database.sqlite.datatypes.Error(getScheduleId(), getChannelIndex(), getUnknownErrorCode(), getTime(), getSampleIndex());
    }

    int getChannelIndex();

    L2Error getError();

    int getSampleIndex();

    int getScheduleId();

    Stroke getStroke();

    long getTime();

    int getUnknownErrorCode();

    boolean isVisible();

    void setScheduleId(int scheduleId);

    void setVisible(boolean visible);

}
