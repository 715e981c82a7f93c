/*
 * Keeps the newest sample and its markers for each schedule id and merges them on demand into one
 * sample and one marker list. Every method is synchronized on the instance, so an update never
 * interleaves with a merge. The TreeMaps make each merge walk schedules in ascending id order.
 */
package com.jalrivio.ruskin.ui.charting.ui;

import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.data.model.sample.Sample;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LatestScheduleSamples {
    private final Map<Integer, Sample> samples = new TreeMap<>();
    private final Map<Integer, List<Marker>> markers = new TreeMap<>();

    public synchronized void clear() {
        samples.clear();
        markers.clear();
    }

    public synchronized List<Marker> getMarkers() {
        final List<Marker> combined = new ArrayList<>();

        markers.values().forEach(combined::addAll);

        return combined;
    }

    public synchronized Sample getSample() {
        final Sample combined = new Sample();

        for (final Sample sample : samples.values()) {
            // The merged timestamp is the latest across all schedules.
            combined.setTimestamp(Math.max(combined.getTimestamp(), sample.getTimestamp()));

            for (int index = 1; index <= sample.getNumberOfReadings(); index++) {
                // Later schedules overwrite a channel only with a finite reading or a flagged
                // error. Example: schedule 1 has 5.0 on channel 2 and schedule 3 has NaN there
                // with no error, so the merged sample keeps 5.0.
                if (Double.isFinite(sample.getReading(index)) || sample.hasError(index)) {
                    combined.setReading(index, sample.getReading(index));
                }
            }
        }

        return combined;
    }

    public synchronized void update(Sample sample, List<Marker> sampleMarkers) {
        samples.put(sample.getScheduleId(), sample);
        // The copy keeps the caller's later changes to the list out of the stored markers; null is
        // stored as an empty list.
        markers.put(sample.getScheduleId(), sampleMarkers == null ? new ArrayList<>() : new ArrayList<>(sampleMarkers));
    }
}
