package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.data.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Materials {

    private static final Map<String, Material> MATERIAL_MAP = new HashMap<>();

    static {

        // Loaded once when the class is first used; a failure here aborts class initialisation.
        final List<Material> materials = JsonUtils.loadConfigurationJson(
                "material.json", new TypeReference<List<Material>>() {});

        // load the configured material items
        materials.forEach(m -> MATERIAL_MAP.put(m.getKey(), m));
    }

    /**
     * Get material instance by code
     *
     * @param key The material instance code
     *
     * @return The material associated with the given code, or null when it's undefined
     */
    public static Material get(final String key) {
        // Null for an unknown key; ProductComponent.getMaterial throws instead.
        return MATERIAL_MAP.get(key);
    }

    private Materials() {}
}
