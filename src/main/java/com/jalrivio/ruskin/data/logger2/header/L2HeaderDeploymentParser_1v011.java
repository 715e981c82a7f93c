package com.jalrivio.ruskin.data.logger2.header;

import org.apache.log4j.Logger;

/**
 * Parses and retrieves deployment header information added in firmware 1.011 and enabled via the instrument or software
 * settings (feature bits). Additionally, compatible with all feature bits of 1.009 (parsed in parent class).
 * <p/>
 * 1.011 changes:
 * <ul>
 * <li>Added feature to specify simulation mode.</li>
 * </ul>
 */
public class L2HeaderDeploymentParser_1v011 extends L2HeaderDeploymentParser_1v009 {
    private static final Logger LOG = Logger.getLogger(L2HeaderDeploymentParser_1v011.class);

    private static final double VERSION_1_011 = 1.011;
    /**
     * FEATURES repeats the offset 39 used by the parents, because each version's enum is private
     * to its class. It must stay in step with them.
     */
    private enum VersionOffsets {
        FEATURES(39),
        SIMULATED_DATA_PERIOD(171);

        final Integer offset;

        VersionOffsets(final Integer offset) {
            this.offset = offset;
        }

        public Integer getOffset() {
            return offset;
        }
    }

    /**
     * Bit 20 of the feature word. It is only meaningful in headers of version 1.011 or later.
     */
    private static final int FEATURE_SIMULATED_DATA = 0x100000;

    /**
     * These defaults are what callers see for older headers and for headers where simulation is
     * off.
     */
    private boolean simulationModeEnabled = false;
    private int simulatedSamplingPeriod = 0;

    /**
     * Construct an L2HeaderDeploymentParser_1v011 parser.
     *
     * @param deploymentHeaderBytes The bytes for the deployment header.
     * @param headerVersion         The header version of the header.
     */
    public L2HeaderDeploymentParser_1v011(final byte[] deploymentHeaderBytes, final double headerVersion) {
        super(deploymentHeaderBytes, headerVersion);

        // >= 1.011
        if (headerVersion < VERSION_1_011) {
            return;
        }

        // An exception here marks the header invalid, but any simulationModeEnabled value already
        // set is kept.
        try {
            readSimulatedDataPeriod();
        }
        catch (final Exception e) {
            validHeader = false;
            LOG.error(e.getMessage());
        }
    }

    /**
     * Get simulated sampling period.
     *
     * @return Simulated sampling period.
     */
    public Integer getSimulatedSamplingPeriod() {
        return simulatedSamplingPeriod;
    }

    /**
     * Is simulation mode enabled.
     *
     * @return If simulation is enabled or disabled.
     */
    public Boolean isSimulationModeEnabled() {
        return simulationModeEnabled;
    }

    /**
     * Read and store simulated data period.
     */
    private void readSimulatedDataPeriod() {
        final Long features = byteToParameter(VersionOffsets.FEATURES.getOffset());

        if (features != null) {
            // When the feature word is null this stays at its default of false, so the period is
            // never read from the header.
            simulationModeEnabled = ((features & FEATURE_SIMULATED_DATA) == FEATURE_SIMULATED_DATA);
        }

        // The period is read only when the flag is set. Otherwise it is forced to 0, so callers
        // can treat 0 as meaning no simulated period.
        simulatedSamplingPeriod = simulationModeEnabled ?
                byteToParameter(VersionOffsets.SIMULATED_DATA_PERIOD.getOffset()).intValue() : 0;
    }
}
