/*
 * Holds a pan offset in pixels and turns it into fractions of the source control's current size or
 * into shifted viewports.
 */
package com.jalrivio.ruskin.ui.charting.event;

import java.util.EventObject;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PanEvent extends EventObject {
    private static final long serialVersionUID = 2239082330586994680L;

    private final int dx;
    private final int dy;

    public PanEvent(Composite source, int dx, int dy) {
        super(source);
        this.dx = dx;
        this.dy = dy;
    }

    /**
     * The offset is current minus anchor: an anchor of (10,20) and a current point of (40,5) give
     * dx=30 and dy=-15.
     */
    public PanEvent(Composite source, Point anchor, Point current) {
        this(source, current.x - anchor.x, current.y - anchor.y);
    }

    public Rectangle getOriginalViewport() {
        Point size = ((Control) source).getSize();
        return new Rectangle(0, 0, size.x, size.y);
    }
    
    /**
     * The size is read on each call: dx=30 on a control 300 wide gives 0.1. A width of zero gives
     * an infinite or NaN result.
     */
    public double getPercentX() {
        Point size = ((Control) source).getSize();
        return (double) dx / size.x;
    }

    public double getPercentY() {
        Point size = ((Control) source).getSize();
        return (double) dy / size.y;
    }

    /**
     * Same size as the control, with its origin moved by the pan offset.
     */
    public Rectangle getRequestedViewport() {
        Point size = ((Control) source).getSize();
        return new Rectangle(dx, dy, size.x, size.y);
    }
}
