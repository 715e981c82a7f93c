/*
 * Carries the rectangle a user selected to zoom into. Copies are made on the way in and on the way
 * out, so neither the caller nor any reader can change the stored value.
 */
package com.jalrivio.ruskin.ui.charting.event;

import java.util.EventObject;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class ZoomSelectionEvent extends EventObject {
    private static final long serialVersionUID = 5256309367099857197L;
    
    final Rectangle target;
    
    public ZoomSelectionEvent(Composite source, Rectangle target) {
        super(source);
        // A null rectangle throws NullPointerException here.
        this.target = new Rectangle(target.x, target.y, target.width, target.height);
    }
    
    public Rectangle getTarget() {
        // Each call returns a new Rectangle, so a subscriber can change its copy without affecting
        // the event or other subscribers.
        return new Rectangle(target.x, target.y, target.width, target.height);
    }
}
