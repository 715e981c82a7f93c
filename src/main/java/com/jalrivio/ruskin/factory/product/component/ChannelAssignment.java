package com.jalrivio.ruskin.factory.product.component;

import java.util.Objects;

/**
 * Binds a sensor pack wrapper to a string wavelength and sensor type (for use in description).
 */
public class ChannelAssignment {

  private final SensorPackWrapper sensorPackWrapper;

  private final String wavelength;
  private final String sensor;

  public ChannelAssignment(SensorPackWrapper sensorPackWrapper, String wavelength, String sensor) {
    // The wrapper is required, and null fails here at construction.
    this.sensorPackWrapper = Objects.requireNonNull(sensorPackWrapper);
    // Null text becomes an empty string, so description code can concatenate these without null
    // checks.
    this.wavelength = wavelength == null ? "" : wavelength;
    this.sensor = sensor == null ? "" : sensor;
  }

  public String getSensor() {
    return sensor;
  }

  public SensorPackWrapper getSensorPackWrapper() {
    return sensorPackWrapper;
  }

  public String getWavelength() {
    return wavelength;
  }

}
