package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Event fired when panning the chart.
 */
public class PanEvent extends EventObject {
    private static final long serialVersionUID = 2239082330586994680L;

    private final int dx;
    private final int dy;

    public PanEvent(Composite source, int dx, int dy) {
        super(source);

        this.dx = dx;
        this.dy = dy;
    }

    public PanEvent(Composite source, Point anchor, Point current) {
        // The delta is current minus anchor, so a drag from (10, 10) to (40, 5) gives dx 30 and dy
        // -5.
        this(source, current.x - anchor.x, current.y - anchor.y);
    }

    /**
     * @return bounds of the original viewport
     */
    public Rectangle getOriginalViewport() {
        // The source must be a Control, otherwise the cast throws ClassCastException.
        Point size = ((Control) source).getSize();

        return new Rectangle(0, 0, size.x, size.y);
    }

    /**
     * @return fraction of the source width panned on the x-axis
     */
    public double getPercentX() {
        Point size = ((Control) source).getSize();

        // A dx of 50 on a source 200 wide gives 0.25. A zero width yields infinity or NaN.
        return (double) dx / size.x;
    }

    /**
     * @return fraction of the source height panned on the y-axis
     */
    public double getPercentY() {
        Point size = ((Control) source).getSize();

        return (double) dy / size.y;
    }

    /**
     * @return bounds of the requested viewport
     */
    public Rectangle getRequestedViewport() {
        Point size = ((Control) source).getSize();

        // The same size as the source, offset by the pan delta.
        return new Rectangle(dx, dy, size.x, size.y);
    }
}
