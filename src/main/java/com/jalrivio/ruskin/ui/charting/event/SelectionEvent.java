/*
 * Names the object selected on the source composite.
 */
package com.jalrivio.ruskin.ui.charting.event;

import java.util.EventObject;

import org.eclipse.swt.widgets.Composite;

public class SelectionEvent extends EventObject {
    private static final long serialVersionUID = -5896337288531717261L;

    /**
     * Package-private, so it can be read directly within this package.
     */
    final Object target;

    public SelectionEvent(Composite source, Object target) {
        super(source);
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }
}
