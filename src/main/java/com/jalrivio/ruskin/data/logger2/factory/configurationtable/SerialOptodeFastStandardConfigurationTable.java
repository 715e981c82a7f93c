package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;

/**
 * The "Optod Fast Standard" default configuration table for a logger
 * with a serial interface.
 */
public class SerialOptodeFastStandardConfigurationTable
{
  /**
   * Returns the default table
   * 
   * @return The default configuration table
   */
  public static SerialSLConfigurationTable getTable()
  {
    // Power-up 700 and sample 760 are longer than the 300 and 340 used by the standard optode
    // table.
    SerialSLConfigurationTable t = new SerialSLConfigurationTable();
    t.setVersion(0);
    t.setBaud(9600);
    t.setNumberOfChannels(5);
    t.setSensorPowerUpTime(700);
    t.setSensorSampleTime(760);
    t.setSensorSamplingPeriod(SubSecondPeriod.ONE_HZ.getPeriod());
    // Twelve factors are supplied although five channels are used; the extras share the default
    // gain.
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
