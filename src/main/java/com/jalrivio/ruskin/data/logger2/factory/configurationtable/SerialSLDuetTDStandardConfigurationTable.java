package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;

/**
 * The "Duet TD Standard" default configuration table for a logger
 * with a serial interface.
 */
public class SerialSLDuetTDStandardConfigurationTable
{
  /**
   * Returns the default table
   * 
   * @return The default configuration table
   */
  public static SerialSLConfigurationTable getTable()
  {
    // Timing matches the Solo D defaults; only the channel count of 2 differs.
    SerialSLConfigurationTable t = new SerialSLConfigurationTable();
    t.setVersion(0);
    t.setBaud(9600);
    t.setNumberOfChannels(2);
    t.setSensorPowerUpTime(110);
    t.setSensorSampleTime(530);
    t.setSensorSamplingPeriod(SubSecondPeriod.TWO_HZ.getPeriod());
    // Twelve factors are supplied although only two channels are used, all at the default gain.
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
