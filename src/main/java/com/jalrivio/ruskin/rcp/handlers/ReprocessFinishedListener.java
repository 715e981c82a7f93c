/*
 * Listens for the end of the reprocessing job and brings the dialog's table, message and OK button
 * up to date.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.rcp.handlers.RSKProcessorHandler.RSKFileReprocessDialog;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

class ReprocessFinishedListener extends JobChangeAdapter {
    final RSKFileReprocessDialog dialog;

    ReprocessFinishedListener(RSKFileReprocessDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void done(IJobChangeEvent event) {
        dialog.updateTable();
        dialog.updateMessage("Finished updating files");
        dialog.updateOKButton();
    }
}
