/*
 * Holds the GPS for the added and removed events. It is not abstract and has no topic of its own.
 */
package com.jalrivio.ruskin.common.events.gps;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.Gps;

public class GpsEvent extends EventObject
{
    private Gps gps;

    public GpsEvent(Object source, Gps gps)
    {
        super(source);
        this.gps = gps;
    }

    public Gps getGps()
    {
        return gps;
    }
}
