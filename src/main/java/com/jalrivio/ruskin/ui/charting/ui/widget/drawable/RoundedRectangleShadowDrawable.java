/*
 * Draws a soft black shadow as a stack of round-rectangle outlines, each offset one more pixel and
 * drawn more transparent, then restores the GC's colours and alpha.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.drawable;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Creates a fading shadow around a shape
 */
public class RoundedRectangleShadowDrawable {
    
    public void draw(GC gc, Rectangle rect, int shadowSize, int arcSize) {
        gc.setAdvanced(true);
        final int alpha = gc.getAlpha();
        final Color foreground = gc.getForeground();
        final Color background = gc.getBackground();
        final Color shadowShade = new Color(gc.getDevice(), 0, 0, 0);
        
        gc.setForeground(shadowShade);
        gc.setBackground(shadowShade);

        // shadowSize must be positive, because zero divides by zero. For example, 8 gives a step
        // of 25, so the alphas run from 0 to 175.
        int incr = 200 / shadowSize;

        for (int x = 0; x < shadowSize; x++) {
            gc.setAlpha(x * incr);
            
            // The ring at x sits shadowSize - x pixels right of and below rect, so the most opaque
            // ring is only one pixel off.
            gc.drawRoundRectangle(
                    rect.x + shadowSize - x,
                    rect.y + shadowSize - x,
                    rect.width - shadowSize,
                    rect.height - shadowSize,
                    arcSize,
                    arcSize);
        }
        
        shadowShade.dispose();
        
        gc.setBackground(background);
        gc.setForeground(foreground);
        gc.setAlpha(alpha);
    }
}
