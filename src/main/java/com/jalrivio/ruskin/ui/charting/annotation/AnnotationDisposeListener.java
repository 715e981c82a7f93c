/*
 * Releases an annotation widget's resources on disposal: it empties the subscriber list and
 * disposes any live region set on the widget.
 */
package com.jalrivio.ruskin.ui.charting.annotation;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Region;

public class AnnotationDisposeListener implements DisposeListener {

	@Override
	public void widgetDisposed(DisposeEvent event) {
		SwtAnnotation widget = (SwtAnnotation) event.widget;
		
		widget.getSubscribers().clear();
		
		final Region region = widget.getRegion();

		// The region is detached from the widget before it is disposed, so the widget never holds
		// a disposed region.
		if (region != null && !region.isDisposed()) {
			widget.setRegion(null);
			region.dispose();
		}
	}
}
