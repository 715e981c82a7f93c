package com.jalrivio.ruskin.ui.charting.deprecated.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.dataset.Interval;

import java.util.List;
import java.util.TimeZone;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.Test;

/**
 * The auto range of a time axis with breaks adds its margins to the span without the breaks.
 */
public class SegmentedDateAxisTest {

    @Test
    void autoRangeMarginsIgnoreBreaks() {
        SegmentedDateAxis axis = new SegmentedDateAxis("Time", TimeZone.getTimeZone("UTC"));
        // The break covers 1000 to 101000, which is 100000 ms of the 102000 ms span.
        axis.setBreaks(List.of(new Interval(1000, 101000)));
        axis.setLowerMargin(0.1);
        axis.setUpperMargin(0.1);
        XYSeries series = new XYSeries("s");
        series.add(0, 1);
        series.add(102000, 2);

        // No drawing is needed: attaching the axis to the plot sets its auto range.
        new XYPlot(new XYSeriesCollection(series), axis, new NumberAxis(), new XYLineAndShapeRenderer());

        // 2000 ms of data outside the break, so each margin is 200 ms.
        assertEquals(-200, axis.getLowerBound(), 1);
        assertEquals(102200, axis.getUpperBound(), 1);
    }
}
