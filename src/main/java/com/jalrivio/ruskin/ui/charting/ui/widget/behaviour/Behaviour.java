package com.jalrivio.ruskin.ui.charting.ui.widget.behaviour;

import java.util.EnumSet;
import java.util.Set;

import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * <p>The <code>Behaviour</code> class is an abstract class that can be used to
 * quickly implement a single atomic, reusable unit of functionality.</p>
 *
 * <p>The <code>Behaviour</code> class facilitates communication between a physical
 * input device (mouse or keyboard) and a piece of uniquely defined logic.</p>
 *
 * <p>Behaviours register themselves against {@link Control} instances using the
 * {@link #register(Control)} method, which in turn listens out for the appropriate
 * physical input events (they are automatically added as listeners on the control).</p>
 *
 * <p>New <code>Behaviour</code> implementations should use the appropriate
 * checking methods (such as {@link #isArmingState(Event)} to check whether a
 * received {@link Event} passesses any required checks.</p>
 *
 * @see ClickBehaviour
 * @see DragBehaviour
 */
public abstract class Behaviour {

	/** A {@link Set} of {@link ButtonState} objects that will trigger this behaviour. */
	private final Set<ButtonState> armingState;

	/**
	 * A {@link Set} of {@link ButtonState} objects that will be needed to detect the input state.
	 * The detecting state is the same as the arming state, with all button states removed.
	 */
	private final Set<ButtonState> detectingState;

	/** The SWT cursor constant, to be displayed while this behaviour is engaged. */
	private int cursor;

	/** A value indicating whether or not this behaviour is currently engaged. */
	private boolean armed = false;

	/**
	 * A cursor of -1 means no cursor. getCursorToDisplay returns null for any value not above
	 * zero.
	 */
	public Behaviour(final Set<ButtonState> armingState) {
		this(armingState, -1);
	}

	public Behaviour(final Set<ButtonState> armingState, final int cursor) {
		this.cursor = cursor;
		// The caller's set is copied, so later changes to it do not affect this behaviour.
		// EnumSet.copyOf rejects an empty set that is not itself an EnumSet.
		this.armingState = EnumSet.copyOf(armingState);
		this.detectingState = EnumSet.copyOf(armingState);

		// Only the modifiers remain. For example, {BUTTON1, SHIFT} arms, while {SHIFT} alone is
		// the detecting state.
		detectingState.removeAll(EnumSet.of(ButtonState.BUTTON1, ButtonState.BUTTON2, ButtonState.BUTTON3,
			ButtonState.BUTTON4));
	}

	/**
	 * Checks whether a button-state matches the behaviour's arming button, and
	 * then arms the behaviour if so.
	 *
	 * @param e
	 * @return True if the behaviour is armed.
	 */
	public final boolean checkAndArm(final Event e) {
		// Arm the behaviour, if applicable
		setArmed(isArmingState(e));

		return isArmed();
	}

	/**
	 * Gets the SWT cursor ID to display for this <code>Behaviour</code> instance.
	 *
	 * @return A cursor ID, or -1 if no cursor ID is assigned.
	 */
	public final int getCursor() {
		return cursor;
	}

	public final int getCursor(final Event e) {
		// Returns the cursor while only the modifiers are held or while the behaviour is armed,
		// otherwise -1.
		return (isMatching(e) || isArmed()) ? getCursor() : -1;
	}

	/**
	 * Gets the {@link Cursor} object that represents the cursor ID, as returned by {@link #getCursor()}.
	 *
	 * @return A {@link Cursor} object representing the ID returned by {@link #getCursor()}, or null
	 *         if that ID is not positive.
	 */
	public final Cursor getCursorToDisplay() {
		return (getCursor() > 0) ? Display.getDefault().getSystemCursor(getCursor()) : null;
	}

	/**
	 * Gets whether or not this <code>Behaviour</code> instance is currently armed.
	 *
	 * @return True if this <code>Behaviour</code> instance is currently armed.
	 */
	public final boolean isArmed() {
		return armed;
	}

	/**
	 * Checks whether a {@link ButtonState} matches the behaviour's arming state,
	 * and thus whether associated logic should be armed/triggered.
	 *
	 * @param e
	 * @return True if buttons are at the arming state; otherwise false.
	 */
	public final boolean isArmingState(final Event e) {
		Set<ButtonState> buttons = ButtonState.getFromEvent(e);
		// The match must be exact, so an extra modifier or button prevents arming.
		return buttons.equals(armingState);
	}

	/**
	 * Checks whether a {@link ButtonState} matches the behaviour's detecting state,
	 * and thus should perform an operation.
	 *
	 * @param e
	 * @return True if the button state should be detected
	 */
	public final boolean isDetectingState (final Event e) {
		Set<ButtonState> buttons = ButtonState.getFromEvent(e);
		return buttons.equals(detectingState);
	}
	
	/**
	 * Returns true when the event matches either the detecting or the arming state.
	 * 
	 * @param e Eclipse event
	 * @return True if either state matches
	 */
	public final boolean isMatching (final Event e) {
		return isDetectingState(e) || isArmingState(e);
	}
	
	/**
	  * <p>Registers this behaviour against the given
	  * control, ready for use.</p>
	*
	* @param control
	*/
	public abstract void register(final Control control);

	/**
	 * Sets whether or not this <code>Behaviour</code> instance is currently armed.
	 *
	 * @param armed
	 */
	public final void setArmed(final boolean armed) {
		this.armed = armed;
	}

	/**
	 * Sets the SWT cursor ID to display for this <code>Behaviour</code> instance.
	 *
	 * @param cursor
	 *         A value corresponding to a single <code>SWT.CURSOR_*</code> constant, or a
	 *         value not above zero to resort to the default cursor.
	 */
	public void setCursor(final int cursor) {
		this.cursor = cursor;
	}
}
