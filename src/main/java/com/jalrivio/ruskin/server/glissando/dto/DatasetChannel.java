package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One channel (column) of a dataset header: its channel type key, units and optional label.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatasetChannel {
    private String type;
    private String units;
    /**
     * Null when the channel has no label.
     */
    private String label;

    public String getLabel() {
        return this.label;
    }

    public String getType() {
        return this.type;
    }

    public String getUnits() {
        return this.units;
    }
}
