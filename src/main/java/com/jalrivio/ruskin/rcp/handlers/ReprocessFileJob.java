/*
 * Runs in the background as an Eclipse job that goes through the dialog's items and handles each
 * one flagged as needing a fix. For each such item it copies the file into the dialog's fixed-file
 * directory and opens the copy as a SQLite dataset. It then marks the copy's DB info as processing
 * and recalculates its data. Only after the recalculation succeeds is the application version
 * stamped on the copy. After each step, updateTableItem re-reads the database to refresh the
 * item's flags and redraw the dialog table.
 */
package com.jalrivio.ruskin.rcp.handlers;

import static com.jalrivio.ruskin.rcp.handlers.RSKProcessorHandler.RSKFileReprocessDialog.LOG;

import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.database.sqlite.FileUpgradeItem;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.rcp.handlers.RSKProcessorHandler.RSKFileReprocessDialog;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

// Reprocesses files
class ReprocessFileJob extends Job {
    /**
     * Shared with the UI: it supplies the items and the fixed-file directory path, and it receives
     * the table, message and button updates.
     */
    final RSKFileReprocessDialog dialog;

    ReprocessFileJob(RSKFileReprocessDialog dialog, String jobName) {
        super(jobName);
        this.dialog = dialog;
    }

    /**
     * Reads the application version from the "Ruskin.version" system property and stores it
     * against the file's deployment.
     */
    private void markFileAsFixed(FileUpgradeItem item, RskFile s) {
        s.updateRuskinVersion(s.getDeploymentID(), System.getProperty("Ruskin.version"));
        updateTableItem(item, s);
    }

    /**
     * Re-inserts the DB info with the processing type and the version it already has, so the next
     * updateTableItem reads isProcessing as true.
     */
    private void markFileForProcessing(FileUpgradeItem item, RskFile s) {
        IDBVersion currentVersion = s.selectDBInfo().getVersion();
        s.insertDBInfo(DBType.PROCESSING.getName(), currentVersion.toString());
        updateTableItem(item, s);
    }

    /**
     * The source file is left where it is, and the item is repointed to the copy, so all later
     * database work touches only the copy. A failed delete of an older copy is only logged, and
     * the copy still goes ahead.
     */
    private void moveFileToFixedDirectory(FileUpgradeItem item) throws IOException {
        final File source = item.getFile();
        final File dest = new File(dialog.fixedFileDirectoryPath + File.separator + source.getName());
        if (dest.exists()) {
            if (!dest.delete()) {
                LOG.error("Problem deleting existing fixed file");
            }
        }
        FileUtilities.copy(source, dest);
        item.setFile(dest);
    }

    private void recalculateData(FileUpgradeItem item, RskFile s) {
        // Try-with-resources closes the reader both after polling ends and when an
        // RBRFileException is caught.
        try (final RSKDBReader reader = new RSKDBReader(item.getFile())) {
            reader.readData();
            reader.startReprocessData();

            // Wait for reprocessing to complete
            while (reader.isReprocessingData()) {
                try {
                    LOG.info("Reprocessing : " + item.getFile().getName());
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            item.setFixed(true);
            updateTableItem(item, s);
        } catch (RBRFileException e) {
            LOG.error(e.getMessage());
        }
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // The OK button stays disabled for the whole run.
        dialog.disableOKButton();
        // Created before the loop because every copy is written into it.
        RSKFileReprocessDialog.createDirectory(dialog.fixedFileDirectoryPath);
        
        for (FileUpgradeItem item : dialog.items) {
            // Timed per item; the elapsed milliseconds are logged only for items that needed a
            // fix.
            long startTime = System.currentTimeMillis();
            if (item.isFixRequired()) {
                try {
                    moveFileToFixedDirectory(item);
                } catch (IOException e) {
                    LOG.error(e.getMessage());
                }
                dialog.updateMessage("Updating file: " + item.getFile().getName());
                // Open database
                RskFile s = SQLiteDatasetManager.openExistingDatabaseForDataset(item.getFile().getAbsolutePath());
                markFileForProcessing(item, s);
                recalculateData(item, s); // Process file
                // The Ruskin version is stamped only once recalculation has marked the item fixed.
                if (item.isFixed()) {
                    markFileAsFixed(item, s);
                }
                long endTime = System.currentTimeMillis();
                LOG.fatal(endTime - startTime);
            }
        }
        return Status.OK_STATUS;
    }

    private void updateTableItem(FileUpgradeItem item, RskFile s) {
        item.setProcessing(s.selectDBInfo().getType().isProcessing());
        // Once recalculation sets the item fixed, this clears the flag no matter what the database
        // reports.
        item.setRequiresFix(!item.isFixed()
                && s.isProcessingRequiredForRinkoTemperatureFix(s.getDeploymentID(), s.getInstrumentId()));
        item.setRuskinVersion(s.selectRuskinVersion(s.getDeploymentID()));
        item.setSchemaFormat(s.selectDBInfo().getType().getName());
        dialog.updateTable();
    }
}
