package com.jalrivio.ruskin.ui.table.column;

import org.eclipse.swt.widgets.TableColumn;

/**
 * Base {@link TableColumnSorter} implementation that doesn't do anything.
 */
public class NullTableColumnSorter implements TableColumnSorter {

    /**
     * Doesn't sort the currently selected column.
     *
     * @param selectedColumn The column to sort.
     */
    @Override
    public void sort(TableColumn selectedColumn) {
        // Does nothing (by design).
    }

}
