/*
 * A UI-side model of one connected logger that keeps identity fields read once at construction and
 * sends instrument operations through a single L2Proxy built over the server model. The instrument
 * description is cached in a field: getDescription loads it on demand, dispose clears it, and
 * switchRTToFactoryMode reloads it. Many accessors read that field directly, so getDescription
 * must have been called before getChannels, getLink, getOutputFormat, isAveragingEnabled,
 * updateChannelStatus and similar calls, or they throw NullPointerException. setOutputFormat and
 * updateChannelStatus update both the instrument and the cached description, while
 * setRemainingBatteryCapacity changes only the cache.
 */
package com.jalrivio.ruskin.ui.logger2;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.ConfigurationTableType;
import com.jalrivio.ruskin.data.logger2.parameters.FeBusRecovery;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinInstrumentUsageManager;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class L2HardwareModel {
    /**
     * Cached description; null until getDescription fills it from the proxy, reset to null by
     * dispose and replaced by switchRTToFactoryMode. Methods that dereference this field instead
     * of calling getDescription fail while it is null.
     */
    protected L2Description description;
    /**
     * Assigned once in the constructor; all instrument traffic in this class goes through this one
     * proxy, including after shutdownProxy.
     */
    protected L2Proxy proxy = null;
    protected String model, serialID, name;
    protected FirmwareVersion firmware;
    protected FirmwareType firmwareType;
    /**
     * isLocal starts false and changes only through setIsLocal; the other four flags come from the
     * constructor map, and isSupported can later be overwritten by setIsSupported.
     */
    protected boolean isLocal, isDeveloperVersion, isSimulated, isSupported, isNetworked;
    protected boolean checkFwVersion = true;
    /**
     * English-locale formatter so the decimal separator is a period whatever the default locale;
     * with the pattern applied in the constructor 1.5 formats as 1.500.
     */
    DecimalFormat threeDec = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);

    /**
     * Each map value is cast to its expected type, so a wrong type throws ClassCastException. The
     * four Boolean entries are unboxed into primitive fields, so a missing key for any of them
     * throws NullPointerException here. The description is not fetched at construction.
     */
    public L2HardwareModel(IL2ServerModel server, Map<String, Object> map) {
        proxy = new L2Proxy(server);
        isDeveloperVersion = (Boolean) map.get("isDeveloperVersion");
        model = (String) map.get("model");
        name = (String) map.get("instrumentName");
        serialID = (String) map.get("serialID");
        firmware = (FirmwareVersion) map.get("firmware");
        isNetworked = (Boolean) map.get("isNetworked");
        firmwareType = (FirmwareType) map.get("firmwareType");
        isSimulated = (Boolean) map.get("isSimulated");
        isSupported = (Boolean) map.get("isSupported");
        // The localized pattern is read with the English symbols of this format, so "0.000" means
        // exactly three fraction digits after a period.
        threeDec.applyLocalizedPattern("0.000");
    }

    public void clearStreamingBuffer(){
        proxy.clearStreamingBuffer();
    }

    public boolean didDownloadFail() {
        return proxy.didDownloadFail();
    }

    /**
     * Package-private; it drops only the cached description and leaves the proxy running, so a
     * later getDescription fetches a fresh copy.
     */
    void dispose() {
        description = null;
    }

    public void eraseMemory() throws RBRInstrumentException {
        proxy.eraseMemory();
    }

    /**
     * Reads the cached field without loading it first.
     */
    public L2RuskinChannel[] getChannels() {
        return description.getChannels();
    }

    public String getContainerKey() {
        return proxy.getContainerKey();
    }

    public List<String> getDeployments() {
        return proxy.getDeployments();
    }

    /**
     * Lazy load: the first call asks the proxy and later calls return the same object until
     * dispose or a factory-mode switch replaces it.
     */
    public L2Description getDescription() {
        if (description == null) {
            description = proxy.getDescription();
        }
        return description;
    }

    /**
     * Scales the proxy's value by 100, so 0.25 is returned as 25.0.
     */
    public double getDownloadProgress() throws RBRWarningException {
        return (proxy.getDownloadProgress() * 100d);
    }

    public int getDownloadTimeRemaining() throws RBRWarningException {
        return proxy.getDownloadSecondsRemaining();
    }

    public String getErrorMessage() {
        return proxy.getErrorMessage();
    }

    public Object[] getFetchedData(long latestTime) {
        return proxy.getFetchedData(latestTime);
    }

    public FirmwareType getFirmwareType() {
        return firmwareType;
    }

    public FirmwareVersion getFirmwareVersion() {
        return firmware;
    }

    public String getInstrumentName() {
        return name;
    }

    public InstrumentState getInstrumentState() throws RBRFatalException {
        return proxy.getInstrumentState();
    }

    public boolean getIsLocal() {
        return isLocal;
    }

    /**
     * Converts the description's stored link value into a Link through Link.getLink; needs the
     * description to be loaded.
     */
    public Link getLink() {
        return Link.getLink(description.getLink());
    }

    public long getMemoryUsed() throws RBRFatalException, RBRErrorException {
        return proxy.getMemoryUsed();
    }

    public String getModel() {
        return model;
    }

    public L2OutputFormat getOutputFormat() {
        return description.getOutputFormat();
    }

    /**
     * Goes through getDescription, so unlike the neighbouring accessors it works before the cache
     * has been filled.
     */
    public String getPartNumber() {
        return getDescription().getPartNumber();
    }

    public String getPort() {
        return proxy.getPort();
    }

    public L2Proxy getProxy() {
        return proxy;
    }

    public StreamSerialAuxilarySettings getSerialAuxSettings(){
        return description.getStreamSerialAux1Settings();
    }

    public String getSerialID() {
        return serialID;
    }

    public Sample[] getStreamedData(long latestTime) {
        return proxy.getStreamedData(latestTime);
    }

    public long getTime() throws RBRErrorException {
        return proxy.getTime();
    }

    public void instrumentLost() {
        proxy.instrumentLost();
    }

    public boolean isAveragingEnabled() {
        // True only when the cached description's sampling mode equals SamplingMode.AVERAGE.
        return description.getSamplingMode().equals(SamplingMode.AVERAGE);
    }

    public boolean isConnectedViaNetwork() {
        return isNetworked;
    }

    public boolean isDeveloperVersion() {
        return isDeveloperVersion;
    }

    public boolean isDownloading() {
        return proxy.isDownloading();
    }

    public boolean isFetching() {
        return proxy.isFetching();
    }

    public boolean isLoggingEnabled() {
        return proxy.isLoggingEnabled();
    }

    public boolean isSimulated() {
        return isSimulated;
    }

    public boolean isSimulationModeEnabled() {
        return description.isSimulationModeEnabled();
    }

    public boolean isStreamingEnabled() {
        return description.isStreamingEnabled();
    }

    public boolean isSupported() {
        return isSupported;
    }

    public boolean isVirgin() {
        return proxy.isVirgin();
    }

    public void openAttitudeSelfCalibrationUtility(int address){
        proxy.openAttitudeSelfCalibrationUtility(address);
    }

    public void refreshPowerInformation() throws RBRFatalException, RBRWarningException, RBRErrorException {
        proxy.getUpdatedPowerInformation();
    }

    public Sample sampleAllChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
        return proxy.sampleAllChannels();
    }

    public boolean setCalibrationCoefficients(IL2Calibration[] calibrations) throws RBRErrorException {
        // The usage event is recorded with the cached description before the coefficients are
        // written, so it is logged even when the proxy write then returns false or throws.
        RuskinInstrumentUsageManager.createCalibrationEvent(description, calibrations);
        return proxy.setCalibrationCoefficients(calibrations);
    }


    /**
     * The channel index and gain name are passed unchanged; any check on them is left to the
     * proxy.
     */
    public void setGain(int channelIndex, String gainName) throws InstrCommException {
            proxy.setGain(channelIndex, gainName);
    }

    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public void setIsSupported(boolean isSupported) {
        this.isSupported = isSupported;
    }

    public void setLoggingEnabled(boolean enableLogging) throws RBRFatalException, RBRErrorException {
        proxy.setLoggingEnabled(enableLogging);
    }

    /**
     * The cached output format is changed only after the proxy reports success, so on failure the
     * cache keeps the format the instrument still has.
     */
    public boolean setOutputFormat(L2OutputFormat outputFormat) throws RBRErrorException {
        boolean success = proxy.setOutputFormat(outputFormat);
        if (success) {
            description.setOutputFormat(outputFormat);
            return true;
        } else {
            return false;
        }
    }

    public boolean setPartNumber(String partNumber) {
        return proxy.setPartNumber(partNumber);
    }

    /**
     * Only the cached description changes; nothing is sent to the instrument.
     */
    public void setRemainingBatteryCapacity(long capacity) {
        description.setRemainingBatteryCapacity(capacity);
    }

    public void setTime(long loggerTime) throws RBRFatalException, RBRErrorException, RBRWarningException {
        proxy.setTime(loggerTime);
    }

    /**
     * Only the proxy is shut down; the proxy field and the cached description stay as they are.
     */
    public void shutdownProxy() {
        proxy.shutdown();
    }

    public void startDownload(DownloadProperties dp) throws RBRFatalException, RBRErrorException {
        proxy.startDownload(dp);
    }

    public void startFetching() {
        proxy.startFetching();
    }

    public void stopDownload() {
        proxy.stopDownload();
    }

    public void stopFetching() {
        proxy.stopFetching();
    }

    public void storeConfiguration() throws InstrCommException  {
        proxy.storeConfiguration();
    }

    public void pauseFetching() {
        proxy.pauseFetching();
    }

    public void readLoggerDetails() throws InstrCommException {
        proxy.readLoggerDetails();
    }

    public void restoreConfiguration() throws InstrCommException {
        proxy.restoreConfiguration();
    }

    public void resumeFetching() {
        proxy.resumeFetching();
    }

    public boolean isFetchingPaused() {
        return proxy.isFetchingPaused();
    }

    /**
     * Unlike the factory-mode switch below, this leaves the cached description untouched.
     */
    public void switchRTToCustomerMode() throws RBRInstrumentException {
        proxy.switchRTToCustomerMode();
    }

    public void switchRTToFactoryMode() throws RBRInstrumentException {
        proxy.switchRTToFactoryMode();
        // Assigning directly also fills the cache when it was null, so the description-based
        // accessors work right after the switch.
        description = proxy.getDescription(); // reload the description after the mode switch
    }

    public boolean syncTime(ClockSync mode) throws RBRFatalException, RBRErrorException, RBRWarningException {
        return proxy.syncTime(mode);
    }

    /**
     * Status words are matched to channels by position, so {0, 4} sets channel 0's bits to 0 and
     * channel 1's to 4. A status array longer than the channel array throws
     * ArrayIndexOutOfBoundsException, and channels beyond its length keep their old bits. The
     * unchanged array is also returned to the caller.
     */
    public int [] updateChannelStatus() throws RBRErrorException{
        int [] status = proxy.updateChannelStatus();
        for (int index = 0; index < status.length; index++) {
            description.getChannels()[index].setStatusBits(status[index]);
        }
        return status;
    }

    /**
     * Raw-bytes variant of the CPU firmware update; the FirmwareImage overload below differs only
     * in argument type and method-name case.
     */
    public void updateCpuFirmware(byte[] iarFileBytes) throws InterruptedException, IOException {
        proxy.updateCpuFirmware(iarFileBytes);
    }

	public void updateCPUFirmware(FirmwareImage cpu) throws InterruptedException, IOException {
        proxy.updateCPUFirmware(cpu);
	}

	/**
	 * The address selects which module receives the image.
	 */
	public void updateModuleFirmware(int address, FirmwareImage firmware) throws InterruptedException, IOException {
        proxy.updateModuleFirmware(address, firmware);
	}

	public boolean updateFeBusRecovery(FeBusRecovery value) throws InstrCommException {
		return proxy.updateFeBusRecovery(value);
	}

	public void updateParameters(L2Parameters parameters) throws InstrCommException {
        proxy.updateParameters(parameters);
	}

	public boolean updateSensor(IL2Sensor sensor) throws RBRInstrumentException {
		return proxy.updateSensor(sensor);
	}

	public boolean updateSensors(IL2Sensor[] sensors) throws RBRErrorException {
		return proxy.updateSensors(sensors);
	}

	public boolean wasDownloadCanceled() {
		return proxy.wasDownloadCanceled();
	}

	/**
	 * Sends the given description to the logger but does not replace the cached one, so
	 * getDescription keeps returning the old cache until dispose or a factory-mode switch.
	 */
	public boolean writeDescriptionToLogger(L2Description description) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return proxy.writeDescriptionToLogger(description);
	}

	public String moveValvePosition(String newValvePosition) throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.moveValvePosition(newValvePosition);
	}

     /**
     * Resumes sampling
     *
     * @throws RBRInstrumentException
     */
    public void resumeSampling() throws RBRInstrumentException{
        proxy.resumeSampling();
    }

    /**
     * Pauses sampling
     *
     * @throws RBRInstrumentException
     */
    public void pauseSampling() throws RBRInstrumentException{
        proxy.pauseSampling();
    }

    /**
     * The valve and antifouling readers declare no checked exceptions and return whatever the
     * proxy reports.
     */
    public String readValvePosition(){
        return proxy.readValvePosition();
    }

    public long readValveTimeToEpisode(){
        return proxy.readValveTimeToEpisode();
    }

    public long readUVAntifoulingTimeToEpisode(){
        return proxy.readUVAntifoulingTimeToEpisode();
    }

    public long readUVAntifoulingOperatingTime(){
        return proxy.readUVAntifoulingOperatingTime();
    }

    public String readUVAntifoulingStatus(){
        return proxy.readUVAntifoulingStatus();
    }

    /**
     * The returned string comes straight from the proxy after it switches the LEDs.
     */
    public String switchUVAntifoulingLeds(boolean enabled) throws RBRInstrumentException{
        return proxy.switchUVAntifoulingLeds(enabled);
    }


    public boolean enableBleaching(boolean enable) throws InstrCommException {
        return proxy.enableBleaching(enable);
    }

    public boolean isBleachingEnabled() throws InstrCommException {
       return proxy.isBleachingEnabled();
    }

    /**
     * The module id and table type together select which configuration table the proxy reads and
     * returns as a JSON tree.
     */
    public JsonNode getConfigurationAsNode(int module_id, ConfigurationTableType table_type) throws RBRErrorException, RBRIllegalArgumentException {
        return proxy.getConfigurationAsNode(module_id,table_type);
    }

    /**
     * The map is handed to the proxy for the chosen module and table; the cached description is
     * not updated here.
     */
    public void writeConfigurationFromMap(int module_id,Map<String, Object> configurationMap, ConfigurationTableType table_id) throws InstrCommException, RBRIllegalArgumentException {
        proxy.writeConfigurationFromMap(module_id,configurationMap,table_id);
    }

    /**
     * The seconds value is passed through unchanged and the proxy's success flag is returned.
     */
    public boolean setWifiTimeout(int secondsValue) throws RBRErrorException {
        return proxy.setWifiTimeout(secondsValue);
    }

    public boolean setWifiCommandTimeout(int secondsValue) throws RBRErrorException {
        return proxy.setWifiCommandTimeout(secondsValue);
    }

    /**
     * This overload omits the powerUser flag and leaves its default to the proxy.
     */
    public String sendTerminalCommand(String cmd){
        return proxy.sendTerminalCommand(cmd);
    }

    public String sendTerminalCommand(String cmd, boolean powerUser){
        return proxy.sendTerminalCommand(cmd, powerUser);
    }

    public boolean unlockFromTerminal(){
        return proxy.unlockFromTerminal();
    }

}
