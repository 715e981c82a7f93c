/*
 * Listens for SWT resize events and, when WidgetUtilities reports the widget as accessible, posts
 * an asynchronous form reflow request for that widget.
 */
package com.jalrivio.ruskin.ui.widgets.listeners;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.swt.FormReflowRequestedEvent;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class CompositeResizeListener implements Listener {

	@Override
	public void handleEvent(Event event) {

		// Only handle control resize events
		if (event.type != SWT.Resize)
			return;
		
		if (!WidgetUtilities.isAccessible(event.widget))
			return;
		
		// The widget is cast to Composite, so this listener suits only composites.
		EventManager.async(new FormReflowRequestedEvent((Composite) event.widget));
	}

}
