/*
 * Deletes the selected datasets once the user confirms in a dialog. After the model's
 * deleteDatasets call returns, one DatasetRemovedEvent per label is posted so that other models
 * can drop those datasets. Communication failures are only logged as warnings.
 */
package com.jalrivio.ruskin.ui.gen4.dataset.manager.listener;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetRemovedEvent;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.notification.ConfirmationDialog;
import com.jalrivio.ruskin.ui.table.SelectionTable;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionEvent;

public class DeleteDatasetSelectionListener extends DatasetSelectionListener
{
    private static final Logger LOG = Logger.getLogger(DeleteDatasetSelectionListener.class);
    
    
    public DeleteDatasetSelectionListener(final SelectionTable table, final Gen4ClientModel instrument)
    {
        super(table, instrument);
    }
    
    
    @Override
    public void widgetSelected(final SelectionEvent event)
    {
        // The labels are taken before the confirmation dialog is shown.
        final List<String> datasetLabels = getSelectedDatasetLabels();

        //Determine if dataset will be erased from instrument
        final ConfirmationDialog dialog = new ConfirmationDialog(
                Messages.DeleteDatasetSelectionListener_DELETE_DATASETS_TITLE,
                Messages.DeleteDatasetSelectionListener_DELETE_DATASETS_WARNING);
        // A false result means the user declined, so nothing is deleted and no event is posted.
        if(!dialog.open()){
            return;
        }

        //Update all related models to handle deleted datasets
        try
        {
            instrument.deleteDatasets(datasetLabels);
            // Events are posted only after deleteDatasets returns normally. If it throws
            // InstrCommException, no removal event is sent for any label and the failure reaches
            // only the log.
            datasetLabels.forEach(label -> EventManager.async(new DatasetRemovedEvent(this, instrument.getSerialID(), label)));
        }
        catch (final InstrCommException e)
        {
            LOG.warn("Failed to delete datasets: " + e.getMessage());
        }
    }
}
