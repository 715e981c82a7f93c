/*
 * Shows a three-column table of modules that need new firmware and, once Proceed is pressed,
 * flashes them in list order on a background job. The job reports each module's state through
 * ModuleFirmwareUpdateStatusEvent, and the subscribed handlers apply that state to the shared list
 * and refresh the table. Progress and status events drive the progress bar and the status label.
 * Between modules the job polls isInstrumentReady, which it clears before each non-CPU flash and
 * which a flashing-finished event for the same serial ID sets again. close() reports OK only when
 * every entry is complete.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.firmware.FirmwareUpdateProgressEvent;
import com.jalrivio.ruskin.common.events.firmware.FirmwareUpdateStatusEvent;
import com.jalrivio.ruskin.common.events.firmware.ModuleFirmwareUpdateStatusEvent;
import com.jalrivio.ruskin.common.events.logger.LoggerFeModuleFlashingFinishedEvent;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.firmware.FirmwareMeta;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.CompositeFactory;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.tables.RBRTableBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that shows the outdated modules of an instrument and updates their
 * firmware one after another
 */
public class ModuleFirmwareUpdateDialog extends RBRTitleAreaDialog {

	/**
	 * Number of one-second polls in waitUntilInstrumentReady, so the job waits at most about 15
	 * seconds for the instrument to come back.
	 */
	private static final int RETRY_COUNT = 15;

	private RBRTable featureTable;

	private RBRTableViewer tableViewer;

	private ProgressBar progressBar;
	private Label updateStatus;

	private Button okButton;
	private Button closeButton;

	private final ClientL2Model instrument;

	/**
	 * Starts true so the first module needs no wait; the job clears it and only
	 * handleInstrumentFeModuleFlashingFinishedEvent sets it back.
	 */
	private boolean isInstrumentReady = true;

	private final EventManager eventManager = new EventManager(this);

	/**
	 * Modules finished so far, used to offset per-module progress into the bar's range of 0 to
	 * size*100.
	 */
	private int currentModule = 0;
	
	/**
	 * Shared by the table, the job and close(); updateTableViewer replaces it with the list the
	 * instrument returns.
	 */
	private List<ModuleFirmwareUpdateInfo> outdatedModules = new ArrayList<>();

	public ModuleFirmwareUpdateDialog(Shell parentShell, ClientL2Model instrument, List<ModuleFirmwareUpdateInfo> outdatedModules) {
		super(parentShell, Messages.ModuleFirmwareUpdateDialog_UPDATE_INSTRUMENT_FIRMWARE, "", 420, 325); //$NON-NLS-1$
		this.outdatedModules = outdatedModules;
		this.instrument = instrument;
	}

	private void attachContentProvider(TableViewer tableViewer) {
		tableViewer.setContentProvider(new IStructuredContentProvider() {

			@Override
			public Object[] getElements(Object entry) {
				// The viewer input is always the Object[] built by getTranslatedMapForTableViewer,
				// so it is returned unchanged.
				return (Object[]) entry;
			}

			@Override
			public void dispose() {
				// Nothing to dispose
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// Don't need to do anything here but required by the interface
			}
		});
	}

	private void attachLabelProvider(TableViewer tableViewer) {
		tableViewer.setLabelProvider(new ITableLabelProvider() {
			@Override
			public void removeListener(ILabelProviderListener listener) {
				// Don't need to do anything here but required by the interface
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void dispose() {
				// Don't need to do anything here but required by the interface
			}

			@Override
			public void addListener(ILabelProviderListener listener) {
				// Don't need to do anything here but required by the interface
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				if (element == null) {
					return ""; //$NON-NLS-1$
				}
				ModuleFirmwareUpdateInfo dc = (ModuleFirmwareUpdateInfo) element;

				// Column 0 shows the module name and column 1 the target version; column 2 has no
				// text because it shows only the status icon.
				switch (columnIndex) {
				case 0:
					return dc.getModuleString();
				case 1:
					return dc.getTargetFirmwareVersion().toString();
				default:
					return ""; //$NON-NLS-1$
				}
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				if (element == null) {
					return null;
				}
				ModuleFirmwareUpdateInfo dc = (ModuleFirmwareUpdateInfo) element;
				// Only the status column gets an image, chosen from the entry's current status.
				if (columnIndex == 2) {
					return dc.getStatusImage();
				}

				return null;
			}
		});
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The OK id carries the Proceed label and starts the update through okPressed; the Cancel
		// id carries the Close label and ends in close().
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.PROCEED_LABEL, true);
		closeButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	/**
	 * Create the main content of the dialog
	 * 
	 * @param parent
	 *                  - Parent for the dialog area composite
	 * @return The dialog area composite
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = CompositeFactory.getComposite(parent, 1, CompositeFactory.SYSTEM_DEFAULT, 400);

		createWidgets(area);
		createProgressBarArea(area);

		return area;
	}

	private void createProgressBarArea(Composite area) {
		// Progress bar at the bottom of the window
		progressBar = new ProgressBar(area, SWT.SMOOTH);
		// Each module gets 100 units; for example, three modules give a maximum of 300, and the
		// second module at 40% shows 140.
		progressBar.setMaximum(outdatedModules.size() * 100);

		progressBar.setVisible(false);
		GridData newGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		progressBar.setLayoutData(newGD);

		// Update status
		updateStatus = LabelBuilder.getBuilder(area).withGD(new GridData(SWT.FILL, SWT.CENTER, true, false)).withVisible(false).withBackground(null).build();
		progressBar.setVisible(false);
		updateStatus.setVisible(false);
	}

	private void createWidgets(Composite parent) {

		// Set the message
		setMessage(String.format(Messages.ModuleFirmwareUpdateDialog_NUM_MODULES_NEED_UPDATE, outdatedModules.size()));

		Composite composite = CompositeFactory.getComposite(parent, 3, CompositeFactory.SYSTEM_DEFAULT);

		GridData gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		gd.heightHint = 90;
		gd.horizontalSpan = 3;
		gd.verticalIndent = 10;
		gd.grabExcessHorizontalSpace = true;

		// Column order must match the indexes used by the label provider: name, target version,
		// status.
		featureTable = RBRTableBuilder.getBuilder(composite).withColumn(Messages.ModuleFirmwareUpdateDialog_MODULE_LABEL, ScreenUtils.getColumnWidth(200)).withColumn(Messages.ModuleFirmwareUpdateDialog_TARGET_FW_LABEL, ScreenUtils.getColumnWidth(80))
				.withColumn(Messages.ModuleFirmwareUpdateDialog_STATUS_LABEL, ScreenUtils.getColumnWidth(50)).withGD(gd).withStyle(SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.CENTER).build();

		tableViewer = new RBRTableViewer(featureTable);
		attachContentProvider(tableViewer);
		attachLabelProvider(tableViewer);

		// Fills the table for the first time and also refreshes the module list from the
		// instrument.
		updateTableViewer();
	}

	/**
	 * Skips the UI once the dialog is disposed; re-enabling Close lets the user leave after a
	 * failure.
	 */
	private void errorState(String message) {
		if (!closeButton.isDisposed()) {
			setErrorMessage(message);
			closeButton.setEnabled(true);
		}
	}

	// Runs the module updates in a background job
	private Job getModuleUpdateJob() {

		Job job = new Job(Messages.FirmwareUpdateDialog_WRITE_CONFIGURATION) {

			// Marks the entry ERROR and publishes the message so the handler shows it;
			// CANCEL_STATUS makes the done listener take its not-OK branch.
			private IStatus errorState(ModuleFirmwareUpdateInfo info, String message) {
				info.setError();
				EventManager.async(new ModuleFirmwareUpdateStatusEvent(instrument.getSerialID(), message, info));
				return Status.CANCEL_STATUS;
			}

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				// The loop returns at the first failure, so later entries keep whatever status
				// they had.
				for (ModuleFirmwareUpdateInfo info : outdatedModules) {
					try {
						// Blocks until the previous flash reports finished, or gives up after
						// RETRY_COUNT seconds.
						if (waitUntilInstrumentReady()) {
							setModuleInProgress(info);

							if (!info.getModule().isCPUModule()) {
								// Set before flashing so the next iteration blocks until the
								// flashing-finished event sets it back. A CPU module skips
								// flashing, so it leaves the flag as it is.
								isInstrumentReady = false;

								// Returns an empty string on success and a message only when the
								// firmware is unknown; I/O and firmware failures arrive as
								// exceptions instead.
								String errorMessage = updateFeModuleFirmware(info);

								if (!errorMessage.isEmpty()) {
									return errorState(info, String.format(Messages.ModuleFirmwareUpdateDialog_FAILED_TO_UPDATE_MODULE, errorMessage));
								}
							}

							// CPU modules reach this point without flashing, so they are marked
							// complete and still advance currentModule.
							setModuleComplete(info);
							currentModule++;
						} else {
							return errorState(info, Messages.ModuleFirmwareUpdateDialog_INSTRUMENT_FAILED_TO_RECONNECT);
						}
					} catch (InterruptedException | NullPointerException | IOException | FirmwareException e) {
						// Any of these exceptions, including an interrupt during the wait, ends
						// the run with the exception's message on the current entry.
						return errorState(info, e.getMessage());
					}
				}

				return Status.OK_STATUS;
			}

			private void setModuleComplete(ModuleFirmwareUpdateInfo info) {
				info.setComplete();
				EventManager.async(new ModuleFirmwareUpdateStatusEvent(instrument.getSerialID(), info));
			}

			private void setModuleInProgress(ModuleFirmwareUpdateInfo info) {
				info.setInProgress();
				EventManager.async(new ModuleFirmwareUpdateStatusEvent(instrument.getSerialID(), info));
			}

			private boolean waitUntilInstrumentReady() throws InterruptedException {
				int retry = 0;
				// Checks the flag once per second; if it is never set, the 15th sleep makes this
				// return false.
				while (!isInstrumentReady && retry < RETRY_COUNT) {
					Thread.sleep(1000);

					retry++;

					if (retry >= RETRY_COUNT) {
						return false;
					}
				}
				return true;
			}
		};

		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// done runs off the UI thread, so widget changes are posted to the display thread.
				Display.getDefault().asyncExec(() -> {
					if (!event.getResult().isOK()) {
						if (event.getResult().getException() != null) {
							errorState(event.getResult().getException().getMessage());
						} else {
							errorState(Messages.ModuleFirmwareUpdateDialog_UNKNOWN_ERROR + event.getResult().getMessage());
						}
					} else {
						// On success Close is re-enabled but OK stays disabled from okPressed, so
						// the update cannot be started twice.
						updateStatus.setText(Messages.ModuleFirmwareUpdateDialog_DONE);
						closeButton.setEnabled(true);
						setErrorMessage(null);
						updateTableViewer();
					}
				});
			}
		});

		return job;
	}

	@Override
	public boolean close() {
		// allMatch is true for an empty list, so no modules also yields OK; closing during or
		// after a failed run yields CANCEL.
		if (outdatedModules.stream().allMatch(x -> x.isComplete())) {
			setReturnCode(IDialogConstants.OK_ID);
		} else {
			setReturnCode(IDialogConstants.CANCEL_ID);
		}

		return super.close();
	}

	private Object[] getTranslatedMapForTableViewer() {
		return outdatedModules.stream().map(Object.class::cast).toArray(Object[]::new);
	}

	@Subscribe
	public void handleFirmwareUpdateProgressEvent(FirmwareUpdateProgressEvent evt) {
		if (progressBar != null && !progressBar.isDisposed()) {
			// Adds the current module's 0-100 progress to 100 for each finished module.
			progressBar.setSelection(evt.getProgress() + (currentModule * 100));
		}
	}

	@Subscribe
	public void handleFirmwareUpdateStatusEvent(FirmwareUpdateStatusEvent evt) {
		if (updateStatus != null && !updateStatus.isDisposed()) {
			// Each status event clears any earlier error and replaces the message with a
			// do-not-disconnect warning.
			setErrorMessage(null);
			setMessage(Messages.FirmwareUpdateDialog_WARNING_DO_NOT_DISCONNECT_LOGGER, IMessageProvider.WARNING);
			updateStatus.setText(evt.getStatus());
		}
	}

	@Subscribe
	public void handleInstrumentFeModuleFlashingFinishedEvent(LoggerFeModuleFlashingFinishedEvent evt) {
		// Only an event for this dialog's instrument releases the job's wait.
		if (evt.getInstrument().getSerialID().equals(instrument.getSerialID())) {
			isInstrumentReady = true;
		}
	}

	@Subscribe
	public void handleModuleFirmwareUpdateStatusEvent(ModuleFirmwareUpdateStatusEvent evt) {
		if (!instrument.getSerialID().equals(evt.getSource())) {
			return;
		}

		if (tableViewer != null) {
			// Copies the event's status onto entries with the same module address, then refreshes
			// the list and table from the instrument.
			updateModuleEntry(evt.getInfo());
			updateTableViewer();
		}

		// An event that carries a message puts the dialog in its error state.
		if (!evt.getErrorMessage().isEmpty()) {
			errorState(evt.getErrorMessage());
		}
	}

	private void listenForChanges() {
		eventManager.resubscribe(this);
	}

	@Override
	public void okPressed() {

		// Both buttons stay disabled while the job runs; Close comes back only through the done
		// listener or errorState.
		updateButtonStates(false);
		progressBar.setVisible(true);
		updateStatus.setVisible(true);

		listenForChanges();

		Job updateJob = getModuleUpdateJob();
		// A system job is kept out of the platform's progress views, so this dialog's bar is the
		// only visible progress.
		updateJob.setSystem(true);
		updateJob.schedule();
	}

	private void updateButtonStates(boolean enabled) {
		okButton.setEnabled(enabled);
		closeButton.setEnabled(enabled);
	}

	private String updateFeModuleFirmware(ModuleFirmwareUpdateInfo info) throws InterruptedException, IOException, FirmwareException {
		AbstractFEModule module = info.getModule();
		FirmwareVersion targetFirmwareVersion = info.getTargetFirmwareVersion();

		// Metadata is looked up by firmware type and version; if none exists, the method returns a
		// message and skips the flash.
		FirmwareMeta meta = FirmwareService.getFirmwareMeta(module.getFirmwareTypeString(), targetFirmwareVersion);

		if (meta == null) {
			return String.format(Messages.ModuleFirmwareUpdateDialog_UNKNOWN_FIRMWARE, module.getFirmwareTypeString(), targetFirmwareVersion);
		}

		// The image comes from the local store by name, or is fetched remotely when it is missing
		// there, and is then written to the module's address.
		FirmwareImage firmwareImage = FirmwareService.getFirmwareImageByName(meta.getName());
		if (firmwareImage == null) {
			firmwareImage = FirmwareService.retrieveRemote(meta.getName());
		}

		instrument.updateModuleFirmware(module.getAddress(), firmwareImage);
		return ""; //$NON-NLS-1$
	}

	private void updateModuleEntry(ModuleFirmwareUpdateInfo info) {
		// Entries are matched by address rather than by reference, because updateTableViewer may
		// replace the list with new objects.
		outdatedModules
			.stream()
			.filter(x -> x.getModuleAddress() == info.getModuleAddress())
			.forEach(x -> x.setStatus(info.getStatus()));
	}

	private void updateTableViewer() {
		// Does nothing once the table is disposed; otherwise it reassigns outdatedModules before
		// handing it to the viewer.
		if (!featureTable.isDisposed()) {
			outdatedModules = instrument.getUpdatedModuleAndTargetFirmwareMap(outdatedModules);
			tableViewer.setInput(getTranslatedMapForTableViewer());
		}
	}
}
