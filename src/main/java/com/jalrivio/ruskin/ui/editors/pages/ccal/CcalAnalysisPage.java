/*
 * Form-editor page for analysing and running a calibration on an RSK dataset, with one ViewModel
 * built from the dataset backing every widget. The left column holds a sample-count spinner, the
 * coefficient table, the cell constant, an optional K field, the Calibrate button and a progress
 * bar; the right holds a tab folder whose linearity tab is always shown and whose bath and
 * temperature-dependence tabs appear only when the data allows. Pressing Calibrate starts the view
 * model's calibration plus a background thread that polls progress every 100 ms and pushes updates
 * through the display thread. Chart sample selections and spinner changes update the view model
 * and then refresh the tabs, the table and the labels.
 */
package com.jalrivio.ruskin.ui.editors.pages.ccal;

import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.ui.ChartPart;

import java.util.Locale;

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
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class CcalAnalysisPage extends FormPage {

    /**
     * The button is disabled before starting so a second click cannot launch another run; the
     * monitor thread re-enables it once calibration ends.
     */
    public class CalibrationButtonListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            calibrateButton.setEnabled(false);
            viewModel.calibrate();
            new CalibrationMonitorThread().start();
        }
    }

    /**
     * Polls isCalibrating on a separate thread and only touches widgets inside asyncExec, on the
     * UI thread; each queued update checks isDisposed because the page may be closed before it
     * runs.
     */
    private class CalibrationMonitorThread extends Thread {

        @Override
        public void run() {
            while (viewModel.isCalibrating()) {
                Display.getDefault().asyncExec(() -> {
                    if (!progressBar.isDisposed()) {
                        progressBar.setVisible(true);
                        progressBar.setSelection(viewModel.getCalibrationProgress());
                    }
                });

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag after an interrupted sleep; the loop itself
                    // still ends only when isCalibrating turns false.
                    Thread.currentThread().interrupt();
                }
            }

            // Runs once after the loop: hides and resets the bar and re-enables the button, unless
            // the bar has been disposed.
            Display.getDefault().asyncExec(() -> {
                if (!progressBar.isDisposed()) {
                    progressBar.setVisible(false);
                    progressBar.setSelection(0);
                    calibrateButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * Stores the new sample count, pushes the matching averaging window to the chart, then
     * refreshes every page.
     */
    private class CalibrationSizeSelectionListener implements SafeSwtEventListener {

        @Override
        public void handler(Event event) {
            viewModel.setNumberOfSamplesToAverage(nstatSpinner.getSelection());
            updateStatisticsTimeRange();
            updatePages();
        }
    }

    private static final String STORE_BUTTON_LABEL = "Calibrate";
    private static final String NSTAT_LABEL = "Samples";
    private static final String NSTAT_TOOLTIP = Messages.L2CalibrationTab_6;

    private Composite parent;
    private final RSKDataset dataset;
    private final ViewModel viewModel;
    private CalibrationCoefficientPage calibrationCoefficientPage;
    private Button calibrateButton;
    private ProgressBar progressBar;
    private Spinner nstatSpinner;
    private Label cellConstantLabel;
    private Text kFactorText;
    private Label c1CalLabel;

    private BathTab bathTab;
    private LinearityTab linearityTab;
    private TemperatureDependenceTab temperatureTab;

    private final Listener calibrationSizeSelectionListener = new CalibrationSizeSelectionListener();

    public CcalAnalysisPage(FormEditor editor, String id, String title, IDataset model) {
        super(editor, id, title);
        // The model must be an RSKDataset; any other IDataset makes this cast throw.
        dataset = (RSKDataset) model;
        viewModel = new ViewModel(dataset);
    }

    private void addCellConstantSection(Composite parentComposite) {
        // Cell constant
        Composite main = createComposite(parentComposite, 2);

        Label cellConstantName = new Label(main, SWT.NONE);
        cellConstantName.setText("Cell constant: "); //$NON-NLS-1$

        cellConstantLabel = new Label(main, SWT.NONE);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        cellConstantLabel.setLayoutData(data);
        // Always five decimals in English format regardless of user locale, e.g. 0.12345678 shows
        // as "0.12346".
        cellConstantLabel.setText(String.format(Locale.ENGLISH, "%.5f", viewModel.getCellConstant())); //$NON-NLS-1$
    }

    private void addCoefficientsTable(Composite parentComposite) {
        calibrationCoefficientPage = new CalibrationCoefficientPage(parentComposite, viewModel);
    }

    private void addKValueSection(Composite parentComposite) {
        Composite main = createComposite(parentComposite, 2);

        Label kLabel = new Label(main, SWT.NONE);
        kLabel.setText("K:"); //$NON-NLS-1$

        kFactorText = new Text(main, SWT.READ_ONLY | SWT.BORDER);
        // The default K is both displayed and written into the view model; the field is read-only,
        // so this default is the value used.
        KFactor k = viewModel.getDefaultKFactor();
        kFactorText.setText(Double.toString(k.getValue()));
        viewModel.setKFactor(k);
    }

    private void addProgressBar(Composite parentComposite) {
        progressBar = new ProgressBar(parentComposite, SWT.SMOOTH);
        progressBar.setMaximum(100);
        progressBar.setVisible(false);

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        progressBar.setLayoutData(data);
        // The bar starts visible only while the dataset is reprocessing, replacing the hidden
        // state set above.
        progressBar.setVisible(dataset.isReprocessingData());
        progressBar.setSelection(1);
    }

    private void addStoreAndRecomputeButton(Composite parentComposite) {
        calibrateButton = new Button(parentComposite, SWT.PUSH);
        calibrateButton.setText(STORE_BUTTON_LABEL);
        calibrateButton.addSelectionListener(new CalibrationButtonListener());
    }

    /**
     * Children stack in creation order in the one-column grid: spinner, table, cell constant,
     * optional K, button, progress bar.
     */
    private void createCoefficientsSection(Composite parentComposite) {
        Composite mainComposite = createComposite(parentComposite, 1);

        createSampleSelctionSection(mainComposite);
        addCoefficientsTable(mainComposite);
        addCellConstantSection(mainComposite);

        if (viewModel.requiresKFactor()) {
            addKValueSection(mainComposite);
        }

        addStoreAndRecomputeButton(mainComposite);
        addProgressBar(mainComposite);
    }

    private Composite createComposite(Composite parentComposite, int columns) {
        Composite composite = new Composite(parentComposite, SWT.NONE);
        GridData compositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        GridLayout compositeGL = new GridLayout(columns, false);
        compositeGL.verticalSpacing = 1;
        compositeGL.horizontalSpacing = 1;
        composite.setLayout(compositeGL);
        composite.setLayoutData(compositeGD);
        return composite;
    }

    private TabFolder createFolder(Composite parentComposite) {
        TabFolder folder = new TabFolder(parentComposite, SWT.NONE);
        GridData folderGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        folder.setBackground(null);
        folder.setLayoutData(folderGD);
        return folder;
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        setupParentComposite(managedForm);
        Composite mainComposite = createComposite(parent, 2);
        createCoefficientsSection(mainComposite);
        createTabbedPages(createFolder(mainComposite));
        // Must run after createCoefficientsSection, because it reads the Calibrate button created
        // there.
        updateCalibrationButtonState();
    }

    private void createSampleSelctionSection(Composite parentComposite) {
        Composite main = createComposite(parentComposite, 2);

        Label nstatLabel = new Label(main, SWT.NONE);
        nstatLabel.setText(NSTAT_LABEL);

        nstatSpinner = new Spinner(main, SWT.BORDER);
        nstatSpinner.setToolTipText(NSTAT_TOOLTIP);
        // The averaging count is limited to 1 to 1000 samples.
        nstatSpinner.setMinimum(1);
        nstatSpinner.setMaximum(1000);
        nstatSpinner.addListener(SWT.Selection, calibrationSizeSelectionListener);
        nstatSpinner.setSelection(viewModel.getNumberOfSamplesToAverage());
    }

    /**
     * The bath tab needs 15-degree bath data; the temperature tab is skipped for linearity test
     * files and when no correction is required. Selecting index 0 shows bath when present,
     * otherwise linearity.
     */
    protected void createTabbedPages(TabFolder folder) {
        if (viewModel.get15DegreeBathInformation() != null) {
            bathTab = new BathTab(viewModel, folder, SWT.NONE);
            bathTab.fillTab();
        }

        linearityTab = new LinearityTab(viewModel, folder, SWT.NONE);
        linearityTab.fillTab();

        if (!dataset.isConductivityLinearityTestFile() && viewModel.getCalibration().isCorrectionRequired()) {
            temperatureTab = new TemperatureDependenceTab(viewModel, folder, SWT.NONE);
            temperatureTab.fillTab();
        }

        folder.setSelection(0);
    }

    /**
     * Ignores requests while the page is inactive. For a sample-selection request on an
     * index-based dataset, an Integer payload is resolved to a Sample; otherwise the payload is
     * cast to Sample. The button state is refreshed for every request type that gets past the
     * active check.
     */
    public void performRequest(EditorUpdateEvent.UpdateRequest request, Object data) {
        if (!isActive()) {
            return;
        }

        if (request.equals(EditorUpdateEvent.UpdateRequest.CHART_SAMPLE_SELECTION)) {
            Sample selectedSample = dataset.isIndexBased() && data instanceof Integer
                            ? dataset.getSample(((Integer) data).intValue())
                            : (Sample) data;
            viewModel.updateSampleSelction(selectedSample);
            updatePages();
        }

        updateCalibrationButtonState();
    }

    @Override
    public void setActive(boolean active) {
        // On activation the view model refreshes its calibration state and the chart receives the
        // current averaging window.
        super.setActive(active);

        if (active) {
            viewModel.setCalibrationState();
            updateStatisticsTimeRange();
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
        form.getParent().setLayout(formGL);
        form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        parent = form.getBody();
    }

    public void update(EditorUpdateEvent event) {
        // Events are matched by object identity, so only events for this page's dataset are
        // handled.
        if (event.getSubject() != dataset) {
            return;
        }
        performRequest(event.getRequest(), event.getData());
    }

    private void updateCalibrationButtonState() {
        // Enabled only when the view model reports no errors and no calibration is running.
        calibrateButton.setEnabled(!viewModel.hasErrors() && !viewModel.isCalibrating());
    }

    /**
     * The bath and temperature tabs may not exist and are null-checked; the linearity tab is
     * always created by createTabbedPages.
     */
    private void updatePages() {
        if (bathTab != null) {
            bathTab.update();
        }
        linearityTab.populate();
        calibrationCoefficientPage.populate();
        if (temperatureTab != null) {
            temperatureTab.populate();
        }
        cellConstantLabel.setText(String.format(Locale.ENGLISH, "%.5f", viewModel.getCellConstant())); //$NON-NLS-1$
        if (c1CalLabel != null) {
            // When this label exists it shows core coefficient index 1 with five decimals.
            c1CalLabel.setText(String.format(Locale.ENGLISH, "%.5f", viewModel.getCoreCoefficients()[1])); //$NON-NLS-1$
        }
    }

    /**
     * Index-based datasets take the sample count directly; time-based ones convert it to a
     * duration, e.g. 10 samples at a period of 250 gives 2500 in the period's units.
     */
    private void updateStatisticsTimeRange() {
        ChartPart chartPart = ChartPart.getCurrent();
        if (chartPart != null && chartPart.getDatasetModel() != null) {
            int numberOfSamples = viewModel.getNumberOfSamplesToAverage();
            if (chartPart.getDatasetModel().getDataset().isIndexBased()) {
                chartPart.getDatasetModel().setStatisticsSampleSize(numberOfSamples);
            } else {
                long samplePeriod = chartPart.getDatasetModel().getSamplePeriod();
                // The int count is widened to long before multiplying, so the product cannot
                // overflow int.
                long timeRange = numberOfSamples * samplePeriod;
                chartPart.getDatasetModel().setStatisticsTimeRange(timeRange);
            }
        }
    }

}
