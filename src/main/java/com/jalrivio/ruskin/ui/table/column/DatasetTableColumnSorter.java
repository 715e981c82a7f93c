/*
 * Sorts a viewer whose rows hold DatasetTableItem data, by deployment time in column 0 and sample
 * count in column 1. The base sorter toggles the direction and reloads the viewer.
 */
package com.jalrivio.ruskin.ui.table.column;

import com.jalrivio.ruskin.ui.gen4.dataset.manager.DatasetTableItem;

import java.util.Comparator;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.TableItem;

/**
 * {@link TableColumnSorter} that sorts a {@link TableViewer} column containing
 * {@link DatasetTableItem}s.
 */
public final class DatasetTableColumnSorter extends BaseTableColumnSorter {

    public DatasetTableColumnSorter(TableViewer viewer, int columnIndex) {
        super(viewer, columnIndex);
    }

    /**
     * nullsLast only orders null TableItems after the others. Each row's data is cast to
     * DatasetTableItem, so every row must carry one.
     */
    @Override
    protected Comparator<TableItem> getComparator() {
        // Nulls are greater than present values.
        return Comparator.nullsLast((item1, item2) -> {
            final int columnIndex = getColumnIndex();
            final DatasetTableItem rowItem1 = (DatasetTableItem) item1.getData();
            final DatasetTableItem rowItem2 = (DatasetTableItem) item2.getData();

            return switch (columnIndex) {
            case 0 -> rowItem1.getDeploymentMillis().compareTo(rowItem2.getDeploymentMillis());
            case 1 -> rowItem1.getSampleCount().compareTo(rowItem2.getSampleCount());
            // Any other column index throws as soon as two rows are compared.
            default -> throw new IllegalArgumentException("Unexpected value: " + columnIndex); //$NON-NLS-1$
            };
        });
    }

    @Override
    protected Class<?> getItemClass() {
        return DatasetTableItem.class;
    }

}
