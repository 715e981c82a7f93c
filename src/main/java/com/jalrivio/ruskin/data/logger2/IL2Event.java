/*
 * Contract for events marked on the data, exposing text, timing, schedule and drawing state;
 * convert maps an event onto a database Event record.
 */
package com.jalrivio.ruskin.data.logger2;

import com.mysql.jdbc.StringUtils;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;

import java.awt.Stroke;

public interface IL2Event {

    default Event convert() {
        final Event dbEvent = new Event();
        dbEvent.setType(getEvent().getType());
        dbEvent.setTstamp(getTime());
        dbEvent.setSampleIndex(getSampleIndex());
        // Only channel event markers carry a channel index into the record; every other event
        // stores null.
        dbEvent.setChannelIndex(this instanceof L2ChannelEventMarker ? ((L2ChannelEventMarker) this).getChannelIndex() : null);
        // Null or empty notes are stored as an empty string.
        dbEvent.setNotes(StringUtils.isNullOrEmpty(getNotes()) ? "" : getNotes());
        dbEvent.setScheduleId(getScheduleId());
        return dbEvent;
    }

    String getAnnotationText();

    long getAux();

    Integer getChannelIndex();

    L2EventType getEvent();

    int getEventSize();

    String getExportText();

    String getNotes();

    int getSampleIndex();

    int getScheduleId();

    Stroke getStroke();

    long getTime();

    boolean isVisible();

    void setAux(long aux);

    /**
     * Sets the notes after the object has been created.
     */
    void setNotes(String s);

    void setScheduleId(int scheduleId);

    void setVisible(Boolean visible);

}
