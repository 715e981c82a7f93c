package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.ui.charting.drawable.RoundedRectangleShadowDrawable;
import com.jalrivio.ruskin.ui.charting.event.ResizeEvent;
import com.jalrivio.ruskin.ui.charting.ui.widget.behaviour.ButtonState;
import com.jalrivio.ruskin.ui.event.EventPublisher;
import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public final class SwtThumbnail extends Composite implements EventPublisher {
	private static final int MINIMUM_HANDLE_WIDTH = 2;
	private static final int MAXIMUM_HANDLE_WIDTH = 5;
	private static final int MINIMUM_SEPARATION = 5;
	private static final int ARC_SIZE = 5;
	private static final int SHADOW_SIZE = 5;
	private static final int OUTLINE_ALPHA = 255;
	private static final int HANDLE_FILL_ALPHA = 200;
	private static final int MAIN_FILL_ALPHA = 40;
	/**
	 * Zooming out by 1/0.90 exactly undoes one zoom-in step of 0.90, so alternate wheel turns
	 * return to the same width apart from rounding.
	 */
	private static final double ZOOM_OUT_FACTOR = 1 / 0.90;
	private static final double ZOOM_IN_FACTOR = 0.90;

	private static final SafeSwtEventListener DISPOSE_LISTENER = event -> {
		// Cleanup
		SwtThumbnail widget = (SwtThumbnail) event.widget;
		widget.subscribers.clear();
		// The key filters are registered on the shared Display, not on this widget, so they must
		// be removed here or they outlive the widget and keep calling into it.
		widget.getDisplay().removeFilter(SWT.KeyDown, widget.keyDownListener);
		widget.getDisplay().removeFilter(SWT.KeyUp, widget.keyUpListener);
	};

	private static final SafeSwtEventListener MOUSE_DOWN_LISTENER = event -> {
		// Initialise data
		SwtThumbnail widget = (SwtThumbnail) event.widget;
		Set<ButtonState> state = ButtonState.getFromEvent(event);

		// If left-button pressed
		if (ButtonState.isButton1(state)) {
			// Calculate areas
			int width = widget.getHandleWidth();
			int leftX = widget.lower;
			// The right handle occupies the last handle-width pixels before upper; when the
			// selection is narrow the two handle areas overlap and the left one wins.
			int rightX = widget.upper - width;

			// If cursor on the left handle
			if (event.x >= leftX && event.x <= leftX + width) {
				// Enable left dragging and capture offset
				widget.leftArmed = true;
				// The offset keeps the grab point fixed under the cursor, so the handle does not
				// jump to the pointer on the first move.
				widget.offset = event.x - widget.lower;
				// If cursor on the right handle
			} else if (event.x >= rightX && event.x <= rightX + width) {
				// Enable right dragging and capture offset
				widget.rightArmed = true;
				widget.offset = widget.upper - event.x;
				// If cursor elsewhere
			} else {
				// Enable dragging of the whole selection
				widget.armed = true;
				// If cursor outside the selection
				if (!(event.x >= widget.lower && event.x <= widget.upper)) {
					// Centre the selection on the cursor
					int length = Math.max(SwtThumbnail.MINIMUM_SEPARATION, widget.upper - widget.lower);
					// Centring uses at least MINIMUM_SEPARATION so a zero-width selection still
					// gets a usable range, e.g. a click at x=100 with lower=upper requests 98..102
					// (5/2 rounds down), which constrainRange widens to 98..103.
					widget.setThumbnailSelection(event.x - length / 2, event.x + length / 2, true);
				}
				// Capture offset after modification
				widget.offset = event.x - widget.lower;
			}
		}
	};

	private static final SafeSwtEventListener MOUSE_UP_LISTENER = event -> {
		// Reset drag state
		SwtThumbnail widget = (SwtThumbnail) event.widget;
		widget.armed = false;
		widget.leftArmed = false;
		widget.rightArmed = false;
		widget.offset = 0;
	};

	private static final SafeSwtEventListener MOUSE_MOVE_LISTENER = event -> {
		// Initialise data
		SwtThumbnail widget = (SwtThumbnail) event.widget;
		Set<ButtonState> state = ButtonState.getFromEvent(event);

		// If left mouse button pressed
		if (ButtonState.isButton1(state)) {
			// Copy the existing data
			int lower = widget.lower;
			int upper = widget.upper;

			// If left handle armed
			if (widget.leftArmed) {
				// Compute start value
				lower = Math.min(event.x - widget.offset, widget.upper - SwtThumbnail.MINIMUM_SEPARATION);
				// If right handle armed
			} else if (widget.rightArmed) {
				// Compute stop value
				upper = Math.max(event.x + widget.offset, widget.lower + SwtThumbnail.MINIMUM_SEPARATION);
				// If the whole selection is armed (performing a drag)
			} else if (widget.armed) {
				// Compute width
				int length = Math.max(SwtThumbnail.MINIMUM_SEPARATION, upper - lower);
				// Move the selection, keeping its width
				lower = event.x - widget.offset;
				// The width is held fixed while dragging; constrainRange then slides the range
				// back inside the widget rather than shrinking it at an edge.
				upper = lower + length;
			}

			// Update the thumbnail with the new selection
			widget.setThumbnailSelection(lower, upper, true);
		} else {
			// Reset drag state
			widget.armed = false;
			widget.leftArmed = false;
			widget.rightArmed = false;

			// Without a button held, moving only updates the pointer shape.
			widget.updateCursorFromEvent(event.stateMask, event.x, event.y);
		}
	};

	private static final SafeSwtEventListener MOUSE_WHEEL_LISTENER = event -> {
		// Initialise data
		SwtThumbnail widget = (SwtThumbnail) event.widget;

		// If cursor between left and right edge
		if (event.x > widget.lower && event.x < widget.upper) {
			// Calculate width and percentages
			int length = widget.upper - widget.lower;
			// lp is the fraction of the selection left of the cursor, so the point under the
			// cursor stays put while zooming. For lower=0, upper=100, x=25 and zoom in: lp=0.25
			// and the new range is 2.5..92.5, rounded to 3..93 (Math.round rounds half up).
			double lp = ((double) (event.x - widget.lower)) / length;
			double tp = 1 - lp;
			// Calculate adjust factor
			double factor = event.count > 0 ? SwtThumbnail.ZOOM_IN_FACTOR : SwtThumbnail.ZOOM_OUT_FACTOR;
			// Adjust upper and lower limit
			double lower = event.x - factor * lp * length;
			double upper = event.x + factor * tp * length;

			// Apply modification
			widget.setThumbnailSelection((int) Math.round(lower), (int) Math.round(upper), true);
		}
	};

	private static final SafeSwtEventListener PAINT_LISTENER = event -> {
		// Initialise data
		SwtThumbnail widget = (SwtThumbnail) event.widget;
		event.gc.setAdvanced(true);
		int width = widget.getHandleWidth();

		// Paint shadow and thumbnail
		Rectangle rect = widget.getBounds();
		rect.x = widget.lower;
		// The width is widened by the shadow size so the shadow drawable covers the offset; the
		// body and handles subtract it again below.
		rect.width = Math.max(MINIMUM_SEPARATION, widget.upper - widget.lower) + widget.shadowSize;
		rect.y = 0;
		rect.height += widget.shadowSize;

		GC gc = event.gc;
		gc.setAdvanced(true);

		Color background = gc.getBackground();
		int alpha = gc.getAlpha();
		gc.setBackground(widget.background);

		// Paint drop shadow
		if (widget.shadowSize > 0) {
			new RoundedRectangleShadowDrawable().draw(gc, rect, widget.shadowSize, widget.arcSize);
		}

		// Paint content
		gc.setAlpha(widget.fillAlpha);
		// The shadow is drawn first and the body over it, so the shadow shows only around the
		// edges.
		gc.fillRoundRectangle(rect.x, rect.y, rect.width, rect.height - widget.shadowSize, widget.arcSize, widget.arcSize);

		// Paint handles
		gc.setAlpha(widget.handleFillAlpha);
		gc.fillRoundRectangle(rect.x, rect.y, width, rect.height - widget.shadowSize, widget.arcSize, widget.arcSize);
		gc.fillRoundRectangle(rect.x + rect.width - width - widget.shadowSize, rect.y, width, rect.height - widget.shadowSize, widget.arcSize, widget.arcSize);

		// Paint Lines
		gc.setAlpha(widget.outlineAlpha);
		gc.drawRoundRectangle(rect.x, rect.y, width - 1, rect.height - widget.shadowSize, widget.arcSize, widget.arcSize);
		gc.drawRoundRectangle(rect.x + rect.width - width - widget.shadowSize, rect.y, width - 1, widget.getSize().y - 1, widget.arcSize, widget.arcSize);
		gc.drawRoundRectangle(rect.x, rect.y, rect.width - widget.shadowSize, rect.height - widget.shadowSize - 1, widget.arcSize, widget.arcSize);

		// Restore config
		gc.setAlpha(alpha);
		gc.setBackground(background);
	};

	/**
	 * Returns the range ordered, at least MINIMUM_SEPARATION wide and shifted inside 0..widget
	 * width. For a widget 200 wide, (190, 230) becomes (160, 200). If the widget is narrower than
	 * the length, x0 goes negative.
	 */
	private static Point constrainRange(SwtThumbnail widget, Point point) {
		// Initialise data
		int x0 = point.x;
		int x1 = point.y;

		// Make sure the handles are in the correct order
		if (x0 > x1) {
			int temp = x1;
			x1 = x0;
			x0 = temp;
		}

		// Enforce the minimum width
		int length = Math.max(x1 - x0, MINIMUM_SEPARATION);
		x1 = x0 + length;

		// Move right if needed
		if (x0 < 0) {
			x0 = 0;
			x1 = length;
		}

		// Move left if needed
		if (x1 > widget.getSize().x) {
			x1 = widget.getSize().x;
			x0 = x1 - length;
		}

		// Return correct point
		return new Point(x0, x1);
	}

	private final SafeSwtEventListener keyDownListener = event -> {
		// Adapt event
		int stateMask = event.stateMask | event.keyCode;
		// The display cursor location is converted relative to the widget the key event came from,
		// which may be any control because these are display filters.
		Point point = ((Control) event.widget).toControl(event.widget.getDisplay().getCursorLocation());

		// Use general handler
		this.updateCursorFromEvent(stateMask, point.x, point.y);
	};

	private final SafeSwtEventListener keyUpListener = event -> {
		// Adapt event
		int stateMask = event.stateMask & ~event.keyCode;
		Point point = ((Control) event.widget).toControl(event.widget.getDisplay().getCursorLocation());

		// Use general handler
		this.updateCursorFromEvent(stateMask, point.x, point.y);
	};

	private final Set<EventSubscriber> subscribers = new HashSet<>();

	private int offset = 0;
	private boolean armed = false;
	private boolean rightArmed = false;
	private boolean leftArmed = false;
	private int lower = 0;
	private int upper = 0;
	private int arcSize = SwtThumbnail.ARC_SIZE;
	private int shadowSize = SwtThumbnail.SHADOW_SIZE;
	private int fillAlpha = SwtThumbnail.MAIN_FILL_ALPHA;
	private int handleFillAlpha = SwtThumbnail.HANDLE_FILL_ALPHA;
	private int outlineAlpha = SwtThumbnail.OUTLINE_ALPHA;
	private Color background = this.getDisplay().getSystemColor(SWT.COLOR_GRAY);

	public SwtThumbnail(Composite parent, int style) {
		super(parent, style | SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		super.setForeground(this.getDisplay().getSystemColor(SWT.COLOR_BLACK));
		super.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_TRANSPARENT));

		this.addListener(SWT.MouseDown, MOUSE_DOWN_LISTENER);
		this.addListener(SWT.MouseUp, MOUSE_UP_LISTENER);
		this.addListener(SWT.MouseMove, MOUSE_MOVE_LISTENER);
		this.addListener(SWT.MouseVerticalWheel, MOUSE_WHEEL_LISTENER);
		this.addListener(SWT.Paint, PAINT_LISTENER);
		this.addListener(SWT.Dispose, DISPOSE_LISTENER);

		// Display filters see keys even when this widget lacks focus; they are removed in the
		// dispose listener.
		this.getDisplay().addFilter(SWT.KeyDown, this.keyDownListener);
		this.getDisplay().addFilter(SWT.KeyUp, this.keyUpListener);
	}

	public int getArcSize() {
		return this.arcSize;
	}

	public int getFillAlpha() {
		return this.fillAlpha;
	}

	public int getHandleFillAlpha() {
		return this.handleFillAlpha;
	}

	private int getHandleWidth() {
		// Half the selection width, clamped to 2..5 pixels, so both handles fit on narrow
		// selections. For example, width 6 gives 3 and width 100 gives 5.
		return Math.max(MINIMUM_HANDLE_WIDTH, Math.min(MAXIMUM_HANDLE_WIDTH, (this.getUpper() - this.getLower()) / 2));
	}

	public int getLower() {
		return this.lower;
	}

	public int getOutlineAlpha() {
		return this.outlineAlpha;
	}

	public int getShadowSize() {
		return this.shadowSize;
	}

	@Override
	public Set<EventSubscriber> getSubscribers() {
		return this.subscribers;
	}

	public int getUpper() {
		return this.upper;
	}

	public void setArcSize(int arcSize) {
		this.arcSize = arcSize;
	}

	@Override
	public void setBackground(Color color) {
		// Only the fill colour of the thumbnail is stored; the composite's own background stays
		// the transparent colour set in the constructor.
		this.background = color;
	}

	public void setFillAlpha(int fillAlpha) {
		this.fillAlpha = fillAlpha;
	}

	public void setHandleFillAlpha(int handleFillAlpha) {
		this.handleFillAlpha = handleFillAlpha;
	}

	/**
	 * Unlike setThumbnailSelection, this skips constrainRange and publishes no event.
	 */
	public void setLower(int lower) {
		this.lower = lower;
	}

	public void setOutlineAlpha(int outlineAlpha) {
		this.outlineAlpha = outlineAlpha;
	}

	public void setShadowSize(int shadowSize) {
		this.shadowSize = shadowSize;
	}

	/**
	 * The public form never notifies subscribers, so setting the selection programmatically raises
	 * no ResizeEvent; only user interaction does.
	 */
	public void setThumbnailSelection(int lower, int upper) {
		this.setThumbnailSelection(lower, upper, false);
	}

	private void setThumbnailSelection(int lower, int upper, boolean notify) {
		// Perform validation
		Point point = SwtThumbnail.constrainRange(this, new Point(lower, upper));
		this.lower = point.x;
		this.upper = point.y;

		// If notify callbacks requested
		if (notify) {
			// Build and publish event
			this.publish(new ResizeEvent(this, this, this.lower, 0, this.upper - this.lower, this.getSize().y));
		}
	}

	public void setUpper(int upper) {
		this.upper = upper;
	}

	public void updateCursorFromEvent(int stateMask, int x, int y) {
		this.checkWidget();
		Set<ButtonState> state = ButtonState.getFromStateMask(stateMask);
		int width = this.getHandleWidth();
		int leftX = this.lower;
		int rightX = this.upper - width;

		// Any button other than the first shows a no-entry cursor, because only button 1 drags.
		if (ButtonState.isNone(state) || ButtonState.isButton1(state)) {
			if (x >= leftX && x <= leftX + width) {
				// Enable left dragging
				this.setCursor(this.getDisplay().getSystemCursor(SWT.CURSOR_SIZEW));
			} else if (x >= rightX && x <= rightX + width) {
				// Enable right dragging
				this.setCursor(this.getDisplay().getSystemCursor(SWT.CURSOR_SIZEE));
			} else {
				// Disable dragging
				this.setCursor(null);
			}
		} else {
			// Disable dragging
			this.setCursor(this.getDisplay().getSystemCursor(SWT.CURSOR_NO));
		}
	}
}
