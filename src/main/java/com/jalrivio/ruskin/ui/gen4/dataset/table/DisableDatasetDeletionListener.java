/*
 * Updates the delete button on each table selection change, and the first matching case wins.
 * Deletion is blocked while the instrument reports enabled, then when no row is checked, then when
 * any checked dataset is open; otherwise the button is enabled. Each blocked case puts the same
 * reason tooltip on both the button and its parent.
 */
package com.jalrivio.ruskin.ui.gen4.dataset.table;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.gen4.dataset.manager.DatasetManagerPage;
import com.jalrivio.ruskin.ui.gen4.dataset.manager.DatasetTableItem;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

public class DisableDatasetDeletionListener extends DisableDatasetButtonListener
{
    
    public DisableDatasetDeletionListener(final Button deleteButton, final DatasetManagerPage page)
    {
        super(deleteButton, page);
    }


    @Override
    public void widgetSelected(final SelectionEvent event)
    {
        // The event source must be the Table, because it is cast without a check.
        final Table widget = (Table) event.widget;
        if (getInstrument().isEnabled()) {
            button.setEnabled(false);
            button.setToolTipText(Messages.DisableDatasetDeletionListener_DATASET_DELETE_LOGGING_TOOLTIP);
            button.getParent().setToolTipText(Messages.DisableDatasetDeletionListener_DATASET_DELETE_LOGGING_TOOLTIP);
        } else if (!hasSelectedDatasets(widget)) {
            button.setEnabled(false);
            button.setToolTipText(Messages.DatasetManagerPage_NO_DATASET_SELECTED_TOOLTIP);
            button.getParent().setToolTipText(Messages.DatasetManagerPage_NO_DATASET_SELECTED_TOOLTIP);
        } else if (isSelectedDatasetsOpen(widget)) {
            button.setEnabled(false);
            button.setToolTipText(Messages.DisableDatasetDeletionListener_ACTIVE_DEPLOYMENT_DATASET_DELETE_TOOLTIP);
            button.getParent().setToolTipText(Messages.DisableDatasetDeletionListener_ACTIVE_DEPLOYMENT_DATASET_DELETE_TOOLTIP);
        } else {
            button.setEnabled(true);
            // The parent's tooltip is cleared so that an earlier blocking reason does not linger
            // on it.
            button.getParent().setToolTipText("");
            button.setToolTipText(Messages.DisableDatasetDeletionListener_DELETE_DATASETS_TOOLTIP);
        }
    }


    /**
     * Rows whose data is not a DatasetTableItem are ignored, and one open dataset among the
     * checked rows is enough to block deletion.
     */
    private boolean isSelectedDatasetsOpen(final Table table)
    {
        return getSelectedTableItems(table).stream()
                .map(Widget::getData)
                .filter(DatasetTableItem.class::isInstance)
                .map(DatasetTableItem.class::cast)
                .anyMatch(DatasetTableItem::isStatusOpen);
    }
}
