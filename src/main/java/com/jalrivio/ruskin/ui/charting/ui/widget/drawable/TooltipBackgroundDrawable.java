/*
 * Builds a tooltip outline: a small arrow rising from the ANCHOR point, or the origin when it is
 * absent, joined to a rounded box that starts 10 pixels below the viewport top.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.drawable;

import java.util.Map;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

/**
 * Drawable used for the creating the tooltip background.
 */
public class TooltipBackgroundDrawable implements Drawable {
    @Override
    public final AdvancedPath buildPath(Event event, Rectangle viewport, Map<Argument, Object> parameters) {
        AdvancedPath path = new AdvancedPath(event.gc.getDevice());

        // computeIfAbsent also stores the (0, 0) default in the caller's map.
        Point anchor = (Point) parameters.computeIfAbsent(Argument.ANCHOR, k -> new Point(0, 0));

        int arrowHeight = 10;
        int arrowWidth = 10;
        
        path.moveTo((anchor.x + (arrowWidth / 2)), anchor.y + arrowHeight);
        path.lineTo((anchor.x + (arrowWidth / 2)), anchor.y);
        path.lineTo((anchor.x + arrowWidth), anchor.y + arrowHeight);
        // The box height drops the arrow's 10 pixels plus 2 more, so the outline stays inside the
        // viewport; a height of 50 gives 38.
        path.addRoundRectangle(viewport.x, (viewport.y + arrowHeight), viewport.width - 1, viewport.height - 1 - (arrowHeight + 1), 10f, 10f);
        path.close();

        return path;
    }
}
