/*
 * Decodes a Solo logger's fixed-layout binary header into the deployment settings that
 * IHeaderParser exposes. The constructor reads the little-endian length word and checks that the
 * buffer holds that many bytes. It then reads the version, cuts its copy down to the header length
 * and runs the field parsers in a fixed order. A short buffer or an out-of-range read marks the
 * header invalid instead of throwing. The feature word at offset 40 chooses averaging, bursting,
 * wave or tide; these modes share the interval and count fields and decide the firmware type and
 * sampling mode.
 */
package com.jalrivio.ruskin.data.logger2.header;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.Locale;

public class L2SoloHeaderParser implements IHeaderParser {

    /* 
     * Features Bitmask Flags 
     */
    private static final int FEATURE_AVERAGING_FLAG = 0x10;
    private static final int FEATURE_BURSTING_FLAG = 0x20;
    /**
     * FEATURE_FAST_BRST is the tide flag and FEATURE_FAST_WAVE the wave flag, as readTideDetails
     * and readWaveDetails use them.
     */
    private static final int FEATURE_FAST_BRST = 0x400;
    private static final int FEATURE_FAST_WAVE = 0x800;
    /* Features Bitmask Flags */

    private byte[] header;
    /**
     * Keeps the minimum supported SOLO_T version when parseVersion is never reached, for example
     * when the buffer is under 4 bytes or the length word is zero.
     */
    private double version = FirmwareType.SOLO_T.getMinimumSupportedVersionAsDouble();
    private int headerLength;
    private boolean validHeader = true;
    private String serialID;
    private long loggerTime;
    private long startTime;
    private long endTime;
    private int samplingPeriod;
    private boolean hasAveraging = false;
    private boolean hasBursting = false;
    private int burstingInterval = 0;
    private int burstingCount = 0;
    private double burstingAltitude = 0;
    private boolean hasTide = false;
    private boolean hasWave = false;
    private L2Parameters parameters = new L2Parameters();

    /**
     * The memory must be non-null, since its length is read first. With a length word of 64 and a
     * 100-byte buffer, the header keeps the first 64 bytes. A length word of 120 with the same
     * buffer leaves the header invalid.
     */
    public L2SoloHeaderParser(byte[] memory) {
        if (memory.length < 4) {
            validHeader = false;
        } else {
            // The whole buffer is copied first so that parseLength and parseVersion can read
            // before the real length is known.
            header = memory.clone();
            parseLength();

            if (headerLength > 0) {
                if (memory.length >= headerLength) {
                    try {
                        parseVersion();
                        // After this cut, a field offset at or past headerLength throws. For
                        // example, a length of 40 makes the feature read at offset 40 fail, and
                        // the header becomes invalid.
                        header = new byte[headerLength];
                        for (int i = 0; i < header.length; i++) {
                            header[i] = memory[i];
                        }
                        parseRemainingHeaderBytes();
                    } catch (IndexOutOfBoundsException e) {
                        validHeader = false;
                    }
                } else {
                    validHeader = false;
                }
            } else
                validHeader = false;
        }
    }

    /**
     * Reads an unsigned little-endian 32-bit value starting at the given index.
     */
    private Long byteToParameter(int beginIndex) {
        if (beginIndex == -1) {
            return null;
        }
        Long low = ((long) (header[beginIndex + 3] & 0xFF)) << 24;
        low += ((long) (header[beginIndex + 2] & 0xFF)) << 16;
        low += ((long) (header[beginIndex + 1] & 0xFF)) << 8;
        low += ((long) (header[beginIndex] & 0xFF));
        return low;
    }

    @Override
    public Double getBurstingAltitude() {
        return burstingAltitude;
    }

    @Override
    public Integer getBurstingCount() {
        return burstingCount;
    }

    @Override
    public Integer getBurstingInterval() {
        return burstingInterval;
    }

    @Override
    public L2RuskinChannel[] getChannels() {
        return new L2RuskinChannel[0];
    }

    @Override
    public DirectionalSamplingSchedule getDirectionalSamplingInformation() {
        return new DirectionalSamplingSchedule(false);
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public FirmwareType getFirmwareType() {
        // Wave is checked before tide, and readTideDetails already leaves hasTide false whenever
        // hasWave is set.
        if (hasWave) {
            return FirmwareType.SOLO_D_WAVE;
        } else if (hasTide) {
            return FirmwareType.SOLO_D_TIDE;
        }

        return FirmwareType.SOLO_T;
    }

    @Override
    public FirmwareVersion getFirmwareVersion() {
        // Formats to three decimals, so a parsed version of 1.008 becomes "1.008" and a negative
        // developer version keeps its minus sign.
        return FirmwareVersion.of("" + String.format(Locale.ROOT, "%.3f", version));
    }

    @Override
    public Integer getHeaderLength() {
        return headerLength;
    }

    @Override
    public int getHeaderType() {
        return 0;
    }

    @Override
    public double getHeaderVersion() {
        return 0;
    }

    @Override
    public long getLoggerTime() {
        return loggerTime;
    }

    @Override
    public String getModel() {
        return Model.RBRSOLO.getName();
    }

    @Override
    public L2Parameters getParameters() {
        return parameters;
    }

    @Override
    public ParosCalibration[] getParosCalibrations() {
        return new ParosCalibration[0];
    }

    @Override
    public RegimesSamplingSchedule getRegimesInformation() {
        return new RegimesSamplingSchedule(false);
    }

    @Override
    public SamplingMode getSamplingMode() {
        // Checks run in priority order, so a header with both averaging and bursting flags reports
        // BURST. Regimes and directional sampling are built disabled in this class, so without any
        // feature flag the result is CONTINUOUS.
        if (this.isWavesEnabled())
            return SamplingMode.WAVE;
        else if (isTidesEnabled())
            return SamplingMode.TIDE;
        else if (isBurstingEnabled())
            return SamplingMode.BURST;
        else if (isAveragingEnabled())
            return SamplingMode.AVERAGE;
        else if (getRegimesInformation() != null && getRegimesInformation().isEnabled())
            return SamplingMode.REGIMES;
        else if (getDirectionalSamplingInformation() != null && getDirectionalSamplingInformation().hasDirectionalSampling())
            return SamplingMode.DDSAMPLING;
        else
            return SamplingMode.CONTINUOUS;
    }

    @Override
    public Integer getSamplingPeriod() {
        return samplingPeriod;
    }

    @Override
    public Integer getSerial() {
        // "001234" parses to 1234. A serial that was never parsed, or one above Integer.MAX_VALUE,
        // makes parseInt throw NumberFormatException.
        return Integer.parseInt(serialID);
    }

    @Override
    public StreamSerialAuxilarySettings getSerialAuxiliarySettings() {
        return new StreamSerialAuxilarySettings(false);
    }

    @Override
    public L2SerialMode getSerialMode() {
        return L2SerialMode.RS232;
    }

    @Override
    public Integer getSimulatedSamplingPeriod() {
        return 0;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public L2ThresholdingInformation getThresholdingInformation() {
        return new L2ThresholdingInformation(false);
    }

    @Override
    public L2TwistActivationInformation getTwistActivationInformation() {
        return new L2TwistActivationInformation(false);
    }

    public Double getVersion() {
        // Removes the sign that marks developer builds; isDeveloperVersion reads the signed value.
        return Math.abs(version);
    }

    @Override
    public boolean isAveragingEnabled() {
        return hasAveraging;
    }

    @Override
    public boolean isBurstingEnabled() {
        return hasBursting;
    }

    @Override
    public boolean isCastDetectionEnabled() {
        return false;
    }

    @Override
    public boolean isConfirmationEnabled() {
        return true;
    }

    @Override
    public boolean isDeveloperVersion() {
        // A stored version word of 0xFFFFFC10 becomes -1008 through intValue, which gives -1.008
        // and counts as a developer build.
        return version < 0;
    }

    @Override
    public boolean isPromptEnabled() {
        return true;
    }

    @Override
    public boolean isSensorPowerAlwaysOn() {
        return false;
    }

    @Override
    public boolean isSerialStreamEnabled() {
        return false;
    }

    @Override
    public boolean isSimulationModeEnabled() {
        return false;
    }

    @Override
    public boolean isTidesEnabled() {
        return hasTide;
    }

    @Override
    public boolean isUSBStreamEnabled() {
        return false;
    }

    @Override
    public boolean isValid() {
        return validHeader;
    }

    @Override
    public boolean isWavesEnabled() {
        return hasWave;
    }

    private void parseEndTime() {
        // The stored word counts seconds from the logger epoch. The multiply is done in long, so
        // 3600 adds 3,600,000 ms to the minimum logger time without overflow.
        endTime = TimeUtils.getMinimumLoggerTime() + (1000 * byteToParameter(SL2HeaderVersionOffsets.ENDTIME.getOffset()));
    }

    private void parseFeatures() {
        Long features = byteToParameter(SL2HeaderVersionOffsets.FEATURES.getOffset());
        if (features != null) {
            // Order matters: each enabled mode overwrites burstingInterval and burstingCount, so
            // later modes win. Wave must also run before tide, because readTideDetails checks
            // hasWave.
            readAveragingDetails(features);
            readBurstingDetails(features);
            readWaveDetails(features);
            readTideDetails(features);
        }
    }

    private void parseLength() {
        // A length word above Integer.MAX_VALUE wraps negative through intValue and then fails the
        // constructor's positive-length check.
        headerLength = byteToParameter(SL2HeaderVersionOffsets.LENGTH.getOffset()).intValue();
    }

    private void parseLoggerTime() {
        loggerTime = TimeUtils.getMinimumLoggerTime() + (1000 * byteToParameter(SL2HeaderVersionOffsets.LOGGERTIME.getOffset()));
    }

    /**
     * Starts parsing the remaining bytes for the header.
     */
    private void parseRemainingHeaderBytes() {
        parseSerialNumber();
        parseLoggerTime();
        parseStartTime();
        parseEndTime();
        parseSamplingPeriod();
        // Features go last because their readers can reach offsets up to 63, the furthest in the
        // layout.
        parseFeatures();
    }

    private void parseSamplingPeriod() {
        Long millis = byteToParameter(SL2HeaderVersionOffsets.SAMPLINGPERIOD.getOffset());
        samplingPeriod = millis.intValue();
    }

    private void parseSerialNumber() {
        // The serial is zero-padded to six digits, so 1234 becomes "001234"; longer serials are
        // kept as they are.
        serialID = byteToParameter(SL2HeaderVersionOffsets.SERIAL.getOffset()).toString();
        // Correct serial by prefixing necessary number of zeros
        while (serialID.length() < 6) {
            serialID = "0" + serialID;
        }
    }

    private void parseStartTime() {
        startTime = TimeUtils.getMinimumLoggerTime() + (1000 * byteToParameter(SL2HeaderVersionOffsets.STARTTIME.getOffset()));
    }

    private void parseVersion() {
        // The word holds thousandths, so 1008 gives 1.008.
        version = byteToParameter(SL2HeaderVersionOffsets.VERSION.getOffset()).intValue() / 1000.0;
    }

    private void readAveragingDetails(Long features) {
        hasAveraging = (features & FEATURE_AVERAGING_FLAG) == FEATURE_AVERAGING_FLAG;
        if (hasAveraging) {
            // Averaging reuses the burst interval and count fields, reading them from the
            // averaging offsets 44 and 48.
            burstingInterval = byteToParameter(SL2HeaderVersionOffsets.AVGINTERVAL.getOffset()).intValue();
            burstingCount = byteToParameter(SL2HeaderVersionOffsets.AVGCOUNT.getOffset()).intValue();
        }
    }

    private void readBurstingDetails(Long features) {
        hasBursting = (features & FEATURE_BURSTING_FLAG) == FEATURE_BURSTING_FLAG;
        if (hasBursting) {
            burstingInterval = byteToParameter(SL2HeaderVersionOffsets.BSTINTERVAL.getOffset()).intValue();
            burstingCount = byteToParameter(SL2HeaderVersionOffsets.BSTCOUNT.getOffset()).intValue();
            if (byteToParameter(SL2HeaderVersionOffsets.BSTALTITUDE.getOffset()) != null) {
                // The 32 raw bits are read as an IEEE float, so 0x3F800000 gives an altitude of
                // 1.0.
                burstingAltitude = Float.intBitsToFloat(byteToParameter(SL2HeaderVersionOffsets.BSTALTITUDE.getOffset()).intValue());
            }
        }
    }

    private void readTideDetails(Long features) {
        if (hasWave) {
            // can't have tides with waves
            hasTide = false;
        } else {
            // Tide mode reads the same burst interval and count offsets as bursting, but it leaves
            // the altitude untouched.
            hasTide = (features & FEATURE_FAST_BRST) == FEATURE_FAST_BRST;
            if (hasTide) {
                burstingInterval = byteToParameter(SL2HeaderVersionOffsets.BSTINTERVAL.getOffset()).intValue();
                burstingCount = byteToParameter(SL2HeaderVersionOffsets.BSTCOUNT.getOffset()).intValue();
            }
        }
    }

    private void readWaveDetails(Long features) {
        hasWave = (features & FEATURE_FAST_WAVE) == FEATURE_FAST_WAVE;
        if (hasWave) {
            burstingInterval = byteToParameter(SL2HeaderVersionOffsets.BSTINTERVAL.getOffset()).intValue();
            burstingCount = byteToParameter(SL2HeaderVersionOffsets.BSTCOUNT.getOffset()).intValue();
            // Wave mode clears any altitude that readBurstingDetails set earlier, since it runs
            // after it.
            burstingAltitude = 0;
        }
    }

}
