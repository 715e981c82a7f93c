/*
 * Requests on the plateau annotation generation REQUESTED topic that plateau annotations be
 * generated, with the plateau size fixed at construction. No range check is made, so a zero or
 * negative size passes through unchanged.
 */
package com.jalrivio.ruskin.common.events.chartingmodel;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

/**
 * Event requesting the generation of Plateau Annotations.
 *
 */
@Topic(topic = "com/jalrivio/ruskin/events/plateau/annotation/generation/REQUESTED")
public class PlateauAnnotationGenerationEvent extends EventObject
{

    private final int plateauSize;

    public PlateauAnnotationGenerationEvent(Object source, int plateauSize) {
        super(source);
        this.plateauSize = plateauSize;
    }

    public int getPlateauSize() {
        return this.plateauSize;
    }

}
