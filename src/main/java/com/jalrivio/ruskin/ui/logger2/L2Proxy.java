/*
 * Wraps a single IL2ServerModel given at construction and hands nearly every call straight to it,
 * so the UI reaches the logger only through this proxy. It holds no state of its own beyond that
 * server reference. A few methods catch the server's communication exceptions and rethrow them as
 * RBRErrorException, RBRFatalException or RBRWarningException, keeping only the message text. Most
 * others let the server's own checked exceptions pass through unchanged. The shutdown method only
 * writes a log line and does not contact the server.
 */
package com.jalrivio.ruskin.ui.logger2;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.ConfigurationTableType;
import com.jalrivio.ruskin.data.logger2.parameters.FeBusRecovery;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class L2Proxy {

	private static final Logger LOG = Logger.getLogger(L2Proxy.class);

	/**
	 * The only collaborator; it is final and set once in the constructor, so every forwarded call
	 * reaches the same server model for the life of the proxy.
	 */
	private final IL2ServerModel server;

	/**
	 * No null check is made here, so a null server shows up only later, as a NullPointerException
	 * on the first forwarded call.
	 */
	public L2Proxy(IL2ServerModel server) {
		this.server = server;
	}

	public void clearStreamingBuffer() {
		server.clearStreamingBuffer();
	}

	/**
	 * Converts a communication failure into an RBRErrorException; only the message is carried
	 * over, and the original exception is not attached as a cause.
	 */
	public void deleteAllChannels() throws RBRErrorException {
		try {
			server.deleteAllChannels();
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public boolean didDownloadFail() {
		return server.didDownloadFail();
	}

	public void factoryResetInstrument() throws RBRErrorException {
		try{
			server.factoryResetInstrument();
		}
		catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}

	}

	/**
	 * Unlike deleteAllChannels, this passes whatever the server throws straight through with no
	 * conversion.
	 */
	public void eraseMemory() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		server.eraseMemory();
	}

	public String getContainerKey() {
		return server.getContainerKey();
	}

	public int getCurrentInterrogationAddress() {
		return server.getCurrentInterrogationAddress();
	}

	public List<String> getDeployments() {
		return server.getDeployments();
	}

	public L2Description getDescription() {
		return server.getDescription();
	}

	public double getDownloadProgress() throws RBRWarningException {
		return server.getDownloadProgress();
	}

	public int getDownloadSecondsRemaining() throws RBRWarningException {
		return server.getDownloadSecondsRemaining();
	}

	public String getErrorMessage() {
		return server.getErrorMessage();
	}

	public List<AbstractFEModule> getChannelModuleList() {
		return server.getChannelModuleList();
	}
	
	public List<AbstractFEModule> getPhysicalModuleList() {
		return server.getPhysicalModuleList();
	}
	
	public List<AbstractFEModule> getSupportingModuleList() {
		return server.getSupportingModuleList();
	}

	/**
	 * Returns the server's array as is; latestTime is handed over untouched and its meaning is
	 * decided by the server.
	 */
	public Object[] getFetchedData(long latestTime) {
		return server.getFetchedData(latestTime);
	}

	public InstrumentState getInstrumentState() throws RBRFatalException {
		return server.getInstrumentState();
	}

	public long getMemoryUsed() throws RBRFatalException, RBRErrorException {
		return server.getMemoryUsed();
	}

	public String getModel() {
		return server.getModel();
	}

	public String getPort() {
		return server.getPort();
	}

	public String getSerialID() {
		return server.getSerialID();
	}

	public Sample[] getStreamedData(long latestTime) {
		return server.getStreamedData(latestTime);
	}

	public long getTime() throws RBRErrorException {
		return server.getTime();
	}

	/**
	 * Maps the three server failures onto three severities: a busy instrument becomes an error,
	 * any other communication failure becomes fatal, and an unsupported capability becomes only a
	 * warning.
	 */
	public Map<String, String> getUpdatedPowerInformation()
			throws RBRFatalException, RBRWarningException, RBRErrorException {
		try {
			return server.getUpdatedPowerInformation();
		} catch (InstrCommBusyException e) {
			throw new RBRErrorException(e.getMessage());
		} catch (InstrCommException e) {
			throw new RBRFatalException(e.getMessage());
		} catch (InstrCapabilityUnsupportedException e) {
			throw new RBRWarningException(e.getMessage());
		}

	}

	public void instrumentLost() {
		server.instrumentLost();
	}

	public boolean isDownloading() {
		return server.isDownloading();
	}

	public boolean isFetching() {
		return server.isFetching();
	}

	public boolean isInterrogatingFEModules() {
		return server.isInterrogatingFEModules();
	}

	public boolean isLoggingEnabled() {
		return server.isLoggingEnabled();
	}

	public boolean isSimulated() {
		return server.isSimulated();
	}

	public boolean isSupported() {
		return server.isSupported();
	}

	public boolean isVirgin() {
		return server.isVirgin();
	}

	public void openAttitudeSelfCalibrationUtility(int address) {
		server.openAttitudeSelfCalibrationUtility(address);
	}

	/**
	 * Here InstrCommException reaches the caller unchanged, so callers must handle the server's
	 * exception type directly.
	 */
	public void reboot() throws InstrCommException {
		server.reboot();

	}
	
	public void rebootRT() throws InstrCommException {
		server.rebootRT();

	}

	public boolean resetBatteryCounter() throws InstrCommException {
		return server.resetBatteryCounter();
	}

	public void readLoggerDetails() throws InstrCommException {
		server.readLoggerDetails();
	}

	/**
	 * Pairs with storeConfiguration; both simply forward, so any order of calls between them is
	 * enforced only by the server.
	 */
	public void restoreConfiguration() throws InstrCommException {
		server.restoreConfiguration();
	}

	public Sample sampleAllChannels() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		return server.sampleAllChannels();
	}

	public boolean setCalibrationCoefficients(IL2Calibration[] cals)
			throws RBRErrorException {
		return server.setCalibrationCoefficients(cals);
	}

	
	/**
	 * Starts the logger recording or stops the logger recording.
	 * 
	 * @param enabled
	 *            Starts recording if true, stops recording if false.
	 */
	public void setLoggingEnabled(boolean enabled) throws RBRFatalException,
			RBRErrorException {
		server.setLoggingEnabled(enabled);

	}

	public void setGain(int channelIndex, String mode) throws InstrCommException {
		server.setGain(channelIndex, mode);
	}
	
	public boolean setOutputFormat(L2OutputFormat format)
			throws RBRErrorException {
		return server.setOutputFormat(format);
	}

	public boolean setPartNumber(String partNumber) {
		return server.setPartNumber(partNumber);
	}

	/**
	 * loggerTime is passed through unchanged; its units and epoch are whatever the server expects.
	 */
	public void setTime(long loggerTime) throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		server.setTime(loggerTime);
	}

	/**
	 * Only logs; it does not call the server, so no server-side work is stopped or released here.
	 */
	public void shutdown() {
		LOG.info("Shutdown called ");
		
	}

	public void startDownload(DownloadProperties properties)
			throws RBRFatalException, RBRErrorException {
		server.startDownload(properties);

	}

	public void startFetching() {
		server.startFetching();
	}

	public void stopDownload() {
		// Logs at debug level before forwarding, so the request is recorded even if the server
		// call then blocks or fails.
		LOG.debug("stopDownload()");
		server.stopDownload();
	}

	public void stopFetching() {
		server.stopFetching();

	}

	public void storeConfiguration() throws InstrCommException {
		server.storeConfiguration();
	}

	

	public void pauseFetching() {
		server.pauseFetching();
	}

	public void resumeFetching() {
		server.resumeFetching();

	}

	public boolean isFetchingPaused() {
		return server.isFetchingPaused();
	}
	
	/**
	 * Uses the same conversion as switchRTToFactoryMode: the communication failure becomes an
	 * RBRErrorException that carries only the message.
	 */
	public void switchRTToCustomerMode() throws RBRErrorException {
		try {
			server.switchRTToCustomerMode();
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public void switchRTToFactoryMode() throws RBRErrorException {
		try {
			server.switchRTToFactoryMode();
		} catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	public boolean syncTime(ClockSync syncType) throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		return server.syncTime(syncType);
	}

	/**
	 * The status array comes from the server unchanged; a communication failure is rethrown as an
	 * RBRErrorException.
	 */
	public int[] updateChannelStatus() throws RBRErrorException {
		try{
			return server.updateChannelStatus();
		}
		catch (InstrCommException e) {
			throw new RBRErrorException(e.getMessage());
		}
	}

	/**
	 * Takes raw firmware bytes; the method below takes a FirmwareImage, and the two names differ
	 * only in the letter case of "Cpu".
	 */
	public void updateCpuFirmware(byte[] firmware)
			throws InterruptedException, IOException {
		server.updateCpuFirmware(firmware);

	}
	
	public void updateCPUFirmware(FirmwareImage firmware) throws InterruptedException, IOException{
		server.updateCPUFirmware(firmware);
	}
	
	/**
	 * moduleAddress selects which module the server flashes; both firmware methods let
	 * InterruptedException and IOException reach the caller.
	 */
	public void updateModuleFirmware(int moduleAddress, FirmwareImage firmware) throws InterruptedException, IOException{
		server.updateModuleFirmware(moduleAddress, firmware);
	}


	public boolean updateFeBusRecovery(FeBusRecovery wanted)
			throws InstrCommException {
		return server.updateFeBusRecovery(wanted);
	}

	public void updateParameters(L2Parameters parameters)
			throws InstrCommException {
		server.updateParameters(parameters);
	}

	/**
	 * Declares the broader RBRInstrumentException, while updateSensors for an array declares only
	 * RBRErrorException.
	 */
	public boolean updateSensor(IL2Sensor sensor) throws RBRInstrumentException {
		return server.updateSensor(sensor);
	}

	public boolean updateSensors(IL2Sensor[] sensors)
			throws RBRErrorException {
		return server.updateSensors(sensors);
	}

	public boolean wasDownloadCanceled() {
		return server.wasDownloadCanceled();
	}

	public boolean writeDescriptionToLogger(L2Description description)
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		return server.writeDescriptionToLogger(description);

	}

	public boolean writeFactoryDescriptionToLogger(
			L2Description factoryDescription) throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		return server.writeFactoryDescriptionToLogger(factoryDescription);
	}
	
	public String moveValvePosition(String position) throws RBRFatalException, RBRWarningException, RBRErrorException{
		return server.moveValvePosition(position);
	}

	public void resumeSampling() throws RBRInstrumentException{	
		server.resumeSampling();	
	
	}
	
	public void pauseSampling() throws RBRInstrumentException{	
		server.pauseSampling();	
	
	}
	
	public String readValvePosition()
	{  
		return server.readValvePosition();
	}
	
	public long readValveTimeToEpisode()
	{  
		return server.readValveTimeToEpisode();
	}

	public long readUVAntifoulingTimeToEpisode()
	{  
		return server.readUVAntifoulingTimeToEpisode();
	}
	
	public long readUVAntifoulingOperatingTime()
	{  
		return server.readUVAntifoulingOperatingTime();
	}
	
	public String readUVAntifoulingStatus()
	{  
		return server.readUVAntifoulingStatus();
	}
	
	public String switchUVAntifoulingLeds(boolean activate) throws RBRInstrumentException
	{  
		return server.switchUVAntifoulingLeds(activate);
	}

	/**
	 * The returned boolean is the server's result for the request; InstrCommException passes
	 * through.
	 */
	public boolean enableBleaching(boolean enabled) throws InstrCommException {
		return server.enableBleaching(enabled);
	}

	public boolean isBleachingEnabled() throws InstrCommException {
		return server.isBleachingEnabled();
	}

	/**
	 * moduleAddress and typeFilter are forwarded untouched; a bad argument is reported by the
	 * server through RBRIllegalArgumentException.
	 */
	public JsonNode getConfigurationAsNode(int moduleAddress, ConfigurationTableType typeFilter) throws RBRErrorException, RBRIllegalArgumentException
	{  
		return server.getConfigurationAsNode(moduleAddress, typeFilter);
	}
	
	public void writeConfigurationFromMap(int moduleAddress, Map<String, Object> map, ConfigurationTableType typeFilter) throws InstrCommException, RBRIllegalArgumentException
	{ 
		server.writeConfigurationFromMap(moduleAddress, map, typeFilter);
	}
	
	/**
	 * seconds is passed as given, with no range check in this class.
	 */
	public boolean setWifiTimeout(int seconds) throws RBRErrorException {	
		return server.setWifiTimeout(seconds);
	}
	
	public boolean setWifiCommandTimeout(int seconds) throws RBRErrorException {
		return server.setWifiCommandTimeout(seconds);
	}

	/**
	 * The single-argument form forwards to the server's own single-argument overload rather than
	 * calling the two-argument form with a default.
	 */
	public String sendTerminalCommand(String command) {
		return server.sendTerminalCommand(command);
	}
	
	/**
	 * Sends a command to the terminal, optionally unlocking the terminal first.
	 */
	public String sendTerminalCommand(String command, boolean unlock) {
		return server.sendTerminalCommand(command, unlock);
	}
	
	/**
	 * Unlocks the terminal.
	 */
	public boolean unlockFromTerminal() {
		return server.unlockFromTerminal();
	}
}
