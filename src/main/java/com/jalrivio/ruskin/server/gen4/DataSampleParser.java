package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.gen4.InstrumentOutputFormat;
import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;

/** Parses the data streamed and polled from gen 4/logger 2/4PHYS to Sample objects */
public class DataSampleParser {
    private static final Logger LOG = Logger.getLogger(DataSampleParser.class);
    /**
     * Case-insensitive regex, so the prompt is stripped whatever its capitalisation.
     */
    protected static final String PROMPTTEXT = "(?i)Ready: ";

    /** Schedule id assigned to polled samples. */
    private static final int DEFAULT_SCHEDULE_ID = 1;

    // Connection time of the instrument
    protected long connectionTime = -1L;

    // Timestamp of the most recently parsed sample
    protected long lastStreamedSampleDate = TimeUtils.getMinimumLoggerTime();

    /** Per-schedule timestamp state, keyed by schedule id. */
    private final Map<Integer, ScheduleTimestampState> timestampStateBySchedule = new HashMap<>();

    /**
     * Polling data is canonical and has all channels
     *
     * But, Streaming data can exclude hidden channels
     *
     * This function accomodates stream data processing and validates the data using
     * existing logic
     */
    protected int getAdjustChannelIndexForReading(boolean isPolling, int index, List<Integer> channelIndices) {
        // Polled readings map to channel index position+1. Streamed readings take the index at
        // that position in the schedule's channel order.
        return ((isPolling)? index + 1 : channelIndices.get(index));
    }

    /**
     * The numeric error is always within the array of data that is sent by the instrument - so we
     * use the same offset as readings
     */
    private int getAdjustChannelIndexForError(boolean isPolling, int index, List<Integer> channelIndices) {
        return getAdjustChannelIndexForReading(isPolling, index, channelIndices);
    }

    /**
     * Determine the index of the first recording in a stream of data
     */
    protected int getDataStartIndexFromDataStream(InstrumentOutputFormat outputFormat) {

        int index = 0;
        // Serial takes two fields, the schedule label one, and the timestamp one field if in
        // milliseconds or two (date and time) otherwise. For example serial plus label plus
        // date-time gives data starting at index 5.
        index += outputFormat.hasSerial()? 2 : 0;
        index += outputFormat.hasScheduleLabel()? 1 : 0;
        index += outputFormat.hasDateTime()? ((outputFormat.isTimeStampMillisecondValue())? 1 : 2) : 0;

        return index;
    }

    /**
     * Figure out the position of the date stamp
     * @return integer index or -1 if no date/time data is present
     */
    protected int getDateStartIndexFromDataStream(InstrumentOutputFormat outputFormat) {
        // The date follows the serial and schedule label fields, so serial plus label puts it at
        // index 3.
        if(!outputFormat.hasDateTime())
            return -1;

        int dateIndex = 0;
        dateIndex += outputFormat.hasSerial()? 2 : 0;
        dateIndex += outputFormat.hasScheduleLabel()? 1 : 0;
        return dateIndex;
    }

    /**
     * @param channels channels defined in the instrument
     * @return the number of enabled channels that are not quiet, or are quiet but concealed
     *
     */
    protected int getDeveloperVisibleChannelCountForPolling(List<L2RuskinChannel> channels) {
        return (int) channels.stream()
                .filter(c -> (!c.isStatusDisabled() && (!c.isStatusQuiet() || c.isStatusConcealed())))
                .count();

    }

    /**
     * During polling the readings follow the instrument's channel order.
     */
    protected List<Integer> getPollingChannelIndicesOrder(List<L2RuskinChannel> channels) {
        List<Integer> channelIndices = new ArrayList<>();
        if (Objects.isNull(channels) || channels.isEmpty())
            return channelIndices;

        // developer and factory mode also include hidden channels and concealed quiet ones,
        //   user mode only visible, enabled channels
        if (RuntimeOptions.isFactory() || RuntimeOptions.isDeveloper()) {
            // Must use the same filter as getDeveloperVisibleChannelCountForPolling, so the count
            // and the index list stay the same length.
            channels.stream()
                    .filter(c -> !c.isStatusDisabled() && (!c.isStatusQuiet()
                            || c.isStatusConcealed()))
                    .forEach(c -> channelIndices.add(c.getIndex()));
        } else {
            // Must match getVisibleChannelCountForPolling for the same reason.
            channels.stream()
                    .filter((c) -> !(c.isStatusQuiet() || c.isStatusConcealed() || c.isStatusDisabled()))
                    .forEach((c) -> channelIndices.add(c.getIndex()));
        }
        return channelIndices;
    }

    /**
     * For most purposes UI models only show active, non-hidden, non-disabled channels
     *
     * @param channels channels defined in the instrument
     * @return the number of visible-and enabled channels
     *
     */
    protected int getVisibleChannelCountForPolling(List<L2RuskinChannel> channels) {
        return (int) channels.stream()
                .filter((c) -> !(c.isStatusQuiet() || c.isStatusConcealed() || c.isStatusDisabled()))
                .count();
    }

    /**
     * Returns the number of stream channels of the given schedule, or 0 without a schedule.
     */
    protected int getVisibleChannelCountForSchedule(SamplingSchedule schedule) {
        if(Objects.isNull(schedule))
            return 0;
        return schedule.getStreamChannels().size();
    }

    /**
     * The streaming data will contain readings for all channels that are tagged for the given schedule
     * id. We index through this schedule's channel tags to provide the correct ordering
     */
    protected List<Integer> getStreamingChannelIndicesOrder(SamplingSchedule schedule) {
        if(Objects.isNull(schedule))
            return Collections.emptyList();

        final List<Integer> channelIndices = new ArrayList<>();
        schedule.getChannelGroups().stream()
                .forEach((g) -> g.getChannels()
                .forEach((c) -> channelIndices.add(c.getIndex())));

        return channelIndices;
    }

    /**
     * Returns the number of channels that need to be processed to satisfy the caller. (Remember that
     * only streaming will raise the question of which channels are used in downstream functions)
     */
    protected int getInstrumentChannelCount(boolean polling, List<L2RuskinChannel> channels,
            SamplingSchedule schedule) {
        // sanity check for polling with NULL channel list
        if(polling && Objects.isNull(channels))
            return 0;

        // developer and factory mode also count hidden channels
        if (polling && (RuntimeOptions.isFactory() || RuntimeOptions.isDeveloper())) {
            return getDeveloperVisibleChannelCountForPolling(channels);
        }

        return polling ? getVisibleChannelCountForPolling(channels) :
                getVisibleChannelCountForSchedule(schedule);
    }

    /**
     * This method parses the incoming data into a Sample object based on the number of channels and the order
     * of channels (which is either sequential or based on a schedule - particular record channel combination)
     *
     * Note that there may be more incoming data than the channel orders previously listed because the instrument includes
     * hidden channels (which we skip!).
     */
    protected Sample parseToSample(int scheduleId, String[] data, boolean polling, int channelCount,
            List<Integer> channelIndices, InstrumentOutputFormat outputFormat, double offsetFromUTC,
            boolean ignoreStreamedData, SamplingSchedule schedule) {

        // Any exception, such as too few fields or a bad timestamp, discards the whole sample by
        // returning null rather than propagating.
        try {
            if (ignoreStreamedData)
                return null;
            final long date = getTimestampFromData(outputFormat, data, offsetFromUTC, scheduleId,
                    schedule);
            final int dataStartIndex = getDataStartIndexFromDataStream(outputFormat);
            final Sample sample = new Sample(scheduleId, date);
            int index = 0;

            for (int i = dataStartIndex; i < dataStartIndex + channelCount; i++) {
                try {
                    // Values that fail to parse are recorded as errors on that channel, so one bad
                    // field does not drop the sample.
                    sample.setReading(getAdjustChannelIndexForReading(polling, index, channelIndices),
                            Double.parseDouble(data[i].trim()));
                } catch (NumberFormatException e) {
                    // check to see if the data failed due to our special markers
                    if (data[i].contains("#")) {
                        // "#" are appended to the end of values if they are from unverified
                        // calibrations
                        sample.setError(getAdjustChannelIndexForError(polling, index, channelIndices),
                                L2Error.CHANNEL_NOT_CALIBRATED);
                    } else if (data[i].contains("Error")) {
                        // use the number immediately following "Error-" as an error code
                        sample.setError(getAdjustChannelIndexForError(polling, index, channelIndices),
                                L2Error.getForInt(Integer.parseInt(data[i].trim().split(" ")[0].split("-")[1])));
                    } else if (data[i].contains("inf")) {
                        sample.setError(getAdjustChannelIndexForError(polling, index, channelIndices),
                                L2Error.RUSKIN_OUT_OF_RANGE);
                    } else if (data[i].contains("nan")) {
                        sample.setError(getAdjustChannelIndexForError(polling, index, channelIndices),
                                L2Error.DATA_NAN);
                    } else {
                        // mark any other failures as an unknown error
                        sample.setError(getAdjustChannelIndexForError(polling, index, channelIndices),
                                L2Error.RUSKIN_UNKNOWN);
                        LOG.error("Could not parse position: " + i + " ***" + data[i] + "***");
                    }
                }
                // Counts channel positions separately from the field position i, which starts past
                // the header fields.
                index++;
            }
            return sample;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Convert to a Ruskin Sample object.
     *
     * @param polling enabled
     */
    protected Sample parseIncomingData(String reading, boolean polling, List<L2RuskinChannel> channels,
            List<SamplingSchedule> schedules, InstrumentOutputFormat outputFormat, double offsetFromUTC,
            boolean ignoreStreamedData) {
        // Only a reading that splits into a single field is rejected here; format checks follow
        // below.
        final String data[] = extractReadings(reading);
        int channelCount = 0;
        List<Integer> channelIndices = null;
        int scheduleId = DEFAULT_SCHEDULE_ID;
        SamplingSchedule schedule = null;

        if (data.length == 1) {
            LOG.error("Streamed/Fetched data is not of expected format");
            return null;
        }

        // check both polled and streamed channel count and order
        if (polling) {
            channelCount = getInstrumentChannelCount(polling, channels, null);
            channelIndices = getPollingChannelIndicesOrder(channels);
        } else {

            // fetch the schedule label/id of the streaming data from the current schedule
            if (schedules.size() > 1) {

                if (!outputFormat.hasScheduleLabel()) {
                    throw new UnsupportedOperationException("instrument is "
                            + "configured with multiple schedules, output format of streaming data must contain schedule label ..");
                }
                // The schedule label sits right after the two serial fields, or first when there
                // is no serial.
                int scheduleLabelIndex = outputFormat.hasSerial() ? 2 : 0;

                Optional<SamplingSchedule> samplingSchedule = schedules.stream()
                        .filter((s) -> s.getLabel().equals(data[scheduleLabelIndex].trim()))
                        .findFirst();

                if (!samplingSchedule.isPresent()) {

                    LOG.error(
                            String.format("Response does not contain a valid scheduleLabel in index %d: %s - throwing it away..",
                                    scheduleLabelIndex, reading));

                    return null;
                }
                schedule = samplingSchedule.get();
            } else if (schedules.size() == 1) { // single schedule

                schedule = schedules.get(0);
            } else { // no schedule to stream with
                throw new UnsupportedOperationException(
                        "Instrument must have at least one schedule to stream data ..");
            }

            // Schedule ids are 1-based positions in the schedules list, matching
            // DEFAULT_SCHEDULE_ID 1 for polling.
            scheduleId = schedules.indexOf(schedule) + 1;
            channelCount = getInstrumentChannelCount(polling, channels, schedule);
            channelIndices = getStreamingChannelIndicesOrder(schedule);

            // A mismatch would misplace readings onto the wrong channels, so the line is dropped.
            if (channelIndices.size() != channelCount) {
                LOG.error("Channel count mismatch during streaming");
                return null;
            }
        }

        if (!outputFormat.isOfExpectedStreamedFormat(data.length, channelCount)) {
            LOG.error("Streamed/Fetched data is not of expected format");
            return null;
        }

        // Checked after the format check, so zero channels are reported only when the format
        // itself was acceptable.
        if (channelCount == 0) {
            LOG.error("Channel count cannot be zero ..");
            return null;
        }

        return parseToSample(scheduleId, data, polling, channelCount, channelIndices, outputFormat,
                offsetFromUTC, ignoreStreamedData, schedule);
    }

    protected void setConnectionTime(long instrumentClock) {
        this.connectionTime = instrumentClock;
    }

    /**
     * Our connection time is used to deal with streamed bursting samples with
     * millisecond timestamps. We calculate it from the first data timestamp when
     * we connect.
     */
    protected void setConnectionTime(long instrumentClock, String reading, InstrumentOutputFormat outputFormat) {
        this.connectionTime = instrumentClock;
        if (StringUtils.isNullOrEmpty(reading) || reading.contains("deployment status")){
            return;
        }
        // We need to make an approximation of the connection time
        String[] data = extractReadings(reading);
        final int timestampIndex = getDateStartIndexFromDataStream(outputFormat);
        // Fails if the output format has no date (index -1) or if the field is not an integer.
        this.connectionTime -= Long.parseLong(data[timestampIndex]);
    }

    /**
     * 4phys will send us an instrument uptime for the start of a
     * burst sample timestamp, in milliseconds.
     * The logic in DataSampleParser will determine how the timestamp is used
     * @return The UTC connection time
     */
    protected long getConnectionTime() {
        return connectionTime;
    }


    /**
     * Extracts the readings/recordings from a single raw reading
     *
     * @param reading raw reading with timestamp, if logger is in time mode
     * @return list of data values from the reading
     */
    private String[] extractReadings(String reading) {
        String cleanReading = reading.replaceFirst(PROMPTTEXT, "").trim();
        // Comma-separated output uses ", " as the separator; otherwise the values are
        // space-separated.
        return cleanReading.contains(",")? cleanReading.split(", "): cleanReading.split(" ");
    }

    /**
     * Gets timestamp from raw reading
     *
     * @param isInMillies Determines if reading is time in millis or seconds
     * @param data Readings
     * @param dateStartIndex Start index of Timestamp
     * @param dateEndIndex End Index of Timestamp
     * @param offsetFromUTC Offset from UTC
     */
    private long getSampleTimestamp(boolean isInMillies, String[] data, int dateStartIndex, int dateEndIndex, double offsetFromUTC){
        String dateString = isInMillies ? data[dateStartIndex] : String.join(" ", data[dateStartIndex], data[dateEndIndex]);  //Construct full timestamp

        // When we have a millis timestamp, we assume this is rapidly bursting samples
        //  so we deal with the absolute time from connection, not an instrument-specific epoch
        if(isInMillies) {
            lastStreamedSampleDate = this.connectionTime + Long.parseLong(dateString);
        } else {
            lastStreamedSampleDate = TimeUtils.loggerToEpoch(TimeUtils.parseInstantFromLogger2(dateString), offsetFromUTC);
        }

        return lastStreamedSampleDate;
    }

    private long getTimestampFromData(InstrumentOutputFormat outputFormat, String[] data, double offsetFromUTC, int scheduleId, SamplingSchedule schedule){
        if(!outputFormat.hasDateTime()) {
            return getNextScheduleTimestamp(scheduleId, schedule);
        }

        int dateStartIndex = getDateStartIndexFromDataStream(outputFormat);
        int dateEndIndex = outputFormat.isTimeStampMillisecondValue() ? dateStartIndex
                : dateStartIndex + 1;   //Get index for start/end of recorded date-time
        long timestamp = getSampleTimestamp(outputFormat.isTimeStampMillisecondValue(), data, dateStartIndex, dateEndIndex, offsetFromUTC);
        long now = System.currentTimeMillis();
        // Recording the timestamp here keeps per-schedule state present, so a later untimed sample
        // advances from it instead of re-aligning.
        ScheduleTimestampState state = timestampStateBySchedule.get(scheduleId);
        if (state != null) {
            state.updateTimestamp(timestamp, now);
        } else {
            timestampStateBySchedule.put(scheduleId, new ScheduleTimestampState(timestamp, now));
        }
        return timestamp;
    }

    /**
     * Tracks per-schedule timestamp state for data without a timestamp, detecting burst boundaries
     * and long gaps to reset the timestamp reference.
     */
    private long getNextScheduleTimestamp(int scheduleId, SamplingSchedule schedule) {
        long now = System.currentTimeMillis();
        ScheduleTimestampState state = timestampStateBySchedule.get(scheduleId);
        // Falls back to a 1000 ms sampling period when the schedule or its period is missing.
        long samplingPeriod = (schedule != null && schedule.getSamplingPeriod() != null)
                ? schedule.getSamplingPeriod() : 1000L;

        if (state == null) {
            // First sample of this schedule - align timestamp to SP boundary so that
            // sample rate calculation is accurate. For sampling periods < 1s, align to
            // 1-second boundary to avoid coarse rounding (e.g. 400ms * 314 = 125.6s → 125s).
            long aligned = alignToLastPeriodBoundary(now, samplingPeriod);

            // Determine effective measurement period for sample index tracking
            // For burst-like modes, use measurement period; for continuous, use sampling period
            long effectivePeriod = (isBurstLike(schedule) && schedule.getMeasurementPeriod() > 0) ? schedule.getMeasurementPeriod() : samplingPeriod;
            state = new ScheduleTimestampState(aligned, now);
            state.setSampleIndexInSecond(computeSampleIndexInSecond(aligned, effectivePeriod));
            timestampStateBySchedule.put(scheduleId, state);
            return aligned;
        }

        // Burst-like modes: samples come in bursts that start every sampling period
        if (isBurstLike(schedule)) {
            long measurementPeriod = schedule.getMeasurementPeriod();
            long measurementCount = schedule.getMeasurementCount();
            long burstInterval = schedule.getSamplingPeriod(); // time between the starts of two bursts

            long burstDuration = measurementCount * measurementPeriod;
            boolean burstComplete = state.isBurstComplete(measurementCount);
            // A wall-clock gap longer than half a burst's duration is treated as a new burst even
            // if the sample count was not reached. For example 10 measurements at 100 ms give a
            // 500 ms threshold.
            boolean longGap = state.getWallClockGap(now) > burstDuration / 2;

            if (!burstComplete && !longGap) {
                // Still within the same burst, advance by the measurement period offset.
                // For MP < 1000ms, use even distribution across the second to avoid
                // clock-aligned jitter that causes visible gaps in short-interval graphs.
                state.advanceTimestamp(computeSampleOffset(measurementPeriod, state));
                state.recordSampleInBurst();
            } else { 
                // New burst detected - reset reference to align with the burst interval
                long aligned = alignToLastPeriodBoundary(now, burstInterval);
                state.resetForNewBurst(aligned, computeSampleIndexInSecond(aligned, measurementPeriod));
            }
        } else {
            // Continuous sampling - advance by sampling period. For SP < 1000ms,
            // use even distribution within the second to avoid clock-aligned jitter that
            // causes visible gaps in short-interval graphs while still preserving fast rate counts.
            state.advanceTimestamp(computeSampleOffset(samplingPeriod, state));
        }

        state.recordArrival(now);
        return state.getLastTimestamp();
    }

    /**
     * Computes timestamp offset for the next sample within a second. For periods >= 1000ms,
     * all samples advance by the full period. For sub-second periods, uses even distribution
     * across the second so samples spread smoothly instead of clustering at clock boundaries.
     */
    private long computeSampleOffset(long periodMs, ScheduleTimestampState state) {
        // Periods of a second or more, and non-positive periods, step by the period itself with no
        // per-second slotting.
        if (periodMs >= 1000 || periodMs <= 0) {
            return periodMs;
        }

        SubSecondPeriod subSecond = SubSecondPeriod.getRate(periodMs);
        int nextIndex = state.nextSampleIndex();
        if (nextIndex >= subSecond.getSamplesPerSecond()) {
            // Already placed the last sample in this second. Advance to the next second
            // and emit the first sample of that second directly.
            int lastSlotMs = subSecond.computeMillis(subSecond.getSamplesPerSecond() - 1);
            state.resetSampleIndex();
            // Steps from the last slot to the next whole second, e.g. a last slot at 750 ms gives
            // +250, landing on the second boundary.
            return 1000 - lastSlotMs;
        }
        return subSecond.computeOffset(nextIndex);
    }

    /**
     * Returns true for modes where multiple samples occur per SP window:
     * modes other than continuous sampling with MP > 0.
     */
    private boolean isBurstLike(SamplingSchedule schedule) {
        if (schedule == null || schedule.getMode() == null) return false;
        return !schedule.getMode().isContinuousSampling()
                && schedule.getMeasurementPeriod() != null && schedule.getMeasurementPeriod() > 0;
    }

    /**
     * Returns the 0-based sample index within the current second for a given
     * timestamp position and measurement period.
     */
    private int computeSampleIndexInSecond(long timestamp, long periodMs) {
        // Finds the highest slot whose offset is at or before the current millisecond, so tracking
        // resumes from the right slot after alignment.
        if (periodMs >= 1000 || periodMs <= 0) return 0;
        long msInSecond = timestamp % 1000;
        if (msInSecond == 0) return 0;
        // Use SubSecondPeriod for accurate even-distribution matching the computeOffset logic
        SubSecondPeriod subSecond = SubSecondPeriod.getRate(periodMs);
        for (int i = subSecond.getSamplesPerSecond() - 1; i >= 0; i--) {
            if (subSecond.computeMillis(i) <= msInSecond) return i;
        }
        return 0;
    }

    /**
     * Aligns a timestamp to the most recent boundary of the given period,
     * so that accumulating offsets from the aligned timestamp produces evenly-spaced samples.
     * For periods < 1s, aligns to the 1-second boundary to preserve correct sample rates.
     */
    private long alignToLastPeriodBoundary(long timestamp, long periodMs) {
        if (periodMs <= 0) return timestamp;
        // Periods under a second align to the whole second, e.g. 12345 with 400 ms gives 12000.
        // Longer periods floor to a multiple of the period, e.g. 12345 with 5000 gives 10000.
        if (periodMs < 1000) {
            // Align to 1-second boundary to avoid coarse rounding of short periods
            return (timestamp / 1000) * 1000;
        }
        return (timestamp / periodMs) * periodMs;
    }
}
