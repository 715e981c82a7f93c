package com.jalrivio.ruskin.server.instrument.dto;

import java.util.Map;

/**
 * Interface implemented by all instrument component Data Transfer Objects. Provides an 
 * Instruments component with a common conversion method.
 */
public interface InstrumentComponentDTO {
  /**
   * Return all properties for an instrument component as a Map. The purpose of this method 
   * is to make it easier to save an instrument component's properties with a key/value 
   * configuration manager.
   *
   * <p>It should not be used to send an instrument's configuration or status to a client
   * in a REST response.
   *
   * @return The component's properties as key/value pairs.
   */
  public Map<String, String> toMap();
}
