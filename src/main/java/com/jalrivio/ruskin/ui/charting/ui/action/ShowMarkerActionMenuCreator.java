/*
 * Builds a menu of check items, one for each marker severity whose isEnabled is true. Each item's
 * label shows the severity and the model's filtered marker count for it, and its icon comes from
 * MarkerImages. Clicking an item is handled by a ShowMarkerSelectionListener bound to that
 * severity and the model.
 */
package com.jalrivio.ruskin.ui.charting.ui.action;

import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;
import com.jalrivio.ruskin.ui.charting.ui.action.listener.ShowMarkerSelectionListener;
import com.jalrivio.ruskin.ui.markers.MarkerImages;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class ShowMarkerActionMenuCreator extends MenuCreator {
	
	/**
	 * Images for the items are requested through this local manager, which sits on top of the
	 * shared JFace resource registry.
	 */
	private final ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());
	
	public ShowMarkerActionMenuCreator(final ModelProvider model) {
		super(model);
	}

	@Override
	protected void addItemsToMenu(final Menu parent) {
		for (final MarkerSeverity severity : MarkerSeverity.values()) {
			// Severities whose isEnabled is false get no item at all. They are not merely shown
			// disabled.
			if (isEnabled(severity)) {
				createItem(parent, severity);
			}
		}
	}

	private void createItem(final Menu parent, final MarkerSeverity severity) {
		final MenuItem item = new MenuItem(parent, SWT.CHECK);
		final long count = getModel().getFilteredMarkerCount(severity);
		// The count is put in parentheses after the severity name, so a severity with 3 markers
		// reads as its name followed by "(3)".
		item.setText(String.format("%s (%s)", severity.toString(), count)); //$NON-NLS-1$
		item.setImage(MarkerImages.getImage(resourceManager, severity));
		item.setEnabled(count > 0);
		// An item is checked only when it is enabled. A severity with zero markers therefore
		// always shows unchecked, even if the model filters it on.
		item.setSelection(item.getEnabled() && getModel().isMarkerFilteredOn(severity));
		item.addSelectionListener(new ShowMarkerSelectionListener(severity, getModel()));
	}
	
	private boolean isEnabled(final MarkerSeverity severity) {
		return severity.isEnabled();
	}
}
