/*
 * Answers the modem and sub-modem protocol calls from in-memory state, without exchanging any data
 * over the transport. The constructor builds ten RBRSimulatedSSM objects and an MLMServerModel.
 * initialise and shutdown report the instrument as found or lost through that model. Hub settings
 * are written into the shared HEMDescription, and per-channel calls find an SSM by matching its
 * serial ID against the channel string. Most calls first stamp lastSpokenTo with the current time,
 * and a connection moves through connectedToChannel and connectedSSM: one call selects an SSM, and
 * a later call asks it to connect to its logger.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.data.mlm.ConfigurationProperties;
import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.data.mlm.MLMTestReport;
import com.jalrivio.ruskin.data.mlm.MLMTestType;
import com.jalrivio.ruskin.data.mlm.SSMDescription;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentServerModel;
import com.jalrivio.ruskin.server.transports.ITransport;

import org.apache.log4j.Logger;

public class RBRSimulatedMLM implements IProtocol, IRBRMLM {

	private static final Logger LOG = Logger.getLogger(RBRSimulatedMLM.class);

	private ITransport transport;
	private HEMDescription hemDescription;
	/**
	 * Stays null until the first getHEMClock or setHEMClock. getHEMClock then fixes it at the
	 * current time, so later reads return the same value rather than a running clock.
	 */
	private Long hemClock;

	/**
	 * Only assigned when the description is complete, so initialise and shutdown need a complete
	 * description to have a model to notify.
	 */
	public InstrumentServerModel serverMLMModel;

	/**
	 * The transport and description are stored before the completeness check, so both are set even
	 * when the constructor returns early. After an early return ssmList and serverMLMModel stay
	 * null, and every method that loops over ssmList would then throw a NullPointerException.
	 */
	public RBRSimulatedMLM(HEMDescription id, ITransport _transport) {
		transport = _transport;
		hemDescription = id;
		if (!id.isComplete()) {
			LOG.error("ID appears to be missing stuff");
			return;
		}
		// The 200 ms pause after each of the ten SSMs makes construction take about 10 × 200 =
		// 2000 ms. An interrupt is logged and building carries on with the next SSM.
		ssmList = new RBRSimulatedSSM[10];
		for (int i = 0; i < ssmList.length; i++) {
			ssmList[i] = new RBRSimulatedSSM(transport);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				LOG.error(e.getMessage());
			}
		}

		// Created last, once every SSM exists, because the model receives this object.
		serverMLMModel = new MLMServerModel(this);
	}

	public boolean isPublic() {
		return false;
	}

	// this is the private stuff
	private String connectedToChannel = null;
	private RBRSimulatedSSM connectedSSM = null;
	private RBRSimulatedSSM[] ssmList = null;
	/**
	 * Milliseconds since the epoch, as stamped by the most recent call that sets it, and 0 before
	 * any such call. getLastHeardFrom and getLastSpokenTo both return this value.
	 */
	@SuppressWarnings("unused")
	protected long lastSpokenTo;

	/**
	 * Only stamps the time. The selected SSM and its logger connection are left as they are, and
	 * openSSMConnection behaves the same way.
	 */
	public boolean closeSSMConnection(int ssmChannel) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
		lastSpokenTo = System.currentTimeMillis();
		return true;
	}

	public void configureForShipment(ConfigurationProperties properties) {
		// NOP
	}

	/**
	 * Selecting and connecting take two calls. Suppose the first call for "A" finds an SSM with
	 * that serial ID: it selects that SSM and returns false. A second call with "A" then returns
	 * connectToLogger() if the SSM is not yet connected. If it is already connected, the call
	 * falls through, selects it again and returns false. A different channel first disconnects the
	 * old SSM and clears the selection. An unknown channel leaves nothing selected, and the
	 * timeout is not used.
	 */
	public boolean connectToInstrument(String channel, int timeout) {
		if (connectedToChannel != null) {
			if (connectedToChannel.equals(channel)) {
				if (!connectedSSM.isConnectedToLogger()) {
					return connectedSSM.connectToLogger();
				}
			} else {
				connectedSSM.disconnectFromLogger();
				connectedToChannel = null;
				connectedSSM = null;
			}
		}
		// There is no break, so if two SSMs share a serial ID the last one in the array is
		// selected.
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				connectedToChannel = element.getSerialID();
				connectedSSM = element;
			}

		}
		return false;
	}

	/**
	 * Read directly from the description, and unlike most calls it does not stamp lastSpokenTo.
	 */
	public String getHEMBatteryVoltage() throws InstrCommException {
		return hemDescription.getBatteryVoltage();
	}

	public long getHEMClock() throws InstrCommException {
		lastSpokenTo = System.currentTimeMillis();
		if (hemClock == null) {
			hemClock = System.currentTimeMillis();
		}
		return hemClock;
	}

	public HEMDescription getHEMDetails() {
		lastSpokenTo = System.currentTimeMillis();
		return hemDescription;
	}

	public String getInstrumentName() {
		lastSpokenTo = System.currentTimeMillis();
		return hemDescription.getModel() + " " + hemDescription.getSerialID();
	}

	public long getLastHeardFrom() {
		return lastSpokenTo;
	}

	public long getLastSpokenTo() {
		return lastSpokenTo;
	}

	/**
	 * Returns a new one-element array holding the same fixed line on every call. No SSM is
	 * consulted.
	 */
	public Object[] getPollingResults() {
		lastSpokenTo = System.currentTimeMillis();
		return new Object[]{"TIM 100528155705 8.3936 10.1095 FET"};
	}

	/**
	 * Returns the voltage of the first SSM whose serial ID matches. A serial ID that matches no
	 * SSM gives "0.0" instead of an exception.
	 */
	public String getSSMBatteryVoltage(String ssmSerialID)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(ssmSerialID)) {
				return element.getSSMBatteryVoltage();
			}
		}
		return "0.0";
	}

	/**
	 * An unmatched channel falls back to 19200.
	 */
	public int getSSMBaud(String channel) {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				return element.getBaudRate();
			}
		}
		return 19200;
	}

	/**
	 * From here through getSSMSendCharHex, each getter returns a fixed value (0, false, "" or
	 * null) without looking up an SSM or stamping lastSpokenTo.
	 */
	public double getSSMCharTimeout(String ssmSerialID) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		return 0;
	}

	public boolean getSSMCharTimeoutEnable(String ssmSerialID)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		return false;
	}

	/**
	 * Returns null when no SSM matches, so callers must handle a missing description.
	 */
	public SSMDescription getSSMDetails(String channel) {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				return element.getSSMDetails();
			}
		}
		return null;
	}

	public boolean getSSMDisplayAckEnable(String ssmSerialID)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		return false;
	}

	public boolean getSSMDisplayNAckEnable(String ssmSerialID)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		return false;
	}

	public int getSSMEscapeCharCount(String ssmSerialID)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		return 0;
	}

	public String getSSMEscapeCharHex(String ssmSerialID)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		return "";
	}

	public int getSSMGroupID(String ssmSerialID, int index)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		return 0;
	}

	public String getSSMLoggerID(String ssmSerialID)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		return null;
	}

	public boolean getSSMLoggerIDEnable(String ssmSerialID)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		return false;
	}

	public int getSSMMaxCharacters(String ssmSerialID)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		return 0;
	}

	public int getSSMMaxRetryCount(String ssmSerialID)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		return 0;
	}

	public boolean getSSMRequestAckEnable(String ssmSerialID)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		return false;
	}

	public boolean getSSMSendChar(String ssmSerialID)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		return false;
	}

	public boolean getSSMSendCharAndEnable(String ssmSerialID)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		return false;
	}

	public String getSSMSendCharHex(String ssmSerialID)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		return "";
	}

	/**
	 * Builds a new array each time, holding one serial ID per SSM in array order, so it always has
	 * ten entries.
	 */
	public String[] getSupportedChannels() {
		String[] connectedSSMList = new String[ssmList.length];
		for (int i = 0; i < ssmList.length; i++) {
			connectedSSMList[i] = ssmList[i].getSerialID();
		}
		return connectedSSMList;
	}

	public MLMTestReport getTestReport() {
		return null;
	}

	public boolean getWakeupFirst() {
		return false;
	}

	/**
	 * A failure reported by the model is logged and swallowed, so the caller is not told whether
	 * the instrument was announced.
	 */
	public void initialise() {
		try {
			serverMLMModel.instrumentFound();
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
		}
	}

	public boolean isConnected() {
		lastSpokenTo = System.currentTimeMillis();
		return true;
	}

	/**
	 * Returns 0 when this channel is not the selected one. Otherwise it returns 1 if
	 * connectToLogger() succeeds and 2 if it fails. Because each call asks the SSM to connect
	 * again, calling this repeatedly retries the logger connection; for example, once "A" is
	 * selected, a failed attempt returns 2 and a later successful one returns 1.
	 */
	public int isConnectedToInstrument(String channel) {
		lastSpokenTo = System.currentTimeMillis();
		if ((connectedToChannel != null) && connectedToChannel.equals(channel)) {
			boolean connected = connectedSSM.connectToLogger();
			if (connected) {
				return 1;
			}
			return 2;
		}
		return 0;
	}

	/**
	 * The only call that consults the transport directly.
	 */
	public boolean isConnectedViaNetwork() {
		return transport.isConnectedViaNetwork();
	}

	/**
	 * Reports completion at once, since the matching start methods below do no background work.
	 */
	public boolean isGetSSMDetailsFinished(String channel) {
		lastSpokenTo = System.currentTimeMillis();
		return true;
	}

	public boolean isPingingEnabled() {
		return false;
	}

	public boolean isPollingFinished() throws InstrCommException {
		lastSpokenTo = System.currentTimeMillis();
		return true;
	}

	public boolean isSSMDiscoveryFinished() throws InstrCommException {
		lastSpokenTo = System.currentTimeMillis();
		return true;
	}

	public boolean openSSMConnection(int ssmChannel) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
		lastSpokenTo = System.currentTimeMillis();
		return true;
	}

	/**
	 * Ignored, and isPingingEnabled reports false regardless.
	 */
	public void setFSMOKToPing(boolean enablePing) {

	}

	/**
	 * Each setHEM method writes into the same HEMDescription that getHEMDetails returns, so
	 * callers holding that object see the change without another call.
	 */
	public void setHEMBaud(int baud) throws InstrCommException {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setBaud(baud);
	}

	public void setHEMChannelTimeout(double timeout) {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setChannelTimeout(timeout);
	}

	public void setHEMCharTimeout(double charTimeout) {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setCharacterTimeout(charTimeout);
	}

	public void setHEMCharTimeoutEnable(boolean charTimeoutEnable) {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setCharacterTimeoutEnable(charTimeoutEnable);
	}

	/**
	 * The stored value is returned unchanged by every later getHEMClock.
	 */
	public void setHEMClock(long now) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		lastSpokenTo = System.currentTimeMillis();
		hemClock = now;
	}

	public void setHEMDisplayAckEnable(boolean displayAckEnable) {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setDisplayACKEnable(displayAckEnable);
	}

	public void setHEMDisplayNAckEnable(boolean displayNAckEnable) {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setDisplayNACKEnable(displayNAckEnable);
	}

	public void setHEMEscapeCharCount(int escapeCharCount) {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setEscapeCharacterCount(escapeCharCount);
	}

	public void setHEMEscapeCharHex(String escapeCharHex) {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setEscapeCharacter(escapeCharHex);
	}

	public void setHEMEscapeSequence(String[] escapeSequence) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setEscapeSequence(escapeSequence);
	}

	public void setHEMEscapeSequenceTimeout(int escapeSequenceTimeout) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setEscapeSequenceTimeout(escapeSequenceTimeout);
	}

	public void setHEMEscapeSequenceTimeoutEnable(boolean escapeSequenceTimeoutEnable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setEscapeSequenceTimeoutEnable(escapeSequenceTimeoutEnable);
	}

	public void setHEMHardwareFlowControlEnable(boolean enableHWF) {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setHWFlowControl(enableHWF);
	}

	public void setHEMMaxCharacters(int maxCharacters) {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setMaxCharacters(maxCharacters);
	}

	public void setHEMMaxRetryCount(int maxRetryCount) {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setMaxRetryCount(maxRetryCount);
	}

	public void setHEMPollAddress(int address) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setPollAddress(address);
	}

	public void setHEMPollCommand(String[] command) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setPollCommand(command);
	}

	public void setHEMPollEnable(boolean pollEnable) {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setPollEnable(pollEnable);
	}

	public void setHEMPollIntervalTime(int pollIntervalTime) {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setPollInterval(pollIntervalTime);
	}

	public void setHEMPollLatency(int latency) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setPollLatency(latency);
	}

	public void setHEMPollSleepEnable(boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setPollSleepEnable(enable);
	}

	public void setHEMPollWakeupCharacter(String character) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setPollWakeupCharacter(character);
	}

	public void setHEMPollWakeupCharacterEnable(boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setPollWakeupCharacterEnable(enable);
	}

	public void setHEMRequestAckEnable(boolean requestAckEnable) {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setRequestACKEnable(requestAckEnable);
	}

	public void setHEMSendCharAndEnable(boolean sendCharAndEnable) {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setSendCharAndEnable(sendCharAndEnable);
	}

	public void setHEMSendCharEnable(boolean sendChar) {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setSendCharacterEnable(sendChar);
	}

	public void setHEMSendCharHex(String sendCharHex) {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setSendCharacter(sendCharHex);
	}

	public void setHEMSleepTimeout(double timeout) {
		lastSpokenTo = System.currentTimeMillis();
		hemDescription.setSleepTimeout(timeout);
	}

	/**
	 * Each setSSM method updates every SSM whose serial ID matches, not just the first, and does
	 * nothing if no SSM matches. The SSM getters above do not read these values back.
	 */
	public void setSSMBaud(String channel, int baud) {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				element.setBaudRate(baud);
			}
		}
	}

	public void setSSMCharTimeout(String channel, double ssmCharTimeout) {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				element.setCharTimeout(ssmCharTimeout);
			}
		}
	}

	public void setSSMCharTimeoutEnable(String channel, boolean ssmCharTimeoutEnable) {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				element.setCharTimeoutEnable(ssmCharTimeoutEnable);
			}
		}
	}

	public void setSSMDisplayAckEnable(String channel, boolean ssmDisplayAckEnable) {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				element.setDisplayAckEnable(ssmDisplayAckEnable);
			}
		}
	}

	public void setSSMDisplayNAckEnable(String channel, boolean ssmDisplayNAckEnable) {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				element.setDisplayNackEnable(ssmDisplayNAckEnable);
			}
		}
	}

	public void setSSMEscapeCharCount(String channel, int ssmEscapeCharCount) {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				element.setEscapeCharCount(ssmEscapeCharCount);
			}
		}
	}

	public void setSSMEscapeCharHex(String channel, String ssmEscapeCharHex) {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				element.setEscapeCharHex(ssmEscapeCharHex);
			}
		}
	}

	/**
	 * This method and the next two leave the SSMs unchanged and do not stamp lastSpokenTo.
	 */
	public void setSSMEscapeSequence(String ssmSerialID, String[] escapeSequence)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {

	}

	public void setSSMEscapeSequenceTimeout(String ssmSerialID, int escapeSequenceTimeout)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {

	}

	public void setSSMEscapeSequenceTimeoutEnable(String ssmSerialID, boolean escapeSequenceTimeoutEnable)
			throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {

	}

	/**
	 * The group ID index is passed through to the SSM without any range check here.
	 */
	public void setSSMGID(String channel, int groupIDIndex, int groupID) {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				element.setGID(groupIDIndex, groupID);
			}
		}
	}

	public void setSSMMaxCharacters(String channel, int ssmMaxCharacters) {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				element.setMaxCharacters(ssmMaxCharacters);
			}
		}
	}

	public void setSSMMaxRetryCount(String channel, int ssmMaxRetryCount) {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				element.setMaxRetryCount(ssmMaxRetryCount);
			}
		}
	}

	public void setSSMRequestAckEnable(String channel, boolean ssmRequestAckEnable) {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				element.setRequestAckEnable(ssmRequestAckEnable);
			}
		}
	}

	public void setSSMSendCharAndEnable(String channel, boolean ssmSendCharAndEnable) {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				element.setSendCharAndEnable(ssmSendCharAndEnable);
			}
		}
	}

	public void setSSMSendCharEnable(String channel, boolean ssmSendChar) {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				element.setSendChar(ssmSendChar);
			}
		}
	}

	public void setSSMSendCharHex(String channel, String ssmSendCharHex) {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				element.setSendCharHex(ssmSendCharHex);
			}
		}
	}

	public void setSSMSleepTimeout(String channel, double timeout) {
		lastSpokenTo = System.currentTimeMillis();
		for (RBRSimulatedSSM element : ssmList) {
			if (element.getSerialID().equals(channel)) {
				element.setSleepTimeout(timeout);
			}
		}
	}

	/**
	 * Ignored, and getWakeupFirst reports false regardless.
	 */
	public void setWakeupFirst(boolean wakeupfirst) {

	}

	/**
	 * Only notifies the model. The selected SSM stays selected and its logger connection is not
	 * closed.
	 */
	public void shutdown() {
		serverMLMModel.instrumentLost();
	}

	/**
	 * The boolean result is discarded, and the timeout of 2000 passed here is not used by
	 * connectToInstrument. Callers learn the outcome by polling isConnectedToInstrument.
	 */
	public void startConnectingToInstrument(String channel) {
		lastSpokenTo = System.currentTimeMillis();

		connectToInstrument(channel, 2000);
	}

	/**
	 * This method and the remaining start methods only stamp the time, which is why the matching
	 * isFinished checks can return true immediately.
	 */
	public void startDiscovery() {
		lastSpokenTo = System.currentTimeMillis();
	}

	public void startGettingSSMDetails(String channel) {
		lastSpokenTo = System.currentTimeMillis();
	}

	public void startPolling() {
		lastSpokenTo = System.currentTimeMillis();
	}

	public void startSetSSMDetails(String channel, int timeout, int baud) {
		lastSpokenTo = System.currentTimeMillis();
	}

	public void startSSMDiscovery() {
		lastSpokenTo = System.currentTimeMillis();
	}

	/**
	 * Runs no test and does not stamp lastSpokenTo, and getTestReport returns null.
	 */
	public void startTest(MLMTestType test, String resistance) {
		return;
	}
}
