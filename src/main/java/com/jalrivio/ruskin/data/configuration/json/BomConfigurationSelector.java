package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema1;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema2;

import java.io.IOException;
import java.util.Objects;

public class BomConfigurationSelector
{
    /**
     * Get the appropriate configuration handler for the supplied JSON configuration.
     * Either a schema 1 or schema 2 configuration handler.
     * 
     * @param configuration the raw JSON configuration
     * @return BomConfiguration
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    public static BomConfiguration get(byte[] configuration) throws JsonParseException, JsonMappingException, IOException
    {
        // The input is parsed twice: once here as a tree just to look for the schema field, and
        // again by the chosen handler.
        JsonNode jsonNode = new ObjectMapper().readTree(configuration);
        JsonNode firstNode = jsonNode.get("schema");
        // Only presence of "schema" matters; its value is not examined, so any value, even JSON
        // null, selects schema 2.
        if (Objects.isNull(firstNode))
        {
            // no "schema" attribute: schema 1 configuration
            return new BomConfigurationSchema1(configuration);
        }
        else
        {
            return new BomConfigurationSchema2(configuration);
        }
    }
}
