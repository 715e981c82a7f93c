package com.jalrivio.ruskin.ui.charting.ui.widget.behaviour;

import java.util.EnumSet;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * A mouse down, drag, then mouse up triggered top-level {@link Behaviour}.
 *
 */
public class DragBehaviour extends Behaviour {

	public interface DragBehaviourProvider {
		/**
		 * <p>Called when a drag event is triggered (when the behaviour becomes
		 * armed on a {@link SWT#MouseDown} event fired by the user).</p>
		 * <p>The previous and current positions will have
		 * the same point values.</p>
		 *
		 * @param e
		 *         The originating {@link Event}.
		 */
		default void beginDrag(final Event e) {}

		/**
		 * <p>Called when the drag ends: that is, if the behaviour
		 * is armed, and a {@link SWT#MouseUp} is intercepted.</p>
		 *
		 * @param e
		 *         The originating {@link Event}.
		 */
		default void finishDrag(final Event e) {}

		/**
		 * <p>Called when the mouse moves while the behaviour is armed, after the
		 * {@link #beginDrag(Event)} method call.</p>
		 *
		 * @param e
		 *         The originating {@link Event}.
		 */
		default void updateDrag(final Event e) {}
	}

	private static final Logger LOG = Logger.getLogger(DragBehaviour.class);

	/**
	 * These points are mutated in place, and the getters return these same instances rather than
	 * copies.
	 */
	private final Point anchor  = new Point(0, 0);
	private final Point current = new Point(0, 0);
	private final Point previous = new Point(0, 0);
	private final DragBehaviourProvider provider;

	public DragBehaviour(final DragBehaviourProvider provider) {
		this(EnumSet.of(ButtonState.BUTTON1), provider);
	}

	public DragBehaviour(final EnumSet<ButtonState> armingState,
		final DragBehaviourProvider provider)
	{
		this(armingState, -1, provider);
	}

	public DragBehaviour(final EnumSet<ButtonState> armingState, final int cursor,
		final DragBehaviourProvider provider)
	{
		super(armingState, cursor);
		this.provider = Objects.requireNonNull(provider);
	}

	/**
	 * <p>Internal method used to release the mouse capture and disengage the behaviour.</p>
	 *
	 * @param event
	 *         A new {@link Event} instance triggered by SWT.
	 */
	private void disarm(final Event event) {
		try {
			// Capture is released only on a live widget. The finally block disarms even if the
			// release fails.
			if ((event != null) && (event.widget != null) && !event.widget.isDisposed()) {
				((Control) event.widget).setCapture(false);
			}
		} finally {
			setArmed(false);
		}
	}

	/**
	 * <p>Gets the absolute difference between the {@link #current} position
	 * and the {@link #anchor} position.</p>
	 *
	 * @return The absolute difference between the anchor ({@link #mouseDown(Event)})
	 *         and the current position.
	 */
	public final Point getAbsoluteDelta() {
		// Despite the name, this is a signed total offset from the anchor, not a magnitude. For
		// example, anchor (10,10) and current (25,4) give (15,-6).
		return new Point(current.x - anchor.x, current.y - anchor.y);
	}

	/**
	 * Gets the value of the anchor {@link Point}.
	 *
	 * @return The {@link Point} coordinates of the position where the user clicked.
	 */
	public final Point getAnchor() {
		return anchor;
	}

	/**
	 * Gets the current cursor {@link Point} coordinates.
	 *
	 * @return The {@link Point} coordinates of the current position of the mouse.
	 */
	public final Point getCurrent() {
		return current;
	}

	/**
	 * Gets the difference between the <strong>current</strong>
	 * {@link #current} position, and the {@link #previous} position.
	 *
	 * @return The difference between the current and the previous positions.
	 */
	public final Point getDelta() {
		// This is the step since the last update, which is zero at beginDrag.
		return new Point(current.x - previous.x, current.y - previous.y);
	}

	/**
	 * Gets the previous cursor {@link Point} coordinates.
	 *
	 * @return The {@link Point} coordinates of the previous position of the mouse.
	 */
	public final Point getPrevious() {
		return previous;
	}

	/**
	 * Handles the {@link SWT#MouseDown} event, when the user presses the mouse down in the chart control area.
	 *
	 * @param event
	 *         A new {@link Event} instance triggered by SWT.
	 */
	private final void mouseDown(final Event event) {
		try {
			// Capturing the mouse keeps move and up events coming to this control when the pointer
			// leaves it.
			if (checkAndArm(event)) {
				((Control) event.widget).setCapture(true);

				anchor.x = event.x;
				anchor.y = event.y;
				// Current is preset to the press point so that updateCurrentPosition copies it
				// into previous. As a result, anchor, previous and current are all equal at
				// beginDrag.
				current.x = event.x;
				current.y = event.y;

				updateCurrentPosition(event);
				provider.beginDrag(event);
			}
		} catch (final Throwable t) {
			LOG.error(t.getMessage(), t);
			// A failure while starting the drag disarms and releases capture, so no half-started
			// drag remains.
			disarm(event);
		}
	}

	/**
	 * <p>Handles the {@link SWT#MouseMove} event, which triggers an update to
	 * the {@link #current} value, provided the behaviour is in an armed
	 * state.</p>
	 *
	 * @param event
	 *         A new {@link Event} instance triggered by SWT.
	 */
	private final void mouseMove(final Event event) {
		try {
			// Moves are ignored unless armed, so hovering never calls updateDrag.
			if (isArmed()) {
				updateCurrentPosition(event);
				provider.updateDrag(event);
			}
		} catch (final Throwable t) {
			LOG.error(t.getMessage(), t);
			disarm(event);
		}
	}

	/**
	 * Handles the {@link SWT#MouseUp} event, before calling the
	 * {@link DragBehaviourProvider#finishDrag(Event)} method provided by
	 * the {@link #provider} instance, and firing appropriate cleanup actions.
	 *
	 * @param event
	 *         A new {@link Event} instance triggered by SWT.
	 */
	private final void mouseUp(final Event event) {
		try {
			// finishDrag runs only for an armed drag. Capture is released and the behaviour
			// disarmed in every case.
			if (isArmed()) {
				updateCurrentPosition(event);
				provider.finishDrag(event);
			}
		} catch (final Throwable t) {
			LOG.error(t.getMessage(), t);
		} finally {
			disarm(event);
		}
	}

	@Override
	public final void register(final Control control) {
		control.addListener(SWT.MouseUp, this::mouseUp);
		control.addListener(SWT.MouseDown, this::mouseDown);
		control.addListener(SWT.MouseMove, this::mouseMove);
	}

	/**
	 * Called to simply update the internal positioning state of the
	 * {@link #current} and {@link #previous} variables.
	 *
	 * @param event
	 *         A new {@link Event} instance triggered by SWT.
	 */
	private void updateCurrentPosition(final Event event) {
		previous.x = current.x;
		previous.y = current.y;
		current.x = event.x;
		current.y = event.y;
	}
}
