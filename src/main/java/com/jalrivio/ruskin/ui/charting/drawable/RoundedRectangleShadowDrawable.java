/*
 * Draws a soft shadow for a rounded rectangle by stroking black outlines with rising alpha.
 * Afterwards it restores the GC's colours and alpha.
 */
package com.jalrivio.ruskin.ui.charting.drawable;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public class RoundedRectangleShadowDrawable {

	
	
	
    public void draw(GC gc, Rectangle rect, int shadowSize, int arcSize) {
        gc.setAdvanced(true);
        int alpha = gc.getAlpha();
        Color foreground = gc.getForeground();
        Color background = gc.getBackground();
        
        Color shadow = new Color(gc.getDevice(), 0, 0, 0);
        gc.setForeground(shadow);
        gc.setBackground(shadow);
        
        // Concentric outlines, growing more opaque towards the rectangle
        int step = 200 / shadowSize; 
        for (int i = 0; i < shadowSize; ++i) {
            gc.setAlpha(i * step);
            // Every outline has the same size, shrunk by shadowSize. Each pass moves it one pixel
            // further up and left, from offset shadowSize down to offset 1.
            gc.drawRoundRectangle(rect.x + shadowSize - i, rect.y + shadowSize - i, rect.width
                    - shadowSize, rect.height - shadowSize, arcSize, arcSize);
        }
        // The colour created here is disposed before the saved colours and alpha are put back.
        shadow.dispose();
        gc.setBackground(background);
        gc.setForeground(foreground);
        gc.setAlpha(alpha);
    }
}
