/*
 * Turns mouse input on an SwtAnnotation into selection, hover, double-click, move and resize
 * events published through that widget. mouseDown selects the hit annotation; for an interactable
 * one under button 1, it arms it and records the resize side and start x. mouseMove then publishes
 * resize or move events while button 1 stays down, and mouseUp clears that drag state. All of this
 * state is kept on the widget, not in the listener.
 */
package com.jalrivio.ruskin.ui.charting.annotation;

import static com.jalrivio.ruskin.ui.charting.ui.widget.behaviour.ButtonState.getFromEvent;
import static com.jalrivio.ruskin.ui.charting.ui.widget.behaviour.ButtonState.isButton1;

import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.ui.charting.event.DoubleClickEvent;
import com.jalrivio.ruskin.ui.charting.event.HoverEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Rectangle;

/**
 * This class is used to monitor and respond to mouse interactions with
 * annotations.
 *
 */
public class AnnotationMouseListener implements MouseListener, MouseMoveListener, MouseTrackListener {

	@Override
	public void mouseDoubleClick(MouseEvent event) {
		final SwtAnnotation annotationWidget = (SwtAnnotation) event.widget;
		final Annotation annotation = annotationWidget.getHitAnnotation(event);

		// The annotation is null when the double click misses every annotation, and the event is
		// published anyway.
		annotationWidget.publish(new DoubleClickEvent(annotationWidget, annotation, getFromEvent(event), event.x, event.y));
	}

	@Override
	public void mouseDown(MouseEvent event) {
		final SwtAnnotation annotationWidget = (SwtAnnotation) event.widget;
		final Annotation annotationHit = annotationWidget.getHitAnnotation(event);

		// Selection is set even when nothing was hit, in which case null is passed to setSelected.
		annotationWidget.setSelected(annotationHit);
		annotationWidget.setAnchor(event.x, event.y);
		annotationWidget.setLast(event.x, event.y);

		if (annotationHit == null || !annotationHit.isInteractable()) {
			return;
		}

		// Hit an interactable annotation and can therefore start dragging operation
		annotationWidget.setCapture(true);
		
		// Arming needs known bounds and button 1. With another button the capture is still taken
		// but nothing is armed, so later moves only update the cursor.
		final Rectangle bounds = annotationWidget.getAnnotationBounds().get(annotationHit);
		if (bounds != null && isButton1(getFromEvent(event))) {
			annotationWidget.setArmedAnnotation(annotationHit);

			final AnnotationHitLocation location = annotationWidget.getHitLocation(event.x, annotationHit);

			annotationWidget.setResizeLeft(location.isLeft());
			annotationWidget.setResizeRight(location.isRight());

			// The offset starts at the press x and is the base the first move event measures from.
			annotationWidget.setOffset(event.x);
			annotationWidget.setCursor(location);
		}
	}

	@Override
	public void mouseEnter(MouseEvent event) {
	}

	@Override
	public void mouseExit(MouseEvent event) {
	}

	@Override
	public void mouseHover(MouseEvent event) {
		SwtAnnotation annotationWidget = (SwtAnnotation) event.widget;

		// Hover events are suppressed while armed or while any mouse button is down.
		if (!annotationWidget.isArmed() && (event.stateMask & SWT.BUTTON_MASK) == 0) {
			Annotation annotation = annotationWidget.getHitAnnotation(event);
			annotationWidget.publish(new HoverEvent(annotationWidget, annotation));
		}
	}

	@Override
	public void mouseMove(MouseEvent event) {
		final SwtAnnotation annotationWidget = (SwtAnnotation) event.widget;

		// Send hover event to let everyone know no annotation is being hovered over
		annotationWidget.publish(new HoverEvent(annotationWidget, null));

		// A drag continues only while button 1 is held. isArmed() chooses between a resize event,
		// which carries the new x and both side flags, and a move event.
		if (annotationWidget.getArmedAnnotation() != null && isButton1(getFromEvent(event))) {
			final Annotation target = annotationWidget.getArmedAnnotation();

			if (annotationWidget.isArmed()) {
				annotationWidget.publish(new AnnotationResizeEvent(annotationWidget, target, event.x, annotationWidget.isResizingLeft(), annotationWidget.isResizingRight()));
			} else {
				annotationWidget.publish(new AnnotationMoveEvent(annotationWidget, target, annotationWidget.getOffset(), event.x));
				// Advancing the offset after each publish makes every move event carry only the
				// step since the previous one.
				annotationWidget.setOffset(event.x);
			}
			
		} else if (annotationWidget.getHitAnnotation(event) != null) {
			final AnnotationHitLocation location = annotationWidget.getHitLocation(event.x,
					annotationWidget.getHitAnnotation(event));
			
			annotationWidget.setCursor(location);
		}
		annotationWidget.setLast(event.x, event.y);
	}

	@Override
	public void mouseUp(MouseEvent event) {
		SwtAnnotation annotationWidget = (SwtAnnotation) event.widget;
		
		// Releasing capture and clearing every drag flag makes the next press start fresh.
		annotationWidget.setCapture(false);
		annotationWidget.setArmedAnnotation(null);
		annotationWidget.setResizeLeft(false);
		annotationWidget.setResizeRight(false);
		// The cast selects the Cursor overload of setCursor rather than the AnnotationHitLocation
		// one, and null restores the default pointer.
		annotationWidget.setCursor((Cursor) null);
	}
}
