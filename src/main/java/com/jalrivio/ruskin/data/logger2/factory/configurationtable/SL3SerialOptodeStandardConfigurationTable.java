package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.solo3.factory.configurationtable.SL3SerialConfigurationTable;

/**
 * The "Optod Standard" default configuration table for a SOLO3 logger with a
 * serial interface. It uses 5 channels, two of which have their own scaling
 * factor.
 */
public class SL3SerialOptodeStandardConfigurationTable
{
  /**
   * Returns the default table
   * 
   * @return The default configuration table
   */
  public static SerialSLConfigurationTable getTable()
  {
    // The returned SL3 table is handed back as a SerialSLConfigurationTable, so callers see only
    // the shared serial table type.
    SL3SerialConfigurationTable t = new SL3SerialConfigurationTable();
    t.setVersion(0);
    t.setBaud(9600);
    t.setNumberOfChannels(5);
    t.setSensorPowerUpTime(300);
    t.setSensorSampleTime(400);
    t.setSensorSamplingPeriod(SubSecondPeriod.ONE_HZ.getPeriod());
    // Only five factors are allocated to match the five channels, unlike the twelve-entry arrays
    // used by the other serial defaults.
    Float[] channelScalingFactor = new Float[5];
    for (int i = 0; i < channelScalingFactor.length; i++)
    {
      channelScalingFactor[i] = 838.8608f;
    }
    // Override default scaling factor for 2 of the parameters
    channelScalingFactor[1] = 5000.0f;
    channelScalingFactor[3] = 5000.0f;
    t.setChannelScalingFactor(channelScalingFactor);
    t.setFlags((short) 0x0000);

    return t;
  }
}
