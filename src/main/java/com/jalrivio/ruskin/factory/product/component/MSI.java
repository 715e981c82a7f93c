/*
 * Holds one MSI entry mapped by Jackson from configuration JSON. Its family falls back to
 * "UNKNOWN" when absent, while description and key stay null, and unknown properties are ignored.
 */
package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

// Represents the MSI of the logger.
@JsonIgnoreProperties(ignoreUnknown = true)
public class MSI {

  public static final String PREFIX = "MS";

  @JsonProperty("family")
  private String family = "UNKNOWN";

  @JsonProperty("description")
  private String description;

  @JsonProperty("key")
  private String key;

  public String getDescription() {
    return description;
  }

  public String getFamily() {
    return family;
  }

  public String getKey() {
    return key;
  }

}
