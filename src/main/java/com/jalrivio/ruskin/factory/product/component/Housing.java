/*
 * Holds one housing entry mapped by Jackson from configuration JSON, with family, description, key
 * and a cell count that defaults to 0. Its short and single flags have no getters of their own and
 * are combined into a power Carriage instead.
 */
package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.ruskin.data.logger2.power.Carriage;

// Represents the housing of the logger.
@JsonIgnoreProperties(ignoreUnknown = true)
public class Housing {

  public static final String PREFIX = "H";

  @JsonProperty("family")
  private String family;

  @JsonProperty("description")
  private String description;

  @JsonProperty("key")
  private String key;

  @JsonProperty("cellcount")
  private int cellcount;

  @JsonProperty("short")
  private boolean isShort = false;

  @JsonProperty("single")
  private boolean isSingle = false;

  // Derives the carriage type from the housing flags.
  @JsonIgnore
  public Carriage getCarriage() {
    // Short is tested first, so a housing flagged both short and single still maps to L3_SHORT.
    // With neither flag set it falls back to L3.
    if (isShort) {
      return Carriage.L3_SHORT;
    } else if (isSingle) {
      return Carriage.SL3;
    }

    return Carriage.L3;
  }

  @JsonProperty("cellcount")
  public int getCellCount() {
    return cellcount;
  }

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
