package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.database.sqlite.FileUpgradeItem;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Opens the dialog that checks a directory of .rsk files for the Rinko temperature fix and
 * reprocesses copies of the files that need it.
 */
public class RSKProcessorHandler extends AbstractRbrHandler {

	private static final int DIALOG_WIDTH = 700;
	private static final int DIALOG_HEIGHT = 500;

	/**
	 * Lists the .rsk files of a directory with their Ruskin version, schema format and fix status.
	 * Proceeding runs a {@link ReprocessFileJob} on copies of the files that require the fix; the
	 * copies go to a sub-directory, so the originals are left unchanged.
	 */
	public static class RSKFileReprocessDialog extends RBRTitleAreaDialog {

		static final Logger LOG = Logger.getLogger(RSKFileReprocessDialog.class);

		/** Name of the sub-directory, under the chosen one, that receives the reprocessed copies. */
		private static final String REPROCESSED_DIRECTORY_NAME = "reprocessed";

		private static final String RSK_EXTENSION = ".rsk";

		/** The files of the chosen directory, in the order of the table rows. */
		final List<FileUpgradeItem> items = new ArrayList<>();

		/** Where the reprocessed copies are written; null until a directory is chosen. */
		String fixedFileDirectoryPath;

		private Text directoryText;
		private Text reprocessedDirectoryText;
		private Table table;
		private Button okButton;
		/**
		 * Set when the job is scheduled and cleared only by updateOKButton; while true, close()
		 * refuses to close the dialog.
		 */
		private boolean running = false;

		public RSKFileReprocessDialog(Shell parentShell) {
			super(parentShell, Messages.RSKProcessorHandler_TITLE, Messages.RSKProcessorHandler_MESSAGE_DEFAULT,
					DIALOG_WIDTH, DIALOG_HEIGHT);
		}

		/**
		 * Creates the directory and its missing parents; a failure is only logged.
		 */
		static void createDirectory(String path) {
			final File directory = new File(path);
			// Checks isDirectory first because mkdirs returns false for a directory that already
			// exists, which would otherwise be logged as a failure.
			if (!directory.isDirectory() && !directory.mkdirs()) {
				LOG.error("Problem creating directory " + path);
			}
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			final Composite area = (Composite) super.createDialogArea(parent);

			final Composite composite = new Composite(area, SWT.NONE);
			composite.setLayout(new GridLayout(3, false));
			composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			new Label(composite, SWT.NONE).setText(Messages.RSKProcessorHandler_LABEL_DIRECTORY);
			directoryText = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
			directoryText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			final Button browseButton = new Button(composite, SWT.PUSH);
			browseButton.setText("Browse...");
			browseButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					chooseDirectory();
				}
			});

			new Label(composite, SWT.NONE).setText(Messages.RSKProcessorHandler_LABEL_REPROCESSED_DIRECTORY);
			reprocessedDirectoryText = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
			reprocessedDirectoryText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

			table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
			final String[] headers = { Messages.RSKProcessorHandler_TABLE_COLUMN_FILE_NAME,
					Messages.RSKProcessorHandler_TABLE_COLUMN_VERSION, Messages.RSKProcessorHandler_TABLE_COLUMN_FORMAT,
					Messages.RSKProcessorHandler_TABLE_COLUMN_STATUS };
			for (int i = 0; i < headers.length; i++) {
				final TableColumn column = new TableColumn(table, SWT.LEFT);
				column.setText(headers[i]);
				// The file name column is the widest.
				column.setWidth(i == 0 ? 280 : 120);
			}
			return area;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.PROCEED_LABEL, true);
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
			// Nothing to process until a directory with files needing the fix is chosen.
			okButton.setEnabled(false);
		}

		@Override
		protected void okPressed() {
			// No job is scheduled unless at least one listed file requires the fix.
			if (items.stream().noneMatch(FileUpgradeItem::isFixRequired)) {
				setErrorMessage(Messages.RSKProcessorHandler_MESSAGE_ERROR_NO_FILES);
				return;
			}
			if (!MessageDialog.openConfirm(getShell(), Messages.RSKProcessorHandler_TITLE,
					Messages.RSKProcessorHandler_MESSAGE_PROCEED)) {
				return;
			}
			// The dialog stays open: the job reports its progress in the message and the table.
			running = true;
			final ReprocessFileJob job = new ReprocessFileJob(this, Messages.RSKProcessorHandler_TITLE);
			job.addJobChangeListener(new ReprocessFinishedListener(this));
			job.schedule();
		}

		@Override
		public boolean close() {
			// Closing while the job runs would leave it updating a disposed dialog.
			if (running) {
				return false;
			}
			return super.close();
		}

		/** Disables Proceed while the job runs. Safe to call from any thread. */
		void disableOKButton() {
			runInUi(() -> okButton.setEnabled(false));
		}

		/** Shows the message in the title area. Safe to call from any thread. */
		void updateMessage(String message) {
			runInUi(() -> {
				setErrorMessage(null);
				setMessage(message);
			});
		}

		/**
		 * Ends the run and enables Proceed only if some file still requires the fix. Safe to call
		 * from any thread.
		 */
		void updateOKButton() {
			runInUi(() -> {
				running = false;
				// Recomputed from the items at the end of every load or run, not kept from the
				// previous state.
				okButton.setEnabled(items.stream().anyMatch(FileUpgradeItem::isFixRequired));
			});
		}

		/** Rewrites the table rows from the items. Safe to call from any thread. */
		void updateTable() {
			runInUi(() -> {
				// The table is rebuilt from scratch, so its rows always match the order of the
				// items.
				table.removeAll();
				for (final FileUpgradeItem item : items) {
					final TableItem row = new TableItem(table, SWT.NONE);
					row.setText(new String[] { item.getFile().getName(), item.getRuskinVersion(),
							item.getSchemaFormat(), getStatus(item) });
				}
			});
		}

		private void chooseDirectory() {
			final DirectoryDialog directoryDialog = new DirectoryDialog(getShell(), SWT.OPEN);
			directoryDialog.setText(Messages.RSKProcessorHandler_LABEL_DIRECTORY);
			// With no directory chosen yet, the dialog opens at the last data directory from the
			// preferences.
			directoryDialog.setFilterPath(directoryText.getText().isEmpty() ? RBRPreferences.getLastDataDirectory()
					: directoryText.getText());
			final String path = directoryDialog.open();
			if (path != null) {
				loadDirectory(path);
			}
		}

		/**
		 * Reads the state of every .rsk file of the directory (not of its sub-directories).
		 */
		private void loadDirectory(String path) {
			directoryText.setText(path);
			// E.g. choosing /data/casts gives /data/casts/reprocessed. The directory is only named
			// here, not created.
			fixedFileDirectoryPath = path + File.separator + REPROCESSED_DIRECTORY_NAME;
			reprocessedDirectoryText.setText(fixedFileDirectoryPath);

			// Cleared first so choosing a directory again does not append duplicate rows.
			// listFiles gives null when the path cannot be listed, and then the list stays empty.
			items.clear();
			final File[] files = new File(path).listFiles(
					f -> f.isFile() && f.getName().toLowerCase().endsWith(RSK_EXTENSION));
			if (files != null) {
				// Sorted by name so the rows come out in a stable order.
				Arrays.sort(files, Comparator.comparing(File::getName));
				for (final File file : files) {
					final FileUpgradeItem item = new FileUpgradeItem(file);
					readState(item);
					items.add(item);
				}
			}
			// updateMessage clears the error message, so the "no files" error must be set after
			// it.
			updateMessage(Messages.RSKProcessorHandler_MESSAGE_DEFAULT);
			if (items.stream().noneMatch(FileUpgradeItem::isFixRequired)) {
				setErrorMessage(Messages.RSKProcessorHandler_MESSAGE_ERROR_NO_FILES);
			}
			updateTable();
			updateOKButton();
		}

		/** Fills the item from its file; a file that cannot be read is logged and left as is. */
		private static void readState(FileUpgradeItem item) {
			// The file is closed by try-with-resources; a file that cannot be opened yields null
			// and is skipped.
			try (RskFile file = SQLiteDatasetManager.openExistingDatabaseForDataset(item.getFile().getAbsolutePath())) {
				if (file == null) {
					LOG.error("Could not open " + item.getFile().getAbsolutePath());
					return;
				}
				// Only runtime exceptions are caught, and fields set before a failure keep their
				// values.
				item.setProcessing(file.selectDBInfo().getType().isProcessing());
				item.setRequiresFix(file.isProcessingRequiredForRinkoTemperatureFix(file.getDeploymentID(),
						file.getInstrumentId()));
				item.setRuskinVersion(file.selectRuskinVersion(file.getDeploymentID()));
				item.setSchemaFormat(file.selectDBInfo().getType().getName());
			} catch (RuntimeException e) {
				LOG.error("Could not read " + item.getFile().getAbsolutePath() + ": " + e.getMessage(), e);
			}
		}

		private static String getStatus(FileUpgradeItem item) {
			// Fixed takes precedence over Processing, which takes precedence over the fix check.
			if (item.isFixed()) {
				return "Fixed";
			}
			if (item.isProcessing()) {
				return "Processing";
			}
			return item.isFixRequired() ? "Requires fix" : "OK";
		}

		/** Runs the task on the UI thread, unless the dialog has been closed. */
		private void runInUi(Runnable task) {
			final Display display = Display.getDefault();
			// The shell is checked when the task actually runs, because a queued task may run
			// after the dialog has closed.
			final Runnable guarded = () -> {
				if (getShell() != null && !getShell().isDisposed()) {
					task.run();
				}
			};
			// On the UI thread the task runs at once, so calls made from loadDirectory take effect
			// in order. From other threads it is queued and the caller does not wait.
			if (Display.getCurrent() == display) {
				guarded.run();
			} else {
				display.asyncExec(guarded);
			}
		}
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		new RSKFileReprocessDialog(getShell()).open();
		return null;
	}

	/**
	 * The tool is available only with its feature code.
	 */
	@Override
	public boolean isEnabled() {
		return Features.RSK_REPROCESS.isEnabled();
	}
}
