/*
 * Turns one logger header section into channel objects with calibrations, ranging data and, for
 * BPR channels, Paros module data. Byte 3 holds the channel count, and a table of 2-byte block
 * offsets starts at byte 4. Each channel block is read through the shared cursor
 * channelDetailsPointer in a fixed order: key, extension, calibration date, coefficients, then
 * ranging data and sensor data for non-derived channels. Calibrations are built only after every
 * block has been read, and the channels are then split into measured and derived arrays. Checked
 * exceptions mark the section invalid, and runtime exceptions propagate.
 */
package com.jalrivio.ruskin.data.logger2.header;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation.RangingMode;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;

import org.apache.log4j.Logger;

public class L2HeaderChannelParser_1V004 {

    private static final Logger LOG = Logger.getLogger(L2HeaderChannelParser_1V004.class);

    /**
     * Holds a clone of the constructor argument, so later changes to the caller's array are not
     * seen here.
     */
    private byte[] section;

    private boolean validSection = true;

    private L2RuskinChannel[] channels;

    private L2FactoryParosModuleInformation[] parosFactory;
    private L2ParosUserSettings[] parosSettings;
    private ParosCalibration[] parosCalibration;

    private L2RuskinChannel[] mChannels;
    private L2RuskinChannel[] dChannels;

    /**
     * Read cursor into the current channel block. Each parse method reads at it and advances it by
     * the bytes it consumed, so the order of calls must match the byte layout. It is reset to 0
     * for each channel.
     */
    private int channelDetailsPointer = 0;

    private FirmwareVersion firmwareVersion;

    /**
     * These four arrays are indexed by zero-based channel position. They are filled while blocks
     * are parsed and read afterwards to build each channel's calibration.
     */
    private double[][] coreCoefficients;
    private double[][] correctionCoefficients;
    private int[][] correctionChannelIndecies;
    private long[] calibrationDate;

    public L2HeaderChannelParser_1V004(byte[] section, FirmwareVersion firmwareVersion) {

        try {

            this.section = section.clone();

            this.firmwareVersion = firmwareVersion;

            int numberOfChannels = this.parseNumberOfChannels();
            this.channels = new L2RuskinChannel[numberOfChannels];
            this.parosFactory = new L2FactoryParosModuleInformation[numberOfChannels];
            this.parosSettings = new L2ParosUserSettings[numberOfChannels];
            this.parosCalibration = new ParosCalibration[numberOfChannels];

            this.coreCoefficients = new double[numberOfChannels][];
            this.correctionCoefficients = new double[numberOfChannels][];
            this.correctionChannelIndecies = new int[numberOfChannels][];
            this.calibrationDate = new long[numberOfChannels];

            int numberOfMeasuredChannels = 0;

            int[] channelGroupOffset = new int[numberOfChannels];

            for (int i = 0; i < numberOfChannels; i++) {

                // The table of per-channel offsets starts at byte 4
                int channelOffset = 4;

                // Entry i sits at byte 4 + 2i, so channel i = 2 reads bytes 8 and 9.
                channelGroupOffset[i] = byteToParameter(section, channelOffset + i * 2, 2).intValue();

            }

            for (int i = 0; i < numberOfChannels; i++) {

                byte[] channelDetails = null;

                // The last block runs to the end of the section, and every other block ends at the
                // next offset. For example, offsets 20 and 60 give the first channel a 40-byte
                // block.
                if (i + 1 >= numberOfChannels) {
                    channelDetails = new byte[section.length - channelGroupOffset[i]];
                } else {
                    channelDetails = new byte[channelGroupOffset[i + 1] - channelGroupOffset[i]];
                }

                for (int j = 0; j < channelDetails.length; j++) {
                    channelDetails[j] = section[channelGroupOffset[i] + j];
                }

                // The cursor is reset so that block-relative positions start at the first byte of
                // this channel.
                channelDetailsPointer = 0;

                this.channels[i] = this.parseChannelDetails(channelDetails, i);

                if (this.channels[i].isMeasured()) {
                    numberOfMeasuredChannels++;
                }

                // Continues from wherever parseChannelDetails left the cursor.
                this.parseSensor(channelDetails, this.channels[i]);

            }

            // Build calibrations from the parsed coefficients
            for (int i = 0; i < this.channels.length; i++) {

                // Every channel gets a calibration, derived ones included, once all coefficient
                // arrays have been filled.
                IL2Calibration calibration =
                        new L2GenericCalibration(this.calibrationDate[i], this.coreCoefficients[i],
                                this.correctionCoefficients[i], this.correctionChannelIndecies[i],
                                this.channels[i].getCalibrationEquation(), this.channels[i].getIndex());

                this.channels[i].setCalibration(calibration);
            }

            // Parse measured channels
            this.mChannels = new L2RuskinChannel[numberOfMeasuredChannels];
            int index = 0;
            for (L2RuskinChannel channel : this.channels) {
                if (channel.isMeasured()) {
                    this.mChannels[index++] = channel;
                }

                // Stops as soon as the measured array is full; this also exits at once when there
                // are no measured channels.
                if (index >= this.mChannels.length)
                    break;

            }

            // Parse derived channels
            this.dChannels = new L2RuskinChannel[numberOfChannels - numberOfMeasuredChannels];

            // The derived array is sized as the channels that are not measured, and this loop also
            // stops once that array is full.
            index = 0;
            for (L2RuskinChannel channel : this.channels) {
                if (channel.isDerived()) {
                    this.dChannels[index++] = channel;
                }

                if (index >= this.dChannels.length)
                    break;
            }

        } catch (RuntimeException e) {
            // Runtime exceptions are rethrown unchanged. Other exceptions, such as
            // RBRErrorException from the Paros CRC step, are only logged and leave the object
            // partly filled with isValid() returning false.
            throw e;
        } catch (Exception e) {
            this.validSection = false;
            LOG.error(e.getMessage());
        }
    }

    /**
     * Take a list of data, calculate its CRC and add it to the end of the list.
     */
    private char[] addCRCToArray(char[] table) throws RBRErrorException {

        // A null table raises a checked exception, which the constructor turns into an invalid
        // section.
        if (table == null) {
            throw new RBRErrorException("Table is null");
        }

        return CRC16CCITT.addCRC(table);
    }

    private Long byteToParameter(byte[] data, int location, int size) {

        // Delegates to the shared decoder on L2HeaderChannelParser, so both parsers read
        // multi-byte fields the same way.
        return L2HeaderChannelParser.byteToParameter(data, location, size);
    }

    public L2RuskinChannel[] getChannels() {
        // The getters return copies of the arrays, but the element objects are shared with this
        // parser.
        return this.channels.clone();
    }

    public L2RuskinChannel[] getDerivedChannels() {
        return this.dChannels.clone();
    }

    public L2RuskinChannel[] getMeasuredChannels() {
        return this.mChannels.clone();
    }

    public ParosCalibration[] getParosCalibrations() {
        return this.parosCalibration.clone();
    }

    public L2FactoryParosModuleInformation[] getParosFactorySettings() {
        return this.parosFactory.clone();
    }

    public L2ParosUserSettings[] getParosSettings() {
        return this.parosSettings.clone();
    }

    public boolean isValid() {
        return this.validSection;
    }

    private float[] parseAvailableGains(byte[] channelDetails, L2RangingInformation rangingInfo) {

        // Layout is a 1-byte gain count, a 4-byte current gain, then that many 4-byte float gains.
        int numberOfAvailableGains = byteToParameter(channelDetails, channelDetailsPointer, 1).intValue();
        channelDetailsPointer++;

        rangingInfo.setGain(this.parseGainValue(channelDetails));

        float[] availableGains = new float[numberOfAvailableGains];

        for (int i = 0; i < availableGains.length; i++) {

            availableGains[i] = Float.intBitsToFloat(byteToParameter(channelDetails, channelDetailsPointer, 4).intValue());
            channelDetailsPointer += 4;

        }

        return availableGains;
    }

    private long parseCalibrationDate(byte[] channelDetails) {

        // The field counts seconds from the minimum logger time and is scaled to milliseconds. For
        // example, 3600 gives the minimum time plus 3,600,000.
        long calDate = TimeUtils.getMinimumLoggerTime() + byteToParameter(channelDetails, channelDetailsPointer, 4) * 1000;
        channelDetailsPointer += 4;

        return calDate;
    }

    private void parseCalibrations(String channelKey, int channelIndex, byte[] channelDetails) {
        Channel channel = Channel.get(channelKey);

        // The arrays supplied for this key decide how many values are read, and the stored count
        // is used only to find the end of the block.
        this.coreCoefficients[channelIndex] = channel.getC();
        this.correctionCoefficients[channelIndex] = channel.getX();
        this.correctionChannelIndecies[channelIndex] = channel.getN();

        int numberOfCoefficients = byteToParameter(channelDetails, channelDetailsPointer, 1).intValue();
        channelDetailsPointer += 1;

        // The count byte gives the block length in 4-byte values. For example, 5 coefficients end
        // 20 bytes after the count byte, whatever the array lengths are.
        int endPointer = channelDetailsPointer + numberOfCoefficients * 4;

        for (int i = 0; i < this.coreCoefficients[channelIndex].length; i++) {
            Float temp = Float.intBitsToFloat(byteToParameter(channelDetails, channelDetailsPointer, 4).intValue());
            // Going through Float.toString keeps the decimal value the float prints as, so 0.1f
            // becomes 0.1 rather than 0.10000000149011612.
            this.coreCoefficients[channelIndex][i] = Double.parseDouble(temp.toString());
            channelDetailsPointer += 4;
        }

        for (int i = 0; i < this.correctionCoefficients[channelIndex].length; i++) {
            Float temp = Float.intBitsToFloat(byteToParameter(channelDetails, channelDetailsPointer, 4).intValue());
            this.correctionCoefficients[channelIndex][i] = Double.parseDouble(temp.toString());
            channelDetailsPointer += 4;
        }

        for (int i = 0; i < this.correctionChannelIndecies[channelIndex].length; i++) {
            int correctionChannelIndex = byteToParameter(channelDetails, channelDetailsPointer, 4).intValue();
            // Stored indices are one-based, and 0 means no correction channel, which is kept as
            // -1. An index above the accepted range is logged and treated as 0.
            if (correctionChannelIndex - 1 > channels.length) {
                LOG.error("Problem reading correction channel indices: " + correctionChannelIndex);
                correctionChannelIndex = 0;
            }
            this.correctionChannelIndecies[channelIndex][i] = correctionChannelIndex == 0 ? -1 : correctionChannelIndex;
            channelDetailsPointer += 4;
        }

        // Jumping to endPointer places the cursor after the coefficient block even when fewer
        // values were read than the stored count.
        channelDetailsPointer = endPointer;
    }

    private L2RuskinChannel parseChannelDetails(byte[] channelDetails, int channelIndex) {

        String key = parseChannelKey(channelDetails);
        int extension = parseChannelExtension(channelDetails);

        L2RuskinChannel channel = new L2RuskinChannel(key);
        // Channel indices are one-based.
        channel.setIndex(channelIndex + 1);

        if (L2ChannelKeyEnum.get(key).isDerived()) {
            // For derived channels, firmware strictly between 10.0 and 11.6 has its status bits
            // forced to 4 instead of the stored extension.
            if (firmwareVersion.isOlderThan(FirmwareVersion.of("11.6")) && FirmwareVersion.of("10.0").isOlderThan(firmwareVersion)) {
                extension = 4;
            }
        }

        // The key becomes "index: name", for example "3: name". parseSensor later reads the number
        // before the colon back to get a zero-based position.
        channel.setKey(channel.getIndex() + ": " + channel.getName());
        channel.setStatusBits(extension);

        calibrationDate[channelIndex] = parseCalibrationDate(channelDetails);
        parseCalibrations(key, channelIndex, channelDetails);

        // Derived channels have no ranging bytes, so the cursor stays at the end of the
        // coefficient block.
        if (channel.isDerived()) {
            return channel;
        }

        RangingMode mode = this.parseRangingMode(channelDetails);

        L2RangingInformation rangingInfo = new L2RangingInformation(mode);

        // Taken just after the mode byte, so that the skip below does not depend on how many gains
        // were read.
        int currentPointer = channelDetailsPointer;

        if (!mode.equals(RangingMode.NON_SWITCHING)) {
            float[] availableGains = this.parseAvailableGains(channelDetails, rangingInfo);
            rangingInfo.setAvailableGains(availableGains);
        }

        // Always moves 21 bytes past the mode byte. That covers a count byte, a 4-byte gain and 16
        // bytes, which is room for four 4-byte gains.
        channelDetailsPointer = currentPointer + 1 + 4 + 16;

        channel.setRangingInformation(rangingInfo);

        return channel;
    }

    private int parseChannelExtension(byte[] channelDetails) {
        int extension = byteToParameter(channelDetails, channelDetailsPointer, 2).intValue();
        channelDetailsPointer += 2;

        return extension;
    }

    private String parseChannelKey(byte[] channelDetails) {
        StringBuilder key = new StringBuilder();

        // The key is always 6 bytes, with each byte cast straight to a char.
        for (int i = 0; i < 6; i++) {
            key.append((char) channelDetails[channelDetailsPointer]);
            channelDetailsPointer++;
        }

        return key.toString();
    }

    private Float parseGainValue(byte[] channelDetails) {
        float value = Float.intBitsToFloat(byteToParameter(channelDetails, channelDetailsPointer, 4).intValue());
        channelDetailsPointer += 4;

        return value;
    }

    private int parseNumberOfChannels() {
        // The count is a single byte, so a section can describe at most 255 channels.
        return byteToParameter(section, 3, 1).intValue();
    }

    /**
     * Expects at least 90 chars: 0 to 6 are settings, 7 to 74 are calibration and 75 to 89 are
     * factory data. A CRC is appended to each slice before it is handed to setBytes.
     */
    private void parseParosFEDetails(char[] table, int channelIndex) throws RBRErrorException {

        L2FactoryParosModuleInformation info = new L2FactoryParosModuleInformation();

        char[] settings = new char[7];
        System.arraycopy(table, 0, settings, 0, settings.length);
        settings = this.addCRCToArray(settings);
        info.setBytes(settings, 7);

        char[] calibration = new char[68];
        System.arraycopy(table, 7, calibration, 0, calibration.length);
        calibration = this.addCRCToArray(calibration);
        info.setBytes(calibration, 8);

        char[] factory = new char[15];
        System.arraycopy(table, 75, factory, 0, factory.length);
        factory = this.addCRCToArray(factory);
        info.setBytes(factory, 6);

        this.parosFactory[channelIndex] = info;
        this.parosCalibration[channelIndex] = info.getSensorCalibration();
        this.parosSettings[channelIndex] = info.getUserSettings();
    }

    private RangingMode parseRangingMode(byte[] channelDetails) {

        int mode = byteToParameter(channelDetails, channelDetailsPointer, 1).intValue();
        channelDetailsPointer++;

        // Mode 1 is manual and 2 is automatic; any other value, 0 included, is treated as
        // non-switching.
        switch (mode) {
            case (1):
                return RangingMode.MANUAL;

            case (2):
                return RangingMode.AUTOMATIC;

            default:
                return RangingMode.NON_SWITCHING;
        }
    }

    protected void parseSensor(byte[] channelDetails, L2RuskinChannel channel) throws NumberFormatException,
            RBRErrorException {

        // Only BPR channels have bytes here: a 2-byte size followed by that many bytes. Other
        // channels consume nothing.
        if (channel.isBPRChannel()) {

            int feStructureSize = byteToParameter(channelDetails, channelDetailsPointer, 2).intValue();
            channelDetailsPointer += 2;

            char[] feModuleDetails = new char[feStructureSize];

            for (int j = 0; j < feStructureSize; j++) {
                feModuleDetails[j] = (char) channelDetails[channelDetailsPointer];
                channelDetailsPointer++;
            }

            // A size of 0 leaves the Paros entries for this channel null.
            if (feModuleDetails.length != 0) {
                // The position comes from the key prefix, so "3: name" gives index 2.
                parseParosFEDetails(feModuleDetails, Integer.parseInt((channel.getKey()).toString().split(":")[0]) - 1);
            }

            return;
        }

    }

}
