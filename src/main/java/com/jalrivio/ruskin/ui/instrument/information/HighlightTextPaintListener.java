package com.jalrivio.ruskin.ui.instrument.information;

import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.swt.widgets.Text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * A paint listener for GEN4 channel parameters. This listener allows GEN4
 * channel parameters to be highlighted. The parameter being highlighted is done
 * so based on a relationship with the currently selected channel in the
 * channel summary table. Text widgets are highlighted by drawing a thicker blue
 * rectangle around the said widget.
 * 
 * @see Gen4ParametersComposite
 */
public class HighlightTextPaintListener implements PaintListener
{
    @Override
    public void paintControl(PaintEvent event)
    {
        GC gc = event.gc;
        
        // Setup GC
        gc.setAdvanced(true);
        // Antialiasing and interpolation only take effect with advanced graphics on, which the
        // previous line enables.
        gc.setAntialias(SWT.ON);
        gc.setInterpolation(SWT.HIGH);
        gc.setForeground(Colours.BLUE_BORDER);
        // The border is 2 pixels wide and centered on its path, so the rectangle is inset by 1
        // pixel below to keep the whole stroke inside the client area.
        gc.setLineWidth(2);
        
        // Draw a blue rectangle around current widget
        Text text = (Text) event.widget;
        Rectangle bounds = text.getClientArea();
        // For example, a 100x20 client area at (0,0) draws at (1,1) with size 98x18. The rectangle
        // edges then fall on the inner pixel of each 2-pixel stroke.
        gc.drawRectangle(bounds.x + 1, bounds.y + 1, bounds.width - 2, bounds.height - 2);
    }
}
