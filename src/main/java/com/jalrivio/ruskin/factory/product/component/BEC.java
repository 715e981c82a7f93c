/*
 * Holds one BEC entry read by Jackson from configuration JSON. It carries key, family and
 * description strings, and a type that stays "Blank" when the JSON omits it. It also has
 * connector, in-line, right-angle, SSM, dual-connection and battery flags, which each stay false
 * when their property is absent. Unknown JSON properties are skipped instead of failing the read.
 */
package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BEC {

  public static final String PREFIX = "BEC";

  @JsonProperty("family")
  private String family;

  @JsonProperty("description")
  private String description;

  @JsonProperty("key")
  private String key;

  @JsonProperty("type")
  private String type = "Blank";

  @JsonProperty("connector")
  private boolean isConnectorized = false;

  @JsonProperty("inline")
  private boolean hasInlineConnector = false;                            // In-line connector

  @JsonProperty("rightangle")
  private boolean hasRightAngleConnector = false;                        // Right-angle connector

  @JsonProperty("ssm")
  private boolean hasSSM = false;

  @JsonProperty("dual")
  private boolean hasDualConnection = false;

  @JsonProperty("battery")
  private boolean hasBatteries = false;

  public String getDescription() {
    return description;
  }

  public String getFamily() {
    return family;
  }

  public String getKey() {
    return key;
  }

  public String getType() {
    return type;
  }

  /**
   * Jackson does not treat has-prefixed methods as getters on its own. These annotations make
   * serialization write the same names the fields are read from, so a written BEC can be read back
   * unchanged.
   */
  @JsonProperty("battery")
  public boolean hasBatteries() {
    return hasBatteries;
  }

  @JsonProperty("dual")
  public boolean hasDualConnection() {
    return hasDualConnection;
  }

  @JsonProperty("inline")
  public boolean hasInlineConnector() {
    return hasInlineConnector;
  }

  @JsonProperty("rightangle")
  public boolean hasRightAngleConnector() {
    return hasRightAngleConnector;
  }

  @JsonProperty("ssm")
  public boolean hasSSM() {
    return hasSSM;
  }

  @JsonProperty("connector")
  public boolean isConnectorized() {
    return isConnectorized;
  }

}
