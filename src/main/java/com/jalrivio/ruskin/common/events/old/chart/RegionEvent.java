package com.jalrivio.ruskin.common.events.old.chart;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.charting.deprecated.chart.ToolSupport;

/**
 * Event fired when a {@link ToolSupport} annotation region has been added,
 * modified or removed.
 *
 */
@Topic(topic = "com/jalrivio/ruskin/events/editor/annotations/")
public final class RegionEvent extends EventObject {

	/** Specifies the operation that has occurred on the region */
	public enum OperationType {
		ADDED, MODIFIED, REMOVED;
	}

	private final ToolSupport toolSupport;

	private final OperationType operation;

	/**
	 *
	 * @param source      the object that caused the event to be fired
	 * @param toolSupport the region that has been modified
	 * @param operation   operation for the region specified by toolSupport
	 */
	public RegionEvent(Object source, ToolSupport toolSupport, OperationType operation) {
		super(source);
		this.toolSupport = toolSupport;
		this.operation = operation;
	}

	public OperationType getOperation() {
		return operation;
	}

	public ToolSupport getToolSupport() {
		return toolSupport;
	}
}
