/*
 * Checks the configuration section's CRC, its tag 0x05000000 and its size, then reads two fixed
 * 32-byte labels into a Configuration.
 */
package com.jalrivio.ruskin.data.gen4.header.parser;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.header.Configuration;

public class ConfigurationSectionParser extends AbstractParser {

    public static Configuration parse(ByteReader byteReader) throws ParseException {

        validateCRC(byteReader);
        // configuration section tag
        validateSection(byteReader.getNextInteger(), 0x05000000);
        validateSectionSize(byteReader.getNextShort(), byteReader, 0x05000000);

        return getConfiguration(byteReader);
    }

    /**
     * This method does no validation and reads from the reader's current position. The dataset
     * label comes first in the bytes but is passed second to the constructor.
     */
    public static Configuration getConfiguration(ByteReader byteReader) throws ParseException {

        String datasetLabel = byteReader.getNextString(32);
        String configurationLabel = byteReader.getNextString(32);

        return new Configuration(configurationLabel, datasetLabel);
    }

}
