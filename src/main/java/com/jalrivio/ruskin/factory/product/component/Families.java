package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.data.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache of the available families. {@code Families} should be thought of as a singleton container, although the
 * implementation uses static methods and caches so it can be constructed lazily.
 */
public class Families {

  /** The master cache of families, indexed by family key. */
  private static final Map<String, Family> FAMILY_MAP = new HashMap<>();

  static {
    // Extract available families from the configuration directory.
    List<Family> families = JsonUtils.loadConfigurationJson("family.json", new TypeReference<List<Family>>() {});

    // Families with the same key replace each other, so the last entry in the file wins.
    families.forEach(f -> FAMILY_MAP.put(f.getKey(), f));
  }

  /**
   * Get the family with the given key, or the default family if that key is not known.
   */
  public static Family get(String key) {
    // Unknown or null keys return the shared default Family, whose key is "Unknown", rather than
    // null.
    return FAMILY_MAP.getOrDefault(key, Family.getDefault());
  }

  private Families() {
    // No instances.
  }

}
