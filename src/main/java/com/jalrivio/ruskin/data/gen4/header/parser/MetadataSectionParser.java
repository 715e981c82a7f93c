package com.jalrivio.ruskin.data.gen4.header.parser;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.header.Gen4Header;
import com.jalrivio.ruskin.data.gen4.header.Metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for parsing the metadata section of a Gen4 header
 */
public class MetadataSectionParser extends AbstractParser {
    private static final String DEPLOYMENT_HASH_INTRODUCTION_SCHEMA_VERSION = "0.2.0";

    /**
     * The sub-reader starts 6 bytes in, past the 4-byte section ID and the 2-byte size that were
     * just read.
     */
    public static Map<Integer, Metadata> parse(Gen4Header header, ByteReader byteReader) throws ParseException {
        validateSection(byteReader.getNextInteger(), 16777216);

        final int metadataSize = byteReader.getNextShort();
        return parseMapSection(header, byteReader.getByteReaderSubSet(metadataSize, 6));
    }

    /**
     * Parses the hash of this deployment from the metadata section of an internal header. This is
     * a lightweight operation because the hash lies before the deployment details section in the
     * metadata section.
     *
     * @param byteReader The ByteReader with buffer at the metadata section
     * @return The 32 bit deployment hash, or 0 for schema versions before 0.2.0
     * @throws ParseException if the header is malformed and unparsable
     */
    protected static int parseDeploymentHash(ByteReader byteReader) throws ParseException {
        validateSection(byteReader.getNextInteger(), 16777216);
        // This skips the 2-byte size and then, after the version, the 4-byte header size, so that
        // it lands on the hash without building the whole header.
        byteReader.advanceOffset(2);
        final String metadataVersion = byteReader.getNextVersion();
        byteReader.advanceOffset(4);

        // Versions are compared as strings, so the result matches numeric order only while each
        // version part has the same number of digits.
        if (metadataVersion.compareTo(DEPLOYMENT_HASH_INTRODUCTION_SCHEMA_VERSION) >= 0) {
            return byteReader.getNextInteger();
        } else {
            return 0;
        }
    }

    /**
     * Responsible for parsing map section of the metadata section of the gen 4 internal header
     *
     * @param gen4Header The header we are currently parsing, it's enclosing structure
     * @param byteReader The ByteReader with buffer at the metadata section
     * @return A map of metadata keyed by section ID
     * @throws ParseException if the header is malformed and unparsable
     */
    private static Map<Integer, Metadata> parseMapSection(Gen4Header gen4Header, final ByteReader byteReader)
            throws ParseException {
        validateCRC(byteReader);

        gen4Header.setSchemaVersion(byteReader.getNextVersion());
        gen4Header.setSize(byteReader.getNextInteger());

        // The hash value was introduced at version 0.2.0
        if (gen4Header.getSchemaVersion().compareTo(DEPLOYMENT_HASH_INTRODUCTION_SCHEMA_VERSION) >= 0) {
            gen4Header.setHash(byteReader.getNextInteger());
        }

        final Map<Integer, Metadata> metaMap = new HashMap<>();

        // The last 2 bytes are excluded from the entry loop, which appears to keep the CRC from
        // being read as an entry.
        while (byteReader.getOffset() < (byteReader.getLength() - 2)) {
            int sectionType = byteReader.getNextInteger();

            // A section type that repeats replaces the earlier entry in the map.
            metaMap.put(sectionType, getSectionInfo(byteReader));
        }

        return metaMap;
    }

    private static Metadata getSectionInfo(final ByteReader byteReader) throws ParseException {
        // Calculate vars required to instantiate a Metadata
        final int offset = byteReader.getNextInteger();
        // Each entry is 10 bytes: a 4-byte type, a 4-byte offset and a 2-byte size.
        final int size = byteReader.getNextShort();

        return new Metadata(offset, size);
    }
}
