/*
 * Draws annotation bars as a transparent overlay and turns mouse input into published selection,
 * hover, double-click, move and resize events. Callers fill two shared maps through their getters.
 * mergedAnnotationSets drives painting, one drawable per rectangle, styled by the first annotation
 * in its set. annotationBounds drives hit testing. A mouse down selects the hit annotation and,
 * with button 1, arms it. Moves then publish resize or move events until mouse up disarms it. The
 * listeners are static lambdas that recover the instance by casting e.widget.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.ui.charting.annotation.AnnotationColours;
import com.jalrivio.ruskin.ui.charting.ui.widget.behaviour.ButtonState;
import com.jalrivio.ruskin.ui.charting.ui.widget.drawable.AnnotationBarDrawable;
import com.jalrivio.ruskin.ui.charting.ui.widget.drawable.AnnotationParentChildBarDrawable;
import com.jalrivio.ruskin.ui.charting.ui.widget.drawable.Drawable;
import com.jalrivio.ruskin.ui.charting.ui.widget.event.AnnotationMoveEvent;
import com.jalrivio.ruskin.ui.charting.ui.widget.event.AnnotationResizeEvent;
import com.jalrivio.ruskin.ui.charting.ui.widget.event.DoubleClickEvent;
import com.jalrivio.ruskin.ui.charting.ui.widget.event.EventPublisher;
import com.jalrivio.ruskin.ui.charting.ui.widget.event.EventSubscriber;
import com.jalrivio.ruskin.ui.charting.ui.widget.event.HoverEvent;
import com.jalrivio.ruskin.ui.charting.ui.widget.event.SelectionEvent;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public final class SwtAnnotations extends Composite implements EventPublisher {
	
	/**
	 * These limits clamp the width of the resize handle at each end of an annotation's bounds.
	 */
	private static final int MAXIMUM_HANDLE_SIZE = 10;
	private static final int MINIMUM_HANDLE_SIZE = 1;
	
	private enum HitLocation {
		NONE,
		MIDDLE,
		LEFT,
		RIGHT
	}

	/** Maps a pixel bounding rectangle to the set of annotations drawn in it. Used for rendering. */
	private final Map<Rectangle, Set<Annotation>> mergedAnnotationSets = new ConcurrentHashMap<>();
	/** Maps an annotation to a pixel bounding rectangle. This is used for mouse events. */
	private final Map<Annotation, Rectangle> annotationBounds = new ConcurrentHashMap<>();
	/**
	 * This set is cleared when the widget is disposed.
	 */
	private final Set<EventSubscriber> subscribers = new HashSet<>();

	/**
	 * These drawables are stateless singletons shared by every instance; per-draw data goes
	 * through the args map.
	 */
	private static final Drawable ANNOTATION_DRAWABLE = new AnnotationBarDrawable();
	private static final Drawable PROFILE_DRAWABLE = new AnnotationParentChildBarDrawable(true);
	private static final Drawable CAST_DRAWABLE = new AnnotationParentChildBarDrawable(false);

	/**
	 * anchor and last hold the press point and the latest pointer position.
	 */
	private final Point anchor = new Point(0, 0);
	private final Point last = new Point(0, 0);
	/**
	 * offset is the x value of the previous move event, so each AnnotationMoveEvent carries one
	 * incremental step.
	 */
	private int offset = 0;
	private Annotation armedAnnotation = null;
	private boolean resizingLeft = false;
	private boolean resizingRight = false;

	/**
	 * The handle is a quarter of the width, clamped to 1..10 pixels. For example, width 20 gives
	 * 5, width 100 gives 10, and width 2 gives 0, which becomes 1.
	 */
	private static int getHandleWidth(Rectangle bounds) {
		return Math.max(MINIMUM_HANDLE_SIZE, Math.min(MAXIMUM_HANDLE_SIZE, bounds.width / 4));
	}

	/**
	 * Both ends of the test are inclusive. With x=100 and width 20, the handle is 5 pixels, so the
	 * hit range is 100..105.
	 */
	private static boolean isLeftHit(int x, Rectangle bounds) {
		int w = getHandleWidth(bounds);
		int lower = bounds.x;
		int upper = bounds.x + w;

		if ((x >= lower) && (x <= upper)) {
			return true;
		}

		return false;
	}

	/**
	 * With the same bounds (x=100, width 20), the right handle covers 115..120 inclusive.
	 */
	private static boolean isRightHit(int x, Rectangle bounds) {
		int w = getHandleWidth(bounds);
		int lower = bounds.x + bounds.width - w;
		int upper = bounds.x + bounds.width;

		if ((x >= lower) && (x <= upper)) {
			return true;
		}

		return false;
	}

	/**
	 * args is cleared and refilled on each call because the paint loop reuses a single map.
	 * PROFILE and CAL use the parent-child drawable built with true. DOWNCAST, UPCAST and PLATEAU
	 * use the one built with false. Every other type gets the plain bar.
	 */
	private static Drawable setupDrawable(Annotation a, Map<Drawable.Argument, Object> args) {
		args.clear();
		args.put(Drawable.Argument.ANNOTATION_POINT, a.isPointAnnotation());

		switch (a.getAnnotationType()) {
		case PROFILE:
		case CAL:
			return PROFILE_DRAWABLE;
		case DOWNCAST:
		case UPCAST:
		case PLATEAU:
			return CAST_DRAWABLE;
		default:
			break;
		}

		return ANNOTATION_DRAWABLE;
	}

	// Double click publishes the hit annotation.
	private static final SafeSwtEventListener MOUSE_DOUBLE_CLICK_LISTENER = (Event e) -> {
		SwtAnnotations self = ((SwtAnnotations) e.widget);
		// annotation may be null here, and the event is still published.
		Annotation annotation = self.getHitAnnotation(e);
		self.publish(new DoubleClickEvent(self, annotation, ButtonState.getFromEvent(e), e.x, e.y));
	};

	// Mouse down selects the hit annotation; a left press arms it for moving or resizing.
	private static final SafeSwtEventListener MOUSE_DOWN_LISTENER = (Event e) -> {
		SwtAnnotations self = ((SwtAnnotations) e.widget);
		Annotation annotation = self.getHitAnnotation(e);
		self.setSelected(annotation);
		// The press point is recorded even when nothing is hit.
		self.anchor.x = self.last.x = e.x;
		self.anchor.y = self.last.y = e.y;

		// A selection event has already gone out, possibly with null. Non-interactable annotations
		// stop here, before any capture.
		if ((annotation == null) || !annotation.isInteractable()) {
			return;
		}

		// Capture keeps mouse events coming to this widget while the pointer is dragged outside
		// it.
		self.setCapture(true);
		Rectangle hitRegion = self.getAnnotationBounds().get(annotation);

		if ((hitRegion != null) && ButtonState.isButton1(ButtonState.getFromEvent(e))) {
			self.armedAnnotation = annotation;

			HitLocation loc = self.getHitLocation(e.x, annotation);
			self.resizingLeft = (HitLocation.LEFT == loc);
			self.resizingRight = (HitLocation.RIGHT == loc);
			// This seeds the move baseline for the first drag step.
			self.offset = e.x;
			self.setCursor(loc);
		}
	};

	private static final SafeSwtEventListener MOUSE_HOVER_LISTENER = (Event e) -> {
		SwtAnnotations self = ((SwtAnnotations) e.widget);

		// Hover is suppressed while resizing or while any mouse button is held.
		if (self.isArmed() || ((e.stateMask & SWT.BUTTON_MASK) != 0)) {
			return;
		}

		Annotation annotation = self.getHitAnnotation(e);
		self.publish(new HoverEvent(self, annotation));
	};

	private static final SafeSwtEventListener MOUSE_MOVE_LISTENER = (Event e) -> {
		SwtAnnotations self = ((SwtAnnotations) e.widget);
		// Every move first clears the hover.
		self.publish(new HoverEvent(self, null));

		if ((self.armedAnnotation != null) && ButtonState.isButton1(ButtonState.getFromEvent(e))) {
			Annotation annotation = self.armedAnnotation;

			// isArmed is true only for resizes; an armed annotation without an edge flag is moved
			// instead.
			if (self.isArmed()) {
				self.publish(new AnnotationResizeEvent(self, annotation, e.x, self.resizingLeft, self.resizingRight));
			} else {
				self.publish(new AnnotationMoveEvent(self, annotation, self.offset, e.x));
				self.offset = e.x;
			}
		} else {
		    // When not dragging, only the cursor changes, to match the edge or middle under the
		    // pointer.
		    Annotation annotation;

            if ((annotation = self.getHitAnnotation(e)) != null) {
                HitLocation loc = self.getHitLocation(e.x, annotation);
                self.setCursor(loc);
            } else {
                self.setCursor(HitLocation.NONE);
            }
		}

		self.last.x = e.x;
		self.last.y = e.y;
	};


	/**
	 * Every release resets capture, arming and cursor, whichever button it was.
	 */
	private static final SafeSwtEventListener MOUSE_UP_LISTENER = (Event e) -> {
		SwtAnnotations self = ((SwtAnnotations) e.widget);
		self.setCapture(false);
		self.armedAnnotation = null;
		self.resizingLeft = false;
		self.resizingRight = false;
		self.setCursor((Cursor) null);
	};

	private static final SafeSwtEventListener PAINT_LISTENER = (Event e) -> {
		// A positive count means more paint events for this expose are queued, so only the last
		// one draws.
		if (e.count > 0) {
			return;
		}

		// Save current colors.
		Color fg = e.gc.getForeground();
		Color bg = e.gc.getBackground();

		// Draw all of the merged annotations.
		Map<Drawable.Argument, Object> args = new EnumMap<>(Drawable.Argument.class);

		for (Map.Entry<Rectangle, Set<Annotation>> entry : ((SwtAnnotations) e.widget).mergedAnnotationSets.entrySet()) {
			Set<Annotation> set = entry.getValue();

			// Skip empty annotation sets.
			if (set.isEmpty()) {
				continue;
			}

			// The set's iteration order decides which annotation styles a merged rectangle.
			Annotation subject = set.iterator().next();
			Drawable d = setupDrawable(subject, args);

			e.gc.setForeground(e.display.getSystemColor(AnnotationColours.getForeground(subject.getAnnotationType())));
			e.gc.setBackground(e.display.getSystemColor(AnnotationColours.getBackground(subject.getAnnotationType())));

			d.draw(e, entry.getKey(), args);
		}

		// Restore previous colors.
		e.gc.setBackground(bg);
		e.gc.setForeground(fg);
	};

	private static final SafeSwtEventListener DISPOSE_LISTENER = (Event e) -> {
		SwtAnnotations self = ((SwtAnnotations) e.widget);
		self.subscribers.clear();
	};

	public SwtAnnotations(Composite parent, int style) {
		// Adding NO_BACKGROUND and TRANSPARENT lets whatever lies beneath show through between the
		// bars.
		super(parent, style | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
		addListener(SWT.Paint, PAINT_LISTENER);

		addListener(SWT.MouseDoubleClick, MOUSE_DOUBLE_CLICK_LISTENER);
		addListener(SWT.MouseDown, MOUSE_DOWN_LISTENER);
		addListener(SWT.MouseUp, MOUSE_UP_LISTENER);
		addListener(SWT.MouseMove, MOUSE_MOVE_LISTENER);
		addListener(SWT.MouseHover, MOUSE_HOVER_LISTENER);

		addListener(SWT.Dispose, DISPOSE_LISTENER);
	}

	public Map<Annotation, Rectangle> getAnnotationBounds() {
	    return annotationBounds;
	}

	/**
	 * The armed annotation wins while the pointer is still inside it. Otherwise, the first
	 * matching entry is chosen in ConcurrentHashMap order, which is unspecified when bounds
	 * overlap.
	 */
	public Annotation getHitAnnotation(Event e) {
	    if (armedAnnotation != null) {
	    	Rectangle hitRegion = annotationBounds.get(armedAnnotation);

	    	if ((hitRegion != null) && hitRegion.contains(e.x, e.y)) {
	    		return armedAnnotation;
            }
        }

	    return annotationBounds
                .entrySet()
                .stream()
                .filter(entry -> entry.getValue().contains(e.x, e.y))
                .map(entry -> entry.getKey())
                .findFirst()
                .orElse(null);
    }

    /**
     * Handles are tested only inside the bounds. If the two handles overlap, the nearer half
     * decides. For example, with x=100 and width 1, both handles cover 100..101: x=100 gives p=0,
     * so LEFT, and x=101 gives p=1, so RIGHT.
     */
    private HitLocation getHitLocation(int x, Annotation a) {
        if ((a == null) || !a.isInteractable()) {
            return HitLocation.NONE;
        }

        Rectangle bounds = getAnnotationBounds().get(a);

        if (bounds == null) {
            return HitLocation.NONE;
        }

        if ((bounds.x > x) || ((bounds.x + bounds.width) < x)) {
            return HitLocation.NONE;
        }

        boolean l = isLeftHit(x, bounds);
        boolean r = isRightHit(x, bounds);

        if (l && r) {
            double p = (double) (x - bounds.x) / (double) bounds.width;

            l = (p < 0.5);
            r = (p >= 0.5);
        }

        // Annotations that cannot be resized report MIDDLE even on a handle, so they can only be
        // moved.
        if (a.isResizeable()) {
            if (l) {
                return HitLocation.LEFT;
            }

            if (r) {
                return HitLocation.RIGHT;
            }
        }

	    return HitLocation.MIDDLE;
    }

    public Map<Rectangle, Set<Annotation>> getMergedAnnotationSets() {
	    return mergedAnnotationSets;
    }

    @Override
    public Set<EventSubscriber> getSubscribers() {
        return subscribers;
    }

    private boolean isArmed() {
		if (resizingLeft || resizingRight) {
			return true;
		}

		return false;
	}

	/**
	 * NONE goes through the superclass, which resets the cursor to null.
	 */
	private void setCursor(HitLocation hitLocation) {
		if (hitLocation == HitLocation.LEFT) {
			this.setCursor(this.getDisplay().getSystemCursor(SWT.CURSOR_SIZEW));
		} else if (hitLocation == HitLocation.RIGHT) {
			this.setCursor(this.getDisplay().getSystemCursor(SWT.CURSOR_SIZEE));
		} else if (hitLocation == HitLocation.MIDDLE) {
			this.setCursor(this.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		} else {
			super.setCursor(null);
		}
	}

    /**
     * Only publishes the selection; a null annotation is passed on unchanged.
     */
    public void setSelected(Annotation a) {
	    publish(new SelectionEvent(this, a));
    }

}
