/*
 * Parses the FE groups section. It reads a map of entries, then reads one details block per entry,
 * checking the block's CRC, its tag combined with the entry number, its size and its stored index.
 * The groups are returned in map order, with no sorting or de-duplication. Each group holds group
 * ids and channel ids decoded from bit flags, plus module addresses read from a fixed number of
 * slots.
 */
package com.jalrivio.ruskin.data.gen4.header.parser;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.header.FeGroup;

import java.util.ArrayList;
import java.util.List;

public class FeGroupsSectionParser extends AbstractParser {

    /**
     * All 32 address slots are read whether they are used or not: 128 bytes in the 128-channel
     * layout and 64 bytes otherwise.
     */
    private static final int MODULE_COUNT            = 32;
    /**
     * Sixteen bytes give 128 bits, one per channel, in the 128-channel layout.
     */
    private static final int CHANNEL_FLAG_BYTES_128  = 16;

    public static List<FeGroup> parse(ByteReader byteReader, boolean supports128Channels) throws ParseException {

        // FE groups map section tag
        validateSection(byteReader.getNextInteger(), 0x08010000);

        int      sectionSize = byteReader.getNextShort();
        List<MetaMap> maps        = MapSectionParser.parseMapSection(byteReader.getByteReaderSubSet(sectionSize, 6), byteReader.getLength(), true);

        // The section index is 1-based and follows map order, so the second entry's block must
        // carry the tag 0x08020200.
        int i = 1;
        List<FeGroup> feGroups = new ArrayList<>(maps.size());

        for(MetaMap map : maps) {
            feGroups.add(parseDetailsSection(byteReader.getByteReaderSubSet(map.getSize(), 0), map, i++, supports128Channels));
        }

        return feGroups;
    }

    private static FeGroup parseDetailsSection(ByteReader byteReader, MetaMap meta, int sectionIndex, boolean supports128Channels) throws ParseException {

        validateCRC(byteReader);
        // FE group details tag, combined with the section index
        validateSection(byteReader.getNextInteger(), 0x08020000 | (sectionIndex << 8));
        validateSectionSize(byteReader.getNextShort(), byteReader, 0x08000000);

        int feGroupIndex = byteReader.getNextShort();

        validateInternalIndex(feGroupIndex, meta.getInternalIndex());

        return getFeGroupDetails(byteReader, feGroupIndex, supports128Channels);
    }

    private static FeGroup getFeGroupDetails(ByteReader byteReader, int feGroupIndex, boolean supports128Channels) throws ParseException {

        List<Integer> groupIds      = getIndicesFromBitFlags(byteReader);
        List<Integer> channelIds = supports128Channels
                                      ? getIndicesFromBitFlags(byteReader, CHANNEL_FLAG_BYTES_128)
                                      : getIndicesFromBitFlags(byteReader);

        List<Integer> moduleAddresses = new ArrayList<>();

        for (int k = 0; k < MODULE_COUNT; k++) {
            int address = supports128Channels ? byteReader.getNextInteger() : byteReader.getNextShort();
            // A slot reading -1 is treated as empty and left out, so the list can be shorter than
            // 32.
            if (address != -1) {
                moduleAddresses.add(address);
            }
        }

        return new FeGroup(feGroupIndex, channelIds, groupIds, moduleAddresses);
    }
}
