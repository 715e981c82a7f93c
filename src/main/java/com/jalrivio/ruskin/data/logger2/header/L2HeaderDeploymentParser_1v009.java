/*
 * Extends the 1.008 deployment header parser with two 1.009 fields: the offset from UTC and the
 * specific conductivity temperature coefficient. The parent constructors parse all earlier fields
 * first. This constructor then stops for older headers, or reads both four-byte fields as floats
 * and stores them as text instrument settings in the shared parameters. A failure in either read
 * marks the header invalid and is not rethrown.
 */
package com.jalrivio.ruskin.data.logger2.header;

import com.jalrivio.ruskin.data.logger2.parameters.Setting;

import org.apache.log4j.Logger;

public class L2HeaderDeploymentParser_1v009 extends L2HeaderDeploymentParser_1v008 {
    private static final Logger LOG = Logger.getLogger(L2HeaderDeploymentParser_1v009.class);

    private static final double VERSION_1_009 = 1.009;
    private enum VersionOffsets {
        OFFSETFROMUTC(163),
        SPEC_COND_COEFF(167);

        final Integer offset;

        VersionOffsets(final Integer offset) {
            this.offset = offset;
        }

        public Integer getOffset() {
            return this.offset;
        }
    }

    /**
     * Construct an L2HeaderDeploymentParser_1v009 parser.
     *
     * @param deploymentHeaderBytes The bytes for the deployment header.
     * @param headerVersion         The header version of the header.
     */
    public L2HeaderDeploymentParser_1v009(final byte[] deploymentHeaderBytes, final double headerVersion) {
        super(deploymentHeaderBytes, headerVersion);

        // >= 1.009
        if (headerVersion < VERSION_1_009) {
            // Older headers keep what the parent constructors parsed and gain no 1.009 settings.
            return;
        }

        try {
            // If this read throws, the coefficient below is not read.
            readOffsetFromUTC();
            readSpecificConductivityCoefficient();
        }
        catch (final Exception e) {
            validHeader = false;
            LOG.error(e.getMessage());
        }
    }

    /**
     * Read and store offset from UTC parameter.
     */
    private void readOffsetFromUTC() {
        // The low 32 bits are taken as an IEEE 754 float, so the bits 0x3F800000 give 1.0, stored
        // as the text "1.0".
        final Float value = Float.intBitsToFloat(byteToParameter(VersionOffsets.OFFSETFROMUTC.getOffset()).intValue());

        if (value != null) {
            this.getParameters().addInstrumentSetting(Setting.OFFSET_FROM_UTC, value.toString());
        }
    }

    /**
     * Read and store specific conductivity temperature coefficient.
     */
    private void readSpecificConductivityCoefficient() {
        final Float value = Float.intBitsToFloat(byteToParameter(VersionOffsets.SPEC_COND_COEFF.getOffset()).intValue());

        if (value != null) {
            this.getParameters().addInstrumentSetting(Setting.SPECIFIC_CONDUCTIVITY_TEMPERATURE_CORRECTION, value.toString());
        }
    }
}
