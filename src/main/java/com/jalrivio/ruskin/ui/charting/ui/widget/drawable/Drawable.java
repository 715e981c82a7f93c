package com.jalrivio.ruskin.ui.charting.ui.widget.drawable;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

/**
 * Basic drawn object that provides helper functions.
 */
@FunctionalInterface
public interface Drawable {

    /**
     * Extra parameters for draw calls.
     */
    public enum Argument {
        /** Opposite direction (foreground -> background, and vice versa) of the gradient fill */
        FLIP_GRADIENT,
        /** Draw fill with gradient */
        GRADIENT_FILL,
        /** Vertical direction of gradient fill */
        VERTICAL_GRADIENT,
        /** Alpha value of fill */
        FILL_ALPHA,
        /** Alpha value of outline */
        OUTLINE_ALPHA,
        /** Anchor point of the drawn shape */
        ANCHOR,
        /** Draw default annotation point */
        ANNOTATION_POINT
    }

    /**
     * Shared logger used when a draw fails, so an error in one shape is logged rather than thrown
     * into the paint handler.
     */
    static final Logger   LOG                      = Logger.getLogger(Drawable.class);
    /**
     * Alpha values range from 0 to 255; fills are drawn fainter than outlines.
     */
    static final int      DEFAULT_FILL_ALPHA       = 60;
    static final int      DEFAULT_OUTLINE_ALPHA    = 180;
    static final int      DEFAULT_SELECTED_FILL_ALPHA = 30;
    static final Boolean  PARAMETER_VERTICAL_GRADIENT  = true;

    /**
     * Builds a circle as tall as the viewport at its left edge.
     * 
     * @param viewport
     * @return a path circle
     */
    default AdvancedPath buildCircle(Event event, Rectangle viewport, Map<Argument, Object> parameters) {
        // The caller owns the returned path; draw disposes of it after use.
        AdvancedPath path = new AdvancedPath(event.gc.getDevice());

        // For a zero-width viewport the circle is shifted left by half its height so it is centred
        // on x; otherwise its left edge sits at x.
        path.addArc(viewport.x - (viewport.width == 0 ? (viewport.height / 2) : 0), viewport.y, viewport.height, viewport.height, 0, 360);
        path.close();

        return path;
    }

    /**
     * Returns a path based on the dimensions given.
     * 
     * @param viewport
     * @param parameters
     * @return a path
     */
    AdvancedPath buildPath(Event event, Rectangle viewport, Map<Argument, Object> parameters);

    /**
     * Draws the path with the event's graphics context (GC).
     * 
     * @param event
     * @param viewport
     */
    default void draw(Event event, Rectangle viewport) {
        // A mutable map is needed because draw records default values in it with computeIfAbsent.
        draw(event, viewport, new HashMap<>(0));
    }

    /**
     * Draws the path with the event's graphics context (GC).
     * 
     * @param event
     * @param viewport
     * @param parameters
     */
    default void draw(Event event, Rectangle viewport, Map<Argument, Object> parameters) {
        try {
            GC gc = event.gc;
            
            // The original colours are read first so they can be swapped for a flipped gradient
            // and restored before the outline.
            Color foreground = event.gc.getForeground();
            Color background = event.gc.getBackground();
            
            gc.setForeground(foreground);
            gc.setBackground(background);
            
            // computeIfAbsent writes each default into the caller's map, so an unmodifiable map
            // throws and the draw is only logged.
            boolean isFlip = (boolean) parameters.computeIfAbsent(Argument.FLIP_GRADIENT, k -> false);

            if (isFlip) {
                gc.setForeground(background);
                gc.setBackground(foreground);
            }
            
            final int fillAlpha = (int) parameters.computeIfAbsent(Argument.FILL_ALPHA, k -> DEFAULT_FILL_ALPHA);
            
            gc.setAlpha(fillAlpha);

            final boolean showAnnotationPoint = (boolean) parameters.computeIfAbsent(Argument.ANNOTATION_POINT, k -> false);
            // An annotation point replaces the shape from buildPath with a circle, but uses the
            // same fill and outline.
            final AdvancedPath path = showAnnotationPoint ? buildCircle(event, viewport, parameters) : buildPath(event, viewport, parameters);

            final boolean fillViewport = (boolean) parameters.computeIfAbsent(Argument.GRADIENT_FILL, k -> false);

            if (fillViewport) {
                final boolean verticalGradient = (boolean) parameters.computeIfAbsent(Argument.VERTICAL_GRADIENT, k -> false);
                
                // A gradient fill covers the whole viewport rectangle rather than the path, so
                // rounded corners are not clipped.
                gc.fillGradientRectangle(viewport.x, viewport.y, viewport.width, viewport.height, verticalGradient);
            } else {
                gc.fillPath(path);
            }
            
            final int outlineAlpha = (int) parameters.computeIfAbsent(Argument.OUTLINE_ALPHA, k -> DEFAULT_OUTLINE_ALPHA);
            
            // The outline is always drawn with the original colours, even when the fill was
            // flipped.
            gc.setAlpha(outlineAlpha);
            gc.setForeground(foreground);
            gc.setBackground(background);
            gc.drawPath(path);
            path.dispose();            
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
        }
    }
}
