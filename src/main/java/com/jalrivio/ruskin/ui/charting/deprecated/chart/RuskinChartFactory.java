package com.jalrivio.ruskin.ui.charting.deprecated.chart;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.urls.StandardXYURLGenerator;
import org.jfree.data.xy.XYDataset;

/**
 * Builds {@link RuskinChart}s the way JFreeChart's {@link ChartFactory} builds its charts, so the
 * charts are anti-aliased Ruskin charts with the current chart theme applied.
 */
public final class RuskinChartFactory {

	private RuskinChartFactory() {
	}

	/**
	 * Creates a line chart (based on an {@link XYDataset}) with number axes and lines between the
	 * points (no shapes).
	 *
	 * @param title
	 *            the chart title (null permitted)
	 * @param xAxisLabel
	 *            a label for the X-axis (null permitted)
	 * @param yAxisLabel
	 *            a label for the Y-axis (null permitted)
	 * @param dataset
	 *            the dataset for the chart (null permitted)
	 * @param orientation
	 *            the plot orientation (horizontal or vertical, not null)
	 * @param legend
	 *            a flag specifying whether or not a legend is required
	 * @param tooltips
	 *            configure chart to generate tool tips?
	 * @param urls
	 *            configure chart to generate URLs?
	 * @return the chart
	 */
	public static RuskinChart createXYLineChart(String title, String xAxisLabel, String yAxisLabel,
			XYDataset dataset, PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls) {
		// Checked before anything is built; every other argument may be null.
		if (orientation == null) {
			throw new IllegalArgumentException("Null 'orientation' argument.");
		}
		final NumberAxis xAxis = new NumberAxis(xAxisLabel);
		// Only the X axis drops zero, so it fits the data range; the Y axis keeps JFreeChart's
		// default of including zero.
		xAxis.setAutoRangeIncludesZero(false);
		final NumberAxis yAxis = new NumberAxis(yAxisLabel);
		final XYItemRenderer renderer = new XYLineAndShapeRenderer(true, false);
		final XYPlot plot = new XYPlot(dataset, xAxis, yAxis, renderer);
		plot.setOrientation(orientation);
		if (tooltips) {
			renderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator());
		}
		if (urls) {
			renderer.setURLGenerator(new StandardXYURLGenerator());
		}
		// Built as a RuskinChart rather than a plain JFreeChart. The theme is applied last, so its
		// fonts and paints replace those set above.
		final RuskinChart chart = new RuskinChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend);
		ChartFactory.getChartTheme().apply(chart);
		return chart;
	}
}
