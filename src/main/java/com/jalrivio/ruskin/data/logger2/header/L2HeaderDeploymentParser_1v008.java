package com.jalrivio.ruskin.data.logger2.header;

import com.jalrivio.ruskin.data.logger2.revg.ActiveState;
import com.jalrivio.ruskin.data.logger2.revg.SleepState;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;

import org.apache.log4j.Logger;

/**
 * Parses and retrieves deployment header information added in firmware 1.008 and enabled via the instrument or software
 * settings (feature bits). Additionally, compatible with all feature bits of 1.007 (parsed in parent class).
 * <p/>
 * 1.008 changes:
 * <ul>
 * <li>Add advanced WiFi settings</li>
 * <li>Add cast detection feature bit</li>
 * <li>Add extended auxiliary settings</li>
 * </ul>
 */
public class L2HeaderDeploymentParser_1v008 extends L2HeaderDeploymentParser_1v007 {
    private static final Logger LOG = Logger.getLogger(L2HeaderDeploymentParser_1v008.class);

    private static final double VERSION_1_008 = 1.008;
    /**
     * Byte offsets into the deployment header, each the start of a 4-byte little-endian field.
     * FEATURES is the same word the parent versions read; the other offsets follow each other
     * every 4 bytes, from 139 up to 159.
     */
    private enum VersionOffsets {
        FEATURES(39),
        SERIALAUX_POLARITIES(139),
        SERIALAUX_SETUP(143),
        SERIALAUX_HOLD(147),
        WIFI_PRESSURE(151),
        WIFI_POWER_TIMEOUT(155),
        WIFI_COMMAND_TIMEOUT(159);

        final Integer offset;

        VersionOffsets(final Integer offset) {
            this.offset = offset;
        }

        public Integer getOffset() {
            return this.offset;
        }
    }

    /**
     * Bits in the feature word. Cast detection is bit 18 and serial auxiliary is bit 19, so
     * neither overlaps the 1.007 bits tested in the parent class.
     */
    private static final int FEATURE_CASTDETECTION = 0x40000;
    private static final int FEATURE_SERIALAUX = 0x80000;

    /**
     * Bits in the polarities word. AUX_SLEEP_OFF takes precedence over AUX_SLEEP when both are
     * set.
     */
    private static final int AUX_ACTIVE = 0x01;
    private static final int AUX_SLEEP = 0x02;
    private static final int AUX_SLEEP_OFF = 0x04;

    private StreamSerialAuxilarySettings serialAuxiliarySettings;
    private boolean isCastDetectionEnabled;

    /**
     * Construct an L2HeaderDeploymentParser_1v008 parser.
     *
     * @param deploymentHeaderBytes The bytes for the deployment header.
     * @param headerVersion         The header version of the header.
     */
    public L2HeaderDeploymentParser_1v008(final byte[] deploymentHeaderBytes, final double headerVersion) {
        // The parent constructor parses every older field first, so the parent's validHeader and
        // byteToParameter are ready before anything here runs.
        super(deploymentHeaderBytes, headerVersion);

        // >= 1.008
        if (headerVersion < VERSION_1_008) {
            serialAuxiliarySettings = new StreamSerialAuxilarySettings(false);
            isCastDetectionEnabled = false;
            return;
        }

        // Any failure in the 1.008 fields, such as an offset past the end of the header, marks the
        // whole header invalid instead of throwing out of the constructor.
        try {
            // This call has no null check on the feature word, so a null from byteToParameter
            // fails here and is handled by the catch below.
            readCastDetection(byteToParameter(VersionOffsets.FEATURES.getOffset()));
            readSerialAuxSettings();
            readWifiSettins();
        }
        catch (final Exception e) {
            validHeader = false;
            LOG.error(e.getMessage());
        }
    }

    /**
     * Provides the serial auxiliary settings from the logger.
     *
     * @return StreamSerialAuxilarySettings detailing the parameters for the serial auxiliary connection.
     */
    public StreamSerialAuxilarySettings getSerialAuxiliarySettings() {
        return serialAuxiliarySettings;
    }

    /**
     * Gets the assumption that the logger has cast detection enabled.
     *
     * @return If cast detection is enabled.
     */
    public Boolean isCastDetectionEnabled() {
        return isCastDetectionEnabled;
    }

    /**
     * Sets the cast detection enabled flag.
     *
     * @param features Logger features.
     */
    private void readCastDetection(final Long features) {
        /*
          Cast detection feature is enabled?
         */
        isCastDetectionEnabled = ((features & FEATURE_CASTDETECTION) == FEATURE_CASTDETECTION);
    }

    /**
     * Read and store serial auxiliary settings.
     */
    private void readSerialAuxSettings() {
        // Stays false when the feature word is absent, which leaves a settings object whose state
        // is off.
        Boolean serialAuxEnabled = false;
        final Long features = byteToParameter(VersionOffsets.FEATURES.getOffset());

        if (features != null) {
            serialAuxEnabled = ((features & FEATURE_SERIALAUX) == FEATURE_SERIALAUX);
        }

        // This is built with true, unlike the false used for pre-1.008 headers, so that the
        // enabled state is carried by setState below.
        serialAuxiliarySettings = new StreamSerialAuxilarySettings(true);
        serialAuxiliarySettings.setState(serialAuxEnabled);

        if (serialAuxEnabled) {
            /*
              These settings are only available if the auxiliary stream is enabled.
             */
            final int polarities = byteToParameter(VersionOffsets.SERIALAUX_POLARITIES.getOffset()).intValue();

            // Example: a polarities value of 0x05 gives active HIGH and sleep TRISTATE, because
            // the sleep-off bit overrides the sleep bit.
            serialAuxiliarySettings.setActive((polarities & AUX_ACTIVE) == AUX_ACTIVE ? ActiveState.HIGH : ActiveState.LOW);
            serialAuxiliarySettings.setSleep((polarities & AUX_SLEEP_OFF) == AUX_SLEEP_OFF ? SleepState.TRISTATE
                    : (polarities & AUX_SLEEP) == AUX_SLEEP ? SleepState.HIGH : SleepState.LOW);

            // Setup and hold are stored as raw integers, with no unit conversion.
            serialAuxiliarySettings.setSetup(byteToParameter(VersionOffsets.SERIALAUX_SETUP.getOffset()).intValue());
            serialAuxiliarySettings.setHold(byteToParameter(VersionOffsets.SERIALAUX_HOLD.getOffset()).intValue());
        }
    }

    /**
     * Advanced WiFi settings; not read yet.
     */
    private void readWifiSettins() {
    }
}
