/*
 * Builds and drives the PCal tab for pressure calibration inside an editor tab folder, all working
 * on one shared PCalModel. The tab has three columns: a coefficient column with the store button
 * and progress bar, a settings column, and a folder of calibration sub-tabs. Nearly every widget
 * handler writes the model and then calls calculateCoefficients, which recomputes through the
 * dataset, refreshes whichever sub-tabs exist, re-syncs the widgets through populate, reruns the
 * tests and re-gates the store button. fillTab must run after the constructor, and selecting the
 * tab waits for the dataset's PCal initialisation and can swap in a reloaded model. Storing writes
 * the calibration to the connected logger, the dataset and Salesforce, then starts reprocessing,
 * which a polling thread mirrors into the progress bar.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent.UpdateRequest;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.pcal.PCalDataPoint;
import com.jalrivio.ruskin.data.pcal.PCalDirection;
import com.jalrivio.ruskin.data.pcal.PCalModel;
import com.jalrivio.ruskin.data.pdf.certificates.L1PCalPDFCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.PCalKwPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PCalPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.editors.pages.logger2.ChannelSelection;
import com.jalrivio.ruskin.ui.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;
import com.sforce.ws.ConnectionException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Performs pressure calibration on the selected channel.
 */
public class PcalCalibrationTab
{
    private static final Logger LOG = Logger.getLogger(PcalCalibrationTab.class);

    /**
     * Generation counter for scheduleCalculateCoefficients; only the job holding the latest value
     * may finish and refresh the UI.
     */
    private final AtomicInteger calcCoefficientsGen = new AtomicInteger();
    /**
     * Serialises the background coefficient calculations so two jobs never run
     * dataset.calculatePCalCoefficients at the same time.
     */
    private final Object calcCoefficientsLock = new Object();

    protected static final String NSTAT_LABEL = "Samples";
    protected static final String NSTAT_TOOLTIP = Messages.L2CalibrationTab_6;

    protected TabFolder folder;
    protected TabFolder pcalFolder;
    /**
     * SWT style passed to the PCal tab items and to every sub-tab: SWT.NONE on Windows,
     * SWT.NO_BACKGROUND on other platforms.
     */
    protected Integer style;
    protected RSKDataset dataset;

    protected Composite tabComp;

    protected TabItem maintab;

    protected Composite folderComp;

    protected PcalCoreCalibrationTab coreCalibrationTab;
    protected PcalAtmosphericTemperatureCorrectionCalibrationTab atmosphericTemperatureCorrectionCalibrationTab;
    protected PcalCorrectionCalibrationTab correctionCalibrationTab;
    protected PcalStabilityAnalysisPage stabilityAnalysisTab;
    protected TestTab testTab;

    protected CalibrationCoefficientPage coefficientPage;

    protected ProgressBar progressBar;

    protected Combo channelCombo;
    protected Label nstatLabel;
    protected Spinner nstatSpinner;
    protected Label sensorPressureRating;
    protected Combo pcalCastCombo;

    protected Button findPlateausButton;
    protected Button createPCalCertificateButton;
    protected Button atmPressureButton;
    protected Button automaticHeadButton;
    protected Button automaticTemperatureButton;

    protected Text atmPressureText;
    protected Text heightText;
    protected Text calTemperatureText;

    protected Button regionSelectionButton;

    // calibration tests objects
    protected Text spikeTest;
    protected Text humpTest;
    protected Label humpThresholdLabel;
    protected Label noiseThresholdLabel;

    // channel selection
    protected int channelIndx = -1;
    protected int selectionIndex = 0;

    // properties
    protected int widestCoefficientCell;
    protected Clipboard calibrationCoeffsClipboard;

    protected double[] rawdata;
    protected double[] realdata;

    protected PCalModel pcalModel;

    /**
     * Set when fillTab had to build a placeholder model; the first selection of the main tab then
     * replaces it with the dataset's model and clears the flag.
     */
    protected boolean requiresReload = false;

    // Warning note multiple row series labels.
    protected String selectedChannelName;
    /**
     * These three fields are recomputed by the channel and folder handlers so that, when several
     * combo entries share a name, the right occurrence can be told apart.
     */
    protected boolean containsDuplicateOfSelectedChannel;
    protected Integer numberOfChannelsOfSameTypeBeforeSelectedChannel;

    /**
     * Each listener is created once and kept in a final field, because SWT removes a listener only
     * when handed the identical instance, and the sync methods remove and re-add these repeatedly.
     */
    protected final SelectionListener channelSelectionAdapter = new ChannelSelectionAdapter();
    protected final SelectionListener folderSelectionListener = new FolderSelectionAdapter();
    protected final Listener calibrationSizeSelectionListener = new CalibrationSizeSelectionListener();
    protected final SelectionListener directionListener = new DirectionListener();
    protected final AutomaticButtonListener automaticButtonListener = new AutomaticButtonListener();
    protected final ColdRegionForCalibrationListener coldRegionForCalibrationListener = new ColdRegionForCalibrationListener();
    protected final EditorListener editorListener = new EditorListener();

    /**
     * The constructor only stores state and hooks the outer folder; no widgets exist until fillTab
     * is called.
     */
    public PcalCalibrationTab(ChannelSelection selection, RSKDataset dataset, TabFolder folder)
    {
        this.folder = folder;
        style = RuntimeOptions.isWindows() ? SWT.NONE : SWT.NO_BACKGROUND;
        this.dataset = dataset;
        // In wave mode the selection is moved to the first pressure type: it starts at 0 and is
        // incremented once per non-pressure type before it. For types [temperature, conductivity,
        // pressure] it ends at 2; with no pressure type it ends at the type count.
        if (this.dataset.getSamplingMode().equals(SamplingMode.WAVE))
        {
            selection.setSelectedChannelIndex(0);
            for (IChannelType type : dataset.getEngineeringTypes())
            {
                if (type.isPressureChannel())
                {
                    break;
                }
                selection.incrementSelectedChannelIndex();
            }
        }

        folder.addSelectionListener(folderSelectionListener);
    }

    /**
     * Collects the certificate fields. The coefficients and flags come from the dataset's stored
     * page information, while the core temperature and marketing name come from the model
     * argument. The issue date is the current time in milliseconds.
     */
    public L1PCalPDFCertificateInformation getPcalCertInfo(RSKDataset dataset, PCalModel pcalModel)
    {
        L1PCalPDFCertificateInformation info = new L1PCalPDFCertificateInformation();
        IL2Calibration calibration = dataset.getPCalCalibrationPageInformation().getCalibration();
        info.setCoreTemperature(pcalModel.getCoreTemperature());
        info.setCoefficients(calibration.getCoreCoefficients());
        info.setCorrectionCoefficients(calibration.getCorrectionCoefficients());
        info.setCorrectionRequired(calibration.isCorrectionRequired());
        info.setDbType(dataset.getDbType());
        info.setEquationType(calibration.getEquation());
        info.setLoggerModel(dataset.getLoggerModel());
        info.setLoggerStart(dataset.getFirstSampleTime());
        info.setMarketingName(pcalModel.getMarketingName());
        info.setFileName(dataset.getFilename());
        // The logger serial is written both as the logger serial and as the certificate serial
        // number.
        info.setGaugePressure(Integer.toString(dataset.getPCalCalibrationPageInformation().getGaugePressure().getGuage()));
        info.setLoggerSerial(Integer.toString(dataset.getLoggerSerial()));
        info.setSensorSerialNumber(dataset.getPCalCalibrationPageInformation().getSensorSerialNumber());
        info.setCoreSelectionPoints(dataset.getPCalCalibrationPageInformation().getCoreSelectionPoints());
        info.setCoreHeadInMillimeters(dataset.getPCalCalibrationPageInformation().getCoreHeadInMillimeters());
        info.setPcalSource(dataset.getPCalCalibrationPageInformation().getPcalSource());
        info.setTemperatureCorrectionSelectedPoints(dataset.getPCalCalibrationPageInformation().getTemperatureCorrectionSelectedPoints());
        info.setSerialNumber(Integer.toString(dataset.getLoggerSerial()));
        info.setMeasurementDate(dataset.getCalibrationDate());
        info.setIssueDate(System.currentTimeMillis());
        return info;
    }

    /**
     * The provider accepts either a List, which is copied into an array of its size, or an array
     * that is cast directly; any other input makes getElements throw ClassCastException.
     */
    protected void attachContentProvider(TableViewer viewer)
    {
        viewer.setContentProvider(new IStructuredContentProvider()
        {
            @Override
            public void dispose()
            {
            }

            @Override
            public Object[] getElements(Object inputElement)
            {
                if (inputElement instanceof List)
                {
                    return ((List<?>) inputElement).toArray(new Object[((List<?>) inputElement).size()]);
                }
                else
                {
                    return (Object[]) inputElement;
                }
            }

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
            {
            }
        });
    }

    // Runs the coefficient calculation in a background job instead of on the UI thread.
    // Each call increments the generation counter. The background Job checks
    // whether its generation is still current before doing expensive work and
    // before dispatching the UI update; if a newer calibration was requested
    // in the meantime the stale result is silently dropped.
    protected void scheduleCalculateCoefficients()
    {
        // Example: calls quickly yield generations 1, 2 and 3 while job 1 holds the lock. Job 1
        // finishes computing but sees 3 and skips the UI update; jobs 2 and 3 wait on the lock;
        // job 2 then sees 3 and returns before computing; only job 3 computes and refreshes.
        final int thisGen = calcCoefficientsGen.incrementAndGet();
        Job.create("Calculate PCal coefficients", monitor ->
        {
            synchronized (calcCoefficientsLock)
            {
                if (thisGen != calcCoefficientsGen.get())
                {
                    return;
                }
                dataset.calculatePCalCoefficients();
            }
            if (thisGen != calcCoefficientsGen.get())
            {
                return;
            }
            // The refresh is posted to the UI thread because it touches widgets, and the
            // generation is checked again there because a newer request may arrive while the
            // runnable is queued.
            Display.getDefault().asyncExec(() ->
            {
                if (thisGen != calcCoefficientsGen.get())
                {
                    return;
                }
                refreshCoefficientUI();
            });
        }).schedule();
    }

    /**
     * Does the UI half of calculateCoefficients on the UI thread. Sub-tabs that were never created
     * are skipped, and populate runs before the tests and the store-button check so they see the
     * re-synced widgets.
     */
    private void refreshCoefficientUI()
    {
        if (coreCalibrationTab != null)
        {
            coreCalibrationTab.updateTable();
        }
        if (atmosphericTemperatureCorrectionCalibrationTab != null)
        {
            atmosphericTemperatureCorrectionCalibrationTab.updateTable();
        }
        if (correctionCalibrationTab != null)
        {
            correctionCalibrationTab.updateTable();
        }
        if (coefficientPage != null)
        {
            coefficientPage.update();
        }
        populate();
        if (testTab != null)
        {
            testTab.performTests();
        }
        updateStoreButton();
    }

    /**
     * Runs synchronously on the caller's thread and is the common end of nearly every handler.
     * Because it calls populate, which writes the model back into the widgets, any handler that
     * reaches here also leaves its checkboxes consistent with the model.
     */
    protected void calculateCoefficients()
    {
        dataset.calculatePCalCoefficients();

        if (coreCalibrationTab != null)
        {
            coreCalibrationTab.updateTable();
        }
        if (atmosphericTemperatureCorrectionCalibrationTab != null)
        {
            atmosphericTemperatureCorrectionCalibrationTab.updateTable();
        }
        if (correctionCalibrationTab != null)
        {
            correctionCalibrationTab.updateTable();
        }
        if (coefficientPage != null)
        {
            coefficientPage.update();
        }
        populate();
        if (testTab != null)
        {
            testTab.performTests();
        }
        updateStoreButton();
    }

    /**
     * Writes the model's head into the head field only while automatic head is on.
     */
    protected void updateHeadvalueDisplay()
    {
        if (pcalModel.useAutomaticHead() && heightText != null)
        {
            // Both listeners are detached so this programmatic update does not pass through the
            // keystroke filter or reach modifyText, which would switch automatic head off and
            // recompute the coefficients again.
            heightText.removeModifyListener(editorListener);
            heightText.removeVerifyListener(editorListener);
            heightText.setText(String.format(Locale.ENGLISH, "%.4f", pcalModel.getCoreHeadInCentieters()));
            heightText.addModifyListener(editorListener);
            heightText.addVerifyListener(editorListener);
        }
    }

    /**
     * A single-column composite stacks the coefficient page, the store button and the progress
     * bar; pcalModel must already be set because the coefficient page is built from it.
     */
    private void addCoefficientsTable(Composite parentComposite)
    {
        Composite composite = new Composite(parentComposite, SWT.NONE);

        GridData compositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        GridLayout compositeGL = new GridLayout(1, false);
        compositeGL.verticalSpacing = 1;
        compositeGL.horizontalSpacing = 1;
        composite.setLayout(compositeGL);
        composite.setLayoutData(compositeGD);

        coefficientPage = new CalibrationCoefficientPage(composite, pcalModel);
        addStoreAndRecomputeButton(composite);
        addProgressBar(composite);
    }

    private void addStoreAndRecomputeButton(Composite parentComposite)
    {
        createPCalCertificateButton = new Button(parentComposite, SWT.PUSH);
        GridData createPCalCertificateButtonGD = new GridData(SWT.LEFT, SWT.TOP, false, false);
        createPCalCertificateButton.setLayoutData(createPCalCertificateButtonGD);
        createPCalCertificateButton.setText("Store and recompute");
        createPCalCertificateButton.setToolTipText("Stores the calibration in Salesforce and in the current RSK file and recomputes the pressure data");
        createPCalCertificateButton.addSelectionListener(new GeneratePCalCertificate());
        // The button starts disabled; updateStoreButton, called at the end of every coefficient
        // calculation, decides when it is enabled.
        createPCalCertificateButton.setEnabled(false);
    }

    private void addProgressBar(Composite parentComposite)
    {
        progressBar = new ProgressBar(parentComposite, SWT.SMOOTH);
        progressBar.setMaximum(100);
        progressBar.setVisible(false);

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        progressBar.setLayoutData(data);
        // Visibility follows whether reprocessing is already running, so a tab rebuilt during
        // reprocessing shows the bar at once; the selection starts at 1.
        progressBar.setVisible(dataset.isReprocessingData());
        progressBar.setSelection(1);
    }

    /**
     * Fills the settings column: channel, sample count, rating and pressure direction in a
     * two-column grid, then the automatic-option checkboxes beneath. Every control is initialised
     * from pcalModel before its listener is attached.
     */
    protected void fillColumn1(Composite parent)
    {
        Composite main = setupComposite(parent, SWT.BORDER, 1);

        Composite composite1 = setupComposite(main, SWT.NONE, 2);
        Label label1 = new Label(composite1, SWT.NONE);
        label1.setText("Channel");

        channelCombo = new Combo(composite1, SWT.DROP_DOWN | SWT.READ_ONLY);
        for (int i = 0; i < dataset.getPcalSupportedChannels().size(); i++)
        {
            String key = dataset.getPcalSupportedChannels().get(i).getKey().toString();
            channelCombo.add(key);
            channelCombo.setData(key, dataset.getPcalSupportedChannels().get(i));
        }
        channelCombo.addSelectionListener(channelSelectionAdapter);

        // When no channel was chosen yet, the first combo entry is selected and its channel index
        // minus one is stored, so channelIndx matches the indexing used with dataset.getChannel
        // below. This requires at least one supported channel; an empty combo makes getItem(0)
        // throw.
        if (channelIndx == -1)
        {
            channelCombo.setText(channelCombo.getItem(0));
            channelIndx = ((L2RuskinChannel) channelCombo.getData(channelCombo.getText())).getIndex() - 1;
        }
        else
        {
            channelCombo.setText(dataset.getChannel(channelIndx).getKey().toString());
        }

        nstatLabel = new Label(composite1, SWT.NONE);
        nstatLabel.setText(NSTAT_LABEL);

        nstatSpinner = new Spinner(composite1, SWT.BORDER);
        nstatSpinner.setToolTipText(NSTAT_TOOLTIP);

        // The minimum sample count is the logger's samples per second, but never less than 2. At 1
        // sample per second the minimum becomes 2; at 8 per second it stays 8. The maximum is
        // fixed at 1000.
        int minsamples = SubSecondPeriod.getRate(dataset.getSamplePeriod()).getSamplesPerSecond();
        if (minsamples < 2)
        {
            minsamples = 2;
        }
        nstatSpinner.setMinimum(minsamples);
        nstatSpinner.setMaximum(1000);
        nstatSpinner.setSelection(pcalModel.getNumberOfSamplesToAverage());
        nstatSpinner.addListener(SWT.Selection, calibrationSizeSelectionListener);

        Label ratinglabel = new Label(composite1, SWT.NONE);
        ratinglabel.setText("Rating");

        sensorPressureRating = new Label(composite1, SWT.NONE);
        sensorPressureRating.setText(pcalModel.getGaugePressure().getText());

        Label castLabel = new Label(composite1, SWT.NONE);
        castLabel.setText("Pressures");

        pcalCastCombo = new Combo(composite1, SWT.DROP_DOWN | SWT.READ_ONLY);
        // The COMPLETE direction is offered only in developer mode; the current direction is then
        // selected by name, so the combo index need not match the enum ordinal.
        for (PCalDirection direction : PCalDirection.values())
        {
            if (!direction.equals(PCalDirection.COMPLETE) || RuntimeOptions.isDeveloper())
            {
                pcalCastCombo.add(direction.getName());
            }
        }
        pcalCastCombo.select(pcalCastCombo.indexOf(pcalModel.getDirection().getName()));
        pcalCastCombo.addSelectionListener(directionListener);

        Composite composite2 = setupComposite(main, SWT.NONE, 1);

        findPlateausButton = new Button(composite2, SWT.CHECK);
        GridData findPlateausButtonGD = new GridData(SWT.LEFT, SWT.TOP, false, false);
        findPlateausButton.setLayoutData(findPlateausButtonGD);
        findPlateausButton.setText("Automatic plateaux");
        findPlateausButton.setSelection(pcalModel.useAutomaticPlateaus());
        findPlateausButton.addSelectionListener(automaticButtonListener);
        atmPressureButton = new Button(composite2, SWT.CHECK);
        atmPressureButton.setText("Automatic Patm");
        atmPressureButton.setToolTipText("Retrieves atm pressure from database recorded by the Mensor barometer");
        atmPressureButton.setSelection(pcalModel.useAutomaticPatm());
        atmPressureButton.addSelectionListener(automaticButtonListener);

        automaticHeadButton = new Button(composite2, SWT.CHECK);
        automaticHeadButton.setText("Automatic Head");
        automaticHeadButton.setToolTipText("Calculates head based on the Pipe-off and Patm regions");
        automaticHeadButton.setSelection(pcalModel.useAutomaticHead());
        automaticHeadButton.addSelectionListener(automaticButtonListener);

        automaticTemperatureButton = new Button(composite2, SWT.CHECK);
        automaticTemperatureButton.setText("Automatic Temperature");
        automaticTemperatureButton.setToolTipText("Calculates the averate temperature for the region");
        automaticTemperatureButton.setSelection(pcalModel.useAutomaticTemperature());
        automaticTemperatureButton.addSelectionListener(automaticButtonListener);

        // Checked means the cold run provides the main coefficients and the warm run the
        // corrections, as the tooltip states; the handler stores the flag and recomputes.
        regionSelectionButton = new Button(composite2, SWT.CHECK);
        regionSelectionButton.setText("Use cold for main calibration");
        regionSelectionButton.setToolTipText("If checked, the cold pressure run will be used to generate the 'C' coefficients and the warm run used for the 'X' corrections");
        regionSelectionButton.setSelection(pcalModel.useColdRegionForCalibration());
        regionSelectionButton.addSelectionListener(coldRegionForCalibrationListener);
    }

    /**
     * Builds the manual Patm, head and temperature fields. Each field carries editorListener,
     * whose verify half limits input to numeric text and whose modify half writes the value into
     * the model and recomputes.
     */
    protected void fillColumn2(Composite parent)
    {
        Composite composite = setupComposite(parent, SWT.BORDER, 2);

        Label atmLabel = new Label(composite, SWT.NULL);
        atmLabel.setText("Patm (dbar)");

        atmPressureText = new Text(composite, SWT.BORDER);
        GridData atmPressureTextGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        atmPressureTextGD.minimumWidth = 60;
        atmPressureTextGD.widthHint = 60;
        atmPressureText.setLayoutData(atmPressureTextGD);
        atmPressureText.setText(String.format(Locale.ENGLISH, "%.4f", pcalModel.getPatmWarm()));
        atmPressureText.addModifyListener(editorListener);
        atmPressureText.addVerifyListener(editorListener);

        Label heightLabel = new Label(composite, SWT.NULL);
        heightLabel.setText("Head (cm)");

        heightText = new Text(composite, SWT.BORDER);
        // The head and temperature fields reuse the Patm field's GridData, so all three share the
        // 60-pixel width.
        heightText.setLayoutData(atmPressureTextGD);
        heightText.setText(String.format(Locale.ENGLISH, "%.3f", pcalModel.getCoreHeadInCentieters()));
        heightText.addModifyListener(editorListener);
        heightText.addVerifyListener(editorListener);

        Label calTempLabel = new Label(composite, SWT.NULL);
        calTempLabel.setText("Temp (C)");

        calTemperatureText = new Text(composite, SWT.BORDER);
        calTemperatureText.setLayoutData(atmPressureTextGD);
        calTemperatureText.setText(String.format(Locale.ENGLISH, "%.1f", pcalModel.getCoreTemperature()));
        calTemperatureText.addModifyListener(editorListener);
        calTemperatureText.addVerifyListener(editorListener);
    }

    /**
     * Only the first column is placed in this two-column composite.
     */
    protected void fillDetailsComposite(Composite parent)
    {
        Composite composite = setupComposite(parent, SWT.NONE, 2);
        fillColumn1(composite);
    }

    /**
     * Must be called once after the constructor. If the dataset has no PCal page information yet,
     * a placeholder model is built for the preselected channel with the gauge's default head, zero
     * Patm correction and a core temperature of 22.0, and requiresReload is set.
     */
    public void fillTab()
    {
        if (dataset.getPCalCalibrationPageInformation() == null)
        {
            channelIndx = dataset.getPcalSelectedChannelIndex();
            pcalModel = new PCalModel(channelIndx);
            pcalModel.setMarketingName(dataset.getLoggerModel());
            pcalModel.setHead(pcalModel.getGaugePressure().getDefaultHeight());
            pcalModel.setPatmCorrection(0.0);
            pcalModel.setCoreTemperature(22.0);
            requiresReload = true;
        }
        else
        {
            // A stored model is reused as is, except that automatic plateau finding is always
            // switched on.
            pcalModel = dataset.getPCalCalibrationPageInformation();
            pcalModel.setUseAutomaticPlateaus(true);
        }

        maintab = new TabItem(folder, style);
        maintab.setText("PCal");

        folderComp = new Composite(folder, style);
        GridData folderCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        GridLayout folderCompGL = new GridLayout();
        folderCompGL.numColumns = 3;
        folderCompGL.makeColumnsEqualWidth = false;
        folderCompGL.verticalSpacing = 1;
        folderComp.setLayoutData(folderCompGD);
        folderComp.setLayout(folderCompGL);
        maintab.setControl(folderComp);

        // The three calls add the coefficient column, the settings column and the sub-tab folder,
        // in that order, to the three-column grid; every widget they read from pcalModel depends
        // on it being assigned above.
        addCoefficientsTable(folderComp);
        fillDetailsComposite(folderComp);
        addTabFolder(folderComp);
        folderComp.pack();
    }

    private void addTabFolder(Composite composite)
    {
        pcalFolder = new TabFolder(composite, SWT.NONE);
        GridData folderGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        pcalFolder.setBackground(null);
        pcalFolder.setLayoutData(folderGD);

        // The sub-tabs are built only while PCal initialisation is running or page information
        // already exists; otherwise a single Core tab shows an error message and none of the
        // sub-tab fields is set, which the null checks elsewhere rely on.
        if (dataset.isInitializingPcal() || dataset.getPCalCalibrationPageInformation() != null)
        {
            addCoreTab(pcalFolder);

            // The temperature-correction and correction tabs exist only when correction
            // coefficients are present and a temperature channel exists. FolderSelectionAdapter
            // hands a reloaded model only to the tabs that exist.
            if (getCalibration().getCorrectionCoefficients() != null
                    && pcalModel.hasTemperatureChannel())
            {
                addTemperatureCorrectionTab(pcalFolder);
                addCorrectionTab(pcalFolder);
            }

            // The test tab appears only when the model carries a conductivity test, so testTab can
            // stay null.
            if (pcalModel != null && pcalModel.getConductivityTest() != null)
            {
                testTab = new TestTab(dataset, pcalFolder, style);
                testTab.fillTab();
            }

            stabilityAnalysisTab = new PcalStabilityAnalysisPage(dataset, pcalFolder, style);
            stabilityAnalysisTab.fillTab();
        }
        else
        {
            TabItem item = new TabItem(pcalFolder, SWT.NONE);
            item.setText("Core");
            Label message = new Label(pcalFolder, SWT.WRAP);
            message.setText("The PCal data could not be prepared. Rebuild the calibration to try again; ruskin.log has the details.");
            item.setControl(message);
        }
    }

    protected void addCoreTab(TabFolder folder)
    {
        coreCalibrationTab = new PcalCoreCalibrationTab(this, dataset, folder, style);
        coreCalibrationTab.fillTab();
    }

    protected void addTemperatureCorrectionTab(TabFolder folder)
    {
        atmosphericTemperatureCorrectionCalibrationTab = new PcalAtmosphericTemperatureCorrectionCalibrationTab(dataset, folder, style);
        atmosphericTemperatureCorrectionCalibrationTab.fillTab();
    }

    protected void addCorrectionTab(TabFolder folder)
    {
        correctionCalibrationTab = new PcalCorrectionCalibrationTab(this, dataset, folder, style);
        correctionCalibrationTab.fillTab();
    }

    /**
     * Parses the Patm field as a double; an empty or non-numeric field makes this throw
     * NumberFormatException.
     */
    public double getCalibrationPressure()
    {
        return Double.parseDouble(atmPressureText.getText());
    }

    private IL2Calibration getCalibration()
    {
        return pcalModel.getCalibration();
    }

    public double[] getNewCoefficients()
    {
        return getCalibration().getCoreCoefficients();
    }

    public double[] getNewCorrectionCoefficients()
    {
        return getCalibration().getCorrectionCoefficients();
    }

    /**
     * Takes the first space-separated word of the gauge text and strips commas, so a text of
     * "1,000 dbar" yields 1000; a first word that is not an integer makes parseInt throw.
     */
    public Integer getPressureRating()
    {
        return Integer.parseInt(pcalModel.getGaugePressure().getText().split(" ")[0].replace(",", ""));
    }

    /**
     * Only chart sample selections and reloads are passed on; every other update request returns
     * false.
     */
    protected boolean isIntrestedRequest(UpdateRequest request)
    {
        if (!request.equals(UpdateRequest.CHART_SAMPLE_SELECTION) && !request.equals(UpdateRequest.RELOAD))
        {
            return false;
        }
        return true;
    }

    /**
     * Forwards accepted requests only while the outer folder shows the PCal tab, and only to the
     * core and correction sub-tabs that exist.
     */
    public void performRequest(UpdateRequest request, Object data)
    {
        if (!isIntrestedRequest(request))
        {
            return;
        }

        // Assumes the outer folder has a selected item; with no selection getSelectionIndex
        // returns -1 and the array lookup throws.
        TabItem tabitem = folder.getItems()[folder.getSelectionIndex()];
        if (tabitem.equals(maintab))
        {
            if (coreCalibrationTab != null)
            {
                coreCalibrationTab.performRequest(request, data);
            }
            if (correctionCalibrationTab != null)
            {
                correctionCalibrationTab.performRequest(request, data);
            }
        }
    }

    /**
     * Like the head field, the temperature field is rewritten with its listeners detached so the
     * sync does not trigger modifyText and another recalculation.
     */
    protected void updateTemperatureWidgets()
    {
        if (calTemperatureText == null)
        {
            return;
        }
        calTemperatureText.removeModifyListener(editorListener);
        calTemperatureText.removeVerifyListener(editorListener);
        calTemperatureText.setText(String.format(Locale.ENGLISH, "%.1f", pcalModel.getCoreTemperature()));
        calTemperatureText.addModifyListener(editorListener);
        calTemperatureText.addVerifyListener(editorListener);

    }

    /**
     * Copies every model setting back into the widgets. Each update is wrapped in removing and
     * re-adding its listener because those listeners end in calculateCoefficients, which calls
     * populate again. All widgets touched here must exist, so it must not run before fillColumn1.
     */
    protected void populate()
    {
        nstatSpinner.removeListener(SWT.Selection, calibrationSizeSelectionListener);
        nstatSpinner.setSelection(pcalModel.getNumberOfSamplesToAverage());
        nstatSpinner.addListener(SWT.Selection, calibrationSizeSelectionListener);

        pcalCastCombo.removeSelectionListener(directionListener);
        pcalCastCombo.select(pcalCastCombo.indexOf(pcalModel.getDirection().getName()));
        pcalCastCombo.addSelectionListener(directionListener);

        updatePatmWidets();

        updateHeadvalueDisplay();

        updateTemperatureWidgets();

        findPlateausButton.removeSelectionListener(automaticButtonListener);
        findPlateausButton.setSelection(pcalModel.useAutomaticPlateaus());
        findPlateausButton.addSelectionListener(automaticButtonListener);

        atmPressureButton.removeSelectionListener(automaticButtonListener);
        atmPressureButton.setSelection(pcalModel.useAutomaticPatm());
        atmPressureButton.addSelectionListener(automaticButtonListener);

        automaticHeadButton.removeSelectionListener(automaticButtonListener);
        automaticHeadButton.setSelection(pcalModel.useAutomaticHead());
        automaticHeadButton.addSelectionListener(automaticButtonListener);

        automaticTemperatureButton.removeSelectionListener(automaticButtonListener);
        automaticTemperatureButton.setSelection(pcalModel.useAutomaticTemperature());
        automaticTemperatureButton.addSelectionListener(automaticButtonListener);

        regionSelectionButton.removeSelectionListener(coldRegionForCalibrationListener);
        regionSelectionButton.setSelection(pcalModel.useColdRegionForCalibration());
        regionSelectionButton.addSelectionListener(coldRegionForCalibrationListener);
    }

    /**
     * Creates a composite with an n-column grid that fills its cell without grabbing extra space.
     */
    protected Composite setupComposite(Composite parent, int options, int columns)
    {
        Composite composite = new Composite(parent, options);
        GridLayout compositeGL = new GridLayout();
        compositeGL.numColumns = columns;
        composite.setLayout(compositeGL);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        return composite;
    }

    /**
     * Sets the plateau mode from outside and keeps the checkbox and the direction combo in step;
     * unlike the checkbox handler it neither finds plateaus nor recomputes the coefficients.
     */
    public void updateAutomaticPlateauState(boolean useAutomaticPlateaus)
    {
        pcalModel.setUseAutomaticPlateaus(useAutomaticPlateaus);
        findPlateausButton.setSelection(useAutomaticPlateaus);
        pcalCastCombo.setEnabled(findPlateausButton.getSelection());
    }

    /**
     * The order matters: the new count is stored, announced with a CALSTATSCHANGE event, used to
     * refresh the statistics of the selected points, and only then are the coefficients recomputed
     * from those statistics.
     */
    protected void updateNstat()
    {
        pcalModel.setNumberOfSamplesToAverage(nstatSpinner.getSelection());
        Integer data = pcalModel.getNumberOfSamplesToAverage();
        new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CALSTATSCHANGE, data));
        dataset.updateStatsForPcalPoints();
        calculateCoefficients();
    }

    /**
     * Recomputes the core Patm from the dataset only in automatic mode; in manual mode the typed
     * value is kept.
     */
    protected void updateCorePatm()
    {
        if (pcalModel.useAutomaticPatm())
        {
            double patm = dataset.calculateCorePatm();
            pcalModel.setPatmCore(patm);
        }
    }

    /**
     * Enables storing only when no enabled warm point has an error and, when the dataset has a
     * temperature channel and a cold-water region, at least one cold point is selected and no
     * enabled cold point has an error. Disabled points never block storing.
     */
    public void updateStoreButton()
    {
        boolean found = false;
        for (PCalDataPoint coreInfo : pcalModel.getWarmRegionSelectedPoints())
        {
            if (coreInfo.isEnabled() && coreInfo.isError())
            {
                found = true;
                break;
            }
        }

        if (found)
        {
            createPCalCertificateButton.setEnabled(false);
            return;
        }

        // Without a temperature channel or a cold-water region, the cold points are not checked at
        // all.
        if (dataset.getPcalTemperatureChannel() != null && dataset.hasPcalColdWaterRegion())
        {
            if (pcalModel.getColdRegionSelectedPoints().length == 0)
            {
                createPCalCertificateButton.setEnabled(false);
                return;
            }

            for (PCalDataPoint coldWaterInfo : pcalModel.getColdRegionSelectedPoints())
            {
                if (coldWaterInfo.isEnabled() && coldWaterInfo.isError())
                {
                    found = true;
                    break;
                }
            }
        }

        if (found)
        {
            createPCalCertificateButton.setEnabled(false);
        }
        else
        {
            createPCalCertificateButton.setEnabled(true);
        }
    }

    /**
     * Returns true only when the connected logger accepted the coefficients; a missing instrument
     * or an instrument exception returns false after logging.
     */
    private boolean addCalibrationToLogger(IL2Calibration pcalCalibration)
    {
        InstrumentRegistry instrumentregistry = (InstrumentRegistry)LocalInstrumentManager.getSingleton().getRegistry();
        // The registry key is the model name, a space and the serial padded with zeros to six
        // digits, so serial 1234 is looked up as "<model> 001234".
        String serialNumber = String.format("%06d", dataset.getLoggerSerial());
        ICalibrationModel instrument = (ICalibrationModel)instrumentregistry.getInstrument(dataset.getLoggerModel() + " " + serialNumber);

        if (instrument == null)
        {
            return false;
        }

        try
        {
            // A copy of the calibration is sent, and a false return from the instrument also ends
            // as false below.
            if (instrument.setCalibrationCoefficients(new IL2Calibration[] { pcalCalibration.copy() }))
            {
                return true;
            }
        }
        catch (RBRInstrumentException e1)
        {
            LOG.error(e1.getMessage());
            return false;
        }

        return false;
    }

    /**
     * Builds the certificate and stores it with the calibration record. Connection and I/O
     * failures inside the try are logged and return false, while an IOException from
     * renderContent, which runs before the try, propagates to the caller.
     */
    private boolean storeInSF(boolean storedInLogger) throws IOException
    {
        PCalPDFCertificate pdf;
        // Databases marked as deep-KW PCal get the KW certificate layout; every other database
        // gets the standard layout.
        if (dataset.getDbType().isPcalDeepKW())
        {
            pdf = PCalKwPDFCertificate.getCertificate(getPcalCertInfo(dataset, pcalModel));
        }
        else
        {
            pdf = PCalPDFCertificate.getCertificate(getPcalCertInfo(dataset, pcalModel));
        }

        pdf.renderContent();
        try
        {
            byte[] bytes = pdf.getBytes();
            // The measurement date is copied into the calibration before it is converted, so the
            // stored record carries it.
            getCalibration().setMeasurementDate(dataset.getCalibrationDate());
            SFCalibration sfCalibration = getCalibration().toSFCalibration();
            sfCalibration.setCertificateBody(bytes);
            SFInstrument sfInstrument = SalesforceManager.getSFDescription(dataset.getLoggerSerial().toString());
            // The channel record is picked by the model's channel index from the instrument's
            // channel list.
            SFChannel channel = sfInstrument.getChannels().get(pcalModel.getChannelIndex());
            // The certificate name is the serial, the first four characters of the channel name,
            // the channel index and the formatted calibration time, joined by underscores. Serial
            // 12345 with a channel named "pres24" at index 3 gives "12345_pres_3_<time>.pdf"; a
            // channel name shorter than four characters makes substring throw.
            String fileName = dataset.getLoggerSerial()
                    + "_"
                    + channel.getName().substring(0, 4)
                    + "_"
                    + channel.getChannelIndex()
                    + "_"
                    + TimeUtils.formatInstantForFilename(getCalibration().getCalibrationTime())
                    + ".pdf";
            sfCalibration.setCertificateName(fileName);

            sfCalibration.setOperator(SalesforceManager.getTechnician(pdf.getOperator()).getId());
            // The date stored in the logger is set only when the logger write succeeded.
            if (storedInLogger)
            {
                sfCalibration.setDateStoredInLogger(System.currentTimeMillis());
            }
            // In developer mode nothing is uploaded; the certificate is written to the last data
            // directory and opened locally.
            if (!RuntimeOptions.isDeveloper())
            {
                SalesforceManager.addCalibration(sfInstrument, channel, sfCalibration);
            }
            else
            {
                writeAndOpenCertificateToFile(pdf, sfCalibration);
            }
        }
        catch (IOException | ConnectionException e)
        {
            LOG.error(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Writes the PDF into the last used data directory under the certificate name and opens it
     * with the platform's default program; a write failure is logged and the file is not opened.
     */
    private void writeAndOpenCertificateToFile(PdfCertificate certificate, SFCalibration sfCalibration)
    {
        String pdfName = sfCalibration.getCertificateName();
        String pdfTempFilePath = Path.of(RBRPreferences.getLastDataDirectory(), pdfName).toString();
        try
        {
            certificate.write(pdfTempFilePath);
            Program.launch(pdfTempFilePath);
        }
        catch (IOException e)
        {
            LOG.error(String.format("Failed to write and open calibration certificate %s: %s", pdfTempFilePath, e.getMessage()));
        }
    }

    /**
     * Polls the dataset once a second while reprocessing runs, copying its progress into the bar
     * on the UI thread; syncExec keeps each update finished before the next sleep.
     */
    private class UpdateMonitorThread extends Thread
    {
        @Override
        public void run()
        {
            while (dataset.isReprocessingData() && progressBar != null)
            {
                try
                {
                    Display.getDefault().syncExec(() ->
                    {
                        try
                        {
                            if (progressBar != null && !progressBar.isDisposed())
                            {
                                progressBar.setVisible(true);
                                progressBar.setSelection(dataset.getDataReprocessingProgress());
                            }
                            else
                            {
                                // A disposed bar clears the field, which ends the polling loop on
                                // its next check.
                                progressBar = null;
                            }
                        }
                        catch (SWTException e)
                        {
                            LOG.error(e.getMessage(), e);
                        }
                    });
                    sleep(1000L);
                }
                catch (InterruptedException e)
                {
                    LOG.error(e.getMessage());
                    currentThread().interrupt();
                }
                catch (SWTException swte)
                {
                    LOG.error(swte.getMessage(), swte);
                    break;
                }
            }

            // After the loop the bar is hidden and reset, and REFRESHDATA is posted with an empty
            // array. Inside this lambda this is the thread object, so it is the event's source.
            Display.getDefault().syncExec(() ->  // Must use syncExec here to stay in UI Thread
            {
                try
                {
                    if (progressBar != null && !progressBar.isDisposed())
                    {
                        progressBar.setVisible(false);
                        progressBar.setSelection(0);
                    }
                    new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.REFRESHDATA, new Integer[0]));
                }
                catch (SWTException swte)
                {
                    LOG.error(swte.getMessage(), swte);
                }
            });
        }
    }

    /**
     * Handles the store-and-recompute button. The logger write comes first because its result is
     * recorded in the Salesforce record. The dataset then receives a copy of the calibration,
     * Salesforce is updated, and the data are reprocessed.
     */
    public class GeneratePCalCertificate extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            boolean storedInLogger = addCalibrationToLogger(getCalibration());
            dataset.addCalibrations(new IL2Calibration[] { getCalibration().copy() });
            try
            {
                if (!storeInSF(storedInLogger))
                {
                    MessageDialog.openError(folder.getShell(), "Store failed",
                            "The calibration and certificate could not be stored in Salesforce. See ruskin.log for details.");
                }
                // Reprocessing starts even when the Salesforce store failed, but not when
                // certificate rendering threw an IOException; the monitor thread below is started
                // in both cases.
                dataset.startReprocessData();
            }
            catch (IOException e1)
            {
                LOG.error(e1.getMessage(), e1);
            }

            new UpdateMonitorThread().start();
        }
    }

    /**
     * Maps the chosen combo entry to a measured channel. When the name appears once, the first
     * measured channel with that name is used and the plot shows its whole type; when it repeats,
     * the occurrence with the same position among equal names is used and the plot shows that
     * channel alone.
     */
    private class ChannelSelectionAdapter extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            int currentChannel = channelIndx;
            LOG.info("Selected a channel");

            int channelCount = dataset.getMeasuredChannelCount();
            int selection = channelCombo.getSelectionIndex();
            selectedChannelName = channelCombo.getItem(selection);

            // Filter Series to show only the selected channel type
            numberOfChannelsOfSameTypeBeforeSelectedChannel = 0;
            containsDuplicateOfSelectedChannel = false;
            for (int i = 0; i < channelCombo.getItemCount(); i++)
            {
                if ((i < selection) && (channelCombo.getItem(i).equals(selectedChannelName)))
                {
                    numberOfChannelsOfSameTypeBeforeSelectedChannel++;
                    containsDuplicateOfSelectedChannel = true;
                }
                else if ((channelCombo.getItem(i).equals(selectedChannelName)) && (i > selection))
                {
                    containsDuplicateOfSelectedChannel = true;
                }
            }
            // Example: entries ["A", "B", "A"] with the third selected give one earlier match and
            // a duplicate, so the first measured channel named "A" is skipped and the second is
            // selected.
            int seriesSelectedCount = 0;
            for (int i = 0; i < channelCount; i++)
            {
                if (containsDuplicateOfSelectedChannel)
                {
                    if (dataset.getMeasuredChannel(i).getName().equals(selectedChannelName))
                    {
                        if (seriesSelectedCount == numberOfChannelsOfSameTypeBeforeSelectedChannel)
                        {
                            dataset.getPlotView().showOnlyChannel(i);
                            channelIndx = i;
                            break;
                        }
                        else
                        {
                            seriesSelectedCount++;
                        }
                    }
                }
                else
                {
                    if (selectedChannelName.equals(dataset.getMeasuredChannel(i).getName()))
                    {
                        dataset.getPlotView().showOnlyChannelType(dataset.getMeasuredChannel(i).getType());
                        channelIndx = i;
                        break;
                    }
                }
            }

            if (channelIndx == currentChannel)
            {
                // channel selection hasn't really changed, don't bother doing anything
                return;
            }

            // Initialisation is passed the combo index, not channelIndx, and the coefficients are
            // then recomputed synchronously.
            dataset.initializePcal(selection);
            calculateCoefficients();
        }
    }

    /**
     * Runs when a tab of the outer folder is selected, and acts only for the PCal tab. It waits
     * for initialisation, swaps in a reloaded model if needed, syncs the sample count and then
     * either recomputes and announces the calibration state or announces that no channel is
     * supported.
     */
    private class FolderSelectionAdapter extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent event)
        {
            TabItem item = folder.getItems()[folder.getSelectionIndex()];
            if (item.equals(maintab))
            {
                // Blocks the calling thread, checking once a second, until the dataset finishes
                // initialising PCal; an interrupt is only logged and the wait goes on.
                while (dataset.isInitializingPcal())
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        LOG.error(e.getMessage());
                    }
                }

                // When the reloaded model is still null, the flag is cleared and the handler
                // returns without recomputing, so no later selection retries the reload.
                if (requiresReload)
                {
                    pcalModel = dataset.getPCalCalibrationPageInformation();
                    if (pcalModel == null)
                    {
                        requiresReload = false;
                        return;
                    }

                    populate();

                    // Each sub-tab that was created is handed the new model.
                    if (coreCalibrationTab != null)
                    {
                        coreCalibrationTab.setPcalCalibrationInformation(pcalModel);
                    }
                    if (atmosphericTemperatureCorrectionCalibrationTab != null)
                    {
                        atmosphericTemperatureCorrectionCalibrationTab.setPcalCalibrationInformation(pcalModel);
                    }
                    if (correctionCalibrationTab != null)
                    {
                        correctionCalibrationTab.setPcalCalibrationInformation(pcalModel);
                    }
                    requiresReload = false;
                }

                // The spinner text is parsed as an integer, so the model takes the count the
                // widget shows.
                if (nstatSpinner != null)
                {
                    pcalModel.setNumberOfSamplesToAverage(Integer.parseInt(nstatSpinner.getText()));
                }
                else
                {
                    pcalModel.setNumberOfSamplesToAverage(0);
                }

                if (dataset.hasSupportedPcalChannels())
                {
                    calculateCoefficients();

                    Integer[] points = null;
                    if (channelIndx > -1)
                    {
                        // Update the statistics etc and apply to form.
                        int selection = channelCombo.getSelectionIndex();
                        // Combo entries are expected in the form "key: name"; the part after ": "
                        // is used as the channel name, and an entry without ": " makes the [1]
                        // lookup throw.
                        selectedChannelName = channelCombo.getItem(selection).split(": ")[1];

                        // Filter Series to show only the selected channel type
                        numberOfChannelsOfSameTypeBeforeSelectedChannel = 0;
                        containsDuplicateOfSelectedChannel = false;
                        for (int i = 0; i < channelCombo.getItemCount(); i++)
                        {
                            if ((i < selection) && (channelCombo.getItem(i).split(": ")[1].equals(selectedChannelName)))
                            {
                                numberOfChannelsOfSameTypeBeforeSelectedChannel++;
                                containsDuplicateOfSelectedChannel = true;
                            }
                            else if ((channelCombo.getItem(i).split(": ")[1].equals(selectedChannelName)) && (i > selection))
                            {
                                containsDuplicateOfSelectedChannel = true;
                            }
                        }

                        // CALIBRATIONSTATE carries seven values in this order: true, the supported
                        // flag, the sample count, the points array (null here), the channel name,
                        // the duplicate flag and the count of equal names before it.
                        Object[] data =
                        {
                            true,
                            dataset.hasSupportedPcalChannels(),
                            pcalModel.getNumberOfSamplesToAverage(),
                            points,
                            selectedChannelName,
                            containsDuplicateOfSelectedChannel,
                            numberOfChannelsOfSameTypeBeforeSelectedChannel
                        };
                        new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CALIBRATIONSTATE, data));
                        new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.RAWCHANNELDISPLAY, Boolean.valueOf(true)));
                    }
                }
                else
                {
                    // With no supported channel, the event carries only the supported flag and the
                    // folder is laid out again.
                    Object[] data =
                    {
                        dataset.hasSupportedPcalChannels()
                    };
                    new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CALIBRATIONSTATE, data));
                    folder.layout(true);
                }
            }
        }
    }

    /**
     * Spinner selection goes straight to updateNstat, which stores the count, refreshes the
     * statistics and recomputes.
     */
    private class CalibrationSizeSelectionListener implements SafeSwtEventListener
    {
        @Override
        public void handler(Event event)
        {
            updateNstat();
        }
    }

    private class DirectionListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            // The combo index is used directly as the PCalDirection ordinal before recomputing.
            pcalModel.setDirection(PCalDirection.values()[pcalCastCombo.getSelectionIndex()]);
            calculateCoefficients();
        }
    }

    /**
     * Handles all four automatic checkboxes: the checkbox that fired updates its flag in the
     * model, and the coefficients are recomputed in every case.
     */
    private class AutomaticButtonListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            // The direction combo is usable only while automatic plateaus are on; turning them on
            // also finds the plateaus again and refreshes the Patm field.
            if (e.widget.equals(findPlateausButton))
            {
                pcalCastCombo.setEnabled(findPlateausButton.getSelection());
                pcalModel.setUseAutomaticPlateaus(findPlateausButton.getSelection());
                if (findPlateausButton.getSelection())
                {
                    dataset.updatePlateaus();
                    updatePatmWidets();
                }
            }
            else if (e.widget.equals(atmPressureButton))
            {
                // Turning automatic Patm on recomputes the core Patm before the field shows it;
                // turning it off keeps the last value.
                pcalModel.setUseAutomaticPatm(atmPressureButton.getSelection());
                if (atmPressureButton.getSelection())
                {
                    updateCorePatm();
                    updatePatmWidets();
                }
            }
            else if (e.widget.equals(automaticHeadButton))
            {
                pcalModel.setUseAutomaticHead(automaticHeadButton.getSelection());
            }
            else if (e.widget.equals(automaticTemperatureButton))
            {
                pcalModel.setUseAutomaticTemperature(automaticTemperatureButton.getSelection());
            }
            calculateCoefficients();
        }
    }

    /**
     * Shows the core Patm in the field only while automatic Patm is on, with the listeners
     * detached so the update is not taken as a manual edit.
     */
    private void updatePatmWidets()
    {
        if (pcalModel.useAutomaticPatm() && atmPressureText != null)
        {
            atmPressureText.removeModifyListener(editorListener);
            atmPressureText.removeVerifyListener(editorListener);
            atmPressureText.setText(String.format(Locale.ENGLISH, "%.4f", pcalModel.getCorePatm()));
            atmPressureText.addModifyListener(editorListener);
            atmPressureText.addVerifyListener(editorListener);
        }
    }

    /**
     * Stores which run, cold or warm, feeds the main coefficients and recomputes.
     */
    private class ColdRegionForCalibrationListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            pcalModel.setUseColdRegionForCalibration(regionSelectionButton.getSelection());
            calculateCoefficients();
        }
    }

    /**
     * Verify filters each keystroke in the three numeric fields; modify writes the accepted value
     * into the model and recomputes.
     */
    private class EditorListener implements ModifyListener, VerifyListener
    {
        @Override
        public void modifyText(ModifyEvent event)
        {
            if (event.widget.equals(atmPressureText))
            {
                // An empty field leaves the stored value unchanged, but any edit still switches
                // automatic Patm off and clears its checkbox.
                if (!atmPressureText.getText().isEmpty())
                {
                    pcalModel.setPatmCore(Double.valueOf(atmPressureText.getText()));
                }
                pcalModel.setUseAutomaticPatm(false);
                atmPressureButton.setSelection(false);
            }
            else if (event.widget.equals(heightText))
            {
                // Editing the head switches automatic head off; the checkbox follows when
                // calculateCoefficients calls populate.
                if (!heightText.getText().isEmpty())
                {
                    pcalModel.setCoreHeadInCentimeters(Double.parseDouble(heightText.getText()));
                }
                pcalModel.setUseAutomaticHead(false);
            }
            else if (event.widget.equals(calTemperatureText))
            {
                if (!calTemperatureText.getText().isEmpty())
                {
                    pcalModel.setCoreTemperature(Double.parseDouble(calTemperatureText.getText()));
                }
            }
            // Every edit recomputes, including edits of the temperature field, which change no
            // automatic flag.
            calculateCoefficients();
        }

        /**
         * Builds the text the edit would produce and allows it only if it is empty or parses as a
         * double. Example: in "12.5" with the caret after "2", typing "3" gives "123.5" and is
         * allowed, typing "." gives "12..5" and is refused, and typing "-" into an empty field
         * gives "-", which fails to parse and is refused. The modify listener is attached again
         * before returning, so it still runs for allowed edits.
         */
        @Override
        public void verifyText(VerifyEvent event)
        {
            ((Text) event.widget).removeModifyListener(this);
            event.doit = false;
            char newchar = event.character;
            String string = ((Text) event.widget).getText();
            String end = string.substring(event.end);
            String start = string.substring(0, event.start);
            String newString = start + newchar + end;
            // Backspace and delete are treated as removing the selected range, so the candidate
            // omits the typed character.
            if (newchar == '\b' || newchar == (char) 127)
            {
                newString = start + end;
            }
            // Letters are refused before parsing, so suffixes that parseDouble would accept, such
            // as "d" or "f", cannot be typed.
            if (newchar >= 'a' && newchar <= 'z' || newchar >= 'A' && newchar <= 'Z')
            {
                event.doit = false;
            }
            else if (newString.isEmpty())
            {
                event.doit = true;
            }
            else
            {
                try
                {
                    Double.parseDouble(newString);
                    event.doit = true;
                }
                catch (NumberFormatException e)
                {
                    event.doit = false;
                }
            }
            ((Text) event.widget).addModifyListener(this);
        }
    }
}
