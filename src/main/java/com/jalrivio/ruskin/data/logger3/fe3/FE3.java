/*
 * Builds default serial sensor-link configuration tables for a front-end module type from the
 * modules fitted in its slots. The public entry point selects a private builder by module type.
 * Each builder sets fixed baud, channel count and timing values. The SLRT and STMS builders take
 * their scaling factors from the enabled slot modules, while the PA10 builder hands off to PA10
 * with a pressure rating read from the modules.
 */
package com.jalrivio.ruskin.data.logger3.fe3;

import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialSLConfigurationTable;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.Arrays;
import java.util.List;

public class FE3 {

    /**
     * A null or empty module list gives a blank table for every type, and a type with no case also
     * gets a blank table.
     */
    public static SerialSLConfigurationTable getDefaultSerialSLConfigurationTable(List<AbstractFEModule> slotModules, ModuleType moduleType) {
        if (slotModules == null || slotModules.isEmpty()) {
            return new SerialSLConfigurationTable();
        }
        SerialSLConfigurationTable sl;
        switch (moduleType) {
            case FE3_ECO:
                sl = getEcoSLConfigurationTable(slotModules);
                break;
            case FE3_SLRT:
                sl = getSlrtSLConfigurationTable(slotModules);
                break;
            case FE3_STMS:
                sl = getStmsSLConfigurationTable(slotModules);
                break;
            case FE3_PA10:
                sl = getPA10SLConfigurationTable(slotModules);
                break;
            default:
                sl = new SerialSLConfigurationTable();
        }
        return sl;
    }

    /**
     * The result always has twelve entries. Enabled modules fill it from index 0 in list order,
     * and the remaining entries keep the default. For example, [enabled A, disabled B, enabled C]
     * gives A's factor at 0, C's at 1 and 838.8608 at indices 2 to 11. More than twelve enabled
     * modules would run past the array.
     */
    private static float[] getChannelScalingFactors(List<AbstractFEModule> slotModules) {
        final float defaultChannelScalingFactor = 838.8608f;
        final int MAX_NUMBER_OF_CHANNELS = 12;

        float[] scalingFactors = new float[MAX_NUMBER_OF_CHANNELS];
        Arrays.fill(scalingFactors, defaultChannelScalingFactor);

        int index = 0;
        for (AbstractFEModule module : slotModules) {
            if (module.isEnabled()) {
                scalingFactors[index++] = module.getChannelScalingFactor();
            }
        }
        return scalingFactors;
    }

    /**
     * The slot modules are not read here, so the scaling table is fixed: index 6 holds 838.8608
     * and the other eleven entries hold 16384.
     */
    private static SerialSLConfigurationTable getEcoSLConfigurationTable(List<AbstractFEModule> slotModules) {
        SerialSLConfigurationTable configuration = new SerialSLConfigurationTable();
        configuration.setBaud(19200);
        configuration.setNumberOfChannels(7);
        configuration.setSensorPowerUpTime(1000);
        configuration.setSensorSampleTime(350);
        configuration.setSensorSamplingPeriod(1000);
        configuration.setChannelScalingFactor(new float[]{16384, 16384, 16384, 16384, 16384, 16384, 838.8608f, 16384, 16384, 16384, 16384, 16384});
        configuration.setFlags((short) 0x50);

        return configuration;
    }

    private static SerialSLConfigurationTable getPA10SLConfigurationTable(List<AbstractFEModule> slotModules) {
        // Uses the first non-blank rating in list order, or "-1" when every module's rating is
        // blank.
        String pressureRating = slotModules.stream()
                .map(AbstractFEModule::getPressureRating)
                .filter(s -> !s.isBlank())
                .findFirst().orElse("-1");

        return PA10.getDefaultConfigurationTable(pressureRating);
    }

    private static SerialSLConfigurationTable getSlrtSLConfigurationTable(List<AbstractFEModule> slotModules) {
        SerialSLConfigurationTable configuration = new SerialSLConfigurationTable();
        configuration.setBaud(115200);
        configuration.setNumberOfChannels(1);
        configuration.setSensorPowerUpTime(50);
        configuration.setSensorSampleTime(30);
        configuration.setSensorSamplingPeriod(500);
        // Only one channel is configured, but the full twelve-entry scaling array is still passed.
        configuration.setChannelScalingFactor(getChannelScalingFactors(slotModules));

        return configuration;
    }

    private static SerialSLConfigurationTable getStmsSLConfigurationTable(List<AbstractFEModule> slotModules) {
        SerialSLConfigurationTable configuration = new SerialSLConfigurationTable();
        configuration.setBaud(9600);
        configuration.setNumberOfChannels(2);
        configuration.setSensorPowerUpTime(1000);
        configuration.setSensorSampleTime(120);
        configuration.setSensorSamplingPeriod(100);
        // Two channels are configured, so only the first two scaling entries match configured
        // channels.
        configuration.setChannelScalingFactor(getChannelScalingFactors(slotModules));

        return configuration;
    }
}
