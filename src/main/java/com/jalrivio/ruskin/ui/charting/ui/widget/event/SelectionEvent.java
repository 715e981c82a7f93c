package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

import org.eclipse.swt.widgets.Composite;

/**
 * Event fired when a chart component has been selected.
 */
public class SelectionEvent extends EventObject {
    private static final long serialVersionUID = -5896337288531717261L;

    final Object target;

    public SelectionEvent(Composite source, Object target) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);

        this.target = target;
    }

    /**
     * @return the target node which has been selected
     */
    public Object getTarget() {
        return target;
    }
}
