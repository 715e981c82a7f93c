/*
 * Shows the channel keys in a single-selection table, each row drawn in its stored color, next to
 * a color picker. Selecting a row loads that key's color into the picker; picking a color saves it
 * to RBRPreferences under the selected key and recolors that row. Each SWT Color comes from a
 * ColorRegistry owned by the page and keyed by channel key. createContents must run before
 * setColor or setColorSelector, because both use the viewer and picker fields it creates.
 */
package com.jalrivio.ruskin.ui.charting.preferences;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ChannelsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Maps each channel key to its current color; put with an existing key replaces the RGB, so a
	 * later get returns the newest pick.
	 */
	private final ColorRegistry colorRegistry = new ColorRegistry();

	private ColorSelector colorSel;
	private TableViewer tableViewer;

	public ChannelsPreferencePage() {
		super();
	}

	public ChannelsPreferencePage(String title) {
		super(title);
	}

	public ChannelsPreferencePage(String title, ImageDescriptor image) {
		super(title, image);
	}

	private void createColorSelector(Composite mainComp) {
		Composite colorComp = new Composite(mainComp, SWT.NONE);
		colorComp.setLayout(new GridLayout());
		colorComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		colorSel = new ColorSelector(colorComp);
		// Fires on each pick; setColor ignores any value that is not an RGB.
		colorSel.addListener(event -> setColor(event.getNewValue()));
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite mainComp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Two columns: the table is created first, so it takes the left cell and the picker the
		// right one.
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		mainComp.setLayout(layout);
		mainComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		createTable(mainComp);
		createColorSelector(mainComp);
		return mainComp;
	}

	private void createTable(Composite mainComp) {
		tableViewer = new TableViewer(mainComp, SWT.SINGLE | SWT.BORDER);
		tableViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		tableViewer.setContentProvider(new ArrayContentProvider());
		// The ArrayContentProvider makes one row per element of the key array, in array order,
		// which the coloring loop below depends on.
		tableViewer.setInput(RBRPreferences.getChannelKeys());
		tableViewer.addSelectionChangedListener(event -> setColorSelector(event.getSelection()));
		Table table = tableViewer.getTable();
		TableItem[] items = table.getItems();
		// Row i shows element i of the key array, so the color found by index i is registered
		// under that same key before the row is painted with it.
		for (int i = 0; i < items.length; i++) {
			RGB rgb = RBRPreferences.getColorForKey(i);
			colorRegistry.put(RBRPreferences.getChannelKeys()[i], rgb);
			Color color = colorRegistry.get(RBRPreferences.getChannelKeys()[i]);
			items[i].setForeground(color);
		}
	}

	@Override
	public void init(IWorkbench workbench) {

	}

	protected void setColor(Object newValue) {
		if (newValue instanceof RGB) {
			// With an empty selection the key is null and the pick is ignored.
			String key = (String) ((IStructuredSelection) tableViewer.getSelection()).getFirstElement();
			if (key == null) {
				return;
			}
			RBRPreferences.setColorForKey(key, (RGB) newValue);
			colorRegistry.put(key, (RGB) newValue);
			Color newColor = colorRegistry.get(key);

			// SWT.SINGLE allows at most one selected row, so items[0] is the row whose key was
			// just updated.
			TableItem[] items = tableViewer.getTable().getSelection();
			if (items != null && items.length > 0) {
				items[0].setForeground(newColor);
			}
		}
	}

	protected void setColorSelector(ISelection selection) {
		Object obj = ((IStructuredSelection) selection).getFirstElement();
		// An empty selection gives a null first element, so the picker keeps its previous color.
		if (obj instanceof String) {
			colorSel.setColorValue(RBRPreferences.getColorForKey((String) obj));
		}

	}
}
