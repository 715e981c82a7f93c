/*
 * Carries the previous and the new ViewMode of an editor for subscribers to the view mode CHANGED
 * topic. Neither value is checked, so either may be null.
 */
package com.jalrivio.ruskin.common.events.old.chart;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.charting.deprecated.chart.ViewMode;

@Topic(topic = "com/jalrivio/ruskin/events/editor/viewmode/CHANGED")
public final class EditorViewModeChangedEvent extends EventObject {

	private final ViewMode	oldMode;
	private final ViewMode	newMode;

	public EditorViewModeChangedEvent(Object source, ViewMode oldMode, ViewMode newMode) {
		super(source);
		this.oldMode = oldMode;
		this.newMode = newMode;
	}

	/**
	 * Returns the value passed as newMode to the constructor.
	 */
	public ViewMode getCurrentViewMode() {
		return newMode;
	}

	public ViewMode getPreviousViewMode() {
		return oldMode;
	}

}
