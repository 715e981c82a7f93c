package com.jalrivio.ruskin.common.events.old.chart;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.dataset.IChannelType;

/**
 * Event notifying a change in the chart panel plot mode.
 * 
 *
 */
@Topic(topic = "com/jalrivio/ruskin/events/chartpanel/plotmode/CHANGED")
public final class ChartPanelPlotModeChangedEvent extends EventObject {

	/**
	 * Null means the chart plots against time rather than against a channel.
	 */
	private final IChannelType	axisChannelType;

	/**
	 * Event notifying a change in the chart panel plot mode.
	 * 
	 * @param source
	 *            the object that fired the event
	 * @param axisChannelType
	 *            the channel type plotted on the axis, if any, otherwise
	 *            <code>null</code>
	 */
	public ChartPanelPlotModeChangedEvent(Object source, IChannelType axisChannelType) {
		// axisChannelType is stored as given; null is a valid value, not an error.
		super(source);
		this.axisChannelType = axisChannelType;
	}

	/**
	 * Gets the channel type that is plotted on the axis, if any
	 * 
	 * @return the axis channel type, or <code>null</code>
	 */
	public IChannelType getChannelType() {
		return axisChannelType;
	}

	/**
	 * Returns true if in time plot mode
	 * 
	 * @return true if in time plot mode
	 */
	public boolean isTimePlotMode() {
		// Time plot mode is inferred solely from the absence of an axis channel type, so passing
		// null selects it.
		return axisChannelType == null;
	}
}
