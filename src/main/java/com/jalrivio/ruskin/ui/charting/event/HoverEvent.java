/*
 * Names the object under the pointer on the source composite.
 */
package com.jalrivio.ruskin.ui.charting.event;

import java.util.EventObject;

import org.eclipse.swt.widgets.Composite;

public class HoverEvent extends EventObject {
    private static final long serialVersionUID = 3246266651420773200L;

    /**
     * Package-private, so code in this package can read it without the getter.
     */
    final Object target;

    public HoverEvent(Composite source, Object target) {
        super(source);
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }
}
