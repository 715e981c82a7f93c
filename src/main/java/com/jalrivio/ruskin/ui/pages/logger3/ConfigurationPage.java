/*
 * Builds and drives an Eclipse Forms configuration page for a connected logging instrument, where
 * every widget reads from and writes to the inherited instrument model. createFormContent lays out
 * a firmware banner, then three columns (schedule and power; sampling and gating; options and
 * channel groups), then a button row, an optional factory section and a feedback label; widgets
 * for features the instrument lacks are never created and their fields stay null. populate()
 * copies model values into the widgets, detaching each listener while it selects so that the
 * programmatic change is not written back, and it ends with update(). update() refreshes the
 * cached memory, clock and state values and then queues all enablement and canvas work on the UI
 * thread through asyncExec; model property changes reach it through propertyChange. Blocking
 * instrument calls such as valve moves, UV switching and clock sync run in Jobs or a thread and
 * hand their results back to the display with asyncExec.
 */
package com.jalrivio.ruskin.ui.pages.logger3;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.instrument.interfaces.IResourcePage;
import com.jalrivio.ruskin.ui.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.pages.logger3.uv.UVScheduleControlWidget;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.InstrumentPermissionUpdateEvent;
import com.jalrivio.ruskin.common.events.logger.LoggerInterrogationFinishedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.instrument.factory.CalibrationMode;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.configuration.json.JSONFileSaveDialog;
import com.jalrivio.ruskin.data.configuration.json.model.Deployment;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger3.valve.ValveParameters;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.http.RestClient;
import com.jalrivio.ruskin.http.RestClientException;
import com.jalrivio.ruskin.ui.SamplingModeLabel;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.dialogs.AppendDownloadDialog;
import com.jalrivio.ruskin.ui.instrument.factory.listeners.ValidateCalibrationListener;
import com.jalrivio.ruskin.ui.listeners.FirmwareUpdateListener;
import com.jalrivio.ruskin.ui.listeners.PageResizeListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.L2EnableListener;
import com.jalrivio.ruskin.ui.logger2.ParameterCheck;
import com.jalrivio.ruskin.ui.pages.logger3.uv.UVContinuousSamplingComposite;
import com.jalrivio.ruskin.ui.pages.logger3.uv.UVPowerOptions;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.Time;
import com.jalrivio.ruskin.ui.widgets.builders.ButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CheckButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.SpinnerBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * The inherited instrument model is the single source of truth: listeners write user choices into
 * it, and populate() and update() read it back. The constructor registers this page for the
 * model's property changes and dispose() removes it, so every model change between those two calls
 * arrives at propertyChange and triggers a full update(). For that reason most update helpers
 * return early when their feature's widget was never created.
 */
public class ConfigurationPage extends L2FormPage implements IResourcePage, IPropertyChangeListener
{
    /**
     * Label texts are read once from the localization bundle when the class loads. Some serve more
     * than their name suggests: NO_GATING_BUTTON_LABEL is also the "none" entry of the realtime
     * link combo, and the start-logging messages explain why the start date widgets are replaced
     * by a label.
     */
    private static final String UPDATE_BUTTON_LABEL = Messages.InformationPage_UPDATE_BUTTON_LABEL;
    private static final String POWER_CONSUMPTION_COLLAPSIBLE_COMPOSITE_HEADING = Messages.ConfigurationPage_POWER_CONSUMPTION_COLLAPSIBLE_COMPOSITE_HEADING;
    private static final String POWER_CONSUMPTION_ACTIVE_POWER_LABEL = Messages.ConfigurationPage_POWER_CONSUMPTION_ACTIVE_POWER_LABEL;
    private static final String POWER_CONSUMPTION_ACTIVE_TIME_LABEL = Messages.ConfigurationPage_POWER_CONSUMPTION_ACTIVE_TIME_LABEL;
    private static final String POWER_CONSUMPTION_SLEEP_POWER_LABEL = Messages.ConfigurationPage_POWER_CONSUMPTION_SLEEP_POWER_LABEL;
    private static final String POWER_CONSUMPTION_SLEEP_POWER_NOT_AVAILABLE_LABEL = Messages.ConfigurationPage_POWER_CONSUMPTION_SLEEP_POWER_NOT_AVAILABLE_LABEL;
    /**
     * Icon painted beside the battery-limited day count in the end-time bar. It comes from the
     * plugin's shared image registry, and the page never disposes it.
     */
    private static final Image BATTERY_IMAGE = Activator.getDefault().getImageRegistry().get("icons/buttons/duracell.png");//$NON-NLS-1$
    private static final String BATTERY_LABEL = Messages.ConfigurationPage_BATTERY_LABEL;
    private static final String BUTTON_LABEL_EXTENDED_BATTERY_ENDCAP = Messages.L3ConfigurationPage_BUTTON_LABEL_EXTENDED_BATTERY_ENDCAP;
    private static final String BUTTON_LABEL_CONFIGURE_SSM = Messages.L3ConfigurationPage_CONFIGURE_SSM;
    private static final String CANCEL_DOWNLOAD_LABEL = Messages.ConfigurationPage_CANCEL_DOWNLOAD_LABEL;
    private static final String CLOCK_LABEL = Messages.ConfigurationPage_CLOCK_LABEL;
    private static final String DEPLOYMENT_ALLOWED_TOOLTIP = Messages.L2SetupTab_DEPLOYMENT_ALLOWED_TOOLTIP;
    private static final String DEPLOYMENT_DENIED_TOOLTIP = Messages.L2SetupTab_DEPLOYMENT_DENIED_TOOLTIP;
    private static final String DOWNLOAD_ACCUMULATING_LABEL = Messages.ConfigurationPage_DOWNLOAD_ACCUMULATING_LABEL;
    private static final String DOWNLOAD_LABEL = Messages.InstrumentDownloadPage_DOWNLOAD;
    private static final String DOWNLOAD_REMAINING_LABEL = Messages.ConfigurationPage_DOWNLOAD_REMAINING_LABEL;
    private static final String END_LABEL = Messages.ConfigurationPage_END_LABEL;
    private static final String ENDTIME_TOOLTIP = Messages.ConfigurationPage_ENDTIME_TOOLTIP;
    private static final String EXTERNAL_LABEL = Messages.ConfigurationPage_EXTERNAL_LABEL;
    private static final String FRESH_BATTERY_LABEL = Messages.ConfigurationPage_FRESH_BATTERY_LABEL;
    private static final String FRESH_BATTERY_TOOLTIP = Messages.ConfigurationPage_FRESH_BATTERY_TOOLTIP;
    private static final String GATE_LABEL = Messages.ConfigurationPage_GATE_LABEL;
    private static final String GATED_LABEL = Messages.ConfigurationPage_GATED_LABEL;
    private static final String LOCAL_SYNC_LABEL = Messages.ConfigurationPage_LOCAL_SYNC_LABEL;
    private static final Logger LOG = Logger.getLogger(ConfigurationPage.class);
    /**
     * Icon painted beside the memory-limited day count in the end-time bar, taken from the same
     * registry as BATTERY_IMAGE.
     */
    private static final Image MEMORY_IMAGE = Activator.getDefault().getImageRegistry().get("icons/buttons/hardware_chip_16.png");//$NON-NLS-1$
    private static final String MEMORY_USED_LABEL = Messages.ConfigurationPage_MEMORY_USED_LABEL;
    private static final String MOBILE_STORAGE_OPTION_LABEL = Messages.ConfigurationPage_MOBILE_STORAGE_OPTION_LABEL;
    private static final String MODE_LABEL = Messages.ConfigurationPage_MODE_LABEL;
    private static final String NO_GATING_BUTTON_LABEL = Messages.L2GatingConfigurationTabePage_NO_GATING_BUTTON_LABEL;
    private static final String NORMAL_STORAGE_OPTION_LABEL = Messages.ConfigurationPage_NORMAL_STORAGE_OPTION_LABEL;
    private static final String OPTIONS_GROUP_LABEL = Messages.ConfigurationPage_OPTIONS_GROUP_LABEL;
    private static final String POWER_GROUP_LABEL = Messages.ConfigurationPage_POWER_GROUP_LABEL;
    private static final String RANGING_GROUP_LABEL = Messages.ConfigurationPage_RANGING_PARAMETER_GROUP_LABEL;
    private static final String RANGING_SENSOR_COMBO_LABEL = Messages.L2AdvancedConfigurationTab_RANGING_SENSOR_COMBO_LABEL;
    private static final String RANGING_SENSOR_GAIN_COMBO_LABEL = Messages.L2AdvancedConfigurationTab_RANGING_SENSOR_GAIN_COMBO_LABEL;
    private static final String REALTIME_FORMAT_LABEL = Messages.ConfigurationPage_REALTIME_FORMAT_LABEL;
    private static final String REALTIME_OPTION_LABEL = Messages.ConfigurationPage_REALTIME_OPTION_LABEL;
    private static final String REVERT_SETTINGS = Messages.InstrumentSchedulePage_REVERT_SETTINGS;
    private static final String SAMPLES_LABEL = Messages.ConfigurationPage_SAMPLES_LABEL;
    private static final String SAMPLING_GROUP_LABEL = Messages.ConfigurationPage_SAMPLING_GROUP_LABEL;
    private static final String SENSOR_PARAMETER_CHANNEL_LABEL = Messages.ConfigurationPage_VOLTAGE_CHANNEL_LABEL;
    private static final String SENSOR_PARAMETER_CURRENT_DRAW_LABEL = Messages.L2AdvancedConfigurationTab_SENSOR_PARAMETER_CURRENT_DRAW_LABEL;
    private static final String SENSOR_PARAMETER_GROUP_LABEL = Messages.ConfigurationPage_VOLTAGE_PARAMETER_GROUP_LABEL;
    private static final String SERIAL_AUXILIARAY_PARAMETER_GROUP_LABEL = Messages.L3ConfigurationPage_AUXILIARY_SERIAL_PARAMERS_LABEL; 
    private static final String SENSOR_PARAMETER_LATENCY_LABEL = Messages.L2AdvancedConfigurationTab_SENSOR_PARAMETER_LATENCY_LABEL;
    private static final String SERIAL_MODE_LABEL = Messages.L2BasicConfigurationTab_SERIAL_MAODE_LABEL;
    private static final String SERIAL_MODE_TOOL_TIP = Messages.L2BasicConfigurationTab_SERIAL_MAODE_TOOL_TIP;
    private static final String SERIAL_OPTION_LABEL = Messages.ConfigurationPage_SERIAL_OPTION_LABEL;
    private static final String SERIAL_REALTIME_OPTION_LABEL = Messages.ConfigurationPage_SERIAL_REALTIME_OPTION_LABEL;
    private static final String SET_START_LOGGING_TIME_TO_NOW = Messages.InstrumentSchedulePage_START_IMMEDIATELY_TOOL_TIP;
    private static final String START_LABEL = Messages.ConfigurationPage_START_LABEL;
    private static final String START_LOGGING = Messages.InstrumentSchedulePage_START_LOGGING;
    private static final String START_NOW_LABEL = Messages.ConfigurationPage_START_NOW_LABEL;
    private static final String STATUS_LABEL = Messages.ConfigurationPage_STATUS_LABEL;
    private static final String STOP_LOGGING = Messages.InstrumentSchedulePage_STOP_LOGGING;
    private static final String STORAGE_DISABLED_LABEL = Messages.ConfigurationPage_STORAGE_DISABLED_LABEL;
    private static final String STORAGE_OPTION_LABEL = Messages.ConfigurationPage_STORAGE_OPTION_LABEL;
    private static final String TIME_SYNC_LOCAL_TOOLTIP = Messages.InstrumentSchedulePage_SYNC_CLOCK_TOOL_TIP;
    private static final String TIME_SYNC_UTC_TOOLTIP = Messages.L2ScheduleTab_TIME_SYNC_UTC_LABEL;
    private static final String TWIST_ACTIVATION_BUTTON_LABEL = Messages.L2GatingConfigurationTabePage_TWIST_ACTIVATION_BUTTON_LABEL;
    private static final String TWISTACTIVATION_STARTLOGGING_MESSAGE = Messages.L2ScheduleTab_TWISTACTIVATION_ENDLOGGING_MESSAGE;
    private static final String THRESHOLDING_STARTLOGGING_MESSAGE = Messages.L2ScheduleTab_THRESHOLDING_ENDLOGGING_MESSAGE;
    private static final String USB_REALTIME_OPTION_LABEL = Messages.ConfigurationPage_USB_REALTIME_OPTION_LABEL;
    private static final String USE_LAST_SETUP_LABEL = Messages.L2SetupTab_USE_LAST_SETUP_LABEL;
    private static final String UTC_SYNC_LABEL = Messages.ConfigurationPage_UTC_SYNC_LABEL;
    private static final String VOLTAGE_LATENCY_INPUT_LESS_THAN_MIN_LABEL = Messages.ConfigurationPage_VOLTAGE_LATENCY_INPUT_LESS_THAN_MIN_LABEL;
    private static final String VOLTAGE_LATENCY_INPUT_MORE_THAN_MAX_LABEL = Messages.ConfigurationPage_VOLTAGE_LATENCY_INPUT_MORE_THAN_MAX_LABEL;
    private static final String WET_SWITCH_BUTTON_LABEL = Messages.ConfigurationPage_WET_SWITCH_BUTTON_LABEL;
    private static final String WET_SWITCH_TOOLTIP = Messages.ConfigurationPage_WET_SWITCH_TOOLTIP;
    private static final String WETSWITCH_STARTLOGGING_MESSAGE = Messages.L3ConfigurationPage_WETSWITCH_SCHEDULE_BLOCKED_MESSAGE;
    private static final String THRESHOLDING_BUTTON_LABEL = Messages.L2GatingConfigurationTabePage_THRESHOLDING_BUTTON_LABEL;
    private static final String PAROS_CHANNEL_PARAMETERS_LABEL = Messages.L3ConfigurationPage_BPR_PARAMERS_LABEL;
    private static final String WIFI_OPTION_LABEL = Messages.ConfigurationPage_WIFI_OPTION_LABEL;
    private static final String INSTRUMENT_IS_NOT_CONFIGURED_WITH_WI_FI = Messages.ConfigurationPage_INSTRUMENT_IS_NOT_CONFIGURED_WITH_WI_FI;
    private static final String VALVE_CONTROL_GROUP_LABEL = Messages.ConfigurationPage_VALVE_CONTROL_GROUP_LABEL;
    private static final String SAMPLING_PAUSE = Messages.ConfigurationPage_PAUSE_BUTTON_LABEL;
    private static final String SAMPLING_RESUME = Messages.ConfigurationPage_RESUME_BUTTON_LABEL;
    private static final String UV_FOULING_CONTROL_GROUP_LABEL = Messages.ConfigurationPage_UV_FOULING_CONTROL_GROUP_LABEL;
    private static final String UPDATE_FW_BUTTON_TOOLTIP = Messages.UnsupportedL2PropertyPage_UPDATE_FW_BUTTON_TOOLTIP;
    private static final String UV_SCHEDULED_STARTLOGGING_MESSAGE = Messages.ConfigurationPage_UV_SCHEDULED_STARTLOGGING_MESSAGE;
    /**
     * Internal battery choices. Each item is a chemistry name, and the matching Battery object is
     * stored as widget data under that same name, so listeners recover it with getData(getText()).
     */
    private Combo batteryChemistryCombo;
    /**
     * Days the remaining battery can sustain the schedule. updateLoggingEndDateTime sets it, and
     * it is 0 when the model reports no remaining power capacity. EndTimePaintListener and
     * calculateBatterySamplesFromDuration both read it, so it must be refreshed before either of
     * them runs.
     */
    private double batteryDays;
    /**
     * Kept as a field so populateSerialWidgets can detach it while selecting the model's baud rate
     * and reattach it afterwards; this keeps that programmatic selection from being written back
     * to the model.
     */
    private final BaudRateListener baudRateListener = new BaudRateListener();
    private Composite buttonComposite;
    private Combo calibrationConfigurationSelectionCombo;

    /**
     * Alternates between 0 and 1 on each memory canvas repaint outside Windows;
     * MemoryPaintListener sets the samples tooltip only when the value is 0.
     */
    private int canvasRedrawCalls = 0;
    
    /**
     * Vertical text position used by all three painted bars; ScreenUtils computes it once per
     * page.
     */
    private int stringVerticalOffset = ScreenUtils.getStringVerticalOffset(3, 0, -3, 4);
    /**
     * Vertical icon position used when the end-time bar draws its memory and battery icons.
     */
    private int imageVerticalOffset = ScreenUtils.getImageVerticalOffset(3, 4);
    private Label clockLabel;
    private Button downloadButton;
    private Button enableInstrumentButton;
    private Button pauseResumeButton;
    /**
     * Shows only the date of the estimated logging end; updateLoggingEndTimeWidgets rewrites it
     * after every end-time recalculation.
     */
    private Label endLoggingTime; 

    /**
     * Painted by EndTimePaintListener from memoryDays and batteryDays. Its tooltip carries the
     * sample-count estimate written by updateLoggingEndTimeSampleCount.
     */
    private Canvas endTimeCanvas;
    private Button extendedBatteryEndcapButton;
    /**
     * Two-column client of the power consumption expandable section. The label rows below its
     * active power row are disposed and rebuilt by drawPowerTextWidgets.
     */
    private Composite powerWidgetLabelComposite;
    /**
     * Created once in createPowerConsumptionWidgets. The active time pair exists only while the
     * instrument's power is not always on, so activeTimeLabel may be null or disposed;
     * updatePowerValues checks for both before writing to it.
     */
    private Label activePowerLabel;
    private Label activeTimeLabel;
    private Label activeTimeText;
    private Label sleepPowerText;
    private Label sleepPowerLabel;
    private Combo externalChemistryCombo;
    /**
     * One instance is added to both the factory end date picker and the end time picker;
     * updateFactoryEndTime detaches it while it writes model values into them.
     */
    private final FactoryEndDateChangeListener factoryEndDateChangeListener = new FactoryEndDateChangeListener();
    private final RealtimeFormatListener realtimeFormatListener = new RealtimeFormatListener();
    private Button configureSSMButton;
    /**
     * The factory end date and time pickers exist only after createFactorySection has run.
     * updateFactoryWidgetState therefore tests factoryEndLoggingDate for null before touching
     * either picker or the calibration combo.
     */
    private DateTime factoryEndLoggingDate;
    private DateTime factoryEndLoggingTime;
    /**
     * Every rebuild of the start widgets ends with pack, update and reflow on this form's body so
     * the scroll area fits the new content.
     */
    private ScrolledForm form;
    private Button freshBatteryCheckBox;
    private Button freshExternalSourceCheckBox;
    /**
     * Exists only when the instrument supports gating. Index 0 is always the no-gating entry, and
     * the other entries are added only for features the instrument has. Their indices therefore
     * vary, and selections go through indexOf on the label text.
     */
    private Combo gateCombo;
    /**
     * Detached by updateGateWidgetSelection around its programmatic selection, so syncing the
     * combo to the model never re-runs a gating change.
     */
    private final SelectionAdapter gatingOptionListener = new GatingOptionListener();
    private Composite lastConfigButtonComposite;
    private final SelectionAdapter localSyncListener = new SynchroniseLocalTimeListener();
    
    /**
     * Memory in use as last read from the instrument, or 0 after a failed read.
     * canEnableDownloadButton requires it to be above 0.
     */
    private long memInUse;
    private Canvas memoryCanvas;
    /**
     * Divisor for the memory-used percentage in updateMemoryEstimateText; reread at the start of
     * populate() and update().
     */
    private long memoryCapacity;
    /**
     * Days of schedule that fit in memory. updateLoggingEndDateTime sets it, and it is compared
     * with batteryDays when the end-time bar is painted.
     */
    private double memoryDays;
    /**
     * Width of the memory bar as a percentage of the canvas, or the download progress while
     * downloading. Values above 100 make MemoryPaintListener paint a full red bar, and any nonzero
     * usage below 1% is stored as 3.
     */
    private int memoryEstimate;
    /**
     * Text drawn on the memory bar: the download countdown, the storage-disabled label, or the
     * used percentage.
     */
    private String memoryText = "";
    /**
     * Root composite of the page content, created in createFormContent. Runnables queued with
     * asyncExec test it for null or disposal first, because the page can close before they run.
     */
    private Composite parent;
    /**
     * Items read "name (index)" and follow getRangingChannels order, so the selection index is
     * also the index into that array.
     */
    private Combo rangingChannelCombo;
    /**
     * Entry 0 is the automatic mode and entry n is the channel's available gain n-1;
     * populateGainCombo writes entries in that order and GainSelectionListener reads them the same
     * way.
     */
    private Combo rangingGainCombo;        
    
    /**
     * These listeners are kept in fields so the populate methods can remove them before changing a
     * widget's contents and add the same instance back afterwards.
     */
    private final GainSelectionListener rangingGainSelectionListener = new GainSelectionListener();
    private final ThresholdingSelectionListener thresholdingSelectionListener = new ThresholdingSelectionListener();
    private final AuxiliarySerialSelectionListener auxiliarySerialSelectionListener = new AuxiliarySerialSelectionListener();
    private final ParosParameterSelectionListener parosParameterSelectionListener = new ParosParameterSelectionListener();
    private final RangingSensorSelectionListener rangingSensorSelectionListener = new RangingSensorSelectionListener();
    private final ValveControlSelectionListener valveControlSelectionListener = new ValveControlSelectionListener();
    private final UVScheduleControlSelectionListener uvScheduleControlSelectionListener = new UVScheduleControlSelectionListener();
    
    /**
     * Items are the display names of supported formats. The combo is disabled and left without a
     * listener when the instrument has no output format or offers one choice or fewer.
     */
    private Combo realtimeFormatCombo;
    /**
     * The first entry is the no-gating label and stands for no realtime output; serial and USB
     * entries follow only when the instrument supports them.
     */
    private Combo realtimeLinkCombo;
    private final SelectionAdapter realtimeOptionListener = new RealtimeOptionListener();
    private final RetrieveDeploymentListener retrieveDeploymentListener = new RetrieveDeploymentListener();
    private Button retrieveStoredConfigurationButton;
    private Button revertSettingsButton;
    /**
     * Last estimate string put on the end-time canvas tooltip. It is compared before setting, so
     * an unchanged estimate does not reset the tooltip.
     */
    private String sampleEstimates = "";
    /**
     * Sample count shown in the memory tooltip; set to 0 when storage is disabled or the
     * instrument reports a negative count.
     */
    private int samplesInMemory;
    /**
     * Host for the mode-specific sampling controls; createSamplingControls replaces its child
     * whenever the sampling mode changes.
     */
    private Composite samplingComposite;
    /**
     * Current mode-specific sampling controls. The previous instance is disposed before a new one
     * is built and again on page dispose, so only one exists at a time.
     */
    private ISamplingControl samplingControls;
    private Composite gatingComposite;
    /**
     * Widget shown under the gate combo. In this page only the thresholding widget is ever
     * assigned to it, and createGatingControls disposes the old one before building again.
     */
    private Control gatingWidget;
    /**
     * This field and the three widget fields below it stay null unless the instrument has the
     * matching feature; each populate and state method for them returns early on null.
     */
    private AuxiliarySerialWidget auxiliarySerialWidget;
    private BPRParameterWidget parosParameterWidget;
    private ValveControlWidget valveControlWidget;
    private UVScheduleControlWidget uvScheduleControlWidget;
    /**
     * BPR channel whose integration and settling times the BPR widget currently shows.
     * ParosParameterSelectionListener either edits this channel's sensor settings or switches to
     * another channel.
     */
    private L2RuskinChannel selectedParosChannel;
    private Group samplingGroup;
    /**
     * Items follow getAvailableSamplingModes order, so a selection index is also an index into
     * that list.
     */
    private Combo samplingRegimeSelector;
    
    /**
     * Restores the last stored deployment into the model and then refreshes the page from it.
     */
    private class RetrieveDeploymentListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent ev)
        {

            // Must come before populate(), which copies whatever the description now holds into
            // the widgets.
            instrument.updateDescriptionWithDeployment();
            LOG.info("Update description with deployment");
            populate();
            // Re-verifies the restored schedule so the feedback label, the enable button and the
            // end time reflect the new settings.
            updateResourceEstimates();
        }
    };

    /**
     * Maps the realtime link combo onto the model's serial and USB streaming flags.
     */
    private class RealtimeOptionListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {

            // Both flags are derived from the same combo text, so at most one becomes true and the
            // first entry clears both.
            instrument.setIsSerialStreamingEnabled(realtimeLinkCombo.getText().equals(SERIAL_REALTIME_OPTION_LABEL));
            instrument.setIsUSBStreamingEnabled(realtimeLinkCombo.getText().equals(USB_REALTIME_OPTION_LABEL));            
        }
    };

    /**
     * Writes the chosen output format into the model and refreshes the combo tooltip.
     */
    private class RealtimeFormatListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            try
            {
                // Converts the display name back to a format. If the conversion or setOutputFormat
                // throws, the model keeps its previous format and the error is only logged.
                final L2OutputFormat format = L2OutputFormat.stringToL2OuputFormat(realtimeFormatCombo.getText());
                instrument.setOutputFormat(format);
                // Regenerated after the model changes because the tooltip describes the model's
                // current format, including its estimated bytes per sample.
                realtimeFormatCombo.setToolTipText(generateRealtimeFormatComboToolTip());
            } 
            catch (RBRErrorException e1)
            {
                LOG.error(e1.getMessage());
            }
        }
    };

    /**
     * Changing the ranging channel only rebuilds the gain list for that channel; nothing is
     * written to the model until a gain is picked.
     */
    private class RangingSensorSelectionListener extends SelectionAdapter
    {
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			populateGainCombo();
		}        
    };
    
    /**
     * Writes the chosen gain entry to the selected ranging channel. Example: with available gains
     * {1, 10, 100}, index 0 sets automatic ranging and index 2 sets manual ranging with gain 10,
     * because entry n maps to gain n-1.
     */
    private class GainSelectionListener extends SelectionAdapter
    {
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			// The combo index is valid for this array because populateRangingChannels adds one
			// item per ranging channel in array order.
			final L2RuskinChannel channel = instrument.getRangingChannels()[rangingChannelCombo.getSelectionIndex()];
			
			// the first gain entry stands for automatic ranging
			if (rangingGainCombo.getSelectionIndex() == 0)
			{
				channel.setRangingAutomatic();
			}
			else
			{
				channel.setRangingManual();
				// Manual mode is set first, then the gain from the available list, with the index
				// offset by one to skip the automatic entry.
				channel.setRangingGain(channel.getRangingAvailableGains()[rangingGainCombo.getSelectionIndex() - 1]);
			}
			
			// Refreshes the estimates and widget states after the ranging change.
			update();
		}    	
    }

    /**
     * Copies the thresholding widget's four settings into the model's thresholding information
     * whenever any of them changes.
     */
    private class ThresholdingSelectionListener implements ThresholdingWidget.ParameterChangeListener
    {

        @Override
        public void parametersChanged(ThresholdingWidget.ParameterChangeEvent event)
        {
            L2ThresholdingInformation thresholding = instrument.getThresholdingInformation();
            ThresholdingWidget widget = (ThresholdingWidget)event.getSource();
            String channelText = widget.getChannel();
            // getChannelAsThresholdingOption builds channel entries as "index. name (units)", so
            // the digits before the first '.' are the 1-based channel index; "3. Temperature (C)"
            // gives 3.
            int index = Integer.parseInt(channelText.substring(0, channelText.indexOf('.')));
            
            thresholding.setChannelIndex(index);
            thresholding.setInterval(widget.getInterval().getTime());
            thresholding.setThresholdingCondition(widget.getCondition());
            thresholding.setValue(widget.getConditionValue());
        }
    }

    /**
     * Starts a clock sync to local time; synchronizeTime may ask the user before going ahead.
     */
    private class SynchroniseLocalTimeListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent ev)
        {
            synchronizeTime(ClockSync.LOCAL);
        }
    }  
    
    /**
     * Factory only: writes the end date chosen in the factory pickers to the model.
     */
    private class FactoryEndDateChangeListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent ev)
        {
            updateEndLoggingTimeFromWidget();
        }
    }
    
    /**
     * Combo items are the decimal text of the supported rates, so parsing the selected item gives
     * the rate back; "115200" becomes 115200.
     */
    class BaudRateListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            int baudRate = Integer.parseInt(serialBuadCombo.getItem(serialBuadCombo.getSelectionIndex()));
            instrument.setSerialConnectionSpeed(baudRate);
        }
    } 
    
    /**
     * Saves the auxiliary serial settings and re-verifies, so the schedule check reflects them.
     */
    private class AuxiliarySerialSelectionListener implements AuxiliarySerialWidget.ParameterChangeListener
    {

        @Override
        public void parametersChanged(AuxiliarySerialWidget.ParameterChangeEvent event)
        {
            AuxiliarySerialWidget widget = (AuxiliarySerialWidget)event.getSource();
            instrument.setSerialAuxiliarySettings(widget.getSettings());

            verify();
        }
    }
    



  /**
   * Reloads the current draw and latency for the newly selected voltage channel, then refreshes
   * the page.
   */
  private class VoltageSensorSelectionListener extends SelectionAdapter
  {

    @Override
    public void widgetSelected(SelectionEvent e)
    {
      populateVoltageChannelDetails();
      update();
    }
  }



  /**
   * Starts a clock sync to UTC; as with the local sync, synchronizeTime may ask the user first.
   */
  private class SynchroniseUTCListener extends SelectionAdapter
  {
    @Override
    public void widgetSelected(SelectionEvent event)
    {
      synchronizeTime(ClockSync.UTC);
    }
  }



  /**
   * Factory only: opens a dialog that saves the instrument description, together with the factory
   * model's descriptions, as a JSON template.
   */
  private class StoreTemplateListener extends SelectionAdapter
  {

    @Override
    public void widgetSelected(final SelectionEvent e)
    {
      // Hardware modules are set up first when that has not been done yet, so the factory
      // descriptions passed to the dialog include them.
      if (!instrument.getFactoryModel().hasSetupHWModules())
      {
        instrument.getFactoryModel().setupInterrogatedModules();
      }

      final L2Description description = instrument.getDescription();
      // A new shell parented to the active shell hosts the save dialog.
      final Shell shell = new Shell(Display.getDefault().getActiveShell());
      final JSONFileSaveDialog dialog = new JSONFileSaveDialog(shell, description,
          instrument.getFactoryModel().getDescription(), instrument.getFactoryModel().getSFDescription());
      dialog.open();
    }
  }



  /**
   * Toggles the model's start-now flag. update() then reaches updateLoggingStartDateTime, which
   * checks the box and disables the date and time pickers while start-now is set.
   */
  private class StartLoggingNowListener extends SelectionAdapter
  {
    @Override
    public void widgetSelected(SelectionEvent e)
    {
      instrument.setStartNow(!instrument.getStartNow());
      update();
    }
  }



  /**
   * Converts the selected UI text back to a serial mode and stores it.
   */
  class SerialModeListener extends SelectionAdapter
  {
    @Override
    public void widgetSelected(SelectionEvent e)
    {
      instrument.setSerialMode(L2SerialMode.getMode(serialModeCombo.getText()));
    }
  }



    /**
     * Stores the selected sampling mode and rebuilds the controls that depend on it.
     */
    private class SamplingTypeListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            // The selector was filled in getAvailableSamplingModes order, so the selection index
            // is an index into that list.
            instrument.setSamplingMode(
                        instrument.getAvailableSamplingModes()
                                    .get(((Combo) (e.getSource())).getSelectionIndex()));

            // The old mode's controls are disposed and the new mode's controls are built in the
            // same composite.
            createSamplingControls(samplingComposite);
            // Gate options depend on the mode: with regimes enabled only the no-gating entry is
            // offered.
            populateGateOptions();
        }
    }



  /**
   * Factory only: asks the model to prepare the instrument for shipment.
   */
  private class ConfigureForShipmentListener extends SelectionAdapter
  {
    @Override
    public void widgetSelected(SelectionEvent e)
    {
      instrument.configureForShipment();
    }
  }



  /**
   * Held so populateSamplingWidgets can detach it while it selects the model's mode.
   */
  private final SamplingTypeListener samplingTypeListener = new SamplingTypeListener();


	
	/** Schedule ||Start|| Group **/

	private Group scheduleGroup;


   /**
    * Boolean for recording if power composite is expaned.
    */
   private boolean isPowerCompositeExpanded = false;



    /**
     * Serial mode and Baud rate combo boxes
     */
    private Combo serialBuadCombo;


  /**
   * Serial mode choices. When the instrument has no serial mode support the combo holds a single
   * RS232 entry, and populateSerialWidgets disables it.
   */
  private Combo serialModeCombo;


  /**
   * Attached only when the instrument supports serial modes; populateSerialWidgets removes it and
   * adds it back around its selection.
   */
  private final SerialModeListener serialModeListener = new SerialModeListener();


  /**
   * True from the moment the download button is pressed until startDownload returns or the
   * download is cancelled. While it is true, updateEnableButton keeps the enable button disabled.
   */
  private boolean settingUpDownload = false;



    /**
     * The composite for logging start time and date widgets.
     */
    private Composite startDateTimeComposite;



    /**
     * The date widget for selecting the logging start day.
     */
    private DateTime startLoggingDate;



    /**
     * Label showing the start logging message.
     */
    private Label startLoggingMessage;



    /**
     * The button to make the logger start now.
     */
    private Button startLoggingNowButton;


  /**
   * One instance is shared by every start-now check box that createStartDateTimeWidgets builds,
   * since those widgets are recreated when the gating setting changes.
   */
  private final StartLoggingNowListener startLoggingNowListener = new StartLoggingNowListener();



    /**
     * The time widget for selecting the logging start time.
     */
    private DateTime startLoggingTime;


  /**
   * Cached instrument state used by most enablement checks. It is L2State.UNKNOWN when a read
   * fails, and update() and updateResourceEstimates() refresh it.
   */
  private InstrumentState state;


  /**
   * Painted by StatusPaintListener with the state's colour and message.
   */
  private Canvas statusCanvas;


  /**
   * Index 0 selects the normal RAWBIN00 format and index 1 the mobile CALBIN00 format;
   * StorageComboListener and populateStorageWidgets both rely on this order.
   */
  private Combo storageCombo;


  /**
   * Two methods set the sync buttons' enablement. populateSyncButtons disables them while logging
   * or downloading, and updateTimeSyncWidgetState enables them only while the instrument is idle;
   * whichever runs last decides.
   */
  private Button syncLocalButton;


  private Button syncUTCButton;




    /**
     * The time used when the logger is set to start now.
     */
    private long time;


  /**
   * Shows the model's schedule check text in the check's colour; updateUserFeedback fills it on
   * the UI thread.
   */
  private Label userFeedback;



    /**
     * Voltage Sensor Settings widgets
     */
    private Combo voltageChannelCombo;


  /**
   * Current draw of the selected voltage channel. VoltageCurrentTextBoxListener filters keystrokes
   * and writes accepted values to the channel.
   */
  private Text voltageChannelCurrentTextBox;


  /**
   * Latency of the selected voltage channel, from 0 to 60000 in steps of 10. Out-of-range or
   * non-numeric text turns it red and sets an explanatory tooltip.
   */
  private Spinner voltageChannelLatencySpinner;


  private final ConfigureForShipmentListener configureForShipmentListener = new ConfigureForShipmentListener();


   
   /**
    * Built during field initialization, which Java runs after the superclass constructor, so it
    * receives whatever instrument reference the superclass stored.
    */
   private final ValidateCalibrationListener validateCalibrationListener = new ValidateCalibrationListener(instrument);



  private final SelectionAdapter utcSyncListener = new SynchroniseUTCListener();


  private final StoreTemplateListener storeTemplateListener = new StoreTemplateListener();


  private final VoltageCurrentTextBoxListener voltageCurrentTextBoxListener = new VoltageCurrentTextBoxListener();


  private final VoltageLatencySpinnerListener voltageLatencySpinnerListener = new VoltageLatencySpinnerListener();


  private final VoltageSensorSelectionListener voltageSensorSelectionListener = new VoltageSensorSelectionListener();



  /**
   * Null unless the instrument can have Wi-Fi. Its items are "on" and "off", matched against
   * State.getState for the model's enablement flag.
   */
  private Combo wifiCombo;


  /**
   * Info icon beside the Wi-Fi combo. handleWifiPermissionChange shows it when Wi-Fi permission is
   * withdrawn and hides it when permission is granted.
   */
  private Label wifiWarning;


   /**
    * Button for configure instrument for shipment button.
    */
   private Button configureForShipmentButton;



  /**
   * Formats numbers to one decimal place. The constructor switches it to rounding down, so 2.96
   * formats as "2.9".
   */
  final DecimalFormat decimalFormat = new DecimalFormat("0.0");



  private final EventManager eventManager = new EventManager(this);


  


  /**
   * Reads the start date and time pickers, stores the result as the deployment start and
   * recomputes the end. All of these steps run between suppressNotifications(true) and
   * suppressNotifications(false) on the model.
   */
  private void updateStartLoggingTimeFromWidget() {
    instrument.suppressNotifications(true);
    // The pickers are read with the instrument's UTC offset, and the result is capped at the
    // latest time the logger can represent, so a chosen date beyond that becomes the maximum.
    final long start = Math.min(TimeUtils.getMaximumLoggerTime(), Time.getSwtDateTime(startLoggingDate, startLoggingTime, instrument.getOffsetFromUtc()));
    LOG.info("Setting start time: " + TimeUtils.formatInstantWithOffset(start, instrument.getOffsetFromUtc()));
    instrument.setDeploymentStartTime(start);
    // The end estimate depends on the start, so it is recomputed before the general refresh.
    updateLoggingEndDateTime();
    update();
    instrument.suppressNotifications(false);
  }



  /**
   * Factory-only counterpart of updateStartLoggingTimeFromWidget for the end time; the end is not
   * capped here.
   */
  private void updateEndLoggingTimeFromWidget() {
    instrument.suppressNotifications(true);
    // Seconds are zeroed on the picker before it is read, so the stored end falls on a whole
    // minute; 14:30:27 becomes 14:30:00.
    factoryEndLoggingTime.setSeconds(0);
    final long endtime = Time.getSwtDateTime(factoryEndLoggingDate, factoryEndLoggingTime, instrument.getOffsetFromUtc());
    instrument.setDeploymentEndTime(endtime);
    LOG.info("Factory setting end time: " + TimeUtils.formatInstantForUTC(endtime));
    updateLoggingEndDateTime();
    update();
    instrument.suppressNotifications(false);
  }



  /**
   * Moves the valve to a position chosen in the UI. It marks a manual move as in progress, which
   * stops updateValveWidgetsState from polling the position, disables further manual moves, and
   * then runs the blocking instrument call in a background Job.
   */
  public void moveValvePosition(String selectedPosition)
  {
    // The widget and the logger name positions differently, and ValveParameters converts between
    // the two.
    String loggerPosition = ValveParameters.uiPositionToLoggerPosition(selectedPosition);
    instrument.getValveParameters().setManualMoveInProgress(true, loggerPosition);
    valveControlWidget.setManualPositionAllowed(false);
    valveControlWidget.setStatus(instrument.getValveParameters().getStatus());

    // The move blocks on the instrument, so it runs off the UI thread.
    Job job = new Job("Move valve")
    {
      @Override
      protected IStatus run(IProgressMonitor monitor)
      {
        try
        {
          // The logger's reply becomes the model's current position. An instrument error is only
          // logged and run still returns OK_STATUS, so the done handler below clears the
          // in-progress flag and re-enables manual moves in either case.
          String position = instrument.moveValvePosition(loggerPosition);
          instrument.getValveParameters().setCurrentPosition(position);
        }
        catch (RBRInstrumentException e)
        {
          LOG.error(e.getMessage(), e);
        }
        return Status.OK_STATUS;
      }
    };

    // done runs on the job's thread, so the widget updates are queued on the display with
    // asyncExec.
    job.addJobChangeListener(new JobChangeAdapter()
    {
      public void done(IJobChangeEvent event)
      {
        if (event.getResult() == Status.OK_STATUS)
        {
          instrument.getValveParameters().setManualMoveInProgress(false, loggerPosition);
          Display.getDefault().asyncExec(() ->
          {
            valveControlWidget.setCurrentPosition(instrument.getValveParameters().getPosition());
            valveControlWidget.setManualPositionAllowed(true);
            valveControlWidget.setStatus(instrument.getValveParameters().getStatus());
          });
        }
      }
    });

    // Marked as a system job, so the platform does not list it in the progress UI.
    job.setSystem(true);
    job.schedule();
  }



  /**
   * Switches the UV antifouling LEDs on or off in a background Job, stores the returned status,
   * and then shows the resulting active state in the UV widget.
   */
  private void activateUVAntifouling(boolean activate)
  {
    Job job = new Job("Activate UV")
    {
      @Override
      protected IStatus run(IProgressMonitor monitor)
      {
        try
        {
          // As with valve moves, an instrument error is logged and run still returns OK_STATUS, so
          // the widget is refreshed from the model either way.
          String status = instrument.switchUVAntifoulingLeds(activate);
          instrument.getUVAntifoulingParameters().setStatus(status);
        }
        catch (RBRInstrumentException e)
        {
          LOG.error(e.getMessage(), e);
        }
        return Status.OK_STATUS;
      }
    };

    job.addJobChangeListener(new JobChangeAdapter()
    {
      public void done(IJobChangeEvent event)
      {
        if (event.getResult() == Status.OK_STATUS)
        {
          // Widget access has to happen on the UI thread, and done is called on the job's thread.
          Display.getDefault().asyncExec(() ->
          {
            uvScheduleControlWidget.setIsActive(instrument.getUVAntifoulingParameters().isActive());
          });
        }
      }
    });

    job.setSystem(true);
    job.schedule();
  }



  /**
   * Checks whether the application runs on Windows.
   */
  static public boolean isWindows()
  {
    // Used for the white backgrounds, for canvas sizing, and by MemoryPaintListener to decide how
    // often it sets the memory tooltip.
    return RuntimeOptions.isWindows();
  }



  /**
   * Builds the page for one instrument model. No widgets exist yet; createFormContent creates them
   * later.
   */
  public ConfigurationPage(final FormEditor editor, final String id, final String title,
      final ClientL2Model instrument)
  {
    super(editor, id, title, instrument);
    try
    {
      // Initial state for the enablement checks; falls back to L2State.UNKNOWN when the instrument
      // cannot be read.
      state = instrument.getInstrumentState();
    }
    catch (RBRInstrumentException e)
    {
      LOG.error(e.getMessage());
      state = L2State.UNKNOWN;
    }

    // From here on every model property change calls propertyChange and so update(); dispose()
    // removes the listener again.
    instrument.addPropertyChangeListener(this);
    // FLOOR rounding makes decimalFormat truncate instead of round, so 3.99 prints as "3.9".
    decimalFormat.setRoundingMode(RoundingMode.FLOOR);
  }



  /**
   * Releases the page's links to the model before the superclass disposes the widgets.
   */
  @Override
  public void dispose()
  {
    // Removed first so that no property change can trigger update() on widgets that are being
    // disposed.
    instrument.removePropertyChangeListener(this);
    // The mode-specific controls are disposed explicitly; samplingControls is null if populate
    // never built them.
    if (samplingControls != null)
      samplingControls.dispose();

    eventManager.dispose();
    super.dispose();
  }





  /**
   * Forces the three painted bars to repaint from the current state, memoryEstimate, memoryDays
   * and batteryDays.
   */
  private void redrawCanvases()
  {
    statusCanvas.redraw();
    memoryCanvas.redraw();
    endTimeCanvas.redraw();
  }



  /**
   * Clock sync is disabled while the instrument is logging or downloading.
   */
  private void populateSyncButtons()
  {
    syncLocalButton
        .setEnabled(!state.isEnabled() && !instrument.isDownloading());
    syncUTCButton
        .setEnabled(!state.isEnabled() && !instrument.isDownloading());
  }



  /**
   * Applies the start-now flag to the start widgets and disables the date and time pickers while
   * start-now is set.
   */
  private void populateStartTimeWidgets()
  {
    // Skipped once the gated message label has been created at any time, because the date and time
    // pickers may have been disposed since.
    if (startLoggingMessage == null)
    {
      startLoggingNowButton.setSelection(instrument.getStartNow());
      startLoggingDate
          .setEnabled(!state.isEnabled() && !instrument.isDownloading() && !instrument.getStartNow());
      startLoggingTime
          .setEnabled(!state.isEnabled() && !instrument.isDownloading() && !instrument.getStartNow());
      startLoggingNowButton
          .setEnabled(!state.isEnabled() && !instrument.isDownloading());
    }
  }



  /**
   * Memory in use as reported by the instrument, or 0 after a logged failure; a 0 keeps the
   * download button disabled.
   */
  private long getMemoryInUse()
  {
    try
    {
      return instrument.getMemoryUsed();
    }
    catch (RBRInstrumentException e)
    {
      LOG.error(e.getMessage());
    }
    return 0;
  }



  private boolean isInstrumentPowerAlwaysOn()
  {
    return instrument.isPowerAlwaysOn();
  }



  /**
   * Sets the download and use-last-setup buttons from the current state;
   * updateLastDeploymentWidgetState repeats the same deployment logic.
   */
  private void populateButtons()
  {
    Deployment deployment = instrument.getDeployment();
    // Uses memInUse and state, which populate() refreshes before calling this method.
    downloadButton.setEnabled(canEnableDownloadButton());
    // Restoring a deployment needs a stored deployment and an idle instrument.
    retrieveStoredConfigurationButton.setEnabled(deployment != null && enableWidget());
    String tooltip = deployment != null ? DEPLOYMENT_ALLOWED_TOOLTIP : DEPLOYMENT_DENIED_TOOLTIP;
    // The tooltip is set only when it changes, and it is also put on the wrapping composite.
    if ((retrieveStoredConfigurationButton.getToolTipText() == null) || !retrieveStoredConfigurationButton.getToolTipText().equals(tooltip))
    { 
      retrieveStoredConfigurationButton.setToolTipText(tooltip);
      lastConfigButtonComposite.setToolTipText(tooltip);
    }

  }



  /**
   * Refreshes the realtime, serial, Wi-Fi and storage widgets, which exist only when the
   * instrument supports option widgets.
   */
  private void populateOptionWidgets()
  {
    if (!instrument.supportsOptionWidgets())
      return;

    poplulateRealtimeWidgets();
    populateSerialWidgets();
    populateWifiWidgets();
    populateStorageWidgets();

  }



  /**
   * Copies the whole model into the widgets and then runs update(). The order matters:
   * memoryCapacity and memInUse are read first because populateButtons and the memory text depend
   * on them.
   */
  @Override
  public void populate()
  {
    // There is nothing to populate before createFormContent has built parent, after parent is
    // disposed, or while the page is inactive.
    if (parent.isDisposed() || !isActive())
      return;

    memoryCapacity = instrument.getMemoryCapacity();
    memInUse = getMemoryInUse();
    // The start and end widgets are refreshed asynchronously on the UI thread, so their effects
    // can land after the synchronous steps below.
    updateLoggingStartDateTime();
    updateLoggingEndDateTime();
    redrawCanvases();
    updateEnableButton();
    populateSyncButtons();
    populateStartTimeWidgets();
    populateButtons();
    populateSamplingWidgets();
    populateOptionWidgets();
    updateGateWidgetSelection();
    populatePowerWidgets();
    populateRangingChannels();
    populateVoltageChannels();
    populateAuxiliarySerialDetails();
    populateParosChannelParameters();
    populateValveControlDetails();
    // Finishes with a full refresh of the state-dependent enablement and the estimates.
    update();
  }



  /**
   * Any model property change refreshes the whole page. update() brackets its own model reads with
   * suppressNotifications(true) and suppressNotifications(false).
   */
  @Override
  public void propertyChange(PropertyChangeEvent event)
  {
    update();
  }




  @Override
  public void updatedSamplingPeriod()
  {
  }



  /**
   * Sets the text and enablement of the start/stop button from the cached state and the model
   * flags, then refreshes the pause button and lays out the button row again. The cases are tested
   * in order and the first match wins: simulated; a download being set up, or downloading while
   * not logging; erasing or writing parameters; logging; otherwise the schedule check decides.
   */
  public void updateEnableButton()
  {
    // Called both while the widgets are being built and from asynchronous refreshes, so the button
    // may not exist yet or may already be disposed.
    if ((enableInstrumentButton == null) || enableInstrumentButton.isDisposed())
      return;

    // A simulated instrument can never be started from this page.
    if (instrument.isSimulated())
    {
      enableInstrumentButton.setText(START_LOGGING);
      enableInstrumentButton.setEnabled(false);
      updatePauseResumeWidgets();
      return;
    }

    // While a download is being set up, or while downloading and not logging, the button is
    // disabled but keeps the label that matches the state.
    if (settingUpDownload || (!state.isEnabled() && instrument.isDownloading()))
    {
      enableInstrumentButton.setEnabled(false);
      enableInstrumentButton.setText(state.isEnabled() ? STOP_LOGGING : START_LOGGING);

    }
    else if (state.isErasing() || instrument.isWritingParameters())
    {
      // Erasing or writing parameters disables the button and shows STOP_LOGGING.
      enableInstrumentButton.setEnabled(false);
      enableInstrumentButton.setText(STOP_LOGGING);
    }
    else
    {
      // Logging can always be stopped.
      if (state.isEnabled())
      {
        enableInstrumentButton.setEnabled(true);

        enableInstrumentButton.setText(STOP_LOGGING);
      }
      else
      {
        // Whether logging can start depends on the schedule check that verify() computed.
        ParameterCheck checkvalue = instrument.getScheduleCheckValue();
        // FORBIDDEN, ERROR and UNKNOWN schedules block starting. OKAY, WARNING and any other
        // value allow it.
        switch (checkvalue)
        {
          case FORBIDDEN:
          case ERROR:
          case UNKNOWN:
            enableInstrumentButton.setEnabled(false);
            break;
          case OKAY:
          default:
            enableInstrumentButton.setEnabled(true);
        }

        // state.isEnabled() is false in this branch, so this line always shows START_LOGGING.
        enableInstrumentButton.setText(state.isEnabled() ? STOP_LOGGING : START_LOGGING);
      }
    }

    // Every path except the simulated one reaches this point; the simulated path refreshes the
    // pause button itself before returning.
    updatePauseResumeWidgets();
    // Text changes alter the button's width, so its parent and the whole button row are packed and
    // laid out again.
    enableInstrumentButton.getParent().pack(true);
    buttonComposite.layout();
    buttonComposite.pack(true);
  }



  /**
   * Sets the pause/resume button's text and enablement; the button exists only when the instrument
   * has the pause feature.
   */
  private void updatePauseResumeWidgets()
  {
    if ((pauseResumeButton == null) || pauseResumeButton.isDisposed() || !instrument.hasPauseFeature())
      return;

    // A simulated instrument, erasing, writing parameters, enabled regimes or an unknown state all
    // disable the button and show the pause label.
    if (instrument.isSimulated() || state.isErasing() || instrument.isWritingParameters()
        || instrument.isRegimesEnabled() || state.isUnknown())
    {
      pauseResumeButton.setEnabled(false);
      pauseResumeButton.setText(SAMPLING_PAUSE);
    }
    else
    {
      // A gated instrument shows the label that matches its paused state, but it cannot be paused
      // or resumed from here.
      if (instrument.isGated())
      {
        pauseResumeButton.setEnabled(false);
        pauseResumeButton.setText(state.isPaused() ? SAMPLING_RESUME : SAMPLING_PAUSE);
      }
      else
      {
        // In every other case pause and resume are offered only while the instrument is logging.
        pauseResumeButton.setEnabled(state.isEnabled() && instrument.hasPauseFeature());
        pauseResumeButton.setText(state.isPaused() ? SAMPLING_RESUME : SAMPLING_PAUSE);
      }

    }
    // Packed because the pause and resume labels have different widths.
    pauseResumeButton.pack();
  }



  /**
   * Runs the model's parameter verification; the page then reads the result through
   * getScheduleCheckValue and getScheduleCheckText. Failures are only logged.
   */
  private void verify()
  {
    try
    {
      instrument.verifyParameters();
    }
    catch (RBRInstrumentException e1)
    {
      LOG.error(e1.getMessage());
    }
  }



  /**
   * Shows the schedule check result and refreshes the enable button. All of the work runs later on
   * the UI thread, so the guard inside checks again that the page still exists and is active.
   */
  private void updateUserFeedback()
  {
    Display.getDefault().asyncExec(() ->
    {
      if (parent == null || parent.isDisposed() || !isActive() || instrument == null)
        return;

      // Read inside the runnable, so it reflects the latest verify() at the time the UI thread
      // runs this.
      String userfeedbackText = instrument.getScheduleCheckText();
      ParameterCheck checkvalue = instrument.getScheduleCheckValue();
      // Stays null for any check value without a case below; the label is then left unchanged.
      Color userfeedbackColor = null;
      switch (checkvalue)
      {
        case ERROR:
          userfeedbackColor = Colours.RED;
          break;
        case FORBIDDEN:
          // FORBIDDEN is shown in the same colour as ERROR, matching the enable button, which blocks
          // both.
          userfeedbackColor = Colours.RED;
          break;
        case WARNING:
          userfeedbackColor = Colours.ORANGE;
          break;
        case OKAY:
          userfeedbackColor = Colours.GREEN;
          break;
        case UNKNOWN:
          userfeedbackColor = Colours.ORANGE;
          break;
        default:
          break;
      }
      // The enable button is refreshed from the same check value that picks the colour.
      updateEnableButton();

      // Show the schedule feedback text only while logging has not started.
      if ((userFeedback != null) && !userFeedback.isDisposed()
          && (userfeedbackText != null)
          && (userfeedbackColor != null))
      {
        if ((state != null) && !state.isEnabled())
        {
          userFeedback.setText(userfeedbackText);
          userFeedback.setForeground(userfeedbackColor);
        }
        else
        {
          // While logging, the text is cleared but the colour still follows the check.
          userFeedback.setText("");
          userFeedback.setForeground(userfeedbackColor);
        }
      }
    });
  }



  /**
   * Fresh state from the instrument, or L2State.UNKNOWN after a logged failure.
   */
  private InstrumentState getInstrumentState()
  {
    try
    {
      return instrument.getInstrumentState();
    }
    catch (RBRInstrumentException e)
    {
      LOG.error(e.getMessage());
    }
    return L2State.UNKNOWN;
  }



  /**
   * Re-verifies the schedule, refreshes the feedback and the cached state, and recomputes the end
   * time while the instrument is not logging. update() calls it last, after notifications resume.
   */
  @Override
  public void updateResourceEstimates()
  {

    verify();

    updateUserFeedback();

    // Refreshed after verify() so the enablement checks that follow use the current state.
    state = getInstrumentState();

    // While logging, the displayed end time is left unchanged.
    if (!state.isEnabled())
    {
      updateLoggingEndDateTime();
    }
  }







    /**
     * Toggles sampling based on a state read fresh from the instrument, not on the cached state
     * field.
     */
    private class PauseResumeButtonListener extends SelectionAdapter {
        /*
         * (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt .events.SelectionEvent)
         */
        public void widgetSelected(SelectionEvent e) {
            try {
                if (getInstrumentState().isPaused()) {
                    instrument.resumeSampling();
                } else {
                    instrument.pauseSampling();
                }
            } catch (RBRInstrumentException e1) {
                LOG.error(e1.getMessage(), e1);
            }
        }
    }



    /**
     * Marks the external source as fresh with the selected chemistry, or as previously used when
     * the box is unchecked.
     */
    private class FreshExternalSourceCheckBoxListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            if (freshExternalSourceCheckBox.getSelection()) {
                // The chemistry name is also the data key, as set in
                // populateExternalSourceOptions.
                final Battery selection = (Battery) externalChemistryCombo.getData(externalChemistryCombo.getText());
                instrument.connectFreshExternalSource(selection);
            } else {
                instrument.connectExistingExternalSource();
            }
        }
    }



    /**
     * Stores whether the extended battery end cap is used.
     */
    private class ExtendedBatteryEndcapButtonListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            instrument.setUsePoweredEndCap(extendedBatteryEndcapButton.getSelection());
        }
    }



    /**
     * Discards edits made on the page by reverting the model, then re-verifies and repopulates
     * from the reverted values.
     */
    private class RevertListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent ev) {
            LOG.info("Reverting HW to UI");
            instrument.revertSettings();
            updateResourceEstimates();
            populate();
        }
    }



    /**
     * One button serves both actions; updateDownloadWidgetsState switches its label.
     */
    private class DownloadButtonListener extends SelectionAdapter {
        /*
         * (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse .swt.events.SelectionEvent)
         */
        public void widgetSelected(SelectionEvent e) {
            
            // The model's downloading flag, not the button text, decides which action runs.
            if (instrument.isDownloading()) {
                cancelDownloadSelected();
            } else {
                downloadSelected();
            }
        }
    }



    /**
     * Abandons a download set up by downloadSelected, for example when the file dialog is
     * cancelled, and restores the buttons.
     */
    private void cancelDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {
        // Cleared first so that the next updateEnableButton no longer treats a download as being
        // set up.
        settingUpDownload = false;
        LOG.info("cancelling d/l");
        instrument.stopDownload();
        // downloadSelected disabled the enable and pause buttons; this line re-enables the first,
        // and the next call recomputes the second.
        enableInstrumentButton.setEnabled(true);
        updatePauseResumeWidgets();
        updateDownloadWidgetsState();
        parent.layout(true);
    }



    /**
     * Cancel requested from the button while downloading; stopDownload runs only if a download is
     * still active at that moment.
     */
    private void cancelDownloadSelected() {
        try {
            LOG.info("Cancel download pressed");
            if (instrument.isDownloading()) {
                instrument.stopDownload();
            }
        } catch (final RBRInstrumentException e1) {
            LOG.error(e1.getMessage());
        }
        // Runs even after a failed stop, so the button text matches the model's downloading flag.
        updateDownloadWidgetsState();
    }



    /** Creates the pause/resume button if applicable.
     * 
     * @param parent The control composite.
     */
    private void createPauseResumeWidgets(final Composite parent) {
        /* Only add the pause/resume button if the instrument supports it */
        if (!instrument.hasPauseFeature()) {
            return;
        }
        // Created without text; updatePauseResumeWidgets, first reached through updateEnableButton
        // during construction, supplies the label.
        pauseResumeButton =
                ButtonBuilder.getBuilder(parent, SWT.PUSH).withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
                .withSelectionListener(new PauseResumeButtonListener()).build();
    }



    /** Creates the enable/disable and revert widgets */
    private void createEnableRevertAndConfigWidgets(final Composite parent) {
        // all children are in a single row below memory and download
        final Composite composite = CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withGL(new GridLayout(4, false)).withMarginHeight(0).withMarginWidth(0).withBackground(Colours.WHITE).build();

        // add enablement control
        enableInstrumentButton =
                ButtonBuilder.getBuilder(composite, SWT.PUSH)
                .withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
                .withSelectionListener(new L2EnableListener(parent, instrument)).withEnabled(true).build();

        // Placed second in the four-column row, after the enable button.
        createPauseResumeWidgets(composite);

        // Revert is enabled later by update(), only while the model has unsaved changes and the
        // instrument is idle.
        revertSettingsButton =
                ButtonBuilder.getBuilder(composite, SWT.PUSH).withText(REVERT_SETTINGS)
                .withSelectionListener(new RevertListener()).build();

        // Gives the enable and pause buttons their first text and state. It needs buttonComposite
        // for its layout step, and createButtonSection has already assigned it before calling this
        // method.
        updateEnableButton();

        // The use-last-setup button sits in its own composite so the deployment tooltip can also
        // be set on that composite.
        lastConfigButtonComposite =
                CompositeBuilder.getBuilder(composite).withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
                .withGL(new GridLayout(1, false)).withMarginHeight(0).withMarginWidth(0).withBackground(Colours.WHITE)
                .build();
        // Enabled only when the model has a stored deployment and the instrument is idle.
        retrieveStoredConfigurationButton =
                ButtonBuilder
                .getBuilder(lastConfigButtonComposite, SWT.PUSH)
                .withText(USE_LAST_SETUP_LABEL)
                .withSelectionListener(retrieveDeploymentListener)
                .withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
                .withEnabled(instrument.getDeployment() != null && enableWidget()).build();

        composite.pack(true);
    }



    /** Add the memory and download widgets */
    private void createMemoryAndDownloadWidgets(final Composite parent) {
        // Two columns, the memory bar and the download button beside it, with a fixed minimum
        // width of 440.
        final Composite composite =
                CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withMinimumWidth(440).withWidthHint(440).withGL(new GridLayout(2, false)).withMarginHeight(0)
                .withMarginWidth(0).withVerticalSpacing(0).withBackground(Colours.WHITE).build();

        // Factor applied to the font height to size the memory bar.
        final double fontMultiplier = isWindows() ? 2.5 : 2.0;
        // memory canvas
        memoryCanvas = new Canvas(composite, SWT.NONE);
        final GridData memoryCanvasGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        // The height hint is the font height times the factor, truncated: a font height of 9 gives
        // 22 on Windows and 18 elsewhere.
        memoryCanvasGridData.heightHint =
                (int) (composite.getFont().getFontData()[0].getHeight() * fontMultiplier);
        // Fixed width of 280 for the memory bar, which leaves the rest of the 440-wide row for the
        // download button.
        memoryCanvasGridData.minimumWidth = 280;
        memoryCanvasGridData.widthHint = 280;
        memoryCanvas.setLayoutData(memoryCanvasGridData);
        memoryCanvas.addPaintListener(new MemoryPaintListener());
        memoryCanvas.setBackground(Colours.WHITE);

        // download button
        downloadButton =
                ButtonBuilder
                .getBuilder(composite, SWT.PUSH)
                .withText(DOWNLOAD_LABEL)
                .withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
                .withSelectionListener(new DownloadButtonListener())
                .build();

        // Packed with its initial label; updateDownloadWidgetsState packs it again when the label
        // changes.
        downloadButton.pack(true);
        composite.pack(true);
    }



    /** Creates the memory, download and enablement widgets */
    private void createButtonSection(final Composite parent) {
        // Single-column container with the memory/download row above the enable/revert row.
        // updateEnableButton and updateDownloadWidgetsState lay it out again after text changes.
        buttonComposite =
                CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withGL(new GridLayout(1, false)).withMarginHeight(0).withMarginWidth(0).withVerticalSpacing(5)
                .withBackground(Colours.WHITE).build();

        createMemoryAndDownloadWidgets(buttonComposite);
        createEnableRevertAndConfigWidgets(buttonComposite);
    }



    /** Creates the sub-section where the voltage and ranging channel widgets live */
    private void createChannelSection(final Composite composite) {
        // The whole section is skipped when the instrument has none of the channel-related
        // features.
        if (!shouldCreateChannelSection()) {
            return;
        }

        // Five columns, one per group. Each builder below returns without adding anything when its
        // feature is missing, so the groups that are present shift left and a sixth present group
        // wraps onto a second row.
        final Composite main =
                CompositeBuilder.getBuilder(composite).withGL(new GridLayout(5, false)).withMarginWidth(0).withMarginHeight(0)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, true)).withBackground(Colours.WHITE).build();
        createVoltageChannelGroup(main);
        createRangingChannelGroup(main);
        createUVScheduleSection(main);
        createAuxiliarySerialControlGroup(main);
        createBprParameterGroup(main);
        createValveControlGroup(main);
    }



    /** Creates the UI widgets required for time synchronization and tracking */
    private void createClockDetails(final Composite parent) {
        // Clock row: the label, then the instrument time with its offset from the computer as
        // tooltip, then the two sync buttons.
        LabelBuilder.getBuilder(parent).withText(String.format("%s:", CLOCK_LABEL)).build();

        // Spans the remaining three columns of the four-column schedule group.
        final Composite syncComposite =
                CompositeBuilder.getBuilder(parent).withGL(new GridLayout(3, false)).withMarginHeight(0).withMarginWidth(0)
                .withVerticalSpacing(0).withGD(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1)).build();

        // Text and tooltip are set once here; update() and each finished clock sync refresh them.
        clockLabel =
                LabelBuilder.getBuilder(syncComposite).withGD(new GridData(GridData.FILL_HORIZONTAL)).withText(getTimeString())
                .withToolTip(getTimeOffsetString()).build();

        syncUTCButton =
                ButtonBuilder.getBuilder(syncComposite, SWT.PUSH).withText(UTC_SYNC_LABEL)
                .withGD(new GridData(SWT.LEFT, SWT.FILL, false, false)).withToolTip(TIME_SYNC_UTC_TOOLTIP)
                .withSelectionListener(utcSyncListener).build();

        syncLocalButton =
                ButtonBuilder.getBuilder(syncComposite, SWT.PUSH).withText(LOCAL_SYNC_LABEL)
                .withGD(new GridData(SWT.LEFT, SWT.FILL, false, false)).withToolTip(TIME_SYNC_LOCAL_TOOLTIP)
                .withSelectionListener(localSyncListener).build();
    }



    /**
     * Left column: the schedule group, then the power widgets.
     */
    private void createColumn1(final Composite composite) {
        final Composite main =
                CompositeBuilder.getBuilder(composite).withGL(new GridLayout(1, false)).withMarginHeight(0).withMarginWidth(0)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).withBackground(Colours.WHITE).build();

        createScheduleSection(main);
        createPowerWidgets(main);
        // On Windows every descendant is given a white background explicitly through
        // setBackground, except flat buttons.
        if (isWindows()) {
            setBackground(main, Colours.WHITE);
        }
    }



    /**
     * Middle column: the sampling group and, when supported, the gating group.
     */
    private void createColumn2(final Composite composite) {
        final Composite main =
                CompositeBuilder.getBuilder(composite).withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withGL(new GridLayout(1, false)).withMarginHeight(0).withMarginWidth(0).withBackground(Colours.WHITE)
                .build();

        createSamplingSection(main);
        if (instrument.supportsGating()) {
            createGateGroup(main);
        }
        if (isWindows()) {
            setBackground(main, Colours.WHITE);
        }
    }



    private void createColumn3(final Composite composite) {
        // Right column: the option widgets and the channel section, each only when supported.
        if (!shouldCreateChannelSection() && !instrument.supportsOptionWidgets()) {
            // if all widgets are hidden, don't add the main composite
            return;
        }

        final Composite main =
                CompositeBuilder.getBuilder(composite).withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withGL(new GridLayout(1, false)).withMarginWidth(1).withMarginHeight(0).withBackground(Colours.WHITE)
                .build();

        if (instrument.supportsOptionWidgets()) {
            createOptionsGroup(main);
        }

        if (shouldCreateChannelSection()) {
            createChannelSection(main);
        }
        // white background on windows
        if (isWindows()) {
            setBackground(main, Colours.WHITE);
        }
    }



    /**
     * End row of the schedule group: the label, the end date, and the end-time bar spanning two
     * columns.
     */
    private void createEndDetails(final Composite parent) {
        LabelBuilder.getBuilder(parent).withText(String.format("%s:", END_LABEL)).build();

        // Initial text from the model's end time; updateLoggingEndTimeWidgets replaces it with the
        // computed estimate.
        endLoggingTime =
                LabelBuilder
                .getBuilder(parent)
                .withGD(new GridData(SWT.FILL, SWT.CENTER, false, false))
                .withText(
                        TimeUtils.formatInstantDateOnlyWithOffset(instrument.getLoggingEndTime(),
                                instrument.getOffsetFromUtc())).build();

        endTimeCanvas = new Canvas(parent, SWT.NONE);
        endTimeCanvas.setEnabled(true);
        final GridData endTimeCanvasGD = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
        // The bar height is the font height times 2.5, truncated, so a height of 9 gives 22.
        final int canvasHeight =
                (int) (parent.getFont().getFontData()[0].getHeight() * 2.5);
        // Both branches use the same height; on Windows the schedule group is also given a white
        // background.
        if (isWindows()) {
            setBackground(parent, Colours.WHITE);
            endTimeCanvasGD.heightHint = canvasHeight;
        } else {
            endTimeCanvasGD.heightHint = canvasHeight;
        }
        // Fixed width of 240 for the end-time bar.
        endTimeCanvasGD.minimumWidth = 240;
        endTimeCanvasGD.widthHint = 240;
        endTimeCanvas.setLayoutData(endTimeCanvasGD);
        endTimeCanvas.pack(true);
        endTimeCanvas.addPaintListener(new EndTimePaintListener());
    }



    /**
     * Check box for the extended battery end cap. populatePowerWidgets sets its state and
     * updateExternalPowerWidgetState sets its enablement.
     */
    private void createExtendedBecOptions(final Composite parent) {
        extendedBatteryEndcapButton =
                CheckButtonBuilder.getBuilder(parent).withText(BUTTON_LABEL_EXTENDED_BATTERY_ENDCAP)
                .withSelectionListener(new ExtendedBatteryEndcapButtonListener()).build();
    }



    /**
     * Adds each supported external source to the combo and selects the one that is connected.
     */
    private void populateExternalSourceOptions() {
        for (final Battery b : instrument.getSupportedExternalSourceOptions()) {
            externalChemistryCombo.add(b.getChemistryName());
            externalChemistryCombo.setData(b.getChemistryName(), b);
        }

        // If the connected source name is not among the items, indexOf gives -1, which SWT's
        // select ignores, so nothing is selected.
        externalChemistryCombo.select(externalChemistryCombo.indexOf(instrument.getConnectedExternalSource()));
        // Disabled when there is only one choice; updateExternalPowerWidgetState later sets it
        // from the idle state.
        externalChemistryCombo.setEnabled(externalChemistryCombo.getItems().length > 1);
    }



    /**
     * External power row: the label, the chemistry combo and the fresh-source check box.
     */
    private void createExternalPowerGroup(final Composite parent) {
        LabelBuilder.getBuilder(parent).withText(String.format("%s:", EXTERNAL_LABEL)).build();

        externalChemistryCombo =
                ComboBuilder.getBuilder(parent).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withSelectionListener(new ExternalChemistryComboListener()).build();

        freshExternalSourceCheckBox =
                CheckButtonBuilder.getBuilder(parent).withText(FRESH_BATTERY_LABEL).withToolTip(FRESH_BATTERY_TOOLTIP)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withSelectionListener(new FreshExternalSourceCheckBoxListener()).build();

        // Items are added and selected programmatically, which in SWT does not fire the combo's
        // selection listener.
        populateExternalSourceOptions();
    }



    /**
     * Factory calibration row: the calibration mode combo and the end date and time pickers.
     */
    private void createFactoryCalibrationWidgets(final Composite parent) {
        final Composite calibrationGroup =
                CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withGL(new GridLayout(4, false)).withMarginHeight(0).withMarginWidth(0).build();

        LabelBuilder.getBuilder(calibrationGroup).withText("Cal mode:").build();

        // Only the modes that this instrument's description supports are offered.
        final List<CalibrationMode> supportedCalibrationList = CalibrationMode.getSupported(instrument.getDescription());
        // Items are enum constant names, so CalibrationConfigurationComboListener can turn the
        // text back into a mode with CalibrationMode.valueOf.
        final String[] supportedCalibrationNames =
                supportedCalibrationList.stream().map(CalibrationMode::name).toArray(String[]::new);
        calibrationConfigurationSelectionCombo =
                ComboBuilder
                .getBuilder(calibrationGroup)
                .withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
                .withItems(supportedCalibrationNames)
                .withSelectionListener(new CalibrationConfigurationComboListener()).build();

        LabelBuilder.getBuilder(calibrationGroup).withText(String.format("%s:", END_LABEL)).build();

        final Composite composite =
                CompositeBuilder.getBuilder(calibrationGroup).withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
                .withGL(new GridLayout(3, false)).withMarginHeight(0).withMarginWidth(0).build();

        factoryEndLoggingDate = new DateTime(composite, SWT.DATE | SWT.BORDER | SWT.DROP_DOWN);

        factoryEndLoggingDate.setLayoutData(new GridData());

        factoryEndLoggingTime = new DateTime(composite, SWT.TIME | SWT.SHORT | SWT.BORDER);

        // Loads the model's end time into the two pickers.
        updateFactoryEndTime();

        factoryEndLoggingDate.addSelectionListener(factoryEndDateChangeListener);
        factoryEndLoggingTime.addSelectionListener(factoryEndDateChangeListener);
    }



    /**
     * Builds the factory group only for a real instrument in a factory runtime; otherwise the
     * factory fields stay null.
     */
    private void createFactorySection(final Composite parent) {
        if (instrument.isSimulated() || !RuntimeOptions.isFactory()) {
            return;
        }

        final Composite composite =
                CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withGL(new GridLayout(1, false)).withMarginHeight(0).withMarginWidth(0).withBackground(Colours.WHITE)
                .build();

        final Group factoryGroup =
                GroupBuilder.getBuilder(composite).withText("Factory").withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
                .withGL(new GridLayout(2, false)).withMarginHeight(1).withMarginWidth(1).build();

        createFactoryMemoryWidgets(factoryGroup);

        createConfigureForShipmentWidgets(factoryGroup);

        createFactoryCalibrationWidgets(factoryGroup);

        if (isWindows()) {
            setBackground(factoryGroup, Colours.WHITE);
        }
    }



    /**
     * Memory information: the physical size from the factory model and the capacity reported by
     * the model. The capacity is green when the model reports the sizes as consistent and orange
     * otherwise.
     */
    private void createFactoryMemoryWidgets(final Composite parent) {
        final Group composite =
                GroupBuilder.getBuilder(parent).withText("Memory")
                .withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2)).withGL(new GridLayout(2, false))
                .withMarginHeight(0).withMarginWidth(0).build();

        LabelBuilder.getBuilder(composite).withText("Max size: ").build();
        LabelBuilder.getBuilder(composite)
        .withText(String.format("%sGb", instrument.getFactoryModel().getMemoryPhysicalSize())).build();

        LabelBuilder.getBuilder(composite).withText("Max size: ").build();
        final Label memoryInBytes =
                LabelBuilder.getBuilder(composite)
                .withText(String.format("%.2fGb", instrument.getMemoryCapacityInGigaBits())).build();
        memoryInBytes.setForeground(instrument.isMemorySizeConsistent() ? Colours.DARK_GREEN : Colours.ORANGE);
    }


   
   /**
    * Marks the internal battery as a new one of the selected chemistry when checked, or as used
    * when unchecked.
    */
   private class FreshBatteryCheckBoxListener extends SelectionAdapter
   {
      /**
       * {@inheritDoc}
       */
      @Override
      public void widgetSelected(final SelectionEvent e)
      {
         if (freshBatteryCheckBox.getSelection())
         {
            // Battery data is keyed by chemistry name, as set in populateInternalSourceOptions.
            final Battery battery = (Battery)batteryChemistryCombo.getData(batteryChemistryCombo.getText());
            instrument.insertNewBattery(battery);
         }
         else
         {
            instrument.insertUsedBattery();
         }
      }
   }


   
   /**
    * Stores whether the instrument should be set up for an SSM connection.
    */
   private class ConfigureSSMButtonListener extends SelectionAdapter
   {
      /**
       * {@inheritDoc}
       */
      @Override
      public void widgetSelected(final SelectionEvent e)
      {
         instrument.setConfigureForSSMConnection(configureSSMButton.getSelection());
      }
   }


   
   /**
    * Selecting a chemistry inserts a new battery of that type, then brings the fresh check box in
    * line with the model.
    */
   private class BatteryChemistryComboListener extends SelectionAdapter
   {
      /**
       * {@inheritDoc}
       */
      @Override
      public void widgetSelected(final SelectionEvent e)
      {
         final Battery selection = (Battery)batteryChemistryCombo.getData(batteryChemistryCombo.getText());
         instrument.insertNewBattery(selection);
         // Mark as fresh only if no capacity has been used and an entry other than the first is selected.
         freshBatteryCheckBox.setSelection(instrument.getUsedInternalBatteryCapacity() == 0 && batteryChemistryCombo.getSelectionIndex() > 0);
         // The fresh check box can be edited only while the model reports a used internal source.
         freshBatteryCheckBox.setEnabled(instrument.isUsedInternalSource());
      }
   }


   /**
    * Create the firmware update banner if there is an update available.
    * 
    * @param parent
    *           Parent for the update banner.
    */
   private void createFirmwareUpdateBanner(final Composite parent)
   {
      // Adds a banner only when firmware updates are allowed. It shows an unsupported-firmware
      // warning when an update is required and the version is unsupported, and otherwise an
      // outdated-firmware warning when an update is recommended.
      if (!instrument.isFirmwareUpdateAllowed())
      {
         return;
      }
      
      // box with background as parent for outdate or unsupported firmware widget
      final Composite main = CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).withGL(new GridLayout(1, false)).withMarginHeight(0).withMarginWidth(0).withBackground(Colours.WHITE).build();
      
      // Unsupported firmware gets only a warning and no update button.
      if (instrument.isRuskinUpdateRequired() && !isSupportedFirmwareVersion())
      {
         // group for unsupported firmware message
         final Group firmwareUpdateGroup = RBRGroup.get(main, Messages.ConfigurationPage_FIRMWARE_UPDATE_GROUP_LABEL);
         // text for unsupported firmware message
         RBRLabel.getWarning(firmwareUpdateGroup, Messages.InstrumentInformationPage_FW_UNSUPPORTED);
      }
      else if (isFirmwareUpdateRecommended())
      {
         final Group firmwareUpdateGroup = RBRGroup.get(main, Messages.ConfigurationPage_FIRMWARE_UPDATE_GROUP_LABEL);
         // The update button is offered only over a connection that supports upgrading; otherwise
         // only a warning is shown.
         if (supportsFirmwareUpgradeOverCurrentConnection())
         {
            // composite for updating message and button
            final Composite composite = RBRComposite.getColumned(firmwareUpdateGroup, 2);
            // create firmware update button
            createFirmwareUpdateButton(composite);
            // warning about outdated firmware
            RBRLabel.getWarning(composite, Messages.L2InformationPage_OUTDATED_FW);
         }
         else
         {
            // Show warning when upgrade is not supported over the current connection
            RBRLabel.getWarning(firmwareUpdateGroup, Messages.L2InformationPage_WIN_OUTDATED_FW);
         }
      }
   }


   
   /**
    * Checks if Ruskin supports the instrument's firmware type and version.
    * 
    * @return true if the instruments firmware version is supported by Ruskin.
    */
   private boolean isSupportedFirmwareVersion()
   {
      // Asks FirmwareService whether this firmware type and version are supported.
      return FirmwareService.isSupportedFirmwareVersion(instrument.getFirmwareType().getTypeInteger(), instrument.getFirmwareVersion());
   }


   
   private Button createFirmwareUpdateButton(final Composite composite)
   {
      // The button's listener runs the firmware update for this instrument.
      return ButtonBuilder.getBuilder(composite, SWT.PUSH)
            .withText(UPDATE_BUTTON_LABEL)
            .withToolTip(UPDATE_FW_BUTTON_TOOLTIP)
            .withSelectionListener(new FirmwareUpdateListener(instrument))
            .build();
   }


   
   private void createConfigureForSSMWidgets(final Composite parent)
   {
      // The initial check state comes from the model; updateFactoryWidgetState sets the enablement
      // later.
      configureSSMButton = CheckButtonBuilder.getBuilder(parent).withText(BUTTON_LABEL_CONFIGURE_SSM).withSelectionListener(new ConfigureSSMButtonListener()).withSelection(instrument.isConfigureForSSMConnection()).build();
   }


   /**
    * Create the store template, shipment, calibration validation and SSM
    * widgets.
    * 
    * @param parent
    *           Container widget.
    */
   private void createConfigureForShipmentWidgets(final Composite parent)
   {
      // Four columns: store template, configure for shipment, validate calibrations, and the SSM
      // check box.
      final Composite composite = CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.LEFT, SWT.FILL, false, false)).withGL(new GridLayout(4, false)).withMarginWidth(0).withMarginHeight(1).build();
      
      ButtonBuilder.getBuilder(composite, SWT.PUSH).withText("Store template").withSelectionListener(storeTemplateListener).build();
      configureForShipmentButton = ButtonBuilder.getBuilder(composite, SWT.PUSH).withText("Configure for shipment").withSelectionListener(configureForShipmentListener).build();
      ButtonBuilder.getBuilder(composite, SWT.PUSH).withText("Validate calibrations").withSelectionListener(validateCalibrationListener).build();
      
      createConfigureForSSMWidgets(composite);
   }


   
   /**
    * Populates the gating combobox with the configuration options for the current instrument.
    */
   private void populateGateOptions()
   {
      // Rebuilds the gate combo from the instrument's features and the current mode, then selects
      // the entry that matches the model.
      if (!instrument.supportsGating())
      {
         return;
      }
      // Cleared and rebuilt because a mode change can change which entries are allowed.
      gateCombo.removeAll();
      gateCombo.add(NO_GATING_BUTTON_LABEL);
      if (!instrument.isRegimesEnabled()) // With regimes enabled only the no gating option is offered.
      {
         if (instrument.hasTwistActivation())
         {
            gateCombo.add(TWIST_ACTIVATION_BUTTON_LABEL);
         }
         if (instrument.hasWetSwitch())
         {
            gateCombo.add(WET_SWITCH_BUTTON_LABEL);
         }
         if (instrument.hasThresholding())
         {
            gateCombo.add(THRESHOLDING_BUTTON_LABEL);
         }
      }
      
      // Selection goes through the label text, so the varying item order does not matter.
      updateGateWidgetSelection();
   }


   
   /**
    * Create gating configuration widgets.
    * 
    * @param parent
    *           Parent for widget Container.
    */
   private void createGateGroup(final Composite parent)
   {
      // Builds the gate group with its combo and the composite that hosts the mode-specific gating
      // widget.
      if (!instrument.supportsGating())
      {
         return;
      }
      
      final Group gatingGroup = GroupBuilder.getBuilder(parent).withText(GATE_LABEL).withGD(new GridData(SWT.FILL, SWT.BOTTOM, false, false, 2, 1)).withGL(new GridLayout(2, false)).withVerticalSpacing(2).build();
      
      // Create label
      LabelBuilder.getBuilder(gatingGroup).withText(String.format("%s:", MODE_LABEL)).build();
      
      // Create combo
      gateCombo = ComboBuilder.getBuilder(gatingGroup).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).withGD(new GridData(SWT.LEFT, SWT.TOP, false, false)).build();
      
      // This composite spans both columns below the combo box
      gatingComposite = CompositeBuilder.getBuilder(gatingGroup).withVerticalSpacing(0).withMarginHeight(0).withMarginWidth(0).withGD(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1)).build();
      
      // Needs gatingComposite to exist already: on the first call the combo text changes from
      // empty, so updateGateWidgetSelection calls createGatingControls on that composite.
      populateGateOptions();
      
      gatingGroup.pack();
   }


   
   /**
    * Create internal power configuration widgets.
    * 
    * @param parent
    *           Parent for widget Container.
    */
   private void createInternalPowerGroup(final Composite parent)
   {
      // Create Batteries
      LabelBuilder.getBuilder(parent).withText(String.format("%s:", BATTERY_LABEL)).build();
      // Internal power row: the label, the chemistry combo and the fresh-battery check box.
      batteryChemistryCombo = ComboBuilder.getBuilder(parent).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).withSelectionListener(new BatteryChemistryComboListener()).build();
      
      // Create check box for marking the selected battery as fresh
      freshBatteryCheckBox = CheckButtonBuilder.getBuilder(parent).withText(FRESH_BATTERY_LABEL).withSelectionListener(new FreshBatteryCheckBoxListener()).withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).withToolTip(FRESH_BATTERY_TOOLTIP).withVisibility(instrument.hasPowerTracking()).build();
      
      populateInternalSourceOptions();
   }


   
   /**
    * Populates the battery chemistry combobox with the internal source options for the current instrument.
    */
   private void populateInternalSourceOptions()
   {
      // Adds each supported internal battery to the combo, with the Battery stored under its
      // chemistry name.
      for (final Battery b : instrument.getSupportedInternalSourceOptions())
      {
         this.batteryChemistryCombo.add(b.getChemistryName());
         this.batteryChemistryCombo.setData(b.getChemistryName(), b);
      }
      // An installed chemistry that is not among the items gives -1, which select ignores.
      this.batteryChemistryCombo.select(batteryChemistryCombo.indexOf(instrument.getInstalledBatteryChemistry()));
      // Only enable if there is something to choose from
      batteryChemistryCombo.setEnabled(batteryChemistryCombo.getItems().length > 1);
   }


   
   /**
    * Create instrument options widgets.
    * 
    * @param parent
    *           Parent for widget Container.
    */
   private void createOptionsGroup(final Composite parent)
   {
      // Options group in four columns, so each label/control pair takes half a row.
      final Composite composite = CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).withGL(new GridLayout(1, false)).withMarginHeight(0).withMarginWidth(1).withBackground(Colours.WHITE).build();
      
      final Group group = GroupBuilder.getBuilder(composite).withText(OPTIONS_GROUP_LABEL).withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).withGL(new GridLayout(4, false)).build();
      
      createRealtimeGroup(group);
      
      createSerialGroup(group);
      
      createStorageGroup(group);
      
      createWIFIGroup(group);
      
      if (isWindows())
      {
         setBackground(group, Colours.WHITE);
      }
   }


   
   /**
    * Create power connection widgets.
    * 
    * @param composite
    *           Parent for widget Container.
    */
   private void createPowerWidgets(final Composite composite)
   {
      // The power group is left out when the instrument has neither internal nor external power.
      if (!instrument.hasInternalPower() && !instrument.hasExternalPower())
      {
         return;
      }
      
      final Group powerGroup = GroupBuilder.getBuilder(composite).withText(POWER_GROUP_LABEL).withGD(new GridData(SWT.FILL, SWT.FILL, false, true)).withGL(new GridLayout(1, false)).build();
      
      // Three-column composite for the internal and external power widgets
      final Composite main = CompositeBuilder.getBuilder(powerGroup).withGL(new GridLayout(3, false)).withMarginWidth(1).withMarginHeight(0).withGD(new GridData(SWT.FILL, SWT.FILL, true, false)).build();
      
      if (instrument.hasInternalPower())
      {
         createInternalPowerGroup(main);
      }
      if (instrument.hasExternalPower())
      {
         createExternalPowerGroup(main);
         // The end cap option is added to the power group itself, below the three-column grid.
         createExtendedBecOptions(powerGroup);
      }
      
      // The consumption section is created for every instrument that has a power group.
      createPowerConsumptionWidgets(powerGroup);
   }


   
   /**
    * Create widgets for previous and current power options at the lower part
    * of the Power group.
    * 
    * @param composite
    *           Parent for widget Container.
    */
   private void createPowerConsumptionWidgets(final Composite composite)
   {
      // Collapsible section showing the active energy per sample, the active time and the sleep
      // power.
      final ExpandableComposite expandableComposite = new ExpandableComposite(composite, 82);
      expandableComposite.setText(POWER_CONSUMPTION_COLLAPSIBLE_COMPOSITE_HEADING);
      expandableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      expandableComposite.setLayout(new GridLayout(1, false));
      expandableComposite.addExpansionListener(new IExpansionListener()
      {
         @Override
         public void expansionStateChanging(final ExpansionEvent e)
         {
         }
         
         @Override
         public void expansionStateChanged(final ExpansionEvent e)
         {
            composite.layout(true);
            composite.redraw();
            // The flag flips on every expansion change; setExpanded reads it when the section is
            // built.
            isPowerCompositeExpanded = !isPowerCompositeExpanded;
         }
      });
      
      powerWidgetLabelComposite = CompositeBuilder.getBuilder(expandableComposite).withNumColumns(2).build();
      
      LabelBuilder.getBuilder(powerWidgetLabelComposite).withText(String.format("%s:", POWER_CONSUMPTION_ACTIVE_POWER_LABEL)).build();
      activePowerLabel = LabelBuilder.getBuilder(powerWidgetLabelComposite).build();
      
      // Builds the rows whose presence depends on whether the power is always on.
      drawPowerTextWidgets();
      
      expandableComposite.setClient(powerWidgetLabelComposite);
      expandableComposite.setEnabled(true);
      expandableComposite.setExpanded(isPowerCompositeExpanded);
      
      // Fills the labels asynchronously with the model's current values.
      updatePowerValues();
   }


   
   /**
    * Dispose all previously used widgets and recreate the ones that are
    * needed for the current instruments.
    */
   private void drawPowerTextWidgets()
   {
      // Remove any labels possibly present in the composite before adding new ones
      Arrays.asList(activeTimeText, activeTimeLabel, sleepPowerText, sleepPowerLabel).stream().filter(l -> l != null).forEach(l -> l.dispose());
      
      // If not always on then add time label
      if (!isInstrumentPowerAlwaysOn())
      {
         // Create Labels in power collapsable composite
         activeTimeText = LabelBuilder.getBuilder(powerWidgetLabelComposite).withText(String.format("%s:", POWER_CONSUMPTION_ACTIVE_TIME_LABEL)).build();
         // Value label; updatePowerValues writes the active time into it in ms.
         activeTimeLabel = LabelBuilder.getBuilder(powerWidgetLabelComposite).build();
         
      }
      
      // The sleep rows are rebuilt every time, so they always come after the optional active time
      // rows.
      sleepPowerText = LabelBuilder.getBuilder(powerWidgetLabelComposite).withText(String.format("%s:", POWER_CONSUMPTION_SLEEP_POWER_LABEL)).build();
      sleepPowerLabel = LabelBuilder.getBuilder(powerWidgetLabelComposite).build();
      
      // Lays out the composite and all its descendants, because rows may have been disposed and
      // recreated.
      powerWidgetLabelComposite.layout(true, true);
      
      if (isWindows())
      {
         setBackground(powerWidgetLabelComposite, Colours.WHITE);
      }
   }


   
   /**
    * Computes the energy and power figures from the model now and writes them into the labels
    * later, on the UI thread.
    */
   private void updatePowerValues()
   {
      final long sampleOnTime = instrument.getSampleOnTime();
      // The model gives joules, and multiplying by 1000 gives mJ; the UV antifouling energy per
      // sample is added to it below.
      final double activeMilliJoulesPerSample = instrument.calculateActiveJoulesRequiredPerSample() * 1000;
      final double uvActiveMilliJoulesPerSample = instrument.getUVAntiFoulingJoulesPerSample() * 1000;
      // The model value times 1,000,000 is shown in µW, or divided back by 1000 and shown in mW
      // when it is above 1000.
      final double sleepPowerPerSample = instrument.calculatePowerForSleep() * 1000 * 1000;
      // The values are captured before the runnable, so the runnable only formats them and calls
      // into the model only for isInstrumentPowerAlwaysOn.
      Display.getDefault().asyncExec(() -> {
         if (parent == null || parent.isDisposed())
         {
            return;
         }
         // The labels do not exist before createPowerConsumptionWidgets has run.
         if (activePowerLabel == null)
         {
            return;
         }
         
         final double activePower = activeMilliJoulesPerSample + uvActiveMilliJoulesPerSample;
         // Below 10 mJ one decimal is shown, otherwise none: 4.23 gives "4.2 mJ" and 12.7 gives
         // "13 mJ".
         if (activePower < 10)
         {
            activePowerLabel.setText(String.format("%.1f mJ", activePower));
         }
         else
         {
            activePowerLabel.setText(String.format("%.0f mJ", activePower));
         }
         
         // Always-on instruments show NA. Otherwise 1500 µW becomes "1.5 mW" and 250 becomes "250
         // µW".
         final String sleepSamplePower = isInstrumentPowerAlwaysOn() ? String.format("NA (%s)", POWER_CONSUMPTION_SLEEP_POWER_NOT_AVAILABLE_LABEL) : sleepPowerPerSample > 1000 ? String.format("%.1f mW", sleepPowerPerSample / 1000) : String.format("%.0f \u00b5W", sleepPowerPerSample);
         // Changing instruments might require the labels to be updated with new sampling times and power values, etc.
         if (!sleepPowerLabel.getText().equals(sleepSamplePower))
         {
            // Rebuilds the rows whenever the new sleep text differs; the text is then written to
            // the newly created sleepPowerLabel.
            drawPowerTextWidgets();
         }
         sleepPowerLabel.setText(sleepSamplePower);
         
         // If not always on then update time label
         if (activeTimeLabel != null && !activeTimeLabel.isDisposed())
         {
            activeTimeLabel.setText(String.format("%d ms", sampleOnTime));
            activeTimeLabel.pack(true);
         }
         activePowerLabel.pack(true);
         sleepPowerLabel.pack(true);
         
      });
   }


   
   /**
    * Creates the ranging channel selection widgets.
    * 
    * @param composite Parent for the contents of the group.
    */
   private void createRangingChannelGroup(final Composite composite)
   {
      // Skipped for instruments without ranging channels; populateRangingChannels fills the combos
      // later.
      if (!instrument.hasRangingChannels())
      {
         return;
      }
      Group rangingGroup;
      
      rangingGroup = GroupBuilder.getBuilder(composite).withText(RANGING_GROUP_LABEL).withGD(new GridData(SWT.FILL, SWT.FILL, false, true)).withGL(new GridLayout(2, false)).build();
      
      LabelBuilder.getBuilder(rangingGroup).withText(String.format("%s:", RANGING_SENSOR_COMBO_LABEL)).build();
      rangingChannelCombo = ComboBuilder.getBuilder(rangingGroup).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).withGD(new GridData(SWT.FILL, SWT.FILL, true, false)).build();
      
      LabelBuilder.getBuilder(rangingGroup).withText(String.format("%s:", RANGING_SENSOR_GAIN_COMBO_LABEL)).build();
      rangingGainCombo = ComboBuilder.getBuilder(rangingGroup).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).withGD(new GridData(SWT.FILL, SWT.FILL, true, false)).build();
   }


   
   /**
    * Create the combo options for the realtime output link.
    * @param composite Container for the combo.
    */
   private void createRealtimeLinkWidgets(final Composite composite)
   {
      LabelBuilder.getBuilder(composite).withText(String.format("%s:", REALTIME_OPTION_LABEL)).build();
      // Its selection listener is added later, by poplulateRealtimeWidgets.
      realtimeLinkCombo = ComboBuilder.getBuilder(composite).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).withGD(new GridData(SWT.FILL, SWT.CENTER, false, false)).build();
      // The no-gating label doubles as the "no realtime output" entry.
      realtimeLinkCombo.add(NO_GATING_BUTTON_LABEL);
      if (instrument.hasSerialStreaming())
      {
         realtimeLinkCombo.add(SERIAL_REALTIME_OPTION_LABEL);
      }
      if (instrument.hasUSBStreaming())
      {
         realtimeLinkCombo.add(USB_REALTIME_OPTION_LABEL);
      }
   }




	/**
	 * Listener, updates the instrument start time from the startLoggingTime and startLoggingDate DateTimes.
	 */
	private class DateChangeListener extends SelectionAdapter {
		/**
		 * Both start pickers use this behaviour; each gets its own instance whenever the widgets
		 * are rebuilt.
		 */
		@Override
		public void widgetSelected(final SelectionEvent ev) {
			updateStartLoggingTimeFromWidget();
		}
	}



	/**
	 * Creates the widgets which set the realtime format of the instrument.
	 */
	private void createRealtimeFormatWidgets(final Composite composite) {

		LabelBuilder.getBuilder(composite).withText(String.format("%s:", REALTIME_FORMAT_LABEL)).build(); //$NON-NLS-1$

	    // The tooltip is computed from the model's current output format, and
	    // RealtimeFormatListener refreshes it.
	    this.realtimeFormatCombo = ComboBuilder.getBuilder(composite).
				withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).withToolTip(generateRealtimeFormatComboToolTip()).build();
		
		

	    // Null entries in the supported list are skipped.
	    for (final L2OutputFormat format : instrument.getSupportedOutputFormats()) {
			if (format != null) {				
				this.realtimeFormatCombo.add(format.getDisplayName());
			}
		}

		// With no output format, or at most one entry, there is nothing to choose, so the combo
		// stays disabled without a listener and nothing is selected here.
		if (!instrument.hasOutputFormat() || this.realtimeFormatCombo.getItemCount() <= 1) {
			this.realtimeFormatCombo.setEnabled(false);
			return;
		}

	
		this.realtimeFormatCombo.addSelectionListener(this.realtimeFormatListener);

		// Selects the entry that matches the model's format. If none matches, nothing is selected
		// here, and poplulateRealtimeWidgets later falls back to the first entry.
		for (int i = 0; i < this.realtimeFormatCombo.getItemCount(); i++) {
			if (this.realtimeFormatCombo.getItem(i).equals(instrument.getOutputFormat().getDisplayName())) {
				this.realtimeFormatCombo.select(i);
				break;
			}
		}
	
	}



	/**
	 * The Realtime group is broken down into two functional areas of the instrument
	 * 
	 * 
	 * @param composite
	 *            the parent composite
	 */
	private void createRealtimeGroup(final Composite composite) {
		// Link widgets first, then format widgets; each pair takes two columns of the options
		// grid.
		createRealtimeLinkWidgets(composite);
		createRealtimeFormatWidgets(composite);

	}



	/**
	 * Constructs the sampling controls based on the sampling regime defined in the instrument object.
	 * 
	 * @param composite
	 *            the parent composite
	 */
	private void createSamplingControls(final Composite composite) {
		
		// Only one set of mode controls exists at a time; the old set is disposed before its
		// replacement is built.
		if (samplingControls != null) {
			samplingControls.dispose();
		}
		// One case per SamplingMode that has its own sampling controls.
		switch (instrument.getSamplingMode()) {
		// Each mode gets its own composite; modes without a case fall through to the continuous
		// controls.
		case AVERAGE:
			samplingControls = new AverageSamplingComposite(composite, SWT.NONE, instrument);
			break;
		case BURST:
			samplingControls = new BurstSamplingComposite(composite, SWT.NONE, instrument);
			break;
		case TIDE:
			samplingControls = new TideSamplingComposite(composite, SWT.NONE, instrument);
			break;
		case WAVE:
			samplingControls = new WaveSamplingComposite(composite, SWT.NONE, instrument);
			break;
		case REGIMES:
			samplingControls = new RegimeSamplingComposite(composite, SWT.NONE, instrument, instrument.getRegimesInformation());
			break;
		case DDSAMPLING:
			samplingControls = new DirectionalSamplingComposite(composite, SWT.NONE, instrument);
			break;
		default:
			// Continuous sampling uses the UV variant when UV antifouling is scheduled with the
			// current power options.
			if (instrument.isUVAntifoulingScheduledWithCurrentPowerOptions()) {
				samplingControls = new UVContinuousSamplingComposite(composite, SWT.NONE, instrument);
			}
			else
			{
			 	samplingControls = new ContinuousSamplingComposite(composite, SWT.NONE, instrument);
			}
			break;
		}
		if(isWindows()){
			setBackground(samplingGroup, Colours.WHITE);}
		// The new controls change the page size, so parent is packed and its own parent is asked
		// to lay out again.
		this.parent.pack(true);
		parent.getParent().requestLayout();
	}



	/**
	 * Mode label and selector. The items are the labels of getAvailableSamplingModes in list
	 * order; populateSamplingWidgets selects the mode and attaches the listener.
	 */
	private void createSamplingRegimeSelector(final Composite parent) {
		LabelBuilder.getBuilder(parent).withText(String.format("%s:", MODE_LABEL)).build(); //$NON-NLS-1$
		samplingRegimeSelector = ComboBuilder.getBuilder(parent).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).build();
		for (final SamplingMode mode : instrument.getAvailableSamplingModes()) {
			samplingRegimeSelector.add(SamplingModeLabel.get(mode));
		}	
	}



	/**
	 * <p>Creates the widget components of the 'Sampling' section.</p>
	 * <p>This section comprises the controls used to set the relevant sampling parameters of the '[b]Sampling Regime[/b]'.</p>
	 * 
	 * @param parent
	 *            the parent composite on which the section is built on.
	 */
	private void createSamplingSection(final Composite parent) {
		/* Sampling Group */
		samplingGroup = GroupBuilder.getBuilder(parent).withText(SAMPLING_GROUP_LABEL)
				.withGD(new GridData(SWT.FILL, SWT.FILL, false, true))
				.withGL(new GridLayout(2, false))
				.withVerticalSpacing(2)
				.withBackground(Colours.WHITE).build();
		
		// Adds a disclaimer message at the top of the Sampling group if the instrument is simulated.
		if (instrument.isSimulationModeEnabled()) {
			// The simulation warning spans both columns above the mode selector.
			final Label warnLabel = LabelBuilder
					.getBuilder(samplingGroup)
					.withText(Messages.L2ScheduleTab_SIMULATED_SAMPLING_MODE)
					.withGD(
							new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1))
					.withForeground(Colours.ORANGE).build();
			warnLabel.pack();
		}

		// construct the mode selection combo box
		/* Sampling Mode */
		createSamplingRegimeSelector(samplingGroup);

		/** Sampling Composite */
		// The sampling composite contains controls specific to the individual sampling modes.
		this.samplingComposite = (Composite) CompositeBuilder
				.getBuilder(samplingGroup).withVerticalSpacing(0).withMarginHeight(0).withMarginWidth(0)
				.withGD(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1)).build();

		// On Windows the whole group, children included, is given a white background.
		if (isWindows()) {
			setBackground(samplingGroup, Colours.WHITE);
		}
	
		samplingGroup.pack();

	}



	/**
	 * <p>Creates the widget components of the 'Schedule' section.</p> <p>This section contains all of the controls required to manage the [b]Schedule[/b]</p> of an
	 * instrument. This includes the controls which display the [b]Status[/b] and [b]Clock[/b] related details and control the [b]Start[/b] and [b]End[/b] related parameters.</p>
	 * 
	 * @param parent
	 *            the parent composite on which the section is built on.
	 */
	private void createScheduleSection(final Composite parent) {
		/* Schedule Group */
		this.scheduleGroup = GroupBuilder.getBuilder(parent).withText(Messages.L2ScheduleTab_SCHEDULE_TAB_TITLE).withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
				.withGL(new GridLayout(4, false)).withBackground(Colours.WHITE).build();

		// construct the following groups
		/* Status Group */
		createStatusDetails(this.scheduleGroup);
		/* Schedule Clock Group */
		createClockDetails(this.scheduleGroup);
		/* Schedule Start Group */
		createStartDetails(this.scheduleGroup);
		/* Schedule End Group */
		createEndDetails(this.scheduleGroup);

		if (isWindows()) {
			setBackground(this.scheduleGroup, Colours.WHITE);
		}

	}


	
	/**
	 * Serial rows: the baud rate combo and the serial mode combo; their listeners are attached in
	 * populateSerialWidgets.
	 */
	private void createSerialGroup(final Composite parent) {

			LabelBuilder.getBuilder(parent).withText(String.format("%s:", SERIAL_OPTION_LABEL)).build(); //$NON-NLS-1$

			this.serialBuadCombo = ComboBuilder.getBuilder(parent).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
					.withGD(
							new GridData(SWT.LEFT, SWT.CENTER, false, false))
					.build();

			// Items are the decimal text of each supported rate, which BaudRateListener parses
			// back into a number.
			for (final int rate : instrument.getSupportedSerialConnectionRates()) {
				this.serialBuadCombo.add(Integer.toString(rate));
			}
			this.serialBuadCombo.pack();

			LabelBuilder.getBuilder(parent).withText(String.format("%s:", SERIAL_MODE_LABEL)).withToolTip(SERIAL_MODE_TOOL_TIP)//$NON-NLS-1$
					.build();

			this.serialModeCombo = ComboBuilder.getBuilder(parent).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).build();

			// Without serial mode support, only RS232 is listed.
			if (instrument.hasSerialMode()) {
				instrument.getSupportedSerialModes().stream()
						.forEach(m -> this.serialModeCombo.add(L2SerialMode.getMode(m).getUIText()));
			} else {
				this.serialModeCombo.add(L2SerialMode.RS232.getUIText());
			}

	}



	/**
	 * <p> Created the {@link AuxiliarySerialWidget}. This may display a command widget which will allow the user to repeat the sending of a specific command to a sensor</p>
	 * 
	 * @param parent the {@link Composite} on which the {@link AuxiliarySerialWidget} will be constructed
	 */
	private void createAuxiliarySerialControlGroup(final Composite parent) {
	
		// Built only when the auxiliary serial settings include a command.
		if (!instrument.getSerialAuxiliarySettings().hasAuxilaryCommand()) {
			return;
		}
		
		Group group = 
				GroupBuilder.getBuilder(parent).withText(SERIAL_AUXILIARAY_PARAMETER_GROUP_LABEL).
				withGD(new GridData(SWT.FILL, SWT.FILL, false, true)).withGL(new GridLayout(1, false)).build();
		
		// populateAuxiliarySerialDetails fills it and attaches the change listener.
		auxiliarySerialWidget =  new AuxiliarySerialWidget(group,SWT.NONE);
		
		populateAuxiliarySerialDetails();
		
	}


	
	/**
	 * Pushes the model's auxiliary serial settings into the widget without triggering the change
	 * listener.
	 */
	private void populateAuxiliarySerialDetails() {
		if (auxiliarySerialWidget == null) {
			return;
		}
		
		// Removed while setData runs, so the widget's own change events are not written back to
		// the model.
		auxiliarySerialWidget.removeParameterChangeListener(auxiliarySerialSelectionListener);
		auxiliarySerialWidget.setData(instrument.getSerialAuxiliarySettings());
		// Enabled only when serial streaming is on and an auxiliary command is present.
		auxiliarySerialWidget.setEnabled(instrument.isSerialStreamingEnabled()&& instrument.getSerialAuxiliarySettings().hasAuxilaryCommand());
		auxiliarySerialWidget.addParameterChangeListener(auxiliarySerialSelectionListener);
		
		
	}


	
	/**
	 * Valve group, only for instruments that have a valve.
	 */
	private void createValveControlGroup(final Composite parent) {
		if (!instrument.hasValve()) {			
			return;
		}
		Composite tempContainer = ((CompositeBuilder) ((CompositeBuilder) CompositeBuilder.getBuilder(parent).
		withGD(new GridData(SWT.FILL, SWT.FILL, false, false))).
		withGL(new GridLayout(1,false)).
		withMarginHeight(0).
		withMarginWidth(0).
		withBackground(Colours.WHITE)).
		build();
		
		Group group = 
				GroupBuilder.getBuilder(tempContainer).withText(VALVE_CONTROL_GROUP_LABEL).
				withGD(new GridData(SWT.FILL, SWT.FILL, false, true)).withGL(new GridLayout(1, false)).build();
		
		// The widget starts from the model's valve parameters; populateValveControlDetails then
		// applies the schedule and attaches the listeners.
		valveControlWidget = new ValveControlWidget(group,SWT.NONE, instrument.getValveParameters());
		populateValveControlDetails();
		// Resize events on the widget go to a PageResizeListener for that widget.
		valveControlWidget.addListener(SWT.Resize, new	PageResizeListener(valveControlWidget));		
	}


	
	/**
	 * Writes the model's valve parameters into the widget while both of its listeners are
	 * detached.
	 */
	private void populateValveControlDetails() {
		if (valveControlWidget == null) {
			return;
		}
		final ValveParameters valveParameters = instrument.getValveParameters();
		
		valveControlWidget.removeParameterChangeListener(valveControlSelectionListener);
		valveControlWidget.removeMoveListener(valveControlSelectionListener);

		valveControlWidget.setScheduled(valveParameters.isScheduled());
		valveControlWidget.setDurationMillis(valveParameters.getDuration());
		valveControlWidget.setCurrentPosition(valveParameters.getPosition());
		valveControlWidget.setIsInUnknownCountdownState(valveParameters.isInUnknownCountdownState());
		valveControlWidget.setStatus(valveParameters.getStatus());

		// The atmospheric start position and the interval apply only to a uniform schedule.
		if (valveParameters.isUniformSchedule()) {
			valveControlWidget.setStartScheduleWithInternalAtmosphericReading(valveParameters.getAtmosphericStartPosition());
			valveControlWidget.setIntervalMillis(valveParameters.getInterval());
		}
		
		// The same instance serves as both the parameter listener and the move listener.
		valveControlWidget.addParameterChangeListener(valveControlSelectionListener);
		valveControlWidget.addMoveListener(valveControlSelectionListener);
	}


	
	
	/**
	 * Shows the model's UV active state while both UV listeners are detached.
	 */
	private void populateUVScheduleControlDetails() {
		if (uvScheduleControlWidget == null) {
			return;
		}
		final ModuleUVAntifouling uvAntifoulingParameters = instrument.getUVAntifoulingParameters();
		
		uvScheduleControlWidget.removeParameterChangeListener(uvScheduleControlSelectionListener);
		uvScheduleControlWidget.removeActivationListener(uvScheduleControlSelectionListener);
		
		uvScheduleControlWidget.setIsActive(uvAntifoulingParameters.isActive());
		
		uvScheduleControlWidget.addParameterChangeListener(uvScheduleControlSelectionListener);
		uvScheduleControlWidget.addActivationListener(uvScheduleControlSelectionListener);	
	}


	
	/**
	 * BPR group, only when the instrument requires BPR channel configuration.
	 */
	private void createBprParameterGroup(final Composite parent) {
		if (!instrument.requiresBPRChannelConfiguraiton()) {
			return;
		}
		Group group = 
				GroupBuilder.getBuilder(parent).withText(PAROS_CHANNEL_PARAMETERS_LABEL).
				withGD(new GridData(SWT.FILL, SWT.FILL, false, true)).withGL(new GridLayout(1, false)).build();
		parosParameterWidget = new BPRParameterWidget(group,SWT.NONE);
		populateParosChannelParameters();
		
	}


	
	/**
	 * Loads the first BPR channel into the widget while its change listener is detached.
	 */
	private void populateParosChannelParameters() {
		if (parosParameterWidget == null) {
			return;
		}
		parosParameterWidget.removeParameterChangeListener(parosParameterSelectionListener);
		// The options are the 1-based indices of non-derived channels that have a BPR sensor, so
		// options[0] is the first such channel.
		String[] options  = getBPRChannelOptions();
		// The options are 1-based and the channel array is 0-based, so option "4" selects
		// getChannels()[3].
		selectedParosChannel = instrument.getChannels()[(Integer.parseInt(options[0])-1)];
		// The channel was chosen because its sensor is of the BPR sensor type, so the cast
		// matches.
		L2ParosUserSettings setting = ((L2BPRParosSensor)selectedParosChannel.getSensor()).getSettings();
		parosParameterWidget.setChannelItems(getBPRChannelOptions());
		parosParameterWidget.setChannel(Integer.toString(selectedParosChannel.getIndex()));
		parosParameterWidget.setIntegrationValue(setting.getIntegrationTime());
		parosParameterWidget.setSettlingValue(setting.getSensorSettlingTime());
		parosParameterWidget.addParameterChangeListener(parosParameterSelectionListener);
		
	}




	/**
	 * Creates the start date and time label, which is added to this {@link GridLayout} when the instrument is gated, which then requires the user to present a custom gate to the
	 * instrument, instead of controlling the start time of the schedule.
	 * 
	 * @param parent
	 *            the parent composite for this label
	 */
	private void createStartDateTimeLabel(final Composite parent) {
		// Shows a gating or UV message in place of the start pickers. If the label already exists,
		// only its text is updated, choosing in priority order: UV schedule, twist activation,
		// thresholding, then wet switch.
		if (startLoggingMessageExists()) {
			
			if(instrument.isUVAntifoulingScheduledWithCurrentPowerOptions()) {
				startLoggingMessage.setText(UV_SCHEDULED_STARTLOGGING_MESSAGE);
			}
			else if(instrument.isTwistActivationEnabled()) {
				startLoggingMessage.setText(TWISTACTIVATION_STARTLOGGING_MESSAGE);
				
			}
			else if(instrument.isThresholdingEnabled()) {
				startLoggingMessage.setText(THRESHOLDING_STARTLOGGING_MESSAGE);
				
			}
			else if(instrument.isWetSwitchEnabled()) {
				startLoggingMessage.setText(WETSWITCH_STARTLOGGING_MESSAGE);				
			}
			parent.layout(true);
			return;
		}

		// Otherwise the pickers and the start-now box are disposed and a new label is created.
		if (this.startLoggingDate != null) {
			this.startLoggingDate.dispose();
		}

		if (this.startLoggingTime != null) {
			this.startLoggingTime.dispose();
		}

		if (this.startLoggingNowButton != null) {
			this.startLoggingNowButton.dispose();
		}

		this.startLoggingMessage = new Label(parent, SWT.NONE);
		
		final GridData endLoggingMessageGD1 = new GridData(SWT.FILL, SWT.CENTER, false, true, 2, 1);
		this.startLoggingMessage.setLayoutData(endLoggingMessageGD1);
			
		// The first text is either twist activation or wet switch; later calls apply the full
		// priority list above.
		startLoggingMessage.setText(instrument.getTwistActivationInformation().isEnabled() ? 
				TWISTACTIVATION_STARTLOGGING_MESSAGE : WETSWITCH_STARTLOGGING_MESSAGE);
		startLoggingMessage.setForeground(Colours.ORANGE);
		if (isWindows()) {
			startLoggingMessage.setBackground(Colours.WHITE);
		}
		// The schedule row has changed shape, so the form body is packed and the scrolled form
		// reflowed.
		this.form.getBody().pack();
		this.form.update();
		this.form.reflow(true);
	}



	/**
	 * Creates the start date-time widgets, consisting of a date {@link DateTime}, a time {@link DateTime} and a check {@link Button}. These are used to select the time when the
	 * instrument should begin logging; the button sets the start time to now.
	 * 
	 * @param parent
	 *            the parent composite to which these widgets refer.
	 */
	private void createStartDateTimeWidgets(final Composite parent) {
		// Rebuilds the start pickers and the start-now check box and disposes the message label;
		// does nothing if the pickers already exist.
		if (startLoggingDateTimeWidgetsExists()) {
			return;
		}

		if (this.startLoggingMessage != null) {
			this.startLoggingMessage.dispose();
		}

		this.startLoggingDate = new DateTime(parent, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
		this.startLoggingDate.setLayoutData(new GridData());
		
		// Factory roles get SWT.MEDIUM, which shows seconds; everyone else gets SWT.SHORT, which
		// shows hours and minutes.
		this.startLoggingTime = new DateTime(parent, SWT.TIME | getStartTimeStyle() | SWT.BORDER);

		// Each picker gets its own DateChangeListener, and both write the combined date and time.
		this.startLoggingDate.addSelectionListener(new DateChangeListener());
		this.startLoggingTime.addSelectionListener(new DateChangeListener());

		// Every rebuilt check box shares the startLoggingNowListener instance.
		this.startLoggingNowButton = ButtonFactory.getCheckButton(parent, ConfigurationPage.START_NOW_LABEL, this.startLoggingNowListener);
		this.startLoggingNowButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.startLoggingNowButton.setToolTipText(ConfigurationPage.SET_START_LOGGING_TIME_TO_NOW);
		// Loads the model's start time into the new pickers using the instrument's UTC offset.
		setStartDateTime(instrument.getLoggingStartTime());

		this.form.getBody().pack();
		this.form.update();
		this.form.reflow(true);
		
		if (isWindows()) {
			setBackground(scheduleGroup, Colours.WHITE);
		}
	}



	/**
	 * Creates the Start section of the Schedule, beginning with a label, then either the label describing the requirement of the instrument to be gated before it can be deployed
	 * or the start date and time widgets. 
	 * @param parent
	 *            the parent composite for these widgets
	 */
	private void createStartDetails(final Composite parent) {
		
		// Start row: the label, then a three-column composite that holds either the gated message
		// or the pickers and the start-now box.
		LabelBuilder.getBuilder(parent).withText(String.format("%s:", START_LABEL)).build(); //$NON-NLS-1$

		this.startDateTimeComposite = ((CompositeBuilder) CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1))).
				withGL(new GridLayout(3, false)).
				withMarginHeight(0).
				withMarginWidth(0).
				build();		

	
		 // Gated or UV-scheduled instruments get the message label instead of pickers;
		 // updateLoggingStartDateTime switches between the two later.
		 if (instrument.isGated() || instrument.isUVAntifoulingScheduledWithCurrentPowerOptions()){
			createStartDateTimeLabel(this.startDateTimeComposite);
		}else {
			createStartDateTimeWidgets(this.startDateTimeComposite);
		}	

	}



    /**
     * Turns the combo text back into an enable flag with State.isEnabled and sends it to the
     * model.
     */
    private class WIFIComboListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            instrument.enableWifi(com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled(wifiCombo.getText()));
        }
    }



    /**
     * Maps the storage combo text to a data format; any other text leaves the model unchanged.
     */
    private class StorageComboListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            if (storageCombo.getText().equals(NORMAL_STORAGE_OPTION_LABEL))
            {
                instrument.setNewDataFormat(L2DataFormat.RAWBIN00);
            }
            else if (storageCombo.getText().equals(MOBILE_STORAGE_OPTION_LABEL))
            {
                instrument.setNewDataFormat(L2DataFormat.CALBIN00);
            }
        }
    }



    /**
     * Paints the status bar from the cached state's colour and message.
     */
    class StatusPaintListener implements PaintListener
    {
        @Override
        public void paintControl(PaintEvent e)
        {
            // A Color is built from the state's colour value on the painting device and released
            // with dispose once the bar is drawn.
            Color fillColor = new Color(e.gc.getDevice(), state.getColorIndicator());
            drawStatusBar(e, state.getMessage(), fillColor);
            fillColor.dispose();
        }

        private void drawStatusBar(PaintEvent e, String status, Color colour)
        {
            Canvas canvas = (Canvas) e.widget;
            // The sizes are reduced by one so the rounded rectangle's edge stays inside the
            // canvas.
            int maxX = canvas.getSize().x - 1;
            int maxY = canvas.getSize().y - 1;
            e.gc.setForeground(Colours.BLACK);
            e.gc.setLineWidth(1);
            e.gc.setBackground(colour);
            e.gc.fillRoundRectangle(0, 0, maxX, maxY, 10, 10);
            e.gc.setForeground(Colours.BLACK);
            e.gc.drawString(status, 5, stringVerticalOffset, true);
        }
    }



    /**
     * Status row: the label and a status bar spanning three columns.
     */
    private void createStatusDetails(Composite parent) {
        LabelBuilder.getBuilder(parent).withText(String.format("%s:", STATUS_LABEL)).build(); //$NON-NLS-1$
        statusCanvas = new Canvas(parent, SWT.NONE);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);

        // The bar height is the font height times 2.5, truncated; both platform branches use it.
        int fontHeight = (int) (parent.getFont().getFontData()[0].getHeight() * 2.5);
        if (isWindows()) {
            setBackground(parent, Colours.WHITE);
            gd.heightHint = fontHeight;
        } else {
            gd.heightHint = fontHeight;
        }

        statusCanvas.setLayoutData(gd);
        statusCanvas.addPaintListener(new StatusPaintListener());
    }



    private void createStorageGroup(Composite parent) {
        LabelBuilder.getBuilder(parent).withText(String.format("%s:", STORAGE_OPTION_LABEL)).build(); //$NON-NLS-1$
        // The initial selection is mobile only when the model's new data format is CALBIN00;
        // populateStorageWidgets later also requires mobile support.
        storageCombo = ComboBuilder.getBuilder(parent)
                                   .withStyle(SWT.SINGLE|SWT.READ_ONLY)
                                   .withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
                                   .withItems(NORMAL_STORAGE_OPTION_LABEL, MOBILE_STORAGE_OPTION_LABEL)
                                   .withSelectionIndex((instrument.getNewDataFormat().equals(L2DataFormat.CALBIN00)) ? 1 : 0)
                                   .withSelectionListener(new StorageComboListener())
                                   .build();
    }



    /**
     * Wi-Fi row, only when the instrument can have Wi-Fi; otherwise the combo stays null.
     */
    private void createWIFIGroup(Composite parent) {

        if (!(instrument.isWifiPossible())) {
            return;
        }

        LabelBuilder.getBuilder(parent).withText(String.format("%s:", WIFI_OPTION_LABEL)).build(); //$NON-NLS-1$
        Composite wifiComposite = CompositeBuilder.getBuilder(parent)
                                                  .withGL(new GridLayout(2, false))
                                                  .withMarginWidth(0)
                                                  .withGD(new GridData(SWT.LEFT, SWT.CENTER, false, true))
                                                  .build();

        wifiCombo = ComboBuilder.getBuilder(wifiComposite)
                                .withStyle(SWT.SINGLE | SWT.READ_ONLY)
                                .withItems("on", "off")
                                .withSelectionListener(new WIFIComboListener())
                                .build();

        // Shows "on" only when Wi-Fi is both configured and enabled.
        wifiCombo.select(wifiCombo.indexOf(com.jalrivio.ruskin.data.logger2.commandset.State.getState(instrument.hasWifi() && instrument.isWifiEnabled())));

        wifiWarning = LabelBuilder.getBuilder(wifiComposite).build();
        // When Wi-Fi is possible but not configured, the info icon is shown with an explanation.
        if (!instrument.hasWifi() && instrument.isWifiPossible()) {
            wifiWarning.setImage(Activator.getDefault().getImageRegistry().get("icons/status/info.png"));
            wifiWarning.setToolTipText(INSTRUMENT_IS_NOT_CONFIGURED_WITH_WI_FI);
            wifiWarning.setVisible(true);
        }
    }



    /**
     * Wrapping feedback label below the page, spanning three columns; updateUserFeedback fills it.
     */
    private void createUpdateMessageSection(Composite parent) {
        userFeedback = LabelBuilder.getBuilder(parent)
                                   .withStyle(SWT.WRAP)
                                   .withBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE))
                                   .withGD(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1))
                                   .build();
    }



    /**
     * UV antifouling group, only when the module is available; it takes extra horizontal space
     * only when ranging channels are present.
     */
    private void createUVScheduleSection(Composite parent) {
        if (!instrument.isUVAntifoulingModuleAvailable()) {
            return;
        }

        Group g = GroupBuilder.getBuilder(parent)
                              .withText(UV_FOULING_CONTROL_GROUP_LABEL)
                              .withGD(new GridData(SWT.FILL, SWT.FILL, instrument.hasRangingChannels(), true))
                              .withGL(new GridLayout(1, false))
                              .build();
        uvScheduleControlWidget = new UVScheduleControlWidget(g, SWT.NONE, instrument.getUVAntifoulingParameters());

        populateUVScheduleControlDetails();
    }



    /**
     * Voltage group: the channel combo, the latency spinner and the current draw box;
     * populateVoltageChannels fills and wires them.
     */
    private void createVoltageChannelGroup(Composite parent) {

        if (!instrument.hasVoltageChannels()) {
            return;
        }

        Group voltageGroup = GroupBuilder.getBuilder(parent)
                                         .withText(SENSOR_PARAMETER_GROUP_LABEL)
                                         .withGD(new GridData(SWT.FILL, SWT.FILL, instrument.hasRangingChannels(), true))
                                         .withGL(new GridLayout(2, false))
                                         .build();

        LabelBuilder.getBuilder(voltageGroup)
                    .withText(String.format("%s:", SENSOR_PARAMETER_CHANNEL_LABEL)) //$NON-NLS-1$
                    .build();

        voltageChannelCombo = ComboBuilder.getBuilder(voltageGroup)
                                          .withStyle(SWT.SINGLE | SWT.READ_ONLY)
                                          .withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
                                          .build();

        LabelBuilder.getBuilder(voltageGroup)
                    .withText(String.format("%s:", SENSOR_PARAMETER_LATENCY_LABEL)) //$NON-NLS-1$
                    .build();

        // Latency range 0 to 60000 in steps of 10; VoltageLatencySpinnerListener reports typed
        // values that fall outside it.
        voltageChannelLatencySpinner = SpinnerBuilder.getBuilder(voltageGroup)
                                                     .withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
                                                     .withSelection(0)
                                                     .withIncrement(10)
                                                     .withMinimum(0)
                                                     .withMaximum(60000)
                                                     .build();

        LabelBuilder.getBuilder(voltageGroup)
                    .withText(String.format("%s:", SENSOR_PARAMETER_CURRENT_DRAW_LABEL)) //$NON-NLS-1$
                    .build();

        voltageChannelCurrentTextBox = TextBuilder.getBuilder(voltageGroup)
                                                  .withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
                                                  .build();
    }



    /**
     * Sets up and starts a download. It disables the start and pause buttons, chooses between
     * appending to an existing file and writing a new one, asks for a file name when needed, fills
     * DownloadProperties and hands them to the model.
     */
    private void downloadSelected() {
        // Keeps updateEnableButton from re-enabling the start button until the download starts or
        // is cancelled.
        settingUpDownload = true;
        enableInstrumentButton.setEnabled(false);
        if (pauseResumeButton != null) {
            pauseResumeButton.setEnabled(false);
        }

        updateDownloadWidgetsState();
        parent.layout(true);

        LOG.info("Starting instrument download");
        DownloadProperties properties = new DownloadProperties();
        properties.setSupportsVariableBaudRates(true);
        // An append file is proposed when one matches this instrument's serial ID and dataset
        // thumbprint; properties.isIncremental() is then true.
        properties.setIncrementalFile(FileUtilities.getAppendToFile(instrument.getSerialID(), instrument.getDatasetThumbprint()));
        properties.setDatasets(instrument.getDeployments().stream().map(d -> new Dataset(d)).collect(Collectors.toList()));
        try {
            boolean downloadToNewFile = true;
            // -1 means no append dialog was shown; when an append file exists, the dialog's result
            // replaces it.
            int returnCode = -1;

            if (properties.isIncremental()) {
                // Ask user to append datasets or Start a new file.

                returnCode = new AppendDownloadDialog(properties.getAppendToFile().getFile()).open();
                // Dialog result 2 chooses a new file and drops the append file, 1 cancels, and any
                // other result keeps appending.
                downloadToNewFile = (returnCode == 2) ? true : false;
                if (downloadToNewFile) {
                    properties.setIncrementalFile(null);
                }
            }
            // For a new file, asks for an RSK file name, suggesting a name in the remembered
            // directory.
            if (downloadToNewFile) {
                String fullfilename = FileUtilities.saveAsDialog(RBRFileTypeID.RSK,
                                                                 FilenameUtils.getSuggestedFilename(instrument.getSerialID()),
                                                                 RBRPreferences.getDataStoreDirectory());
                // A cancelled file dialog abandons the whole download.
                if (fullfilename == null) {
                    cancelDownload();
                    return;
                }

                properties.setFilePath(fullfilename);
                // Remember the base path and file_name
                String dir = fullfilename.substring(0, fullfilename.lastIndexOf(System.getProperty("file.separator")));
                RBRPreferences.setDataStoreDirectory(dir);
                properties.setFileName(fullfilename.replace((dir + System.getProperty("file.separator")), ""));
            }

            // Any result other than cancel starts the download; without an append dialog
            // returnCode stays -1, so the download always proceeds.
            if (returnCode != 1) {
                properties.setLoggerStatus(instrument.getInstrumentState().getLoggerString());
                properties.setTimeOfDownload(instrument.getTime());
                // Drift is the instrument time minus the computer time, so it is positive when the
                // logger runs ahead.
                properties.setLoggerTimeDrift(properties.getTimeOfDownload() - System.currentTimeMillis());
                // The dataset list built earlier is replaced by a single dataset named after the
                // file.
                properties.setDatasets(List.of(new Dataset(properties.getFileName())));

                instrument.startDownload(properties);
                // Cleared once the model has accepted the download.
                settingUpDownload = false;
            } else {
                cancelDownload();
            }

        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
        }
    }



    /**
     * A download needs an instrument that is neither erasing nor writing parameters and that has
     * memory in use.
     */
    private boolean canEnableDownloadButton() {
        if ((!state.isErasing()) && (!instrument.isWritingParameters()  &&  memInUse > 0)) {
            return true;
        }
        return false;
    }



    /**
     * Most editing widgets are enabled only while the instrument is idle.
     */
    private boolean enableWidget() {
        return instrument.isInstrumentIdle();
    }



    private long getEstimatedSamples() {
        return instrument.getEstimatedSamples();
    }



    /**
     * Factory roles see seconds in the start time picker.
     */
    private int getStartTimeStyle() {
        return (RuntimeOptions.hasFactoryRole()) ? SWT.MEDIUM : SWT.SHORT;
    }



    private long getTime() {
        return instrument.getTimeOrCurrent();
    }



    /**
     * Formats the instrument time with its offset from UTC for the clock label.
     */
    private String getTimeString() {
        return TimeUtils.formatInstantForRskOverview(getTime(), instrument.getOffsetFromUtc());
    }



    /**
     * Describes how far the logger clock is from the computer clock, for the clock tooltip. The
     * offset is logger minus computer, so a negative value means the logger lags.
     */
    private String getTimeOffsetString() {
        long offset = getTime() - System.currentTimeMillis();

        if (offset == 0) {
            return "Logger time matches computer time";
        }

        String timeString = ConfigurationPage.offsetMillisToPrettyString(offset);
        if (offset < 0) {
            return "Logger time lags computer time by " + timeString;
        }
        return "Logger time leads computer time by " + timeString;
    }



    private boolean isFirmwareUpdateRecommended() {
        return FirmwareService.isUpdateRecommended(instrument.getSerialID(),
                                            instrument.getFirmwareType().getTypeInteger(),
                                            instrument.getPCBVersion(),
                                            instrument.getFirmwareVersion());
    }



    /**
     * Formats the size of an offset as days, hours, minutes and seconds, skipping units that are
     * zero. Example: 90061005 ms gives "1d 1h 1m 1.005s", and 250 ms gives "250ms".
     */
    private static String offsetMillisToPrettyString(long offset) {
        StringBuilder sb = new StringBuilder();

        // The sign is dropped here; getTimeOffsetString words it as a lead or a lag.
        Duration duration = Duration.ofMillis(Math.abs(offset));

        long days = duration.toDays();
        if (days > 0) {
            sb.append(days).append("d ");
            duration = duration.minusDays(days);
        }

        long hours = duration.toHours();
        if (hours > 0) {
            sb.append(hours).append("h ");
            duration = duration.minusHours(hours);
        }

        long minutes = duration.toMinutes();
        if (minutes > 0) {
            sb.append(minutes).append("m ");
            duration = duration.minusMinutes(minutes);
        }

        // Once days, hours and minutes are removed, only seconds and milliseconds remain.
        long seconds = duration.getSeconds();
        if (seconds > 0) {
            sb.append(seconds);
            duration = duration.minusSeconds(seconds);

            long millis = duration.toMillis();
            if (millis > 0) {
                // Zero-padded so that e.g. 5 ms reads as ".005"
                sb.append(String.format(".%03d", millis));
            }

            sb.append("s");
        } else {
            // Below one second the remainder is written in ms; a zero remainder adds nothing.
            long millis = duration.toMillis();
            if (millis > 0) {
                sb.append(millis).append("ms");
            }
        }

        return sb.toString();
    }



    /**
     * Selects the model's realtime link and output format in their combos.
     */
    private void poplulateRealtimeWidgets() {

        // Detached so that selecting the model's current link is not written back to it.
        realtimeLinkCombo.removeSelectionListener(realtimeOptionListener);
        
        if (instrument.isSerialStreamingEnabled()) {
            realtimeLinkCombo.select(realtimeLinkCombo.indexOf(SERIAL_REALTIME_OPTION_LABEL));
        } else if (instrument.isUSBStreamingEnabled()) {
            realtimeLinkCombo.select(realtimeLinkCombo.indexOf(USB_REALTIME_OPTION_LABEL));
        } else {
            realtimeLinkCombo.select(realtimeLinkCombo.indexOf(NO_GATING_BUTTON_LABEL));
        }
        
        realtimeLinkCombo.addSelectionListener(realtimeOptionListener);

        // Selects by display name; a name that is not in the combo leaves no selection, which the
        // next step handles.
        realtimeFormatCombo.select(realtimeFormatCombo.indexOf(instrument.getOutputFormat().getDisplayName()));

        if (realtimeFormatCombo.getSelectionIndex() < 0) {
            // The instrument's output format is not one of the combo's entries; fall back to the first one.
            realtimeFormatCombo.select(0);
            // The fallback format is also written to the model, so the page and the model agree.
            L2OutputFormat format = L2OutputFormat.stringToL2OuputFormat(realtimeFormatCombo.getText());

            try {
                instrument.setOutputFormat(format);
            } catch (RBRErrorException e1) {
                LOG.error(e1.getMessage());
            }
        }
    }



    /**
     * Fills the gain combo for the selected ranging channel and selects the model's setting.
     */
    private void populateGainCombo() {
        rangingGainCombo.removeSelectionListener(rangingGainSelectionListener);
        rangingGainCombo.removeAll();

        // Requires rangingChannelCombo to have a selection, which populateRangingChannels ensures
        // by selecting entry 0.
        L2RuskinChannel channel = instrument.getRangingChannels()[rangingChannelCombo.getSelectionIndex()];

        // For this channel, all of its available gains are added to the combo

        rangingGainCombo.add(L2RangingInformation.RangingMode.AUTOMATIC.getName());
        // Automatic is preselected and stays selected unless a later entry matches a manual gain.
        rangingGainCombo.select(0);

        for (float gain : channel.getRangingAvailableGains()) {
            String entry;

            // Channels flagged as generic fluorometers show the gain itself, so a gain of 10 reads
            // "10x".
            if (channel.isGenericTurnerFluorometer()) {
                entry = (int) gain + "x";
            } else {
                // Other channels show the range the gain gives, truncated: a maximum range of 1000
                // at unity gain with gain 10 shows "100" followed by the units.
                int range = (int) (channel.getMaximumRangeAtUnityGain() / gain);
                entry = range + channel.getUnits();
            }

            rangingGainCombo.add(entry);

            // A matching manual gain is selected as it is appended, so its index is the last item.
            if (gain == channel.getRangingGain() && !channel.isRangingAutomatic()) {
                rangingGainCombo.select(rangingGainCombo.getItemCount() - 1);
            }
        }

        // The listener is added back only after the model's choice is selected.
        rangingGainCombo.addSelectionListener(rangingGainSelectionListener);

    }



    /**
     * Selects the gate entry that matches the model and rebuilds the gating widget when the
     * selected text changes.
     */
    private void updateGateWidgetSelection() {

        if (!instrument.supportsGating()) {
            return;
        }

        String oldSetting = gateCombo.getText();

        gateCombo.removeSelectionListener(gatingOptionListener);  // Keep these selection changes from reaching the instrument
        gateCombo.setToolTipText(null);

        // Priority when several are enabled: wet switch, then twist activation, then thresholding,
        // otherwise none.
        if (instrument.isWetSwitchEnabled()) {
            gateCombo.select(gateCombo.indexOf(WET_SWITCH_BUTTON_LABEL));
            gateCombo.setToolTipText(WET_SWITCH_TOOLTIP);
        } else if (instrument.isTwistActivationEnabled()) {
            gateCombo.select(gateCombo.indexOf(TWIST_ACTIVATION_BUTTON_LABEL));
        } else if (instrument.isThresholdingEnabled()) {
            gateCombo.select(gateCombo.indexOf(THRESHOLDING_BUTTON_LABEL));
        } else {
            gateCombo.select(0);
        }

        // Rebuilding only on a change keeps an existing thresholding widget; on the first call the
        // old text is empty, so the controls are always built.
        if (!oldSetting.equals(gateCombo.getText())) {
            createGatingControls(gatingComposite);
        }

        gateCombo.addSelectionListener(gatingOptionListener);

    }





    /**
     * Set the start logging date using milliseconds as UTC (accomodating the
     * offset from UTC so that the user sees the date in their local date
     * and time format).
     */
    private void setStartDateTime(long time)
    {
        // Both setters convert the UTC milliseconds using this offset.
        double offset = this.instrument.getOffsetFromUtc();

        // Nothing is set while the message label is shown instead of the pickers.
        if (this.startLoggingDateTimeWidgetsExists())
        {
            Time.setSwtDate(this.startLoggingDate, time, offset);
            Time.setSwtTime(this.startLoggingTime, time, offset);
        }
    }



    /**
     * Selects the Wi-Fi state from the model's enablement flag.
     */
    private void populateWifiWidgets()
    {
        if (!this.instrument.isWifiPossible())
        {
            return;
        }
        else
        {
            wifiCombo.select(wifiCombo.indexOf(com.jalrivio.ruskin.data.logger2.commandset.State.getState(this.instrument.isWifiEnabled())));
        }
    }



    /**
     * Selects the battery and external source choices and their fresh flags from the model.
     */
    private void populatePowerWidgets()
    {
        if (this.instrument.hasInternalPower())
        {
            this.batteryChemistryCombo.select(this.batteryChemistryCombo.indexOf(this.instrument.getInstalledBatteryChemistry()));
            // Fresh means no capacity has been used and an entry other than the first is selected.
            this.freshBatteryCheckBox.setSelection(this.instrument.getUsedInternalBatteryCapacity() == 0 && this.batteryChemistryCombo.getSelectionIndex() > 0);
        }

        if (this.instrument.hasExternalPower())
        {
            this.externalChemistryCombo.select(this.externalChemistryCombo.indexOf(this.instrument.getConnectedExternalSource()));
            // The same rule as for the internal battery, applied to the external source.
            this.freshExternalSourceCheckBox.setSelection(this.instrument.getUsedExternalCapacity() == 0 && this.externalChemistryCombo.getSelectionIndex() > 0);
            this.extendedBatteryEndcapButton.setSelection(this.instrument.isUsePoweredEndCap());
        }
    }



    /**
     * Selects the model's mode in the selector and rebuilds the mode controls while the selector's
     * listener is detached.
     */
    private void populateSamplingWidgets()
    {
        /* Sampling Settings */
        this.samplingRegimeSelector.removeSelectionListener(this.samplingTypeListener);

        /* Scheduled UV antifouling with the current power options forces continuous sampling */
        if (this.instrument.isUVAntifoulingScheduledWithCurrentPowerOptions())
        {
            // The model is switched to continuous mode and the selector locked; update() keeps it
            // disabled while UV scheduling applies.
            this.instrument.setSamplingMode(SamplingMode.CONTINUOUS);
            this.samplingRegimeSelector.setEnabled(false);
        }

        // Selector items follow getAvailableSamplingModes, so the mode's position in that list is
        // its combo index.
        this.samplingRegimeSelector.select(this.instrument.getAvailableSamplingModes().indexOf(this.instrument.getSamplingMode()));
        this.samplingRegimeSelector.addSelectionListener(this.samplingTypeListener);

        // The controls are rebuilt on every populate, even when the mode is unchanged.
        createSamplingControls(this.samplingComposite);
    }



    private void populateStorageWidgets()
    {
        // Mobile is shown only when the model asks for CALBIN00 and the instrument supports mobile
        // storage; otherwise normal is shown.
        this.storageCombo.select(this.instrument.getNewDataFormat().equals(L2DataFormat.CALBIN00) && this.instrument.supportsMobileDataStorage() ? 1 : 0);
    }



    /**
     * Rebuilds the ranging channel list and the gain list for its first entry.
     */
    private void populateRangingChannels()
    {
        if (!this.instrument.hasRangingChannels())
        {
            return;
        }

        this.rangingChannelCombo.removeSelectionListener(this.rangingSensorSelectionListener);

        this.rangingChannelCombo.removeAll();
        this.rangingGainCombo.removeAll();

        L2RuskinChannel[] channels = this.instrument.getRangingChannels();

        // With no channels, both combos show a disabled NA entry and no listener is attached.
        if (channels == null || channels.length == 0)
        {
            this.rangingChannelCombo.add("NA");
            this.rangingChannelCombo.select(0);
            this.rangingChannelCombo.setEnabled(false);

            this.rangingGainCombo.add("NA");
            this.rangingGainCombo.select(0);
            this.rangingGainCombo.setEnabled(false);
        }
        else
        {
            for (L2RuskinChannel rangingChannel : channels)
            {
                // Entries read "name (index)" and follow array order.
                this.rangingChannelCombo.add(rangingChannel.getName() + " (" + rangingChannel.getIndex() + ")");
            }

            // Always starts at the first channel, whose gains populateGainCombo then lists.
            this.rangingChannelCombo.select(0);
            this.rangingChannelCombo.addSelectionListener(this.rangingSensorSelectionListener);
            populateGainCombo();
        }
    }



    /**
     * Rebuilds the voltage channel list and shows the first channel's details.
     */
    private void populateVoltageChannels()
    {
        if (!this.instrument.hasVoltageChannels())
        {
            return;
        }

        this.voltageChannelCombo.removeSelectionListener(this.voltageSensorSelectionListener);

        this.voltageChannelCombo.removeAll();

        L2RuskinChannel[] channels = this.instrument.getVoltageChannels();

        if (channels == null || channels.length == 0)
        {
            this.voltageChannelCombo.add("NA");
            this.voltageChannelCombo.select(0);
            this.voltageChannelCombo.setEnabled(false);

            this.voltageChannelCurrentTextBox.setEnabled(false);
            this.voltageChannelLatencySpinner.setEnabled(false);
        }
        else
        {
            for (L2RuskinChannel voltageChannel : channels)
            {
                // Entries are channel indices in array order.
                this.voltageChannelCombo.add(Integer.toString(voltageChannel.getIndex()));
            }

            this.voltageChannelCombo.select(0);
            this.voltageChannelCombo.addSelectionListener(this.voltageSensorSelectionListener);
            populateVoltageChannelDetails();
        }
    }



    /**
     * Shows the current draw and latency of the selected voltage channel while all field listeners
     * are detached, so loading the values does not write them back.
     */
    private void populateVoltageChannelDetails()
    {
        this.voltageChannelCurrentTextBox.removeModifyListener(this.voltageCurrentTextBoxListener);
        this.voltageChannelCurrentTextBox.removeVerifyListener(this.voltageCurrentTextBoxListener);
        this.voltageChannelLatencySpinner.removeModifyListener(this.voltageLatencySpinnerListener);

        // The combo's selection index is the index into getVoltageChannels, matching the order in
        // which populateVoltageChannels added the items.
        L2RuskinChannel voltageChannel = this.instrument.getVoltageChannels()[this.voltageChannelCombo.getSelectionIndex()];
        // Shows the channel's getCurrentDraw result for the argument 12.0.
        this.voltageChannelCurrentTextBox.setText(Double.toString(voltageChannel.getCurrentDraw(12.0)));
        this.voltageChannelLatencySpinner.setSelection(voltageChannel.getLatency());

        // reset Spinner to the default foreground colour
        this.voltageChannelLatencySpinner.setForeground(null);

        this.voltageChannelCurrentTextBox.addModifyListener(this.voltageCurrentTextBoxListener);
        this.voltageChannelCurrentTextBox.addVerifyListener(this.voltageCurrentTextBoxListener);
        this.voltageChannelLatencySpinner.addModifyListener(this.voltageLatencySpinnerListener);
    }



    /**
     * Selects the model's baud rate and serial mode while their listeners are detached.
     */
    private void populateSerialWidgets()
    {
        this.serialBuadCombo.removeSelectionListener(this.baudRateListener);
        // A rate that is not listed leaves the combo unselected.
        this.serialBuadCombo.select(this.serialBuadCombo.indexOf(Integer.toString(this.instrument.getSerialConnectionSpeed())));
        this.serialBuadCombo.addSelectionListener(this.baudRateListener);

        if (this.instrument.hasSerialMode())
        {
            this.serialModeCombo.removeSelectionListener(this.serialModeListener);
            this.serialModeCombo.select(this.serialModeCombo.indexOf(this.instrument.getSerialMode().getUIText()));
            this.serialModeCombo.addSelectionListener(this.serialModeListener);
        }
        else
        {
            // Without serial mode support, the single RS232 entry is shown and locked.
            this.serialModeCombo.select(0);
            this.serialModeCombo.setEnabled(false);
        }
    }



    /**
     * Applies a colour to a control and, recursively, to all its descendants, except flat buttons,
     * which are skipped together with their children.
     */
    private void setBackground(Control control, Color colour)
    {
        Objects.requireNonNull(control, "Control must not be null");

        if (control instanceof Composite)
        {
            for (Control child : ((Composite) control).getChildren())
            {
                // Do not recursively set background colour on flat buttons
                if ((child instanceof Button) && (child.getStyle() & SWT.FLAT) == SWT.FLAT)
                {
                    continue;
                }

                setBackground(child, colour);
            }
        }

        control.setBackground(colour);
    }



    /**
     * Determine whether the channel section should be created.
     * @return <code>true</code> if the instrument has any channel related settings; <code>false</code> otherwise.
     */
    private boolean shouldCreateChannelSection()
    {
        // True when any of the voltage, ranging, UV, auxiliary serial or valve features exist;
        // createColumn3 and createChannelSection both use it.
        return ((this.instrument.hasVoltageChannels()
            || this.instrument.hasRangingChannels()
            || this.instrument.isUVAntifoulingModuleAvailable()
            || this.instrument.getSerialAuxiliarySettings().hasAuxilaryCommand()
            || this.instrument.hasValve()));
    }



    /**
     * The pickers count as present only if they were created and are not disposed.
     */
    private boolean startLoggingDateTimeWidgetsExists()
    {
        return (this.startLoggingDate != null && !this.startLoggingDate.isDisposed());
    }



    private boolean startLoggingMessageExists()
    {
        return (this.startLoggingMessage != null && !this.startLoggingMessage.isDisposed());
    }



	/**
	 * Updates the state of controls on the Factory form.
	 */
	private void updateFactoryWidgetState()
    {
		// The factory widgets exist only in factory sessions, so each one is checked for null.
		if(this.factoryEndLoggingDate != null) {
			this.factoryEndLoggingDate.setEnabled(enableWidget());
			this.factoryEndLoggingTime.setEnabled(enableWidget());
			this.calibrationConfigurationSelectionCombo.setEnabled(enableWidget());
		}
		
        // Shipment and SSM setup need an instrument that is not logging and not interrogating
        // front-end modules.
        if (this.configureForShipmentButton != null)
        {
            this.configureForShipmentButton.setEnabled(!this.state.isEnabled() && !this.instrument.getFactoryModel().isInterrogatingFEModules());
        }

		if (this.configureSSMButton != null)
        {
            this.configureSSMButton.setEnabled(!this.state.isEnabled() && !this.instrument.getFactoryModel().isInterrogatingFEModules());
        }

	}



    /**
     * Check if the connected instrument supports firmware updates over the current connection.
     *
     * @return <code>true</code> if the connected instrument supports the current connection interface.
     */
    private boolean supportsFirmwareUpgradeOverCurrentConnection()
    {
        // USB always qualifies; RS232 qualifies only when the instrument supports upgrading over
        // serial.
        if (instrument.isConnectedViaUSB() || (instrument.isConnectedViaRS232() && instrument.supportsFirmwareUpgradeOverSerial()))
        {
            return true;
        }

        return false;
    }


	
	/**
     * Updates the the factory end logging date and time.
     */
	private void updateFactoryEndTime() {
		// Loads the model's end time into the factory pickers while their listener is detached.
		this.factoryEndLoggingDate.removeSelectionListener(factoryEndDateChangeListener);
		this.factoryEndLoggingTime.removeSelectionListener(factoryEndDateChangeListener);
		
		long endTime = instrument.getLoggingEndTime();
		
		Time.setSwtDate(this.factoryEndLoggingDate, endTime);
		Time.setSwtTime(this.factoryEndLoggingTime, endTime);
		
		this.factoryEndLoggingDate.addSelectionListener(factoryEndDateChangeListener);
		this.factoryEndLoggingTime.addSelectionListener(factoryEndDateChangeListener);
	}



	/**
     * Updates the logging end date and time widgets.
     */
    private void updateLoggingEndTimeWidgets(long startTime, long loggingDuration)
    {
    	// If the calculated endTime would take us over the max allowable time on the logger, then set the end time to the maximum allowable date.
    	long loggingEndTime = Math.min(TimeUtils.getMaximumLoggerTime(), startTime + loggingDuration);
		// Truncate to the start of the minute
		this.endLoggingTime.setText(TimeUtils.formatInstantDateOnlyWithOffset(loggingEndTime - (loggingEndTime % 60000), instrument.getOffsetFromUtc()));
        // The label's tooltip is cleared because the sample estimate lives on endTimeCanvas.
        // Earlier in this method, loggingEndTime % 60000 removes the part below a minute, so an
        // end at 10:15:42.500 is formatted from 10:15:00.000.
        this.endLoggingTime.setToolTipText(null);
    }



    /**
     * Updates the sample count estimate shown as the end time tool tip.
     */
    private void updateLoggingEndTimeSampleCount(double batterySamples, double capacitySamples)
    {
    	// Determine the minimum sample count according to operating state.
    	double minimumEstimatedKSamples = (batterySamples == -1) ? capacitySamples : Math.min(capacitySamples, batterySamples);
    	
    	// The larger of the two counts, or the capacity alone when battery is -1, meaning no
    	// battery limit.
    	double maximumEstimatedKSamples = (batterySamples == -1) ? capacitySamples : Math.max(capacitySamples, batterySamples);
    	
    	// The larger count becomes the excess over the smaller one. Example: battery 500 and
    	// capacity 1200 (thousands) give a minimum of 500 and an excess of 700.
    	if(maximumEstimatedKSamples > minimumEstimatedKSamples) {
    		maximumEstimatedKSamples -= minimumEstimatedKSamples;
    	}

    	// Generate string representation of estimated samples and sample counts with correct SI units and precision.
    	String sEstimatedSamples = generateSampleCountStringWithUnits(minimumEstimatedKSamples);
    	// Both values are in thousands and are formatted with k or M.
    	String sExccessEstimatedSamples = generateSampleCountStringWithUnits(maximumEstimatedKSamples);

    	try {
    		// A single estimate is shown when both strings match or the battery exceeds the
    		// capacity. Battery 1500 and capacity 1200 show only "1.2M", while battery 500 and
    		// capacity 1200 show 500k with an excess of 700k.
    		boolean limitedByBatteryOnly = (sEstimatedSamples.equals(sExccessEstimatedSamples)) || (batterySamples > capacitySamples);
    		String estimatedSamples = (limitedByBatteryOnly) ? String.format(Messages.ConfigurationPage_DEPLOYMENT_SAMPLE_ESTIMATE, sEstimatedSamples) :
    			String.format(Messages.ConfigurationPage_DEPLOYMENT_SAMPLE_ESTIMATE_WITH_EXCESS, sEstimatedSamples, sExccessEstimatedSamples);
    	
        	// The tooltip is reset only when the text changes.
        	if (estimatedSamples.compareTo(sampleEstimates ) != 0)
        	{
        		this.sampleEstimates = estimatedSamples;
        		
        		// set tool tip to the long Estimate string
        		this.endTimeCanvas.setToolTipText(this.sampleEstimates);
        	}

    	}
    	catch (IllegalFormatException ex)
        {
    		// A localized message whose format specifiers do not match is logged, and the tooltip
    		// is left as it was.
    		LOG.error(ex.getMessage());
        }
    }



    /**
     * Tooltip for the format combo: the format's description for the streaming channels plus its
     * expected bytes per sample.
     */
    private String generateRealtimeFormatComboToolTip()
    {
        L2OutputFormat format = this.instrument.getOutputFormat();

        String basetooltip = format.getToolTipText(this.instrument.getStreamingChannels());
        String usage = String.format("Est. number of bytes / sample is %d", format.getExpectedSampleLength(this.instrument.getStreamingChannels()));

        return  basetooltip + "\r\n" + usage;
    }




    /**
     * Formats a count given in thousands. Up to 1000 it is shown in thousands without decimals, so
     * 750.4 gives "750k"; above 1000 it is shown in millions with one decimal rounded down, so
     * 1234.5 gives "1.2M".
     */
    private String generateSampleCountStringWithUnits(double value) {
		int precision = 0;
    	String units = "k";
    	
    	// Generate SI units according to size of estimate
		if(value > 1000) {
			value = Math.floor(value / 100.0) / 10.0; // generate units of 000s with one decimal place
			units = "M";
			precision = 1;// display one decimal place
		}
		
		String estimateStr;

    	try {
	    	// Generate string with suffix units and correct precision. Use locale awareness to choose decimal point separator (comma or period) 
			NumberFormat formatter = NumberFormat.getInstance();
			// The default-locale NumberFormat uses the locale's decimal mark and grouping, so 1.2
			// can appear as "1,2".
			formatter.setMaximumFractionDigits(precision);
		  
    		estimateStr = String.format("%s%s", formatter.format(value), units);
    	}
    	catch (IllegalFormatException ex)
        {
            LOG.error(ex.getMessage());
            estimateStr = "";
        }
    	return estimateStr;
    }



    private void updateLoggingEndDateTime()
    {
        // The longest schedule lengths that the model computes for the available memory and for
        // the battery.
        long memoryScheduleDuration = this.instrument.maximizeScheduleLengthForMemory();
        long batteryScheduleDuration = this.instrument.maximizeScheduleLengthForBattery();
        long startTimeMillis = this.instrument.getLoggingStartTime();

        // The battery limit applies only when the model reports remaining power capacity;
        // otherwise memory alone decides.
        long scheduleDuration = this.instrument.hasRemainingPowerCapacity() ? Math.min(memoryScheduleDuration, batteryScheduleDuration) : memoryScheduleDuration;
        this.memoryDays = TimeUtils.calculateScheduleNumberOfDays(memoryScheduleDuration);
        // Without remaining capacity batteryDays becomes 0, which makes
        // calculateBatterySamplesFromDuration return -1 and the end-time bar show NA for the
        // battery.
        this.batteryDays = this.instrument.hasRemainingPowerCapacity() ? TimeUtils.calculateScheduleNumberOfDays(batteryScheduleDuration) : 0;

        // Both sample counts are converted to thousands; the battery count has to be computed
        // after batteryDays is set above.
        final double calculatedSamples = this.getEstimatedSamples() / 1000.0;

        final double calculatedBatterySamples =  calculateBatterySamplesFromDuration() / 1000.0;

        // The widget updates run later on the UI thread, using the values captured here.
        Display.getDefault().asyncExec(() ->
        {
            if ((this.parent != null) && !this.parent.isDisposed() && this.isActive())
            {
                updateLoggingEndTimeWidgets(startTimeMillis, scheduleDuration);
                updateLoggingEndTimeSampleCount(calculatedBatterySamples, calculatedSamples);
                this.endLoggingTime.pack();
                this.endLoggingTime.requestLayout();
                // Outside factory sessions, the model's maximum end time becomes the deployment
                // end; in factory sessions the end comes from the factory pickers instead.
                if (!RuntimeOptions.isFactory())
                {
                    /* when the endTime is updated record this in the instrument model */
                    this.instrument.setDeploymentEndTime(this.instrument.getMaximumEndTime());
                }
            }
        });
    }




    /**
     * Estimates how many samples, bursts or averaged readings the battery allows over batteryDays;
     * -1 means there is no battery estimate.
     */
    private double calculateBatterySamplesFromDuration()
    {
        if (this.batteryDays < 1)
        {
            /* Do not return samples if there will be no data to be taken */
            return -1;
        }
        // Days to milliseconds: 10 days gives 864,000,000 ms.
        double batteryMilliSeconds = this.batteryDays * 24 * 60 * 60 * 1000;

        // Example: 10 days, a burst interval of 60000 ms and 8 samples per burst give 8 × 14400 =
        // 115200.
        if (this.instrument.isBurstingEnabled() || this.instrument.isWavesEnabled())
        {
            /* for waves and bursting just give the number of burst/waves */
            return this.instrument.getBurstingCount() * (batteryMilliSeconds / this.instrument.getBurstingInterval());
        }

        // Example: 10 days with an interval of 60000 ms give 14400 readings.
        if (this.instrument.isAveragingEnabled() || this.instrument.isTidesEnabled())
        {
            /* for averaging and tides just give the number of averages/tide readings */
            return batteryMilliSeconds / this.instrument.getBurstingInterval();
        }

        // Continuous sampling: 10 days at a 1000 ms period give 864,000 samples, which the caller
        // later shows as 864k.
        return batteryMilliSeconds / this.instrument.getLoggingSamplingPeriod();

    }



    /**
     * Recreates the start logging widgets and enables/disables them where appropriate
     */
    private void updateLoggingStartDateTime()
    {
        // On the UI thread, switches the start row between the message and the pickers to match
        // gating, normalizes the start time and sets the pickers' enablement.
        Display.getDefault().asyncExec(() ->
        {
            if ((this.parent != null) && !this.parent.isDisposed())
            {
                // Gated or UV-scheduled: only the message is shown and nothing else changes.
                if (this.instrument.isGated() || this.instrument.isUVAntifoulingScheduledWithCurrentPowerOptions())
                {
                    createStartDateTimeLabel(this.startDateTimeComposite);
                    return;
                }
                else
                {
                    createStartDateTimeWidgets(this.startDateTimeComposite);
                }

                // Either the last instrument time read by update() when starting now, or the
                // model's start time, truncated in both cases.
                long newStartTime = generateStartTimeNow();

                // Written only when truncation or start-now changed the value, so an unchanged
                // start causes no write to the model.
                if(this.instrument.getLoggingStartTime() != newStartTime) {
                    this.instrument.setDeploymentStartTime(newStartTime);

                    /* Populate the widget if necessary */
                    if (this.instrument.getStartNow() && !this.state.isEnabled())
                    {
                        // Start-now before logging: the box is checked, the pickers are locked and
                        // they show the instrument time.
                        this.startLoggingNowButton.setSelection(true);
                        this.startLoggingDate.setEnabled(false);
                        this.startLoggingTime.setEnabled(false);
                        setStartDateTime(this.time);
                    }
                }

                // Enablement is applied again on every call, whether or not the start changed.
                this.startLoggingNowButton.setEnabled(enableWidget());
                boolean enable = enableWidget() && !this.instrument.getStartNow();
                this.startLoggingDate.setEnabled(enable);
                this.startLoggingTime.setEnabled(enable);
            }
        });
    }



    /**
     * @return the start time based on whether the user has checked the start now checkbox.
     */
    private long generateStartTimeNow()
    {
        // Uses the time field, which update() sets from the instrument before queuing this work.
        // Example: 12:34:56.789 becomes 12:34:00 normally and 12:34:56 for factory roles.
        long newTime= this.instrument.getStartNow() ? this.time : this.instrument.getLoggingStartTime();

        /* Truncate to seconds for the factory role, otherwise to minutes */
        return RuntimeOptions.hasFactoryRole() ? TimeUtils.truncateInstantToSeconds(newTime) : TimeUtils.truncateInstantToMinutes(newTime);
    }



    /**
     * Builds the widget tree once, from top to bottom: firmware banner, three columns, a bottom
     * row with the buttons and the factory group, and the feedback label. Only initial values are
     * loaded here; populate() fills in the rest later.
     */
    @Override
    protected void createFormContent(IManagedForm managedForm)
    {
        super.createFormContent(managedForm);

        // Stored for the pack, update and reflow calls made whenever the start row is rebuilt.
        this.form = managedForm.getForm();

        // One zero-margin layout instance is shared by the form body and its parent.
        GridLayout formGL = new GridLayout();
        formGL.marginWidth = 0;
        formGL.verticalSpacing = 0;
        formGL.marginHeight = 0;
        this.form.getBody().setLayout(formGL);
        this.form.getParent().setLayout(formGL);
        this.form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // parent is the page root that every asynchronous refresh checks.
        this.parent = new Composite(this.form.getBody(), SWT.NONE);
        this.parent.setLayout(new GridLayout(1, false));
        this.parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        this.parent.setBackground(Colours.WHITE);

        createFirmwareUpdateBanner(this.parent);

        Composite main = new Composite(this.parent, SWT.NONE);
        GridLayout mainGl = new GridLayout(3, false);
        mainGl.marginWidth = 0;
        mainGl.verticalSpacing = 0;
        mainGl.marginHeight = 0;
        main.setLayout(mainGl);
        main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        main.setBackground(Colours.WHITE);
        // Resizes of the column area are passed to a PageResizeListener.
        main.addListener(SWT.Resize, new PageResizeListener(main));

        createColumn1(main);
        createColumn2(main);
        createColumn3(main);

        Composite bottom = new Composite(this.parent, SWT.NONE);
        GridLayout bottomGl = new GridLayout(2, false);
        bottomGl.marginWidth = 0;
        bottomGl.verticalSpacing = 0;
        bottomGl.marginHeight = 0;
        bottom.setLayout(bottomGl);
        bottom.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        bottom.setBackground(Colours.WHITE);

        createButtonSection(bottom);
        createFactorySection(bottom);
        // The feedback label is a direct child of parent, below the bottom row.
        createUpdateMessageSection(this.parent);

        // A final pack and reflow so the scrolled form fits the finished content.
        this.form.getBody().pack();
        this.form.update();
        this.form.reflow(true);
    }



    /**
     * Runs a clock sync off the UI thread, followed by the server time check and a page refresh.
     */
    class UpdateTimeThread extends Thread
    {
        ClockSync syncType;

        UpdateTimeThread(ClockSync syncType)
        {
            this.syncType = syncType;
        }

        @Override
        public void run()
        {
            try
            {
                instrument.syncTime(syncType);
                // Acts only in developer or factory sessions, and may show a dialog through
                // asyncExec.
                checkServerTime();
                updateInstrumentTime();
                // update() reads the instrument here and queues its widget work on the display.
                update();
            }
            catch (RBRInstrumentException e)
            {
                LOG.error(e.getMessage());
            }
        }

        private void updateInstrumentTime()
        {
            // The clock label is refreshed on the UI thread if the page still exists.
            Display.getDefault().asyncExec(() -> {
                if (!parent.isDisposed())
                {
                    clockLabel.setText(getTimeString());
                    clockLabel.setToolTipText(getTimeOffsetString());
                }
            });
        }
    }



    /**
     * Starts a sync thread only after askUserToMoveBackwardsInTime returns true for this sync
     * type.
     */
    protected void synchronizeTime(ClockSync sync)
    {
        if (instrument != null)
        {
            if (instrument.askUserToMoveBackwardsInTime(sync))
            {
                new UpdateTimeThread(sync).start();
            }
        }
    }



    /**
     * Sets memoryText, memoryEstimate and samplesInMemory for the memory bar: download progress
     * while downloading, otherwise the memory in use.
     */
    private void updateMemoryEstimateText()
            throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (instrument.isDownloading())
        {
            double downloadProgress = instrument.getDownloadProgress();
            int timeRemaining = instrument.getDownloadTimeRemaining();
            // More than a day of remaining download time shows the accumulating label instead of a
            // countdown.
            if (timeRemaining > 24 * 3600)
            {
                memoryText = DOWNLOAD_ACCUMULATING_LABEL;
            }
            else
            {
                // Seconds shown as HH:MM:SS, so 3725 gives "01:02:05".
                memoryText = DOWNLOAD_REMAINING_LABEL
                        + " "
                        + String.format(Locale.ENGLISH,
                                        "%02d:%02d:%02d",
                                        timeRemaining / 3600,
                                        (timeRemaining % 3600 / 60),
                                        timeRemaining % 60);
            }
            // The download progress becomes the bar percentage, truncated to an int.
            memoryEstimate = (int) downloadProgress;
        }
        else
        {
            // With storage disabled there is nothing to measure.
            if (instrument.getDataFormat().isNone())
            {
                samplesInMemory = 0;
                memoryText = STORAGE_DISABLED_LABEL;
                memoryEstimate = 0;
            }
            else
            {
                memInUse = instrument.getMemoryUsed();
                // Percentage of capacity: 250 used of 1000 gives 25.0, and 5 used of 1000 gives
                // 0.5, which the next branch reports as "<1%".
                double value = (memInUse * 100.0) / memoryCapacity;
                if (value == 0.0)
                {
                    memoryText = MEMORY_USED_LABEL + ": 0%";
                    memoryEstimate = 0;
                }
                else if (value < 1.0)
                {
                    memoryText = MEMORY_USED_LABEL + ": <1%";
                    memoryEstimate = 3;
                }
                else
                {
                    // Two decimals in English formatting, so 12.5 gives "12.50%", while the bar
                    // value is truncated to 12.
                    memoryText = String
                            .format(Locale.ENGLISH, "%s: %3.2f", MEMORY_USED_LABEL, value)
                            + "%";
                    memoryEstimate = (int) value;
                }
                samplesInMemory = instrument.getSamplesInMemory();
                // A negative count from the instrument is shown as 0.
                if (samplesInMemory < 0)
                {
                    samplesInMemory = 0;
                }
            }
        }
    }



    /**
     * Resets mobile storage when it is no longer allowed, then sets the option widgets'
     * enablement.
     */
    private void updateOptionsWidgetState()
    {
        boolean mobileDataStorageSupported = instrument
                .supportsMobileDataStorage();
        // If the current schedule rules out mobile storage but it is selected, the model falls
        // back to RAWBIN00 and the user is warned.
        if (!mobileDataStorageSupported && instrument.isMobileDataStorageSelected())
        {
            instrument.setNewDataFormat(L2DataFormat.RAWBIN00);
            populateStorageWidgets();
            // This runs inside update()'s UI-thread runnable, so the modal dialog holds up the
            // rest of that refresh until it is dismissed.
            MessageDialog.openWarning(PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow()
                    .getShell(),
                                      "Resetting storage format",
                                      "Resetting the storage format to 'desktop' due to the scheduling mode and storge format selected not being compatible.");
        }

        if (instrument.supportsOptionWidgets())
        {
            storageCombo.setEnabled(enableWidget()
                    && mobileDataStorageSupported);
            realtimeLinkCombo.setEnabled(enableWidget());
            realtimeFormatCombo.setEnabled(enableWidget());
            serialBuadCombo.setEnabled(enableWidget());
            serialModeCombo.setEnabled(enableWidget());
            if (wifiCombo != null)
            {
                // Wi-Fi can be toggled only when it is configured, the instrument is idle, and the
                // connection is not itself over Wi-Fi.
                wifiCombo.setEnabled(instrument.hasWifi()
                        && !instrument.getLink().equals(Link.WIFI)
                        && enableWidget());
            }
        }
    }



    /**
     * Refreshes the valve widget's enablement and, while a schedule is logging, polls the
     * instrument for the position and the time to the next movement.
     */
    private void updateValveWidgetsState()
    {
        if (valveControlWidget == null)
        {
            return;
        }

        valveControlWidget.setEnabled(enableWidget());

        // Polling is skipped while moveValvePosition's job has a manual move in progress.
        if (state.isEnabled()
                && instrument.getValveParameters().isScheduled()
                && !instrument.getValveParameters().isManualMoveInProgress())
        {
            instrument.updateValvePosition();
            instrument.updateValveTimeToEpisode();
            valveControlWidget.setStatus(instrument.getValveParameters()
                    .getStatus());
            valveControlWidget.setCurrentPosition(instrument.getValveParameters()
                    .getPosition());
        }

        // When not logging, the unknown-countdown flag is cleared.
        if (!state.isEnabled())
        {
            instrument.getValveParameters().setIsInUnknownCountdownState(false);
        }
        valveControlWidget.setTimeToEpisode(instrument.getValveParameters()
                .getTimeUntilNextMovement());
        valveControlWidget.setIsInUnknownCountdownState(instrument.getValveParameters()
                .isInUnknownCountdownState());
    }



    /**
     * Sets the UV widget's enablement, asks the model to refresh the UV status, and redraws the
     * widget.
     */
    private void updateUVScheduleWidgetsState()
    {
        if (uvScheduleControlWidget == null)
        {
            return;
        }

        // Also disabled while front-end modules are being interrogated.
        uvScheduleControlWidget.setEnabled(enableWidget()
                && !instrument.getFactoryModel()
                        .isInterrogatingFEModules());
        instrument.updateUVAntifoulingStatus();
        uvScheduleControlWidget.update();
    }



    /**
     * The voltage box and spinner follow the channel combo, which is enabled only while the
     * instrument is idle.
     */
    private void updateVoltageChannelWidgetState()
    {
        if (!instrument.hasVoltageChannels())
        {
            return;
        }

        voltageChannelCombo.setEnabled(instrument.hasVoltageChannels()
                && enableWidget());
        voltageChannelCurrentTextBox.setEnabled(voltageChannelCombo.isEnabled());
        voltageChannelLatencySpinner.setEnabled(voltageChannelCombo.isEnabled());
    }



    /**
     * The gain combo follows the ranging channel combo, which is enabled only while the instrument
     * is idle.
     */
    private void updateRangingChannelWidgetState()
    {
        if (!instrument.hasRangingChannels())
        {
            return;
        }

        rangingChannelCombo.setEnabled(instrument.hasRangingChannels()
                && enableWidget());
        rangingGainCombo.setEnabled(rangingChannelCombo.isEnabled());
    }



    /**
     * Clock sync only while idle; populateSyncButtons also sets these buttons.
     */
    private void updateTimeSyncWidgetState()
    {
        syncLocalButton.setEnabled(enableWidget());
        syncUTCButton.setEnabled(enableWidget());
    }



    /**
     * The external source combo needs an idle instrument; the fresh box also needs a used source,
     * and the end cap also needs end cap support.
     */
    private void updateExternalPowerWidgetState()
    {
        if (!instrument.hasExternalPower())
        {
            return;
        }

        externalChemistryCombo.setEnabled(enableWidget());
        freshExternalSourceCheckBox.setEnabled(enableWidget()
                && instrument.isUsedExternalSource());

        extendedBatteryEndcapButton.setEnabled(enableWidget()
                && instrument.supportsPoweredEndCap());
    }



    /**
     * The fresh box needs an idle instrument and a used source; the combo needs an idle instrument
     * and more than one choice.
     */
    private void updateInternalPowerWidgetState()
    {
        if (!instrument.hasInternalPower())
        {
            return;
        }

        freshBatteryCheckBox.setEnabled(enableWidget()
                && instrument.isUsedInternalSource());
        batteryChemistryCombo.setEnabled(enableWidget()
                && batteryChemistryCombo.getItemCount() > 1);
    }



    /**
     * The gate combo is locked while regimes are enabled; the gating widget follows the idle
     * state.
     */
    private void updateGatingWidgetState()
    {
        if (!instrument.supportsGating())
        {
            return;
        }

        gateCombo.setEnabled(enableWidget() && !instrument.isRegimesEnabled());
        if ((gatingWidget != null) && (!gatingWidget.isDisposed()))
        {
            gatingWidget.setEnabled(enableWidget());
        }
    }



    /**
     * The auxiliary widget needs an idle instrument, serial streaming and an auxiliary command.
     */
    private void updateAuxiliarySerialWidgetState()
    {
        if ((auxiliarySerialWidget == null) || (auxiliarySerialWidget.isDisposed()))
        {
            return;
        }
        else
        {
            auxiliarySerialWidget.setEnabled(enableWidget()
                    && instrument.isSerialStreamingEnabled()
                    && instrument.getSerialAuxiliarySettings()
                            .hasAuxilaryCommand());
        }
    }



    /**
     * The BPR widget follows the idle state.
     */
    private void updateParosParameterWidgetState()
    {
        if ((parosParameterWidget == null) || (parosParameterWidget.isDisposed()))
        {
            return;
        }
        else
        {
            parosParameterWidget.setEnabled(enableWidget());
        }
    }



    /**
     * Switches the download button label between download and cancel to match the model, and lays
     * the row out again only when the text changed.
     */
    private void updateDownloadWidgetsState()
    {
        boolean requiresRefresh = false;
        if (instrument.isDownloading()
                && !downloadButton.getText().equals(CANCEL_DOWNLOAD_LABEL))
        {
            downloadButton.setText(CANCEL_DOWNLOAD_LABEL);
            requiresRefresh = true;
        }
        else if (!instrument.isDownloading()
                && !downloadButton.getText().equals(DOWNLOAD_LABEL))
        {
            downloadButton.setText(DOWNLOAD_LABEL);
            requiresRefresh = true;
        }

        if (requiresRefresh)
        {
            downloadButton.pack(true);
            buttonComposite.layout();
        }
    }



    /**
     * The same deployment logic as in populateButtons, run on every update().
     */
    private void updateLastDeploymentWidgetState()
    {
        Deployment deployment = instrument.getDeployment();
        retrieveStoredConfigurationButton.setEnabled((deployment != null) && enableWidget());
        String tooltip = (deployment != null) ? DEPLOYMENT_ALLOWED_TOOLTIP
                : DEPLOYMENT_DENIED_TOOLTIP;

        if (retrieveStoredConfigurationButton.getToolTipText() == null
                || !retrieveStoredConfigurationButton.getToolTipText()
                        .equals(tooltip))
        {
            retrieveStoredConfigurationButton.setToolTipText(tooltip);
            lastConfigButtonComposite.setToolTipText(tooltip);
        }
    }



    /**
     * Central refresh. It reads capacity, time and state from the instrument with notifications
     * suppressed, updates the memory text and the schedule estimates, and then queues all widget
     * updates on the UI thread.
     */
    @Override
    protected void update()
    {
        // Suppression is lifted at the end only when the instrument is not shutting down.
        instrument.suppressNotifications(true);
        try
        {
            memoryCapacity = instrument.getMemoryCapacity();
            // time is read here and used later by generateStartTimeNow for start-now.
            time = instrument.getTime();
            // A read failure jumps to the catch, which skips the UI refresh queued below.
            state = instrument.getInstrumentState();
            updateMemoryEstimateText();
            // Both schedule updates queue their own UI work, and the display runs it before the
            // runnable queued next.
            updateLoggingStartDateTime();
            updateLoggingEndDateTime();

            Display.getDefault().asyncExec(() -> {
                if (parent != null && !parent.isDisposed())
                {
                    clockLabel.setText(getTimeString());
                    clockLabel.setToolTipText(getTimeOffsetString());
                    statusCanvas.redraw();
                    memoryCanvas.redraw();
                    endTimeCanvas.redraw();

                    updateEnableButton();

                    updateOptionsWidgetState();

                    // The selector is enabled only while the instrument is idle, offers more than
                    // one mode, and has no UV schedule forcing continuous mode.
                    samplingRegimeSelector
                            .setEnabled(enableWidget()
                                    && (samplingRegimeSelector.getItemCount() > 1)
                                    && !instrument.isUVAntifoulingScheduledWithCurrentPowerOptions());
                    updateGatingWidgetState();
                    updateAuxiliarySerialWidgetState();
                    updateParosParameterWidgetState();

                    updateInternalPowerWidgetState();
                    updateExternalPowerWidgetState();

                    updateTimeSyncWidgetState();

                    updateVoltageChannelWidgetState();
                    updateRangingChannelWidgetState();

                    updateLastDeploymentWidgetState();
                    updateDownloadWidgetsState();
                    updateValveWidgetsState();
                    updateUVScheduleWidgetsState();
                    updateFactoryWidgetState();

                    // Revert needs unsaved model changes and an idle instrument.
                    revertSettingsButton.setEnabled(enableWidget()
                            && instrument.isDirty());
                    downloadButton.setEnabled(canEnableDownloadButton());
                }
            });
        }
        catch (RBRInstrumentException e)
        {
            LOG.error(e.getMessage());
        }
        if (instrument != null)
        {
            if (!instrument.isShuttingDown())
            {
                instrument.suppressNotifications(false);
                // Runs after notifications resume; it re-verifies and refreshes the end time and
                // the feedback.
                updateResourceEstimates();
                updatePowerValues();
            }
        }
    }



    /**
     * Lists the channels usable for thresholding as "index. name (units)", leaving out derived
     * channels and two further kinds that the channel itself flags.
     */
    private String[] getThresholdingChannelOptions()
    {
        List<String> list = new ArrayList<>();
        for (L2RuskinChannel channel : instrument.getChannels())
        {
            if (!channel.isDerived() && !channel.isRinkoOxygenSaturationChannel()
                    && !channel.isFREQChannel())
            {
                list.add(getChannelAsThresholdingOption(channel));
            }
        }
        return list.toArray(new String[list.size()]);
    }



    /**
     * Lists the 1-based indices of non-derived channels whose sensor is a BPR sensor.
     */
    private String[] getBPRChannelOptions()
    {
        List<String> list = new ArrayList<>();
        for (L2RuskinChannel channel : instrument.getChannels())
        {
            if (!channel.isDerived() && (channel.getSensor() != null)
                    && channel.getSensor() instanceof L2BPRParosSensor)
            {
                list.add(Integer.toString(channel.getIndex()));
            }
        }
        return list.toArray(new String[list.size()]);
    }



    /**
     * Builds labels such as "3. Pressure (dbar)"; ThresholdingSelectionListener parses the number
     * before the first '.'.
     */
    private String getChannelAsThresholdingOption(L2RuskinChannel channel)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(channel.getIndex()).append(". ");
        sb.append(channel.getName());
        sb.append(" (").append(channel.getUnits()).append(")");
        return sb.toString();
    }



    /**
     * Label for the model's thresholding channel; an index below 1 is first corrected to 1 in the
     * model.
     */
    private String getThresholdingChannelAsOption()
    {
        int index = instrument.getThresholdingInformation().getChannelIndex();
        if (index < 1)
        {
            index = 1;
            instrument.getThresholdingInformation().setChannelIndex(1);
        }
        // The index is 1-based and the list 0-based, so index 3 reads element 2.
        return getChannelAsThresholdingOption(instrument.getChannelList()
                .get(index - 1));
    }



    /**
     * Builds the thresholding widget from the model, records it as the gating widget and only then
     * attaches the listener, so the initial setters do not reach the listener.
     */
    private void createThresholdingWidget(Composite parent)
    {
        ThresholdingWidget widget = new ThresholdingWidget(parent, SWT.NONE);
        widget.setChannelItems(getThresholdingChannelOptions());
        widget.setChannel(getThresholdingChannelAsOption());
        widget.setCondition(instrument.getThresholdingInformation()
                .getThresholdingCondition());
        widget.setConditionValue(instrument.getThresholdingInformation()
                .getValue());
        widget.setInterval(L2ThresholdingInformation.ThresholdingCheckInterval
                .get(instrument.getThresholdingInformation().getInterval()));
        gatingWidget = widget;
        widget.addParameterChangeListener(thresholdingSelectionListener);
    }



    /**
     * Replaces the gating widget; only thresholding has one, so other modes leave the composite
     * empty.
     */
    private void createGatingControls(Composite parent)
    {
        if (gatingWidget != null)
        {
            gatingWidget.dispose();
        }
        if (instrument.isThresholdingEnabled())
        {
            createThresholdingWidget(parent);
        }

        // Packs and lays out again because the widget's height changes.
        parent.pack(true);
        parent.getParent().requestLayout();
    }



    /**
     * Developer or factory sessions only: compares the workstation clock with a calibration
     * server's clock and warns when they differ by more than one second.
     */
    private void checkServerTime()
    {
        if (RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory())
        {
            long pcalServerTime = 0;
            long workstation = System.currentTimeMillis();
            String response = null;

            try
            {
                // Any I/O or client failure is logged and the check is abandoned.
                response = RestClient.get("http://pcal.calibration.example/api/now");
            }
            catch (IOException | RestClientException e)
            {
                LOG.error("Failed to get PCAL Time response");
                return;
            }

            try
            {
                // The reply must be a plain integer number of milliseconds.
                pcalServerTime = Long.parseLong(response);
            }
            catch (NumberFormatException e)
            {
                LOG.error("Failed to parse PCAL Time response");
                return;
            }

            ZoneOffset offset = OffsetDateTime.now().getOffset();
            // The server value is treated as local time, so the UTC offset is subtracted before
            // comparing it with the workstation's epoch time. Example: at UTC+2, a reply of
            // workstation + 7,200,000 + 1500 gives a delta of 1500 ms.
            long delta = pcalServerTime - (offset.getTotalSeconds() * 1000) - workstation;

            // The server time is then printed with a zero offset, which shows it as the local
            // wall-clock value it was treated as.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            String message = String.format("Server timecheck: %n%n Workstation: %s %n PCAL Server: %s %n%n Server is ahead of Workstation by %d ms",
                                           LocalDateTime.ofEpochSecond(workstation / 1000, 0, offset)
                                                   .format(formatter),
                                           LocalDateTime.ofEpochSecond(pcalServerTime / 1000, 0, ZoneOffset.UTC)
                                                   .format(formatter),
                                           delta);
            // Newlines are removed for the log line; the dialog keeps them.
            LOG.info(message.replaceAll("\n", ""));
            // Deltas of up to one second in either direction are only logged.
            if (Math.abs(delta) > 1000)
            {
                Display.getDefault().asyncExec(() -> {
                    MessageDialog.openWarning(Display.getDefault()
                            .getActiveShell(),
                                              "PCAL Server Time Check",
                                              message);
                });
            }
        }
    }



    /**
     * After front-end module interrogation finishes for this instrument, reloads the UV PWM
     * settings and reinitialises the UV widget.
     */
    @Subscribe
    public void handleFEInterrogationComplete(LoggerInterrogationFinishedEvent event)
    {
        // Events for other instruments are ignored; instruments are matched by serial ID.
        if (event.getInstrument().getSerialID().equals(instrument.getSerialID()))
        {
            if (instrument.isUVAntifoulingModuleAvailable())
            {
                instrument.updateUVPwmFromFeModule();
                uvScheduleControlWidget.initialize();
            }
        }
    }



    /**
     * Shows the Wi-Fi info icon when Wi-Fi permission is withdrawn for this instrument and hides
     * it when permission is granted.
     */
    @Subscribe
    public void handleWifiPermissionChange(InstrumentPermissionUpdateEvent event)
    {
        if (event.isInstrument(instrument.getSerialID()))
        {
            if (event.getCommand().equals(L2DKey.WIFI))
            {
                wifiWarning.setVisible(!event.getPermission());
                wifiWarning.requestLayout();
            }
        }
    }



    /**
     * Filters keystrokes in the current draw box and writes accepted values to the selected
     * voltage channel.
     */
    private class VoltageCurrentTextBoxListener implements ModifyListener, VerifyListener
    {
        @Override
        public void modifyText(ModifyEvent event)
        {
            // An empty box means zero current draw.
            double current = 0;
            if (voltageChannelCurrentTextBox.getText().length() == 0)
            {
                current = 0;
            }
            else
            {
                current = Double.parseDouble(voltageChannelCurrentTextBox.getText());
            }


            // Same index mapping as in populateVoltageChannelDetails.
            L2RuskinChannel channel = instrument.getVoltageChannels()[voltageChannelCombo
                        .getSelectionIndex()];

            channel.setCurrentDraw(current);
            // Refreshes the power and end-time estimates for the new current.
            update();
        }

        @Override
        public void verifyText(VerifyEvent event)
        {
            ((Text) event.widget).removeModifyListener(this);
            // Rejected by default; only the cases below accept. A digit is accepted when the
            // resulting text parses as a double, and backspace and delete are always accepted;
            // every other character, '.' included, is refused.
            event.doit = false;
            char newchar = event.character;
            String text = ((Text) event.widget).getText();
            if (Character.isDigit(newchar))
            {
                String newStringStart = text.substring(0, event.start);
                String newStringEnd = text.substring(event.end);
                String newString = newStringStart + newchar + newStringEnd;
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
            if (newchar == '\b' || newchar == 0x7F)
                event.doit = true;
            ((Text) event.widget).addModifyListener(this);
        }
    }



    /**
     * Checks typed latency against the spinner's range and writes valid values to the selected
     * voltage channel.
     */
    private class VoltageLatencySpinnerListener implements ModifyListener
    {
        @Override
        public void modifyText(ModifyEvent event)
        {
            String message = null;
            String text = voltageChannelLatencySpinner.getText();
            int latency = 0;
            try
            {
                latency = Integer.parseInt(voltageChannelLatencySpinner.getText());
                // The exception will be caught here if the input is not numeric.
                latency = Integer.parseInt(text);
                // Example: with a range of 0 to 60000, typing 70000 produces the more-than-maximum
                // message with "(60000)".
                int maximum = voltageChannelLatencySpinner.getMaximum();
                int minimum = voltageChannelLatencySpinner.getMinimum();
                if (latency > maximum)
                {
                    message = VOLTAGE_LATENCY_INPUT_MORE_THAN_MAX_LABEL + "(" + maximum + ")";
                }
                else if (latency < minimum)
                {
                    message = VOLTAGE_LATENCY_INPUT_LESS_THAN_MIN_LABEL + "(" + minimum + ")";
                }

                if (latency > voltageChannelLatencySpinner.getMaximum())
                {
                    voltageChannelLatencySpinner.setForeground(null);
                }
            }
            catch (NumberFormatException e)
            {
                message = "Current input is not numeric";
            }

            // Any message turns the text red and becomes the tooltip, and the model is left
            // unchanged.
            if (message != null)
            {
                voltageChannelLatencySpinner.setForeground(Display.getDefault()
                            .getSystemColor(SWT.COLOR_RED));
                voltageChannelLatencySpinner.setToolTipText(message);

            }
            else
            {
                // Valid input clears the warning, stores the latency and refreshes the page.
                voltageChannelLatencySpinner.setToolTipText("");
                voltageChannelLatencySpinner.setForeground(null);
                L2RuskinChannel channel = instrument.getVoltageChannels()[voltageChannelCombo
                            .getSelectionIndex()];
                channel.setLatency(latency);
                update();
            }
        }
    }



    /**
     * Handles valve parameter edits and manual move requests coming from the valve widget.
     */
    private class ValveControlSelectionListener
            implements ValveControlWidget.ParameterChangeListener, ValveControlWidget.MoveListener
    {
        @Override
        public void parametersChanged(ValveControlWidget.ParameterChangeEvent event)
        {
            ValveControlWidget widget = (ValveControlWidget) event.getSource();
            ValveParameters parameters = instrument.getValveParameters();

            // Copies the widget's parameters into the model, then shows the recalculated time to
            // the next movement and the status.
            parameters.update(widget.getValveParameters());

            widget.setTimeToEpisode(parameters.getTimeUntilNextMovement());
            widget.setStatus(parameters.getStatus());

            verify();
        }

        @Override
        public void move(ValveControlWidget.MoveEvent event)
        {
            ValveControlWidget widget = (ValveControlWidget) event.getSource();
            ValveParameters parameters = instrument.getValveParameters();
            // A move is started only when the model reports that the selected position needs one.
            if (parameters.requiresMove(widget.getSelectedPosition()))
            {
                moveValvePosition(widget.getSelectedPosition());
            }

            verify();
        }

    }



    /**
     * Handles UV schedule edits and manual activation coming from the UV widget.
     */
    private class UVScheduleControlSelectionListener
            implements UVScheduleControlWidget.ParameterChangeListener,
            UVScheduleControlWidget.ActivationListener
    {
        @Override
        public void parametersChanged(UVScheduleControlWidget.ParameterChangeEvent event)
        {
            ModuleUVAntifouling parameters = instrument.getUVAntifoulingParameters();
            UVScheduleControlWidget widget = (UVScheduleControlWidget) event.getSource();

            // A custom selection stores interval, duration and PWM directly; otherwise the chosen
            // preset configures all three.
            if (widget.isCustomSelection())
            {
                parameters.setInterval(widget.getInterval());
                parameters.setDuration(widget.getDuration());
                parameters.setPwm(widget.getPwm());
            }
            else
            {
                UVPowerOptions selection = UVPowerOptions.get(widget.getUserPowerSelection());
                parameters.configure(selection);
            }
            // The UV schedule can force continuous sampling, so the sampling widgets are reloaded.
            populateSamplingWidgets();
            verify();
            // Tells the model's change listeners about the user change.
            instrument.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
        }

        @Override
        public void activate(UVScheduleControlWidget.ActivationEvent event)
        {
            UVScheduleControlWidget widget = (UVScheduleControlWidget) event.getSource();
            // The LED switch runs in a background Job, and the widget's active state is updated
            // when the job finishes.
            activateUVAntifouling(widget.getManualActivationState());
            verify();
        }
    }



    /**
     * Edits the selected BPR channel's settings, or switches the widget to a different BPR
     * channel.
     */
    private class ParosParameterSelectionListener implements BPRParameterWidget.ParameterChangeListener {

        public void parametersChanged(BPRParameterWidget.ParameterChangeEvent event) {
            BPRParameterWidget widget = (BPRParameterWidget) event.getSource();
            // The widget's channel text is the 1-based channel index.
            int index = Integer.parseInt(widget.getChannel());
            
            // Same channel: the widget's integration and settling texts are parsed and stored on
            // the sensor.
            if (selectedParosChannel.getIndex() == index) {
                L2BPRParosSensor sensor = (L2BPRParosSensor) selectedParosChannel.getSensor();
                
                sensor.getSettings().setIntegrationTime(Integer.parseInt(widget.getIntegegrationValue()));
                sensor.getSettings().setSensorSettlingTime(Integer.parseInt(widget.getSettingValue()));
            } else {
                // A different channel: it becomes the selected one and its stored values are
                // loaded into the widget, without writing anything.
                selectedParosChannel = instrument.getChannels()[index - 1];
                
                L2ParosUserSettings setting = ((L2BPRParosSensor) selectedParosChannel.getSensor()).getSettings();
                
                widget.setIntegrationValue(setting.getIntegrationTime());
                widget.setSettlingValue(setting.getSensorSettlingTime());
            }

            verify();
        }
    }



    /**
     * Paints the memory bar from memoryEstimate and memoryText and sets the samples tooltip.
     */
    class MemoryPaintListener implements PaintListener {
        /*
         * (non-Javadoc)
         * @see org.eclipse.swt.events.PaintListener#paintControl(org.eclipse.swt.events.PaintEvent)
         */
        public void paintControl(PaintEvent e) {
            // The bar turns red above 100.
            drawBar(e, memoryEstimate, memoryEstimate > 100 ? Colours.RED : Colours.GREEN);
        }

        private void drawBar(PaintEvent e, final int amount, Color color) {
            Canvas canvas = (Canvas)e.widget;
            int maxX = canvas.getSize().x - 1;
            int maxY = canvas.getSize().y - 1;
            int X = 0;
            // The bar width is the percentage of the inner width, so 40% of 279 gives 111; above
            // 100 it fills the full width.
            if (amount > 0.0 && amount <= 100.0) {
                X = (maxX * amount) / 100;
            }
            if (amount > 100.0) {
                X = maxX + 1;
            }

            e.gc.setForeground(color);
            e.gc.setLineWidth(1);
            e.gc.drawRoundRectangle(0, 0, maxX, maxY, 10, 10);
            e.gc.setBackground(color);

            // The fill is drawn only when wider than 10, the corner arc size; 3% of 279 gives 8,
            // so only the outline shows.
            if (X > 10) {
                e.gc.fillRoundRectangle(0, 0, X, maxY, 10, 10);
            }
            e.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
            e.gc.drawString(memoryText, 5, stringVerticalOffset, true);

            // On Windows the tooltip is set on every repaint.
            if (isWindows()) {
                memoryCanvas.setToolTipText("~" + samplesInMemory + " " + SAMPLES_LABEL);
            } else {
                // Set the tooltip only on every other repaint
            	if (canvasRedrawCalls == 0) {
                    memoryCanvas.setToolTipText("~" + samplesInMemory + " " + SAMPLES_LABEL);
                } else if (canvasRedrawCalls == 1) {
                    canvasRedrawCalls = -1;
                }
                canvasRedrawCalls++;
            }
            
            // No tooltip while downloading
            if (instrument.isDownloading()) {
                memoryCanvas.setToolTipText(null);
            }
        }
    }



    /**
     * Applies a gate combo choice to the model's twist activation and thresholding information,
     * then rebuilds the gating widget.
     */
    private class GatingOptionListener extends SelectionAdapter {
        
        public void widgetSelected(SelectionEvent e) {
            gateCombo.setToolTipText(null);
            boolean isThreasholdingSelected = gateCombo.getText().equals(THRESHOLDING_BUTTON_LABEL);
            boolean isTwistActivationSelected = gateCombo.getText().equals(TWIST_ACTIVATION_BUTTON_LABEL);
            boolean isWetSwitchSelected = gateCombo.getText().equals(WET_SWITCH_BUTTON_LABEL);
            
            // Choosing thresholding again while it is already enabled keeps the current settings
            // and widget.
            if (instrument.isThresholdingEnabled() && isThreasholdingSelected) {
                gatingWidget.pack(true);
                return;
            }

            instrument.getTwistActivationInformation().setIsEnabled(isTwistActivationSelected);
            // Wet switch also uses the thresholding information, with the fixed settings applied
            // below.
            instrument.getThresholdingInformation().setIsEnabled(isThreasholdingSelected || isWetSwitchSelected);
            
            // Wet switch preset: channel 1, an interval of 15000 ms, condition ABOVE and value
            // 1.0.
            if (isWetSwitchSelected) {
                instrument.getThresholdingInformation().setChannelIndex(1);
                instrument.getThresholdingInformation().setInterval(15000);
                instrument.getThresholdingInformation().setThresholdingCondition(L2ThresholdingInformation.ThresholdingCondition.ABOVE);
                instrument.getThresholdingInformation().setValue(1.0D);

                gateCombo.setToolTipText(WET_SWITCH_TOOLTIP);
            }
            
            createGatingControls(gatingComposite);
            // After the widget rebuild, the information is stored back through the model's setter.
            instrument.setThresholdingInformation(instrument.getThresholdingInformation());
        }
    }



    /**
     * Selecting an external chemistry connects a fresh source of that type, then brings the fresh
     * check box in line with the model.
     */
    private class ExternalChemistryComboListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            Battery selection = (Battery) externalChemistryCombo.getData(externalChemistryCombo.getText());
            instrument.connectFreshExternalSource(selection);
            
            // Fresh means no external capacity has been used and an entry other than the first is
            // selected.
            freshExternalSourceCheckBox.setSelection(instrument.getUsedExternalCapacity() == 0.0D && externalChemistryCombo.getSelectionIndex() > 0);
            freshExternalSourceCheckBox.setEnabled(instrument.isUsedExternalSource());
        }
    }



    /**
     * Paints the end-time bar: the shorter of the memory and battery day counts on the green left
     * half, and the excess of the longer one on the right.
     */
    class EndTimePaintListener implements PaintListener {
        
        public void paintControl(PaintEvent e) {
            drawEndTimeBar(e, memoryDays, batteryDays);
        }

        private void drawEndTimeBar(PaintEvent e, double memory, double batteryValue) {
            Canvas canvas = (Canvas) e.widget;
            int maxX = canvas.getSize().x - 1;
            int maxY = canvas.getSize().y - 1;
            double battery = batteryValue;
            // The split is fixed at half the width and does not scale with the day counts.
            int X = (int) (maxX * 0.5);

            e.gc.setForeground(Colours.BLACK);
            e.gc.setLineWidth(1);
            // Red when memory runs out before the battery, orange otherwise.
            e.gc.setBackground(memory < battery ? Colours.RED : Colours.ORANGE);
            e.gc.fillRoundRectangle(0, 0, maxX, maxY, 10, 10);
            e.gc.setBackground(Colours.GREEN);

            if (X > 10) {
                e.gc.fillRoundRectangle(0, 0, X, maxY, 10, 10);
            }

            e.gc.setForeground(Colours.BLACK);

            // The battery goes first when it limits the deployment, meaning it is nonzero and not
            // longer than memory; otherwise memory goes first. Example: 30 memory days and 45
            // battery days put memory first and "+" followed by the 15-day excess for the battery,
            // on a red bar; with battery 0 the battery side shows NA.
            if (!(battery == 0.0 || memory < battery)) {
                drawDays(e, BATTERY_IMAGE, MEMORY_IMAGE, battery, memory, 0, X, 5);
            } else {
                drawDays(e, MEMORY_IMAGE, BATTERY_IMAGE, memory, battery, 0, X, 5);
            }
        }

        /**
         * Draws an icon and text for the first value starting at firstOffset, and for the second
         * value starting at secondOffset, each followed by spacing.
         */
        private void drawDays(PaintEvent e, Image firstImage, Image secondImage, double firstValue, double secondValue, int firstOffset, int secondOffset, int spacing) {
            int position = firstOffset;

            String firstTag = TimeUtils.formatDaysForDeploymentEstimates(firstValue, false);
            // The second value is labelled with its excess over the first.
            String secondTag = TimeUtils.formatDaysForDeploymentEstimates(secondValue - firstValue, true);
            
            position += spacing;
            e.gc.drawImage(firstImage, position, imageVerticalOffset);
            position += firstImage.getBounds().width + spacing;
            e.gc.drawString(firstTag, position, stringVerticalOffset, true);

            position = secondOffset + spacing;

            e.gc.drawImage(secondImage, position, imageVerticalOffset);

            // A second value under one day is shown as NA.
            if (secondValue < 1.0) {
                position += secondImage.getBounds().width + spacing;
                e.gc.drawString("NA", position, stringVerticalOffset, true);
            } else {
                position += secondImage.getBounds().width + spacing;
                e.gc.drawString("+" + secondTag, position, stringVerticalOffset, true);
            }
        }
    }



    /**
     * Factory only: applies the chosen calibration mode and reloads the page.
     */
    private class CalibrationConfigurationComboListener extends SelectionAdapter {
        
        public void widgetSelected(SelectionEvent e) {
            // TCAL, PCAL and CCAL first sync the clock to local time and check the server clock;
            // any throwable is logged, so the mode is still applied.
            switch (CalibrationMode.valueOf(calibrationConfigurationSelectionCombo.getText())) {
            case TCAL:
            case PCAL:
            case CCAL:
                try {
                    instrument.syncTime(ClockSync.LOCAL);
                    checkServerTime();
                } catch (Throwable t) {
                    LOG.error(t.getMessage(), t);
                }
                break;
            default:
                break;
            }

            // Items are enum names, so valueOf recovers the constant.
            instrument.setCalibrationMode(CalibrationMode.valueOf(calibrationConfigurationSelectionCombo.getText()));
            instrument.configureForCalibration();
            // After calibration setup the end and start pickers are reloaded from the model, and
            // then the whole page.
            updateFactoryEndTime();
            setStartDateTime(instrument.getLoggingStartTime());
            populate();
        }
    }
}
