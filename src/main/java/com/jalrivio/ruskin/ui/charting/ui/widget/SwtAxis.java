/*
 * Turns mouse gestures over a chart axis into chart events for its subscribers. A double-click
 * publishes an autorange event, a button-1 drag publishes pan events, a shift plus button-1 drag
 * publishes zoom events centred on the press point, and the wheel publishes zoom events at the
 * pointer. The mouse listeners are static and shared by every axis, so all drag state lives on the
 * widget taken from event.widget. Display-wide key filters keep the cursor in step with modifier
 * keys and are removed on dispose.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.ui.charting.event.AutorangeEvent;
import com.jalrivio.ruskin.ui.charting.event.PanEvent;
import com.jalrivio.ruskin.ui.charting.event.ZoomEvent;
import com.jalrivio.ruskin.ui.charting.ui.widget.behaviour.ButtonState;
import com.jalrivio.ruskin.ui.event.EventPublisher;
import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class SwtAxis extends Composite implements EventPublisher {

	/**
	 * The two steps are reciprocal, so one step out followed by one step in returns to the same
	 * scale (100/90 * 90/100 = 1).
	 */
	private static final double ZOOM_OUT_FACTOR = (100d / 90d);
	private static final double ZOOM_IN_FACTOR  = (90d  / 100d);

	private static final SafeSwtEventListener MOUSE_DOUBLE_CLICK_LISTENER = event -> {
		((SwtAxis)event.widget).publish(new AutorangeEvent((SwtAxis)event.widget, true));
	};

	private static final SafeSwtEventListener MOUSE_DOWN_LISTENER = event -> {
		final SwtAxis widget = (SwtAxis)event.widget;
		final Set<ButtonState> state = ButtonState.getFromEvent(event);

		if (ButtonState.isButton1(state)) {
			widget.panning = true;
		} else if (ButtonState.isShiftButton1(state)) {
			widget.zooming = true;
		}

		// The press point sets both points: anchor stays fixed as the zoom centre for the whole
		// drag, and last is moved on by each move event.
		widget.last.x = widget.anchor.x = event.x;
		widget.last.y = widget.anchor.y = event.y;

		widget.updateCursor(event.stateMask);
	};

	private static final SafeSwtEventListener MOUSE_UP_LISTENER = event -> {
		final SwtAxis widget = (SwtAxis)event.widget;

		// Any release ends both gestures, whichever button started them.
		widget.panning = false;
		widget.zooming = false;

		widget.updateCursor(event.stateMask);
	};

	private static final SafeSwtEventListener MOUSE_MOVE_LISTENER = event -> {
		final SwtAxis widget = (SwtAxis)event.widget;
		// The deltas are measured from the previous move, not from the press, so each event is one
		// small step.
		final int dx = event.x - widget.last.x;
		final int dy = event.y - widget.last.y;

		if (widget.panning) {
			widget.publish(new PanEvent(widget, widget.last, new Point(event.x, event.y)));
		} else if (widget.zooming) {
			// Only the direction counts, not the distance. Dragging right (dx > 0) gives 0.9
			// horizontally, and dragging up (dy < 0, as screen y grows downward) gives 0.9
			// vertically; a zero delta gives 1.0, which leaves that axis unchanged.
			final double px = (dx == 0) ? 1.0 : ((dx > 0) ? ZOOM_IN_FACTOR : ZOOM_OUT_FACTOR);
			final double py = (dy == 0) ? 1.0 : ((dy < 0) ? ZOOM_IN_FACTOR : ZOOM_OUT_FACTOR);

			widget.publish(new ZoomEvent(widget, widget.anchor, px, py, false));
		}

		widget.last.x = event.x;
		widget.last.y = event.y;

		widget.updateCursor(event.stateMask);
	};

	private static final SafeSwtEventListener MOUSE_WHEEL_LISTENER = event -> {
		final SwtAxis widget = (SwtAxis)event.widget;
		// A positive count gives 0.9 and a negative one gives 100/90, applied equally to both axes
		// around the pointer.
		final double percent = (event.count == 0) ? 1.0 : ((event.count > 0) ? ZOOM_IN_FACTOR : ZOOM_OUT_FACTOR);

		widget.publish(new ZoomEvent(widget, new Point(event.x, event.y), percent, percent, true));
	};

	private final SafeSwtEventListener keyDownListener = event -> {
		// SWT reports stateMask as it was before the event, so the pressed modifier's key code,
		// which equals its mask bit, is OR-ed in to show the new state at once.
		final int stateMask = event.stateMask | event.keyCode;
		updateCursor(stateMask);
	};

	private final SafeSwtEventListener keyUpListener = event -> {
		// For the same reason the released key's bit is cleared, because stateMask still includes
		// it.
		final int stateMask = event.stateMask & ~event.keyCode;
		updateCursor(stateMask);
	};

	private final Set<EventSubscriber> subscribers = new HashSet<>();

	private final Point anchor = new Point(0, 0);
	private final Point last   = new Point(0, 0);

	private boolean panning = false;
	private boolean zooming = false;

	public SwtAxis(Composite parent, int style) {
		super(parent, style | SWT.TRANSPARENT | SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
		super.setBackground(getDisplay().getSystemColor(SWT.COLOR_TRANSPARENT));

		addListener(SWT.MouseDoubleClick,         MOUSE_DOUBLE_CLICK_LISTENER);
		addListener(SWT.MouseDown,                MOUSE_DOWN_LISTENER);
		addListener(SWT.MouseUp,                  MOUSE_UP_LISTENER);
		addListener(SWT.MouseMove,                MOUSE_MOVE_LISTENER);
		addListener(SWT.MouseWheel,               MOUSE_WHEEL_LISTENER);
		getDisplay().addFilter(SWT.KeyDown,       keyDownListener);
		getDisplay().addFilter(SWT.KeyUp,         keyUpListener);

		// If the filters were not removed, the display would keep calling updateCursor on a
		// disposed widget, where checkWidget throws.
		addListener(SWT.Dispose, (SafeSwtEventListener) event -> {
			subscribers.clear();
			getDisplay().removeFilter(SWT.KeyDown, keyDownListener);
			getDisplay().removeFilter(SWT.KeyUp,   keyUpListener);
		});
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
	}

	// ============================================================================================
	// EventPublisher
	// ============================================================================================

	@Override
	public Set<EventSubscriber> getSubscribers() {
		return subscribers;
	}

	// ============================================================================================
	// SwtAxis
	// ============================================================================================

	public void updateCursor(int stateMask) {
		checkWidget();

		final Set<ButtonState> state = ButtonState.getFromStateMask(stateMask);

		// Panning is checked before zooming, so the hand cursor stays during a pan. The zoom
		// cursor follows the axis shape: a 400x30 axis gets the left-right cursor and a 30x400
		// axis gets the up-down cursor.
		if (panning || ButtonState.isNone(state) || ButtonState.isButton1(state)) {
			setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		} else if (zooming || ButtonState.isShift(state) || ButtonState.isShiftButton1(state)) {
			setCursor(getDisplay().getSystemCursor((getSize().x > getSize().y) ? SWT.CURSOR_SIZEWE : SWT.CURSOR_SIZENS));
		} else {
			setCursor(null);
		}
	}
}
