package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.data.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* Cache of the available BECs. */
public final class BECs {

  /** The master cache of BECs, indexed by BEC keys. */
  private static final Map<String, BEC> BEC_MAP = new HashMap<>();

  static {
    // Extract available BECs from the configuration directory.
    List<BEC> becs = JsonUtils.loadConfigurationJson("bec.json", new TypeReference<List<BEC>>() {});

    // Entries sharing a key overwrite each other, so the last one in the file wins; a null key
    // becomes the single null entry.
    becs.forEach(b -> BEC_MAP.put(b.getKey(), b));
  }

  public static BEC get(String key) {
    // Returns null when the key is not in bec.json; there is no default BEC.
    return BEC_MAP.get(key);
  }

  private BECs() {
    // No instances.
  }

}
