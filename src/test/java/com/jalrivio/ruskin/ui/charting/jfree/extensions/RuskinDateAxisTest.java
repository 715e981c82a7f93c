/*
 * Checks that zooming the time axis by a factor of zero, as XYPlot.zoomDomainAxes does when
 * restoring auto bounds, brings the axis back to its default auto range after a manual zoom.
 */
package com.jalrivio.ruskin.ui.charting.jfree.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;
import java.util.TimeZone;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.junit.jupiter.api.Test;

/**
 * Zooming the chart's time axis.
 */
class RuskinDateAxisTest {

	@Test
	void zoomingByZeroRestoresTheAutoRange() {
		RuskinDateAxis axis = new RuskinDateAxis("Time", TimeZone.getTimeZone("UTC"), Locale.ROOT);
		Range all = new Range(1_700_000_000_000d, 1_700_003_600_000d);
		axis.setDefaultAutoRange(all);
		axis.setRange(all);
		axis.setAutoRange(false);
		// Halving the one-hour range of 3,600,000 ms leaves 1,800,000 ms around its centre.
		axis.resizeRange(0.5);
		assertEquals(1_800_000d, axis.getRange().getLength(), 1d);

		// restore auto bounds zooms the domain axes by a factor of zero
		new XYPlot(null, axis, new NumberAxis(), null).zoomDomainAxes(0.0, null, null);
		assertEquals(all.getLowerBound(), axis.getRange().getLowerBound(), 0d);
		assertEquals(all.getUpperBound(), axis.getRange().getUpperBound(), 0d);
	}
}
