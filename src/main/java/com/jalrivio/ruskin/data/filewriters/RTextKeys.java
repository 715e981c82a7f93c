/*
 * Header field keys whose string form is the constant's own name, e.g. MODEL prints "MODEL".
 */
package com.jalrivio.ruskin.data.filewriters;

public enum RTextKeys {
    MODEL,
    SERIAL_NUMBER,
    FIRMWARE_VERSION,
    HOST_TIME,
    LOGGER_TIME,
    LOGGING_START,
    LOGGING_END,
    SAMPLING_PERIOD,
    CHANNEL,
    CALIBRATION;

    @Override
    public String toString() {
        return this.name();
    }
    
}
