/*
 * Builds a tab folder. The selected index and selection listeners are set after the inherited
 * composite setup. Tabs are added separately with TabItemBuilder against the built folder.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;

public class TabFolderBuilder extends CompositeBuilder<TabFolderBuilder, TabFolder> {

	public static TabFolderBuilder getBuilder(Composite parent) {
		return new TabFolderBuilder(parent, SWT.NONE);
	}

	private Integer selectionIndex;
	private List<SelectionListener> selectionListeners = new ArrayList<>();

	protected TabFolderBuilder(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected TabFolderBuilder self() {
		return this;
	}

	@Override
	public TabFolder build() {
		final TabFolder widget = super.build(new TabFolder((Composite) this.parent, this.style));
		Optional.ofNullable(this.selectionIndex).ifPresent(widget::setSelection);

		this.selectionListeners.forEach(widget::addSelectionListener);
		// Runs last, so any layout given to the folder earlier in build is cleared.
		widget.setLayout(null);
		return widget;
	}

	public TabFolderBuilder withSelectionIndex(int selectionIndex) {
		this.selectionIndex = selectionIndex;
		return this;
	}

	/**
	 * Appended in order, and each one is registered on build.
	 */
	public TabFolderBuilder withSelectionListener(SelectionListener listener) {
		this.selectionListeners.add(listener);
		return this;
	}
}
