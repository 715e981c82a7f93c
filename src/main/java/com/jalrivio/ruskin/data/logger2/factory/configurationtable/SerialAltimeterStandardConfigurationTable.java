package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;

/**
 * The "Altimeter Standard" default configuration table for a logger
 * with a serial interface.
 */
public class SerialAltimeterStandardConfigurationTable
{
  /**
   * Returns the default table
   * 
   * @return The default configuration table
   */
  public static SerialSLConfigurationTable getTable()
  {
    SerialSLConfigurationTable t = new SerialSLConfigurationTable();
    t.setVersion(0);
    t.setBaud(9600);
    t.setNumberOfChannels(2);
    t.setSensorPowerUpTime(20);
    t.setSensorSampleTime(160);
    // TWO_HZ gives a shorter burst period than the ONE_HZ used by the optode defaults.
    t.setSensorSamplingPeriod(SubSecondPeriod.TWO_HZ.getPeriod());
    // Twelve factors are always supplied even though only two channels are enabled; the unused
    // entries carry the same default gain.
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
