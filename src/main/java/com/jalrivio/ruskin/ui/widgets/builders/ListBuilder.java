/*
 * Collects settings for a scrollable list and applies them in one build call. The widget is
 * created under the parent and gets the common control settings from the superclass, then items,
 * selection, top index and selection listeners.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import com.jalrivio.ruskin.ui.swt.widgets.List;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

public class ListBuilder extends ControlBuilder<ListBuilder, List> {

	private Integer selection;
	private Integer topIndex;

	private ArrayList<String> items = new ArrayList<String>();
	private ArrayList<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

	protected ListBuilder(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected ListBuilder self() {
		return this;
	}

	/**
	 * Default style is a bordered list with both scroll bars.
	 */
	public static ListBuilder getBuilder(Composite parent) {
		return new ListBuilder(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
	}

	@Override
	public List build() {
		final List widget = super.build(new List((Composite) this.parent, this.style));
		// Items are added before selection and top index are set, so those indexes can point at
		// the new items, e.g. withItems("a", "b").withSelection(1) selects "b".
		this.items.forEach(widget::add);
		Optional.ofNullable(this.selection).ifPresent(widget::setSelection);
		Optional.ofNullable(this.topIndex).ifPresent(widget::setTopIndex);
		this.selectionListeners.forEach(widget::addSelectionListener);
		return widget;
	}

	/**
	 * A null array is ignored, and each call appends, so duplicates stay in order.
	 */
	public ListBuilder withItems(String... items) {
		if (items != null) {
			this.items.addAll(Arrays.asList(items));
		}
		return this;
	}

	public ListBuilder withSelection(int selection) {
		this.selection = selection;
		return this;
	}

	public ListBuilder withSelectionListener(SelectionListener listener) {
		this.selectionListeners.add(listener);
		return this;
	}

	public ListBuilder withTopIndex(int topIndex) {
		this.topIndex = topIndex;
		return this;
	}
}
