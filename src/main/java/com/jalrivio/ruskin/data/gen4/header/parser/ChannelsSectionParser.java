/*
 * Parses the channels section of a header into a list of channels. It reads a map of entries
 * first, then reads one details block per entry from a sub-reader. Each block has its CRC, tag,
 * size and stored index checked, and its fixed-layout fields, coefficient lists and
 * channel-specific items are decoded into a Channel. The results go into a set ordered by channel
 * index, so the returned list is sorted by index, and a block whose index equals an earlier one is
 * dropped. The 128-channel flag, chosen by the caller from the schema version, widens each module
 * address from a short to an integer.
 */
package com.jalrivio.ruskin.data.gen4.header.parser;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.header.Channel;
import com.jalrivio.ruskin.data.gen4.header.ChannelFlags;
import com.jalrivio.ruskin.data.gen4.header.ChannelSpecificData;
import com.jalrivio.ruskin.data.gen4.header.FEModuleInfo;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChannelsSectionParser extends AbstractParser {

    public static List<Channel> parse(ByteReader byteReader, boolean supports128Channels) throws ParseException {

        // channels map section tag
        validateSection(byteReader.getNextInteger(), 0x09010000);

        int  sectionSize   = byteReader.getNextShort();

        List<MetaMap>   maps     = MapSectionParser.parseMapSection(byteReader.getByteReaderSubSet(sectionSize, 6), byteReader.getLength(), false);
        // The comparator is the set's only notion of equality, so two channels with the same index
        // count as duplicates and only the first one added is kept.
        SortedSet<Channel> channels = new TreeSet<>(Comparator.comparing(Channel::getIndex));

        // The section index is 1-based and follows map order; it is shifted into the expected
        // details tag, so the third map entry's block must carry 0x09020300.
        int i = 1;

        for(MetaMap map: maps) {
            channels.add(parseDetailsSection(byteReader.getByteReaderSubSet(map.getSize(), 0),map, i++, supports128Channels));
        }

        return new ArrayList<>(channels);
    }

    /**
     * Returns null for a null string or one with no key=value pair anywhere in it; for example
     * "gain = 2" yields an FEModuleInfo and "abc" yields null.
     */
    public static FEModuleInfo getFEModuleInfo(String feModuleInfo) {
        return  isFeModuleInfoValid(feModuleInfo)
		                       ? new FEModuleInfo(feModuleInfo)
		                       : null;
    }

    private static Channel parseDetailsSection(ByteReader byteReader, MetaMap meta, int sectionIndex, boolean supports128Channels) throws ParseException {

        validateCRC(byteReader);
        // channel details tag, combined with the section index
        validateSection(byteReader.getNextInteger(), 0x09020000 | (sectionIndex << 8));
        validateSectionSize(byteReader.getNextShort(), byteReader, 0x09000000);

        int channelIndex = byteReader.getNextShort();

        // The index stored inside the block is checked against the index the map entry recorded
        // for it.
        validateInternalIndex(channelIndex, meta.getInternalIndex());

        return getChannelDetails(byteReader, channelIndex, supports128Channels);
    }

    private static Channel getChannelDetails(ByteReader byteReader, int channelIndex, boolean supports128Channels) throws ParseException {

        // In the 128-channel layout this field takes four bytes instead of two, so every later
        // field in the block sits two bytes further on.
        int       moduleAddress  = supports128Channels
		                                   ? byteReader.getNextInteger()
		                                   : byteReader.getNextShort();
        String    typeKey        = byteReader.getNextString(16);
        String    channelLabel   = byteReader.getNextString(32);
        // The module info string has a variable length given by this short, so the position of
        // every following field depends on it.
        int       feInfoSize     = byteReader.getNextShort();
        FEModuleInfo feModuleInfo = getFEModuleInfo(byteReader.getNextString(feInfoSize));

        // Two bit-flag fields are read in a fixed order, channel groups then FE groups, and each
        // is turned into a list of set indices.
        List<Integer>    channelGroupIds = getIndicesFromBitFlags(byteReader);
        List<Integer>    feGroupIds      = getIndicesFromBitFlags(byteReader);
        ChannelFlags flags           = new ChannelFlags(byteReader.getNextInteger());

        int    settlingTime    = byteReader.getNextInteger();
        int    readTime        = byteReader.getNextInteger();
        int    guardTime       = byteReader.getNextInteger();
        int    specificsCount  = byteReader.getNextShort();
        // The offset is only stored; the specific items below are read straight after the N
        // coefficients, not from this offset.
        int    specificsOffset = byteReader.getNextShort();
        Equation equation      = Equation.get(byteReader.getNextString(32));

        long   calibrationDate = byteReader.getNextLong();
        float  userOffset      = byteReader.getNextFloat();
        float  userSlope       = byteReader.getNextFloat();
        String factoryUnits    = byteReader.getNextString(16);
        String userUnits       = byteReader.getNextString(16);

        // This byte is discarded, but it must still be consumed so that the three coefficient
        // counts that follow line up.
        byteReader.getNextByte(); // skipped

        // Each count is a single byte; C and X coefficients are floats widened to double, and N
        // coefficients are four-byte integers.
        int cCoefficientCount = byteReader.getNextByte();
        int xCoefficientCount = byteReader.getNextByte();
        int nCoefficientCount = byteReader.getNextByte();

        List<Double> cCoefficients = new ArrayList<>();
        for (int j=0; j < cCoefficientCount; j++) {
            cCoefficients.add((double) byteReader.getNextFloat());
        }

        List<Double> xCoefficients = new ArrayList<>();
        for (int j=0; j < xCoefficientCount; j++) {
            xCoefficients.add((double) byteReader.getNextFloat());
        }

        List<Integer> nCoefficients = new ArrayList<>();
        for (int j=0; j < nCoefficientCount; j++) {
            int coeff = byteReader.getNextInteger();
            // Only values from 1 to 65535 are kept; anything else, for example 0 or 70000, is
            // stored as -1, while 5 stays 5.
            nCoefficients.add(   (coeff >= 1 && coeff <= 65535)
                      ? coeff
                      : -1
            );
        }

        List<ChannelSpecificData> channelSpecificData = new ArrayList<>();
        // Each item starts with a one-byte type, a two-byte size and two skipped bytes. Its
        // payload is then passed on as its own sub-reader.
        for (int i = 1; i <= specificsCount; i++) {
            int itemType = byteReader.getNextByte();
            int itemSize = byteReader.getNextShort();
                           byteReader.getNextShort(); // skipped

            channelSpecificData.add(ChannelSpecificData.get(itemType, byteReader.getByteReaderSubSet(itemSize, 5)));
        }

        return new Channel(channelLabel, channelIndex, moduleAddress, typeKey, feModuleInfo,
				channelGroupIds, feGroupIds, flags, settlingTime, readTime, guardTime,
				specificsCount, specificsOffset, equation, calibrationDate,
				userOffset, userSlope, factoryUnits, userUnits, cCoefficients,
				xCoefficients, nCoefficients, channelSpecificData);
    }

    private static boolean isFeModuleInfoValid(String moduleInfo) {
        if (moduleInfo == null) {
            return false;
        }

        // find() accepts a match anywhere in the string, so "x; a=1" also counts as valid; the
        // pattern is compiled again on every call.
        Pattern p = Pattern.compile("\\s*\\w+\\s*=\\s*[-\\w.]+\\s*");
        Matcher m = p.matcher(moduleInfo);
        return  m.find();
    }
}
