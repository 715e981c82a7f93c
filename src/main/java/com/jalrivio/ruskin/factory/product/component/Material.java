package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON fields are skipped, so new configuration fields do not break loading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Material {
    /**
     * Leading letter of material keys.
     */
    public static final String PREFIX = "M";

    @JsonProperty("family")
    private String family;  // the instrument family the material is compatible with

    @JsonProperty("type")
    private String type;    // the material's name/type

    @JsonProperty("description")
    private String description; // the material description

    @JsonProperty("key")
    private String key;     // the material's key (the code the configuration architecture uses to identify material)

    @JsonProperty("tag")
    private String tag;     // the material tag (the code that shows up on the part number)

    /**
     * Get material description
     *
     * @return the material description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get family instrument this material belongs to
     *
     * @return family
     */
    public String getFamily() {
        return family;
    }

    /**
     * Get the material code
     *
     * @return material code (and the configuration architecture reference)
     */
    public String getKey() {
        return key;
    }

    /**
     * Get the maretial tag (the code that shows up on the part number)
     *
     * @return material tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * Get material type
     *
     * @return type
     */
    public String getType() {
        return type;
    }

    /**
     * Is material titanium
     *
     *
     * @return true when material type is titanium, otherwise returns false
     */
    public boolean isTitanium() {

        // Throws a NullPointerException when the configuration omits "type". The match is
        // case-insensitive and by substring, so any type naming titanium counts.
        return type.toLowerCase().contains("titanium");
    }
}
