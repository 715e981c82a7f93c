package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.data.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* Cache of the available External Interfaces. */
public class Interfaces {

  /** The master cache of interfaces, indexed by interface key. */
  private static final Map<String, Interface> INTERFACE_MAP = new HashMap<>();

  static {
    // Extract available interfaces from the configuration directory.
    List<Interface> interfaces = JsonUtils.loadConfigurationJson("externalInterface.json", new TypeReference<List<Interface>>() {});

    // The last interface with a given key wins.
    interfaces.forEach(i -> INTERFACE_MAP.put(i.getKey(), i));
  }

  /**
   * Get the interface with the given key, or null if that key is not known.
   */
  public static Interface get(String key) {
    // Unknown keys return null; there is no fallback interface.
    return INTERFACE_MAP.get(key);
  }

  private Interfaces() {
    // No instances.
  }

}
