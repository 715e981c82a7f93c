/*
 * Adds firmware type and serial mode for header version 1.007 or later, read as 4-byte words at
 * fixed offsets 131 and 135. They are mapped through FirmwareType.getFirmwareType and
 * L2SerialMode.getMode. Below that version, getFirmwareType returns null and getSerialMode returns
 * RS232.
 */
package com.jalrivio.ruskin.data.logger2.header;

import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.firmware.FirmwareType;

import org.apache.log4j.Logger;

public class L2HeaderDeploymentParser_1v007 extends L2HeaderDeploymentParser_1v006 {

    private enum VersionOffsets {
        FWTYPE(131),
        SERIALMODE(135);

        final Integer offset;

        VersionOffsets(Integer offset) {
            this.offset = offset;
        }

        public Integer getOffset() {
            return this.offset;
        }
    }

    private static final Logger LOG = Logger.getLogger(L2HeaderDeploymentParser_1v007.class);

    private FirmwareType fwType = null;
    private L2SerialMode serialMode = L2SerialMode.RS232;

    private static final double VERSION_1_007 = 1.007;

    /**
     * readFwType runs first, so if it throws, serialMode keeps RS232 and validHeader becomes
     * false.
     */
    public L2HeaderDeploymentParser_1v007(byte[] section, double headerVersion) {
        super(section, headerVersion);
        if (headerVersion < VERSION_1_007) {
            return;
        }

        try {
            readFwType();
            readSerialMode();
        } catch (Exception e) {
            validHeader = false;
            LOG.error(e.getMessage());
        }
    }

    @Override
    protected Long byteToParameter(final int offset) {
        if (offset == -1) {
            return null;
        }

        Long value;
        value = (section[offset + 3] & 0xFFL) << 24;
        value += (section[offset + 2] & 0xFFL) << 16;
        value += (section[offset + 1] & 0xFFL) << 8;
        value += section[offset] & 0xFFL;
        return value;
    }

    public FirmwareType getFirmwareType() {
        return fwType;
    }

    public L2SerialMode getSerialMode() {
        return serialMode;
    }

    private void readFwType() {
        fwType = FirmwareType.getFirmwareType(byteToParameter(L2HeaderDeploymentParser_1v007.VersionOffsets.FWTYPE.getOffset()).intValue());
    }

    private void readSerialMode() {
        serialMode = L2SerialMode.getMode(byteToParameter(L2HeaderDeploymentParser_1v007.VersionOffsets.SERIALMODE.getOffset()).intValue());
    }
}
