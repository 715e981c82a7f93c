/*
 * Builds the closed rounded-rectangle outline of an annotation bar over the whole viewport, for
 * the Drawable draw defaults to fill and stroke.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.drawable;

import java.util.Map;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

/**
 * Basic drawn bar for Annotation.
 */
public class AnnotationBarDrawable implements Drawable {
    @Override
    public final AdvancedPath buildPath(Event event, Rectangle viewport, Map<Argument, Object> parameters) {
        AdvancedPath path = new AdvancedPath(event.gc.getDevice());

        // The corner arc is 5 unless the bar is shorter than 10 pixels, so a height of 6 gives an
        // arc of 3.
        float arc = Math.min(5, viewport.height / 2.0f);

        path.addRoundRectangle(viewport.x, viewport.y, viewport.width, viewport.height, arc, arc);

        path.close();

        return path;
    }
}
