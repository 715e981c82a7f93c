/*
 * Exposes an MLM as an IInstrument. The download, dataset, listener and connection members of that
 * interface do nothing or return fixed values, while the MLM-specific calls are forwarded to an
 * MLMModel. startup must run before any of those calls, because it builds that MLMModel from the
 * server object and map given to the first constructor and seeds a DirtyMLMModel with a copy of
 * the HEM details. Edits made in the UI go into the DirtyMLMModel. The save methods compare each
 * edited field with the hardware's current description and send only the values that differ, and
 * the revert methods copy the hardware state back over the edits.
 */
package com.jalrivio.ruskin.ui.core.mlm;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.mlm.ConfigurationProperties;
import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.data.mlm.IMLMReport;
import com.jalrivio.ruskin.data.mlm.MLMTestType;
import com.jalrivio.ruskin.data.mlm.SSMDescription;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.MLMServerModel;
import com.jalrivio.ruskin.ui.core.InstrumentWarning;
import com.jalrivio.ruskin.ui.core.InstrumentWarningListener;
import com.jalrivio.ruskin.ui.core.logger.IDownloadMonitorListener;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.logger.INStatContainer;
import com.jalrivio.ruskin.ui.core.logger.InstrumentWarningHandler;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class ClientMLMModel implements IPropertyChangeListener, IInstrument, InstrumentWarningListener{

	private static final Logger LOG = Logger.getLogger(ClientMLMModel.class);
	
	/**
	 * Separator written between an exception's severity and its message in the log lines of
	 * getModel and getSerialID.
	 */
	protected String SEMICOLON = ":";
	protected String SPACE = " ";
	
	private String hostAddress;
	private int port;
	private boolean isLocal;
	private boolean isSupported;
	/**
	 * Assigned only in initModels, so it is null until startup has run; every method that uses it
	 * without a null check requires startup to have completed.
	 */
	private MLMModel hardwareModel;
	/**
	 * Editable copies of the HEM and SSM descriptions, created in initModels right after
	 * hardwareModel.
	 */
	private DirtyMLMModel dirtyModel;
	private InstrumentWarningHandler iwh;
	private String serviceName;
	/**
	 * Given to the first constructor and passed to the MLMModel in initModels; the host/port
	 * constructor leaves this field and mlmServerModel null.
	 */
	private Map<String, Object> initialMap;
	private MLMServerModel mlmServerModel;
	
	
	/**
	 * Used when the caller already holds the server-side model; the object must be an
	 * MLMServerModel or the cast throws ClassCastException.
	 */
	public ClientMLMModel(Object server, Map<String, Object> map) {
		this.initialMap = map;
		this.mlmServerModel = (MLMServerModel)server;
	}
	
	/**
	 * Records only the address and port that getHost and getRPCPort report; no models are built
	 * here.
	 */
	public ClientMLMModel(String hostaddress, int port) {
		this.hostAddress=hostaddress;
		this.port=port;
	}
	
	@Override
	public void addDownloadMonitor(IDownloadMonitorListener monitor) {
		// Do nothing
	}

	@Override
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		// Do nothing
	}

	@Override
	public void cleanDownloadMonitor() {
		// Do nothing
	}
	
	public void configureForShipment(ConfigurationProperties properties) {
		hardwareModel.configureForShipment(properties);
	}
	
	@Override
	public double getCachedDownloadProgress() {
		return 0;
	}
	
	@Override
	public String getContainerKey() {
		return "MLM";
	}

	@Override
	public IDataset getDataset() {
		// MLMs don't have data
		return null;
	}
	
	/**
	 * Null until startup has run.
	 */
	public DirtyMLMModel getDirtyModel() {
		return dirtyModel;
	}

	@Override
	public double getDownloadProgress() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		return 0;
	}

	@Override
	public FirmwareVersion getFirmwareVersion() {
		// Always reports version 0.0, whatever hardware is connected.
		return FirmwareVersion.of("0.0");
	}
	
	/**
	 * Returns "0.0" when the read fails for any reason, including hardwareModel still being null
	 * before startup; the exception is dropped without logging.
	 */
	public String getHEMBatteryVoltage() {
		String voltage = "0.0";
		try {
			voltage = hardwareModel.getHEMBatteryVoltage();
		} catch(Exception e) {
			// Do Nothing
		}
		return voltage;
	}
	
	/**
	 * The result is pre-filled with this machine's clock, so a failed read logs the error and
	 * returns the local current time instead of the HEM's.
	 */
	public long getHEMTime() {
		long time = System.currentTimeMillis();
		try {
			time = hardwareModel.getHEMTime();
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
		return time;
	}

	@Override
	public String getHost() {
		return hostAddress;
	}

	@Override
	public String getInstrumentName() {
		return getModel();
	}

	/**
	 * Returns an empty string, after logging, when startup has not run, when no HEM details are
	 * available, or when reading them throws; getInstrumentName returns this same value.
	 */
	@Override
	public String getModel() {
		String model = "";
		try {
			if(hardwareModel == null) {
				LOG.error("NULL");
				return model;
			}
			
			if(hardwareModel.getHEMDetails() == null) {
				LOG.error("NULL2");
				return model;
			}
			model = hardwareModel.getHEMDetails().getModel();
		} catch (RBRInstrumentException e) {
			LOG.error(e.getSeverity() + SEMICOLON + e.getMessage());
		}
		return model;
	}
	
	public Object[] getPollingResults() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getPollingResults();
	}

	@Override
	public int getRPCPort() {
		return port;
	}

	/**
	 * Unlike getModel there is no null check, so this requires startup to have run and HEM details
	 * to be present; an RBRInstrumentException is logged and yields an empty string.
	 */
	@Override
	public String getSerialID() {
		String serialNumber = "";
		try {
			serialNumber = hardwareModel.getHEMDetails().getSerialID();
		} catch (RBRInstrumentException e) {
			LOG.error(e.getSeverity() + SEMICOLON + e.getMessage());
		}
		return serialNumber;
	}

	@Override
	public String getServiceName() {
		return serviceName;
	}

	@Override
	public SleepStatus getSleepStatus() {
		// Unimplemented
		return null;
	}
	
	/**
	 * Same fallback as getHEMBatteryVoltage: "0.0" on any failure, with nothing logged.
	 */
	public String getSSMBatteryVoltage(String ssmSerialID) {
		String voltage = "0.0";
		try {
			voltage = hardwareModel.getSSMBatteryVoltage(ssmSerialID);
		} catch(Exception e) {
			// Do Nothing
		}
		return voltage;
	}
	
	public String[] getSSMChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.getSSMChanels();
	}
	
	public IMLMReport getTestReport() {
		return hardwareModel.getTestReport();
	}

	@Override
	public void initialise() throws RBRFatalException, RBRErrorException,
			RBRWarningException, MalformedURLException {
		// Do nothing
	}
	
	/**
	 * The hardware model is built first because the dirty model is seeded from its HEM details; if
	 * getHEMDetails throws, hardwareModel is already assigned but dirtyModel stays null.
	 */
	private void initModels() throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException {
		
		this.hardwareModel = new MLMModel(mlmServerModel, initialMap);
		
		HEMDescription hemDesc = hardwareModel.getHEMDetails();
		this.dirtyModel = new DirtyMLMModel(hemDesc);
	}

	/**
	 * Registered with the warning handler in startup; received warnings are ignored.
	 */
	@Override
	public void instrumentWarning(InstrumentWarning e) {
	}

	@Override
	public boolean isConnectedViaNetwork() {
		return false;
	}

	@Override
	public boolean isDownloadAvailable() throws RBRInstrumentException {
		// MLMs don't have data
		return false;
	}

	@Override
	public boolean isInitialising() {
		return false;
	}

	@Override
	public boolean isLocal() {
		return isLocal;
	}

	@Override
	public boolean isMicroSalinometer() {
		// MLM will never be a microsalinometer
		return false;
	}
	
	public boolean isPollingFinished() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hardwareModel.isPollingFinished();
	}

	/**
	 * False before startup, since hardwareModel is still null then.
	 */
	@Override
	public boolean isSimulated() {
		if(hardwareModel != null && hardwareModel.isSimulated()) {
			return true;
		}
		return false;
	}
	
	public boolean isSSMDiscoveryFinished() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hardwareModel.isSSMDiscoveryFinished();
	}

	/**
	 * Returns the field's default false, because setIsSupported does not store its argument and
	 * nothing else in this class assigns the field.
	 */
	@Override
	public boolean isSupported() throws RBRFatalException, RBRErrorException,
			RBRWarningException {
		return isSupported;
	}

	@Override
	public void propertyChange(PropertyChangeEvent arg0) {
		// do nothing
	}
	
	/**
	 * Unlike getHEMBatteryVoltage, failures reach the caller as RBR exceptions instead of becoming
	 * "0.0".
	 */
	public String readHEMBatteryVoltage() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hardwareModel.readHEMBatteryVoltage();
	}
	
	public String readSSMBatteryVoltage(String ssmSerialID) throws RBRFatalException, RBRWarningException, RBRErrorException {
		return hardwareModel.readSSMBatteryVoltage(ssmSerialID);
	}
	
	public void readSSMChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
		hardwareModel.readSSMChannels();
	}
	
	/**
	 * Stores whatever the hardware returns for the channel in the dirty model. If the read throws,
	 * the error is logged and a null entry is stored, so the channel still appears in
	 * getSSMChannels but saveSSMChanges skips it.
	 */
	public void readSSMDetails(String channel) {
		SSMDescription ssmDesc = null;
		
		try {
			ssmDesc = hardwareModel.getSSMDetails(channel);
		} catch(Exception e) {
			LOG.error(e.getMessage());
		}
		
		getDirtyModel().addSSMDescription(channel, ssmDesc);
	}

	@Override
	public void removeDownloadMonitor(IDownloadMonitorListener monitor) {
		// No download to monitor
	}

	@Override
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		// do nothing
	}
	
	/**
	 * Replaces the edited HEM with a fresh copy of the hardware's details; initHEMDescription also
	 * clears the HEM dirty flag, so unsaved edits are discarded.
	 */
	public void revertDirtyHEMDescription() throws RBRFatalException, RBRErrorException, RBRWarningException {
		HEMDescription hemDesc = hardwareModel.getHEMDetails();
		dirtyModel.initHEMDescription(hemDesc);
	}
	
	/**
	 * Clears every edited SSM and every SSM dirty flag before refilling from the hardware's SSM
	 * map. Channels whose hardware entry is null are not re-added, so they drop out of
	 * getSSMChannels.
	 */
	public void revertDirtySSMDescriptions() {
		dirtyModel.clearSSMs();
		
		HashMap<String, SSMDescription> map = hardwareModel.getSSMMap();
		
		for(Map.Entry<String, SSMDescription> entry : map.entrySet()) {
			if(entry.getValue() != null) {
				dirtyModel.addSSMDescription(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * Walks the dirty model's live key set. saveSSMChanges only writes to the separate dirty-flag
	 * map, so the loop never alters the set it iterates. The first exception stops the loop,
	 * leaving later channels unsaved with their flags unchanged.
	 */
	public void saveAllSSMChanges() throws RBRFatalException, RBRErrorException, RBRWarningException {
		Set<String> channels = dirtyModel.getSSMChannels();
		
		for(String channel : channels) {
			saveSSMChanges(channel);
		}
	}
	
	/**
	 * Sends only the fields whose edited value differs from the hardware's, one setter call per
	 * field. Scalars are compared with !=, strings with equals and arrays with Arrays.deepEquals.
	 * The dirty flag is cleared only after every setter has returned, so if one throws, the HEM
	 * stays dirty and a later save repeats the comparison.
	 */
	public void saveHEMChanges() throws RBRFatalException, RBRErrorException, RBRWarningException {
		
		if(!dirtyModel.isHEMDirty()) {
			return;
		}
		
		// hwHEM is the reference for every comparison, and its has... flags decide which optional
		// groups of settings are looked at at all.
		HEMDescription hwHEM = hardwareModel.getHEMDetails();
		HEMDescription uiHEM = dirtyModel.getHEMDescription();
		
		if(hwHEM.getBaud() != uiHEM.getBaud()) {
			hardwareModel.setHEMBaud(uiHEM.getBaud());
		}
		
		if(hwHEM.getCharacterTimeout() != uiHEM.getCharacterTimeout()) {
			hardwareModel.setHEMCharTimeout(uiHEM.getCharacterTimeout());
		}
		
		if(hwHEM.getCharacterTimeoutEnable() != uiHEM.getCharacterTimeoutEnable()) {
			hardwareModel.setHEMCharTimeoutEnable(uiHEM.getCharacterTimeoutEnable());
		}
		
		if(hwHEM.getDisplayACKEnable() != uiHEM.getDisplayACKEnable()) {
			hardwareModel.setHEMDisplayAckEnable(uiHEM.getDisplayACKEnable());
		}
		
		if(hwHEM.getDisplayNACKEnable() != uiHEM.getDisplayNACKEnable()) {
			hardwareModel.setHEMDisplayNAckEnable(uiHEM.getDisplayNACKEnable());
		}
		
		// Escape-character fields are compared only when the hardware description reports support;
		// otherwise edits to them are ignored.
		if(hwHEM.hasEscapeCharacter()) {
			if(hwHEM.getEscapeCharacterCount() != uiHEM.getEscapeCharacterCount()) {
				hardwareModel.setHEMEscapeCharCount(uiHEM.getEscapeCharacterCount());
			}
			
			if(!hwHEM.getEscapeCharacter().equals(uiHEM.getEscapeCharacter())) {
				hardwareModel.setHEMEscapeCharHex(uiHEM.getEscapeCharacter());
			}
		}
		
		if(hwHEM.getMaxCharacters() != uiHEM.getMaxCharacters()) {
			hardwareModel.setHEMMaxCharacters(uiHEM.getMaxCharacters());
		}
		
		if(hwHEM.getMaxRetryCount() != uiHEM.getMaxRetryCount()) {
			hardwareModel.setHEMMaxRetryCount(uiHEM.getMaxRetryCount());
		}
		
		if(hwHEM.getRequestACKEnable() != uiHEM.getRequestACKEnable()) {
			hardwareModel.setHEMRequestAckEnable(uiHEM.getRequestACKEnable());
		}
		
		if(hwHEM.getSendCharAndEnable() != uiHEM.getSendCharAndEnable()) {
			hardwareModel.setHEMSendCharAndEnable(uiHEM.getSendCharAndEnable());
		}
		
		if(hwHEM.getSendCharacterEnable() != uiHEM.getSendCharacterEnable()) {
			hardwareModel.setHEMSendCharEnable(uiHEM.getSendCharacterEnable());
		}
		
		// Compared with equals, so the hardware description's send character must not be null.
		if(!hwHEM.getSendCharacter().equals(uiHEM.getSendCharacter())) {
			hardwareModel.setHEMSendCharHex(uiHEM.getSendCharacter());
		}
		
		if(hwHEM.getSleepTimeout() != uiHEM.getSleepTimeout()) {
			hardwareModel.setHEMSleepTimeout(uiHEM.getSleepTimeout());
		}
		
		if(hwHEM.getHWFlowControl() != uiHEM.getHWFlowControl()) {
			hardwareModel.setHEMHWFlowControlEnable(uiHEM.getHWFlowControl());
		}
		
		if(hwHEM.getChannelTimeout() != uiHEM.getChannelTimeout()) {
			hardwareModel.setHEMChannelTimeout(uiHEM.getChannelTimeout());
		}
		
		if(hwHEM.getPollEnable() != uiHEM.getPollEnable()) {
			hardwareModel.setHEMPollEnable(uiHEM.getPollEnable());
		}
		
		if(hwHEM.getPollInterval() != uiHEM.getPollInterval()) {
			hardwareModel.setHEMPollIntervalTime(uiHEM.getPollInterval());
		}
		
		if(hwHEM.getPollLatency() != uiHEM.getPollLatency()) {
			hardwareModel.setHEMPollLatency(uiHEM.getPollLatency());
		}
		
		// Escape-sequence settings are gated on hardware support; the sequence itself is an array,
		// hence deepEquals.
		if(hwHEM.hasEscapeCharacterSequence()) {
			if(hwHEM.getEscapeSequenceTimeoutEnable() != uiHEM.getEscapeSequenceTimeoutEnable()) {
				hardwareModel.setHEMEscapeSequenceTimeoutEnable(uiHEM.getEscapeSequenceTimeoutEnable());
			}
			
			if(hwHEM.getEscapeSequenceTimeout() != uiHEM.getEscapeSequenceTimeout()) {
				hardwareModel.setHEMEscapeSequenceTimeout(uiHEM.getEscapeSequenceTimeout());
			}
			
			if(!Arrays.deepEquals(hwHEM.getEscapeSequence(), uiHEM.getEscapeSequence())) {
				hardwareModel.setHEMEscapeSequence(uiHEM.getEscapeSequence());
			}
		}
		
		// The wake-up character, poll command, address and poll sleep are written only when the
		// hardware description reports extended poll commands.
		if(hwHEM.hasExtendedPollCommands()) {
			if(!hwHEM.getPollWakeupCharacter().equals(uiHEM.getPollWakeupCharacter())) {
				hardwareModel.setHEMPollWakeupCharacter(uiHEM.getPollWakeupCharacter());
			}
			
			if(hwHEM.getPollWakeupCharacterEnable() != uiHEM.getPollWakeupCharacterEnable()) {
				hardwareModel.setHEMPollWakeupCharacterEnable(uiHEM.getPollWakeupCharacterEnable());
			}
			
			if(!Arrays.deepEquals(hwHEM.getPollCommand(), uiHEM.getPollCommand())) {
				hardwareModel.setHEMPollCommand(uiHEM.getPollCommand());
			}
			
			if(hwHEM.getPollAddress() != uiHEM.getPollAddress()) {
				hardwareModel.setHEMPollAddress(uiHEM.getPollAddress());
			}
			
			if(hwHEM.getPollSleepEnable() != uiHEM.getPollSleepEnable()) {
				hardwareModel.setHEMPollSleepEnable(uiHEM.getPollSleepEnable());
			}
		}
		
		// Reached only if no setter threw.
		dirtyModel.setIsHEMDirty(false);
	}
	
	/**
	 * Uses the same field-by-field comparison as saveHEMChanges, for one channel, with each SSM
	 * setter taking the channel first. A channel missing from the dirty-flag map counts as clean.
	 * If either description is null, the method returns without clearing the flag.
	 */
	private void saveSSMChanges(String channel) throws RBRFatalException, RBRErrorException, RBRWarningException {
		
		if(!dirtyModel.isSSMDirty(channel)) {
			return;
		}
		
		SSMDescription hwSSM = hardwareModel.getSSMDetails(channel);
		SSMDescription uiSSM = dirtyModel.getSSMDescription(channel);
		
		if(hwSSM == null || uiSSM == null) {
			return;
		}
		
		if(hwSSM.getBaud() != uiSSM.getBaud()) {
			hardwareModel.setSSMBaud(channel, uiSSM.getBaud());
		}
		
		if(hwSSM.getCharacterTimeout() != uiSSM.getCharacterTimeout()) {
			hardwareModel.setSSMCharTimeout(channel, uiSSM.getCharacterTimeout());
		}
		
		if(hwSSM.getCharacterTimeoutEnable() != uiSSM.getCharacterTimeoutEnable()) {
			hardwareModel.setSSMCharTimeoutEnable(channel, uiSSM.getCharacterTimeoutEnable());
		}
		
		if(hwSSM.getDisplayACKEnable() != uiSSM.getDisplayACKEnable()) {
			hardwareModel.setSSMDisplayAckEnable(channel, uiSSM.getDisplayACKEnable());
		}
		
		if(hwSSM.getDisplayNACKEnable() != uiSSM.getDisplayNACKEnable()) {
			hardwareModel.setSSMDisplayNAckEnable(channel, uiSSM.getDisplayNACKEnable());
		}
		
		if(hwSSM.hasEscapeCharacter()) {
			if(hwSSM.getEscapeCharacterCount() != uiSSM.getEscapeCharacterCount()) {
				hardwareModel.setSSMEscapeCharCount(channel, uiSSM.getEscapeCharacterCount());
			}
			
			if(!hwSSM.getEscapeCharacter().equals(uiSSM.getEscapeCharacter())) {
				hardwareModel.setSSMEscapeCharHex(channel, uiSSM.getEscapeCharacter());
			}
		}
		
		if(hwSSM.getMaxCharacters() != uiSSM.getMaxCharacters()) {
			hardwareModel.setSSMMaxCharacters(channel, uiSSM.getMaxCharacters());
		}
		
		if(hwSSM.getMaxRetryCount() != uiSSM.getMaxRetryCount()) {
			hardwareModel.setSSMMaxRetryCount(channel, uiSSM.getMaxRetryCount());
		}
		
		if(hwSSM.getRequestACKEnable() != uiSSM.getRequestACKEnable()) {
			hardwareModel.setSSMRequestAckEnable(channel, uiSSM.getRequestACKEnable());
		}
		
		if(hwSSM.getSendCharAndEnable() != uiSSM.getSendCharAndEnable()) {
			hardwareModel.setSSMSendCharAndEnable(channel, uiSSM.getSendCharAndEnable());
		}
		
		if(hwSSM.getSendCharacterEnable() != uiSSM.getSendCharacterEnable()) {
			hardwareModel.setSSMSendCharEnable(channel, uiSSM.getSendCharacterEnable());
		}
		
		if(!hwSSM.getSendCharacter().equals(uiSSM.getSendCharacter())) {
			hardwareModel.setSSMSendCharHex(channel, uiSSM.getSendCharacter());
		}
		
		if(hwSSM.getSleepTimeout() != uiSSM.getSleepTimeout()) {
			hardwareModel.setSSMSleepTimeout(channel, uiSSM.getSleepTimeout());
		}
		
		// The three group IDs share one setter, which takes the index 1, 2 or 3 to select the
		// group.
		if(!hwSSM.getGID1().equals(uiSSM.getGID1())) {
			hardwareModel.setSSMGID(channel, 1, uiSSM.getGID1());
		}
		
		if(!hwSSM.getGID2().equals(uiSSM.getGID2())) {
			hardwareModel.setSSMGID(channel, 2, uiSSM.getGID2());
		}
		
		if(!hwSSM.getGID3().equals(uiSSM.getGID3())) {
			hardwareModel.setSSMGID(channel, 3, uiSSM.getGID3());
		}
		
		// Only the escape-sequence group is gated for SSMs; there is no extended poll group here.
		if(hwSSM.hasEscapeCharacterSequence()) {
			if(hwSSM.getEscapeSequenceTimeoutEnable() != uiSSM.getEscapeSequenceTimeoutEnable()) {
				hardwareModel.setSSMEscapeSequenceTimeoutEnable(channel, uiSSM.getEscapeSequenceTimeoutEnable());
			}
			
			if(hwSSM.getEscapeSequenceTimeout() != uiSSM.getEscapeSequenceTimeout()) {
				hardwareModel.setSSMEscapeSequenceTimeout(channel, uiSSM.getEscapeSequenceTimeout());
			}
			
			if(!Arrays.deepEquals(hwSSM.getEscapeSequence(), uiSSM.getEscapeSequence())) {
				hardwareModel.setSSMEscapeSequence(channel, uiSSM.getEscapeSequence());
			}
		}
		
		dirtyModel.setIsSSMDirty(channel, false);
	}

	@Override
	public void setConnected(boolean b) {
		// do Nothing
	}

	@Override
	public void setConnectionTime(long date) {
		// Do Nothing
	}

	@Override
	public void setDataset(IDataset dataset) {
		// MLMs don't have data
	}
	
	/**
	 * Sets the HEM clock from this machine's clock at the moment of the call.
	 */
	public void setHEMCurrentTime() throws RBRFatalException, RBRWarningException, RBRErrorException {
		hardwareModel.setHEMTime(System.currentTimeMillis());
	}

	@Override
	public void setHost(String host) {
		// Do Nothing
	}

	@Override
	public void setINStatContainer(INStatContainer adaptable) {
		// do nothing
	}

	@Override
	public void setisInitialising(boolean isInitialising) {
		// Do Nothing
	}

	@Override
	public void setIsSupported(boolean isSupported) {
		// Do Nothing
	}

	@Override
	public void setLocal(boolean localTest) {
		this.isLocal = localTest;
	}

	@Override
	public void setRPCPort(int port) {
		this.port = port;
	}

	@Override
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setShared(boolean shared) {
		// Do Nothing
	}

	@Override
	public void setSleepStatus(SleepStatus instrumentSleepStatus) {
		// Unimplemented
	}

	@Override
	public void shutdown() {
		// Do Nothing		
	}

	@Override
	public void startDownload(DownloadProperties properties)
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Nothing to download
	}

	@Override
	public void startDownload(IDataset dataset, boolean fullspeed,
			boolean benchmark, boolean openfile) throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		// Nothing to download
	}
	
	public void startPolling() throws RBRFatalException, RBRErrorException, RBRWarningException {
		hardwareModel.startPolling();
	}
	
	public void startSSMDiscovery() throws RBRFatalException, RBRErrorException, RBRWarningException {
		hardwareModel.startSSMDiscovery();
	}
	
	public void startTest(MLMTestType test, String resistance) {
		hardwareModel.startTest(test, resistance);
	}

	/**
	 * Must run before any delegating call. The models are built before the warning handler, so if
	 * initModels throws, no handler is created or registered.
	 */
	@Override
	public void startup() throws RBRFatalException, RBRErrorException,
			RBRWarningException, MalformedURLException {
		initModels();
		iwh = new InstrumentWarningHandler();
		iwh.addInstrumentWarningListener(this);
	}

	@Override
	public void stopDownload() throws RBRFatalException, RBRErrorException,
			RBRWarningException {
		// Nothing to stop
	}	
}
