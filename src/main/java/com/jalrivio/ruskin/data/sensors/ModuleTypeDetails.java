/*
 * Holds the module catalogue read from module.json and answers questions about one module type:
 * its address range, the type names it reports, its configuration types, channels and power
 * figures. The static block indexes every loaded entry by key and by each family it lists, and the
 * static lookups search those two maps, first by key and then by reported type. Nested classes
 * hold the parts of an entry that apply only to certain hardware or firmware versions, and the
 * instance methods choose among them. The firmware checks treat the minimum as inclusive and the
 * maximum as exclusive.
 */
package com.jalrivio.ruskin.data.sensors;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.JsonUtils;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.power.PowerProfileMap;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ModuleTypeDetails {
  public static final String POWER_SUPPLY_OEM_1 = "0005688revA";
  public static final String POWER_SUPPLY_L3_1 = "0004334revA";
  /**
   * Maps a power-supply part string to the sleep profile used for it; filled in the static block,
   * and getL3PSUPowerProfile falls back to SLEEP for any other part.
   */
  private static final Map<String, PowerProfileMap> l3SleepPowerMap = new HashMap<>();
  public static final String WIFI_MODULE_KEY = "WiFi";
  /**
   * Index of every loaded entry by key; when two entries share a key, the later one in the file
   * replaces the earlier.
   */
  private static final Map<String, ModuleTypeDetails> MAP = new HashMap<>();
  /**
   * Family name to a key-indexed map of the entries listing that family, so one entry may appear
   * under several families.
   */
  private static final Map<String, Map<String, ModuleTypeDetails>> FAMILY_MODULE_MAP = new HashMap<>();
  /**
   * Declared after the three maps so that all of them exist when the static block below runs;
   * field initializers and static blocks run in the order they are written.
   */
  private static final List<ModuleTypeDetails> modules = JsonUtils.loadConfigurationJson("module.json", new TypeReference<List<ModuleTypeDetails>>(){});

  static {
    // Builds both indexes in one pass over the loaded list.
    modules.forEach((ModuleTypeDetails m) -> {
      MAP.put(m.getKey(), m);
      for (String fam : m.getSupportedFamilies()) {
        // Fetches the family's map or a new one, then puts it back so the new one is kept.
        Map<String, ModuleTypeDetails> map = FAMILY_MODULE_MAP.getOrDefault(fam, new HashMap<>());
        map.put(m.getKey(), m);
        FAMILY_MODULE_MAP.put(fam, map);
      }
    });
    l3SleepPowerMap.put(POWER_SUPPLY_L3_1, PowerProfileMap.SLEEP);
    l3SleepPowerMap.put(POWER_SUPPLY_OEM_1, PowerProfileMap.SLEEP_L3_OEM_PSU);
  }

  /**
   * The fallback argument is computed before getOrDefault runs, so the scan over reported types
   * happens on every call even when the key is found; the result is null when neither the key nor
   * any reported type matches.
   */
  public static ModuleTypeDetails get(String key) {
    return MAP.getOrDefault(key, getDetailsFromResponses(key));
  }

  /**
   * Looks only inside the given family, so an unknown family gives an empty map and a null result.
   */
  public static ModuleTypeDetails get(final String key, String family) {
    Map<String, ModuleTypeDetails> map = FAMILY_MODULE_MAP.getOrDefault(family, new HashMap<>());
    return map.getOrDefault(key, getDetailsFromResponses(key, map));
  }

  private static ModuleTypeDetails getDetailsFromResponses(String key) {
    return getDetailsFromResponses(key, MAP);
  }

  /**
   * Returns the first entry whose reports list contains the key; HashMap order is unspecified, so
   * if several entries report the same type, which one wins is not fixed.
   */
  private static ModuleTypeDetails getDetailsFromResponses(String key, Map<String, ModuleTypeDetails> map) {
    for (Map.Entry<String, ModuleTypeDetails> details : map.entrySet()) {
      if (details.getValue().reportsType(key)) {
        return details.getValue();
      }
    }
    return null;
  }
  /**
   * Address block of a module type, with -1 meaning the value was not given; used is the number of
   * addresses one module takes and defaults to 1.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class Address {
    @JsonProperty("start")
    private int start = -1;
    @JsonProperty("end")
    private int end = -1;
    @JsonProperty("used")
    private int used = 1;
    @JsonProperty("physicalSpace")
    private int physicalSpace = -1;
    /**
     * Compares start, end and used only; physicalSpace is left out here and in hashCode, so the
     * two stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      Address other = (Address) obj;
      if (end != other.end)
        return false;
      if (start != other.start)
        return false;
      if (used != other.used)
        return false;
      return true;
    }
    public int getAddressesPerModule() {
      return used;
    }
    public int getEndAddress() {
      return end;
    }
    public int getStartAddress() {
      return start;
    }
    /**
     * A missing physicalSpace (-1) falls back to used, so a JSON entry with only used set reports
     * the same size for both.
     */
    public int getPhysicalAddressSpace() {
      return physicalSpace == -1 ? used : physicalSpace;
    }
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + end;
      result = prime * result + start;
      result = prime * result + used;
      return result;
    }
  }
  /**
   * Older form of a configuration entry: a list of configuration types tied to one firmware type
   * number, with -1 when none is given.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class Configuration {
    @JsonProperty("type")
    private final int[] type = new int[0];
    @JsonProperty("fwType")
    private int fwType = -1;
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      Configuration other = (Configuration) obj;
      if (type != other.type)
        return false;
      return true;
    }
    public int[] getTypes() {
      return type;
    }
    public int getFirmwareType() {
      return fwType;
    }
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      for (int t : type) {
        result = prime * result + t;
      }
      return result;
    }
  }
  /**
   * Newer form of a configuration entry: one configuration type valid for a hardware range and a
   * firmware range, with its settings map.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class Configuration2 {
    @JsonProperty("type")
    private int                      type                     = -1;
    @JsonProperty("minhw")
    private int                      minimumHardwareVersion   = -1;
    @JsonProperty("maxhw")
    private int                      maximumHardwareVersion   = -1;
    /**
     * The firmware bounds default to "0.0", and a maximum of "0.0" marks the firmware range as
     * open-ended.
     */
    @JsonProperty("minfw")
    private String                   minimumFirmwareVersion   = "0.0";
    @JsonProperty("maxfw")
    private String                   maximumFirmwareVersion   = "0.0";
    @JsonProperty("configuration")
    private Map<String, Object>      configuration            = new HashMap<>();

    public Map<String, Object> getconfiguration() {
      return configuration;
    }
    public int getType() {
      return type;
    }
    /**
     * Any negative hardware version is accepted outright; otherwise a negative maxhw leaves the
     * range open above, and a set maxhw is inclusive. With minhw 2 and maxhw 4, version 4 passes
     * and 5 fails.
     */
    public boolean isHardwareVersionValid(int hardwareVersion) {
      if (hardwareVersion < 0) {
        return true;
      }
      if (isHardwareVersionOpenEnded()) {
        if (hardwareVersion >= minimumHardwareVersion) {
          return true;
        }
      } else {
        if (hardwareVersion >= minimumHardwareVersion && hardwareVersion <= maximumHardwareVersion) {
          return true;
        }
      }
      return false;
    }
    public boolean isValid(int hardwareVersion, FirmwareVersion firmwareVersion) {
      if (isHardwareVersionValid(hardwareVersion) && isFirmwareVersionValid(firmwareVersion)) {
        return true;
      }
      return false;
    }
    private FirmwareVersion getMaximumFirmwareVersion() {
      return FirmwareVersion.of(maximumFirmwareVersion);
    }
    private FirmwareVersion getMinimumFirmwareVersion() {
      return FirmwareVersion.of(minimumFirmwareVersion);
    }
    private boolean isHardwareVersionOpenEnded() {
      if (maximumHardwareVersion < 0) {
        return true;
      }
      return false;
    }
    /**
     * The minimum is inclusive and the maximum exclusive: with minfw 1.2 and maxfw 1.5, firmware
     * 1.2 passes and 1.5 fails.
     */
    private boolean isFirmwareVersionValid(FirmwareVersion firmwareVersion) {
      if (isFirmwareVersionOpenEnded()) {
        return !firmwareVersion.isOlderThan(getMinimumFirmwareVersion());
      } else {
        if (!firmwareVersion.isOlderThan(getMinimumFirmwareVersion()) && firmwareVersion.isOlderThan(getMaximumFirmwareVersion())) {
          return true;
        }
      }
      return false;
    }
    private boolean isFirmwareVersionOpenEnded() {
      return maximumFirmwareVersion.equals("0.0");
    }
  }
  /**
   * Channel lists for one reported module type in a hardware range, with a default that may name
   * several candidates.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class Channels {
    @JsonProperty("type")
    private String       module                 = "unknown";
    @JsonProperty("minhw")
    private int          minimumHardwareVersion = -1;
    @JsonProperty("maxhw")
    private int          maximumHardwareVersion = -1;
    @JsonProperty("default")
    private String       defaultChannel         = "notype";
    @JsonProperty("supported")
    private List<String> channelKeys            = new ArrayList<>();
    public String getDefaultChannel() {
      return defaultChannel;
    }
    public List<String> getSupportedChannels() {
      return channelKeys;
    }
    public boolean isTypeValid(String type) {
      return module.equals(type);
    }
    /**
     * The type must equal the entry's type string exactly; after that the hardware check follows
     * the same rules as in Configuration2.
     */
    public boolean isValid(String type, int hardwareVersion) {
      if (!isTypeValid(type)) {
        return false;
      }
      if (hardwareVersion < 0) {
        return true;
      }
      if (isHardwareVersionOpenEnded()) {
        if (hardwareVersion >= minimumHardwareVersion) {
          return true;
        }
      } else {
        if (hardwareVersion >= minimumHardwareVersion && hardwareVersion <= maximumHardwareVersion) {
          return true;
        }
      }
      return false;
    }
    private boolean isHardwareVersionOpenEnded() {
      if (maximumHardwareVersion < 0) {
        return true;
      }
      return false;
    }
  }
  /**
   * The remaining fields are filled by Jackson from one module.json entry; unknown JSON properties
   * are ignored.
   */
  @JsonProperty("key")
  private String                               key;
  @JsonProperty("family")
  private String[]                             family                   = new String[0];
  @JsonProperty("reports")
  private String[]                             reportedtypes            = new String[0];
  @JsonProperty("address")
  private Address                              address;
  @JsonProperty("channelsupport")
  private boolean                              supportsChannels         = true;
  /**
   * Older configuration list; it stays null when the JSON omits it, which getConfigurationTypes
   * and requiresConfiguration check before use.
   */
  @JsonProperty("configuration")
  private List<Configuration>                  configuration;
  @JsonProperty("configurations")
  private List<Configuration2>                 configurations           = new ArrayList<>();
  @JsonProperty("device")
  private int[]                                devices                  = new int[0];
  @JsonProperty("partNumbers")
  private String[]                             partNumber               = new String[0];
  @JsonProperty("channels")
  private List<Channels>                       channels                 = new ArrayList<>();
  @JsonProperty("cpu")
  private boolean                              isCPUModule              = false;
  @JsonProperty("power")
  private List<PowerValues>                    powerValues              = new ArrayList<>();
  /**
   * Sensors that a module of this type carries, by sensor name; empty when the entry lists none.
   */
  @JsonProperty("sensors")
  private List<String>                         sensors                  = new ArrayList<>();
  /**
   * Equality uses address, key and the reported types only; hashCode below combines the same three
   * fields.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ModuleTypeDetails other = (ModuleTypeDetails) obj;
    if (address == null) {
      if (other.address != null)
        return false;
    } else if (!address.equals(other.address))
      return false;
    if (key == null) {
      if (other.key != null)
        return false;
    } else if (!key.equals(other.key))
      return false;
    if (!Arrays.equals(reportedtypes, other.reportedtypes))
      return false;
    return true;
  }
  /**
   * The address getters assume the entry has an address block; hasAddressSpace is the
   * null-tolerant check.
   */
  public int getAddressesPerModule() {
    return address.getAddressesPerModule();
  }
  public List<String> getSensors() {
    return sensors;
  }

  /**
   * The newer configurations list takes priority whenever it is non-empty, and the firmware type
   * is then ignored; only otherwise is the older list used, matched by firmware type.
   */
  public int[] getConfigurationTypes(int hardwareVersion, String firmwareVersionString, FirmwareType firmwareType) {
    if (!configurations.isEmpty()) {
      List<Configuration2> options = getConfigurations(hardwareVersion, firmwareVersionString);
      return options.stream().mapToInt(c -> c.getType()).toArray();
    }
    return configuration == null ? new int[0] : getConfigurationsForType(firmwareType);
  }
  /**
   * Filters to the entries valid for both versions; when the list is empty it is returned as it
   * is, without parsing the firmware string.
   */
  public List<Configuration2> getConfigurations(int hardwareVersion, String firmwareVersionString) {
    if (!configurations.isEmpty()) {
      FirmwareVersion firmwareVersion = FirmwareVersion.of(firmwareVersionString);
      return configurations.stream().filter(c -> c.isValid(hardwareVersion, firmwareVersion)).collect(Collectors.toList());
    } else {
      return configurations;
    }
  }
  public int getEndAddress() {
    return address.getEndAddress();
  }
  public int getPhysicalAddressSpace() {
    return address.getPhysicalAddressSpace();
  }
  public List<PowerValues> getPower() {
    return powerValues;
  }
  public String getKey() {
    return key;
  }
  /**
   * Gives the position of the type in the reports list, or -1 when it is not reported.
   */
  public int getReportedTypeOffset(String type) {
    return Arrays.asList(reportedtypes).indexOf(type);
  }
  public String[] getReportedTypes() {
    return reportedtypes;
  }
  /**
   * Maps an address to a reported type by its offset within one module's block: start 100, used 3
   * and address 104 give (104-100)%3 = 1, so the second reported type. An address below the start
   * gives a negative index and an empty string; used must be nonzero or the remainder throws.
   */
  public String getReportedTypeByAddress(int channelAddress) {
    int index = (channelAddress - getStartAddress()) % getAddressesPerModule();
    return getReportedTypes().length == 0 || index < 0 || getReportedTypes().length <= index ? "" : getReportedTypes()[index];
  }
  public String[] getSupportedFamilies() {
    return family;
  }
  public int getStartAddress() {
    return address.getStartAddress();
  }
  /**
   * True only when an address block exists and each module takes at least one address.
   */
  public boolean hasAddressSpace() {
    if (address == null || address.getAddressesPerModule() <= 0) {
      return false;
    }
    return true;
  }
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((address == null) ? 0 : address.hashCode());
    result = prime * result + ((key == null) ? 0 : key.hashCode());
    result = prime * result + Arrays.hashCode(reportedtypes);
    return result;
  }
  public boolean reportsType(String type) {
    return Arrays.asList(reportedtypes).contains(type);
  }
  /**
   * False when the older configuration list is absent; otherwise true when a type-matched entry,
   * or the single entry, lists at least one type.
   */
  public boolean requiresConfiguration(final FirmwareType firmwareType) {
    return configuration == null ? false : getConfigurationsForType(firmwareType).length > 0;
  }
  /**
   * Both bounds are inclusive.
   */
  public boolean supportsAddress(int address) {
    if (this.address.getStartAddress() <= address && this.address.getEndAddress() >= address) {
      return true;
    }
    return false;
  }
  /**
   * Builds a new list on every call, in unspecified HashMap order; an unknown family gives an
   * empty list.
   */
  public static List<ModuleTypeDetails> getModules(String family) {
    List<ModuleTypeDetails> list = new ArrayList<>();
    Map<String, ModuleTypeDetails> map = FAMILY_MODULE_MAP.getOrDefault(family, new HashMap<>());

    for (Map.Entry<String, ModuleTypeDetails> s : map.entrySet()) {
      list.add(s.getValue());
    }
    return list;
  }
  public boolean supportsChannels() {
    return supportsChannels;
  }
  public List<Integer> getDevices() {
    return Arrays.stream(devices).boxed().collect(Collectors.toList());
  }
  public boolean isCPUModule() {
    return isCPUModule;
  }
  /**
   * Looks only at the first listed family.
   */
  public boolean isGen4Small() {
    String[] families = getSupportedFamilies();
    if (families != null && families.length != 0) {
      if ("SL4".equals(families[0]) || "SEN4".equals(families[0])) {
        return true;
      }
    }
    return false;
  }
  /**
   * Lowercases the key first, so the match ignores case; a null key throws.
   */
  public boolean isTStringModule() {
    return key.toLowerCase().contains("t12");
  }
  private List<String> getPartNumbers() {
    return Arrays.asList(partNumber);
  }
  /**
   * Relies on an entry with the WiFi key being present in the catalogue.
   */
  public static boolean isWifiModule(String partNumber) {
    return getWiFiModule().getPartNumbers().contains(partNumber);
  }
  /**
   * Merges the supported channels of every channel entry, dropping duplicates; the order of the
   * result is not fixed.
   */
  public List<String> getAssociatedChannels() {
    Set<String> associatedChannels = new HashSet<>();
    for (Channels channel : channels) {
      associatedChannels.addAll(channel.getSupportedChannels());
    }
    return new ArrayList<>(associatedChannels);
  }
  private static ModuleTypeDetails getWiFiModule() {
    return MAP.get(WIFI_MODULE_KEY);
  }
  /**
   * Needs a "derived" entry with an address block. Any address at or above its start maps to that
   * entry; below it, the first entry found whose start equals the address, and otherwise whatever
   * get returns for "unknown".
   */
  @Deprecated
  public static ModuleTypeDetails getTypeFromAddress(int address) {
    if (address >= getDerivedModuleBaseAddress()) {
      return get("derived");
    }
    for (Map.Entry<String, ModuleTypeDetails> entry : MAP.entrySet()) {
      if (entry.getValue().getStartAddress() == address) {
        return entry.getValue();
      }
    }
    return get("unknown");
  }
  private static int getDerivedModuleBaseAddress() {
    return get("derived").getStartAddress();
  }
  public static PowerProfileMap getL3PSUPowerProfile(String part) {
    return l3SleepPowerMap.getOrDefault(part, PowerProfileMap.SLEEP);
  }
  /**
   * Uses only the first channel entry matching the module type and hardware version, then keeps
   * the keys that Channel reports as supported for the given CPU hardware, firmware type and
   * firmware version; no match gives an empty list.
   */
  public List<String> getSupportedChannels(String moduleIdentifier, int moduleHardwareVersion, int cpuHardwareVersion, int cpuFirmwareType, FirmwareVersion cpuFirmwareVersion) {
    List<String> supportedChannelKeys = new ArrayList<>();
    Optional<ModuleTypeDetails.Channels> chan = channels.stream().filter(c -> c.isValid(moduleIdentifier, moduleHardwareVersion)).findFirst();
    if (chan.isPresent()) {
      for (String channelKey : chan.get().getSupportedChannels()) {
        Channel channel = Channel.get(channelKey);
        if (channel.isChannelSupportedOnCPU(cpuHardwareVersion, cpuFirmwareType, cpuFirmwareVersion)) {
          supportedChannelKeys.add(channelKey);
        }
      }
      return supportedChannelKeys;
    }
    return supportedChannelKeys;
  }
  /**
   * Same entry choice as above, but without the CPU filter; the list returned is the entry's own
   * list.
   */
  public List<String> getSupportedChannels(String moduleIdentifier, int moduleHardwareVersion) {
    Optional<ModuleTypeDetails.Channels> chan = channels.stream().filter(c -> c.isValid(moduleIdentifier, moduleHardwareVersion)).findFirst();
    if (chan.isPresent()) {
      return chan.get().getSupportedChannels();
    }
    return Collections.emptyList();
  }
  public String getDefaultChannel(String type, int hardwareVersion, int cpuFirmwareType, FirmwareVersion cpuFirmwareVersion) {
    // The CPU hardware version is known only when this module is the CPU, so other modules pass -1
    // to the CPU check.
    int cpuHardwareVersion = isCPUModule ? hardwareVersion : -1;
    Optional<ModuleTypeDetails.Channels> chan = channels.stream().filter(c -> c.isValid(type, hardwareVersion)).findFirst();

    if (chan.isPresent()) {
      ModuleTypeDetails.Channels details = chan.get();
      // the default may list several '|'-separated candidates; the first supported one wins
      String[] defaultChannelCandidates = details.getDefaultChannel().split("\\|");

      List<String> supportedChannels = getSupportedChannels(type, hardwareVersion, cpuHardwareVersion, cpuFirmwareType, cpuFirmwareVersion);
      Optional<String> defaultChannel = Arrays.stream(defaultChannelCandidates).filter(c -> supportedChannels.contains(c)).findFirst();
      if (defaultChannel.isPresent()) {
        return defaultChannel.get();
      }
    }
    return Channel.get(null).getKey();
  }
  /**
   * Looks for the first valid entry of the requested configuration type and returns its settings
   * map, or empty when none of the valid entries has that type.
   */
  public Optional<Map<String, Object>> getConfiguration(int hardware, String firmware, int type) {
    List<Configuration2> validConfigurationsForModule = getConfigurations(hardware, firmware);
    Optional<Configuration2> validConfigurationForType = validConfigurationsForModule.stream().filter(c -> c.getType() == type).findFirst();

    if (validConfigurationForType.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(validConfigurationForType.get().getconfiguration());
  }

  /**
   * A null firmware type matches no entry; when nothing matches and the list has exactly one
   * entry, that entry's types are used anyway, and otherwise an empty array is returned.
   */
  private int[] getConfigurationsForType(FirmwareType firmwareType) {
    Optional<Configuration> configurationByType = configuration.stream().filter(c -> firmwareType != null && c.getFirmwareType() == firmwareType.getTypeInteger()).findFirst();
    if (configurationByType.isPresent()) {
      return configurationByType.get().getTypes();
    } else if (configuration.size() == 1) {
      return configuration.get(0).getTypes();
    }
    return new int[0];
  }
}
