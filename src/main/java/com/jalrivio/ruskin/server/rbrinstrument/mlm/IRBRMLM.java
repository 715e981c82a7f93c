package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.data.mlm.ConfigurationProperties;
import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.data.mlm.IMLMReport;
import com.jalrivio.ruskin.data.mlm.MLMTestType;
import com.jalrivio.ruskin.data.mlm.SSMDescription;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import java.io.IOException;

/**
 * Operations on an MLM.
 */
public interface IRBRMLM  {
	/**
	 * Starts the given test type for the identified SSM; results are read through getTestReport().
	 */
	public void startTest(MLMTestType mlmTestType, String ssmId);
	
	/**
	 * Is the MLM connected via the network? 
	 */
	public boolean isConnectedViaNetwork();
	
	/**
	 * Does the MLM respond to pings?
	 */
	public boolean isConnected() throws InterruptedException;
	
	/**
	 * Enables or disables pinging of this MLM by the FSM.
	 * @param okToPing
	 */
	public void setFSMOKToPing(boolean okToPing);

	/**
	 * @return the time in milliseconds at which data was last received from the MLM
	 */
	public long getLastHeardFrom();

	/**
	 * @return the time in milliseconds at which data was last sent to the MLM
	 */
	public long getLastSpokenTo();
	
	/**
	 * Is pinging currently enabled?
	 */
	public boolean isPingingEnabled();
	
	/**
	 * Shuts down the MLM and frees its resources.
	 */
	public void shutdown();
	
	/**
	 * Returns the report of the test started by startTest.
	 */
	public IMLMReport getTestReport();

	/**
	 * Starts the SSM discovery so that we can add new SSMs to the test
	 */
	public void startSSMDiscovery();
	
	/**
	 * Returns whether SSM discovery is finished
	 */
	public boolean isSSMDiscoveryFinished() throws InstrCommException;
	
	/**
	 * Returns the polling data from the HEM
	 * @throws InstrCommException 
	 */
	public Object[] getPollingResults() throws InstrCommException;
	
	/**
	 * Returns the details for the HEM.
	 */
	public HEMDescription getHEMDetails();
	
	/**
	 * Returns the details for the SSM in question.
	 * @param ssmId
	 * @throws InstrCommException 
	 */
	public SSMDescription getSSMDetails(String ssmId) throws InstrCommException;
	
	/**
	 * Asks the HEM for battery status
	 * @throws InstrCommException 
	 */
	public String getHEMBatteryVoltage() throws InstrCommException;
	
	/**
	 * Gets the battery voltage for the particular SSM
	 */
	public String getSSMBatteryVoltage(String ssmId) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;

	/**
	 * Gets the time from the HEM
	 */
	public long getHEMClock() throws InstrCommException;

	/**
	 * Gets a list of the supported channels for this MLM.
	 */
	public String[] getSupportedChannels(); 
	
	/**
	 * Puts the HEM into a ready state for shipment, using the given configuration properties.
	 * @param configurationProperties
	 */
	public void configureForShipment(ConfigurationProperties configurationProperties);

	/**
	 * Starts getting the details of the indicated SSM. The status can be checked by a call to the 
	 * <code>isGetSSMDetailsFinished()</code> method.
	 */
	public void startGettingSSMDetails(String ssmId) throws RBRIllegalArgumentException;
	
	/**
	 * Companion to startGettingSSMDetails; poll this until it returns true, then read the result
	 * with getSSMDetails.
	 */
	public boolean isGetSSMDetailsFinished(String ssmId) throws InstrCommException;
	
	/**
	 * Starts polling without waiting; check isPollingFinished, then read the results with
	 * getPollingResults.
	 */
	public void startPolling();

	/**
	 * Returns true once the polling started by startPolling has completed.
	 */
	public boolean isPollingFinished() throws InstrCommException;

	// Networking interface parameters of HEM and SSM  
	public void setHEMDisplayAckEnable(boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException;
	/**
	 * Same pattern as the acknowledgement display setting, but for negative acknowledgements.
	 */
	public void setHEMDisplayNAckEnable(boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException;

	/**
	 * Implementations may reject out-of-range timeouts with RBRIllegalArgumentException; the unit
	 * is not stated here.
	 */
	public void setHEMEscapeSequenceTimeout (int timeout) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setHEMEscapeSequenceTimeoutEnable(boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	/**
	 * The sequence is given as an array of strings; an invalid sequence may raise
	 * RBRIllegalArgumentException.
	 */
	public void setHEMEscapeSequence(String[] sequence) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setHEMEscapeCharCount(int charCount) throws InstrCommNullReturnException, InstrCommUnknownCommandException;
	/**
	 * The character is given as a hex string, not a char.
	 */
	public void setHEMEscapeCharHex(String hexChar) throws InstrCommNullReturnException, InstrCommUnknownCommandException;
	public void setHEMRequestAckEnable(boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException;
	public void setHEMMaxRetryCount(int maxRetryCount) throws InstrCommNullReturnException, InstrCommUnknownCommandException;
	public void setHEMSendCharAndEnable(boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException;
	public void setHEMSendCharEnable(boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException;
	public void setHEMSendCharHex(String sendCharHex) throws InstrCommNullReturnException, InstrCommUnknownCommandException;
	/**
	 * Timeout as a double, unlike the int escape sequence timeout; out-of-range values may be
	 * rejected.
	 */
	public void setHEMCharTimeout (double timeout) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setHEMCharTimeoutEnable(boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException;
	/**
	 * The parameter name gives the unit as seconds.
	 */
	public void setHEMChannelTimeout(double TimeInSeconds) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;

	/**
	 * Every SSM setter names its target by ssmId; an unknown or invalid id may raise
	 * RBRIllegalArgumentException.
	 */
	public void setSSMDisplayAckEnable(String ssmId, boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setSSMDisplayNAckEnable(String ssmId, boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setSSMRequestAckEnable(String ssmId, boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	/**
	 * Per-SSM version of the HEM escape sequence timeout.
	 */
	public void setSSMEscapeSequenceTimeout(String ssmId, int timeout) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setSSMEscapeSequenceTimeoutEnable(String ssmId, boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setSSMEscapeSequence(String ssmId, String[] sequence) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setSSMEscapeCharCount(String ssmId, int charCount) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	/**
	 * The character is given as a hex string, as in the HEM version.
	 */
	public void setSSMEscapeCharHex(String ssmId, String hexString) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setSSMMaxRetryCount(String ssmId, int maxRetryCount) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setSSMSendCharEnable(String ssmId, boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setSSMSendCharAndEnable(String ssmId, boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setSSMSendCharHex(String ssmId, String hexString) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setSSMCharTimeout(String ssmId, double timeouts) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setSSMCharTimeoutEnable(String ssmId, boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	/**
	 * SSM sleep timeout as a double; the HEM has a matching setter.
	 */
	public void setSSMSleepTimeout(String ssmId, double timeouts) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;

	
	// HEM specific networking interface parameters 
	public void setHEMBaud(int baud) throws InstrCommException, IOException, RBRIllegalArgumentException;
	/**
	 * The HEM setters below take only a value, because there is a single HEM.
	 */
	public void setHEMPollLatency(int pollLatency) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setHEMPollAddress(int address) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setHEMPollEnable(boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException;
	public void setHEMPollSleepEnable(boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	/**
	 * The poll command is given as an array of strings, like the escape sequences.
	 */
	public void setHEMPollCommand(String[] pollCommand) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setHEMPollIntervalTime(int pollIntervalTime) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setHEMMaxCharacters(int maxChars) throws InstrCommNullReturnException, InstrCommUnknownCommandException;
	public void setHEMHardwareFlowControlEnable(boolean enable) throws InstrCommNullReturnException,InstrCommUnknownCommandException;
	public void setHEMPollWakeupCharacter(String pollWakeupCharacter) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setHEMPollWakeupCharacterEnable(boolean enable ) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	/**
	 * The clock is a long, matching the value returned by getHEMClock.
	 */
	public void setHEMClock(long clock) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	public void setHEMSleepTimeout(double sleepTimeout) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;

	// SSM specific networking interface parameters
	public void setSSMGID(String ssmId, int gidHigh, int gidLow) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	/**
	 * Per-SSM counterpart of setHEMMaxCharacters.
	 */
	public void setSSMMaxCharacters(String ssmId, int MaxChars) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException;
	// Serial Port interface method specific to SSM
	public void setSSMBaud(String ssmId, int baudRate) throws InstrCommNullReturnException, InstrCommUnknownCommandException, InstrCommException, IOException, RBRIllegalArgumentException;

}
