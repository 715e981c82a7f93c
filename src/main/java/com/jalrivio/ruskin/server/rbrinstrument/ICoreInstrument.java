package com.jalrivio.ruskin.server.rbrinstrument;

import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.instrument.SerialIdentifiable;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.gen4.Deployment;
import com.jalrivio.ruskin.data.gen4.InstrumentOutputFormat;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.parameters.FeBusRecovery;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Interface encapsulating the core functionality of an instrument
 */
public interface ICoreInstrument extends SerialIdentifiable{

    /**
     * Seconds allowed for an instrument to wake; the unit follows only from the name, as nothing
     * shown here reads it.
     */
    int AWAKETIME = 10;

    boolean isConnected();

    /**
     * Checks if the current instrument firmware version is supported
     *
     * @return true if supported
     */
    boolean isSupported();

    /**
     * Performs shutdown of the instrument
     */
    void shutdown();

    /**
     * Sends a reboot command to logger
     *
     * @throws InstrCommException on unsuccessful communication
     */
    void reboot() throws InstrCommException;

    /**
     * Sends a reboot command to logger
     *
     * @param reconnect whether to reconnect after the reboot
     * @throws InstrCommException on unsuccessful communication
     */
    default void reboot(boolean reconnect) throws InstrCommException {
        // Ignores the reconnect flag; implementations that can reconnect after a reboot must
        // override this overload.
        reboot();
    }

    /**
     * Returns array of current channel statuses
     *
     * @return array of current channel statuses
     * @throws InstrCommException on unsuccessful communication
     */
    int[] updateChannelStatus() throws InstrCommException;

    /**
     * Sets the new channel calibration coefficients of the instrument channels
     *
     * @param newCC array of new calibrations
     * @return true if operation is successful
     * @throws InstrCommException on unsuccessful communication
     */
    boolean setCalibrationCoefficients(IL2Calibration[] newCC) throws InstrCommException;
    
    /**
     * Updates the core model of the instrument
     *
     * @param parameters the new parameters
     * @throws InstrCommException on unsuccessful communication
     */
    void updateParameters(L2Parameters parameters) throws InstrCommException;

    /**
     * Returns currently attached transport
     *
     * @return currently attached transport
     */
    ITransport getTransport();

    /**
     * Returns the model followed by the serial ID
     *
     * @return Instrument ID
     */
    default String getSimpleInstrumentIdentifier() {
        // Joins model and serial ID with one space, e.g. model "RBRconcerto" and serial "060123"
        // give "RBRconcerto 060123".
        return String.format("%s %s", getModel(), getSerialID());
    }

    /**
     * Returns name of this instrument
     *
     * @return name
     */
    String getInstrumentName();

    /**
     * Takes one sample of all channels
     *
     * @return the sample
     * @throws InstrCommException on unsuccessful communication
     * @throws InstrNotCalibratedException if the instrument is not calibrated
     */
    Sample sampleAllChannels() throws InstrCommException, InstrNotCalibratedException;

    /**
     * Sets the time at current instrument
     *
     * @param currentTime New time
     * @return true if successful
     * @throws InstrCommException on unsuccessful communication
     */
    boolean setTime(long currentTime) throws RBRIllegalArgumentException, InstrCommException;

    /**
     * Sets the desired baud rate of the transport
     *
     * @param serialBaud desired baud rate
     * @return true if successful
     * @throws InstrCommException on unsuccessful communication
     * @throws RBRIllegalArgumentException if baud is invalid
     */
    boolean setSerialConnectionSpeed(int serialBaud) throws RBRIllegalArgumentException, InstrCommException;

    L2Description getDescription();

    /**
     * Calls getDescription() directly, so an implementation that returns a null description throws
     * NullPointerException here.
     */
    default L2Flavour getFlavour() {
        return getDescription().getFlavour();
    }

    /**
     * Returns time of last communication to this instrument
     *
     * @return time of last communication to this instrument
     */
    default long getLastSpokenTo() {
        // Reports the current wall clock time rather than a tracked contact time, so by default an
        // instrument never looks stale.
        return System.currentTimeMillis();
    }

    /**
     * Returns time of last communication from this instrument
     *
     * @return time of last communication from this instrument
     */
    default long getLastHeardFrom() {
        return System.currentTimeMillis();
    }

    /**
     * Returns instrument connection state - BOOTING, LOGGING, etc
     *
     * @return instrument connection state
     * @throws InstrCommException on unsuccessful communication
     * @see InstrumentState
     */
    default InstrumentState getInstrumentState() throws InstrCommException {
        // Reports logging by default; implementations that cannot query state will look as if they
        // are logging.
        return L2State.ENABLED_LOGGING;
    }

    /**
     * Returns current time on instrument
     *
     * @return time
     * @throws InstrCommException on unsuccessful communication
     */
    default long getTime() throws InstrCommException {
        // Falls back to the PC clock, so callers comparing instrument time with PC time see zero
        // drift by default.
        return System.currentTimeMillis();
    }

    /**
     * Sends firmware to logger
     *
     * @param firmware raw binary of complete firmware
     * @throws IOException          on unsuccessful write or read
     * @throws InterruptedException on unsuccessful user cancel
     */
    default void updateCpuFirmware(byte[] firmware) throws InterruptedException, IOException {
    }

    /**
     * Sends firmware to logger
     *
     * @param firmware firmware image
     * @throws IOException          on unsuccessful write or read
     * @throws InterruptedException on unsuccessful user cancel
     */
    default void updateCPUFirmware(FirmwareImage firmware) throws InterruptedException, IOException {
    }

    default boolean resetBatteryCounter() throws InstrCommException {
        return false;
    }

    /**
     * Deletes the given datasets from the instrument
     *
     * @param datasetLabels labels of the datasets to delete
     * @throws InstrCommException on unsuccessful communication
     */
    default void deleteDatasets(List<String> datasetLabels) throws InstrCommException{
    }

    default void readStreamingData() {
    }

    /**
     * Returns the serial connection speed of the instrument
     *
     * @return connection speed
     */
    default int getSerialConnectionSpeed() {
        // Zero marks an unknown speed; isFixedRateSerialLink treats any value of zero or below as
        // unknown.
        return 0;
    }

    /**
     * Sets the time of instrument to match time of PC+/-offset
     *
     * @param desiredSyncType
     * @throws RBRIllegalArgumentException since the new time is stored as epoch time we want to make sure the
     *                                     negative time isn't pushed to instrument
     * @throws InstrCommException          on unsuccessful communication
     */
    boolean syncTime(ClockSync desiredSyncType) throws RBRIllegalArgumentException, InstrCommException;

    /**
     * Returns -1 when no bytes can be read, which callers must treat as end of data rather than a
     * byte count.
     */
    default int read(byte[] buffer, int start, int length, int timeout) throws InstrCommException {
        return -1;
    }

    default int getCurrentInterrogationAddress() {
        return 0;
    }

    /**
     * Checks if this instrument is a developer version
     */
    boolean isDeveloperVersion();

    default void cancelDownload() {
    }

    default void startDownload(DownloadProperties properties) throws InstrCommException, InstrMemoryEmptyException {
    }

    default void stopDownload() {
    }

    default void storeConfiguration()throws InstrCommException{}

    default void restoreConfiguration() throws InstrCommException{}

    default void wakeUp() {
    }

    default char[] downloadCharArray(int deploymentID, int startLocation, int numOfBytes, int timeout, int currentBaud, boolean failedLastAttempt) throws InstrCommException{
        // Returns null rather than an empty array, so callers must check for null before reading
        // the buffer.
        return null;
    }

    default boolean didDownloadFail() {
        return false;
    }

    default String getDownloadFailureMessage() {
        return "";
    }

    default double getDownloadProgress()throws InstrCommException {
        return 0;
    }

    /**
     * Marks the download as failed
     *
     * @param string failure message
     */
    default void setDownloadFailed(String string) {
    }

    default int getDownloadSecondsRemaining()throws InstrCommException {
        return 0;
    }

    default FirmwareType getFirmwareType() {
        return FirmwareType.UNKNOWN;
    }

    default boolean updateSensor(IL2Sensor sensor) throws InstrCommException {
        return true;
    }

    default boolean updateSensors(IL2Sensor[] sensors) throws InstrCommException {
        return true;
    }


    /**
     * Delete all L2 channels on instrument
     */
    default void deleteAllChannels() throws InstrCommException {
    }

    /**
     * @param outputFormat Setting the output format
     * @return true if success
     */
    boolean setOutputFormat(L2OutputFormat outputFormat) throws InstrCommException;

    default String readValvePosition() throws InstrCommException {
        return "unknown";
    }

    default String moveValvePosition(String position) throws InstrCommException {
        return "unknown";
    }

    default long readValveTimeToEpisode() throws InstrCommException {
        return 0;
    }

    default long readUVAntifoulingOperatingTime() throws InstrCommException {
        return 0;
    }

    default String readUVAntifoulingStatus() throws InstrCommException {
        return "deactivated";
    }

    default String switchUVAntifoulingLeds(boolean on) throws InstrCommException {
        return "unknown";
    }

    /**
     * @throws InstrCommException If unable to perform operation
     */
    default long readUVAntifoulingTimeToEpisode() throws InstrCommException {
        return 0;
    }

    default void updateModuleFirmware(int moduleAddress, FirmwareImage image) throws InterruptedException, IOException {
    }

    /**
     * @throws InstrCommException If unable to perform operation
     */
    default boolean updateFeBusRecovery(FeBusRecovery settings) throws InstrCommException{
        return false;
    }

    /**
     * @param outputFormat Setting the output format
     * @return true if success
     */
    default boolean setOutputFormat(InstrumentOutputFormat outputFormat) throws InstrCommException {
    	// Throws an unchecked exception instead of returning false, so only Gen4 implementations
    	// may be handed an InstrumentOutputFormat.
    	throw new UnsupportedOperationException("Not a Gen4 instrument...");
    }

    /**
     * Overloaded function to support io streams of Gen4 data
     *
     * @param type          type of the dataset
     * @param datasetLabel  label of the dataset
     * @param scheduleLabel label name of schedule
     * @param startLocation address in the flash buffer that the output file begins at
     * @param numOfBytes    number of bytes to read
     * @param timeout       transfer starting timeout
     * @param currentBaud   current baud rate
     * @return char array containing out file
     * @throws InstrCommException If unable to perform operation
     */
    default char[] downloadCharArray(DownloadDatasetType type, String datasetLabel, String scheduleLabel, int startLocation, int numOfBytes, int timeout, int currentBaud) throws InstrCommException {
        // Unchecked, so it passes through callers that catch only InstrCommException.
        throw new RuntimeException("Not a Gen4 instrument...");
    }

    /**
     * Get information about all datasets on gen4 logger
     *
     * @return List of strings containing information about datasets"
     */
    default List<String> getDeployments() {
        return Collections.emptyList();
    }

	/**
	 * Overloaded function to support io streams of Gen4 data
	 * 
	 * @param datasetType
	 *            type of the dataset
	 * @param datasetName
	 *            name of the dataset
	 * @param startLocation
	 *            address in the flash buffer that the output file begins at
	 * @param numOfBytes
	 *            number of bytes to read
	 * @param timeout
	 *            transfer starting timeout
	 * @param currentBaud
	 *            current baud rate
	 * @param failedLastAttempt
	 *            true if the previous attempt failed
	 * @return char array containing out file
	 * @throws InstrCommException
	 *             If unable to perform operation
	 */
	default char[] downloadCharArray(int datasetType, String datasetName, int startLocation, int numOfBytes, int timeout, int currentBaud, boolean failedLastAttempt) throws InstrCommException {
		// Unchecked, so it passes through callers that catch only InstrCommException.
		throw new RuntimeException("Not a Gen4 instrument...");
	}

	default void calculateDeploymentThumbprint() throws InstrCommException{
	}

    default InstrumentState pauseSampling() throws InstrCommException {
        // Only reports the state; without an override, sampling is never actually paused.
        return getInstrumentState();
    }

    default InstrumentState resumeSampling() throws InstrCommException {
        // Only reports the state; without an override, sampling is never actually resumed.
        return getInstrumentState();
    }
    
    /**
     * @return optimal size of wifi packet in bytes
     */
    default int getOptimalWifiPacketSize() {
    	return getDescription().getOptimalWifiPacketSize();
    }
    
    /**
     * @return usb connection speed in baud
     */
    default int getUSBConnectionSpeed() {
    	// Fixed USB speed in baud that applies to every instrument unless overridden; it does not
    	// depend on the description.
    	return 1100000;
    }
    
    /**
     * @return wifi connection speed in baud
     */
    default int getWifiConnectionSpeed() {
    	return getDescription().getWifiConnectionSpeed();
    }

    /**
     * @return the number of hardware channels
     */
    default int getNumberOfInstrumentChannels() {
    	return 0;
    }

	default void initializeDownloadBuffer() {
	}

	/**
	 * @return true if full speed download is used
	 */
	default boolean isFullSpeedDownload() {
		return false;
	}

	/**
	 * @return returns error message if one was set
	 */
	default String getErrorMessage() {
		return "";
	}

	/**
	 * @return true if download has been canceled
	 */
	default boolean wasDownloadCanceled() {
		return false;
	}

	/**
	 * @return the name of the port this instrument is connected to
	 */
	default String getPort() {
		return "";
	}

	default Link getLink() {
		return Link.UNKNOWN;
	}

	/**
	 * @return true if a gen4 instrument with an old CT head is connected
	 */
	default boolean hasOldConductivityChannel() {
		return false;
	}

	/**
	 * @return true if the transport baud differs from the instrument's serial speed
	 */
	default boolean isFixedRateSerialLink() {
		// Only a transport that can change baud over a serial link can run at a rate other than
		// the instrument's own speed.
		ITransport tp = this.getTransport();
		
		// Without braces, the inner if is the whole body of this one; a null transport falls
		// through to false.
		if(tp != null)
			if(tp.supportsVariableBaud() && this.getLink().isSerial()) {
				int tpbaud = tp.getBaud();
				int desiredbaud = this.getSerialConnectionSpeed();
			// Both rates must be known; a zero from the default getSerialConnectionSpeed means
			// unknown and never counts as a mismatch. For example, a transport at 115200 against
			// an instrument at 9600 gives true, while 115200 against 0 gives false.
			return (tpbaud > 0 && desiredbaud > 0 && tpbaud != desiredbaud);
			}
		
		return false;
		
	}

	/**
	 * @return a list with the connected modules and channels
	 */
	default List<AbstractFEModule> getSupportingModuleList() {
		// Returns a new mutable list on each call, so a caller may add to it without affecting the
		// instrument.
		return new ArrayList<AbstractFEModule>();
	}

	/**
	 * @return true if connected via wifi or ethernet
	 */
	default boolean isConnectedViaNetwork() {
		return false;
	}

	/**
	 * @return the firmware version
	 */
	default FirmwareVersion getFirmwareVersion() {
		// Version "0.000" stands for an unknown firmware version.
		return FirmwareVersion.of("0.000");
	}

	/**
	 * @return true if using an old passthrough version
	 */
	default boolean isTransportHeldByPassthrough() {
		return false;
	}

    /**
     * @return minimum timeout for a download
     */
    default long getMinimumTimeoutForDownload() {
        // Milliseconds, by the long literal and the other timeouts in this interface.
        return 4000L;
    }
    
    /**
     * @return true if an update is in progress
     */
    default boolean isUpgradingFirmware() {
    	return false;
    }

	default Model.Processor getProcessor() {
		return Model.Processor.NONE;
	}
	
	/**
	 * Writes the factory description to the logger
	 */
	boolean writeFactoryDescriptionToLogger(L2Description description) throws InstrCommException, RBRIllegalArgumentException;

	default String getFirmwareString() {
		return "";
	}

	/**
	 * @return IL2ServerModel for model dependent implementations
	 */
	default IL2ServerModel getServer() {
		// Null by default; callers must check for null before using model-dependent behaviour.
		return null;
	}

	/**
	 * @return defines if the instrument is simulated
	 */
	default boolean isSimulated() {
		return false;
	}
	
	/**
	 * @return true if downloading
	 */
	default boolean isDownloading() {
		return false;
	}
	
	/**
	 * @return true if erasing memory
	 */
	default boolean isErasingMemory() {
		return false;
	}

	default boolean isInterrogatingFEModules() {
		return false;
	}

	default long getMemoryUsed() throws InstrCommException {
		return 0;
	}

	default long getMemoryUsed(DownloadDatasetType type) throws InstrCommException {
		return 0;
	}
	
	default String readInstrumentDump() throws InstrCommException {
		throw new UnsupportedOperationException("Gen4 instrument required for this action");
	}

	default Map<String, String> readPowerStatusInformation() throws InstrCommException {
		return new HashMap<>();
	}

	/**
	 * Open the attitude calibration utility for the provided front-end module
	 */
	default void openAttitudeSelfCalibrationUtility(int address) {}

	/**
	 * Unlocks the logger from the terminal
	 * @return true if successful
	 */
	default boolean unlockFromTerminal() {
		return false;
	}
	
	/**
	 * Sends a terminal command to the logger
	 * @param command String containing command
	 * @param firstTime boolean set it to true to unlock from terminal
	 * @return string with result 
	 */
	default String sendTerminalCommand(String command, boolean firstTime) {
		// Unlocks only on the first command; if unlocking fails the command is still sent, and its
		// reply is prefixed with a failure line.
		if(firstTime)
			if(!unlockFromTerminal())
				return "[auto-unlock] FAILED\n"  + sendTerminalCommand(command);
		// Resolves to the one-argument overload, which implementations must override for a real
		// reply.
		return sendTerminalCommand(command);
	}
	
	

	/**
	 * @return a list of the physical modules
	 */
	default List<AbstractFEModule> getPhysicalModuleList() {
		// Returns an immutable list; callers must not add to it.
		return Collections.emptyList();
	}
	
	/**
	 * Sends a terminal command to the logger
	 * @param command String containing command & arguments
	 * @return string with result 
	 */
	default String sendTerminalCommand(String command) {
		return "Terminal command not implemented for this class of instruments";
	}
	
	default void clearStreamingBuffer() {}
	

	


	default String getContainerKey() {
    	return "NO_CONTAINER";
    }

	default List<AbstractFEModule> getChannelModuleList() {
		return new ArrayList<AbstractFEModule>();
	}
	
	/**
	 * reads all configuration tables of the front end module
	 * @param sensor
	 * @throws RBRErrorException
	 */
	default void readModuleConfiguration(AbstractFEModule sensor) throws RBRErrorException {
		// Reads each table type the module declares, in the order given; an empty type list reads
		// nothing.
		int[] tables = sensor.getConfigurationTypes();
    	
		for(int tableID: tables) {
    		// A failed read throws and stops the loop, leaving the tables already set on the
    		// sensor in place.
    		char[] table = readFEConfigurationTable(sensor.getAddress(), tableID);
    		// A null table is skipped so the sensor keeps its previous bytes for that type; the
    		// default returns an empty array, which is still set.
    		if(table != null)
    			sensor.setConfigurationBytes(table, tableID);
    	}
	}

	/**
	 * for interrogating external modules
	 * @param moduleAddress address to interrogate
	 * @param configTable configuration type identification byte
	 * @return the table as char array
	 * @throws RBRErrorException 
	 */
	default char[] readFEConfigurationTable(int moduleAddress, int configTable) throws RBRErrorException {
		return new char[] {};
	}

	/**
	 * writes the module configuration byte array to the front end module address provided
	 * @param destinationAddress module address
	 * @param configTable configuration type identification byte
	 * @param newTable the table as char array
	 * @return true if the table was successfully updated
	 * @throws InstrCommException 
	 */
	default boolean writeModuleConfigurationToModuleAddress(int destinationAddress, int configTable, char[] newTable) throws InstrCommException {
		return false;
	}
	
	default boolean isVirgin() {
		return false;
	}

	default int getMemoryHeaderLength() {
		return 0;
	}

	/**
	 * Reads the logger details from the instrument
	 */
	default void readLoggerDetails() throws InstrCommException {
	}

	/**
	 * Writes the description to the logger
	 * @param description updated description
	 * @return boolean value is true if success
	 */
	boolean writeDescriptionToLogger(L2Description description) throws RBRIllegalArgumentException, InstrCommException;
	
	/**
	 * Sends a command to the logger
	 * @param command string containing the command to send
	 * @throws InstrCommException 
	 */
	default void writeCommandToLogger(String command) throws InstrCommException{
	}

	/**
	 * @param b boolean value, if true enables streaming on the instruments that support it
	 * @throws InstrCommException 
	 */
	default void enableStreaming(boolean b) throws InstrCommException {
	}

	/**
	 * @return return the last time a sample was taken
	 */
	default long getTimeOfLastStreamedSample() {
		return System.currentTimeMillis();
	}

	/**
	 * @return returns the streaming buffer
	 */
	default FixedLengthFIFO<Sample> getStreamingBuffer() {
		// Null by default; callers must check for null before draining.
		return null;
	}

	/**
	 * @return the queue of chunks to process
	 */
	default BlockingQueue<ChunkData> getProcessingQueue() {
		// Returns a new empty queue on each call, so items offered to it are not kept by the
		// instrument.
		return new LinkedBlockingQueue<ChunkData>();
	}

	/**
	 * @return returns true if the instrument has entered bootloader mode
	 */
	default boolean enterBSLMode(String firmwareVersion, String l2FlashString, int firmwareType) throws InstrCommException {
		return false;
	}

	default void setGain(int channelIndex, String mode) throws InstrCommException {
	}

	default boolean setPartNumber(String partNumber) {
		return false;
	}

	default boolean setWifiCommandTimeout(int timeoutSeconds) throws InstrCommException {
		return false;
	}

	default boolean setWifiTimeout(int seconds) throws InstrCommException {
		return false;
	}

	default void switchRTToCustomerMode() throws InstrCommException {
	}

	default void switchRTToFactoryMode() throws InstrCommException {
	}

	void setLoggingEnabled(boolean enabled) throws InstrCommException;
	
	/**
	 * Enables or disables logging with the given deployment
	 */
	default void setLoggingEnabled(boolean status, Deployment deployment) throws InstrCommException {
	}
	
	default void eraseMemory() throws InstrCommException {
	}

	default void factoryResetInstrument() throws InstrCommException {
	}

	/**
	 * @return the model name of the instrument
	 */
	String getModel();

	void tearDownUI();

	default void enterFrontEndPassthroughMode() throws IOException {
		
	}

	default void exitFrontEndPassthroughMode() throws IOException {
		
	}
}
