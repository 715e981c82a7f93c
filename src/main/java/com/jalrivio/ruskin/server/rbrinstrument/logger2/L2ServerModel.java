/*
 * Wraps an ICoreInstrument as the server-side model of one instrument. Most calls pass straight
 * through, and communication exceptions are turned into RBR warning, error or fatal exceptions for
 * callers. The lifecycle runs in three steps: instrumentFound builds and starts an L2FSMModel and
 * broadcasts instrumentAdded; initialize copies the instrument description and broadcasts
 * instrumentFinishedInitialisation; instrumentLost or tearDownUI broadcast instrumentRemoved, shut
 * the FSM down and drop the description. Methods share the fsm, description and shutdown fields,
 * and the FSM-facing ones check for a null fsm. Commands that reach the hardware usually call
 * instrumentWokenUp first, and several command failures go through instrumentLostOnCommandFailure.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.DownloadProgressUpdateEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.ConfigurationTableFactory;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.ConfigurationTableType;
import com.jalrivio.ruskin.data.logger2.parameters.FeBusRecovery;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.events.logger2.IServerBroadcastEventListener;
import com.jalrivio.ruskin.server.events.logger2.ServerEvent;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommParameterException;
import com.jalrivio.ruskin.server.sensors.odo.OptodeModel;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Class to model a Ruskin2 instrument as seen by the server (and going out over
 * IServerBroadcastEventListener notifications).
 */
public class L2ServerModel implements IL2ServerModel {
	private static final Logger LOG = Logger.getLogger(L2ServerModel.class);

	/**
	 * The instrument.
	 */
	final ICoreInstrument instrument;

	/**
	 * Whether this instrument is in the process of being initialised or not
	 */
	protected boolean isInitialising = true;

	/**
	 * The finite state machine
	 */
	public IFSMModel fsm;

	/*
	 * Whether or not this model has finished shutting down
	 */
	private boolean shutdown = false;

	/**
	 * This is the {@link SleepStatus} of an instrument and indicates whether it
	 * is currently sleeping or not.
	 */
	private SleepStatus sleepStatus = SleepStatus.AWAKE;

	/**
	 * Local copy of the instrument description, set by initialize and by a successful
	 * writeDescriptionToLogger and set back to null by instrumentLost and tearDownUI. Getters such
	 * as getModel and getSerialID prefer it and fall back to the instrument while it is null.
	 * getLoggingEndTime, getLoggingSamplingPeriod, getLoggingStartTime and hasRS232Streaming read
	 * it without a null check, so they need it set.
	 */
	protected L2Description description;

	/**
	 * No FSM is created here: fsm stays null until instrumentFound, and isInitialising starts
	 * true.
	 */
	public L2ServerModel(ICoreInstrument instrument) {
		super();
		this.instrument = instrument;
	}

	/**
	 * Empties the instrument's streaming buffer and, when an FSM exists, its fetching buffer, so
	 * samples gathered before this call are not returned by later streamed or fetched reads.
	 */
	@Override
	public void clearStreamingBuffer() {
		instrument.clearStreamingBuffer();
		if (fsm != null) {
			fsm.clearFetchingBuffer();
		}
	}

	/**
	 * Builds the property map sent with instrumentAdded from the getters below. On a fresh model,
	 * before initialize has copied a description, fields such as serviceName, model, serialID and
	 * flavour come from the instrument itself.
	 */
	protected HashMap<String, Object> createInstrumentMap() {
		HashMap<String, Object> instrumentInfo = new HashMap<String, Object>();
		instrumentInfo.put("serviceName", getServiceName());
		instrumentInfo.put("serialID", getSerialID());
		instrumentInfo.put("model", getModel());
		instrumentInfo.put("firmware", getFirmwareVersion());
		instrumentInfo.put("firmwareType", getFirmwareType());
		instrumentInfo.put("isDeveloperVersion", isDeveloperVersion());
		instrumentInfo.put("isSupported", isSupported());
		instrumentInfo.put("isSimulated", isSimulated());
		instrumentInfo.put("instrumentSleepStatus", getInstrumentSleepStatus());
		instrumentInfo.put("isInitialising", isInitialising());
		instrumentInfo.put("isNetworked", isConnectedViaNetwork());
		instrumentInfo.put("flavour", getFlavour());
		instrumentInfo.put("instrumentName", getInstrumentName());
		return instrumentInfo;
	}

	/**
	 * Only tears the model down through instrumentLost, and only once: after instrumentLost or
	 * tearDownUI has set shutdown, the call just logs.
	 */
	public void createNewServerClientChannel() {
		LOG.info("Stopping old serverClient channel and creating a new one.");
		if (!shutdown) {
			instrumentLost();
		}
	}

	@Override
	public boolean didDownloadFail() {
		return instrument.didDownloadFail();
	}

	@Override
	public void deleteAllChannels() throws InstrCommException {
		instrument.deleteAllChannels();
	}

	@Override
	public void factoryResetInstrument() throws InstrCommException {
		instrument.factoryResetInstrument();
	}

	/**
	 * Wakes the instrument before the erase command. Parameter failures are reported as a warning
	 * and other communication failures as an error; unlike sampleAllChannels, neither case marks
	 * the instrument lost.
	 */
	@Override
	public void eraseMemory() throws RBRFatalException, RBRWarningException, RBRErrorException {
		instrumentWokenUp();

		try {
			instrument.eraseMemory();
		} catch (InstrCommParameterException e) {
			LOG.error(e.getMessage());
			throw new RBRWarningException(e.getMessage());
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	@Override
	public String getContainerKey() {
		return instrument.getContainerKey();
	}

	@Override
	public int getCurrentInterrogationAddress() {
		return instrument.getCurrentInterrogationAddress();
	}

	@Override
	public L2Description getDescription() {
		return instrument.getDescription();
	}

	/**
	 * Returns the DNS-SD resource type that this
	 * instrument was discovered with
	 *
	 * @return The dnssd resource
	 */
	public String getDNSSDResource() {
		return "_rbrlogger2._tcp";
	}

	@Override
	public List<String> getDeployments() {
		return instrument.getDeployments();
	}

	/**
	 * Progress comes straight from the instrument. A communication failure is logged and rethrown
	 * as a warning, and the model stays connected.
	 */
	@Override
	public final double getDownloadProgress() throws RBRWarningException {
		try {
			return instrument.getDownloadProgress();
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			throw new RBRWarningException(e.getMessage());
		}
	}

	@Override
	public final int getDownloadSecondsRemaining() throws RBRWarningException {
		try {
			return instrument.getDownloadSecondsRemaining();
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			throw new RBRWarningException(e.getMessage());
		}
	}

	@Override
	public String getErrorMessage() {
		return instrument.getErrorMessage();
	}

	@Override
	public List<AbstractFEModule> getChannelModuleList() {
		return instrument.getChannelModuleList();
	}

	@Override
	public List<AbstractFEModule> getPhysicalModuleList() {
		return instrument.getPhysicalModuleList();
	}

	/**
	 * Returns an empty array while no FSM exists; otherwise it asks the FSM, passing 0 as the
	 * second argument.
	 */
	@Override
	public final Object[] getFetchedData(long lastDataSent) {
		if (fsm == null)
			return new Object[0];
		return fsm.getFetchedData(lastDataSent, 0);
	}

	/**
	 * Prefers the local description copy and falls back to the instrument while it is null, the
	 * same pattern used by getFlavour, getModel, getSerialID, getServiceName,
	 * isConnectedViaNetwork, isDeveloperVersion and isSimulated.
	 */
	public final FirmwareType getFirmwareType() {
		if (description == null) {
			return instrument.getFirmwareType();
		}
		return description.getFirmwareType();
	}

	public final FirmwareVersion getFirmwareVersion() {
		return instrument.getFirmwareVersion();
	}

	public final L2Flavour getFlavour() {
		if (description == null) {
			return instrument.getFlavour();
		}
		return description.getFlavour();
	}

	@Override
	public IFSMModel getFSM() {
		return fsm;
	}

	/**
	 * Unlike getMemoryUsed(), which returns the FSM's figure, this wakes the instrument if needed
	 * and asks the hardware directly.
	 */
	public long getHWMemoryUsed() throws InstrCommException {
		instrumentWokenUp();
		return instrument.getMemoryUsed();
	}

	protected ICoreInstrument getInstrument() {
		return instrument;
	}

	public String getInstrumentName() {
		return instrument.getInstrumentName();
	}

	/**
	 * Returns the {@link SleepStatus} of the instrument.
	 *
	 * @return SleepStatus {@link SleepStatus}
	 */
	public SleepStatus getInstrumentSleepStatus() {
		return sleepStatus;
	}

	/**
	 * Throws a fatal exception rather than returning null before instrumentFound has created the
	 * FSM or after teardown has dropped it.
	 */
	@Override
	public InstrumentState getInstrumentState() throws RBRFatalException {
		if (fsm == null) {
			throw new RBRFatalException("FSM is shutdown");
		}
		return fsm.getInstrumentState();
	}

	@Override
	public final long getLastHeardFrom() {
		return instrument.getLastHeardFrom();
	}

	@Override
	public final long getLastSpokenTo() {
		return instrument.getLastSpokenTo();
	}

	@Override
	public Link getLink() {
		return instrument.getLink();
	}

	/**
	 * Reads the logging flag from the hardware state. A communication failure is logged and may
	 * mark the instrument lost before the same exception is rethrown to the caller.
	 */
	protected final boolean getLoggingEnabledHW_internal() throws InstrCommException {
		instrumentWokenUp();
		try {
			InstrumentState is = instrument.getInstrumentState();
			return is.isEnabled();
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			instrumentLostOnCommandFailure();
			throw e;
		}
	}

	/**
	 * Reads the local description without a null check, so it requires initialize or
	 * writeDescriptionToLogger to have set it, with no teardown since.
	 */
	@Override
	public long getLoggingEndTime() {
		return description.getLoggingEndTime();
	}

	@Override
	public int getLoggingSamplingPeriod() {
		return description.getLoggingSamplingPeriod();
	}

	public long getLoggingStartTime() {
		return description.getLoggingStartTime();
	}

	public int getMemoryHeaderLength() {
		return instrument.getMemoryHeaderLength();
	}

	/**
	 * Returns 0 when no FSM exists instead of throwing; otherwise it returns the FSM's value, with
	 * no hardware access here.
	 */
	@Override
	public long getMemoryUsed() throws RBRFatalException, RBRErrorException {
		return Optional.ofNullable(fsm).map(IFSMModel::getMemoryUsed).orElse(0L);
	}

	@Override
	public long getMemoryUsed(DownloadDatasetType datasetType) throws InstrCommException {
		instrumentWokenUp();
		return instrument.getMemoryUsed(datasetType);
	}

	@Override
	public final String getModel() {
		if (description == null) {
			return instrument.getModel();
		}
		return description.getModelName();
	}

	@Override
	public final String getPort() {
		return instrument.getPort();
	}

	@Override
	public final String getSerialID() {
		if (description == null) {
			return instrument.getSerialID();
		}
		return description.getSerialID();
	}

	public String getServiceName() {
		if (description == null) {
			return instrument.getSimpleInstrumentIdentifier();
		}
		return description.getServiceName();
	}

	/**
	 * Asks the instrument directly, unlike getInstrumentState, which reads the FSM.
	 */
	@Override
	public InstrumentState getState() throws InstrCommException {
		return instrument.getInstrumentState();
	}

	/**
	 * The public entry passes 0 as the second argument; the private overload returns an empty
	 * array for any other value.
	 */
	@Override
	public final Sample[] getStreamedData(long lastDataSent) {
		return getStreamedData(lastDataSent, 0);
	}

	/**
	 * Drains the instrument's streaming buffer and returns the samples from the first one stamped
	 * after lastDataSent onward. The copy, the search and the removal all happen while holding the
	 * buffer's monitor.
	 */
	private final Sample[] getStreamedData(long lastDataSent, int i) {
		if (i != 0) {
			return new Sample[0];
		}
		FixedLengthFIFO<Sample> streamingBuffer = null;
		streamingBuffer = instrument.getStreamingBuffer();
		// An empty buffer returns at once without locking; samples added after this check are
		// handled under the lock below.
		int size = streamingBuffer.size();
		if (size == 0) {
			return new Sample[0];
		}
		synchronized (streamingBuffer) {
			int sampleIndex = -1;
			Sample[] tmp;
			// At 3600 or more buffered samples, one fewer is copied. With 4000 samples, tmp holds
			// the first 3999 and the last sample stays in the buffer after the removal loop.
			if (streamingBuffer.size() < 3600) {
				tmp = new Sample[streamingBuffer.size()];
			} else {
				tmp = new Sample[streamingBuffer.size() - 1];
			}
			for (int index = 0; index < tmp.length; index++) {
				tmp[index] = streamingBuffer.get(index);
			}
			// Finds the first copied sample whose timestamp is greater than lastDataSent. The
			// search stops there, and everything from that index on is returned, whatever its
			// timestamp.
			for (int index = 0; index < tmp.length; index++) {
				long timeStamp = tmp[index].getTimestamp();
				if (timeStamp > lastDataSent) {
					sampleIndex = index;
					break;
				}
			}
			// When no sample is newer, nothing is returned. The copied samples stay in the buffer,
			// because the removal loop is not reached.
			if (sampleIndex == -1) {
				LOG.debug("getStreamedData: no new data - returning nothing");
				return new Sample[0];
			}
			// The result runs from sampleIndex to the end of tmp. For example, with tmp.length 10
			// and sampleIndex 4 it holds the six samples at positions 4 to 9.
			Sample[] tempData = streamingBuffer.subList(sampleIndex, tmp.length).toArray(new Sample[tmp.length - sampleIndex]);
			// Calls remove once per copied sample, so samples at or before lastDataSent are
			// dropped along with the returned ones. With 10 copied and sampleIndex 4, all 10 are
			// removed and 6 are returned.
			for (int index = tmp.length; index > 0; index--) {
				streamingBuffer.remove();
			}
			return tempData;
		}
	}

	/**
	 * Throws an error rather than returning a value when no FSM exists.
	 */
	@Override
	public long getTime() throws RBRErrorException {
		if (fsm == null) {
			throw new RBRErrorException("FSM object is null");
		}
		return fsm.getTime();
	}

	/**
	 * Returns the time of the last streamed value.
	 *
	 * @return long timeStamp of last streamed value.
	 */
	@Override
	public long getTimeOfLastStreamedSample() {
		return instrument.getTimeOfLastStreamedSample();
	}

	/**
	 * Makes sure the string representation on the displayed power has been
	 * updated
	 *
	 * @return The power formatted in a string
	 * @throws InstrCapabilityUnsupportedException
	 */
	@Override
	public Map<String, String> getUpdatedPowerInformation() throws InstrCapabilityUnsupportedException, InstrCommException {
		if (fsm == null) {
			throw new InstrCommException("FSM is null");
		} else {
			return fsm.getUpdatedPowerInformation();
		}
	}

	/**
	 * Reads the local description without a null check, whereas hasUSBStreaming returns false when
	 * it is null.
	 */
	boolean hasRS232Streaming() {
		return description.hasRS232Streaming();
	}

	boolean hasUSBStreaming() {
		if (description == null) {
			return false;
		}
		return description.hasUSBStreaming();
	}

	/**
	 * Builds and starts a new FSM that holds this model, then broadcasts instrumentAdded with the
	 * property map to every registered listener. For an unsupported instrument, isInitialising is
	 * cleared before the map is built, so the map reports initialisation as finished.
	 */
	@Override
	public void instrumentFound() throws InstrCommException {
		fsm = new L2FSMModel(this);
		((L2FSMModel) fsm).start();
		if (!isSupported()) {
			isInitialising = false;
		}
		for (IServerBroadcastEventListener listener : ServerEvent.getListenerManager().getListeners()) {
			listener.instrumentAdded(this, createInstrumentMap());
		}
	}

	/**
	 * Teardown after a failed command. It is skipped when the model is already shut down, and also
	 * while the instrument's transport is held by sensor passthrough, so failures in passthrough
	 * mode do not remove the instrument.
	 */
	private void instrumentLostOnCommandFailure() {
		if (shutdown) {
			return;
		}

		if (instrument != null && instrument.isTransportHeldByPassthrough()) {
			LOG.warn("Ignoring command failure while the transport is in sensor passthrough mode");
			return;
		}

		instrumentLost();
	}

	/**
	 * Sets shutdown first, so isConnected and instrumentLostOnCommandFailure stop acting on this
	 * model. Listeners are told before description is cleared, so getServiceName still returns the
	 * description's name rather than the instrument's fallback identifier.
	 */
	@Override
	public void instrumentLost() {
		shutdown = true;
		// The logged gap is in milliseconds since the last response: a last response at 1000 and a
		// current time of 4500 logs 3500ms. A value of 0 or less means no response time is known.
		long lastHeardFrom = instrument != null ? instrument.getLastHeardFrom() : 0;
		if (lastHeardFrom > 0) {
			LOG.info(String.format("Instrument lost: disconnect detected %dms after last response", System.currentTimeMillis() - lastHeardFrom));
		} else {
			LOG.info("Instrument lost: disconnect detected (no last-response timestamp available)");
		}
		LOG.info("..Cleaning up server");
		for (IServerBroadcastEventListener listener : ServerEvent.getListenerManager().getListeners()) {
			listener.instrumentRemoved(getServiceName());
		}

		// The FSM is shut down and dropped, so later FSM-facing calls take their null-fsm
		// branches.
		if (fsm != null) {
			fsm.shutdown();
			fsm = null;
		}

		// isSimulated still reads the description here, because it is nulled only afterwards.
		// Simulated instruments are not sent stopDownload or shutdown.
		if (instrument != null && !isSimulated()) {
			instrument.stopDownload();
			instrument.shutdown();
		}
		description = null;
	}

	/**
	 * Sends a wake-up only when at least 9000 ms have passed since the last command: last spoken
	 * to 10000 ms ago triggers wakeUp, 5000 ms ago does not. Any sleep status other than AWAKE is
	 * reset to AWAKE and logged.
	 */
	protected void instrumentWokenUp() {
		long now = System.currentTimeMillis();
		if (now - getLastSpokenTo() >= 9000L) {
			instrument.wakeUp();
		}

		if (!getInstrumentSleepStatus().equals(SleepStatus.AWAKE)) {
			setInstrumentSleepStatus(SleepStatus.AWAKE);
			LOG.warn("Instrument has been woken up again");
		}
	}

	/**
	 * After shutdown this answers false without touching the hardware. Otherwise it wakes the
	 * instrument if needed, and when the instrument reports no connection it may tear the model
	 * down before returning false.
	 */
	@Override
	public boolean isConnected() {
		if (shutdown) {
			return false;
		}
		instrumentWokenUp();
		if (!instrument.isConnected()) {
			LOG.error("INSTRUMENT NOT CONNECTED");
			instrumentLostOnCommandFailure();
			return false;
		}
		return true;
	}

	public final boolean isConnectedViaNetwork() {
		if (description == null) {
			return instrument.isConnectedViaNetwork();
		}
		return description.isConnectedViaNetwork();
	}

	public final boolean isDeveloperVersion() {
		if (description == null) {
			return instrument.isDeveloperVersion();
		}
		return description.isDeveloperVersion();
	}

	@Override
	public boolean isDownloading() {
		return instrument.isDownloading();
	}

	boolean isErasingMemory() {
		return instrument.isErasingMemory();
	}

	/**
	 * Reports false when no FSM exists.
	 */
	@Override
	public boolean isFetching() {
		if (fsm == null || !fsm.isFetching())
			return false;
		return true;
	}

	/**
	 * Checks if fsm's fetch and update threads are paused.
	 *
	 * @return
	 * true: paused
	 * false: not paused
	 */
	@Override
	public boolean isFsmPaused() {
		if (fsm == null || !fsm.isPaused()) {
			return false;
		}
		return true;
	}

	/**
	 * Has a side effect: an unsupported instrument clears isInitialising here, which for supported
	 * instruments only initialize does.
	 */
	@Override
	public boolean isInitialising() {
		if (!isSupported()) {
			isInitialising = false;
		}
		return isInitialising;
	}

	@Override
	public boolean isInterrogatingFEModules() {
		return instrument.isInterrogatingFEModules();
	}

	/**
	 * Reports false when no FSM exists, so a torn-down model reads as not logging;
	 * getLoggingEnabledHW_internal asks the hardware instead.
	 */
	@Override
	public final boolean isLoggingEnabled() {
		if (fsm == null) {
			return false;
		}
		return fsm.isLoggingEnabled();
	}

	/**
	 * Checks the instrument's own description through getDescription, returning false when that is
	 * null, rather than the local copy used by isUSBStreamingEnabled.
	 */
	@Override
	public boolean isRS232StreamingEnabled() {
		if (getDescription() == null || !getDescription().isRS232StreamingEnabled()) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public final boolean isSimulated() {
		if (description == null) {
			return instrument.isSimulated();
		}
		return description.isSimulated();
	}

	@Override
	public boolean isSupported() {
		return instrument.isSupported();
	}

	@Override
	public boolean isUpdatingFirmware() {
		return instrument.isUpgradingFirmware();
	}

	@Override
	public boolean isUSBStreamingEnabled() {
		if (description == null || !description.isUSBStreamingEnabled()) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean isVirgin() {
		return instrument.isVirgin();
	}

	@Override
	public void openAttitudeSelfCalibrationUtility(int address) {
		instrument.openAttitudeSelfCalibrationUtility(address);
	}

	/**
	 * The wakeUp argument is not read, so this behaves like pauseFetching().
	 */
	public void pauseFetching(boolean wakeUp) {
		if (fsm != null)
			fsm.pauseFetching();
	}

	@Override
	public Map<String, String> readPowerInformation() throws InstrCommException {
		return instrument.readPowerStatusInformation();
	}
	
	@Override
	public void readStreamingData() {
		instrument.readStreamingData();
	}

	@Override
	public void reboot() throws InstrCommException {
		instrument.reboot();
	}

	@Override
	public void rebootRT() throws InstrCommException {
		instrument.reboot(true);
	}

	@Override
	public boolean resetBatteryCounter() throws InstrCommException {
		return instrument.resetBatteryCounter();
	}

	/**
	 * After the details are reread from the instrument, the FSM, if present, refreshes its state.
	 */
	@Override
	public void readLoggerDetails() throws InstrCommException {
		instrument.readLoggerDetails();
		if (fsm != null) {
			fsm.updateInstrumentState();
		}
	}

	@Override
	public void restoreConfiguration() throws InstrCommException {
		instrument.restoreConfiguration();
	}

	/**
	 * A busy instrument gives a warning. Other communication failures may mark the instrument lost
	 * and become fatal. A missing calibration becomes an error without a log entry.
	 */
	@Override
	public final Sample sampleAllChannels() throws RBRWarningException, RBRFatalException, RBRErrorException {
		try {
			instrumentWokenUp();
			return instrument.sampleAllChannels();
		} catch (InstrCommBusyException e) {
			LOG.error(e.getMessage());
			throw new RBRWarningException(e.getMessage());
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			instrumentLostOnCommandFailure();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrNotCalibratedException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Communication failures become an error. The instrument is not woken first and the FSM is not
	 * involved.
	 */
	@Override
	public boolean setCalibrationCoefficients(IL2Calibration[] calibrations) throws RBRErrorException {
		try {
			return instrument.setCalibrationCoefficients(calibrations);
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	@Override
	public void setGain(int channelIndex, String gainString) throws InstrCommException {
		instrument.setGain(channelIndex, gainString);
	}

	/**
	 * Set the {@link SleepStatus} of the instrument model. 
	 *
	 * @param sleepStatus {@link SleepStatus}
	 */
	private void setInstrumentSleepStatus(SleepStatus sleepStatus) {
		this.sleepStatus = sleepStatus;
	}

	/**
	 * When disabling, the FSM is paused before the command; in both directions its state is
	 * refreshed afterwards and the deployment thumbprint is recalculated. A busy instrument only
	 * raises an error, while other communication failures refresh the FSM state before the error
	 * is thrown.
	 */
	@Override
	public void setLoggingEnabled(boolean enabled) throws RBRErrorException, RBRFatalException {
		instrumentWokenUp();
		try {
			if (!enabled && fsm != null) {
				fsm.pause();
			}
			instrument.setLoggingEnabled(enabled);
			if (fsm != null)
				fsm.updateInstrumentState();
			instrument.calculateDeploymentThumbprint();
		} catch (InstrCommBusyException e) {
			LOG.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			if (fsm != null)
				fsm.updateInstrumentState();
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * The streaming buffers are cleared only after the format command returns, so samples buffered
	 * before the change are dropped. A command that throws leaves them untouched.
	 */
	@Override
	public boolean setOutputFormat(L2OutputFormat format) throws RBRErrorException {
		try {
			boolean ret = instrument.setOutputFormat(format);
			clearStreamingBuffer();
			return ret;
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	@Override
	public boolean setPartNumber(String partNumber) {
		return instrument.setPartNumber(partNumber);
	}

	@Override
	public boolean setWifiTimeout(int timeoutSeconds) throws RBRErrorException {
		try {
			return instrument.setWifiTimeout(timeoutSeconds);
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	@Override
	public boolean setWifiCommandTimeout(int commandTimeout) throws RBRErrorException {
		try {
			return instrument.setWifiCommandTimeout(commandTimeout);
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	@Override
	public String sendTerminalCommand(String commandTag) {
		return instrument.sendTerminalCommand(commandTag);
	}

	@Override
	public String sendTerminalCommand(String commandTag, boolean needsUnlock) {
		return instrument.sendTerminalCommand(commandTag, needsUnlock);
	}

	/**
	 * The FSM's clock is set only after the instrument accepts the time; a false reply is returned
	 * as false with the FSM unchanged. A busy instrument gives an error, other communication
	 * failures may mark the instrument lost and become fatal, and an illegal argument gives a
	 * warning.
	 */
	@Override
	public boolean setTime(long now) throws RBRFatalException, RBRWarningException, RBRErrorException {
		instrumentWokenUp();
		try {
			if (instrument.setTime(now)) {
				if (fsm != null) {
					fsm.setTime(now);
				}
			} else {
				return false;
			}
		} catch (InstrCommBusyException e) {
			LOG.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			instrumentLostOnCommandFailure();
			throw new RBRFatalException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			LOG.error(e.getMessage());
			throw new RBRWarningException(e.getMessage());
		}
		return true;
	}

	/**
	 * A busy instrument or empty memory gives an error. Other communication failures may mark the
	 * instrument lost and become fatal.
	 */
	@Override
	public final void startDownload(DownloadProperties downloadProperties) throws RBRErrorException, RBRFatalException {
		instrumentWokenUp();
		try {
			instrument.startDownload(downloadProperties);
		} catch (InstrCommBusyException e) {
			LOG.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			instrumentLostOnCommandFailure();
			throw new RBRFatalException(e.getMessage());
		} catch (InstrMemoryEmptyException e) {
			LOG.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	@Override
	public void startFetching() {
		if (fsm != null) {
			fsm.startFetching();
		}
	}

	/**
	 * For an unsupported instrument, listeners get instrumentFinishedInitialisation with false and
	 * no description is copied. Otherwise the instrument's description is copied into the local
	 * field. The finally block clears isInitialising and reports true to listeners even when
	 * reading the description, state or time throws.
	 */
	@Override
	public void initialize() throws InstrCommException {
		if (!isSupported()) {
			isInitialising = false;
			for (IServerBroadcastEventListener listener : ServerEvent.getListenerManager().getListeners()) {
				listener.instrumentFinishedInitialisation(getServiceName(), false);
			}
			return;
		}
		try {
			description = instrument.getDescription().copy();
			// The battery figure is updated from the FSM's memory usage only when the description
			// has that capability, the instrument is not logging and an FSM exists. getState here
			// queries the hardware.
			if (description.hasRemainingBatteryCapacityCapability() && !getState().isLogging() && fsm != null) {
				description.updateBatteryUsedFromLastDeployment(fsm.getMemoryUsed());
			}
			// The FSM clock is seeded from the instrument's time, which is read here by a hardware
			// call.
			if (fsm != null)
				fsm.setTime(instrument.getTime());
		} finally {
			isInitialising = false;
			LOG.debug("Instrument finished initialising");
			for (IServerBroadcastEventListener listener : ServerEvent.getListenerManager().getListeners()) {
				listener.instrumentFinishedInitialisation(getServiceName(), true);
			}
		}
	}

	/**
	 * Calls cancelDownload on the instrument, whereas instrumentLost calls stopDownload on it.
	 */
	@Override
	public final void stopDownload() {
		instrument.cancelDownload();
	}

	@Override
	public void stopFetching() {
		if (fsm != null) {
			fsm.stopFetching();
		}
	}

	@Override
	public void storeConfiguration() throws InstrCommException {
		instrument.storeConfiguration();
	}

	@Override
	public void pauseFetching() {
		if (fsm != null) {
			fsm.pauseFetching();
		}
	}

	@Override
	public void pauseFsm() {
		if (fsm != null) {
			fsm.pause();
		}
	}

	@Override
	public void resumeFetching() {
		if (fsm != null) {
			fsm.resumeFetching();
		}
	}

	/**
	 * Asks the FSM to refresh its state, the same call used after commands elsewhere; nothing else
	 * is resumed here.
	 */
	@Override
	public void resumeFsm() {
		if (fsm != null) {
			fsm.updateInstrumentState();
		}
	}

	@Override
	public boolean isFetchingPaused() {
		return fsm != null && fsm.isFetchingPaused();
	}

	@Override
	public void switchRTToCustomerMode() throws InstrCommException {
		instrument.switchRTToCustomerMode();
	}

	@Override
	public void switchRTToFactoryMode() throws InstrCommException {
		instrument.switchRTToFactoryMode();
	}

	/**
	 * Uses the same mapping as setTime: busy gives an error, other communication failures may mark
	 * the instrument lost and become fatal, and an illegal argument gives a warning.
	 */
	@Override
	public boolean syncTime(ClockSync clockSyncType) throws RBRFatalException, RBRWarningException, RBRErrorException {
		instrumentWokenUp();
		try {
			return instrument.syncTime(clockSyncType);
		} catch (InstrCommBusyException e) {
			LOG.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			instrumentLostOnCommandFailure();
			throw new RBRFatalException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			LOG.error(e.getMessage());
			throw new RBRWarningException(e.getMessage());
		}
	}

	/**
	 * Like instrumentLost, but it leaves the instrument running: it broadcasts instrumentRemoved,
	 * shuts down the FSM and clears the description without stopping a download or shutting the
	 * instrument down. Listeners again get the service name before the description is cleared.
	 */
	@Override
	public void tearDownUI() {
		shutdown = true;
		LOG.info("..Cleaning up server");
		for (IServerBroadcastEventListener listener : ServerEvent.getListenerManager().getListeners()) {
			listener.instrumentRemoved(getServiceName());
		}

		if (fsm != null) {
			fsm.shutdown();
			fsm = null;
		}
		description = null;
	}

	@Override
	public boolean updateFeBusRecovery(FeBusRecovery wanted) throws InstrCommException {
		return instrument.updateFeBusRecovery(wanted);
	}

	@Override
	public void updateParameters(L2Parameters parameters) throws InstrCommException {
		instrument.updateParameters(parameters);
	}

	@Override
	public int[] updateChannelStatus() throws InstrCommException {
		return instrument.updateChannelStatus();
	}

	/**
	 * Updates the CPU firmware of the instrument by passing the byte-array
	 * to the instrument object.
	 *
	 * @param bytes
	 * 	The byte-wise firmware image
	 * @throws InterruptedException
	 * @throws IOException
	 */
	@Override
	public void updateCpuFirmware(byte[] bytes) throws InterruptedException, IOException {
		instrument.updateCpuFirmware(bytes);
	}

	/**
	 * Updates the CPU firmware of the instrument.
	 *
	 * @param firmwareImage
	 *            The image to load
	 * @throws InterruptedException
	 * @throws IOException
	 */
	@Override
	public void updateCPUFirmware(FirmwareImage firmwareImage) throws InterruptedException, IOException {
		instrument.updateCPUFirmware(firmwareImage);
	}

	/**
	 * Updates the firmware of the specified module
	 *
	 * @param address
	 *            the module address
	 * @param firmwareImage
	 *            the image to load
	 * @throws InterruptedException
	 * @throws IOException I/O
	 */
	@Override
	public void updateModuleFirmware(int address, FirmwareImage firmwareImage) throws InterruptedException, IOException {
		instrument.updateModuleFirmware(address, firmwareImage);
	}

	/**
	 * Wraps communication failures in an error whose message adds a prefix; unlike updateSensors,
	 * nothing is logged.
	 */
	@Override
	public boolean updateSensor(IL2Sensor sensor) throws RBRInstrumentException {
		try {
			return instrument.updateSensor(sensor);
		} catch (InstrCommException e) {
			throw new RBRErrorException("Failed to update sensor: " + e.getMessage());
		}
	}

	@Override
	public boolean updateSensors(IL2Sensor[] sensors) throws RBRErrorException {
		try {
			return instrument.updateSensors(sensors);
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	@Override
	public boolean wasDownloadCanceled() {
		return instrument.wasDownloadCanceled();
	}

	/**
	 * Wakes the instrument, pauses the FSM and sets its state to DISABLED_CONFIGURING before
	 * writing, then refreshes it afterwards. On success, a copy of the written description
	 * replaces the local one. An illegal argument is fatal, a parameter failure gives a warning
	 * and other communication failures give an error; none of these marks the instrument lost.
	 */
	@Override
	public boolean writeDescriptionToLogger(L2Description description) throws RBRFatalException, RBRWarningException, RBRErrorException {
		instrumentWokenUp();
		try {
			if (fsm != null) {
				fsm.pause();
				fsm.setInstrumentState(L2State.DISABLED_CONFIGURING);
			}
			boolean success = instrument.writeDescriptionToLogger(description);
			if (success) {
				this.description = description.copy();
			}
			if (fsm != null) {
				fsm.updateInstrumentState();
			}
			return success;
		} catch (RBRIllegalArgumentException e) {
			LOG.error(e.getMessage());
			throw new RBRFatalException(e.getMessage());
		} catch (InstrCommParameterException e) {
			LOG.error(e.getMessage());
			throw new RBRWarningException(e.getMessage());
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		} finally {
			// Refresh the fsm again when streaming, for ODO sensors, or in factory or developer mode.
			try {
				// Here description is the parameter, which shadows the field. getState asks the
				// hardware, and its communication failure is only logged, so an exception already
				// leaving the try block is not replaced by it.
				if ((fsm != null && (getState().isStreaming() || FirmwareType.SENSOR_ODO.equals(description.getFirmwareType()) || RuntimeOptions.isFactory() || RuntimeOptions.isDeveloper()))) {
					fsm.updateInstrumentState();
				}
			} catch (InstrCommException e) {
				LOG.error(e.getMessage());
			}
		}
	}

	/**
	 * Unlike writeDescriptionToLogger, this does not wake the instrument, touch the FSM or update
	 * the local description; only the exception mapping is the same.
	 */
	@Override
	public boolean writeFactoryDescriptionToLogger(L2Description description) throws RBRFatalException, RBRWarningException, RBRErrorException {
		try {
			return instrument.writeFactoryDescriptionToLogger(description);
		} catch (RBRIllegalArgumentException e) {
			LOG.error(e.getMessage());
			throw new RBRFatalException(e.getMessage());
		} catch (InstrCommParameterException e) {
			LOG.error(e.getMessage());
			throw new RBRWarningException(e.getMessage());
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	@Override
	public List<AbstractFEModule> getSupportingModuleList() {
		return instrument.getSupportingModuleList();
	}

	/**
	 * The position string returned by the instrument is passed to the FSM through setValvePosition
	 * before being returned.
	 */
	@Override
	public String moveValvePosition(String targetPosition) throws RBRFatalException, RBRWarningException, RBRErrorException {
		try {
			String map3Position = instrument.moveValvePosition(targetPosition);
			if (fsm != null) {
				fsm.setValvePosition(map3Position);
			}
			return map3Position;
		} catch (InstrCommParameterException e) {
			LOG.error(e.getMessage());
			throw new RBRWarningException(e.getMessage());
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Sends the pause to the instrument without informing the FSM, unlike pauseSampling, which
	 * stores the returned state in it.
	 */
	@Override
	public InstrumentState pause() throws InstrCommException {
		return instrument.pauseSampling();
	}

	/**
	 * The state the instrument replies with is pushed into the FSM. A busy instrument becomes an
	 * error directly, while other communication failures refresh the FSM state first.
	 */
	@Override
	public InstrumentState resumeSampling() throws RBRInstrumentException {
		try {
			InstrumentState is = instrument.resumeSampling();
			if (fsm != null) {
				fsm.setInstrumentState(is);
			}
			return is;
		} catch (InstrCommBusyException e) {
			LOG.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			if (fsm != null)
				fsm.updateInstrumentState();
			throw new RBRErrorException(e.getMessage());
		}
	}

	@Override
	public InstrumentState pauseSampling() throws RBRInstrumentException {
		try {
			InstrumentState is = instrument.pauseSampling();
			if (fsm != null) {
				fsm.setInstrumentState(is);
			}
			return is;
		} catch (InstrCommBusyException e) {
			LOG.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			if (fsm != null)
				fsm.updateInstrumentState();
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * The get methods for valve and UV antifouling values query the instrument and may throw. The
	 * matching read methods below return the FSM's values, with null or 0 when no FSM exists.
	 */
	@Override
	public String getValvePosition() throws InstrCommException {
		return instrument.readValvePosition();
	}

	@Override
	public long getValveTimeToEpisode() throws InstrCommException {
		return instrument.readValveTimeToEpisode();
	}

	@Override
	public long getUVAntifoulingTimeToEpisode() throws InstrCommException {
		return instrument.readUVAntifoulingTimeToEpisode();
	}

	@Override
	public long getUVAntifoulingOperatingTime() throws InstrCommException {
		return instrument.readUVAntifoulingOperatingTime();
	}

	@Override
	public String readValvePosition() {
		return fsm != null ? fsm.readValvePosition() : null;
	}

	@Override
	public long readValveTimeToEpisode() {
		return fsm != null ? fsm.readValveTimeToEpisode() : 0;
	}

	@Override
	public long readUVAntifoulingTimeToEpisode() {
		return fsm != null ? fsm.readUVAntifoulingTimeToEpisode() : 0;
	}

	@Override
	public long readUVAntifoulingOperatingTime() {
		return fsm != null ? fsm.readUVAntifoulingOperatingTime() : 0;
	}

	@Override
	public String getUVAntifoulingStatus() throws InstrCommException {
		return instrument.readUVAntifoulingStatus();
	}

	@Override
	public String readUVAntifoulingStatus() {
		return fsm != null ? fsm.readUVAntifoulingStatus() : null;
	}

	/**
	 * On success the new status is passed to the FSM. Parameter failures give a warning and other
	 * communication failures an error.
	 */
	@Override
	public String switchUVAntifoulingLeds(boolean on) throws RBRInstrumentException {
		try {
			String newStatus = instrument.switchUVAntifoulingLeds(on);
			if (fsm != null) {
				fsm.setUVAntifoulingStatus(newStatus);
			}

			return newStatus;
		} catch (InstrCommParameterException e) {
			LOG.error(e.getMessage());
			throw new RBRWarningException(e.getMessage());
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Only an instrument that is an OptodeModel instance handles bleaching; any other instrument
	 * gets false without a command being sent.
	 */
	@Override
	public boolean enableBleaching(boolean enable) {
		if (instrument instanceof OptodeModel) {
			return ((OptodeModel) instrument).setOptodeModelBleachingStatus(enable);
		}
		return false;
	}

	@Override
	public boolean isBleachingEnabled() throws InstrCommException {
		if (instrument instanceof OptodeModel) {
			return ((OptodeModel) instrument).readOptodeModelBleachingStatus();
		}
		return false;
	}

	/**
	 * Builds a configuration for the address and type, then reads each table id from last to
	 * first, feeding the bytes in and sending a progress event after each. A missing table stops
	 * the read with an error. Progress uses integer division: with four ids, the events report 25,
	 * 50, 75 and 100 percent as i runs from 3 down to 0.
	 */
	@Override
	public JsonNode getConfigurationAsNode(int address, ConfigurationTableType itemType) throws RBRErrorException,
			RBRIllegalArgumentException {
		Configuration configuration = ConfigurationTableFactory.of(address, itemType);
		for (int i = itemType.getIds().length - 1; i >= 0; i--) {
			int position = itemType.getIds()[i];
		
			char[] data = instrument.readFEConfigurationTable(address, position);
			if (data == null) {
				throw new RBRErrorException(String.format("Configuration table %d is not present on address %d", position, address));
			}
		
			configuration.setBytes(data, position);
			DownloadProgressUpdateEvent progressUpdate = new DownloadProgressUpdateEvent(itemType, getSerialID(), 100 - (i * 100 / itemType.getIds().length));
			(new EventManager()).send(progressUpdate.getTopic(), progressUpdate);
		}
		return configuration.toJsonNode();
	}

	@Override
	public boolean unlockFromTerminal() {
		return instrument.unlockFromTerminal();
	}

	/**
	 * Synchronized, so two calls on the same model cannot run at once. For each table id, last to
	 * first, it applies the map, writes that table's bytes to the module and sends a progress
	 * event. With three ids, the progress reads 100 - 2*100/3 = 34, then 67, then 100.
	 */
	@Override
	public synchronized void writeConfigurationFromMap(int address, Map<String, Object> map, ConfigurationTableType itemType) throws InstrCommException,
			RBRIllegalArgumentException {
		Configuration configuration = ConfigurationTableFactory.of(address, itemType);
		for (int i = itemType.getIds().length - 1; i >= 0; i--) {
			int position = itemType.getIds()[i];
			configuration.getBytes(position);
			configuration.set(map);
		
			char[] data = configuration.getBytes(position);
		
			instrument.writeModuleConfigurationToModuleAddress(address, position, data);
		
			EventManager.sync(new DownloadProgressUpdateEvent(itemType,
					getSerialID(),
					100 - (i * 100 / itemType.getIds().length)));
		}
	}
}
