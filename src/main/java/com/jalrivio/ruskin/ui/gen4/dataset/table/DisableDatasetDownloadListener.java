/*
 * Updates the download button on each table selection change. The button is disabled when no row
 * is checked, or when any checked dataset lacks a deployment thumbprint, with the matching reason
 * tooltip on both the button and its parent. Otherwise it is enabled with the download tooltip.
 */
package com.jalrivio.ruskin.ui.gen4.dataset.table;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.gen4.dataset.manager.DatasetManagerPage;
import com.jalrivio.ruskin.ui.gen4.dataset.manager.DatasetTableItem;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

public class DisableDatasetDownloadListener extends DisableDatasetButtonListener
{

    public DisableDatasetDownloadListener(final Button downloadButton, final DatasetManagerPage page)
    {
        super(downloadButton, page);
    }


    @Override
    public void widgetSelected(final SelectionEvent event)
    {
        final Table widget = (Table) event.widget;
        if (!hasSelectedDatasets(widget)) {
            button.setEnabled(false);
            button.setToolTipText(Messages.DatasetManagerPage_NO_DATASET_SELECTED_TOOLTIP);
            button.getParent().setToolTipText(Messages.DatasetManagerPage_NO_DATASET_SELECTED_TOOLTIP);
        } else if (!hasSelectedValidDatasets(widget)) {
            button.setEnabled(false);
            button.setToolTipText(Messages.DisableDatasetDownloadListener_DATASETS_MISSING_DEPLOYMENT_HASH_TOOLTIP);
            button.getParent().setToolTipText(Messages.DisableDatasetDownloadListener_DATASETS_MISSING_DEPLOYMENT_HASH_TOOLTIP);
        } else {
            button.setEnabled(true);
            button.getParent().setToolTipText("");
            button.setToolTipText(Messages.DisableDatasetDownloadListener_DOWNLOAD_DATASET_TOOLTIP);
        }
    }


    /**
     * Rows whose data is not a DatasetTableItem are skipped. If none remain, allMatch returns
     * true, and the first branch has already required at least one checked row.
     */
    private boolean hasSelectedValidDatasets(final Table table)
    {
        return getSelectedTableItems(table).stream()
                .map(Widget::getData)
                .filter(DatasetTableItem.class::isInstance)
                .map(DatasetTableItem.class::cast)
                .allMatch(DatasetTableItem::hasDeploymentThumbprint);
    }
}
