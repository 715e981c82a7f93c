/*
 * Parses a logger deployment header byte section into typed settings: firmware version, serial
 * number, logger, start and end times, sampling period, feature switches with their details, and a
 * fetch power-off delay. The constructor copies the bytes and runs the parse steps once, in a
 * fixed order. Every field is read as a 4-byte little-endian word through byteToParameter, at the
 * offset that L2HeaderDeploymentVersionOffsets gives for the header version. Any exception stops
 * the remaining steps and only clears validHeader, so fields after the failing step keep their
 * defaults. The subclasses in this package read more of the same section after this constructor
 * returns, gated on the header version.
 */
package com.jalrivio.ruskin.data.logger2.header;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;

import java.util.Locale;

import org.apache.log4j.Logger;

public class L2HeaderDeploymentParser {

    private static final Logger LOG = Logger.getLogger(L2HeaderDeploymentParser.class);

    /**
     * Bit masks tested against the FEATURES word. For example, features 0x4021 enables prompt,
     * bursting and thresholding. FEATURE_TWISTACTIVATION is bit 16 (0x10000).
     */
    private static final int FEATURE_PROMPT_FLAG = 0x1;
    private static final int FEATURE_CONFIRMATION_FLAG = 0x2;
    private static final int FEATURE_STREAM_USB_FLAG = 0x4;
    private static final int FEATURE_STREAM_SERIAL_FLAG = 0x8;
    private static final int FEATURE_AVERAGING_FLAG = 0x10;
    private static final int FEATURE_BURSTING_FLAG = 0x20;
    private static final int FEATURE_TIDE_FLAG = 0x40;
    private static final int FEATURE_WAVE_FLAG = 0x80;
    private static final int FEATURE_THRESHOLDING_FLAG = 0x4000;
    private static final int FEATURE_TWISTACTIVATION = 65536;

    /**
     * Private copy of the header bytes, taken in the constructor; subclasses read their own fixed
     * offsets from it.
     */
    protected byte[] section;

    protected double headerVersion;

    /**
     * Starts true and is only ever set to false, by this constructor or a subclass constructor
     * whose parse step throws.
     */
    protected boolean validHeader = true;

    private FirmwareVersion firmwareVersion;

    private String serialID;

    private long loggerTime;

    private long startTime;

    private long endTime;

    private int samplingPeriod;

    private boolean isPromptEnabled;

    private boolean isConfirmationEnabled;

    private boolean isUSBStreamEnabled;

    private boolean isSerialStreamEnabled;

    /**
     * Always false; no header bit is read into it.
     */
    private final boolean isSensorPowerAlwaysOn = false;

    private boolean hasAveraging = false;

    private boolean hasBursting = false;

    private int burstingInterval;

    private int burstingCount;

    private double burstingAltitude;

    private boolean hasTide = false;

    private boolean hasWave = false;

    private L2ThresholdingInformation thresholdingInformation;

    private L2TwistActivationInformation twistActivationInformation;

    private int fetchPowerOfDelay;

    /**
     * The clone is taken inside the try, so a null section raises NullPointerException and is
     * logged like any parse error instead of reaching the caller; callers must check isValid().
     */
    public L2HeaderDeploymentParser(final byte[] section, double headerVersion) {
        try {
            this.section = section.clone();
            this.headerVersion = headerVersion;
            parseRemainingHeaderBytes();
        } catch (Exception e) {
            validHeader = false;
            LOG.error(e.getMessage());
        }
    }

    // Reads an unsigned 32-bit little-endian value; -1 marks a field absent in this header version.
    protected Long byteToParameter(final int offset) {
        if (offset == -1) {
            return null;
        }

        Long value;
        // Masking each byte with 0xFFL stops sign extension, so bytes FF FF FF FF give 4294967295
        // rather than -1; bytes 10 27 00 00 give 0x2710 = 10000.
        value = (section[offset + 3] & 0xFFL) << 24;
        value += (section[offset + 2] & 0xFFL) << 16;
        value += (section[offset + 1] & 0xFFL) << 8;
        value += section[offset] & 0xFFL;
        return value;
    }

    private long calculateTimeFromSecondsFieldAtOffset(final L2HeaderDeploymentVersionOffsets offset) {
        // Unboxing a null result (field absent for this version) throws NullPointerException,
        // which the constructor catches and turns into an invalid header.
        long timeInSeconds = byteToParameter(offset.getOffset(headerVersion));
        // The seconds count is scaled to milliseconds and added to the base from
        // TimeUtils.getMinimumLoggerTime(); a field of 3600 adds 3,600,000.
        long totaltime = TimeUtils.getMinimumLoggerTime() + timeInSeconds * 1000L;

        return totaltime;
    }

    /**
     * These getters box primitive fields, so they never return null; a value that was not read
     * comes back as 0.
     */
    public Double getBurstingAltitude() {
        return burstingAltitude;
    }

    public Integer getBurstingCount() {
        return burstingCount;
    }

    public Integer getBurstingInterval() {
        return burstingInterval;
    }

    public long getEndTime() {
        return endTime;
    }

    public Integer getFetchPowerOffDelay() {
        return fetchPowerOfDelay;
    }

    public FirmwareVersion getFirmwareVersion() {
        return firmwareVersion;
    }

    public long getLoggerTime() {
        return loggerTime;
    }

    public Integer getSamplingPeriod() {
        return samplingPeriod;
    }

    /**
     * serialID holds a zero-padded decimal string, so "000123" parses to 123. If parsing failed
     * before parseSerialNumber ran, serialID is null and Integer.parseInt throws
     * NumberFormatException.
     */
    public Integer getSerial() {
        return Integer.parseInt(this.serialID);
    }

    public long getStartTime() {
        return startTime;
    }

    public L2ThresholdingInformation getThresholdingInformation() {
        return thresholdingInformation;
    }

    public L2TwistActivationInformation getTwistActivationInformation() {
        return twistActivationInformation;
    }

    public boolean isAveragingEnabled() {
        return hasAveraging;
    }

    public boolean isBurstingEnabled() {
        return hasBursting;
    }

    public boolean isConfirmationEnabled() {
        return isConfirmationEnabled;
    }

    /**
     * firmwareVersion, thresholdingInformation and twistActivationInformation stay null when their
     * parse step was not reached; the last two also stay null when the FEATURES offset is absent.
     * This method and the two feature checks below then throw NullPointerException.
     */
    public boolean isDeveloperVersion() {
        return firmwareVersion.isDeveloper();
    }

    public boolean isPromptEnabled() {
        return isPromptEnabled;
    }

    public boolean isSensorPowerAlwaysOn() {
        return isSensorPowerAlwaysOn;
    }

    public boolean isSerialStreamEnabled() {
        return isSerialStreamEnabled;
    }

    public boolean isThresholdingEnabled() {
        return thresholdingInformation.isEnabled();
    }

    public boolean isTidesEnabled() {
        return hasTide;
    }

    public boolean isTwistActivationEnabled() {
        return twistActivationInformation.isEnabled();
    }

    public boolean isUSBStreamEnabled() {
        return isUSBStreamEnabled;
    }

    public boolean isValid() {
        return validHeader;
    }

    public boolean isWavesEnabled() {
        return hasWave;
    }

    private void parseEndTime() {
        endTime = calculateTimeFromSecondsFieldAtOffset(L2HeaderDeploymentVersionOffsets.ENDTIME);
    }

    private void parseFeatures() {
        // A null word (offset -1 for this version) skips every reader, leaving all feature flags
        // false and both information objects null.
        final Long features = byteToParameter(L2HeaderDeploymentVersionOffsets.FEATURES.getOffset(headerVersion));
        if (features != null) {
            readPrompt(features);
            readConfirmation(features);

            readStreamUSB(features);
            readStreamSerial(features);

            // Averaging, bursting, tide and wave all write burstingInterval and burstingCount, and
            // they run in this order, so the last enabled feature sets the values. Averaging's
            // AVGINTERVAL and AVGCOUNT survive only when none of the other three is enabled.
            readAveragingDetails(features);
            readBurstingDetails(features);

            readTideDetails(features);
            readWaveDetails(features);

            readThresholdingDetails(features);
            readTwistActivationDetails(features);
        }
    }

    private void parseFirmwareVersion() {
        // The raw word is in thousandths, so 1234 becomes 1.234. intValue() turns words above
        // 0x7FFFFFFF negative, and Math.abs drops that sign before formatting.
        final double value = byteToParameter(L2HeaderDeploymentVersionOffsets.FWVERSION.getOffset(headerVersion)).intValue() / 1000.0;
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is; %.3f
        // keeps three places, so 1200 gives "1.200".
        final String versionString = String.format(Locale.ROOT, "%.3f", Math.abs(value));
        firmwareVersion = FirmwareVersion.of(versionString);
    }

    private void parseLoggerTime() {
        loggerTime = calculateTimeFromSecondsFieldAtOffset(L2HeaderDeploymentVersionOffsets.LOGGERTIME);
    }

    private void parseRemainingHeaderBytes() {
        // Steps run in this order; an exception in one skips all the later ones, which then keep
        // their defaults.
        parseFirmwareVersion();
        parseSerialNumber();
        parseLoggerTime();
        parseStartTime();
        parseEndTime();
        parseSamplingPeriod();
        parseFeatures();
        parseSettings();
    }

    private void parseSamplingPeriod() {
        final Long millis = byteToParameter(L2HeaderDeploymentVersionOffsets.SAMPLINGPERIOD.getOffset(headerVersion));
        // A null word throws NullPointerException here on unboxing, and the constructor catches
        // it.
        samplingPeriod = millis.intValue();
    }

    private void parseSerialNumber() {
        // Absence is signalled here by a null offset, unlike byteToParameter's -1. With no offset,
        // the serial is fixed to "999999".
        if (L2HeaderDeploymentVersionOffsets.SERIAL.getOffset(headerVersion) == null) {
            this.serialID = "999999";
            return;
        }
        this.serialID = byteToParameter(L2HeaderDeploymentVersionOffsets.SERIAL.getOffset(headerVersion)).toString();
        // Left-pads to at least six digits, so 123 becomes "000123"; longer numbers are kept as
        // they are.
        while (this.serialID.length() < 6) {
            this.serialID = "0" + this.serialID;
        }
    }

    private void parseSettings() {
        readFetchPowerOffDelay();
    }

    private void parseStartTime() {
        startTime = calculateTimeFromSecondsFieldAtOffset(L2HeaderDeploymentVersionOffsets.STARTTIME);
    }

    private void readAveragingDetails(final Long features) {
        this.hasAveraging = (features & L2HeaderDeploymentParser.FEATURE_AVERAGING_FLAG) == L2HeaderDeploymentParser.FEATURE_AVERAGING_FLAG;
        if (hasAveraging) {
            this.burstingInterval = byteToParameter(L2HeaderDeploymentVersionOffsets.AVGINTERVAL.getOffset(headerVersion)).intValue();
            this.burstingCount = byteToParameter(L2HeaderDeploymentVersionOffsets.AVGCOUNT.getOffset(headerVersion)).intValue();
        }
    }

    private void readBurstingDetails(final Long features) {
        this.hasBursting = (features & L2HeaderDeploymentParser.FEATURE_BURSTING_FLAG) == L2HeaderDeploymentParser.FEATURE_BURSTING_FLAG;
        if (hasBursting) {
            this.burstingInterval = byteToParameter(L2HeaderDeploymentVersionOffsets.BSTINTERVAL.getOffset(headerVersion)).intValue();
            this.burstingCount = byteToParameter(L2HeaderDeploymentVersionOffsets.BSTCOUNT.getOffset(headerVersion)).intValue();
            // Altitude is read only when its offset exists for this version; otherwise
            // burstingAltitude keeps its earlier value.
            if (byteToParameter(L2HeaderDeploymentVersionOffsets.BSTALTITUDE.getOffset(headerVersion)) != null) {
                // The word's bits are reinterpreted as an IEEE 754 float, so 0x3F800000 gives 1.0,
                // which is then widened to double.
                this.burstingAltitude = Float.intBitsToFloat(byteToParameter(L2HeaderDeploymentVersionOffsets.BSTALTITUDE.getOffset(headerVersion)).intValue());
            }
        }
    }

    private void readConfirmation(final Long features) {
        this.isConfirmationEnabled = (features & L2HeaderDeploymentParser.FEATURE_CONFIRMATION_FLAG) == L2HeaderDeploymentParser.FEATURE_CONFIRMATION_FLAG;
    }

    private void readFetchPowerOffDelay() {
        // With no offset for this version, the delay stays 0.
        if (L2HeaderDeploymentVersionOffsets.FETCH_PWR_OFF_DELAY.getOffset(headerVersion) != null) {
            this.fetchPowerOfDelay = byteToParameter(L2HeaderDeploymentVersionOffsets.FETCH_PWR_OFF_DELAY.getOffset(headerVersion)).intValue();
        }
    }

    private void readPrompt(final Long features) {
        this.isPromptEnabled = (features & L2HeaderDeploymentParser.FEATURE_PROMPT_FLAG) == L2HeaderDeploymentParser.FEATURE_PROMPT_FLAG;
    }

    private void readStreamSerial(final Long features) {
        this.isSerialStreamEnabled = (features & L2HeaderDeploymentParser.FEATURE_STREAM_SERIAL_FLAG) == L2HeaderDeploymentParser.FEATURE_STREAM_SERIAL_FLAG;
    }

    private void readStreamUSB(final Long features) {
        this.isUSBStreamEnabled = (features & L2HeaderDeploymentParser.FEATURE_STREAM_USB_FLAG) == L2HeaderDeploymentParser.FEATURE_STREAM_USB_FLAG;
    }

    private void readThresholdingDetails(final Long features) {
        boolean hasThresholding = (features & L2HeaderDeploymentParser.FEATURE_THRESHOLDING_FLAG) == L2HeaderDeploymentParser.FEATURE_THRESHOLDING_FLAG;

        // A new object is built on every parse that has features present, so it is non-null from
        // here on, even when disabled.
        thresholdingInformation = new L2ThresholdingInformation(hasThresholding);
        if (hasThresholding) {
            thresholdingInformation.setIsEnabled(true);

            Integer channelIndex = byteToParameter(L2HeaderDeploymentVersionOffsets.THRESH_CHANNEL.getOffset(headerVersion)).intValue();
            thresholdingInformation.setChannelIndex(channelIndex);

            Integer conditionIndex = byteToParameter(L2HeaderDeploymentVersionOffsets.THRESH_CONDITION.getOffset(headerVersion)).intValue();
            // The raw index is mapped to a condition by ThresholdingCondition.getCondition.
            thresholdingInformation.setThresholdingCondition(L2ThresholdingInformation.ThresholdingCondition.getCondition(conditionIndex));

            Float floatValue = Float.intBitsToFloat(byteToParameter(L2HeaderDeploymentVersionOffsets.THRESH_VALUE.getOffset(headerVersion)).intValue());
            // Going through Float.toString keeps the float's shortest decimal form: 0.1f becomes
            // 0.1, not the 0.10000000149011612 that direct widening gives.
            Double value = Double.parseDouble(floatValue.toString());
            thresholdingInformation.setValue(value);

            Integer interval = byteToParameter(L2HeaderDeploymentVersionOffsets.THRESH_INTERVAL.getOffset(headerVersion)).intValue();
            thresholdingInformation.setInterval(interval);
        }
    }

    private void readTideDetails(final Long features) {
        this.hasTide = (features & L2HeaderDeploymentParser.FEATURE_TIDE_FLAG) == L2HeaderDeploymentParser.FEATURE_TIDE_FLAG;
        if (hasTide) {
            // Tide reads the same BSTINTERVAL, BSTCOUNT and BSTALTITUDE fields as bursting, but
            // reads altitude without checking that its offset exists.
            this.burstingInterval = byteToParameter(L2HeaderDeploymentVersionOffsets.BSTINTERVAL.getOffset(headerVersion)).intValue();
            this.burstingCount = byteToParameter(L2HeaderDeploymentVersionOffsets.BSTCOUNT.getOffset(headerVersion)).intValue();
            this.burstingAltitude = Float.intBitsToFloat(byteToParameter(L2HeaderDeploymentVersionOffsets.BSTALTITUDE.getOffset(headerVersion)).intValue());
        }
    }

    private void readTwistActivationDetails(final Long features) {
        boolean hasTwistActivation = (features & L2HeaderDeploymentParser.FEATURE_TWISTACTIVATION) == L2HeaderDeploymentParser.FEATURE_TWISTACTIVATION;

        // Twist activation carries no further fields; only the flag is recorded.
        twistActivationInformation = new L2TwistActivationInformation(hasTwistActivation);
        if (hasTwistActivation) {
            twistActivationInformation.setIsEnabled(true);
        }
    }

    private void readWaveDetails(final Long features) {
        this.hasWave = (features & L2HeaderDeploymentParser.FEATURE_WAVE_FLAG) == L2HeaderDeploymentParser.FEATURE_WAVE_FLAG;
        if (hasWave) {
            this.burstingInterval = byteToParameter(L2HeaderDeploymentVersionOffsets.BSTINTERVAL.getOffset(headerVersion)).intValue();
            this.burstingCount = byteToParameter(L2HeaderDeploymentVersionOffsets.BSTCOUNT.getOffset(headerVersion)).intValue();
            this.burstingAltitude = Float.intBitsToFloat(byteToParameter(L2HeaderDeploymentVersionOffsets.BSTALTITUDE.getOffset(headerVersion)).intValue());
        }
    }
}
