package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import com.jalrivio.ruskin.ui.charting.ui.widget.behaviour.ButtonState;

import java.util.Collections;
import java.util.EventObject;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;

/**
 * Event fired when performing a double click on a chart component.
 */
public class DoubleClickEvent extends EventObject {
    private static final long serialVersionUID = -846622277132816700L;

    private final Object           target;
    private final Set<ButtonState> state;
    private final int              x;
    private final int              y;

    public DoubleClickEvent(Composite source, Object target, Set<ButtonState> state, int x, int y) {
        super(source);

        this.target = target;

        // A read-only view over the caller's set; later changes to that set still show through it.
        this.state = Collections.unmodifiableSet(state);

        this.x = x;
        this.y = y;
    }

    /**
     * @return the set of button state information for the event
     */
    public Set<ButtonState> getState() {
        return state;
    }

    /**
     * @return the target node which received the event
     */
    public Object getTarget() {
        return target;
    }

    /**
     * @return index x location
     */
    public int getX() {
        return x;
    }

    /**
     * @return index y location
     */
    public int getY() {
        return y;
    }
}
