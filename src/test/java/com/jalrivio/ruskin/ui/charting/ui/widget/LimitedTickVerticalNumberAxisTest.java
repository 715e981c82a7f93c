package com.jalrivio.ruskin.ui.charting.ui.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.ui.RectangleEdge;
import org.junit.jupiter.api.Test;

/**
 * The channel axes never show more than six ticks over their range, however tall the axis is,
 * while a short axis keeps the unit JFreeChart picks for it.
 */
public class LimitedTickVerticalNumberAxisTest {

    private static double tickCount(NumberAxis axis, double height) {
        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        try {
            // The same range for every axis, so the tick counts can be compared.
            axis.setRange(0.0, 1000.0);
            // refreshing the ticks selects the automatic tick unit for the given height
            axis.refreshTicks(g2, new AxisState(), new Rectangle2D.Double(0, 0, 100, height), RectangleEdge.LEFT);
            // The tick count is the range length over the unit size, for example 1000 / 200 = 5.
            return axis.getRange().getLength() / axis.getTickUnit().getSize();
        } finally {
            g2.dispose();
        }
    }

    @Test
    void aTallAxisIsLimitedToSixTicks() {
        // A plain number axis this tall would put far more than six ticks on the range.
        assertTrue(tickCount(new NumberAxis("plain"), 3000) > 6);
        assertTrue(tickCount(new LimitedTickVerticalNumberAxis("limited"), 3000) <= 6);
    }

    @Test
    void aShortAxisKeepsTheUsualUnit() {
        double plain = tickCount(new NumberAxis("plain"), 60);
        double limited = tickCount(new LimitedTickVerticalNumberAxis("limited"), 60);
        assertTrue(plain <= 6);
        // Exact equality: when the usual unit already gives six or fewer ticks, the limit must
        // leave it unchanged.
        assertEquals(plain, limited);
    }
}
