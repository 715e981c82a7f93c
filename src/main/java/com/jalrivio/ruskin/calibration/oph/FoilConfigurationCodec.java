/*
 * Converts foil configurations to and from JSON by going through FoilConfigurationDocument, which
 * adds the schema version on write.
 */
package com.jalrivio.ruskin.calibration.oph;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.calibration.pyroscience.FoilConfiguration;

/**
 * Serializes {@link FoilConfiguration} as JSON, using a versioned document.
 */
public final class FoilConfigurationCodec {
    /**
     * One ObjectMapper, used without extra configuration, is shared by both directions.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static FoilConfiguration fromJson(String json) throws JsonProcessingException {
        // The parsed version is dropped by toConfiguration.
        return MAPPER.readValue(json, FoilConfigurationDocument.class).toConfiguration();
    }

    public static String toJson(FoilConfiguration configuration) throws JsonProcessingException {
        return MAPPER.writeValueAsString(FoilConfigurationDocument.of(configuration));
    }

    private FoilConfigurationCodec() {}
}
