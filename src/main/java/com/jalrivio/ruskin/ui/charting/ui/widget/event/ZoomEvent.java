/*
 * Carries a zoom request raised on an SWT Composite: an anchor point, separate X and Y
 * percentages, and a flag telling whether it came from the mouse wheel. ZoomEventSubscriber picks
 * these events out of the generic event stream.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class ZoomEvent extends EventObject {
	private static final long serialVersionUID = -21220483309005687L;
	
	private final double px, py;
	private final Point anchor;
	private final boolean wheel;
	
	public ZoomEvent(final Composite source, final Point anchor, final double px, final double py, boolean wheel) {
		super(source);
		
		this.anchor	= anchor;
		this.px	= px;
		this.py	= py;
		
		this.wheel = wheel;
		
	}
	
	public Point getAnchor() {
		return anchor;
	}
	
	public double getPercentX() {
		return px;
	}
	
	public double getPercentY() {
		return py;
	}
	
	public boolean isWheel() {
		return wheel;
	}
	
}
