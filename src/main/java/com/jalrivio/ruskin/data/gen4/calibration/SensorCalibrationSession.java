/*
 * Tracks edits to one sensor's per-channel calibrations against a baseline snapshot. The baseline
 * holds copies made at construction and at each `commitAll`. A working calibration counts as
 * changed when it no longer `equals` its baseline. Reverting puts back a fresh copy of the
 * baseline. The channel labels are fixed at construction, and `LinkedHashMap` keeps their original
 * order.
 */
package com.jalrivio.ruskin.data.gen4.calibration;

import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SensorCalibrationSession {
    private final Sensor sensor;
    private final Map<String, IL2Calibration> baselineCalibrations = new LinkedHashMap<>();
    private final Map<String, IL2Calibration> calibrations = new LinkedHashMap<>();

    public SensorCalibrationSession(Sensor sensor, Map<String, IL2Calibration> calibrations) {
        this.sensor = sensor;
        // Only the map entries are copied. The calibration objects are shared with the caller, so
        // editing them in place shows up as a change against the copied baseline.
        this.calibrations.putAll(calibrations);

        for (var channel : calibrations.entrySet()) {
            baselineCalibrations.put(channel.getKey(), channel.getValue().copy());
        }
    }

    /****
     * Makes copies of the current calibrations the new baseline.
     */
    public void commitAll() {
        baselineCalibrations.clear();
        for (var channel : calibrations.entrySet()) {
            baselineCalibrations.put(channel.getKey(), channel.getValue().copy());
        }
    }

    /****
     * Returns the baseline calibration of a channel, as it was at creation or the last commit.
     */
    public IL2Calibration getBaselineCalibration(String channelLabel) {
        return baselineCalibrations.get(channelLabel);
    }

    public IL2Calibration getCalibration(String channelLabel) {
        return calibrations.get(channelLabel);
    }

    public Map<String, IL2Calibration> getCalibrations() {
        // A read-only live view: later `setCalibration` or `revert` calls show through it, and the
        // calibrations inside can still be edited.
        return Collections.unmodifiableMap(this.calibrations);
    }

    /**
     * Equality decides what has changed, so for `Gen4Calibration` only the offset, the slope or
     * base fields count, not the naming. The map is rebuilt on each call.
     */
    public Map<String, IL2Calibration> getChangedCalibrations() {
        Map<String, IL2Calibration> changes = new LinkedHashMap<>();
        for (var channel : calibrations.entrySet()) {
            var baseline = baselineCalibrations.get(channel.getKey());
            if (baseline == null || !baseline.equals(channel.getValue())) {
                changes.put(channel.getKey(), channel.getValue());
            }
        }
        return changes;
    }

    public Sensor getSensor() {
        return sensor;
    }

    public boolean hasAnyChanges() {
        return !getChangedCalibrations().isEmpty();
    }

    public boolean hasCalibration(String channelLabel) {
        return calibrations.containsKey(channelLabel);
    }

    public boolean hasCalibrationChanged(String label) {
        return getChangedCalibrations().containsKey(label);
    }

    public void revert(String channelLabel) {
        final var baseline = baselineCalibrations.get(channelLabel);
        if (baseline != null) {
            // A copy is stored so that later edits to the working calibration leave the baseline
            // untouched.
            calibrations.put(channelLabel, baseline.copy());
        }
    }

    public void revertAll() {
        for (String label : baselineCalibrations.keySet()) {
            revert(label);
        }
    }

    public void setCalibration(String channelLabel, IL2Calibration calibration) {
        // Labels not present at construction are silently ignored, so the channel set never grows.
        if (calibrations.containsKey(channelLabel)) {
            calibrations.put(channelLabel, calibration);
        }
    }
}
