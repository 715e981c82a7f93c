/*
 * Decodes an early logger header from raw bytes and exposes it through IL2HeaderFormat. The
 * constructor copies the bytes and reads the header length using the default version. It checks
 * that the data is long enough, reads the version, trims the copy to the stated length, then
 * parses serial, times, sampling period and feature flags in that order. Every field read goes
 * through byteToParameter at an offset that L2HeaderVersionOffsets picks for the current version,
 * so the version must be parsed before any later field. Features this format lacks are answered
 * with fixed disabled, zero, empty or null values.
 */
package com.jalrivio.ruskin.data.logger2.header;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.Locale;

public class L2HeaderFormat0 implements IL2HeaderFormat {
    /**
     * The version parsed from this instance's header. It holds 10.0 until parseVersion runs.
     */
    private Double version = 10.0;

    /**
     * Bit masks tested against the 32-bit feature word; each set bit turns on one sampling mode
     * and the reading of its settings.
     */
    private static final int FEATURE_AVERAGING_FLAG = 0x0010;
    private static final int FEATURE_BURSTING_FLAG = 0x0020;
    private static final int FEATURE_TIDE_FLAG = 0x0040;
    private static final int FEATURE_WAVE_FLAG = 0x0080;

    private byte[] header;
    private int headerLength;
    private boolean validHeader = true;
    private String serialID;
    private long loggerTime, startTime, endTime;
    private int samplingPeriod;
    private boolean hasAveraging = false;
    private boolean hasBursting = false;
    /**
     * Interval, count and altitude are shared by the averaging, bursting, tide and wave modes; the
     * last enabled mode read in parseFeatures leaves its values here.
     */
    private int burstingInterval = 0;
    private int burstingCount = 0;
    private double burstingAltitude = 0.0;
    private boolean hasTide = false;
    private boolean hasWave = false;
    private L2Parameters parameters = new L2Parameters();

    public L2HeaderFormat0(byte data[]) {
        // Fewer than four bytes cannot hold even one 32-bit field, so the header is marked invalid
        // and nothing is parsed.
        if (data.length < 4) {
            validHeader = false;
            return;
        }

        // The full copy lets parseLength and parseVersion read through byteToParameter before the
        // real header length is known.
        header = data.clone();

        parseLength();

        // Rejects a zero length, and also a length word with its top bit set, which intValue turns
        // negative.
        if (headerLength <= 0) {
            validHeader = false;
            return;
        }

        // The data must hold the whole stated header before any field inside it is read.
        if (data.length < headerLength) {
            validHeader = false;
            return;
        }

        // Every offset lookup after this point depends on the parsed version, so this must run
        // before parseRemainingHeaderBytes.
        parseVersion();

        // Keeps only the first headerLength bytes, so reading a field past the stated length
        // throws ArrayIndexOutOfBoundsException instead of returning bytes beyond the header.
        header = new byte[headerLength];

        for (int index = 0; index < header.length; index++) {
            header[index] = data[index];
        }

        parseRemainingHeaderBytes();
    }

    /**
     * Reads four bytes at offset as an unsigned little-endian 32-bit value from 0 to 4294967295;
     * an offset of -1 marks a field absent in this version and yields null.
     */
    private Long byteToParameter(int offset) {
        if (offset == -1) {
            return null;
        }

        // Casting the signed byte to char sign-extends it, and the 0xFF mask keeps only the low
        // eight bits, so the byte -24 becomes 0xE8, or 232.
        Long value = ((long) ((char) header[offset + 3]) & 0xFF) << 24;
        value += ((long) ((char) header[offset + 2]) & 0xFF) << 16;
        value += ((long) ((char) header[offset + 1]) & 0xFF) << 8;
        value += ((long) (char) header[offset] & 0xFF);
        return value;
    }

    @Override
    public double getBurstingAltitude() {
        return burstingAltitude;
    }

    @Override
    public int getBurstingCount() {
        return burstingCount;
    }

    @Override
    public int getBurstingInterval() {
        return burstingInterval;
    }

    @Override
    public L2RuskinChannel[] getChannels() {
        // This format has no channel tables, so all three channel getters return null.
        return null;
    }

    @Override
    public L2RuskinChannel[] getDerivedChannels() {
        return null;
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
    public int getFetchPowerOffDelay() {
        return 0;
    }

    @Override
    public FirmwareType getFirmwareType() {
        return null;
    }

    @Override
    public FirmwareVersion getFirmwareVersion() {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale, so 1.012
        // formats as "1.012".
        return FirmwareVersion.of(String.format(Locale.ROOT, "%.3f", version));
    }

    @Override
    public int getHeaderLength() {
        return headerLength;
    }

    @Override
    public long getLoggerTime() {
        return loggerTime;
    }

    @Override
    public L2RuskinChannel[] getMeasuredChannels() {
        return null;
    }

    @Override
    public String getModel() {
        return null;
    }

    @Override
    public L2Parameters getParameters() {
        return parameters;
    }

    @Override
    public ParosCalibration[] getParosCalibrations() {
        return new ParosCalibration[0];
    }

    /**
    * Provides the paros module factory information; this header format has none.
    *
    * @return Always null.
    */
    public L2FactoryParosModuleInformation[] getParosFactorySettings() {
        return null;
    }

    /**
    * Provides the user specific paros module settings; this header format has none.
    *
    * @return Always null.
    */
    public L2ParosUserSettings[] getParosSettings() {
        return null;
    }

    @Override
    public RegimesSamplingSchedule getRegimesInformation() {
        return new RegimesSamplingSchedule(false);
    }

    @Override
    public int getSamplingPeriod() {
        return samplingPeriod;
    }

    @Override
    public int getSerial() {
        // Leading zeros added by parseSerialNumber are dropped, so "001234" gives 1234 and the
        // placeholder gives 999999.
        return Integer.parseInt(serialID);
    }

    @Override
    public StreamSerialAuxilarySettings getSerialAuxiliarySettings() {
        return new StreamSerialAuxilarySettings(false);
    }

    @Override
    public L2SerialMode getSerialMode() {
        return L2SerialMode.NONE;
    }

    @Override
    public int getSimulatedSamplingPeriod() {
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

    @Override
    public double getVersion() {
        return version;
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
        return false;
    }

    @Override
    public boolean isDeveloperVersion() {
        // parseVersion takes the intValue of an unsigned word, so a version word with its top bit
        // set, such as 0x80000000, turns negative and reports a developer build.
        if (version < 0) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isPromptEnabled() {
        return false;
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
        endTime = parseTimeFromOffset(L2HeaderVersionOffsets.ENDTIME);
    }

    private void parseFeatures() {
        // A null result, when this version has no feature field, leaves all four modes at their
        // false defaults.
        Long features = byteToParameter(L2HeaderVersionOffsets.FEATURES.get(version));

        if (features != null) {
            // Order matters: each later enabled mode overwrites the interval and count set before
            // it, so bursting values replace averaging values when both flags are set.
            readAveragingDetails(features);
            readBurstingDetails(features);
            readTideDetails(features);
            readWaveDetails(features);
        }
    }

    private void parseLength() {
        // LENGTH is read using the default version value, since the version has not been parsed
        // yet at this point.
        headerLength = byteToParameter(L2HeaderVersionOffsets.LENGTH.get(version)).intValue();
    }

    private void parseLoggerTime() {
        loggerTime = parseTimeFromOffset(L2HeaderVersionOffsets.LOGGERTIME);
    }

    private void parseRemainingHeaderBytes() {
        parseSerialNumber();
        parseLoggerTime();
        parseStartTime();
        parseEndTime();
        parseSamplingPeriod();
        parseFeatures();
    }

    private void parseSamplingPeriod() {
        Long millis = byteToParameter(L2HeaderVersionOffsets.SAMPLINGPERIOD.get(version));
        samplingPeriod = millis.intValue();
    }

    private void parseSerialNumber() {
        // Versions without a serial field get the fixed placeholder "999999".
        if (L2HeaderVersionOffsets.SERIAL.get(version) == -1) {
            serialID = "999999";
            return;
        }

        serialID = byteToParameter(L2HeaderVersionOffsets.SERIAL.get(version)).toString();

        // Pads to at least six digits, so 1234 becomes "001234"; longer serials are kept whole.
        while (serialID.length() < 6) {
            serialID = "0" + serialID;
        }
    }

    private void parseStartTime() {
        startTime = parseTimeFromOffset(L2HeaderVersionOffsets.STARTTIME);
    }

    private long parseTimeFromOffset(L2HeaderVersionOffsets offset) {
        // The stored value is in seconds; multiplying by 1000 gives milliseconds added to the
        // minimum logger time, so a stored 60 yields that time plus 60000.
        return TimeUtils.getMinimumLoggerTime() + byteToParameter(offset.get(version)) * 1000L;
    }

    private void parseVersion() {
        // The version is stored as thousandths, so a stored 1012 reads as 1.012.
        version = byteToParameter(4).intValue() / 1000.0;
    }

    private void readAveragingDetails(Long features) {
        // Averaging takes its interval and count from the AVG offsets, not the burst offsets.
        hasAveraging = ((features & FEATURE_AVERAGING_FLAG) == FEATURE_AVERAGING_FLAG);

        if (hasAveraging) {
            burstingInterval = byteToParameter(L2HeaderVersionOffsets.AVGINTERVAL.get(version)).intValue();
            burstingCount = byteToParameter(L2HeaderVersionOffsets.AVGCOUNT.get(version)).intValue();
        }
    }

    private void readBurstingDetails(Long features) {
        hasBursting = ((features & FEATURE_BURSTING_FLAG) == FEATURE_BURSTING_FLAG);

        if (hasBursting) {
            burstingInterval = byteToParameter(L2HeaderVersionOffsets.BSTINTERVAL.get(version)).intValue();
            burstingCount = byteToParameter(L2HeaderVersionOffsets.BSTCOUNT.get(version)).intValue();

            // The altitude field exists only in some versions; when present its 32 bits are taken
            // as an IEEE 754 float.
            if (byteToParameter(L2HeaderVersionOffsets.BSTALTITUDE.get(version)) != null) {
                burstingAltitude = Float.intBitsToFloat(byteToParameter(L2HeaderVersionOffsets.BSTALTITUDE.get(version)).intValue());
            }
        }
    }

    private void readTideDetails(Long features) {
        hasTide = ((features & FEATURE_TIDE_FLAG) == FEATURE_TIDE_FLAG);

        if (hasTide) {
            // Tide mode reads the same burst interval, count and altitude fields as bursting.
            burstingInterval = byteToParameter(L2HeaderVersionOffsets.BSTINTERVAL.get(version)).intValue();
            burstingCount = byteToParameter(L2HeaderVersionOffsets.BSTCOUNT.get(version)).intValue();

            if (byteToParameter(L2HeaderVersionOffsets.BSTALTITUDE.get(version)) != null) {
                burstingAltitude = Float.intBitsToFloat(byteToParameter(L2HeaderVersionOffsets.BSTALTITUDE.get(version)).intValue());
            }
        }
    }

    private void readWaveDetails(Long features) {
        hasWave = ((features & FEATURE_WAVE_FLAG) == FEATURE_WAVE_FLAG);

        // Wave mode is read last, so when it is enabled its burst values are the ones kept.
        if (hasWave) {
            burstingInterval = byteToParameter(L2HeaderVersionOffsets.BSTINTERVAL.get(version)).intValue();
            burstingCount = byteToParameter(L2HeaderVersionOffsets.BSTCOUNT.get(version)).intValue();

            if (byteToParameter(L2HeaderVersionOffsets.BSTALTITUDE.get(version)) != null) {
                burstingAltitude = Float.intBitsToFloat(byteToParameter(L2HeaderVersionOffsets.BSTALTITUDE.get(version)).intValue());
            }
        }
    }
}
