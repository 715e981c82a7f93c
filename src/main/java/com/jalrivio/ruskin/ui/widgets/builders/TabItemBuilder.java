/*
 * Creates a tab in an existing tab folder. Inherited item settings come first, then the page
 * control and tooltip if they were given.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class TabItemBuilder extends ItemBuilder<TabItemBuilder, TabItem> {

	public static TabItemBuilder getBuilder(TabFolder parent) {
		return new TabItemBuilder(parent, SWT.NONE);
	}

	/**
	 * Content shown for this tab; if left null, the tab gets no control.
	 */
	private Control control;
	private String tooltip;

	protected TabItemBuilder(TabFolder parent, int style) {
		super(parent, style);
	}

	@Override
	protected TabItemBuilder self() {
		return this;
	}

	@Override
	public TabItem build() {
		final TabItem widget = super.build(new TabItem((TabFolder) this.parent, this.style));
		Optional.ofNullable(this.control).ifPresent(widget::setControl);
		// A null tooltip is skipped, so the widget keeps its default.
		Optional.ofNullable(this.tooltip).ifPresent(widget::setToolTipText);
		return widget;
	}

	public TabItemBuilder withControl(Control control) {
		this.control = control;
		return this;
	}

	public TabItemBuilder withTooltip(String tooltip) {
		this.tooltip = tooltip;
		return this;
	}
}
