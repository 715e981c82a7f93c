/*
 * Provides a form page that builds temperature calibrations for a batch of logger channels
 * immersed in a chosen bath. The user picks a bath and start date, and "Collect Data" fills a
 * checkable immersion table from the database writer in db. "Generate Calibrations" starts a
 * background DataCollectionThread for the checked rows. For each row it loads logger and bath
 * data, finds plateau markers, fits four coefficients, checks the residuals and saves markers and
 * the calibration. It can then write the coefficients to a connected instrument and passes each
 * result to TCalSalesforceUtils. Background steps report through updateUserFeedBack, which posts
 * text changes to the SWT display thread.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.data.tcal.IDatabaseWriter;
import com.jalrivio.ruskin.data.tcal.ITCalDataset;
import com.jalrivio.ruskin.data.tcal.TcalPlateau;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.editors.views.properties.dataset.ImmersionDataProvider;
import com.jalrivio.ruskin.ui.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.Time;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class TCalNodeDatabaseBatchCalibrationPage extends FormPage {

    /**
     * Sub-class for generating the calibration data.
     */
    private class DataCollectionThread extends Thread {

        private TcalImmersion[] immersions = null;

        public DataCollectionThread(final TcalImmersion[] immersions) {
            this.immersions = immersions;
        }

        /**
         * Converts each enabled marker's logger average to degrees Celsius with the cubic fit and
         * stores logger temperature minus SPRT average as its residual. Example: average 0.5 gives
         * ln(1/0.5 - 1) = 0, so the temperature is 1/c0 - 273.15; with c0 = 0.003354 that is about
         * 25.00, and against an SPRT average of 24.97 the residual 0.03 passes. Disabled markers
         * get NaN. The first residual beyond ACCEPTABLE_RESIDUAL stops the scan and returns false,
         * leaving later markers unchanged.
         */
        private boolean calculateResiduals(final double[] coefficients, final List<TcalMarker> markers) {
            for (TcalMarker thisMarker : markers) {
                if (thisMarker.isEnabled()) {
                    // The logger average must lie strictly between 0 and 1 for this logarithm to
                    // be finite.
                    Double loggerTemp = Math.log((1 / thisMarker.getLoggerAverage()) - 1);
                    loggerTemp = 1 / (coefficients[0] + coefficients[1] * loggerTemp + coefficients[2] * loggerTemp
                            * loggerTemp + coefficients[3] * loggerTemp * loggerTemp * loggerTemp) - 273.15;
                    thisMarker.setResidual(loggerTemp - thisMarker.getSprtAverage());

                    if (Math.abs(thisMarker.getResidual()) > ACCEPTABLE_RESIDUAL) {
                        LOG.error("Residuals are outside acceptatble limits");
                        String message = String.format("Residual is %f which is larger than the threshold of %f",
                                Math.abs(thisMarker.getResidual()), ACCEPTABLE_RESIDUAL);

                        updateUserFeedBack(message);

                        return false;
                    }
                } else {
                    thisMarker.setResidual(Double.NaN);
                }

            }

            return true;
        }

        /**
         * Fits coefficients to the plateau markers, then persists each marker and the calibration
         * through db. Returns null when fewer than four coefficients come back, since the formula
         * indexes c0 to c3, or when any residual is out of range; in both cases nothing is written
         * to the database.
         */
        private TcalCalibration generateCalibration(final ITCalDataset newDataset, final TcalImmersion immersion) {
            LOG.info("Generating Calibration for instrument " + newDataset.getLoggerSerial());

            TcalCalibration generatedCalibration = new TcalCalibration();

            // Must precede findPlateau so that plateau detection averages the user's chosen sample
            // count from the spinner.
            newDataset.setStdSampleSize(numberOfSamples);

            List<TcalMarker> markers = TcalPlateau.findPlateau(newDataset);

            updateUserFeedBack(String.format("Found %d plateaux", markers.size()));

            generatedCalibration.setMarkers(markers);
            double[] coefficients = GenerateCalibrationCoefficients.calculateCoefficients(markers);

            if (coefficients.length < 4) {
                return null;
            } else {
                generatedCalibration.setCoefficients(coefficients);
            }

            if (!calculateResiduals(coefficients, markers)) {
                return null;
            }

            // Unlike calculateResiduals, this loop covers every marker, disabled ones included, so
            // each stored marker gets a computed residual and the immersion id before createMarker
            // assigns its database id.
            for (TcalMarker thisMarker : markers) {
                thisMarker.setImmersionID(immersion.getId());
                Double loggerTemp = Math.log((1 / thisMarker.getLoggerAverage()) - 1);
                Double residual = 1 / (coefficients[0] + coefficients[1] * loggerTemp + coefficients[2] * loggerTemp
                        * loggerTemp + coefficients[3] * loggerTemp * loggerTemp * loggerTemp) - 273.15;
                thisMarker.setResidual(residual - thisMarker.getSprtAverage());
                Integer id = db.createMarker(thisMarker);
                LOG.info("New marker created: " + id);
                thisMarker.setId(id);
            }

            // Drops the milliseconds so the stored stamp is on a whole second, e.g. 1234567 ms
            // becomes 1234000 ms.
            long calibrationDate = System.currentTimeMillis() / 1000 * 1000;
            generatedCalibration.setTstamp(calibrationDate);
            Integer calID = db.createCalibration(generatedCalibration);
            LOG.info("New calibration created: " + calID);

            generatedCalibration.setID(calID);
            generatedCalibration.setImmersion(immersion);

            return generatedCalibration;
        }

        /**
         * Loads the logger channel data for the immersion's time window and appends the bath's
         * first measured channel as the reference. Returns null, and shows a status message, when
         * either query returns null.
         */
        private ITCalDataset populateDataset(final TcalImmersion imersion) {
            LOG.info("Generating data for instrument " + imersion.getLoggerSerialNumber());
            ITCalDataset loggerDataset = null;

            String modelName = imersion.getLoggerModel();
            // A model name containing any Model search string swaps the shared db field to an
            // L2DatabaseWriter. This stays in effect for later immersions and for later Collect
            // Data queries on this page.
            for (Model thisModel : Model.values()) {
                if (modelName.contains(thisModel.getSearchString())) {
                    db = new L2DatabaseWriter();
                    break;
                }
            }

            loggerDataset = db.retrieveLoggerData(imersion.getLoggerSerialNumber(), imersion.getChannelIndex(),
                    imersion.getStartTime(), imersion.getEndTime());

            // The bath data is fetched only once per run, using the first immersion's window and
            // bath name. Later immersions reuse it until run or LoadListener resets the field to
            // null.
            if (temporaryBathDataset == null) {
                temporaryBathDataset = db.retrieveBathData(imersion.getStartTime(), imersion.getEndTime(),
                        imersion.getBathName());
            }

            if ((loggerDataset == null) || (temporaryBathDataset == null)) {
                // Posted to the display thread because SWT widgets may only be touched there; the
                // disposed check covers the page closing mid-run.
                Display.getDefault().asyncExec(() -> {
                    if (compositeMain.isDisposed()) {
                        return;
                    }

                    retrieveStatusLabel.setText("Criteria yielded no logger results.");
                });
                return null;
            } else {
                loggerDataset.addChannel(temporaryBathDataset.getMeasuredChannel(0));
                loggerDataset.setImmersion(imersion);
            }

            return loggerDataset;
        }

        /**
         * Processes immersions in order. Failures for one immersion are reported and the loop
         * moves on to the next. Only a calibration that was generated reaches logger storage, and
         * the stored flag from that step is passed on to TCalSalesforceUtils.
         */
        @Override
        public void run() {
            if (immersions == null) {
                return;
            }

            // The true flag clears earlier feedback so each run starts with an empty log.
            updateUserFeedBack("Starting calibration process", true);

            LOG.info("Starting process");

            for (TcalImmersion thisImmersion : immersions) {
                updateUserFeedBack("Generating Calibration for instrument " + thisImmersion.getLoggerSerialNumber()
                        + " channel " + thisImmersion.getChannelIndex());

                ITCalDataset loggerDataset = populateDataset(thisImmersion);

                if (loggerDataset != null) {
                    TcalCalibration calibration = generateCalibration(loggerDataset, thisImmersion);
                    if (calibration == null) {
                        updateUserFeedBack("Failed to generate calibration");
                    } else {
                        boolean stored = addCalibrationToLogger(calibration);
                        TCalSalesforceUtils.addCalibrationToSalesforce(calibration, stored);
                    }
                }
            }

            updateUserFeedBack("Complete!");
            // Cleared so a later run fetches fresh bath data.
            temporaryBathDataset = null;
        }
    }

    /**
     * Starts a batch for the checked table rows. An empty selection still runs the thread, which
     * posts only the start and "Complete!" messages.
     */
    private class LoadListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent event) {
            temporaryBathDataset = null;
            // Read here on the UI thread, because the background thread may not access the
            // spinner.
            numberOfSamples = samplesSpinner.getSelection();
            ArrayList<TcalImmersion> enabled = new ArrayList<TcalImmersion>();
            // Collect the immersions whose table rows are checked, matching rows to immersions by index.
            for (int i = 0; i < immersionObjects.length; i++) {
                TableItem thisItem = (immersionTableViewer.getTable()).getItem(i);
                if (thisItem.getChecked()) {
                    TcalImmersion conf = immersionObjects[i];
                    enabled.add(conf);
                }
            }
            DataCollectionThread dct = new DataCollectionThread(enabled.toArray(new TcalImmersion[enabled.size()]));
            dct.start();
        }
    }

    /**
     * Queries immersions for the bath text and start date, shows them and checks every row so a
     * batch includes all of them by default. The first refresh creates the table items that the
     * check loop needs; the static immersionObjects keeps the result for LoadListener and for a
     * recreated page.
     */
    private class RetrieveListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent event) {
            bathName = bathCombo.getText();

            batchstartDate = Time.getSwtDate(startDate);

            List<TcalImmersion> immersions = db.getImmersionDetailsForBatchCalibration(bathName, batchstartDate);
            immersionObjects = immersions.toArray(new TcalImmersion[immersions.size()]);
            immersionTableViewer.setInput(immersionObjects);
            immersionTableViewer.refresh(true);
            for (TableItem item : immersionTableViewer.getTable().getItems()) {
                item.setChecked(true);
            }
            immersionTableViewer.refresh(true);
        }
    }

    /**
     * Lets the user pick a PDF report, starting in the remembered report directory, and opens it.
     * Cancelling leaves the preference untouched.
     */
    private static class ViewReportListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent event) {
            FileDialog dlg = new FileDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.OPEN);
            dlg.setText(Messages.LoadFileAction_DIALOG_TEXT);

            String path = RBRPreferences.getTemperatureCalibrationBatchReportDirectory();
            String[] filterNames = { RBRFileTypeID.PDF.getFilterLabel() };
            String[] filterExtensions = { "*." + RBRFileTypeID.PDF.getExtension() };
            dlg.setFilterPath(path);
            dlg.setFilterNames(filterNames);
            dlg.setFilterExtensions(filterExtensions);
            dlg.setFilterIndex(0);
            path = dlg.open();

            if (path == null) {
                return;
            }

            // Stores the path returned by the dialog as the next starting location.
            RBRPreferences.setTemperatureCalibrationBatchReportDirectory(path);

            // Each name is joined to the dialog's filter path. An open failure is logged and does
            // not stop the remaining files.
            for (String thisFile : dlg.getFileNames()) {
                try {
                    FileUtilities.openPDF(dlg.getFilterPath() + File.separator + thisFile);
                } catch (IOException | PartInitException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }
    }

    private static final Logger LOG = Logger.getLogger(TCalNodeDatabaseBatchCalibrationPage.class);

    /**
     * Largest allowed absolute difference between fitted logger temperature and SPRT average, in
     * the SPRT's units.
     */
    public static final double ACCEPTABLE_RESIDUAL = 0.05;

    private static final String BATH_LABEL = "Bath";
    /**
     * Column widths below are in pixels and passed to RBRTable.addColumn.
     */
    private static final Integer BATH_WIDTH = 70;

    private static final String IMMERSION_LABEL = "ID";
    private static final Integer IMMERSION_WIDTH = 90;

    private static final String SERIAL_LABEL = "Serial";
    private static final Integer SERIAL_WIDTH = 70;

    private static final String CHANNEL_KEY_LABEL = "Channel key";
    private static final Integer CHANNEL_KEY_WIDTH = 100;

    private static final String CHANEL_ORDER_LABEL = "Channel order";
    private static final Integer CHANEL_ORDER_WIDTH = 100;

    /**
     * Evaluated once at class load; createSearchCriteriaWidgets shows the first entry, so at least
     * one bath name must exist.
     */
    private static final String[] BATH_NAMES = DatabaseWriter.getBathNames().toArray(i -> new String[i]);

    /**
     * Static, like bathIndex and date, so the last search results and selections survive closing
     * and reopening the page and are shared by every instance.
     */
    private static TcalImmersion[] immersionObjects = null;

    private static int bathIndex = 0;

    private static long date = System.currentTimeMillis();

    private final Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

    /**
     * Starts as DatabaseWriter and may be replaced by populateDataset; both listeners and the
     * background thread use whichever writer is current.
     */
    private IDatabaseWriter db = new DatabaseWriter();

    private ScrolledForm form;

    private Composite compositeMain;
    private Composite immersionTableComposite;

    // Search criteria widgets.
    private Combo bathCombo;
    private DateTime startDate;

    // Control and feedback widgets.
    private Button retrieveDataButton;
    private Button loadDataButton;
    private Text userFeedback;
    private Button reportButton;
    private Spinner samplesSpinner;
    private Button storeInLogger;

    private Label retrieveStatusLabel;
    private Label bathLabel;
    private Label dateLabel;
    private TableViewer immersionTableViewer;
    private RBRTable immersionTable;

    private long batchstartDate;

    private String bathName;

    private Integer numberOfSamples = 100;

    /**
     * Set by the "Store calibrations in logger" checkbox and read from the background thread in
     * addCalibrationToLogger.
     */
    private boolean storeCalibrationInLogger = false;

    private RetrieveListener retrieveListener = new RetrieveListener();
    private LoadListener loadListener = new LoadListener();
    private ViewReportListener viewReportListener = new ViewReportListener();

    /**
     * Bath reference data shared across one batch run; see populateDataset.
     */
    private IDataset temporaryBathDataset = null;

    /**
     * Create the page.
     *
     * @param editor
     *            the containing editor
     * @param id
     *            the page id
     * @param title
     *            the page title
     */
    public TCalNodeDatabaseBatchCalibrationPage(final FormEditor editor, final String id, final String title) {
        super(editor, id, title);
    }

    /**
     * Performs the add of the calibration coefficients to the logger or sensor. Returns true or false depending on
     * execution status.
     *
     * @param tcalCalibration
     *            the generated calibration
     *
     * @return boolean
     */
    public boolean addCalibrationToLogger(final TcalCalibration tcalCalibration) {
        if (!storeCalibrationInLogger) {
            return false;
        }

        TcalImmersion immersion = tcalCalibration.getImmersion();

        InstrumentRegistry instrumentRegistry = (InstrumentRegistry) LocalInstrumentManager.getSingleton()
                .getRegistry();

        String serialNumber = String.format("%06d", immersion.getLoggerSerialNumber());

        IInstrument instrument = instrumentRegistry.getInstrument(immersion.getLoggerModel() + " " + serialNumber);

        if (instrument == null) {
            return false;
        }

        // Non-client instruments are handled as ICalibrationModel: the channel's current
        // calibration is copied and only its time and core coefficients change, and then that
        // single calibration is written.
        if (!(instrument instanceof ClientLoggerModel)) {
            IL2Calibration clonedCalibration = ((ICalibrationModel) instrument)
                    .getHWInstrumentChannels()[immersion.getChannelIndex() - 1].getCalibration().copy();
            clonedCalibration.setCalibrationTime(tcalCalibration.getTstamp());
            // Cloned so the instrument copy does not share the array held by the saved
            // calibration.
            clonedCalibration.setCoreCoefficients(tcalCalibration.getCoefficients().clone());

            try {
                if (((ICalibrationModel) instrument)
                        .setCalibrationCoefficients(new IL2Calibration[] { clonedCalibration })) {
                    displayFeedback();
                } else {
                    displayFailedFeedback();
                    return false;
                }
            } catch (RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
                displayFailedFeedback();
                return false;
            }

            return true;
        } else {
            // Client loggers take the full coefficient array back. Only the immersion's channel is
            // replaced, and no feedback message is posted on this branch.
            try {
                ICalibration[] coefficients = ((ClientLoggerModel) instrument).getCalibrationCoefficients();
                ICalibration generated = new GenericCalibration(tcalCalibration.getCoefficients());
                coefficients[(tcalCalibration.getImmersion().getChannelIndex()) - 1] = generated;
                ((ClientLoggerModel) instrument).setCalibrationCoefficients(coefficients);

                return true;
            } catch (RBRInstrumentException e) {
                LOG.error(e.getMessage());
            }
        }

        return false;
    }

    /**
     * Create contents of the form.
     *
     * @param managedForm
     *            a form
     */
    @Override
    protected void createFormContent(final IManagedForm managedForm) {

        // Lays out a three-column grid that fills left to right, so the call order below places
        // search criteria, table and feedback text on the first row, then the Collect Data button
        // and the generate/report buttons on the second.
        super.createFormContent(managedForm);

        form = managedForm.getForm();

        GridLayout bodyGridLayout = new GridLayout();
        bodyGridLayout.marginLeft = 0;
        bodyGridLayout.marginTop = 0;
        form.getBody().setLayout(bodyGridLayout);
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        compositeMain = new Composite(form.getBody(), SWT.None);
        GridLayout simLayout = new GridLayout();
        simLayout.numColumns = 3;
        simLayout.makeColumnsEqualWidth = false;
        compositeMain.setLayout(simLayout);
        compositeMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        compositeMain.setBackground(white);
        form.setContent(compositeMain);

        createSearchCriteriaWidgets(compositeMain);
        createImmersionTableSection(compositeMain);
        createStatusWidgets(compositeMain);

        retrieveDataButton = new Button(compositeMain, SWT.PUSH);
        retrieveDataButton.setText("Collect Data");
        retrieveDataButton.addSelectionListener(retrieveListener);
        retrieveDataButton.setBackground(white);
        retrieveDataButton.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false));

        Composite calibrationButtonComposite = new Composite(compositeMain, SWT.None);
        GridLayout calibrationButtonCompositeGL = new GridLayout();
        calibrationButtonCompositeGL.numColumns = 2;
        calibrationButtonCompositeGL.makeColumnsEqualWidth = false;
        calibrationButtonCompositeGL.verticalSpacing = 0;
        calibrationButtonCompositeGL.marginTop = 0;
        calibrationButtonCompositeGL.marginLeft = 0;
        calibrationButtonCompositeGL.marginHeight = 0;
        calibrationButtonCompositeGL.marginWidth = 0;
        calibrationButtonComposite.setLayout(calibrationButtonCompositeGL);
        GridData calibrationButtonCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        calibrationButtonComposite.setLayoutData(calibrationButtonCompositeGD);
        calibrationButtonComposite.setBackground(white);

        loadDataButton = new Button(calibrationButtonComposite, SWT.PUSH);
        loadDataButton.setText("Generate Calibrations");
        loadDataButton.addSelectionListener(loadListener);
        loadDataButton.setBackground(white);

        reportButton = new Button(calibrationButtonComposite, SWT.PUSH);
        reportButton.setText("View reports");
        reportButton.addSelectionListener(viewReportListener);
        reportButton.setBackground(white);

        // Shows any results kept in the static immersionObjects from an earlier page instance.
        immersionTableViewer.setInput(immersionObjects);

        getPreviousSelections();
    }

    /**
     * Builds the checkbox table of immersions; LoadListener reads the check marks row by row, in
     * the same order as immersionObjects.
     */
    private void createImmersionTableSection(final Composite parent) {
        immersionTableComposite = new Composite(parent, SWT.None);
        GridLayout immersionTableGL = new GridLayout();
        immersionTableGL.numColumns = 1;
        immersionTableGL.makeColumnsEqualWidth = false;
        immersionTableGL.verticalSpacing = 0;
        immersionTableGL.marginTop = 0;
        immersionTableGL.marginLeft = 0;
        immersionTableGL.marginHeight = 0;
        immersionTableGL.marginWidth = 0;
        immersionTableComposite.setLayout(immersionTableGL);
        GridData immersionTableGD = new GridData(SWT.FILL, SWT.FILL, false, true);
        immersionTableComposite.setLayoutData(immersionTableGD);
        immersionTableComposite.setBackground(white);

        Label immersionHeading = new Label(immersionTableComposite, SWT.None);
        immersionHeading.setText("Immersion Table");
        immersionHeading.setBackground(white);

        immersionTable = new RBRTable(immersionTableComposite, SWT.CHECK | SWT.FULL_SELECTION | SWT.V_SCROLL
                | SWT.H_SCROLL | SWT.BORDER);

        immersionTableViewer = new TableViewer(immersionTable);
        GridData gd = new GridData(SWT.LEFT, SWT.FILL, false, true);
        // Keeps the table short; the scroll bars handle longer lists.
        gd.heightHint = 85;
        immersionTableViewer.getTable().setLayoutData(gd);

        layoutImmersionTable((RBRTable) immersionTableViewer.getTable());

        ImmersionDataProvider immersionDataProvider = new ImmersionDataProvider();
        immersionTableViewer.setContentProvider(immersionDataProvider);
        immersionTableViewer.setLabelProvider(immersionDataProvider);

        // Shows the hovered cell's full text as a tooltip, useful for values cut off by the fixed
        // column widths. The tooltip is cleared when the pointer is below the last row.
        immersionTableViewer.getTable().addListener(SWT.MouseMove, (SafeSwtEventListener) event -> {
            Point pt = new Point(event.x, event.y);
            TableItem item = immersionTableViewer.getTable().getItem(pt);

            if (item == null) {
                immersionTableViewer.getTable().setToolTipText(null);
                return;
            }

            if (immersionTableViewer.getCell(pt) != null) {
                immersionTableViewer.getTable().setToolTipText(immersionTableViewer.getCell(pt).getText());
            }
        });

        immersionTable.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
            // TODO: add table item selection listener
        });
    }

    /**
     * Builds the label/control pairs in a two-column grid. Bath and date changes are copied into
     * the static fields that getPreviousSelections restores.
     */
    private void createSearchCriteriaWidgets(final Composite parent) {
        Composite compositeTop = new Composite(parent, SWT.BORDER);

        GridLayout topLayout = new GridLayout();
        topLayout.numColumns = 2;
        topLayout.makeColumnsEqualWidth = false;
        topLayout.verticalSpacing = 5;

        compositeTop.setLayout(topLayout);
        GridData topData = new GridData(SWT.FILL, SWT.FILL, false, false);
        compositeTop.setLayoutData(topData);
        compositeTop.setBackground(white);

        // Bath names.
        bathLabel = new Label(compositeTop, SWT.NONE);
        GridData bathLabelGridData = new GridData();
        bathLabel.setLayoutData(bathLabelGridData);
        bathLabel.setText("Bath: ");
        bathLabel.setBackground(white);

        bathCombo = new Combo(compositeTop, SWT.DROP_DOWN);
        GridData bathGD = new GridData();
        bathCombo.setLayoutData(bathGD);
        bathCombo.setItems(BATH_NAMES);
        bathCombo.setText(bathCombo.getItem(0));
        bathCombo.addModifyListener(e -> {
            // Typed text that matches no list entry gives index -1 and leaves the remembered index
            // unchanged.
            int index = bathCombo.getSelectionIndex();

            if (index >= 0) {
                bathIndex = index;
            }
        });

        // Date.
        dateLabel = new Label(compositeTop, SWT.NONE);
        dateLabel.setText("Start Date: ");
        dateLabel.setBackground(white);

        startDate = new DateTime(compositeTop, SWT.BORDER | SWT.DATE | SWT.DROP_DOWN);
        startDate.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        startDate.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                date = Time.getSwtDate(startDate);
            }
        });

        Label samplesLabel = new Label(compositeTop, SWT.None);
        samplesLabel.setText("Samples to average: ");
        samplesLabel.setBackground(white);

        samplesSpinner = new Spinner(compositeTop, SWT.BORDER | SWT.READ_ONLY);
        // Range 2 to 1000 samples, default 100. Read-only, so the value only changes through the
        // arrows.
        samplesSpinner.setMinimum(2);
        samplesSpinner.setMaximum(1000);
        samplesSpinner.setSelection(100);
        samplesSpinner.setBackground(white);

        Composite storeCalsInLogger = new Composite(compositeTop, SWT.None);
        GridLayout storeCalsInLoggerGL = new GridLayout();
        storeCalsInLoggerGL.numColumns = 1;
        storeCalsInLoggerGL.makeColumnsEqualWidth = false;
        storeCalsInLoggerGL.verticalSpacing = 0;
        storeCalsInLoggerGL.marginTop = 0;
        storeCalsInLoggerGL.marginLeft = 0;
        storeCalsInLoggerGL.marginHeight = 0;
        storeCalsInLoggerGL.marginWidth = 0;
        storeCalsInLogger.setLayout(storeCalsInLoggerGL);
        // Spans both columns so the checkbox sits on its own row.
        GridData storeCalsInLoggerGD = new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1);
        storeCalsInLogger.setLayoutData(storeCalsInLoggerGD);
        storeCalsInLogger.setBackground(white);

        storeInLogger = new Button(storeCalsInLogger, SWT.CHECK);
        storeInLogger.setText("Store calibrations in logger");
        storeInLogger.setBackground(white);
        storeInLogger.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                storeCalibrationInLogger = storeInLogger.getSelection();
            }
        });
    }

    /**
     * Fixed at 500 by 300 pixels as the scrolling log that updateUserFeedBack appends to.
     */
    private void createStatusWidgets(final Composite parent) {
        userFeedback = new Text(parent, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY);
        GridData userFeedbackGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        userFeedbackGD.minimumWidth = 500;
        userFeedbackGD.widthHint = 500;
        userFeedbackGD.minimumHeight = 300;
        userFeedbackGD.heightHint = 300;
        userFeedback.setLayoutData(userFeedbackGD);
        userFeedback.setBackground(white);
    }

    private void displayFailedFeedback() {
        updateUserFeedBack(" Failed logger storage ");
    }

    private void displayFeedback() {
        updateUserFeedBack(" Stored in Logger ");
    }

    @Override
    public void dispose() {

    }

    /**
     * Restores the previously chosen bath and start date.
     */
    private void getPreviousSelections() {
        // Must run after the widgets exist; the combo index and date come from the static fields.
        bathCombo.select(bathIndex);
        Time.setSwtDate(startDate, date);
    }

    /**
     * Built from the bath and start date captured by the last Collect Data click.
     */
    public String getSuggestedFilename() {
        return TimeUtils.formatInstantForFilename(batchstartDate) + "_" + bathName + "_Batch.pdf";
    }

    /**
     * Adds the columns to the immersion table.
     */
    private void layoutImmersionTable(final RBRTable table) {
        // Column order must match what ImmersionDataProvider returns for each column index.
        table.setFont(FontConstants.getDefaultUnicodeFont());

        table.addColumn(IMMERSION_LABEL, IMMERSION_WIDTH.intValue());
        table.addColumn(SERIAL_LABEL, SERIAL_WIDTH.intValue());
        table.addColumn(CHANNEL_KEY_LABEL, CHANNEL_KEY_WIDTH.intValue());
        table.addColumn(CHANEL_ORDER_LABEL, CHANEL_ORDER_WIDTH.intValue());
        table.addColumn(BATH_LABEL, BATH_WIDTH.intValue());

        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }

    private void updateUserFeedBack(final String message) {
        updateUserFeedBack(message, false);
    }

    /**
     * Callable from any thread because the update is queued on the display thread. With clear set,
     * the old text is dropped; otherwise the message is appended after the existing text, ending
     * with CR LF.
     */
    private void updateUserFeedBack(final String message, final boolean clear) {
        Display.getDefault().asyncExec(() -> {
            if (userFeedback.isDisposed()) {
                return;
            }

            userFeedback.setText((clear ? "" : userFeedback.getText()) + message + "\r\n");
        });
    }
}
