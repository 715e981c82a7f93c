/*
 * Adapts the generic event subscriber so implementers handle only resize events through one
 * method.
 */
package com.jalrivio.ruskin.ui.charting.annotation;

import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.EventObject;

@FunctionalInterface
public interface AnnotationResizeEventSubscriber extends EventSubscriber {

	@Override
	default public void onNext(EventObject event) {
		// Events of any other type are silently ignored.
		if (event instanceof AnnotationResizeEvent) {
			resize((AnnotationResizeEvent) event);
		}
	}

	public void resize(AnnotationResizeEvent event);

}
