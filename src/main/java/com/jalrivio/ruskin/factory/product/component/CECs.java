package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.data.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* Cache of the available CECs. */
public final class CECs {

  /** The master cache of CECs, indexed by CEC keys. */
  private static final Map<String, CEC> CEC_MAP = new HashMap<>();

  static {
    // Extract available CECs from the configuration directory.
    List<CEC> cecs = JsonUtils.loadConfigurationJson("cec.json", new TypeReference<List<CEC>>() {});

    // With duplicate keys, the later entry in cec.json replaces the earlier one.
    cecs.forEach(c -> CEC_MAP.put(c.getKey(), c));
  }

  public static CEC get(String key) {
    // Returns null for an unknown key, with no fallback.
    return CEC_MAP.get(key);
  }

  private CECs() {
    // No instances.
  }

}
