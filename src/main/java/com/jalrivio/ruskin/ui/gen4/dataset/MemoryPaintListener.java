/*
 * Paints a rounded memory usage bar as stacked, left-aligned bands whose widths are percentages of
 * the canvas width. The bands are drawn from widest to narrowest so each narrower one paints over
 * the left part of the one before, then a black outline is drawn on top.
 */
package com.jalrivio.ruskin.ui.gen4.dataset;

import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.swt.Rectangle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Canvas;

public class MemoryPaintListener implements PaintListener
{
    private static final Color COLOUR_1 = new Color(209, 210, 219);
    private static final Color COLOUR_2 = new Color(118, 197, 244);
    private static final Color COLOUR_3 = new Color(240, 154, 57);
    private static final Color COLOUR_4 = new Color(239, 65, 88);
    private static final Color COLOUR_5 = new Color(246, 207, 68);
    private static final Color COLOUR_6 = new Color(163, 87, 217);

    public void paintControl(PaintEvent e)
    {
        Canvas canvas = (Canvas) e.widget;
        GC gc = e.gc;

        // Paint order matters: with widths of 100, 88, 85, 80, 60 and 35 percent, the visible
        // COLOUR_2 strip covers 88 to 100 percent, and each later band covers the span up to the
        // previous one.
        drawArea(canvas, gc, COLOUR_1, 100);
        drawArea(canvas, gc, COLOUR_2, 88);
        drawArea(canvas, gc, COLOUR_3, 85);
        drawArea(canvas, gc, COLOUR_4, 80);
        drawArea(canvas, gc, COLOUR_5, 60);
        drawArea(canvas, gc, COLOUR_6, 35);

        drawOutline(canvas, gc);

        gc.setAntialias(SWT.ON);
    }

    /**
     * Drawn last, so the border sits over every band. It uses width and height minus 1 so the
     * right and bottom edges stay inside the canvas.
     */
    private void drawOutline(Canvas canvas, GC gc)
    {
        gc.setForeground(Colours.BLACK);
        gc.setLineWidth(1);

        Rectangle rectangle = new Rectangle(0, 0, canvas.getSize().x - 1, canvas.getSize().y - 1, 10, 10);
        rectangle.drawRound(gc);
    }

    private void drawArea(Canvas canvas, GC gc, Color color, int percentFilled)
    {
        gc.setBackground(color);

        // The width is the percent as a fraction of the canvas width, minus 1, truncated to an
        // int. For example, 88 on a 250-pixel canvas gives 0.88 × 250 − 1 = 219.
        Rectangle rectangle = new Rectangle(0, 0, (int) ((double) percentFilled / 100 * canvas.getSize().x - 1), canvas.getSize().y - 1, 10, 10);
        rectangle.fillRound(gc);
    }

}
