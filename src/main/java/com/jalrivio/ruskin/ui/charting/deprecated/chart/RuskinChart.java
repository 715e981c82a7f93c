/*
 * JFreeChart subclass that switches on anti-aliasing in its main constructor; the XYPlot
 * constructor also goes through it, using the default title font and no legend.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.chart;

import java.awt.Font;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;

public class RuskinChart extends JFreeChart {

	private static final long serialVersionUID = 1L;

	public RuskinChart(String title, Font titleFont, Plot plot, boolean createLegend) {
		super(title, titleFont, plot, createLegend);
		this.setAntiAlias(true);
	}
	
	/*
	 * Create a ruskin style chart with empty title
	 */
	public RuskinChart(XYPlot plot) {
		this("", DEFAULT_TITLE_FONT, plot, false);
	}
}
