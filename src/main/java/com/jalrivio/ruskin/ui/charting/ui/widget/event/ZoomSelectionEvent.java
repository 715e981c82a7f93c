/*
 * Carries the rectangle chosen for a zoom on an SWT Composite.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class ZoomSelectionEvent extends EventObject {
	private static final long serialVersionUID = 5256309367099857197L;

	final Rectangle target;

	public ZoomSelectionEvent(final Composite source, final Rectangle target) {
		super(source);

		// The rectangle is copied on the way in, and getTarget hands out a fresh copy, so neither
		// the sender nor any subscriber can change the stored target.
		this.target = new Rectangle(target.x, target.y, target.width, target.height);
	}

	public Rectangle getTarget() {
		return new Rectangle(target.x, target.y, target.width, target.height);
	}
	
}
