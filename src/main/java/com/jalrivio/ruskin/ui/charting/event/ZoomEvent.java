/*
 * Describes a zoom on a chart composite: an anchor point, a factor per axis, and whether the mouse
 * wheel caused it.
 */
package com.jalrivio.ruskin.ui.charting.event;

import java.util.EventObject;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class ZoomEvent extends EventObject {
    private static final long serialVersionUID = -21220483309005687L;

    /**
     * The anchor Point is stored as given, so changes the caller makes to it show through
     * getAnchor.
     */
    private final Point anchor;
    private final double px;
    private final double py;
    private final boolean wheel;

    public ZoomEvent(Composite source, Point anchor, double px, double py, boolean wheel) {
        super(source);
        this.anchor = anchor;
        this.px = px;
        this.py = py;
        this.wheel = wheel;
    }   
    
    public Point getAnchor() {
        return anchor;
    }

    public double getPercentX() {
        return px;
    }
    
    public double getPercentY() {
        return py;
    }

    public boolean isWheel() {
        return wheel;
    }
}
