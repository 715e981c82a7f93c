package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.data.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MSIs {
    private static final Map<String, MSI> MSI_MAP = new HashMap<>();

    static {
        // Entries are keyed by their own key, so a later duplicate key in the file replaces an
        // earlier one.
        final List<MSI> msis = JsonUtils.loadConfigurationJson("msi.json", new TypeReference<List<MSI>>() {});

        // load the configured MSI items
        msis.forEach(m -> MSI_MAP.put(m.getKey(), m));
    }

    /**
     * Get an MSI instance by code
     *
     * @param key The MSI code
     *
     * @return The MSI associated with the given code, or null when it's undefined
     */
    public static MSI get(final String key) {
        // Returns null for an unknown or null key; ProductComponent.getMSI is the throwing
        // variant.
        return MSI_MAP.get(key);
    }

    private MSIs() {}
}
