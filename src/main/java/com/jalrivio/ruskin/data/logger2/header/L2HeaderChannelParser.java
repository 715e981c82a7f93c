package com.jalrivio.ruskin.data.logger2.header;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;

import org.apache.log4j.Logger;

/**
 * Reads a channel header section by delegating to the parser of its header version. Any
 * exception while parsing is logged and makes isValid() false.
 */
public class L2HeaderChannelParser {

    private static final Logger LOG = Logger.getLogger(L2HeaderChannelParser.class);

    /**
     * First header version with the channel section layout read by L2HeaderChannelParser_1V004.
     */
    private static final double VERSION_1_004 = 1.004;

    private boolean validSection = true;

    private L2RuskinChannel[] channels;
    private L2RuskinChannel[] mChannels;
    private L2RuskinChannel[] dChannels;
    private ParosCalibration[] parosCalibration;
    private L2FactoryParosModuleInformation[] parosFactory;
    private L2ParosUserSettings[] parosSettings;

    /**
     * @param section         the channel section bytes, starting with its type and length
     * @param headerVersion   the version from the header metadata
     * @param firmwareVersion the firmware version from the deployment section
     */
    public L2HeaderChannelParser(byte[] section, double headerVersion, FirmwareVersion firmwareVersion) {
        try {
            // Written as a negated >= so that a NaN version is rejected too.
            if (!(headerVersion >= VERSION_1_004)) {
                throw new IllegalArgumentException("Unsupported channel section version " + headerVersion);
            }
            // Every version from 1.004 up is read by this one parser.
            L2HeaderChannelParser_1V004 parser = new L2HeaderChannelParser_1V004(section, firmwareVersion);
            validSection = parser.isValid();
            channels = parser.getChannels();
            mChannels = parser.getMeasuredChannels();
            dChannels = parser.getDerivedChannels();
            parosCalibration = parser.getParosCalibrations();
            parosFactory = parser.getParosFactorySettings();
            parosSettings = parser.getParosSettings();
        } catch (Exception e) {
            validSection = false;
            // Only the message is logged, with no stack trace, and it may be null.
            LOG.error(e.getMessage());
        }
    }

    /**
     * Reads an unsigned little-endian value of {@code size} bytes (1 to 4) starting at
     * {@code location}. For example the bytes 0x34 0x12 give 0x1234. A location of -1 marks a
     * field that is absent and gives null.
     */
    public static Long byteToParameter(byte[] data, int location, int size) {
        if (location == -1) {
            return null;
        }
        // At most 4 bytes, so the unsigned result always fits and is never negative.
        if (size < 1 || size > 4) {
            throw new IllegalArgumentException("Parameter size must be 1 to 4 bytes: " + size);
        }
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            // This reads from the highest address down, so the last byte becomes the most
            // significant. The mask stops sign extension. location + size must lie within data.
            value = (value << 8) | (data[location + i] & 0xFFL);
        }
        return value;
    }

    public L2RuskinChannel[] getChannels() {
        // The caller gets its own array, but the elements are shared.
        return channels.clone();
    }

    public L2RuskinChannel[] getDerivedChannels() {
        return dChannels.clone();
    }

    public L2RuskinChannel[] getMeasuredChannels() {
        return mChannels.clone();
    }

    public ParosCalibration[] getParosCalibrations() {
        return parosCalibration.clone();
    }

    public L2FactoryParosModuleInformation[] getParosFactorySettings() {
        return parosFactory.clone();
    }

    public L2ParosUserSettings[] getParosSettings() {
        return parosSettings.clone();
    }

    public boolean isValid() {
        return validSection;
    }
}
