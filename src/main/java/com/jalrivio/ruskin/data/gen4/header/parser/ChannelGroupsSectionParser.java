package com.jalrivio.ruskin.data.gen4.header.parser;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.header.ChannelFlagsInternal;
import com.jalrivio.ruskin.data.gen4.header.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.utils.ByteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The Channel Groups Section Parser for parsing groups of Channels and context
 * out of the Header of a Logger.
 */
public class ChannelGroupsSectionParser extends AbstractParser {

    /** Flag for Stored to Memory. */
    private static final int STORED_BIT             = 0;
    /** Flag for Streamed. */
    private static final int STREAMED_BIT           = 1;
    /** Flag for Always Hidden Channels. */
    private static final int ALWAYS_HIDDEN_BIT      = 2;
    /** Flag for Hidden for Group. */
    private static final int HIDDEN_FOR_GROUP_BIT   = 3;
    /** Flag for Derived. */
    private static final int DERIVED_BIT            = 4;

    /**
     * Parse the List of Channel Groups in the byte array.
     *
     * @param byteReader        The bytes read from the source.
     * @return A list of Channel Group objects.
     * @throws ParseException if invalid data is found in the header
     */
    public static List<ChannelGroup> parse(ByteReader byteReader) throws ParseException {

        // The section id is checked before anything else is read, so the wrong section fails fast.
        validateSection(byteReader.getNextInteger(), USER_GROUPS_MAP_SECTION);

        final int sectionSize = byteReader.getNextShort();

        // An adjustment of 6 covers the 4-byte id and the 2-byte size already read, so the map's
        // sub-reader starts at its own header.
        final List<MetaMap> maps
                = MapSectionParser.parseMapSection(byteReader.getByteReaderSubSet(sectionSize, 6), byteReader.getLength(), false);

        // Details sections are numbered from 1 in map order, and the number goes into bits 8 and
        // up of the expected section id.
        int sectionIndex = 1;
        final List<ChannelGroup> channelGroups = new ArrayList<>(maps.size());
        for (MetaMap map : maps) {
            // Each details section follows the previous one in the parent reader, so the maps have
            // to be in the same order as the sections.
            channelGroups.add(parseDetailsSection(byteReader.getByteReaderSubSet(map.getSize(), 0), map, sectionIndex++));
        }

        return channelGroups;
    }

    /**
     * Parses a Channel Group object.
     *
     * @param byteReader        The bytes read from the source.
     * @param meta              The meta map.
     * @param sectionIndex      The section index.
     * @return A single Channel Group object.
     * @throws ParseException if invalid data is found in the header
     */
    private static ChannelGroup parseDetailsSection(ByteReader byteReader, MetaMap meta, int sectionIndex) throws ParseException {
        // The CRC is validated before any field is read, so corrupt sections are rejected before
        // parsing.
        validateCRC(byteReader);

        // Because << binds tighter than |, the expected id is the details mask with sectionIndex
        // shifted into the second-lowest byte. For example, index 2 gives 0x07_02_02_00.
        validateSection(byteReader.getNextInteger(), USER_GROUPS_DETAILS_SECTION | sectionIndex << 8);

        validateSectionSize(byteReader.getNextShort(), byteReader, USER_GROUPS_SECTION);

        final int index = byteReader.getNextShort();

        validateInternalIndex(index, meta.getInternalIndex());

        return getChannelGroupDetails(byteReader, index);
    }

    /**
     * Get a Channel Group object with the regular group details.
     *
     * @param byteReader        The bytes read from the source.
     * @param groupIndex        The group's index.
     * @return A single Channel Group object.
     * @throws ParseException if invalid data is found in the header
     */
    private static ChannelGroup getChannelGroupDetails(ByteReader byteReader, int groupIndex) throws ParseException {
        final String label = byteReader.getNextString(LABEL_SIZE);
        final List<Integer> scheduleList = getIndicesFromBitFlags(byteReader);

        final List<Integer> feGroupList = getIndicesFromBitFlags(byteReader);
        final int channelCount = byteReader.getNextShort();

        // A LinkedHashMap keeps the channels in file order, and a duplicate channel index replaces
        // the earlier flags while keeping its first position.
        final HashMap<Integer, ChannelFlagsInternal> channels = new LinkedHashMap<>();
        for (int j = 0; j < channelCount; j++) {
            final int channelIndex = byteReader.getNextByte();
            final ChannelFlagsInternal flags = getFlags(byteReader);
            channels.put(channelIndex, flags);
        }

        return new ChannelGroup(groupIndex, label, scheduleList, feGroupList, channels);
    }

    /**
     * Gets the channel flags for the group of channels.
     *
     * @param byteReader        The bytes read from the source.
     * @return The flags for the particular group of channels.
     * @throws ParseException if invalid data is found in the header
     */
    private static ChannelFlagsInternal getFlags(ByteReader byteReader) throws ParseException {
        // Only bits 0 to 4 are read, and any higher bits are ignored.
        final int flagBytes = byteReader.getNextByte();
        return new ChannelFlagsInternal(
                ByteUtils.getBitAsBoolean(flagBytes, STORED_BIT),
                ByteUtils.getBitAsBoolean(flagBytes, STREAMED_BIT),
                ByteUtils.getBitAsBoolean(flagBytes, ALWAYS_HIDDEN_BIT),
                ByteUtils.getBitAsBoolean(flagBytes, HIDDEN_FOR_GROUP_BIT),
                ByteUtils.getBitAsBoolean(flagBytes, DERIVED_BIT));
    }
}
