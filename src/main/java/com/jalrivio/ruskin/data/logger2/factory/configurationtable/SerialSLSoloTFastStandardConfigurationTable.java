package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;

/**
 * The "Solo T Fast Standard" default configuration table for a logger
 * with a serial interface.
 */
public class SerialSLSoloTFastStandardConfigurationTable
{
  /**
   * Returns the default table
   * 
   * @return The default configuration table
   */
  public static SerialSLConfigurationTable getTable()
  {
    // This is the same as Solo D Standard except for the EIGHT_HZ sampling period.
    SerialSLConfigurationTable t = new SerialSLConfigurationTable();
    t.setVersion(0);
    t.setBaud(9600);
    t.setNumberOfChannels(1);
    t.setSensorPowerUpTime(110);
    t.setSensorSampleTime(530);
    t.setSensorSamplingPeriod(SubSecondPeriod.EIGHT_HZ.getPeriod());
    // Twelve factors are supplied for one channel; only index 0 applies.
    Float[] channelScalingFactor = new Float[12];
    for (int i = 0; i < channelScalingFactor.length; i++)
    {
      channelScalingFactor[i] = 838.8608f;
    }
    t.setChannelScalingFactor(channelScalingFactor);
    t.setFlags((short) 0x0000);

    return t;
  }
}
