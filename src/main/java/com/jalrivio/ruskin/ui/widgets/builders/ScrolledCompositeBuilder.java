/*
 * Generic builder for scrolled composites. The self type B keeps the subclass type through chained
 * calls. build() creates a plain ScrolledComposite and passes it to build(T). build(T) runs the
 * composite setup from the superclass first, then applies each scrolling option that was set.
 * Subclasses that produce another ScrolledComposite type pass their own instance to build(T).
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

public class ScrolledCompositeBuilder<B extends ScrolledCompositeBuilder<B, T>, T extends ScrolledComposite> extends CompositeBuilder<B, T> {

	/**
	 * A null field means not configured, so the widget keeps its default for that option.
	 */
	private Point originPoint;
	private Point minimumSizePoint;
	private Integer minimumScrollingHeight;
	private Integer minimumScrollingWidth;

	private Boolean alwaysShowScrollBars;
	private Boolean expandHorizontal;
	private Boolean expandVertical;
	private Boolean showFocusedControl;

	protected ScrolledCompositeBuilder(Widget parent, int style) {
		super(parent, style);
	}

	/**
	 * Default style adds a border and both scroll bars.
	 */
	public static ScrolledCompositeBuilder<?, ?> getBuilder(Composite parent) {
		return getBuilder(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
	}

	public static ScrolledCompositeBuilder<?, ?> getBuilder(Composite parent, int style) {
		return new ScrolledCompositeBuilder<>(parent, style);
	}

	@Override
	public T build() {
		// The cast is unchecked and holds only when T is ScrolledComposite itself, so a builder
		// whose T is a subclass must override build() to create that subclass.
		return this.build((T) new ScrolledComposite((Composite) this.parent, this.style));
	}

	@Override
	public T build(T t) {
		final T scrolledComposite = super.build(t);

		Optional.ofNullable(this.originPoint).ifPresent(scrolledComposite::setOrigin);
		Optional.ofNullable(this.minimumSizePoint).ifPresent(scrolledComposite::setMinSize);
		// Height and width are applied after the minimum size point, so each overrides its part of
		// it; e.g. withMimimumScrollingPoint(100, 200) then withMinimumScrollingHeight(50) leaves
		// a minimum of 100 by 50.
		Optional.ofNullable(this.minimumScrollingHeight).ifPresent(scrolledComposite::setMinHeight);
		Optional.ofNullable(this.minimumScrollingWidth).ifPresent(scrolledComposite::setMinWidth);

		Optional.ofNullable(this.alwaysShowScrollBars).ifPresent(scrolledComposite::setAlwaysShowScrollBars);
		Optional.ofNullable(this.expandHorizontal).ifPresent(scrolledComposite::setExpandHorizontal);
		Optional.ofNullable(this.expandVertical).ifPresent(scrolledComposite::setExpandVertical);
		Optional.ofNullable(this.showFocusedControl).ifPresent(scrolledComposite::setShowFocusedControl);

		return scrolledComposite;
	}

	public B withAlwaysShowScrollBars(boolean alwaysShowScrollBars) {
		this.alwaysShowScrollBars = alwaysShowScrollBars;
		return this.self();
	}

	public B withExpandHorizontal(boolean expandHorizontal) {
		this.expandHorizontal = expandHorizontal;
		return this.self();
	}

	public B withExpandVertical(boolean expandVertical) {
		this.expandVertical = expandVertical;
		return this.self();
	}

	public B withMinimumScrollingHeight(int minimumScrollingHeight) {
		this.minimumScrollingHeight = minimumScrollingHeight;
		return this.self();
	}

	public B withMinimumScrollingWidth(int minimumScrollingWidth) {
		this.minimumScrollingWidth = minimumScrollingWidth;
		return this.self();
	}

	public B withMimimumScrollingPoint(Point minimumSizePoint) {
		this.minimumSizePoint = minimumSizePoint;
		return this.self();
	}

	/**
	 * Overload that wraps x and y in a new Point, replacing any point set earlier.
	 */
	public B withMimimumScrollingPoint(int x, int y) {
		this.minimumSizePoint = new Point(x, y);
		return this.self();
	}

	public B withOriginPoint(Point originPoint) {
		this.originPoint = originPoint;
		return this.self();
	}

	/**
	 * Same as the Point overload, with a fresh Point built from x and y.
	 */
	public B withOriginPoint(int x, int y) {
		this.originPoint = new Point(x, y);
		return this.self();
	}

	public B withShowFocusedControl(boolean showFocusedControl) {
		this.showFocusedControl = showFocusedControl;
		return this.self();
	}
}
