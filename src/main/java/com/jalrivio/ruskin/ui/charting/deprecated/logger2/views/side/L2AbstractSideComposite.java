/*
 * Base for side panels that follow the mouse over an L2 chart panel. setChartPanel registers the
 * composite for the panel's display changes and chart mouse events. Clicks and moves become a
 * cursor DisplayChangeEvent that carries the pointer pixel and goes to the subclass's
 * displayChanged. setChartPanel must run before mouse events arrive, because the handlers read the
 * panel.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.side;

import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.L2RuskinChartPanel;
import com.jalrivio.ruskin.ui.charting.deprecated.views.RuskinChartPanel;
import com.jalrivio.ruskin.ui.charting.deprecated.views.side.AbstractSideComposite;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.jfree.chart.ChartMouseEvent;

public abstract class L2AbstractSideComposite extends AbstractSideComposite {

	public L2AbstractSideComposite(Composite parent, int style) {
		super(parent, style);
	}

	public void chartMouseClicked(ChartMouseEvent event) {
		// A click is handled exactly like a move to the same point.
		chartMouseMoved(event);
	}

	/**
	 * Forwards the mouse position as a cursor display change.
	 *
	 * @param event
	 */
	public void chartMouseMoved(ChartMouseEvent event) {
		// Mouse moves are ignored while the domain crosshair is visible.
		if (chartPanel.getChart().getXYPlot().isDomainCrosshairVisible()) {
			return;
		}

		Event event2 = new Event();
		event2.widget = this;

		DisplayChangeEventType eventType = DisplayChangeEventType.CURSOR;

		// Channel plot mode uses the vertical pixel and time plots use the horizontal one. For
		// example, a pointer at (120, 40) sends 40 in channel mode and 120 otherwise.
		int px = getChartPanel().isChannelPlotMode() ? event.getTrigger().getY() : event.getTrigger().getX();
		// The pixel is stored on the shared CURSOR enum constant, so every holder of that constant
		// sees the latest value.
		eventType.setValue(px);

		displayChanged(new DisplayChangeEvent(event2, getChartPanel(), eventType));
	}

	public abstract void displayChanged(DisplayChangeEvent event);

	/* (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Widget#dispose()
	 */
	@Override
	public void dispose() {
		// Chart panel may not have been set
		if (chartPanel != null)
			chartPanel.removeDisplayChangeListener(this);
		super.dispose();
	}

	public final RuskinChartPanel getChartPanel() {
		return chartPanel;
	}

	public void setChartPanel(L2RuskinChartPanel _chartPanel) {
		chartPanel = _chartPanel;
		chartPanel.addDisplayChangeListener(this);
		chartPanel.addChartMouseListener(this);
	}

	public abstract void setDepthMode(Boolean depthMode);

	public abstract void updateValuesAtMouse(Integer xPosition);
}
