/*
 * Reads a table of group entries, each with an index, an optional label and an offset. Each
 * entry's size is the distance to the next entry's offset, and the last entry's size runs to
 * sectionSize.
 */
package com.jalrivio.ruskin.data.gen4.header.parser;

import com.jalrivio.ruskin.common.exceptions.ParseException;

import java.util.ArrayList;
import java.util.List;

public class MapSectionParser extends AbstractParser {
    public static List<MetaMap> parseMapSection(final ByteReader byteReader, final int sectionSize,
            boolean isFeGroupSection) throws ParseException {
        validateCRC(byteReader);

        final int groupCount = byteReader.getNextShort();
        List<MetaMap> groups = new ArrayList<>(groupCount);

        MetaMap prevGroup = null;
        MetaMap group = null;
        // Each entry is added only after the next one is read, since its size needs that entry's
        // offset. With offsets 10, 40 and 90 and a sectionSize of 120, the sizes are 30, 50 and
        // 30. A count of zero leaves group null and returns an empty list.
        for (int i = 0; i < groupCount; i++) {
            group = getMeta(byteReader, isFeGroupSection);
            if (prevGroup != null) {
                prevGroup.setSize(group.getOffset() - prevGroup.getOffset());
                groups.add(prevGroup);
            }
            prevGroup = group;
        }
        if (group != null) {
            group.setSize(sectionSize - group.getOffset());
            groups.add(group);
        }

        return groups;
    }

    private static MetaMap getMeta(final ByteReader byteReader, boolean isFeGroupSection)
            throws ParseException {
        // Calculate vars required to instantiate a MetaMap
        final int index = byteReader.getNextShort();
        /*
         * Only index and offset are used for FE groups, so no 32-byte label is read for them
         */
        final String label = isFeGroupSection ? null : byteReader.getNextString(32);
        final int offset = byteReader.getNextShort();

        return new MetaMap(index, label, offset);
    }
}
