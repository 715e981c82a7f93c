/*
 * Signals that a GPS was added; the GPS itself is held and exposed by GpsEvent.
 */
package com.jalrivio.ruskin.common.events.gps;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.Gps;

@Topic(topic = "com/jalrivio/ruskin/events/gps/ADDED")
public class GpsAddedEvent extends GpsEvent
{
    public GpsAddedEvent(Object source, Gps gps)
    {
        super(source, gps);
    }
}
