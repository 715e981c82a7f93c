/*
 * Passes on only ZoomSelectionEvent instances from onNext to zoomSelection, so a subscriber can be
 * written as a single lambda.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

@FunctionalInterface
public interface ZoomSelectionEventSubscriber extends EventSubscriber {
	
	@Override
	default void onNext(EventObject e) {
		if(e instanceof ZoomSelectionEvent) {
			zoomSelection((ZoomSelectionEvent)e);
		}
	}

	public void zoomSelection(ZoomSelectionEvent zse);
}
