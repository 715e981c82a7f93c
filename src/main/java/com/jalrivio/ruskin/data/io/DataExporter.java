/*
 * Copies the rows of one RSK dataset inside a time window into a new file through the SQLite
 * layer, then cleans up regions in that new file and can open it. The epoch start and end are
 * converted to logger time with the dataset's UTC offset before RskFile.export is called. run()
 * wraps the progress-monitor version with a NullProgressMonitor and logs its checked exceptions.
 * An SQLException from the export is shown to the user in an error dialog and ends the run before
 * cleanup.
 */
package com.jalrivio.ruskin.data.io;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;

/** This class extracts a subset of rows from a dataset and sends them to a new file.
 *  This class is expected to be run on a background thread or as an IRunnableWithProgress.
 */
public class DataExporter implements Runnable, IRunnableWithProgress {

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Attributes
	//////////////////////////////////////////////////////////////////////////////////////////////

	private static final Logger LOG = Logger.getLogger(DataExporter.class);

	private final String file;
	private final long start;
	private final long end;
	private final RSKDataset dataset;
	/**
	 * Stores the inverse of the constructor's stripDownload argument.
	 */
	private boolean copyDownload;
	private boolean openOnCompletion;

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors / Destructor
	//////////////////////////////////////////////////////////////////////////////////////////////

	public DataExporter(String file, long start, long end, RSKDataset dataset, boolean stripDownload) {
		// This shorter constructor never opens the result.
		this(file, start, end, dataset, stripDownload, false);
	}

	public DataExporter(String file, long start, long end, RSKDataset dataset, boolean stripDownload, boolean openOnCompletion) {
		this.file = file;
		this.start = start;
		this.end = end;
		this.dataset = dataset;
		this.copyDownload = !stripDownload;
		this.openOnCompletion = openOnCompletion;
	}

	@Override
	public void run() {
		try {
			// NullProgressMonitor ignores task reports, so this path needs no UI job.
			this.run(new NullProgressMonitor());
		} catch (InvocationTargetException | InterruptedException e) {
			LOG.error(String.format("Error exporting %s to %s over the range %d to %d",
					dataset.getFilename(), file, start, end));
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// Uses UNKNOWN because the export call gives no step-by-step progress.
		monitor.beginTask(Messages.DataExporter_EXPORTING, IProgressMonitor.UNKNOWN);

		// SQLiteDatasetManager does not know how to convert from Epoch time, so
		// convert into RSK native time.
		long _t0 = System.nanoTime();
		// TimeUtils.epochToLogger applies getOffsetFromUTC to both bounds, so the window matches
		// the database's native times.
		long offsetStart = TimeUtils.epochToLogger(start, getDataset().getOffsetFromUTC());
		long offsetEnd = TimeUtils.epochToLogger(end, getDataset().getOffsetFromUTC());

		// Opens the source dataset's database by its full path. The exported file is opened
		// separately later.
		RskFile manager = SQLiteDatasetManager.openExistingDatabaseForDataset(getDataset().getFileFullPath());

		try {
			// copyDownload decides whether download data goes into the new file.
			manager.export(file, getDataset().getId(), offsetStart, offsetEnd, copyDownload);
		} catch (SQLException e) {
			handleError(e.getMessage());
			// Returns without cleanup, without opening the file and without the timing log.
			return;
		}

		// The second beginTask replaces the first task label for the cleanup step.
		monitor.beginTask(Messages.DataExporter_CLEANING_UP, 100);

		// Opens the newly written file as its own database, so cleanupRegions works on the copy
		// and not the source.
		RskFile exportManager = SQLiteDatasetManager.openExistingDatabaseForDataset(file);
		exportManager.cleanupRegions();

		// _t0 to _t1 covers file creation and cleanup. _t1 to _t2 covers only the openOnCompletion
		// step.
		long _t1 = System.nanoTime();

		// open the file if required
		if (openOnCompletion) {
			new LoadFileAction().openFileAsync(file, true);
		}
		long _t2 = System.nanoTime();

		LOG.debug(String.format("Export of region took a total of %.3f s.  %.3f s to create new file.  %.3f s to rebuild caches.",
				(_t2 - _t0) / 1e9, (_t1 - _t0) / 1e9, (_t2 - _t1) / 1e9));
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Private Methods
	//////////////////////////////////////////////////////////////////////////////////////////////

	private void handleError(String error) {
		// instruct user about problem
		LOG.error("There was an error exporting the region: " + error);

		// asyncExec runs the dialog on the SWT display thread, because this method may be called
		// from a background thread. The error text is captured by the lambda.
		Display.getDefault().asyncExec(() ->
			MessageDialog.openError(
					Display.getDefault().getActiveShell(),
					Messages.DataExporter_EXPORT_REGION ,
					Messages.DataExporter_EXPORT_ERROR  + ": " + error));
	}

	private RSKDataset getDataset() {
		return dataset;
	}

}
