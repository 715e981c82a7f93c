package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

import org.eclipse.swt.widgets.Composite;

/**
 * Event fired to toggle the autorange feature.
 */
public class AutorangeEvent extends EventObject {
    private static final long serialVersionUID = 5412328164799371046L;

    private final boolean autorange;

    public AutorangeEvent(Composite composite, boolean autorange) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(composite);

        this.autorange = autorange;
    }

    /**
     * @return true when autoranging should be enabled
     */
    public boolean getAutorange() {
        return autorange;
    }
}
