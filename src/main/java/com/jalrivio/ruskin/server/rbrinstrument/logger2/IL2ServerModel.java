/*
 * Declares the operations a server-side model of a logger2 instrument offers on top of
 * InstrumentServerModel: connection and state queries, firmware updates, sensor and calibration
 * writes, dataset downloads, streaming and fetching of samples, clock setting, valve and UV
 * antifouling control, power information and per-address configuration tables. Implementers supply
 * all behaviour except four default methods: setPartNumber, the two sendTerminalCommand overloads
 * and unlockFromTerminal. Failures reach callers as checked exceptions, with InstrCommException
 * for communication problems and the RBR exception family for the error, warning and fatal levels.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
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
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentServerModel;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface IL2ServerModel extends InstrumentServerModel {

    boolean isSimulated();

    boolean isConnected();

    boolean enableBleaching(boolean enable) throws InstrCommException;

    boolean isBleachingEnabled() throws InstrCommException;

    public String getContainerKey();

    public void readLoggerDetails() throws InstrCommException;

    public void factoryResetInstrument() throws InstrCommException;

    public boolean isVirgin();

    /**
     * Takes the CPU image as raw bytes, while the next overload takes a FirmwareImage; both can
     * throw InterruptedException, so callers must handle interruption as well as IOException.
     */
    public void updateCpuFirmware(byte[] data) throws InterruptedException, IOException;

    public void updateCPUFirmware(FirmwareImage firmware) throws InterruptedException, IOException;

    public boolean isSupported();

    /**
     * Unlike the CPU updates, this targets one module, chosen by its int address.
     */
    public void updateModuleFirmware(int address, FirmwareImage firmware) throws InterruptedException, IOException;

    public boolean updateSensor(IL2Sensor ch) throws RBRInstrumentException;

    /**
     * The batch form declares only RBRErrorException, while the single-sensor form declares the
     * broader RBRInstrumentException.
     */
    public boolean updateSensors(IL2Sensor[] channels) throws RBRErrorException;

    public int[] updateChannelStatus() throws InstrCommException;

    public void reboot() throws InstrCommException;

    /**
     * Declares InstrCommException, whereas readValvePosition further down returns the same String
     * type with no checked exception.
     */
    public String getValvePosition() throws InstrCommException;

    public long getValveTimeToEpisode() throws InstrCommException;

    public void deleteAllChannels() throws InstrCommException;

    public InstrumentState getState() throws InstrCommException;

    public boolean wasDownloadCanceled();

    public boolean didDownloadFail();

    public double getDownloadProgress() throws RBRWarningException;

    public int getDownloadSecondsRemaining() throws RBRWarningException;

    public boolean isDownloading();

    public void startDownload(DownloadProperties properties) throws RBRErrorException, RBRFatalException;

    public void stopDownload();

    public void pauseFsm();

    public boolean isFsmPaused();

    public void storeConfiguration() throws InstrCommException;

    public void restoreConfiguration() throws InstrCommException;

    void clearStreamingBuffer();

    long getTimeOfLastStreamedSample();

    /**
     * Returns typed Sample objects, unlike getFetchedData at the end, which returns a plain Object
     * array for the same kind of long time argument.
     */
    public Sample[] getStreamedData(long fromTime);

    public boolean isFetching();

    public boolean isFetchingPaused();

    public boolean isInitialising();

    public boolean isInterrogatingFEModules();

    public void resumeFsm();

    void updateParameters(L2Parameters params) throws InstrCommException;

    long getLastHeardFrom();

    long getLastSpokenTo();

    void setLoggingEnabled(boolean enabled) throws RBRErrorException, RBRFatalException;

    void openAttitudeSelfCalibrationUtility(int moduleAddress);

    boolean isRS232StreamingEnabled();

    boolean isUSBStreamingEnabled();

    boolean isUpdatingFirmware();

    String getSerialID();

    String getModel();

    long getLoggingEndTime();

    int getLoggingSamplingPeriod();

    /**
     * Returns an InstrumentState rather than void, as do resumeSampling and pauseSampling.
     */
    InstrumentState pause() throws InstrCommException;

    /**
     * This overload narrows the count to one DownloadDatasetType and declares InstrCommException;
     * the no-argument getMemoryUsed declares RBRFatalException and RBRErrorException instead.
     */
    long getMemoryUsed(DownloadDatasetType datasetType) throws InstrCommException;

    /**
     * The physical, supporting and channel lists share the element type AbstractFEModule.
     */
    List<AbstractFEModule> getPhysicalModuleList();

    List<AbstractFEModule> getSupportingModuleList();

    List<AbstractFEModule> getChannelModuleList();

    boolean setOutputFormat(L2OutputFormat format) throws RBRErrorException;

    public String getErrorMessage();

    public String getPort();

    public Link getLink();

    L2Description getDescription();

    public boolean isLoggingEnabled();

    public boolean updateFeBusRecovery(FeBusRecovery feBusRecovery) throws InstrCommException;

    void readStreamingData();

    void pauseFetching();

    void resumeFetching();

    void startFetching();

    void stopFetching();

    InstrumentState resumeSampling() throws RBRInstrumentException;

    InstrumentState pauseSampling() throws RBRInstrumentException;

    Sample sampleAllChannels() throws RBRWarningException, RBRFatalException, RBRErrorException;

    public void rebootRT() throws InstrCommException;

    void switchRTToCustomerMode() throws InstrCommException;

    void switchRTToFactoryMode() throws InstrCommException;

    void setGain(int address, String gain) throws InstrCommException;

    boolean setWifiCommandTimeout(int timeout) throws RBRErrorException;

    boolean setWifiTimeout(int timeout) throws RBRErrorException;

    public Map<String, String> readPowerInformation() throws InstrCommException;

    /**
     * Same String-to-String map shape as readPowerInformation, but this one can also throw
     * InstrCapabilityUnsupportedException.
     */
    public Map<String, String> getUpdatedPowerInformation() throws InstrCapabilityUnsupportedException, InstrCommException;

    boolean resetBatteryCounter() throws InstrCommException;

    /**
     * setTime takes an absolute long time and syncTime a ClockSync; both return boolean and
     * declare all three RBR severity exceptions.
     */
    public boolean setTime(long newTime) throws RBRFatalException, RBRWarningException, RBRErrorException;

    public boolean syncTime(ClockSync clockSync) throws RBRFatalException, RBRWarningException, RBRErrorException;

    /**
     * Has the same signature as writeDescriptionToLogger below, so the method chosen alone decides
     * which description is written.
     */
    public boolean writeFactoryDescriptionToLogger(L2Description description) throws RBRFatalException, RBRWarningException, RBRErrorException;

    public boolean writeDescriptionToLogger(L2Description description) throws RBRFatalException, RBRWarningException, RBRErrorException;

    /**
     * The read* variants here and for the UV antifouling values declare no checked exceptions,
     * unlike their get* counterparts that throw InstrCommException.
     */
    public String readValvePosition();

    public String moveValvePosition(String position) throws RBRFatalException, RBRWarningException, RBRErrorException;

    public void eraseMemory() throws RBRFatalException, RBRWarningException, RBRErrorException;

    public long getMemoryUsed() throws RBRFatalException, RBRErrorException;

    public long readValveTimeToEpisode();

    public long getTime() throws RBRErrorException;

    /**
     * Both configuration methods address a table by module address plus ConfigurationTableType;
     * the write takes String keys mapped to Object values, and the read returns the table as a
     * Jackson JsonNode.
     */
    void writeConfigurationFromMap(int address, Map<String, Object> configuration, ConfigurationTableType configurationTableType)
            throws InstrCommException, RBRIllegalArgumentException;

    JsonNode getConfigurationAsNode(int address, ConfigurationTableType configurationTableType)
            throws RBRErrorException, RBRIllegalArgumentException;

    int getCurrentInterrogationAddress();

    /**
     * Unless overridden, the request is declined with false and newPartNumber is ignored.
     */
    default boolean setPartNumber(String newPartNumber) {
        return false;
    }

    public IFSMModel getFSM();

    long getUVAntifoulingTimeToEpisode() throws InstrCommException;

    long getUVAntifoulingOperatingTime() throws InstrCommException;

    String getUVAntifoulingStatus() throws InstrCommException;

    /**
     * Returns a String result instead of a boolean and declares the broad RBRInstrumentException.
     */
    String switchUVAntifoulingLeds(boolean status) throws RBRInstrumentException;

    public long readUVAntifoulingTimeToEpisode();

    public long readUVAntifoulingOperatingTime();

    public String readUVAntifoulingStatus();

    public InstrumentState getInstrumentState() throws RBRFatalException;

    boolean setCalibrationCoefficients(IL2Calibration[] calibrations) throws RBRErrorException;

    /**
     * Unless overridden, callers get this fixed text back as an ordinary return value, not an
     * exception.
     */
    default String sendTerminalCommand(String command)
    {
    	return "Terminal command not implemented for this class of instruments";
    }

    /**
     * The default ignores needsUnlock and delegates to the one-argument form, so overriding only
     * that form covers both calls.
     */
    default String sendTerminalCommand(String command, boolean needsUnlock)
    {
    	return sendTerminalCommand(command);
    }
    
    /**
     * Unless overridden, this reports false.
     */
    default boolean unlockFromTerminal(){
    	return false;
    }
    
    List<String> getDeployments();
    
    /**
     * Elements come back as Object, so callers must cast them.
     */
    Object[] getFetchedData(long fromTime);
}
