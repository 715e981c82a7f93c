/*
 * Builds the dataset table by supplying SelectionTable with two columns and a
 * DatasetSelectionTableViewer. A column-sorting listener is attached to every column after the
 * first.
 */
package com.jalrivio.ruskin.ui.gen4.dataset.table;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.table.SelectionTable;
import com.jalrivio.ruskin.ui.table.listener.TableColumnSortingListener;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Dataset table for the Dataset Manager Page
 */
public class DatasetSelectionTable extends SelectionTable
{
    
    public DatasetSelectionTable(final Composite parent, final Object[] input)
    {
        super(parent, input);
    }

    @Override
    protected void addColumns() 
    {
        // The label column is 250 wide and the samples column 100, with the samples right-aligned.
        getTable().addColumn(Messages.RSKDatasetOverviewPage_DATASET_GROUP_LABEL, 250);
        getTable().addColumn(Messages.DatasetSelectionTable_SAMPLES, 100, SWT.RIGHT);
    }

    @Override
    protected RBRTableViewer createSelectionViewer(final RBRTable table, final Object[] input) 
    {
        final RBRTableViewer viewer = new DatasetSelectionTableViewer(table);
        // The input is set before the sorting listeners are attached.
        viewer.setInput(input);
        addTableListeners(viewer);
        return viewer;
    }
    
    private void addTableListeners(final RBRTableViewer viewer){
        final Table table = viewer.getTable();
        final TableColumn[] columns = table.getColumns();

        // Column 0 gets no sorting listener. Column i passes index i - 1, so with three columns,
        // columns 1 and 2 sort with indices 0 and 1.
        for (int i = 1; i < columns.length; i++) {
            columns[i].addSelectionListener(new TableColumnSortingListener(viewer, i - 1));
        }
    }
}
