package com.jalrivio.ruskin.ui.charting.ui.widget.drawable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Path;

/**
 * Basic wrapper class for Path to provide additional functions (such as triangles and round rectangles).
 */
public class AdvancedPath extends Path {
  

    /**
     * The path is created on the given device and must be disposed by whoever builds it; each add
     * method only appends segments to the current path.
     */
    public AdvancedPath(Device newDevice) {
		super(newDevice);
	}

	/**
     * Adds a triangle with its right angle at the bottom left of the box whose top-left corner is the (x, y) pixel.
     */
    public final void addBottomLeftTriangle(float x, float y, float width, float height) {
        // Traces the left edge down, then the bottom edge right, then the hypotenuse back to the
        // start, which closes the outline.
        moveTo(x, y);
        lineTo(x, y + height);
        lineTo(x + width, y + height);
        lineTo(x, y);
    }

    /**
     * Adds a triangle with its right angle at the bottom right of the box whose top-left corner is the (x, y) pixel.
     */
    public final void addBottomRightTriangle(float x, float y, float width, float height) {
        // Starts at the bottom-left corner so the bottom edge and right edge form the right angle
        // at bottom right.
        moveTo(x, y + height);
        lineTo(x + width, y + height);
        lineTo(x + width, y);
        lineTo(x, y + height);
    }

    /**
     * Adds a circle inside the square whose top-left corner is the (x, y) pixel.
     * 
     * @param size
     *            the diameter of the circle
     */
    public final void addCircle(float x, float y, float size) {
        // Throws instead of adding geometry to a released native path.
        if (isDisposed())
            SWT.error(SWT.ERROR_GRAPHIC_DISPOSED);

        // The bounding box is size by size from (x, y), so size 20 at (0, 0) gives a circle
        // centred on (10, 10).
        addArc(x, y, size, size, 0, 360);
    }

    /**
     * Adds a rectangle with rounded corners at the (x, y) pixel.
     */
    public final void addRoundRectangle(float x, float y, float width, float height, float arcWidth, float arcHeight) {
        // Throws instead of adding geometry to a released native path.
        if (isDisposed())
            SWT.error(SWT.ERROR_GRAPHIC_DISPOSED);

        // Traces counter-clockwise from the top edge, with each arc starting where the previous
        // straight edge ends. Arc angles run counter-clockwise from three o'clock, so 90 to 180 is
        // the top-left corner.
        moveTo(x + width - arcWidth / 2, y);
        lineTo(x + arcWidth / 2, y);
        addArc(x, y, arcWidth, arcHeight, 90, 90);
        lineTo(x, y + height - arcHeight / 2);
        // The arc box sits arcHeight above the bottom edge so the quarter arc ends on that edge.
        addArc(x, (y + height) - arcHeight, arcWidth, arcHeight, 180, 90);
        lineTo(x + width - arcWidth / 2, y + height);
        addArc((x + width) - arcWidth, (y + height) - arcHeight, arcWidth, arcHeight, 270, 90);
        // With width 100 and arcWidth 10, the right edge is reached at x = 100 and the last arc
        // spans x 90 to 100.
        lineTo(x + width, y + arcHeight / 2);
        addArc((x + width) - arcWidth, y, arcWidth, arcHeight, 0, 90);
    }

    /**
     * Adds a rectangle with rounded corners at the (x, y) pixel only on the top or bottom.
     * 
     * @param top
     *            determines whether the rounded corners are at the top or bottom
     */
    public final void addTopBottomHalfRoundRectangle(float x, float y, float width, float height, float arcWidth, float arcHeight, boolean top) {
        // Throws instead of adding geometry to a released native path.
        if (isDisposed())
            SWT.error(SWT.ERROR_GRAPHIC_DISPOSED);

        // When top is true only the two upper corners are rounded and the bottom corners are
        // square; otherwise the reverse.
        if (top) {
            moveTo(x + width - arcWidth / 2, y);
            lineTo(x + arcWidth / 2, y);
            addArc(x, y, arcWidth, arcHeight, 90, 90);
            lineTo(x, y + height);
            lineTo((x + width), y + height);
            lineTo(x + width, y + arcHeight / 2);
            addArc((x + width) - arcWidth, y, arcWidth, arcHeight, 0, 90);
        } else {
            // Begins at the same top point as the rounded variant, so the straight top edge is
            // drawn from there to the left corner.
            moveTo(x + width - arcWidth / 2, y);
            lineTo(x, y);
            lineTo(x, y + height - arcHeight / 2);
            addArc(x, (y + height) - arcHeight, arcWidth, arcHeight, 180, 90);
            lineTo(x + width - arcWidth / 2, y + height);
            addArc((x + width) - arcWidth, (y + height) - arcHeight, arcWidth, arcHeight, 270, 90);
            lineTo((x + width), y);
        }
    }

    /**
     * Adds a triangle with its right angle at the (x, y) pixel, the top-left corner of its box.
     */
    public final void addTopLeftTriangle(float x, float y, float width, float height) {
        // The right angle is at (x, y); the hypotenuse runs from the bottom-left to the top-right
        // of the box.
        moveTo(x, y);
        lineTo(x, y + height);
        lineTo(x + width, y);
        lineTo(x, y);
    }

    /**
     * Adds a triangle with its right angle at the top right of the box whose top-left corner is the (x, y) pixel.
     */
    public final void addTopRightTriangle(float x, float y, float width, float height) {
        // The hypotenuse runs from the top-left to the bottom-right corner, leaving the right
        // angle at the top right.
        moveTo(x, y);
        lineTo(x + width, y + height);
        lineTo(x + width, y);
        lineTo(x, y);
    }
}
