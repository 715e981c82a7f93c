package com.jalrivio.ruskin.ui.table.column;

import org.eclipse.swt.widgets.TableColumn;

/**
 * Interface for sorting {@link TableViewer} columns.
 */
public interface TableColumnSorter {

    /**
     * Sorts the data of a {@link TableViewer} based on the currently selected column.
     *
     * @param selectedColumn The column to sort.
     */
    void sort(TableColumn selectedColumn);

}
