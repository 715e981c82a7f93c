/*
 * Holds the shared state and helpers for decoding a logger memory image, stored as an int array,
 * into events and gain changes for a dataset's channels. parseMemory must run first: it copies the
 * words, takes the measured and raw channels from the dataset, builds per-channel autoranging
 * tables and sets the timing fields. The detect methods then read at the cursor arrayNdx and use
 * channelNdx, sampleNdx and currentTime, which the caller must have set. detectEvent advances
 * arrayNdx past an event it reads, while detectGainChangeEvent only updates rangeSettings.
 */
package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.data.io.HexUtils;
import com.jalrivio.ruskin.data.io.event.RuskinError;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class MemoryParser {

    private static final Logger LOG           = Logger.getLogger(MemoryParser.class);
    /**
     * Bits 1 and 2 of a data word carry the channel's current range, which gives a value from 0 to
     * 3 after the shift.
     */
    public static final int    AUTORANGING_MASK = 0x06;


    /**
     * Private copy of the memory words made by parseMemory, so later changes to the caller's array
     * do not reach the parser.
     */
    protected int[] memoryArray;

    protected RuskinDataset dataset;
    /**
     * Cursor into memoryArray shared by the detect methods. channelNdx selects the channel and
     * sampleNdx counts samples; event sample numbers are reported one-based as sampleNdx + 1.
     */
    protected int arrayNdx;
    protected int channelNdx;
    protected int sampleNdx;

    /**
     * Use gains to determine when autoranging events occurred
     */

    boolean[] isAutoranging;
    /**
     * Last range seen for each channel; detectGainChangeEvent compares against it and overwrites
     * it.
     */
    int[] rangeSettings;
    String[][] rangeStrings;

    protected long currentTime;
    protected long samplingPeriod;

    protected long loggingStartTime;
    protected long loggingEndTime;

    protected boolean isInvalidHeader = false;
    int numChannels;

    protected MeasuredChannel[] channels;
    protected RawChannel[] rawChannels;

    protected List<RuskinEvent> events = new ArrayList<>();
    protected List<RuskinError> errors = new ArrayList<>();

    /**
     * The base version never reports an error; it is protected and not final, so a subclass can
     * override it.
     */
    protected RuskinEvent detectError() {
        return null;
    }

    protected RuskinEvent detectEvent() {
        if (arrayNdx >= memoryArray.length)
            LOG.warn("File has timestamp as last value - terminating reader");
        // With the cursor on the last word there is no code word after it, so no event is read.
        if (arrayNdx == memoryArray.length - 1)
            return null;

        // The word after the cursor is looked up as a timestamp code. An unknown code means the
        // word at the cursor is treated as a data value rather than the start of an event.
        final Integer timestamphexvalue = memoryArray[arrayNdx + 1];
        final RuskinTimestamp timestamp = RuskinTimestamp.get(timestamphexvalue.intValue());
        if (timestamp == null) {
            LOG.trace(String.format("Found a 000000 that may actually be a value [%d]", arrayNdx));
            return null;  // Found a 000000 that may actually be a value
        }
        long eventTime = 0;
        // The event time is built from the two words after the code. Any exception here, including
        // an index past the end of the array, makes the method return null without moving the
        // cursor.
        try {
            eventTime = HexUtils.int2long(memoryArray[arrayNdx + 2], memoryArray[arrayNdx + 3]);
        } catch (final Exception e) {
            return null;
        }
        // An event spans four words (the word at the cursor, the code and two time words), so the
        // cursor skips all of them.
        arrayNdx += 4;
        return new RuskinEvent(eventTime, timestamp, sampleNdx + 1);
    }

    protected RuskinEvent detectGainChangeEvent() {
        // Example: a word ending in binary 0101 masks to 0100 and shifts to range 2.
        int currentRange = (memoryArray[arrayNdx] & AUTORANGING_MASK);
        currentRange >>= 1;

        // At sample 0 an event is always produced, so each channel's starting range is reported
        // even though rangeSettings begins at 0.
        if (currentRange == rangeSettings[channelNdx] && sampleNdx != 0)
            return null;  // no change

        rangeSettings[channelNdx] = currentRange;

        RuskinEvent e = new RuskinEvent(currentTime, RuskinTimestamp.GAN, sampleNdx + 1); // gan
        // The label is read from rangeStrings for this channel, which parseMemory fills only for
        // autoranging channels whose key it lists. The channel number in the details is one-based.
        e.setDetails(" channel=" + (channelNdx + 1) + " gain=" + currentRange + " (" + rangeStrings[channelNdx][currentRange] + ")");

        return e;
    }

    /**
     * 16777215 is 2^24 - 1, the largest 24-bit unsigned value, so full scale maps to 1.0 and
     * 8388608 gives about 0.5.
     */
    public static Double toVoltageRatio(final int intvalue) { return intvalue / 16777215.0; }

    /**
     * Copies the memory data and initializes the channel, autoranging and
     * timing state from the dataset header.
     * 
     */
    public void parseMemory(final int[] memorydata, final RuskinDataset dataset) {

        this.memoryArray = memorydata.clone();
        this.dataset = dataset;

        // Gather all the very basic and required information for any memory file that we will need to work:
        // - The number of channels that we have in the file

        numChannels = dataset.getMeasuredChannelCount();

        channels = dataset.getMeasuredChannels().toArray(new MeasuredChannel[numChannels]);
        // toArray fills the presized array when the list fits; if the raw list held more than
        // numChannels items, a larger array would be returned instead.
        rawChannels = dataset.getAllRawChannels().toArray(new RawChannel[numChannels]);

        // initialize containers for autoranging flags, range settings, and range strings for each channel
        isAutoranging = new boolean[numChannels];
        rangeSettings = new int[numChannels];
        rangeStrings = new String[numChannels][];

        // fill the containers with values specific to each channel
        for (int i = 0; i < numChannels; i++) {
            // Only autoranging channels get a range label table; all others keep a null entry in
            // rangeStrings.
            isAutoranging[i] = channels[i].getType().isAutoRanging();
            if (isAutoranging[i]) {
                String key = channels[i].getType().getKey();
                // Keys are matched in order, and a key not in this chain leaves the entry null
                // even for an autoranging channel.
                if (key.equals(ChannelKeyEnum.TURBIDITY.getKey()))
                    rangeStrings[i] = AutoRangingInfo.RangeGainInfo.SEAPOINT_TURBIDITY_RANGES.getRangesForEvents();
                else if (key.equals(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey()) || key.equals(ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey()))
                    rangeStrings[i] = AutoRangingInfo.RangeGainInfo.SEAPOINT_FLUOROMETRY_GENERIC_RANGES.getRangesForEvents();
                else if (key.equals(ChannelKeyEnum.FLUOROMETRY_UV.getKey()))
                    rangeStrings[i] = AutoRangingInfo.RangeGainInfo.SEAPOINT_FLUOROMETRY_UV_RANGES.getRangesForEvents();
                else if (key.equals(ChannelKeyEnum.FLUOROMETRY_PHYCOERYTHRIN.getKey()))
                    rangeStrings[i] = AutoRangingInfo.RangeGainInfo.SEAPOINT_FLUOROMETRY_FLPE_RANGES.getRangesForEvents();
                else if (key.equals(ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey()))
                    rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_CHLOROPHYLL_RANGES.getRangesForEvents();
                else if (key.equals(ChannelKeyEnum.TURNER_PHYCOCYANIN.getKey()) || key.equals(ChannelKeyEnum.TURNER_PHYCOERYTHRIN.getKey()))
                    rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_PHYCO_RANGES.getRangesForEvents();
                else if (key.equals(ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey()))
                    rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_RHODAMINE_RANGES.getRangesForEvents();
                else if (key.equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey()))
                    rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_TURBIDITY_RANGES.getRangesForEvents();
                else if (key.equals(ChannelKeyEnum.TURNER_CRUDE_OIL.getKey()))
                    rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_CRUDE_OIL_RANGES.getRangesForEvents();
                else if (key.equals(ChannelKeyEnum.TURNER_BTEX.getKey()))
                    rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_BTEX_RANGES.getRangesForEvents();
                else if (key.equals(ChannelKeyEnum.TURNER_CDOM.getKey()))
                    rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_CDOM_RANGES.getRangesForEvents();
                else if (key.equals(ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey()))
                    rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_CYANOBATERIA_RANGES.getRangesForEvents();
                else if (key.equals(ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey()))
                    rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_FLUORESCEIN_RANGES.getRangesForEvents();
                else if (key.equals(ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey()))
                    rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_OPTICAL_BRIGHTENERS_RANGES.getRangesForEvents();
                else if (key.equals(ChannelKeyEnum.TURNER_REFINED_FUELS.getKey()))
                    rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_REFINED_FUELS_RANGES.getRangesForEvents();
                else if (key.equals(ChannelKeyEnum.TURNER_GENERIC.getKey()))
                    rangeStrings[i] = AutoRangingInfo.RangeGainInfo.TURNER_GENERIC_RANGES.getRangesForEvents();

            }
        }

        loggingStartTime = dataset.getLoggingStart();
        loggingEndTime = dataset.getLoggingEnd();
        // currentTime starts at the logging start, and samplingPeriod is read just below.
        currentTime = loggingStartTime;

        samplingPeriod = dataset.getSamplePeriod();

        // Equal logging start and end times flag the header as invalid; the rest of the parsing
        // state is still set up.
        if (loggingStartTime == loggingEndTime) {
            isInvalidHeader = true;
        }

    }

}
