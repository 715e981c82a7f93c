package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.data.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SECs {

    private static final Map<String, SEC> SEC_MAP = new HashMap<>();

    static {

        final List<SEC> secs = JsonUtils.loadConfigurationJson("sec.json", new TypeReference<List<SEC>>() {});

        // Coefficient maps are built before the entries are published in SEC_MAP, so every SEC
        // returned by get already has its map.
        secs.forEach(SEC::creatCoeffMap);

        // load the configured SEC items
        secs.forEach(m -> SEC_MAP.put(m.getKey(), m));
    }

    /**
     * Get an SEC instance by code
     *
     * @param key The SEC code
     *
     * @return The SEC associated with the given code, or null when it's undefined
     */
    public static SEC get(final String key) {
        // Null for an unknown key; ProductComponent.getSensorEndCap throws instead.
        return SEC_MAP.get(key);
    }

    private SECs() {}
}
