package com.jalrivio.ruskin.ui.charting.event;

import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.EventObject;

/**
 * Sends only DoubleClickEvent instances to click and ignores every other event.
 */
public interface DoubleClickEventSubscriber extends EventSubscriber {
	void click(DoubleClickEvent event);
	
	@Override
	default void onNext(EventObject event) {
		if (event instanceof DoubleClickEvent) {
			 click((DoubleClickEvent) event);
		}	
	}
}
