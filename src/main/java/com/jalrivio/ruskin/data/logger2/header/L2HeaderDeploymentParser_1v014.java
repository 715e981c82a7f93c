package com.jalrivio.ruskin.data.logger2.header;

import com.jalrivio.ruskin.data.schedule.Direction;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;

/**
 * Parses and retrieves deployment header information added in firmware 1.014 and enabled via the instrument or software
 * settings (feature bits). Additionally, compatible with all feature bits of 1.013 (parsed in parent class).
 * <p/>
 * 1.014 changes:
 * <ul>
 * <li>Added feature to dynamically change the sampling period based on the direction of the water depth.</li>
 * </ul>
 */
public class L2HeaderDeploymentParser_1v014 extends L2HeaderDeploymentParser_1v013 {
    private static final double VERSION_1_014 = 1.014;

    /**
     * FEATURES mirrors offset 39 from the parents. The five directional fields follow at 4-byte
     * steps from 183 up to 199.
     */
    private enum VersionOffsets {
        FEATURES(39),
        DIRECTION(183),
        FASTSAMPLING(187),
        SLOWSAMPLING(191),
        FASTTHRESHOLD(195),
        SLOWTHRESHOLD(199);

        final int offset;

        VersionOffsets(int offset) {
            this.offset = offset;
        }

        public int getOffset() {
            return offset;
        }
    }

    /**
     * Bit 21 of the feature word.
     */
    private static final int FEATURE_DIRECTIONAL_SAMPLING_DATA = 0x200000;

    /**
     * Built with false, so older headers and headers with the feature off return a schedule
     * without directional sampling.
     */
    private final DirectionalSamplingSchedule info = new DirectionalSamplingSchedule(false);

    /**
     * Construct an L2HeaderDeploymentParser_1v014 parser.
     *
     * @param deploymentHeaderBytes The bytes for the deployment header.
     * @param headerVersion         The header version of the header.
     */
    public L2HeaderDeploymentParser_1v014(byte[] deploymentHeaderBytes, double headerVersion) {
        // Unlike the parent versions, there is no try/catch here. An exception from these reads
        // leaves validHeader unchanged and propagates out of the constructor.
        super(deploymentHeaderBytes, headerVersion);

        // >= 1.014
        if (headerVersion < VERSION_1_014) {
            return;
        }

        initializeDirectionalSamplingFeature();

        // The detail fields are read only when the feature bit is set, so otherwise the schedule
        // keeps its defaults.
        if (info.hasDirectionalSampling()) {
            readDirectionalSamplingDetails();
        }
    }

    /**
     * Gets the information for directional sampling.
     *
     * @return Information for directional sampling.
     */
    public DirectionalSamplingSchedule getDirectionalSamplingInformation() {
        return info;
    }

    /**
     * Gets the directional sampling setting and stores it in the information object.
     */
    private void initializeDirectionalSamplingFeature() {
        final Long features = byteToParameter(VersionOffsets.FEATURES.getOffset());
        // A null feature word counts as disabled instead of throwing.
        info.setDirectionalSampling(features != null && ((features & FEATURE_DIRECTIONAL_SAMPLING_DATA) == FEATURE_DIRECTIONAL_SAMPLING_DATA));
    }

    /**
     * Gets the settings for enabled directional sampling and stores in the information object.
     */
    private void readDirectionalSamplingDetails() {
        // The period fields are passed on as raw Long words. The threshold fields are floats,
        // converted through their decimal strings.
        info.setDirection(Direction.getCondition(byteToParameter(VersionOffsets.DIRECTION.getOffset()).intValue()));
        info.setFastPeriod(byteToParameter(VersionOffsets.FASTSAMPLING.getOffset()));
        info.setSlowPeriod(byteToParameter(VersionOffsets.SLOWSAMPLING.getOffset()));
        info.setFastThreshold(Double.parseDouble(String.valueOf(Float.intBitsToFloat(byteToParameter(VersionOffsets.FASTTHRESHOLD.getOffset()).intValue()))));
        info.setSlowThreshold(Double.parseDouble(String.valueOf(Float.intBitsToFloat(byteToParameter(VersionOffsets.SLOWTHRESHOLD.getOffset()).intValue()))));
    }
}
