/*
 * Sorts a viewer whose rows hold lists of strings, ordering rows by the string at this sorter's
 * column index.
 */
package com.jalrivio.ruskin.ui.table.column;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.TableItem;

/**
 * {@link TableColumnSorter} that sorts a {@link TableViewer} column containing {@link List}s of
 * {@link String}s.
 */
public final class StringListTableColumnSorter extends BaseTableColumnSorter {

    public StringListTableColumnSorter(TableViewer viewer, int columnIndex) {
        super(viewer, columnIndex);
    }

    @Override
    protected Comparator<TableItem> getComparator() {
        // Nulls are greater than present values.
        return Comparator.nullsLast((item1, item2) -> {
            final int columnIndex = getColumnIndex();
            // Row data must be a non-null List whose entry at the column index is a String. Null
            // data throws NullPointerException, and a shorter list throws on get.
            String rowItem1 = (String) ((List<?>) Objects.requireNonNull(item1.getData()))
                    .get(columnIndex);

            String rowItem2 = (String) ((List<?>) Objects.requireNonNull(item2.getData()))
                    .get(columnIndex);

            // This is natural String order, which is case-sensitive, so "B" sorts before "a".
            return rowItem1.compareTo(rowItem2);
        });
    }

    @Override
    protected Class<?> getItemClass() {
        return List.class;
    }

}
