package com.jalrivio.ruskin.ui.charting.deprecated.views.side;

import com.jalrivio.ruskin.ui.charting.deprecated.views.RuskinChartPanel;
import com.jalrivio.ruskin.ui.scrolling.core.DisplayChangeListener;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;

/**
 * Abstract superclass for the "side" composites of the chart. A side composite
 * shows extended data in addition to the main chart. It listens to display
 * changes and chart mouse events of its chart panel; the extending classes
 * define how the values are shown.
 *
 */
public abstract class AbstractSideComposite extends Composite implements DisplayChangeListener, ChartMouseListener {

	/**
	 * the last mouse position passed on as cursor value. this is used to evaluate
	 * if the mouse has moved and the values need to be refreshed but only if so.
	 */
	int previous_xmouse = -999;

	/**
	 * Set only through setChartPanel, which registers this as display and mouse listener; null
	 * until then, so dispose must check it.
	 */
	protected RuskinChartPanel chartPanel;

	public AbstractSideComposite(Composite parent, int style) {
		super(parent, style);

	}

	@Override
	public abstract void displayChanged(DisplayChangeEvent displayChangeEvent);

	/**
	 * Only the display change listener is removed here; the chart mouse listener added in
	 * setChartPanel stays registered on the panel.
	 */
	@Override
	public void dispose() {

		if (chartPanel != null) {
			chartPanel.removeDisplayChangeListener(this);
		}
		super.dispose();
	}

	public RuskinChartPanel getChartPanel() {
		return chartPanel;
	}

	/**
	 * Must be called with a non-null panel before any mouse event arrives, since chartMouseMoved
	 * dereferences chartPanel unconditionally.
	 */
	public void setChartPanel(RuskinChartPanel _chartPanel) {
		chartPanel = _chartPanel;
		chartPanel.addDisplayChangeListener(this);
		// register as a mouse listener
		chartPanel.addChartMouseListener(this);
	}

	/**
	 * Sets the depth mode.
	 */
	public abstract void setDepthMode(Boolean b);

	public abstract void updateValuesAtMouse(Integer pixel);

	@Override
	public void chartMouseClicked(ChartMouseEvent event) {
		// a click is handled like a mouse move so that the values at the
		// clicked point are shown.

		chartMouseMoved(event);
	}

	@Override
	public void chartMouseMoved(ChartMouseEvent event) {

		// in order to make the viewing interactive, we need the "cursor" so that we
		// are able to see the result of the point we are looking at.

		// if the crosshair tracking on the domain (x- or channel axis) is on,
		// return!

		if (this.chartPanel.getChart().getXYPlot().isDomainCrosshairVisible() == true) {
			// While the domain crosshair is visible, cursor updates are driven by it instead of
			// the raw mouse position.
			return;
		}
		// see if we have moved since the last time we were here

		if (event.getTrigger().getX() == previous_xmouse) {
			// Skips the refresh when the pixel is unchanged, so repeated move events at the same
			// spot cost nothing.
			return;

		}

		// we have a situation where the crosshair is invisible and the
		// mouse has moved. therefore, we should use this mouse point
		// to be in sync with the crosshair but in electronic form.

		Event plainevent = new Event();
		plainevent.widget = this;
		// The CURSOR constant is an enum value shared by every caller, so setValue changes state
		// seen by all users of this type.
		DisplayChangeEventType type = DisplayChangeEventType.CURSOR;
		// In channel plot mode the domain axis is vertical, so the Y pixel is the one that maps to
		// a sample.
		int px = this.getChartPanel().isChannelPlotMode() ? event.getTrigger().getY() : event.getTrigger().getX();
		type.setValue(px);

		// keep it so that we don't have to enter this loop
		// when in fact we don't have to.

		previous_xmouse = px;

		// The event is delivered straight to this composite, not broadcast to other listeners of
		// the panel.
		displayChanged(new DisplayChangeEvent(plainevent, this.getChartPanel(), type));

	}

}
