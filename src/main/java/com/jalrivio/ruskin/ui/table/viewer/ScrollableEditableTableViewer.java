/*
 * Editable viewer for a ScrollableTable that calls adjustHeightToDPI once after construction and
 * again after every input change.
 */
package com.jalrivio.ruskin.ui.table.viewer;

import com.jalrivio.ruskin.ui.listeners.TableEditorListener;
import com.jalrivio.ruskin.ui.table.ScrollableTable;

public class ScrollableEditableTableViewer extends EditableTableViewer {

	public ScrollableEditableTableViewer(ScrollableTable table, TableEditorListener... listeners) {
		super(table, listeners);
		table.adjustHeightToDPI();
	}

	@Override
	public ScrollableTable getTable() {
		return (ScrollableTable) super.getTable();
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		super.inputChanged(input, input);
		// Runs after the superclass has handled the new input.
		this.getTable().adjustHeightToDPI();
	}

}
