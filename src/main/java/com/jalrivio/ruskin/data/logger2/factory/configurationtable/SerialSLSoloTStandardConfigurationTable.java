/*
 * Builds a single-channel SL configuration table preset with version 0, 9600 baud, fixed sensor
 * power-up and sample times, the two-hertz period from SubSecondPeriod, and zero flags. Each call
 * returns a new instance.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;

public class SerialSLSoloTStandardConfigurationTable {

    public static SerialSLConfigurationTable getTable() {
        SerialSLConfigurationTable configurationTable = new SerialSLConfigurationTable();
        configurationTable.setVersion(0);
        configurationTable.setBaud(9600);
        configurationTable.setNumberOfChannels(1);
        configurationTable.setSensorPowerUpTime(110);
        configurationTable.setSensorSampleTime(530);
        configurationTable.setSensorSamplingPeriod(SubSecondPeriod.TWO_HZ.getPeriod());
        // The array always has twelve entries, each set to the same factor, whatever the channel
        // count set above.
        Float[] channelScalingFactor = new Float[12];
            for (int i = 0; i < channelScalingFactor.length; i++) {
                channelScalingFactor[i] = 838.8608F;
            }
        configurationTable.setChannelScalingFactor(channelScalingFactor);
        configurationTable.setFlags((short) 0);
        return configurationTable;
    }
}
