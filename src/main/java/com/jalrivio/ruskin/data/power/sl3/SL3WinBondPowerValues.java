/*
 * Works out the active energy in joules for a logger from its PCB revision letter and power
 * profile, reading a per-revision table and otherwise using legacy SL3 values. The legacy path is
 * used when either input is null, when the revision or profile has no mapping, or when the table
 * returns zero.
 */
package com.jalrivio.ruskin.data.power.sl3;

import com.jalrivio.ruskin.data.logger2.power.PowerInfo;

public class SL3WinBondPowerValues {

    /**
     * Private constructor keeps the class static-only.
     */
    private SL3WinBondPowerValues() {
    }

    public static double getActiveEnergyInJoules(PowerInfo powerInfo) {

        // Checked before equals and switch, since switching on a null enum throws
        // NullPointerException.
        if (powerInfo.getPcbVersion() == null || powerInfo.getPowerProfile() == null) {
            return getOldSL3PowerValue(powerInfo);
        }

        // Remains the unknown sentinel when the letter is neither "I" nor "H", so those revisions
        // reach the legacy path.
        PcbType pcbType = PcbI.UNKNOWN_MODEL;
        if (powerInfo.getPcbVersion().equals("I")) {
            switch (powerInfo.getPowerProfile()) {
                case SYSTEM_SL3_T_D:
                // SL2 and SL3 T_D profiles share the duet table entry.
                case SYSTEM_SL2_T_D:
                    pcbType = PcbI.DUET_T_D;
                    break;
                case SYSTEM_SL3_D:
                    pcbType = PcbI.SOLO_D;
                    break;
                case SYSTEM_SL3_T:
                    pcbType = PcbI.SOLO_T;
                    break;
                default:
                    pcbType = PcbI.UNKNOWN_MODEL;
                    break;
            }
        } else if (powerInfo.getPcbVersion().equals("H")) {
            switch (powerInfo.getPowerProfile()) {
                case SYSTEM_SL3_T_D:
                case SYSTEM_SL2_T_D:
                    pcbType = PcbH.DUET_T_D;
                    break;
                case SYSTEM_SL3_D:
                    pcbType = PcbH.SOLO_D;
                    break;
                case SYSTEM_SL3_T:
                    pcbType = PcbH.SOLO_T;
                    break;
                default:
                    pcbType = PcbH.UNKNOWN_MODEL;
                    break;
            }
        }

        // Both sentinels are tested because pcbType may hold either revision's unknown value.
        if (pcbType != PcbI.UNKNOWN_MODEL && pcbType != PcbH.UNKNOWN_MODEL) {
            // Only this path receives the firmware version.
            final double powerValue = pcbType.getActiveEnergyInJoules(
                    powerInfo.isPowerAlwaysOn(),
                    powerInfo.getFirmwareVersion(),
                    powerInfo.getLoggingSamplingPeriod(),
                    powerInfo.getSingleSampleOnTime(),
                    powerInfo.isMagicSchemeInEffect()
            );
            // A zero value means the PCB table has no entry; fall back to the old values
            if (powerValue == 0d) {
                return getOldSL3PowerValue(powerInfo);
            } else {
                return powerValue;
            }
        } else {
            return getOldSL3PowerValue(powerInfo);
        }
    }

    /**
     * Legacy values take the same inputs except firmware version and ignore the PCB revision.
     */
    private static double getOldSL3PowerValue(PowerInfo powerInfo) {
        return powerInfo.getOldSL3PowerValue().getActiveEnergyInJoules(
                powerInfo.isPowerAlwaysOn(),
                powerInfo.getLoggingSamplingPeriod(),
                powerInfo.getSingleSampleOnTime(),
                powerInfo.isMagicSchemeInEffect()
        );
    }
}
