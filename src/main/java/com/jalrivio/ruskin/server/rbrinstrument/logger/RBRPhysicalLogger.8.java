package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class RBRPhysicalLogger implements IRBRLogger, IProtocol {

    private static final Logger LOG = Logger.getLogger(RBRPhysicalLogger.class);

    //Status Bytes
    private static final String NO_TRANSFERS_IN_PROGRESS = Messages.RBRPhysicalLogger_NO_TRANSFERS_IN_PROGRESS;

    private static final String WAITING_FOR_SENSOR_TO_INITIALIZE = Messages.RBRPhysicalLogger_WAITING_FOR_SENSOR_TO_INITIALIZE;

    private static final String REQUESTING_TABLE_FROM_SENSOR = Messages.RBRPhysicalLogger_REQUESTING_TABLE_FROM_SENSOR;

    private static final String RETRIEVING_TABLE_FROM_SENSOR = Messages.RBRPhysicalLogger_RETRIEVING_TABLE_FROM_SENSOR;

    private static final String TRANSFERING_TABLE_TO_SENSOR_CARD = Messages.RBRPhysicalLogger_TRANSFERING_TABLE_TO_SENSOR_CARD;

    private static final String WAITING_FOR_SENSOR_ACK = Messages.RBRPhysicalLogger_WAITING_FOR_SENSOR_ACK;

    //Error Flag Bytes
    private static final String NOT_GENERIC_SERIAL = Messages.RBRPhysicalLogger_NOT_GENERIC_SERIAL;

    private static final String INITIALISATION_FAILED = Messages.RBRPhysicalLogger_INITIALISATION_FAILED;

    private static final String FATAL_ERROR_DURING_TRANSFER = Messages.RBRPhysicalLogger_FATAL_ERROR_DURING_TRANSFER;

    private static final String TIMEOUT_DURING_TRANSFER = Messages.RBRPhysicalLogger_TIMEOUT_DURING_TRANSFER;

    private static final String TABLE_TOO_LARGE_FOR_BUFFER = Messages.RBRPhysicalLogger_TABLE_TOO_LARGE_FOR_BUFFER;

    private static final String CONFIGURATION_FAILED = Messages.RBRPhysicalLogger_CONFIGURATION_FAILED;

    private static final String HOST_ABORTED_TRANSFER = Messages.RBRPhysicalLogger_HOST_ABORTED_TRANSFER;

    private static final String CHECKSUM_ERROR = Messages.RBRPhysicalLogger_CHECKSUM_ERROR;

    private static final String CONFIGURATION_SUCCEEDED = Messages.RBRPhysicalLogger_CONFIGURATION_SUCCEEDED;

    private Integer instrSampleLatency;

    private Integer instrSampleConversationDelay;

    //There are a number of derived instrument properties (averaging settings,
    // autoranging etc.) which various methods must be able to refer to.
    private long averagingDurationInSeconds = 0L;

    public RBRCommandHandler commandhandler; //read/write

    private AutoRangingInfo[] autoranginginfo = null;

    private String instrumentIDString;

    protected Integer numberOfChannels;

    private Integer minimumIntegerSamplingPeriod;

    private Integer minimumIntegerSamplingPeriodWithPowerCycling;

    protected String[] channels;

    private char[] channelAddress;

    // capability flags indexed by Caps address; 0 means unsupported
    protected Integer[] capabilities = null;

    // date from previous streaming record
    protected long previousdatemillis = 0;

    protected int multiple = 1;

    // date from previous BST
    protected long bstPreviousdatemillis = 0;

    protected int bstMultiple = 1;

    protected Integer autoslowestchannelindex;

    protected boolean hasGenericCard = false;

    private int expectedEUarySeqNdx = 1;

    private int actualEUSequenceNdx = 0;

    private int expectedBinSeqNdx = 0;

    private int actualBinSequenceNdx = 0;

    private ArrayList<Double> tmpBurst = new ArrayList<Double>();

    private Long burstDate = null;

    private IPortIO portIO;

    //Configuration tables
    private char[] basic_configuration_table = null;

    private char[] extended_per_channel_config_table = null;

    private char[] advancedFeatureBitMask = null;

    /**
     * Parses the status and error flags available for any X00 responses, in
     * order to determine if there are any important states occurring.
     * 
     * @param response
     *            - response string from a transmission of an X00 command
     */
    public String parseX00Response(String command, String response) {
        String results = "";
        if (response != null) {
            if (response.charAt(0) == '0') {
                switch (Integer.parseInt(response.substring(1, 2), 16)) {
                case 0x0:
                    results = results + NO_TRANSFERS_IN_PROGRESS;
                    break;
                case 0x1:
                case 0x2:
                case 0x3:
                case 0xb:
                case 0xf:
                    results = results + WAITING_FOR_SENSOR_TO_INITIALIZE;
                    break;
                case 0x4:
                    results = results + REQUESTING_TABLE_FROM_SENSOR;
                    break;
                case 0x5:
                    results = results + RETRIEVING_TABLE_FROM_SENSOR;
                    break;
                case 0xe:
                    results = results + WAITING_FOR_SENSOR_ACK;
                    break;
                case 0xc: //fall through
                case 0xd:
                    results = results + TRANSFERING_TABLE_TO_SENSOR_CARD;
                    break;
                }
            } else if (response.charAt(0) == '1') {
                if (Integer.parseInt(response.substring(1, 2), 16) == 0) {
                    results = results + WAITING_FOR_SENSOR_TO_INITIALIZE;
                }
            } else if (response.charAt(0) == '8') {
                switch (Integer.parseInt(response.substring(1, 2))) {
                case 0:
                    results = results + NOT_GENERIC_SERIAL;
                    break;
                case 1:
                    results = results + INITIALISATION_FAILED;
                    break;
                case 2:
                    results = results + FATAL_ERROR_DURING_TRANSFER;
                    break;
                case 3:
                    results = results + TIMEOUT_DURING_TRANSFER;
                    break;
                case 4:
                    results = results + TABLE_TOO_LARGE_FOR_BUFFER;
                    break;
                case 5:
                    results = results + CONFIGURATION_FAILED;
                    break;
                case 6:
                    results = results + HOST_ABORTED_TRANSFER;
                    break;
                case 7:
                    results = results + CHECKSUM_ERROR;
                    break;
                }
            } else if (command.equals("03")) {
                results = results + CONFIGURATION_SUCCEEDED + "\r\n";
            }
        }
        return results;
    }

    protected synchronized void readAdvancedFeatureConfigTable()
            throws InstrCommException {
        advancedFeatureBitMask = commandhandler.command_R_CharArray("0700");
    }

    /**
     * Read streaming data and store new data to dataset
     * 
     * @throws InstrCommNullReturnException
     */
    protected final void readAndStoreBinaryStreamingData()
            throws InstrCommNullReturnException {

        final ArrayList<String> streamingDataReadings = new ArrayList<String>();
        Long date = null;
        Object[] values = null;
        final Integer numChannels = this.getNumberOfInstrumentChannels();

        // fixed char length reading for sensor streaming data
        int delay = 2000;
        // find the 000 first and start from there
        char[] zeros = new char[3];
        // Each binary record is 13 fixed characters plus 3 per channel; for example, 4 channels
        // give 25 characters per read.
        String tmpString = portIO.readFixedLength(13
                + numChannels * 3, delay, true);
        // The loop ends only when a read returns null. The first read waits up to 2000 ms and
        // later reads wait 10 ms, so the buffer is drained until it runs dry.
        while (tmpString != null) {
            // zeros holds three '\0' characters, so this searches for a run of three zero
            // characters, which marks the start of a record. If none is found, indexOf returns -1.
            int zerosLocation = tmpString.indexOf(new String(zeros));
            // When the marker is not at position 0, the characters before it are discarded and a
            // whole new record is read. The realigned record is added without checking the marker
            // again.
            if (zerosLocation != 0) {
                LOG.fatal("Found misaligned streaming data " + tmpString
                        + ", skipping " + zerosLocation + " characters");
                // This read discards the misaligned prefix, so that the next fixed-length read
                // starts on the marker.
                portIO.readFixedLength(zerosLocation, delay, true);
                tmpString = portIO.readFixedLength(
                        13 + numChannels * 3, delay,
                        true);
            }
            streamingDataReadings.add(tmpString);

            LOG.trace("collected fixedlength: " + tmpString);
            // The assignment inside the call drops the timeout to 10 ms for every read after the
            // first.
            tmpString = portIO.readFixedLength(13
                    + numChannels * 3, delay = 10, true);
        }

        char[] streamingdataCharReading = null;
        StringBuffer sb = new StringBuffer();
        // If nothing at all was read, the instrument is treated as disconnected and an exception
        // is thrown, not an empty return.
        if (streamingDataReadings.size() > 0) {
            for (String reading : streamingDataReadings) {
                streamingdataCharReading = reading.toCharArray();
                char[] datehex;
                // Records that fail the single-byte checksum are dropped one by one; the rest of
                // the batch is still processed.
                if (!RBRUtilities
                        .checksum_check_SingleByte(streamingdataCharReading)) {
                    LOG.error("Checksum failure");
                    continue;
                }
                // Characters 6 to 12 carry the binary date, and characters 3 to 6 carry the record
                // type (TIM, SEQ or BST).
                datehex = RBRUtilities.getSubCharArray(
                        streamingdataCharReading,
                        6,
                        12);
                RuskinTimestamp timestamp = RuskinTimestamp.get(reading
                        .substring(3, 6));
                if (timestamp == null) {
                    LOG.fatal("misaligned binary stream reading");
                    continue;
                }
                switch (timestamp) {
                case TIM:
                    sb.append("---TIM--- ");
                    // get date
                    try {
                        date = RBRUtilities
                                .convertRBRBinaryDateToDate(datehex);
                        // check if the new date is greater that the last
                        // reading
                        if (date <= previousdatemillis) {
                            date += multiple * 166;
                            multiple++;
                        } else {
                            previousdatemillis = date;
                            multiple = 1;
                        }
                    } catch (RBRIllegalArgumentException e) {
                        // If conversion fails, date keeps its earlier value, which may be null.
                        // The date.toString() call below would then throw a NullPointerException.
                        LOG.error("Date conversion failure");
                    }
                    // get values
                    values = new Object[numberOfChannels + 1];
                    values[0] = date.toString();
                    for (int i = 0; i < numberOfChannels; i++) {
                        // Each channel value is 3 big-endian characters starting at offset 12. For
                        // example, 0x01, 0x02, 0x03 gives 0x010203, which is 66051.
                        values[i + 1] = (streamingdataCharReading[12 + i * 3] << 16)
                                + (streamingdataCharReading[13 + i * 3] << 8)
                                + streamingdataCharReading[14 + i * 3];
                    }
                    storeStreamingData(values,
                            null);
                    break;

                case SEQ:
                    // Each SEQ record carries two samples, so the expected index moves in steps of
                    // 2. BST resets it to 0.
                    expectedBinSeqNdx += 2;
                    // The sequence index is the two characters at offsets 6 and 7, read
                    // big-endian.
                    actualBinSequenceNdx = (streamingdataCharReading[6] << 8)
                            + streamingdataCharReading[7];
                    LOG.trace("SEQ index expected: " + expectedBinSeqNdx
                            + ", actual: " + actualBinSequenceNdx);

                    sb.append("SEQ" + expectedBinSeqNdx + ":"
                            + actualBinSequenceNdx + " ");

                    int seqtmp1 = (streamingdataCharReading[12] << 16)
                            + (streamingdataCharReading[13] << 8)
                            + streamingdataCharReading[14];
                    int seqtmp2 = (streamingdataCharReading[15] << 16)
                            + (streamingdataCharReading[16] << 8)
                            + streamingdataCharReading[17];

                    // Samples are only added while a burst is open, that is, after a BST has put
                    // its first two samples in. This also means SEQ records that arrive before any
                    // BST are ignored.
                    if (!tmpBurst.isEmpty()) {// ignore any sequences collected
                        // before BST
                        tmpBurst.add((double) seqtmp1);
                        tmpBurst.add((double) seqtmp2);
                    }
                    break;
                case BST:
                    LOG.trace("SEQ index expected: " + expectedBinSeqNdx
                            + ", actual: " + actualBinSequenceNdx);
                    // The previous burst is stored only if every SEQ record arrived. If any were
                    // missed, the indices differ and the partial burst is discarded.
                    if (expectedBinSeqNdx == actualBinSequenceNdx) {
                        // finished last BST - store it
                        if (tmpBurst.size() > 0) {
                            LOG.error("Finished last BST, collected: "
                                    + tmpBurst.size() + " burst samples");
                            storeWaveBurst(burstDate,
                                    tmpBurst);
                        }
                    }

                    // clear the burst array, reset indices and start the new
                    // burst
                    tmpBurst.clear();
                    expectedBinSeqNdx = 0;

                    sb.append("!!BST!! ");
                    // get date
                    try {
                        date = RBRUtilities
                                .convertRBRBinaryDateToDate(datehex);
                        // check if the new date is greater that the last
                        // reading
                        if (date <= bstPreviousdatemillis) {
                            date += bstMultiple * 166;
                            bstMultiple++;
                        } else {
                            bstPreviousdatemillis = date;
                            bstMultiple = 1;
                        }
                    } catch (RBRIllegalArgumentException e) {
                        LOG.error("Date conversion failure");
                    }
                    // If conversion failed, burstDate takes whatever date was last set, which may
                    // belong to an earlier record.
                    burstDate = date;

                    // get burst data
                    int bsttmp1 = (streamingdataCharReading[12] << 16)
                            + (streamingdataCharReading[13] << 8)
                            + streamingdataCharReading[14];
                    int bsttmp2 = (streamingdataCharReading[15] << 16)
                            + (streamingdataCharReading[16] << 8)
                            + streamingdataCharReading[17];

                    tmpBurst.add((double) bsttmp1);
                    tmpBurst.add((double) bsttmp2);

                    break;
                default:
                    LOG.error("Streamed TIM/BST/SEQ was not identified!!");
                }
            }
        } else {
            LOG.warn("There are no values in the streaming buffer...instrument disconnected ");
            throw new InstrCommNullReturnException("No data in the buffer");
        }
    }

    /**
     * Read streaming data and store new data. Only TIM, BST and SEQ are
     * supported.
     * 
     * @throws InstrCommNullReturnException
     */
    protected final void readAndStoreEngineeringStreamingData()
            throws InstrCommNullReturnException {

        final ArrayList<String> streamingDataReadings = new ArrayList<String>();
        Long date = null;
        Object[] values = null;
        Object[] batvalues = null;
        final Integer numChls = this.getNumberOfInstrumentChannels();

        // don't know how much streaming data is in the buffer so read until it
        // runs dry
        int delay = 2000;
        boolean moreReadingsAvailable = true;
        while (moreReadingsAvailable) {
            // Each engineering record is ASCII text that starts with TIM, BST or SEQ, ends with
            // FET and a CRLF, and has space-separated fields. Reading repeats until one read
            // returns null.
            final String[] tmpString = portIO.readRegExps(
                    "((TIM|BST|SEQ) .* FET)\r\n", delay);
            if (tmpString != null) {
                streamingDataReadings.addAll(Arrays.asList(tmpString));
                delay = 10;
            } else {
                moreReadingsAvailable = false;
            }
        }
        StringBuffer sb = new StringBuffer();
        if (streamingDataReadings.size() > 0) {
            for (String reading : streamingDataReadings) {
                // first do the record decode
                String[] parts = null;
                try {
                    parts = reading.split(" ");

                    LOG.trace("collected reading: " + reading);
                    // A prefix not known to RuskinTimestamp makes get return null, and switching
                    // on null throws a NullPointerException. Only TIM, SEQ and BST are handled
                    // here.
                    switch (RuskinTimestamp.get(parts[0])) {
                    case TIM:
                        // get date
                        date = RBRUtilities.convertRBRStringToDate(parts[1],
                                false);
                        // check if the new date is greater that the last
                        // reading
                        if (date <= previousdatemillis) {
                            date += multiple * 166;
                            multiple++;
                        } else {
                            previousdatemillis = date;
                            multiple = 1;
                        }

                        // get values
                        values = new Object[numChls + 1];
                        LOG.info("adding value at date " + date + "::"
                                + previousdatemillis);
                        values[0] = date.toString();
                        // get the BV if necessary
                        if (isBatteryVoltageDuringRealtimeEnabled()) {
                            batvalues = new Object[2];
                            batvalues[0] = date.toString();
                            try {
                                // Battery voltage readings always appear after
                                // the channel readings
                                batvalues[1] = Double.valueOf(parts[3 + numChls]);
                            } catch (NumberFormatException e) {
                                LOG.fatal("failed to read BV value from "
                                        + parts[3 + numChls]);
                            }
                        }
                        // populate channel and value arrays, and store
                        // in Datamodel
                        for (int i = 0; i < numChls.intValue(); i++) {
                            // generic card values are kept as raw strings
                            try {
                                // Generic-card values are kept as raw strings and all other values
                                // are parsed to Double. Any value that fails to parse aborts the
                                // whole batch.
                                if (hasGenericCard) {
                                    values[i + 1] = parts[i + 2];
                                } else {
                                    values[i + 1] = Double
                                            .valueOf(parts[i + 2]);
                                }
                            } catch (NumberFormatException e) {
                                // Serious failure means we were not able to
                                // record the complete set of channel data for
                                // this stamp
                                throw new InstrCommNullReturnException(
                                        "Could not parse position: " + i
                                                + " ***" + reading.trim()
                                                + "***");
                            }
                        }
                        storeStreamingData(values, batvalues);
                        break;

                    case SEQ:
                        // EU sequence counting starts at 1 and each SEQ record adds 2. This is
                        // unlike the binary counter, which starts at 0.
                        expectedEUarySeqNdx += 2;
                        // The first four hex digits of the second field are the sequence index.
                        actualEUSequenceNdx = Integer.parseInt(
                                parts[1].substring(0, 4), 16);
                        LOG.trace("SEQ index expected: " + expectedEUarySeqNdx
                                + ", actual: " + actualEUSequenceNdx);
                        Double seqtmp1 = Double.parseDouble(parts[2]);
                        Double seqtmp2 = Double.parseDouble(parts[3]);
                        // Unlike the binary path, engineering SEQ samples are added even when no
                        // BST has started.
                        tmpBurst.add(seqtmp1);
                        tmpBurst.add(seqtmp2);
                        break;

                    case BST:
                        LOG.trace("actual expected matching: "
                                + actualEUSequenceNdx + ":"
                                + expectedEUarySeqNdx + ", tmpBurst.size(): "
                                + tmpBurst.size());
                        // The burst is stored only when the last SEQ index seen equals the
                        // expected count. This means every SEQ record of the burst was received.
                        if (actualEUSequenceNdx == expectedEUarySeqNdx) {
                            // finished last BST - store it
                            if (tmpBurst.size() > 0) {
                                LOG.error("Finished last BST from time "
                                        + this.burstDate + ", collected "
                                        + tmpBurst.size() + " burst samples");
                                storeWaveBurst(burstDate,
                                        tmpBurst);
                            }
                        }

                        // clear the burst array, reset indices and start the
                        // new
                        // burst
                        tmpBurst.clear();
                        // The expected index is reset to 1 to match the engineering counter's
                        // starting value.
                        expectedEUarySeqNdx = 1;

                        sb.append("!!BST!! ");
                        // get date
                        try {
                            date = RBRUtilities.convertRBRStringToDate(
                                    parts[1], false);
                            // check if the new date is greater that the last
                            // reading
                            if (date <= bstPreviousdatemillis) {
                                date += bstMultiple * 166;
                                bstMultiple++;
                            } else {
                                bstPreviousdatemillis = date;
                                bstMultiple = 1;
                            }
                        } catch (RBRIllegalArgumentException e) {
                            LOG.error("Date conversion failure");
                        }
                        burstDate = date;

                        // get burst data
                        double bsttmp1 = Double.parseDouble(parts[2]);
                        double bsttmp2 = Double.parseDouble(parts[3]);

                        tmpBurst.add(bsttmp1);
                        tmpBurst.add(bsttmp2);

                        break;
                    }

                } catch (RBRIllegalArgumentException e) {
                    LOG.warn("Had trouble parsing the date: " + e.getMessage());
                    throw new InstrCommNullReturnException(
                            "Could not parse serial output");
                }
            }
        } else {
            LOG.warn("There are no values in the streaming buffer...instrument disconnected ");
            throw new InstrCommNullReturnException("No data in the buffer");
        }
    }

    protected void readAutoRangingInformation() throws InstrCommException {
        char[] autorangingchararray;
        try {
            //include summary byte in read
            autorangingchararray = commandhandler.command_R_CharArray("0500");
        } catch (InstrCommException e) {
            //fill the AutoRangingInfo array with defaults so that autoranging
            // information can still be accessed
            LOG.warn("Unable to read AutoRangingInformation from logger - assuming it is not capable: "
                    + e.getMessage());
            // Defaults are filled in before the exception is rethrown, so that later reads of
            // autoranginginfo, including the null check in readConfigurationTable, still find 24
            // entries.
            autoranginginfo = new AutoRangingInfo[24];
            for (int n = 0; n < 24; n++) {
                autoranginginfo[n] = new AutoRangingInfo();
            }
            // The receiver is purged so that leftover bytes from the failed reply are not read as
            // part of the next command's response.
            portIO.purgeReceiver();
            throw e;
        }
        // Byte 0 of the reply is the summary byte, the slowest auto-ranging channel index. Bytes 1
        // to 24 hold one entry per channel.
        autoslowestchannelindex = (int) autorangingchararray[0];
        autoranginginfo = new AutoRangingInfo[24];
        for (int n = 0; n < 24; n++) {
            autoranginginfo[n] = new AutoRangingInfo(autorangingchararray[n + 1]);
        }
    }

    protected synchronized Integer readAveraginglongInSamples()
            throws InstrCapabilityUnsupportedException, InstrCommException {
        // An instrument without BURST capability (flag value 0) is rejected before any command is
        // sent.
        if (capabilities[Caps.BURST.Address()].intValue() == 0) {
            throw new InstrCapabilityUnsupportedException(Caps.BURST.Alias());
        }
        try {
            return RBRUtilities.hexStringLSFirstToInteger(
                    commandhandler.command_X(), "BST\r\n");
        } catch (RBRIllegalArgumentException e) {
            throw new InstrCommException(e.getMessage());
        }
    }

    /**
     * Reads the current averaging settings from the instrument and updates the
     * relevant instrument attributes.
     * 
     * @throws InstrCommException
     */
    protected synchronized void readAveragingSettings()
            throws InstrCommException {
        if (hasAveraging()) {
            averagingDurationInSeconds = getAveragingDurationInSeconds();
        }
    }

    protected synchronized void readConfigurationTable()
            throws InstrCommException {
        // Autoranging info must be loaded first, because the channel loop below reads each
        // channel's sensor type. If the info was never read, the array is null and this check
        // itself throws a NullPointerException.
        if (autoranginginfo[0] == null) {
            throw new InstrCommException(
                    "Must read autoranging information prior to configuration table");
        }
        basic_configuration_table = commandhandler.command_R_CharArray("0100");
        // Bytes 1 and 2 hold a 16-bit value with the low byte first, scaled by 10. For example,
        // 0x34 and 0x12 give 0x1234 = 4660, and 4660 × 10 = 46600.
        instrSampleLatency = (((short) basic_configuration_table[2]) << 8 | ((short) basic_configuration_table[1] & 0xff)) * 10;
        // Bytes 3 and 4 use the same low-byte-first layout, scaled by 100.
        instrSampleConversationDelay = (((short) basic_configuration_table[4]) << 8 | ((short) basic_configuration_table[3] & 0xff)) * 100;
        //build the channels array
        numberOfChannels = (int) basic_configuration_table[0];
        channels = new String[numberOfChannels];
        channelAddress = new char[numberOfChannels];
        LOG.debug("instrument channels: ");
        // Channel entries start at byte 5 and take two bytes each: the channel key character, then
        // its address. The channel count must not exceed 24, the size of autoranginginfo.
        for (int x = 0; x < numberOfChannels; x++) {
            channels[x] = Character
                    .toString(basic_configuration_table[(x * 2) + 5]);
            channelAddress[x] = basic_configuration_table[(x * 2) + 6];
            // Only switching sensors are sent a sensor type. Fluorometry channels get type 2 and
            // turbidity channels get type 1.
            if (autoranginginfo[x].getSensorType() != AutoRangingInfo.SensorType.NON_SWITCHING) {
                try {
                    // send autoranging sensor type message to instrument
                    // for fluorometry channels
                    if (channels[x].equals(ChannelKeyEnum.FLUOROMETRY_UV
                            .getKey())
                            || channels[x].equals(ChannelKeyEnum.FLUOROMETRY_PHYCOERYTHRIN
                                    .getKey())
                            || channels[x].equals(ChannelKeyEnum.FLUOROMETRY_RHODAMINE
                                    .getKey())
                            || channels[x].equals(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL
                                    .getKey())) {
                        this.setAutoRangingSensorType(x,
                                2);
                    }
                    if (channels[x].equals(ChannelKeyEnum.TURBIDITY.getKey())) {
                        //send the autoranging sensor type to the instrument
                        this.setAutoRangingSensorType(x,
                                1);
                    }
                } catch (InstrCapabilityUnsupportedException e) {
                    LOG.error(e.getMessage());
                }
            }
        }
        minimumIntegerSamplingPeriod = 1;
        minimumIntegerSamplingPeriodWithPowerCycling = 1;
    }

    protected synchronized void readExtendedPerChannelConfigTable()
            throws InstrCommException {
        extended_per_channel_config_table = commandhandler
                .command_R_CharArray("0400");
    }

    private final synchronized String readIDString() throws InstrCommException {
        instrumentIDString = commandhandler.command_R("0000");
        return instrumentIDString;
    }

}
