/*
 * Extends the basic state response with control, drum and winder sections for a fuller snapshot;
 * each is null when its key is absent.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StateDetailsResponse extends StateResponse {
    private ControlState control;
    private DrumState drum;
    private WinderState winder;
    private LineState line;

    public ControlState getControl() {
        return this.control;
    }

    public DrumState getDrum() {
        return this.drum;
    }

    /**
     * Overridden to return this class's own line field, which shadows the private one in
     * StateResponse, so callers get the subclass value through getLine.
     */
    @Override
    public LineState getLine() {
        return this.line;
    }

    public WinderState getWinder() {
        return this.winder;
    }
}
