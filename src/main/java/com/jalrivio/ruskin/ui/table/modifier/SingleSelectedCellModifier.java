/*
 * Allows a cell edit only when exactly one row is selected and that row matches the one remembered
 * at the previous check, so the first click on a row selects it and a second click opens the
 * editor. A committed value is written to the item's text and data, then passed to every
 * registered listener. canModify and modify share the remembered index; on Mac, modify also drops
 * a commit whose row differs from the remembered one and updates the index. setEnabled switches
 * editing off entirely.
 */
package com.jalrivio.ruskin.ui.table.modifier;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.listeners.TableEditorListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Implementation of single selected column cell editor
 */
public class SingleSelectedCellModifier implements ICellModifier {

	private final Table table;

	private final List<TableEditorListener> tableEditorListeners;

	/**
	 * Starts at -1 so that the first check on any row fails and only records the index.
	 */
	private int lastSelectedIndex;

	private boolean enabled;


	public SingleSelectedCellModifier(Table table, TableEditorListener... listeners) {
		this.lastSelectedIndex = -1;
		this.enabled = true;
		this.table = table;
		this.tableEditorListeners = new ArrayList<>();
		for (TableEditorListener listener : listeners) {
			// Null listeners are skipped, so the listener list never holds nulls.
			Optional.ofNullable(listener).ifPresent(tableEditorListeners::add);
		}
	}

	@Override
	public boolean canModify(Object element, String property) {
		if (Objects.isNull(element) || Objects.isNull(property)) {
			return false;
		}
		if (!this.enabled) {
			return false;
		}
		if (1 < table.getSelectionCount()) {
			return false;
		}
		// editing is only allowed when the same row is selected again
		int currentSelectedIndex = table.getSelectionIndex();
		// Example: with row 3 selected and -1 remembered, the check fails and stores 3; selecting
		// row 3 again passes.
		if (this.lastSelectedIndex != currentSelectedIndex) {
			this.lastSelectedIndex = currentSelectedIndex;
			return false;
		}
		return true;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


	@Override
	public Object getValue(Object element, String property) {
		// Returns the element itself as the cell's text, which requires row elements to be
		// Strings; a null element or property gives an empty string.
		return (Objects.isNull(element) || Objects.isNull(property)) ? "" : (String) element;
	}


	@Override
	public void modify(Object element, String property, Object value) {
		if (Objects.isNull(element) || Objects.isNull(property) || Objects.isNull(value)) {
			return;
		}

		int currentSelectedIndex = table.getSelectionIndex();
		// On Mac a commit for a different row than the remembered one is ignored, and only the
		// remembered index changes.
		if (RuntimeOptions.isMac() && this.lastSelectedIndex != currentSelectedIndex) {
			this.lastSelectedIndex = currentSelectedIndex;
			return;
		}
		TableItem item = (TableItem) element;
		String text = getModifiedString(value);
		item.setText(text);
		// Storing the new string as the item's data keeps it in step with the shown text.
		item.setData(text);
		tableEditorListeners.forEach(listener -> listener.handleEditEvent(text));
	}

	/**
	 * Subclasses can override this to convert the edited value; by default it is cast to String.
	 */
	protected String getModifiedString(Object value) {
		return (String) value;
	}

}
