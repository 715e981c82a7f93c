/*
 * Wraps a JSON object whose results array becomes a list of instruments; the list is null when
 * absent.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InstrumentListResponse {
    private List<InstrumentResponse> results;

    public List<InstrumentResponse> getResults() {
        return this.results;
    }
}
