package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.database.sqlite.manager.ConnectionManager;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Initializes the application's SQLite databases off the UI thread, during
 * startup. If the databases cannot be initialized, the failure is logged and
 * the workbench is closed from the UI thread.
 *
 */
public class DatabaseInitializationThread extends Thread {

	/**
	 * Thread that initializes the SQLite databases during startup and, if that fails, closes the
	 * workbench.
	 */
	private static final Logger LOG = Logger.getLogger(DatabaseInitializationThread.class);

	private final Display display;

	public DatabaseInitializationThread(Display display) {
		this.display = display;
	}

	@Override
	public void run() {
		// The thread is named here, so it has its default name until run begins.
		setName("Database Initialization"); //$NON-NLS-1$
		try {
			DatabaseManager.getSingleton().initializeDatabases();
		}
		catch(Exception e) {
			String message = "Failed to initialize database: " + e.getMessage(); //$NON-NLS-1$
			LOG.error(message, e);

			// The database manager is marked as failed before the close request is queued.
			DatabaseManager.getSingleton().markInitFailed();
			// The workbench may only be closed from the UI thread, so the close is posted to the
			// display.
			display.asyncExec(() -> PlatformUI.getWorkbench().close());
			// The directory and journal steps are skipped when initialization failed.
			return;
		}

		// The realtime storage directory recorded in the preferences may not exist yet.
		ensureRealtimeDirectoryExists();

		// Reconcile realtime journals that were left with a WAL file behind.
		reconcileRealtimeJournals();
	}

	// Creates the recorded realtime storage directory if it does not exist.
	private void ensureRealtimeDirectoryExists() {
		String directory = RBRPreferences.getRealtimeDirectory();
		if (directory == null || directory.isBlank())
			return;

		try {
			// createDirectories also creates missing parent directories and does nothing if the
			// directory already exists.
			Files.createDirectories(Paths.get(directory));
		}
		catch (Exception e) {
			// Log the failure rather than aborting the startup.
			LOG.warn("Failed to create realtime directory " + directory + ": " + e.getMessage());
		}
	}

	// Finalizes any realtime journal in the realtime directory that still has a WAL
	// file and has no open connection.
	private void reconcileRealtimeJournals() {
		String directory = RBRPreferences.getRealtimeDirectory();
		if (directory == null || directory.isBlank())
			return;

		Path dir = Paths.get(directory);
		// The directory is rechecked here because creating it above may have failed.
		if (!Files.isDirectory(dir))
			return;

		try (Stream<Path> paths = Files.list(dir)) {
			// A journal counts as orphaned when "<name>.rsk-wal" sits next to "<name>.rsk", for
			// example "a.rsk" with "a.rsk-wal".
			paths.filter(p -> p.toString().endsWith(".rsk")) //$NON-NLS-1$
					.filter(p -> Files.exists(Paths.get(p.toString() + "-wal"))) //$NON-NLS-1$
					.forEach(p -> {
				String dbPath = p.toString();
				// Journals with an open connection are left alone, since their WAL is still in
				// use.
				if (!ConnectionManager.hasConnection(dbPath))
					ConnectionManager.finalizeJournal(dbPath);
			});
		}
		catch (Exception e) {
			LOG.warn("Failed to reconcile orphaned WAL files in " + dir + ": " + e.getMessage()); //$NON-NLS-1$
		}
	}
}
