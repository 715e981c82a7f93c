/*
 * Holds a fixed position, size and corner arc size for a rounded rectangle, and draws its outline
 * or fills it on whatever GC the caller passes in.
 */
package com.jalrivio.ruskin.ui.swt;

import org.eclipse.swt.graphics.GC;

public class Rectangle
{
    private final int positionX;
    private final int positionY;
    private final int width;
    private final int height;
    private final int arcWidth;
    private final int arcHeight;

    public Rectangle(final int positionX, final int positionY, final int width, final int height, final int arcWidth, final int arcHeight)
    {
        this.positionX = positionX;
        this.positionY = positionY;
        this.width = width;
        this.height = height;
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
    }

    public void drawRound(final GC gc)
    {
        gc.drawRoundRectangle(positionX, positionY, width, height, arcWidth, arcHeight);
    }

    /**
     * Fills with the GC's background colour, while drawRound uses its foreground colour, so
     * callers set those colours before each call.
     */
    public void fillRound(final GC gc)
    {
        gc.fillRoundRectangle(positionX, positionY, width, height, arcWidth, arcHeight);
    }
}
