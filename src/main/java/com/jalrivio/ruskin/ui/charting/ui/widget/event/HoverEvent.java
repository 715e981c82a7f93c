package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

import org.eclipse.swt.widgets.Composite;

/**
 * Event fired when mouse hovers above a chart component.
 */
public class HoverEvent extends EventObject {
    private static final long serialVersionUID = 3246266651420773200L;

    final Object target;

    public HoverEvent(Composite source, Object target) {
        super(source);

        this.target = target;
    }

    /**
     * @return the target node which received the mouse event
     */
    public Object getTarget() {
        return target;
    }
}
