/*
 * Describes a click on a chart composite: the object that was hit, the button state set, and the
 * pointer position.
 */
package com.jalrivio.ruskin.ui.charting.event;

import com.jalrivio.ruskin.ui.charting.ui.widget.behaviour.ButtonState;

import java.util.Collections;
import java.util.EventObject;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;

public class ClickEvent extends EventObject {
	private static final long serialVersionUID = -1238154365281503802L;
	
	private final Object target;
	private final Set<ButtonState> state;
	
	private final int x;
	private final int y;

	public ClickEvent(Composite source, Object target, Set<ButtonState> state, int x, int y) {
		super(source);
		this.target = target;
		// The set is wrapped in an unmodifiable view, not copied, so later changes to the caller's
		// set still show through. A null set throws NullPointerException.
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
