/*
 * Carries one step of an annotation drag: the target, the pointer x before the step (offset) and
 * the x after it. The mouse listener sends offset 120 and x 135 for a 15-pixel move to the right.
 */
package com.jalrivio.ruskin.ui.charting.annotation;

import com.jalrivio.ruskin.data.model.annotation.Annotation;

import java.util.EventObject;

import org.eclipse.swt.widgets.Composite;

public class AnnotationMoveEvent extends EventObject {

	private static final long serialVersionUID = -8738953187365179376L;
	
	private final Annotation target;
	private final int offset;
	private final int x;
	
	public AnnotationMoveEvent(final Composite source, final Annotation target, final int offset, final int x) {
		super(source);
		this.target = target;
		this.offset = offset;
		this.x = x;
	}

	public int getOffset() {
		return offset;
	}

	public Annotation getTarget() {
		return target;
	}

	public int getX() {
		return x;
	}
}
