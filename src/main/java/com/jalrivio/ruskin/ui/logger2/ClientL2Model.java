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

 /**
 * Model class for the RBRlogger2.
 */
public class ClientL2Model implements IPropertyChangeListener, IInstrument, InstrumentWarningListener, IInterInstrumentMediatorListener, ICalibrationModel
{
    /**
     * Background lookup of the part number for this serial ID, then of the matching CanActAsFile.
     * The result is applied through setCanActAsFile only if no stop was requested. Lookup failures
     * are logged and the result is discarded.
     */
    public class ConfigurationSearchRunnable implements Runnable
    {
        private boolean stop = false;
        private Thread thread;

        /**
         * Reports only the stop flag, not the state of the thread. A search that has been created
         * but not yet run counts as alive.
         */
        public boolean isAlive()
        {
            return !stop;
        }

        @Override
        public void run()
        {
            // The running thread is kept so that stop() can interrupt a lookup that is blocked.
            thread = Thread.currentThread();
            thread.setName("ConfigurationSearchThread");
            CanActAsFile caaFile = null;
            String part = null;
            try
            {
                if (!stop)
                {
                    part = SalesforceManager.getSFDescription(getSerialID()).getPartNumber();
                }
                if (!stop)
                {
                    caaFile = ArenaManager.getCanActAsFile(part);
                }
            }
            catch (SalesforceException | IOException e)
            {
                LOG.error(e.getMessage(), e);
                return;
            }

            // Both lookups run before this check, so a stop requested during either one still
            // prevents the result from being applied. If the part-number lookup was skipped, part
            // stays null and is still passed to the second lookup unless stop is also set by then.
            if (!stop)
            {
                setCanActAsFile(caaFile);
            }
            // Marks the search as finished, so isAlive() reports false after a normal completion
            // as well as after stop(). The early return on a lookup failure leaves the flag false,
            // and isAlive() keeps returning true.
            stop = true;
        }

        public void stop()
        {
            stop = true;
            // The thread field is assigned only once run() has started, so calling stop() before
            // the runnable is running reaches interrupt() with a null thread. Stop is set first so
            // that any check reached after the interrupt sees the request.
            thread.interrupt();
        }
    }


	private static final Logger LOG = Logger.getLogger(ClientL2Model.class);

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

    protected static final FirmwareVersion LAST_FW_VERSION_WITH_STANDARD_BAUD_SUPPORT = FirmwareVersion.of("1.070");	

	protected final EventManager eventManager = new EventManager(this);
	/**
	 * Locale.ENGLISH keeps the decimal separator a dot whatever the user's locale is.
	 */
	protected DecimalFormat threeDec = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
	/**
	 * Copy-on-write lets listeners be added or removed while notifications are iterating, without
	 * a ConcurrentModificationException.
	 */
	protected final List<IPropertyChangeListener> changelisteners = new CopyOnWriteArrayList<>();
	protected boolean suppressnotifications = false;
	protected L2HardwareModel hardwareModel;
	protected L2UIModel uiModel;
	protected L2FactoryModel factoryModel;
	protected boolean isInitialising = true;
	protected String serviceName;
	protected InstrumentState lastKnowState;
	protected boolean writingParameters = false;
	protected String parameterCheckText;
	protected ParameterCheck parameterCheckValue = ParameterCheck.UNKNOWN;
	protected long batteryEstimate = 0;
	protected long memoryEstimate = 0;
	protected boolean shutdown = false;
	public InstrumentWarningHandler iwh;
	protected CalibrationMode calibrationMode = CalibrationMode.NONE;

	protected String realtimeFilenameSuffix = "";
	/**
	 * Starts 15 seconds in the past, so any check based on elapsed time treats the stream as
	 * already idle before the first data arrives.
	 */
	protected long lastStreamDataReceivedTime = System.currentTimeMillis() - 15000L;

	protected final Map<String, Object> initialMap;
	protected IL2ServerModel server;

	protected boolean isUploadEnabled = false;
	protected double uploadProgress = 0;
	protected boolean cancelUpload = false;
	protected int uploadTimeRemaining = 0;

	protected long averagingDuration = 0;
    protected final List<IDownloadMonitorListener> downloadListeners = new ArrayList<>();

    protected IDataset dataset;
	protected boolean wasLoggingWhenConnected = false;
	protected boolean isSlowConnection;
	protected String realtimeFileLocation = null;
	protected Long previousSamplingPeriod = null;
	protected Deployment deployment = null;
	protected com.jalrivio.ruskin.data.configuration.json.model.Deployment deploymentConfig = null;
	protected boolean checkForDeployment = true;
	boolean storedDeployment = false;
	protected boolean autodeploying = false;
	protected ConfigurationSearchRunnable configurationSearch;

    /**
     * Creates a live dataset.
     * 
     * @return A live dataset with parameters from the current logger model.
     */
    public RSKDataset createLiveDataset() throws RBRFatalException, RBRErrorException
    {
        RSKDataset liveDataset = new RSKDataset();
        liveDataset.setId(1);
        liveDataset.setParameters(getParameters());

        liveDataset.setIsLive(true);
        liveDataset.setDbType(DBType.LIVE);
        // Instruments without schema 3 support are given the fixed 2.18.2 schema, so the live file
        // matches what older instruments produce.
        liveDataset.setDBVersion(isSupportSchema3() ? getSchema3Version() : DBVersion.V_2_18_2);
        liveDataset.setLoggerModel(getModel());
        liveDataset.setLoggerFirmware(getFirmwareVersion());
        liveDataset.setFirmwareType(getFirmwareType());
        // The serial ID must be purely numeric. Any other text makes parseInt throw
        // NumberFormatException, and no dataset is created.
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
        // The count and period are narrowed to int, so values above Integer.MAX_VALUE wrap instead
        // of failing.
        liveDataset.setMeasurementCount((int) getMeasurementCount());
        liveDataset.setMeasurementPeriod((int) getMeasurementPeriod());
        liveDataset.setNBytesInMemoryHeader(getMemoryHeaderLength());
        liveDataset.setMode(getInstrumentState().getMessage());
        // Multi-schedule instruments do not fill in the single thresholding block.
        if (!supportsMultiSchedule())
        {
            liveDataset.setThresholdingInformation(getThresholdingInformation());
        }
        liveDataset.setTwistActivationInformation(new L2TwistActivationInformation(false)); // Twist is always disabled
        // Gen4 descriptions do not get a regimes schedule, which is left unset on the dataset.
        if (!(getDescription() instanceof Gen4Description))
            liveDataset.setRegimesSamplingSchedule(getRegimesInformation());
        liveDataset.setDirectionalSamplingSchedule(getDirectionalSamplingInformation());
        liveDataset.setIsStreaming(false);
        liveDataset.setFetchingRate(1000);

        L2RuskinChannel[] instrumentChannels = getHWInstrumentChannels();

        int numChannels = instrumentChannels.length;
        int sampleCountLimit = RBRPreferences.getLivePlotSampleCountLimit();

        // Each hardware channel is capped at the live-plot sample limit before it is added, so
        // memory held by the live plot stays bounded.
        for (int n = 0; n < numChannels; n++)
        {
            instrumentChannels[n].setMaximumItemCount(sampleCountLimit);
            liveDataset.addChannel(instrumentChannels[n]);
        }

        // Derived and raw channels exist only after deriveChannels runs. The two capping loops
        // below must therefore follow it, or those channels would keep no limit.
        liveDataset.deriveChannels();

        int dcCount = liveDataset.getDerivedChannelCount();

        for (int z = 0; z < dcCount; z++)
        {
            liveDataset.getDerivedChannel(z).setMaximumItemCount(sampleCountLimit);
        }

        int rawChannelCount = liveDataset.getRawChannelCount();

        for (int z = 0; z < rawChannelCount; z++)
        {
            liveDataset.getRawChannel(z).setMaximumItemCount(sampleCountLimit);
        }

        liveDataset.setIsSimulationMode(getDescription().isSimulationModeEnabled());
        liveDataset.setSimulationSamplingPeriod(getDescription().getSimulationSamplingPeriod());

        liveDataset.setRealtimeFilenameSuffix(realtimeFilenameSuffix);

        // The new dataset replaces the one held by this model before it is returned.
        setDataset(liveDataset);

        return liveDataset;
    }

    /**
     * Returns a handle to the last deployment file, or null if there is none.
     */
    public static File getLastDeploymentFile(boolean isNewSchema)
    {
        String filePath = isNewSchema ? getLastDeploymentFilePath() : getLegacyLastDeploymentFilePath();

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
        return Paths.get(RBRPreferences.getLogFileDirectory(), "Ruskin_last_deployment.txt").normalize().toString(); //$NON-NLS-1$
    }

	/*******************************************************************************
	 * CONSTRUCTORS *
	 *******************************************************************************/

    public ClientL2Model(IL2ServerModel server, Map<String,Object> map)
    {
        initialMap = map;
        this.server = server;
    }

    @Override
    public void addDownloadMonitor(IDownloadMonitorListener monitor)
    {
        // Duplicate monitors are ignored. The list is a plain ArrayList, so it is not guarded
        // against concurrent modification.
        if (!this.downloadListeners.contains(monitor))
        {
            downloadListeners.add(monitor);
        }
    }

	@Override
	public void addPropertyChangeListener(IPropertyChangeListener listener)
	{
		// Duplicate listeners are ignored, so each listener is notified only once per change.
		if (!changelisteners.contains(listener))
		{
			changelisteners.add(listener);
		}
	}

	/**
	 * True when this firmware type does not require a product configuration.
	 */
	protected boolean allowsShipmentWithoutProductConfiguration()
	{
		return !getDescription().getFirmwareType().requiresProductConfiguration();
	}

	public void allowWifi(boolean allow) {
		getDescription().allowWifi(allow);
	}

    /**
     * Returns true without asking when no fetch or stream is active. Otherwise it asks the user,
     * because moving the clock back requires starting a new live file. Must be called on the UI
     * thread, since it opens a modal dialog.
     */
    public boolean askUserToMoveBackwardsInTime(ClockSync sync)
    {
        if (isFetching() || isCurrentlyStreaming())
        {
            return MessageDialog.open(MessageDialog.CONFIRM, PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                "Start a new file", "Synchronizing the time requires a new live file for sample capture.  Do you wish to continue and start a new file?", SWT.NONE);
        }
        return true;
    }

    /**
     * The end time is the start time plus the longest schedule that fits in memory, so both values
     * are in the same time unit.
     */
    public long calculateEndTimeForMemoryLimit()
    {
        return getLoggingStartTime() + maximizeScheduleLengthForMemory();
    }

	/**
	 * Enabling is refused while the instrument is already enabled, erasing, downloading or writing
	 * parameters. If the state cannot be read, the failure is logged and the answer is false.
	 */
	public boolean canEnable()
	{
		try
		{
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

	/**
	 * Pause requires the feature and an enabled instrument. It is refused for simulated,
	 * regime-based or gated instruments, and while parameters are being written.
	 */
	public boolean canPause()
	{
		return hasPauseFeature() && !isSimulated() && !isWritingParameters() && !isRegimesEnabled() && !isGated() && isEnabled();
	}

}
