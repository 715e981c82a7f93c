/*
 * Holds one reading from a thermometer channel: the channel number, the temperature and a
 * millisecond timestamp. A NaN temperature with time 0 marks a sample that has no reading.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.common.TimeUtils;

public class ThermometerSample
{
  private long time = 0;
  private double temperature = Double.NaN;
  private int channel = -1;
  
  public ThermometerSample(final int channel)
  {
    this.channel = channel;
  }
  
  /**
   * Copies all three fields; `ThermometerConnection.getSample` uses it to return snapshots of
   * cached samples.
   */
  public ThermometerSample(final ThermometerSample sample)
  {
    this.setTime(sample.getTime());
    this.temperature = sample.getTemperature();
    this.channel = sample.getChannel();
  }

  public long getTime()
  {
    return this.time;
  }

  public void setTime(final long time)
  {
    this.time = time;
  }

  public void setTemperature(final double temperature)
  {
    this.temperature = temperature;
  }

  public double getTemperature()
  {
    return this.temperature;
  }

  public void setChannel(final int channel)
  {
    this.channel = channel;
  }

  public int getChannel()
  {
    return this.channel;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    
    // The timestamp is printed as UTC through `TimeUtils`, and each line ends with CRLF.
    sb.append("Time = ").append(TimeUtils.formatInstantForUTC(getTime())).append("\r\n");
    sb.append("Channel = ").append(getChannel()).append("\r\n");
    sb.append("Temperature = ").append(getTemperature()).append("\r\n");
    
    return sb.toString();
  }
}
