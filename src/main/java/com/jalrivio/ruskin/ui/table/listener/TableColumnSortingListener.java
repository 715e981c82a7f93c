/*
 * Sorts a table column when its header is clicked, choosing the sorter from the data attached to
 * the table's first row. DatasetTableItem data gets a DatasetTableColumnSorter, and a List whose
 * first element is a String gets a StringListTableColumnSorter. Any other data, and an empty
 * table, gets a NullTableColumnSorter. A fresh sorter is built on every click, so it reflects the
 * table's contents at that moment.
 */
package com.jalrivio.ruskin.ui.table.listener;

import com.jalrivio.ruskin.ui.gen4.dataset.manager.DatasetTableItem;
import com.jalrivio.ruskin.ui.table.column.DatasetTableColumnSorter;
import com.jalrivio.ruskin.ui.table.column.NullTableColumnSorter;
import com.jalrivio.ruskin.ui.table.column.StringListTableColumnSorter;
import com.jalrivio.ruskin.ui.table.column.TableColumnSorter;

import java.util.List;
import java.util.Objects;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TableColumnSortingListener extends SelectionAdapter {

	private final TableViewer viewer;
	private final int columnIndex;


	public TableColumnSortingListener(TableViewer viewer, int columnIndex) {
		this.viewer = Objects.requireNonNull(viewer);
		this.columnIndex = columnIndex;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		TableColumnSorter sorter = getSorter();
		// The cast requires this listener to be added to a TableColumn.
		TableColumn selectedColumn = (TableColumn) e.widget;
		sorter.sort(selectedColumn);
	}

	private TableColumnSorter getSorter() {
		Object data = getTableData();
		if (data instanceof DatasetTableItem) {
			return new DatasetTableColumnSorter(viewer, columnIndex);
		}
		if (data instanceof List && ((List<?>) data).get(0) instanceof String) {
			return new StringListTableColumnSorter(viewer, columnIndex);
		}

		return new NullTableColumnSorter();
	}

	/**
	 * Only the first row is inspected; a table with no rows yields null, which fails both
	 * instanceof checks in getSorter.
	 */
	private Object getTableData() {
		Table table = this.viewer.getTable();
		if (table.getItemCount() == 0) {
			return null;
		}
		TableItem item = table.getItem(0);
		return (item == null) ? null : item.getData();
	}

}
