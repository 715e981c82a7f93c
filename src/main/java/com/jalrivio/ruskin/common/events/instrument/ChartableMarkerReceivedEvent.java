/*
 * Event reporting a marker received from an instrument, identified by serial id. The constructor
 * builds one Marker from its time, channel index, event source and note, and getMarker returns it.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.model.marker.Marker;

import java.util.Arrays;
import java.util.List;

@Topic(topic = "com/jalrivio/ruskin/events/chartable/marker/RECEIVED")
public class ChartableMarkerReceivedEvent extends EventObject {

    private Marker marker;
    private String serialId;

    public ChartableMarkerReceivedEvent(Object source, String serialId,
            long time, int channelIndex, L2EventType eventSource, String note) {
        super(source);
        // A null serial id is rejected here, so getSerialId never returns null.
        if (serialId == null) {
            throw new IllegalArgumentException("Serial ID may not be null");
        }
        this.serialId = serialId;
        /*
         * The marker's sample index is always "1".
         */
        marker = createMarker(time, 1, channelIndex, eventSource, note);
    }

    /**
     * Copies each argument into a new Marker. The caller always passes a sample index of 1.
     */
    private Marker createMarker(long timestamp, long sampleIndex,
            int channelIndex, L2EventType eventSource, String note) {
        Marker marker = new Marker();
        marker.setSource(eventSource);
        marker.setSampleIndex(sampleIndex);
        marker.setChannelIndex(channelIndex);
        marker.setTimestamp(timestamp);
        marker.setNotes(note);
        return marker;
    }

    public String getSerialId() {
        return serialId;
    }

    /**
     * Returns a fixed-size one-element list that wraps the same Marker, so add and remove calls
     * throw.
     */
    public List<Marker> getMarker() {
        return Arrays.asList(marker);
    }

}
