/*
 * Builds a table viewer that takes an Object array as input, labels rows with LabelProvider, and
 * gives every column a text cell editor. It also creates a SingleSelectedCellModifier that passes
 * edits to the given listeners. Callers reach the modifier through getCellModifier and turn
 * editing on or off with setCellModifierEnabled.
 */
package com.jalrivio.ruskin.ui.table.viewer;

import com.jalrivio.ruskin.ui.listeners.TableEditorListener;
import com.jalrivio.ruskin.ui.table.modifier.SingleSelectedCellModifier;
import com.jalrivio.ruskin.ui.table.provider.TableContentProvider;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import java.util.Arrays;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Table;

public class EditableTableViewer extends RBRTableViewer {

	protected SingleSelectedCellModifier cellModifier;


	public EditableTableViewer(Table table, TableEditorListener... listeners) {
		super(table);

		this.setContentProvider(new TableContentProvider());
		this.setLabelProvider(new LabelProvider());

		createCellEditors(table);

		cellModifier = new SingleSelectedCellModifier(table, listeners);
	}

	public ICellModifier getCellModifier() {
		return cellModifier;
	}

	public void setCellModifierEnabled(boolean enabled) {
		cellModifier.setEnabled(enabled);
	}

	private void createCellEditors(Table table) {
		int numColumns = table.getColumnCount();
		CellEditor[] cellEditors = new CellEditor[numColumns];
		// Arrays.fill stores the same TextCellEditor in every slot, so all columns share one
		// editor; the count is taken when the viewer is built, so later columns get no editor.
		Arrays.fill(cellEditors, new TextCellEditor(table));

		this.setCellEditors(cellEditors);
	}

}
