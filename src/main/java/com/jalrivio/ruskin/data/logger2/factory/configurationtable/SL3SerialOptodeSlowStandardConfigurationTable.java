package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.solo3.factory.configurationtable.SL3SerialConfigurationTable;

/**
 * Creates the standard serial configuration table for the Optode sensor (slow timing)
 */
public class SL3SerialOptodeSlowStandardConfigurationTable {
	
	/**
	 * Factory method - creates configuration table with fixed Optode parameters
	 */
	public static SerialSLConfigurationTable getTable() {
		
		SL3SerialConfigurationTable table = new SL3SerialConfigurationTable();

        table.setVersion(0);

		// Hard-code the baud rate for the Optode
        table.setBaud(9600);
        
        // There are five channels, matching the five-entry scaling array below.
        table.setNumberOfChannels(5);

        // The slow variant uses shorter power-up and sample times than the fast table (700/760).
        table.setSensorPowerUpTime(300);
        
        table.setSensorSampleTime(400);
        
        table.setSensorSamplingPeriod(SubSecondPeriod.ONE_HZ.getPeriod());

        // Every channel gets 838.8608 except channels 1 and 3, which are overwritten below.
        Float[] channelScalingFactor = new Float[5];
        
        for(int i = 0; i < channelScalingFactor .length; i++) {
        	channelScalingFactor[i] = 838.8608f;
        }

        // Optode S1 scaling factor
        channelScalingFactor[1] = 5000.0f;

        // Optode S3 scaling factor
        channelScalingFactor[3] = 5000.0f;

        table.setChannelScalingFactor(channelScalingFactor);
		
		// Hard-code the flags for the Optode
        table.setFlags((short)0);

        return table;
	}
}
