package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.data.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Options {

    private static final Map<String, Option> OPTION_MAP = new HashMap<>();

    static {

        // Loaded once on first use; a later entry with the same key replaces an earlier one.
        final List<Option> options = JsonUtils.loadConfigurationJson(
                "option.json", new TypeReference<List<Option>>() {});

        // load the configured option items
        options.forEach(m -> OPTION_MAP.put(m.getKey(), m));
    }

    /**
     * Get an option instance by code
     *
     * @param key The option instance code
     *
     * @return The option associated with the given code, or null when it's undefined
     */
    public static Option get(final String key) {
        // Null for an unknown key, which lets the list lookup in ProductComponent drop unknown
        // codes silently.
        return OPTION_MAP.get(key);
    }

    private Options() {}
}
