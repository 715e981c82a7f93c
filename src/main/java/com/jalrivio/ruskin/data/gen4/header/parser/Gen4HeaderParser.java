package com.jalrivio.ruskin.data.gen4.header.parser;

import com.jalrivio.ruskin.common.exceptions.HeaderSizeException;
import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.header.Channel;
import com.jalrivio.ruskin.data.gen4.header.ChannelFlagsInternal;
import com.jalrivio.ruskin.data.gen4.header.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.header.Gen4Header;
import com.jalrivio.ruskin.data.gen4.header.Metadata;
import com.jalrivio.ruskin.data.gen4.utils.ByteArrayUtils;
import com.jalrivio.ruskin.data.schedule.Gen4RegimesSamplingSchedule;
import com.jalrivio.ruskin.database.sqlite.DatabaseVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Entry point for the Gen4 header: checks the tag, reads the metadata section to locate the
 * others, then parses each section by its tag. Failures are logged and mark the header invalid
 * instead of being thrown.
 */
public class Gen4HeaderParser extends AbstractParser {

    private static final Logger LOG = Logger.getLogger(Gen4HeaderParser.class);

    private static final String MIN_SCHEMA_VERSION           = "0.1.0";
    private static final String CHANNELS_128_SCHEMA_VERSION = "2.0.0";
    private static final int    GEN4_HEADER_TAG              = 0x524252; //three-character ASCII tag

    private static ByteReader getByteReader(byte[] byteArray, int start, int size) throws ParseException {

            // Checks the range before copying so that a bad offset or size from the metadata
            // becomes a ParseException instead of an array index error.
            if(start > byteArray.length || (start + size) > byteArray.length) {
                throw new ParseException(String.format("Attempted to access bytes beyond the size of the byte array: start: %s, range size: %s, byte array length: %s.", start, size, byteArray.length ));
            }

            return new ByteReader(Arrays.copyOfRange(byteArray, start, start + size));
    }

    private static Gen4Header initialValidation(byte[] headerBytes) {

        Gen4Header header = new Gen4Header();

        try {
            // getNextInteger returns -1 when the bytes cannot be read, which never equals the tag,
            // so short input is reported as a non-Gen4 header.
            header.setGen4Header(getNextInteger(headerBytes, 0) == GEN4_HEADER_TAG);

            if(!header.isGen4Header()) {
                header.setValidHeader(false);
                throw new ParseException("Header does not contain the Gen4 header tag");
            }

            int metadataSection = getNextInteger(headerBytes, 4);

            // metadata section tag
            if(metadataSection != 0x01000000) {
                header.setValidHeader(false);
                throw new ParseException("Header does not start with the Metadata section");
            }

        } catch (ParseException e) {
            LOG.error(e.getMessage());
            header.setValidHeader(false);
        }

        return header;
    }

    /**
     * Returns 0 when the hash cannot be read, so callers cannot tell a failed read from a stored
     * hash of 0.
     */
    public static int readDeploymentHashFromHeader(byte[] headerBytes) {

        try {
            return MetadataSectionParser.parseDeploymentHash(getByteReader(headerBytes, 4, 22));
        } catch (ParseException e) {
            LOG.error(e.getMessage());
            return 0;
        }
    }

    public static Gen4Header parseGen4Header(byte[] memory) {

        // Parsing works on a copy, so the caller's array is never touched.
        byte[] headerBytes = Arrays.copyOf(memory,memory.length);
        Gen4Header header = new Gen4Header();

        try {

            // The result of initialValidation is not checked; parsing goes on and may fail later,
            // leaving the invalid flag set.
            header = initialValidation(headerBytes);
            ByteReader bytesReader = getByteReader(headerBytes, 4, headerBytes.length - 4);

            //parse the metadata section (which is positioned directly after the gen4header tag) and extract offset/index/size for the rest of the sections
            Map<Integer,Metadata> sectionMap = MetadataSectionParser.parse(header, bytesReader);

            //always check schema version after metadata has been parsed and set
            if(DatabaseVersion.of(header.getSchemaVersion()).isEarlierThan(DatabaseVersion.of(MIN_SCHEMA_VERSION))) {
                header.setValidHeader(false);
                throw new ParseException("Header version not supported: " +  header.getSchemaVersion());
            }

            //check byte array size meets minimum requirements of the parser
            if(header.getSize() > memory.length) {
                throw new HeaderSizeException(String.format("Size of header bytes is less than what is expected: size expected: %d, size of byte array: %d", header.getSize(),  memory.length));
            }

            // schema versions from 2.0.0 on use the 128-channel layout
            boolean supports128Channels = !DatabaseVersion.of(header.getSchemaVersion()).isEarlierThan(DatabaseVersion.of(CHANNELS_128_SCHEMA_VERSION));

            // Order of iteration follows the map returned by the metadata parser; the channel
            // filtering below relies on channels and channel groups both being set by then.
            for (Map.Entry<Integer, Metadata> entry : sectionMap.entrySet()) {
                Metadata meta = sectionMap.get(entry.getKey());

                //read from offset in byte array to offset+size according to the metadata for this section
                ByteReader sectionByteReader = getByteReader(headerBytes, meta.getOffset(), meta.getSize());

                //pass it to the parser for the appropriate section
                switch (entry.getKey()) {
                    case 0x01000000:
                        //metadata section already parsed and checked for schema version
                        break;
                    case 0x02000000:
                        header.setLoggerInfo(LoggerSectionParser.parse(sectionByteReader));
                        break;
                    case 0x04000000:
                        header.setDeployment(DeploymentSectionParser.parse(sectionByteReader));
                        break;
                    case 0x03000000:
                        header.setSettings(SettingsSectionParser.parse(sectionByteReader));
                        break;
                    case 0x05000000:
                        header.setConfiguration(ConfigurationSectionParser.parse(sectionByteReader));
                        break;
                    case 0x09000000:
                        header.setChannels(ChannelsSectionParser.parse(sectionByteReader, supports128Channels));
                        break;
                    case 0x07000000:
                        header.setChannelGroups(ChannelGroupsSectionParser.parse(sectionByteReader));
                        break;
                    case 0x08000000:
                        header.setFeGroups(FeGroupsSectionParser.parse(sectionByteReader, supports128Channels));
                        break;
                    case 0x06000000:
                        header.setSchedules(SchedulesSectionParser.parse(sectionByteReader));
                        break;
                    default:
                        // One unknown tag aborts the whole remaining parse and marks the header
                        // invalid.
                        throw new ParseException("Unknown section: " +  entry.getKey());
                }
            }

            //do any post-processing steps that require other data structures fully parsed first
            if(requiresPostProcessing(header)) {
                backfillRegimesReferenceChannel(header);
            }

            //Filter the channel list for any "not visible" channels and update indices where required
            filterChannelListAndUpdateIndices(header);

        } catch (ParseException e) {
            LOG.error(e.getMessage());
            header.setValidHeader(false);
        }

        return header;
    }

    /**
     * Drops channels that have no calibration or are not visible and renumbers the rest from 1
     * without gaps; for example, visible channels 1, 3 and 4 become 1, 2 and 3, and groups and N
     * coefficients are rewritten to match.
     */
    private static void filterChannelListAndUpdateIndices(Gen4Header header) {

        // Only Gen4 firmware gets the filtering; for others the channel list stays as parsed.
        if(!header.getLoggerInfo().getFwType().isGeneration4()) {
            return;
        }

        List<Channel>       result = new ArrayList<>();
        Map<Integer, Integer> channelIndexMap = new HashMap<>();

        int nextIndex = 1;

        for (Channel c : header.getChannels()) {
            //Skip non-visible channels

            if(c.getCalibration() != null && c.getFlags().isVisible()) {

                //if we're skipping a 'non-visible' channel, we need to update the index of the next calibrated/visible channel
                if(c.getIndex() > nextIndex) {

                    //hold on to the original index
                    channelIndexMap.put(c.getIndex(), nextIndex);

                    //iterate all [Gen4] channel groups and update their references to this channel
                    updateChannelgroups(header, c.getIndex(), nextIndex);

                    //create a new [Gen4] Channel object with a new, correct index
                    c = new Channel(c, nextIndex);
                }

                result.add(c);

                nextIndex++;
            }
        }

        //iterate over all the other channels and update any N-coefficients of channels that require them
        header.setChannels(updateCalibrationNCoefficients(result, channelIndexMap));
    }

    /**
     * Uses the old-to-new index map to rewrite N coefficients pointing at renumbered channels;
     * indices not in the map, including -1, stay as they are.
     */
    private static List<Channel> updateCalibrationNCoefficients(List<Channel> channels, Map<Integer,Integer> channelIndexMap) {

        List<Channel> result = new ArrayList<>();

        for (Channel c : channels) {

            if(c.getCalibration() != null && c.getCalibration().hasN()) {

                List<Integer> remapped = c.getNCoefficients().stream().map(n -> channelIndexMap.getOrDefault(n,n)).collect(Collectors.toList());
                result.add(new Channel(c, remapped));
            } else {
                result.add(c);
            }
        }

        return result;
    }

    /**
     * Rebuilds every channel group with oldIndex replaced by newIndex, keeping the original entry
     * order.
     */
    private static void updateChannelgroups(Gen4Header header, int oldIndex, int newIndex) {

        //iterate all [Gen4] channel groups and update their references to this channel index
        List<ChannelGroup> channelGroups = new ArrayList<>();

        for (ChannelGroup group : header.getChannelGroups()) {

            HashMap<Integer, ChannelFlagsInternal> channels = new LinkedHashMap<>();

            for (Map.Entry<Integer, ChannelFlagsInternal> entry : group.getChannels().entrySet()) {
                if(entry.getKey() == oldIndex) {

                    ChannelFlagsInternal flags = entry.getValue();

                    //put back into the map with the new index
                    channels.put(newIndex, flags);

                } else {
                    // putIfAbsent stops a later original entry from overwriting a remapped one
                    // that already took the same key.
                    channels.putIfAbsent(entry.getKey(), entry.getValue());
                }
            }

            channelGroups.add(new ChannelGroup(group, channels));
        }

        header.setChannelGroups(channelGroups);
    }

    private static void backfillRegimesReferenceChannel(Gen4Header header) {

        List<Gen4RegimesSamplingSchedule> regimesSchedules = header.getRegimesSchedules();

        // Runs before channel renumbering, because the reference index counts the channels as
        // stored, hidden ones included; a channel keeps its label when it is renumbered.
        for (Gen4RegimesSamplingSchedule schedule : regimesSchedules) {
            schedule.setRegimesChannel(header.getChannelLabelWithIndex(schedule.getReferenceChannelIndex()));
        }
    }

    private static boolean requiresPostProcessing(Gen4Header header) {
        return header.hasRegimeSchedules();
    }

    /**
     * Returns -1 instead of throwing when the integer cannot be read.
     */
    private static int getNextInteger(byte[] byteArray, int offset) {
        try {
            return ByteArrayUtils.getInteger(byteArray, offset);
        } catch (ParseException e) {
            LOG.error(e.getMessage());
        }

        return -1;
    }

    protected Gen4HeaderParser() {
        //not required
    }

}
