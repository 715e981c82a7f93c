/*
 * Lookup table of CF-convention entries, each a key, long name and standard units, loaded once
 * from cfconventions.json when the class is first initialised. JSON fields that are not mapped are
 * skipped.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.data.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CfConvention {
    private static final Map<String, CfConvention> MAP = new HashMap<>();

    static {
        List<CfConvention> cfConventions = JsonUtils.loadConfigurationJson("cfconventions.json", new TypeReference<List<CfConvention>>() {});
        // If two entries share a key, the later one in the list replaces the earlier one.
        cfConventions.forEach(c -> MAP.put(c.getKey(), c));
    }

    @JsonProperty("key")
    private String key;

    @JsonProperty("long_name")
    private String longName;

    @JsonProperty("units")
    private String standardUnits;

    public static CfConvention get(String key) {
        // An unknown key falls back to the "notype" entry, and the result is null if the file has
        // no such entry.
        return MAP.getOrDefault(key, MAP.get("notype"));
    }

    public String getKey() {
        return key;
    }

    public String getLongName() {
        return longName;
    }

    public String getStandardUnits() {
        return standardUnits;
    }
}
