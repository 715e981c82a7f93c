/*
 * Carries a resize gesture on an annotation canvas: the object being resized, an x coordinate and
 * which edges are being dragged.
 */
package com.jalrivio.ruskin.ui.charting.annotation;

import java.util.EventObject;

import org.eclipse.swt.widgets.Composite;

public class AnnotationResizeEvent extends EventObject {

	private static final long serialVersionUID = 7612361904711805305L;
	/**
	 * Typed Object, so subscribers must check and cast it themselves.
	 */
	private final Object target;
	private final int x;
	/**
	 * Both edge flags are set independently; nothing here stops both, or neither, being true.
	 */
	private final boolean left;
	private final boolean right;

	public AnnotationResizeEvent(Composite source, Object annotationOrEvent, int x, boolean resizingLeft, boolean resizingRight) {
		super(source);
		this.target = annotationOrEvent;
		this.x = x;
		this.left = resizingLeft;
		this.right = resizingRight;
	}

	public Object getTarget() {
		return target;
	}

	public int getX() {
		return x;
	}

	public boolean isResizingLeft() {
		return left;
	}

	public boolean isResizingRight() {
		return right;
	}

}
