package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;

/**
 * The "Optod Standard" default configuration table for a logger
 * with a serial interface.
 */
public class SerialOptodeStandardConfigurationTable
{
  /**
   * Returns the default table
   * 
   * @return The default configuration table
   */
  public static SerialSLConfigurationTable getTable()
  {
    // Power-up 300 and sample 340 match the low-light defaults; only the SL3 variant uses 400.
    SerialSLConfigurationTable t = new SerialSLConfigurationTable();
    t.setVersion(0);
    t.setBaud(9600);
    t.setNumberOfChannels(5);
    t.setSensorPowerUpTime(300);
    t.setSensorSampleTime(340);
    t.setSensorSamplingPeriod(SubSecondPeriod.ONE_HZ.getPeriod());
    // Twelve factors are supplied although five channels are used, all set to 838.8608.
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
