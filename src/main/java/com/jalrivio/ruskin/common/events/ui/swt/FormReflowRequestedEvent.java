package com.jalrivio.ruskin.common.events.ui.swt;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

import org.eclipse.swt.widgets.Composite;

/**
 * The {@code FormReflowRequestedEvent} should be raised when the width of a
 * table or a section changes after a table changes.
 */
@Topic(topic = "com/jalrivio/ruskin/events/ui/swt/form/reflow/REQUESTED")
public class FormReflowRequestedEvent extends EventObject {

	public FormReflowRequestedEvent(final Composite source) {
		super(source);
	}

	@Override
	public Composite getSource() {
		// The cast always holds because the only constructor accepts a Composite as the source.
		return (Composite) super.getSource();
	}

}
