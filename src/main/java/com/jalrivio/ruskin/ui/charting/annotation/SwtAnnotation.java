package com.jalrivio.ruskin.ui.charting.annotation;

import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.ui.charting.event.SelectionEvent;
import com.jalrivio.ruskin.ui.event.EventPublisher;
import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * an annotation canvas whose real estate is divided into discrete, horizontal
 * "annotation bars" that identify a period of time on a chart's time axis. If
 * neighbouring identical events collide on the time axis they are merged into
 * a single graphic as appropriate. Additionally collisions with differing
 * annotations are resolved by splitting the canvas's height into enough rows
 * to eliminate collisions. This class holds the resulting bounds and does the
 * hit testing for annotations; the layout itself is computed by the
 * {@link SwtAnnotationLayout} class
 * 
 *
 * @see SwtAnnotationLayout
 */
public final class SwtAnnotation extends Composite implements EventPublisher {

	private Annotation armedAnnotation = null;
	private int offset = 0;

	private boolean resizingLeft = false;
	private boolean resizingRight = false;

	private final org.eclipse.swt.graphics.Point anchor = new org.eclipse.swt.graphics.Point(0, 0);
	private final org.eclipse.swt.graphics.Point last = new org.eclipse.swt.graphics.Point(0, 0);

	/**
	 * {@link AnnotationMouseListener} handles the mouse input of this canvas
	 */
	private final AnnotationMouseListener mouseListener = new AnnotationMouseListener();

	private final Set<EventSubscriber> subscribers = new HashSet<EventSubscriber>();

	private final Map<Rectangle, Set<Annotation>> mergedAnnotationSets = new ConcurrentHashMap<Rectangle, Set<Annotation>>();
	private final Map<Annotation, Rectangle> annotationBounds = new ConcurrentHashMap<Annotation, Rectangle>();

	private static final int MINIMUM_HANDLE_SIZE = 1; // in pixels
	private static final int MAXIMUM_HANDLE_SIZE = 10; // in pixels

	public SwtAnnotation(Composite parent, int style) {
		super(parent, style | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
		super.setBackground(getDisplay().getSystemColor(SWT.COLOR_TRANSPARENT));
		addPaintListener(new AnnotationPaintListener());

		addMouseListener(mouseListener);
		addMouseMoveListener(mouseListener);
		addMouseTrackListener(mouseListener);
		addDisposeListener(new AnnotationDisposeListener());
	}

	public Map<Annotation, Rectangle> getAnnotationBounds() {
		return annotationBounds;
	}

	public Annotation getArmedAnnotation() {
		return this.armedAnnotation;
	}

	/**
	 * Returns the annotation under the pointer, or null. With overlapping bounds the pick is
	 * whichever entry the map yields first, unless the armed annotation is under the pointer.
	 */
	public Annotation getHitAnnotation(MouseEvent event) {

		// prefer the armed annotation while the cursor is still inside its bounds
		if (armedAnnotation != null && annotationBounds.get(armedAnnotation) != null && annotationBounds.get(armedAnnotation).contains(event.x, event.y)) {
			return armedAnnotation;
		}

		// if cursor doesn't hit an annotation bar return null

		return annotationBounds.entrySet().stream()
				// value is the bar's bounds
				.filter(i -> i.getValue().contains(event.x, event.y))
				// translate entry to its annotation
				.map(Map.Entry::getKey).findFirst()
				// else return null
				.orElse(null);
	}

	/**
	 * Classifies x against the bar of annotation a. Annotations that cannot be interacted with, or
	 * have no bar, give NONE; annotations that cannot be resized never give LEFT or RIGHT.
	 */
	public AnnotationHitLocation getHitLocation(final int x, final Annotation a) {

		if (a == null || !a.isInteractable()) {
			return AnnotationHitLocation.NONE;
		}

		final Rectangle r = getAnnotationBounds().get(a);

		// if a bar isn't found in the map it means either that an error occurred
		// or the annotation lies entirely outside of the visible time range
		// in either case return no hit location
		if (r == null || x < r.x || x > r.x + r.width) {
			return AnnotationHitLocation.NONE;
		}

		boolean left = isLeftHit(x, r);
		boolean right = isRightHit(x, r);

		// the handles overlap - pick one based on x position in annotation bar
		if (left && right) {
			// Bars under 4 pixels wide get a 1 pixel handle on each side, so the handles can
			// overlap; for a 2 pixel wide bar, x = r.x + 1 gives 0.5, which counts as right.
			final double relPos = (double) (x - r.x) / r.width;
			left = relPos < 0.5;
			right = !left;
		}

		// only resizeable annotations expose resize handles
		if (a.isResizeable()) {
			if (left) {
				return AnnotationHitLocation.LEFT;
			} else if (right) {
				return AnnotationHitLocation.RIGHT;
			}
		}
		return AnnotationHitLocation.MIDDLE;

	}

	public Map<Rectangle, Set<Annotation>> getMergedAnnotationSets() {
		return mergedAnnotationSets;
	}

	public int getOffset() {
		return this.offset;
	}

	@Override
	public Set<EventSubscriber> getSubscribers() {
		return this.subscribers;
	}

	/**
	 * Armed means that a resize is in progress on either edge, not only that an armed annotation
	 * is set.
	 */
	public boolean isArmed() {
		return resizingLeft || resizingRight;
	}

	public boolean isResizingLeft() {
		return resizingLeft;
	}

	public boolean isResizingRight() {
		return resizingRight;
	}

	public void setAnchor(int x, int y) {
		anchor.x = x;
		anchor.y = y;
	}

	public void setArmedAnnotation(Annotation a) {
		armedAnnotation = a;
	}

	public void setCursor(AnnotationHitLocation location) {
		switch (location) {
		case LEFT:
			setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZEW));
			break;
		case MIDDLE:
			setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
			break;
		case NONE:
			setCursor((Cursor) null);
			break;
		case RIGHT:
			setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZEE));
			break;
		default:
			break;

		}
	}

	public void setLast(int x, int y) {
		last.x = x;
		last.y = y;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setResizeLeft(boolean resize) {
		this.resizingLeft = resize;
	}

	public void setResizeRight(boolean resize) {
		this.resizingRight = resize;
	}

	public void setSelected(Annotation a) {
		publish(new SelectionEvent(this, a));
	}

	private int getHandleWidth(Rectangle r) {
		// the width of the hit zone for resize handles is based on an annotation bar's actual
		// width, but we don't want too large or small a handle. Limit the handle width to a
		// quarter of the bar's width on either edge so we don't get overlaps,
		// and to no more than 10 pixels in case the value is huge.
		return Math.max(MINIMUM_HANDLE_SIZE, Math.min(MAXIMUM_HANDLE_SIZE, r.width / 4));
	}

	private boolean isLeftHit(final int x, Rectangle r) {
		final int w = getHandleWidth(r); // handle width;
		final int lowerBound = r.x;
		final int upperBound = r.x + w;
		return x >= lowerBound && x <= upperBound;
	}

	private boolean isRightHit(final int x, Rectangle r) {
		final int w = getHandleWidth(r); // handle width;
		final int lowerBound = r.x + r.width - w;
		final int upperBound = r.x + r.width;
		return x >= lowerBound && x <= upperBound;
	}

}
