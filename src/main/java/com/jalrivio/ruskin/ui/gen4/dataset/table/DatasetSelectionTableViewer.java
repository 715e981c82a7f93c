/*
 * Pairs the dataset label provider with a generic content provider. Its refresh is replaced by a
 * pass that colours rows orange when they lack a deployment thumbprint.
 */
package com.jalrivio.ruskin.ui.gen4.dataset.table;

import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.gen4.dataset.manager.DatasetTableItem;
import com.jalrivio.ruskin.ui.table.provider.TableContentProvider;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Table viewer for RSK datasets and their data.
 */
public class DatasetSelectionTableViewer extends RBRTableViewer
{
    public DatasetSelectionTableViewer(final Table table)
    {
        super(table);
        setLabelProvider(new DatasetLabelProvider());
        setContentProvider(new TableContentProvider());
    }
    
    /**
     * super.refresh is not called, so only the colours of existing rows change. Every row's data
     * is cast to DatasetTableItem, and no branch resets the colour.
     */
    @Override
    public void refresh()
    {
        for (final TableItem item : getTable().getItems()) {
            final DatasetTableItem data = (DatasetTableItem) item.getData();
            
            //Highlight datasets that have no deployment thumbprint
            if (!data.hasDeploymentThumbprint()) {
                item.setForeground(Colours.ORANGE_MESSAGE);
            }
        }
    }
}
