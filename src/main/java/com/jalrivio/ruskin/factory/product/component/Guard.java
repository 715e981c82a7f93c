package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

// Represents a guard for the logger.
@JsonIgnoreProperties(ignoreUnknown = true)
public class Guard {

  public static final String PREFIX = "G";

  @JsonProperty("family")
  private String family;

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
