/*
 * Jackson maps the top-level file, schedule, requirements and parameters members of a deployment
 * JSON document to untyped JsonNode trees. Each section is read later through its getter; a member
 * missing from the input leaves its field null.
 */
package com.jalrivio.ruskin.data.logger2.deployment;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

public class JacksonDeployment
{
    @JsonProperty("file")
    private JsonNode file;

    @JsonProperty("schedule")
    private JsonNode schedule;

    @JsonProperty("requirements")
    private JsonNode requirements;

    @JsonProperty("parameters")
    private JsonNode parameters;
    
    public JsonNode getFile()
    {
        return file;
    }

    public JsonNode getSchedule()
    {
        return schedule;
    }

    public JsonNode getRequirements()
    {
        return requirements;
    }
    
    public JsonNode getParameters()
    {
        return parameters;
    }
}
