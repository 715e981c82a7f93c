/*
 * Callback that receives each event a publisher broadcasts.
 */
package com.jalrivio.ruskin.ui.event;

import java.util.EventListener;
import java.util.EventObject;

@FunctionalInterface
public interface EventSubscriber extends EventListener {

	void onNext(final EventObject event);

}
