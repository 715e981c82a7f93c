package com.jalrivio.ruskin.data.gen4.header.parser;

import com.jalrivio.ruskin.common.exceptions.CRCException;
import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.gen4.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Abstract Header Field Parser used for bringing common constants and validation
 * methods between each Header Field parser.
 */
public class AbstractParser {

    /**
     * Section constants for the Header Sections.
     */
    protected static final int MAP_SECTION                  = 0x00_01_00_00;
    /**
     * Top-level sections use the highest byte and subsections use the next byte, so a
     * SCHEDULES_DETAILS id of 0x06_02_00_00 shares 0x06 with its parent and carries 0x02 below it.
     */
    protected static final int DETAILS_SECTION              = 0x00_02_00_00;
    protected static final int METADATA_SECTION             = 0x01_00_00_00;
    protected static final int LOGGER_SECTION               = 0x02_00_00_00;
    protected static final int SETTINGS_SECTION             = 0x03_00_00_00;
    protected static final int DEPLOYMENT_SECTION           = 0x04_00_00_00;
    protected static final int CONFIGURATION_SECTION        = 0x05_00_00_00;
    protected static final int SCHEDULES_SECTION            = 0x06_00_00_00;
    protected static final int SCHEDULES_DETAILS_SECTION    = 0x06_02_00_00;
    protected static final int SCHEDULES_MAP_SECTION        = 0x06_01_00_00;
    protected static final int USER_GROUPS_SECTION          = 0x07_00_00_00;
    protected static final int USER_GROUPS_DETAILS_SECTION  = 0x07_02_00_00;
    protected static final int USER_GROUPS_MAP_SECTION      = 0x07_01_00_00;
    protected static final int FE_GROUPS_SECTION            = 0x08_00_00_00;
    protected static final int FE_GROUPS_DETAILS_SECTION    = 0x08_02_00_00;
    protected static final int FE_GROUPS_MAP_SECTION        = 0x08_01_00_00;
    protected static final int CHANNEL_SECTION              = 0x09_00_00_00;
    protected static final int CHANNEL_DETAILS_SECTION      = 0x09_02_00_00;
    protected static final int CHANNEL_MAP_SECTION          = 0x09_01_00_00;

    /** The metadata offset of the section. */
    protected static final int METADATA_OFFSET              = 4;
    /** The CRC Size of the section. */
    protected static final int CRC_SIZE                     = 2;
    /** The Label Length of the section. */
    protected static final int LABEL_SIZE                   = 32;

    /**
     * Verifies whether the CRC is valid against the data.
     *
     * @param byteReader         The bytes read from the source.
     * @throws ParseException if invalid data is found in the header
     */
    public static void validateCRC(ByteReader byteReader) throws ParseException {
        // The CRC is checked over the whole buffer the reader holds, so the reader has to be cut
        // to exactly one section first.
        if (!CRC16CCITT.hasValidCRC(byteReader.getBytes())) {
            throw new CRCException("CRC is invalid");
        }
    }

    /**
     * Verifies whether the internal index inside the section matches what it
     * is indexed as being in its corresponding map.
     *
     * @param parsedIndex    The internal index parsed from the section.
     * @param metaMapIndex   The index parsed from the map that points to
     *                       this section.
     * @throws ParseException if invalid data is found in the header
     */
    public static void validateInternalIndex(int parsedIndex, int metaMapIndex) throws ParseException {
        if (parsedIndex != metaMapIndex) {
            throw new ParseException(String.format("Inconsistent index error - parsed: %d, meta: %d",
                    parsedIndex, metaMapIndex));
        }
    }

    /**
     * Verifies whether the internal section matches what it is referenced as in
     * its corresponding map.
     *
     * @param section        The section ID parsed from the section.
     * @param metaSection    The section mask that the parsed section
     *                       is expected to match.
     * @throws ParseException if invalid data is found in the header
     */
    public static void validateSection(int section, int metaSection) throws ParseException {
        // A match needs every bit of metaSection set in section, and extra bits in section are
        // allowed, so index bits in the lower bytes still match.
        if (!isCorrectSection(section, metaSection)) {
            throw new ParseException(String.format("Inconsistent section error - parsed: %d, meta section: %d",
                    section, metaSection));
        }
    }

    /**
     * Verifies whether the size of the section is consistent with the meta size
     * given in the map.
     *
     * @param size           The internal section size parsed from the section.
     * @param byteReader     The bytes read from the source.
     * @param sectionId      The section ID that referenced in the section.
     * @throws ParseException if invalid data is found in the header
     */
    public static void validateSectionSize(int size, ByteReader byteReader, int sectionId) throws ParseException {
        // The size read from the section has to equal the length of the sub-reader that was cut
        // for it.
        if (size != byteReader.getLength()) {
            throw new ParseException(String.format("Inconsistent section size error - parsed: %d, meta: %d, sectionId: %d",
                    size, byteReader.getLength(), sectionId));
        }

    }

    /**
     * Verifies that an internal label matches what it is referenced as in
     * its corresponding map.
     *
     * @param label          The internal label parsed from the section.
     * @param metaLabel      The label parsed from the map that points to
     *                       this section.
     * @param sectionId      The section ID that referenced in the section.
     * @throws ParseException if invalid data is found in the header
     */
    public static void validateLabel(String label, String metaLabel, int sectionId) throws ParseException {
        if (!label.equals(metaLabel)) {
            throw new ParseException(String.format("Inconsistent label error - parsed: %s, meta: %s, sectionId: %d",
                    label, metaLabel, sectionId));
        }
    }

    /**
     * Returns a list of integers marking which group IDs are applicable, which is given
     * by a set of bit flags.
     *
     * @param byteReader        The bytes read from the source.
     * @return The list of IDs
     * @throws ParseException   if the data is invalid
     */
    public static List<Integer> getIndicesFromBitFlags(ByteReader byteReader) throws ParseException {
        // Bit i set gives id i + 1, so the flag value 0b101 yields ids [1, 3], and a value of zero
        // gives an empty list.
        final int groupsByteFlags = byteReader.getNextInteger();
        final List<Integer> groupIds = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            if (ByteUtils.getBitAsBoolean(groupsByteFlags, i)) {
                groupIds.add(i + 1);
            }
        }

        return groupIds;
    }

    /**
     * Returns a list of integers marking which group IDs are applicable, which is given
     * by a set of bit flags spread over a number of bytes.
     *
     * @param byteReader        The bytes read from the source.
     * @param byteCount         The number of flag bytes to read.
     * @return The list of IDs
     * @throws ParseException   if the data is invalid
     */
    public static List<Integer> getIndicesFromBitFlags(ByteReader byteReader, int byteCount) throws ParseException {
        // The bytes are read in order, so bit 0 of the second byte becomes id 9.
        final List<Integer> ids = new ArrayList<>();
        for (int byteIndex = 0; byteIndex < byteCount; byteIndex++) {
            int flags = byteReader.getNextByte();
            for (int bit = 0; bit < 8; bit++) {
                if (ByteUtils.getBitAsBoolean(flags, bit)) {
                    ids.add(byteIndex * 8 + bit + 1);
                }
            }
        }
        return ids;
    }

    /**
     * Verifies that the internal section is relative to the pointed section.
     *
     * @param sectionId         Internal section.
     * @param mask              The mask to identify if it's in the correct section.
     * @return                  The boolean flag for whether or not its in the correct section.
     */
    private static boolean isCorrectSection(int sectionId, int mask) {
        // The mask must be fully present in sectionId, and a mask of zero matches any id.
        if ((sectionId & mask) == mask) {
            return true;
        }
        return false;

    }
}
