/*
 * Downloads documents from an S3 bucket into a cache under the user's home directory when the
 * command runs. The S3 service is wrapped in DocumentSyncService, and the sync runs inside a
 * ProgressMonitorDialog. Progress goes to the monitor's subtask line, and the result or failure is
 * shown in a message dialog posted back to the UI thread.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.rcp.sync.DocumentSyncService;
import com.jalrivio.ruskin.rcp.sync.S3SyncService;

import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for the document sync command.
 * Downloads documents from S3 into the local cache.
 */
public class DocumentSyncHandler extends AbstractHandler {

    final static Logger LOG = Logger.getLogger(DocumentSyncHandler.class);

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        // The same shell is used as the parent for the progress dialog and for both result
        // dialogs.
        Shell shell = HandlerUtil.getActiveShell(event);

        // Initialize sync service with local cache directory
        S3SyncService s3Sync = new S3SyncService(
                "ruskin-assets",
                "us-east-1",
                Paths.get(System.getProperty("user.home"), ".ruskin")
        );
        DocumentSyncService syncService = new DocumentSyncService(s3Sync);

        // Run sync in a progress dialog so the UI doesn't freeze
        try {
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
            // fork=true runs the runnable on a separate thread and cancelable=false hides Cancel,
            // so every dialog opened from inside it is posted through asyncExec.
            dialog.run(true, false, monitor -> {
                monitor.beginTask("Syncing documents from S3...", IProgressMonitor.UNKNOWN);
                try {
                    int downloaded = syncService.syncDocuments(new S3SyncService.SyncProgressCallback() {
                        @Override
                        public void onProgress(String message, int current, int total) {
                            // For example, message "a.pdf", current 3 and total 10 show "a.pdf
                            // (3/10)".
                            monitor.subTask(message + " (" + current + "/" + total + ")");
                        }

                        @Override
                        public void onError(String message) {
                            // Errors reported through the callback are only logged; the user sees
                            // nothing for them.
                            LOG.error("Sync error: " + message);
                        }
                    });

                    Display.getDefault().asyncExec(() -> {
                        MessageDialog.openInformation(shell, "Document Sync Complete",
                                downloaded > 0
                                        ? "Downloaded " + downloaded + " document(s). Help menu updated."
                                        : "All documents are up to date.");
                    });

                } catch (Exception e) {
                    // Failures inside the runnable are caught here, so the user gets an error
                    // dialog instead of an exception escaping dialog.run.
                    LOG.error("Document sync failed: " + e.getMessage(), e);
                    Display.getDefault().asyncExec(() -> {
                        MessageDialog.openError(shell, "Document Sync Failed",
                                "Could not sync documents: " + e.getMessage()
                                + "\n\nExisting cached documents are still available.");
                    });
                }

                // Reached after both the success and the failure branch.
                monitor.done();
            });
        } catch (Exception e) {
            // Covers exceptions from dialog.run itself, which are logged and rethrown to the
            // command framework.
            LOG.error("Error launching sync dialog: " + e.getMessage(), e);
            throw new ExecutionException("Document sync failed", e);
        }

        return null;
    }
}
