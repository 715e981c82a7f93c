/*
 * Holds one external-interface entry mapped by Jackson from configuration JSON, with key, family
 * and description. Its flags for power, USB, RS-232, RS-485, Ethernet, passthrough and SSM each
 * default to false. It also holds a BEC reference string. Unknown properties are ignored.
 */
package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

// Represents an external interface of the logger.
@JsonIgnoreProperties(ignoreUnknown = true)
public class Interface {

  public static final String PREFIX = "INT";

  @JsonProperty("family")
  private String family;

  @JsonProperty("description")
  private String description;

  @JsonProperty("key")
  private String key;

  @JsonProperty("power")
  private boolean hasPower = false;
  
  @JsonProperty("usb")
  private boolean hasUSB = false;

  @JsonProperty("rs232")
  private boolean hasRS232 = false;
  
  @JsonProperty("rs485")
  private boolean hasRS485 = false;

  @JsonProperty("ethernet")
  private boolean hasEthernet = false;
  
  @JsonProperty("passthrough")
  private boolean hasPassthrough = false;
  
  @JsonProperty("ssm")
  private boolean hasSSM = false;

  /**
   * Stays "Blank" when the property is absent, the same text BEC uses as its default type.
   */
  @JsonProperty("bec")
  private String bec = "Blank";
  
  public String getBEC() {
    return bec;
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

  /**
   * The annotation makes Jackson treat each has-getter as the property accessor, so serialization
   * writes the same names the fields are read from.
   */
  @JsonProperty("ethernet")
  public boolean hasEthernet() {
    return hasEthernet;
  }

  @JsonProperty("passthrough")
  public boolean hasPassthrough() {
    return hasPassthrough;
  }

  @JsonProperty("power")
  public boolean hasPower() {
    return hasPower;
  }

  @JsonProperty("rs232")
  public boolean hasRS232() {
    return hasRS232;
  }

  @JsonProperty("rs485")
  public boolean hasRS485() {
    return hasRS485;
  }

  @JsonProperty("ssm")
  public boolean hasSSM() {
    return hasSSM;
  }

  @JsonProperty("usb")
  public boolean hasUSB() {
    return hasUSB;
  }

}
