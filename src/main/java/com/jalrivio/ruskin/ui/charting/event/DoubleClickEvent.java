/*
 * Describes a double click on a chart composite: the object that was hit, the button state set,
 * and the pointer position.
 */
package com.jalrivio.ruskin.ui.charting.event;

import com.jalrivio.ruskin.ui.charting.ui.widget.behaviour.ButtonState;

import java.util.Collections;
import java.util.EventObject;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;

public class DoubleClickEvent extends EventObject {
	private static final long serialVersionUID = -846622277132816700L;

	private final Object target;
	private final Set<ButtonState> state;
	
	private final int x;
    private final int y;

	public DoubleClickEvent(Composite source, Object target, Set<ButtonState> state, int x, int y) {
		super(source);
		this.target = target;
		// This is a read-only view of the caller's set: changes to that set still show, and a null
		// set throws NullPointerException.
		this.state = Collections.unmodifiableSet(state);
		this.x = x;
        this.y = y;
	}

	public Set<ButtonState> getState() {
		return state;
	}

	public Object getTarget() {
		return target;
	}
	
	public int getX() {
        return x;
    }
    
    public int getY() {
        return y;
    }
}
