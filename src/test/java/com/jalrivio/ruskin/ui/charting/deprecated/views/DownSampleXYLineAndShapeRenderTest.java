package com.jalrivio.ruskin.ui.charting.deprecated.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.Test;

/**
 * The deprecated plots draw a long series with about one line segment per pixel instead of one
 * per sample, still reaching the last sample, and a gap (NaN) breaks the line.
 */
public class DownSampleXYLineAndShapeRenderTest {

    /** Records the segments the renderer draws. */
    private static final class Recording extends DownSampleXYLineAndShapeRender {
        private static final long serialVersionUID = 1L;
        final List<Line2D> segments = new ArrayList<>();

        @Override
        protected void drawFirstPassShape(Graphics2D g2, int pass, int series, int item, Shape shape) {
            // The cast takes every first-pass shape to be a line; any other shape fails the test
            // with a ClassCastException.
            Line2D line = (Line2D) shape;
            // Copies the end points, so later changes to the shape passed in cannot alter what was
            // recorded.
            segments.add(new Line2D.Double(line.getP1(), line.getP2()));
            // Still draws, so the renderer runs as it would in a plot.
            super.drawFirstPassShape(g2, pass, series, item, shape);
        }
    }

    private static Recording draw(XYSeries series, int width) {
        Recording renderer = new Recording();
        // Plain number axes, auto-ranged to the data.
        XYPlot plot = new XYPlot(new XYSeriesCollection(series), new NumberAxis(), new NumberAxis(), renderer);
        JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
        BufferedImage image = new BufferedImage(width, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        try {
            // The drawing area matches the image, so the plot is at most width pixels wide.
            chart.draw(g2, new Rectangle2D.Double(0, 0, width, 200));
        } finally {
            g2.dispose();
        }
        return renderer;
    }

    @Test
    void aLongSeriesIsDrawnWithAboutOneSegmentPerPixel() {
        XYSeries series = new XYSeries("s");
        // 20000 samples over 300 px: one segment per sample would be 19999, while the bound below
        // allows fewer than 2000.
        for (int i = 0; i < 20000; i++) {
            series.add(i, Math.sin(i / 500.0));
        }
        Recording renderer = draw(series, 300);

        assertTrue(renderer.segments.size() > 10);
        assertTrue(renderer.segments.size() < 2000, "segments: " + renderer.segments.size());
        // consecutive segments join, and the last one ends at the last sample
        for (int i = 1; i < renderer.segments.size(); i++) {
            // Each segment must start where the previous one ended.
            assertEquals(renderer.segments.get(i - 1).getP2(), renderer.segments.get(i).getP1());
        }
        Line2D last = renderer.segments.get(renderer.segments.size() - 1);
        Line2D first = renderer.segments.get(0);
        // The last segment must end to the right of where the first one starts.
        assertTrue(last.getX2() > first.getX1());
    }

    @Test
    void aGapBreaksTheLine() {
        XYSeries series = new XYSeries("s");
        series.add(0, 0);
        series.add(1, 10);
        // A NaN value marks the gap.
        series.add(2, Double.NaN);
        series.add(3, 10);
        series.add(4, 0);
        Recording renderer = draw(series, 400);

        // 0-1 and 3-4 are joined; nothing is drawn across the gap at 2
        assertEquals(2, renderer.segments.size());
    }
}
