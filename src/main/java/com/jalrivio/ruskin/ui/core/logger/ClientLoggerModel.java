/*
 * Acts as the client-side model for one connected logger, sitting between the UI and a server-side
 * instrument model. `initialise` must run first: it builds a proxy over the server, a hardware
 * model wrapping that proxy, and a UI model built from the hardware model. Nearly every other
 * method goes through one of these three, so calling them before `initialise` dereferences null
 * fields. Settings edited through the setters land in the UI model and set `dirty`;
 * `writeLoggerConfiguration` pushes them to the instrument, and `readLoggerConfiguration`
 * refreshes them from it. The class also owns an outgoing streaming-data logger, a download
 * monitor thread, a scheduled-download thread, upload progress flags and a warning dialog.
 */
package com.jalrivio.ruskin.ui.core.logger;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentInitializedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.server.rbrinstrument.logger.L1ServerModel;
import com.jalrivio.ruskin.ui.core.InstrumentWarning;
import com.jalrivio.ruskin.ui.core.InstrumentWarningListener;
import com.jalrivio.ruskin.ui.core.microsalinometer.ClientMSModel;
import com.jalrivio.ruskin.ui.instrument.DownloadRunnable;
import com.jalrivio.ruskin.ui.preferences.DownloadIntervalPreference;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.PlatformUI;

public class ClientLoggerModel implements  IPropertyChangeListener, IInstrument, InstrumentWarningListener {

	private static final Logger LOG = Logger.getLogger( ClientLoggerModel.class );
	/**
	 * Used here only to warn that the instrument's firmware is unsupported when the configuration
	 * is read.
	 */
	private final static Logger INSTRUMENT_LOG = Log4JLogger.getInstrumentLogger();

	/**
	 * Holds the listeners that `finishDownload` notifies, in the order they were added;
	 * `addDownloadMonitor` skips any listener already present by `equals`.
	 */
	private final List<IDownloadMonitorListener> downloadListeners = new ArrayList<>();
	/**
	 * Non-null only while a streaming socket is open: `openDataStreamSocket` sets it,
	 * `closeDataStreamSocket` clears it, and `sendDataToTelnetPort` writes each data line through
	 * it.
	 */
	private Logger streamingLogger;
	/**
	 * Created only by `readConfiguration` when the instrument reports itself as a
	 * microsalinometer, so it stays null for every other instrument.
	 */
	private ClientMSModel msModel;
	/**
	 * Set on the display thread while a warning dialog is showing, so that further warnings
	 * arriving meanwhile are logged instead of opening another dialog.
	 */
	private boolean instrumentWarningActive = false;

	private String serviceName;
	private String host;
	private int port;
	private long connectionTime;
	/**
	 * A new thread is created for each `startDownload`; `stopDownload` interrupts the most recent
	 * one.
	 */
	private Thread downloadMonitorThread;
	/**
	 * Created in `initialise`, which also registers this model as its listener so that warnings
	 * reach `instrumentWarning`.
	 */
	public InstrumentWarningHandler iwh;
	/**
	 * Holds the values read from or written to the instrument through the proxy; the UI model is
	 * constructed on top of it.
	 */
	private HWLoggerModel hardwareModel;
	/**
	 * Holds the editable copy of the settings; the setters change it, and the mirror methods copy
	 * between it and `hardwareModel`.
	 */
	private UILoggerModel uiModel;
	/**
	 * Becomes true when a setting is edited through a setter, and is reset by the mirror methods
	 * and by reading the configuration.
	 */
	private boolean dirty = false;
	/**
	 * Number of data bytes in the last transfer, not counting the header; reset to 0 whenever
	 * logging is switched on or off.
	 */
	private int memorydownloadlength = 0;
	private boolean isconnected;
	/**
	 * Last known download progress as a percentage from 0 to 100; `finishDownload` resets it to 0.
	 */
	private double cachedDownloadProgress = 0;
	/**
	 * Starts 15000 ms before construction; for example, an object created at time T ms holds T -
	 * 15000 until `setThresholdDataReceivedTime` replaces it.
	 */
	private long lastThresholdStreamDataReceived = System.currentTimeMillis() - 15000;
	private DownloadScheduleThread downloadScheduleThread;
	private boolean isDownloadScheduleEnabled = false;
	/**
	 * Remembered from the last `startDownloadSchedule` so that callers can read back the active
	 * schedule choice.
	 */
	private DownloadScheduleThread.ScheduleOptions downloadScheduleOption;
	private RBRFileTypeID[] downloadScheduleSelectedExportTypes;
	private String bathName;
	private boolean isUploadEnabled = false;
	private double uploadProgress = 0;
	/**
	 * Polled through `isUploadCancelled`; `stopUpload` sets it and `enableUpload` clears it.
	 */
	private boolean cancelUpload = false;
	private int uploadTimeRemaining = 0;
	private boolean isDataSocketOpen = false;
	/**
	 * Set only when opening the socket fails; a later successful open leaves the old message in
	 * place.
	 */
	private String openDataStreamSocketErrorMessage;
	/**
	 * The object passed to the public constructor, cast to this type; `initialise` hands it to the
	 * new proxy.
	 */
	private L1ServerModel server;
	private IDataset dataset;
	/**
	 * Optional source of the NStat value; when none is set, `getNStat` reports 1.
	 */
	private INStatContainer nstateContainer;

	public ClientLoggerModel( Object server, Map<String,Object> resourceMap ) {
		// The cast throws `ClassCastException` for any other type; `host` and `port` stay unset
		// until `setHost` and `setRPCPort` are called.
		this.server = (L1ServerModel)server;
	}

	ClientLoggerModel(String host, int port) {
		// This constructor leaves `server` null, so a proxy built later by `initialise` receives
		// null.
		this.host = host;
		this.port = port;
		
	}
	@Override
	public void addDownloadMonitor(IDownloadMonitorListener monitor) {
		// Adding the same listener twice has no effect, so it is notified once per finished
		// download.
		if( !downloadListeners.contains(monitor)) {
			downloadListeners.add(monitor);
		}
	}

	@Override
	public void addPropertyChangeListener( IPropertyChangeListener listener ) {
		// Listeners are kept by the UI model, so `initialise` must already have run.
		uiModel.addPropertyChangeListener(listener);
	}

	public void checkAutomaticDownload() {	
		// The download preference is keyed by this instrument's serial ID; when the instrument is
		// not set to an automatic schedule, nothing starts.
		DownloadIntervalPreference downloadinterval = new DownloadIntervalPreference(getSerialID());
		if (!downloadinterval.isAutomaticSchedule()) return;
		// Starting a schedule replaces any schedule thread that is already running; see
		// `startDownloadSchedule`.
		startDownloadSchedule(downloadinterval.getScheduleOption(), downloadinterval.getExportTypes(),
				downloadinterval.isFullSpeed(), downloadinterval.getFileDirectory());
	}

	public void checkSchedule() throws RBRFatalException, RBRErrorException, RBRWarningException {
		uiModel.checkSchedule();
	}

	@Override
	public void cleanDownloadMonitor() {
		downloadListeners.clear();
	}

    public void clearDownloadSchedule() {
    	// Only resets the flag and drops the reference; a thread that is still running is not
    	// stopped here, which is why `stopDownloadSchedule` interrupts it first.
    	isDownloadScheduleEnabled = false;
    	downloadScheduleThread = null;
    }
    
	public void clearRetrievedCalibrationEpisodes() {
		uiModel.clearRetrievedCalibrationEpisodes();
	}

	public void clearStreamingBuffer() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Goes straight to the proxy, so the instrument's own buffer is cleared rather than any
		// copy held in the models.
		hardwareModel.getProxy().clearStreamingBuffer();
	}

	/**
	 * Synchronized so that closing cannot interleave with another close on this object; it does
	 * nothing when no streaming logger is open.
	 */
	public synchronized void closeDataStreamSocket() {
    	
    	if (streamingLogger != null) {
    		// The open flag is lowered before the logger is released, so `sendDataToTelnetPort`
    		// stops writing first.
    		setisDataSocketOpen(false);
    		if (this.streamingLogger != null) {
    			streamingLogger = null;
    			// The port is read again from the preference stored for this serial ID, so it
    			// matches the port that `readConfiguration` stored before opening.
    			int port = RBRPreferences.getOutgoingSocketDataStream(getSerialID());
    			Log4JLogger.closeStreamingLogger( port );
    		}
    	}
    }

	public void enableUpload() {
		cancelUpload = false;
	}

	public void finishDownload() {
			// Listeners are called in the order they were added and receive this model as the
			// finished instrument.
			for (int i = 0; i < downloadListeners.size(); i++) {
				downloadListeners.get(i).downloadEnded(this);
			}
			// Resetting after the listeners have run means the next download reports 0 until fresh
			// progress arrives.
			cachedDownloadProgress = 0;
	}

	/**
	 * The auto-ranging getters pass the channel index through to the UI model, so they return
	 * edited values rather than values re-read from the instrument.
	 */
	public Integer getAutoRangingFixedGains(int channel) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.getAutoRangingFixedGains(channel);
	}

	public Integer getAutoRangingGainSwitchingMode(int channel) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.getAutoRangingGainSwitchingMode(channel);
	}

	public Integer getAutoRangingSensorType(int channel) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.getAutoRangingSensorType(channel);
	}

	public Long getAveragingDurationInSeconds() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.getAveragingDurationInSeconds();
	}

	public Long getAveragingMaxDurationInSeconds() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.getAveragingMaxDurationInSeconds();
	}

	public String getBathName() {
		return bathName;
	}

	/**
	 * @return hardware value of battery voltage
	 * @throws RBRInstrumentException on hardware/communications failure
	 */
	public Integer getBatteryVoltage() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Reads through the proxy on each call, rather than from a value stored in the hardware
		// model.
		return hardwareModel.getProxy().getBatteryVoltage();
	}

	@Override
	public double getCachedDownloadProgress() {
		return cachedDownloadProgress;
	}

	public ICalibration[] getCalibrationCoefficients() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return this.uiModel.getCalibrationCoefficients();
	}

	/**
	 * @param episode Number of episode to be retrieved
	 * @throws RBRInstrumentException on hardware/communications failure
	 */
	public Object[] getCalibrationEpisode(Integer episode) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.getCalibrationEpisode(episode);
	}

	/**
	 * Reports how far a calibration expiry check has progressed; `startCalibrationExpiryCheck`
	 * starts that check on the hardware model.
	 */
	public IOProgressEventType getCalibrationExpiryCheckProgress() throws RBRInstrumentException  {
		return hardwareModel.getCalibrationExpiryCheckProgress();
	}

	public Integer getCalibrationHistoryNumberOfEpisodes() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getCalibrationHistoryNumberOfEpisodes();
	}

	public Double[] getCondCorrCoefficients() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.getCondCorrCoefficients();
    }

	public Integer getConnectionSpeed() {
		// Instrument errors are logged as severity and message and turned into a null return, so
		// callers must handle null instead of an exception.
		Integer speed = null;
		try {
			speed = uiModel.getConnectionSpeed();
		} catch (RBRInstrumentException e1) {
			LOG.error(e1.getSeverity() +":"+ e1.getMessage());
		}
		return speed;
	}

	public long getConnectionTime() {
		return connectionTime;
	}

	@Override
	public String getContainerKey() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return uiModel.getContainerKey();
	}

	@Override
	public IDataset getDataset() {
		return dataset;
	}
	
	public HWLoggerModel getDeploymentModel(){
		return hardwareModel;
	}

	@Override
	public String getDisplayName() {
		// Simulated instruments are shown as "sim"; otherwise the model name is concatenated onto
		// an empty string, so a model lookup that failed and returned null is displayed as the
		// text "null".
		return isSimulated() ? "sim" : "" + getModel() ;
	}

	@Override
	public double getDownloadProgress() throws RBRFatalException, RBRErrorException, RBRWarningException  {
		// The hardware model reports progress as a fraction, so 0.42 becomes 42.0 and is cached; a
		// null reading returns the last cached percentage unchanged.
		Double value = hardwareModel.getDownloadProgress();
		if (value == null) {
			return cachedDownloadProgress;
		}
		cachedDownloadProgress = (value * 100.0);
		return cachedDownloadProgress;
	}

	public Integer getDownloadTimeRemaining() throws RBRFatalException, RBRErrorException, RBRWarningException  {
		return hardwareModel.getDownloadTimeRemaining();
	}

	public Double getEstimatedBatteryUsageConsumption() throws RBRFatalException, RBRErrorException, RBRWarningException  {
		return uiModel.getEstimatedBatteryUsageConsumption();
	}

	public Double getEstimatedBatteryUsagePercent() throws RBRFatalException, RBRErrorException, RBRWarningException  {
		return uiModel.getEstimatedBatteryUsagePercent();
	}

	/**
	 * Follows the same pattern as `getConnectionSpeed`: an error is logged and null is returned.
	 */
	public Integer getFactoryDefaultConnectionSpeed() {
		Integer speed = null;
		try {
			speed = uiModel.getFactoryDefaultConnectionSpeed();
		} catch (RBRInstrumentException e1) {
			LOG.error(e1.getSeverity() +":"+ e1.getMessage());
		}
		return speed;
	}

	@Override
	public FirmwareVersion getFirmwareVersion() {
		try {
			return uiModel.getFirmwareVersion();
		} catch (RBRInstrumentException e) {
			LOG.error( e.getSeverity() + ":" + e.getMessage() );
			// On error, version "0.0" is returned instead of null, so version comparisons
			// downstream still get a value.
			return FirmwareVersion.of("0.0");
		}
	}

	@Override
	public String getHost() {
		return host;
	}

	/**
	 * Returns the proxy's cached sample, whereas `getSampleAllChannels` asks the proxy for a
	 * sample on each call.
	 */
	public Object[] getHWCachedSampleAllChannels() throws RBRFatalException, RBRErrorException, RBRWarningException  {
		return hardwareModel.getProxy().getCachedSampleAllChannels();
	}

    public Double[] getHWCondCorrCoefficients() throws RBRFatalException, RBRErrorException, RBRWarningException {
        return hardwareModel.getCondCorrCoefficients();
    }


    /**
     * The version argument is passed unchanged to the proxy, which selects which streamed data to
     * return.
     */
    public Object[] getHWStreamedData(Long version) throws RBRFatalException, RBRErrorException, RBRWarningException  {
		return hardwareModel.getProxy().getStreamedData(version);
	}

	public Object[] getHWStreamedWaveBurstData(Long version) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getProxy().getStreamedWaveBurstData(version);
	}

	public Integer getHWTimeTillSleep() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hardwareModel.getProxy().getTimeUntilSleep();
	}

	public MeasuredChannel[] getInstrumentChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return this.uiModel.getInstrumentChannels();
	}

	@Override
	public String getInstrumentName() {
		return getModel();
	}
	
	public Integer getInstrumentSampleLatency() {
		try {
			// A failed lookup is logged and returns null rather than throwing.
			return uiModel.getInstrumentSampleLatency();
		} catch (RBRInstrumentException e) {
			LOG.error( e.getSeverity() + ":" + e.getMessage() );
			return null;
		}
	}

	public RBRInstrumentState getInstrumentState() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Converts the raw hexadecimal state value from the hardware model into the
		// `RBRInstrumentState` enum through `hexToState`.
		return RBRInstrumentState.hexToState(hardwareModel.getInstrumentStateValue());
	}
	
	/**
	 * @return Instrument state value as a hex value
	 * @throws RBRInstrumentException on hardware failure in communication
	 */
	public Integer getInstrumentStateValue() throws RBRFatalException, RBRErrorException, RBRWarningException  {
		return hardwareModel.getInstrumentStateValue();
	}

	public long getLoggingEndTime() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.getLoggingEndTime();
	}

	public long getLoggingSamplingPeriod() throws RBRFatalException, RBRErrorException, RBRWarningException {
			return uiModel.getLoggingSamplingPeriod();
	}

	public long getLoggingStartTime() throws RBRFatalException, RBRErrorException, RBRWarningException  {
		return uiModel.getLoggingStartTime();
	}

	/**
	 * @return maximum memory capacity
	 * @throws RBRInstrumentException on hardware/communications failure
	 */
	public Integer getMemoryCapacity() throws RBRFatalException, RBRErrorException, RBRWarningException  {
		return uiModel.getMemoryCapacity();
	}

	public Integer getMemoryDownloaded() {
		// Not read from the instrument; the value is computed by `transferDownload` and reset by
		// `setLoggingEnabled`.
		return memorydownloadlength;
	}

	/**
	 * @return memory free
	 * @throws RBRInstrumentException on hardware/communications failure
	 */
	public Integer getMemoryFree() throws RBRFatalException, RBRErrorException, RBRWarningException  {
		// The memory counters for free, stored samples and used memory are read live through the
		// proxy, while capacity and header length come from the UI model.
		return hardwareModel.getProxy().getMemoryFree();
	}

	/**
	 * @return memory header length in bytes
	 * @throws RBRInstrumentException on hardware/communications failure
	 */
	public Integer getMemoryHeaderLength() throws RBRFatalException, RBRErrorException, RBRWarningException  {
		return uiModel.getMemoryHeaderLength();
	}

	/**
	 * @return memory samples stored
	 * @throws RBRInstrumentException on hardware/communications failure
	 */
	public Integer getMemorySamplesStored() throws RBRFatalException, RBRErrorException, RBRWarningException  {
		return hardwareModel.getProxy().getMemorySamplesStored();
	}

	public String getMemoryType() throws RBRFatalException, RBRErrorException, RBRWarningException  {
		return uiModel.getMemoryType();
	}

	/**
	 * @return memory used
	 * @throws RBRInstrumentException on hardware/communications failure
	 */
	public Integer getMemoryUsed() throws RBRFatalException, RBRErrorException, RBRWarningException  {
		return hardwareModel.getProxy().getMemoryUsed();
	}
	
	public String getMetaTable() throws RBRFatalException, RBRWarningException, RBRErrorException  {
		return hardwareModel.getMetaTable();
	}

	public String getMetaTableStatus() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hardwareModel.getMetaTableStatus();
	}

    public ClientMSModel getMicroSalinometer() {
        // Null unless `readConfiguration` found a microsalinometer.
        return msModel;
    }

    public int getMinimumIntegerSamplingPeriod() throws RBRFatalException, RBRErrorException, RBRWarningException {
    	return uiModel.getMinimumIntegerSamplingPeriod();
    }

    public Double getMinimumWinVersionRequired() throws RBRFatalException, RBRErrorException, RBRWarningException {
    	return uiModel.getMinimumWinVersionRequired();
    }
	
	@Override
	public String getModel() {
		try {
			// Null on error; `getDisplayName` and `getInstrumentName` both depend on this value.
			return uiModel.getModel();
		} catch (RBRInstrumentException e) {
			LOG.error( e.getSeverity() + ":" + e.getMessage() );
			return null;
		}
	}

	public long getMostRecentCalibrationTime() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getMostRecentCalibrationTime();
	}

	public Integer getNStat() {
    	// The default of 1 applies until `setINStatContainer` supplies a container.
    	if (this.nstateContainer == null) {
    		return 1;
    	}
    	return this.nstateContainer.getNStat();
	}

	public String getOutgoingSocketErrorMessage() {
		return openDataStreamSocketErrorMessage;
	}

	public L1Proxy getProxy() {
		// The proxy is owned by the hardware model, so `setProxy` replaces the one returned here.
		return hardwareModel.getProxy();
	}

	public Map<Integer, Object[]> getRetrievedCalibrationEpisodes() {
		return uiModel.getRetrievedCalibrationEpisodes();
	}

	@Override
	public int getRPCPort() {
		return port;
	}
	
	public Object[] getSampleAllChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getProxy().getSampleAllChannels();
	}
	
	public Object[] getSampleSingleChannel(int index) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getProxy().getSampleSingleChannel(index);
	}

	public long getScheduleBatteryEstimate() {
		return uiModel.getScheduleBatteryEstimate();
	}

	public String getScheduleCheckText() {
		return uiModel.getScheduleCheckText();
	}

	public Schedule getScheduleCheckValue() {
		return uiModel.getScheduleCheckValue();
	}

	public long getScheduleMemoryEstimate() {
		return uiModel.getScheduleMemoryEstimate();
	}

	public DownloadScheduleThread.ScheduleOptions getScheduleOption() {
		return downloadScheduleOption;
	}

	public RBRFileTypeID[] getSelectedExportTypes() {
		// Returns a copy so that callers cannot change the stored export types; null stays null if
		// no schedule has been started.
		return (downloadScheduleSelectedExportTypes == null) ? null : downloadScheduleSelectedExportTypes.clone();
	}

	@Override
	public String getSerialID() {
		try {
			// On error this returns null; the preference lookups in `readConfiguration`,
			// `checkAutomaticDownload` and `closeDataStreamSocket` are all keyed by this value.
			return uiModel.getSerialID();
		} catch (RBRInstrumentException e) {
			LOG.error( e.getSeverity() + ":" + e.getMessage() );
			return null;
		}
	}

	@Override
	public String getServiceName() {
		return serviceName;
	}

	@Override
	public SleepStatus getSleepStatus() {
		return uiModel.getSleepStatus();
	}

	public Logger getStreamingLogger() {
		return this.streamingLogger;
	}

	public Long getThresholdDataReceivedTime() {
		// Holds the value last given to `setThresholdDataReceivedTime`, or the construction-time
		// default of 15 seconds in the past.
		return this.lastThresholdStreamDataReceived;
	}

	public Integer getThresholdingChannelIndex() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.getThresholdingChannelIndex();
	}

	public Long getThresholdingHysteresisDurationInSamples() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.getThresholdingHysteresisDurationInSamples();
	}

	public Long getThresholdingSamplingPeriod() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return uiModel.getThresholdingSamplingPeriod();
	}

	public Double[] getThresholdingValidRange(Integer channelIndex) throws RBRFatalException, RBRWarningException, RBRErrorException {
		return uiModel.getThresholdingValidRange(channelIndex);
	}

	public Double getThresholdingValue() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return uiModel.getThresholdingValue();
	}

	public Boolean getThresholdingWhenGreaterThan() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return uiModel.getThresholdingWhenGreaterThan();
	}

	/**
	 * @return Time of the logger
	 * @throws RBRInstrumentException on hardware/communications failure
	 */
	public long getTime() throws RBRFatalException, RBRErrorException, RBRWarningException  {
		return hardwareModel.getTime();
	}

		/**
		 * Upload progress and time remaining are only stored here; they change solely through
		 * their setters.
		 */
		public Double getUploadProgress() {
			return uploadProgress;
		}

		public Integer getUploadTimeRemaining() {
			return uploadTimeRemaining;
		}

    public Double[] getWavesEstimatedBandwidthFrequencies() throws RBRFatalException, RBRWarningException, RBRErrorException {
    	return uiModel.getWavesEstimatedBandwidthFrequencies();
    }

    public Double getWavesInstrumentHeight() throws RBRFatalException, RBRWarningException, RBRErrorException {
    	return uiModel.getWavesInstrumentHeight();
    }

    public Double getWavesMeanDepth() throws RBRFatalException, RBRWarningException, RBRErrorException {
    	return uiModel.getWavesMeanDepth();
    }

    public Integer getWavesTideWaveSamplingFrequency() throws RBRFatalException, RBRWarningException, RBRErrorException {
    	return uiModel.getWavesTideWaveSamplingFrequency();
    }

    public Integer getWavesWaveBurstLength() throws RBRFatalException, RBRWarningException, RBRErrorException {
    	return uiModel.getWavesWaveBurstLength();
    }

    public long getWavesWaveSamplingPeriod() throws RBRFatalException, RBRWarningException, RBRErrorException {
    	return uiModel.getWavesWaveSamplingPeriod();
    }

    public Boolean has6HzProfiling() throws RBRFatalException, RBRErrorException, RBRWarningException {
    	return uiModel.has6HzProfiling();

    }

	public Boolean hasAveraging() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.hasAveraging();

	}

	/**
	 * The answer comes from the proxy; `logAllProperties` uses it to decide whether to include a
	 * battery line.
	 */
	public Boolean hasBatteryVoltage() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getProxy().hasBatteryVoltage();
	}

    public boolean hasCondCorrCoefficients() throws RBRFatalException, RBRWarningException, RBRErrorException {
        return hardwareModel.hasCondCorrCoefficients();
    }

    public Boolean hasEngineeringUnitsOutput() throws RBRFatalException, RBRErrorException, RBRWarningException {
    	return uiModel.hasEngineeringUnitsOutput();
    }

    public Boolean hasExternalPowerConnector() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.hasExternalPowerConnector();
	}

    public Boolean hasInhibitDataStorage() throws RBRFatalException, RBRErrorException, RBRWarningException {
    	return uiModel.hasInhibitDataStorage();
    }

    public boolean hasMetaTableActionCompleted() throws RBRFatalException, RBRWarningException, RBRErrorException {
    	return hardwareModel.hasMetaTableActionCompleted();
    }

    public Boolean hasMinimumWinVersionRequired() throws RBRFatalException, RBRErrorException, RBRWarningException {
    	return uiModel.hasMinimumWinVersionRequired();
    }

    public Boolean hasSamplingLED() throws RBRFatalException, RBRErrorException, RBRWarningException {
    	return uiModel.hasSamplingLED();
    }

	public Boolean hasStreaming() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.hasStreaming();
	}

	public boolean hasThresholding() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.hasThresholding();
	}

	public Boolean hasThresholdingHysteresis() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.hasThresholdingHysteresis();
	} 

    public Boolean hasWaves() throws RBRFatalException, RBRWarningException, RBRErrorException {
    	return uiModel.hasWaves();
    }

    @Override
	public void initialise()
    		throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException {

    	// Need to create a proxy to continue
    	L1Proxy proxy = new L1Proxy( server );
    	hardwareModel = new HWLoggerModel( proxy );
    	uiModel = new UILoggerModel( hardwareModel );

    	// add listeners
        iwh = new InstrumentWarningHandler();
        // Registering here routes every warning raised through `iwh` to `instrumentWarning` below.
        iwh.addInstrumentWarningListener(this);
		
	}

	@Override
	public synchronized void instrumentWarning(InstrumentWarning e) {
		LOG.warn( e.title + ": " + e.message );
		if(!instrumentWarningActive) {
			
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
				// The flag is set only when the queued runnable runs on the display thread, and it
				// is cleared after the dialog returns.
				instrumentWarningActive = true;
				// The dialog kind is chosen from the title suffix: a title such as "Connection
				// Error" opens an error dialog, while "Low Battery" opens an information dialog.
				if( e.title.endsWith( "Error" )) {
					// JFace's `openError` and `openInformation` return only when the user closes
					// the dialog, so the flag stays true for as long as the dialog is open.
					MessageDialog.openError( PlatformUI.getWorkbench().getDisplay().getActiveShell(), e.title, e.message);
				} else {
					MessageDialog.openInformation( PlatformUI.getWorkbench().getDisplay().getActiveShell(), e.title, e.message );
				}
				instrumentWarningActive = false;
			});
		}
		else {
			LOG.warn("Did not display error dialog as one was already open");
		}
	}

	public boolean is6HzProfilingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.is6HzProfilingEnabled();
	}

	public Boolean isAutoRunEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.isAutoRunEnabled();
	}

	public boolean isAveragingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.isAveragingEnabled();
	}
	
	public Boolean isCalibrated() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.isCalibrated();
	}

	public boolean[] isCalibrationRequired() throws RBRInstrumentException {
		return hardwareModel.isCalibrationRequired();
	}

	boolean isConnected() {
		return isconnected;
	}

	@Override
	public boolean isConnectedViaNetwork() {
		return uiModel.isConnectedViaNetwork();
	}

    public Boolean isDataSocketOpen() {
    	return isDataSocketOpen;
    }

	public Boolean isDeveloperVersion() {
		try {
			// An error is logged and reported as `false`, so a failed lookup is treated as a
			// non-developer version.
			return uiModel.isDeveloperVersion();
		} catch (RBRInstrumentException e) {
			LOG.error( e.getSeverity() + ":" + e.getMessage() );
			return Boolean.FALSE;
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	@Override
	public boolean isDownloadAvailable() throws RBRInstrumentException {
		// Simulated instruments never offer a download; otherwise a download is available only
		// when the instrument reports more than 0 memory used.
		if (!isSimulated()) {
			if (this.getMemoryUsed() > 0) {
				return true;
			}
		}
		return false;
	}

	public boolean isDownloadScheduleEnabled() {
		return isDownloadScheduleEnabled;
	}

	public boolean isEngineeringUnitsOutputEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.isEngineeringUnitsOutputEnabled();
	}

	public boolean isEngineeringUnitsOutputEnabledHW() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// The HW variants read the hardware model, so they reflect the instrument rather than
		// unsaved edits held in the UI model.
		return hardwareModel.isEngineeringUnitsOutputEnabled();
	}

	public Boolean isHardwareConnected() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hardwareModel.isHardwareConnected();
	}

	public Boolean isHWCurrentlyStreaming() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Asks the proxy whether streaming is in progress now, as opposed to whether it is enabled
		// in the settings.
		return hardwareModel.getProxy().isCurrentlyStreaming();
	}

	public boolean isHWKeptAwake() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.isKeptAwake();
	}

	public Boolean isInhibitDataStorageEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.isInhibitDataStorageEnabled();
	}

	@Override
	public boolean isInitialising() {
		return uiModel.isInitialising();
	}

	public boolean isKeptAwake() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Reads the UI model, while `isHWKeptAwake` reads the hardware model; the two can differ
		// while edits are unsaved.
		return uiModel.isKeptAwake();
	}

	@Override
	public boolean isLocal() {
		return uiModel.isLocal();
	}

	public boolean isLoggingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getProxy().isLoggingEnabled();
	}

	@Override
	public boolean isMicroSalinometer() {
		return uiModel.isMicroSalinometer();
	}

	public boolean isPowerAlwaysOnEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.isPowerAlwaysOnEnabled();
	}

	public boolean isRS485Enabled() {
		return uiModel.isRS485Enabled();
	}

	public boolean isSamplingLEDEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.isSamplingLEDEnabled();
	}

	@Override
	public boolean isSimulated() {
		return uiModel.isSimulated();
	}

	public boolean isStreamingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.isStreamingEnabled();
	}

	public boolean isStreamingEnabledHW() throws RBRFatalException, RBRErrorException, RBRWarningException  {
		return hardwareModel.isStreamingEnabled();
	}

	@Override
	public boolean isSupported() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.isSupported();
	}
	
	public boolean isThresholdingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.isThresholdingEnabled();
	}

	public boolean isThresholdingHysteresisEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return uiModel.isThresholdingHysteresisEnabled();
	}

	public boolean isUploadCancelled() {
			return cancelUpload;
	}

	public boolean isUploadEnabled() {
			return isUploadEnabled;
	}

    public boolean isWavesEnabled() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return uiModel.isWavesEnabled();
	}

    /**
     * Logs all properties of this logger model.
     */
	public void logAllProperties() {
		try {
            // Every property below is fetched live, so building this message makes many calls to
            // the instrument; the first instrument exception skips the rest of the message, and
            // only that exception's message is logged.
            String msg = "\nHost:                          " + this.getHost() +
			"\nRPCPort:                       " + this.getRPCPort() +
			"\nModel:                         " + this.getModel() +
			"\nSerialNumber:                  " + this.getSerialID() +
			"\nFirmwareVersion:               " + this.getFirmwareVersion() +
			"\nInstrumentName:                " + this.getInstrumentNameSerialNumberIdentifier() +
			"\nServiceName:                   " + this.getServiceName() +
			"\n";

			// The battery line is added only when the proxy reports battery voltage support, so
			// `getBatteryVoltage` is not called on instruments without it.
			boolean hasBatteryVoltage = this.hasBatteryVoltage();
			if (hasBatteryVoltage) {
				msg += "BatteryVoltage:                " + this.getBatteryVoltage() + "\n";
			}

			msg += "ConnectionTime:                " + this.getConnectionTime() +
			"\nEnabledLogging:                " + this.isLoggingEnabled() +
			"\nHWCachedSampleAllChannels:     " + Arrays.toString(this.getHWCachedSampleAllChannels()) +
			"\nHWTimeTillSleep:               " + this.getHWTimeTillSleep() +
			"\nInstrumentChannels:            " + Arrays.toString(this.getInstrumentChannels()) +
			"\nInstrumentStateValue:          " + this.getInstrumentStateValue() +

			"\nCalibrated:                    " + this.isCalibrated() +

			"\nCapable6HzProfiling:           " + this.has6HzProfiling() +
			"\nEnabled6HzProfiling:           " + this.is6HzProfilingEnabled() +
			"\nCapableAveraging:              " + this.hasAveraging() +
			"\nEnabledAveraging:              " + this.isAveragingEnabled() +
			"\nCapableEngineeringUnitsOutput: " + this.hasEngineeringUnitsOutput() +
			"\nEnabledEngineeringUnitsOutput: " + this.isEngineeringUnitsOutputEnabled() +
			"\nCapableInhibitDataStorage:     " + this.hasInhibitDataStorage() +
			"\nEnabledInhibitDataStorage:     " + this.isInhibitDataStorageEnabled() +
			"\nCapableSamplingLED:            " + this.hasSamplingLED() +
			"\nEnabledSamplingLED:            " + this.isSamplingLEDEnabled() +
			"\nCapableStreaming:              " + this.hasStreaming() +
			"\nEnabledStreaming:              " + this.isStreamingEnabled() +
			"\nHWCurrentlyStreaming:          " + this.isHWCurrentlyStreaming() +
			"\nHWEnabledStreaming:            " + this.isStreamingEnabledHW() +

			"\nCapableThresholding:           " + this.hasThresholding() +
			"\nEnabledThresholding:           " + this.isThresholdingEnabled() +
			"\ngetThresholdingChannelIndex:   " + this.getThresholdingChannelIndex() +
			"\ngetThresholdingWhenGreaterThan:" + this.getThresholdingWhenGreaterThan() +
			"\ngetThresholdingValue:          " + this.getThresholdingValue() +
			"\nhasThresholdingHysteresis:     " + this.hasThresholdingHysteresis() +
			"\nisThresholdingHysteresisEnabled:           " + this.isThresholdingHysteresisEnabled() +
			"\ngetThresholdingHysteresisDurationInSamples:" + this.getThresholdingHysteresisDurationInSamples() +

			"\nHWKeptAwake:                   " + this.isHWKeptAwake() +
			"\nLoggingStartTime:              " + this.getLoggingStartTime() +
			"\nLoggingEndTime:                " + this.getLoggingEndTime() +
			"\nLoggingSamplingPeriod:         " + this.getLoggingSamplingPeriod() +
			"\nMinimumIntegerSamplingPeriod:  " + this.getMinimumIntegerSamplingPeriod() +
			"\nMemoryType:                   " + this.getMemoryType() +
			"\nMemoryCapacity:               " + this.getMemoryCapacity() +
			"\nMemoryDownloaded:             " + this.getMemoryDownloaded() +
			"\nMemoryFree:                   " + this.getMemoryFree() +
			"\nMemoryHeaderLength:           " + this.getMemoryHeaderLength() +
			"\nMemorySamplesStored:          " + this.getMemorySamplesStored() +
			"\nMemoryUsed:                   " + this.getMemoryUsed() +
			"\nTime:                         " + this.getTime();
			// The whole report goes out as a single warn-level entry.
			LOG.warn(msg);
		} catch (RBRInstrumentException e) {
			LOG.warn(e.getMessage());
		}

	}

    public void manualDisconnect() throws RBRFatalException, RBRWarningException, RBRErrorException {
    	hardwareModel.manualDisconnect();
    }

    public long maximizeLoggingEndTimeForBatteryUsage() throws RBRFatalException, RBRErrorException, RBRWarningException {
        return uiModel.maximizeLoggingEndTimeForBatteryUsage();
    }

    public long minimizeSamplingPeriodForBatteryUsage() throws RBRFatalException, RBRErrorException, RBRWarningException {
     return uiModel.minimizeSamplingPeriodForBatteryUsage();
    }

    public void mirrorHWToUI() {
    	LOG.warn("Updating UI from HW");
    	// The hardware values overwrite the UI model's edits; the schedule is then checked against
    	// the values just copied.
    	uiModel.updateFields(hardwareModel);
    	try {
			uiModel.checkSchedule();
		} catch (RBRInstrumentException e) {
			// Possible only if there's a code error in checkSchedule so we'll note appropriately
			setConnected(false);
			LOG.error("Code fault: "+e.getSeverity() + ":" + e.getMessage() );
		}
    	this.dirty = false;
    }

	void mirrorUIToHW() {
    	// Only copies the edits into the hardware model; nothing reaches the instrument until
    	// `writeToProxy` runs in `writeLoggerConfiguration`.
    	hardwareModel.updateFields(uiModel);
    	this.dirty = false;
	}

	/**
     * Opens the streaming data socket.
     *
     * @param portnumber Number of the port where the socket is opened.
     */
    public void openDataStreamSocket(Integer portnumber) {  
    	
    	// Opening again first closes the current logger, so at most one streaming logger is held
    	// at a time.
    	if (this.streamingLogger != null) {
    		closeDataStreamSocket();
    	}
    	try {
    		streamingLogger = Log4JLogger.getStreamingLogger(portnumber);
    		// `Log4JLogger` may hand back null; in that case the open flag stays as it was, and
    		// nothing is written.
    		if (streamingLogger != null) {
    			setisDataSocketOpen(true);
    		}
    	}
    	catch (Exception e) {
    		// Any exception leaves the socket marked closed, and its message is kept for
    		// `getOutgoingSocketErrorMessage`.
    		this.streamingLogger = null;
    		setisDataSocketOpen(false);
    		LOG.error(e.getMessage());
    		this.openDataStreamSocketErrorMessage = e.getMessage();
    	}
    }

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Change notifications sent to this model are only logged; no state is updated.
		LOG.warn("CLM being alerted : NOW WHAT?? viewUpdate");				
	}

	/**
	 * Runs when initialisation ends, through `setisInitialising(false)`; it reads the
	 * configuration, then either sets up the microsalinometer model or the automatic download and
	 * streaming socket, and finally posts an `InstrumentInitializedEvent`.
	 */
	private void readConfiguration()
	{
		try {
			readLoggerConfiguration();		
			if (isMicroSalinometer()) {
				// The microsalinometer model shares this model's proxy and is created before the
				// event is posted, so event handlers can already reach it.
				msModel = new ClientMSModel(this, getProxy());
				// Ensure MS creation has happened before events occurring here ...
		        new EventManager().post( new InstrumentInitializedEvent( this, this ));                
				// Returning here skips the automatic download schedule and the streaming socket
				// for microsalinometers.
				return;
			}
			checkAutomaticDownload();
		
			int portNumber = RBRPreferences.getOutgoingSocketDataStream(getSerialID());
			// A stored port of 0 means no port has been saved; one is then derived from the serial
			// ID's characters after the first three, so "XYZ1234" gives 2000 + 1234 = 3234.
			if (portNumber == 0) {
				// `parseInt` throws `NumberFormatException` for a suffix that is not numeric, and
				// that exception leaves this method because only `RBRInstrumentException` is
				// caught.
				portNumber = 2000 + Integer.parseInt(
						this.getSerialID().substring(3));
			}
			// The port is saved before opening, so that `closeDataStreamSocket` later looks up the
			// same port.
			RBRPreferences.setOutgoingSocketDataStream(getSerialID(), portNumber);
			openDataStreamSocket(portNumber);
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
		
        new EventManager().post( new InstrumentInitializedEvent( this, this ));
	}
	
	public void readLoggerConfiguration()
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Refreshes the hardware model from the proxy before anything is copied to the UI model.
		hardwareModel.readFromProxy();
    	// The UI model is updated only for supported firmware; for unsupported firmware the UI
    	// keeps its previous values, and a warning goes to the instrument log.
    	if (uiModel.isSupported()) {
    		mirrorHWToUI();
			// The schedule is checked again outside the catch in `mirrorHWToUI`, so errors from
			// this second check reach the caller.
			checkSchedule(); 
    	}
    	else {
    		INSTRUMENT_LOG.warn( "Unsupported f/w version in this instrument" );
    	}
    	// Cleared whether or not the firmware is supported, because no edits remain to be written
    	// either way.
    	this.dirty = false;
	}

	@Override
	public void removeDownloadMonitor(IDownloadMonitorListener monitor) {
		downloadListeners.remove(monitor);
	}

	@Override
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		uiModel.removePropertyChangeListener(listener);
	}

	public void sendDataToTelnetPort(String datalines) {
    	
    	// A line is written only when a logger exists and the socket is flagged open.
    	if (streamingLogger != null) {
    		if (isDataSocketOpen()) {
    			// Locking on the logger keeps lines from concurrent callers from interleaving.
    			synchronized (streamingLogger) {
    				// `fatal` is log4j's highest level, so the line passes any threshold except
    				// OFF; a carriage return is appended, turning "12.3,4.5" into "12.3,4.5\r".
    				streamingLogger.fatal(datalines+"\r");
    			}
    		}
    	}
    }

	public void set6HzProfilingEnabled(boolean selection) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Each settings setter marks the model dirty before delegating, so `dirty` stays true even
		// if the UI model then throws.
		this.dirty = true;
		uiModel.set6HzProfilingEnabled(selection);
	}

	public void setAutomaticPowerOnEnabled(boolean selection) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setAutomaticPowerOnEnabled(selection);
	}

	public void setAutoRangingFixedGain(int channel, Integer value) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setAutoRangingFixedGain(channel, value);
	}
	
	public void setAutoRangingGainSwitchingMode(int channel, Integer value) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setAutoRangingGainSwitchingMode(channel, value);
	}
	
	public void setAutoRangingSensorType(int channel, Integer value) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setAutoRangingSensorType(channel, value);
	}

	public void setAutoRun(Boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setAutoRun(enabled);
	}

	public void setAveragingDurationInSeconds(long averagingDuration) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setAveragingDurationInSeconds(averagingDuration);
	}

	public void setAveragingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setAveragingEnabled(enabled);
	}

	public void setBathName(String bath) {
		bathName = bath;
	}

	public void setCalibrationCoefficients(ICalibration[] cals)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Unlike the settings setters, the calibration setters do not mark the model dirty.
		this.uiModel.setCalibrationCoefficients(cals);
    }

	public void setCondCorrCoefficients(Double[] cals)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		this.uiModel.setCondCorrCoefficients(cals);
	}

	@Override
	public void setConnected(boolean connected) {
		this.isconnected = connected;
	}

	public void setConnectionSpeed(Integer baudRate) throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Errors from the UI model are caught and logged here, so the declared exceptions do not
		// reach the caller.
		try {
			this.dirty = true;
			uiModel.setConnectionSpeed(baudRate);
		} catch (RBRInstrumentException e1) {
			LOG.error(e1.getSeverity() +":"+ e1.getMessage());
		}
	}

	@Override
	public void setConnectionTime(long connectionTime) {
		this.connectionTime = connectionTime;
	}

	@Override
	public void setDataset(IDataset dataset) {
		this.dataset=dataset;
	}

	public void setEngineeringUnitsOutputEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setEngineeringUnitsOutputEnabled(enabled);
	}

	@Override
	public void setHost(String host) {
		this.host = host;
	}
	
	public void setInhibitDataStorageEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setInhibitDataStorageEnabled(enabled);
	}

	@Override
	public void setINStatContainer(INStatContainer adaptable) {
		this.nstateContainer = adaptable;		
	}

	public void setisDataSocketOpen(Boolean isDataSocketOpen) {
		this.isDataSocketOpen = isDataSocketOpen;
	}

	@Override
	public void setisInitialising(boolean isInitialising) {
		// Leaving the initialising state triggers `readConfiguration` first; the UI model
		// therefore still reports initialising while that read runs.
		if (!isInitialising) {
			readConfiguration();
		}
		uiModel.setIsInitialising(isInitialising);  
	}

	@Override
	public void setIsSupported(boolean isSupported) {
	}
	
	@Override
	public void setLocal(boolean selectOfflineData) {
	    // Both models receive the same local or offline selection, which keeps them in step.
	    uiModel.setLocal(selectOfflineData);
	    hardwareModel.setLocal(selectOfflineData);
	}
	
	public void setLoggingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Goes straight to the instrument through the proxy and does not touch `dirty`; listeners
		// are then told that start or stop has changed.
		hardwareModel.getProxy().setLoggingEnabled(enabled);
		uiModel.notifyInstrumentChangeListeners( InstrumentOperation.START_STOP_CHANGE, true );
		// The next transfer recomputes this length, so the previous download's count no longer
		// applies.
		memorydownloadlength = 0;
	}

	public void setLoggingEndTime(long localDateTime) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setLoggingEndTime(localDateTime);
	}

	public void setLoggingSamplingPeriod(long standardDuration)
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setLoggingSamplingPeriod(standardDuration);
	}

	public void setLoggingStartTime(long localDateTime) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setLoggingStartTime(localDateTime);
	}

	public void setPowerAlwaysOnEnabled(boolean selection) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setPowerAlwaysOnEnabled(selection);
	}

	public void setProxy(L1Proxy proxy) {
		// Replaces the proxy held by the hardware model; `getProxy` and every call through it use
		// the new one from then on.
		hardwareModel.setProxy(proxy);
	}
	
	@Override
	public void setRPCPort(int port) {
		this.port = port;
	}

	public void setRS485Enabled(Boolean enabled) {
		// This setter declares no checked exceptions, unlike most of the other settings setters.
		this.dirty = true;
		uiModel.setRS485Enabled(enabled);
	}

	public void setSamplingLEDEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setSamplingLEDEnabled(enabled);
	}

	@Override
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	@Override
	public void setSleepStatus(SleepStatus sleepStatus) {
		uiModel.setSleepStatus(sleepStatus);
	}

	public void setStreamingEnabled(boolean selection) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setStreamingEnabled( selection );
	}

	public void setThresholdDataReceivedTime( Long lastThresholdStreamDataReceived ) {
		this.lastThresholdStreamDataReceived = lastThresholdStreamDataReceived;
	}

	public void setThresholdingChannelIndex(Integer channelIndex) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setThresholdingChannelIndex(channelIndex);
	}

	public void setThresholdingEnabled(boolean selection) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setThresholdingEnabled(selection);
	}

	public void setThresholdingHysteresisDurationInSamples(long hysteresisDurationInSamples) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setThresholdingHysteresisDurationInSamples(hysteresisDurationInSamples);
	}

	public void setThresholdingHysteresisEnabled(boolean hysteresisEnabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setThresholdingHysteresisEnabled(hysteresisEnabled);
	}

	public void setThresholdingSamplingPeriod(long samplingPeriod) throws RBRFatalException, RBRWarningException, RBRErrorException {
		this.dirty = true;
		uiModel.setThresholdingSamplingPeriod(samplingPeriod);
	}

	public void setThresholdingValue(Double thresholdingValue) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.dirty = true;
		uiModel.setThresholdingValue(thresholdingValue);
	}

	public void setThresholdingWhenGreaterThan(Boolean thresholdingWhenGreaterThan) throws RBRFatalException, RBRWarningException, RBRErrorException {
		this.dirty = true;
		uiModel.setThresholdingWhenGreaterThan(thresholdingWhenGreaterThan);
	}
	
	/**
	 * Sets the time of the logger.
	 * 
	 * @param loggerTime
	 *            Timestamp of the logger
	 */
	public void setTime(long loggerTime) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Sets the clock through the hardware model directly, so it does not pass through the UI
		// model and does not mark the model dirty.
		hardwareModel.setTime(loggerTime);
	}

	public void setUploadEnabled(Boolean enable) {
		isUploadEnabled = enable;
	}

	public void setUploadProgress(Double progress){
		uploadProgress = progress;
	}
	
	public void setUploadTimeRemaining(Integer time) {
		uploadTimeRemaining = time;
	}

	public void setWavesEnabled(boolean selection) throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		this.dirty = true;
		uiModel.setWavesEnabled( selection );
	}

    public void setWavesInstrumentHeight(Double instrumentHeight) throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		this.dirty = true;
		uiModel.setWavesInstrumentHeight(instrumentHeight);
	}

    public void setWavesMeanDepth(Double meanDepth) {
			this.dirty = true;
			uiModel.setWavesMeanDepth(meanDepth);
	}

    public void setWavesTideWaveSamplingFrequency(Integer tideWaveSamplingFrequency) throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		this.dirty = true;
		uiModel.setWavesTideWaveSamplingFrequency(tideWaveSamplingFrequency);
	}

    public void setWavesWaveBurstLength(Integer waveBurstLength) throws RBRFatalException, RBRWarningException,
				RBRErrorException {
			this.dirty = true;
			uiModel.setWavesWaveBurstLength(waveBurstLength);
		}

	public void setWavesWaveSamplingPeriod(long wavesWaveSamplingFrequency) throws RBRFatalException, RBRWarningException, RBRErrorException {
		this.dirty = true;
		uiModel.setWavesWaveSamplingPeriod(wavesWaveSamplingFrequency);
	}

	@Override
	public void shutdown() {

		// Shutdown order: the microsalinometer model first, then the streaming socket, then any
		// running schedule thread, and the proxy last.
		if (msModel != null) {
			msModel.shutdown();
		}

		this.closeDataStreamSocket();

		if (downloadScheduleThread != null) {
			if (downloadScheduleThread.isAlive()) {
				// The thread is stopped both by the standard interrupt and by its own
				// `interruptThread`.
				downloadScheduleThread.interrupt();
				downloadScheduleThread.interruptThread();
			}
		}

		hardwareModel.shutdownProxy();

	}

	public void startCalibrationExpiryCheck() throws RBRInstrumentException {
		hardwareModel.startCalibrationExpiryCheck();
	}

	/**
	 * This overload does nothing; downloads run through the overload that takes a dataset.
	 */
	@Override
	public void startDownload(DownloadProperties properties)
			throws RBRFatalException, RBRErrorException, RBRWarningException {
	}

	@Override
	public void startDownload(IDataset dataset, boolean fullspeed, boolean compressedfile, boolean openfileafter)
			throws RBRFatalException, RBRErrorException, RBRWarningException {
        // The start time, end time and state are captured before the download command is sent, and
        // are handed to the monitor runnable.
        long originalStartTime = this.getDeploymentModel().getLoggingStartTime();
        long originalEndTime = this.getDeploymentModel().getLoggingEndTime();
        RBRInstrumentState originalState = this.getInstrumentState();
        this.startInstrumentServerDownload( fullspeed, compressedfile );
        // The dataset is stored before the monitor thread starts, so `getDataset` returns it
        // during the download.
        this.setDataset( dataset );

        // The dataset must be a `RuskinDataset`; any other `IDataset` throws `ClassCastException`
        // here, after the download command has already gone out.
        downloadMonitorThread = new Thread( new DownloadRunnable( this,
        			(RuskinDataset)dataset, fullspeed, compressedfile, openfileafter, originalStartTime, originalEndTime, originalState ) );
        downloadMonitorThread.start();
	}

	public void startDownloadSchedule(DownloadScheduleThread.ScheduleOptions option, RBRFileTypeID[] selectedexporttypes, Boolean fullspeed, String fileNamewithoutExtension) {

		// Any schedule thread that is still running is stopped before it is replaced.
		if (downloadScheduleThread != null) {
			if (downloadScheduleThread.isAlive()) {
				downloadScheduleThread.interrupt();
				downloadScheduleThread.interruptThread();
			}
		}
		isDownloadScheduleEnabled = true;
		downloadScheduleOption = option;
		// `selectedexporttypes` must not be null, since it is cloned here; the stored copy backs
		// `getSelectedExportTypes`, while the thread receives the caller's array.
		downloadScheduleSelectedExportTypes =  selectedexporttypes.clone();
		downloadScheduleThread = new DownloadScheduleThread(option, selectedexporttypes, fullspeed, fileNamewithoutExtension, this); 
		downloadScheduleThread.start();
	}
	
	  /**
     * Method to send the "download" command to the logger
     * @param fullspeed passed on to the download command
     * @param saveandcompress true : downloads the full memory
     */
    private void startInstrumentServerDownload(boolean fullspeed, boolean saveandcompress)
													        		throws RBRFatalException, RBRErrorException, RBRWarningException {
    	// Without `saveandcompress`, the plain download command is sent; with it, the full-memory
    	// command is sent; both carry the full-speed choice.
    	if (!saveandcompress) {
    		hardwareModel.getProxy().startDownload(fullspeed);
    	} else {
    		hardwareModel.getProxy().startDownloadFullMemory(fullspeed);
    	}
    }

	public void startMetaTableRetrieval(Integer channelIndex)
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		hardwareModel.startMetaTableRetrieval(channelIndex);
	}

	public void startMetaTableSensorConfiguration(Integer channelIndex) throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		hardwareModel.startMetaTableSensorConfiguration(channelIndex);
	}

	public void startMetaTableStore(String xmlTable, int channelIndex) throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		hardwareModel.startMetaTableStore(xmlTable, channelIndex);
	}

	@Override
	public void startup() throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException  {
	}

	@Override
	public void stopDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// The instrument is told to stop before the monitor thread is interrupted; this requires
		// an earlier `startDownload`, since the thread field is null until then.
		hardwareModel.getProxy().stopDownload();
		downloadMonitorThread.interrupt();
	}

	public void stopDownloadSchedule() {
		// Interrupts a running schedule thread, then clears the flag and reference through
		// `clearDownloadSchedule`.
		if (downloadScheduleThread != null) {
			if (downloadScheduleThread.isAlive()) {
				downloadScheduleThread.interrupt();
				downloadScheduleThread.interruptThread();
			}
		}
		clearDownloadSchedule(); 
	}

	public void stopUpload() {
			cancelUpload =  true;
	}

	public boolean supportsCondCorr() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hardwareModel.supportsCondCorr();
	}

	public void suppressNotifications(Boolean suppress) {
		uiModel.suppressNotifications(suppress);
	}

	public void switchToFactoryMode() throws RBRFatalException, RBRWarningException, RBRErrorException {
		hardwareModel.switchToFactoryMode();
	}

	public byte[] transferDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// The downloaded length excludes the header, so 4096 bytes returned with a 64-byte header
		// records 4032.
		byte[] mda = hardwareModel.getProxy().transferDownload();
		this.memorydownloadlength = mda.length-this.getMemoryHeaderLength();
		
		return mda;
	}

	public void writeLoggerConfiguration() throws RBRFatalException, RBRErrorException, RBRWarningException {
    	// The edits are copied into the hardware model first, and only then written to the
    	// instrument; `mirrorUIToHW` has already cleared `dirty` before the write, so a failed
    	// write still leaves it false.
    	mirrorUIToHW();
		hardwareModel.writeToProxy();
		this.dirty = false;
	}

}
