/*
 * Wraps one piece of PDF content in a fixed column box. Before drawing the wrapped content, it
 * moves the shared render cursor either to an absolute point or by an offset, and sets the
 * horizontal bounds to the column width.
 */
package com.jalrivio.ruskin.data.pdf;

import java.awt.geom.Point2D;
import java.io.IOException;

public class PdfColumnText implements PdfContent {
    private int x;
    private int y;
    private int height;
    private int width;
    private PdfContent content;
    private Point2D absoluteLocation;

    public void addElement(PdfContent content) {
        // Holds at most one element; a second call fails rather than replacing the first.
        if (this.content != null) {
            throw new RuntimeException("Cannot replace existing content");
        }
        this.content = content;
    }

    @Override
    public int getAlignment() {
        return content == null ? ALIGN_LEFT : content.getAlignment();
    }

    @Override
    public double getHeight(PdfRenderContext context) {
        // The reported size is never smaller than the column box: a 70-high column holding 40 of
        // content reports 70.
        return content == null ? height : Math.max(height, content.getHeight(context));
    }

    @Override
    public double getWidth() {
        return content == null ? width : Math.max(width, content.getWidth());
    }

    @Override
    public void render(PdfRenderContext context) throws IOException {
        if (absoluteLocation != null) {
            // An absolute position wins, and the x/y from setSimpleColumn are then not applied;
            // otherwise the cursor moves right by x and down by y.
            context.getCursor().setLocation(absoluteLocation);
        }
        else {
            shiftCursorX(context, x);
            shiftCursorY(context, y);
        }
        Point2D cursor = context.getCursor();
        // The point is used as a (start, end) pair of x values, not as a coordinate: a cursor at x
        // 90 with width 600 gives bounds from 90 to 690.
        Point2D bounds = new Point2D.Double(cursor.getX(), cursor.getX() + width);
        context.setHorizontalBounds(bounds);
        if (content != null) {
            content.render(context);
        }

    }

    public void setAbsolutePosition(int x, int y) {
        absoluteLocation = new Point2D.Float(x, y);
    }

    @Override
    public void setAlignment(int alignment) {
        if (content != null) {
            content.setAlignment(alignment);
        }
    }

    public void setSimpleColumn(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return content == null ? "" : content.toString();
    }

}
