/*
 * Tells subscribers whether autorange was turned on or off on the source composite.
 */
package com.jalrivio.ruskin.ui.charting.event;

import java.util.EventObject;

import org.eclipse.swt.widgets.Composite;

public class AutorangeEvent extends EventObject {
    private static final long serialVersionUID = 5412328164799371046L;
    private final boolean autorange;

    public AutorangeEvent(Composite source, boolean autorange) {
        super(source);
        this.autorange = autorange;
    }

    public boolean getAutorange() {
        return autorange;
    }
}
