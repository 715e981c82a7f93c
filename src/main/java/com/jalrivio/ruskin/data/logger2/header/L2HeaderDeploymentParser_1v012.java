package com.jalrivio.ruskin.data.logger2.header;

import org.apache.log4j.Logger;

/**
 * Parses and retrieves deployment header information added in firmware 1.012 and enabled via the instrument or software
 * settings (feature bits). Additionally, compatible with all feature bits of 1.011 (parsed in parent class).
 * <p/>
 * 1.012 changes:
 * <ul>
 * <li>Added a user entered salinity.</li>
 * </ul>
 */
public class L2HeaderDeploymentParser_1v012 extends L2HeaderDeploymentParser_1v011 {
    private static final Logger LOG = Logger.getLogger(L2HeaderDeploymentParser_1v012.class);

    private static final double VERSION_1_012 = 1.012;
    /**
     * Salinity is a 4-byte float at offset 175, immediately after the 1.011 simulated data period.
     */
    private enum VersionOffsets {
        SALINITY(175);

        final int offset;

        VersionOffsets(int offset) {
            this.offset = offset;
        }

        public int getOffset() {
            return offset;
        }
    }

    /**
     * Construct an L2HeaderDeploymentParser_1v012 parser.
     *
     * @param deploymentHeaderBytes The bytes for the deployment header.
     * @param headerVersion         The header version of the header.
     */
    public L2HeaderDeploymentParser_1v012(final byte[] deploymentHeaderBytes, final double headerVersion) {
        super(deploymentHeaderBytes, headerVersion);

        // >= 1.012
        if (headerVersion < VERSION_1_012) {
            return;
        }

        // A failure here marks the header invalid, and the salinity keeps whatever value the
        // parameters already held.
        try {
            readSalinity();
        }
        catch (final Exception e) {
            validHeader = false;
            LOG.error(e.getMessage());
        }
    }

    /**
     * Stores the user entered salinity.
     */
    private void readSalinity() {
        // The value goes float bits, then the float's decimal string, then a double. This keeps
        // the short decimal form, so for example 35.0f becomes exactly 35.0 rather than a widened
        // binary value. A null parameter throws a NullPointerException, which the constructor
        // catches.
        super.getParameters().setSalinity(Double.parseDouble(String.valueOf(Float.intBitsToFloat(
                byteToParameter(VersionOffsets.SALINITY.getOffset()).intValue()))));
    }
}
