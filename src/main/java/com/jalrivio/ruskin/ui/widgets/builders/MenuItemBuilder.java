/*
 * Builds a menu item under a given menu. Each option is kept in a nullable field and each listener
 * kind in its own list. On build the item is created, the inherited item settings are applied,
 * then only the options that were set, and finally the listeners. Options left unset keep the new
 * MenuItem's defaults.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ArmListener;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class MenuItemBuilder extends ItemBuilder<MenuItemBuilder, MenuItem> {

	/**
	 * The factory makes a check-style item, so other kinds need withStyle before build.
	 */
	public static MenuItemBuilder getBuilder(Menu parent) {
		return new MenuItemBuilder(parent, SWT.CHECK);
	}

	protected MenuItemBuilder(Menu parent, int style) {
		super(parent, style);
	}

	/**
	 * Boxed so that null can mean "not set"; build skips nulls rather than passing false or zero.
	 */
	private Boolean enabled;
	private Integer accelerator;
	private Integer id;
	private List<ArmListener> armListeners = new ArrayList<>();
	private List<HelpListener> helpListeners = new ArrayList<>();
	/**
	 * Cascade submenu attached with setMenu during build.
	 */
	private Menu menu;
	private Boolean selection;
	private List<SelectionListener> selectionListeners = new ArrayList<>();
	private String tooltip;

	@Override
	protected MenuItemBuilder self() {
		return this;
	}

	@Override
	public MenuItem build() {
		final MenuItem widget = super.build(new MenuItem((Menu) this.parent, this.style));

		Optional.ofNullable(this.accelerator).ifPresent(widget::setAccelerator);
		Optional.ofNullable(this.enabled).ifPresent(widget::setEnabled);
		Optional.ofNullable(this.id).ifPresent(widget::setID);
		Optional.ofNullable(this.menu).ifPresent(widget::setMenu);
		Optional.ofNullable(this.selection).ifPresent(widget::setSelection);
		Optional.ofNullable(this.tooltip).ifPresent(widget::setToolTipText);

		this.armListeners.forEach(widget::addArmListener);
		this.helpListeners.forEach(widget::addHelpListener);
		this.selectionListeners.forEach(widget::addSelectionListener);

		return widget;

	}

	/**
	 * Later calls overwrite earlier ones, so the last value given is the one applied.
	 */
	public MenuItemBuilder isEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public MenuItemBuilder isSelected(boolean selection) {
		this.selection = selection;
		return this;
	}

	public MenuItemBuilder withAccelerator(int accelerator) {
		this.accelerator = accelerator;
		return this;
	}

	/**
	 * Each call appends, and build registers listeners in the order they were given.
	 */
	public MenuItemBuilder withArmListener(ArmListener listener) {
		this.armListeners.add(listener);
		return this;
	}

	public MenuItemBuilder withHelpListener(HelpListener listener) {
		this.helpListeners.add(listener);
		return this;
	}

	public MenuItemBuilder withId(int id) {
		this.id = id;
		return this;
	}

	public MenuItemBuilder withMenu(Menu menu) {
		this.menu = menu;
		return this;
	}
	
	public MenuItemBuilder withSelectionListener(SelectionListener listener) {
		this.selectionListeners.add(listener);
		return this;
	}

	public MenuItemBuilder withTooltip(String tooltip) {
		this.tooltip = tooltip;
		return this;
	}
}
