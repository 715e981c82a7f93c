/*
 * Decodes a schedule's storage and streaming flags from one integer, once, in the constructor, and
 * keeps them as final booleans. Schedule's isStoredToMemory and isStreamedTo methods delegate to
 * the getters here.
 */
package com.jalrivio.ruskin.data.gen4.header;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.utils.ByteUtils;

/**
 * Represents flags for a schedule, whether or not its data is being sampled
 * to storage or streaming.
 */
public class ScheduleFlags {
    /**
     * Bit positions within flagBytes, each passed to ByteUtils.getBitAsBoolean. Only positions 0
     * to 3 are read, so any other bits in the value are ignored.
     */
    private static final int STORED_TO_MEMORY_BIT = 0;
    private static final int STREAMED_TO_USB_BIT = 1;
    private static final int STREAMED_TO_SERIAL = 2;
    private static final int STREAMED_TO_WIFI = 3;

    private final boolean isStoredToMemory;
    private final boolean isStreamedToUSB;
    private final boolean isStreamedToSerial;
    private final boolean isStreamedToWiFi;

    /**
     * Declares ParseException because ByteUtils.getBitAsBoolean can throw it; no partially built
     * flags object is returned if it does.
     */
    public ScheduleFlags(int flagBytes) throws ParseException {
        isStoredToMemory = ByteUtils.getBitAsBoolean(flagBytes, STORED_TO_MEMORY_BIT);
        isStreamedToUSB = ByteUtils.getBitAsBoolean(flagBytes, STREAMED_TO_USB_BIT);
        isStreamedToSerial = ByteUtils.getBitAsBoolean(flagBytes, STREAMED_TO_SERIAL);
        isStreamedToWiFi = ByteUtils.getBitAsBoolean(flagBytes, STREAMED_TO_WIFI);
    }

    public boolean isStoredToMemory() {
        return isStoredToMemory;
    }

    public boolean isStreamedToUSB() {
        return isStreamedToUSB;
    }

    public boolean isStreamedToSerial() {
        return isStreamedToSerial;
    }

    public boolean isStreamedToWiFi() {
        return isStreamedToWiFi;
    }
}
