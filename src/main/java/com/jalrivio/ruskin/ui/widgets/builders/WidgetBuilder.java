/*
 * Base of the builder hierarchy: it holds the parent, style, data, typed event listeners and
 * dispose listeners. build(T) applies these to a widget a subclass has already created. Subclasses
 * create the widget, call build(T) first, then add their own settings. self() returns the concrete
 * builder so chained calls keep its type.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public abstract class WidgetBuilder<B extends WidgetBuilder<B, T>, T extends Widget> {

	// The parent composite/menu to assign to the constructed widget
	protected Widget parent;

	// The style to assign to the constructed widget
	protected int style;

	private Object data;
	/**
	 * Keyed by event type, so each type holds one listener: a second withListener for a type, or
	 * withResizeListener after withListener(SWT.Resize, ...), replaces the first. HashMap order
	 * means listeners are not registered in call order.
	 */
	private Map<Integer, Listener> listeners = new HashMap<Integer, Listener>();
	private List<DisposeListener> disposeListeners = new ArrayList<>();

	protected WidgetBuilder(Widget parent, int style) {
		// Throws NullPointerException at construction when the parent is null, since every build
		// casts and uses it.
		Objects.requireNonNull(parent);
		this.parent = parent;
		this.style = style;
	}

	protected abstract B self();

	public abstract T build();

	public T build(T t) {
		T widget = t;
		Optional.ofNullable(this.data).ifPresent(widget::setData);
		for (Map.Entry<Integer, Listener> listener : this.listeners.entrySet()) {
			widget.addListener(listener.getKey(), listener.getValue());
		}
		this.disposeListeners.forEach(widget::addDisposeListener);
		return widget;
	}

	public B withData(Object data) {
		this.data = data;
		return this.self();
	}

	public B withDisposeListener(DisposeListener listener) {
		Optional.ofNullable(listener).ifPresent(this.disposeListeners::add);
		return this.self();
	}

	public B withListener(int eventType, Listener listener) {
		Optional.ofNullable(listener).ifPresent(t -> this.listeners.put(eventType, listener));
		return this.self();
	}

	public B withResizeListener(Listener listener) {
		Optional.ofNullable(listener).ifPresent(t -> this.listeners.put(SWT.Resize, listener));
		return this.self();
	}

	/**
	 * The style is read only in build, so this replaces a factory default, e.g. SWT.BORDER from a
	 * getBuilder.
	 */
	public B withStyle(int style) {
		this.style = style;
		return this.self();
	}
}
