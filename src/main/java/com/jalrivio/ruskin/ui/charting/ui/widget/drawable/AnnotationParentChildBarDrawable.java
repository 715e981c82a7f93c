package com.jalrivio.ruskin.ui.charting.ui.widget.drawable;

import java.util.Map;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

/**
 * Drawable for annotation bar showing the parent and child of an Annotation.
 */
public class AnnotationParentChildBarDrawable implements Drawable {
    /** Determines whether the rounded corners are at the top or bottom */
    private final boolean isParent;

    /**
     * isParent true rounds the top corners, false rounds the bottom corners.
     */
    public AnnotationParentChildBarDrawable(boolean isParent) {
        this.isParent = isParent;
    }

    @Override
    public final AdvancedPath buildPath(Event event, Rectangle viewport, Map<Argument, Object> parameters) {
        AdvancedPath path = new AdvancedPath(event.gc.getDevice());

        // Half the height makes each rounded end a full quarter circle of the bar's height.
        float arc = viewport.height / 2.0f;

        path.addTopBottomHalfRoundRectangle(viewport.x, viewport.y, viewport.width, viewport.height, arc, arc, isParent);
        path.close();

        return path;
    }
}
