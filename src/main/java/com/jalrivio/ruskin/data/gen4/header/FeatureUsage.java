/*
 * Decodes a features word into ten boolean flags, one for each bit position listed in the
 * constants. Each flag is taken once in the constructor through ByteUtils.getBitAsBoolean and is
 * never recomputed. Bit positions that have no constant here, such as 2 to 9 and 17, are ignored.
 */
package com.jalrivio.ruskin.data.gen4.header;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.utils.ByteUtils;

public class FeatureUsage {
    /**
     * Bit positions within the features word. The gaps between them are bits that this class does
     * not read.
     */
    private static final int PROMPT_BIT = 0;
    private static final int CONFIRMATION_BIT = 1;
    private static final int FWLOCK_BIT = 10;
    private static final int WET_SWITCH_BIT = 14;
    private static final int SENSOR_POWER_ALWAYS_ON_BIT = 15;
    private static final int TWISTACTIVATION_BIT = 16;
    private static final int AUX1_BIT = 19;
    private static final int SIMULATED_DATA_BIT = 20;
    private static final int WIFI_BIT = 22;
    private static final int PAUSERESUME_BIT = 23;

    private final boolean isAux1Enabled;
    private final boolean isConfirmationEnabled;
    private final boolean isFwLocked;
    private final boolean isPauseResumeEnabled;
    private final boolean isPromptEnabled;
    private final boolean isSensorPowerAlwaysOn;
    private final boolean isSimulatedData;
    private final boolean isTwistActivationEnabled;
    private final boolean isWetSwitchEnabled;
    private final boolean isWifiEnabled;

    /**
     * Each flag reads its own bit independently of the others. A word with only bits 0 and 22 set
     * yields isPromptEnabled and isWifiEnabled true and every other flag false. Any ParseException
     * thrown by getBitAsBoolean leaves the object unbuilt.
     */
    public FeatureUsage(int features) throws ParseException {
        isPromptEnabled = ByteUtils.getBitAsBoolean(features, PROMPT_BIT);
        isConfirmationEnabled = ByteUtils.getBitAsBoolean(features, CONFIRMATION_BIT);
        isFwLocked = ByteUtils.getBitAsBoolean(features, FWLOCK_BIT);
        isWetSwitchEnabled = ByteUtils.getBitAsBoolean(features, WET_SWITCH_BIT);
        isSensorPowerAlwaysOn = ByteUtils.getBitAsBoolean(features, SENSOR_POWER_ALWAYS_ON_BIT);
        isTwistActivationEnabled = ByteUtils.getBitAsBoolean(features, TWISTACTIVATION_BIT);
        isAux1Enabled = ByteUtils.getBitAsBoolean(features, AUX1_BIT);
        isSimulatedData = ByteUtils.getBitAsBoolean(features, SIMULATED_DATA_BIT);
        isWifiEnabled = ByteUtils.getBitAsBoolean(features, WIFI_BIT);
        isPauseResumeEnabled = ByteUtils.getBitAsBoolean(features, PAUSERESUME_BIT);
    }

    public boolean isAux1Enabled() {
        return isAux1Enabled;
    }

    public boolean isConfirmationEnabled() {
        return isConfirmationEnabled;
    }

    public boolean isFwLocked() {
        return isFwLocked;
    }

    public boolean isPauseResumeEnabled() {
        return isPauseResumeEnabled;
    }

    public boolean isPromptEnabled() {
        return isPromptEnabled;
    }

    public boolean isSensorPowerAlwaysOn() {
        return isSensorPowerAlwaysOn;
    }

    public boolean isSimulatedData() {
        return isSimulatedData;
    }

    public boolean isTwistActivationEnabled() {
        return isTwistActivationEnabled;
    }

    public boolean isWetSwitchEnabled() {
        return isWetSwitchEnabled;
    }

    public boolean isWifiEnabled() {
        return isWifiEnabled;
    }

}
