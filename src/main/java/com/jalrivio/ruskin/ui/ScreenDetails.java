/*
 * Holds the primary screen's size, DPI and colour depth, each zero until its setter is called.
 */
package com.jalrivio.ruskin.ui;

/**
 * <b>Description:</b><br>
 * Container for basic information about the primary screen.
 */
public class ScreenDetails {
    /**
     * Plain values with no range checks; setters accept any int, including zero or negatives.
     */
    private int height = 0;
    private int width = 0;
    private int dpi = 0;
    private int colourDepth = 0;

    public int getColourDepth() {
        return colourDepth;
    }

    public int getDpi() {
        return dpi;
    }

    public int getHeight() {
        return height;
    }

    public String getScreenDimentions() {
        // Width comes first, so width 1920 and height 1080 give "1920x1080"; unset values give
        // "0x0".
        return Integer.toString(width) + "x" + Integer.toString(height);
    }

    public int getWidth() {
        return width;
    }

    public void setColourDepth(int colourDepth) {
        this.colourDepth = colourDepth;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

}
