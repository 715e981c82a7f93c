package com.jalrivio.ruskin.data.logger2.header;

import org.apache.log4j.Logger;

/**
 * Parses and retrieves deployment header information added in firmware 1.013 and enabled via the instrument or software
 * settings (feature bits). Additionally, compatible with all feature bits of 1.012 (parsed in parent class).
 * <p/>
 * 1.013 changes:
 * <ul>
 * <li>Added an average sound speed.</li>
 * </ul>
 */
public class L2HeaderDeploymentParser_1v013 extends L2HeaderDeploymentParser_1v012 {
    private static final Logger LOG = Logger.getLogger(L2HeaderDeploymentParser_1v013.class);

    private static final double VERSION_1_013 = 1.013;
    /**
     * Average sound speed is a 4-byte float at offset 179, immediately after the 1.012 salinity.
     */
    private enum VersionOffsets {
        AVERAGE_SOUND_SPEED(179);

        final int offset;

        VersionOffsets(int offset) {
            this.offset = offset;
        }

        public int getOffset() {
            return offset;
        }
    }

    /**
     * Construct an L2HeaderDeploymentParser_1v013 parser.
     *
     * @param deploymentHeaderBytes The bytes for the deployment header.
     * @param headerVersion         The header version of the header.
     */
    public L2HeaderDeploymentParser_1v013(final byte[] deploymentHeaderBytes, final double headerVersion) {
        super(deploymentHeaderBytes, headerVersion);

        // >= 1.013
        if (headerVersion < VERSION_1_013) {
            return;
        }

        // A failure here marks the header invalid, and the average sound speed is left unset.
        try {
            readAverageSoundSpeed();
        }
        catch (final Exception e) {
            validHeader = false;
            LOG.error(e.getMessage());
        }
    }

    /**
     * Stores the average sound speed.
     */
    private void readAverageSoundSpeed() {
        // The value is converted through the float's decimal string, as for salinity, so the
        // stored double matches the printed float. For example 1500.5f becomes 1500.5.
        super.getParameters().setAverageSoundSpeed(Double.parseDouble(String.valueOf(Float.intBitsToFloat(
                byteToParameter(VersionOffsets.AVERAGE_SOUND_SPEED.getOffset()).intValue()))));
    }
}
