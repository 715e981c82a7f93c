package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

/**
 * Reads Keller JSON exports with a shared mapper; the model classes ignore unknown fields.
 */
public class KellerJsonDeserializer {

    private static final ObjectMapper MAPPER = new ObjectMapper();


    /**
     * Deserializes information present in a keller exported json file
     *
     * @param file the json file
     * @return the deserialized information
     */
    public static KellerJsonInformation deserialize(final File file) throws IOException {
        return MAPPER.readValue(file, KellerJsonInformation.class);
    }

    public static KellerJsonInformation deserialize(final String data) throws IOException {
        return MAPPER.readValue(data, KellerJsonInformation.class);
    }
}
