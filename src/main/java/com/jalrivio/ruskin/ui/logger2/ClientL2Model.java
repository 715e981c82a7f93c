/*
 * Client-side model for one connected logger, sitting between the user interface and a hardware
 * model that talks to the instrument. It keeps two descriptions apart: the UI model holds the
 * settings being edited, the hardware model holds what was read from or written to the instrument,
 * and a factory model built on first use holds front-end module and product configuration data.
 * The lifecycle is constructor, then initialise() to build the hardware model, then
 * setisInitialising(false) to build the UI model, so every method that delegates to uiModel needs
 * that last step first. Hardware writes are followed by a resync of the UI model from the hardware
 * description, and user-facing changes are broadcast to property change listeners unless
 * notifications are suppressed. verifyParameters turns the current settings into one status text
 * and level, while configureForShipment chains configuration, quality checks, the write and, in
 * factory runs, a Salesforce record.
 */
package com.jalrivio.ruskin.ui.logger2;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.instrument.factory.CalibrationMode;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.arena.ArenaManager;
import com.jalrivio.ruskin.data.configuration.json.model.CanActAsFile;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.IInterInstrumentMediatorListener;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.deployment.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.ui.core.InstrumentWarningListener;
import com.jalrivio.ruskin.ui.core.logger.IDownloadMonitorListener;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.logger.InstrumentWarningHandler;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.ui.PlatformUI;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadDeleteEvent;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.configuration.json.AutoDeploymentJsonParser;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.Gen4PartIdentityException;
import com.jalrivio.ruskin.data.configuration.json.JsonProcessor;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.deployment.DeploymentJSONFileParser;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2CalibrationConfiguration;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.dialogs.DownloadDialogs;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.logger.LoggerCalibrationChangedEvent;
import com.jalrivio.ruskin.common.events.logger.LoggerCommandStatusEvent;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.validation.Status;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.ui.instrument.validator.ClientL2ModelValidator;
import java.util.Collections;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.events.instrument.InstrumentInitializedEvent;
import com.jalrivio.ruskin.data.configuration.json.ModuleFirmwareUpdateInfo;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.gen4.InstrumentPower;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.database.sqlite.usage.FirmwareUpdateEvent;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.ui.core.InstrumentWarning;
import com.jalrivio.ruskin.ui.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import java.net.MalformedURLException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import com.jalrivio.ruskin.data.quality.SalesforceToInstrumentCheckUtil;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommConfigurationException;
import com.jalrivio.ruskin.ui.instrument.factory.CalibrationValidation;
import java.io.FileOutputStream;
import java.util.HashMap;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;
import com.jalrivio.ruskin.common.events.configuration.ChannelVisibilityEvent;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.IInterInstrumentMediatorRequest;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.deployment.DeploymentLog;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.ui.core.logger.INStatContainer;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.ruskin.common.events.calibration.CalibrationStoreNewEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentTimeChangedEvent;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.configuration.json.DescriptionProcessorSchema2;
import com.jalrivio.ruskin.data.configuration.json.FileDescription;
import com.jalrivio.ruskin.data.configuration.json.JsonCreator;
import com.jalrivio.ruskin.data.configuration.json.model.JsonFileTemplate;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.InterInstrumentMediatorListenerManager;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.InterInstrumentMediatorRequest;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.deployment.DeploymentJSONFileWriter;
import com.jalrivio.ruskin.data.logger2.parameters.FeBusRecovery;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.data.configuration.json.model.Pcba;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.ConfigurationTableType;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.UVDeviceConfiguration;
import com.jalrivio.ruskin.data.logger3.valve.ValveParameters;
import com.jalrivio.ruskin.data.twr.Waves;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.power.DeploymentEstimate;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.ui.instrument.util.InstrumentUsageLogger;
import java.util.Optional;

 /**
 * Model class for the RBRlogger2.
 */
public class ClientL2Model implements IPropertyChangeListener, IInstrument, InstrumentWarningListener, IInterInstrumentMediatorListener, ICalibrationModel
{
    /**
     * Background lookup of the instrument's product configuration: it reads the part number from
     * the Salesforce record for this serial ID, fetches the matching can-act-as file from
     * ArenaManager for that part, and hands the result to setCanActAsFile. The single stop flag
     * serves both as the cancel request and as the finished marker, so isAlive() is true from
     * construction until run() ends or stop() is called.
     */
    public class ConfigurationSearchRunnable implements Runnable
    {
        private boolean stop = false;
        private Thread thread;

        /**
         * Reports true even before the thread has started, because only run() finishing or stop()
         * sets the flag; isConfigurationSearchInProgress relies on this to treat a freshly started
         * search as running.
         */
        public boolean isAlive()
        {
            return !stop;
        }

        /**
         * The stop flag is checked before each remote lookup and again before the result is
         * applied, so a stop() that arrives between steps skips the remaining work. The thread
         * reference is kept so that stop() can interrupt the thread while a lookup is under way.
         */
        @Override
        public void run()
        {
            thread = Thread.currentThread();
            thread.setName("ConfigurationSearchThread");
            CanActAsFile caaFile = null;
            String part = null;
            try
            {
                // Skipped when stop() came before the thread got here, which leaves part null for
                // the next check.
                if (!stop)
                {
                    part = SalesforceManager.getSFDescription(getSerialID()).getPartNumber();
                }
                // Skipped when stop() was called during the part-number lookup, so the second
                // remote call is not made for a cancelled search.
                if (!stop)
                {
                    caaFile = ArenaManager.getCanActAsFile(part);
                }
            }
            catch (SalesforceException | IOException e)
            {
                LOG.error(e.getMessage(), e);
                stop = true;
                return;
            }

            // A search stopped after both lookups finished still discards its result here, so a
            // cancelled search never changes the factory model or notifies listeners.
            if (!stop)
            {
                setCanActAsFile(caaFile);
            }
            // Marks the search as finished, so isAlive() reports false after a normal completion
            // as well as after stop(). A lookup failure sets the flag before its early return.
            stop = true;
        }

        public void stop()
        {
            stop = true;
            // The thread field is assigned only once run() has started, so before that there is
            // no thread to interrupt. Stop is set first so that any check reached after the
            // interrupt sees the request.
            if (thread != null)
            {
                thread.interrupt();
            }
        }
    }


	private static final Logger LOG = Logger.getLogger(ClientL2Model.class);

	/**
	 * Localised texts that verifyParameters copies into parameterCheckText. The ones passed to
	 * String.format there take hours, minutes and seconds, a count, or a period in whole seconds
	 * as arguments, and the threshold message also takes a channel name.
	 */
	protected static final String AVAILABLE_BATTERY = Messages.AbstractLoggerModel_CHECK_SCHEDULE_AVAILABLE_BATTERY;
	protected static final String AVAILABLE_MEMORY = Messages.AbstractLoggerModel_CHECK_SCHEDULE_AVAILABLE_MEMORY;
	protected static final String CLOCKS_NOT_SYNCED = Messages.AbstractLoggerModel_CHECK_SCHEDULE_CLOCKS_NOT_SYNCED;
	protected static final String CURRENT_AFTER_END = Messages.AbstractLoggerModel_CHECK_SCHEDULE_CURRENT_AFTER_END;
	protected static final String SAMPLING_PERIOD_TOO_LARGE = Messages.AbstractLoggerModel_CHECK_SCHEDULE_SAMPLING_PERIOD_TOO_LARGE;
	protected static final String MIN_SAMPLING_PERIOD = Messages.AbstractLoggerModel_CHECK_SCHEDULE_MIN_SAMPLING_PERIOD;
	protected static final String MAX_SAMPLING_PERIOD = Messages.AbstractLoggerModel_CHECK_SCHEDULE_MAX_SAMPLING_PERIOD;
	protected static final String START_AFTER_END = Messages.AbstractLoggerModel_CHECK_SCHEDULE_START_AFTER_END;
	protected static final String START_EQUALS_END = Messages.AbstractLoggerModel_CHECK_SCHEDULE_START_EQUALS_END;
	protected static final String START_BEFORE_MIN = Messages.AbstractLoggerModel_CHECK_SCHEDULE_START_BEFORE_MIN;
	protected static final String END_AFTER_MAX = Messages.AbstractLoggerModel_CHECK_SCHEDULE_END_AFTER_MAX;
	protected static final String VALID = Messages.AbstractLoggerModel_CHECK_SCHEDULE_VALID;
	protected static final String VALID_NO_ESTIMATES = Messages.AbstractLoggerModel_CHECK_SCHEDULE_VALID_NO_ESTIMATES;
	protected static final String WILL_REQUIRE = Messages.AbstractLoggerModel_CHECK_SCHEDULE_WILL_REQUIRE;
	protected static final String TIDE_SAMPLING_SHORTER_THAN_AVG_DURATION = Messages.ClientL2Model_TIDE_SAMPLING_SHORTER_THAN_AVG_DURATION;
	protected static final String AVG_SAMPLING_SHORTER_THAN_AVG_DURATION = Messages.ClientL2Model_AVG_SAMPLING_SHORTER_THAN_AVG_DURATION;
	protected static final String SAMPLING_SHORTER_THAN_BST_DURATION = Messages.ClientL2Model_SAMPLING_SHORTER_THAN_BST_DURATION;
	protected static final String INTERVAL_SHORTER_THAN_BST_DURATION = Messages.ClientL2Model_INTERVAL_SHORTER_THAN_BST_DURATION;
	protected static final String TIDAL_MEASUREMENT_PERIOD_IS_ZERO = Messages.ClientL2Model_TIDAL_MEASUREMENT_SPEED_IS_ZERO;
	protected static final String WAVE_MEASUREMENT_PERIOD_IS_ZERO = Messages.ClientL2Model_WAVE_MEASUREMENT_SPEED_IS_ZERO;
	protected static final String BURST_MEASUREMENT_PERIOD_IS_ZERO = Messages.ClientL2Model_BURST_MEASUREMENT_SPEED_IS_ZERO;
	protected static final String AVERAGE_MEASUREMENT_PERIOD_IS_ZERO = Messages.ClientL2Model_AVERAGE_MEASUREMENT_SPEED_IS_ZERO;

	protected static final String MAX_BST_COUNT = Messages.ClientL2Model_MAX_BST_COUNT;
	protected static final String MAX_AVG_DURATION = Messages.ClientL2Model_MAX_AVG_DURATION;
	protected static final String BST_SHORTER_THAN_MIN_SAMPLING_DURATION = Messages.ClientL2Model_BST_SHORTER_THAN_MIN_SAMPLING_DURATION;

	protected static final String AVG_DURATION_LESS_THAN_AVG_PERIOD = Messages.ClientL2Model_AVG_DURATION_LESS_THAN_AVG_PERIOD;
	protected static final String TIDE_DURATION_LESS_THAN_AVG_PERIOD = Messages.ClientL2Model_TIDE_DURATION_LESS_THAN_AVG_PERIOD;
	protected static final String PAROS_NOT_RECOGNIZED = Messages.ClientL2Model_PAROS_NOT_RECOGNIZED;
	protected static final String AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL = Messages.ClientL2Model_AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL;
	protected static final String SERIAL_STREAMING_FAST_WARNING = Messages.ClientL2Model_SERIAL_STREAMING_FAST_WARNING;
	protected static final String VALID_NO_ESTIMATES_POWER_UP = Messages.ClientL2Model_CHECK_SCHEDULE_VALID_NO_ESTIMATES_LOG_ON_POWERUP;
	protected static final String THRESH_INTERVAL_SHORTER_THAN_CHN_READTIME = Messages.ClientL2Model_THRESH_INTERVAL_SHORTER_THAN_CHN_READTIME;
	protected static final String INTEGRATION_TOO_SMALL = Messages.ClientL2Model_INTEGRATION_TOO_SMALL;
	protected static final String INTEGRATION_TOO_LARGE = Messages.ClientL2Model_INTEGRATION_TOO_LARGE;
	protected static final String SENSORSETTLING_TOO_SMALL = Messages.ClientL2Model_SENSORSETTLING_TOO_SMALL;
	protected static final String SENSORSETTLING_TOO_LARGE = Messages.ClientL2Model_SENSORSETTLING_TOO_LARGE;	

	protected static final String VALID_NO_ESTIMATES_TWIST = Messages.ClientL2Model_CHECK_SCHEDULE_VALID_NO_ESTIMATES_TWIST;
	protected static final String VALID_NO_ESTIMATES_REGIMES = Messages.ClientL2Model_CHECK_SCHEDULE_VALID_NO_ESTIMATES_REGIMES;
	protected static final String REGIMES_WRONG_ORDER = Messages.ClientL2Model_REGIMES_WRONG_ORDER;
	protected static final String EASYPARSE_FORMAT_ERROR = Messages.ClientL2Model_EASYPARSE_FORMAT_ERROR;
	protected static final String FIRST_BURST_SAMPLE = Messages.ClientL2Model_FIRST_BURST_SAMPLE;	
	protected static final String STREAMING_AFTER_FULL_MEMORY = Messages.ClientL2Model_STREAMING_AFTER_FULL_MEMORY;
    protected static final String DIRECTIONAL_SAMPLING_PERIOD_ORDER = Messages.ClientL2Model_DIRECTIONAL_SAMPLING_PERIOD_ORDER;
    protected static final String LOSS_OF_RESOLUTION_FOR_BPR_WITH_EASYPARSE_FORMAT = Messages.ClientL2Model_LOSS_OF_RESOLUTION_FOR_BPR_WITH_EASYPARSE_FORMAT;
	protected static final String STATUS_WRITING_SETTINGS = Messages.ClientL2Model_STATUS_WRITING_SETTINGS;
	protected static final String SIMULATION_MODE_WARNING = Messages.ClientL2revGModel_SIMULATION_MODE_WARNING;
	protected static final String CLOCK_SYNC_ERROR = Messages.ConfigurationPage_CLOCK_SYNC_ERROR;
	protected static final String CLOCK_SYNC_ERROR_LABEL = Messages.ConfigurationPage_CLOCK_SYNC_ERROR_LABEL;

    /**
     * isRbrCodaOdoCapableOfGen4Connection requires firmware strictly newer than this version;
     * exactly this version does not qualify.
     */
    protected static final FirmwareVersion LAST_FW_VERSION_WITH_STANDARD_BAUD_SUPPORT = FirmwareVersion.of("1.070");	

	/**
	 * Bound to this model and used to post and send its own events; initModels and syncTime post
	 * some events through a fresh EventManager instead.
	 */
	protected final EventManager eventManager = new EventManager(this);
	/**
	 * Shared three-decimal formatter with fixed English symbols; initModels applies the 0.000
	 * pattern only for instruments that are not simulated.
	 */
	protected DecimalFormat threeDec = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
	/**
	 * Copy-on-write list, so a listener may add or remove listeners while
	 * notifyInstrumentChangeListeners is iterating without disturbing that pass.
	 */
	protected final List<IPropertyChangeListener> changelisteners = new CopyOnWriteArrayList<>();
	/**
	 * When true, notifyInstrumentChangeListeners drops ordinary notifications; calls that pass
	 * skipRateLimit, such as logging start and stop or the writing flag, still go out.
	 */
	protected boolean suppressnotifications = false;
	/**
	 * hardwareModel is built by initialise(), uiModel by initModels() when initialisation ends,
	 * and factoryModel on demand by getFactoryModel(); each stays null before its step.
	 */
	protected L2HardwareModel hardwareModel;
	protected L2UIModel uiModel;
	protected L2FactoryModel factoryModel;
	/**
	 * Starts true and is cleared by setisInitialising(false), which builds the UI model before
	 * clearing it.
	 */
	protected boolean isInitialising = true;
	protected String serviceName;
	/**
	 * Last state read by getInstrumentState; hasStateChanged compares a fresh read against it
	 * without updating it.
	 */
	protected InstrumentState lastKnowState;
	/**
	 * Read by canEnable, canInterrogateDatasets, isDownloadAvailable, isFetchingAllowed and
	 * isInstrumentIdle so nothing else starts while a description is being written; changed only
	 * through setIsWritingParameters so listeners hear of each change.
	 */
	protected boolean writingParameters = false;
	/**
	 * Outputs of verifyParameters. The two estimates are whole percentages, with anything below 1
	 * stored as 0, and they keep their previous values on the branches that set only the text and
	 * level.
	 */
	protected String parameterCheckText;
	protected ParameterCheck parameterCheckValue = ParameterCheck.UNKNOWN;
	protected long batteryEstimate = 0;
	protected long memoryEstimate = 0;
	protected boolean shutdown = false;
	public InstrumentWarningHandler iwh;
	protected CalibrationMode calibrationMode = CalibrationMode.NONE;

	protected String realtimeFilenameSuffix = "";
	/**
	 * Starts 15,000 ms before construction time, so until the first setLastDataReceivedTime call
	 * the last data appears to be 15 s old.
	 */
	protected long lastStreamDataReceivedTime = System.currentTimeMillis() - 15000L;

	/**
	 * Connection settings handed unchanged to the hardware model that initialise() creates.
	 */
	protected final Map<String, Object> initialMap;
	protected IL2ServerModel server;

	/**
	 * Upload state written by callers through the setters; cancelUpload is raised by stopUpload
	 * and cleared by enableUpload, independently of isUploadEnabled.
	 */
	protected boolean isUploadEnabled = false;
	protected double uploadProgress = 0;
	protected boolean cancelUpload = false;
	protected int uploadTimeRemaining = 0;

	/**
	 * Last duration passed to setAveragingDuration, kept even when no bursting count could be
	 * derived from it.
	 */
	protected long averagingDuration = 0;
    /**
     * Plain list, unlike changelisteners, guarded against duplicates only by addDownloadMonitor.
     */
    protected final List<IDownloadMonitorListener> downloadListeners = new ArrayList<>();

    protected IDataset dataset;
	/**
	 * Captured once in initModels from the hardware logging flag, before any change made during
	 * this session.
	 */
	protected boolean wasLoggingWhenConnected = false;
	protected boolean isSlowConnection;
	protected String realtimeFileLocation = null;
	/**
	 * Null until first read; getPreviousSamplingPeriod then seeds it from the current period.
	 */
	protected Long previousSamplingPeriod = null;
	/**
	 * Two deployment caches, one per file format, share checkForDeployment. Whichever getter runs
	 * first with the flag set clears it, so the other then returns its cached value without
	 * reading its file unless that cache is still null.
	 */
	protected Deployment deployment = null;
	protected com.jalrivio.ruskin.data.configuration.json.model.Deployment deploymentConfig = null;
	protected boolean checkForDeployment = true;
	boolean storedDeployment = false;
	protected boolean autodeploying = false;
	/**
	 * Holds only the most recently started search; startConfigurationSearch replaces it, so stop
	 * and progress checks reach that one only.
	 */
	protected ConfigurationSearchRunnable configurationSearch;

    /**
     * Creates a live dataset.
     * 
     * @return A live dataset with parameters from the current logger model.
     */
    public RSKDataset createLiveDataset() throws RBRFatalException, RBRErrorException
    {
        // Builds a fresh dataset for live capture from the current UI settings and the hardware
        // identity, caps every channel at the user's live-plot limit, and registers it as this
        // model's dataset, replacing the previous one.
        RSKDataset liveDataset = new RSKDataset();
        liveDataset.setId(1);
        liveDataset.setParameters(getParameters());

        liveDataset.setIsLive(true);
        liveDataset.setDbType(DBType.LIVE);
        // Firmware that supports schema 3 gets database version 3.2.0; all other firmware gets
        // 2.18.2.
        liveDataset.setDBVersion(isSupportSchema3() ? getSchema3Version() : DBVersion.V_2_18_2);
        liveDataset.setLoggerModel(getModel());
        liveDataset.setLoggerFirmware(getFirmwareVersion());
        liveDataset.setFirmwareType(getFirmwareType());
        // The serial ID must parse as an int, or NumberFormatException ends the call before the
        // dataset is registered.
        liveDataset.setLoggerSerial(Integer.parseInt(getSerialID()));
        liveDataset.setPartNumber(getProductCode());
        liveDataset.setHostTime(System.currentTimeMillis());
        liveDataset.setLoggerTime(getTime());
        liveDataset.setLoggingStart(getLoggingStartTime());
        liveDataset.setLoggingEnd(getLoggingEndTime());
        liveDataset.setSamplePeriod(getLoggingSamplingPeriod());
        liveDataset.setSamplingMode(getSamplingMode());
        liveDataset.setBurstingCount(getBurstingCount());
        liveDataset.setBurstingInterval(getBurstingInterval());
        // Both values are narrowed to int, so counts or periods beyond Integer.MAX_VALUE do not
        // survive the cast.
        liveDataset.setMeasurementCount((int) getMeasurementCount());
        liveDataset.setMeasurementPeriod((int) getMeasurementPeriod());
        liveDataset.setNBytesInMemoryHeader(getMemoryHeaderLength());
        liveDataset.setMode(getInstrumentState().getMessage());
        // Multi-schedule firmware gets no thresholding information on the live dataset.
        if (!supportsMultiSchedule())
        {
            liveDataset.setThresholdingInformation(getThresholdingInformation());
        }
        liveDataset.setTwistActivationInformation(new L2TwistActivationInformation(false)); // Twist is always disabled
        // Regimes are copied only when the description is not a Gen4Description; for Gen4
        // descriptions that field is left as the dataset sets it.
        if (!(getDescription() instanceof Gen4Description))
            liveDataset.setRegimesSamplingSchedule(getRegimesInformation());
        liveDataset.setDirectionalSamplingSchedule(getDirectionalSamplingInformation());
        liveDataset.setIsStreaming(false);
        liveDataset.setFetchingRate(1000);

        // Outside developer and factory runs this holds only the channels marked visible, so
        // hidden channels never reach the live plot.
        L2RuskinChannel[] instrumentChannels = getHWInstrumentChannels();

        int numChannels = instrumentChannels.length;
        int sampleCountLimit = RBRPreferences.getLivePlotSampleCountLimit();

        for (int n = 0; n < numChannels; n++)
        {
            instrumentChannels[n].setMaximumItemCount(sampleCountLimit);
            liveDataset.addChannel(instrumentChannels[n]);
        }

        // Derived channels exist only after this call, so they are capped in a separate pass below
        // rather than in the loop above.
        liveDataset.deriveChannels();

        int dcCount = liveDataset.getDerivedChannelCount();

        for (int z = 0; z < dcCount; z++)
        {
            liveDataset.getDerivedChannel(z).setMaximumItemCount(sampleCountLimit);
        }

        // Raw channels get the same cap as measured and derived ones, so every series shares one
        // sample limit.
        int rawChannelCount = liveDataset.getRawChannelCount();

        for (int z = 0; z < rawChannelCount; z++)
        {
            liveDataset.getRawChannel(z).setMaximumItemCount(sampleCountLimit);
        }

        liveDataset.setIsSimulationMode(getDescription().isSimulationModeEnabled());
        liveDataset.setSimulationSamplingPeriod(getDescription().getSimulationSamplingPeriod());

        liveDataset.setRealtimeFilenameSuffix(realtimeFilenameSuffix);

        // Registered before returning, so getDataset() already yields this dataset when the caller
        // receives it.
        setDataset(liveDataset);

        return liveDataset;
    }

    /**
     * Returns a handle to the last deployment file, or null if there is none.
     */
    public static File getLastDeploymentFile(boolean isNewSchema)
    {
        String filePath = isNewSchema ? getLastDeploymentFilePath() : getLegacyLastDeploymentFilePath();

        // A null or empty path and a path to a file that does not exist both give null, so callers
        // only need to test for null.
        if (StringUtilities.isNullOrEmpty(filePath))
        {
            return null;
        }

        File file = new File(filePath);

        if (!file.exists())
        {
            return null;
        }

        return file;
    }

    /**
     * Returns the file path that corresponds to the last deployment file. This method can be used to avoid instantiating the
     * file.
     */
    protected static String getLastDeploymentFilePath()
    {

        return FileUtilities.getMostRecentDeploymentLogFile(RBRPreferences.getLogFileDirectory());

    }

    /**
     * Returns the file path that corresponds to the legacy last deployment file. This method can be used to avoid instantiating
     * the file.
     */
    protected static String getLegacyLastDeploymentFilePath()
    {
        // Always the same file name inside the log directory, whether or not the file exists;
        // storeLegacyDeployment writes to the same path.
        return Paths.get(RBRPreferences.getLogFileDirectory(), "Ruskin_last_deployment.txt").normalize().toString(); //$NON-NLS-1$
    }

	/*******************************************************************************
	 * CONSTRUCTORS *
	 *******************************************************************************/

    public ClientL2Model(IL2ServerModel server, Map<String,Object> map)
    {
        // Only stores the arguments; the hardware model is built later by initialise(), so nothing
        // here touches the instrument.
        initialMap = map;
        this.server = server;
    }

    @Override
    public void addDownloadMonitor(IDownloadMonitorListener monitor)
    {
        // Duplicates by equals() are ignored, so a monitor gets at most one downloadEnded call per
        // finishDownload.
        if (!this.downloadListeners.contains(monitor))
        {
            downloadListeners.add(monitor);
        }
    }

	@Override
	public void addPropertyChangeListener(IPropertyChangeListener listener)
	{
		// Duplicates by equals() are ignored, so each listener receives one event per
		// notification.
		if (!changelisteners.contains(listener))
		{
			changelisteners.add(listener);
		}
	}

	protected boolean allowsShipmentWithoutProductConfiguration()
	{
		// Shipment may go ahead without a product configuration only for firmware types that do
		// not require one; configureInstrumentDetails uses this to choose between an error and the
		// default setup.
		return !getDescription().getFirmwareType().requiresProductConfiguration();
	}

	public void allowWifi(boolean allow) {
		getDescription().allowWifi(allow);
	}

    public boolean askUserToMoveBackwardsInTime(ClockSync sync)
    {
        // The prompt appears only while samples are being fetched or streamed, and the result is
        // the user's confirm choice; otherwise the move is accepted without asking.
        if (isFetching() || isCurrentlyStreaming())
        {
            return MessageDialog.open(MessageDialog.CONFIRM, PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                "Start a new file", "Synchronizing the time requires a new live file for sample capture.  Do you wish to continue and start a new file?", SWT.NONE);
        }
        return true;
    }

    public long calculateEndTimeForMemoryLimit()
    {
        // Start time plus the longest schedule the memory can hold, both as supplied by the UI
        // model; verifyParameters shows this instant when streaming continues after memory fills.
        return getLoggingStartTime() + maximizeScheduleLengthForMemory();
    }

	public boolean canEnable()
	{
		try
		{
			// getInstrumentState also refreshes lastKnowState. Enabling is allowed only when the
			// instrument is not already enabled or erasing, no download runs and no description is
			// being written; a failed state read yields false.
			InstrumentState state = getInstrumentState();
			return !state.isEnabled() && !state.isErasing() && !isDownloading() && !isWritingParameters();
		}
		catch (RBRFatalException e)
		{
			LOG.error("Failed to get instrument state: " + e.getMessage());
		}

		return false;
	}

    public boolean canInterrogateDatasets()
    {
        return !isErasing() && !isDownloading() && !isWritingParameters();
    }

	public boolean canPause()
	{
		// Pausing needs the pause feature on a real instrument that is enabled and not being
		// written to, and is refused while regimes or gating are on.
		return hasPauseFeature() && !isSimulated() && !isWritingParameters() && !isRegimesEnabled() && !isGated() && isEnabled();
	}


    public boolean checkPowerRequirements() throws RBRFatalException, RBRWarningException, RBRErrorException {
        // Power readings are refreshed on both models first, so the thresholds below see current
        // values rather than those from connection time.
        updatePowerInformation();
        // SL carriages are judged on internal power alone, which must exceed 2.9; other carriages
        // pass when either internal or external power exceeds 5.0. The comparisons are strict, so
        // exactly 5.0 fails.
        if (this.getBatteryCarriage().equals(Carriage.SL)) {
            if (getInternalPower() > 2.9) {
                return true;
            }
        } else {
            if (getInternalPower() > 5.0 || getExternalPower() > 5.0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void cleanDownloadMonitor() {
        // Drops every monitor, so a later finishDownload notifies no one until monitors are added
        // again.
        this.downloadListeners.clear();
    }

    public void configureForCalibration() {
        // Applies the current calibration mode to the UI description, then tells listeners of the
        // change.
        L2CalibrationConfiguration.configure(uiModel.getDescription(), calibrationMode);
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
    }

    public void configureForGen4LoggerConnection() {
        // Starts from the one-hertz period and takes the smallest period among the supported
        // rates, so the result is never slower than one hertz; the rate list depends on the
        // current sampling mode.
        long fastestPeriod = SubSecondPeriod.ONE_HZ.getPeriod();
            for (SubSecondPeriod ssp : getSupportedRates()) {
                fastestPeriod = Math.min(fastestPeriod, ssp.getPeriod());
            }
            setLoggingSamplingPeriod(fastestPeriod);
		// Each of these setters notifies listeners; in this class they change the UI model only.
		setSerialConnectionSpeed(115200);
		setIsSerialStreamingEnabled(true);
	}
    
    public void configureForLoggerConnection() {
        // Same fastest-rate search as configureForGen4LoggerConnection.
        long fastestPeriod = SubSecondPeriod.ONE_HZ.getPeriod();
            for (SubSecondPeriod ssp : getSupportedRates()) {
                fastestPeriod = Math.min(fastestPeriod, ssp.getPeriod());
            }
            setLoggingSamplingPeriod(fastestPeriod);
        // Differs from the Gen4 variant only in the 9600 baud rate.
        setSerialConnectionSpeed(9600);
        setIsSerialStreamingEnabled(true);
    }

    public void configureForSSMConnection() throws RBRErrorException {
        // The SSM flag, prompt, baud rate and serial mode are set on the UI model.
        setConfigureForSSMConnection(true);
        setCommandPromptEnabled(false);
        setSerialConnectionSpeed(19200);
        setSerialMode(L2SerialMode.RS232);
        // Unlike the settings above, the output format goes straight to the hardware model, and
        // the UI model then takes the format the hardware reports.
        setOutputFormat(L2OutputFormat.CALTEXT02);
    }

    public void configureForShipment(){
        // The port is read before any step so the finally block can reset that transport even
        // after the instrument has been dropped.
        String port = hardwareModel.getPort();
        try{
            // Each step shows its own error and returns false, so a false here ends the sequence
            // without a further message; the finally block still runs.
            if(!configureInstrumentDetails()) return;
            if(!performCalibrationValidityQA()) return;
            if(!performQualityControlCheck()) return;
            // Checked after the quality checks, which can open question dialogs and wait on the
            // user, and before anything is written to the instrument.
            if(!isStillConnected()){
                showError("Configure for shipment failure",
                        "The instrument disconnected before its settings could be written. Reconnect it, then configure it for shipment again.");
                return;
            }
            if (!finalizeShipment())
                return;
            // store configuration only if the factory role is enabled
            if((RuntimeOptions.hasFactoryRole()) && !storeConfigurationInSF()) {
                return;
            }
            // The twist reminder is added only when twist activation is enabled on the description
            // just written.
            String messageBoxMessage = "The instrument has been configured for shipment. " +
                    "Ruskin will now kick the logger. "
                    + (getTwistActivationInformation().isEnabled() ? "\r\n\r\nBe sure to rotate the end-cap to the OFF position as the logger is enabled" : "");
            showInformation("Instrument set for shipment", messageBoxMessage);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            String messageBoxMessage = "An error occurred during configuration:  \r\n\t"+e.getMessage();
            showError("Configure for shipment failure", messageBoxMessage);
            return;
            } finally {
            // Runs on every path, success included: the model removes itself from the registry and
            // drops the hardware connection, then the transport on the captured port is disabled
            // and enabled again.
            instrumentLost();
            if(port != null){
                RBRManager.disableTransport(port);
                RBRManager.enableTransport(port);
            }
        }
    }

    public boolean configureInstrumentDetails() {
        // Start-now is turned off first, and the module lists are refreshed so the description
        // carries the factory model's configured, supporting and physical modules before any
        // configuration is applied.
        setStartNow(false);
        updateConfiguredModuleList();
        uiModel.getDescription().setConfiguredModules(getFactoryModel().getConfiguredModules());
        uiModel.getDescription().setSupportingModules(getFactoryModel().getSupportingModuleList());
        LOG.info("Configure for shipment !!!!");
        L2Description description = getDescription();
        description.setPhysicalModules(getFactoryModel().getPhysicalModuleList());

        try {
            // With a product configuration, the compatibility check runs before the update so an
            // incompatible configuration throws without changing the description.
            if (getFactoryModel().getConfiguration() != null) {
                JsonProcessor.checkShipmentPartCompatibility(description, getFactoryModel().getConfiguration());
                JsonProcessor.updateDescription(description, getFactoryModel().getConfiguration());
            } else {
                // Without one, firmware that requires product configuration stops here with an
                // error dialog; other firmware gets the default shipping settings and reset
                // instrument parameters.
                if (!allowsShipmentWithoutProductConfiguration()) {
                    showMissingProductConfigurationError();
                    return false;
                } else {
                    LOG.info("*** No json file found, using default setup ***");
                    updateShippingDescription();
                    description.getParameters().resetInstrumentParameters();
                }
            }
            // Applied last so the SSM connection settings win over whatever the configuration or
            // defaults set.
            if (isConfigureForSSMConnection()) {
                configureForSSMConnection();
            }

            return true;
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
            // Any Throwable, errors included, ends up here and returns false; part-identity
            // failures go through UserNotification, all others through the error dialog.
            if (e instanceof Gen4PartIdentityException) {
                UserNotification.error("Instrument configuration error", e);
            } else
            showError("Instrument configuration error", e.getMessage());
            return false;
        }
    }

    public boolean configureInstrumentDetailsAndFinalize() {
        // Short-circuits: finalizeShipment runs only when the configuration step succeeded.
        if (configureInstrumentDetails()
                && finalizeShipment())
            return true;
        else
            return false;
    }

    public void connectExistingExternalSource(){
        uiModel.connectExistingExternalSource();
    }

    public void connectFreshExternalSource(final Battery pack){
        uiModel.connectFreshExternalSource(pack);
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
    }

    public boolean containsConductivityChannel() {
        // Looks at the measured channels of the UI model, not the hardware channel list.
        return Arrays.asList(getInstrumentChannels())
                .stream()
                .filter(c -> c.isConductivityChannel())
                .findFirst()
                .isPresent();
    }

    public boolean containsPressureChannel() {
        return Arrays.asList(getInstrumentChannels())
                .stream()
                .filter(c -> c.isPressureChannel())
                .findFirst()
                .isPresent();
    }

    @Subscribe
    public void deletePartiallyDownloadedFiles(final DownloadDeleteEvent event) {
        // The event is broadcast; only the one addressed to this model proceeds.
        if (!event.isFor(this)) {
            return;
        }
        // Asks the user whether to keep the partial file; when not, the path with .rsk appended is
        // deleted if present.
        final boolean keepPartialFile = DownloadDialogs.keepPartialFile();
        if (!keepPartialFile) {
            FileUtilities.deleteIfExists(new File(event.getFilePath() + ".rsk"));
        }
    }

    public void enableUpload() {
        // Clears the cancel flag that stopUpload raises; the upload-enabled flag is separate and
        // set by setUploadEnabled.
        cancelUpload = false;
    }

    private boolean enableUponConfiguration() {
        return uiModel.enableUponConfiguration();
    }

    public void enableWifi(final boolean enable){
        uiModel.enableWifi(enable);
    }

    public void eraseMemory() throws RBRInstrumentException{
        hardwareModel.eraseMemory();
    }

    protected boolean finalizeShipment() {
        try {
            // The writing flag is cleared on the failed-write path, on success, and when the
            // write, enable or erase throws.
            setIsWritingParameters(true);
            boolean writeSucceeded = writeDescriptionToLogger();

            if(!writeSucceeded){
                setIsWritingParameters(false);
                LOG.error("The instrument did not accept the shipment settings");
                showError("Prepare for shipment error",
                        "The instrument did not accept all of the shipment settings. Check the log, then configure the instrument for shipment again.");
                return false;
            }
	        // Success either enables logging, which also writes a deployment log, or erases
	        // memory, depending on the UI model's enable-upon-configuration choice.
	        if (enableUponConfiguration())
                setLoggingEnabled(true);
            else
                eraseMemory();
            setIsWritingParameters(false);
            return true;
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
            setIsWritingParameters(false);
            showError("Prepare for shipment error", e.getMessage());
            return false;
        }
    }
    
    public void finishDownload() {
        // Notifies every registered monitor in registration order; the list is left in place for
        // later downloads.
        for (int i = 0; i < downloadListeners.size(); i++) {
            downloadListeners.get(i).downloadEnded(this);
        }
    }

    public List<L2RuskinChannel> getAllChannelList() {
        return uiModel.getChannelList();
    }

    public double getAtmosphereParameter() { return getParameters().getAtmosphere(); }

    public List<SamplingMode> getAvailableSamplingModes(){
        return uiModel.getAvailableSamplingModes();
    }

    public double getAverageSoundSpeedParameter() {
        return getParameters().getAverageSoundSpeed();
    }

    public Carriage getBatteryCarriage() {
        return uiModel.getBatteryCarriage();
    }

    public String getBatteryFormFactor() {
        return uiModel.getBatteryFormFactor();
    }

    public Battery getBatteryForShipment() {
        return uiModel.getBatteryForShipment();
    }

    public long getBurstingCount(){
        return uiModel.getBurstingCount();
    }

    public long getBurstingInterval(){
        return uiModel.getBurstingInterval();
    }

    public double getBurstMeanDepth(){
        return uiModel.getBurstMeanDepth();
    }

    @Override
    public double getCachedDownloadProgress() {
        try{
            return hardwareModel.getDownloadProgress();
        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
            return 0.0;
        }
    }

    public double getConductivityParameter() {
        return getParameters().getConductivity();
    }

    @Override
    public IL2Calibration[] getMeasuredCalibrationCoefficients() {
        return uiModel.getMeasuredCalibrationCoefficients();
    }

    public long getMeasurementPeriod() {
        return uiModel.getMeasurementPeriod();
    }

    public long getMeasurementCount() {
        return uiModel.getMeasurementCount();
    }

    @Override
    public IL2Calibration[] getCalibrationCoefficients() {
        return uiModel.getCalibrationCoefficients();
    }

    public CalibrationMode getCalibrationMode() {
        return calibrationMode;
    }

    public String getRealtimeFilenameSuffix() {
        return realtimeFilenameSuffix;
    }

    public List<BomConfiguration> getCanActAsConfigurations() {
        // A missing file gives a new empty list, never null.
        return getCanActAsFile() == null ? new ArrayList<>() : getCanActAsFile().getConfigurations();
    }

    public CanActAsFile getCanActAsFile() {
        return getFactoryModel().getCanActAsFile();
    }

    public String[] getChannelNames() {
        return getChannelList().stream()
                    .map(L2RuskinChannel::getName)
                    .toArray(String[]::new);
    }

    public L2RuskinChannel getChannel(final int index) {
        // Matches the channel's own index value, not its position in the list, and throws
        // IllegalArgumentException when no channel has that index.
        return getChannelList().stream()
                .filter(c -> c.getIndex() == index)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No channel found on index " + index));
    }

    @Override
    public L2RuskinChannel[] getChannels() {
        final List<L2RuskinChannel> channels = getChannelList();
        return channels.toArray(new L2RuskinChannel[channels.size()]);
    }

    public String getConnectedExternalSource(){
        return uiModel.getConnectedExternalSource();
    }

    public Battery getConnectedExternalBatteryPack() {
        return uiModel.getConnectedExternalBatteryPack();
    }

    @Override
    public String getContainerKey() throws RBRFatalException, RBRWarningException, RBRErrorException {
        return hardwareModel.getContainerKey();
    }

    public L2DataFormat getDataFormat(){
        return uiModel.getDataFormat();
    }

    @Override
    public IDataset getDataset(){
        return dataset;
    }

    public double getDensityParameter() {
        return getParameters().getDensity();
    }

    /**
     * Returns the latest deployment read from the legacy deployment file, if that file
     * meets the requirements of the current logger. The lookup is cached until
     * {@code checkForDeployment} is set again.
     * For the current deployment format, use {@link #getDeployment()}.
     * @return latest legacy deployment, or the previously found one
     */
    public Deployment getLegacyDeployment() {
        // Rereads the legacy file when nothing is cached or the check flag is set. The flag is
        // cleared even when no file exists, so later calls return the cached value until
        // performRequest, storeLegacyDeployment or setCheckForDeployment raises it again.
        if(this.deployment == null || checkForDeployment) {
            File file = getLastDeploymentFile(false);
            if (file != null) {
                final DeploymentJSONFileParser parser;
                try {
                    parser = new DeploymentJSONFileParser(getLegacyLastDeploymentFilePath());
                    // A file that does not meet the current description's requirements leaves any
                    // earlier deployment in place and only logs a warning.
                    if (parser.meetsRequirements(this.uiModel.getDescription())) {
                        deployment = parser.getDeployment();
                    } else {
                        LOG.warn("Deployment file found but it does not match requirements for current logger.");
                    }
                } catch (IOException e) {
                    // A read failure also keeps the earlier value.
                    LOG.error(e.getMessage());
                }
            }
            checkForDeployment = false;
        }
        return deployment;
    }

    public com.jalrivio.ruskin.data.configuration.json.model.Deployment getDeployment() {
        // Reads the newest deployment log when nothing is cached or the check flag is set, using
        // the same flag as getLegacyDeployment.
        if(this.deploymentConfig == null || checkForDeployment) {
            File file = getLastDeploymentFile(true);
            if (file != null) {
                final AutoDeploymentJsonParser parser;
                try {
                    byte[] data = Files.readAllBytes(Path.of(file.getPath()));
                    parser = new AutoDeploymentJsonParser(data);
                    if (parser.meetsRequirements(this.uiModel.getDescription())) {
                        this.deploymentConfig = parser.getDeployment();
                    } else {
                        LOG.warn("Deployment file found but it does not match requirements for current logger.");
                        // A mismatching file returns null without clearing the flag or the cached
                        // value, so the next call reads the file again.
                        return null;
                    }
                } catch (IOException e) {
                    // A read failure leaves the cached value in place, and the flag is then
                    // cleared below.
                    LOG.error(e.getMessage());
                }
            }
            checkForDeployment = false;
        }
        return this.deploymentConfig;
    }

    /**
     * Returns the deployments reported by the hardware model.
     * @return list of deployments
     */
    public List<String> getDeployments() {
        return hardwareModel.getDeployments();
    }

    public double getDeratedExternalBatteryCapacity() {
        return uiModel.getDeratedExternalBatteryCapacity();
    }

    public double getDeratedInternalBatteryCapacity() {
        return uiModel.getDeratedInternalBatteryCapacity();
    }

    public L2RuskinChannel[] getDerivedChannels(){
        return uiModel.getDerivedChannels();
    }

    public L2Description getDescription() {
        return uiModel.getDescription();
    }

    public L2Description getHwDescription() {
        return this.hardwareModel.getDescription();
    }

    public boolean writeDescriptionToHardware(L2Description desc) throws RBRFatalException, RBRErrorException, RBRWarningException {
        return this.hardwareModel.writeDescriptionToLogger(desc);
    }

    public DirectionalSamplingSchedule getDirectionalSamplingInformation() {
        return uiModel.getDirectionalSamplingInformation();
    }

    @Override
    public double getDownloadProgress() throws RBRFatalException, RBRErrorException, RBRWarningException {
        return hardwareModel.getDownloadProgress();
    }

    public int getDownloadTimeRemaining() throws RBRWarningException {
        return hardwareModel.getDownloadTimeRemaining();
    }

    public String getErrorMessage() {
        return hardwareModel.getErrorMessage();
    }

    public double getEstimatedBatteryUsagePercent(){
        return uiModel.getEstimatedBatteryUsagePercent();
    }

    public double getEstimatedMemoryUsage(){
        return uiModel.getEstimatedMemoryUsage();
    }

    public long getEstimatedSamples(){
        return uiModel.getEstimatedSamples();
    }

    public String getExternalBatteryChemistry(){
        return uiModel.getExternalBatteryChemistry();
    }

    public double getExternalPower(){
        return uiModel.getExternalPower();
    }

    public L2FactoryModel getFactoryModel() {
    	if(factoryModel == null) {
    		// Created on first use from the hardware model's proxy, so initialise() must have run;
    		// later calls return the same instance.
    		factoryModel = new L2FactoryModel(hardwareModel.getProxy());
    	}
    	return factoryModel;
    }

    public L2Description getFactoryDescription() {
        return getFactoryModel().getDescription();
    }

    public List<String> getPhysicalModuleNames(){
        return getFactoryModel().getPhysicalModuleList().stream()
                .map(AbstractFEModule::getModuleName)
                .collect(Collectors.toList());
    }

    public AbstractFEModule getPhysicalModuleAtBaseAddress(final int baseAddress){
        // Matches getAddress(), where updatePCBAFirmwareRecords compares base addresses, and
        // throws IllegalArgumentException when no physical module has that address.
        return getFactoryModel().getPhysicalModuleList().stream()
                .filter(m -> m.getAddress() == baseAddress)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No module found with the module address: " + baseAddress));
    }

    public boolean isInDiscovery(){
        return getFactoryModel().isInterrogatingFEModules();
    }

    public int getFastestSupportedSamplingPeriod() {
        // Integer.MAX_VALUE when no rates are supported, which supportsFastSampling reads as not
        // fast.
        int fastestPeriod = Integer.MAX_VALUE;
        for(SubSecondPeriod ssp : getSupportedRates()) {
            fastestPeriod = Math.min(fastestPeriod, ssp.getPeriod());
        }
        return fastestPeriod;
    }

    public int getFEBaud() {
        return uiModel.getFEBaud();
    }

    public L2RuskinChannel[] getFetchingChannels() {
        // Customer runs fetch the streamable channels; developer and factory runs fetch every
        // hardware channel whose status is enabled.
        if (!RuntimeOptions.isDeveloper() && !isFactory())
            return getStreamingChannels();
        ArrayList<L2RuskinChannel> channels = new ArrayList<>();
        for(L2RuskinChannel channel : hardwareModel.getChannels()) {
            if(channel.isStatusEnabled()) {
                channels.add(channel);
            }
        }
        return channels.toArray(new L2RuskinChannel[channels.size()]);
    }

    public boolean getFirmwareLock(){
        return uiModel.getFirmwareLock();
    }

    public String getFirmwareString(){
        return uiModel.getFirmwareString();
    }

    @Override
    public FirmwareType getFirmwareType() {
        return hardwareModel.getFirmwareType();
    }

    @Override
    public FirmwareVersion getFirmwareVersion() {
        return hardwareModel.getFirmwareVersion();
    }

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public L2RuskinChannel[] getHWInstrumentChannels() {
        // Developer and factory runs see every hardware channel; customer runs see only the
        // visible ones, in a new array each call.
        if (RuntimeOptions.isDeveloper() || isFactory()) {
            return hardwareModel.getChannels();
        } else {
            ArrayList<L2RuskinChannel> channels = new ArrayList<L2RuskinChannel>();
            for (L2RuskinChannel channel : hardwareModel.getChannels()) {
                if (channel.isStatusVisible()) {
                    channels.add(channel);
                }
            }
            return channels.toArray(new L2RuskinChannel[channels.size()]);
        }
    }

    public L2OutputFormat getHWOutputFormat() {
        return hardwareModel.getOutputFormat();
    }

    public String getInstalledBatteryChemistry() {
        return uiModel.getInstalledBatteryChemistry();
    }

    public double getInstrumentAltitude() {
        return uiModel.getInstrumentAltitude();
    }

    public L2RuskinChannel[] getInstrumentChannels() {
        // @todo: have instrument model or platform option to say what channels to show
        return uiModel.getMeasuredChannels();
    }

    @Override
    public String getInstrumentName() {
        return hardwareModel.getInstrumentName();
    }

    public InstrumentState getInstrumentState() throws RBRFatalException {
        // Each call reads the state from the hardware model and caches it for hasStateChanged.
        lastKnowState = hardwareModel.getInstrumentState();
        return lastKnowState;
    }

    public double getInternalPower() {
        return uiModel.getInternalPower();
    }

    public long getLastDataReceivedTime() {
        return lastStreamDataReceivedTime;
    }

    public Link getLink() {
        return uiModel.getLink();
    }

    public long getLoggingEndTime() {
        return uiModel.getLoggingEndTime();
    }

    public long getLoggingSamplingPeriod() {
        return uiModel.getLoggingSamplingPeriod();
    }

    public long getLoggingStartTime() {
        return uiModel.getLoggingStartTime();
    }

    /**
     * Maximum burst sampling period: 18 hours in milliseconds.
     */
    protected long getMaxBurstSamplingPeriod() {
        // 18 × 60 × 60 × 1000 = 64,800,000, which still fits in an int before widening to long.
        return 18 * 60 * 60 * 1000;
    }

    public long getMaximumEndTime() {
        // The logger's time range is shifted by the UTC offset from the parameters, in hours.
        return TimeUtils.getMaximumLoggerTimeForTimezone(getOffsetFromUtc());
    }

    public long getMemoryCapacity() {
        return uiModel.getMemoryCapacity();
    }

    public double getMemoryCapacityInGigaBits() {
        // Bytes to gibibytes, times eight: 1,073,741,824 bytes gives 1.0 × 8 = 8.0.
        return getMemoryCapacity() / 1024d / 1024d / 1024d * 8.0d;
    }

    public double getNominalMemoryCapacityInGigaBytes() {
        return uiModel.getNominalMemoryCapacityInGigaBytes();
    }

    public long getMemoryPhysicalSize() {
        return uiModel.getMemoryPhysicalSize();
    }

    public int getMemoryHeaderLength() {
        return uiModel.getMemoryHeaderLength();
    }

    public long getMemoryUsed() throws RBRFatalException, RBRErrorException {
        return hardwareModel.getMemoryUsed();
    }

    public long getMinimumStartTime() {
        return TimeUtils.getMinimumLoggerTimeForTimezone(getOffsetFromUtc());
    }

    public int getMinimumSamplingPeriod() {
        return uiModel.getMinimumSamplingPeriod();
    }

    /*
     * What the internal model thinks is the minimum speed that will keep up with the serial port
     */
    protected int getMinimumSamplingSpeedForBaud() {
        // The baud rate divided by ten gives bytes per second: 9600 baud allows 960 bytes per
        // second.
        int maxBytesPerSecond = (getSerialConnectionSpeed() / 10);
        int bytesPerSample = getOutputFormat().getBytesPerSample(getStreamingChannels().length);
        int min = 0;
        // A sample longer than one second of line time gives whole seconds: 2000 bytes at 960 per
        // second gives 1000 × (2 + 1) = 3000 ms, returned without snapping.
        if (bytesPerSample > maxBytesPerSecond) {
            return 1000 * ((bytesPerSample / maxBytesPerSecond) + 1);
        } else if (maxBytesPerSecond < bytesPerSample) {
            min = (int) (1000.0F * ((float) bytesPerSample / maxBytesPerSecond));
        } else {
            // Otherwise the period is one second divided by whole samples per second: 40 bytes at
            // 960 per second gives 1000 / 24 = 41 ms, which is then snapped to a supported rate.
            min = 1000 / (maxBytesPerSecond / bytesPerSample);
        }
        min = getMinimumSupportedSamplingSpeed(min);
        return min;
    }

    /*
     * Snap to a supported sampling period longer than the given one.
     */
    protected int getMinimumSupportedSamplingSpeed(int minimumAllowedSamplingSpeed) {
        // Keeps the last rate, in the order getSupportedRates returns them, whose period exceeds
        // the given minimum; if none does, the minimum itself is kept. The user period limit then
        // acts as a floor.
        int minimumSamplingperiod = minimumAllowedSamplingSpeed;
        for (SubSecondPeriod period : getSupportedRates()) {
            if (period.getPeriod() > minimumAllowedSamplingSpeed) {
                minimumSamplingperiod = period.getPeriod();
            }
        }

        // Take the maximum of the user's period limit and the snapped period.
        return Math.max(getUserPeriodLimit(), minimumSamplingperiod);
    }

    @Override
    public String getModel() {
        return hardwareModel.getModel();
    }

    public Model getModelType() {
        // Before initModels builds the UI model, the model type comes from the hardware model
        // string instead.
        if (uiModel == null) {
            return Model.getModel(hardwareModel.getModel());
        } else {
            return uiModel.getModelType();
        }
    }

    public L2DataFormat getNewDataFormat() {
        return uiModel.getNewDataFormat();
    }

    public int getNumberOfChannels() {
        return getChannelList().size();
    }

    public double getOffsetFromUtc() {

        return getParameters().getOffsetFromUTC();
    }

    public L2OutputFormat getOutputFormat() {
        return uiModel.getOutputFormat();
    }

    public L2Parameters getParameters() {
        return uiModel.getParameters();
    }

    public String getPCBVersion() {
        return uiModel.getPCBVersion();
    }

    public String getPort() {
        return hardwareModel.getPort();
    }

    public L2Power.Source getPowerSource() {
        return uiModel.getPowerSource();
    }

    public double getPressureParameter() {
        return getParameters().getPressure();
    }

    public long getPreviousSamplingPeriod() {
        // Seeded on first read from the current sampling period; a zero or negative period becomes
        // 1000 ms.
        if (previousSamplingPeriod == null) {
            previousSamplingPeriod = getLoggingSamplingPeriod();
            if (previousSamplingPeriod <= 0) {
                previousSamplingPeriod = 1000L;
            }
        }
        return previousSamplingPeriod;
    }

    public String getProductCode() {
        // Empty string before the UI model exists, so callers such as isOem can run early.
        return uiModel == null ? "" : uiModel.getProductCode();
    }

    public L2RuskinChannel[] getRangingChannels() {
        return getChannelList().stream().filter(c -> c.isCapableRanging()).toArray(L2RuskinChannel[]::new);
    }

    public String getRealtimeFileLocation() {
        return realtimeFileLocation;
    }

    public RegimesSamplingSchedule getRegimesInformation() {
        return uiModel.getRegimesInformation();
    }

    public String getRegulatorIconToolTip() {
        // Three cases: no regulator reading at all, a reading above 1.0 as judged by
        // isRegulatorPowerValid, and anything else.
        if (!hasRegulatorPower()) {
            return "This parameter does not exist on the instrument";
        } else if (isRegulatorPowerValid()) {
            return "The system indicates a voltage high enough to sustain a deployment";
        } else {
            return "The system indicates the voltage is too low to sustain a deployment";
        }
    }

    public double getRegulatorPower() {
        return uiModel.getRegulatorPower();
    }

    @Override
    public int getRPCPort() {
        return 0;
    }

    public double getSalinityParameter() {
        return getParameters().getSalinity();
    }

    public int getSamplesInMemory() throws RBRFatalException, RBRErrorException {
        // With no measured channels the count is 0 and an error is logged, which also keeps the
        // division below from using zero.
        int numInstrumentChannels = getInstrumentChannels().length;
        if (numInstrumentChannels == 0) {
            LOG.error("Instrument does not have any channels: " + getInstrumentNameSerialNumberIdentifier());
            return 0;
        } else {
            // Memory after the header and four further bytes, divided by four bytes per channel
            // per sample and truncated: 1000 used, a 100-byte header and 3 channels give (1000 −
            // 100 − 4) / 12 = 74.
            return (int) (((getMemoryUsed() - getMemoryHeaderLength() - 4) / (4 * (numInstrumentChannels))));
        }
    }

    public SamplingMode getSamplingMode() {
        return uiModel.getSamplingMode();
    }

    public long getScheduleBatteryEstimate() {
        return batteryEstimate;
    }

    public String getScheduleCheckText() {
        return parameterCheckText;
    }

    public ParameterCheck getScheduleCheckValue() {
        return parameterCheckValue;
    }

    public String[] getSensors() {
        return getChannelList().stream().map(IRuskinChannel::getSensorModel).toArray(String[]::new);
    }

    public long getScheduleMemoryEstimate() {
        return memoryEstimate;
    }

    public StreamSerialAuxilarySettings getSerialAuxiliarySettings() {
        return uiModel.getSerialAuxSettings();
    }

    public int getSerialConnectionSpeed() {
        return uiModel.getSerialConnectionSpeed();
    }

    @Override
    public String getSerialID() {
        return hardwareModel.getSerialID();
    }

    public L2SerialMode getSerialMode() {
        return uiModel.getSerialMode();
    }

    public String[] getSerialModeOptions() {
        // Instruments without a serial-mode setting offer RS232 alone.
        if (!hasSerialMode()) {
            String rs232 = L2SerialMode.RS232.getUIText();
            return new String[] {rs232};
        }
        List<String> serialModeStrings = getSupportedSerialModes();
        return serialModeStrings.toArray(new String[serialModeStrings.size()]);
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    public long getSimulationSamplingPeriod() {
        return uiModel.getSimulationSamplingPeriod();
    }

    @Override
    public SleepStatus getSleepStatus() {
        // Not provided by this model; callers always get null.
        LOG.info("NOT IMPLEMENTED");
        return null;
    }

    public double getSpecificConductivityCoefficientParameter() {
        return getParameters().getSpecificConductivityCoefficient();
    }

    public boolean getStartNow() {
        return uiModel.getStartNow();
    }

    public Status getStatus() {
        // A new validator is created each time, so the status reflects the model as it is at the
        // call.
        return new ClientL2ModelValidator<>().validate(this);
    }

    public Sample[] getStreamedData(long latestTime) {
        return hardwareModel.getStreamedData(latestTime);
    }

    private int getStreamingBytesPerSecond() {
        // Bytes per streamed sample for the streaming channels, times samples per second for the
        // current mode; the product is rounded up to whole bytes.
        int bytesPerSample = getOutputFormat().getExpectedSampleLength(getStreamingChannels());
        double samplesPerSecond = 1;
        switch (getSamplingMode()) {
        case AVERAGE:
        case TIDE:
            // Averaged modes stream one sample per burst interval: a 60,000 ms interval gives 1/60
            // sample per second.
            samplesPerSecond = 1000.0 / getBurstingInterval(); // Number of samples streamed per second.
            break;
        case REGIMES:
            // The fastest regime sets the rate; with no regimes 1000 ms is assumed, so one sample
            // per second.
            samplesPerSecond =
                    1000.0 / getRegimesInformation().getRegimes().stream()
                            .mapToDouble(r -> r.getSamplingPeriod().longValue()).min().orElse(1000.0);
            break;
        case DDSAMPLING:
            // Directional sampling streams at its fast period.
            samplesPerSecond = 1000.0 / getDirectionalSamplingInformation().getFastPeriod().longValue();
            break;
        case CONTINUOUS:
        case BURST:
        case WAVE:
            samplesPerSecond = 1000.0 / getLoggingSamplingPeriod();
            break;
        default:
        }
        // 24 bytes at a 250 ms period is 24 × 4 = 96 bytes per second; modes not listed keep one
        // sample per second.
        return (int) Math.ceil(bytesPerSample * samplesPerSecond);
    }

    public L2RuskinChannel[] getStreamingChannels() {
        ArrayList<L2RuskinChannel> channels = new ArrayList<L2RuskinChannel>();
        // Built from the hardware channels, so UI-only changes to channel status do not affect it.
        for (L2RuskinChannel channel : hardwareModel.getChannels()) {
            if (channel.canStream()) {
                channels.add(channel);
            }
        }
        return channels.toArray(new L2RuskinChannel[channels.size()]);
    }

    public Battery[] getSupportedInternalSourceOptions() {
        return uiModel.getSupportedInternalSourceOptions();
    }

    public Battery[] getSupportedExternalSourceOptions() {
        return uiModel.getSupportedExternalSourceOptions();
    }

    public L2DataFormat[] getSupportedDataFormats() {
        return uiModel.getSupportedDataFormats();
    }

    public L2OutputFormat[] getSupportedOutputFormats() {
        return uiModel.getSupportedOutputFormats();
    }

    public SubSecondPeriod[] getSupportedRates() {
        // Continuous sampling has its own rate list; every other mode uses the general list.
        if (SamplingMode.CONTINUOUS.equals(getSamplingMode())) {
            return uiModel.getContinuousSamplingRates();
        } else {
            return uiModel.getSupportedRates();
        }

    }

    public SubSecondPeriod[] getSupportedRates(boolean reverse) {
        if (!reverse) {
            return getSupportedRates();
        }
        // Works on a clone because Arrays.asList writes through to the array it wraps; reversing
        // the UI model's own array would reorder it for every caller.
        SubSecondPeriod[] rates = getSupportedRates().clone();
        Collections.reverse(Arrays.asList(rates));
        return rates;
    }

    public SubSecondPeriod[] getSupportedRates(SamplingMode samplingMode) {
        // Chooses by isContinuousSampling on the given mode, whereas the no-argument form compares
        // the current mode with CONTINUOUS.
        if (samplingMode.isContinuousSampling()) {
            return uiModel.getContinuousSamplingRates();
        } else {
            return uiModel.getSupportedRates();
        }
    }

    public int[] getSupportedSerialConnectionRates() {
        int[] bauds = uiModel.getSupportedSerialConnectionRates();

        int[] filtered = bauds;

        if (this.getDescription().isCodaChla() || this.getDescription().isCodaTu()) {
            // Coda ChlA and Tu do not support 1200 and 2400 baud.
            filtered = Arrays.stream(bauds).filter(r -> r != 1200 && r != 2400).toArray();
        }

        // Returned fastest first.
        return BaudUtility.sortDescending(filtered);
    }

    public List<Integer> getSupportedSerialConnectionRatesList() {
        return Arrays.stream(getSupportedSerialConnectionRates()).boxed().collect(Collectors.toList());
    }

    public List<String> getSupportedSerialModes() {
        return uiModel.getSupportedSerialModes();
    }

    public int getSVNVersion() {
        return uiModel.getSVNVersion();
    }

    public int getSystemLatency() {
        return uiModel.getLatency();
    }

    public double getTemperatureParameter() {
        return getParameters().getTemperature();
    }

    public L2ThresholdingInformation getThresholdingInformation() {
        return uiModel.getThresholdingInformation();
    }

    public long getTime() throws RBRErrorException {
        return hardwareModel.getTime();
    }

    public long getTimeOrCurrent() {
        // Falls back to the host clock when the instrument cannot be read, so callers always get a
        // time.
        long time = 0;
        try {
            time = getTime();
        } catch (RBRInstrumentException e) {
            LOG.error(String.format("Failed to get time from instrument: %s. Using local time instead.", e.getMessage()));
            time = System.currentTimeMillis();
        }
        return time;
    }

    public L2TwistActivationInformation getTwistActivationInformation() {
        return uiModel.getTwistActivationInformation();
    }

    public double getUploadProgress() {
        return uploadProgress;
    }

    public int getUploadTimeRemaining() {
        return uploadTimeRemaining;
    }

    public double getUsedInternalBatteryCapacity() {
        return uiModel.getUsedInternalBatteryCapacity();
    }

    public double getUsedExternalCapacity() {
        return uiModel.getUsedExternalCapacity();
    }

    public int getUserPeriodLimit() {
        return uiModel.getUserPeriodLimit();
    }

    public L2RuskinChannel[] getVoltageChannels() {
        return getChannelList().stream().filter(c -> c.isVoltageChannel()).toArray(L2RuskinChannel[]::new);
    }

    @Subscribe
    public void handleLoggerCalibrationChange(LoggerCalibrationChangedEvent event) {
        // The event is broadcast; only the matching serial is handled, and only once the UI model
        // exists.
        if (event.getSerialId().equals(getSerialID()) && uiModel != null) {
            uiModel.updateCalibrationCoefficientsFromHWDescription();
            notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
        }
    }

    public boolean hasAtmosphereParameter() {
        return getParameters().hasAtmosphere();
    }

    @Subscribe
    public void handle(LoggerCommandStatusEvent event) throws Exception {
        // Only failures for this serial reach the user; successes are ignored.
        if (event.isInstrument(getSerialID())) {
            if (!event.isSuccessStatus()) {
                UserNotification.error("Logger command failed", event.getStatusMessage());
            }
        }
    }

    public boolean hasAggregateSampling() {
        return uiModel.hasAggregateSampling();
    }

    public boolean hasAveraging() {
        return uiModel.hasAveraging();
    }

    public boolean hasCalibrationChange() {
        return getChannelList().stream().anyMatch(L2RuskinChannel::hasCalibrationChanged);
    }

    public boolean hasAverageSoundSpeedParameter() {
        return getParameters().hasAverageSoundSpeed();
    }

    public boolean hasConductivityParameter() {
        return getParameters().hasConductivity();
    }

    public boolean hasDensityParameter() {
        return getParameters().hasDensity();
    }

    public boolean hasPressureParameter() {
        return getParameters().hasPressure();
    }

    public boolean hasRemainingPowerCapacity() {
        return uiModel.hasRemainingPowerCapacity();
    }

    public boolean hasQuartzPressureChannels() {
        List<L2RuskinChannel> channels = getChannelList();
        // True when any channel is a BPR or frequency channel; verifyParameters uses it for the
        // easy-parse resolution warning.
        return channels.stream().anyMatch(c -> c.isBPRChannel() || c.isFREQChannel());
    }

    public boolean hasStateChanged() {
        try {
            // True when no state has been cached yet or the fresh state differs by reference from
            // the cached one. The cache is not updated here, so repeated calls keep reporting a
            // change until getInstrumentState runs.
            return (lastKnowState == null || lastKnowState != hardwareModel.getInstrumentState()) ? true : false;
        } catch (RBRInstrumentException e) {
            LOG.error("Failed to get instrument state: " + e.getMessage());
            return false;
        }
    }

    public boolean requiresBPRChannelConfiguraiton() {
        // Checks the sensors of the filtered channel list, so in customer runs hidden channels are
        // not considered.
        return Arrays.asList(getChannels()).stream().anyMatch(chan -> chan.getSensor() instanceof L2BPRParosSensor);
    }

    public boolean hasBursting() {
        return uiModel.hasBursting();
    }

    public boolean hasConfirmation() {
        return uiModel.hasConfirmation();
    }

    public boolean hasExternalPower() {
        return uiModel.hasExternalPower();
    }

    public boolean hasFastAveraging() {
        return uiModel.hasFastAveraging();
    }

    public boolean hasFastBursting() {
        return uiModel.hasFastBursting();
    }

	public boolean hasFastContinuous() {
		return uiModel.hasFastContinuous();
	}

	public boolean hasFastSampling() {
		return uiModel.hasFastSampling();
	}

	public boolean hasFastTides() {
		return uiModel.hasFastTides();
	}

	public boolean hasFastWaves() {
		return uiModel.hasFastWaves();
	}

	public boolean hasFreshBattery() {
		// Only an exact 0 of used internal capacity counts as fresh.
		if (getUsedInternalBatteryCapacity()==0) return true;
		return false;
	}

	public boolean hasInternalPower() {
		return uiModel.hasInternalPower();
	}

	public boolean hasOutputFormat() {
		return uiModel.hasOutputFormat();
	}

	public boolean hasPrompt() {
		return uiModel.hasPrompt();
	}

	public boolean isCommandPromptEnabled() {
		return uiModel.isPromptEnabled();
	}

	public boolean isConnectedViaRS232() {
		return uiModel.isConnectedViaRS232();
	}

	public boolean isConnectedViaUSB() {
		return uiModel.isConnectedViaUSB();
	}

	public boolean isGeneration3_5() {
		// Returns false when the hardware model has not been created yet, instead of reaching into
		// it.
		if (hardwareModel!=null && getFirmwareType().isGeneration3_5()) return true;
		return false;
	}

	public boolean isGeneration4() {
		if (hardwareModel!=null && getFirmwareType().isGeneration4()) return true;
		return false;
	}

	public boolean isGeneration4Sensor() {
		return getFirmwareType().isGeneration4Sensor();
	}

	private boolean isSupportSchema3() {
		if (hardwareModel!=null && getFirmwareType().isSupportSchema3()) return true;
		return false;
	}

	public boolean hasRangingChannels() {
		if (getRangingChannels().length>0) return true;
		return false;
	}

	public boolean hasRegimesSchedule() {
		return isRegimesEnabled();
	}

	public boolean hasRegulatorPower() {
		return uiModel.hasRegulatorPower();
	}

	public boolean hasRemainingBatteryCapacityCapability() {
		return uiModel.hasRemainingBatteryCapacityCapability();
	}

	public boolean hasSalinityParameter() {
		return getParameters().hasSalinity();
	}

	public boolean hasSensorChange() {
		// Returns true when any channel reports a sensor change. For an empty channel list it
		// returns false.
		return getChannelList().stream().anyMatch(L2RuskinChannel::hasSensorChanged);
	}

	public boolean hasSerial() {
		return uiModel.hasSerial();
	}

	public boolean hasSerialMode() {
		return uiModel.hasSerialMode();
	}

	public boolean hasSerialStreaming() {
		return uiModel.hasSerialStreaming();
	}

	public boolean hasSpecificConductivityParameter() {
		return getParameters().hasSpecificConductivityCoefficient();
	}

	public boolean hasTemperatureParameter() {
		return getParameters().hasTemperature();
	}

	public boolean hasTides() {
		return uiModel.hasTides();
	}

	public boolean hasUSBStreaming() {
		return uiModel.hasUSBStreaming();
	}

	public boolean hasVoltageChannels() {
		if (getVoltageChannels().length>0) return true;
		return false;
	}

	public boolean hasWaves() {
		return uiModel.hasWaves();
	}

	public boolean hasWifi() {
		return uiModel.hasWifi();
	}

	public int getWifiCommandTimeout() {
		return uiModel.getWifiCommandTimeout();
	}

	public int getWifiActivityTimeout() {
		return uiModel.getWifiActivityTimeout();
	}

	@Override
	public void initialise() throws RBRFatalException, RBRWarningException, MalformedURLException {
		// The warning handler is created here and this model registers itself with it;
		// instrumentWarning ignores what it receives.
		hardwareModel = new L2HardwareModel(server, initialMap);
		iwh=new InstrumentWarningHandler();
		iwh.addInstrumentWarningListener(this);
	}
	
	protected void initModels() {
		// The UI model starts from the hardware description read during connection.
		uiModel = new L2UIModel(hardwareModel.getDescription());
		// An unsupported instrument still gets its initialised event, but returns before the
		// factory model, the logging snapshot and the Salesforce update.
		if (!isSupported()) {
			eventManager.post(new InstrumentInitializedEvent(this, this));
			return;
		}
		// In factory runs the factory model is created now rather than on first use.
		if(RuntimeOptions.isFactory()) getFactoryModel();
		wasLoggingWhenConnected = isLoggingEnabled();
		if (isAnInstrument()) {
			new EventManager().post(new InstrumentInitializedEvent(this, this));
		}
		// Simulated instruments skip the formatter pattern and the Salesforce record update.
		if (!isSimulated()) {
			threeDec.applyLocalizedPattern("0.000");
			if (isAnInstrument()) {
				updateSFInstrumentRecord();
			}
		}	
	}
	
	public boolean isAnInstrument() {
		return true;
	}
	
	protected void updateSFInstrumentRecord() {
		// Background job that brings the Salesforce instrument record in line with the connected
		// instrument's CPU and module firmware. It waits for module discovery, reads the record,
		// compares, and sends one update only if something changed.
		Job job = new Job ("Update instrument record in SF") {
			SFInstrument sfInstrument;
			boolean updateInstrument = false;
			
			protected IStatus run(IProgressMonitor monitor){
				try {
					// Module discovery must finish first, because the PCBA comparison reads the
					// configured modules.
					waitForModuleDetectionToComplete();
					// Parsing and reformatting the serial drops leading zeros, so "00123" is
					// looked up as "123".
					sfInstrument = SalesforceManager.getSFDescription(String.valueOf(Integer.valueOf(ClientL2Model.this.getSerialID())));
					updateInstrumentRecord();
				}
				catch (SalesforceException e) {
					LOG.error(e.getMessage(), e);
				}
				// The job reports OK even after a Salesforce failure, which is only logged.
				return org.eclipse.core.runtime.Status.OK_STATUS;
			}
			
			private void waitForModuleDetectionToComplete() {
				// Polls once a second while front-end modules are still being interrogated.
				while(getFactoryModel().isInterrogatingFEModules()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Restores the interrupt flag instead of leaving the loop; the loop ends
						// only when interrogation stops.
						Thread.currentThread().interrupt();
					}
				}
			}
			
			private boolean updateCPUFirmwareRecord(String instrumentCPUFirmwareVersion, String sfCPUFirmwareVersion) {
				// A plain string comparison: any difference, not only a newer version, counts as
				// an update.
				return !instrumentCPUFirmwareVersion.equals(sfCPUFirmwareVersion);
			}
			
			private void updateInstrumentRecord() throws SalesforceException {
				// Nothing is done without a record, without a record ID, or in developer runs.
				if (sfInstrument == null || sfInstrument.getId() == null || RuntimeOptions.isDeveloper()) return;
				if (updateCPUFirmwareRecord(getFirmwareString(), sfInstrument.getFirmwareVersion())) {
					updateInstrument = true;
					sfInstrument.setFirmwareType(getFirmwareType().getTypeInteger());
					sfInstrument.setFirmwareVersion(getFirmwareString());	
					logCPUFirmwareUpdateEvent();
				}
				// Module firmware is compared whether or not the CPU firmware changed.
				updatePCBAFirmwareRecords();
				// The CPU type is filled in only when the record has none and the UI model reports
				// a non-blank version; an existing value is left as it is.
				if (sfInstrument.getCPUType() == null && !uiModel.getCPUVersion().isBlank()) {
					updateInstrument = true;
					sfInstrument.setCPUType(uiModel.getCPUVersion());
				}
				// A single update carries every change collected above.
				if(updateInstrument) SalesforceManager.updateInstrumentFirmwareRecords(sfInstrument);
			}
			
			private void logCPUFirmwareUpdateEvent() {
				// The version last remembered for this serial counts as the old one; without it,
				// the version on the Salesforce record is used.
				String oldFirmwareVersionString = RBRPreferences.getFirmwareVersion(getSerialID());
				if (oldFirmwareVersionString == null || oldFirmwareVersionString.isEmpty()) {
					oldFirmwareVersionString = sfInstrument.getFirmwareVersion();
				}
				// Remembered before logging, so a later connection compares against this version.
				RBRPreferences.setFirmwareVersion(getSerialID(), getFirmwareString());
				logFirmwareUpgradeInInstrumentLogs(oldFirmwareVersionString, getFirmwareString());
				// Developer and factory runs get the instrument log entry but no database event.
				if (!RuntimeOptions.isDeveloper() && !RuntimeOptions.isFactory()) {
					FirmwareUpdateEvent updateEvent = new FirmwareUpdateEvent(getSerialID(), System.currentTimeMillis(), FirmwareVersion.of(oldFirmwareVersionString), getFirmwareVersion());
					DatabaseManager.getSingleton().writeEventToDatabase(updateEvent);
				}
			}
			
			private void updatePCBAFirmwareRecords() {
				updateConfiguredModuleList();
				for (SFPCBA pcba: sfInstrument.getSubassemlies()) {
					// Subassemblies with an address below 1 are skipped without comparing any
					// module.
					if (pcba.getAddress() < 1) continue; 
						for (AbstractFEModule module: getFactoryModel().getConfiguredModules()) {
							if (module.getBaseAddress() == pcba.getAddress()) {
								if(!module.getFirmwareVersionString().equals(pcba.getFirmwareVersion())) {
									pcba.setFirmwareVersion(module.getFirmwareVersionString());
									updateInstrument = true;
								}
								// CPU modules are recorded with the instrument's firmware type
								// number as a string; other modules use their own firmware type
								// string.
								String moduleFirmwareType = module.isCPUModule() ? String.valueOf(getFirmwareType().getTypeInteger()) : module.getFirmwareTypeString();
								if(!moduleFirmwareType.equals(pcba.getFirmwareType())) {
									pcba.setFirmwareType(moduleFirmwareType);
									updateInstrument = true;
								}
								// Only the first module with that base address is compared.
								break;
							}
						}
				}
			}
			
			private void logFirmwareUpgradeInInstrumentLogs(String oldFw, String newFw) {
				try {
					int banner = 80;
					// The title is 31 characters, so (80 − 31) / 2 = 24 '=' go before it; the loop
					// after it fills from 55 to 80, adding 25, for a line of 80.
					int titlespaces = (banner - ("  UPDATED INSTRUMENT FIRMWARE  ").length())/2;
					StringBuilder builder = new StringBuilder(4096);
					builder.append(System.lineSeparator());
					//draw the updated firmware banner
					for(int i=0; i<titlespaces; ++i) builder.append("=");
					builder.append("  UPDATED INSTRUMENT FIRMWARE  ");
					for(int i=titlespaces + ("  UPDATED INSTRUMENT FIRMWARE  ").length(); i<banner; ++i) builder.append("=");
					builder.append(System.lineSeparator());
					
					//print ruskin version
					builder.append("RUSKIN:");
					builder.append(System.lineSeparator());
					builder.append("\t").append("VERSION: ").append(System.getProperty("Ruskin.fullversion"));
					builder.append(System.lineSeparator());
					
					//print logger info
					builder.append("LOGGER:");
					builder.append(System.lineSeparator());
					builder.append("\t").append(" MODEL: ").append(getModel()).append(System.lineSeparator());
					builder.append("\t").append("SERIAL: ").append(getSerialID()).append(System.lineSeparator());
					builder.append("\t").append(" OLDFW: ").append(oldFw).append(System.lineSeparator());
					builder.append("\t").append(" NEWFW: ").append(newFw).append(System.lineSeparator());
					builder.append(System.lineSeparator());
					
					//close off the block
					for(int i=0; i<banner; ++i) builder.append("-");
					Log4JLogger.getInstrumentLogger().info(builder.toString());
				}
				catch(Exception e) {
					LOG.error(e.getMessage());
				}
			}
		};
		// Marked as a system job before scheduling; run() executes on a job worker thread, not the
		// caller's.
		job.setSystem(true);
		job.schedule();
	}

	public void insertNewBattery(Battery battery) {
		// Choosing the chemistry already installed changes nothing and sends no notification.
		if(uiModel.getInstalledBatteryChemistry().equals(battery.getChemistryName())) {
			return;
		} else {
			uiModel.insertNewBattery(battery);
			InstrumentPower hardwarePower = hardwareModel.getDescription().getPowerInternal();
			// When the hardware already holds the same chemistry, compared case-insensitively, the
			// used capacity is taken from the hardware instead of starting fresh.
			if(hardwarePower!=null && hardwarePower.getBatteryType().equalsIgnoreCase(battery.getChemistryName()) ){
				uiModel.updateUsedBatteryCapacityFromHardware();
			}
		}
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void insertFreshBattery() {
		uiModel.getDescription().insertFreshInternalBattery();
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void insertUsedBattery() {
		uiModel.updateUsedBatteryCapacityFromHardware();
	}

	public void syncBatteryUsageFromHardware() {
		uiModel.syncUsedBatteryCapacityFromHardware();
	}

	public void instrumentLost() {
		// Casts the registry to InstrumentRegistry; the model is removed from it before the
		// hardware side lets go.
		InstrumentRegistry instrumentregistry = (InstrumentRegistry)LocalInstrumentManager.getSingleton().getRegistry();
		instrumentregistry.removeInstrument(this);
		hardwareModel.instrumentLost();
	}

	@Override
	public void instrumentWarning(InstrumentWarning event) {
	}
	
	public boolean isAutoDeploying() {
		return autodeploying;
	}

	public boolean isAggregationEnabled() {
		return uiModel.isAggregationEnabled();
	}

	public boolean isAveragingEnabled() {
		return uiModel.isAveragingEnabled();
	}
	
	public boolean isBurstingEnabled() {
		return uiModel.isBurstingEnabled();
	}
	
	public boolean isCalibrated() {
		return uiModel.isCalibrated();
	}

	public boolean isCalibrationAllowed() {
		// Calibration needs a real instrument that is neither streaming nor fetching.
		if (!isSimulated() && !isCurrentlyStreaming() && !hardwareModel.isFetching()) {
			return true;
		}
		return false;
	}

	public boolean isCalibrationConfigured() {
		return !calibrationMode.isNone();
	}

	@Override
	public boolean isCalibrationRequired() {
		// Simulated instruments never need calibration; otherwise one channel with an expired
		// calibration is enough.
		if (isSimulated()) return false;
		for (L2RuskinChannel channel : getChannels()) {
			if (channel.getCalibration()!=null && channel.getCalibration().isExpired()) return true;
		}
		return false;
	}

	public boolean isClockValid() throws RBRErrorException {
		// Reads the instrument clock and checks it against the sync window, so it throws when the
		// instrument cannot be read.
		return TimeUtils.isInstantWithinSyncWindow(getTime());
	}

	public boolean isConfigurationFileCompatible(BomConfiguration configuration) {
		// The module list is set up first so the comparison sees the interrogated modules.
		updateConfiguredModuleList();
		return getFactoryModel().isConfigurationCompatible(configuration);
	}
	
	public List<ModuleFirmwareUpdateInfo> getConfigurationFileIncompatibleModuleInfoList(BomConfiguration configuration) {
		return getFactoryModel().getIncompatibleModuleInfoListForConfiguration(configuration);
	}

	public int[] getCorrectionChannelIndicies(int channelIndex) {
		// Indices from 1 up to one less than the channel count are looked up; 0, negatives and
		// larger values give an empty array.
		if (channelIndex>0 && channelIndex < uiModel.getChannelList().size()) return getChannel(channelIndex).getCalibration().getCorrectionChannelIndices();
		return new int[0];
	}
	
	public boolean isConfigurationSearchInProgress() {
		// True from the start of a search until it finishes or is stopped.
		if (configurationSearch!=null && configurationSearch.isAlive()) return true;
		return false;
	}
	
	public boolean isConfigureForSSMConnection() {
		return uiModel.hasSSMConnection();
	}

	@Override
	public boolean isConnectedViaNetwork() {
		return hardwareModel.isConnectedViaNetwork();
	}

	public boolean isContinuousSamlingEnabled() {
		return uiModel.isContinuousSamplingEnabled();
	}

	public boolean isCurrentlyStreaming() {
		// Streaming counts only when the hardware has streaming on and logging is enabled.
		if (isHWStreamingEnabled() && isLoggingEnabled()) return true;
		return false;
	}

	public boolean isCustomProduct() {
		return Product.isCustomProduct(hardwareModel.getPartNumber());}

	public boolean isDataStorageEnabled() {
		return getDataFormat().isDataStorageEnabled();
	}

	public boolean isDevelopmentKit() {
		if (uiModel!=null && uiModel.isDevelopmentKit()) return true;
		return false;
	}
	
	public boolean isDeveloperVersion() {
		return uiModel.isDeveloperVersion();
	}

	public boolean isDirectionalSamplingEnabled() {
		return uiModel.isDirectionalSamplingEnabled();
	}
	
	public boolean isDirty() {
		return uiModel.isDirty();
	}
	
	public boolean isDownloading(){
		return hardwareModel.isDownloading();
	}

	@Override
	public boolean isDownloadAvailable() throws RBRFatalException, RBRErrorException {
		// Later conditions run only when earlier ones are false; a memory use of 0 or less means
		// there is nothing to download.
		if (getInstrumentState().isErasing() || isDownloading() || isWritingParameters() ||getMemoryUsed() <= 0) {
			return false;
		}
		return true;
	}
	
	public boolean isEnabled() {
		try {
			// A failed state read counts as not enabled and is logged; isErasing below follows the
			// same rule.
			return getInstrumentState().isEnabled();
		} catch (RBRInstrumentException e) {
			LOG.error("Failed to get instrument state: "+e.getMessage());
		}
		return false;
	}
	
	public boolean isErasing() {
		try {
			return getInstrumentState().isErasing();
		} catch (RBRInstrumentException e) {
			LOG.error("Failed to get instrument state: "+e.getMessage());
		}
		return false;
	}

	private boolean isFactory() {
		return RuntimeOptions.isFactory();
	}

	public boolean isFastSampling() {
		if (getLoggingSamplingPeriod()<1000) return true;
		return false;
	}

	public boolean isFetching() {
		return hardwareModel.isFetching();
	}

	/** Is it okay for RUSKIN to start a data fetch request right now? */
	public boolean isFetchingAllowed()
	{
		// Developer runs may always fetch.
		if (RuntimeOptions.isDeveloper())
		{
			return true;
		}

		final FirmwareVersion firmwareVersion = getFirmwareVersion();
		try
		{
			// cases follow the declaration order of the FirmwareType constants
			switch (getFirmwareType().ordinal())
			{
				// Firmware types at ordinals 0 to 8 may fetch only while no description is being
				// written and the instrument is not enabled.
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					return !isWritingParameters() && !getInstrumentState().isEnabled();
				// Ordinal 10 also allows fetching while enabled when the firmware is newer than
				// 11.210.
				case 10:
					return !isWritingParameters()
						&& (FirmwareVersion.of("11.210").isOlderThan(firmwareVersion) || !getInstrumentState().isEnabled());
				// Every other ordinal, 9 included, is always allowed.
				default:
					return true;
			}
		}
		catch (RBRInstrumentException ex)
		{
			LOG.error(ex.getMessage());
			// A failed state read allows fetching, after logging.
			return true;
		}
	}

	/**
	 * @return whether the instrument firmware is a version that supports updating of the firmware
	 */
	public boolean isFirmwareUpdateAllowed()
	{
		if (uiModel != null && uiModel.isFirmwareUpdateAllowed())
		{
			return true;
		}

		return false;
	}

	public boolean isFirmwareUpdateRecommended()
	{
		return FirmwareService.isUpdateRecommended(getSerialID(), getFirmwareType().getTypeInteger(), getPCBVersion(), getFirmwareVersion());
	}

	/**
	 * @return true for L2 firmware from 11.510 up to (not including) 11.610 with conductivity and pressure channels,
	 *         profile detection and continuous sampling faster than one second
	 */
	public boolean isFirmwareUpdateRequired()
	{
		final FirmwareVersion firmwareMin = FirmwareVersion.of("11.510");
		final FirmwareVersion firmwareMax = FirmwareVersion.of("11.610");
		
		// For example, L2 firmware 11.550 with conductivity and pressure channels, profile
		// detection and continuous sampling at 500 ms qualifies; 11.610, or a 1000 ms period, does
		// not.
		if(!RuntimeOptions.isDeveloper() &&
				getFirmwareType().equals(FirmwareType.L2) && 
				containsConductivityChannel() &&
				containsPressureChannel() &&
				!getFirmwareVersion().isOlderThan(firmwareMin) &&
				getFirmwareVersion().isOlderThan(firmwareMax) &&
				getParameters().hasProfileDetection() &&
				getLoggingSamplingPeriod() < 1000 &&
				getSamplingMode().equals(SamplingMode.CONTINUOUS))
		{
				return true;
		}
		return false;
	}

	public boolean isGated()
	{
		return uiModel.isGated();
	}

	/** Was the instrument configured with signal averaging enabled? */
	public boolean isHWAveragingEnabled()
	{
		return hardwareModel.isAveragingEnabled();
	}

	/** Was the instrument set to simulation mode? */
	public boolean isHWSimulationModeEnabled()
	{
		return hardwareModel.isSimulationModeEnabled();
	}

	/** Was the instrument configured with streaming enabled? */
	public boolean isHWStreamingEnabled()
	{
		return hardwareModel.isStreamingEnabled();
	}

	/**
	 * Indicates whether the instrument is initialising.
	 * 
	 * @return True/False
	 */
	@Override
	public boolean isInitialising()
	{
		return isInitialising;
	}

	
	public boolean isInterrogatingFEModules() {
		return getFactoryModel().isInterrogatingFEModules();
	}
	
	protected boolean isLegato()
	{
		return uiModel.isLegato();
	}

	/** Did the instrument come from the USB port, rather than the network? */
	@Override
	public boolean isLocal()
	{
		return hardwareModel.getIsLocal();
	}

	/** Gets whether logging is enabled on the instrument */
	@Override
	public boolean isLoggingEnabled()
	{
		return hardwareModel.isLoggingEnabled();
	}

	
	public boolean isMemorySizeConsistent()
	{
		// The ratio is taken against getMemoryPhysicalSize as returned: a reported 7.8 against 8
		// gives 0.975 and passes. A physical size of 0 gives Infinity, which passes, or NaN when
		// the reported size is also 0, which fails.
		final double nominalSizeInGigaBits = getMemoryPhysicalSize();
		final double reportedSizeInGigaBits = getMemoryCapacityInGigaBits();

		// Consistent when the reported memory size is more than 95% of the physical memory size
		if (reportedSizeInGigaBits / nominalSizeInGigaBits > 0.95)
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean isMicroSalinometer()
	{
		LOG.info("NOT IMPLEMENTED");
		return false;
	}

	/**
	 * Returns whether the user has chosen to use the Mobile Data Storage option
	 * 
	 * @return boolean
	 */
	public boolean isMobileDataStorageSelected()
	{
		// Mobile data storage is the CALBIN00 format, read from the new data format setting.
		return uiModel.getNewDataFormat().equals(L2DataFormat.CALBIN00);
	}

	/** Does the product code denote a custom product? */
	public boolean isOem()
	{
		final String productCode = getProductCode();
		
		// Null or empty product codes count as not custom.
		if(productCode != null && !productCode.isEmpty()) {
			return Product.isCustomProduct(productCode);
		}
		
		return false;
	}

	public boolean isPowerAlwaysOn()
	{
		return uiModel.isPowerAlwaysOn();
	}

	public boolean isRbrCodaOdoCapableOfGen4Connection()
	{
		// Needs the firmware type check to pass and firmware strictly newer than 1.070.
		if (
			getFirmwareType().isCodaTODO()
				&&
				getFirmwareVersion().isNewerThan(LAST_FW_VERSION_WITH_STANDARD_BAUD_SUPPORT))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/** Returns true if the regulator power is valid */
	public boolean isRegulatorPowerValid()
	{
		if (!hasRegulatorPower())
		{
			return false;
		}

		// Strictly above 1.0; exactly 1.0 is not valid.
		if (getRegulatorPower() > 1.0)
		{
			return true;
		}

		return false;
	}

	/**
	 * @return whether RUSKIN must be updated to a new version, because the instrument firmware is too new to be compatible with the current version of RUSKIN
	 */
	public boolean isRuskinUpdateRequired()
	{
		return uiModel.isRuskinUpdateRequired();
	}

	/**
	 * Gets whether the sampling rate is locked.
	 * 
	 * @return True/False
	 */
	public boolean isSamplingRateLocked()
	{
		return uiModel.isSamplingRateLocked();
	}

	public boolean isSensorPowerAlwaysOn()
	{
		return uiModel.isSensorPowerAlwaysOn();
	}

	public boolean isSerialStreamingEnabled()
	{
		return uiModel.isSerialStreamingEnabled();
	}

	/** Is the application shutting down? */
	public boolean isShuttingDown()
	{
		return shutdown;
	}

	/** Is this a simulation? */
	@Override
	public boolean isSimulated()
	{
		return hardwareModel.isSimulated();
	}

	public boolean isSimulationModeEnabled()
	{
		return uiModel.isSimulationModeEnabled();
	}

	public boolean isSlowConnection()
	{
		return isSlowConnection;
	}

	public boolean isSmallLogger()
	{
		return getModelType().isSmall();
	}

	private boolean isStillConnected()
	{
		try
		{
			// Any successful state read counts as connected; fatal errors and runtime exceptions
			// both count as disconnected.
			getInstrumentState();
			return true;
		}
		catch (RBRFatalException | RuntimeException e)
		{
			LOG.error("The instrument is no longer connected: " + e.getMessage());
			return false;
		}
	}

	public boolean isStreamingEnabled()
	{
		return uiModel.isStreamingEnabled();
	}

	/** Is this instrument supported by this version of RUSKIN? */
	@Override
	public boolean isSupported()
	{
		return hardwareModel.isSupported();
	}

	/** Is this instrument configured purely as a Tide Instrument */
	public boolean isTideInstrument()
	{
		// Tides without waves only.
		if (
			// if this instrument uses tides
			hasTides() && !
			// and it *doesn't* use waves
			hasWaves()
			// then it's a tide instrument
		)
			return true;
		else
			return false;
	}

	/** Does this instrument use tides? */
	public boolean isTidesEnabled()
	{
		return uiModel.isTidesEnabled();
	}

	/** @return <code>true</code> if the instrument is gated by <i>time</i>; <code>false</code>
	 *          otherwise. */
	public boolean isTimeGated()
	{
		// Defined as the opposite of isGated.
		return !isGated();
	}

	/** @return <code>true</code> if the instrument's part number denotes a titanium product. */
	public boolean isTitanium()
	{
		return Product.isTitanium(hardwareModel.getPartNumber());
	}

	/** @return true if gated by twist */
	public boolean isTwistGated()
	{
		return isTwistActivationEnabled();
	}

	/** @return true when the instrument is not enabled, erasing, downloading or being written to */
	public boolean isInstrumentIdle()
	{
		try
		{
			// Reads the state twice, one hardware call per condition; a failed read counts as not
			// idle.
			if
			(
				(!getInstrumentState().isEnabled()) && !getInstrumentState().isErasing() && !isDownloading() && !isWritingParameters())
				return true;
		} catch (RBRInstrumentException e)
		{
			return false;
		}

		return false;
	}

	public boolean isUploadCancelled()
	{
		return cancelUpload;
	}

	public boolean isUploadEnabled()
	{
		return isUploadEnabled;
	}

	public boolean isUSBStreamingEnabled()
	{
		return uiModel.isUSBStreamingEnabled();
	}

	public boolean isUsedExternalSource()
	{
		return uiModel.isUsedExternalSource();
	}

	public boolean isUsedInternalSource()
	{
		return uiModel.isUsedInternalSource();
	}

	public boolean isUsedInternalSource(final Battery battery)
	{
		return uiModel.isUsedInternalSource(battery);
	}

	public boolean isUsePoweredEndCap()
	{
		return uiModel.isUsePoweredEndCap();
	}

	public boolean isUseRateSelection()
	{
		return uiModel.isUseRateSelection();
	}
	
	public boolean isUsingMagicPowerScheme()
	{
		return uiModel.isMagicPowerScheme();
	}

	public boolean isVirgin()
	{
		return hardwareModel.isVirgin();
	}


	public boolean isWavesEnabled()
	{
		return uiModel.isWavesEnabled();
	}

	public boolean isWifiEnabled()
	{
		return uiModel.isWifiEnabled();
	}

	public boolean isWritingParameters()
	{
		return writingParameters;
	}

	public long maximizeScheduleLengthForBattery()
	{
		return uiModel.maximizeScheduleLengthForBattery();
	}

	public long maximizeScheduleLengthForMemory()
	{
		return uiModel.maximizeScheduleLengthForMemory();
	}

	public long minimizeBurstIntervalForBatteryUsage()
	{
		return uiModel.minimizeBurstIntervalForBatteryUsage();
	}

	public long minimizeBurstIntervalForMemoryUsage()
	{
		return uiModel.minimizeBurstIntervalForMemoryUsage();
	}

	/**
	 * Notifies all change listeners of the given operation.
	 *
	 * @param operationcompleted
	 * @param skipRateLimit notify even when notifications are suppressed
	 */
	public void notifyInstrumentChangeListeners(final InstrumentOperation operationcompleted, final boolean skipRateLimit)
	{
		// Notify unless notifications are suppressed, or when forced
		if (!suppressnotifications || skipRateLimit)
		{
			// A new event is built for each listener, named by the operation's string form with no
			// old or new value.
			for (final IPropertyChangeListener listener : changelisteners)
			{
				listener.propertyChange(new PropertyChangeEvent(this, operationcompleted.toString(), null, null));
			}
		}
	}

	public void openAttitudeSelfCalibrationUtility(final int attitudeModuleAddress) {
		hardwareModel.openAttitudeSelfCalibrationUtility(attitudeModuleAddress);
	}
	
	protected void openPDF(final String filename, final byte[] pdfBytes, final boolean createTemporaryFile)
	{
		try
		{
			// A temporary file is named from the given prefix and deleted when the JVM exits;
			// otherwise the given path is written over.
			final File tempfile = createTemporaryFile ? File.createTempFile(filename, ".pdf") : new File(filename);

			if (createTemporaryFile)
			{
				tempfile.deleteOnExit();
			}
			
			// The stream is closed before the viewer opens the file.
			try (FileOutputStream fos = new FileOutputStream(tempfile))
			{
				fos.write(pdfBytes);
			}
			FileUtilities.openPDF(tempfile);
		}
		catch (final IOException | PartInitException e)
		{
			LOG.error(e.getMessage(), e);
			showError("Personality record error", "Failed to open personality record: " + e.getMessage());
		}
	}

	private boolean checkCorrectionChannelSettings(final IL2Calibration calibration) throws InstrCommException
	{
		// Nothing to check when no correction channels are needed or the instrument has only one
		// channel.
		if (!calibration.isCorrectionChannelsRequired() || getChannels().length == 1)
		{
			return true;
		}

		// Any positive index means the calibration already names its correction channel.
		for (final int correctionChannelId: calibration.getCorrectionChannelIndices()) {
			if (correctionChannelId > 0) {
				return true; // ok, custom already set in calibration
			}
		}

		// An order of 0 or more marks a quantity the calibration corrects for.
		final boolean conductivityChannelExists = getChannelList().stream().anyMatch(c -> c.isConductivityChannel());
		final boolean conductivityNeedsCorrection = calibration.getConductivityOrder()>=0;
		
		final boolean salinityChannelExists = getChannelList().stream().anyMatch(c -> c.isSalinityChannel());
		final boolean salinityNeedsCorrection = calibration.getSalinityOrder() >= 0;
		
		final boolean temperatureChannelExists = getChannelList().stream().anyMatch(c -> c.isTemperatureChannel());
		final boolean temperatureNeedsCorrection = calibration.getTemperatureOrder() >= 0;
		
		final boolean pressureChannelExists = getChannelList().stream().anyMatch(c -> c.isPressureChannel());
		final boolean pressureNeedsCorrection = calibration.getPressureOrder() >= 0;

		// When a needed quantity has no channel the method returns false without throwing.
		if (
				( conductivityNeedsCorrection && !conductivityChannelExists) ||
				( salinityNeedsCorrection && !salinityChannelExists) ||
				( temperatureNeedsCorrection && !temperatureChannelExists) ||
				( pressureNeedsCorrection && !pressureChannelExists) )
		{
			return false;		// a required correction channel is absent
		}

		// Reached only when every needed channel exists but none is assigned; this throw is what
		// the shipment QA reports.
		LOG.error("Correction channel assignments are missing for channel " + calibration.getChannelIndex());
		throw new InstrCommConfigurationException(null, 0, "Correction channel assignments are missing for channel " + calibration.getChannelIndex());
	}

	public List<L2RuskinChannel> getChannelList()
	{
		// Developer and factory runs get the full list; customer runs get only visible channels,
		// as a new list each call.
		if (RuntimeOptions.isDeveloper() || isFactory())
		{
			return uiModel.getChannelList();
		}

		return Arrays.stream(uiModel.getChannels()).filter(L2RuskinChannel::isStatusVisible).collect(Collectors.toList());
	}

	private boolean performCalibrationValidityQA()
	{
		// The whole check is skipped when the preference turns it off.
		if (!RBRPreferences.isQualityControlCalibrationValidationCheckEnabled())
		{
			return true;
		}

		try
		{
			// Only a throw from the correction check stops the loop; its boolean result is not
			// used here.
			for (final IL2Calibration calibration : getCalibrationCoefficients())
			{
				checkCorrectionChannelSettings(calibration);
			}
		}
		catch (final Exception e)
		{
			showError("Correction Channel QA Failure", e.getMessage());
			return false;
		}

		// The shipment validation decides the result once every correction check has passed.
		return CalibrationValidation.validateForShipment(this);
	}

	private boolean performFirmwareVersionValidityCheck()
	{
		// Runs with the Rad option skip the check.
		if (RuntimeOptions.isRad())
		{
			return true;
		}

		// Developer firmware throws; performQualityControlCheck catches it and shows the message.
		if (isDeveloperVersion())
		{
			throw new IllegalArgumentException("Firmware version " + getFirmwareString() + " is a developer version which should not be sent to customers");
		}

		// Development kits pass without the firmware checks below.
		if (isDevelopmentKit())
		{
			return true;
		}

		// Out-of-date front-end modules stop the check only if the user declines to continue.
		if (!areFeModulesUpToDate())
		{
			return false;
		}

		// The CPU firmware check applies only when firmware updates are allowed; the user may
		// still choose to continue.
		if (isFirmwareUpdateAllowed() && !hasMostRecentReleasedVersion())
		{
			return proceedWithoutLatestFirmware();
		}

		return true;
	}

	private boolean areFeModulesUpToDate()
	{
		// Without firmware update support the modules are not checked.
		if (!getDescription().isFirmwareUpdateAllowed())
		{
			return true;
		}

		final List<AbstractFEModule> physicalModules = getFactoryModel().getPhysicalModuleList();
		final Map<AbstractFEModule, FirmwareVersion> failedValidityCheck = new HashMap<>();
		for (final AbstractFEModule module : physicalModules)
		{
			// CPU modules are covered by the separate CPU firmware check.
			if (module.isCPUModule())
			{
				continue;
			}
			// A null highest version means no firmware is known for the module, so
			// isLatestFeVersion fails it and the message says so.
			final FirmwareVersion highestVersion = FirmwareService.getHighestPriorityFeFirmwareVersion(module, getFirmwareType());
			if (!isLatestFeVersion(module, highestVersion))
			{
				failedValidityCheck.put(module, highestVersion);
			}
		}

		if (!failedValidityCheck.isEmpty())
		{
			// All failing modules go into one question; Yes continues the shipment.
			return MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "FE card firmware version check failed", getInvalidModulesString(failedValidityCheck));
		}

		return true;
	}

	
	// CPU modules always pass; other modules must run exactly the given version
	public boolean isLatestFeVersion(final AbstractFEModule module, final FirmwareVersion version) 
	{
		if (module.isCPUModule())
		{
			return true;
		}
		else if(version != null && version.compareTo(module.getFirmwareVersion()) == 0)
		{
			return true;
		}
		return false;
	}

	private String getInvalidModulesString(final Map<AbstractFEModule, FirmwareVersion> modules)
	{
		StringBuilder returnString = new StringBuilder();
		for (final Map.Entry<AbstractFEModule, FirmwareVersion> entry : modules.entrySet())
		{
			final AbstractFEModule module = entry.getKey();
			final FirmwareVersion version = entry.getValue();
			if (version == null)
			{
				returnString.append(getNoFirmwareFoundString(module));
			}
			else
			{
				returnString.append(getNeedsUpdateString(module, version));
			}
		}
		// The final String.format turns these %n markers into line separators; the entries were
		// already formatted, so their own %n are separators too.
		returnString.append("%n%n");
		returnString.append("Would you like to continue without upgrading?");
		return String.format(returnString.toString());
	}

	private String getNoFirmwareFoundString(final AbstractFEModule module)
	{
		return String.format("Cannot validate %s at address %d with version %s: Ruskin does not have any firmware to validate against. %n", 
				module.getFirmwareTypeString(),
				module.getAddress(),
				module.getFirmwareVersion());
	}

	private String getNeedsUpdateString(final AbstractFEModule module, final FirmwareVersion highestFirmwareVersion)
	{
		return String.format("%s at address %d has firmware %s installed and should be shipped with %s.%n",
				module.getFirmwareTypeString(), 
				module.getAddress(),
				module.getFirmwareVersion(),
				highestFirmwareVersion.toString());
	}

	private boolean proceedWithoutLatestFirmware()
	{
		// The version the instrument should ship with, shown in the question.
		final String highestFirmwareVersion = FirmwareService.getHighestPriorityFirmwareVersion(getSerialID(), getFirmwareType().getTypeInteger(), getPCBVersion());
		final StringBuilder builder = new StringBuilder();
		builder.append("Instruments should be shipped with the most recent version of firmware installed.").append("\n\n");
		builder.append(String.format("Instrument %s has firmware v%s installed and should be shipped with v%s.", getSerialID(), getFirmwareString(), highestFirmwareVersion));
		builder.append("\n\n");
		builder.append("Would you like to continue without upgrading?");
		final String message = builder.toString();
		return MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "Firmware version check failed", message);
	}

	private boolean hasMostRecentReleasedVersion()
	{
		return FirmwareService.hasMostRecentReleasedVersion(getSerialID(), getFirmwareType().getTypeInteger(), getPCBVersion(), getFirmwareVersion());
	}

	protected boolean performQualityControlCheck()
	{
		if (RuntimeOptions.isRad())
		{
			return true;
		}

		try
		{
			// A Salesforce-to-instrument mismatch throws; the firmware check runs only after it
			// passes, and any throw from either ends in the error dialog.
			SalesforceToInstrumentCheckUtil.compare(getFactoryModel().getSFDescription(), getDescription());
			return performFirmwareVersionValidityCheck();
		}
		catch (final Throwable e)
		{
			showError("Quality control", "Quality control check failed!!!" + "\n\n" + "Reason:" + "\n" + e.getMessage());
			return false;
		}
	}

	@Override
	public void performRequest(IInterInstrumentMediatorRequest request) {
		// Only DEPLOYMENTFILEUPDATED is handled. Clearing the cached deployment and re-arming the check makes
		// getLegacyDeployment look it up again instead of returning the old value.
		switch(request.getType()) {
			case DEPLOYMENTFILEUPDATED:
				checkForDeployment = true;
				deployment = null;
				getLegacyDeployment();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Events from other sources are only logged.
		LOG.info("NOT IMPLEMENTED");
	}

	@Override
	public void removeDownloadMonitor(IDownloadMonitorListener monitor) {
		downloadListeners.remove(monitor);
	}

	@Override
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		changelisteners.remove(listener);
	}

	public boolean requiresConstantSensorPower() {
		return uiModel.requiresConstantSensorPower();
	}

	public void resetMemoryCapacity() {
		uiModel.resetMemoryCapacity();
	}

	public void revertSettings() {
		LOG.warn("Updating UI from HW");
		uiModel.revertSettings();
	}

	public double getAltitudeParameter() {
		// Gen4-only operation; on this model it and the other parameter methods below always throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("Only supported for Gen4 instruments");
	}

	public L2Parameters getTemporaryParameters() {
		throw new UnsupportedOperationException("Only supported for Gen4 instruments");
	}

	public boolean hasParameterChanged() {
		throw new UnsupportedOperationException("Only supported for Gen4 instruments");
	}

	public void resetTemporaryParameters() {
		throw new UnsupportedOperationException("Only supported for Gen4 instruments");
	}

	public void saveParameters() {
		throw new UnsupportedOperationException("Only supported for Gen4 instruments");
	}
	
	public Sample sampleAllChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.sampleAllChannels();
	}

	public void saveSettings() {
		LOG.warn("Updating HW from UI");
		// Copies the edited description into the UI model's hardware reference; this method makes
		// no hardware model call.
		uiModel.setHwDescription(getDescription());
	}

	public void setAltitudeParameter(double altitude) {
		throw new UnsupportedOperationException("Only supported for Gen4 instruments");
	}

	public void setAllRangingChannelsToAuto() {
		// Only channels capable of ranging are set to automatic.
		for(L2RuskinChannel channel : getChannels()) {
			if(channel.isCapableRanging()) {
				channel.setRangingAutomatic();
			}
		}
	}

	public void setAllChannelStatusToOn() {
		for(L2RuskinChannel channel : getChannels()) {
			channel.setStatusEnabled(true);
		}
	}

	public void setAllChannelsVisible() {
		for(L2RuskinChannel channel : getChannels()) {
			channel.setStatusVisible(true);
			channel.setStatusEnabled(true);
		}
		// Announced once after every channel is changed, using send rather than post.
		eventManager.send(new ChannelVisibilityEvent(this, getSerialID()));
	}

	public void setAtmosphereParameter(double atmosphere) {
		getParameters().setAtmosphere(atmosphere);
	}

	public void setAverageSoundSpeedParameter(double averageSoundSpeed) {
		getParameters().setAverageSoundSpeed(averageSoundSpeed);
	}

	public void setAutoDeploying(boolean autoDeploy) {
		autodeploying = autoDeploy;
	}

	public void setAveragingDuration(long duration) {
		// Sub-second periods use the matching rate's samples per second and drop the part below a
		// whole second first: 2500 ms at a rate with 4 samples per second gives 2 × 4 = 8. Longer
		// periods divide directly: 60,000 ms at 2000 ms gives 30.
		if(getLoggingSamplingPeriod()<1000) { //we have a subsecond period
			for(SubSecondPeriod period: SubSecondPeriod.values()) {
				if(period.getPeriod()==getLoggingSamplingPeriod()) {
					setBurstingCount(duration/1000L*period.getSamplesPerSecond());
					break;
				}
			}
		}
		else {
			setBurstingCount(duration / getLoggingSamplingPeriod());
		}
		// A sub-second period that matches no rate leaves the count unchanged, but the duration is
		// still stored.
		averagingDuration = duration;
	}

	public void setBurstingCount(long burstingCount) {
		uiModel.setBurstingCount(burstingCount);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setBurstingInterval(long burstingInterval) {
		uiModel.setBurstingInterval(burstingInterval);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setBurstMeanDepth(double meanDepth) {
		uiModel.setBurstMeanDepth(meanDepth);
	}
	
	@Override
	public boolean setCalibrationCoefficients(IL2Calibration[] cals) throws RBRFatalException, RBRWarningException, RBRErrorException {
		// The UI model is refreshed from the hardware even when the write reports failure, so it
		// shows what the instrument holds.
		boolean success = hardwareModel.setCalibrationCoefficients(cals);
		uiModel.updateCalibrationCoefficientsFromHWDescription();
		return success;
	}

	public void setCalibrationMode(CalibrationMode mode) {
		this.calibrationMode = mode;
	}

	public void setRealtimeFilenameSuffix(String suffix) {
		// Null is stored as an empty string, so createLiveDataset never passes null.
		this.realtimeFilenameSuffix = suffix != null? suffix : "";
	}

	public void setCanActAsFile(CanActAsFile file) {
		getFactoryModel().setCanActAsFile(file);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setCanActAsFile(String filePath) throws Exception {
		File file = new File(filePath);
		// The file's directory is remembered before reading, so a read failure still leaves the
		// directory preference changed.
		RBRPreferences.setFactoryConfigurationFileDirectory(file.getParentFile().getPath());
		setCanActAsFile(CanActAsFile.readFile(filePath));
	}

	public void setConductivityParameter(double conductivity) {
		getParameters().setConductivity(conductivity);
	}

	public void setConfirmationEnabled(boolean enable) {
		uiModel.setConfirmationEnabled(enable);
	}

	public void setConfigureForSSMConnection(boolean configureForSSMConnection) {
		uiModel.setHasSSMConnection(configureForSSMConnection);
	}

	@Override
	public void setConnected(boolean isConnected) {

	}

	@Override
	public void setConnectionTime(long connectionTime) {

	}

	public void setDataFormat(L2DataFormat format) {
		uiModel.setDataFormat(format);
	}

	@Override
	public void setDataset(IDataset dataset) {
		this.dataset = dataset;
	}

	public void setDensityParameter(double density) {
		getParameters().setDensity(density);
	}

	public void setDirectionalSamplingInformation(DirectionalSamplingSchedule info) {
		uiModel.setDirectionalSamplingInformation(info);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setGateCondition(GateCondition condition) {
		uiModel.setGateCondition(condition);
	}

	public void setHasWifi(boolean hasWiFi) {
		getDescription().setHasWifi(hasWiFi);
	}

	@Override
	public void setHost(String host) {
		LOG.info("NOT IMPLEMENTED");
	}

	@Override
	public void setINStatContainer(INStatContainer adaptable) {

	}

	public void setInstrumentAltitude(double altitude) {
		uiModel.setInstrumentAltitude(altitude);
	}

	public void setInternalPower(double internalPower) {
		uiModel.setInternalPower(internalPower);
	}

	@Override
	public void setisInitialising(boolean isInitialising) {
		// The UI model is built before the flag is cleared, so listeners notified below find it
		// ready.
		if(!isInitialising) {
			initModels();
			// Set before notifying so listeners see initialisation as finished; the assignment
			// after the block covers a true value.
			this.isInitialising = isInitialising;
			notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
		}
		this.isInitialising = isInitialising;
	}
	
	public void setIsSerialStreamingEnabled(boolean enable) {
		uiModel.setIsSerialStreamingEnabled(enable);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setIsSimulationModeEnabled(boolean isEnabled) {
		uiModel.setIsSimulationModeEnabled(isEnabled);
	}

	public void setIsSlowConnection(boolean isSlowConnection) {
		this.isSlowConnection = isSlowConnection;
	}

	@Override
	public void setIsSupported(boolean isSupported) {
		hardwareModel.setIsSupported(isSupported);
	}
	
	public void setIsUSBStreamingEnabled(boolean enable) {
		uiModel.setIsUSBStreamingEnabled(enable);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setIsWritingParameters(boolean write) {
		// Forced past suppression so views always learn when writing starts or stops.
		writingParameters = write;
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, true);
	}

	public void setLastDataReceivedTime(long time) {
		lastStreamDataReceivedTime = time;
	}
	
	@Override
	public void setLocal(boolean local) {
		hardwareModel.setIsLocal(local);
	}

	public void setLoggingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException {
		// The hardware change comes first; channel status and the hardware description are then
		// copied into the UI model.
		hardwareModel.setLoggingEnabled(enabled);
		int [] status = hardwareModel.updateChannelStatus();
		uiModel.setHwDescription(hardwareModel.getDescription());
		uiModel.updateChannelStatus(status);
		// getFactoryModel runs here, so the factory model exists before the deployment log below
		// uses the field directly.
		getDescription().setPhysicalModules(getFactoryModel().getPhysicalModuleList());
		getDescription().setInstrumentTime(getTime());
		// Enabling marks the UI to enable upon configuration and writes a deployment log;
		// disabling refreshes the valve countdown and leaves the unknown-countdown state.
		if(enabled) {
			uiModel.enableUponConfiguration(true);
			new DeploymentLog(factoryModel, uiModel).create();
		}
		else {
			uiModel.getValveParameters().updateTimeToNextValveMovement();
			uiModel.getValveParameters().setIsInUnknownCountdownState(false);
		}
		// Start and stop changes are forced past suppression.
		notifyInstrumentChangeListeners(InstrumentOperation.START_STOP_CHANGE, true);
	}

	public void setDeploymentEndTime(long instant) {
		uiModel.setDeploymentEndTime(instant);
	}

	public void setLoggingSamplingPeriod(long period) {
		uiModel.setLoggingSamplingPeriod(period);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setDeploymentStartTime(long localDateTime) {
		uiModel.setDeploymentStartTime(localDateTime);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}
	
	public void setLoggingStartTimeForUVSchedule() {
		// next full minute at least 15 s from now, less one second
		long time = TimeUtils.getNextMinute(15000L) - 1000L;
		LOG.warn(String.format("Setting specific start time due to UV: %s", TimeUtils.formatInstant("yyyy-MM-dd HH:mm:ss.SSS", time)));
		setDeploymentStartTime(time);
	}

	public void setMeasurementCount(long measurementCount) {
		uiModel.setMeasurementCount(measurementCount);
	}

	public void setMeasurementPeriod(long measurementPeriod) {
		uiModel.setMeasurementPeriod(measurementPeriod);
	}

	public void setMemoryCapacity(int capacity) {
		uiModel.setMemoryCapacity(capacity);
	}

	public void setNewDataFormat(boolean fullFileFormat) {
		// true selects RAWBIN00, false CALBIN00.
		setNewDataFormat(fullFileFormat? L2DataFormat.RAWBIN00 : L2DataFormat.CALBIN00);
	}
	
	public void setNewDataFormat(L2DataFormat dataFormat) {
		uiModel.setNewDataFormat(dataFormat);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setOffsetFromUtc(double offsetFromUtc) {
		getParameters().setOffsetFromUTC(offsetFromUtc);
	}

	public void setOutputFormat(L2OutputFormat format) throws RBRErrorException {
		hardwareModel.setOutputFormat(format);
		// The UI model takes the format the hardware reports after the write rather than the one
		// requested.
		uiModel.setOutputFormat(hardwareModel.getOutputFormat());
		int [] status = hardwareModel.updateChannelStatus();
		uiModel.updateChannelStatus(status);
	}

	public void setParameters(L2Parameters parameters) {
		uiModel.setParameters(parameters);
	}

	public void setPowerScheme(PowerScheme powerScheme) {
		uiModel.setPowerScheme(powerScheme);
	}

	public void setPressureParameter(double pressure) {
		getParameters().setPressure(pressure);
	}

	public void setPreviousSamplingPeriod(long period) {
		previousSamplingPeriod = period;
	}

	public void setCommandPromptEnabled(boolean enable) {
		uiModel.setPromptEnabled(enable);
	}
	
	public void setRealtimeFileLocation(String fileLocation) {
		realtimeFileLocation = fileLocation;
	}

	@Override
	public void setRPCPort(int port) {
		LOG.info("NOT IMPLEMENTED");
	}

	public void setSalinityParameter(double salinity) {
		getParameters().setSalinity(salinity);
	}
	
	public void setSamplingMode(SamplingMode mode) {
		uiModel.setSamplingMode(mode);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setSerialAuxiliarySettings(StreamSerialAuxilarySettings settings) {
		uiModel.setStreamSerailAuxSettings(settings);
	}

	public void setSerialConnectionSpeed(int baud) {
		uiModel.setSerialConnectionSpeed(baud);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setSerialMode(L2SerialMode mode) {
		uiModel.setSerialMode(mode);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public void setServiceName(String instrumentName) {
		serviceName = instrumentName;
	}

	public void setSimulationSamplingPeriod(long samplingPeriod) {
		uiModel.setSimulationSamplingPeriod(samplingPeriod);
	}

	@Override
	public void setSleepStatus(SleepStatus instrumentSleepStatus) {
		LOG.info("NOT IMPLEMENTED");
	}

	public void setSpecificConductivityCoefficientParameter(double specificConductivityCoefficient) {
		getParameters().setSpecificConductivityCoefficient(specificConductivityCoefficient);
	}

	public void setStartNow(boolean startTimeNow) {
		uiModel.setStartNow(startTimeNow);
	}

	public void setSyncType(ClockSync syncType) {
		// The sync choice is stored first, then the UTC offset is set to match it.
		uiModel.getDescription().setIsClockSync(syncType);
		updateOffsetFromUTC(syncType);
	}

	public void setSystemLatency(int latency) {
		uiModel.setSystemLatency(latency);
	}

	public void setTemperatureParameter(double temperature) {
		getParameters().setTemperature(temperature);
	}
	
	public void setThresholdingInformation(L2ThresholdingInformation thresholding) {
		uiModel.setThresholdingInformation(thresholding);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setTime(long loggerTime) throws RBRFatalException, RBRErrorException, RBRWarningException {
		hardwareModel.setTime(loggerTime);
	}

	public void setUploadEnabled(boolean enable) {
		isUploadEnabled = enable;
	}

	public void setUploadProgress(double progress) {
		uploadProgress = progress;
	}

	public void setUploadTimeRemaining(int time) {
		uploadTimeRemaining = time;
	}

	public void setUsePoweredEndCap(boolean usePoweredEndCap) {
		uiModel.setUsePoweredEndCap(usePoweredEndCap);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}
	
	public void setUseRateSelection(boolean useRateSelection) {
		uiModel.setUseRateSelection(useRateSelection);
	}
	
	protected void showError(final String title, final String message) {
		showMessageDialog(title, message, MessageDialog.ERROR);
	}
	
	protected void showInformation(final String title, final String message) {
		showMessageDialog(title, message, MessageDialog.INFORMATION);
	}

	private void showMessageDialog(final String title, final String message, final int type) {
		// syncExec runs the dialog on the display thread and blocks the caller until it is closed,
		// so background threads such as the shipment flow can call it.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.open(type, PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), title, message, 0);
			}
		});
	}

    protected void showMissingProductConfigurationError() {
        String message = String.format(Messages.ClientL2Model_MISSING_PRODUCT_CONFIGURATION,
                getDescription().getSerialID(), getDescription().getPartNumber());
        LOG.error(message);
        showError(Messages.ClientL2Model_MISSING_PRODUCT_CONFIGURATION_TITLE, message);
    }

    @Override
    public void shutdown() {
        LOG.info("shutdown()");
        // The flag is set before stopping work, so isShuttingDown is true during the rest of
        // shutdown.
        shutdown = true;

        if (configurationSearch != null) {
            configurationSearch.stop();
        }
        hardwareModel.shutdownProxy();

    }

    public void startConfigurationSearch() {
        // Each call starts a new thread and replaces the reference; an earlier search keeps
        // running but is no longer tracked.
        configurationSearch = new ConfigurationSearchRunnable();
        Thread t = new Thread(configurationSearch);
        t.start();
    }

    @Override
    public void startDownload(DownloadProperties properties) throws RBRFatalException, RBRErrorException,
            RBRWarningException {
        hardwareModel.startDownload(properties);
    }

    @Override
    public void startDownload(IDataset dataset, boolean fullspeed, boolean benchmark, boolean openfile)
            throws RBRFatalException, RBRErrorException, RBRWarningException {
        // This overload always throws; downloads go through startDownload(DownloadProperties).
        throw new RuntimeException("not implemented");

    }

    public void startFetching() {
        hardwareModel.startFetching();
    }

    @Override
    public void startup() throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException {

    }

    public void stopConfigurationSearch() {
        if (configurationSearch != null)
            configurationSearch.stop();
    }

    @Override
    public void stopDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {
        hardwareModel.stopDownload();
    }

    public void stopFetching() {
        hardwareModel.stopFetching();
    }

    public void pauseFetching() {
        hardwareModel.pauseFetching();

    }

    public void resumeFetching() {
        hardwareModel.resumeFetching();

    }

    public boolean isFetchingPaused() {
        return hardwareModel.isFetchingPaused();
    }

    public void stopUpload() {
        cancelUpload = true;
    }

    @Subscribe
    public void storeCalibrationCoefficients(CalibrationStoreNewEvent event) {
        if (!event.getSerialID().equals(getSerialID()))
            return; // Ignore event if it's not for us
        try {
            // Logging is stopped first if it is on, then the new calibrations are written;
            // failures are only logged.
            if (isLoggingEnabled())
                setLoggingEnabled(false);
            setCalibrationCoefficients(event.getCalibrations());
        } catch (RBRFatalException | RBRWarningException | RBRErrorException e) {
            LOG.error(e.getMessage());
        }
    }

    private boolean storeConfigurationInSF() {
        L2Description description = getDescription();
        // Module lists are copied to the description so the shipping record lists them.
        description.setConfiguredModules(getFactoryModel().getConfiguredModules());
        description.setSupportingModules(getFactoryModel().getSupportingModuleList());

        try {
            FileDescription jsonFileDescription = new FileDescription(FileDescription.FileType.SHIPMENT);

            // The configuration is saved as a JSON file and a PDF under these names.
            createPersonalityRecord("Shipping configuration.json", "Personality record.pdf", jsonFileDescription,
                    description);
            return true;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            showError("Error", "Failed to store configuration in SF: " + e.getMessage());
            return false;
        }
    }

    protected void createPersonalityRecord(String jsonFileName, String pdfFileName,
            FileDescription jsonFileDescription, InstrumentDescription description)
            throws IOException, SalesforceException {
        JsonFileTemplate fileTemplate =
                JsonCreator.getJsonFileTemplate(description, getFactoryModel().getSFDescription(), jsonFileDescription);

        // Normalises the serial: "00123" becomes "123".
        String serialNumber = String.valueOf(Integer.parseInt(description.getSerialID()));
        byte[] jsonBytes = null;
        byte[] pdfBytes = null;

        jsonBytes = JsonCreator.getJsonBytes(fileTemplate);
        pdfBytes = JsonCreator.getShippingRecordBytes(fileTemplate);
        // Warns about PCBAs listed without an address; the record is still attached.
        ClientL2Model.warnOfPcbasWithoutAddress(fileTemplate, this.getFactoryModel().getSFDescription());
        // Developer runs build and open the record but attach nothing.
        if (!RuntimeOptions.isDeveloper()) {
            SalesforceManager.attachDocumentToInstrument(serialNumber, jsonFileName, jsonBytes);
            SalesforceManager.attachDocumentToInstrument(serialNumber, pdfFileName, pdfBytes);
        }

        // Opened from a temporary file, which is removed when the JVM exits.
        openPDF("Personality record", pdfBytes, true);

    }

    public void storeLegacyDeployment() {
        String configDirectory = Paths.get(RBRPreferences.getLogFileDirectory(), "Ruskin_last_deployment.txt")
                .normalize().toString();
        // The cache is refreshed only when the write succeeds.
        if (DeploymentJSONFileWriter.writeDeployment(configDirectory, uiModel.getDescription())) {
            checkForDeployment = true;
            // The check flag forces a fresh read, so the cached deployment matches the file just
            // written.
            this.deployment = getLegacyDeployment();
            InterInstrumentMediatorRequest request = new InterInstrumentMediatorRequest(this,
                    InterInstrumentMediatorRequest.InterInstrumentMediatorRequestType.DEPLOYMENTFILEUPDATED,
                    new Object[0]);
            // Other models that listen through the mediator re-read the file in performRequest.
            InterInstrumentMediatorListenerManager.getInstance().getMediator(this).notifyRequest(request);
        }
    }

    private boolean storePersonalityRecord(String fileName) {
        try {
            FileDescription jsonFileDescription = new FileDescription(FileDescription.FileType.SHIPMENT);

            // Built from the factory model's description, not the UI description, and written only
            // as a PDF to the chosen file; nothing is sent to Salesforce.
            JsonFileTemplate fileTemplate = JsonCreator.getJsonFileTemplate(getFactoryModel().getDescription(),
                    getFactoryModel().getSFDescription(), jsonFileDescription);
            byte[] bytes = JsonCreator.getShippingRecordBytes(fileTemplate);
            openPDF(fileName, bytes, false);
            return true;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            showError("Error", e.getMessage());
            return false;
        }
    }

    public void storePersonalityRecordOnDisk() {
        // Runs later on the display thread, since it opens a file dialog; the method returns
        // before the user chooses.
        Display.getDefault().asyncExec(() -> {
            String suggestedName = FilenameUtils.getSuggestedFilename(factoryModel.getSerialID()) + ".pdf";
            String fullfilename = FileUtilities.getFileNameFromUser(RBRFileTypeID.PDF, suggestedName,
                    RBRPreferences.getFactoryCertificateDirectory());
            if (fullfilename != null) {
                this.storePersonalityRecord(fullfilename);
                // The folder part of the chosen path, up to the last separator, is remembered for
                // the next save.
                RBRPreferences.setFactoryCertificateDirectory(
                        fullfilename.substring(0, fullfilename.lastIndexOf(System.getProperty("file.separator"))));
            }
        });
    }

    public boolean supportsMobileDataStorage() {
        return Arrays.stream(this.uiModel.getSupportedDataFormats()).anyMatch(f -> L2DataFormat.CALBIN00.equals(f));
    }

    /**
     * False before initialise(), when there is no hardware model to ask.
     */
    public boolean supportsMultiSchedule() {
        if (this.hardwareModel != null && getFirmwareType().isMultiSchedule())
            return true;
        return false;
    }

    public void suppressNotifications(boolean value) {
        suppressnotifications = value;
    }

    public void switchRTToCustomerMode() {
        try {
            hardwareModel.switchRTToCustomerMode();
        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
        }

    }

    public void switchRTToFactoryMode() {
        try {
            // The UI model is synced with the hardware description before it switches, so it
            // switches from current values.
            hardwareModel.switchRTToFactoryMode();
            uiModel.syncWithHardwareDescription();
            uiModel.switchRTToFactoryMode();
        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
        }

    }

    public void syncTime(ClockSync syncType) throws RBRInstrumentException {
        // A failed sync is reported to the user, but the offset and schedule are still adjusted
        // below.
        if (!hardwareModel.syncTime(syncType)) {
        	UserNotification.error(
        		    CLOCK_SYNC_ERROR_LABEL,
        		    String.format(
        		            "%s%n%n%s", //$NON-NLS-1$
        		            CLOCK_SYNC_ERROR, Messages.ConfigurationPage_CLOCK_SYNC_ERROR_MSG));
        }
        
        // When the offset changes, start and end are converted with the change in hours: going
        // from 0 to −5 passes −5.
        double origOffset = getOffsetFromUtc();
        setOffsetFromUtc(TimeUtils.getOffsetFromUTC(syncType.isUtc()));
        double newOffset = getOffsetFromUtc();
        if (origOffset != newOffset) {

            setDeploymentStartTime(TimeUtils.loggerToEpoch(getLoggingStartTime(), newOffset - origOffset));
            setDeploymentEndTime(TimeUtils.loggerToEpoch(getLoggingEndTime(), newOffset - origOffset));

        }
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
        new EventManager().post(new InstrumentTimeChangedEvent(this.getSerialID(), this, true));
        // setSyncType stores the choice and sets the offset again through updateOffsetFromUTC.
        setSyncType(syncType);
    }

    public void updateChannelsToDefaultCoreCoefficients(List<Integer> channelIndicies) {

        // Resets the matching channels' core coefficients as the stream passes them, then collects
        // their calibrations in list order.
        IL2Calibration[] calibrations = getChannelList().stream()
                .filter((channel) -> channelIndicies.contains(channel.getIndex()))
                .map(channel -> {
                    channel.updateCoreCoefficientsToDefault();
                    return channel;
                })
                .map(L2RuskinChannel::getCalibration)
                .toArray(i -> new IL2Calibration[i]);

        try {
            // Failures are only logged.
            setCalibrationCoefficients(calibrations);
        } catch (RBRFatalException | RBRWarningException | RBRErrorException e) {
            LOG.error(e.getMessage());
        }

    }

    public void updateConfiguredModuleList() {
        // The set-up is retried on each call until it succeeds once; after that calls do nothing.
        if (!getFactoryModel().hasSetupHWModules()) {
            getFactoryModel().setupInterrogatedModules();
            // once the set-up ran (not while interrogating), as the factory page's channel table
            // does, the interrogated modules become the hardware's, so that the page compares its
            // modules with them
            if (getFactoryModel().hasSetupHWModules()) {
                getFactoryModel().setInterrogatedModules(Arrays.stream(getFactoryModel().getConfiguredModules())
                        .map(module -> (AbstractFEModule) module.clone()).toArray(AbstractFEModule[]::new));
            }
        }
    }

    public List<ModuleFirmwareUpdateInfo> getUpdatedModuleAndTargetFirmwareMap(
            List<ModuleFirmwareUpdateInfo> moduleMap) {

        // Each entry gets the configured module at its address, or null when there is none.
        return moduleMap.stream()
                .map(entry -> new ModuleFirmwareUpdateInfo(getModuleAtAddress(entry.getModuleAddress()),
                        entry.getTargetFirmwareVersion(), entry.getStatus()))
                .collect(Collectors.toList());
    }

    public AbstractFEModule getModuleAtAddress(int address) {
        // First configured module at that address, or null.
        return (AbstractFEModule) getFactoryModel().getConfiguredModulesAsList().stream()
                .filter(m -> m.getAddress() == address)
                .findFirst()
                .orElse(null);

    }

    public void updateCpuFirmware(byte[] firmware) throws InterruptedException, IOException {
        // Always throws here; updateCPUFirmware takes a FirmwareImage instead.
        throw new UnsupportedOperationException("SL4 method");

    }

    public void updateCPUFirmware(FirmwareImage firmware) throws InterruptedException, IOException {
        hardwareModel.updateCPUFirmware(firmware);

    }

    public void updateDescriptionWithDeployment() {
        deploymentConfig = getDeployment();

        // A missing or mismatching deployment file throws here.
        if (deploymentConfig == null) {
            throw new IllegalArgumentException("Attempted to update deployment with a null value.");
        }
        DescriptionProcessorSchema2.updateDescription(uiModel.getDescription(), deploymentConfig, true);
        try {
            // The instrument clock is set to host time; for local clock sync the offset follows
            // the host's time zone.
            hardwareModel.setTime(System.currentTimeMillis());
            if (uiModel.getDescription().isClockSync().isLocal()) {
                uiModel.getParameters().setOffsetFromUTC(TimeUtils.getTimeZoneOffsetInHours());
            }

        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
        }
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
    }

    public void updateEndTimeForMaximBatteryUsage() {
        uiModel.updateEndTimeForMaximBatteryUsage();
    }

    public void updateEndTimeForMaximumMemoryUsage() {
        uiModel.updateEndTimeForMaximumMemoryUsage();
    }

    protected void updateLegatoShippingDescription() {
        // Only Legato instruments get these settings.
        if (!isLegato()) {
            return; // no-op if not Legato
        }
        uiModel.enableUponConfiguration(true);

        setDeploymentStartTime(TimeUtils.getMinimumLoggerTime());
        setDeploymentEndTime(TimeUtils.getMaximumLoggerTime());
        setNewDataFormat(L2DataFormat.CALBIN00);
        getTwistActivationInformation().setIsEnabled(false);
        // No internal battery, a fresh external source, serial streaming on and the widest logger
        // time range.
        insertNewBattery(Battery.NONE_AA);
        connectFreshExternalSource(Battery.OTHER);
        setIsSerialStreamingEnabled(true);
    }

    public void updateModuleFirmware(int moduleAddress, FirmwareImage firmware)
            throws InterruptedException, IOException {
        hardwareModel.updateModuleFirmware(moduleAddress, firmware);

    }

    private void updateOffsetFromUTC(ClockSync syncType) {
        if (!uiModel.getDescription().getParameters().hasOffsetFromUTC())
            return; // doesn't support UTC offset
        // Any choice other than LOCAL selects the UTC offset.
        setOffsetFromUtc(TimeUtils.getOffsetFromUTC(!ClockSync.LOCAL.equals(syncType)));
    }

    public boolean updateFeBusRecovery(FeBusRecovery wanted) throws InstrCommException {
        boolean written = this.hardwareModel.updateFeBusRecovery(wanted);
        // The UI takes the value the hardware holds afterwards, whether or not it was written.
        this.getDescription().setFeBusRecovery(this.getHwDescription().getFeBusRecovery());
        return written;
    }

    /**
     * Passes the parameters to the hardware model to be written to the instrument.
     *
     * @param parameters
     * @throws InstrCommException
     */
    public void updateParameters(L2Parameters parameters) throws InstrCommException {
        this.hardwareModel.updateParameters(parameters);
    }

    public void updatePowerInformation() throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.hardwareModel.refreshPowerInformation();
        this.uiModel.refreshPowerInformation();
    }

    public boolean updateSensor(IL2Sensor sensor) throws RBRInstrumentException {
        boolean success = hardwareModel.updateSensor(sensor);
        this.uiModel.updateSensorsFromHwDescription();
        return success;
    }

    @Override
    public boolean updateSensors(IL2Sensor[] sensors) throws RBRFatalException, RBRWarningException, RBRErrorException {
        // Nothing to write for null or empty input; reports success without touching the hardware.
        if ((sensors == null) || (sensors.length == 0)) {
            return true;
        }
        boolean success = this.hardwareModel.updateSensors(sensors);
        this.uiModel.updateSensorsFromHwDescription();
        return success;
    }

    /**
     * Updates fields described as requirements for the shipping logger e.g. turn off streaming, clock synchronization,
     * battery, etc.
     */
    protected void updateShippingDescription() throws Exception {
        // Syncs the instrument clock to UTC before the schedule is set.
        syncTime(ClockSync.UTC);
        setCommandPromptEnabled(hasPrompt());
        setConfirmationEnabled(hasConfirmation());
        getTwistActivationInformation().setIsEnabled(getTwistActivationInformation().hasTwistActivation());
        setNewDataFormat(L2DataFormat.RAWBIN00);
        getThresholdingInformation().setIsEnabled(false);
        setAllRangingChannelsToAuto();
        // Continuous mode is set before choosing the period, because
        // getFastestSupportedSamplingPeriod reads the rate list for the current mode.
        setSamplingMode(SamplingMode.CONTINUOUS);
        insertNewBattery(getBatteryForShipment());

        // Fast-continuous instruments take their fastest supported period; others the minimum
        // sampling period.
        int samplingPeriod = hasFastContinuous() ? getFastestSupportedSamplingPeriod() : getMinimumSamplingPeriod();

        setLoggingSamplingPeriod(samplingPeriod);
        setIsSerialStreamingEnabled(false);
        setIsUSBStreamingEnabled(false);
        setDeploymentStartTime(System.currentTimeMillis());
        // The schedule runs from now for one year.
        setDeploymentEndTime(TimeUtils.adjustTimeByYears(System.currentTimeMillis(), 1));
        setAllChannelStatusToOn();
    }

    /**
     * Performs the parameter checks on the L2 logger.
     * @throws RBRErrorException
     */
    public void verifyParameters() throws RBRErrorException {
        Long bstDuration = null;
        Long maxBstDuration = null;
        long maxSamplePeriodMS = getMaxBurstSamplingPeriod();
        boolean hasBST = false;
        L2ParosUserSettings checkSettings = null;

        // Finds the first Paros sensor whose integration time is outside 20–65000 or settling time
        // outside 10–172,800,000; its settings are reported near the end of the checks below.
        for (L2RuskinChannel chn : uiModel.getChannels()) {
            if (chn.getSensor() instanceof L2BPRParosSensor) {
                L2ParosUserSettings settings = ((L2BPRParosSensor) chn.getSensor()).getSettings();
                if (settings.getIntegrationTime() < 20 || settings.getSensorSettlingTime() < 10 ||
                    settings.getIntegrationTime() > 65000 || settings.getSensorSettlingTime() > 172800000) {
                    checkSettings = settings;
                    break;
                }
            }
        }

        // Burst duration and its limit are computed only for the burst-type modes.
        if (isTidesEnabled() || isWavesEnabled() || isBurstingEnabled() || isAveragingEnabled()) {
            long samplingInterval = getLoggingSamplingPeriod();
            if (samplingInterval < 1000) {
                // Sub-second periods must match a rate exactly, or both values stay null.
                SubSecondPeriod period = SubSecondPeriod.getRate(samplingInterval);

                if (period.getPeriod() == samplingInterval) {
                    // 250 ms × 10 samples = 2500 ms, rounded up to 3000 ms; 2000 ms stays 2000 ms.
                    bstDuration = period.getPeriod() * getBurstingCount();
                    // Round the burst duration up to a whole second
                    bstDuration = bstDuration % 1000 == 0 ? (bstDuration) : (bstDuration / 1000 + 1) * 1000;
                    // The limit is 65,535 samples' worth of time: at a rate with 4 samples per
                    // second, 65,535,000 / 4 = 16,383,750 ms.
                    maxBstDuration = 65535000L / period.getSamplesPerSecond();
                }
            } else {
                final long sInterval =  getLoggingSamplingPeriod();
                // 2000 ms × 30 samples = 60,000 ms, with a limit of 65,535 × 2000 = 131,070,000
                // ms.
                bstDuration = getBurstingCount() * (int) sInterval;
                maxBstDuration = 65535l * (int) sInterval;
            }
            hasBST = true;
        }

        //Apply the conditions for parameter check to be valid or invalid
        if (isWritingParameters()) {
            // The branches are checked in order and only the first match sets the text and level,
            // so earlier checks hide later ones; writing in progress hides them all.
            parameterCheckText = STATUS_WRITING_SETTINGS;
            parameterCheckValue = ParameterCheck.WARNING;
        } else if (getLoggingSamplingPeriod() > TimeUtils.ONE_DAY) {
            parameterCheckText = SAMPLING_PERIOD_TOO_LARGE;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (hasBST && getLoggingSamplingPeriod() > maxSamplePeriodMS) {
            // The 64,800,000 ms limit is shown as 18 h 0 min 0 s.
            long maxSP = maxSamplePeriodMS;
            parameterCheckText = String.format(Locale.ENGLISH, MAX_SAMPLING_PERIOD,
                    TimeUtils.getDurationHour(maxSP),
                    TimeUtils.getDurationMinute(maxSP),
                    TimeUtils.getDurationSecond(maxSP));

            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingSamplingPeriod() < getMinimumSamplingPeriod() && getLoggingSamplingPeriod() >= 1000) {
            // Only periods of at least one second are compared with the minimum; the message shows
            // it in whole seconds.
            parameterCheckText = String.format(Locale.ENGLISH, MIN_SAMPLING_PERIOD, getMinimumSamplingPeriod() / 1000);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingSamplingPeriod() <= 0) {
            parameterCheckText = String.format(Locale.ENGLISH, MIN_SAMPLING_PERIOD, getMinimumSamplingPeriod() / 1000);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingStartTime() > getLoggingEndTime()) {
            parameterCheckText = START_AFTER_END;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        }  else if (getLoggingStartTime() == getLoggingEndTime()) {
            parameterCheckText = START_EQUALS_END;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        }  else if (getTime() > getLoggingEndTime() &&
                !getThresholdingInformation().isEnabled() &&
                !getTwistActivationInformation().isEnabled() &&
                !getRegimesInformation().isEnabled()) {
            // A past end time is allowed when thresholding, twist activation or regimes start
            // logging.
            parameterCheckText = CURRENT_AFTER_END;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (isSerialStreamingEnabled() && getLoggingSamplingPeriod() < 1000 && getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.770")) && getFirmwareType().equals(FirmwareType.L2)) {
            // Fast serial streaming is refused only on L2 firmware older than 10.770.
            parameterCheckText = SERIAL_STREAMING_FAST_WARNING;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE) && getBurstingInterval() == 0) {
            parameterCheckText = TIDAL_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE) && ((getBurstingCount() > 65535l || bstDuration > maxBstDuration))){
            // The limit shown is the largest duration, not the count.
            long time = maxBstDuration;

            parameterCheckText = String.format(Locale.ENGLISH, MAX_AVG_DURATION,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE) && bstDuration != null && (getLoggingSamplingPeriod() >= 1000 && bstDuration < getLoggingSamplingPeriod() * 2)) {
            // The duration must span at least two periods: at 2000 ms, anything under 4000 ms
            // fails.
            long time = getLoggingSamplingPeriod() * 2;

            parameterCheckText = String.format(Locale.ENGLISH, TIDE_DURATION_LESS_THAN_AVG_PERIOD,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE) && bstDuration != null && (getLoggingSamplingPeriod() >= 1000 && (bstDuration % getLoggingSamplingPeriod() != 0))) {
            // Suggests the next whole multiple: 5000 ms at 2000 ms gives 2000 × (2 + 1) = 6000 ms.
            long time = getLoggingSamplingPeriod() * (bstDuration / getLoggingSamplingPeriod() + 1);

            parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE) && bstDuration != null && getBurstingInterval() < bstDuration) {
            // The tide interval must be at least as long as the averaging duration.
            long time = bstDuration;

            parameterCheckText = String.format(Locale.ENGLISH, TIDE_SAMPLING_SHORTER_THAN_AVG_DURATION,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE) && bstDuration != null && bstDuration == 0) {
            // A zero duration suggests one second.
            parameterCheckText = String.format(Locale.ENGLISH, TIDE_DURATION_LESS_THAN_AVG_PERIOD,
                    TimeUtils.getDurationHour(1000),
                    TimeUtils.getDurationMinute(1000),
                    TimeUtils.getDurationSecond(1000));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE) && getBurstingInterval() == 0) {
            parameterCheckText = AVERAGE_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE) && ((getBurstingCount() > 65535l || bstDuration > maxBstDuration))){
            long time = maxBstDuration;

            parameterCheckText = String.format(Locale.ENGLISH, MAX_AVG_DURATION,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE) && bstDuration != null && (getLoggingSamplingPeriod() >= 1000 && bstDuration < getLoggingSamplingPeriod()*2)) {
            long time = getLoggingSamplingPeriod()*2;

            parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_LESS_THAN_AVG_PERIOD,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE) && bstDuration != null && (getLoggingSamplingPeriod() > 999 && (bstDuration % getLoggingSamplingPeriod() != 0))) {
            long time = getLoggingSamplingPeriod() * (bstDuration / getLoggingSamplingPeriod() + 1);

            parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE) && bstDuration != null && getBurstingInterval() < bstDuration) {
            long time = bstDuration;
            parameterCheckText = String.format(Locale.ENGLISH, AVG_SAMPLING_SHORTER_THAN_AVG_DURATION,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE) && bstDuration != null && bstDuration == 0) {
            parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_LESS_THAN_AVG_PERIOD,
                    TimeUtils.getDurationHour(1000),
                    TimeUtils.getDurationMinute(1000),
                    TimeUtils.getDurationSecond(1000));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE) && getBurstingInterval() == 0) {
            parameterCheckText = WAVE_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE) && ((getBurstingCount() > 65535l || bstDuration > maxBstDuration))){
            // Waves report the count limit of 65,535 rather than a duration.
            parameterCheckText = String.format(Locale.ENGLISH, MAX_BST_COUNT, 65535);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE) && bstDuration != null && (bstDuration < 1000) && getLoggingSamplingPeriod() < 1000) {
            // Sub-second wave bursts must last at least a second.
            long time = 1_000;

            parameterCheckText = String.format(Locale.ENGLISH, SAMPLING_SHORTER_THAN_BST_DURATION,
                    (TimeUtils.getDurationHour(time)),
                    (TimeUtils.getDurationMinute(time)),
                    (TimeUtils.getDurationSecond(time)));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE) && getBurstingInterval() < bstDuration) {
            long time = bstDuration;

            parameterCheckText = String.format(Locale.ENGLISH, SAMPLING_SHORTER_THAN_BST_DURATION,
                    (TimeUtils.getDurationHour(time)),
                    (TimeUtils.getDurationMinute(time)),
                    (TimeUtils.getDurationSecond(time)));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE) && getLoggingSamplingPeriod() < getMinimumSamplingPeriod() && getLoggingSamplingPeriod() >= 1000) {
            // The suggestion is the minimum period plus one second.
            long time = getMinimumSamplingPeriod() + 1_000;
            parameterCheckText = String.format(Locale.ENGLISH, BST_SHORTER_THAN_MIN_SAMPLING_DURATION,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST) && getBurstingInterval() == 0) {
            parameterCheckText = BURST_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST) && ((getBurstingCount() > 65535l || bstDuration > maxBstDuration))){
            parameterCheckText = String.format(Locale.ENGLISH, MAX_BST_COUNT, 65535);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST) && bstDuration < 1000 && getBurstingInterval() < 1000) {
            long time = 1_000;
            parameterCheckText = String.format(Locale.ENGLISH, INTERVAL_SHORTER_THAN_BST_DURATION,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST) && getBurstingInterval() < bstDuration) {
            long time = bstDuration;
            parameterCheckText = String.format(Locale.ENGLISH, INTERVAL_SHORTER_THAN_BST_DURATION,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (checkSettings != null) {
            // Checked in the same order as the scan; the first failing limit names the message.
            if (checkSettings.getIntegrationTime() < 20) {
                parameterCheckText = INTEGRATION_TOO_SMALL;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            } else if (checkSettings.getSensorSettlingTime() < 10) {
                parameterCheckText = SENSORSETTLING_TOO_SMALL;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            } else if (checkSettings.getIntegrationTime() > 65000) {
                parameterCheckText = INTEGRATION_TOO_LARGE;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            } else if (checkSettings.getSensorSettlingTime() > 172800000) {
                parameterCheckText= SENSORSETTLING_TOO_LARGE;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            }
        } else if (getRegimesInformation().isEnabled() && !getRegimesInformation().verify()) {
            // Regimes in the wrong order are an error, not forbidden.
            parameterCheckText = REGIMES_WRONG_ORDER;
            parameterCheckValue = ParameterCheck.ERROR;
        } else if (getNewDataFormat().equals(L2DataFormat.CALBIN00) && !getOutputFormat().isCalibrated()) {
            // CALBIN00 needs a calibrated output format.
            parameterCheckText = EASYPARSE_FORMAT_ERROR;
            parameterCheckValue = ParameterCheck.ERROR;
        } else if (hasQuartzPressureChannels() && getNewDataFormat().equals(L2DataFormat.CALBIN00)) {
            parameterCheckText = LOSS_OF_RESOLUTION_FOR_BPR_WITH_EASYPARSE_FORMAT;
            parameterCheckValue = ParameterCheck.WARNING;
            // Warning branches still fill in the estimates; values below 1 show as 0 and others
            // are rounded.
            batteryEstimate = getEstimatedBatteryUsagePercent() < 1 ? 0 : Math.round(getEstimatedBatteryUsagePercent());
            memoryEstimate = getEstimatedMemoryUsage() < 1 ? 0 : Math.round(getEstimatedMemoryUsage());
        } else if (!isClockValid() && !isGated() && !getRegimesInformation().isEnabled() && !getModelType().equals(Model.RBRSOLO)) {
            // The clock warning is skipped when gated, with regimes, or for the one model type
            // excluded here.
            parameterCheckText = CLOCKS_NOT_SYNCED;
            parameterCheckValue = ParameterCheck.WARNING;
            batteryEstimate = getEstimatedBatteryUsagePercent() < 1 ? 0 : Math.round(getEstimatedBatteryUsagePercent());
            memoryEstimate = getEstimatedMemoryUsage() < 1 ? 0 : Math.round(getEstimatedMemoryUsage());
        } else if (getThresholdingInformation().isEnabled() && getThresholdingInformation().getInterval() < uiModel.getCalculatedChannelReadTime(getThresholdingInformation().getChannelIndex())) {
            // The threshold interval must cover the read time of the threshold channel, whose name
            // goes into the message.
            long time =  uiModel.getCalculatedChannelReadTime(getThresholdingInformation().getChannelIndex());
            parameterCheckText = String.format(Locale.ENGLISH, THRESH_INTERVAL_SHORTER_THAN_CHN_READTIME,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time),
                    getInstrumentChannels()[getThresholdingInformation().getChannelIndex()].getName());
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSerialAuxiliarySettings().isEnabled() && (getSerialAuxiliarySettings().getHold() < 10 || getSerialAuxiliarySettings().getHold() > 120000)) {
            // Auxiliary serial hold and setup must both lie in 10–120,000 inclusive.
            parameterCheckText = "Auxiliary serial hold value must be between " + 10 + " and " + 120000;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSerialAuxiliarySettings().isEnabled() && (getSerialAuxiliarySettings().getSetup() < 10 || getSerialAuxiliarySettings().getSetup() > 120000)) {
            parameterCheckText = "Auxiliary serial setup value must be between " + 10 + " and " + 120000;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getThresholdingInformation().isEnabled()) {
            // Gated and regime schedules report no estimates, so both are reset to 0.
            batteryEstimate = 0;
            memoryEstimate = 0;
            parameterCheckText = VALID_NO_ESTIMATES;
            parameterCheckValue = ParameterCheck.OKAY;
        } else if (getTwistActivationInformation().isEnabled()) {
            batteryEstimate = 0;
            memoryEstimate = 0;
            parameterCheckText = VALID_NO_ESTIMATES_TWIST;
            parameterCheckValue = ParameterCheck.OKAY;
        } else if (getRegimesInformation().isEnabled()) {
            batteryEstimate = 0;
            memoryEstimate = 0;
            parameterCheckText = VALID_NO_ESTIMATES_REGIMES;
            parameterCheckValue = ParameterCheck.OKAY;
        } else {
            // Compute the estimates before choosing the message
            double bd = getEstimatedBatteryUsagePercent();
            // Estimates are percentages: 0.6 shows as 0 and 42.5 rounds to 43.
            double memd = getEstimatedMemoryUsage();

            batteryEstimate = bd < 1 ? 0 : Math.round(bd);
            memoryEstimate = memd < 1 ? 0 : Math.round(memd);

            if (memd > 100 && (isSerialStreamingEnabled() || isUSBStreamingEnabled())) {
                // Streaming past a full memory adds 1 to the battery estimate and shows when
                // memory fills.
                batteryEstimate+=1;
                parameterCheckText = String.format(Locale.ENGLISH, STREAMING_AFTER_FULL_MEMORY, TimeUtils.formatInstantForParameterCheck(calculateEndTimeForMemoryLimit()));
                parameterCheckValue = ParameterCheck.WARNING;
            } else if (isSerialStreamingEnabled() && getSerialConnectionSpeed() / 10 < getStreamingBytesPerSecond()) {
                // At 9600 baud, 960 bytes per second must cover the rate from
                // getStreamingBytesPerSecond.
                parameterCheckText = "Serial bandwidth is insufficient to support the number of streaming channels in the output format selected.";
                parameterCheckValue = ParameterCheck.WARNING;
            } else if (isSimulationModeEnabled()) {
                parameterCheckText = SIMULATION_MODE_WARNING;
                parameterCheckValue = ParameterCheck.WARNING;
            } else if (getSamplingMode().equals(SamplingMode.WAVE) || getSamplingMode().equals(SamplingMode.BURST)) {
                // Finds the first burst time; the earlier zero-interval branches keep a zero
                // interval from reaching this loop.
                long currentTime = getLoggingStartTime();

                if (!getStartNow()) {
                    long now = getTime();
                    // Steps by whole intervals until not before instrument time: start 10:00,
                    // interval 15 min, now 10:20 gives 10:30.
                    while (currentTime < now) {
                        currentTime += getBurstingInterval();
                    }
                } else {
                    // With start-now, the first burst is one interval after the start time.
                    currentTime += getBurstingInterval();
                }

                // The offset in hours becomes seconds: −3.5 h gives −12,600 s.
                OffsetDateTime firstSample = Instant.ofEpochMilli(currentTime).atOffset(ZoneOffset.ofTotalSeconds((int) (getOffsetFromUtc() * 3600.0)));

                parameterCheckText = VALID + " - " + String.format(Locale.ENGLISH, FIRST_BURST_SAMPLE, firstSample.getHour(), firstSample.getMinute(), firstSample.getSecond());
                parameterCheckValue = ParameterCheck.OKAY;
            } else {
                parameterCheckText = VALID;
                parameterCheckValue = ParameterCheck.OKAY;
            }
        }
    }
    
    protected static void warnOfPcbasWithoutAddress(JsonFileTemplate fileTemplate, SFInstrument instrument) {
        // Silent when every PCBA has an address.
        List<Pcba> pcbas = JsonCreator.getPcbasWithoutAddress(fileTemplate, instrument);
        if (pcbas.isEmpty()) {
            return;
        }
        
        // One line per board, with its serial and part.
        String boards = pcbas.stream()
                .map(pcba -> String.format("%s (part %s)", 
                        pcba.getSerialNumber(), pcba.getPart().getNumberAndRevision()))
                .collect(Collectors.joining("\n"));
        UserNotification.warn("PCBA address unknown", String.format("The product configuration lists these PCBAs, but "
                        + "Ruskin could not tell which of its addresses each one takes, so the shipping configuration "
                        + "lists them without one:%n%n%s", boards));
    }
    
    
    public boolean wasDownloadCanceled() {
        return hardwareModel.wasDownloadCanceled();
    }
    
    public boolean wasLoggingWhenInterrogated() {
        return this.wasLoggingWhenConnected;
    }
    
    public void writeConfigurationToInstrument(BomConfiguration file) throws RBRInstrumentException,
            JsonProcessingException {
        // Delegate to the FactoryModel. Then update the rest of the UI 
        // to reflect the new configuration.
        this.getFactoryModel().writeConfigurationToInstrument(file);
        uiModel.syncWithHardwareDescription();
    }
    
    public boolean writeDescriptionToLogger() throws RBRFatalException, RBRErrorException, RBRWarningException {
        boolean writeSucceeded;
        // mark that parameters are being written
        this.setIsWritingParameters(true);
        // using description to update the channel status details
        this.uiModel.getDescription().updateChannelStatusDetails();
        
        // Written from the UI description as just updated.
        writeSucceeded = this.hardwareModel.writeDescriptionToLogger(this.uiModel.getDescription());
        
        // A throw from the write skips this line, so callers such as finalizeShipment clear the
        // flag in their own handler.
        this.setIsWritingParameters(false);
        if (writeSucceeded) {
            // Only a successful write stores the legacy deployment and notifies other models.
            storeLegacyDeployment();
        }
        
        // Usage is logged after every write attempt, successful or not.
        InstrumentUsageLogger.onEnable(this);
        
        return writeSucceeded;
        
    }
    
    public boolean isUVAntifoulingModuleAvailable() {
        return uiModel.isUVAntifoulingModuleAvailable();
    }
    
    public boolean supportsOptionWidgets() {
        return hasSerial();
    }
    
    public boolean supportsGating() {
        if (getThresholdingInformation().hasThresholding() || getTwistActivationInformation().hasTwistActivation()) {
            return true;
        }
        return false;
    }
    
    public boolean hasWetSwitch() {
        return false;
    }
    
    public boolean hasTwistActivation() {
        return uiModel.getTwistActivationInformation().hasTwistActivation();
    }
    
    public boolean hasThresholding() {
        return getThresholdingInformation().hasThresholding();
    }
    
    public boolean isWetSwitchEnabled() {
        return false;
    }
    
    public boolean isTwistActivationEnabled() {
        // Regimes override twist activation, as they do thresholding below.
        if (getTwistActivationInformation().isEnabled() && !isRegimesEnabled()) {
            return true;
        }
        return false;
    }
    
    public boolean isThresholdingEnabled() {
        if (getThresholdingInformation().isEnabled() && !isRegimesEnabled()) {
            return true;
        }
        return false;
    }
    
    public boolean isWifiAllowed() {
        return this.getDescription().isWifiAllowed();
    }
    
    /**
     * It returns whether a valve is attached to the instrument.
     * 
     * @return True if a valve is attached, false otherwise.
     */
    public boolean hasValve() {
        return uiModel.hasValve();
    }
    
    /**
     * It returns the valve parameters used in the instrument.
     * 
     * @return The valve parameters.
     */
    public ValveParameters getValveParameters() {
        return uiModel.getValveParameters();
    }
    
    /**
     * It returns the UV Anti-Fouling parameters.
     * 
     * @return The UV Anti-Fouling parameters.
     */
    public ModuleUVAntifouling getUVAntifoulingParameters() {
        return uiModel.getUVAntifoulingParameters();
    }
    
    /**
     * It attempts to move the valve to a desired position. The valve moves to that position on success, otherwise it
     * throws an exception. The new valve selected position is returned, to update the on the UI.
     * 
     * @param position
     *            Target position of the valve
     * 
     * @return The current valve position after moving it, for updating the UI.
     * 
     * @throws RBRInstrumentException
     *             Something went wrong trying to communicate with the instrument.
     */
    public String moveValvePosition(String position) throws RBRInstrumentException {
        return hardwareModel.moveValvePosition(position);
    }
    
    /**
     * It returns if the pause option feature is available.
     * 
     * @return Boolean which specifies if the pause option feature is available.
     */
    public boolean hasPauseFeature() {
        return uiModel.hasPauseFeature();
    }
    
    public void resumeSampling() throws RBRInstrumentException {
        this.hardwareModel.resumeSampling();
        // Forced past suppression, as for logging start and stop.
        notifyInstrumentChangeListeners(InstrumentOperation.START_STOP_CHANGE, true);
    }
    
    public void pauseSampling() throws RBRInstrumentException {
        this.hardwareModel.pauseSampling();
        notifyInstrumentChangeListeners(InstrumentOperation.START_STOP_CHANGE, true);
    }
    
    public boolean isRegimesEnabled() {
        return getRegimesInformation().isEnabled();
    }
    
    /**
     * It attempts to read the valve position from the instrument and update the valve parameters with the retrieved
     * information.
     */
    public void updateValvePosition() {
        // The position string read from the hardware is stored as is.
        String status = hardwareModel.readValvePosition();
        uiModel.getValveParameters().setCurrentPosition(status);
    }
    
    /**
     * It attempts to read the UV Antifouling status from the instrument and update the UV Antifouling parameters with
     * the retrieved information.
     */
    public void updateUVAntifoulingStatus() {
        String status = hardwareModel.readUVAntifoulingStatus();
        uiModel.getUVAntifoulingParameters().setStatus(status);
    }
    
    /**
     * It updates the UV LEDs Power control in the Instrument User Interface based on the current Front-End module
     * values.
     */
    public void updateUVPwmFromFeModule() {
        // Default of 10 when no UV module is among the supporting modules.
        int pwm = 10;
        Optional<AbstractFEModule> module = this.getFactoryModel().getSupportingModuleList().stream()
                .filter(m -> m.isUVModule()).findFirst();
        if (module.isPresent()) {
            // A UV module's configuration is cast to UVDeviceConfiguration.
            pwm = ((UVDeviceConfiguration) (module.get().getConfiguration())).getLedPulseWidthModulation();
        }
        this.getUVAntifoulingParameters().setPwm(pwm);
        this.getUVAntifoulingParameters().updatePowerSelection();
    }
    
    /**
     * It attempts to read the time to the next schedule episode for the valve from the instrument and update the valve
     * parameters with the retrieved information.
     */
    public void updateValveTimeToEpisode() {
        long time = hardwareModel.readValveTimeToEpisode();
        uiModel.getValveParameters().setTimeToEpisode(time);
    }
    
    /**
     * It attempts to read the time to the next schedule episode for the UV Antifouling module from the instrument and
     * update the UV Antifouling parameters with the retrieved information.
     */
    public void updateUVAntifoulingTimeToEpisode() {
        long time = hardwareModel.readUVAntifoulingTimeToEpisode();
        uiModel.getUVAntifoulingParameters().setTimeToEpisode(time);
    }
    
    /**
     * It attempts to read the time during which the UV Antifouling has run so far for the current episode and
     * updates the UV Antifouling parameters with it.
     */
    public void updateUVAntifoulingOperatingTime() {
        long time = hardwareModel.readUVAntifoulingOperatingTime();
        uiModel.getUVAntifoulingParameters().setOperatingTime(time);
    }
    
    public boolean supportsFastSampling() {
        if (getFastestSupportedSamplingPeriod() < 1000) {
            return true;
        }
        return false;
    }
    
    public boolean supportsFirmwareUpgradeOverSerial() {
        return false;
    }
    
    /**
     * It verifies if there is enough power to operate the valve.
     * 
     * @return If the power source is either external battery pack or power supply and it has power capacity higher than
     *         1 Joule, it returns true as the power requirement has been satisfied. Otherwise, it returns false.
     */
    public boolean hasRequiredPowerForValveOperation() {
        // True without a valve; otherwise the external pack's capacity must exceed 1, so exactly 1
        // fails.
        return !(hasValve() && !(this.getConnectedExternalBatteryPack().getCapacity() > 1));
    }
    
    /**
     * It verifies if there is enough power recommended to operate the UV Antifouling.
     * 
     * @return If the power source is either external battery pack or power supply and it has power capacity higher than
     *         1 Joule, or there is no UV Antifouling module scheduled, it returns true as the power requirement has been
     *         satisfied. Otherwise, it returns false.
     */
    public boolean hasRecommendedPowerForUVAntifouling() {
        // Same rule as the valve check, but against the UV schedule.
        return !(isUVAntifoulingScheduled() && !(this.getConnectedExternalBatteryPack().getCapacity() > 1));
    }
    
    /**
     * Small generation 3 instruments do not track the power drawn.
     */
    public boolean hasPowerTracking() {
        return !getFirmwareType().isGeneration3Small();
    }
    
    public boolean supportsPoweredEndCap() {
        return uiModel.isAppropriateFormFactorForPoweredEndCap();
    }
    
    /**
     * It switches the LED's of the UV Antifouling module on or off on demand.
     * 
     * @param on
     *            true / false to switch leds on/off.
     * @throws RBRInstrumentException
     *             if the instrument is unreachable or not responding anymore.
     * 
     * @return String which indicates if the LEDs have been correctly switched on or off.
     */
    public String switchUVAntifoulingLeds(boolean on) throws RBRInstrumentException {
        return hardwareModel.switchUVAntifoulingLeds(on);
    }
    
    public boolean enableBleaching(boolean enable) throws InstrCommException {
        return hardwareModel.enableBleaching(enable);
    }
    
    public boolean isBleachingEnabled() throws InstrCommException {
        if (isEnabled()) { // Bleaching only possible if logger is stopped
            return false;
        }
        return hardwareModel.isBleachingEnabled();
    }
    
    public boolean isUVAntifoulingScheduled() {
        if (uiModel.getUVAntifoulingParameters().isAvailable()
                && uiModel.getUVAntifoulingParameters().isScheduled()) {
            return true;
        }
        return false;
    }

    public boolean isUVAntifoulingScheduledWithCurrentPowerOptions() {
        return getUVAntifoulingParameters().isScheduledWithCurrentUserPowerOptions();
    }

    public double getUVAntiFoulingJoulesPerSample() {
        return uiModel.getUVAntiFoulingJoulesPerSample();
    }

    public boolean isWifiPossible() {
        return false;
    }
    
    public double calculateActiveJoulesRequiredPerSample() {
        return uiModel.calculateActiveJoulesRequired(); 
    }
    
    public int getSampleOnTime() {
        return uiModel.getSampleOnTime();
    }

    public double calculateJoulesForSleep() {
        return uiModel.calculateJoulesForSleep();
    }
    
    public double calculatePowerForSleep() {
        return uiModel.calculatePowerForSleep();
    }
    
    public double getInternalVoltage() {
        return uiModel.getInternalVoltage();
    }

    public Waves.WaveBandwidth getWaveBandwidth() {
        // The second depth argument is mean depth minus instrument altitude: 20 m and 2 m give 18.
        double meanDepth = getBurstMeanDepth();
        double altitude = getInstrumentAltitude();
        long burstLength = getBurstingCount();
        double samplingRate = getSamplingRate(getLoggingSamplingPeriod());
        
        return Waves.calculateBandwidth(meanDepth, meanDepth - altitude, burstLength, samplingRate);
    }
    
    private double getSamplingRate(long samplingPeriod) {
        // A zero period gives NaN; sub-second periods use the rate's samples per second; others
        // 1000 / period, so 2000 ms gives 0.5.
        if (samplingPeriod == 0) {
            return Double.NaN;
        } else if (samplingPeriod < 1000L) {
            SubSecondPeriod rate = SubSecondPeriod.getRate(samplingPeriod);
            return rate.getSamplesPerSecond();
        }
        return 1000 / (double) samplingPeriod;
    }
    
    private IDBVersion getSchema3Version() {
        return DBVersion.V_3_2_0;
    }
    
    public long getDatasetThumbprint() {
        return uiModel.getDeploymentThumbprint();
    }

    /**
     * Set the current valve object for this instrument.
     * 
     * @param valveParameters
     *            The Valve object to be set.
     */
    public void setValveParameters(ValveParameters valveParameters) {
        uiModel.setValveParameters(valveParameters);
    }
    
    public JsonNode getConfigurationAsNode(int moduleAddress, ConfigurationTableType tableType)
            throws RBRErrorException, RBRIllegalArgumentException {
        return this.hardwareModel.getConfigurationAsNode(moduleAddress, tableType);
    }
    
    public void writeConfigurationFromMap(int moduleAddress, 
            Map<String, Object> map, 
            ConfigurationTableType tableType) throws InstrCommException, RBRIllegalArgumentException {
        hardwareModel.writeConfigurationFromMap(moduleAddress, map, tableType); 
    }
    
    public boolean setPartNumber(String partNumber) {
        return hardwareModel.setPartNumber(partNumber);
    }
    
    /** It returns if the last download failed. */
    public boolean didDownloadFail() {
        return hardwareModel.didDownloadFail(); 
    }
    
    public boolean displayIntegratorPowerBudgetInformation() {
        // Hidden only for small, non-Gen4 instruments that are not of the sensor type checked
        // here.
        if (!isGen4() && isSmallLogger() && !getModelType().isCodaSensor()) {
            return false;
        }
        return true;
    }
    
    private boolean isGen4() {
        return getModelType().isGen4();
    }
    
    public boolean displayExternalPowerInformation() {
        if (hasExternalPower() && !isSmallLogger()) {
            return true;
        }
        return false;
    }
    
    public boolean displayInternalPowerInformation() {
        return hasInternalPower();
    }
    
    /** Send a command to the terminal. */
    public String sendTerminalCommand(String command) {
        return hardwareModel.sendTerminalCommand(command); 
    }
    
    /**
     * Makes every channel visible and enables all but the statistics channels, then announces the visibility change.
     */
    public void configureChannelsForGainCalibration() {
        for (L2RuskinChannel channel : getChannels()) {
            channel.setStatusVisible(true);
            channel.setStatusEnabled(!channel.isStatisticsChannel());
        }
        eventManager.send(new ChannelVisibilityEvent(this, getSerialID()));
    }
    
    /**
     * Send a command to the terminal.
     *
     * @param command
     *            The terminal command to send
     * @param needsUnlock
     *            Whether the instrument needs to be unlocked for the command
     */
    public String sendTerminalCommand(String command, boolean needsUnlock) {
        return hardwareModel.sendTerminalCommand(command, needsUnlock); 
    }
    
    public void setCheckForDeployment(boolean checkForDeployment) {
        this.checkForDeployment = checkForDeployment;
    }
    
    public boolean supportsGen4Connection() {
        // Gen4 connection needs serial streaming and 115200 baud among the supported rates.
        if (this.hasSerialStreaming() && this.getSupportedSerialConnectionRatesList().contains(115200)) {
            return true;
        }
        return false;
    }
    
    /**
     * It provides an estimate, in days, of how long the current deployment configuration fits in memory and in the
     * remaining battery.
     */
    public DeploymentEstimate getDeploymentEstimate() {
        // Battery days stay 0 when remaining capacity is not tracked.
        double memoryDays = TimeUtils.calculateScheduleNumberOfDays(this.maximizeScheduleLengthForMemory());
        double batteryDays = 0.0;
        if (this.hasRemainingPowerCapacity()) {
            batteryDays = TimeUtils.calculateScheduleNumberOfDays(this.maximizeScheduleLengthForBattery());
        }
        return new DeploymentEstimate(memoryDays, batteryDays);
    }
    
    /**
     * Some loggers are password protected and to change their internal parameter, it's required to send an unlock code.
     * 
     * @return True if unlock was successful, false otherwise.
     */
    public boolean unlockFromTerminal() {
        return hardwareModel.unlockFromTerminal();
    }
}
