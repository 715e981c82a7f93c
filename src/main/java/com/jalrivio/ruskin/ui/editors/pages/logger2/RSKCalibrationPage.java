/*
 * Builds the "current calibration" tab for an RSK dataset. A read-only combo lists the engineering
 * channels, a panel below it holds a coefficient page for the chosen channel, and a row below that
 * holds store and revert buttons, a deployment-calibration checkbox and a progress bar. Store,
 * revert and load-deployment each run dataset work in a background Eclipse system job, then hop
 * back to the UI thread to refresh the coefficient page and recompute button states with
 * checkDirtyStatus. A channel counts as dirty when its calibration or sensor differs from its
 * temporary copy. After a store, reprocessing starts and a polling thread drives the progress bar
 * until it ends, then posts an editor refresh event.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.editors.logger3.ICalibrationPage;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.TabFolder;

/**
 * Not a widget itself: it owns the controls it builds inside the parent tab folder and keeps a
 * reference to the per-channel page it currently shows.
 */
public class RSKCalibrationPage {

	private final RSKDataset dataset;

	private final TabFolder parent;

	private Composite compositeButtons;

	/**
	 * The three buttons and the progress bar stay null when the dataset is not reprocessable,
	 * because createButtonsSection returns before creating them.
	 */
	private Button storeCalibrationButton;

	private Button revertCalibrationButton;

	private Button useDeploymentCalibrationButton;

	private ProgressBar progressBar;

	private Composite mainComposite;

	private Combo sensorSelectionCombo;

	private Composite sensorComposite;

	/**
	 * Null until a channel is selected; replaced by a fresh page on every combo change.
	 */
	private ICalibrationPage currentSelectionPage;

	/**
	 * Read on a store job's worker thread to choose between applying deployment calibrations and
	 * storing the edited ones. It is written from the UI thread and from the load-deployment job.
	 */
	private boolean useDeploymentCalibrations = false;

	private static final String STORE_CALIBRATION = Messages.RSKCalibrationPage_STORE_CALIBRATION;

	private static final String REVERT_CALIBRATION = Messages.InstrumentCalibrationPage_REVERT_CALIBRATION;

	private static final String USE_DEPLOYMENT_CALIBRATION_LABEL = Messages.RSKCalibrationPage_USE_DEPLOYMENT_CALIBRATION_LABEL;

	private static final String SENSOR_SELECTION_LABEL = Messages.RSKCalibrationPage_SENSOR_SELECTION_LABEL;

	public RSKCalibrationPage(final TabFolder parent, final IDataset dataset) {
		super();
		// The cast throws ClassCastException for any dataset that is not an RSKDataset.
		this.dataset = (RSKDataset) dataset;
		this.parent = parent;
		buildControls();
		checkDirtyStatus();
	}

	/**
	 * Switches the sensor composite's control above and resets the sensor
	 * composite's layout
	 */
	private void setSelectionPage() {
		// The old page is disposed first so that sensorComposite never holds two coefficient pages
		// at once.
		if (currentSelectionPage != null) {
			currentSelectionPage.dispose();
		}
		final int sensorIndex = sensorSelectionCombo.getSelectionIndex();
		// The channel is looked up from the combo's own data, stored under the selected item's key.
		// The bounds check leaves no page when the combo is empty or nothing is selected.
		if (sensorIndex >= 0 && sensorIndex < sensorSelectionCombo.getItemCount()) {
			final L2RuskinChannel channel = (L2RuskinChannel) sensorSelectionCombo
					.getData(sensorSelectionCombo.getItem(sensorIndex));
			currentSelectionPage = new RSKCalibrationCoefficientPage(sensorComposite, this, channel);
			currentSelectionPage.setEditable(true);
		}
		// Relayout is needed after swapping children; otherwise the new page's controls keep zero
		// size until the next resize.
		sensorComposite.layout();
		mainComposite.layout(true);
	}

	private void buildControls() {
		mainComposite = RBRComposite.get(parent);
		// The main composite becomes the content of a new tab item in the parent folder.
		RBRTabItem.get(parent, Messages.RSKCalibrationPage_CURRENT_CAL_TAB_TITLE, mainComposite);
		// upper composite for sensor drop down
		createSensorSelectionSection(mainComposite);
		// Sections are created top to bottom in display order, and they must exist before
		// setSelectionPage and checkDirtyStatus run, because both use their fields.
		createSensorCalibrationSection(mainComposite);
		// button composite to hold buttons
		createButtonsSection(mainComposite);
		setSelectionPage();
		checkDirtyStatus();
	}

	private void createSensorSelectionSection(final Composite parent_composite) {
		final Composite topComposite = new Composite(parent_composite, SWT.NONE);
		final GridLayout topCompositeGL = new GridLayout(2, false);
		topComposite.setLayout(topCompositeGL);
		final Label sensorSelectionLabel = new Label(topComposite, SWT.NONE);
		sensorSelectionLabel.setText(SENSOR_SELECTION_LABEL);
		// READ_ONLY means the selection can only come from the listed channel keys.
		sensorSelectionCombo = new Combo(topComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		final GridData sensorSelectionComboGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
		sensorSelectionCombo.setLayoutData(sensorSelectionComboGD);
		sensorSelectionCombo.removeAll();
		// Populate the combo box with all engineering channels available for calibration
		for (final IRuskinChannel channel : dataset.getAllEngineeringChannels()) {
			// The key string serves as both the visible item and the data key. If two channels
			// share a key string, the later setData overwrites the earlier, and both items resolve
			// to the last channel.
			final String key = channel.getKey().toString();
			sensorSelectionCombo.add(key);
			sensorSelectionCombo.setData(key, channel);
		}
		// With no channels, SWT ignores select(0) and the selection index stays -1, so
		// setSelectionPage creates no page.
		sensorSelectionCombo.select(0);
		sensorSelectionCombo.addSelectionListener(new SensorDropDownListener());
	}

	private void createSensorCalibrationSection(final Composite parent_composite) {
		sensorComposite = new Composite(parent_composite, SWT.NONE);
		final GridLayout sensorCompositeGL = new GridLayout(1, false);
		sensorComposite.setLayout(sensorCompositeGL);
		final GridData sensorCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		sensorComposite.setLayoutData(sensorCompositeGD);
	}

	public void checkDirtyStatus() {
		// Returns early for non-reprocessable datasets, whose buttons were never created and are
		// null.
		if (!isDatasetReprocessable()) {
			return;
		}

		// if dataset is reprocessing disable both buttons and then return
		if (dataset.isReprocessingData()) {
			storeCalibrationButton.setEnabled(false);
			revertCalibrationButton.setEnabled(false);
			return;
		}

		// Example: the dataset uses deployment calibrations and nothing is edited, so changesMade
		// is false; store and revert are disabled and the checkbox is ticked and disabled. After a
		// coefficient edit, the checkbox is unticked and enabled, and the flag turns false, so a
		// store writes the edits.
		final boolean changesMade = areChannelsDirty() || areSensorsDirty();
		storeCalibrationButton.setEnabled(changesMade);
		revertCalibrationButton.setEnabled(changesMade);
		if (dataset.isUsingDeploymentCalibrations()) {
			useDeploymentCalibrationButton.setEnabled(changesMade);
			useDeploymentCalibrationButton.setSelection(!changesMade);
			useDeploymentCalibrations = !changesMade;
		}
	}

	/**
	 * @return true if the RSK contains the required data to perform a calibration
	 */
	protected boolean isDatasetReprocessable() {
		return dataset.hasReprocessableDataFormat();
	}

	private boolean areChannelsDirty() {
		for (final L2RuskinChannel channel : dataset.getChannels()) {
			// Returns on the first mismatch. Channels with no calibration are skipped and count as
			// clean.
			if (channel.getCalibration() != null && !channel.getCalibration().equals(channel.getTemporaryCalibration())) {
				return true;
			}
		}
		return false;
	}

	private boolean areSensorsDirty() {
		for (final L2RuskinChannel channel : dataset.getChannels()) {
			if (channel.getSensor() != null && !channel.getSensor().equals(channel.getTemporarySensor())) {
				return true;
			}
		}
		return false;
	}

	private void createButtonsSection(final Composite parent_composite) {
		compositeButtons = new Composite(parent_composite, SWT.NONE);
		final GridData compositeButtonsGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		final GridLayout compositeButtonsGL = new GridLayout();
		// Store, revert and the checkbox share one row; the progress bar spans all three columns
		// on the row below.
		compositeButtonsGL.numColumns = 3;
		compositeButtonsGL.makeColumnsEqualWidth = false;
		compositeButtonsGL.marginHeight = 0;
		compositeButtonsGL.marginWidth = 0;
		compositeButtons.setLayoutData(compositeButtonsGD);
		compositeButtons.setLayout(compositeButtonsGL);
		compositeButtons.setBackground(null);

		// Only a warning label is shown in this case, and everything after the return is skipped.
		if (!isDatasetReprocessable()) {
			RBRLabel.getWarning(compositeButtons, Messages.RSKCalibrationPage_CALIBRATION_DATA_FORMAT_REQUIRED);
			return;
		}

		storeCalibrationButton = new Button(compositeButtons, SWT.PUSH);
		storeCalibrationButton.setText(STORE_CALIBRATION);
		storeCalibrationButton.addSelectionListener(new StoreCalibrationListener());
		storeCalibrationButton.pack(true);
		revertCalibrationButton = new Button(compositeButtons, SWT.PUSH);
		revertCalibrationButton.setText(REVERT_CALIBRATION);
		revertCalibrationButton.addSelectionListener(new RevertCalibrationListener());
		// checkDirtyStatus() will enable this button.
		revertCalibrationButton.setEnabled(false);

		// When the dataset already uses deployment calibrations, the checkbox starts ticked and
		// disabled. It becomes clickable again only through checkDirtyStatus after an edit, or
		// through a revert.
		useDeploymentCalibrations = dataset.isUsingDeploymentCalibrations();
		useDeploymentCalibrationButton = new Button(compositeButtons, SWT.CHECK);
		useDeploymentCalibrationButton.setText(USE_DEPLOYMENT_CALIBRATION_LABEL);
		final GridData retrieveDeploymentCalibrationButtonGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
		useDeploymentCalibrationButton.setLayoutData(retrieveDeploymentCalibrationButtonGD);
		useDeploymentCalibrationButton.setSelection(useDeploymentCalibrations);
		useDeploymentCalibrationButton.setEnabled(!useDeploymentCalibrations);
		useDeploymentCalibrationButton.addSelectionListener(new RetrieveDeploymentCalibrationsListener());

		// create progress bar
		progressBar = new ProgressBar(compositeButtons, SWT.SMOOTH);
		progressBar.setMaximum(100);
		progressBar.setVisible(false);
		final GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
		progressBar.setLayoutData(data);
		// The bar shows at once if the dataset is already reprocessing when the page is built.
		progressBar.setVisible(dataset.isReprocessingData());
		progressBar.setSelection(1);
	}

	// ************ SELECTION LISTENERS ************ //

	/**
	 * Handles actions to be activated when the user presses the Save Calibration button
	 */
	private class StoreCalibrationListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent ev) {
			storeCalibrations();
		}
	}

	private void storeCalibrations() {
		// The job runs off the UI thread, so it touches only the dataset and the flag, never
		// widgets.
		final Job job = new Job("Write configuration to RSK") {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				if (useDeploymentCalibrations) {
					dataset.useDeploymentCalibrations();
				} else {
					dataset.storeCalibrationChanges();
				}
				return Status.OK_STATUS;
			}
		};
		job.addJobChangeListener(new JobChangeAdapter() {

			@Override
			public void done(final IJobChangeEvent event) {
				// Reprocessing is started from the job's thread once the write is done, before the
				// UI refresh is queued.
				dataset.startReprocessData();
				// Widget updates are queued on the UI thread with asyncExec, so the job thread
				// does not wait for them. If reprocessing is already flagged, checkDirtyStatus
				// here disables store and revert.
				Display.getDefault().asyncExec(() -> {
					currentSelectionPage.update();
					checkDirtyStatus();
					useDeploymentCalibrationButton.setSelection(dataset.isUsingDeploymentCalibrations());
					// The monitor starts after startReprocessData, so its loop can observe the
					// reprocessing state.
					final UpdateMonitorThread monitorUpdater = new UpdateMonitorThread();
					monitorUpdater.start();
				});
			}
		});
		// System jobs are hidden from the standard progress view; the page's own progress bar
		// reports the work instead.
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Handles actions to be activated when the user presses the Revert Calibration button
	 */
	private class RevertCalibrationListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent ev) {
			revertCoefficients();
		}
	}

	// Switches between the deployment calibrations and the reverted coefficients
	private class RetrieveDeploymentCalibrationsListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent event) {
			// getSelection already holds the new state. Ticking loads the deployment calibrations;
			// unticking reverts.
			if (useDeploymentCalibrationButton.getSelection()) {
				useDownloadedCoefficients();
				return;
			}
			revertCoefficients();
		}
	}

	/**
	 * Use the downloaded coefficients.
	 * <p>
	 * Replaces any existing temporary calibrations with a copy of the logger calibration coefficients. Update the
	 * controls to reflect the new coefficient values.
	 * </p>
	 */
	private void useDownloadedCoefficients() {
		final Job job = new Job("Load downloaded coefficients") {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				// Sets the flag only after loading, so a later store calls
				// useDeploymentCalibrations. If the dataset already uses them, the revert path
				// schedules a separate revert job from inside this one.
				if (!dataset.isUsingDeploymentCalibrations()) {
					dataset.loadDeploymentCalibrations();
					useDeploymentCalibrations = true;
				} else {
					revertCoefficients();
				}
				return Status.OK_STATUS;
			}
		};
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(final IJobChangeEvent event) {
				Display.getDefault().asyncExec(() -> {
					// Refreshes the page before recomputing buttons, so the page shows the loaded
					// values.
					currentSelectionPage.update();
					checkDirtyStatus();
				});
			}
		});
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Revert to original logger coefficients.
	 * <p>
	 * Replaces the calibration coefficient temporary workspace values with a copy of the logger calibration
	 * coefficients. Update the controls to show the current, logger coefficients.
	 * </p>
	 */
	private void revertCoefficients() {
		final Job job = new Job("Revert coefficients") {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				// Replaces the temporary workspace values through the dataset; no widgets are
				// touched here.
				dataset.revertCalibrtions();
				return Status.OK_STATUS;
			}
		};
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(final IJobChangeEvent event) {
				Display.getDefault().asyncExec(() -> {
					checkDirtyStatus();
					currentSelectionPage.update();

					// Resyncs the flag and checkbox from the dataset after the revert. The
					// checkbox stays enabled only while the dataset is not using deployment
					// calibrations.
					useDeploymentCalibrations = dataset.isUsingDeploymentCalibrations();
					useDeploymentCalibrationButton.setSelection(useDeploymentCalibrations);
					useDeploymentCalibrationButton.setEnabled(!useDeploymentCalibrations);
				});
			}
		});
		job.setSystem(true);
		job.schedule();
	}

	// Listener for the sensor dropdown list
	private class SensorDropDownListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent ev) {
			// Swaps the page first, then refreshes the button states for the whole dataset.
			setSelectionPage();
			checkDirtyStatus();
		}
	}

	/**
	 * Updates the progress bar while the dataset is reprocessing its data.
	 */
	private class UpdateMonitorThread extends Thread {
		@Override
		public void run() {
			// The loop polls without sleeping. Each pass blocks in syncExec until the UI thread
			// has applied the current progress, so the UI thread sets the polling rate.
			while (dataset.isReprocessingData()) {
				Display.getDefault().syncExec(() -> {
						progressBar.setVisible(true);
						progressBar.setSelection(dataset.getDataReprocessingProgress());
				});
			}
			Display.getDefault().syncExec(() -> {
				progressBar.setVisible(false);
				progressBar.setSelection(0);
				// Inside the lambda, this is the UpdateMonitorThread instance, which becomes the
				// event source. The event asks the editor to refresh its data and carries the
				// progress bar as its argument.
				new EventManager().post(new EditorUpdateEvent(this, dataset,
						EditorUpdateEvent.UpdateRequest.REFRESHDATA, new Object[] {progressBar}));
			});
			// A second syncExec hides the bar again after the event has been posted.
			Display.getDefault().syncExec(() -> {
				progressBar.setVisible(false);
			});
		}
	}

}
