/*
 * Models one instrument in factory mode on the client side, and forwards almost every instrument
 * query and command to an L1FactoryProxy that initialise() builds from the server model. Fixed
 * instrument properties (capabilities, modem timings, memory type, channel lists, model, serial
 * ID, firmware) are kept in nullable fields. Each is filled the first time its getter asks the
 * proxy, and matching setters overwrite it. initialise() must run before any proxy-backed method;
 * it may start two background threads. The interrogation thread waits until
 * setisInitialising(false) is called, then polls the firmware while it scans the front end cards,
 * stores the cards it found, and starts a 12-second countdown that ends by allowing the FSM to
 * ping. The Salesforce thread fills sfDescription. UI code polls the state flags, counters and
 * result arrays these threads write through the plain getters.
 */
package com.jalrivio.ruskin.ui.core.factory;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.server.rbrinstrument.logger.L1ServerModel;
import com.jalrivio.ruskin.ui.core.InstrumentWarning;
import com.jalrivio.ruskin.ui.core.InstrumentWarningListener;
import com.jalrivio.ruskin.ui.core.logger.IDownloadMonitorListener;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.logger.INStatContainer;

import java.net.MalformedURLException;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Implements the instrument, property-change and warning listener interfaces. The download,
 * listener and sleep-status members return fixed values or have empty bodies, so only the factory,
 * capability and configuration calls reach the instrument.
 */
public class ClientFactoryModel implements IPropertyChangeListener, IInstrument, InstrumentWarningListener
{
	private final static Logger LOG = Logger.getLogger(ClientFactoryModel.class);
	
	/**
	 * Runs once per initialise() to fetch the Salesforce record for this instrument's serial ID. A
	 * SalesforceException is logged and replaced with a new SFInstrument, so sfDescription is
	 * assigned on the failure path as well as on success.
	 */
	public class SFInitialisationThread extends Thread
	{
		private final Logger LOG = Logger.getLogger(SFInitialisationThread.class);
		
		@Override
		public void run()
		{
			// Raised again here so the flag is true even when this thread is started by something
			// other than initialise(), which sets it before calling start().
			isObtainingSFInfo = true;
			
			try
			{
				// getSerialID() may ask the proxy for the serial on first use. It returns null if
				// that read failed, because the failure is only logged.
				sfDescription = SalesforceManager.getSFDescription(getSerialID());
			}
			catch (SalesforceException e)
			{
				LOG.error(e.getMessage());
				sfDescription = new SFInstrument();
			}
			
			// Cleared only after sfDescription is assigned. Because the flag is volatile, a thread
			// that reads false also sees the new sfDescription.
			isObtainingSFInfo = false;
		}
	}
	
	/**
	 * Counts down the front end comms blanking period one second at a time and exposes the seconds
	 * left through getFrontEndCommsBlankingPeriodRemaining(). When the count reaches zero it tells
	 * the firmware, through setFSMOKToPing(true), that the FSM may ping again.
	 */
	public class FrontEndCommsBlankingPeriod extends Thread
	{
		private final Logger LOG = Logger.getLogger(FrontEndCommsBlankingPeriod.class);
		
		@Override
		public void run()
		{
			// Reset to 12 at the start of every run, so each countdown lasts about twelve
			// one-second steps, whatever value was left from earlier.
			frontEndCommsBlankingPeriodRemaining = 12;
			
			while (frontEndCommsBlankingPeriodRemaining > 0)
			{
				try
				{
					// An interrupt only cuts this sleep short and is logged. The count still drops
					// by one, so interrupts can make the period end early.
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					// swallow e
					LOG.fatal(e.getMessage());
				}
				
				frontEndCommsBlankingPeriodRemaining--;
			}
			
			try
			{
				// This is the only place the FSM is allowed to ping again. If the call fails, the
				// error is logged and not retried, and nothing else here sets the flag back.
				setFSMOKToPing(true);
			}
			catch (RBRInstrumentException e)
			{
				// swallow e
				LOG.fatal(e.getMessage());
			}
		}
	}
	
	/**
	 * This thread interrogates the front end cards and then starts the FrontEndCommsBlankingPeriod thread.
	 * 
	 */
	private class FrontEndCommsInterrogation extends Thread
	{
		private final Logger			LOG	= Logger.getLogger(FrontEndCommsInterrogation.class);
		
		/**
		 * Set from another thread by stopInterrogation(). It is checked only inside the polling
		 * loop, once per 200 ms pass, so a stop request made while the thread is still waiting for
		 * initialisation takes effect at the first poll.
		 */
		boolean stop = false;
		
		@Override
		public void run()
		{

			// Any RBRInstrumentException from the proxy calls below skips the rest of the run and
			// lands in the catch, which records the message and the error flag.
			try
			{
				// Set isInterrogatingFrontEndCards to true.
				isInterrogatingFrontEndCards = true;
				
				// Set errorInterrogatingFrontEndCards to false.
				errorInterrogatingFrontEndCards = false;
				
				// While in process of initialising the firmware
				while (isInitialising())
				{
					// Allow firmware to enter factory mode
					try
					{
						// isInitialising starts true, so this loop keeps the thread waiting,
						// checking once a second, until some caller runs setisInitialising(false).
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						LOG.error(e.getMessage());
					}
				}
				
				LOG.info("Starting to interrogate front end cards");
				
				// Open communication with Front End Cards
				factoryOpenFrontEndCommsChannel();
				
				// Command the firmware to interrogate the front end cards
				factoryInterrogateFrontEndCards();
				
				// Repeat until the firmware reports that the interrogation is finished
				while (!isFinishedFrontEndInterrogation())
				{
					// A stop request leaves without reading the card details or starting the
					// blanking period. factoryStopInterrogationOfFrontEndCards() starts the
					// countdown itself in that case.
					if(stop)
					{
						isInterrogatingFrontEndCards = false;
						return;
					}
					// Request the current interrogation address from the firmware
					Integer picAddress = factoryGetCurrentPicInterrogationAddress();
					// A null reply keeps the previously shown address.
					if (picAddress != null)
					{
						String address = Integer.toHexString(picAddress);
						// Pads single-digit values to two hex digits. For example, 10 becomes "a",
						// then "0a", then "0A" after upper-casing, while 171 becomes "ab" and then
						// "AB". Values of 256 or more keep all their digits.
						if(address.length()<2)
						{
							address = "0" + address;
						}
						// Upper-cased with the English locale so the hex letters do not depend on
						// the default locale. Read through getCurrentInterrogationAddress().
						currentInterrogationAddress = address.toUpperCase(Locale.ENGLISH);
					}
					
					// Sleep for a time
					try
					{
						Thread.sleep(200);
					}
					catch (InterruptedException e)
					{
						LOG.error(e.getMessage());
					}
				}
				
				LOG.info("Front end card interrogation has completed");
				
				// Each element is expected to be a two-element Object[] holding the card name
				// (String) and the card address (Integer). Any other shape throws a
				// ClassCastException here, which is not among the caught exceptions.
				Object[] frontEndCardsDetails = retrieveFrontEndCardDetails();
				
				// Two parallel arrays are built with the same length, so index i in each describes
				// the same card. They replace any earlier results rather than adding to them.
				channelsFoundFromFrontEndCardInterrogation = new String[frontEndCardsDetails.length];
				channelAddressesFoundFromFrontEndCardInterrogation = new Integer[frontEndCardsDetails.length];
				for(int i=0; i<channelsFoundFromFrontEndCardInterrogation.length; ++i)
				{
					// frontEndCardsDetails[x] actually consists of an Object[]{[card],[address]}
					Object[] channel =  (Object[]) frontEndCardsDetails[i];
					channelsFoundFromFrontEndCardInterrogation[i] = (String) channel[0];
					channelAddressesFoundFromFrontEndCardInterrogation[i] = (Integer) channel[1];
				}
				// The blanking countdown starts only on this path, where the scan completed
				// normally.
				frontEndCommsBlankingPeriod = new FrontEndCommsBlankingPeriod();
				frontEndCommsBlankingPeriod.start();

				// Set isInterrogatingFrontEndCards to false.
				
				LOG.error("Leaving FrontEndInterrogationThread");
				// Cleared only after the result arrays are assigned and the countdown thread is
				// started.
				isInterrogatingFrontEndCards = false;
			}
			catch (RBRInstrumentException e)
			{
				// Keep the exception's message
				interrogationErrorMessage = e.getMessage();
				
				// Set errorInterrogatingFrontEndCards to true.
				errorInterrogatingFrontEndCards = true;
				
				// Set isInterrogatingFrontEndCards to false.
				isInterrogatingFrontEndCards = false;
				// On failure no blanking countdown starts, so this thread does not re-enable FSM
				// pinging. The stored message is returned by
				// getInterrogatingFrontEndCardsErrorMessage().
				LOG.error(e.getMessage());
			}
		}
		
		/**
		 * Only sets the flag; the thread notices it on its next poll and exits from the loop.
		 */
		public void stopInterrogation()
		{
			stop = true;
		}
	}
	
	/**
	 * Null until initialise() runs; every proxy-backed method depends on it.
	 */
	L1FactoryProxy proxy = null;
	
	private String host;
	private int port;
	private String serviceName;
	protected boolean islocal;
	private FirmwareVersion firmware;
	private String model;
	/**
	 * Filled by getSerialID() from the proxy on first use, or preset through setSerialID().
	 */
	String serialID;
	
	// Static details of the instrument, read once from the instrument and cached here.
	Boolean hasBatteryVoltage;
	Boolean hasSerialDuringRealTime;
	Boolean hasHysteresis;
	Boolean hasHighRateSamplingFrequency;
	Boolean hasAveraging;
	Boolean has6HzProfiling;
	Boolean hasThresholding;
	Boolean hasWaves;
	Boolean hasEngineeringUnitsOutput;
	Boolean hasExternalPowerConnector;
	Boolean hasStreaming;   

	/**
	 * Filled by factoryIsCapableFrontEndComms(), which initialise() calls, so it is set before any
	 * interrogation thread exists.
	 */
	Boolean isCapableFrontEndComms;
	/**
	 * @see L1FactoryProxy#factoryIsCapableBatteryReadout
	 */
	Boolean isCapableBatteryReadout;
	/**
	 * @see L1FactoryProxy#factoryIsCapableAveraging
	 */
	Boolean isCapableAveraging;
	/**
	 * @see L1FactoryProxy#factoryIsCapableProfiling
	 */
	Boolean isCapableProfiling;
	/**
	 * @see L1FactoryProxy#factoryIsCapableThresholding
	 */
	Boolean isCapableThresholding;
	/**
	 * @see L1FactoryProxy#factoryIsCapableHysteresis
	 */
	Boolean isCapableHysteresis;
	/**
	 * @see L1FactoryProxy#factoryIsCapableHFsampling
	 */
	Boolean isCapableHFsampling;
	/**
	 * @see L1FactoryProxy#factoryIsCapableWaves
	 */
	Boolean isCapableWaves;
	/**
	 * @see L1FactoryProxy#factoryIsCapableEngUnits
	 */
	Boolean isCapableEngUnits;
	/**
	 * @see L1FactoryProxy#factoryIsCapableModemCtr
	 */
	Boolean isCapableModemCtr;
	/**
	 * @see L1FactoryProxy#factoryIsCapablePuck
	 */
	Boolean isCapablePuck;
	/**
	 * @see L1FactoryProxy#factoryIsCapableRealtime
	 */
	Boolean isCapableRealtime;
	/**
	 * @see L1FactoryProxy#factoryIsCapableExtPower
	 */
	Boolean isCapableExtPower;
	/**
	 * If multi drop then this is an RS485 instrument
	 */
	Boolean isRS485=false;
	/**
	 * @see L1FactoryProxy#getModemFrontPorch
	 */
	Integer modemFrontPorch;
	
	/**
	 * @see L1FactoryProxy#getModemBackPorch
	 */
	Integer modemBackPorch;
	
	/**
	 * @see L1FactoryProxy#getModemActiveLevel
	 */
	Integer modemActiveLevel;
	
	Integer modemInactiveLevel;
	
	/**
	 * @see L1FactoryProxy#getInstrumentSampleConversionDelay
	 */
	Integer instrumentSampleConversionDelay;
	
	/**
	 * @see L1FactoryProxy#getInstrumentSampleLatency
	 */
	Integer instrumentSampleLatency;
	
	/**
	 * @see L1FactoryProxy#getMemoryType()
	 */
	String memoryType;

	/**
	 * @see L1FactoryProxy#getFactoryDefaultConnectionSpeed
	 */
	Integer connectionSpeed;
	
	/**
	 * @see L1FactoryProxy#getInstrumentChannels()
	 */
	Object[] channelsFoundInConfigTable;
	
	/**
	 * @see L1FactoryProxy#getInstrumentChannelAddresses()
	 */
	Integer[] channelAddressesFoundInConfigTable;
	
	/**
	 * @see L1FactoryProxy#retrieveFrontEndCardDetails()
	 */
	String[] channelsFoundFromFrontEndCardInterrogation;	
	
	/**
	 * Parallel to channelsFoundFromFrontEndCardInterrogation: the address at index i belongs to
	 * the card name at the same index. Null until a scan completes.
	 */
	Integer[] channelAddressesFoundFromFrontEndCardInterrogation;
	
	/**
	 * Seconds left in the current blanking period. It is 0 before any countdown has run and
	 * returns to 0 when a countdown finishes.
	 */
	Integer frontEndCommsBlankingPeriodRemaining=0;
	
	/**
	 * Kept so a stop request can tell whether a countdown is already running before it starts
	 * another.
	 */
	private FrontEndCommsBlankingPeriod frontEndCommsBlankingPeriod;
	
	/**
	 * True while the front end cards are being interrogated.
	 * <b>This is not extracted from the firmware.</b>
	 */
	Boolean isInterrogatingFrontEndCards=false;
	/**
	 * True when the last interrogation of the front end cards failed.
	 * <b>This is not extracted from the firmware.</b>
	 */
	Boolean errorInterrogatingFrontEndCards = false;
	
	/**
	 * Message from the last failed interrogation. It is not cleared when a later scan succeeds.
	 */
	String interrogationErrorMessage;
	
	/**
	 * The running interrogation thread. It is null if none was started, and set back to null once
	 * a stop has been requested.
	 */
	FrontEndCommsInterrogation frontEndCommsInterrogation;
	
	/**
	 * Two or more upper-case hex digits, such as "0A". Null until the first address is read.
	 */
	String currentInterrogationAddress;
	
	public SalesforceManager sfManager;
	
	/**
	 * This is the current Salesforce description of the instrument. The value returned by this field is valid when 
	 * <code>isObtainingSFInfo</code> is false.
	 * @see ClientFactoryModel#isObtainingSFInfo
	 */
	public SFInstrument sfDescription;

	/**
	 * This is true when <code>this</code> is in the process of obtaining information about the instrument from the 
	 * instrument's Salesforce profile. When false, <code>sfDescription</code> is safe to use. When true,
	 * <code>sfDescription</code> should not be used.
	 * @see ClientFactoryModel#sfDescription
	 */
	public volatile Boolean isObtainingSFInfo = false;
	
	/**
	 * Starts true, which holds the interrogation thread in its wait loop until
	 * setisInitialising(false) is called.
	 */
	private boolean isInitialising = true;
	
	boolean dirty = false;

	private L1ServerModel server;

	/**
	 * The server argument must be an L1ServerModel or the cast throws; the item map is not read.
	 */
	public ClientFactoryModel(Object server, Map<String, Object> item) {
		this.server = (L1ServerModel) server;
	}
	
	/**
	 * Sets only the host and port; the server model stays null here.
	 */
	public ClientFactoryModel(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void addDownloadMonitor(IDownloadMonitorListener downloadMonitorListener) {
		
	}

	public void addPropertyChangeListener(IPropertyChangeListener observer) {
		
	}

	public void cleanDownloadMonitor() {
		
	}

	public void configInstrumentIDString(String instrumentIDString)	throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.configInstrumentIDString( instrumentIDString );
	}

	/**
	 * Reports the error flag from the last interrogation. The interrogation thread resets it to
	 * false at the start of each scan.
	 */
	public Boolean didInterrogatingFrontEndCardsFail() {
		return errorInterrogatingFrontEndCards;
	}

	public Integer factoryGetAdvancedCommsLevel() throws RBRFatalException,	RBRWarningException, RBRErrorException {
		return proxy.factoryGetAdvancedCommsLevel();
	}
	
	public Integer factoryGetAveragingLevel() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.factoryGetAveragingLevel();
	}

	/**
	 * Polled every 200 ms by the interrogation thread while a scan is running.
	 */
	public Integer factoryGetCurrentPicInterrogationAddress() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.factoryGetCurrentPicInterrogationAddress() ;
	}
	
	public Integer factoryGetEngUnitsLevel() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return proxy.factoryGetEngUnitsLevel() ;
	}
	
	public Integer factoryGetMaxDownloadBaud() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.factoryGetMaxDownloadBaud();
	}

	public Integer factoryGetModemCtrLevel() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.factoryGetModemCtrLevel();
	}

	public Integer factoryGetRSCommLevel() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.factoryGetRSCommLevel();
	}

	public Integer factoryGetStartCharLevel() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.factoryGetStartCharLevel();
	}
	
	public Integer factoryGetThresholdingLevel() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.factoryGetThresholdingLevel();
	}

	public Boolean factoryGHasTestingCapability() throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.factoryGHasTestingCapability();
	}
	
	/**
	 * @see L1FactoryProxy#factoryHasHysteresis
	 */
	public boolean factoryHasHysteresis() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// The first call asks the instrument and later calls return the stored value.
		// factorySetCapableHysteresis() overwrites the same field.
		if(hasHysteresis==null){
			hasHysteresis = proxy.factoryHasHysteresis();
		}
		return hasHysteresis;
	}

	public Boolean factoryHasMultiDrop()	throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.factoryHasMultiDrop();
	}

	public Boolean factoryHasPuck()	throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.factoryHasPuck();
	}

	private void factoryInterrogateFrontEndCards() throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.factoryInterrogateFrontEndCards();
	}

	public Boolean factoryIsCapableAveraging() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		// If the proxy call throws, the field stays null, so the next call asks the instrument
		// again. The other lazily filled getters below behave the same way.
		if(isCapableAveraging==null){
			isCapableAveraging = proxy.factoryIsCapableAveraging();
		}
		return isCapableAveraging;
	}
	
	public Boolean factoryIsCapableBatteryReadout() throws RBRFatalException,	RBRWarningException, RBRErrorException {
		if(isCapableBatteryReadout==null){
			isCapableBatteryReadout = proxy.factoryIsCapableBatteryReadout();
		}
		return isCapableBatteryReadout;
	}
	
	public Boolean factoryIsCapableEngUnits() throws RBRFatalException,	RBRWarningException, RBRErrorException {
		if(isCapableEngUnits==null){
			isCapableEngUnits = proxy.factoryIsCapableEngUnits();
		}
		return isCapableEngUnits;
	}

	public Boolean factoryIsCapableExtPower() throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(isCapableExtPower==null){
			isCapableExtPower = proxy.factoryIsCapableExtPower();
		}
		return isCapableExtPower;
	}

	/**
	 * Called by initialise(), whose result decides whether the front end interrogation thread
	 * starts.
	 */
	public Boolean factoryIsCapableFrontEndComms()	throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(isCapableFrontEndComms==null){
			isCapableFrontEndComms = proxy.factoryIsCapableFrontEndComms();
		}
		return isCapableFrontEndComms;
	}

	public Boolean factoryIsCapableHFsampling()throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(isCapableHFsampling==null){
			isCapableHFsampling = proxy.factoryIsCapableHFsampling();
		}
		return isCapableHFsampling;
	}
	
	public Boolean factoryIsCapableHysteresis()throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(isCapableHysteresis==null){
			isCapableHysteresis = proxy.factoryIsCapableHysteresis();
		}
		return isCapableHysteresis;
	}

	public Boolean factoryIsCapableModemCtr() throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(isCapableModemCtr==null){
			isCapableModemCtr = proxy.factoryIsCapableModemCtr();
		}
		return isCapableModemCtr;
	}
	
	/**
	 * Not cached: every call goes to the instrument.
	 */
	public Boolean factoryIsCapableMultiDropRS485()	throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.factoryIsCapableMultiDropRS485();
	}
	
	public Boolean factoryIsCapableProfiling()throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(isCapableProfiling==null){
			isCapableProfiling = proxy.factoryIsCapableProfiling();
		}
		return isCapableProfiling;
	}
	
	public Boolean factoryIsCapablePuck()throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(isCapablePuck==null){
			isCapablePuck = proxy.factoryIsCapablePuck();
		}
		return isCapablePuck;
	}

	public Boolean factoryIsCapableRealtime()throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(isCapableRealtime==null){
			isCapableRealtime = proxy.factoryIsCapableRealtime();
		}
		return isCapableRealtime;
	}

	public Boolean factoryIsCapableThresholding()throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(isCapableThresholding==null){
			isCapableThresholding = proxy.factoryIsCapableThresholding();
		}
		return isCapableThresholding;
	}
	
	public Boolean factoryIsCapableWaves()throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(isCapableWaves==null){
			isCapableWaves = proxy.factoryIsCapableWaves();
		}
		return isCapableWaves;
	}

	public void factoryOpenFrontEndCommsChannel() throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.factoryOpenFrontEndCommsChannel();
	}

	public void factoryResetCalibrationCoefficients(String serialID) throws RBRFatalException,	RBRWarningException, RBRErrorException {
		proxy.factoryResetCalibrationCoefficients( serialID );
	}

	public void factorySetBasicConfigurationTable( char[] newBasicConfigurationTable) throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.factorySetBasicConfigurationTable(  newBasicConfigurationTable );
	}
	
	/**
	 * Updates the value returned by hasAveraging(), not the isCapableAveraging field. The local
	 * value is written before the proxy call, so it holds the new value even if the write to the
	 * instrument throws.
	 */
	public void factorySetCapableAveraging(boolean isCapable) throws RBRFatalException,	RBRWarningException, RBRErrorException {
		hasAveraging = isCapable;
		proxy.factorySetCapableAveraging(isCapable);
	}
	
	/**
	 * Shares the hasEngineeringUnitsOutput field with factorySetEngineeringUnitsOutputEnabled(),
	 * so whichever runs last decides what hasEngineeringUnitsOutput() returns.
	 */
	public void factorySetCapableEngUnits(boolean isCapable) throws RBRFatalException,	RBRWarningException, RBRErrorException {
		hasEngineeringUnitsOutput = isCapable;
		proxy.factorySetCapableEngUnits(isCapable);		
	}
	
	public void factorySetCapableExtendedDataRange(boolean isCapable) throws RBRFatalException, RBRWarningException,	RBRErrorException {
		proxy.factorySetCapableExtendedDataRange(isCapable);		
	}
	
	/**
	 * Updates the value returned by hasExternalPowerConnector() before writing to the instrument.
	 */
	public void factorySetCapableExtPower(boolean isCapable) throws RBRFatalException, RBRWarningException, RBRErrorException {
		hasExternalPowerConnector = isCapable;
		proxy.factorySetCapableExtPower(isCapable);
	}
	
	/**
	 * Updates the value returned by hasHighRateSamplingFrequency() before writing to the
	 * instrument.
	 */
	public void factorySetCapableHFsampling(boolean isCapable) throws RBRFatalException, RBRWarningException, RBRErrorException {
		hasHighRateSamplingFrequency = isCapable;
		proxy.factorySetCapableHFsampling(isCapable);
	}
	
	/**
	 * Updates hasHysteresis, the field factoryHasHysteresis() returns; isCapableHysteresis is left
	 * unchanged.
	 */
	public void factorySetCapableHysteresis(boolean isCapable) throws RBRFatalException, RBRWarningException, RBRErrorException {
		hasHysteresis = isCapable;
		proxy.factorySetCapableHysteresis(isCapable);
	}

	/**
	 * Unlike most setters here, this one updates the same field that factoryIsCapableModemCtr()
	 * reads.
	 */
	public void factorySetCapableModemCtr(boolean isCapable) throws RBRFatalException, RBRWarningException, RBRErrorException {
		isCapableModemCtr = isCapable;
		proxy.factorySetCapableModemCtr(isCapable);
	}
	
	public void factorySetCapableMultiDropRS485(boolean isCapable) throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.factorySetCapableMultiDropRS485(isCapable);		
	}
	
	/**
	 * Updates the value returned by has6HzProfiling(), the getter that reads that field.
	 */
	public void factorySetCapableProfiling(boolean isCapable) throws RBRFatalException, RBRWarningException, RBRErrorException {
		has6HzProfiling = isCapable;
		proxy.factorySetCapableProfiling( isCapable);
	}
	
	/**
	 * Updates the same field that factoryIsCapablePuck() reads, before the proxy call.
	 */
	public void factorySetCapablePuck(boolean isCapable) throws RBRFatalException, RBRWarningException, RBRErrorException {
		isCapablePuck = isCapable;
		proxy.factorySetCapablePuck(isCapable);		
	}
	
	/**
	 * Capability for real time is stored in hasStreaming, the field hasStreaming() returns.
	 */
	public void factorySetCapableRealtime(boolean isCapable) throws RBRFatalException, RBRWarningException, RBRErrorException {
		hasStreaming = isCapable;
		proxy.factorySetCapableRealtime(isCapable);
	}
	
	/**
	 * Updates the value returned by hasThresholding() before writing to the instrument.
	 */
	public void factorySetCapableThresholding(boolean isCapable) throws RBRFatalException, RBRWarningException, RBRErrorException {
		hasThresholding = isCapable;
		proxy.factorySetCapableThresholding(isCapable);
	}
	
	/**
	 * Updates the value returned by hasWaves() before writing to the instrument.
	 */
	public void factorySetCapableWaves(boolean isCapable) throws RBRFatalException,	RBRWarningException, RBRErrorException {
		hasWaves = isCapable;
		proxy.factorySetCapableWaves(isCapable);
	}

	/**
	 * Writes the same field as factorySetCapableEngUnits(), so hasEngineeringUnitsOutput()
	 * reflects the most recent call to either method.
	 */
	public void factorySetEngineeringUnitsOutputEnabled(boolean isCapable) throws RBRFatalException, RBRWarningException, RBRErrorException {
		hasEngineeringUnitsOutput = isCapable;
		proxy.factorySetEngineeringUnitsOutputEnabled( isCapable );
	}

	public void factorySetHasGenericSerial(Boolean hasGenericSerial)throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.factorySetHasGenericSerial(hasGenericSerial);
	}

	/**
	 * Stored in the field that getInstrumentSampleConversionDelay() returns, so later reads skip
	 * the instrument.
	 */
	public void factorySetLoggerConversionTime(Integer readingTime) throws RBRFatalException, RBRWarningException, RBRErrorException {
		instrumentSampleConversionDelay = readingTime;
		proxy.factorySetLoggerConversionTime(readingTime);
	}

	/**
	 * Stored in the field that getInstrumentSampleLatency() returns.
	 */
	public void factorySetLoggerLatency(Integer latency) throws RBRFatalException, RBRWarningException, RBRErrorException {
		instrumentSampleLatency = latency;
		proxy.factorySetLoggerLatency(latency);
	}

	/**
	 * Stored in the field that getModemBackPorch() returns.
	 */
	public void factorySetLoggerModemBackPorch(Integer modemBackPorch)throws RBRFatalException, RBRWarningException, RBRErrorException {
		this.modemBackPorch = modemBackPorch;
		proxy.factorySetLoggerModemBackPorch( modemBackPorch );
	}

	/**
	 * Stored in the field that getModemFrontPorch() returns.
	 */
	public void factorySetLoggerModemFrontPorch(Integer modemFrontPorch) throws RBRFatalException, RBRWarningException, RBRErrorException {
		this.modemFrontPorch = modemFrontPorch;
		proxy.factorySetLoggerModemFrontPorch(modemFrontPorch);
	}

	/**
	 * Both levels are stored locally before being sent together in one proxy call.
	 */
	public void factorySetModemDTRLevels(Integer modemActiveLevel, Integer modemInactiveLevel) throws RBRFatalException, RBRWarningException, RBRErrorException {
		this.modemActiveLevel = modemActiveLevel;
		this.modemInactiveLevel = modemInactiveLevel;
		proxy.factorySetModemDTRLevels( modemActiveLevel,  modemInactiveLevel);
	}

	/**
	 * Tells the firmware to stop scanning. If the local interrogation thread is still alive, it
	 * also asks that thread to stop and drops the reference. Because a stopped thread does not
	 * start its own countdown, this method starts it. If the thread has already finished, only the
	 * firmware call is made, since that thread has already started the countdown.
	 */
	public void factoryStopInterrogationOfFrontEndCards() throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(isCapableFrontEndComms){

			proxy.factoryStopInterrogationOfFrontEndCards();
			if(frontEndCommsInterrogation!=null){
				if(frontEndCommsInterrogation.isAlive())
				{
					// Ask the interrogation thread to stop
					frontEndCommsInterrogation.stopInterrogation();
					frontEndCommsInterrogation = null;
					// Starts a countdown only if none is running, so two threads never decrement
					// the same counter. The counter is set to 12 before start() so a poll straight
					// after this call already reads 12.
					if(frontEndCommsBlankingPeriod==null || !frontEndCommsBlankingPeriod.isAlive()){
						frontEndCommsBlankingPeriodRemaining=12;
						frontEndCommsBlankingPeriod = new FrontEndCommsBlankingPeriod();
						frontEndCommsBlankingPeriod.start();
					}
				}
			}
		}
	}

	public void factoryWriteAdvancedFeatureConfigTable() throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.factoryWriteAdvancedFeatureConfigTable();
	}

	public void factoryWriteConfigurationTable()throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.factoryWriteConfigurationTable();
	}

	public void factoryWriteExtendedConfigurationTable() throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.factoryWriteExtendedConfigurationTable();
	}

	public void factoryWriteFactoryModemCtrl() throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.factoryWriteFactoryModemCtrl();
	}

	public void factoryWriteSuppresstionMask() throws RBRFatalException,	RBRWarningException, RBRErrorException {
		proxy.factoryWriteSuppresstionMask();
	}

	public Boolean fatcoryHasUVComms()throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.fatcoryHasUVComms();
	}

	public Integer getAutoRangingFixedGain(Integer cardAddress)	throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.getAutoRangingFixedGains( cardAddress);
	}

	public Integer getAutoRangingGainSwitchingMode(int address)	throws RBRFatalException, RBRErrorException, RBRWarningException {
		return proxy.getAutoRangingGainSwitchingMode(address);
	}

	public Integer getAutoRangingSensorType(int address) throws RBRFatalException, RBRErrorException, RBRWarningException {
		return proxy.getAutoRangingSensorType((address));
	}

	public double getCachedDownloadProgress() {
		return 0;
	}

	public ICalibration[] getCalibrationCoefficients() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return proxy.getCalibrationCoefficients();
	}

	/**
	 * Returns a copy, so callers cannot change the stored result array.
	 */
	public Integer[] getChannelAddressesFoundFromFrontEndCardInterrogation() {
		return channelAddressesFoundFromFrontEndCardInterrogation.clone();
	}

	public String[] getChannelsFoundFromFrontEndCardInterrogation() {
		return channelsFoundFromFrontEndCardInterrogation.clone();
	}

	public String getContainerKey()	throws RBRFatalException, RBRWarningException, RBRErrorException {
		return proxy.getContainerKey();
	}

	public String getCurrentInterrogationAddress() {
		return currentInterrogationAddress;
	}

	public IDataset getDataset() {
		return null;
	}

	public ICalibration[] getDefaultCalibrationCoefficients() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return proxy.getDefaultCalibrationCoefficients();
	}

	public double getDownloadProgress() throws RBRFatalException,	RBRErrorException, RBRWarningException {
		return 0;
	}

	public Integer getFactoryDefaultConnectionSpeed() throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(connectionSpeed==null){
			connectionSpeed = proxy.getFactoryDefaultConnectionSpeed();
		}
		return connectionSpeed;
	}

	/**
	 * Not cached. A failure is logged with its severity and the method returns null.
	 */
	public String getFirmwareString() {
		try {
			return proxy.getFirmwareString();
		} catch (RBRInstrumentException e) {
			LOG.error(e.getSeverity() + ":" + e.getMessage());
			return null;
		}
	}

	/**
	 * Cached after the first successful read. A failure is logged and leaves the field null, so
	 * the next call tries again.
	 */
	public FirmwareVersion getFirmwareVersion() {
		if(firmware==null)
		{
			try {
				firmware = 	proxy.getFirmwareVersion();
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
			} 
		}
		return firmware;
	}

	/**
	 * Polled by the UI while a countdown runs; it reads 12 down to 0 in one-second steps.
	 */
	public Integer getFrontEndCommsBlankingPeriodRemaining()
	{
		return this.frontEndCommsBlankingPeriodRemaining;
	}

	public String getHost() {
			return host;
	}

	/**
	 * Read once from the configuration table and cached; each call returns a copy so callers
	 * cannot change the cached array.
	 */
	public Integer[] getInstrumentChannelAddresses() throws RBRFatalException,	RBRErrorException, RBRWarningException {
		if(this.channelAddressesFoundInConfigTable==null){
			this.channelAddressesFoundInConfigTable = proxy.getInstrumentChannelAddresses();
		}
		return this.channelAddressesFoundInConfigTable.clone();
	}

	public Object[] getInstrumentChannels() throws RBRFatalException,	RBRErrorException, RBRWarningException {
		if(this.channelsFoundInConfigTable==null){
			this.channelsFoundInConfigTable = proxy.getInstrumentChannels();
		}
		return this.channelsFoundInConfigTable.clone();
	}

	public String getInstrumentIDString() throws RBRFatalException,	RBRWarningException, RBRErrorException {
		return proxy.getInstrumentIDString();
	}

	/**
	 * Uses the model string as the instrument name, with the same lazy read.
	 */
	public String getInstrumentName() {
		return getModel();
	}
	
	public Integer getInstrumentSampleConversionDelay() throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(this.instrumentSampleConversionDelay==null){
			this.instrumentSampleConversionDelay = proxy.getInstrumentSampleConversionDelay();
		}
		return this.instrumentSampleConversionDelay;
	}

	public Integer getInstrumentSampleLatency() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(this.instrumentSampleLatency==null){
			this.instrumentSampleLatency = proxy.getInstrumentSampleLatency();
		}
		return this.instrumentSampleLatency;
	}

	public String getInterrogatingFrontEndCardsErrorMessage() {
		return interrogationErrorMessage;
	}

	/**
	 * Not cached; the memory capacity is always read from the instrument.
	 */
	public Integer getMemoryCapacity() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Read from the instrument on every call.
		return proxy.getMemoryCapacity();
	}

	public String getMemoryType() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(memoryType == null){
			memoryType = proxy.getMemoryType();
		}
		return this.memoryType;
	}

	/**
         * @throws com.jalrivio.ruskin.common.exceptions.RBRInstrumentException
	 */
	public int getMemoryUsed() throws RBRInstrumentException {
            return proxy.getMemoryUsed();
	}

	public Double getMinimumWinVersionRequired() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return proxy.getMinimumWinVersionRequired();
	}

	/**
	 * setModel() can preset the value, in which case the proxy is never asked. A failed read is
	 * logged and returns null.
	 */
	public String getModel() {
		if (model == null) {
			try {
				model = proxy.getModel();
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
			}
		}
		return model;
	}

	public Integer getModemActiveLevel() throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(modemActiveLevel==null){
			this.modemActiveLevel = proxy.getModemActiveLevel();
		}
		return modemActiveLevel;
	}

	public Integer getModemBackPorch() throws RBRFatalException,	RBRWarningException, RBRErrorException {
		if(modemBackPorch==null){
			this.modemBackPorch = proxy.getModemBackPorch();
		}
		return modemBackPorch;
	}

	public Integer getModemFrontPorch()	throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(modemFrontPorch==null){
			this.modemFrontPorch = proxy.getModemFrontPorch();
		}
		return modemFrontPorch;
	}

	public int getRPCPort() {
		return port;
	}


	/**
	 * setSerialID() can preset the value. A failed read returns null, and the SF thread then looks
	 * up a null serial.
	 */
	public String getSerialID() {
		if (serialID == null) {
			try {
				serialID = proxy.getSerialID();
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
			}
		}
		return serialID;
	}

	public String getServiceName() {
		return serviceName;
	}

	public SleepStatus getSleepStatus() {
		return null;
	}

	public Boolean has6HzProfiling() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if( has6HzProfiling==null){
			has6HzProfiling = proxy.has6HzProfiling();
		}
		return has6HzProfiling;
	}

	public Boolean hasAveraging() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if( hasAveraging==null){
			hasAveraging = proxy.hasAveraging();
		}
		return hasAveraging;
	}

	public Boolean hasBatteryVoltage() throws RBRFatalException,	RBRErrorException, RBRWarningException {
		if( hasBatteryVoltage==null){
			hasBatteryVoltage = proxy.hasBatteryVoltage();
		}
		return hasBatteryVoltage;
	}

	public Boolean hasEngineeringUnitsOutput()throws RBRFatalException, RBRErrorException, RBRWarningException {
		if( hasEngineeringUnitsOutput==null){
			hasEngineeringUnitsOutput = proxy.hasEngineeringUnitsOutput();
		}
		return hasEngineeringUnitsOutput;
	}

	public Boolean hasExternalPowerConnector()throws RBRFatalException, RBRErrorException, RBRWarningException {
		if( hasExternalPowerConnector==null){
			hasExternalPowerConnector = proxy.hasExternalPowerConnector();
		}
		return hasExternalPowerConnector;
	}

	public Boolean hasHighRateSamplingFrequency()throws RBRFatalException, RBRWarningException, RBRErrorException {
		if( hasHighRateSamplingFrequency==null){
			hasHighRateSamplingFrequency = proxy.hasHighRateSamplingFrequency();
		}
		return hasHighRateSamplingFrequency;
	}

	public boolean hasInhibitDataStorage() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return proxy.hasInhibitDataStorage();
	}
	
	public boolean hasSamplingLED()
	throws RBRFatalException, RBRErrorException, RBRWarningException {
		return proxy.hasSamplingLED();
	}

	public Boolean hasSerialDuringRealtime() throws RBRFatalException,	RBRErrorException, RBRWarningException {
		if( hasSerialDuringRealTime==null){
			hasSerialDuringRealTime = proxy.hasSerialDuringRealtime();
		}
		return hasSerialDuringRealTime;
	}

	public Boolean hasStreaming() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if( hasStreaming==null){
			hasStreaming = proxy.hasStreaming();
		}
		return hasStreaming;
	}

	public Boolean hasThresholding()throws RBRFatalException, RBRErrorException, RBRWarningException {
		if( hasThresholding==null){
			hasThresholding = proxy.hasThresholding();
		}
		return hasThresholding;
	}

	public Boolean hasWaves() throws RBRFatalException, RBRWarningException, RBRErrorException {
		if( hasWaves==null){
			hasWaves = proxy.hasWaves();
		}
		return hasWaves;
	}
	
	/**
	 * The order matters. The proxy must exist before any other call. The connection speed is read
	 * early to fill its cache. The front end capability check both fills its field and decides
	 * whether the interrogation thread starts. The Salesforce flag is set before its thread
	 * starts, so a caller checking isObtainingSFInfo straight after initialise() returns sees
	 * true.
	 */
	public void initialise() throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException {

		proxy = new L1FactoryProxy(server);
		
		// Called only to fill the connectionSpeed cache; the returned value is not used here.
		getFactoryDefaultConnectionSpeed();
		
		if(factoryIsCapableFrontEndComms())
		{
			frontEndCommsInterrogation = new FrontEndCommsInterrogation();
			// The thread starts now but waits until setisInitialising(false) is called before it
			// contacts the front end cards.
			frontEndCommsInterrogation.start();
		}
		isObtainingSFInfo = true;
		new SFInitialisationThread().start();
	}

	public void instrumentWarning(InstrumentWarning warning) {
		
	}

	public boolean is6HzProfilingEnabled() throws RBRFatalException,	RBRErrorException, RBRWarningException {
		return proxy.is6HzProfilingEnabled();
	}

	public Boolean isAutoRunEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return proxy.isAutoRunEnabled();
	}

	public Boolean isBatteryVoltageDuringRealtimeEnabled()throws RBRFatalException, RBRErrorException, RBRWarningException {
		return proxy.isBatteryVoltageDuringRealtimeEnabled();
	}

	public boolean isCalibrated() throws RBRFatalException,	RBRErrorException, RBRWarningException {
		return proxy.isCalibrated();
	}

	public boolean isConnectedViaNetwork() {
		return proxy.isConnectedViaNetwork();
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * isSimulated() returns false in this class, so the result is true exactly when the instrument
	 * reports more than zero memory used. That figure is read from the instrument on every call,
	 * and its exceptions propagate.
	 */
	public boolean isDownloadAvailable() throws RBRInstrumentException {
		if (!isSimulated() && getMemoryUsed() > 0) {
			return true;
		}
		else {
			return false;
		}
	}

	public Boolean isEngineeringUnitsOutputEnabled() throws RBRFatalException,	RBRErrorException, RBRWarningException {
		return proxy.isEngineeringUnitsOutputEnabled();
	}

	private boolean isFinishedFrontEndInterrogation() throws RBRFatalException,	RBRWarningException, RBRErrorException {
		return proxy.isFinishedFrontEndInterrogation();
	}

	public boolean isInhibitDataStorageEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return proxy.isInhibitDataStorageEnabled();
	}

	/**
	 * True from construction until setisInitialising(false); the interrogation thread waits on
	 * this value.
	 */
	public boolean isInitialising() {
		return isInitialising;
	}

	/**
	 * True from the start of a scan until it completes, fails or is stopped.
	 */
	public Boolean isInterrogatingFrontEndCards() {
		return isInterrogatingFrontEndCards;
	}

	public boolean isLocal() {
		return islocal;
	}

	public boolean isMicroSalinometer() {
		return false;
	}

	public Boolean isPowerAlwaysOnEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return proxy.isPowerAlwaysOnEnabled();
	}

	/**
	 * Defaults to false and changes only through setIsRS485(); it is never read from the
	 * instrument.
	 */
	public Boolean isRS485() {
		return isRS485;
	}
	
	public Boolean isSamplingLEDEnabled()
	throws RBRFatalException, RBRErrorException, RBRWarningException {
		return proxy.isSamplingLEDEnabled();
	}	

	public Boolean isSerialDuringRealtimeEnabled() throws RBRFatalException,	RBRErrorException, RBRWarningException {
		return proxy.isSerialDuringRealtimeEnabled();
	}

	public boolean isSimulated() {
		return false;
	}

	public boolean isSupported() throws RBRFatalException,	RBRErrorException, RBRWarningException {
		return proxy.isSupported();
	}

	public void propertyChange(PropertyChangeEvent event) {
		
	}

	public void readModemConfigurationTable() throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.readModemConfigurationTable();
	}

	public void removeDownloadMonitor(	IDownloadMonitorListener downloadMonitorListener) {
		
	}

	public void removePropertyChangeListener(IPropertyChangeListener observer) {
		
	}

	public void resetStartCharacteristics()	throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.resetStartCharacteristics();
	}

	/**
	 * Called only by the interrogation thread after the firmware reports the scan finished.
	 */
	private Object[] retrieveFrontEndCardDetails() throws RBRFatalException, RBRWarningException, RBRErrorException{
		return proxy.retrieveFrontEndCardDetails();
	}

	public void set6HzProfilingEnabled(Boolean enabled)throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.set6HzProfilingEnabled(enabled);
	}

	public void setAutoRangingFixedGain(int address, int gain)throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setAutoRangingFixedGain(address, gain);
	}

	public void setAutoRangingGainSwitchingMode(int address, int flag)throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setAutoRangingGainSwitchingMode(address, flag);		
	}

	public void setAutoRangingSensorType(int address, int sensorType) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setAutoRangingSensorType(address, sensorType);
	}

	public void setAutoRun(boolean isEnabled) throws RBRFatalException,	RBRWarningException, RBRErrorException {
		proxy.setAutoRun(isEnabled);
	}

	public void setBatteryVoltageDuringRealtimeEnabled(boolean isEnabled) throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.setBatteryVoltageDuringRealtimeEnabled(isEnabled);
	}

	public void setCalibrationCoefficients(ICalibration[] calibs) throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.setCalibrationCoefficients(calibs);
	}
	
	public void setConnected(boolean connected) {
		
	}

	public void setConnectionTime(long date) {
		
	}

	public void setDataset(IDataset dataset) {
		
	}
	
	public void setDirty(boolean dirty) {
			this.dirty = dirty;
	}

	/**
	 * Updates the cached speed before writing, so getFactoryDefaultConnectionSpeed() returns the
	 * new value without a proxy call.
	 */
	public void setFactoryDefaultConnectionSpeed(Integer baud)	throws RBRFatalException, RBRWarningException, RBRErrorException {
		connectionSpeed = baud;
		proxy.setFactoryDefaultConnectionSpeed(baud);
	}

	/**
	 * Called only at the end of a blanking countdown.
	 */
	private void setFSMOKToPing(boolean ok) throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.setFSMOKToPing(ok);
	}

	public void setHost(String host) {
		
	}

	public void setInhibitDataStorageEnabled(Boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.setInhibitDataStorageEnabled(enabled);
	}

	public void setINStatContainer(INStatContainer container) {
		
	}

	/**
	 * Passing false releases a waiting interrogation thread within about one second.
	 */
	public void setisInitialising(boolean isInitialising) {
		this.isInitialising = isInitialising;
	}

	public void setIsRS485(Boolean isRS485) {
		this.isRS485 = isRS485;	
	}

	public void setIsSupported(boolean isSupported) {
		
	}

	public void setLocal(boolean isLocal) {
		this.islocal = isLocal;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setNewStartCharacteristics() throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.setNewStartCharacteristics();
	}

	public void setRPCPort(int port) {
		
	}

	public void setSamplingLEDEnabled(boolean enabled) throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.setSamplingLEDEnabled( enabled );
	}

	public void setSerialDuringRealtimeEnabled(boolean isEnabled) throws RBRFatalException, RBRWarningException, RBRErrorException {
		proxy.setSerialDuringRealtimeEnabled(isEnabled);
	}

	/**
	 * Presetting the serial stops getSerialID() from asking the proxy, and the Salesforce lookup
	 * then uses this value.
	 */
	public void setSerialID(String serialId) {
		this.serialID = serialId;
	}

	public void setServiceName(String instrumentName) {
		serviceName=instrumentName;
	}

	public void setShared(boolean isShared) {
		
	}

	public void setSleepStatus(SleepStatus status) {
		
	}

	public void shutdown() {
		
	}

	public void startDownload(DownloadProperties downloadProperties) throws RBRFatalException, RBRErrorException, RBRWarningException {
		
	}

	public void startDownload(IDataset dataset, boolean fullspeed, boolean benchmark, boolean openfile)
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		
	}

	public void startup() throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException {
	}

	public void stopDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {
		
	}

	public void switchToNormalMode() throws RBRFatalException, RBRErrorException, RBRWarningException {
		proxy.switchToNormalMode();
	}

	public void writeAutorangingInformation() throws RBRFatalException,	RBRWarningException, RBRErrorException{
		proxy.writeAutorangingInformation();
	}


}
