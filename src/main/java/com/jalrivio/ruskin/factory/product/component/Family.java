/*
 * Describes a logger product family read by Jackson from configuration JSON, with key,
 * description, numeric code, small and sensor flags, and a maximum channel count. A shared default
 * instance built only from the field initializers stands for an unknown family. isUnknown compares
 * against that instance's key "Unknown", so a loaded family keyed "Unknown" also counts as
 * unknown. Several predicates test the key text instead of stored flags.
 */
package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

// Represents the product family of the logger.
@JsonIgnoreProperties(ignoreUnknown = true)
public class Family {

  private static Family defaultFamily = new Family();

  @JsonProperty("key")
  private String key = "Unknown";

  @JsonProperty("description")
  private String description = "";

  @JsonProperty("code")
  private int code = 0;

  @JsonProperty("small")
  private boolean isSmall = false;

  @JsonProperty("sensor")
  private boolean isSensor = false;

  @JsonProperty("maxchannelcount")
  private int maximumChannelCount = 1;

  private Family() {
  }

  public static Family getDefault() {
    return defaultFamily;
  }

  public int getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }

  public String getKey() {
    return key;
  }

  public int getMaxNumberOfChannels() {
    return maximumChannelCount;
  }

  @JsonIgnore
  public boolean isBPR3() {
    return "BPR3".equals(key);
  }

  @JsonIgnore
  public boolean isGen4() {
    return isSmallGen4();
  }

  @JsonIgnore
  public boolean isL3() {
    return "L3".equals(key);
  }

  @JsonIgnore
  public boolean isQuadrante() {
    return "QUAD".equals(key);
  }

  public boolean isSensor() {
    return isSensor;
  }

  @JsonIgnore
  public boolean isSmallGen4() {
    // Both conditions are needed: the small flag and a 4 anywhere in the key. isGen4 simply
    // returns this same result.
    if (isSmall() && key.contains("4")) {
      return true;
    }

    return false;
  }

  public boolean isSmall() {
    return isSmall;
  }

  public boolean isTridente() {
    return "TRI".equals(key);
  }

  public boolean isUnknown() {
    return defaultFamily.getKey().equals(key);
  }

}
