/*
 * Builder for Canvas controls, double-buffered by default, that adds caret and IME settings on top
 * of the composite settings. Its generic parameters let subclasses keep returning their own
 * builder type from each with method.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Caret;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.IME;
import org.eclipse.swt.widgets.Widget;

public class CanvasBuilder<B extends CanvasBuilder<B, T>, T extends Canvas> extends CompositeBuilder<B, T> {

	private Caret caret;
	private IME ime;

	protected CanvasBuilder(Widget parent, int style) {
		super(parent, style);
	}

	public static CanvasBuilder<?, ?> getBuilder(Composite parent) {
		return new CanvasBuilder<>(parent, SWT.DOUBLE_BUFFERED);
	}

	@Override
	public T build() {
		// Creates a plain Canvas cast to T; build(T) also accepts an instance created elsewhere,
		// such as one of a Canvas subclass.
		return build((T) new Canvas((Composite) parent, style));
	}

	@Override
	public T build(T t) {
		T canvas = (T) super.build(t);
		Optional.ofNullable(caret).ifPresent(canvas::setCaret);
		Optional.ofNullable(ime).ifPresent(canvas::setIME);
		return canvas;
	}

	public B withCaret(Caret caret) {
		this.caret = caret;
		return self();
	}

	public B withIME(IME ime) {
		this.ime = ime;
		return self();
	}
}
