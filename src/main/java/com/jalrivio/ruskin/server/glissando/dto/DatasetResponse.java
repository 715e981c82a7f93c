package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of the dataset list; the timestamps stay unparsed ISO strings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatasetResponse {
    /**
     * Counts are primitive ints, so a missing count key reads as 0 rather than null.
     */
    private String udi;
    @JsonProperty("dataset_label")
    private String datasetLabel;
    /**
     * Null when the reply carries no instrument object.
     */
    private InstrumentResponse instrument;
    @JsonProperty("profile_count")
    private int profileCount;
    @JsonProperty("sample_count")
    private int sampleCount;
    /**
     * Left as strings; parsing and time zone handling belong to the caller.
     */
    @JsonProperty("created_at")
    private String createdAt;
    @JsonProperty("updated_at")
    private String updatedAt;

    public String getCreatedAt() {
        return this.createdAt;
    }

    public String getDatasetLabel() {
        return this.datasetLabel;
    }

    public InstrumentResponse getInstrument() {
        return this.instrument;
    }

    public int getProfileCount() {
        return this.profileCount;
    }

    public int getSampleCount() {
        return this.sampleCount;
    }

    public String getUdi() {
        return this.udi;
    }

    public String getUpdatedAt() {
        return this.updatedAt;
    }
}
