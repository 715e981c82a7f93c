/*
 * Builds a numeric spinner. Each option is kept in a nullable field and listeners are kept in two
 * lists. build creates the widget through the superclass's composite setup, applies only the
 * options that were set, then registers modify and selection listeners.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import com.jalrivio.ruskin.ui.swt.widgets.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

public class SpinnerBuilder extends CompositeBuilder<SpinnerBuilder, Spinner> {

	/**
	 * Null means leave the Spinner default for that option.
	 */
	private Integer digits;
	private Integer increment;
	private Integer maximum;
	private Integer minimum;
	private Integer pageIncrement;
	private Integer selection;
	private Integer textLimit;

	private List<ModifyListener> modifyListeners = new ArrayList<>();
	private List<SelectionListener> selectionListeners = new ArrayList<>();

	protected SpinnerBuilder(Widget parent, int style) {
		super(parent, style);
	}

	@Override
	protected SpinnerBuilder self() {
		return this;
	}

	public static SpinnerBuilder getBuilder(Composite parent) {
		// Bordered by default; withStyle can replace it before build.
		return new SpinnerBuilder(parent, SWT.BORDER);
	}

	@Override
	public Spinner build() {
		final Spinner widget = super.build(new Spinner((Composite) this.parent, this.style));
		Optional.ofNullable(this.digits).ifPresent(widget::setDigits);
		Optional.ofNullable(this.increment).ifPresent(widget::setIncrement);
		Optional.ofNullable(this.maximum).ifPresent(widget::setMaximum);
		Optional.ofNullable(this.minimum).ifPresent(widget::setMinimum);
		Optional.ofNullable(this.pageIncrement).ifPresent(widget::setPageIncrement);
		// Selection is set after maximum and minimum, so Spinner clamps it into the configured
		// range; e.g. withMinimum(0).withMaximum(10).withSelection(15) ends at 10.
		Optional.ofNullable(this.selection).ifPresent(widget::setSelection);
		Optional.ofNullable(this.textLimit).ifPresent(widget::setTextLimit);
		this.modifyListeners.forEach(widget::addModifyListener);
		this.selectionListeners.forEach(widget::addSelectionListener);
		return widget;
	}

	public SpinnerBuilder withDigits(int digits) {
		this.digits = digits;
		return this;
	}

	public SpinnerBuilder withIncrement(int increment) {
		this.increment = increment;
		return this;
	}

	public SpinnerBuilder withMaximum(int maximum) {
		this.maximum = maximum;
		return this;
	}

	public SpinnerBuilder withMinimum(int minimum) {
		this.minimum = minimum;
		return this;
	}

	/**
	 * Null listeners are dropped here, so build never registers a null one.
	 */
	public SpinnerBuilder withModifyListener(ModifyListener listener) {
		Optional.ofNullable(listener).ifPresent(this.modifyListeners::add);
		return this;
	}

	public SpinnerBuilder withPageIncrement(int pageIncrement) {
		this.pageIncrement = pageIncrement;
		return this;
	}

	public SpinnerBuilder withSelection(int selection) {
		this.selection = selection;
		return this;
	}

	public SpinnerBuilder withSelectionListener(SelectionListener listener) {
		// As with modify listeners, null is skipped and order is kept.
		Optional.ofNullable(listener).ifPresent(this.selectionListeners::add);
		return this;
	}

	public SpinnerBuilder withTextLimit(int textLimit) {
		this.textLimit = textLimit;
		return this;
	}

}
