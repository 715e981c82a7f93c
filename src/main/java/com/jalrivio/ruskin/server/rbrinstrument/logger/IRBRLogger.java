package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationEpisodeDoesNoteExistException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationFailedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrSettingFailedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

/**
 * Contract for one connected logger: capability queries, factory-mode configuration, calibration,
 * thresholding, waves, streaming, metatable and download control. Many methods throw
 * InstrCommException, so callers must expect any instrument query to fail on a lost link.
 */
public interface IRBRLogger
{
	/**
	 * Interface constant, so it is implicitly public static final and shared by every
	 * implementation.
	 */
	public static final int AWAKETIME = 10;
	
	// Factory commands
	public void factoryWriteConfigurationTable() throws InstrCommException, RBRIllegalArgumentException;
	/**
	 * Writes the extended configuration table, kept separate from the basic table written by
	 * factoryWriteConfigurationTable().
	 */
	public void factoryWriteExtendedConfigurationTable() throws InstrCommException, RBRIllegalArgumentException;
	/**
	 * Writes the advanced feature table, a third table separate from the basic and extended ones.
	 */
	public void factoryWriteAdvancedFeatureConfigTable() throws InstrCommException, RBRIllegalArgumentException;
	public void factoryInterrogateFrontEndCards();
	/**
	 * The only front-end channel method that declares InstrCommIOException, so opening the channel
	 * can fail at the I/O level.
	 */
	public void factoryOpenFrontEndCommsChannel() throws InstrCommIOException;
	/**
	 * Counterpart of factoryInterrogateFrontEndCards(); isFinishedFrontEndInterrogation() reports
	 * when interrogation is done.
	 */
	public void factoryStopInterrogationOfFrontEndCards();
	public boolean factoryIsCapablePuck();
	public boolean factoryHasPuck();
	public boolean factoryHasUVComms();
	public boolean factoryHasHysteresis();
	public boolean factoryGHasTestingCapability();
	public boolean factoryIsCapableModemCtr();
	public boolean factoryIsCapableMultiDropRS485();
	/**
	 * setters for the modem DTR active / inactive levels
	 * @param dtrActive
	 * @param dtrInactive
	 */
	public void factorySetModemDTRLevels(Integer dtrActive, Integer dtrInactive);
	
	/**
	 * The four porch, conversion and latency setters take boxed Integer, so callers may pass null;
	 * how null is handled is left to each implementation.
	 */
	public void factorySetLoggerModemBackPorch(Integer value);
	public void factorySetLoggerModemFrontPorch(Integer value);
	public void factorySetLoggerConversionTime(Integer value);
	public void factorySetLoggerLatency(Integer value);
	
	/**
	 * reads the modem config table
	 * @throws InstrCommException
	 */
	public void readModemConfigurationTable() throws InstrCommException;
	
	/**
	 * getters for the modem back porch and front porch values
	 * @return Integer backporch or front porch value
	 */
	public Integer getModemBackPorch();
	/**
	 * Read counterpart of factorySetLoggerModemFrontPorch(); the values come from
	 * readModemConfigurationTable().
	 */
	public Integer getModemFrontPorch();
	
	/**
	 * The factoryIsCapable* getters pair with the factorySetCapable* setters below, but the sets
	 * do not match one to one. Extended data range, for example, has only a setter here.
	 */
	public boolean factoryIsCapableAveraging();
	public boolean factoryIsCapableDiagnosticTests();
	public boolean factoryIsCapableEngUnits();
	public boolean factoryIsCapableExtPower();
	public boolean factoryIsCapableFrontEndComms();
	public boolean factoryIsCapableHFsampling();
	public boolean factoryIsCapableProfiling();
	public boolean factoryIsCapableRealtime();
	public boolean factoryIsCapableThresholding();
	public boolean factoryIsCapableHysteresis();
	public boolean factoryIsCapableBatteryReadout();
	public boolean factoryIsCapableWaves();
	
	public void factorySetCapableAveraging(boolean flag);
	public void factorySetCapableDiagnosticTests(boolean flag);
	public void factorySetCapableEngUnits(boolean flag);
	public void factorySetCapableExtendedDataRange(boolean flag);
	public void factorySetCapableExtPower(boolean flag);
	public void factorySetCapableFrontEndComms(boolean flag);
	public void factorySetCapableHFsampling(boolean flag);
	public void factorySetCapableHysteresis(boolean flag);
	public void factorySetCapableModemCtr(boolean flag);
	public void factorySetCapableMultiDropRS485(boolean flag);
	public void factorySetCapableProfiling(boolean flag);
	public void factorySetCapablePuck(boolean flag);
	public void factorySetCapableRealtime(boolean flag);
	public void factorySetCapableThresholding(boolean flag);
	public void factorySetCapableWaves(boolean flag);
	
	/**
	 * Each of these three returns a boxed level, so a caller must allow for null before unboxing.
	 */
	public Integer factoryGetEngUnitsLevel();
	public Integer factoryGetModemCtrLevel();
	public Integer factoryGetThresholdingLevel();
	
	/**
	 * Declares InstrCapabilityUnsupportedException, so enabling output on an instrument without
	 * the capability fails rather than being ignored.
	 */
	public void factorySetEngineeringUnitsOutputEnabled(boolean enabled) throws InstrCapabilityUnsupportedException, InstrCommException;
	
	public Integer getConnectionSpeed();
	/**
	 * Can fail in three ways: communication, an illegal rate, or the instrument refusing the
	 * setting.
	 */
	public void setConnectionSpeed( Integer speed ) throws InstrCommException, RBRIllegalArgumentException, InstrSettingFailedException;
	/**
	 * Sets the stored default speed, not the current link speed;
	 * getFactoryDefaultConnectionSpeed() reads it back as Baudrates.
	 */
	public void setFactoryDefaultConnectionSpeed( Integer binRate ) throws RBRIllegalArgumentException, InstrCommException;
	
	/**
	 * The message string is passed through with the reset.
	 */
	public void factoryResetCalibrationCoefficients(String msg) throws InstrCommException, InstrCalibrationFailedException;
	public void eraseCalibrationMemory();

	/**
	 * Power-cycling variant of setMinimulIntegerSamplingPeriod(); both keep the misspelt name,
	 * while the getter below is spelt getMinimumIntegerSamplingPeriod.
	 */
	public void setMinimulIntegerSamplingPeriodWithPowerCycling(Integer value);
	
	/**
	 * Shutdown the instrument and left it in dormant state to conserve energy
	 */
	public void shutdown();
	
	/**
	 * TRUE if 6Hz profiling is supported
	 * 
	 * @return
	 */
	public boolean has6HzProfiling();
	
	/**
	 * Retrieve the current sampling period in seconds of this instrument, regardless if it's inside a profile or not.
	 * 
	 * @return
	 * 		The sampling period for this instrument in seconds.
	 * 
	 * @throws InstrCommException
	 */
	public Integer getLoggingSamplingPeriod() throws InstrCommException;
	
	/**
	 * Sets the sampling period of this instrument to the specified sampling period in seconds.
	 * 
	 * @param value
	 * 		The sampling period in seconds.
	 * 
	 * @throws InstrSettingFailedException 
	 * @throws RBRIllegalArgumentException
	 * 		If the instrument does not have a sampling period.
	 */
	public void setLoggingSamplingPeriod(Integer value) throws InstrCommException, RBRIllegalArgumentException, InstrSettingFailedException;
	
	/**
	 * Setter spelt "Minimul"; the getter spells it "Minimum". Search both spellings when renaming.
	 */
	public void setMinimulIntegerSamplingPeriod(Integer value);
	
	public Integer getMinimumIntegerSamplingPeriod();
	
	/**
	 * Reports whether the instrument is being kept awake, alongside setWakeupFirst() and
	 * getTimeTillSleep().
	 */
	public boolean isKeptAwake();
	
	/**
	 * Retrieve an array of available sub-second sampling periods.
	 * 
	 * @return
	 * 		The array of available sub-second sampling periods, or null if this instrument doesn't have any.
	 */
	public Double[] getAvailableSubSecondSamplingPeriods();

	/**
	 * Returns TRUE if this instrument supports inhibiting data storage.
	 * 
	 * @return
	 */
	public boolean hasInhibitDataStorage();
	
	/**
	 * Gets whether the logging is enabled.
	 * 
	 * @return
	 * 		TRUE if the logging is enabled.
	 */
	public boolean isLoggingEnabled() throws InstrCommException;
	
	/**
	 * Sets the logging enabled state. 
	 * 
	 * @param loggingEnabled
	 * 		TRUE The logging will be enabled.
	 * 		FALSE The logging will be disabled.
	 */
	public void setLoggingEnabled(boolean loggingEnabled) throws InstrCommException;
	
	/**
	 * Gets the time for the logging end time.
	 * 
	 * @return
	 * 		Will return a long value representing the millisecond number for the tgime this instrument will stop logging.
	 * 
	 * @throws InstrCommNoAnswerException 
	 * 		Indicates we weren't/aren't able to communicate with the instrument.
	 */
	public long getLoggingEndTime() throws InstrCommException;
	
	/**
	 * Sets the time for the logging end time.
	 * 
	 * @param time The end time is represented by the millisecond number from 1970 this instrument will stop logging.
	 * 
	 * @throws InstrCommNoAnswerException 
	 * 		Indicates we weren't/aren't able to communicate with the instrument.
	 */
	public void setLoggingEndTime(long time) throws InstrCommException;

	/**
	 * Gets the time for the logging start time.
	 * 
	 * @return
	 * 		Will return a long value representing the millisecond number for the time this instrument will start logging.
	 * 
	 * @throws InstrCommNoAnswerException
	 * 		Indicates we weren't/aren't able to communicate with the instrument.
	 */
	public long getLoggingStartTime() throws InstrCommException;
	
	/**
	 * Sets the time for the logging start time.
	 * 
	 * @param time The start time is represented by the millisecond number from 1970 this instrument will start logging.
	 * 
	 * @throws InstrCommNoAnswerException 
	 * 		Indicates we weren't/aren't able to communicate with the instrument.
	 */
	public void setLoggingStartTime(long time) throws InstrCommException;
	
	/**
	 * Gets the instrument clock time.
	 * 
	 * @throws InstrCommException
	 */
	public long getTime() throws InstrCommException;
	
	/**
	 * Sets the instrument clock time.
	 * 
	 * @throws RBRIllegalArgumentException
	 * @throws InstrCommException
	 */
	public void setTime(long time, boolean flag) throws RBRIllegalArgumentException, InstrCommException;
	
	/**
	 * Retrieves whether this instrument supports Thresholding.
	 * 
	 * @return TRUE if this instrument can be thresholded.
	 */
	public boolean hasThresholding();
	
	/**
	 * Gets whether thresholding is enabled.
	 * 
	 * @return
	 * 		TRUE if thresholding is enabled.
	 */
	public boolean isThresholdingEnabled() throws InstrCommException;
	
	/**
	 * Sets the thresholding enabled state. Can only set to true if already thresholding.
	 * 
	 * @param thresholdingEnabled
	 * 		TRUE The thresholding will be enabled.
	 * 		FALSE The thresholding will be disabled.
	 * 
	 * @throws RBRIllegalArgumentException 
	 * 		The thresholding enabled state didn't match the thresholding enabled state 
	 */
	public void setThresholdingEnabled(boolean thresholdingEnabled) throws InstrCapabilityException, RBRIllegalArgumentException, InstrCommException;
	
	/**
	 * When TRUE it turns on hysteresis.  When turning on, it will use whatever values are
	 * applied with "setThresholdingHysteresisDurationInSamples()".
	 * 
	 * @param hysteresis  TRUE means turn on
	 * 			          FALSE means turn off
	 */
	public void setThresholdingHysteresisEnabled(boolean hysteresis);
	
	/**
	 * Retrieves the time length of the threshold in samples and returns it.
	 * Hysteresis must be already de-activated.
	 * 
	 * @return the updated threshold length in samples
	 * 
	 * @throws InstrCommException if it has a bad connection
	 * @throws InstrCapabilityUnsupportedException if this instrument does not support threshold hysteresis
	 * @throws RBRIllegalArgumentException 
	 */
	public Long getThresholdingHysteresisDurationInSamples() throws InstrCommException, InstrCapabilityUnsupportedException, RBRIllegalArgumentException ;

    /**
     * Set the thresholding hysteresis value in samples
     *
     * @param durationInSamples
     *            The value to set in samples.
     *
     * @throws RBRIllegalArgumentException
     *             The specified value is not within the supported range.
     * @throws InstrSettingFailedException
     */
    public void setThresholdingHysteresisDurationInSamples(long durationInSamples) throws InstrCapabilityUnsupportedException, InstrSettingFailedException, RBRIllegalArgumentException, InstrCommException;

	/**
	 * Queries the current state of hysteresis
	 * 
	 * @return	returns true if hysteresis is ON and false if hysteresis is OFF 
	 * 
	 * @throws InstrCommException
	 * @throws InstrCapabilityUnsupportedException
	 * @throws RBRIllegalArgumentException 
	 */
	public boolean isThresholdingHysteresisEnabled() throws InstrCapabilityUnsupportedException, InstrCommException, RBRIllegalArgumentException;
	
	/**
	 * Returns TRUE if this instrument is capable of "threshold hysteresis"
	 * @return
	 */
	public boolean hasThresholdingHysteresis();
	
	/** Returns the valid threshold range in physical units for the specified channel index.
	 * 
	 * @param index The number of the channel you are requestion the valid range for.
	 * @return An array of doubles where the first element is the minimum and the second element is the maximum.
	 */
	public Double[] getThresholdingValidRange(Integer index) throws InstrCapabilityUnsupportedException;
	/**
	 * Gets the instruments sampling period in seconds for thresholding.
	 * 
	 * @return The threshold sampling period (in seconds).
	 */
	public Long getThresholdingSamplingPeriod() throws InstrCapabilityUnsupportedException, InstrCommException;
	
	/**
	 * Sets the instruments sampling period in seconds for thresholding.
	 * 
	 * @param samplingPeriodSeconds The threshold sampling period (in seconds).
	 */	
	public void setThresholdingSamplingPeriod(long samplingPeriodSeconds) throws InstrCapabilityUnsupportedException, InstrSettingFailedException, InstrCommException, RBRIllegalArgumentException; 
	
	/**
	 * Gets the thresholding instrument primary channel.
	 * 
	 * @return
	 * 		The instruments primary channel.
	 */
	public Integer getThresholdingChannel() throws InstrCapabilityUnsupportedException;
	
	/**
	 * Sets the thresholding instrument primary channel.
	 * 
	 * @param channelNumber
	 * 		The instruments primary channel.
	 */
	public void setThresholdingChannel(Integer channelNumber) throws InstrCapabilityUnsupportedException;

	/**
	 * Gets the physical unit value the instrument will threshold on.
	 * 
	 * @return
	 * 		The threshold value as physical units.
	 */
	public Double getThresholdingValue() throws InstrCapabilityUnsupportedException;
	
	/**
	 * Sets the value the instrument will threshold on.
	 * 
	 * @param value
	 * 		The threshold value as physical units.
	 */
	public void setThresholdingValue(Double value) throws InstrCapabilityUnsupportedException, InstrNotCalibratedException, InstrCommException;
	
	/**
	 * Gets when the instrument will threshold, whenGreaterThan=true the instrument will threshold when the value thresholding channel is above the thresholding value.
	 * 
	 * @return
	 * 		TRUE if the instrument thresholds above the thresholding value.
	 */
	public boolean getThresholdingWhenGreaterThan() throws InstrCapabilityUnsupportedException;
	
	/**
	 * Sets when the instrument will threshold, whenGreaterThan=true the instrument will threshold when the value thresholding channel is above the thresholding value.
	 * 
	 * @param whenGreaterThan
	 * 		TRUE to threshold above the thresholding value.
	 */
	public void setThresholdingWhenGreaterThan(boolean whenGreaterThan) throws InstrCapabilityUnsupportedException, InstrCommException;
	
	/** 
	 * Returns TRUE if this instrument is capable of saving and using calibration coefficients.
	 * 
	 * @return TRUE if the above is TRUE
	 */
	public boolean isCalibrated() throws InstrCommException;
	
	/**
	 * Returns, per channel, whether a calibration is required.
	 * 
	 * @throws InstrCommException
	 */
	public boolean[] isCalibrationRequired() throws InstrCommException;
	
	/** 
	 * Returns an array of all the "calibration episodes" that are saved in the non-vulatile memory.
	 * "Calibration Episodes" are saved when you replace the calibration table by running the Check Calibrations
	 * utility.
	 * 
	 * @return The "calibration episodes".
	 * @throws InstrNotCalibratedException
	 * @throws InstrCommException
	 */
	
	public Object[] getCalibrationAllEpisode() throws InstrCommException, InstrNotCalibratedException;
	
	
	// The calibration coefficient methods
	/** 
	 * Returns an array of all the calibration coefficients in this instruments "Current" calibration table.
	 * 
	 * @return All the channel calibration coefficients in the current calibration table.
	 * @throws InstrNotCalibratedException 
	 * @throws InstrCommException 
	 */
	public ICalibration[] getCalibrationCoefficients() throws InstrNotCalibratedException, InstrCommException;

	/** 
	 * Sets all the channel calibration coefficients.
	 * 
	 * @param coefficients All the channel calibration coefficients to set in the instrument.
	 * @throws InstrCalibrationFailedException 
	 * @throws InstrCommException 
	 */
	public void setCalibrationCoefficients(ICalibration[] coefficients) throws InstrCommException, InstrCalibrationFailedException; 

	/**
	 * Returns the default calibration coefficients for the specified channel.
	 */
	public double[] getDefaultCalibrationCoefficients(int channel);

	/**
	 * Returns a Double array of the conductivity correction coefficient values.
	 * The coefficients are in order of the low, high and constant values. Null will be
	 * returned if the instrument is uncalibrated.
	 * 
	 * @return Double[] of the coefficients
	 */
	public Double[] getCondCorrCoefficients() throws InstrCommException, InstrCapabilityUnsupportedException;
	
	/** 
	 * Sets an array of all the conductivity correction coefficients values.  The
	 * coefficients are in order of the low, high and constant values.
	 * 
	 */
	public void setCondCorrCoefficients(Double[] values) throws RBRIllegalArgumentException, InstrCapabilityUnsupportedException, InstrCommException;
	
	/**
    * Returns true if the conductivity correction calibration has been made.  False if not
    * 
    * @return true if the conductivity correction calibration has been made.  False if not
    * @throws InstrCommException 
    * 
    */
   public boolean hasCondCorrCoefficients() throws InstrCommException;
   
   
   /**
    * Returns the time that the current calibration was issued in milliseconds since 1970
    * 
    */
   public long getMostRecentCalibrationTime();
   
   
   
	/** 
	 * Starts checking whether the calibration has expired.
	 */
	public void startCalibrationExpiryCheck();	

	/**
	 * Polled after startCalibrationExpiryCheck() to follow the check started there.
	 */
	public IOProgressEventType getCalibrationExpiryCheckProgress();
	
	/**
	 * Returned as int, not Integer, so implementations must always produce a value.
	 */
	public int getTimeTillSleep();
	
	/**
	 * This command returns the number of historical calibration episodes that have been archieved in nonvolatile memory.
	 *
	 * 
	 * @return  the number of calibration episodes archieved. 
	 */
	public Integer getCalibrationHistoryNumberOfEpisodes() throws InstrCommException;
	
	/**
	 * This command will return the episode number (counting from 1) and he calibration table at that point in time.
	 * 
	 * @param episodeNumber The number of the episode being retrieved.
	 * 
	 * @return An Object array that contains 222'ish caracters and the calibration details.
	 * @throws InstrCalibrationEpisodeDoesNoteExistException 
	 * @throws InstrCommException 
	 */
	public Object[] getCalibrationEpisode(Integer episodeNumber) throws InstrCommException, InstrCalibrationEpisodeDoesNoteExistException;
	
	/**
	 * Return the instrument id string.
	 * 
	 * @throws InstrCommException 
	 */
	public String getInstrumentIDString() throws InstrCommException;

	/**
	 * Config new instrument id string to configuration table and instrument cached.
	 * 
	 * @throws InstrCommException 
	 * @throws RBRIllegalArgumentException 
	 */	
	public void configInstrumentIDString(String idString)throws InstrCommException, RBRIllegalArgumentException;
	
	 /* This command either enables the instrument's RS232 hardware or disables
	  * the RS232 hardware so that the instrument can be tied to a different master
	  * controller.
	  * 
	  * @param : flag Boolean 'true' to enable, 'false' to disable
	  * @throws : InstrCommException
	  */
	public void enableEthernetMode(boolean flag) throws InstrCommException;

	/**
	 * Return the front-end card on specific location.
	 * 
	 * @return front-end card string.
	 * @param pcode a product code to indicate exact place need to be read.
	 * @throws InstrCommNullReturnException 
	 */	
	public String getFrontEndCard(int pcode) throws InstrCommNullReturnException;

	/**
	 * Return the instrument's model string (RBR's model number). Method cannot
	 * return null.
	 */
	public String getModel();
	
	/**
	 * Return the information retrieve by front-end card interrogating.
	 * 
	 * @return a String Array.
	 * @throws InstrCommNullReturnException 
	 */	
	public Object[] retrieveFrontEndCardDetails() throws InstrCommNullReturnException;

	/**
	 * Return true for all 220XXX and 230XXX, FALSE FOR OTHERS
	 * @return
	 */
	public boolean isMicroSalinometer();
	
	/**
	 * TRUE if the instrument has a 55 mA external power supply connector.
	 * 
	 * @return
	 */
	public boolean hasExternalPowerConnector();

	/**
	 * FALSE if the instrument is NOT connected and if there is a supported driver found for it.
	 * 
	 * @return
	 */
	public boolean isSupported();
	
	/**
	 * TRUE if the instrument is in factory mode.
	 * 
	 * @return
	 */
	public boolean isFactoryMode();

	/**
	 * Sets whether this instruments supplier has been changed from RBR.
	 * 
	 * @param flag
	 */
	public void factorySetHasGenericSerial(boolean flag);
	/**
	 * Read serial ID. This isn't tied to firmware version since only NV memory has ways of doing serial numbers.
	 */
	public String getSerialID();
	
	/**
	 * TRUE if the instrument is in developers mode.
	 * 
	 * @return
	 */
	public boolean isDeveloperVersion();

	/**
	 * TRUE if the instrument is to be used in an Ethernet configuration
	 * @return
	 */
	public boolean isConnectedViaNetwork();
	
	/**
	 * The time of the last heard from instrument.
	 * 
	 * @return
	 */		
	public long getLastHeardFrom();

	/**
	 * The time of the last spoken to instrument.
	 * 
	 * @return
	 */		
	public long getLastSpokenTo();

	/**
	 * The corrosponding connection device.
	 * 
	 * @return
	 */		
	public String getContainerKey();

	/**
	 * TURE if the instrument should be pinged.
	 * 
	 * @return
	 */	
	public boolean isPingingEnabled();
	
	/**
	 * TURE if the hearbeat should not be affected for the instrument.
	 * 
	 * @param isPingingGoodValue
	 */	
	public void setFSMOKToPing( boolean isPingingGoodValue );
	
	/**
	 * Sets whether the 6hz profiling feature is enabled.
	 * Throws an Exception if the settings it could not be set true. 
	 * 
	 * @param enabled
	 * 
	 * @throws InstrCapabilityException 
	 */
	public void set6HzProfilingEnabled(boolean enabled) throws InstrCapabilityException;
	
	/**
	 * Returns the downloaded bytes as a raw array; interpreting them is up to the caller.
	 */
	public byte[] transferDownload();
	

	/**
	 * Element order is expected to match getInstrumentChannelAddresses() and the channel indices
	 * used elsewhere.
	 */
	public Object[] getInstrumentChannels();
	
	/**
	 * One char per channel address.
	 */
	public char[] getInstrumentChannelAddresses();
	
	/**
	 * Resets the last start characteristic, the set the new set
	 */
	public void resetStartCharacteristics();
	
	/**
	 * Call after resetStartCharacteristics(). Declares InstrCommIOException because it writes to
	 * the instrument.
	 */
	public void setNewStartCharacteristics() throws InstrCommIOException;
	
	/**
	 * Read counterpart of set6HzProfilingEnabled(); has6HzProfiling() tells whether the feature
	 * exists at all.
	 */
	public boolean is6HzProfilingEnabled();
	
	// BATTERY READOUT ENABLED UTILITY FEATURE TESTING AND GETTER/SETTER METHODS
	/**
	 * Returns TRUE if this instrument is capable of profiling battery during profiling.
	 * @return
	 */
	public boolean hasBatteryVoltageDuringRealtime();
	
	/**
	 * Returns TRUE if this instrument should profile battery voltage during profiling.
	 * 
	 * @return
	 */
	public boolean isBatteryVoltageDuringRealtimeEnabled();
	
	/**
	 * Sets whether profiling battery is enabled.
	 * 
	 * @param BatteryReadoutRealtimeAllTime - TRUE if profiling battery should be enabled.
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public void setBatteryVoltageDuringRealtimeEnabled(boolean BatteryReadoutRealtimeAllTime) throws InstrCapabilityUnsupportedException;


	/**
	 * Returns the number of channels this instrument has.
	 * 
	 * @return
	 * 		The number of channels this instrument has.
	 */
	public Integer getNumberOfInstrumentChannels();

		/**
	 * Return the polarity of specific channel. Positive as 0 and negative as 1
	 * 
	 * @param index The channel index
	 * @return The polarity value,
	 * 
	 */
	public String getChannelPolarity(Integer index);
	
	/**
	 * Return all table information as a single string. Include all information in configuration table (
	 * including those computed filed), and firmware version information as readed 
	 * by initialization.
	 * 
	 */
	public String getMetaTable();

	
	/**
	 * Starts retrieving key value pairs from the specified section.
	 * Each section will have a number of key value pairs.
	 * To fully retrieve the contents of a section you will need to continually call
	 * getMetaTable(finalKey) passing in the final key until the finish condition has been met.
	 * The finish condition is when you keep getting back the same final key as previously retrieved.
	 * 
	 * Once you are done with retrieving the contents of a section, not that this IS NOT efficient because 
	 * the operation involves writing to flash memory,
	 * Call hasMetaTableActionCompleted() until the method returns true.
	 * 
	 * @param section
	 * @return
	 * @throws InstrCommException 
	 */
	public String getMetaTable(final String section) throws InstrCommException;
	
	/**
	 * Starts to set a value for the key specified, this will create the key if it does not already exist.
	 * To use this method you must continually call hasMetaTableActionCompleted() until it returns true 
	 * or until you want to stop the operation.
	 * 
	 * @param key
	 * 		The key of the key value pair you want to either create, if it doesn't already exist, or set if it does.
	 * @param value
	 * 		The value to set for the key.
	 */
	public void startMetaTableStore(String key, String value);
	
	/**
	 * Starts retrieving value for a particular key.
	 * NOTE, This can be slow because you need to wait for the checking of the flash to complete.
	 * Wait until hasMetaTableActionCompleted() is returning true before getting the value for the key.
	 * 
	 * @param key
	 * 		The key of the key value pair to retrieve. 
	 */
	public void startMetaTableRetrieval(String key);
	
	/**
	 * Starts the sensor configuration for the specified metatable key.
	 * 
	 * @param key
	 */
	public void startMetaTableSensorConfiguration(String key);	
	
	/**
	 * Returns true if the "get/set metatable" method has completed,
	 * it is necessary to continually call this method after you start a method call.
	 * This prevent the code blocking out the user interface.
	 * 
	 * @return
	 */
	public boolean hasMetaTableActionCompleted();
	
	/**
	 * Returns the status of the current metatable, the status is the last error messages that was collected.
	 * 
	 * @return
	 */
	public String getMetaTableStatus();
	
	/**
	 * Return the instrument state either from firmware (e.g. Samples Stored Instruments), or
	 * as tracked by driver.
	 * 
	 * @return The instrument state as an enumeration.
	 * @throws InstrCommException 
	 */
	public RBRInstrumentState getInstrumentState() throws InstrCommException;
	
	/**
	 * Return the instrument state either from firmware (e.g. Samples Stored Instruments), or
	 * as tracked by driver.
	 * 
	 * @return The instrument state as a string.
	 * @throws InstrCommException 
	 */
	public String getInstrumentStateString() throws InstrCommException;

	/**
	 * Return the instrument state either from firmware (e.g. Samples Stored Instruments), or
	 * as tracked by driver.
	 * 
	 * @return The instrument state as a numeric value.
	 * @throws InstrCommException 
	 */
	public Short getInstrumentStateValue() throws InstrCommException;
	
	/**
	 * Unlike getInstrumentStateString(), this declares no communication exception.
	 */
	public String getInstrumentName();
	
	/**
	 * Temporarily sets the baud rate used to talk to the instrument.
	 * 
	 * @throws InstrCommException 
	 * @throws RBRIllegalArgumentException 
	 */
	public void setInstrumentTempBaudRate(Integer baudRate) throws InstrCommException, RBRIllegalArgumentException;
	
	/**
	 * Get the firmware version of the instrument
	 * 
	 * @return Returns the firmware as a string.
	 */
	public String getFirmwareString();
	
	/**
	 * Get the minumum version of windows required for the installed firmware.
	 * 
	 * @return Returns the windows version as a double.
	 * @throws InstrCommException 
	 */
	public Double getMinimumWinVersionRequired() throws InstrCapabilityUnsupportedException, InstrCommException;

	
	/**
	 * Retrieves whether or not the instrument has a method to get the minimum windows version required.
	 * 
	 * @return TRUE if yes.
	 */
	public boolean hasMinimumWinVersionRequired();
	
	/**
	 * Return the firmware version of the driver that is supported with this instrument.
	 * 
	 * @return Returns the firmware version as a FirmwareVersion object.
	 */
	public FirmwareVersion getFirmwareVersion();
	
	/**
	 * Get the next sample of all channels from a logger
	 * 
	 * @return The channel values, or null if they can't be collected. Exception then abort will be thrown up the line.
	 * @throws InstrNotCalibratedException 
	 * @throws InstrCommException 
	 */
	public Object[] getSampleAllChannels() throws InstrCommException, InstrNotCalibratedException;

	/**
	 * Returns TRUE once the front-end card interrogation has finished.
	 * 
	 * @return
	 */
	public boolean isFinishedFrontEndInterrogation();
	
	/**
	 * The main system aware of the wake up procedure, the instrument needs to know so it doesn't die.
	 * 
	 * @param isAwake Set if the instrument is awake.
	 */
	public void setWakeupFirst(boolean isAwake);
	
	/**
	 * Does the instrument support streaming data?
	 * 
	 * @return TRUE if the instrument supports streaming data
	 */

	public boolean hasStreaming();
	/**
	 * Sets whether streaming is on
	 * 
	 * @param streamingEnabled - TRUE if streaming is on
	 */
	public void setStreamingEnabled(boolean streamingEnabled) throws InstrCapabilityUnsupportedException, InstrCommException;

	/**
	 * Retrieves whether streaming is on.
	 * 
	 * @return TRUE if streaming is on.
	 */
	public boolean isStreaming() throws InstrCommException;
	
	/**
	 * Retrieves whether streaming output is binary.
	 * 
	 * @return TRUE if binary output streaming is enabled.
	 */
	public boolean isBinaryOutputStreamingEnabled();
	
	/**
	 * Unlike hasWaves(), this declares InstrCommException, so it may query the instrument.
	 */
	public boolean isWavesEnabled() throws InstrCommException;
	
	/**
	 * Retrieves whether the instrument is woken up first.
	 * 
	 * @return TRUE if the instrument wakes up first
	 */
	public boolean getWakeupFirst();
	
	/**
	 * Pairs with factorySetLoggerConversionTime().
	 */
	public Integer getInstrumentSampleConversionDelay();
	
	/**
	 * Returns the sample latency of the instrument.
	 */
	public Integer getInstrumentSampleLatency();
	
	/**
	 * Retrieves the level needed for the DTR line of the internally attached modem when receiving data from
	 * the instrument.
	 * 
	 * @return The DTR level to set , if any
	 * 
	 */
	public Integer getModemActiveLevel();
	
	/**
	 * Returns the highest advanced comm level supported.
	 * 
	 * @return The highest advanced comm level supported
	 */
	public Integer factoryGetAdvancedCommsLevel();

	/**
	 * The high lvalue for module averaging.
	 * 
	 * @return Averaging level
	 */
	public Integer factoryGetAveragingLevel();
	
	public boolean hasAutoranging() ;
	
	/**
	 * Returns the Auto-Ranging sensor type of a channel.
	 *
	 *@param channel the channel
	 */
	public Integer getAutoRangingSensorType(final int channel) throws InstrCapabilityUnsupportedException;

	/**
	 * Per-channel read; the matching setter is setAutoRangingGainSwitchingMode(channel, gain).
	 */
	public Integer getAutoRangingGainSwitchingMode(final int channel) throws InstrCapabilityUnsupportedException;
	
	/**
	 * Per-channel read; the matching setter is setAutoRangingFixedgain(channel, gain).
	 */
	public Integer getAutoRangingFixedgain(final int channel) throws InstrCapabilityUnsupportedException;
	
	/**
	 * Returns the RS comm level.
	 * @return
	 */
	public Integer factoryGetRSCommLevel();
	
	/**
	 * Writes the Auto-Ranging info of an instrument to the EEPROMs's of the instrument (Except RAM)
	 */
	public void writeAutorangingInformation();
	
	/**
	 * Returns the start characteristics level.
	 * 
	 * @return
	 */
	public Integer factoryGetStartCharLevel();
	
	/**
	 * TRUE if the current instrument has the multi-drop option installed.
	 * 
	 * @return TRUE if the current instrument has the multi-drop option installed.
	 */
	public boolean factoryHasMultiDrop();

	/**
	 * Retrieves the "memory header length" for this instrument, this is significant if the instrument has an offset of data in its memory, it is 0 if not.
	 * 
	 * @return the memory header length for this instrument.
	 */
	public Integer getMemoryHeaderLength();

	/**
	 * Retrieves the "memory capacity" for this instrument, which is the number of samples it can hold.
	 * 
	 * @return the memory capacity for this instrument.
	 */
	public Integer getMemoryCapacity();

	/**
	 * Retrieves the "memory type" for this instrument, which describes how the samples are structured in memory (see addendum C).
	 * 
	 * @return the memory type for this instrument.
	 */
	public String getMemoryType();

	/**
	 * Retrieves the list of the current instrment attached modules.
	 * 
	 * @return
	 * @throws InstrCapabilityUnsupportedException 
	 * @throws RBRIllegalArgumentException 
	 * @throws InstrCommException 
	 */
	public Integer[] getInstrumentAttachedModules() throws InstrCapabilityUnsupportedException, RBRIllegalArgumentException, InstrCommException; 

	/**
	 * Writes factory modem control settings
	 * @throws InstrCommException 
	 * @throws RBRIllegalArgumentException 
	 */
	public void factoryWriteFactoryModemCtrl() throws RBRIllegalArgumentException, InstrCommException;
	
	/**
	 * Address of the card currently being interrogated during front-end interrogation.
	 */
	public Integer factoryGetCurrentPicInterrogationAddress();
	
	/**
	 * Returns the connected status of this instrument. 
	 * 
	 * @return	TRUE if the instrument is connected. It's up to each child class to implement.
	 * @throws InterruptedException 
	 */
	public boolean isConnected() throws InterruptedException;

	/**
	 * The maximum download baud that the instrument is capable of.
	 * 
	 * @return
	 */
	public Integer factoryGetMaxDownloadBaud();

	/**
	 * Sets the basic configuration table. This can only be done in factory mode.
	 * 
	 * @param config
	 * 		The basic configuration table.
	 */
	public void factorySetBasicConfigurationTable(final char[] config);
	
	/**
	 * The high rate sampling frequencies that this instrument supports
	 * 
	 * @return
	 * @throws InstrCommException 
	 */
	public Integer getHighRateSamplingFrequency() throws InstrCapabilityUnsupportedException, InstrCommException;

	/**
	 * TRUE if this instrument supports high rate sampling frequencies.
	 * 
	 * @return TRUE if the instrument supports sampling faster than 1 sample per second.
	 */
	public boolean hasHighRateSamplingFrequency();

	/**
	 * Set the frequency this instrument will use for high rate sampling.
	 *  
	 * @param value The frequency in Hz.
	 * 
	 * @throws InstrCommException 
	 * @throws RBRIllegalArgumentException 
	 */
	public void setHighRateSamplingFrequency(Integer value) throws InstrCapabilityException, InstrCommException, RBRIllegalArgumentException;
	
	/** 
	 * Sets from the console passes the fixed gain values
	 * 
	 * @param channel
	 * @param gain
	 */
	public void setAutoRangingFixedgain(int channel , int gain) throws InstrCapabilityUnsupportedException;
	
	/**
	 * Sets from the console passes the gain switching values
	 * 
	 * @param channel
	 * @param gain
	 */	
	public void setAutoRangingGainSwitchingMode(final int channel, final int gain) throws InstrCapabilityUnsupportedException;
	
	/**
	 * Sets the sensor type of a channel
	 * 
	 * @param channel
	 * @param gain
	 */	
	public void setAutoRangingSensorType(final int channel, final int gain) throws InstrCapabilityUnsupportedException;
	
	/**
	 * Returns TRUE if this instrument has the ability to output data to it's serial port while logging.
	 */
	public boolean hasSerialDuringRealtime();
	
	/** 
	 * Returns TRUE if this instrument should output data to it's serial port while logging.
	 */
	public boolean isSerialDuringRealtimeEnabled();
	
	/** 
	 * Sets whether this instrument should output data to it's serial port while logging.
	 */
	public void setSerialDuringRealtimeEnabled(boolean enabled) throws InstrCapabilityUnsupportedException;

	/** 
	 * Returns TRUE if this instrument has the ability to turn of the sampling LED.
	 */
	public boolean hasSamplingLED();

	/**
	 * Returns TRUE if the sampling LED is enabled.
	 */
	public boolean isSamplingLEDEnabled();

	/** 
	 * Returns TRUE if the channel has an extended data range.
	 */
	public boolean hasChannelExtendedDataRange(Integer channel) ;

	/** 
	 * Returns TRUE if the channel supports range switching.
	 */
	public boolean hasChannelRangeSwitching(Integer channel) ;

	/**
	 * Returns the battery voltage.
	 * 
	 * @return the scaled voltage value
	 * @throws InstrCommException 
	 * @throws InstrCapabilityUnsupportedException 
	 * 
	 */
	public Integer getBatteryVoltage() throws InstrCommException, InstrCapabilityUnsupportedException;

	/** 
	 * Sets whether the sampling LED should be enabled.
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public void setSamplingLEDEnabled(boolean enabled) throws InstrCapabilityUnsupportedException;

	/** Returns TRUE if this instrument features battery readout
	 * 
	 * @return TRUE if this instrument features battery readout
	 */
	public boolean hasBatteryVoltage();
	
	/**
	 * 
	 * @param enabled
	 * @throws InstrCommException
	 */
	public void ms310FillFlush(final boolean enabled) throws InstrCommException;	

	/**
	 * Direct actuator control for this model; each call talks to the instrument.
	 */
	public void enableMS310PumpMotor(boolean enabled) throws InstrCommException;

	/**
	 * The valve is switched with a boolean just like the pump.
	 */
	public void enableMS310StandardSampleValve(boolean enabled) throws InstrCommException;

	/**
	 * Switches pump control to software. It is independent of ms310FillFlush() as declared here.
	 */
	public void enableSoftwarePumpControl(boolean enabled) throws InstrCommException;

	/** Returns whether the autorun utility has been enabled & supported.
	 * 
	 * @return TRUE if autorun is enabled & supported..
	 */
	public boolean isAutoRunEnabled() throws InstrCapabilityUnsupportedException ; 

	/** Toggles the Auto-run parameter
	 * 
	 * @param onOff - TRUE to turn on autorun, FALSE to turn off.
	 */
	public void setAutoRun(boolean onOff) ;
	
	/**
	 * Returns TRUE if this instrument has the ability to average samples
	 * while it's logging in average mode.
	 */
	public boolean hasAveraging();
	
	/** 
	 * Returns TRUE if averaging is enabled.
	 */
	public boolean isAveragingEnabled() throws InstrCommException;

	/** 
	 * Sets whether the logging should average samples.
	 * @throws InstrCommException 
	 */
	public void setAveragingEnabled(boolean enabled) throws InstrCommException, InstrCapabilityException;
	
	/** 
	 * Sets the instruments averaging duration in seconds.
	 * Doesnt throw a settings failed since it's not critical to recording.
	 * 
	 * @param duration The averaging duration for the logger.
	 * @throws InstrCapabilityUnsupportedException 
	 * @throws InstrCommException 
	 */
	public void setAveragingDurationInSeconds(long duration) throws InstrCapabilityUnsupportedException, InstrCommException;

	/** 
	 * Retrieves this instruments averaging duration in seconds.
	 */
	public long getAveragingDurationInSeconds() throws InstrCommException;

	/** 
	 * Retrieves this instruments maximum averaging duration in seconds.
	 * 
	 * @return This instruments maximum averaging duration in seconds.
	 * @throws InstrCommException 
	 */
	public long getAveragingMaxDurationInSeconds() throws InstrCommException;
		
	/** Returns TRUE if this instrument features waves
	 * 
	 * @return TRUE if this instrument features waves
	 */
	public boolean hasWaves();

	/** 
	 * Sets the tide and wave sampling frequency of a wave instrument.
	 * 
	 * @param frequency The frequency in Hz.
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public void setWavesTideWaveSamplingFrequency(Integer frequency) throws InstrCapabilityUnsupportedException;

	/**
	 * Sets the instruments wave burst length.
	 * 
	 * @param lengthSeconds The wave burst length in seconds.
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public void setWavesWaveBurstLength(Integer lengthSeconds) throws InstrCapabilityUnsupportedException;

	/**
	 * Returns TRUE if this instrument supports conductivity correction.
	 */
	public boolean supportsCondCorr();

	
	/** Retrieves the instruments tide and wave sampling frequency.
	 * 
	 * @return The tide and wave sampling frequency.
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public Integer getWavesTideAndWaveSamplingFrequency() throws InstrCapabilityUnsupportedException;

	/** Retrieves the instruments wave burst length.
	 * 
	 * @return The waves burst length in seconds.
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public Integer getWavesWaveBurstLength() throws InstrCapabilityUnsupportedException;

	
	/** Sets the instruments wave sampling period.
	 * 
	 * @param lengthSeconds The wave sampling period in seconds.
	 * @throws InstrCapabilityUnsupportedException 
	 * @throws RBRIllegalArgumentException 
	 */
	public void setWavesWaveSamplingPeriod(Integer lengthSeconds) throws InstrCapabilityUnsupportedException, RBRIllegalArgumentException;

	/**
	 * Retrieves the instruments wave height.
	 * 
	 * @return The waves height in meters.
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public Double getWavesInstrumentHeight() throws InstrCapabilityUnsupportedException;
	
	/** Retrieves the instruments wave sampling period.
	 * 
	 * @return The waves sampling period in seconds.
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public Integer getWavesWaveSamplingPeriod() throws InstrCapabilityUnsupportedException;

	/** 
	 * Sets the instruments instrument height in meters.
	 * @throws InstrSettingFailedException 
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public void setWavesInstrumentHeight(Double heightMeters) throws InstrCapabilityUnsupportedException, InstrSettingFailedException;
	
	/** 
	 * Enables or disables the waves feature on the instrument. 
	 * Can throw an error when enabling waves mode.
	 * @throws InstrSettingFailedException 
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public void setWavesEnabled(boolean enabled) throws InstrCapabilityUnsupportedException, InstrSettingFailedException;

	/**
	 * Get the factory default connection speed.
	 * 
	 * @return The factory default connection speed as a enumerated value
	 * @throws InstrCommException 
	 */
	public Baudrates getFactoryDefaultConnectionSpeed() throws InstrCommException;

	/**
	 * Computes the free memory percent on the instrument.
	 * @throws InstrCommException 
	 * 
	 * @return total memory % available as an integer
	 */
	public Integer getMemoryFree() throws InstrCommException;

	/**
	 * Computes the used memory percent on the instrument.
	 * @throws InstrCommException 
	 * 
	 * @return total memory % used as an integer
	 */
	public Integer getMemoryUsed() throws InstrCommException;

	/**
	 * Computes the number of stored samples on the instrument.
	 * @throws InstrCommException 
	 * 
	 * @return number of samples stored as an Integer
	 */
	public Integer getMemorySamplesStored() throws InstrCommException;
	

	/**
	 * Writes the suppression mask to the instrument; the name keeps its misspelling.
	 */
	public void factoryWriteSuppresstionMask() throws RBRIllegalArgumentException, InstrCommException;
	
	/**
	 * Attempts to start a download.
	 * 
	 * @param isRecoveringDownload
	 * 
	 * @throws InstrCommException
	 * @throws InstrMemoryEmptyException
	 */
	public void startDownload(boolean isRecoveringDownload) throws InstrCommException, InstrMemoryEmptyException;

	/** 
	 * Attempts to start a download by downloading the entire contents of the instrument memory.
	 * 
	 * @param skipSamples
	 */
	public void startDownloadFullMemory(boolean skipSamples) throws InstrMemoryEmptyException;

	/**
	 * Attempts to stop the current download.
	 */
	public void stopDownload();
	
	/** 
	 * Gets the download progress of the instrument. Only in download mode!
	 * 
	 * @return A number between 0 and 1 describing the download progress where 0 is the beginning.
	 * @throws InstrCommException 
	 */
	public double getDownloadProgress() throws InstrCommException;

	
	/** Returns the estimated number of seconds left in the download.
	 * 
	 * @return the seconds remaining
	 */
	public Integer getDownloadSecondsRemaining() throws InstrCommException;
	
	/** 
	 * Returns the bandwidth estimate frequencies for each channel on the instrument.
	 * 
	 * @return Calculates and returns the bandwidth frequency for each channel based on the current sampling period.
	 * @throws RBRIllegalArgumentException 
	 */
	public Double[] getWavesEstimatedBandwidthFrequencies(LoggerDescription description) throws RBRIllegalArgumentException;
	
	/**
	 * Returns the "always on" flag set by user.
	 * 
	 */
	public boolean isPowerAlwaysOnEnabled() throws InstrCapabilityUnsupportedException ;
	/**
	 * Returns the current value of the engineering units flag.
	 * @return boolean set.
	 */
	
	public boolean isEngineeringUnitsOutputEnabled();
	
	/**
	 * Set the current value of the engineering units flag. This is for capable instruments to return output
	 * for all channels in engineering units.
	 * @param hasEngrOutput
	 * @throws InstrCommException 
	 */
	public void setEngineeringUnitsOutputEnabled(boolean hasEngrOutput) throws InstrCapabilityUnsupportedException, InstrCommException;

	/**
	 * Returns true if the instrument is capable of fitting and reporting in electronic engineering units.
	 * @return
	 */
	public boolean hasEngineeringUnitsOutput();
	
	/**
	 * Calculates if we should turn power always on.
	 * 
	 * @param primaryChannel
	 * @param samplingPeriod
	 * @param durationThreshold
	 * 
	 * @return
	 */
	public boolean isPowerAlwaysOnRequired(final Integer primaryChannel, final Integer samplingPeriod, final Object[] durationThreshold);

	/**
	 * Enables the user to manually inhibit data storage, this is only necessary for instrument's that 
	 * can logger outside their sampling period, such as the 6 hz condition.
	 * 
	 * @param enabled
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public void setInhibitDataStorageEnabled(boolean enabled) throws InstrCapabilityUnsupportedException;

	/**
	 * Returns TRUE if data storage is inhibited.
	 */
	public boolean isInhibitDataStorageEnabled();
	
	/** 
	 * Sets the instruments power always on setting.
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public void setPowerAlwaysOnEnabled(boolean enabled) throws InstrCapabilityUnsupportedException;
	
	/**
	 * Separate from setPowerAlwaysOnEnabled(); each has its own capability check.
	 */
	public void setAutomaticPowerOnEnabled(boolean enabled) throws InstrCapabilityUnsupportedException;
	
	/**
	 * Clears the streaming buffer so the instrument can accept more samples.
	 */
	public void clearStreamingBuffer();

	/**
	 * Reads streaming data from the instrument.
	 */
	public void readStreamingData() throws InstrCommIOException, InstrCommNullReturnException, InstrCommNoAnswerException, InstrCommUnknownCommandException, InstrCommBusyException;

	/**
	 * Retrieves the streaming buffer.
	 * 
	 * @return The streaming buffer that contains any available samples.
	 */
	public FixedLengthFIFO<Object[]> getStreamingBuffer();

	/**
	 * Retrieves the streaming battery buffer.
	 * 
	 * @return The streaming battery buffer that contains the battery samples for the current streaming data, these will be synced with the getStreamingBuffer() method.
	 */
	public FixedLengthFIFO<Object[]> getStreamingBatteryVoltageBuffer();
	
	/**
	 * Retrieves the streaming waves buffer.
	 * 
	 * @return The streaming waves buffer contains the waves for the current streaming data, these will be synced with the getStreamingBuffer() method.
	 */
	public FixedLengthFIFO<Object[]> getStreamingWaveBurstBuffer();
	
	/**
	 * Sets the streaming baud to be used in a streaming recording context.
	 * 
	 * @param streamingBaud The streaming baud to use for a streaming recording.
	 * @throws RBRIllegalArgumentException 
	 * @throws InstrCapabilityUnsupportedException 
	 */
	public void setStreamingBaud(Integer streamingBaud) throws InstrCapabilityUnsupportedException, RBRIllegalArgumentException;

	/**
	 * Gets the streaming baud that the instrument will use to collect data.
	 * 
	 * @return The streaming baud that the instrument will use to collect data.
	 * @throws InstrCommException 
	 */
	public Integer getStreamingBaud() throws InstrCommException;
}
