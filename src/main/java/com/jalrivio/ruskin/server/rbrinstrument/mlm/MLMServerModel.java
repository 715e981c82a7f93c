/*
 * Adapts an IRBRMLM instrument to the server's InstrumentServerModel. Almost every method forwards
 * to the instrument and rethrows its communication errors as RBRErrorException, carrying only the
 * message. instrumentFound must run first: it creates the FSMLoggerModel, caches the HEM
 * description that the model, serial, baud, firmware and service-name getters read, seeds the FSM
 * clock from the HEM clock, and announces the instrument to each broadcast listener.
 * instrumentLost reverses this: it announces removal, shuts down and drops the FSM, and for a real
 * instrument shuts it down and sets the instrument field to null. A simulated instrument is
 * neither announced as removed nor shut down.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.data.mlm.ConfigurationProperties;
import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.data.mlm.IMLMReport;
import com.jalrivio.ruskin.data.mlm.MLMTestType;
import com.jalrivio.ruskin.data.mlm.SSMDescription;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.events.mlm.IServerBroadcastEventListener;
import com.jalrivio.ruskin.server.events.mlm.ServerEvent;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger.FSMLoggerModel;

import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Each wrapped failure keeps only its message, so the original exception type and stack trace do
 * not reach callers of this class.
 */
public class MLMServerModel implements InstrumentServerModel {

	/**
	 * Logs each value placed in the announcement map, and the caller of instrumentLost.
	 */
	private static final Logger LOG = Logger.getLogger(MLMServerModel.class);

	/**
	 * Public and reassignable; instrumentLost sets it to null for a non-simulated instrument, so
	 * forwarding calls made after that point have no target.
	 */
	public IRBRMLM instrument;

	/**
	 * Set to true in the constructor and never changed; isKeptAwake reports it.
	 */
	private final boolean iskeptawake;

	/**
	 * Decided once in the constructor by the runtime type of the instrument; it controls whether
	 * instrumentLost broadcasts removal and shuts the instrument down.
	 */
	private boolean issimulated;

	/**
	 * Alias of this; it is the object handed to listeners in instrumentAdded.
	 */
	private final MLMServerModel server;

	/**
	 * Null until instrumentFound and null again after instrumentLost; getTime checks for null,
	 * setTime does not.
	 */
	private FSMLoggerModel fsm;

	/**
	 * Snapshot taken in instrumentFound. getHEMBaud, getHEMModel, getHEMSerialID,
	 * getHEMFirmwareVersion and getServiceName read this snapshot rather than the device, so they
	 * need instrumentFound to have run first.
	 */
	private HEMDescription hemDescription;

	/**
	 * Only stores the instrument and flags; no device communication happens until instrumentFound.
	 */
	public MLMServerModel(final IRBRMLM mlm) {
		instrument = mlm;
		iskeptawake = true;
		// An instance of RBRSimulatedMLM marks the model as simulated. Any other type, including a
		// null argument, gives a real instrument.
		if (instrument instanceof RBRSimulatedMLM) {
			issimulated = true;
		} else {
			issimulated = false;
		}
		server = this;
	}

	/**
	 * Together with isPublic returning false, this keeps the advertised service local to this
	 * host.
	 */
	public boolean advertiseOnlyOnLocalHost() {
		return true;
	}

	/**
	 * Passed straight through with no exception translation, unlike most forwarding methods here.
	 */
	public void configureForShipment(ConfigurationProperties properties) {
		instrument.configureForShipment(properties);
	}

	/**
	 * Builds the property map given to each listener in instrumentAdded. Every value except the
	 * sleep status is logged. isSupported is always true, isInitialising is always false and the
	 * sleep status is always AWAKE. The naming values come from the cached HEM description.
	 */
	private HashMap<String, Object> createInstrumentMap() {
		final HashMap<String, Object> map = new HashMap<String, Object>();

		map.put("serviceName", getServiceName());
		LOG.info("serviceName: " + map.get("serviceName"));

		map.put("serialID", getHEMSerialID());
		LOG.info("serialID: " + map.get("serialID"));

		map.put("model", getHEMModel());
		LOG.info("model: " + map.get("model"));

		map.put("firmware", getHEMFirmwareVersion());
		LOG.info("firmware: " + map.get("firmware"));

		map.put("isSupported", isSupported());
		// The value was autoboxed into the map, so it is cast back to Boolean only to log it as
		// the text true or false.
		LOG.info("isSupported: "
				+ (((Boolean) map.get("isSupported")).booleanValue() ? "true"
						: "false"));

		map.put("isSimulated", isSimulated());
		LOG.info("isSimulated: "
				+ (((Boolean) map.get("isSimulated")).booleanValue() ? "true"
						: "false"));

		// The only entry that is not logged.
		map.put("instrumentSleepStatus", getInstrumentSleepStatus());

		map.put("isInitialising", isInitialising());
		LOG.info("isInitialising: "
				+ (((Boolean) map.get("isInitialising")).booleanValue() ? "true"
						: "false"));

		return map;
	}

	/**
	 * DNS-SD service type under which the instrument is advertised.
	 */
	public final String getDNSSDResource() {
		return "_rbrmlm._tcp";
	}

	/**
	 * Queries the device on each call rather than using the cached description.
	 */
	public String getHEMBatteryVoltage() throws RBRErrorException {
		try {
			return instrument.getHEMBatteryVoltage();
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}

	}

	/**
	 * Returns the baud recorded when the instrument was found; setHEMBaud does not refresh this
	 * cache, so the value can differ from the device's current setting.
	 */
	public int getHEMBaud() {
		return hemDescription.getBaud();
	}

	/**
	 * Queries the instrument afresh; the result is returned but is not stored into the cached
	 * description.
	 */
	public HEMDescription getHEMDetails() {
		return instrument.getHEMDetails();
	}

	public final FirmwareVersion getHEMFirmwareVersion() {
		return hemDescription.getFirmwareVersion();
	}

	public String getHEMModel() {
		return hemDescription.getModel();
	}

	public String getHEMSerialID() {
		return hemDescription.getSerialID();
	}

	public IRBRMLM getInstrument() {
		return instrument;
	}

	public SleepStatus getInstrumentSleepStatus() {
		return SleepStatus.AWAKE; // Is there a command/response for MLM
		// devices?
	}

	/**
	 * Both contact timestamps come straight from the instrument; no state is kept here.
	 */
	public final long getLastHeardFrom() {
		return instrument.getLastHeardFrom();
	}

	public final long getLastSpokenTo() {
		return instrument.getLastSpokenTo();
	}

	public String getName() {
		return "RBRMLM";
	}

	/**
	 * Results of a poll begun by startPolling; check isPollingFinished before reading them.
	 */
	public Object[] getPollingResults() throws RBRErrorException {
		try {
			return instrument.getPollingResults();
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Joins model and serial with one space: model "M1" and serial "42" give "M1 42".
	 * instrumentLost passes this name to listeners on removal. It reads the same cached
	 * description used at announcement, so the two names match.
	 */
	public final String getServiceName() {
		return hemDescription.getModel() + " " + hemDescription.getSerialID();
	}

	/**
	 * Only these three exception types are converted; the serial ID is passed unchanged to the
	 * instrument.
	 */
	public String getSSMBatteryVoltage(final String ssmSerialID)
	throws RBRErrorException {
		try {
			return instrument.getSSMBatteryVoltage(ssmSerialID);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Used after startGettingSSMDetails for the same channel, once isGetSSMDetailsFinished reports
	 * true.
	 */
	public SSMDescription getSSMDetails(final String channel)
	throws RBRErrorException {
		try {
			return instrument.getSSMDetails(channel);
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Channel strings as reported by the instrument; the per-channel SSM calls below take such a
	 * string.
	 */
	public String[] getSupportedChannels() {
		return instrument.getSupportedChannels();
	}

	/**
	 * Report of the test begun by startTest.
	 */
	public IMLMReport getTestReport() {
		return instrument.getTestReport();
	}

	/**
	 * Returns the FSM's clock value, not a fresh reading from the device. Before instrumentFound
	 * or after instrumentLost there is no FSM, which is reported as an error here.
	 */
	public long getTime() throws RBRErrorException {
		if (fsm == null) {
			throw new RBRErrorException("FSM object is null");
		}
		return fsm.getFSMTime();
	}

	/**
	 * Intentionally empty; all setup is done in instrumentFound.
	 */
	@Override
	public void initialize() throws InstrCommException {
	}

	@Override
	public final void instrumentFound() throws InstrCommException {
		// The order matters: the description must be cached before createInstrumentMap runs,
		// because the map's name, serial, model and firmware all read it. The FSM clock is seeded
		// from the device clock here.
		fsm = new FSMLoggerModel(this);
		hemDescription = instrument.getHEMDetails();
		fsm.setFSMTime(instrument.getHEMClock());
		// A new map is built for each listener, so every listener gets its own copy and the log
		// lines repeat once per listener.
		for (IServerBroadcastEventListener listener : ServerEvent
				.getListenerManager().getListeners()) {
			listener.instrumentAdded(server, createInstrumentMap());
		}
	}

	@Override
	public final void instrumentLost() {
		// Index 0 of a fresh stack trace is this method itself, so index 1 names the method that
		// called instrumentLost. That name is logged.
		final StackTraceElement[] elements = (new Exception()).getStackTrace();
		LOG.info("Called by: " + elements[1].getMethodName());
		// Removal is broadcast only for a real instrument; a simulated one stays announced.
		if (!issimulated) {
			for (IServerBroadcastEventListener listener : ServerEvent
					.getListenerManager().getListeners()) {
				listener.instrumentRemoved(getServiceName());
			}
		}
		// Interrupts the FSM before shutting it down. It is then dropped, so a repeated call skips
		// this block and getTime reports the missing FSM.
		if (fsm != null) {
			fsm.interrupt();
			fsm.shutdown();
			fsm = null;
		}
		// A simulated instrument is kept and left running, so the same model can still forward to
		// it.
		if (instrument != null) {
			if (!issimulated) {
				instrument.shutdown();
				instrument = null;
			}
		}
	}

	/**
	 * An interruption during the check is reported as not connected.
	 */
	public final boolean isConnected() {
		try {
			return instrument.isConnected();
		} catch (InterruptedException e) {
			return false;
		}
	}

	public boolean isConnectedViaNetwork() {
		return instrument.isConnectedViaNetwork();
	}

	/**
	 * Poll this after startGettingSSMDetails before calling getSSMDetails.
	 */
	public boolean isGetSSMDetailsFinished(final String channel)
	throws RBRErrorException {
		try {
			return instrument.isGetSSMDetailsFinished(channel);
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Constant; the announcement map always carries false for this.
	 */
	public boolean isInitialising() {
		return false;
	}

	public boolean isKeptAwake() {
		return iskeptawake;
	}

	/**
	 * Reads the instrument's own pinging flag, which setFSMOKToPing and startPolling change.
	 */
	public boolean isPingingEnabled() {
		return instrument.isPingingEnabled();
	}

	/**
	 * Completion check for startPolling; read results with getPollingResults once it is true.
	 */
	public boolean isPollingFinished() throws RBRErrorException {
		try {
			return instrument.isPollingFinished();
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public final boolean isPublic() {
		return false;
	}

	public final boolean isSimulated() {
		return issimulated;
	}

	/**
	 * @return Returns whether or not the detection of SSMS has finished.
	 */
	public boolean isSSMDiscoveryFinished() throws RBRErrorException {
		// Poll this after startSSMDiscovery; the instrument does all discovery work.
		try {
			return instrument.isSSMDiscoveryFinished();
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Always false; declared to throw Exception although this body never throws.
	 */
	public boolean isStreaming() throws Exception {
		return false;
	}

	public boolean isSupported() {
		return true;
	}

	/**
	 * Turns FSM pinging on or off on the instrument; startPolling uses it to turn pinging off.
	 */
	public void setFSMOKToPing(final boolean enablePing) {
		instrument.setFSMOKToPing(enablePing);
	}

	/**
	 * Also converts IOException raised while changing the link speed. The cached description keeps
	 * the old baud.
	 */
	public void setHEMBaud(final int baud) throws RBRErrorException {
		try {
			instrument.setHEMBaud(baud);
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (IOException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * The HEM setters from here on share one pattern: forward the value unchanged and convert each
	 * listed exception type to RBRErrorException. The listed types differ per setter.
	 */
	public void setHEMChannelTimeout(final double timeout)
	throws RBRErrorException {
		try {
			instrument.setHEMChannelTimeout(timeout);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMCharTimeout(final double charTimeout)
	throws RBRErrorException {
		try {
			instrument.setHEMCharTimeout(charTimeout);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * This and the other boolean HEM setters below that catch only two types do not convert
	 * RBRIllegalArgumentException.
	 */
	public void setHEMCharTimeoutEnable(final boolean charTimeoutEnable)
	throws RBRErrorException {
		try {
			instrument.setHEMCharTimeoutEnable(charTimeoutEnable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMDisplayAckEnable(final boolean displayAckEnable)
	throws RBRErrorException {
		try {
			instrument.setHEMDisplayAckEnable(displayAckEnable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMDisplayNAckEnable(final boolean displayNAckEnable)
	throws RBRErrorException {
		try {
			instrument.setHEMDisplayNAckEnable(displayNAckEnable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMEscapeCharCount(final int escapeCharCount)
	throws RBRErrorException {
		try {
			instrument.setHEMEscapeCharCount(escapeCharCount);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * The hex string is passed to the instrument as given; no parsing or range check happens here.
	 */
	public void setHEMEscapeCharHex(final String escapeCharHex)
	throws RBRErrorException {
		try {
			instrument.setHEMEscapeCharHex(escapeCharHex);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * The array is handed to the instrument as is; illegal content is reported through
	 * RBRIllegalArgumentException.
	 */
	public void setHEMEscapeSequence(final String[] escapeSequence)
	throws RBRErrorException {
		try {
			instrument.setHEMEscapeSequence(escapeSequence);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMEscapeSequenceTimeout(final int escapeSequenceTimeout)
	throws RBRErrorException {
		try {
			instrument.setHEMEscapeSequenceTimeout(escapeSequenceTimeout);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMEscapeSequenceTimeoutEnable(
			final boolean escapeSequenceTimeoutEnable) throws RBRErrorException {
		try {
			instrument
			.setHEMEscapeSequenceTimeoutEnable(escapeSequenceTimeoutEnable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMHardwareFlowControlEnable(final boolean enableHWF)
	throws RBRErrorException {
		try {
			instrument.setHEMHardwareFlowControlEnable(enableHWF);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMMaxCharacters(final int maxCharacters)
	throws RBRErrorException {
		try {
			instrument.setHEMMaxCharacters(maxCharacters);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMMaxRetryCount(final int maxRetryCount)
	throws RBRErrorException {
		try {
			instrument.setHEMMaxRetryCount(maxRetryCount);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * The poll settings that follow configure the instrument's own polling, which startPolling
	 * then begins.
	 */
	public void setHEMPollAddress(final int pollAddress)
	throws RBRErrorException {
		try {
			instrument.setHEMPollAddress(pollAddress);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * The command array is forwarded unchanged, in the same way as the escape sequence.
	 */
	public void setHEMPollCommand(final String[] pollCommand)
	throws RBRErrorException {
		try {
			instrument.setHEMPollCommand(pollCommand);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMPollEnable(final boolean pollEnable)
	throws RBRErrorException {
		try {
			instrument.setHEMPollEnable(pollEnable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMPollIntervalTime(final int pollIntervalTime)
	throws RBRErrorException {
		try {
			instrument.setHEMPollIntervalTime(pollIntervalTime);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Like the other numeric poll settings, a value the instrument rejects comes back as
	 * RBRIllegalArgumentException and is rewrapped.
	 */
	public void setHEMPollLatency(final int latency) throws RBRErrorException {
		try {
			instrument.setHEMPollLatency(latency);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMPollSleepEnable(final boolean pollSleepEnable)
	throws RBRErrorException {
		try {
			instrument.setHEMPollSleepEnable(pollSleepEnable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMPollWakeupCharacter(final String pollWakeupCharacter)
	throws RBRErrorException {
		try {
			instrument.setHEMPollWakeupCharacter(pollWakeupCharacter);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMPollWakeupCharacterEnable(
			final boolean pollWakeupCharacterEnable) throws RBRErrorException {
		try {
			instrument
			.setHEMPollWakeupCharacterEnable(pollWakeupCharacterEnable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMRequestAckEnable(final boolean requestAckEnable)
	throws RBRErrorException {
		try {
			instrument.setHEMRequestAckEnable(requestAckEnable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMSendCharAndEnable(final boolean sendCharAndEnable)
	throws RBRErrorException {
		try {
			instrument.setHEMSendCharAndEnable(sendCharAndEnable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMSendCharEnable(final boolean sendChar)
	throws RBRErrorException {
		try {
			instrument.setHEMSendCharEnable(sendChar);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setHEMSendCharHex(final String sendCharHex)
	throws RBRErrorException {
		try {
			instrument.setHEMSendCharHex(sendCharHex);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * The timeout is forwarded as a double with no unit conversion here.
	 */
	public void setHEMSleepTimeout(final double timeout)
	throws RBRErrorException {
		try {
			instrument.setHEMSleepTimeout(timeout);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Converts five exception types, including IOException and the general InstrCommException;
	 * every one becomes RBRErrorException with its message.
	 */
	public void setSSMBaud(final String channel, final int baud)
	throws RBRErrorException {
		try {
			instrument.setSSMBaud(channel, baud);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (IOException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * The per-channel SSM setters from here on forward the channel string and value unchanged, and
	 * each converts three exception types.
	 */
	public void setSSMCharTimeout(final String channel,
			final double ssmCharTimeout) throws RBRErrorException {
		try {
			instrument.setSSMCharTimeout(channel, ssmCharTimeout);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setSSMCharTimeoutEnable(final String channel,
			final boolean ssmCharTimeoutEnable) throws RBRErrorException {
		try {
			instrument.setSSMCharTimeoutEnable(channel, ssmCharTimeoutEnable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setSSMDisplayAckEnable(final String channel,
			final boolean ssmDisplayAckEnable) throws RBRErrorException {
		try {
			instrument.setSSMDisplayAckEnable(channel, ssmDisplayAckEnable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setSSMDisplayNAckEnable(final String channel,
			final boolean ssmDisplayNAckEnable) throws RBRErrorException {
		try {
			instrument.setSSMDisplayNAckEnable(channel, ssmDisplayNAckEnable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setSSMEscapeCharCount(final String channel,
			final int ssmEscapeCharCount) throws RBRErrorException {
		try {
			instrument.setSSMEscapeCharCount(channel, ssmEscapeCharCount);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setSSMEscapeCharHex(final String channel,
			final String ssmEscapeCharHex) throws RBRErrorException {
		try {
			instrument.setSSMEscapeCharHex(channel, ssmEscapeCharHex);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setSSMEscapeSequence(final String channel,
			final String[] escapeSequence) throws RBRErrorException {
		try {
			instrument.setSSMEscapeSequence(channel, escapeSequence);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setSSMEscapeSequenceTimeout(final String channel,
			final int escapeSequenceTimeout) throws RBRErrorException {
		try {
			instrument.setSSMEscapeSequenceTimeout(channel,
					escapeSequenceTimeout);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setSSMEscapeSequenceTimeoutEnable(final String channel,
			final boolean escapeSequenceTimeoutEnable) throws RBRErrorException {
		try {
			instrument.setSSMEscapeSequenceTimeoutEnable(channel,
					escapeSequenceTimeoutEnable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Both the group ID index and the group ID go to the instrument unchanged; neither is
	 * range-checked here.
	 */
	public void setSSMGID(final String channel, final int groupIDIndex,
			final int groupID) throws RBRErrorException {
		try {
			instrument.setSSMGID(channel, groupIDIndex, groupID);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setSSMMaxCharacters(final String channel,
			final int ssmMaxCharacters) throws RBRErrorException {
		try {
			instrument.setSSMMaxCharacters(channel, ssmMaxCharacters);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setSSMMaxRetryCount(final String channel,
			final int ssmMaxRetryCount) throws RBRErrorException {
		try {
			instrument.setSSMMaxRetryCount(channel, ssmMaxRetryCount);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setSSMRequestAckEnable(final String channel,
			final boolean ssmRequestAckEnable) throws RBRErrorException {
		try {
			instrument.setSSMRequestAckEnable(channel, ssmRequestAckEnable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setSSMSendCharAndEnable(final String channel,
			final boolean ssmSendCharAndEnable) throws RBRErrorException {
		try {
			instrument.setSSMSendCharAndEnable(channel, ssmSendCharAndEnable);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setSSMSendCharEnable(final String channel,
			final boolean ssmSendChar) throws RBRErrorException {
		try {
			instrument.setSSMSendCharEnable(channel, ssmSendChar);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void setSSMSendCharHex(final String channel,
			final String ssmSendCharHex) throws RBRErrorException {
		try {
			instrument.setSSMSendCharHex(channel, ssmSendCharHex);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Last per-channel setter; it has the same shape as setHEMSleepTimeout but adds the channel.
	 */
	public void setSSMSleepTimeout(final String channel, final double timeout)
	throws RBRErrorException {
		try {
			instrument.setSSMSleepTimeout(channel, timeout);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Updates the FSM clock before the device clock, so a failed device call leaves the FSM
	 * already holding the new time. Unlike getTime there is no null check on the FSM, so this
	 * needs instrumentFound to have run.
	 */
	public void setTime(final long now) throws RBRErrorException {
		fsm.setFSMTime(now);
		try {
			instrument.setHEMClock(now);
		} catch (InstrCommNullReturnException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommUnknownCommandException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Starts an asynchronous fetch for one channel; follow it with isGetSSMDetailsFinished and
	 * then getSSMDetails.
	 */
	public void startGettingSSMDetails(final String channel)
	throws RBRErrorException {
		try {
			instrument.startGettingSSMDetails(channel);
		} catch (RBRIllegalArgumentException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Turns FSM pinging off before the poll begins; nothing in this class turns it back on
	 * afterwards.
	 */
	public void startPolling() {
		setFSMOKToPing(false);
		instrument.startPolling();
	}

	/**
	 * Begins discovery; poll isSSMDiscoveryFinished for completion.
	 */
	public void startSSMDiscovery() {
		instrument.startSSMDiscovery();
	}

	/**
	 * The test type and the resistance string are passed as given; the outcome is read with
	 * getTestReport.
	 */
	public void startTest(final MLMTestType test, final String resistance) {
		instrument.startTest(test, resistance);
	}

	/**
	 * Intentionally empty; this model has no UI to release.
	 */
	@Override
	public void tearDownUI() {
	}
}
