/*
 * Wraps a JSON object whose results array becomes a list of deployments; the list is null when the
 * key is absent.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Deployments {
    private List<DeploymentResponse> results;

    public List<DeploymentResponse> getResults() {
        return this.results;
    }
}
