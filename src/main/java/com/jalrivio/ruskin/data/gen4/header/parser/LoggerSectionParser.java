/*
 * Reads the logger section of a Gen4 header into a LoggerInfo. parse runs the CRC, section id and
 * section size checks before any field is read, then getLoggerInfo reads the fields in their fixed
 * layout order, and getPermissions turns one 32-bit flag word into the Permissions booleans. Every
 * read advances the shared ByteReader, so the order of the reads defines the layout, and
 * reordering any read shifts every field after it.
 */
package com.jalrivio.ruskin.data.gen4.header.parser;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.header.LoggerInfo;
import com.jalrivio.ruskin.data.gen4.header.Permissions;
import com.jalrivio.ruskin.data.gen4.utils.ByteUtils;
import com.jalrivio.ruskin.firmware.FirmwareType;

public class LoggerSectionParser extends AbstractParser {

    // Bit positions of the permission flags
    private static final int PROMPT_BIT = 0;
    private static final int CONFIRMATION_BIT = 1;
    private static final int STREAMUSB_BIT = 2;
    private static final int STREAMSERIAL_BIT = 3;
    private static final int AVERAGE_BIT = 4;
    private static final int BURST_BIT = 5;
    private static final int TIDE_BIT = 6;
    private static final int WAVE_BIT = 7;
    /**
     * Bits 8 to 13, 15 and 18 to 20 of the flag word map to no permission and are never read.
     */
    private static final int THRESHOLDING_BIT = 14;
    private static final int TWISTACTIVATION_BIT = 16;
    private static final int REGIMES_BIT = 17;
    private static final int DDSAMPLING_BIT = 21;
    private static final int WIFI_BIT = 22;
    private static final int PAUSERESUME_BIT = 23;

    /**
     * The checks consume bytes in this order: the section id integer first, then the size short,
     * and only then do the field reads start. The same constant is passed both as the expected
     * section id and to the size check.
     */
    public static LoggerInfo parse(ByteReader byteReader) throws ParseException {
        validateCRC(byteReader);
        validateSection(byteReader.getNextInteger(), 33554432);
        validateSectionSize(byteReader.getNextShort(), byteReader, 33554432);
        return getLoggerInfo(byteReader);
    }

    private static LoggerInfo getLoggerInfo(final ByteReader byteReader) throws ParseException {
        // Calculate vars required to instantiate a LoggerInfo
        FirmwareType firmwareType = FirmwareType.getFirmwareType(byteReader.getNextInteger());

        FirmwareVersion fwVersion = FirmwareVersion.of(byteReader.getNextString(36));

        int serialNumber = byteReader.getNextInteger();
        String modelName = byteReader.getNextString(16);

        // The permission word sits between the model name and the cell count, so it must be read
        // at exactly this point to keep the later offsets aligned.
        Permissions permissions = getPermissions(byteReader);

        int cellCount = byteReader.getNextShort();
        String cellFormat = byteReader.getNextString(16);

        int feBaudRate = byteReader.getNextInteger();

        // Part number and PSU number are variable length: a short holding each string's length
        // comes just before it, unlike the fixed 36- and 16-byte strings above.
        int partNumberSize = byteReader.getNextShort();
        String partNumber = byteReader.getNextString(partNumberSize);

        int psuNumberSize = byteReader.getNextShort();
        String psuNumber = byteReader.getNextString(psuNumberSize);

        return new LoggerInfo(cellCount, cellFormat, feBaudRate, firmwareType,
                fwVersion, modelName, partNumber, permissions, psuNumber, serialNumber);
    }

    private static Permissions getPermissions(final ByteReader byteReader) throws ParseException {
        int flagBytes = byteReader.getNextInteger();

        // Each permission is a single bit of the flag word
        return new Permissions(
                ByteUtils.getBitAsBoolean(flagBytes, PROMPT_BIT),
                ByteUtils.getBitAsBoolean(flagBytes, CONFIRMATION_BIT),
                ByteUtils.getBitAsBoolean(flagBytes, STREAMUSB_BIT),
                ByteUtils.getBitAsBoolean(flagBytes, STREAMSERIAL_BIT),
                ByteUtils.getBitAsBoolean(flagBytes, AVERAGE_BIT),
                ByteUtils.getBitAsBoolean(flagBytes, BURST_BIT),
                ByteUtils.getBitAsBoolean(flagBytes, TIDE_BIT),
                ByteUtils.getBitAsBoolean(flagBytes, WAVE_BIT),
                ByteUtils.getBitAsBoolean(flagBytes, THRESHOLDING_BIT),
                ByteUtils.getBitAsBoolean(flagBytes, TWISTACTIVATION_BIT),
                ByteUtils.getBitAsBoolean(flagBytes, REGIMES_BIT),
                ByteUtils.getBitAsBoolean(flagBytes, DDSAMPLING_BIT),
                ByteUtils.getBitAsBoolean(flagBytes, WIFI_BIT),
                ByteUtils.getBitAsBoolean(flagBytes, PAUSERESUME_BIT));
    }
}
