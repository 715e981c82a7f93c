/*
 * Jackson-bound model of a product configuration JSON document. Its file and part sections are
 * bound to typed classes, while deployment, configuration and mechanical stay raw JsonNode trees
 * whose contents are not checked here. ArenaManager builds it from the configuration file bytes it
 * downloads.
 */
package com.jalrivio.ruskin.data.configurations.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Unknown top-level properties are ignored, so only the five mapped sections are kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigurationFile {

    @JsonProperty(value = "file")
    private File file;

    @JsonProperty(value = "part")
    private Part part;

    @JsonProperty(value= "deployment")
    private JsonNode deployment;

    @JsonProperty(value= "configuration")
    private JsonNode configuration;

    @JsonProperty(value= "mechanical")
    private JsonNode mechanical;

    public ConfigurationFile() {
    }

    /**
     * Uses a plain ObjectMapper, so sections that are null are written out as JSON nulls.
     */
    public String asString() throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();

        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
    }

    /**
     * Only the file section is checked; a document without one passes.
     */
    public void checkConsistancy() throws Exception {
        if(file != null) {
            file.checkConsistancy();
        }
    }

    public JsonNode getConfiguration() {
        return this.configuration;
    }

    public JsonNode getDeployment() {
        return this.deployment;
    }

    public File getFile() {
        return file;
    }

    public JsonNode getMechanical() {
        return this.mechanical;
    }

    public Part getPart() {
        return this.part;
    }

    /**
     * "1.0.0" is the fallback when the document has no file section.
     */
    public String getVersion() {
        return (this.file != null ? this.file.getVersion() : "1.0.0");
    }

    public void setConfiguration(JsonNode configuration) {
        this.configuration = configuration;
    }

    public void setDeployment(JsonNode deployment) {
        this.deployment = deployment;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setMechanical(JsonNode mechanical) {
        this.mechanical = mechanical;
    }

    public void setPart(Part part) {
        this.part = part;
    }
}
