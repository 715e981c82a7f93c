package com.jalrivio.ruskin.ui.charting.ui.widget.behaviour;

import java.util.EnumSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Event;

/**
 * Represents virtual button states, and enables states to be compared to
 * event and bitmask inputs.
 *
 */
public enum ButtonState {
	BUTTON1,
	BUTTON2,
	BUTTON3,
	BUTTON4,
	SHIFT,
	CONTROL,
	ALT,
	COMMAND;

	private static final Set<ButtonState> STATE_NONE = EnumSet.noneOf(ButtonState.class);
	private static final Set<ButtonState> STATE_BUTTON1 = EnumSet.of(ButtonState.BUTTON1);
	private static final Set<ButtonState> STATE_SHIFT_BUTTON1 = EnumSet.of(ButtonState.BUTTON1, ButtonState.SHIFT);
	private static final Set<ButtonState> STATE_CONTROL_BUTTON1 = EnumSet.of(ButtonState.BUTTON1, ButtonState.CONTROL);
	private static final Set<ButtonState> STATE_CONTROL_SHIFT_BUTTON1 = EnumSet.of(ButtonState.BUTTON1,
		ButtonState.CONTROL, ButtonState.SHIFT);
	private static final Set<ButtonState> STATE_ALT_BUTTON1 = EnumSet.of(ButtonState.BUTTON1, ButtonState.ALT);
	private static final Set<ButtonState> STATE_COMMAND_BUTTON1 = EnumSet.of(ButtonState.BUTTON1, ButtonState.COMMAND);
	private static final Set<ButtonState> STATE_BUTTON2 = EnumSet.of(ButtonState.BUTTON2);
	private static final Set<ButtonState> STATE_SHIFT_BUTTON2 = EnumSet.of(ButtonState.BUTTON2, ButtonState.SHIFT);
	private static final Set<ButtonState> STATE_CONTROL_SHIFT_BUTTON3 = EnumSet.of(ButtonState.BUTTON3,
		ButtonState.CONTROL, ButtonState.SHIFT);
	private static final Set<ButtonState> STATE_BUTTON3 = EnumSet.of(ButtonState.BUTTON3);
	private static final Set<ButtonState> STATE_BUTTONS = EnumSet.of(BUTTON1, BUTTON2, BUTTON3, BUTTON4);

	/**
	 * Equal sizes plus containment amounts to set equality. A null second set is false. The first
	 * set must not be null.
	 */
	private static boolean areEqual(final Set<ButtonState> set1, final Set<ButtonState> set2) {
		if (set2 == null) {
			return false;
		}

		if ((set1.size() != set2.size()) || !set1.containsAll(set2)) {
			return false;
		}

		return true;
	}

	/**
	 * The event's button number is folded into the state mask, so the pressed button is counted as
	 * well as the modifiers. Only buttons 1 to 3 are mapped this way. For example, button 1 with
	 * mask SWT.SHIFT gives {BUTTON1, SHIFT}.
	 */
	private static Set<ButtonState> getFromButtonAndMask(final int button, final int mask) {
		return getFromStateMask(mask |
			(button == 1 ? SWT.BUTTON1 : 0) |
			(button == 2 ? SWT.BUTTON2 : 0) |
			(button == 3 ? SWT.BUTTON3 : 0));
	}

	public static Set<ButtonState> getFromEvent(final Event e) {
		if (e == null) {
			// STATE_NONE is one shared instance, and callers must not modify the returned set.
			return STATE_NONE;
		}

		return getFromButtonAndMask(e.button, e.stateMask);
	}

	public static Set<ButtonState> getFromEvent(final KeyEvent e) {
		if (e == null) {
			return STATE_NONE;
		}

		// Key events carry no button, so only the modifier bits count.
		return getFromButtonAndMask(0, e.stateMask);
	}

	public static Set<ButtonState> getFromEvent(final MouseEvent e) {
		if (e == null) {
			return STATE_NONE;
		}

		return getFromButtonAndMask(e.button, e.stateMask);
	}

	/**
	 * Converts the generified <code>e</code> object to a member of the
	 * {@link ButtonState} enum set.
	 * @param e
	 *         An object of class {@link Event}, {@link MouseEvent} or {@link KeyEvent};
	 *         or indeed any other object type. Passing types other than the relevant SWT classes
	 *         will result in an empty EnumSet being returned.
	 * @return
	 *         The {@link Set} of {@link ButtonState} values held by the event.
	 */
	public static Set<ButtonState> getFromEvent(final Object e) {
		// Event is tested first, then MouseEvent, then KeyEvent. Null or any other type falls
		// through to a new empty set.
		if (e instanceof Event) {
			return getFromEvent((Event) e);
		} else if (e instanceof MouseEvent) {
			return getFromEvent((MouseEvent) e);
		} else if (e instanceof KeyEvent) {
			return getFromEvent((KeyEvent) e);
		} else {
			return EnumSet.noneOf(ButtonState.class);
		}
	}

	/**
	 * <p>Converts the bitwise <code>stateMask</code> associated with SWT mouse/
	 * keyboard events to a {@link Set} of {@link ButtonState} objects.</p>
	 * <p>It only checks for the <code>SWT.BUTTON1</code> to <code>SWT.BUTTON4</code>,
	 * <code>SWT.SHIFT</code>, <code>SWT.CTRL</code>, <code>SWT.ALT</code> and
	 * <code>SWT.COMMAND</code> bits; other bits are ignored.</p>
	 * @param stateMask
	 *         A bitwise integer to be converted:
	 * @return
	 *         A new {@link Set} of {@link ButtonState} values.
	 */
	public static Set<ButtonState> getFromStateMask(final int stateMask) {
		// A fresh set is built on each call, so callers may modify it.
		EnumSet<ButtonState> set = EnumSet.noneOf(ButtonState.class);

		if ((stateMask & SWT.BUTTON1) != 0) {
			set.add(ButtonState.BUTTON1);
		}

		if ((stateMask & SWT.BUTTON2) != 0) {
			set.add(ButtonState.BUTTON2);
		}

		if ((stateMask & SWT.BUTTON3) != 0) {
			set.add(ButtonState.BUTTON3);
		}

		if ((stateMask & SWT.BUTTON4) != 0) {
			set.add(ButtonState.BUTTON4);
		}

		if ((stateMask & SWT.CTRL) != 0) {
			set.add(ButtonState.CONTROL);
		}

		if ((stateMask & SWT.SHIFT) != 0) {
			set.add(ButtonState.SHIFT);
		}

		if ((stateMask & SWT.ALT) != 0) {
			set.add(ButtonState.ALT);
		}

		if ((stateMask & SWT.COMMAND) != 0) {
			set.add(ButtonState.COMMAND);
		}

		return set;
	}

	/**
	 * <p>Returns the {@link Set} of {@link ButtonState} objects that represent the
	 * given <code>armedState</code> without any {@link #BUTTON1}, {@link #BUTTON2}, {@link #BUTTON3} or
	 * {@link #BUTTON4} elements.</p>
	 *
	 * @param armedState
	 * @return A new {@link Set} holding only the modifier states of <code>armedState</code>.
	 */
	public static Set<ButtonState> getPrimedSet(final Set<ButtonState> armedState) {
		// Only the modifiers are kept. For example, {BUTTON1, CONTROL} gives {CONTROL}. The
		// argument must not be null.
		Set<ButtonState> state = EnumSet.noneOf(ButtonState.class);

		armedState.forEach(s -> {
			if (!STATE_BUTTONS.contains(s)) {
				state.add(s);
			}
		});

		return state;
	}

	/**
	 * Returns an empty Set
	 * 
	 * @return Empty {@link Set} of {@link ButtonState} values.
	 */
	public static Set<ButtonState> getSet() {
		return EnumSet.noneOf(ButtonState.class);
	}

	/**
	 * Basic factory method for building a {@link Set} of {@link ButtonState} values.
	 *
	 * @param buttonState
	 *         The first entry in the created {@link Set}.
	 * @return A new {@link Set} of {@link ButtonState} values.
	 */
	public static Set<ButtonState> getSet(final ButtonState buttonState) {
		return EnumSet.of(buttonState);
	}

	/**
	 * Basic factory method for building a {@link Set} of {@link ButtonState} values.
	 * @param buttonState1
	 *         The first entry in the created {@link Set}.
	 * @param buttonStates
	 *         Additional {@link ButtonState} elements to be added to the {@link Set}.
	 * @return A new {@link Set} of {@link ButtonState} values.
	 */
	public static Set<ButtonState> getSet(final ButtonState buttonState1, final ButtonState... buttonStates) {
		// EnumSet.of collapses duplicates, so repeating a value yields a single entry.
		return EnumSet.of(buttonState1, buttonStates);
	}

	/**
	 * Returns whether a given state is exactly equal to an ALT + BUTTON1 press.
	 *
	 * @param set
	 *         The {@link Set} to be tested against {@link #STATE_ALT_BUTTON1}.
	 * @return True if the given <code>set</code> precisely matches ALT + BUTTON1.
	 */
	public static boolean isAltButton1(final Set<ButtonState> set) {
		return areEqual(STATE_ALT_BUTTON1, set);
	}

	/**
	 * Returns whether a given state is a chart annotation modifier.
	 *
	 * @param set
	 *         The {@link Set} to be tested against Shift and Control.
	 * @return True if the given <code>set</code> precisely matches Shift and Control held.
	 */
	public static boolean isAnnotationModifier(final Set<ButtonState> set) {
		// Exactly Shift and Control must be held, with no mouse button.
		return areEqual(EnumSet.of(SHIFT, CONTROL), set);
	}

	/**
	 * Returns whether a given state is exactly equal to a BUTTON1 press.
	 *
	 * @param set
	 *         The {@link Set} to be tested.
	 * @return True if the given <code>set</code> precisely matches BUTTON1.
	 */
	public static boolean isButton1(final Set<ButtonState> set) {
		return areEqual(STATE_BUTTON1, set);
	}

	/**
	 * Returns whether a given state is exactly equal to a BUTTON2 press.
	 *
	 * @param set
	 *         The {@link Set} to be tested.
	 * @return True if the given <code>set</code> precisely matches BUTTON2.
	 */
	public static boolean isButton2(final Set<ButtonState> set) {
		return areEqual(STATE_BUTTON2, set);
	}

	/**
	 * Returns whether a given state is exactly equal to a BUTTON3 press.
	 *
	 * @param set
	 *         The {@link Set} to be tested.
	 * @return True if the given <code>set</code> precisely matches BUTTON3.
	 */
	public static boolean isButton3(final Set<ButtonState> set) {
		return areEqual(STATE_BUTTON3, set);
	}

	/**
	 * <p>Returns true if the given <code>set</code> matches {@link #STATE_COMMAND_BUTTON1}
	 * exactly, which holds COMMAND and BUTTON1.</p>
	 * @param set
	 * @return True if the given {@link Set} matches {@link #STATE_COMMAND_BUTTON1} exactly.
	 */
	public static boolean isCommandButton1(final Set<ButtonState> set) {
		return areEqual(STATE_COMMAND_BUTTON1, set);
	}

	/**
	 * <p>Returns true if the given <code>set</code> contains a <code>CONTROL</code> button,
	 * and <strong>no others</strong>.</p>
	 * <p>This is different to {@link #isControlButton1(Set)}, which will be true only if
	 * control and button1 are pressed at the same time.</p>
	 *
	 * @param set
	 * @return True if CONTROL is pressed on its own.
	 */
	public static boolean isControl(final Set<ButtonState> set) {
		// Control held with any button gives false.
		return areEqual(EnumSet.of(ButtonState.CONTROL), set);
	}

	/**
	 * <p>Returns true if the given <code>set</code> matches <code>CONTROL+BUTTON1</code> exactly.</p>
	 * <p>It must only contain CONTROL and Button1, and nothing else.</p>
	 * @param set
	 * @return True if the given {@link Set} matches CONTROL + BUTTON1 exactly.
	 */
	public static boolean isControlButton1(final Set<ButtonState> set) {
		return areEqual(STATE_CONTROL_BUTTON1, set);
	}

	/**
	 * <p>Returns true if the given <code>set</code> is exactly SHIFT+CONTROL+BUTTON1.</p>
	 * @param set
	 * @return True if the given {@link Set} matches SHIFT + CONTROL + BUTTON1 exactly.
	 */
	public static boolean isControlShiftButton1(final Set<ButtonState> set) {
		return areEqual(STATE_CONTROL_SHIFT_BUTTON1, set);
	}

	/**
	 * <p>Returns true if the given <code>set</code> is exactly SHIFT+CONTROL+BUTTON3.</p>
	 * @param set
	 * @return True if the given {@link Set} matches SHIFT + CONTROL + BUTTON3 exactly.
	 */
	public static boolean isControlShiftButton3(final Set<ButtonState> set) {
		return areEqual(STATE_CONTROL_SHIFT_BUTTON3, set);
	}

	/**
	 * Returns whether the given state matches an empty {@link Set}.
	 *
	 * @param set
	 *         The {@link Set} to be tested.
	 * @return True if the given {@link Set} is empty.
	 */
	public static boolean isNone(final Set<ButtonState> set) {
		// Only a set with no states matches. A null set gives false.
		return areEqual(STATE_NONE, set);
	}

	/**
	 * <p>Returns true if the given <code>set</code> contains a <code>SHIFT</code> button,
	 * and <strong>no others</strong> (and particularly, does not contain any
	 * {@link #BUTTON1} values).</p>
	 * <p>This is different to {@link #isShiftButton1(Set)}, which will be true only if
	 * shift and button1 are pressed at the same time.</p>
	 *
	 * @param set
	 * @return True if SHIFT is pressed on its own.
	 */
	public static boolean isShift(final Set<ButtonState> set) {
		return areEqual(EnumSet.of(ButtonState.SHIFT), set);
	}

	/**
	 * <p>Returns true if the given <code>set</code> matches <code>SHIFT+BUTTON1</code> exactly.</p>
	 * <p>This will return false if <strong>anything at all</strong> besides SHIFT
	 * and BUTTON1 are pressed simultaneously.</p>
	 * @param set
	 * @return True if the given {@link Set} matches SHIFT + BUTTON1 exactly.
	 */
	public static boolean isShiftButton1(final Set<ButtonState> set) {
		return areEqual(STATE_SHIFT_BUTTON1, set);
	}

	/**
	 * <p>Returns true if the given <code>set</code> matches <code>SHIFT+BUTTON2</code> exactly.</p>
	 * <p>This will return false if <strong>anything at all</strong> besides SHIFT
	 * and BUTTON2 are pressed simultaneously.</p>
	 * @param set
	 * @return True if the given {@link Set} matches SHIFT + BUTTON2 exactly.
	 */
	public static boolean isShiftButton2(final Set<ButtonState> set) {
		return areEqual(STATE_SHIFT_BUTTON2, set);
	}
}
