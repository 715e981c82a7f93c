package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.data.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache of the available Housings. {@code Housings} should be thought of as a singleton container, although the
 * implementation uses static methods and caches so it can be constructed lazily.
 */
public class Housings {

  /** The master cache of housings, indexed by housing keys. */
  private static final Map<String, Housing> HOUSING_MAP = new HashMap<>();

  static {
    // Extract available housings from the configuration directory.
    List<Housing> housing = JsonUtils.loadConfigurationJson("housing.json", new TypeReference<List<Housing>>() {});

    // A later housing with the same key replaces an earlier one.
    housing.forEach(h -> HOUSING_MAP.put(h.getKey(), h));
  }

  /**
   * Get the housing with the given key, or null if that key is not known.
   */
  public static Housing get(String key) {
    // Returns null for an unknown key, so callers must check before use.
    return HOUSING_MAP.get(key);
  }

  private Housings() {
    // No instances.
  }

}
