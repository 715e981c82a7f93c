package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Unknown keys in the reply are skipped instead of failing the whole parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatasetListResponse {
    /**
     * Null when the reply has no "results" key.
     */
    private List<DatasetResponse> results;

    public List<DatasetResponse> getResults() {
        return this.results;
    }
}
