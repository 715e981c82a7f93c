/*
 * Lets a lambda receive only annotation move events. onNext passes AnnotationMoveEvent instances
 * to move and ignores every other event.
 */
package com.jalrivio.ruskin.ui.charting.annotation;

import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.EventObject;

@FunctionalInterface
public interface AnnotationMoveEventSubscriber extends EventSubscriber {
	void move(final AnnotationMoveEvent event);

	@Override
	default void onNext(final EventObject event) {
		if (event instanceof AnnotationMoveEvent) {
			move((AnnotationMoveEvent) event);
		}
	}
}
