/*
 * Base builder for composites that always gives the built composite a GridLayout, either the one
 * supplied or a fresh one, and then writes every set margin, spacing and column value into it.
 * Boxed fields hold null for unset values, except marginHeight and marginWidth, which start at 2
 * and 1. Generic parameters B and T let subclasses return their own builder type and build
 * narrower composite types through build(T), which subclasses call with the widget they created.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

public class CompositeBuilder<B extends CompositeBuilder<B, T>, T extends Composite> extends ControlBuilder<B, T> {

	private Integer backgroundMode;

	private Integer horizontalSpacing;

	private GridLayout layout;

	private Boolean layoutDeferred;

	private Boolean makeColumnsEqualWidth;

	private Integer marginBottom;

	/**
	 * Non-null by default, so it is always written into the layout, replacing the value of a
	 * layout given through withLayout.
	 */
	private Integer marginHeight = 2;

	private Integer marginLeft;

	private Integer marginRight;

	private Integer marginTop;

	/**
	 * Defaults to 1 and, like marginHeight, is written into every layout.
	 */
	private Integer marginWidth = 1;

	private Integer numColumns;

	private List<Control> tabList = new ArrayList<>();

	private Integer verticalSpacing;

	protected CompositeBuilder(Widget parent, int style) {
		super(parent, style);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected B self() {
		// This unchecked cast holds while B is the runtime class of the builder; subclasses that
		// fix B override it.
		return (B) this;
	}

	public static CompositeBuilder<?, ?> getBuilder(Composite parent) {
		return new CompositeBuilder<>(parent, SWT.NONE);
	}

	@Override
	public T build() {
		// Creates a plain Composite; subclasses that create another type call build(T) with their
		// own instance.
		return build((T) new Composite((Composite) this.parent, this.style));
	}

	@Override
	public T build(T t) {
		T composite = super.build(t);
		Optional.ofNullable(backgroundMode).ifPresent(composite::setBackgroundMode);
		Optional.ofNullable(layoutDeferred).ifPresent(composite::setLayoutDeferred);
		// The fresh layout is stored back in this.layout so the following steps write into the
		// layout the composite actually uses.
		Optional.ofNullable(layout).ifPresentOrElse(composite::setLayout, () -> {
			this.layout = new GridLayout();
			composite.setLayout(layout);
		});
		Optional.ofNullable(makeColumnsEqualWidth).ifPresent((v) -> layout.makeColumnsEqualWidth = v);
		// For example, withLayout(new GridLayout()) with no margin calls still ends with
		// marginWidth 1 and marginHeight 2 instead of GridLayout's default of 5.
		Optional.ofNullable(marginWidth).ifPresent((v) -> layout.marginWidth = v);
		Optional.ofNullable(marginHeight).ifPresent((v) -> layout.marginHeight = v);
		Optional.ofNullable(marginLeft).ifPresent((v) -> layout.marginLeft = v);
		Optional.ofNullable(marginTop).ifPresent((v) -> layout.marginTop = v);
		Optional.ofNullable(marginRight).ifPresent((v) -> layout.marginRight = v);
		Optional.ofNullable(marginBottom).ifPresent((v) -> layout.marginBottom = v);
		Optional.ofNullable(numColumns).ifPresent((v) -> layout.numColumns = v);
		Optional.ofNullable(horizontalSpacing).ifPresent((v) -> layout.horizontalSpacing = v);
		Optional.ofNullable(verticalSpacing).ifPresent((v) -> layout.verticalSpacing = v);
		// An empty list passes null to the tab list; SWT then falls back to default tab order.
		composite.setTabList(tabList.isEmpty() ? null : tabList.toArray(i -> new Control[i]));
		return composite;
	}

	public B withBackgroundMode(int backgroundMode) {
		this.backgroundMode = backgroundMode;
		return self();
	}

	public B withColumnsEqualWidth(boolean columnsEqualWidth) {
		this.makeColumnsEqualWidth = columnsEqualWidth;
		return self();
	}

	public B withGL(GridLayout layout) {
		return withLayout(layout);
	}

	public B withHorizontalSpacing(int horizontalSpacing) {
		this.horizontalSpacing = horizontalSpacing;
		return self();
	}

	public B withLayout(GridLayout layout) {
		this.layout = layout;
		return self();
	}

	public B withLayoutDeferred(boolean layoutDeferred) {
		this.layoutDeferred = layoutDeferred;
		return self();
	}

	public B withMarginBottom(int marginBottom) {
		this.marginBottom = marginBottom;
		return self();
	}

	public B withMarginHeight(int marginHeight) {
		this.marginHeight = marginHeight;
		return self();
	}

	public B withMarginLeft(int marginLeft) {
		this.marginLeft = marginLeft;
		return self();
	}

	public B withMarginRight(int marginRight) {
		this.marginRight = marginRight;
		return self();
	}

	public B withMarginTop(int marginTop) {
		this.marginTop = marginTop;
		return self();
	}

	public B withMarginWidth(int marginWidth) {
		this.marginWidth = marginWidth;
		return self();
	}

	public B withNumColumns(int numColumns) {
		this.numColumns = numColumns;
		return self();
	}

	/**
	 * Controls are kept in call order, which becomes the tab order; null is ignored.
	 */
	public B withTab(Control tab) {
		Optional.ofNullable(tab).ifPresent(this.tabList::add);
		return self();
	}

	public B withVerticalSpacing(int verticalSpacing) {
		this.verticalSpacing = verticalSpacing;
		return self();
	}
}
