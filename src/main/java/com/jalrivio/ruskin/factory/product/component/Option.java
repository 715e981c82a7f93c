package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Option {
    public static final String PREFIX = "OP";
    /**
     * Key of the WiFi option, built from PREFIX plus "1".
     */
    public static final String WIFI = "OP1";

    @JsonProperty("family")
    private List<String> family;  // the instrument families the option is compatible with

    @JsonProperty("description")
    private String description; // the option description

    @JsonProperty("key")
    private String key;     // the option's key (the code the configuration architecture uses to identify options)

    @JsonProperty("tag")
    private String tag;     // the option tag (the code that shows up on the part number)


    /**
     * Absent flags in the JSON keep their false defaults.
     */
    @JsonProperty("wifi")
    private boolean hasWifi = false;

    @JsonProperty("plus")
    private boolean isPlusSize = false;

    @JsonProperty("uv")
    private boolean isUvAntifouling = false;

    /**
     * Get option description
     *
     * @return the option description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the instrument families this option belongs to
     *
     * @return family
     */
    public List<String> getFamily() {
        // May be null when the configuration entry has no "family" list.
        return family;
    }

    /**
     * Get the option code
     *
     * @return option code (and the configuration architecture reference)
     */
    public String getKey() {
        return key;
    }

    /**
     * Get the option tag (the code that shows up on the part number)
     *
     * @return option tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * Indicates if the option set includes WiFi
     *
     * @return true when WiFi is included in the option set, otherwise false
     */
    @JsonProperty("wifi")
    public boolean hasWifi() {
        return hasWifi;
    }

    /**
     * Indicates if the option set includes plus size battery pack option
     *
     * @return true when plus size battery pack is included in the option set, otherwise false
     */
    @JsonProperty("plus")
    public boolean isPlusSize() {
        return isPlusSize;
    }

    /**
     * Indicates if the option set includes UV antifouling option
     *
     * @return true when UV antifouling is included in the option set, otherwise false
     */
    public boolean isUvAntifouling() {
        return isUvAntifouling;
    }
}
