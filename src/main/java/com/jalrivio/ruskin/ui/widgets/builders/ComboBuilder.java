/*
 * Fluent builder for the project's own Combo widget, read-only drop-down by default. Items and
 * listeners accumulate across calls, while scalar settings hold the last value given, with null
 * meaning not set. build creates the combo and applies, in order, the items, the set properties,
 * the selection choice and then the listeners.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import com.jalrivio.ruskin.ui.swt.widgets.Combo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SegmentListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

public class ComboBuilder extends CompositeBuilder<ComboBuilder, Combo> {

	private List<String> items = new ArrayList<>();
	private Boolean listVisible;
	private List<ModifyListener> modifyListeners = new ArrayList<>();
	private List<SegmentListener> segmentListeners = new ArrayList<>();
	private List<SelectionListener> selectionListeners = new ArrayList<>();
	private Integer selectionIndex;
	private Point selection;
	private String text;
	private Integer textLimit;
	private List<VerifyListener> verifyListeners = new ArrayList<>();
	private Integer visibleItemCount;

	public static ComboBuilder getBuilder(Composite parent) {
		return new ComboBuilder(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
	}

	/**
	 * Protected so subclasses can pass another style; parent is cast to Composite in build.
	 */
	protected ComboBuilder(Widget parent, int style) {
		super(parent, style);
	}

	@Override
	protected ComboBuilder self() {
		return this;
	}

	@Override
	public Combo build() {
		// Items are added before text and selection are set, and listeners are attached last, so
		// building fires none of them.
		Combo combo = super.build(new Combo((Composite) parent, style));
		items.forEach(combo::add);
		Optional.ofNullable(listVisible).ifPresent(combo::setListVisible);
		Optional.ofNullable(selection).ifPresent(combo::setSelection);
		Optional.ofNullable(text).ifPresent(combo::setText);
		Optional.ofNullable(textLimit).ifPresent(combo::setTextLimit);
		Optional.ofNullable(visibleItemCount).ifPresent(combo::setVisibleItemCount);
		// With no index and no text given, the first item is selected; with no items this selects nothing.
		Optional.ofNullable(selectionIndex).ifPresentOrElse(combo::select, () -> {
			if (text == null) {
				combo.select(0);
			}
		});
		modifyListeners.forEach(combo::addModifyListener);
		segmentListeners.forEach(combo::addSegmentListener);
		selectionListeners.forEach(combo::addSelectionListener);
		verifyListeners.forEach(combo::addVerifyListener);
		return combo;
	}

	/**
	 * Appends to the items from earlier calls rather than replacing them; a null array is ignored.
	 */
	public ComboBuilder withItems(String... items) {
		if (items != null) {
			this.items.addAll(Arrays.asList(items));
		}

		return this;
	}

	public ComboBuilder withListVisible(boolean listVisible) {
		this.listVisible = listVisible;
		return this;
	}

	/**
	 * Null listeners are dropped here and in the other listener adders; each list keeps call
	 * order.
	 */
	public ComboBuilder withModifyListener(ModifyListener listener) {
		Optional.ofNullable(listener).ifPresent(this.modifyListeners::add);
		return this;
	}

	public ComboBuilder withSegmentListener(SegmentListener listener) {
		Optional.ofNullable(listener).ifPresent(this.segmentListeners::add);
		return this;
	}

	/**
	 * Passed unchanged to the combo's setSelection, before the index-based select runs.
	 */
	public ComboBuilder withSelection(Point selection) {
		this.selection = selection;
		return this;
	}

	/**
	 * Takes priority over text for the initial selection in build.
	 */
	public ComboBuilder withSelectionIndex(int selectionIndex) {
		this.selectionIndex = selectionIndex;
		return this;
	}

	public ComboBuilder withSelectionListener(SelectionListener listener) {
		Optional.ofNullable(listener).ifPresent(this.selectionListeners::add);
		return this;
	}

	/**
	 * When set without a selection index, it suppresses the default selection of the first item.
	 */
	public ComboBuilder withText(String text) {
		this.text = text;
		return this;
	}

	public ComboBuilder withTextLimit(int textLimit) {
		this.textLimit = textLimit;
		return this;
	}

	public ComboBuilder withVerifyListener(VerifyListener listener) {
		Optional.ofNullable(listener).ifPresent(this.verifyListeners::add);
		return this;
	}

	public ComboBuilder withVisibleItemCount(int visibleItemCount) {
		this.visibleItemCount = visibleItemCount;
		return this;
	}
}
