/*
 * Sends only ClickEvent instances to click and ignores every other event.
 */
package com.jalrivio.ruskin.ui.charting.event;

import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.EventObject;

public interface ClickEventSubscriber extends EventSubscriber {
	void click(ClickEvent event);
	
	@Override
	default void onNext(EventObject event) {
		if (event instanceof ClickEvent) {
			click((ClickEvent) event);
		}	
	}
}
