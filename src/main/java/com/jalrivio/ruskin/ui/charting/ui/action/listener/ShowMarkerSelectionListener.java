/*
 * Ties a checkable menu item to the charting model: when the item is toggled, its checked state
 * becomes the visibility flag for one marker severity.
 */
package com.jalrivio.ruskin.ui.charting.ui.action.listener;

import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Handles events for the element in the mark visibility menu
 */
public class ShowMarkerSelectionListener extends SelectionAdapter {
	private final DatasetChartingModel model;
	private final MarkerSeverity severity;

	public ShowMarkerSelectionListener(MarkerSeverity severity, DatasetChartingModel model) {
		this.severity = severity;
		this.model = Objects.requireNonNull(model);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		MenuItem menuItem = (MenuItem) e.widget;
		if (menuItem == null) {
			return;
		}

		// Passes the item's state after the toggle, so the model's marker filter follows the menu
		// check mark.
		model.setMarkerFilterElement(severity, menuItem.getSelection());
	}
}
