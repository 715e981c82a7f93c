package com.jalrivio.ruskin.ui.table.column;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;

/**
 * {@link TableColumnSorter} base class which sorts a {@link TableViewer}.
 */
abstract class BaseTableColumnSorter implements TableColumnSorter {

    private final TableViewer viewer;
    private final Table table;
    private final int columnIndex;

    /**
     * Creates a sorter for the specified table.
     *
     * @param viewer      Table viewer that allows column sorting.
     * @param columnIndex Index of the column being sorted.
     */
    protected BaseTableColumnSorter(TableViewer viewer, int columnIndex) {
        this.viewer = Objects.requireNonNull(viewer);
        this.table = Objects.requireNonNull(viewer.getTable());
        this.columnIndex = columnIndex;
    }

    /**
     * Sorts the {@link TableViewer} based on the selected column.
     * <p>
     * Each consecutive call to this method toggles the sorting direction (ascending/descending).
     * Using a different column resets the sort order to ascending.
     *
     * @param selectedColumn The column to sort.
     */
    @Override
    public void sort(TableColumn selectedColumn) {

        Objects.requireNonNull(selectedColumn);

        // The current sort column and direction are read from the widget, so the toggle state
        // lives in the table and not in this sorter.
        TableColumn sortColumn = table.getSortColumn();
        int dir = table.getSortDirection();

        // getItems returns an array that is sorted here, and the table is changed only through the
        // viewer input.
        TableItem[] items = table.getItems();

        Comparator<TableItem> comparator = getComparator();

        // Change direction if sorting by the same column.
        if (sortColumn != null && sortColumn.equals(selectedColumn)) {
            // Sorting the same column again flips the direction, and any value other than UP,
            // including NONE, becomes UP.
            dir = (dir == SWT.UP) ? SWT.DOWN : SWT.UP;
        } else { // Change sorting column. Reset to ascending order.
            table.setSortColumn(selectedColumn);
            dir = SWT.UP;
        }

        // Only reversed() is used for descending, so the subclass comparator must define ascending
        // order.
        Arrays.sort(items, (dir == SWT.UP) ? comparator : comparator.reversed());

        updateTable(items);

        // The direction is set after the viewer has been refreshed so the header arrow matches the
        // new row order.
        table.setSortDirection(dir);
    }

    protected int getColumnIndex() {
        return columnIndex;
    }

    /**
     * Get the comparator used to sort items.
     *
     * @return {@link Comparator} that returns the sorted table items.
     */
    protected abstract Comparator<TableItem> getComparator();

    /**
     * Returns the expected class of the data() that needs to be sorted.
     * <p>
     * Only {@link TableItem}s of items with the same class type will be added to the view after
     * being sorted.
     *
     * @return The class of the table's items.
     */
    protected abstract Class<?> getItemClass();

    /**
     * Update the {@link TableViewer} to include the newly sorted items.
     */
    private void updateTable(TableItem[] items) {
        // Data that is not of getItemClass is dropped, so such rows disappear from the table after
        // a sort.
        viewer.setInput(Arrays.stream(items)
                .map(Widget::getData)
                .filter(getItemClass()::isInstance)
                .map(getItemClass()::cast)
                .toArray());
        viewer.refresh();
    }

}
