package com.jalrivio.ruskin.data.gen4;

import java.util.List;

/**
 * Immutable snapshot of a discovered sensor.
 *
 * @param label           sensor label
 * @param serialNumber    sensor serial number
 * @param productNumber   sensor product number
 * @param channelLabels   labels for each channel belonging to this sensor
 * @param channelIndices  channel indices belonging to this sensor
 */
public record SensorInventoryEntry(String label, String serialNumber, String productNumber, List<String> channelLabels, List<Integer> channelIndices) {}
