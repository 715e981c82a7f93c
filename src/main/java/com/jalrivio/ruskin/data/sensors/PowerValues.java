/*
 * Power figures for a module at one hardware and firmware version, read from JSON. Each getter
 * divides its stored value by 1000, so a value of 250 comes back as 0.25; the milliwatt fields
 * thus return watts. The JSON property settlingPowerMilliwatts fills the field read by
 * getLatencyPowerWatts.
 */
package com.jalrivio.ruskin.data.sensors;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.firmware.version.FirmwareVersion;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PowerValues {

  @JsonProperty("hwVersion")
  private String hwVersion;

  @JsonProperty("fwVersion")
  private FirmwareVersion fwVersion;

  @JsonProperty("settlingPowerMilliwatts")
  private double latencyPowerMilliwatts;

  @JsonProperty("readPowerMilliwatts")
  private double readPowerMilliwatts;

  @JsonProperty("idlePowerMilliwatts")
  private double idlePowerMilliwatts;

  @JsonProperty("sleepPowerMilliwatts")
  private double sleepPowerMilliwatts;

  @JsonProperty("basePower")
  private double basePower;

  @JsonProperty("activePowerPerSensor")
  private double activePowerPerSensor;

  public double getActivePowerPerSensorWatts() {
    return activePowerPerSensor / 1000;
  }

  public double getBasePowerWatts() {
    return basePower / 1000;
  }

  public FirmwareVersion getFwVersion() {
    return fwVersion;
  }

  public String getHwVersion() {
    return hwVersion;
  }

  public double getIdlePowerWatts() {
    return idlePowerMilliwatts / 1000;
  }

  public double getLatencyPowerWatts() {
    return latencyPowerMilliwatts / 1000;
  }

  public double getReadPowerWatts() {
    return readPowerMilliwatts / 1000;
  }

  public double getSleepPowerWatts() {
    return sleepPowerMilliwatts / 1000;
  }

}
