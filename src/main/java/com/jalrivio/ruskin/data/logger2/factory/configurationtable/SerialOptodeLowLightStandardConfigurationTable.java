package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;

/**
 * The "Optod Low Light Standard" default configuration table for a logger with
 * a serial interface.
 */
public class SerialOptodeLowLightStandardConfigurationTable
{
  /**
   * Returns the default table
   * 
   * @return The default configuration table
   */
  public static SerialSLConfigurationTable getTable()
  {
    // These values are identical to the Optode Standard defaults.
    SerialSLConfigurationTable t = new SerialSLConfigurationTable();
    t.setVersion(0);
    t.setBaud(9600);
    t.setNumberOfChannels(5);
    t.setSensorPowerUpTime(300);
    t.setSensorSampleTime(340);
    t.setSensorSamplingPeriod(SubSecondPeriod.ONE_HZ.getPeriod());
    // Twelve factors are supplied for five channels; only the first five apply to enabled
    // channels.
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
