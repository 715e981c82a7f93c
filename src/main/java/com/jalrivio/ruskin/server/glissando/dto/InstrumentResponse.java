/*
 * Holds one instrument's serial, state and last-seen time from JSON, all kept as strings.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InstrumentResponse {
    private String serial;
    private String state;
    /**
     * Bound from last_seen_at and left as the unparsed JSON string; null when the key is absent.
     */
    @JsonProperty("last_seen_at")
    private String lastSeenAt;

    public String getLastSeenAt() {
        return this.lastSeenAt;
    }

    public String getSerial() {
        return this.serial;
    }

    public String getState() {
        return this.state;
    }
}
