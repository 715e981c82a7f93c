/*
 * Base for toolbar drop-down menus. Each getMenu call throws away the previously built menu and
 * builds a fresh one through the subclass's addItemsToMenu, so the items reflect the model as it
 * is at that moment. The model is fetched from the provider on every getModel call.
 */
package com.jalrivio.ruskin.ui.charting.ui.action;

import com.jalrivio.ruskin.data.model.DatasetChartingModel;

import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * Abstract class that creates menu.
 */
public abstract class MenuCreator implements IMenuCreator {
	private final ModelProvider provider;
	/**
	 * Holds at most one live menu; dispose clears it, and getMenu replaces it.
	 */
	protected Menu menu;

	public MenuCreator(ModelProvider provider) {
		this.provider = provider;
	}

	/**
	 * Actually create the menu items.
	 */
	protected abstract void addItemsToMenu(Menu parent);

	public void dispose() {
		if (menu != null) {
			menu.dispose();
			menu = null;
		}
	}

	@Override
	public Menu getMenu(Control parent) {
		// Frees the previous menu before building the new one, so repeated openings do not pile up
		// undisposed menus.
		dispose();
		menu = new Menu(parent.getShell(), SWT.POP_UP);
		addItemsToMenu(menu);
		return menu;
	}

	public Menu getMenu(Menu parent) {
		dispose();
		menu = new Menu(parent);
		addItemsToMenu(menu);
		return menu;
	}

	public DatasetChartingModel getModel() {
		return provider.getModel();
	}
}
