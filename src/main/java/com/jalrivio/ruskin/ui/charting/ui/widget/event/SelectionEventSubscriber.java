/*
 * Passes on only SelectionEvent objects from the generic onNext stream to select and drops every
 * other event, so a subscriber can be one lambda.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

@FunctionalInterface
public interface SelectionEventSubscriber extends EventSubscriber {
	
	@Override
	default void onNext(EventObject e) {
		if(e instanceof SelectionEvent) {
			select((SelectionEvent)e);
		}
	}

	public void select(SelectionEvent se);
}
