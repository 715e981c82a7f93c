/*
 * Shows and edits the irradiance calibration of one dataset channel as a form page, with a group
 * of controls (channel combo, sample-size spinner, coefficient table, static immersion label,
 * calibrate button, progress bar) next to a tab folder holding a linear tab and a temperature
 * dependence tab. The page listens to an IrradianceCalibrationModel and refreshes the coefficient
 * composite and both tabs on any property change. Chart sample selections reach it through update
 * and performRequest, are turned into a sample index and passed to the model. Choosing a channel
 * replaces the model and hands it to every sub-view. The calibrate button stores the calibration
 * in a background job that polls the model for progress.
 */
package com.jalrivio.ruskin.calibration.radiometer;

import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.ui.ChartPart;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.widgets.Accessible;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRProgressBar;
import com.jalrivio.ruskin.ui.widgets.RBRSpinner;

import java.util.Optional;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class IrradianceCalibrationPage extends FormPage implements IPropertyChangeListener {

	/**
	 * Disables the button on click and starts the store job; the job's done handler enables the
	 * button again.
	 */
	public class CalibrationButtonListner extends SelectionAdapter {

        private void storeCalibration() {
            // Captures the current model so the job keeps polling the model it started with even
            // if a channel change replaces the viewModel field meanwhile.
            final IrradianceCalibrationModel storeModel = viewModel;
            Job calibrationJob = new Job("Calibration store monitor") {

                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    // Runs on the job thread; the loop below then waits until the model reports
                    // that calibrating has finished.
                    storeModel.storeCalibration();
                    waitForCalibrationToFinish();
                    return Status.OK_STATUS;
                }

                private void updateProgress() {
                    // Widgets may only be touched on the UI thread, and the runnable can run after
                    // the page is closed, hence the disposed check.
                    Display.getDefault().asyncExec(() -> {
                        if (progressBar.isDisposed()) {
                            return;
                        }
                        progressBar.setVisible(true);
                        progressBar.setSelection(storeModel.getCalibrationStoreProgress());
                    });
                }

                private void waitForCalibrationToFinish() {
                    // Polls every 100 ms, pushing the model's store progress to the bar on each
                    // pass; the loop ends only when isCalibrating returns false.
                    while (storeModel.isCalibrating()) {
                        updateProgress();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }

            };

            // Resets the bar and re-enables the button on the UI thread once the job is done.
            calibrationJob.addJobChangeListener(new JobChangeAdapter() {

                @Override
                public void done(IJobChangeEvent event) {
                    Display.getDefault().asyncExec(() -> {
                        if (progressBar.isDisposed() || calibrateButton.isDisposed()) {
                            return;
                        }
                        progressBar.setVisible(false);
                        progressBar.setSelection(0);
                        calibrateButton.setEnabled(true);
                    });
                }

            });
            // A system job is hidden from the workbench progress views; this page's own progress
            // bar shows the progress instead.
            calibrationJob.setSystem(true);
            calibrationJob.schedule();
        }

		@Override
		public void widgetSelected(SelectionEvent e) {
			// Disabled before scheduling so a second click cannot start another store while one
			// runs.
			calibrateButton.setEnabled(false);
			storeCalibration();
		}
	}
	
	private class CalibrationSizeSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {
			// The new sample size goes to the model first so the refreshed pages use it.
			viewModel.setStatisticsSampleSize(nstatSpinner.getSelection());
			updatePages();
		}

	}
	
	private class ChannelSelectionListener extends SelectionAdapter {
		
		/**
		 * Registers the page on the new model and gives that model to the coefficient composite
		 * and both tabs before refreshing them, so they all show the same channel.
		 */
		private void update(IrradianceCalibrationModel viewModel) {
			viewModel.addPropertyChangeListener(IrradianceCalibrationPage.this);
			calibrationCoefficientPage.setIrradianceCalibrationModel(viewModel);
			linearTab.setIrradianceCalibrationModel(viewModel);
			temperatureTab.setIrradianceCalibrationModel(viewModel);
			calibrationCoefficientPage.update();
			linearTab.update();
			temperatureTab.updateTable();
			updateChartView();
		}
		
		private void updateChartView() {
			//Update visible channel
			Display.getDefault().asyncExec(() -> {
				// Uses the model of the current chart part and leaves only the renderer of the
				// calibrated channel visible.
				DatasetChartingModel model = ChartPart.getCurrent().getDatasetModel();
				//hide data for other channels
				model.setAllChannelsVisible(false);
				//show data for current channel being calibrated
				model.setRendererVisibleForChannel(viewModel.getIrradianceCalibrationChannels()
						.get(channelSelectionCombo.getSelectionIndex()).getIndex(), true);
			});
		}

		@Override
		public void widgetSelected(SelectionEvent event) {
			L2RuskinChannel selectedChannel = viewModel.getIrradianceCalibrationChannels()
					.get(channelSelectionCombo.getSelectionIndex());
			// A new model is built for each selection rather than reusing the dataset's own model.
			viewModel = new IrradianceCalibrationModel(dataset, selectedChannel);
			update(viewModel);
		}

	}
	
	/**
	 * Form body, kept after createFormContent.
	 */
	private Composite parent;
	private final RSKDataset dataset;
	/**
	 * Replaced on each channel selection; every sub-view and listener refers to this field.
	 */
	private IrradianceCalibrationModel viewModel;
	private CoefficientComposite calibrationCoefficientPage;
    private Button calibrateButton;
	/**
	 * Stays null when the model is in voltage units.
	 */
	private Label staticImmersionCoefficientLabel;
	private Combo channelSelectionCombo;
    private ProgressBar progressBar;
	
	private CalibrationButtonListner calibrationButtonListner = new CalibrationButtonListner();
	private CalibrationSizeSelectionListener calibrationSizeSelectionListener = new CalibrationSizeSelectionListener();
	private Spinner nstatSpinner;
	private TemperatureDependenceTab temperatureTab;
	private LinearTab linearTab;
	
	private static final String NSTAT_LABEL = "Samples";
	private static final String NSTAT_TOOLTIP = Messages.L2CalibrationTab_6;
	private static final String STORE_BUTTON_LABEL = "Calibrate";
	private static final String STATIC_IMMERSION_COEFFICIENT_LABEL = "Static immersion coefficient";
	
	/**
	 * The IDataset must be an RSKDataset, otherwise the cast throws ClassCastException. The
	 * listener is registered before any widget exists, which is why updatePages checks each
	 * sub-view for null.
	 */
	public IrradianceCalibrationPage(FormEditor editor, String id, String title, IDataset model) {
		super(editor, id, title);
		this.dataset = (RSKDataset) model;
		viewModel = dataset.getIrradianceCalibrationModel();
		viewModel.addPropertyChangeListener(this);
	}
	
	private void addCoefficientsTable(Composite parent) {
		calibrationCoefficientPage = new CoefficientComposite(parent, SWT.NONE, viewModel);
	}
	
	private void addProgressBar(Composite parent) {
        progressBar = RBRProgressBar.get(parent, 100);
        // The bar starts visible only while the dataset is reprocessing data; otherwise the store
        // job shows it.
        progressBar.setVisible(dataset.isReprocessingData());
    }

	private void addStaticImmersionLabel(Composite parent) {
		// Voltage units have no static immersion coefficient, so no label is created.
		if (viewModel.isVoltageUnits()) {
			return;
		}
        staticImmersionCoefficientLabel = RBRLabel.get(parent, false, STATIC_IMMERSION_COEFFICIENT_LABEL, 
        		Double.toString(viewModel.getStaticImmersionCoefficient()));
    }

    private void addStoreAndRecomputeButton(Composite parent) {
        calibrateButton = RBRButton.getPush(parent, false, STORE_BUTTON_LABEL, "",
                calibrationButtonListner);
    }
	
	private void createChannelSection(Composite parent) {
		// Items are built from the channel labels in list order, and the model's current channel
		// is preselected by its list position.
		String[] channelOption = viewModel.getIrradianceCalibrationChannels()
				.stream()
				.map(L2RuskinChannel::getChannelIndexNameLabel)
				.toArray(String[]::new);
		channelSelectionCombo = RBRCombo.get(parent, "Channel", channelOption, 
				new ChannelSelectionListener());
		channelSelectionCombo.select(viewModel.getIrradianceCalibrationChannels()
				.indexOf(viewModel.getChannel()));
	}

	/**
	 * The call order sets the order of the controls within the group.
	 */
	private void createCoefficientsSection(Composite parent) {
		Group mainGroup = RBRGroup.getFormFitting(parent, "");

		createChannelSection(mainGroup);
		createSampleSelctionSection(mainGroup);
		addCoefficientsTable(mainGroup);
		addStaticImmersionLabel(mainGroup);
		addStoreAndRecomputeButton(mainGroup);
		addProgressBar(mainGroup);
	}

	private TabFolder createFolder(Composite parent) {
		TabFolder folder = new TabFolder(parent, SWT.NONE);
        GridData folderGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        folder.setBackground(null);
        folder.setLayoutData(folderGD);

        return folder;
	}
	
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		ScrolledForm form = RBRForm.getPageForm(managedForm);
		parent = form.getBody();
		Composite mainComposite = RBRComposite.getColumned(parent, 2);
		mainComposite.setBackground(Colours.WHITE);
		
		this.createCoefficientsSection(mainComposite);
		this.createTabbedPages(createFolder(mainComposite));
		// Runs last because it dereferences calibrateButton, which exists only after the
		// coefficients section is built.
		updateCalibrationButtonState();
	}

	private void createSampleSelctionSection(Composite parent) {
		nstatSpinner = RBRSpinner.getInteger(parent, NSTAT_LABEL, viewModel.getStatisticsSampleSize(), 1000,
				calibrationSizeSelectionListener);
	}
	
	protected void createTabbedPages(TabFolder folder) {
		linearTab = new LinearTab(viewModel, folder, SWT.NONE);
		linearTab.fillTab();
		
		temperatureTab = new TemperatureDependenceTab(viewModel, folder, SWT.NONE);
		temperatureTab.fillTab();
		
		// Opens on the first tab, the linear tab.
		folder.setSelection(0);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.FormPage#dispose()
	 */
	@Override
	public void dispose() {
		// Detaches only from the current model.
		viewModel.removePropertyChangeListener(this);
	}
	
	public void performRequest(EditorUpdateEvent.UpdateRequest request, Object data) {
		// Requests are ignored while the page is not active.
		if (!isActive()) {
			return;
		}
		
		if (request.equals(EditorUpdateEvent.UpdateRequest.CHART_SAMPLE_SELECTION)) {
			// Index-based datasets send the sample index directly; otherwise the sample's
			// timestamp is looked up in the raw channel at the channel index minus one.
			if (dataset.isIndexBased() && data instanceof Integer) {
				viewModel.updateSampleSelction((int) data);
			}
			else if (data instanceof Sample) {
                int sampleIndex = dataset.getRawChannel(viewModel.getChannel().getIndex() - 1)
                        .indexOfTimestamp(((Sample) data).getTimestamp());
				// A negative index means the timestamp was not found, and the selection stays
				// unchanged.
				if (sampleIndex >= 0) {
					viewModel.updateSampleSelction(sampleIndex);
				}
            }
		}
		// Pages and button state refresh for every request type, not only for sample selections.
		updatePages();
		updateCalibrationButtonState();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Refreshes on any property, whatever its name.
		this.update();
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		
		if (active) {
			// Each activation puts the model back into calibration mode.
			viewModel.setCalibrationMode();
		}
	}
	
	private void update() {
		Accessible.of(staticImmersionCoefficientLabel)
			.ifPresent(l -> l.setText(String.format("%f", viewModel.getStaticImmersionCoefficient())));
        updatePages();
	}

	public void update(EditorUpdateEvent event) {
		// Matches by reference, so events about other datasets are dropped.
		if (event.getSubject() != dataset) {
			return;
		}
		performRequest(event.getRequest(), event.getData());
	}

	private void updateCalibrationButtonState() {
		// Calibration is allowed only with no errors, no store running and a first core point that
		// exists and is enabled; an empty list keeps the button disabled.
		calibrateButton.setEnabled(!viewModel.hasErrors() && !viewModel.isCalibrating()
		        && !viewModel.getCoreCalibrationPoints().isEmpty() 
				&& viewModel.getCoreCalibrationPoints().get(0).isEnabled());
	}

	private void updatePages() {
		// Each sub-view is null until createFormContent builds it, but model property changes can
		// arrive before that.
		Optional.ofNullable(calibrationCoefficientPage).ifPresent(CoefficientComposite::populate);
		Optional.ofNullable(linearTab).ifPresent(LinearTab::updateTable);
		Optional.ofNullable(temperatureTab).ifPresent(TemperatureDependenceTab::updateTable);
	}
}
