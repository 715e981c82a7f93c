/*
 * Builds and drives the factory-configuration tab for an instrument: model details, sampling
 * features, default serial settings, subassemblies, and per-module channel, correction-channel and
 * sensor details. The constructor builds the widgets through createTabContent. finishPopulate and
 * updateModuleProperties then copy state from the L2FactoryModel and its Salesforce description
 * (sfDescription) into those widgets, and the listener classes write user edits back and report
 * them with notifyInstrumentChangeListeners. The model's selected module decides what the lower
 * groups show. Listeners are kept in fields so that refresh code can detach them while it sets
 * values and reattach them afterwards.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.editor.FactoryPreferencesChangedEvent;
import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.database.SFSensor;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2SensorProperty;
import com.jalrivio.ruskin.data.logger2.revg.ActiveState;
import com.jalrivio.ruskin.data.logger2.revg.SleepState;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.widgets.builders.CheckButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.SpinnerBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Widget fields are filled in by createTabContent, and some stay null depending on the instrument.
 * regimesFeatureButton and directionalSamplingFeatureButton exist only for non-Gen3 instruments,
 * and batteryEndCap and moduleTable exist only when isLogger is true. All instrument state lives
 * in factoryInstrument and sfDescription; the widgets only mirror it.
 */
public class InstrumentTab {
    private static final Logger LOG = Logger.getLogger(InstrumentTab.class);

    /**
     * Status icons for the sensor-serial lookup. GOOD_ICON is shown when a sensor record is
     * attached to the selected module, and ERROR_ICON otherwise. ERROR_ICON is also the starting
     * image set in createSensorGroup.
     */
    protected static final Image GOOD_ICON = Activator.getDefault().getImageRegistry().get("icons/status/good_16.png");
    protected static final Image ERROR_ICON = Activator.getDefault().getImageRegistry().get("icons/status/error_16.png");

    private static final String SERIAL_MAODE_LABEL = Messages.L2BasicConfigurationTab_SERIAL_MAODE_LABEL;

    protected static final String SETTINGS_GROUP_HEADING_LABEL = "Model details";
    protected static final String FEATURES_GROUP_LABEL = "Features";
    protected static final String SUBASSEMBLY_GROUP_LABEL = "Subassemblies";
    private static final String DEFAULTS_GROUP_LABEL = Messages.ConfigureSimulatedInstrumentAction_DEFAULTS;
    private static final String BAUD_RATE_LABEL = Messages.ConfigureSimulatedInstrumentAction_BAUD_RATE;

    protected static final String NONE_CHECK_LABEL = Messages.ConfigureSimulatedInstrumentAction_NONE;
    protected static final String NONE2_CHECK_LABEL = Messages.ConfigureSimulatedInstrumentAction_NONE2;
    /**
     * These feature labels serve both as combo items and as the strings that
     * setFactoryInstrumentSettings and updateLoggerType compare against the combo text. Editing
     * one label therefore changes which branch a selection takes and what text is appended to the
     * marketing name.
     */
    private static final String FAST6_CHECK_LABEL = SamplingFeature.FAST6.getName();
    protected static final String FAST8_CHECK_LABEL = SamplingFeature.FAST8.getName();
    private static final String FAST12_CHECK_LABEL = SamplingFeature.FAST12.getName();
    protected static final String FAST16_CHECK_LABEL = SamplingFeature.FAST16.getName();
    private static final String FAST20_CHECK_LABEL = SamplingFeature.FAST20.getName() + " (ACC.BPR)";
    private static final String FAST24_CHECK_LABEL = SamplingFeature.FAST24.getName();
    protected static final String FAST32_CHECK_LABEL = SamplingFeature.FAST32.getName();
    protected static final String TIDE16_CHECK_LABEL = SamplingFeature.TIDE16.getName();
    private static final String TIDE6_CHECK_LABEL = SamplingFeature.TIDE.getName();
    protected static final String WAVE16_CHECK_LABEL = SamplingFeature.WAVE16.getName();
    private static final String WAVE6_CHECK_LABEL = SamplingFeature.WAVE.getName();
    private static final String TWIST_MARKETING_KEY = "|twist";

    private static final String DIRECTIONAL_SAMPLING_CHECK_LABEL = Messages.L2ScheduleTab_DIRECTIONAL_SAMPLING_TAB_LABEL;
    private static final String MAESTRO_CHECK_LABEL = Messages.L2ScheduleTab_MAESTRO_CHECK_LABEL;
    private static final String REGIMES_CHECK_LABEL = Messages.L2ScheduleTab_REGIME_SAMPLING_RADIO_LABEL;
    private static final String TWIST_ACTIVATION_CHECK_LABEL = Messages.L2GatingConfigurationTabePage_TWIST_ACTIVATION_BUTTON_LABEL;
    private static final String WIFI_CHECK_LABEL = Messages.WIFIGroupNode_label;
    private static final String SERIAL_AUX_ENABLE = Messages.L2BasicConfigurationTab_SERIAL_AUX_ENABLE;
    private static final String SERIAL_AUX_ACTIVE = Messages.L2BasicConfigurationTab_SERIAL_AUX_ACTIVE;
    private static final String SERIAL_AUX_SLEEP = Messages.L2BasicConfigurationTab_SERIAL_AUX_SLEEP;
    private static final String SERIAL_AUX_SETUP = Messages.L2BasicConfigurationTab_SERIAL_AUX_SETUP;
    private static final String SERIAL_AUX_HOLD = Messages.L2BasicConfigurationTab_SERIAL_AUX_HOLD;

    private static final String CALIBRATION_LABEL = Messages.RSKDatasetOverviewPage_CALIBRATION_LABEL;
    private static final String CHANNEL_LABEL = Messages.L2CalibrationPage_CHANNEL_CALIBRATION_TAB_LABEL;
    private static final String CORRECTION_CHANNELS_LABEL = Messages.RSKDatasetOverviewPage_CORRECTION_CHANNELS_GROUP_LABEL;
    private static final String KEY_LABEL = Messages.RSKDatasetOverviewPage_KEY_LABEL;
    private static final String LATENCY_LABEL = Messages.RSKDatasetOverviewPage_LATENCY_LABEL;
    private static final String MODEL_LABEL = Messages.RSKDatasetOverviewPage_MODEL_LABEL;
    private static final String MODULE_LABEL = Messages.RSKDatasetOverviewPage_MODULE_LABEL;
    private static final String NO_SERIAL_NUMBER_LABEL = Messages.InformationPage_NO_SERIAL_NUMBER_LABEL;
    private static final String RANGING_LABEL = Messages.RSKDatasetOverviewPage_RANGING_LABEL;
    private static final String READTIME_LABEL = Messages.RSKDatasetOverviewPage_READTIME_LABEL;
    private static final String SENSOR_LABEL = Messages.InformationPage_SENSOR_PROPERTY;
    private static final String SF_TYPE_LABEL = Messages.RSKDatasetOverviewPage_SF_TYPE_LABEL;
    private static final String SERIAL_LABEL = Messages.RSKDatasetOverviewPage_SERIAL_LABEL;
    private static final String TYPE_LABEL = Messages.RSKDatasetOverviewPage_TYPE_LABEL;

    private final EventManager eventManager = new EventManager(this);
    private final L2FactoryModel factoryInstrument;
    private final InstrumentPage factoryPage;
    private final ClientL2Model clientInstrument;
    private final Composite instrumentTabComp;
    protected Group modelGroup;
    protected Composite settingsComp;
    protected Text serialNumberTextBox;
    protected Label firmwareTextBox;
    protected Combo bodyDropDown;
    protected Composite modelComp;
    protected Label loggerModelLabel;
    protected Label partLabel;
    private Combo batteryEndCap;
    private Button isMaestro;
    protected Group featureGroup;
    protected Combo samplingFeatureCombo;
    private Combo feBaudCombo;
    private Button twistActivationFeatureButton;
    private Button regimesFeatureButton;
    private Button directionalSamplingFeatureButton;
    private Button wifiFeatureButton;
    private Combo baudRateDropDown;
    private Combo serialModeCombo;
    protected Group moduleDetailsComposite;
    protected Label moduleType;
    protected Label moduleAddress;
    protected Label moduleRevision;
    protected Label moduleFirmware;
    protected Label svn;
    protected Label modulePartNumber;
    protected Text moduleSerialNumber;
    protected Text latency;
    protected Text readTime;
    protected Button noPressureSensorSerial;
    private Label sfType;
    protected Group channelComp;
    protected ChannelTable channelTable;
    protected ModuleConfigurationDisplay moduleConfigurationDisplay;
    protected Label key;
    protected Label calibrationEquation;
    protected Label ranging;
    private ModuleTable moduleTable;
    protected Combo sensorCombo;
    protected Combo correctionChannelType;
    protected Combo correctionChannel;
    protected Text sensorSerialNumber;
    protected Label sensorImage;
    protected Combo sensorModel;
    protected ProductPCBATable pcbaTable;
    /**
     * Salesforce record for the instrument. It is read from the model in the constructor and read
     * again at the start of finishPopulate, because a serial-number change reloads the details in
     * the model.
     */
    protected SFInstrument sfDescription = null;
    private Button serialAux1EnableButton;
    private Combo serialAux1ActiveCombo;
    private Combo serialAux1SleepCombo;
    private Spinner serialAux1SetupTextBox;
    private Spinner serialAux1HoldTextBox;
    /**
     * Listener instances are kept in fields rather than created inline. updateChannelProperties,
     * updateSensorSerialNumberDisplay and finishPopulate must remove and re-add these exact
     * instances around their programmatic setText and select calls.
     */
    protected final InstrumentTab.BodyTypeDropDownListener bodyTypeDropDownListener = new InstrumentTab.BodyTypeDropDownListener();
    protected final InstrumentTab.CorrectionChannelListener correctionChannelListener = new InstrumentTab.CorrectionChannelListener();
    protected final InstrumentTab.CorrectionChannelTypeListener correctionChannelTypeListener = new InstrumentTab.CorrectionChannelTypeListener();
    protected final InstrumentTab.FeatureListener featureListener = new InstrumentTab.FeatureListener();
    protected final InstrumentTab.LatencyAndReadTimeListener latencyAndReadTimeListener = new InstrumentTab.LatencyAndReadTimeListener();
    protected final InstrumentTab.SensorModelListener sensorModelListener = new InstrumentTab.SensorModelListener();
    protected final InstrumentTab.SerialNumberTextBoxListener serialNumberTextBoxListener = new InstrumentTab.SerialNumberTextBoxListener();
    protected final InstrumentTab.SensorSerialNumberExistsListener sensorSerialNumberExistsListener = new InstrumentTab.SensorSerialNumberExistsListener();
    protected final InstrumentTab.SensorSerialNumberListener sensorSerialNumberListener = new InstrumentTab.SensorSerialNumberListener();
    protected final InstrumentTab.SensorTypeListener sensorTypeListener = new InstrumentTab.SensorTypeListener();
    private final InstrumentTab.BatteryEndCapDropDownListener batteryEndCapDropDownListener = new InstrumentTab.BatteryEndCapDropDownListener();
    private final InstrumentTab.BaudDropDownListener baudDropDownListener = new InstrumentTab.BaudDropDownListener();
    private final FEBaudComboListener feBaudComboListener = new FEBaudComboListener();
    private final InstrumentTab.MaestroListener maestroListener = new InstrumentTab.MaestroListener();
    private final InstrumentTab.SpinnerListener spinnerListener = new InstrumentTab.SpinnerListener();
    /**
     * English-locale number format. The constructor gives it the pattern 0.000, so 1.5 formats as
     * 1.500.
     */
    protected DecimalFormat threeDec = (DecimalFormat)NumberFormat.getInstance(Locale.ENGLISH);

    public InstrumentTab(InstrumentPage factoryPage, L2FactoryModel instrument, ClientL2Model clientInstrument, Composite parent, int style) {
        this.factoryInstrument = instrument;
        this.factoryPage = factoryPage;
        this.clientInstrument = clientInstrument;
        // The SF description is needed before any widget is built, because
        // createLoggerDetailsDisplay reads its part number. The instrument is flagged
        // auto-configured exactly when the description carries a configuration. That flag makes
        // retreiveLoggerFeatures skip its permission derivation, and it makes updateLoggerType
        // show the model's marketing name instead of building one.
        this.sfDescription = this.getFactoryInstrument().getSFDescription();
        this.getFactoryInstrument().setIsAutoConfigured(this.sfDescription.getConfiguration() != null);
        this.threeDec.applyLocalizedPattern("0.000");
        // Root composite: white, filling and grabbing horizontal space, with a three-column grid.
        // Every group built by createTabContent is a child of it.
        this.instrumentTabComp = ((CompositeBuilder)((CompositeBuilder)CompositeBuilder.getBuilder(parent).withBackground(Colours.WHITE)).withGD(new GridData(4, 4, true, false))).withGL(new GridLayout(3, false)).withMarginHeight(1).withMarginTop(5).withVerticalSpacing(2).build();
        this.createTabContent(this.instrumentTabComp);
    }

    /**
     * Shorthand used by most listeners. It reports a USER_CHANGE operation to the model's change
     * listeners, with the second argument false.
     */
    protected void notifyInstrumentChangeListeners() {
        this.getFactoryInstrument().notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
    }

    protected AbstractFEModule getSelectedModule() {
        return this.getFactoryInstrument().getSelectedModule();
    }

    /**
     * Channel group, laid out as two columns of label/value pairs. Latency and read time share
     * latencyAndReadTimeListener for both verify and modify events. Their style adds SWT.READ_ONLY
     * to SWT.BORDER unless the app runs in developer mode, so only developers can type in them.
     */
    protected void createChannelGroup(Composite parent) {
        this.channelComp = GroupBuilder.getBuilder(parent).withNumColumns(2).withText(CHANNEL_LABEL).withGD(new GridData(4, 4, true, false, 1, 2)).build();
        LabelBuilder.getBuilder(this.channelComp).withText(KEY_LABEL).build();
        this.key = LabelBuilder.getBuilder(this.channelComp).build();
        LabelBuilder.getBuilder(this.channelComp).withText(CALIBRATION_LABEL).build();
        this.calibrationEquation = LabelBuilder.getBuilder(this.channelComp).build();
        LabelBuilder.getBuilder(this.channelComp).withText(LATENCY_LABEL).build();
        this.latency = TextBuilder.getBuilder(this.channelComp).withStyle(2048 | (RuntimeOptions.isDeveloper() ? 0 : 8)).withGD(new GridData(16384, 16777216, false, false)).withWidthHint(40).withModifyListener(this.latencyAndReadTimeListener).withVerifyListener(this.latencyAndReadTimeListener).build();
        LabelBuilder.getBuilder(this.channelComp).withText(READTIME_LABEL).build();
        this.readTime = TextBuilder.getBuilder(this.channelComp).withStyle(2048 | (RuntimeOptions.isDeveloper() ? 0 : 8)).withGD(new GridData(16384, 16777216, false, false)).withWidthHint(40).withModifyListener(this.latencyAndReadTimeListener).withVerifyListener(this.latencyAndReadTimeListener).build();
        LabelBuilder.getBuilder(this.channelComp).withText(TYPE_LABEL).build();
        this.sensorCombo = ComboBuilder.getBuilder(this.channelComp).withStyle(12).build();
        // Adds the SF-type label/value pair at this point in the grid, between the type combo and
        // the ranging row.
        this.getSfType();
        LabelBuilder.getBuilder(this.channelComp).withText(RANGING_LABEL).build();
        this.ranging = LabelBuilder.getBuilder(this.channelComp).withStyle(12).withBackground(this.channelComp.getBackground()).build();
        // The nested correction group spans both columns. It holds the dependency-type combo and
        // the address combo, and updateChannelProperties and updateCorrectionChannelCombo fill
        // both of them.
        Group correctionComp = GroupBuilder.getBuilder(this.channelComp).withNumColumns(2).withText(CORRECTION_CHANNELS_LABEL).withGD(new GridData(4, 4, false, false, 2, 1)).build();
        LabelBuilder.getBuilder(correctionComp).withText(TYPE_LABEL).build();
        this.correctionChannelType = ComboBuilder.getBuilder(correctionComp).withStyle(12).build();
        LabelBuilder.getBuilder(correctionComp).withText(MODULE_LABEL).build();
        this.correctionChannel = ComboBuilder.getBuilder(correctionComp).withStyle(12).build();
    }

    protected void getSfType() {
        LabelBuilder.getBuilder(this.channelComp).withText(SF_TYPE_LABEL).build();
        this.sfType = LabelBuilder.getBuilder(this.channelComp).build();
    }

    /**
     * The feature combo is created empty. setUpFeatureControls fills it later, with items that
     * depend on the instrument generation and on which channels are enabled.
     */
    protected void createConfigurationDisplay(Composite parent) {
        this.featureGroup = GroupBuilder.getBuilder(parent).withNumColumns(1).withText(FEATURES_GROUP_LABEL).withGD(new GridData(4, 4, false, false, 1, 1)).build();
        this.samplingFeatureCombo = ComboBuilder.getBuilder(this.featureGroup).withStyle(12).build();
        this.createLogger3Buttons();
    }

    /**
     * Gen3 instruments get no regimes or directional-sampling buttons, so those fields stay null
     * there; later uses either check for null or run only on the non-Gen3 path. The feature
     * checkboxes share featureListener, which recomputes all permissions from the whole widget
     * state rather than from the clicked box alone. Maestro has its own listener because it
     * changes the model name.
     */
    private void createLogger3Buttons() {
        this.wifiFeatureButton = CheckButtonBuilder.getBuilder(this.featureGroup).withText(WIFI_CHECK_LABEL).withSelectionListener(this.featureListener).build();
        // Horizontal separator line (SWT.SEPARATOR with SWT.HORIZONTAL) between WiFi and the
        // remaining feature checkboxes.
        LabelBuilder.getBuilder(this.featureGroup).withStyle(258).withGD(new GridData(4, 4, false, false)).build();
        this.twistActivationFeatureButton = CheckButtonBuilder.getBuilder(this.featureGroup).withText(TWIST_ACTIVATION_CHECK_LABEL).withSelectionListener(this.featureListener).build();
        if (!this.isGen3Instrument()) {
            this.regimesFeatureButton = CheckButtonBuilder.getBuilder(this.featureGroup).withText(REGIMES_CHECK_LABEL).withSelectionListener(this.featureListener).build();
            this.directionalSamplingFeatureButton = CheckButtonBuilder.getBuilder(this.featureGroup).withText(DIRECTIONAL_SAMPLING_CHECK_LABEL).withSelectionListener(this.featureListener).build();
        }

        this.isMaestro = CheckButtonBuilder.getBuilder(this.featureGroup).withText(MAESTRO_CHECK_LABEL).withSelectionListener(this.maestroListener).withGD(new GridData(4, 4, false, false)).build();
    }

    /**
     * Defaults group: serial baud drop-down, FE baud, serial mode and the serial-aux parameters.
     * Only loggers get this group. The drop-down values are chosen later by finishPopulate, not
     * here.
     */
    private void createDefaultsDisplay(Composite parent) {
        Group defaultsGroup = GroupBuilder.getBuilder(parent).withNumColumns(4).withText(DEFAULTS_GROUP_LABEL).withGD(new GridData(16384, 4, false, false, 2, 1)).build();
        LabelBuilder.getBuilder(defaultsGroup).withText(BAUD_RATE_LABEL).build();
        this.baudRateDropDown = ComboBuilder.getBuilder(defaultsGroup).withStyle(12).withSelectionListener(this.baudDropDownListener).build();
        // Collects BaudUtility.BAUDS without duplicates. The under-1200 test sits inside the loop
        // over rates already collected, so it can only exclude a rate once the list holds at least
        // one entry.
        ArrayList<Integer> rates = new ArrayList<>();
        boolean matched = false;
        for (Integer baud : BaudUtility.BAUDS) {
            int supportedBaud = baud;
            matched = false;
            for (int i = 0; i < rates.size(); ++i) {
                if (rates.get(i).equals(supportedBaud) || supportedBaud < 1200) {
                    matched = true;
                    break;
                }
            }

            if (!matched) {
                rates.add(supportedBaud);
            }
        }

        Object[] rateArray = rates.toArray();

        // sort the rates in descending order
        for (int i = 0; i < rateArray.length; ++i) {
            for (int j = 0; j < rateArray.length - 1; ++j) {
                // Adjacent pairs are swapped when the left value is smaller, which sorts fastest
                // first. For [9600, 115200, 19200], the first pass gives [115200, 9600, 19200] and
                // then [115200, 19200, 9600].
                if ((Integer)rateArray[j] < (Integer)rateArray[j + 1]) {
                    Integer temp = (Integer)rateArray[j];
                    rateArray[j] = rateArray[j + 1];
                    rateArray[j + 1] = temp;
                }
            }
        }

        for (Object rate : rateArray) {
            this.baudRateDropDown.add(((Integer)rate).toString());
        }

        this.baudRateDropDown.pack();
        LabelBuilder.getBuilder(defaultsGroup).withText("FE baud:").build();
        this.feBaudCombo = ComboBuilder.getBuilder(defaultsGroup).withStyle(12).withSelectionListener(this.feBaudComboListener).build();
        // Instruments with an FE baud get three fixed choices that only developer mode can change.
        // Other instruments show a single disabled NA item. initializeFEBaudWidget selects the
        // current value later, during finishPopulate.
        if (this.getFactoryInstrument().hasFEBaud()) {
            this.feBaudCombo.setItems(new String[]{"57600", "38400", "19200"});
            this.feBaudCombo.setEnabled(isDeveloper());
        } else {
            this.feBaudCombo.add("NA");
            this.feBaudCombo.select(0);
            this.feBaudCombo.setEnabled(false);
        }

        LabelBuilder.getBuilder(defaultsGroup).withText(SERIAL_MAODE_LABEL).build();
        // The serial-mode items are the L2SerialMode GUI options. The current mode is selected by
        // matching its UI text, and SerialModeListener maps the chosen text back with
        // L2SerialMode.getMode.
        this.serialModeCombo = ComboBuilder.getBuilder(defaultsGroup).withStyle(12).withSelectionListener(new SerialModeListener()).withItems(L2SerialMode.getRevGUIOptionsList()).withGD(new GridData(16384, 4, false, false, 3, 1)).build();
        this.serialModeCombo.pack();
        this.serialModeCombo.select(this.serialModeCombo.indexOf(this.getFactoryInstrument().getSerialMode().getUIText()));
        this.createSerialAuxParameters(defaultsGroup);
    }

    /**
     * Builds the model-details group. It holds the type and part labels and a settings column
     * (firmware, serial, body, battery end-cap), followed by the features, subassemblies and
     * defaults groups as siblings. The end-cap combo and the defaults group are built only when
     * isLogger is true. The feature widgets must exist before finishPopulate runs, because it
     * fills them.
     */
    protected void createLoggerDetailsDisplay(Composite parent) {
        this.modelGroup = GroupBuilder.getBuilder(parent).withNumColumns(2).withText("Model details").withMarginHeight(2).withMarginWidth(1).withGD(new GridData(16384, 4, false, false, 1, 1)).build();
        this.modelComp = CompositeBuilder.getBuilder(this.modelGroup).withNumColumns(2).withMarginHeight(2).withMarginWidth(1).withGD(new GridData(4, 4, false, false, 2, 1)).build();
        LabelBuilder.getBuilder(this.modelComp).withText(TYPE_LABEL).build();
        this.loggerModelLabel = LabelBuilder.getBuilder(this.modelComp).withStyle(64).withGD(new GridData(4, 4, false, false)).withWidthHint(350).build();
        LabelBuilder.getBuilder(this.modelComp).withText("Part:").build();
        this.partLabel = LabelBuilder.getBuilder(this.modelComp).withStyle(64).withWidthHint(350).build();
        // The part label is filled only when the SF record has a part number. finishPopulate sets
        // it again and clears it when the part number is missing.
        if (this.sfDescription.getPartNumber() != null) {
            this.partLabel.setText(this.sfDescription.getPartNumberWithRevision());
        }

        this.settingsComp = CompositeBuilder.getBuilder(this.modelGroup).withGL(new GridLayout(2, false)).withVerticalSpacing(2).withMarginHeight(0).withHorizontalSpacing(2).withGD(new GridData(4, 4, false, false, 1, 2)).build();
        LabelBuilder.getBuilder(this.settingsComp).withText("FW:").build();
        this.firmwareTextBox = LabelBuilder.getBuilder(this.settingsComp).withWidthHint(50).build();
        LabelBuilder.getBuilder(this.settingsComp).withText(SERIAL_LABEL).build();
        // The serial box filters keystrokes with serialNumberTextBoxListener. It commits on
        // traversal, such as Return or Tab, through SerialNumberTextListener, which reloads the
        // Salesforce details and repopulates the tab.
        this.serialNumberTextBox = TextBuilder.getBuilder(this.settingsComp).withText(this.getFactoryInstrument().getSerialID()).withWidthHint(50).withVerifyListener(this.serialNumberTextBoxListener).withTraverseListener(new SerialNumberTextListener()).build();
        LabelBuilder.getBuilder(this.settingsComp).withText("Body:").build();
        this.bodyDropDown = ComboBuilder.getBuilder(this.settingsComp).withSelectionListener(this.bodyTypeDropDownListener).withToolTip("Body Type").withItems(SalesforceManager.getBodyTypeListOptions()).build();
        if (this.isLogger()) {
            LabelBuilder.getBuilder(this.settingsComp).withText("Batt end-cap").build();
            this.batteryEndCap = ComboBuilder.getBuilder(this.settingsComp).withSelectionListener(this.batteryEndCapDropDownListener).withToolTip("Battery end-cap type").withItems(SalesforceManager.getBatteryEndCapListOptions()).build();
        }

        this.createConfigurationDisplay(this.modelGroup);
        this.createSubAssemblyDisplay(this.modelGroup);
        if (this.isLogger()) {
            this.createDefaultsDisplay(this.modelGroup);
        }

        // Stamps the current technician's id onto the SF description each time the tab is built.
        this.sfDescription.setProgrammingTechnician(RuntimeOptions.getTechnician().getId());
    }

    /**
     * The left column holds the channel table and, for loggers, the module table. The right column
     * holds ModuleConfigurationDisplay, which is handed channelTable. The bottom row holds the
     * module-details, channel and sensor groups. All of these must exist before
     * updateModuleProperties runs, because it writes to each of them.
     */
    protected void createModuleConfigurationDisplay(Composite parent) {
        Group moduleGroup = GroupBuilder.getBuilder(parent).withNumColumns(2).withText("Channel Configuration").withMarginWidth(1).withMarginHeight(0).withGD(new GridData(4, 4, false, false, 1, 1)).build();
        Composite channelTableComp = CompositeBuilder.getBuilder(moduleGroup).withNumColumns(1).withGD(new GridData(4, 4, false, false)).build();
        this.channelTable = new ChannelTable(channelTableComp, this.getFactoryInstrument(), this);
        if (this.isLogger()) {
            this.moduleTable = new ModuleTable(channelTableComp, this.getFactoryInstrument(), this);
        }

        Composite moduleConfigurationTableComposite = CompositeBuilder.getBuilder(moduleGroup).withNumColumns(1).withGD(new GridData(4, 4, false, false, 1, 2)).build();
        this.moduleConfigurationDisplay = new ModuleConfigurationDisplay(moduleConfigurationTableComposite, this.getFactoryInstrument(), this.channelTable);
        Composite moduleBottomComposite = CompositeBuilder.getBuilder(moduleGroup).withNumColumns(2).withMarginHeight(0).withMarginWidth(0).withGD(new GridData(4, 4, true, true)).build();
        this.createModuleDetailsGroup(moduleBottomComposite);
        this.createChannelGroup(moduleBottomComposite);
        this.createSensorGroup(moduleBottomComposite);
    }

    private void createModuleDetailsGroup(Composite parent) {
        this.moduleDetailsComposite = GroupBuilder.getBuilder(parent).withNumColumns(2).withText("Module details").withGL(new GridLayout(2, false)).withVerticalSpacing(3).withGD(new GridData(4, 4, false, false)).build();
        LabelBuilder.getBuilder(this.moduleDetailsComposite).withText(TYPE_LABEL).build();
        this.moduleType = LabelBuilder.getBuilder(this.moduleDetailsComposite).build();
        LabelBuilder.getBuilder(this.moduleDetailsComposite).withText("Addr:").build();
        this.moduleAddress = LabelBuilder.getBuilder(this.moduleDetailsComposite).build();
        LabelBuilder.getBuilder(this.moduleDetailsComposite).withText("Rev:").build();
        this.moduleRevision = LabelBuilder.getBuilder(this.moduleDetailsComposite).build();
        LabelBuilder.getBuilder(this.moduleDetailsComposite).withText("Fw:").build();
        this.moduleFirmware = LabelBuilder.getBuilder(this.moduleDetailsComposite).build();
        LabelBuilder.getBuilder(this.moduleDetailsComposite).withText("SVN:").build();
        this.svn = LabelBuilder.getBuilder(this.moduleDetailsComposite).build();
        LabelBuilder.getBuilder(this.moduleDetailsComposite).withText("Part:").build();
        this.modulePartNumber = LabelBuilder.getBuilder(this.moduleDetailsComposite).withGD(new GridData(4, 4, false, false)).build();
        LabelBuilder.getBuilder(this.moduleDetailsComposite).withText(SERIAL_LABEL).build();
        // Commits the module serial on traversal. An empty box detaches the PCBA from the selected
        // module and does no remapping. Otherwise the first subassembly whose serial parses to the
        // same integer is linked, so 00123 matches 123. That subassembly takes the module's base
        // address, and its part and revision are shown. Remapping, the PCBA table refresh and the
        // change notice run even when no subassembly matched.
        this.moduleSerialNumber = TextBuilder.getBuilder(this.moduleDetailsComposite).withGD(new GridData(16384, 16777216, false, false)).withTraverseListener((e) -> {
            String serial = this.moduleSerialNumber.getText();
            AbstractFEModule selectedModule = this.getSelectedModule();
            if (this.moduleSerialNumber.getText().length() == 0) {
                selectedModule.setPCBA(null);
            } else {
                for (SFPCBA pcb : this.getFactoryInstrument().getSubassemlies()) {
                    if (Integer.parseInt(pcb.getSerialNumber()) == Integer.parseInt(serial)) {
                        selectedModule.setPCBA(pcb);
                        pcb.setAddress(selectedModule.getBaseAddress());
                        this.modulePartNumber.setText(pcb.getPartWithRevision());
                        break;
                    }
                }

                this.getFactoryInstrument().mapModulesToSubAssemblies();
                this.pcbaTable.finishPopulate();
                this.getFactoryInstrument().notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
            }
        }).build();
    }

    /**
     * Sensor model, sensor serial and status icon. Each edit of the serial box triggers a
     * Salesforce lookup through sensorSerialNumberListener. The checkbox records that the module
     * has no sensor serial.
     */
    private void createSensorGroup(Composite parent) {
        Group sensorComp = GroupBuilder.getBuilder(parent).withNumColumns(3).withText(SENSOR_LABEL).withGD(new GridData(4, 4, false, true)).build();
        LabelBuilder.getBuilder(sensorComp).withText(MODEL_LABEL).build();
        this.sensorModel = ComboBuilder.getBuilder(sensorComp).withSelectionListener(this.sensorModelListener).withStyle(12).withGD(new GridData(4, 4, false, false, 2, 1)).withItems(SalesforceManager.getSensorModelListOptions()).build();
        LabelBuilder.getBuilder(sensorComp).withText(SENSOR_LABEL).build();
        this.sensorSerialNumber = TextBuilder.getBuilder(sensorComp).withWidthHint(100).withGD(new GridData(16384, 16777216, false, false)).withModifyListener(this.sensorSerialNumberListener).build();
        this.sensorImage = LabelBuilder.getBuilder(sensorComp).withImage(ERROR_ICON).build();
        this.noPressureSensorSerial = CheckButtonBuilder.getBuilder(sensorComp).withText(NO_SERIAL_NUMBER_LABEL).withSelectionListener(this.sensorSerialNumberExistsListener).withGD(new GridData(4, 4, false, false, 3, 1)).build();
    }

    /**
     * The enable checkbox starts both enabled and selected from auxSettings.isEnabled(), and
     * setupAuxWidgets later reapplies enabling based on the serial mode. Combo items are enum
     * names lower-cased with Locale.ROOT, so the case mapping does not depend on the user's
     * locale. The current state is selected through the same conversion, and the listeners pass
     * the lower-case text to ActiveState.getState and SleepState.getState.
     */
    private void createSerialAuxParameters(Composite parent) {
        StreamSerialAuxilarySettings auxSettings = this.getFactoryInstrument().getSerialAuxSettings();
        Composite auxiliaryEnableComposite = CompositeBuilder.getBuilder(parent).withNumColumns(1).withGD(new GridData(4, 4, false, false, 4, 1)).withMarginHeight(0).withMarginWidth(0).build();
        this.serialAux1EnableButton = CheckButtonBuilder.getBuilder(auxiliaryEnableComposite).withText(SERIAL_AUX_ENABLE).withSelectionListener(new SerialAux1EnableButtonListener()).withEnabled(auxSettings.isEnabled()).withSelection(auxSettings.isEnabled()).withGD(new GridData(16384, 16777216, true, false)).build();
        Group auxiliarySubComposite = GroupBuilder.getBuilder(auxiliaryEnableComposite).withNumColumns(4).withMarginHeight(0).withMarginWidth(0).withGD(new GridData(16384, 16777216, true, false)).build();
        this.serialAux1ActiveCombo = ComboBuilder.getBuilder(auxiliarySubComposite).withStyle(12).withSelectionListener(new SerialAux1ActiveComboListener()).withGD(new GridData(4, 4, true, false)).build();
        for (ActiveState activeState : ActiveState.values()) {
            this.serialAux1ActiveCombo.add(activeState.name().toLowerCase(Locale.ROOT));
        }

        this.serialAux1ActiveCombo.select(this.serialAux1ActiveCombo.indexOf(auxSettings.getActive().name().toLowerCase(Locale.ROOT)));
        LabelBuilder.getBuilder(auxiliarySubComposite).withText(SERIAL_AUX_ACTIVE).build();
        this.serialAux1SleepCombo = ComboBuilder.getBuilder(auxiliarySubComposite).withStyle(12).withGD(new GridData(4, 4, true, false)).withSelectionListener(new SerialAux1SleepComboListener()).build();
        for (SleepState sleepState : SleepState.values()) {
            this.serialAux1SleepCombo.add(sleepState.name().toLowerCase(Locale.ROOT));
        }

        this.serialAux1SleepCombo.select(this.serialAux1SleepCombo.indexOf(auxSettings.getSleep().name().toLowerCase(Locale.ROOT)));
        LabelBuilder.getBuilder(auxiliarySubComposite).withText(SERIAL_AUX_SLEEP).build();
        // Setup and hold spinners take values from 10 to 120000 in steps of 10, starting from the
        // model's aux settings. Both share spinnerListener, which writes both values whenever
        // either one changes.
        this.serialAux1SetupTextBox = SpinnerBuilder.getBuilder(auxiliarySubComposite).withMinimum(10).withMaximum(120000).withIncrement(10).withSelection(auxSettings.getSetup()).withGD(new GridData(4, 4, true, false)).withModifyListener(this.spinnerListener).build();
        LabelBuilder.getBuilder(auxiliarySubComposite).withText(SERIAL_AUX_SETUP).build();
        this.serialAux1HoldTextBox = SpinnerBuilder.getBuilder(auxiliarySubComposite).withMinimum(10).withMaximum(120000).withIncrement(10).withSelection(auxSettings.getHold()).withGD(new GridData(4, 4, true, false)).withModifyListener(this.spinnerListener).build();
        LabelBuilder.getBuilder(auxiliarySubComposite).withText(SERIAL_AUX_HOLD).build();
    }

    /**
     * The PCBA table is populated right away so that subassemblies are listed before
     * finishPopulate runs. finishPopulate and module-serial commits refresh it again.
     */
    private void createSubAssemblyDisplay(Composite parent) {
        Group subAssembliesGroup = GroupBuilder.getBuilder(parent).withNumColumns(1).withText("Subassemblies").withGD(new GridData(4, 4, false, false, 3, 1)).build();
        this.pcbaTable = new ProductPCBATable(subAssembliesGroup, this.getFactoryInstrument());
        this.pcbaTable.finishPopulate();
    }

    /**
     * Build order is the model-details area first, then module configuration, then populate.
     * populate only adjusts model fields; widget values are filled later by finishPopulate.
     */
    public void createTabContent(Composite parent) {
        this.createLoggerDetailsDisplay(parent);
        this.createModuleConfigurationDisplay(parent);
        this.populate();
    }

    /**
     * Releases the event manager, so handleFactoryChange stops receiving preference-change events.
     */
    public void dispose() {
        this.eventManager.dispose();
    }

    /**
     * Turning aux off also clears the checkbox and the model's aux state, so leaving RS232 drops
     * the setting. Turning it on only re-enables the checkbox and leaves its selection unchanged.
     * In both cases the four parameter widgets follow the checkbox selection.
     */
    public void enableAux1Widgets(boolean enable) {
        this.serialAux1EnableButton.setEnabled(enable);
        if (!enable) {
            this.serialAux1EnableButton.setSelection(false);
            this.getFactoryInstrument().getSerialAuxSettings().setState(false);
        }

        this.serialAux1ActiveCombo.setEnabled(this.serialAux1EnableButton.getSelection());
        this.serialAux1HoldTextBox.setEnabled(this.serialAux1EnableButton.getSelection());
        this.serialAux1SetupTextBox.setEnabled(this.serialAux1EnableButton.getSelection());
        this.serialAux1SleepCombo.setEnabled(this.serialAux1EnableButton.getSelection());
    }

    /**
     * Copies model and SF state into the widgets. It must run after createTabContent, and again
     * whenever the model or the SF record changes, as SerialNumberTextListener does after
     * reloading.
     */
    public void finishPopulate() {
        this.sfDescription = this.getFactoryInstrument().getSFDescription();
        AbstractFEModule[] modules = this.getFactoryInstrument().getConfiguredModules();
        // Applies a default channel layout only when the page is virgin and the model is either
        // untouched or has no enabled channel. Modules are enabled and numbered from 1 in array
        // order, except TEMPERATURE_CPU_G_COND_COR, which is disabled with index -1. For modules
        // [temperature, TEMPERATURE_CPU_G_COND_COR, pressure] the indexes become 1, -1, 2.
        // Dependencies are then re-initialized because the enabled states changed.
        if (this.getFactoryPage().isVirgin() && (!this.getFactoryInstrument().isDirty() || !this.getFactoryInstrument().isAtLeastOneChannelEnabled())) {
            int count = 1;

            for (AbstractFEModule module : modules) {
                if (module.getChannel().getChannel().equals(L2ChannelKeyEnum.TEMPERATURE_CPU_G_COND_COR)) {
                    module.getChannel().setIsEnabled(false);
                    module.getChannel().setIndex(-1);
                } else {
                    module.getChannel().setIsEnabled(true);
                    module.getChannel().setIndex(count);
                    ++count;
                }
            }

            this.getFactoryInstrument().setConfiguredModules(modules);
            this.getFactoryInstrument().initializeChannelDependencies();
        }

        this.partLabel.setText(this.sfDescription.getPartNumber() == null ? "" : this.sfDescription.getPartNumberWithRevision());
        this.channelTable.updateTable(true);
        this.moduleTable.updateTable();
        // Developer firmware is shown in orange with its dots replaced by X. For example, 1.2.3 is
        // shown as 1X2X3.
        String firmwareString = this.getClientInstrument().getFirmwareVersion().toString();
        if (this.getClientInstrument().isDeveloperVersion()) {
            firmwareString = firmwareString.replace(".", "X");
            this.firmwareTextBox.setForeground(Colours.ORANGE);
        }

        this.firmwareTextBox.setText(firmwareString);
        this.initializeFEBaudWidget();
        String connectionSpeed = null;
        // With a serial port, the drop-down item matching the stored connection speed is selected;
        // if no item matches, the current selection stays. Without serial, the list is replaced by
        // a single disabled NA item.
        if (this.getClientInstrument().hasSerial()) {
            connectionSpeed = Integer.toString(this.getFactoryInstrument().getSerialConnectionSpeed());

            for (int i = 0; i < this.baudRateDropDown.getItemCount(); ++i) {
                if (this.baudRateDropDown.getItem(i).equals(connectionSpeed)) {
                    this.baudRateDropDown.select(i);
                    break;
                }
            }
        } else {
            this.baudRateDropDown.setItems(new String[]{"NA"});
            this.baudRateDropDown.select(0);
            this.baudRateDropDown.setEnabled(false);
        }

        // When the SF record has no body type or battery end-cap, the first drop-down item is
        // selected and written back to the record. The record then holds a value that
        // updateLoggerType can test.
        if (this.sfDescription != null) {
            if (this.sfDescription.getBodyType() != null) {
                this.bodyDropDown.select(this.bodyDropDown.indexOf(this.sfDescription.getBodyType()));
            } else {
                this.bodyDropDown.select(0);
                this.sfDescription.setBodyType(this.bodyDropDown.getItem(this.bodyDropDown.getSelectionIndex()));
            }

            if (this.sfDescription.getBatteryEndCap() != null) {
                this.batteryEndCap.select(this.batteryEndCap.indexOf(this.sfDescription.getBatteryEndCap()));
            } else {
                this.batteryEndCap.select(0);
                this.sfDescription.setBatteryEndCap(this.batteryEndCap.getItem(this.batteryEndCap.getSelectionIndex()));
            }

            this.isMaestro.setEnabled(true);
            this.isMaestro.setSelection(this.sfDescription.isMaestro());
        }

        // The spinner listener is detached while model values are pushed into the widgets. This
        // keeps those setSelection calls from writing back through spinnerListener and reporting a
        // user change. It is reattached only after setupAuxWidgets.
        this.serialAux1SetupTextBox.removeModifyListener(this.spinnerListener);
        this.serialAux1HoldTextBox.removeModifyListener(this.spinnerListener);
        this.serialModeCombo.select(this.serialModeCombo.indexOf(this.getFactoryInstrument().getSerialMode().getUIText()));
        StreamSerialAuxilarySettings auxSettings = this.getFactoryInstrument().getSerialAuxSettings();
        this.serialAux1EnableButton.setSelection(auxSettings.isEnabled());
        this.serialAux1ActiveCombo.select(this.serialAux1ActiveCombo.indexOf(auxSettings.getActive().name().toLowerCase(Locale.ROOT)));
        this.serialAux1SleepCombo.select(this.serialAux1SleepCombo.indexOf(auxSettings.getSleep().name().toLowerCase(Locale.ROOT)));
        this.serialAux1HoldTextBox.setSelection(auxSettings.getHold());
        this.serialAux1SetupTextBox.setSelection(auxSettings.getSetup());
        this.setupAuxWidgets();
        this.serialAux1SetupTextBox.addModifyListener(this.spinnerListener);
        this.serialAux1HoldTextBox.addModifyListener(this.spinnerListener);
        // updateModuleProperties rebuilds the feature combo and recomputes the model name, so it
        // has to come after the widget refresh above. The correction reassignment and the PCBA
        // refresh then run on the final state.
        this.updateModuleProperties();
        this.updateCorrectionChannelAssignments();
        this.settingsComp.layout();
        this.featureGroup.layout();
        this.pcbaTable.finishPopulate();
    }

    @Subscribe
    public void handleFactoryChange(FactoryPreferencesChangedEvent event) {
        this.updateCorrectionChannelAssignments();
    }

    /**
     * True when an enabled configured module has a channel that L2ChannelMap marks as pressure,
     * and that channel is either measured rather than derived, or derived but a BPR channel. Tide
     * and wave options are offered only when this holds.
     */
    protected boolean hasPressureChannel() {
        for (AbstractFEModule module : this.getFactoryInstrument().getConfiguredModules()) {
            if (L2ChannelMap.getInstance().get(module.getChannel().getChannel().getKey()).isPressureChannel() && module.getChannel().isEnabled() && (!module.getChannel().getChannel().isDerived() || L2ChannelMap.getInstance().get(module.getChannel().getChannel().getKey()).isBPRChannel())) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any enabled module fails the fast-12 test. One such module keeps FAST12, FAST20,
     * FAST24 and FAST32 out of the legacy feature combo.
     */
    private boolean hasSlowChannel() {
        for (AbstractFEModule module : this.getFactoryInstrument().getConfiguredModules()) {
            if (module.getChannel().isEnabled() && !this.isModuleCapableFast12Sampling(module)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the fast-12 capability of the first enabled T-string module found, so later T-string
     * modules are not examined. Returns false when no T-string module is enabled.
     */
    private boolean hasFastTStringChannel() {
        for (AbstractFEModule module : this.getFactoryInstrument().getConfiguredModules()) {
            if (module.isTStringModule() && module.getChannel().isEnabled()) {
                return this.isModuleCapableFast12Sampling(module);
            }
        }

        return false;
    }

    private boolean hasTStringChannel() {
        for (AbstractFEModule module : this.getFactoryInstrument().getConfiguredModules()) {
            if (module.isTStringModule() && module.getChannel().isEnabled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The listed types always qualify. FE_COND needs hardware version 1, FE_VOLT needs firmware
     * 3.0 or newer, and FE_PH and FE_T12 need 2.013 or newer. Any other type qualifies only when
     * the app runs in developer mode and the module reports a developer version. Example: an
     * enabled FE_PH module on firmware 2.012 is older than 2.013, so hasSlowChannel returns true.
     */
    private boolean isModuleCapableFast12Sampling(AbstractFEModule module) {
        switch(module.getType()) {
            case L2_TEMP:
            case L2_PRES:
            case FE_AADI_OPTODE:
            case FE_ECO_PUCK:
            case FE_SLRT:
            case FE_CROVER:
            case FE_SERIAL_PHYTOFLASH:
            case FE_V2:
            case FE_FREQ:
            case LOGGER_DERIVED:
                return true;
            case FE_COND:
                if (module.getHardwareVersion() == 1) {
                    return true;
                }
                break;
            case FE_VOLT:
                if (!module.getFirmwareVersion().isOlderThan(FirmwareVersion.of("3.0"))) {
                    return true;
                }
                break;
            case FE_PH:
                if (!module.getFirmwareVersion().isOlderThan(FirmwareVersion.of("2.013"))) {
                    return true;
                }
                break;
            case FE_T12:
                if (!module.getFirmwareVersion().isOlderThan(FirmwareVersion.of("2.013"))) {
                    return true;
                }
                break;
            default:
                if (isDeveloper() && module.isDeveloperVersion()) {
                    return true;
                }

                return false;
        }

        return false;
    }

    /**
     * On Gen3 instruments the stored FE baud is clamped to what the instrument supports and saved
     * back to the model. With fast-baud support, 19200 is raised to 38400. Without it, 57600 is
     * lowered to 19200.
     */
    private void initializeFEBaudWidget() {
        int baud = this.getFactoryInstrument().getFEBaud();
        if (this.isGen3Instrument()) {
            boolean supportsFastBaud = this.getFactoryInstrument().supportsFastFEBaud();
            if (supportsFastBaud && baud < 38400) {
                baud = 38400;
            }

            if (!supportsFastBaud && baud > 19200) {
                baud = 19200;
            }

            this.getFactoryInstrument().setFEBaud(baud);
        }

        // Selects the item equal to the baud; with no match, the combo keeps its previous
        // selection. Only developer mode may change the value.
        if (this.getFactoryInstrument().hasFEBaud()) {
            for (int i = 0; i < this.feBaudCombo.getItemCount(); ++i) {
                if (baud == Integer.parseInt(this.feBaudCombo.getItem(i))) {
                    this.feBaudCombo.select(i);
                }
            }

            this.feBaudCombo.setEnabled(isDeveloper());
        } else {
            this.feBaudCombo.setEnabled(false);
        }

    }

    /**
     * Global developer flag. It enables the FE baud combo, the editable latency and read-time
     * boxes, and the developer-only fast features.
     */
    public static boolean isDeveloper() {
        return RuntimeOptions.isDeveloper();
    }

    /**
     * Always true here. The battery end-cap combo, the defaults group and the module table are
     * built only when it is true.
     */
    protected boolean isLogger() {
        return true;
    }

    /**
     * When this preference is on, updateCorrectionChannelAssignments lets the model choose
     * correction channels and the address combo stays disabled.
     */
    protected static boolean letRuskinChooseCorrectionChannelAssignments() {
        return RBRPreferences.isFactoryRuskinChoosesCorrectionChannelsEnabled();
    }

    /**
     * Raises the page's populating flag, sizes user memory to the full memory type, and marks the
     * SF record as Maestro when the model is RBRMAESTRO or RBRMAESTRO3. It never clears a Maestro
     * flag that is already set.
     */
    public void populate() {
        this.getFactoryPage().populating = true;
        this.getFactoryInstrument().setMemoryUserSize(this.getFactoryInstrument().getMemoryType().getSize());
        if (!this.sfDescription.isMaestro()) {
            this.sfDescription.setIsMaestro(this.getFactoryInstrument().getModel().equals(Model.RBRMAESTRO) || this.getFactoryInstrument().getModel().equals(Model.RBRMAESTRO3));
        }

    }

    /**
     * Selects the feature that matches the model's flags. When the instrument is not
     * auto-configured, it also derives permissions and sampling rates from the model's
     * capabilities.
     */
    protected void retreiveLoggerFeatures() {
        this.setSamplingFeatureComboSelection();
        if (!this.getFactoryInstrument().isAutoConfigured()) {
            SubSecondPeriod userLimit = SubSecondPeriod.getRate(this.getFactoryInstrument().getUserPeriodLimit());
            this.getFactoryInstrument().allowThresholding(this.getFactoryInstrument().isCapableThresholding());
            // Without wave or tide, fast sampling is allowed when the user period limit is below
            // 1000, and the rate list is built from that limit. With either one, thresholding,
            // regimes and directional sampling are turned off, and the fixed FAST16 rates (Gen3)
            // or FAST6 rates (otherwise) are used.
            if (!this.getFactoryInstrument().isWaveAllowed() && !this.getFactoryInstrument().isTideAllowed()) {
                this.getFactoryInstrument().allowFastSampling(this.getFactoryInstrument().getUserPeriodLimit() < 1000);
                this.getFactoryInstrument().setSupportedSamplingRates(SubSecondPeriod.getFastRates(userLimit));
            } else {
                this.getFactoryInstrument().allowThresholding(false);
                this.getFactoryInstrument().allowRegimes(false);
                this.getFactoryInstrument().allowDirectionalSampling(false);
                this.getFactoryInstrument().setSupportedSamplingRates(this.isGen3Instrument() ? SubSecondPeriod.getFast16Rates() : SubSecondPeriod.getFast6Rates());
            }

            // WiFi is forced off when the instrument cannot do it, so the checkbox never shows a
            // permission the hardware lacks.
            this.wifiFeatureButton.setEnabled(this.getFactoryInstrument().isCapableWifi());
            if (!this.wifiFeatureButton.isEnabled()) {
                this.getFactoryInstrument().allowWifi(false);
            }

            this.wifiFeatureButton.setSelection(this.getFactoryInstrument().isWifiAllowed());
            // Streaming permissions are only switched on here, for capable instruments; they are
            // never switched off.
            if (this.getFactoryInstrument().isCapableSerialStreaming()) {
                this.getFactoryInstrument().allowSerialStreaming(true);
            }

            if (this.getFactoryInstrument().isCapableUSBStreaming()) {
                this.getFactoryInstrument().allowUSBStreaming(true);
            }

        }
    }

    /**
     * Raises the populating flag and reverts the channel and module tables. It does not refresh
     * the other widgets.
     */
    public void revert() {
        this.getFactoryPage().populating = true;
        this.channelTable.revertTable();
        this.moduleTable.revertTable();
    }

    /**
     * Multi-line tooltip with CRLF line ends. It lists model, rating (only when finite) and R1 to
     * R4 for a found sensor. When the lookup failed, it names the typed model and serial instead.
     */
    protected String sensorSerialToolTip(SFSensor sensor) {
        StringBuffer sb = new StringBuffer();
        if (sensor != null) {
            sb.append("Model: ").append(sensor.getModel()).append("\r\n");
            if (Double.isFinite(sensor.getPressureRating())) {
                sb.append("Rating: ").append(sensor.getPressureRating()).append("\r\n");
            }

            sb.append("R1: ").append(sensor.getR1String()).append("\r\n");
            sb.append("R2: ").append(sensor.getR2String()).append("\r\n");
            sb.append("R3: ").append(sensor.getR3String()).append("\r\n");
            sb.append("R4: ").append(sensor.getR4String()).append("\r\n");
        } else {
            sb.append(String.format("There is no %s sensor with SN: %s in SF", this.sensorModel.getText(), this.sensorSerialNumber.getText()));
        }

        return sb.toString();
    }

    /**
     * Returns the name of the first SamplingFeature whose fastest period equals the given limit,
     * or an empty string when none does.
     */
    private String getFastFeatureLabelFromUserSamplingLimit(int userLimit) {
        for (SamplingFeature feature : SamplingFeature.values()) {
            if (feature.getFastestPeriod().getPeriod() == userLimit) {
                return feature.getName();
            }
        }

        return "";
    }

    /**
     * Selection priority is wave, then tide, then the fast feature whose fastest period equals the
     * user limit. Gen3 uses the 16 variants of tide and wave, and other instruments use the 6
     * variants. An empty label falls back to item 0, which is the None entry added by both setup
     * methods.
     */
    private void setSamplingFeatureComboSelection() {
        this.getFactoryInstrument().allowThresholding(this.getFactoryInstrument().isCapableThresholding());
        if (this.getFactoryInstrument().isWaveAllowed()) {
            if (this.isGen3Instrument()) {
                this.samplingFeatureCombo.select(this.samplingFeatureCombo.indexOf(WAVE16_CHECK_LABEL));
            } else {
                this.samplingFeatureCombo.select(this.samplingFeatureCombo.indexOf(WAVE6_CHECK_LABEL));
            }
        } else if (this.getFactoryInstrument().isTideAllowed()) {
            if (this.isGen3Instrument()) {
                this.samplingFeatureCombo.select(this.samplingFeatureCombo.indexOf(TIDE16_CHECK_LABEL));
            } else {
                this.samplingFeatureCombo.select(this.samplingFeatureCombo.indexOf(TIDE6_CHECK_LABEL));
            }
        } else {
            String label = this.getFastFeatureLabelFromUserSamplingLimit(this.getFactoryInstrument().getUserPeriodLimit());
            if (label.isEmpty()) {
                this.samplingFeatureCombo.select(0);
            } else {
                // indexOf returns -1 when the label is not in the combo, and SWT ignores an
                // out-of-range select. The item 0 chosen during setup then stays selected.
                this.samplingFeatureCombo.select(this.samplingFeatureCombo.indexOf(label));
            }
        }

        this.twistActivationFeatureButton.setEnabled(this.enableTwistActivationButton());
        this.twistActivationFeatureButton.setSelection(this.getFactoryInstrument().isTwistActivationAllowed());
        if (!this.isGen3Instrument()) {
            this.regimesFeatureButton.setEnabled(this.getFactoryInstrument().isCapableRegimes());
            this.regimesFeatureButton.setSelection(this.getFactoryInstrument().isRegimesAllowed());
            this.directionalSamplingFeatureButton.setEnabled(this.getFactoryInstrument().isCapableDirectionalSampling());
            this.directionalSamplingFeatureButton.setSelection(this.getFactoryInstrument().isDirectionalSamplingAllowed());
        }

        this.wifiFeatureButton.setEnabled(this.getFactoryInstrument().isCapableWifi());
        this.wifiFeatureButton.setSelection(this.getFactoryInstrument().isWifiAllowed());
    }

    /**
     * Gen3 needs both the capability and firmware no older than
     * L3_TWIST_PERMISSION_MIN_FW_VERSION. Other instruments need only the capability.
     */
    private boolean enableTwistActivationButton() {
        if (this.isGen3Instrument()) {
            if (this.getFactoryInstrument().isCapableTwistActivation() && !this.getFactoryInstrument().getFirmwareVersion().isOlderThan(FirmwareType.L3_TWIST_PERMISSION_MIN_FW_VERSION)) {
                return true;
            } else {
                return false;
            }
        } else {
            return this.getFactoryInstrument().isCapableTwistActivation();
        }
    }

    /**
     * Aux serial settings apply only in RS232 mode, so any other mode disables them and clears the
     * aux state through enableAux1Widgets.
     */
    private void setupAuxWidgets() {
        this.enableAux1Widgets(this.getFactoryInstrument().getSerialMode().equals(L2SerialMode.RS232));
    }

    private boolean isGen3Instrument() {
        return this.getFactoryInstrument().isGen3Instrument();
    }

    /**
     * Gen3 always offers NONE2, FAST8, FAST16 and FAST32. Tide and wave are offered only with a
     * pressure channel; otherwise all four tide and wave permissions are cleared, so a stale
     * selection cannot survive.
     */
    protected void setupGen3FeatureControls() {
        this.samplingFeatureCombo.removeAll();
        this.samplingFeatureCombo.add(NONE2_CHECK_LABEL);
        this.samplingFeatureCombo.select(0);
        this.samplingFeatureCombo.add(FAST8_CHECK_LABEL);
        this.samplingFeatureCombo.add(FAST16_CHECK_LABEL);
        this.samplingFeatureCombo.add(FAST32_CHECK_LABEL);
        if (this.hasPressureChannel()) {
            this.samplingFeatureCombo.add(TIDE16_CHECK_LABEL);
            this.samplingFeatureCombo.add(WAVE16_CHECK_LABEL);
        } else {
            this.getFactoryInstrument().allowTide(false);
            this.getFactoryInstrument().allowFastTide(false);
            this.getFactoryInstrument().allowWave(false);
            this.getFactoryInstrument().allowFastWave(false);
        }

        this.twistActivationFeatureButton.setEnabled(this.getFactoryInstrument().isCapableTwistActivation());
    }

    /**
     * Legacy feature list. NONE is always first and preselected, and the remaining items depend on
     * T-string modules, fast capability, the factory period limit and slow channels.
     */
    private void setupLegacyInstrumentFeatureControls() {
        this.samplingFeatureCombo.add(NONE_CHECK_LABEL);
        this.samplingFeatureCombo.select(0);
        // An enabled T-string module that cannot sample fast blocks every fast feature. Fast
        // sampling is disallowed and the user limit is pinned to ONE_HZ.
        if (this.hasTStringChannel() && !this.hasFastTStringChannel()) {
            this.getFactoryInstrument().allowFastSampling(false);
            this.getFactoryInstrument().setUserPeriodLimit(SubSecondPeriod.ONE_HZ.getPeriod());
        } else {
            if (this.getFactoryInstrument().isCapableFastSampling()) {
                this.samplingFeatureCombo.add(FAST6_CHECK_LABEL);
            }

            // A shorter period means a faster rate, so a factory limit whose period is at most the
            // TWELVE_HZ period admits FAST12. A limit fast enough for TWENTY_HZ passes both this
            // test and the FAST20 test below.
            boolean enableFast12Button = this.getFactoryInstrument().isCapableFastSampling() && this.getFactoryInstrument().hasFactoryPeriodLimit() && !this.hasSlowChannel() && this.getFactoryInstrument().getFactoryPeriodLimit().getPeriod() <= SubSecondPeriod.TWELVE_HZ.getPeriod();
            if (enableFast12Button) {
                this.samplingFeatureCombo.add(FAST12_CHECK_LABEL);
            }

            if (this.getFactoryInstrument().isCapableFastSampling() && this.getFactoryInstrument().hasFactoryPeriodLimit() && !this.hasSlowChannel() && this.getFactoryInstrument().getFactoryPeriodLimit().getPeriod() <= SubSecondPeriod.TWENTY_HZ.getPeriod()) {
                this.samplingFeatureCombo.add(FAST20_CHECK_LABEL);
            }

            // FAST24 and FAST32 are offered only when the app runs in developer mode and the
            // instrument reports a developer version. They also need the same capability, limit
            // and no-slow-channel conditions as FAST12.
            if (isDeveloper() && this.getFactoryInstrument().isdeveloperVersion()) {
                boolean enableFast24Button = this.getFactoryInstrument().isdeveloperVersion() && this.getFactoryInstrument().isCapableFastSampling() && this.getFactoryInstrument().hasFactoryPeriodLimit() && !this.hasSlowChannel() && this.getFactoryInstrument().getFactoryPeriodLimit().getPeriod() <= SubSecondPeriod.TWENTYFOUR_HZ.getPeriod();
                if (enableFast24Button) {
                    this.samplingFeatureCombo.add(FAST24_CHECK_LABEL);
                }

                boolean enableFast32Button = this.getFactoryInstrument().isdeveloperVersion() && this.getFactoryInstrument().isCapableFastSampling() && this.getFactoryInstrument().hasFactoryPeriodLimit() && !this.hasSlowChannel() && this.getFactoryInstrument().getFactoryPeriodLimit().getPeriod() <= SubSecondPeriod.THIRTYTWO_HZ.getPeriod();
                if (enableFast32Button) {
                    this.samplingFeatureCombo.add(FAST32_CHECK_LABEL);
                }
            }
        }

        // Tide and wave need a pressure channel. Without one, all four tide and wave permissions
        // are cleared.
        if (this.hasPressureChannel()) {
            this.samplingFeatureCombo.add(TIDE6_CHECK_LABEL);
            this.samplingFeatureCombo.add(WAVE6_CHECK_LABEL);
        } else {
            this.getFactoryInstrument().allowTide(false);
            this.getFactoryInstrument().allowFastTide(false);
            this.getFactoryInstrument().allowWave(false);
            this.getFactoryInstrument().allowFastWave(false);
        }

        // The feature buttons are only enabled or disabled here. Their selections are set later by
        // setSamplingFeatureComboSelection.
        this.updateTwistActivationFeatureButton();
        this.updateRegimesFeatureButton();
        this.updateDirectionalSamplingButton();
    }

    /**
     * Rebuilds the feature combo from scratch, because the options depend on which channels are
     * enabled. retreiveLoggerFeatures must run last because it selects an item from the rebuilt
     * list.
     */
    public void setUpFeatureControls() {
        this.samplingFeatureCombo.removeAll();
        if (this.isGen3Instrument()) {
            this.setupGen3FeatureControls();
        } else {
            this.setupLegacyInstrumentFeatureControls();
        }

        this.samplingFeatureCombo.pack();
        this.retreiveLoggerFeatures();
    }

    /**
     * When the preference lets the program choose, dependencies are recomputed and the combo is
     * refreshed. Otherwise each module's stored correction addresses are checked against the other
     * modules, and an address that points to a disabled module is cleared to -1.
     */
    protected void updateCorrectionChannelAssignments() {
        if (letRuskinChooseCorrectionChannelAssignments()) {
            this.getFactoryInstrument().initializeChannelDependencies();
            this.updateCorrectionChannelCombo();
        } else {
            AbstractFEModule[] modules = this.getFactoryInstrument().getConfiguredModules();

            for (int i = 0; i < modules.length; ++i) {
                AbstractFEModule selectedModule = modules[i];
                int[] correctionChannelAddresses = selectedModule.getChannel().getCorrectionChannelAddress();

                // Example: if module A stores correction address 5 and the module at address 5 is
                // disabled, that entry becomes -1. The break ends the search as soon as an enabled
                // module with that address is found.
                for (int z = 0; z < correctionChannelAddresses.length; ++z) {
                    for (int j = 0; j < modules.length; ++j) {
                        if (i != j && modules[j].getAddress() == correctionChannelAddresses[z]) {
                            if (modules[j].getChannel().isEnabled()) {
                                break;
                            }
                            // the assigned correction channel is disabled, so drop the assignment
                            correctionChannelAddresses[z] = -1;
                        }
                    }
                }

                selectedModule.getChannel().setCorrectionChannelAddress(correctionChannelAddresses);
            }

        }
    }

    /**
     * Fills the address combo for the selected module and the chosen correction type. It needs
     * correctionChannelType to be filled and selected first, which updateChannelProperties does.
     */
    protected void updateCorrectionChannelCombo() {
        AbstractFEModule selectedModule = this.getSelectedModule();
        if (selectedModule != null && selectedModule.supportsChannels()) {
            Map<String, int[]> map = this.getFactoryInstrument().getDepenancyOptions(selectedModule.getChannel().getChannel().getKey());
            this.correctionChannel.removeAll();
            if (selectedModule.getChannel().requiresCorrectionChannelAddressAssignment()) {
                this.correctionChannel.add("none");
                if (!map.isEmpty()) {
                    // The model's dependency options map correction-type text to candidate
                    // addresses. A type missing from the map yields no addresses, so only none is
                    // listed.
                    for (int typeAddress : map.getOrDefault(this.correctionChannelType.getText(), new int[0])) {
                        this.correctionChannel.add(Integer.toString(typeAddress));
                    }
                }

                if (this.correctionChannel.getItemCount() == 1) {
                    this.correctionChannel.setEnabled(false);
                    this.correctionChannel.select(0);
                } else {
                    // Addresses are stored per dependency type in combo order, so entry i of
                    // getCorrectionChannelAddress belongs to the i-th correction-type item. Values
                    // below 1 mean unassigned and select none.
                    int address = selectedModule.getChannel().getCorrectionChannelAddress()[this.correctionChannelType.getSelectionIndex()];
                    if (address >= 1) {
                        for (String item : this.correctionChannel.getItems()) {
                            if (item.equals(Integer.toString(address))) {
                                this.correctionChannel.setText(item);
                                break;
                            }
                        }
                    } else {
                        this.correctionChannel.select(0);
                    }
                }

                this.correctionChannelType.setEnabled(this.correctionChannelType.getItemCount() > 1);
                // The address combo can be edited only when there is a real choice and the
                // preference does not let the program choose.
                this.correctionChannel.setEnabled(this.correctionChannel.getItemCount() > 1 && !RBRPreferences.isFactoryRuskinChoosesCorrectionChannelsEnabled());
            } else {
                // Channels that need no assignment show their fixed address for the chosen type,
                // or none when the array is empty, in a disabled combo.
                int[] addresses = selectedModule.getChannel().getCorrectionChannelAddress();
                this.correctionChannel.add(addresses.length == 0 ? "none" : Integer.toString(addresses[this.correctionChannelType.getSelectionIndex()]));
                this.correctionChannel.select(0);
                this.correctionChannel.setEnabled(false);
                this.correctionChannelType.setEnabled(this.correctionChannelType.getItemCount() > 1);
            }

        }
    }

    private void updateDirectionalSamplingButton() {
        if (this.directionalSamplingFeatureButton != null) {
            this.directionalSamplingFeatureButton.setEnabled(this.getFactoryInstrument().isCapableDirectionalSampling());
        }

    }

    /**
     * With an SF configuration, the model's marketing name is shown as is. Otherwise the model and
     * a marketing string are derived from the enabled modules, the chosen feature and the twist
     * checkbox. The derived model is then stored in the instrument.
     */
    public void updateLoggerType() {
        String marketingName;
        if (this.sfDescription != null && this.sfDescription.getConfiguration() != null) {
            if (this.getFactoryInstrument().getMarketingName() != null) {
                marketingName = this.getFactoryInstrument().getMarketingName();
                this.loggerModelLabel.setText(marketingName);
            }

            this.getFactoryInstrument().notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
            this.modelComp.layout();
        } else {
            ArrayList<Integer> parosBaseAddress = new ArrayList<>();
            ArrayList<Integer> puckBaseAddress = new ArrayList<>();
            AbstractFEModule[] modules = this.getFactoryInstrument().getConfiguredModules();
            int numberOfEnabledModules = 0;
            StringBuilder marketingChannels = new StringBuilder();
            int numberOfChannelsOnTString = 0;

            for (AbstractFEModule module : modules) {
                if (module.getChannel().isEnabled()) {
                    if (module.getType().equals(ModuleType.FE_BPR)) {
                        // BPR modules are grouped in blocks of four addresses from the FE_BPR base
                        // address. With a base of 20, addresses 20 to 23 all reduce to 20. Later
                        // modules of a block already seen still count toward
                        // numberOfEnabledModules but add no marketing key.
                        Integer baseAddress = module.getAddress() - (module.getAddress() - ModuleType.FE_BPR.getBaseAddress()) % 4;
                        if (parosBaseAddress.contains(baseAddress)) {
                            ++numberOfEnabledModules;
                            continue;
                        }

                        parosBaseAddress.add(baseAddress);
                    } else if (module.getType().equals(ModuleType.FE_ECO_PUCK)) {
                        // ECO puck modules are grouped in blocks of three. Unlike BPR, a repeat
                        // from a block already seen adds nothing at all, not even to the module
                        // count.
                        Integer baseAddress = module.getAddress() - (module.getAddress() - ModuleType.FE_ECO_PUCK.getBaseAddress()) % 3;
                        if (puckBaseAddress.contains(baseAddress)) {
                            continue;
                        }

                        puckBaseAddress.add(baseAddress);
                    } else {
                        // Each enabled FE_T12 module counts as one module but contributes no key
                        // of its own. They are summarised once below.
                        if (module.getType().equals(ModuleType.FE_T12)) {
                            ++numberOfEnabledModules;
                            ++numberOfChannelsOnTString;
                            continue;
                        }

                        // Logger-derived and concealed channels neither count nor appear in the
                        // name.
                        if (module.getType().equals(ModuleType.LOGGER_DERIVED) || module.getChannel().isStatusConcealed()) {
                            continue;
                        }
                    }

                    ++numberOfEnabledModules;
                    if (marketingChannels.length() > 0) {
                        marketingChannels.append(".");
                    }

                    marketingChannels.append(module.getChannel().getChannel().getMarketingKey());
                }
            }

            // All T-string channels become a single key with their count appended. For example,
            // three enabled FE_T12 modules add the TEMPERATURE_STRING key followed by 3, joined to
            // the earlier keys with a dot.
            if (numberOfChannelsOnTString != 0) {
                if (marketingChannels.length() > 0) {
                    marketingChannels.append(".");
                }

                marketingChannels.append(L2ChannelKeyEnum.TEMPERATURE_STRING.getMarketingKey()).append(numberOfChannelsOnTString);
            }

            // The selected feature name is appended with no separator, only for the labels listed
            // here. A NONE or NONE2 selection adds nothing.
            if (this.samplingFeatureCombo.getText().equals(FAST6_CHECK_LABEL) || this.samplingFeatureCombo.getText().equals(FAST8_CHECK_LABEL) || this.samplingFeatureCombo.getText().equals(FAST12_CHECK_LABEL) || this.samplingFeatureCombo.getText().equals(FAST16_CHECK_LABEL) || this.samplingFeatureCombo.getText().equals(FAST24_CHECK_LABEL) || this.samplingFeatureCombo.getText().equals(FAST32_CHECK_LABEL) || this.samplingFeatureCombo.getText().equals(TIDE16_CHECK_LABEL) || this.samplingFeatureCombo.getText().equals(TIDE6_CHECK_LABEL) || this.samplingFeatureCombo.getText().equals(WAVE16_CHECK_LABEL) || this.samplingFeatureCombo.getText().equals(WAVE6_CHECK_LABEL)) {
                marketingChannels.append(this.samplingFeatureCombo.getText());
            }

            if (!this.isGen3Instrument() && this.twistActivationFeatureButton.getSelection()) {
                marketingChannels.append("|twist");
            }

            // The module count picks the model only after the SF-based checks in the populate
            // methods. Gen3 and legacy instruments have separate model families.
            Model model;
            if (this.isGen3Instrument()) {
                model = this.populateGen3ModelName(numberOfEnabledModules);
            } else {
                model = this.populateLegacyModelName(numberOfEnabledModules);
            }

            marketingName = model.getUnicodeName();
            this.loggerModelLabel.setText(marketingName + " " + marketingChannels.toString());
            // The derived model is stored before the change notice. Correction channels are
            // reassigned last, because enabling or disabling modules can invalidate assignments.
            this.getFactoryInstrument().setModel(model);
            this.getFactoryInstrument().notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
            this.modelComp.layout();
            this.updateCorrectionChannelAssignments();
        }

    }

    private void updateRegimesFeatureButton() {
        if (this.regimesFeatureButton != null) {
            this.regimesFeatureButton.setEnabled(this.getFactoryInstrument().isCapableRegimes());
        }

    }

    private void updateTwistActivationFeatureButton() {
        if (this.twistActivationFeatureButton != null) {
            this.twistActivationFeatureButton.setEnabled(this.getFactoryInstrument().isCapableTwistActivation());
        }

    }

    public void updateSerialNumber() {
        // Pads the typed number to six digits, so 42 becomes 000042. Unlike
        // SerialNumberTextListener, it does no range check and no SF reload.
        this.factoryInstrument.setSerialID(String.format("%06d", Integer.parseInt(this.serialNumberTextBox.getText())));
    }

    /**
     * Checks run in order: no SF record, BPR3, Maestro, OEM body, Argo body, then four cells. If
     * none of these match, the module count decides: 0 gives DEFAULT, 1 gives RBRVIRTUOSO3, 2
     * gives RBRDUO3, and 3 or more give RBRCONCERTO3.
     */
    private Model populateGen3ModelName(int numberOfEnabledModules) {
        try {
            if (this.sfDescription == null) {
                throw new IllegalArgumentException("Could not lookup product in SalesForce");
            } else if (this.getFactoryInstrument().isBPR3()) {
                return Model.RBRQUARTZ3;
            } else if (this.sfDescription.isMaestro()) {
                return Model.RBRMAESTRO3;
            } else if (this.sfDescription.getBodyType() != null && this.sfDescription.getBodyType().toLowerCase(Locale.ROOT).contains(Model.RBROEM.getSearchString())) {
                return Model.RBROEM3;
            } else if (this.sfDescription.getBodyType() != null && this.sfDescription.getBodyType().toLowerCase(Locale.ROOT).contains(Model.RBRARGO.getSearchString())) {
                return Model.RBRARGO3;
            } else if (this.getFactoryInstrument().getCellCount() == 4) {
                return Model.RBRBREVIO3;
            } else {
                switch(numberOfEnabledModules) {
                    case 0:
                        return Model.DEFAULT;
                    case 1:
                        return Model.RBRVIRTUOSO3;
                    case 2:
                        return Model.RBRDUO3;
                    default:
                        return Model.RBRCONCERTO3;
                }
            }
        } catch (IllegalArgumentException e) {
            LOG.error(e.getMessage());
            switch(numberOfEnabledModules) {
                case 0:
                    return Model.DEFAULT;
                case 1:
                    return Model.RBRVIRTUOSO3;
                case 2:
                    return Model.RBRDUO3;
                default:
                    return Model.RBRCONCERTO3;
            }
        }
    }

    /**
     * Legacy order: no SF record, then Maestro, then a body type containing oem or argo, then the
     * module count with the same 0, 1, 2, and 3-or-more mapping to the legacy models.
     */
    private Model populateLegacyModelName(int numberOfEnabledModules) {
        try {
            if (this.sfDescription == null) {
                throw new IllegalArgumentException("Could not lookup product in SalesForce");
            } else if (this.sfDescription.isMaestro()) {
                return Model.RBRMAESTRO;
            } else if (this.sfDescription.getBodyType().toLowerCase(Locale.ROOT).contains("oem")) {
                return Model.RBROEM;
            } else if (this.sfDescription.getBodyType().toLowerCase(Locale.ROOT).contains("argo")) {
                return Model.RBRARGO;
            } else {
                switch(numberOfEnabledModules) {
                    case 0:
                        return Model.DEFAULT;
                    case 1:
                        return Model.RBRVIRTUOSO;
                    case 2:
                        return Model.RBRDUO;
                    default:
                        return Model.RBRCONCERTO;
                }
            }
        } catch (IllegalArgumentException e) {
            LOG.error(e.getMessage());
            switch(numberOfEnabledModules) {
                case 0:
                    return Model.DEFAULT;
                case 1:
                    return Model.RBRVIRTUOSO;
                case 2:
                    return Model.RBRDUO;
                default:
                    return Model.RBRCONCERTO;
            }
        }
    }

    /**
     * Rebuilds the feature controls first, because the selected module's channels affect them. It
     * then fills the module, channel and sensor groups and relays out the tab. It returns early
     * when no module is selected, and otherwise finishes with updateLoggerType, so any change that
     * alters modules refreshes the model name.
     */
    public void updateModuleProperties() {
        this.setUpFeatureControls();
        AbstractFEModule selectedModule = this.getSelectedModule();
        if (selectedModule == null) {
            return;
        }
        this.moduleType.setText(selectedModule.getType().getTypeString());
        this.moduleAddress.setText(String.valueOf(selectedModule.getAddress()));
        this.moduleRevision.setText(String.valueOf(selectedModule.getHardwareVersion()));
        this.moduleFirmware.setText(selectedModule.getFirmwareVersionString());
        this.moduleFirmware.setForeground(selectedModule.isDeveloperVersion() ? Colours.ORANGE : Colours.BLACK);
        // The module's firmware string is copied onto its linked PCBA, so the subassembly record
        // reflects the firmware read from the module.
        if (selectedModule.getPCBA() != null) {
            selectedModule.getPCBA().setFirmwareVersion(selectedModule.getFirmwareVersionString());
        }

        int svnRev = selectedModule.getSVNRev();
        this.svn.setText(Integer.toString(svnRev));
        // A missing part number is taken from the SF channel on the same card address and split on
        // rev. For example, P100rev2 gives part P100 and revision 2; a value without rev leaves
        // the revision untouched.
        if (selectedModule.getPartNumber() == null && this.sfDescription != null) {
            Iterator partIterator = this.sfDescription.getChannels().iterator();

            while (partIterator.hasNext()) {
                SFChannel channel = (SFChannel)partIterator.next();
                if (channel.getCardAddress() == selectedModule.getAddress()) {
                    if (channel.getPartNumber() != null) {
                        String[] params = channel.getPartNumber().split("rev");
                        selectedModule.setPartNumber(params[0]);
                        if (params.length > 1) {
                            selectedModule.setPartNumberRevision(params[1]);
                        }
                    }
                    break;
                }
            }
        }

        // The display joins part and revision back with rev and shows only the part when the
        // revision is empty.
        if (selectedModule.getPartNumber() != null) {
            String part = selectedModule.getPartNumber();
            if (selectedModule.getPartNumberRevision() != null && selectedModule.getPartNumberRevision().length() > 0) {
                part = part + "rev" + selectedModule.getPartNumberRevision();
            }

            this.modulePartNumber.setText(part);
        } else {
            this.modulePartNumber.setText("");
        }

        // An empty module serial is filled from the SF channel on the same card address, and the
        // first match wins.
        if (selectedModule.getSerialNumber().isEmpty() && this.sfDescription != null) {
            Iterator serialIterator = this.sfDescription.getChannels().iterator();

            while (serialIterator.hasNext()) {
                SFChannel channel = (SFChannel)serialIterator.next();
                if (channel.getCardAddress() == selectedModule.getAddress()) {
                    selectedModule.setSerialNumber(channel.getSerialNumber());
                    break;
                }
            }
        }

        this.moduleSerialNumber.setText(selectedModule.getSerialNumber());
        this.updateChannelProperties();
        this.updateSensorSerialNumberDisplay(selectedModule);
        this.moduleDetailsComposite.layout();
        this.channelComp.layout();
        this.moduleDetailsComposite.getParent().layout();
        this.moduleConfigurationDisplay.update(selectedModule);
        this.getInstrumentTabComp().layout();
        this.getInstrumentTabComp().getParent().layout();
        this.updateLoggerType();
    }

    /**
     * Detaches every channel-group listener, fills the widgets from the selected module's channel,
     * and reattaches the listeners. Without this, the setText and select calls would write back
     * into the channel and send user-change notices. A null channel shows empty values and the
     * OTHER sensor type.
     */
    private void updateChannelProperties() {
        this.latency.removeModifyListener(this.latencyAndReadTimeListener);
        this.latency.removeVerifyListener(this.latencyAndReadTimeListener);
        this.readTime.removeModifyListener(this.latencyAndReadTimeListener);
        this.readTime.removeVerifyListener(this.latencyAndReadTimeListener);
        this.sensorCombo.removeSelectionListener(this.sensorTypeListener);
        this.correctionChannelType.removeSelectionListener(this.correctionChannelTypeListener);
        this.correctionChannel.removeSelectionListener(this.correctionChannelListener);
        AbstractFEModule selectedModule = this.getSelectedModule();
        L2FactoryChannel channel = selectedModule.getChannel();
        L2SensorProperty.SensorType sensorType = channel == null ? L2SensorProperty.SensorType.OTHER : channel.getSensorProperty().getSensorType();
        this.key.setText(channel == null ? "" : channel.getChannel().getKey());
        this.calibrationEquation.setText(channel == null ? "" : channel.getChannel().getCalibrationEquation());
        this.latency.setText(channel == null ? "" : Integer.toString(channel.getLatency()));
        this.readTime.setText(channel == null ? "" : Integer.toString(channel.getReadTime()));
        this.sfType.setText(sensorType.getType());
        // Ranging-capable modules show AUTOMATIC ranging and lock the read-time box, which the
        // tooltip explains. Other modules show NON_SWITCHING and allow editing.
        if (selectedModule.isCapableRanging()) {
            this.ranging.setText(L2RangingInformation.RangingMode.AUTOMATIC.getName());
            this.channelComp.setToolTipText("The readtime for a ranging channel is fixed to 350ms (in manual gain mode)");
            this.readTime.setEnabled(false);
        } else {
            this.ranging.setText(L2RangingInformation.RangingMode.NON_SWITCHING.getName());
            this.channelComp.setToolTipText(null);
            this.readTime.setEnabled(true);
        }

        // Sensor options come from Salesforce for this sensor type. With one option or none, the
        // combo is disabled and item 0 is shown; otherwise the channel's stored option is
        // selected.
        this.sensorCombo.setItems(SalesforceManager.getSensorOptions(sensorType));
        this.sensorCombo.setEnabled(this.sensorCombo.getItemCount() > 1);
        this.sensorCombo.select(this.sensorCombo.isEnabled() ? this.sensorCombo.indexOf(channel.getSensorProperty().getOption()) : 0);
        // An enabled COUNT channel turns regimes on. A disabled HYDROSTATIC_PRESSURE channel turns
        // them off and refreshes the channel table.
        if (channel != null && channel.getChannel().equals(L2ChannelKeyEnum.COUNT) && selectedModule.getChannel().isEnabled()) {
            this.getFactoryInstrument().allowRegimes(true);
        }

        if (channel != null && channel.getChannel().equals(L2ChannelKeyEnum.HYDROSTATIC_PRESSURE) && !channel.isEnabled()) {
            this.getFactoryInstrument().allowRegimes(false);
            this.channelTable.updateTable(false);
        }

        this.correctionChannelType.removeAll();
        // Correction types are the dependency types of the channel's definition. When there are
        // none, both combos show a disabled none.
        String[] dependancies = channel == null ? new String[0] : Channel.get(channel.getChannel().getKey()).getDependancyTypes();
        this.correctionChannelType.setItems(dependancies);
        if (this.correctionChannelType.getItemCount() == 0) {
            this.correctionChannelType.add("none");
            this.correctionChannel.add("none");
            this.correctionChannelType.select(0);
            this.correctionChannel.select(0);
            this.correctionChannel.setEnabled(false);
            this.correctionChannelType.setEnabled(false);
        }

        // Type 0 is selected before the address combo is filled, because
        // updateCorrectionChannelCombo reads the type's selection index.
        this.correctionChannelType.select(0);
        this.updateCorrectionChannelCombo();
        this.latency.addModifyListener(this.latencyAndReadTimeListener);
        this.latency.addVerifyListener(this.latencyAndReadTimeListener);
        this.readTime.addModifyListener(this.latencyAndReadTimeListener);
        this.readTime.addVerifyListener(this.latencyAndReadTimeListener);
        this.sensorCombo.addSelectionListener(this.sensorTypeListener);
        this.correctionChannelType.addSelectionListener(this.correctionChannelTypeListener);
        this.correctionChannel.addSelectionListener(this.correctionChannelListener);
    }

    /**
     * Serials shorter than four characters clear the sensor without a lookup. Longer serials are
     * looked up in Salesforce with the chosen model, and a lookup failure is logged and stored as
     * no sensor, which shows the error icon.
     */
    private void updateSensor() {
        AbstractFEModule selectedModule = this.getSelectedModule();
        SFSensor sensor;
        if (this.sensorSerialNumber.getText().length() < 4) {
            selectedModule.setSensor(null);
            this.updateSensorGroupDisplay(selectedModule);
        } else {
            sensor = null;

            try {
                sensor = SalesforceManager.retrieveSensor(this.sensorSerialNumber.getText(), this.sensorModel.getText());
            } catch (SalesforceException e) {
                LOG.error(e.getMessage());
            }

            selectedModule.setSensor(sensor);
            this.updateSensorGroupDisplay(selectedModule);
        }
    }

    /**
     * Sets the tooltip on both the serial box and the icon, chooses the icon from whether a sensor
     * is attached, and reports a user change.
     */
    private void updateSensorGroupDisplay(AbstractFEModule selectedModule) {
        this.sensorSerialNumber.setToolTipText(this.sensorSerialToolTip(selectedModule.getSensor()));
        this.sensorImage.setToolTipText(this.sensorSerialNumber.getToolTipText());
        this.sensorSerialNumber.setToolTipText(this.sensorSerialToolTip(selectedModule.getSensor()));
        this.sensorImage.setImage(selectedModule.getSensor() == null ? ERROR_ICON : GOOD_ICON);
        this.sensorImage.setToolTipText(this.sensorSerialNumber.getToolTipText());
        this.notifyInstrumentChangeListeners();
    }

    /**
     * Detaches both sensor listeners before setting the checkbox and serial text, because setText
     * on the serial box would otherwise start a Salesforce lookup. A module with no sensor takes
     * the sensor of the SF channel on its card address. Without a sensor, model item 0 and an
     * empty serial are shown.
     */
    protected void updateSensorSerialNumberDisplay(AbstractFEModule selectedModule) {
        this.noPressureSensorSerial.removeSelectionListener(this.sensorSerialNumberExistsListener);
        this.noPressureSensorSerial.setSelection(!selectedModule.hasSensorSerial());
        this.sensorSerialNumber.removeModifyListener(this.sensorSerialNumberListener);
        if (selectedModule.getSensor() == null && this.sfDescription != null) {
            Iterator channelIterator = this.sfDescription.getChannels().iterator();

            while (channelIterator.hasNext()) {
                SFChannel channel = (SFChannel)channelIterator.next();
                if (channel.getCardAddress() == selectedModule.getAddress()) {
                    selectedModule.setSensor(channel.getSensor());
                    break;
                }
            }
        }

        this.sensorModel.select(selectedModule.getSensor() == null ? 0 : this.sensorModel.indexOf(selectedModule.getSensor().getModel()));
        this.sensorSerialNumber.setText(selectedModule.getSensor() == null ? "" : selectedModule.getSensor().getSerialNumber());
        this.sensorSerialNumber.addModifyListener(this.sensorSerialNumberListener);
        this.noPressureSensorSerial.addSelectionListener(this.sensorSerialNumberExistsListener);
        this.updateSensorGroupDisplay(selectedModule);
    }

    public void updateTableControls() {
        this.channelTable.updateControls();
    }

    public InstrumentPage getFactoryPage() {
        return this.factoryPage;
    }

    public L2FactoryModel getFactoryInstrument() {
        return this.factoryInstrument;
    }

    public ClientL2Model getClientInstrument() {
        return this.clientInstrument;
    }

    public Composite getInstrumentTabComp() {
        return this.instrumentTabComp;
    }

    /**
     * Resets every permission to a baseline and then applies the rules of the chosen feature. The
     * baseline allows fast sampling and averaging, takes bursting and thresholding from
     * capability, and clears tide, wave and regimes. It then derives the period limit, storage
     * rate and rate list from the feature and copies the checkbox states into the model.
     */
    protected void setFactoryInstrumentSettings() {
        SubSecondPeriod selectedFastestRate = SamplingFeature.get(this.samplingFeatureCombo.getText()).getFastestPeriod();
        this.getFactoryInstrument().allowFastSampling(true);
        this.getFactoryInstrument().allowFastAveraging(true);
        this.getFactoryInstrument().allowAveraging(true);
        this.getFactoryInstrument().allowWave(false);
        this.getFactoryInstrument().allowFastWave(false);
        this.getFactoryInstrument().allowTide(false);
        this.getFactoryInstrument().allowFastTide(false);
        this.getFactoryInstrument().allowBursting(this.getFactoryInstrument().isCapableBursting());
        this.getFactoryInstrument().allowFastBursting(this.getFactoryInstrument().isCapableFastBursting());
        this.getFactoryInstrument().allowThresholding(this.getFactoryInstrument().isCapableThresholding());
        if (this.isGen3Instrument()) {
            this.getFactoryInstrument().allowDirectionalSampling(this.getFactoryInstrument().isCapableDirectionalSampling());
        }

        this.getFactoryInstrument().allowRegimes(false);
        // Tide keeps tide permissions and turns off bursting, averaging and thresholding. Gen3
        // also loses directional sampling, and legacy instruments lose fast sampling.
        if (!this.samplingFeatureCombo.getText().equals(TIDE16_CHECK_LABEL) && !this.samplingFeatureCombo.getText().equals(TIDE6_CHECK_LABEL)) {
            // Wave allows both wave and tide, with the same bursting, averaging and thresholding
            // cuts as tide. Directional sampling is turned off only on Gen3.
            if (!this.samplingFeatureCombo.getText().equals(WAVE16_CHECK_LABEL) && !this.samplingFeatureCombo.getText().equals(WAVE6_CHECK_LABEL)) {
                // NONE2, the Gen3 entry, keeps fast sampling but turns off directional sampling
                // and bursting. NONE, the legacy entry, turns off fast sampling, fast averaging
                // and bursting.
                if (this.samplingFeatureCombo.getText().equals(NONE2_CHECK_LABEL)) {
                    this.getFactoryInstrument().allowDirectionalSampling(false);
                    this.getFactoryInstrument().allowBursting(false);
                    this.getFactoryInstrument().allowFastBursting(false);
                } else if (this.samplingFeatureCombo.getText().equals(NONE_CHECK_LABEL)) {
                    this.getFactoryInstrument().allowFastSampling(false);
                    this.getFactoryInstrument().allowFastAveraging(false);
                    this.getFactoryInstrument().allowBursting(false);
                    this.getFactoryInstrument().allowFastBursting(false);
                }
            } else {
                this.getFactoryInstrument().allowWave(true);
                this.getFactoryInstrument().allowFastWave(true);
                this.getFactoryInstrument().allowTide(true);
                this.getFactoryInstrument().allowFastTide(true);
                this.getFactoryInstrument().allowBursting(false);
                this.getFactoryInstrument().allowFastBursting(false);
                this.getFactoryInstrument().allowAveraging(false);
                this.getFactoryInstrument().allowFastAveraging(false);
                this.getFactoryInstrument().allowThresholding(false);
                if (this.isGen3Instrument()) {
                    this.getFactoryInstrument().allowDirectionalSampling(false);
                }
            }
        } else {
            this.getFactoryInstrument().allowTide(true);
            this.getFactoryInstrument().allowFastTide(true);
            this.getFactoryInstrument().allowBursting(false);
            this.getFactoryInstrument().allowFastBursting(false);
            this.getFactoryInstrument().allowAveraging(false);
            this.getFactoryInstrument().allowFastAveraging(false);
            this.getFactoryInstrument().allowThresholding(false);
            if (this.isGen3Instrument()) {
                this.getFactoryInstrument().allowDirectionalSampling(false);
            } else {
                this.getFactoryInstrument().allowFastSampling(false);
            }
        }

        // The feature's fastest period becomes the user period limit. Its samples per second are
        // recorded in the SF record as the fastest storage rate, and the supported rates are those
        // up to that period.
        this.getFactoryInstrument().setUserPeriodLimit(selectedFastestRate.getPeriod());
        this.getFactoryInstrument().getSFDescription().setFastestStorageRate(selectedFastestRate.getSamplesPerSecond());
        this.getFactoryInstrument().setSupportedSamplingRates(SubSecondPeriod.getFastRates(selectedFastestRate));
        if (this.getFactoryInstrument().isCapableWifi()) {
            this.getFactoryInstrument().allowWifi(this.wifiFeatureButton.getSelection());
        }

        if (this.getFactoryInstrument().isCapableTwistActivation()) {
            this.getFactoryInstrument().allowTwistActivation(this.twistActivationFeatureButton.getSelection());
        }

        // On legacy instruments, regimes and directional sampling follow their checkboxes when the
        // hardware is capable. The channel table is redrawn because regimes change what it shows.
        if (!this.isGen3Instrument()) {
            if (this.getFactoryInstrument().isCapableRegimes()) {
                this.getFactoryInstrument().allowRegimes(this.regimesFeatureButton.getSelection());
                this.channelTable.updateTable(false);
            }

            if (this.getFactoryInstrument().isCapableDirectionalSampling()) {
                this.getFactoryInstrument().allowDirectionalSampling(this.directionalSamplingFeatureButton.getSelection());
            }
        }

        // The change notice goes out before updateLoggerType, which recomputes the model from the
        // new permissions and sends its own notice.
        this.getFactoryInstrument().notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
        this.updateLoggerType();
    }

    /**
     * Listener for the setup and hold spinners. Its modify handler writes both values to the
     * model's aux settings.
     */
    private class SpinnerListener implements ModifyListener, VerifyListener {
        public void modifyText(ModifyEvent event) {
            // Setup and hold are both rewritten on any change to either spinner; a cleared spinner
            // keeps its last value.
            if (!InstrumentTab.this.serialAux1SetupTextBox.getText().isEmpty()) {
                InstrumentTab.this.getFactoryInstrument().getSerialAuxSettings().setSetup(Integer.parseInt(InstrumentTab.this.serialAux1SetupTextBox.getText()));
            }
            if (!InstrumentTab.this.serialAux1HoldTextBox.getText().isEmpty()) {
                InstrumentTab.this.getFactoryInstrument().getSerialAuxSettings().setHold(Integer.parseInt(InstrumentTab.this.serialAux1HoldTextBox.getText()));
            }
            InstrumentTab.this.getFactoryInstrument().notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
        }

        /**
         * Rejects everything by default, then allows deletions that keep at least one character
         * and digits that keep the value between 10 and 120000. The modify listener is detached
         * during the check and reattached at the end.
         */
        public void verifyText(VerifyEvent event) {
            ((Text)event.widget).removeModifyListener(this);
            event.doit = false;
            char newchar = event.character;
            String string = ((Text)event.widget).getText();
            String selectedText = ((Text)event.widget).getSelectionText();
            // Backspace or delete without a selection is allowed only when two or more characters
            // remain, so 5 cannot be emptied but 50 can become 5. With a selection, it is allowed
            // only when some text survives.
            if (newchar == '\b' || newchar == 127) {
                if (selectedText.length() == 0) {
                    if (string.length() >= 2) {
                        event.doit = true;
                    }
                } else if (string.length() - selectedText.length() > 0) {
                    event.doit = true;
                }
            }

            // Builds the text the edit would produce and range-checks it. Typing 0 after 1200
            // gives 12000, which is accepted; typing 0 after 120000 gives 1200000, which is
            // rejected.
            if (Character.isDigit(newchar)) {
                String end = string.substring(event.end);
                String start = string.substring(0, event.start);
                String newString = start + newchar + end;
                if (newString.length() > 0) {
                    Integer value = Integer.parseInt(newString);
                    if (value <= 120000 && value >= 10) {
                        event.doit = true;
                    }
                }
            }

            ((Text)event.widget).addModifyListener(this);
        }
    }

    private class SerialNumberTextListener implements TraverseListener {
        /**
         * Accepts 0 to 999999, the range that fits six digits, and rejects anything non-numeric.
         */
        private boolean isValidSerial(String serial) {
            try {
                return Integer.parseInt(serial) >= 0 && Integer.parseInt(serial) < 1000000;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        /**
         * Strips RBR and line breaks from the box, then pads a valid serial to six digits, so
         * RBR42 becomes 000042. It stores the serial, reloads the SF details and repopulates the
         * tab. The change notice is sent even when the serial is invalid.
         */
        public void keyTraversed(TraverseEvent e) {
            String serial = InstrumentTab.this.serialNumberTextBox.getText().replaceAll("RBR|\r|\n", "");
            if (this.isValidSerial(serial)) {
                serial = String.format("%06d", Integer.parseInt(serial));
                InstrumentTab.this.getFactoryInstrument().setSerialID(serial);
                InstrumentTab.this.getFactoryInstrument().reloadSFDetails();
                InstrumentTab.this.finishPopulate();
            }

            InstrumentTab.this.getFactoryInstrument().notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
        }
    }

    /**
     * Keystroke filter for the instrument serial. Digits pass until the box holds six characters;
     * after that, typing needs a selection to replace. Backspace and delete are always allowed.
     */
    private static class SerialNumberTextBoxListener implements VerifyListener {
        public void verifyText(VerifyEvent event) {
            event.doit = false;
            char newchar = event.character;
            String string = ((Text)event.widget).getText();
            if (Character.isDigit(newchar)) {
                event.doit = true;
            }

            String selectedText = ((Text)event.widget).getSelectionText();
            // Example: with 123456 and nothing selected, typing 7 is rejected. With 56 selected,
            // typing 7 replaces it and gives 12347.
            if (string.length() >= 6 && selectedText.length() == 0) {
                event.doit = false;
            }

            if (newchar == '\b') {
                event.doit = true;
            }

            if (newchar == '\b' || newchar == 127) {
                event.doit = true;
            }

            if (!string.contains(".") && newchar == '.') {
                event.doit = false;
            }

        }
    }

    /**
     * Stores the chosen serial mode and re-evaluates the aux widgets, since only RS232 keeps aux
     * settings.
     */
    private class SerialModeListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            InstrumentTab.this.getFactoryInstrument().setSerialMode(L2SerialMode.getMode(InstrumentTab.this.serialModeCombo.getText()));
            InstrumentTab.this.setupAuxWidgets();
            InstrumentTab.this.notifyInstrumentChangeListeners();
        }
    }

    /**
     * Stores the sleep state parsed from the lower-case combo text and reports a user change.
     */
    private class SerialAux1SleepComboListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            InstrumentTab.this.getFactoryInstrument().getSerialAuxSettings().setSleep(SleepState.getState(InstrumentTab.this.serialAux1SleepCombo.getText()));
            InstrumentTab.this.getFactoryInstrument().notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
        }
    }

    /**
     * Stores the aux enable state and lets the four aux parameter widgets follow the checkbox.
     */
    private class SerialAux1EnableButtonListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            InstrumentTab.this.getFactoryInstrument().getSerialAuxSettings().setState(InstrumentTab.this.serialAux1EnableButton.getSelection());
            InstrumentTab.this.serialAux1ActiveCombo.setEnabled(InstrumentTab.this.serialAux1EnableButton.getSelection());
            InstrumentTab.this.serialAux1SleepCombo.setEnabled(InstrumentTab.this.serialAux1EnableButton.getSelection());
            InstrumentTab.this.serialAux1SetupTextBox.setEnabled(InstrumentTab.this.serialAux1EnableButton.getSelection());
            InstrumentTab.this.serialAux1HoldTextBox.setEnabled(InstrumentTab.this.serialAux1EnableButton.getSelection());
            InstrumentTab.this.getFactoryInstrument().notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
        }
    }

    /**
     * Stores the active state parsed from the lower-case combo text and reports a user change.
     */
    private class SerialAux1ActiveComboListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            InstrumentTab.this.getFactoryInstrument().getSerialAuxSettings().setActive(ActiveState.getState(InstrumentTab.this.serialAux1ActiveCombo.getText()));
            InstrumentTab.this.getFactoryInstrument().notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
        }
    }

    /**
     * Writes the chosen sensor option into the selected module's channel sensor property.
     */
    private class SensorTypeListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            AbstractFEModule selectedModule = InstrumentTab.this.getSelectedModule();
            selectedModule.getChannel().getSensorProperty().setOption(InstrumentTab.this.sensorCombo.getText());
            InstrumentTab.this.notifyInstrumentChangeListeners();
        }
    }

    /**
     * Fires on every edit of the sensor serial, so each keystroke after the third starts a
     * Salesforce lookup.
     */
    private class SensorSerialNumberListener implements ModifyListener {
        public void modifyText(ModifyEvent event) {
            InstrumentTab.this.updateSensor();
        }
    }

    /**
     * The checkbox means the module has no sensor serial, so the stored flag is its inverse.
     * Nothing happens when no module is selected.
     */
    private class SensorSerialNumberExistsListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            AbstractFEModule selectedModule = InstrumentTab.this.getSelectedModule();
            if (Objects.nonNull(selectedModule)) {
                selectedModule.setHasSensorSerial(!InstrumentTab.this.noPressureSensorSerial.getSelection());
                InstrumentTab.this.notifyInstrumentChangeListeners();
            }

        }
    }

    /**
     * Changing the sensor model repeats the lookup with the current serial.
     */
    private class SensorModelListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            InstrumentTab.this.updateSensor();
        }
    }

    /**
     * Maestro affects the derived model name, so the name is recomputed after the flag is stored.
     */
    private class MaestroListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            InstrumentTab.this.sfDescription.setIsMaestro(InstrumentTab.this.isMaestro.getSelection());
            InstrumentTab.this.notifyInstrumentChangeListeners();
            InstrumentTab.this.updateLoggerType();
        }
    }

    /**
     * Writes latency or read time to the selected module's channel, depending on which box
     * changed, and reports a user change.
     */
    private class LatencyAndReadTimeListener implements ModifyListener, VerifyListener {
        public void modifyText(ModifyEvent event) {
            AbstractFEModule selectedModule = InstrumentTab.this.getSelectedModule();
            if (event.widget.equals(InstrumentTab.this.latency)) {
                selectedModule.getChannel().setLatency(Integer.parseInt(InstrumentTab.this.latency.getText()));
            } else if (event.widget.equals(InstrumentTab.this.readTime)) {
                selectedModule.getChannel().setReadTime(Integer.parseInt(InstrumentTab.this.readTime.getText()));
            }

            InstrumentTab.this.notifyInstrumentChangeListeners();
        }

        /**
         * Allows only digits, backspace and delete, so the boxes hold non-negative integers. The
         * modify listener is detached during the check and reattached at the end.
         */
        public void verifyText(VerifyEvent event) {
            ((Text)event.widget).removeModifyListener(this);
            event.doit = false;
            char newchar = event.character;
            if (Character.isDigit(newchar)) {
                event.doit = true;
            }

            if (newchar == '\b') {
                event.doit = true;
            }

            if (newchar == '\b' || newchar == 127) {
                event.doit = true;
            }

            if (newchar == '.') {
                event.doit = false;
            }

            ((Text)event.widget).addModifyListener(this);
        }
    }

    /**
     * Every feature checkbox re-runs the whole permission calculation.
     */
    private class FeatureListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            InstrumentTab.this.setFactoryInstrumentSettings();
        }
    }

    /**
     * Stores the chosen FE baud, one of the three fixed values, and reports a user change.
     */
    private class FEBaudComboListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            String baud = InstrumentTab.this.feBaudCombo.getItem(InstrumentTab.this.feBaudCombo.getSelectionIndex());
            InstrumentTab.this.getFactoryInstrument().setFEBaud(Integer.parseInt(baud));
            InstrumentTab.this.getFactoryInstrument().notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
        }
    }

    /**
     * Switching the correction type refills the address combo for that type.
     */
    private class CorrectionChannelTypeListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            InstrumentTab.this.updateCorrectionChannelCombo();
        }
    }

    /**
     * Stores the chosen address in the slot of the current correction type. The none item fails to
     * parse, so that slot keeps its earlier value.
     */
    private class CorrectionChannelListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            AbstractFEModule selectedModule = InstrumentTab.this.getSelectedModule();
            int[] correctionChannelAddresses = selectedModule.getChannel().getCorrectionChannelAddress();
            int selection = -1;

            try {
                selection = Integer.parseInt(InstrumentTab.this.correctionChannel.getText());
                correctionChannelAddresses[InstrumentTab.this.correctionChannelType.getSelectionIndex()] = selection;
            } catch (NumberFormatException e1) {
            }

            selectedModule.getChannel().setCorrectionChannelAddress(correctionChannelAddresses);
            InstrumentTab.this.notifyInstrumentChangeListeners();
        }
    }

    /**
     * The body type decides OEM and Argo models, so the module view and model name are refreshed
     * after storing it.
     */
    private class BodyTypeDropDownListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            InstrumentTab.this.sfDescription.setBodyType(InstrumentTab.this.bodyDropDown.getItem(InstrumentTab.this.bodyDropDown.getSelectionIndex()));
            InstrumentTab.this.updateModuleProperties();
        }
    }

    /**
     * Stores the chosen serial connection speed and reports a user change.
     */
    private class BaudDropDownListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            String baud = InstrumentTab.this.baudRateDropDown.getItem(InstrumentTab.this.baudRateDropDown.getSelectionIndex());
            InstrumentTab.this.getFactoryInstrument().setSerialConnectionSpeed(Integer.parseInt(baud));
            InstrumentTab.this.getFactoryInstrument().notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
        }
    }

    /**
     * Stores the chosen end-cap in the SF record and refreshes the module view and model name.
     */
    private class BatteryEndCapDropDownListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            InstrumentTab.this.sfDescription.setBatteryEndCap(InstrumentTab.this.batteryEndCap.getItem(InstrumentTab.this.batteryEndCap.getSelectionIndex()));
            InstrumentTab.this.updateModuleProperties();
        }
    }
}
