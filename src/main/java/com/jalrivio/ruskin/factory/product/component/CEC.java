/*
 * Holds one CEC entry read by Jackson from configuration JSON, with key and description plus a
 * family that stays "UNKNOWN" when absent. Unknown properties are ignored.
 */
package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CEC {

  public static final String PREFIX = "CEC";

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
