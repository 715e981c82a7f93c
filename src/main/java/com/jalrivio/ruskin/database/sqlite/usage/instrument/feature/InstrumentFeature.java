/*
 * Names the instrument features that can be requested per instrument. getUnsynched parses the
 * stored feature text back with valueOf, so renaming or removing a constant breaks rows already
 * saved under the old name.
 */
package com.jalrivio.ruskin.database.sqlite.usage.instrument.feature;

public enum InstrumentFeature {
    AGGREGATE,
    AVERAGING,
    BURSTING,
    TIDES,
    WAVES,
    REGIMES,
    DIRECTIONAL,
    MAX_SAMPLING_RATE,
    REALTIME,
    USB_STREAMING,
    SERIAL_STREAMING,
    TWIST_ACTIVATION,
    THRESHOLDING,
    CHANNEL_COUNT,
    WIFI
}
