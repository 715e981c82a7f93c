/*
 * Form-editor page that shows radiometer calibration coefficients, a Calibrate button with a
 * progress bar, and a temperature-dependence tab, all driven by the dataset's
 * RadiometerCalibrationModel. The page registers as a property listener on the model in its
 * constructor and removes itself in dispose. Model changes and editor update events refresh the
 * coefficient composite and the temperature tab. Pressing Calibrate disables the button and
 * schedules a background job that calls storeCalibration on the model and polls isCalibrating
 * every 100 ms. The job pushes progress to the bar on the UI thread, and when it ends the bar is
 * hidden and the button re-enabled.
 */
package com.jalrivio.ruskin.calibration.radiometer;

import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.rcp.l10n.Messages;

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
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

@SuppressWarnings("restriction")
public class RadiometerCalibrationPage extends FormPage implements IPropertyChangeListener {

    private class CalibrationSizeSelectionListener implements SafeSwtEventListener {

		@Override
        public void handler(Event event) {
            // Copies the spinner's value into the model, then refreshes both pages so they show
            // results for the new sample size.
            viewModel.setStatisticsSampleSize(nstatSpinner.getSelection());
            updatePages();
        }
    }

    public class CalibrationButtonListner extends SelectionAdapter {
    	@Override
    	public void widgetSelected(SelectionEvent e) {
    		// The button is disabled before the job is scheduled, so a second click cannot start
    		// another store; only the job's done listener enables it again.
    		calibrateButton.setEnabled(false);
    		storeCalibration();
    	}

		private void storeCalibration() {
			Job job = new Job("Calibration store monitor") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					viewModel.storeCalibration();
					// After storeCalibration returns, the job stays alive while the model still
					// reports isCalibrating, so the done listener fires only once that turns
					// false.
					waitForCalibrationToFinish();
					return Status.OK_STATUS;
				}

				private void waitForCalibrationToFinish() {
					while(viewModel.isCalibrating()) {
						updateProgress();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							// The interrupt flag is restored, and the loop keeps going until
							// isCalibrating turns false.
							Thread.currentThread().interrupt();
						}
					}
				}

				private void updateProgress() {
					// Widgets may only be touched on the UI thread, so the update is posted with
					// asyncExec; the page may be closed by the time it runs, hence the disposed
					// check.
					Display.getDefault().asyncExec( () -> {
						if (progressBar.isDisposed()) {
							return;
						}
						progressBar.setVisible(true);
						progressBar.setSelection(viewModel.getCalibrationStoreProgress());
					});
				}
				
			};
			job.addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					Display.getDefault().asyncExec( () -> {
						// The job can finish after the editor has closed, so both widgets are
						// checked before being reset.
						if (progressBar.isDisposed() || calibrateButton.isDisposed()) {
							return;
						}
						progressBar.setVisible(false);
						progressBar.setSelection(0);
						calibrateButton.setEnabled(true);
					});

				}
			});
			// Marks the job as a system job, which keeps it out of the workbench progress views.
			job.setSystem(true);
			job.schedule();
		}
    }

    private static final String STORE_BUTTON_LABEL = "Calibrate";

	private static final String NSTAT_LABEL = "Samples";
    private static final String NSTAT_TOOLTIP = Messages.L2CalibrationTab_6;

	private Composite parent;
	private final L2Dataset dataset;
	private final RadiometerCalibrationModel viewModel;

	private CoefficientComposite calibrationCoefficientPage;
	private Button calibrateButton;
	private ProgressBar progressBar;
	
	private Spinner nstatSpinner;
	private TemperatureDependenceTab temperatureTab;

    private CalibrationButtonListner calibrationButtonListner = new CalibrationButtonListner();
    private CalibrationSizeSelectionListener calibrationSizeSelectionListener = new CalibrationSizeSelectionListener();

	public RadiometerCalibrationPage(FormEditor editor, String id, String title, IDataset model) {
		super(editor, id, title);

		// The model must be an L2Dataset, or the cast throws ClassCastException.
		this.dataset = (L2Dataset) model;
		this.viewModel = dataset.getRadiometerCalibrationModel();

		// This registration is paired with the removal in dispose.
		viewModel.addPropertyChangeListener(this);
	}

	@Override
	public void dispose() {
		viewModel.removePropertyChangeListener(this);
	}

	private void addCoefficientsTable(Composite parentComposite) {
		calibrationCoefficientPage = new CoefficientComposite(parentComposite, SWT.NONE, viewModel);
	}

	private void addProgressBar(Composite parentComposite) {
		progressBar = new ProgressBar(parentComposite, SWT.SMOOTH);
		// The range is 0 to 100, matching the values written from getCalibrationStoreProgress.
		progressBar.setMaximum(100);
		progressBar.setVisible(false);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		progressBar.setLayoutData(data);

		// If this editor is about a dataset that is currently being processed show
		// busyness.
		progressBar.setVisible(dataset.isReprocessingData());
		// The bar starts at 1 of 100; the done listener resets it to 0.
		progressBar.setSelection(1);
	}

	private void addStoreAndRecomputeButton(Composite parentComposite) {
		calibrateButton = new Button(parentComposite, SWT.PUSH);
		calibrateButton.setText(STORE_BUTTON_LABEL);
		calibrateButton.addSelectionListener(calibrationButtonListner);
	}

	private void createCoefficientsSection(Composite parentComposite) {
		Composite mainComposite = createComposite(parentComposite, 1);

		addCoefficientsTable(mainComposite);
		addStoreAndRecomputeButton(mainComposite);
		addProgressBar(mainComposite);
	}
	
	private static Composite createComposite(Composite parentComposite, final int columns) {
		Composite composite = new Composite(parentComposite, SWT.NONE);

		// The composite fills its cell but does not take extra space in either direction.
		GridData compositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout compositeGL = new GridLayout(columns, false);
		compositeGL.verticalSpacing = 1;
		compositeGL.horizontalSpacing = 1;

		composite.setLayout(compositeGL);
		composite.setLayoutData(compositeGD);

		return composite;
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		setupParentComposite(managedForm);
		// The coefficients section is created first, so it takes the left column and the tab
		// folder the right.
		Composite mainComposite = createComposite(parent, 2);

		createCoefficientsSection(mainComposite);
		
		TabFolder folder = createFolder(mainComposite);

		createTabbedPages(folder);
		// This runs only after the widgets exist, because it dereferences calibrateButton.
		updateCalibrationButtonState();
	}

	private TabFolder createFolder(Composite parentComposite) {
		TabFolder folder = new TabFolder(parentComposite, SWT.NULL);
		GridData folderGD = new GridData(GridData.FILL_BOTH);
		folder.setBackground(null);
		folder.setLayoutData(folderGD);
		return folder;
	}

	protected void createTabbedPages(TabFolder folder) {
		temperatureTab = new TemperatureDependenceTab(viewModel, folder, SWT.NONE);
		temperatureTab.fillTab();
		folder.setSelection(0);
	}

	private void createSampleSelctionSection(Composite parentComposite) {
		Composite main = createComposite(parentComposite, 2);
		new Label(main, SWT.NONE).setText(NSTAT_LABEL);
		nstatSpinner = new Spinner(main, SWT.BORDER);

		nstatSpinner.setToolTipText(NSTAT_TOOLTIP);
        // The valid range is 1 to 1000; the initial value is set after the listener is added, and
        // SWT does not fire Selection for a programmatic setSelection, so the model is not written
        // back.
        nstatSpinner.setMinimum(1);
        nstatSpinner.setMaximum(1000);
        nstatSpinner.addListener(SWT.Selection, calibrationSizeSelectionListener);
		nstatSpinner.setSelection(viewModel.getStatisticsSampleSize());
	}

	public void performRequest(EditorUpdateEvent.UpdateRequest r, Object args) {
		// An inactive page ignores requests entirely, including the refresh.
		if(!isActive()) {
			return;
		}

		if(r.equals(EditorUpdateEvent.UpdateRequest.CHART_SAMPLE_SELECTION)) {
			// For this request args must be an Integer; other requests only refresh the pages and
			// the button state.
			viewModel.updateSampleSelction((Integer)args);
		}

		updatePages();
		updateCalibrationButtonState();
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		if(active) {
			// Only activation changes the model's mode; deactivation leaves it as it is.
			viewModel.setCalibrationMode();
		}
	}

	private void setupParentComposite(IManagedForm managedForm) {
		ScrolledForm form = managedForm.getForm();
		GridLayout formGL = new GridLayout();
		formGL.marginWidth = 0;
		formGL.marginTop = 5;
		formGL.marginLeft = 0;
		formGL.verticalSpacing = 0;
		formGL.marginHeight = 0;
		form.getBody().setLayout(formGL);
		// The same layout object is applied to both the form body and its parent.
		form.getParent().setLayout(formGL);
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
		parent = form.getBody();
	}

	//TODO: Why is an update event received at all if it involves another subject?
	public void update(EditorUpdateEvent e) {
		// Identity comparison: only events whose subject is this exact dataset instance are
		// handled.
		if(e.getSubject() != dataset) {
			return;
		}
					
		performRequest(e.getRequest(), e.getData());
	}
	
	private void updateCalibrationButtonState() {
		// Calibrating is blocked while the model reports errors or a store is still running.
		calibrateButton.setEnabled(!viewModel.hasErrors() && !viewModel.isCalibrating());
	}

	private void updatePages() {
		calibrationCoefficientPage.populate();
		temperatureTab.updateTable();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// The model can fire before createFormContent has built the widgets; temperatureTab is
		// created after the coefficient composite, so once it is non-null both exist.
		if (temperatureTab == null) {
			return;
		}
		updatePages();
	}

}
