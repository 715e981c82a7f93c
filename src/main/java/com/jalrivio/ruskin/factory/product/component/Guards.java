package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.data.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache of the available guards. {@code Guards} should be thought of as a singleton container, although the
 * implementation uses static methods and caches so it can be constructed lazily.
 */
public class Guards {

  /** The master cache of guards, indexed by guard key. */
  private static final Map<String, Guard> GUARD_MAP = new HashMap<>();

  static {
    // Extract available guards from the configuration directory.
    List<Guard> guards = JsonUtils.loadConfigurationJson("guard.json", new TypeReference<List<Guard>>() {});

    // Guards with the same key replace each other; the last one loaded is kept.
    guards.forEach(g -> GUARD_MAP.put(g.getKey(), g));
  }

  /**
   * Get the guard with the given key, or null if that key is not known.
   */
  public static Guard get(String key) {
    // No default: an unknown key returns null.
    return GUARD_MAP.get(key);
  }

  private Guards() {
    // No instances.
  }

}
