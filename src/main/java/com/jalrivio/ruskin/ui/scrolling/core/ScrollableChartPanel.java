/*
 * Completes the Swing chart panel. Visible ranges come from the primary domain and range axes,
 * whole ranges from the dataset bounds plus axis margins, and shifts move an axis by a data-value
 * delta. Each change is followed by the matching range-changed event, and restoring auto bounds
 * announces both directions.
 */
package com.jalrivio.ruskin.ui.scrolling.core;

import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;

import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtilities;

/**
 * 这里实现了IScrollableObject这个接口
 */
public class ScrollableChartPanel extends AbstractScrollableChartPanel {

	private static final long serialVersionUID = -2382275360590036482L;

	public ScrollableChartPanel(JFreeChart chart, Composite parent) {
		super(chart, parent);
	}

	public void enablePanMode() {
	}

	public void enableZoomMode() {
	}

	@Override
	public Range getVisibleHorRange() {
		// Reads the primary domain axis (index 0) whatever the plot orientation.
		return getChart().getXYPlot().getDomainAxis().getRange();
	}

	@Override
	public Range getVisibleVerRange() {
		return getChart().getXYPlot().getRangeAxis().getRange();
	}

	@Override
	public Range getWholeHorRange() {
		ValueAxis axis = getChart().getXYPlot().getDomainAxis();
		// With false, findDomainBounds ignores x intervals; it returns null when no bounds can be
		// found, hence the 0 to 1 fallback. Margins are fractions of the length, so bounds of 10
		// to 110 with 0.05 margins expand to 5 to 115.
		Range domain = DatasetUtilities.findDomainBounds(getChart().getXYPlot().getDataset(), false);

		if (domain == null) {
			return new Range(0.0, 1.0);
		} else {
			return Range.expand(domain, axis.getLowerMargin(), axis.getUpperMargin());
		}
	}

	@Override
	public Range getWholeVerRange() {
		ValueAxis axis = getChart().getXYPlot().getRangeAxis();
		Range range = DatasetUtilities.findRangeBounds(getChart().getXYPlot().getDataset(), false);
		if (range == null) {
			return new Range(0.0, 1.0);
		} else {
			return Range.expand(range, axis.getLowerMargin(), axis.getUpperMargin());
		}
	}

	@Override
	public boolean isHorRangeInverted() {
		return getChart().getXYPlot().getDomainAxis().isInverted();
	}

	@Override
	public boolean isVerRangeInverted() {
		return !getChart().getXYPlot().getRangeAxis().isInverted();
	}

	@Override
	public void restoreAutoBounds() {
		super.restoreAutoBounds();
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}

	@Override
	public void shiftHorRange(double delta) {
		// An inverted axis flips the sign of the delta. The range 0 to 10 shifted by 2 becomes 2
		// to 12, or -2 to 8 when inverted. setRange also switches the axis's autorange off.
		int mul = isHorRangeInverted() ? -1 : 1;
		ValueAxis axis = getChart().getXYPlot().getDomainAxis();
		axis.setRange(axis.getLowerBound() + mul * delta, axis.getUpperBound() + mul * delta);
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}

	@Override
	public void shiftVerRange(double delta) {
		int mul = isVerRangeInverted() ? -1 : 1;
		ValueAxis axis = getChart().getXYPlot().getRangeAxis();
		axis.setRange(axis.getLowerBound() + mul * delta, axis.getUpperBound() + mul * delta);
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}
}
