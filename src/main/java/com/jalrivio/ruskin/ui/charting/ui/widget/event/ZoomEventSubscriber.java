/*
 * Passes on only ZoomEvent instances from onNext to zoom; any other event type is ignored.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

@FunctionalInterface
public interface ZoomEventSubscriber extends EventSubscriber {
	
	@Override
	default void onNext(EventObject e) {
		if(e instanceof ZoomEvent) {
			zoom((ZoomEvent)e);
		}
	}

	public void zoom(ZoomEvent ze);
}
