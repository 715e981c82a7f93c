package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.data.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache of the available features. {@code Features} should be thought of as a singleton container, although the implementation uses static methods and caches so it can be constructed lazily.
 */
public class Features {

  /** The master cache of features, indexed by feature keys. */
  private static final Map<String, Feature> FEATURE_MAP = new HashMap<>();

  static {
    // Extract available features from the configuration directory.
    List<Feature> features = JsonUtils.loadConfigurationJson("feature.json", new TypeReference<List<Feature>>() {});

    // With duplicate keys, the later entry replaces the earlier one.
    features.forEach(f -> FEATURE_MAP.put(f.getKey(), f));
  }

  /**
   * Get the feature with the given key, or null if that key is not known.
   */
  public static Feature get(String key) {
    // Callers must handle null for an unknown key; unlike Families, there is no default.
    return FEATURE_MAP.get(key);
  }

  private Features() {
    // No instances.
  }

}
