/*
 * Reads the schedules section of a Gen4 header into a list of Schedule objects, one per entry in
 * the section's map. parse validates the section id, reads the map through MapSectionParser, then
 * hands each entry's bytes to parseDetailsSection together with a 1-based position counter. Each
 * details section is validated and its common fields are read: label, mode, flags and two group id
 * blocks. The mode byte then selects which helper reads the mode-specific tail into a
 * SamplingSchedule. The position counter becomes both part of the expected section id and the
 * SamplingSchedule's id, while the index read from the details becomes the Schedule's own id.
 */
package com.jalrivio.ruskin.data.gen4.header.parser;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.header.Schedule;
import com.jalrivio.ruskin.data.gen4.header.ScheduleFlags;
import com.jalrivio.ruskin.data.schedule.AggregateSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.AverageSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.BurstSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.Direction;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.Gen4RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.schedule.TideSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.WaveSamplingSchedule;

import java.util.ArrayList;
import java.util.List;

public class SchedulesSectionParser extends AbstractParser {
    /**
     * These are the mode byte values. AVERAGE, TIDE, BURST and WAVE share one field layout and are
     * told apart only by this value.
     */
    private static final int CONTINUOUS = 0;
    private static final int AVERAGE = 1;
    private static final int TIDE = 2;
    private static final int BURST = 3;
    private static final int WAVE = 4;
    private static final int DDSAMPLING = 5;
    private static final int REGIMES = 6;
    private static final int AGGREGATE = 7;

    public static List<Schedule> parse(ByteReader byteReader)
            throws ParseException {
        validateSection(byteReader.getNextInteger(), 100728832);

        final int sectionSize = byteReader.getNextShort();

        // The map entries are read from a sub-reader of sectionSize bytes, while the last entry's
        // size is measured against the whole reader's length.
        List<MetaMap> maps = MapSectionParser.parseMapSection(byteReader.getByteReaderSubSet(
                sectionSize, 6), byteReader.getLength(), false);

        // sectionIndex counts schedules from 1 in map order, so the third map entry is parsed with
        // sectionIndex 3.
        int sectionIndex = 1;
        List<Schedule> schedules = new ArrayList<>(maps.size());
        for (MetaMap map : maps) {
            schedules.add(parseDetailsSection(
                    byteReader.getByteReaderSubSet(map.getSize(), 0), map, sectionIndex++));
        }

        return schedules;
    }

    // Validates one schedule details section and parses the schedule it holds
    private static Schedule parseDetailsSection(ByteReader byteReader, MetaMap meta,
            int sectionIndex) throws ParseException {
        validateCRC(byteReader);

        // The expected id ORs the position into bits 8 and up: position 1 expects 0x6020100 and
        // position 2 expects 0x6020200.
        validateSection(byteReader.getNextInteger(),
                0x6020000 | (sectionIndex << 8));

        validateSectionSize(byteReader.getNextShort(), byteReader,
                100663296);

        // The schedule index in the section details differs from the PID offset (schedule.id)
        int scheduleIndex = byteReader.getNextShort(); // PID
        // The index read here is checked against the index the map entry was built with, which
        // ties each details section to its map entry.
        validateInternalIndex(scheduleIndex, meta.getInternalIndex());

        return getScheduleDetails(byteReader, scheduleIndex, sectionIndex);
    }

    private static Schedule getScheduleDetails(final ByteReader byteReader, int scheduleIndex,
            int sectionIndex) throws ParseException {
        // Calculate vars required to instantiate a Schedule object
        String label = byteReader.getNextString(32);
        // After the label come one mode byte, a 32-bit flag word, the channel group block and the
        // FE group block, followed by fields that depend on the mode.
        int mode = byteReader.getNextByte(); // byte

        ScheduleFlags flags = new ScheduleFlags(byteReader.getNextInteger());

        List<Integer> channelGroupIds = parseChannelGroupIds(byteReader);
        List<Integer> feGroupIds = parseFeGroupIds(byteReader);

        final SamplingSchedule schedule;
        switch (mode) {
            case CONTINUOUS:
                schedule = parseContinuousSchedule(sectionIndex, label, byteReader);
                break;
            case AVERAGE:
            case TIDE:
            case BURST:
            case WAVE:
                schedule = parseBurstSchedule(sectionIndex, label, mode, byteReader);
                break;
            case DDSAMPLING:
                schedule = parseDirectionalSamplingSchedule(sectionIndex, label, byteReader);
                break;
            case REGIMES:
                schedule = parseRegimesSchedule(sectionIndex, label, byteReader);
                break;
            case AGGREGATE:
                schedule = parseAggregateSchedule(sectionIndex, label, byteReader);
                break;
            // Any mode value other than 0 to 7 throws a ParseException naming the mode, which ends
            // parsing of the whole section.
            default:
                throw new ParseException(
                        String.format("Schedule type unknown or unsupported: mode: %d", mode));
        }

        return new Schedule(
                scheduleIndex,
                label,
                channelGroupIds,
                feGroupIds,
                flags,
                schedule);
    }

    private static AggregateSamplingSchedule parseAggregateSchedule(int id, String label,
            ByteReader byteReader) throws ParseException {
        // The stored order is aggregation period, measurement period, then count, while the
        // constructor takes count before measurement period. Keep both orders intact when changing
        // either.
        final int aggregationPeriod = byteReader.getNextInteger();
        final int measurementPeriod = byteReader.getNextInteger();
        final int measurementCount = byteReader.getNextInteger();
        return new AggregateSamplingSchedule(
                id, label, aggregationPeriod, measurementCount, measurementPeriod);
    }

    private static List<Integer> parseChannelGroupIds(ByteReader byteReader)
            throws ParseException {
        final int channelGroupCount = byteReader.getNextByte();
        List<Integer> channelGroupIds = new ArrayList<>(channelGroupCount);

        for (int i = 0; i < channelGroupCount; i++) {
            channelGroupIds.add(byteReader.getNextByte());
        }
        // The ids occupy a fixed block of 16 slots after the count. With a count of 3, the reader
        // takes 3 ids and skips the 13 unused slots, landing on the FE group count.
        byteReader.advanceOffset(16 - channelGroupCount); // Always blank

        return channelGroupIds;
    }

    private static List<Integer> parseFeGroupIds(ByteReader byteReader) throws ParseException {
        final int numFeGroups = byteReader.getNextByte();
        List<Integer> feGroupIds = new ArrayList<>(numFeGroups);

        for (int i = 0; i < numFeGroups; i++) {
            feGroupIds.add(byteReader.getNextByte());
        }
        // This is the same fixed 16-slot block as for channel groups, and the mode-specific fields
        // start right after it.
        byteReader.advanceOffset(16 - numFeGroups); // Always blank

        return feGroupIds;
    }

    private static ContinuousSamplingSchedule parseContinuousSchedule(final int id,
            final String label, ByteReader byteReader) throws ParseException {
        // Calculate vars required to instantiate a ContinuousSamplingSchedule
        final int samplingPeriod = byteReader.getNextInteger();
        // Boolean indicating whether cast detection is enabled
        final boolean castDetection = (byteReader.getNextByte() == 1);
        // Only a byte equal to 1 enables cast detection; 0 and every other value leave it off.
        return new ContinuousSamplingSchedule(id, label, samplingPeriod, castDetection);
    }

    private static BurstSamplingSchedule parseBurstSchedule(final int id, final String label,
            final int mode, ByteReader byteReader) throws ParseException {
        // Calculate vars required to instantiate a burst Schedule object
        final int measurementPeriod = byteReader.getNextInteger();
        // The read order is measurement period, period, then count, but the constructors below
        // take count before period.
        final int period = byteReader.getNextInteger();
        final int measurementCount = byteReader.getNextInteger();

        final BurstSamplingSchedule schedule;

        switch (mode) {
            case AVERAGE:
                schedule = new AverageSamplingSchedule(
                        id, label, measurementPeriod, measurementCount, period);
                break;
            case TIDE:
                schedule = new TideSamplingSchedule(
                        id, label, measurementPeriod, measurementCount, period);
                break;
            case BURST:
                schedule = new BurstSamplingSchedule(
                        id, label, measurementPeriod, measurementCount, period);
                break;
            case WAVE:
                schedule = new WaveSamplingSchedule(
                        id, label, measurementPeriod, measurementCount, period);
                break;
            // getScheduleDetails calls this only for modes 1 to 4, and each of them is handled
            // above.
            default:
                throw new ParseException(
                        String.format("Schedule type unknown or unsupported: mode: %d", mode));
        }

        return schedule;
    }

    private static DirectionalSamplingSchedule parseDirectionalSamplingSchedule(final int id,
            final String label, ByteReader byteReader) throws ParseException {
        final Direction direction = Direction.getCondition(byteReader.getNextByte());

        // Here a 0 byte yields "on" and any other value yields "off", and the result is kept as a
        // string rather than as the boolean the continuous mode uses.
        final String castDetection =
                (byteReader.getNextByte() == 0) ? "on"
                        : "off";

        // Two integer periods and then two floats follow, with fast before slow in each pair.
        final int fastPeriod = byteReader.getNextInteger();
        final int slowPeriod = byteReader.getNextInteger();
        final float fastThreshold = byteReader.getNextFloat();
        final float slowThreshold = byteReader.getNextFloat();

        return new DirectionalSamplingSchedule(
                id,
                label,
                direction,
                castDetection,
                fastPeriod,
                slowPeriod,
                fastThreshold,
                slowThreshold);
    }

    private static RegimesSamplingSchedule parseRegimesSchedule(final int id,
            final String label, ByteReader byteReader) throws ParseException {
        final Direction direction = Direction.getCondition(byteReader.getNextByte());
        final int count = byteReader.getNextByte();
        final int referenceChannelIndex = byteReader.getNextByte();
        // A regimes schedule starts with its direction, regime count and reference channel index,
        // each read with getNextByte, followed by the final boundary as a short.
        final int finalBoundary = byteReader.getNextShort();

        List<RegimeConfiguration> configs = new ArrayList<>();
        // Each of the count entries holds a boundary, a bin size stored in tenths and a period, so
        // a stored bin size of 25 gives 2.5. Regimes are numbered from 0 in read order, and a
        // count of 0 gives an empty list.
        for (int i = 0; i < count; i++) {
            final int boundary = byteReader.getNextShort();
            final double binSize = byteReader.getNextShort() / 10.0;
            final int period = byteReader.getNextInteger();
            configs.add(new RegimeConfiguration(i, boundary, binSize, period));
        }

        return new Gen4RegimesSamplingSchedule(
                id, label, direction, referenceChannelIndex, finalBoundary, configs);
    }
}
