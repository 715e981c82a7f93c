package com.jalrivio.ruskin.ui.charting.event;

import java.util.EventObject;

import org.eclipse.swt.widgets.Composite;

/**
 * A resize of the target by the user, given as the new bounds (x, y, width, height) in pixels of
 * the source composite.
 */
public class ResizeEvent extends EventObject {
	private static final long serialVersionUID = 4406402512418727416L;

	private final Object target;
	private final int x;
	private final int y;
	private final int width;
	private final int height;

	public ResizeEvent(final Composite source, final Object target, final int x, final int y, final int width,
			final int height) {
		// EventObject throws IllegalArgumentException for a null source, so a composite is
		// required; target is not checked and may be null or any object.
		super(source);
		this.target = target;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Object getTarget() {
		return target;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
