/*
 * Adds shape helpers to SWT Path that append outlines for right triangles in four orientations, a
 * circle, a rounded rectangle, and a rectangle rounded only on its top or only on its bottom
 * corners. Each shape is placed by a bounding box whose top-left corner is (x, y). The triangle
 * and rectangle helpers begin with moveTo, so they start a new figure and keep any figures already
 * in the path. The circle and rectangle helpers raise SWT's disposed-graphic error once the native
 * path is gone.
 */
package com.jalrivio.ruskin.ui.charting.drawable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Path;

public class AdvancedPath extends Path {

	public AdvancedPath(Device device) {
		super(device);		
	}
		
	/**
	 * The right angle is at the bottom-left: with x=0, y=0, width=10 and height=5 the points are
	 * (0,0), (0,5), (10,5), then back to (0,0).
	 */
	public void addBottomLeftTriangle(float x, float y, float width, float height) {
		moveTo(x,y);
		lineTo(x,y+height);
		lineTo(x+width,y+height);
		lineTo(x,y);
	}

	/**
	 * The right angle is at the bottom-right: (x, y+height), then (x+width, y+height), then
	 * (x+width, y), then back to the start.
	 */
	public void addBottomRightTriangle(float x, float y, float width, float height) {
		moveTo(x,y+height);
		lineTo(x+width,y+height);
		lineTo(x+width,y);
		lineTo(x,y+height);
	}
	
	/**
	 * The radius is passed as both arc width and height, so it acts as a diameter: radius 10 at
	 * (0,0) fills the box from 0 to 10.
	 */
	public void addCircle(float x, float y, float radius) {
	    if (isDisposed()) SWT.error(SWT.ERROR_GRAPHIC_DISPOSED);
        addArc(x, y, radius, radius, 0, 360);
    }

	/**
	 * Arc sizes are full ellipse sizes, so each straight edge stops half an arc short of its
	 * corner. The outline runs counterclockwise from the right end of the top edge, with a quarter
	 * arc at each corner.
	 */
	public void addRoundRectangle(float x, float y, float width, float height, float arc_width, float arc_height) {
        if (isDisposed()) SWT.error(SWT.ERROR_GRAPHIC_DISPOSED);        
        moveTo(x + width - arc_width / 2f, y);
        lineTo(x + arc_width / 2f, y);
        addArc(x, y, arc_width, arc_height, 90, 90);
        lineTo(x, y + height - arc_height / 2f);
        addArc(x, y + height - arc_height, arc_width, arc_height, 180, 90);
        lineTo(x + width - arc_width / 2f, y + height);
        addArc(x + width - arc_width, y + height - arc_height, arc_width, arc_height, 270, 90);
        lineTo(x + width, y + arc_height / 2f);
        addArc(x + width - arc_width, y, arc_width, arc_height, 0, 90);
    }

	public void addTopBottomHalfRoundRectangle(float x, float y, float width, float height,
            float arc_width, float arc_height, boolean top) {
        if (isDisposed()) SWT.error(SWT.ERROR_GRAPHIC_DISPOSED);        
        
        // Only the top two corners are rounded, and the bottom corners stay square.
        if (top) {
            moveTo(x + width - arc_width / 2f, y);
            lineTo(x + arc_width / 2f, y);
            addArc(x, y, arc_width, arc_height, 90, 90);
            lineTo(x, y + height);
            lineTo(x + width, y + height);
            lineTo(x + width, y + arc_height / 2f);
            addArc(x + width - arc_width, y, arc_width, arc_height, 0, 90);
        } else {
            moveTo(x + width - arc_width / 2f, y);
            lineTo(x, y);
            lineTo(x, y + height - arc_height / 2f);
            addArc(x, y + height - arc_height, arc_width, arc_height, 180, 90);
            lineTo(x + width - arc_width / 2f, y + height);
            addArc(x + width - arc_width, y + height - arc_height, arc_width, arc_height, 270, 90);
            lineTo(x + width, y);
            lineTo(x + width - arc_width / 2f, y);
        }
    }

    /**
     * The right angle is at the top-left: (x,y), then (x, y+height), then (x+width, y), then back
     * to (x,y).
     */
    public void addTopLeftTriangle(float x, float y, float width, float height) {
        moveTo(x, y);
        lineTo(x, y + height);
        lineTo(x + width, y);
        lineTo(x, y);
    }

    /**
     * The right angle is at the top-right: (x,y), then (x+width, y+height), then (x+width, y),
     * then back to (x,y).
     */
    public void addTopRightTriangle(float x, float y, float width, float height) {
        moveTo(x, y);
        lineTo(x + width, y + height);
        lineTo(x + width, y);
        lineTo(x, y);
    }
}
