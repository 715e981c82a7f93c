/*
 * Shows and edits the tide, averaging, burst rate and wave settings of a ClientLoggerModel on one
 * tab of an instrument setup page. fillTab builds the tab and createTabContent creates its widgets
 * and then calls populate, which copies model values into the widgets on the display thread and
 * registers the tab for model property changes. Each listener inner class writes a user edit
 * straight to the model, and some then call periodicUpdate. periodicUpdate also runs from a
 * background thread started in the constructor and from USER_CHANGE events. It queues UI work that
 * enables or disables widgets according to the instrument state and the two checkboxes, and swaps
 * the bandwidth readout for an orange warning. The tab and its threads share the widget fields and
 * the setupPage flags runthreads, refreshvalues and isActive().
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.editors.views.properties.instrument.listeners.InstrumentAltitudeListener;
import com.jalrivio.ruskin.ui.editors.views.properties.instrument.listeners.MeanDepthListener;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Implements IPropertyChangeListener so that USER_CHANGE events from the model can trigger a
 * refresh. populate registers the tab as a listener and dispose removes it.
 */
public class InstrumentWavesTab implements IPropertyChangeListener{


    private static final Logger LOG = Logger.getLogger(InstrumentWavesTab.class);

    /**
     * Display strings are read from Messages when the class is initialized and are public so they
     * can be referenced as constants.
     */
    public static final String BAUD_RATE_COMBO_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_COMBO_TOOL_TIP;
    public static final String BAUD_RATE_LABEL = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL;
    public static final String BAUD_RATE_LABEL_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL_TOOL_TIP;

    public static final String ENABLE_DATA_STORAGE = Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE;
    public static final String ENABLE_DATA_STORAGE_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE_TOOL_TIP;
    public static final String ENABLE_ENG_UNITS = Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS;
    public static final String ENABLE_ENG_UNITS_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS_TOOL_TIP;
    public static final String ENABLE_LED = Messages.InstrumentConfigurePage_ENABLE_LED;
    public static final String ENABLE_LED_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_LED_TOOL_TIP;
    public static final String ENABLE_STREAMING_DATA = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA;
    public static final String ENABLE_STREAMING_DATA_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA_TOOL_TIP;
    public static final String REVERT_BUTTON = Messages.InstrumentConfigurePage_REVERT_BUTTON;

    public static final String BURST_LENGTH = Messages.TWRConfigurationPage_BURST_LENGTH;
    public static final String BURST_RATE_LABEL = Messages.TWRConfigurationPage_BURST_RATE_LABEL;
    public static final String ENABLE_TIDE_AVERAGING = Messages.TWRConfigurationPage_ENABLE_TIDE_AVERAGING;
    public static final String ENABLE_TIDE_AVERAGING_TOOL_TIP = Messages.TWRConfigurationPage_ENABLE_TIDE_AVERAGING_TOOL_TIP;
    public static final String ENABLE_WAVES = Messages.TWRConfigurationPage_ENABLE_WAVES;
    public static final String EXPECTED_WATER_DEPTH = Messages.TWRConfigurationPage_EXPECTED_WATER_DEPTH;
    public static final String EXPECTED_WATER_DEPTH_TOOL_TIP = Messages.TWRConfigurationPage_EXPECTED_WATER_DEPTH_TOOL_TIP;
    public static final String INSTRUMENT_HEIGHT = Messages.TWRConfigurationPage_INSTRUMENT_HEIGHT;
    public static final String INSTRUMENT_HEIGHT_TOOL_TIP = Messages.TWRConfigurationPage_INSTRUMENT_HEIGHT_TOOL_TIP;
    public static final String TIDE_AVERAGING_DURATION = Messages.TWRConfigurationPage_TIDE_AVERAGING_DURATION;
    public static final String TIDE_SAMPLING_PERIOD = Messages.TWRConfigurationPage_TIDE_SAMPLING_PERIOD;
    public static final String WAVE_BANDWIDTH_MAX_LABEL = Messages.WaveSamplingComposite_WAVE_BANDWIDTH_MAXIMUM_LABEL;
    public static final String WAVE_PERIODS_MIN_LABEL = Messages.WaveSamplingComposite_PERIOD_MIN_RADIO_LABEL;
    public static final String WAVE_SAMPLING_PERIOD = Messages.TWRConfigurationPage_WAVE_SAMPLING_PERIOD;
    /**
     * Used as the warning text when either depth field is empty, when the model reports waves
     * disabled in setbandwidth, and when createWaveBandwidthWarningSection receives null.
     */
    public static final String MISSING_ALTITUDE_OR_MEANDEPTH = Messages.TWRConfigurePage_MISSING_ALTITUDE_OR_MEANDEPTH;
    /**
     * Shown by setbandwidth when the parsed altitude is greater than the parsed mean depth.
     */
    public static final String ALTITUDE_LARGERTHAN_MEANDEPTH = Messages.TWRConfigurePage_ALTITUDE_LARGERTHAN_MEANDEPTH;

    public static final String TAB_TITLE = Messages.InstrumentWavesTab_TAB_TITLE;

    TabFolder folder;
    /**
     * Set to SWT.NONE in the constructor and used for the tab item and most composites, ORed with
     * SWT.BORDER for the two framed groups.
     */
    Integer style;
    /**
     * The model that every listener reads from and writes to. Its getters and setters can throw
     * RBRInstrumentException, which the methods here catch and log.
     */
    ClientLoggerModel instrument;
    /**
     * Supplies the form toolkit and the runthreads, refreshvalues and isActive() flags that gate
     * the polling and refresh paths.
     */
    InstrumentSetupPage setupPage;

    /**
     * Polls once a second for the lifetime of the page. It is started in the constructor, before
     * any widget exists.
     */
    private final MainUpdateThread mainUpdateThread;

    private Text instrumentAltitudeText;
    private Text meanDepthText;

    private Button waveEnableButton;

    private Label meanDepthLabel;
    private Label instrumentAltitudeLabel;
    private Label bandwidthDescriptionLabel;
    private Label bandwidthLabel;
    private Label periodDescriptionLabel;
    private Label periodLabel;
    /**
     * Takes the place of the four bandwidth and period labels inside bandwidthComposite. Creating
     * either set disposes the other, so the fields can point at disposed widgets.
     */
    private Label warningMessage;

    private CDateTime tideSamplingPeriodCDateTime;
    private Combo burstRateCombo;
    private Label burstRateLabel;
    private Label tideSamplingPeriodLabel;
    private Label spinnerLabel;

    private Button tidalAveragingButton;
    private CDateTime tidalAveragingCDateTime;
    private Label tidalAveragingLabel;

    private Combo burstLengthCombo;
    private Spinner spinner;
    private CDateTime waveSamplingPeriod;
    private Label waveSamplingLabel;
    private Label burstLengthLabel;

    private WaveEnableListener waveEnableButtonListener;
    private AveragingListener tidalAveragingButtonListener;
    private SelectionListener tideSamplingPeriodCDateTimeChangeListener;
    private TideAveragingTimeChangeListener tidalAveragingCDateTimeChangeListener;
    /**
     * Kept in fields so that populate can detach and reattach the same listener objects around
     * programmatic text changes.
     */
    private MeanDepthListener meanDepthListener;
    private InstrumentAltitudeListener instrumentAltitudeListener;

    /**
     * Parent of either the bandwidth/period label pairs or the warning label. It is reused once
     * created and is rebuilt only if it is null or disposed.
     */
    private Composite bandwidthComposite;
    private Composite waveGroup;
    private Composite mainComposite;




    /**
     * Tab for viewing/editing instrument wave and tide settings
     * @param setupPage
     *            parent Page
     * @param instrument instrument
     * @param folder default folder
     */

    public InstrumentWavesTab( InstrumentSetupPage setupPage,final ClientLoggerModel instrument, TabFolder folder) {
        this.folder = folder;
        this.style = SWT.NONE;
        this.instrument = instrument;
        this.setupPage = setupPage;
        // Because the thread starts here, periodicUpdate can run before createTabContent. Its null
        // check on mainComposite makes those early calls return without doing anything.
        mainUpdateThread = new MainUpdateThread();
        mainUpdateThread.start();
    }

    /**
     * Builds a two-column layout. On the left is a framed deployment group with tide sampling,
     * tide averaging and burst rate; on the right is a framed wave group with the enable box, wave
     * period, burst length, altitude, depth and bandwidth readout. populate runs last because it
     * uses mainComposite and the listener fields assigned here.
     */
    public void createTabContent(Composite parent){

        // Here we create all the fields for this tab
        mainComposite = new Composite(parent, style);
        mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        GridLayout mainCompositeGL = new GridLayout();
        mainCompositeGL.numColumns = 2;
        mainCompositeGL.makeColumnsEqualWidth = false;
        mainCompositeGL.verticalSpacing = 0;
        mainComposite.setLayout(mainCompositeGL);








        Composite deploymentGroup = new Composite(mainComposite, style | SWT.BORDER);
        deploymentGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
        GridLayout deploymentGroupLayout = new GridLayout();
        deploymentGroupLayout.numColumns = 2;
        deploymentGroupLayout.makeColumnsEqualWidth = false;
        deploymentGroupLayout.verticalSpacing = 0;
        deploymentGroup.setLayout(deploymentGroupLayout);

        Composite tideComposite = new Composite(deploymentGroup,style);
        tideComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        GridLayout tideCompositeLayout = new GridLayout();
        tideCompositeLayout.numColumns = 1;
        tideCompositeLayout.makeColumnsEqualWidth = true;
        tideCompositeLayout.verticalSpacing = 0;
        tideComposite.setLayout(tideCompositeLayout);

        Composite tideTimeComp = new Composite(tideComposite,style);
        tideTimeComp.setLayout(new GridLayout(2, false));
        tideTimeComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        tideSamplingPeriodCDateTime = new CDateTime(tideTimeComp, 67108865);
        GridData tideSamplingGridData = new GridData(GridData.FILL_HORIZONTAL);
        tideSamplingGridData.minimumWidth = 60;
        tideSamplingPeriodCDateTime.setLayoutData(tideSamplingGridData);
        // Values in the tide pickers are in milliseconds: populate multiplies the averaging
        // seconds by 1000 and the listeners divide by 1000. So this minimum is 1000 ms.
        tideSamplingPeriodCDateTime.setMinimum(1000L);
        tideSamplingPeriodCDateTimeChangeListener = new TideSamplingTimeChangeListener();
        // Changing the tide period also rescales the wave period; see
        // TideSamplingTimeChangeListener.
        tideSamplingPeriodCDateTime.addSelectionListener(tideSamplingPeriodCDateTimeChangeListener);
        tideSamplingPeriodCDateTime.pack();

        tideSamplingPeriodLabel = new Label(tideTimeComp, SWT.NONE);
        GridData tideSamplingPeriodLabelGridData = new GridData(GridData.FILL_HORIZONTAL);

        tideSamplingPeriodLabel.setLayoutData(tideSamplingPeriodLabelGridData);
        tideSamplingPeriodLabel.setText(TIDE_SAMPLING_PERIOD);

        tidalAveragingButton = new Button(tideComposite, SWT.CHECK);
        tidalAveragingButton.setText(ENABLE_TIDE_AVERAGING);
        tidalAveragingButton.setToolTipText(ENABLE_TIDE_AVERAGING_TOOL_TIP);
        tidalAveragingButtonListener = new AveragingListener();
        tidalAveragingButton.addSelectionListener(tidalAveragingButtonListener);


        Composite tideAveragingTimeComp = new Composite(tideComposite,style);
        tideAveragingTimeComp.setLayout(new GridLayout(2, false));
        tideAveragingTimeComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        tidalAveragingCDateTime = new CDateTime(tideAveragingTimeComp, 67108865);
        GridData tidalAveragingGridData = new GridData(GridData.FILL_HORIZONTAL);
        tidalAveragingGridData.minimumWidth = 80;
        tidalAveragingCDateTime.setLayoutData(tidalAveragingGridData);
        // Starts disabled. AveragingListener enables it on a click, and periodicUpdate re-derives
        // its state from the checkbox.
        tidalAveragingCDateTime.setEnabled(false);
        tidalAveragingCDateTime.setMinimum(1000L);
        tidalAveragingCDateTimeChangeListener = new TideAveragingTimeChangeListener();
        tidalAveragingCDateTime.addSelectionListener(tidalAveragingCDateTimeChangeListener);
        tidalAveragingCDateTime.pack();

        tidalAveragingLabel = new Label(tideAveragingTimeComp, SWT.NONE);
        GridData tidalAveragingLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
        tidalAveragingLabel.setLayoutData(tidalAveragingLabelGridData);
        tidalAveragingLabel.setText(TIDE_AVERAGING_DURATION);


        // The separator spans both columns so that the burst-rate row sits on its own line below
        // the tide controls.
        Label seperator1 = setupPage.getFormToolkit().createSeparator(deploymentGroup, SWT.HORIZONTAL);
        seperator1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));


        burstRateCombo = new Combo(deploymentGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        burstRateCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        // Item order is relied on elsewhere. populate picks index frequency/2, so 1 maps to index
        // 0, 2 to 1 and 4 to 2. BurstRateListener parses the number back after dropping the last
        // two characters.
        burstRateCombo.setItems(new String[] { "1Hz", "2Hz", "4Hz" });
        burstRateCombo.pack();
        burstRateCombo.addSelectionListener(new BurstRateListener());

        burstRateLabel = new Label(deploymentGroup, SWT.NONE);
        burstRateLabel.setLayoutData(new GridData());
        burstRateLabel.setText(BURST_RATE_LABEL);




        // Fills vertically but not horizontally. createWaveBandwidthSection and
        // createWaveBandwidthWarningSection add bandwidthComposite to this group later, so they
        // relayout it.
        waveGroup = new Composite(mainComposite, style | SWT.BORDER);
        waveGroup.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
        GridLayout waveGroupLayout = new GridLayout();
        waveGroupLayout.numColumns = 1;
        waveGroupLayout.makeColumnsEqualWidth = false;
        waveGroupLayout.verticalSpacing = 0;
        waveGroup.setLayout(waveGroupLayout);



        waveEnableButton = new Button(waveGroup, SWT.CHECK);
        waveEnableButton.setText(ENABLE_WAVES);
        waveEnableButtonListener = new WaveEnableListener();
        // On a toggle the listener writes the flag to the model and re-runs periodicUpdate, so the
        // dependent controls follow at once instead of on the next poll.
        waveEnableButton.addSelectionListener(waveEnableButtonListener);


        Composite waveComp = new Composite(waveGroup,style);
        waveComp.setLayout(new GridLayout(2, false));
        waveComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        waveSamplingPeriod = new CDateTime(waveComp, 67117057);
        GridData waveSamplingPeriodGridData = new GridData(GridData.FILL_HORIZONTAL);
        waveSamplingPeriodGridData.widthHint = 40;
        waveSamplingPeriod.setLayoutData(waveSamplingPeriodGridData);
        // Every selection is pushed to the model and then followed by periodicUpdate, which
        // recomputes the bandwidth text.
        waveSamplingPeriod.addSelectionListener(new WaveSamplingPeriodListener());


        waveSamplingLabel = new Label(waveComp, SWT.NONE);
        GridData waveSamplingLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
        waveSamplingLabel.setLayoutData(waveSamplingLabelGridData);
        waveSamplingLabel.setText(WAVE_SAMPLING_PERIOD);

        Composite depthComp = new Composite(waveGroup,style);
        depthComp.setLayout(new GridLayout(2, false));
        depthComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        burstLengthCombo = new Combo(depthComp, SWT.DROP_DOWN | SWT.READ_ONLY);
        burstLengthCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        // Each item must parse as an int in BurstLengthListener. When the model has no positive
        // length, populate falls back to item 0.
        burstLengthCombo.setItems(new String[] { "512","1024", "2048", "4096" });
        // Starts disabled. periodicUpdate enables it only while the wave checkbox is selected.
        burstLengthCombo.setEnabled(false);
        burstLengthCombo.pack();
        burstLengthCombo.addSelectionListener(new BurstLengthListener());

        burstLengthLabel = new Label(depthComp, SWT.NONE);
        burstLengthLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        burstLengthLabel.setText(BURST_LENGTH);




        instrumentAltitudeText  = new Text(depthComp, SWT.BORDER);
        // Applies the form toolkit look to the altitude field; the mean depth field below is not
        // adapted.
        setupPage.getFormToolkit().adapt(instrumentAltitudeText, true, true);
        GridData gd_instrumentAltitudeText = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd_instrumentAltitudeText.widthHint = 65;
        instrumentAltitudeText.setLayoutData(gd_instrumentAltitudeText);
        // Caps input at seven characters; the mean depth field uses the same limit.
        instrumentAltitudeText.setTextLimit(7);
        instrumentAltitudeText.setToolTipText(INSTRUMENT_HEIGHT_TOOL_TIP);
        instrumentAltitudeListener = new InstrumentAltitudeListener(instrument);
        instrumentAltitudeText.addModifyListener(instrumentAltitudeListener);
        // One object serves as both the modify and the verify listener. populate removes and
        // re-adds it around its own setText call.
        instrumentAltitudeText.addVerifyListener(instrumentAltitudeListener);

        instrumentAltitudeLabel = new Label(depthComp, SWT.SHADOW_NONE);
        GridData gd_instrumentAltitudeLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        instrumentAltitudeLabel.setLayoutData(gd_instrumentAltitudeLabel);
        instrumentAltitudeLabel.setText(INSTRUMENT_HEIGHT);
        instrumentAltitudeLabel.setToolTipText(INSTRUMENT_HEIGHT_TOOL_TIP);


        meanDepthText  = new Text(depthComp, SWT.BORDER);
        GridData gd_meanDepthText = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        meanDepthText.setLayoutData(gd_meanDepthText);
        // The hint still applies although it is set after setLayoutData, because the control holds
        // this same GridData instance and reads it at layout time.
        gd_meanDepthText.widthHint = 65;
        meanDepthText.setTextLimit(7);
        meanDepthText.setToolTipText(EXPECTED_WATER_DEPTH_TOOL_TIP);
        meanDepthListener = new MeanDepthListener(instrument);
        meanDepthText.addModifyListener(meanDepthListener);
        // As with altitude, one MeanDepthListener handles both the verify and the modify events
        // and writes to the same model.
        meanDepthText.addVerifyListener(meanDepthListener);

        meanDepthLabel = new Label(depthComp, SWT.SHADOW_NONE);
        GridData gd_meanDepthLabel = new GridData();
        meanDepthLabel.setLayoutData(gd_meanDepthLabel);
        meanDepthLabel.setText(EXPECTED_WATER_DEPTH);
        meanDepthLabel.setToolTipText(EXPECTED_WATER_DEPTH_TOOL_TIP);



        // Creates the bandwidth label pairs with their value labels hidden. periodicUpdate or
        // setbandwidth later either reveal them or replace them with a warning.
        createWaveBandwidthSection();

        // Fills the new widgets from the model. It must come after every field above is assigned,
        // because the queued copy dereferences them.
        populate();

    }

    /**
     * Restores the bandwidth/period description and value labels, disposing any warning label
     * first. Each widget is created only if its field is null or disposed, so repeated calls from
     * periodicUpdate and setbandwidth reuse the existing labels. New value labels start hidden
     * until setbandwidth makes them visible.
     */
    private void createWaveBandwidthSection() {

        if ((warningMessage != null) && (!warningMessage.isDisposed())) {
            warningMessage.dispose();
        }

        if ((bandwidthComposite == null) || (bandwidthComposite.isDisposed())) {
            bandwidthComposite = new Composite(waveGroup, style);
            bandwidthComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
            GridLayout bandwidthglayout = new GridLayout();
            bandwidthglayout.numColumns = 2;
            bandwidthglayout.makeColumnsEqualWidth = false;
            bandwidthglayout.verticalSpacing = 2;
            bandwidthComposite.setLayout(bandwidthglayout);
        }

        if ((bandwidthDescriptionLabel == null) || (bandwidthDescriptionLabel.isDisposed())) {
            bandwidthDescriptionLabel = new Label(bandwidthComposite,SWT.NONE);
            bandwidthDescriptionLabel.setLayoutData(new GridData());
            bandwidthDescriptionLabel.setText(WAVE_BANDWIDTH_MAX_LABEL);
        }

        if ((bandwidthLabel == null) || (bandwidthLabel.isDisposed())) {
            bandwidthLabel = new Label(bandwidthComposite,SWT.NONE);
            GridData bandWidthGridData = new GridData();
            bandWidthGridData.widthHint = 150;
            bandwidthLabel.setLayoutData(bandWidthGridData);
            bandwidthLabel.setVisible(false);

        }

        if ((periodDescriptionLabel == null) || (periodDescriptionLabel.isDisposed())) {
            periodDescriptionLabel = new Label(bandwidthComposite,SWT.NONE);
            periodDescriptionLabel.setLayoutData(new GridData());
            periodDescriptionLabel.setText(WAVE_PERIODS_MIN_LABEL);
        }

        if ((periodLabel == null) || (periodLabel.isDisposed())) {
            periodLabel = new Label(bandwidthComposite,SWT.NONE);
            GridData periodGridData = new GridData();
            periodGridData.widthHint = 150;
            periodLabel.setLayoutData(periodGridData);
            periodLabel.setVisible(false);
        }

        // layout(true) discards cached sizes, so labels that were just added or disposed are
        // measured again.
        waveGroup.layout(true);
    }

    /**
     * Replaces the bandwidth readout with an orange warning that spans two columns and two rows.
     * The four labels are disposed, the composite is rebuilt only if needed, and the warning label
     * is reused if it still exists. A null argument shows the missing altitude/depth text.
     */
    private void createWaveBandwidthWarningSection(String warning) {

        if ((periodLabel != null) && (!periodLabel.isDisposed())) {
            periodLabel.dispose();
        }

        if ((periodDescriptionLabel != null) && (!periodDescriptionLabel.isDisposed())) {
            periodDescriptionLabel.dispose();
        }

        if ((bandwidthLabel != null) && (!bandwidthLabel.isDisposed())) {
            bandwidthLabel.dispose();
        }

        if ((bandwidthDescriptionLabel != null) && (!bandwidthDescriptionLabel.isDisposed())) {
            bandwidthDescriptionLabel.dispose();
        }

        if ((bandwidthComposite == null) || (bandwidthComposite.isDisposed())) {
            bandwidthComposite = new Composite(waveGroup, SWT.NONE);
            bandwidthComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
            GridLayout bandwidthglayout = new GridLayout();
            bandwidthglayout.numColumns = 2;
            bandwidthglayout.makeColumnsEqualWidth = false;
            bandwidthglayout.verticalSpacing = 2;
            bandwidthComposite.setLayout(bandwidthglayout);
        }

        if ((warningMessage == null) || (warningMessage.isDisposed())) {
            warningMessage = new Label(bandwidthComposite,SWT.NONE);
            GridData warningMessageGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 2);
            warningMessageGridData.widthHint = 300;

            warningMessage.setLayoutData(warningMessageGridData);
            warningMessage.setForeground(Colours.ORANGE);
        }

        // An existing warning label is reused but its text is always rewritten, so switching from
        // one warning to the other updates in place.
        if (warning == null) {
            warningMessage.setText(MISSING_ALTITUDE_OR_MEANDEPTH);
        } else {
            warningMessage.setText(warning);
        }
        waveGroup.layout(true);
    }


    /**
     * Class disposing
     */
    public void dispose(){
        instrument.removePropertyChangeListener(this);
    }

    /**
     * Create a tab
     */
    public void fillTab() {
        // Initialise the Tab
        TabItem tab = new TabItem(folder, style);
        tab.setText(TAB_TITLE);

        // Initialise the Composite for the Tab
        Composite tabComp = new Composite(folder, style);

        // Specify a default layout
        GridData tabCompGD = new GridData(SWT.LEFT, SWT.TOP, false, false);
        GridLayout tabCompGL = new GridLayout();
        tabCompGL.marginHeight = 0;
        tabCompGL.marginTop = 5;
        tabCompGL.verticalSpacing = 0;
        tabCompGL.numColumns = 2;
        tabComp.setLayoutData(tabCompGD);
        tabComp.setLayout(tabCompGL);
        tab.setControl(tabComp);

        createTabContent(tabComp);

        tabComp.pack();


    }

    /**
     * Safe to call from any thread, since all widget work is queued to the display thread through
     * asyncExec. The queued block returns early when the tab is not yet built, is disposed, or the
     * page is not active. Otherwise it sets each control's state from the instrument state and the
     * two checkboxes, then refreshes the bandwidth readout.
     */
    private void periodicUpdate() {
        Display.getDefault().asyncExec(() -> {
            if (mainComposite == null || mainComposite.isDisposed() || !setupPage.isActive()) {
                return;
            }

            try {

                // For an instrument without waves, every input widget and label of the tab is
                // deactivated, including the warning label and spinner fields, and the rest of the
                // update is skipped.
                if(!instrument.hasWaves())
                {


                    WidgetUtilities.deactivate(instrumentAltitudeText);
                    WidgetUtilities.deactivate(instrumentAltitudeLabel);
                    WidgetUtilities.deactivate(meanDepthText);
                    WidgetUtilities.deactivate(meanDepthLabel);

                    WidgetUtilities.deactivate(burstRateCombo);
                    WidgetUtilities.deactivate(burstRateLabel);

                    WidgetUtilities.deactivate(waveSamplingPeriod);
                    WidgetUtilities.deactivate(waveSamplingLabel);

                    WidgetUtilities.deactivate(tideSamplingPeriodCDateTime);
                    WidgetUtilities.deactivate(tideSamplingPeriodLabel);

                    WidgetUtilities.deactivate(tidalAveragingButton);
                    WidgetUtilities.deactivate(tidalAveragingCDateTime);
                    WidgetUtilities.deactivate(tidalAveragingLabel);

                    WidgetUtilities.deactivate(waveEnableButton);

                    WidgetUtilities.deactivate(burstLengthCombo);
                    WidgetUtilities.deactivate(burstLengthLabel);

                    WidgetUtilities.deactivate(bandwidthDescriptionLabel);
                    WidgetUtilities.deactivate(bandwidthLabel);

                    WidgetUtilities.deactivate(periodDescriptionLabel);
                    WidgetUtilities.deactivate(periodLabel);

                    WidgetUtilities.deactivate(warningMessage);

                    WidgetUtilities.deactivate(spinnerLabel);
                    WidgetUtilities.deactivate(spinner);



                    return;
                }

                final RBRInstrumentState state = instrument.getInstrumentState();

                // While the instrument is logging, waiting to log or erasing memory, the settings
                // cannot be changed, so their controls are deactivated. The bandwidth readout is
                // left as it is.
                if (state == RBRInstrumentState.STATE_LOGGING ||
                        state == RBRInstrumentState.STATE_NOT_YET_LOGGING ||
                        state == RBRInstrumentState.STATE_ERASING_MEMORY)
                {

                    WidgetUtilities.deactivate(meanDepthText);
                    WidgetUtilities.deactivate(instrumentAltitudeText);
                    WidgetUtilities.deactivate(instrumentAltitudeLabel);

                    WidgetUtilities.deactivate(burstRateCombo);
                    WidgetUtilities.deactivate(tideSamplingPeriodCDateTime);
                    WidgetUtilities.deactivate(spinnerLabel);
                    WidgetUtilities.deactivate(tideSamplingPeriodLabel);


                    WidgetUtilities.deactivate(tidalAveragingButton);
                    WidgetUtilities.deactivate(tidalAveragingCDateTime);
                    WidgetUtilities.deactivate(tidalAveragingLabel);

                    WidgetUtilities.deactivate(waveEnableButton);

                    WidgetUtilities.deactivate(waveSamplingPeriod);
                    WidgetUtilities.deactivate(spinner);
                    WidgetUtilities.deactivate(waveSamplingLabel);
                    WidgetUtilities.deactivate(burstLengthCombo);

                    WidgetUtilities.deactivate(meanDepthLabel);
                    WidgetUtilities.deactivate(burstLengthLabel);
                    // The description labels may already be disposed by
                    // createWaveBandwidthWarningSection, so they are checked before use.
                    if ((bandwidthDescriptionLabel != null) && (!bandwidthDescriptionLabel.isDisposed())) {
                        WidgetUtilities.deactivate(bandwidthDescriptionLabel);
                    }
                    if ((periodDescriptionLabel != null) && (!periodDescriptionLabel.isDisposed())) {
                        WidgetUtilities.deactivate(periodDescriptionLabel);
                    }
                    WidgetUtilities.deactivate(burstRateLabel);
                }
                else
                {
                    // These three are activated first; the checks below may deactivate the
                    // burst-rate combo again.
                    WidgetUtilities.activate(burstRateCombo);
                    WidgetUtilities.activate(tideSamplingPeriodCDateTime);
                    WidgetUtilities.activate(tidalAveragingButton);



                    // The averaging duration follows the averaging checkbox, matching what
                    // AveragingListener does on a click.
                    if (tidalAveragingButton.getSelection()) {
                        WidgetUtilities.activate(tidalAveragingCDateTime);
                        WidgetUtilities.activate(tidalAveragingLabel);
                    } else {
                        WidgetUtilities.deactivate(tidalAveragingCDateTime);
                        WidgetUtilities.deactivate(tidalAveragingLabel);
                    }


                    WidgetUtilities.activate(waveEnableButton);


                    // Burst rate is editable while either waves or averaging is checked.
                    // AveragingListener applies the same rule immediately.
                    if (!waveEnableButton.getSelection() && !tidalAveragingButton.getSelection()) {
                        WidgetUtilities.deactivate(burstRateCombo);
                        WidgetUtilities.deactivate(burstRateLabel);
                    } else {
                        WidgetUtilities.activate(burstRateCombo);
                        WidgetUtilities.activate(burstRateLabel);
                    }

                    // Wave period, burst length, spinner, description labels and the two depth
                    // fields follow the wave checkbox.
                    if (waveEnableButton.getSelection()) {

                        WidgetUtilities.activate(spinnerLabel);
                        WidgetUtilities.activate(waveSamplingPeriod);
                        WidgetUtilities.activate(spinner);
                        WidgetUtilities.activate(waveSamplingLabel);
                        WidgetUtilities.activate(burstLengthCombo);
                        WidgetUtilities.activate(burstLengthLabel);

                        if ((bandwidthDescriptionLabel != null) && (!bandwidthDescriptionLabel.isDisposed())) {
                            WidgetUtilities.activate(bandwidthDescriptionLabel);
                        }


                        if ((periodDescriptionLabel != null) && (!periodDescriptionLabel.isDisposed())) {
                            WidgetUtilities.activate(periodDescriptionLabel);
                        }

                        WidgetUtilities.activate(meanDepthText);
                        WidgetUtilities.activate(instrumentAltitudeText);
                        WidgetUtilities.activate(instrumentAltitudeLabel);
                        WidgetUtilities.activate(meanDepthLabel);

                    } else {
                        WidgetUtilities.deactivate(spinnerLabel);
                        WidgetUtilities.deactivate(waveSamplingPeriod);
                        WidgetUtilities.deactivate(spinner);
                        WidgetUtilities.deactivate(waveSamplingLabel);
                        WidgetUtilities.deactivate(burstLengthCombo);
                        WidgetUtilities.deactivate(burstLengthLabel);

                        if ((bandwidthDescriptionLabel != null) && (!bandwidthDescriptionLabel.isDisposed())) {
                            WidgetUtilities.deactivate(bandwidthDescriptionLabel);
                        }


                        if ((periodDescriptionLabel != null) && (!periodDescriptionLabel.isDisposed())) {
                            WidgetUtilities.deactivate(periodDescriptionLabel);
                        }

                        WidgetUtilities.deactivate(meanDepthText);
                        WidgetUtilities.deactivate(instrumentAltitudeText);
                        WidgetUtilities.deactivate(instrumentAltitudeLabel);
                        WidgetUtilities.deactivate(meanDepthLabel);
                    }

                    // With waves checked, an empty mean depth or altitude field shows the
                    // missing-value warning. Otherwise setbandwidth decides between the readout
                    // and the altitude warning.
                    if (waveEnableButton.getSelection()) {

                        if (meanDepthText.getText().equalsIgnoreCase("") || instrumentAltitudeText.getText().equalsIgnoreCase("")) {
                            createWaveBandwidthWarningSection(MISSING_ALTITUDE_OR_MEANDEPTH);
                        } else {
                        setbandwidth();
                        }


                    } else {
                        // Re-creating the section comes first because an earlier warning may have
                        // disposed bandwidthLabel and periodLabel, and setVisible on a disposed
                        // SWT widget throws.
                        createWaveBandwidthSection();
                        bandwidthLabel.setVisible(false);
                        periodLabel.setVisible(false);
                    }


                }

            } catch (RBRInstrumentException e) {
                // A failing model call stops the update where it failed and is only logged; the
                // next poll tries again.
                LOG.error(e.getMessage());
            }


        });
    }

    /**
     * Populate the page with data from the model.
     */
    public void populate() {
        LOG.info("TWRconfig page active");

        instrument.removePropertyChangeListener(this);
        instrumentAltitudeText.removeVerifyListener(instrumentAltitudeListener);


        Display.getDefault().asyncExec(() -> {
            // The queued block can run after the page is closed, so a disposed tab is skipped.
            if (mainComposite.isDisposed()) {
                return;
            }

            try {
                if (instrument.hasWaves()) {
                    instrumentAltitudeText.removeVerifyListener(instrumentAltitudeListener);
                    instrumentAltitudeText.removeModifyListener(instrumentAltitudeListener);
                    // The altitude listeners are removed around setText, so filling in the model's
                    // own height does not reach them; they are then re-added in the same order.
                    instrumentAltitudeText.setText(instrument.getWavesInstrumentHeight().toString());
                    instrumentAltitudeText.addModifyListener(instrumentAltitudeListener);
                    instrumentAltitudeText.addVerifyListener(instrumentAltitudeListener);

                    int samplingFrequency = instrument.getWavesTideWaveSamplingFrequency();
                    // The combo text is chosen by index, not by value. A frequency of 2 gives item
                    // 1, "2Hz", and a frequency of 1 gives index 0 through integer division.
                    burstRateCombo.setText(burstRateCombo.getItem(samplingFrequency/2));


                    waveSamplingPeriod.setSelection(instrument.getWavesWaveSamplingPeriod());

                    tideSamplingPeriodCDateTime.setSelection(instrument.getLoggingSamplingPeriod());
                    tidalAveragingButton.setSelection(instrument.isAveragingEnabled());

                    // The model keeps the averaging duration in seconds and the picker uses
                    // milliseconds, so 90 s becomes 90000.
                    tidalAveragingCDateTime.setSelection(instrument.getAveragingDurationInSeconds() * 1000L);
                    waveEnableButton.setSelection(instrument.isWavesEnabled());

                    if(instrument.getWavesWaveBurstLength() == null || instrument.getWavesWaveBurstLength() <=0)
                    {
                        //instrument burst length value was unusable, select the first burst length in the UI
                        //and write it back as the burst length in the backend model
                        burstLengthCombo.setText(burstLengthCombo.getItem(0));
                        instrument.setWavesWaveBurstLength(Integer.parseInt(burstLengthCombo.getItem(burstLengthCombo.getSelectionIndex())));
                    }
                    else
                    {

                        // The model's length is set as combo text, so it has to equal one of the
                        // combo items to be shown.
                        burstLengthCombo.setText(instrument.getWavesWaveBurstLength().toString());
                    }



                } else {
                    // Without waves the controls are deactivated here as well, so the tab is
                    // correct before the first poll runs.
                    WidgetUtilities.deactivate(instrumentAltitudeText);
                    WidgetUtilities.deactivate(instrumentAltitudeLabel);
                    WidgetUtilities.deactivate(meanDepthText);
                    WidgetUtilities.deactivate(meanDepthLabel);
                    WidgetUtilities.deactivate(burstRateCombo);
                    WidgetUtilities.deactivate(burstRateLabel);
                    WidgetUtilities.deactivate(waveSamplingPeriod);
                    WidgetUtilities.deactivate(waveSamplingLabel);
                    WidgetUtilities.deactivate(tideSamplingPeriodCDateTime);
                    WidgetUtilities.deactivate(tideSamplingPeriodLabel);
                    WidgetUtilities.deactivate(tidalAveragingButton);
                    WidgetUtilities.deactivate(tidalAveragingCDateTime);
                    WidgetUtilities.deactivate(tidalAveragingLabel);
                    WidgetUtilities.deactivate(waveEnableButton);
                    WidgetUtilities.deactivate(burstLengthCombo);
                    WidgetUtilities.deactivate(burstLengthLabel);
                    WidgetUtilities.deactivate(bandwidthDescriptionLabel);
                    WidgetUtilities.deactivate(bandwidthLabel);
                    WidgetUtilities.deactivate(periodDescriptionLabel);
                    WidgetUtilities.deactivate(periodLabel);
                    WidgetUtilities.deactivate(warningMessage);
                    WidgetUtilities.deactivate(spinnerLabel);
                    WidgetUtilities.deactivate(spinner);
                }
            } catch (RBRInstrumentException e1) {
                // The severity and message are both logged and passed to the client through the
                // model's iwh notifier, which the polling path does not do.
                LOG.error(e1.getSeverity() + ":" + e1.getMessage());
                instrument.iwh.notifyClientProblem(e1.getSeverity(), e1.getMessage());
            }
        });
        instrument.addPropertyChangeListener(this);
        instrumentAltitudeText.addVerifyListener(instrumentAltitudeListener);

    }

    /**
     * Only USER_CHANGE events lead to a refresh, and only while setupPage.refreshvalues is set;
     * other properties are ignored.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {

        if (InstrumentOperation.USER_CHANGE.toString().equals(event.getProperty())) {
            if (setupPage.refreshvalues) {
                periodicUpdate();
            }
        }

    }

    /**
     * This function overwrites user editable values in the UI with what's currently in the backend model held values
     */
    public void revert() {
        // Delegates entirely to populate, so the widgets show whatever the model holds when the
        // queued copy runs.
        LOG.info("Reverting HW to UI");

        populate();
    }

    /**
     * Set the wave bandwidth .
     */
    protected void setbandwidth() {

        try {

            if (instrument.isWavesEnabled()) {
                double meanDepth = Double.parseDouble(meanDepthText.getText());
                double altitude = Double.parseDouble(instrumentAltitudeText.getText());

                double depth = meanDepth;


                if (depth >= altitude) {
                    // Index 1 of the model's estimated band is treated as the upper frequency, and
                    // its reciprocal as the shortest wave period.
                    Double maxWaveFrequency = instrument.getWavesEstimatedBandwidthFrequencies()[1];

                    String bw = String.format("%.4f Hz", maxWaveFrequency);

                    double minWavePeriod = 1.0 / maxWaveFrequency;
                    String period = String.format("%.2f secs", minWavePeriod);
                    // Make the labels visible
                    createWaveBandwidthSection();
                    bandwidthLabel.setText(bw);
                    periodLabel.setText(period);

                    // Description labels are enabled explicitly here because a previous pass may
                    // have deactivated them while waves were off.
                    bandwidthDescriptionLabel.setEnabled(true);

                    bandwidthLabel.setVisible(true);

                    periodDescriptionLabel.setEnabled(true);

                    periodLabel.setVisible(true);
                } else {
                    // An instrument placed higher than the expected water depth gets the altitude
                    // warning instead of a readout.
                    createWaveBandwidthWarningSection(ALTITUDE_LARGERTHAN_MEANDEPTH);
                }
            } else {
                // When the model reports waves disabled, the missing-value warning is shown even
                // though both fields had text.
                createWaveBandwidthWarningSection(MISSING_ALTITUDE_OR_MEANDEPTH);
            }


        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());

        }
    }





    /**
     * Writes the checkbox to the model first, then queues a refresh so the dependent controls and
     * the bandwidth readout match the new flag.
     */
    class WaveEnableListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            try {
                instrument.setWavesEnabled((waveEnableButton.getSelection()));
                periodicUpdate();
            } catch (RBRInstrumentException problem) {
                LOG.error(problem.getMessage());
            }
        }
    }



    /**
     * Keeps the wave period an integer multiple of the tide period when the tide period changes.
     * The multiple is taken from the old pair, rounded up, then capped so the product stays at or
     * below 8.6399E07 ms. Example: tide 1000 and wave 4000 give multiple 4, and a new tide of 500
     * sets the wave period to 2000.
     */
    class TideSamplingTimeChangeListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            try {


                // Both periods are read before the new tide value is set, so m describes the old
                // ratio.
                long current_sp = instrument.getLoggingSamplingPeriod(); //current SP in ms
                long current_wave_sp = instrument.getWavesWaveSamplingPeriod(); //current wave SP in ms

                double m = (double)current_wave_sp/current_sp; //must increase by at least this value
                double n = 8.6399E07/current_sp; //can increase at most this value

                // Example: tide 1000 ms and wave 2500 ms give m = 2.5, so the multiple is 3. A new
                // tide period of 2000 ms gives the cap floor(43199.5) = 43199 and sets the wave
                // period to 6000 ms.
                long current_multiple = (long) Math.ceil(m);
                long biggest_multiple = (long) Math.floor(n);

                // The new period is stored first and then read back from the model, so the
                // multiple is applied to the value the model holds after the set.
                instrument.setLoggingSamplingPeriod(tideSamplingPeriodCDateTime.getSelection());

                long new_sp = instrument.getLoggingSamplingPeriod();
                // The cap computed from the old period above is replaced by one for the new
                // period. With new_sp 1000 it is floor(86399) = 86399.
                biggest_multiple = (long) Math.floor(8.6399E07/new_sp);
                long new_wave_sp = new_sp*Math.min(current_multiple, biggest_multiple);

                // The picker is updated directly, so the new wave period appears without waiting
                // for populate.
                waveSamplingPeriod.setSelection(new_wave_sp);
                instrument.setWavesWaveSamplingPeriod(new_wave_sp);
            } catch (RBRInstrumentException ex) {
                LOG.error(ex.getSeverity() + ":" + ex.getMessage());
            }
        }
    }

    /**
     * Converts the picker's milliseconds to whole seconds using integer division, so 90500 ms is
     * stored as 90 s.
     */
    private class TideAveragingTimeChangeListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent ev) {
            try {
                Long duration = tidalAveragingCDateTime.getSelection() / 1000L;
                instrument.setAveragingDurationInSeconds(duration.intValue());
            } catch (RBRInstrumentException e) {
                LOG.error("Failed to alter the Tide averaging period: " + e.getMessage());
            }
        }
    }

    /**
     * Applies the averaging checkbox to the model and updates the dependent controls at once,
     * without waiting for the next poll.
     */
    class AveragingListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            try {
                instrument.setAveragingEnabled(tidalAveragingButton.getSelection());
                if (tidalAveragingButton.getSelection() == true) {
                    WidgetUtilities.activate(tidalAveragingCDateTime);
                    // When averaging is switched on, the duration currently shown in the picker is
                    // also sent, so the model and the picker agree; for example 90500 ms becomes
                    // 90 s.
                    Long duration = tidalAveragingCDateTime.getSelection() / 1000L;
                    instrument.setAveragingDurationInSeconds(duration.intValue());
                } else
                    WidgetUtilities.deactivate(tidalAveragingCDateTime);


                // Burst rate follows the same rule as in periodicUpdate: it is editable while
                // waves or averaging is checked.
                if (waveEnableButton.getSelection() == true || tidalAveragingButton.getSelection() == true) {
                    WidgetUtilities.activate(burstRateCombo);
                    WidgetUtilities.activate(burstRateLabel);


                } else {
                    WidgetUtilities.deactivate(burstRateCombo);
                    WidgetUtilities.deactivate(burstRateLabel);
                }

            } catch (RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }
        }
    }

    /**
     * BurstLengthListener Class
     */
    class BurstLengthListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            try {
                String tempString = burstLengthCombo.getItem(burstLengthCombo.getSelectionIndex());

                instrument.setWavesWaveBurstLength(Integer.parseInt(tempString));

            } catch (RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }
        }

    }


    /**
     * BurstRateListener Class
     */
    class BurstRateListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            try {
                String tempString = burstRateCombo.getItem(burstRateCombo.getSelectionIndex());

                // strip the "Hz" suffix
                instrument.setWavesTideWaveSamplingFrequency(Integer.parseInt(tempString.substring(0, tempString.length() - 2)));

            } catch (RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }
        }

    }

    /**
     * Sends the picked wave period to the model and queues a refresh of the control states and
     * bandwidth readout.
     */
    class WaveSamplingPeriodListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            try {
                instrument.setWavesWaveSamplingPeriod(waveSamplingPeriod.getSelection());
                periodicUpdate();
            } catch (RBRInstrumentException problem) {
                LOG.error(problem.getMessage());
            }
        }
    }

          /**
           * Runs periodicUpdate about once a second while setupPage.runthreads is set and the
           * default display is alive. Ticks are skipped while refreshvalues is false. An interrupt
           * is logged and the loop continues.
           */
          class MainUpdateThread extends Thread {

        @Override
        public void run() {
            while (setupPage.runthreads && !Display.getDefault().isDisposed()) {
                if (setupPage.refreshvalues && instrument != null) {
                    periodicUpdate();
                }
                try {
                    Thread.sleep(1000L); // refresh every second
                } catch (InterruptedException e) {
                    LOG.error(e.getMessage());
                }
            }
        }
    }
}
