package com.jalrivio.ruskin.data.gen4.header;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.header.parser.ByteReader;

/**
 * A class for parsing Sensor Model data from the Header Format.
 */
public class SensorData extends ChannelSpecificData {

    /** The name of the sensor model data. */
    private final String key;

    /** The value of the sensor model data. */
    private final String value;

    /**
     * Creates a SensorData object.
     *
     * @param reader         The byte reader cursored at ChannelEntry data.
     * @throws ParseException if invalid data is found in the header
     */
    public SensorData(ByteReader reader) throws ParseException {
        // The key must be read before the value, because each padded read moves the shared reader
        // past the string, its terminator and any 0xFF padding.
        key = reader.getNextPaddedString();
        value = reader.getNextPaddedString();
    }

    /** @return the name of the sensor model data */
    public String getKey() {
        return key;
    }

    /** @return the value of the sensor model data */
    public String getValue() {
        return value;
    }
}
