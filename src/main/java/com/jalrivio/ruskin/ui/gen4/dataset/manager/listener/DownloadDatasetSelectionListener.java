/*
 * Makes one button toggle between starting and cancelling a download. The model's downloading flag
 * picks the branch, and the button text is switched to the label of the opposite action before the
 * request is made. Starting posts a download-requested event, then passes the selected labels and
 * the model's download properties to the model.
 */
package com.jalrivio.ruskin.ui.gen4.dataset.manager.listener;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadRequestedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.table.SelectionTable;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class DownloadDatasetSelectionListener extends DatasetSelectionListener
{
    private static final Logger LOG = Logger.getLogger(DownloadDatasetSelectionListener.class);


    public DownloadDatasetSelectionListener(final SelectionTable table, final Gen4ClientModel instrument)
    {
        super(table, instrument);
    }


    @Override
    public void widgetSelected(final SelectionEvent event)
    {
        // The cast assumes this listener is attached only to a Button, and any other widget throws
        // ClassCastException.
        final Button widget = (Button) event.widget;
        if (instrument.isDownloading()) {
            // The text is changed before the stop call, so it changes even when stopping fails and
            // the failure is only logged.
            widget.setText(Messages.L2InformationPage_DOWNLOAD);
            cancelDownload();
        } else {
            widget.setText(Messages.L2EnableListener_CANCEL_LABEL);
            downloadDatasets();
        }
    }

    private void cancelDownload() {
        try
        {
            instrument.stopDownload();
        }
        catch (final RBRInstrumentException e)
        {
            LOG.warn("Failed to cancel downloading datasets: " + e.getMessage());
        }
    }


    private void downloadDatasets()
    {
        // The event is posted before downloadDatasets is called, and it carries only the serial
        // ID, not the labels.
        EventManager.async(new DownloadRequestedEvent(this, instrument.getSerialID()));
        instrument.downloadDatasets(getSelectedDatasetLabels(), instrument.getDownloadProperties());
    }
}
