package com.jalrivio.ruskin.ui.charting.deprecated.views;

import java.awt.Color;

import org.jfree.chart.ChartColor;

/**
 * Line and shape renderer with a palette of series colours
 */
public class RuskinDatasetRenderer extends DownSampleXYLineAndShapeRender {

    private static final long serialVersionUID = -1086986742887668456L;

    /**
     * List of available colours
     */
    public static Color[] colors = new Color[] {
            new Color(255, 51, 51), new Color(51, 51, 255), ChartColor.VERY_DARK_CYAN, ChartColor.VERY_LIGHT_RED, ChartColor.VERY_DARK_BLUE,
            ChartColor.VERY_DARK_GREEN, ChartColor.DARK_MAGENTA, ChartColor.DARK_CYAN, Color.gray, ChartColor.VERY_DARK_YELLOW,
            ChartColor.VERY_DARK_MAGENTA,
            new Color(51, 255, 51), new Color(255, 85, 255), ChartColor.VERY_DARK_RED, ChartColor.DARK_RED, ChartColor.DARK_BLUE, ChartColor.DARK_GREEN,
            Color.darkGray,
            ChartColor.LIGHT_RED, ChartColor.LIGHT_BLUE, ChartColor.LIGHT_GREEN, ChartColor.LIGHT_MAGENTA };


    // a second pass is only needed to draw the shapes
    @Override
    public int getPassCount() {
        // Returns 2 passes when base shapes are visible and 1 otherwise.
        if (getBaseShapesVisible()) {
            return 2;
        } else {
            return 1;
        }
    }
}
