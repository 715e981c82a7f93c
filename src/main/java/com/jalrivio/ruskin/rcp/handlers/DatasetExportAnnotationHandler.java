/*
 * Opens a dialog that exports annotations of one fixed type from the datasets selected in the
 * navigator into a folder the user chooses. Pressing the OK button starts a background Job. The
 * Job subscribes the dialog to export progress events, runs an AnnotationExporter over the
 * datasets and the output folder, and then unsubscribes. Progress events move the bar and update
 * the message, and a job-change listener switches the dialog to a finished state on the UI thread.
 * The folder button updates outputDir. Closing the dialog sets cancelled and cancels the job held
 * in the static exportJob, whose canceling hook tells the exporter to stop.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.export.ExportProgressEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.io.AnnotationExporter;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.beans.ExceptionListener;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class DatasetExportAnnotationHandler extends AbstractDatasetExportHandler {

	private static final Logger LOG = Logger.getLogger(DatasetExportAnnotationHandler.class);

	/**
	 * Set once per handler subclass and handed to each dialog this handler opens, then on to the
	 * exporter.
	 */
	private final AnnotationType annotationType;

	public DatasetExportAnnotationHandler(AnnotationType annotationType) {
		// execute below replaces the base class's and never calls it, so this file type id reaches
		// only the base class.
		super(RBRFileTypeID.RSK);
		this.annotationType = annotationType;
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The dialog reads the navigator selection in its constructor, so the datasets are fixed
		// at the moment the command runs.
		new ExportProfilesDialog(annotationType, PlatformUI.getWorkbench().getModalDialogShellProvider().getShell()).open();
		return null;
	}

	public static class ExportProfilesDialog extends RBRTitleAreaDialog implements ExceptionListener {

		final AnnotationType annotationType;

		ProgressBar progressBar;

		private Button okButton;
		Button cancelButton;

		/**
		 * Starts at the last data directory and is replaced only by the folder button; the job
		 * reads it when it runs, not when it is created.
		 */
		String outputDir = RBRPreferences.getLastDataDirectory();
		List<IDataset> datasets;

		/**
		 * Subscriptions are made per export by listenForProgress and ended by
		 * stopListeningForProgress.
		 */
		private EventManager eventManager = new EventManager(this);

		private Label updateStatus;
		/**
		 * Set only by close(); the job's done listener checks it so it does not touch the widgets
		 * of a closing dialog.
		 */
		protected boolean cancelled;

		public ExportProfilesDialog(AnnotationType annotationType, Shell parentShell) {
			super(parentShell);
			this.annotationType = annotationType;

			// This may be null or empty; the export job checks for both before it calls the
			// exporter.
			datasets = HandlerUtils.getDatasetsSelectedInNavigator();

			setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
		}

		private Job exportAnnotations() {

			Job job = new Job("Exporting Annotations") { //$NON-NLS-1$
				// Each job has its own exporter, so canceling() stops the export that this job is
				// running.
				private AnnotationExporter exporter = new AnnotationExporter();

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					// Subscribing before the export starts lets the exporter's progress events
					// reach handleExportProgressEvent from the start.
					listenForProgress();
					if (datasets != null && !datasets.isEmpty()) {
						exporter.exportAnnotations(outputDir, datasets, annotationType);
						stopListeningForProgress();
						return Status.OK_STATUS;
					}
					// run executes off the UI thread, so the error dialog is posted with
					// asyncExec. CANCEL_STATUS is not OK and carries no exception, so the done
					// listener sets no error message, but it still turns Cancel into Dismiss.
					Display.getDefault().asyncExec(() -> MessageDialog.openError(
							Display.getDefault().getActiveShell(),
							Messages.DataExporter_EXPORT_ANNOTATIONS,
							Messages.DataExporter_EXPORT_NONE_FOUND));
					return Status.CANCEL_STATUS;
				}

				@Override
				protected void canceling() {
					// The exporter is told to stop before the Job's own cancel handling runs,
					// because the export loop is inside the exporter and the Job cannot stop it.
					exporter.cancelExport();
					super.canceling();
				};
			};

			job.addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					// done can be called on a worker thread, so all widget changes are queued on
					// the UI thread.
					Display.getDefault().asyncExec(() -> {
						// A failed result that carries an exception shows its message. A success
						// shows the completion message only while the dialog is still open.
						if (!event.getResult().isOK()) {
							if (event.getResult().getException() != null) {
								setErrorMessage(((event.getResult().getException()).getMessage()));
							}
						} else if (!cancelled) {
							setErrorMessage(null);
							setMessage(Messages.DataExporter_EXPORT_COMPLETE, IMessageProvider.INFORMATION);
						}
						// Only skip this when the Dialog itself called close().
						// We don't need to update our widgets in this case
						if (!cancelled) {
							cancelButton.setText("Dismiss"); //$NON-NLS-1$
							cancelButton.setEnabled(true);
							progressBar.setVisible(false);
						}
					});
				};
			});
			// As a system job it does not appear in the workbench progress UI; the dialog's own
			// bar shows the progress instead.
			job.setSystem(true);
			// schedule returns at once; okPressed stores the returned job so that close() can
			// cancel it.
			job.schedule();

			return job;
		}

		@Override
		protected Control createContents(Composite parent) {
			Control control = super.createContents(parent);
			// The shell and title area exist only after super.createContents, so the texts are set
			// after that call.
			getShell().setText(Messages.DataExporter_EXPORT_ANNOTATIONS);
			setTitle(Messages.DataExporter_EXPORT_TO_RSK);
			return control;
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite mainComposite = (Composite) super.createDialogArea(parent);

			createFolderSelectionArea(mainComposite);
			createProgressBarArea(mainComposite);

			return mainComposite;
		}

		private void createFolderSelectionArea(Composite area) {
			Group group = new Group(area, SWT.NONE);

			group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			group.setLayout(new GridLayout(2, false));

			group.setText(Messages.DataExporter_EXPORT_OUTPUT_DIR);

			Text fileText = new Text(group,
					SWT.READ_ONLY | SWT.BORDER | SWT.LEFT);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			fileText.setLayoutData(data);
			fileText.setText(RBRPreferences.getLastDataDirectory());

			Button dirButton = new Button(group, SWT.PUSH);
			dirButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			dirButton.setText(Messages.DataExporter_EXPORT_SELECT_DIR);
			setButtonLayoutData(dirButton);

			dirButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					// A null path, returned when the prompt is dismissed, leaves the folder and
					// outputDir unchanged.
					String path = FileUtilities.getFolderNameDialogPrompt(RBRPreferences.getLastDataDirectory());
					if (path != null) {
						// The choice is saved as a preference, so later prompts and dialogs start
						// in this folder.
						RBRPreferences.setLastDataDirectory(path);
						fileText.setText(path);
						DatasetExportAnnotationHandler.ExportProfilesDialog.this.outputDir = path;
					}
				}
			});
		}

		final void listenForProgress() {
			eventManager.resubscribe(this);
		}

		final void stopListeningForProgress() {
			eventManager.dispose();
		}

		@Subscribe
		public void handleExportProgressEvent(ExportProgressEvent event) {
			// Events can still arrive after the dialog's widgets are disposed, and updating them
			// then would fail.
			if (progressBar != null && !progressBar.isDisposed()) {
				progressBar.setSelection(percentComplete(event.getTotal(), event.getProgress()));
				setMessage(String.format(
							Messages.DataExporter_EXPORT_EXPORTING, 
							event.getProgress(), 
							event.getTotal(), 
							event.getTimeEstimate(), 0));
			}
		}

		private static int percentComplete(int total, int complete) {
			// Integer division truncates, and the result is raised to at least 2. For total 200
			// and complete 3, 300/200 gives 1, which becomes 2. For complete 150 the result is 75.
			int percentComplete = Math.toIntExact(100 * complete / total);
			return percentComplete < 2 ? 2 : percentComplete;
		}

		@Override
		public void exceptionThrown(Exception e) {
			// The error is logged here, and the dialog is queued on the UI thread because this can
			// be called from another thread.
			LOG.error(e.getMessage(), e);
			Display.getDefault().asyncExec(() -> MessageDialog.openError(Display.getDefault().getActiveShell(),
					Messages.DataExporter_EXPORT_ANNOTATIONS,
					Messages.DataExporter_EXPORT_ERROR + ": " + e.getMessage()));
		}

		@Override
		public void okPressed() {
			// Turning off OK stops a second export from starting while one runs. The bar starts at
			// 1 before the first progress event arrives.
			okButton.setEnabled(false);
			cancelButton.setText(IDialogConstants.CANCEL_LABEL);
			progressBar.setVisible(true);
			progressBar.setEnabled(true);
			progressBar.setSelection(1);

			setMessage(Messages.DataExporter_EXPORT_EXPORTING, IMessageProvider.NONE);

			exportJob = exportAnnotations();
		}

		@Override
		public boolean close() {
			// cancelled is set before the job is cancelled, so the done listener that follows
			// skips the widget updates.
			cancelled = true;
			if (exportJob != null) {
				exportJob.cancel();
				LOG.info("User cancelled export annotation task");
			}
			return super.close();
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// Using the OK and CANCEL ids routes presses to okPressed and to JFace's cancel
			// handling, which ends in close().
			okButton = createButton(parent, OK, Messages.DataExporter_EXPORT_EXPORT, true);
			cancelButton = createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
		}

		private void createProgressBarArea(Composite area) {
			// A maximum of 100 matches the percent range that percentComplete returns; the bar
			// stays hidden until okPressed.
			progressBar = new ProgressBar(area, SWT.SMOOTH);
			progressBar.setMaximum(100);
			progressBar.setVisible(false);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			progressBar.setLayoutData(data);
			updateStatus = new Label(area, SWT.NONE);
			updateStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			updateStatus.setVisible(false);
		}

	}

	/**
	 * Static, so it is shared by every dialog instance: close() cancels whichever export job was
	 * started last.
	 */
	public static Job exportJob;

}
