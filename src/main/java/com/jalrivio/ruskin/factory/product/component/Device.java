package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.data.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The Ruskin concept of Device.
 * A Device represents something user knowledge-wise, like a connected UV or Valve.
 * It also contains info about status codes and configuration, so it's not just a user-visible name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {

  /**
   * One entry of a device's status code table; code is a string that Integer.decode parses, so a
   * hex form such as "0x1F" is accepted.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class StatusCodes {

    @JsonProperty("code")
    private String code;

    @JsonProperty("event")
    private int eventCode;

    @JsonProperty("message")
    private String message;

    @JsonProperty("severity")
    private String severity;

    private static final String ERROR = "error";
    private static final String WARNING = "warning";
    private static final String INFORMATION = "information";

    public String getCode() {
      return code;
    }

    public String getMessage() {
      return message;
    }

    public boolean isError() {
      // Throws NullPointerException when the entry has no severity; the comparison ignores case
      // using English rules.
      return ERROR.equals(severity.toLowerCase(Locale.ENGLISH));
    }

    public boolean isInformation() {
      return INFORMATION.equals(severity.toLowerCase(Locale.ENGLISH));
    }

    public boolean isWarning() {
      return WARNING.equals(severity.toLowerCase(Locale.ENGLISH));
    }

    public int getEventCode() {
      return eventCode;
    }

  }


  /**
   * Get the Device that matches the given ID, or returns the generic Device if no such id.
   */
  public static Device get(int id) {
    // Any id missing from device.json maps to the generic device, which is itself null if
    // device.json has no id 0.
    return map.getOrDefault(id, unknown);
  }

  private static final Map<Integer, Device> map = new HashMap<>();
  private static Device unknown;

  static {
    // Extract available Devices from the configuration directory.
    List<Device> devices = JsonUtils.loadConfigurationJson("device.json", new TypeReference<List<Device>>() {});

    // A later entry with the same id replaces an earlier one.
    devices.forEach(d -> map.put(d.getId(), d));

    // Has to run after the map is filled, because the fallback is looked up from it.
    unknown = Device.get(Device.DEVICE_GENERIC);
  }

  @JsonProperty("id")
  private int id = DEVICE_GENERIC;

  @JsonProperty("name")
  private String name = "unknown";

  @JsonProperty("configuration")
  private Map<String, Object> configuration = new HashMap<>();

  @JsonProperty("requires12voltrail")
  private boolean requires12voltrail = false;               // device uses 12 volt power rail

  @JsonProperty("statuscodes")
  private List<StatusCodes> statusCodes = new ArrayList<>();

  public Map<String, Object> getConfiguration() {
    return configuration;
  }

  /**
   * The device id code. Unknown devices have a 0 id.
   */
  public int getId() {
    return id;
  }

  /**
   * A name for this device that should be shown to users.
   */
  public String getName() {
    return name;
  }

  public boolean hasStatusCodes() {
    return !statusCodes.isEmpty();
  }

  public String getStatusMessage(byte statuscode) {
    // The status byte is read unsigned, so (byte) -1 matches code 255; a code that Integer.decode
    // cannot parse throws NumberFormatException.
    Optional<StatusCodes> codes = statusCodes.stream().filter(s -> Integer.decode(s.getCode()) == Byte.toUnsignedInt(statuscode)).findFirst();
    return codes.isPresent() ? codes.get().getMessage() : "unknown";
  }

  public boolean isErrorCode(byte statuscode) {
    Optional<StatusCodes> codes = statusCodes.stream().filter(s -> Integer.decode(s.getCode()) == Byte.toUnsignedInt(statuscode)).findFirst();
    // A status code missing from the table counts as an error, and so does any code on a device
    // with no table.
    return codes.isPresent() ? codes.get().isError() : true;
  }

  public boolean requires12VoltRail() {
    return requires12voltrail;
  }

  public static final int DEVICE_GENERIC = 0;
  public static final int DEVICE_VALVE_TITAN = 254;
  public static final int DEVICE_VALVE_VALCO = 253;
  public static final int DEVICE_UV = 252;
  public static final int DEVICE_QI = 251;

  public static Device getUvDevice() {
    return get(DEVICE_UV);
  }

  public static Device getValveTitanDevice() {
    return get(DEVICE_VALVE_TITAN);
  }

  public static Device getGenericDevice() {
    return get(DEVICE_GENERIC);
  }

}
