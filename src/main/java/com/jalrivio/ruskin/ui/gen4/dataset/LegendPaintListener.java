/*
 * Paints the memory legend: six entries, each a coloured dot followed by its label, laid out in
 * two rows. The colours have the same RGB values as the bands drawn by the memory paint listener,
 * so each entry matches a band in the bar. On macOS the entries are spaced further apart
 * horizontally.
 */
package com.jalrivio.ruskin.ui.gen4.dataset;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.core.Colours;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Canvas;

public class LegendPaintListener implements PaintListener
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

        // On macOS the columns are 95 pixels apart (5, 100, 195, 290); elsewhere they are closer
        // (5, 80, 150, 220). The first row sits at y = 5 and the second at y = 20.
        if(RuntimeOptions.isMac())
        {
            addItem(canvas, gc, "Dataset 4", COLOUR_6, 5, 5);
            addItem(canvas, gc, "Dataset 2", COLOUR_5, 100, 5);
            addItem(canvas, gc, "Dataset 9", COLOUR_4, 195, 5);
            addItem(canvas, gc, "Dataset 8", COLOUR_3, 290, 5);
            addItem(canvas, gc, "Dataset 6", COLOUR_2, 5, 20);
            addItem(canvas, gc, "Free memory", COLOUR_1, 100, 20);
        }
        else
        {
            addItem(canvas, gc, "Dataset 4", COLOUR_6, 5, 5);
            addItem(canvas, gc, "Dataset 2", COLOUR_5, 80, 5);
            addItem(canvas, gc, "Dataset 9", COLOUR_4, 150, 5);
            addItem(canvas, gc, "Dataset 8", COLOUR_3, 220, 5);
            addItem(canvas, gc, "Dataset 6", COLOUR_2, 5, 20);
            addItem(canvas, gc, "Free memory", COLOUR_1, 80, 20);
        }

        // Antialiasing is switched on only after every entry has been drawn.
        gc.setAntialias(SWT.ON);
        gc.setTextAntialias(SWT.ON);
    }

    /**
     * Draws one entry at (x, y): a 10 by 10 filled circle, with the label 15 pixels to the right
     * and 3 pixels higher.
     */
    private void addItem(Canvas canvas, GC gc, String string, Color color, int x, int y)
    {
        gc.setForeground(Colours.BLACK);
        gc.setBackground(color);
        gc.setLineWidth(1);
        // A full 0 to 360 degree arc fills the circle with the background colour set just above.
        gc.fillArc(x, y, 10, 10, 0, 360);

        gc.setForeground(Colours.BLACK);
        // The final true draws the text with a transparent background, so the dot colour does not
        // show behind the label.
        gc.drawText(string, x + 15, y - 3, true);
    }

}
