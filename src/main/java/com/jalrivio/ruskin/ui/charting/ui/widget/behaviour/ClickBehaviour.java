package com.jalrivio.ruskin.ui.charting.ui.widget.behaviour;

import java.util.EnumSet;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * A mouse down followed by a mouse up inside the bounds of the control.
 *
 */
public class ClickBehaviour extends Behaviour {
	public interface ClickBehaviourProvider {
		/**
		 * <p>Called when a click event is triggered. Should be used to flesh out the
		 * actual behaviour.</p>
		 *
		 * @param e
		 *         The original mouse up {@link Event}.
		 */
		default void click(final Event e) {}

		/**
		 * <p>Called when a <strong>double click</strong> event is triggered: when
		 * the state is the arming state, and a
		 * {@link SWT#MouseDoubleClick} event is fired by SWT.</p>
		 *
		 * @param e
		 *         The originating {@link Event}.
		 */
		default void doubleClick(final Event e) {}
	}

	private static final Logger LOG = Logger.getLogger(ClickBehaviour.class);

	private final ClickBehaviourProvider provider;

	public ClickBehaviour(final ClickBehaviourProvider provider) {
		// By default the behaviour arms on the first button alone, without modifiers.
		this(EnumSet.of(ButtonState.BUTTON1), provider);
	}

	public ClickBehaviour(final EnumSet<ButtonState> armingState,
		final ClickBehaviourProvider provider)
	{
		this(armingState, -1, provider);
	}

	public ClickBehaviour(final EnumSet<ButtonState> armingState, final int cursor,
		final ClickBehaviourProvider provider)
	{
		super(armingState, cursor);
		// A null provider fails here, at construction, rather than on the first click.
		this.provider = Objects.requireNonNull(provider);
	}

	/**
	 * Handles the {@link SWT#MouseDoubleClick} event.
	 *
	 * @param event
	 *         A new {@link Event} instance triggered by SWT.
	 */
	public final void mouseDoubleClick(final Event event) {
		try {
			// A double click arms and fires in one step. The finally block disarms again whatever
			// the outcome.
			if (checkAndArm(event)) {
				provider.doubleClick(event);
			}
		} catch (final Throwable t) {
			LOG.error(t.getMessage(), t);
		} finally {
			setArmed(false);
		}
	}

	/**
	 * Bound internally to {@link SWT#MouseDown} for the attached {@link Behaviour#register(Control)}
	 * method. Checks whether the mouse event <strong>potentially</strong> contains a click event,
	 * and changes the state of the behaviour to take this into account.
	 *
	 * @param e
	 *         A new {@link Event} instance triggered by SWT.
	 */
	public final void mouseDown(final Event e) {
		try {
			// Pressing only arms the behaviour. The click fires on release.
			checkAndArm(e);
		} catch (final Throwable t) {
			LOG.error(t.getMessage(), t);
		}
	}

	/**
	 * <p>Bound internally to {@link SWT#MouseUp} for the attached {@link #register(Control)}
	 * method. Calls the {@link ClickBehaviourProvider#click(Event)} method provided in the
	 * constructor if the behaviour is armed.</p>
	 * <p>The given {@link Event} must not lie outside the bounds of the
	 * control.</p>
	 * @param e
	 *         A new {@link Event} instance triggered by SWT.
	 */
	public final void mouseUp(final Event e) {
		try {
			// getBounds is in parent coordinates, while the event position is relative to the
			// control, so the origin is zeroed. For example, bounds (40,10,100,50) become
			// (0,0,100,50), and a release at (120,5) gives no click.
			Control control = (Control) e.widget;
			Rectangle rect = control.getBounds();
			rect.x = 0;
			rect.y = 0;

			if (isArmed() && rect.contains(e.x, e.y)) {
				provider.click(e);
			}
		} catch (final Throwable t) {
			LOG.error(t.getMessage(), t);
		} finally {
			// The behaviour is always disarmed, so every click needs a fresh press.
			setArmed(false);
		}
	}

	@Override
	public final void register(final Control control) {
		// Listeners are added for each registered control. Registering the same behaviour twice
		// adds them twice.
		control.addListener(SWT.MouseDown, this::mouseDown);
		control.addListener(SWT.MouseUp, this::mouseUp);
		control.addListener(SWT.MouseDoubleClick, this::mouseDoubleClick);
	}
}
