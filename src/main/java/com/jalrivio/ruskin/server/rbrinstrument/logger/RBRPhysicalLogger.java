package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.DeviceType;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationEpisodeDoesNoteExistException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.StartCharacteristic;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Thresholding;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.WaveConst;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class RBRPhysicalLogger implements IRBRLogger, IProtocol 
{
	private static final Logger LOG = Logger.getLogger(RBRPhysicalLogger.class);
	
	public static final int AWAKETIME = 0x0A;

	private static final Logger INSTRUMENT_LOG = Log4JLogger.getInstrumentLogger();
 
	//Used for monitoring download progress
	protected String containerKey = "NO_CONTAINER";
	
	private InstrumentServerModel serverLoggerModel;
	
	private static final String SUCCESS_TABLE_WRITE = Messages.RBRPhysicalLogger_SUCCESS_TABLE_WRITE;	
	private static final String FAIL_TABLE_WRITE = Messages.RBRPhysicalLogger_FAIL_TABLE_WRITE;	
	private static final String NO_TRANSFERS_IN_PROGRESS = Messages.RBRPhysicalLogger_NO_TRANSFERS_IN_PROGRESS;
	private static final String WAITING_FOR_SENSOR_TO_INITIALIZE = Messages.RBRPhysicalLogger_WAITING_FOR_SENSOR_TO_INITIALIZE;
	private static final String REQUESTING_TABLE_FROM_SENSOR = Messages.RBRPhysicalLogger_REQUESTING_TABLE_FROM_SENSOR;
	private static final String RETRIEVING_TABLE_FROM_SENSOR = Messages.RBRPhysicalLogger_RETRIEVING_TABLE_FROM_SENSOR;
	private static final String TRANSFERING_TABLE_TO_SENSOR_CARD = Messages.RBRPhysicalLogger_TRANSFERING_TABLE_TO_SENSOR_CARD;
	private static final String WAITING_FOR_SENSOR_ACK = Messages.RBRPhysicalLogger_WAITING_FOR_SENSOR_ACK;
	private static final String NOT_GENERIC_SERIAL = Messages.RBRPhysicalLogger_NOT_GENERIC_SERIAL;
	private static final String INITIALISATION_FAILED = Messages.RBRPhysicalLogger_INITIALISATION_FAILED;
	private static final String FATAL_ERROR_DURING_TRANSFER = Messages.RBRPhysicalLogger_FATAL_ERROR_DURING_TRANSFER;
	private static final String TIMEOUT_DURING_TRANSFER = Messages.RBRPhysicalLogger_TIMEOUT_DURING_TRANSFER;
	private static final String TABLE_TOO_LARGE_FOR_BUFFER = Messages.RBRPhysicalLogger_TABLE_TOO_LARGE_FOR_BUFFER;
	private static final String CONFIGURATION_FAILED = Messages.RBRPhysicalLogger_CONFIGURATION_FAILED;
	private static final String HOST_ABORTED_TRANSFER = Messages.RBRPhysicalLogger_HOST_ABORTED_TRANSFER;
	private static final String CHECKSUM_ERROR = Messages.RBRPhysicalLogger_CHECKSUM_ERROR;		
	private static final String CONFIGURATION_SUCCEEDED = Messages.RBRPhysicalLogger_CONFIGURATION_SUCCEEDED;
	private static final String CHECKING_FOR_TRANSFERS_IN_PROGRESS = Messages.RBRPhysicalLogger_CHECKING_FOR_TRANSFERS_IN_PROGRESS;
	private static final String WRITING_TABLE = Messages.RBRPhysicalLogger_WRITING_TABLE;
	private static final String EMPTY_TABLE_REPORTED = Messages.RBRPhysicalLogger_EMPTY_TABLE_REPORTED;
	private static final String RETRIEVING_TABLE = Messages.RBRPhysicalLogger_RETRIEVING_TABLE;
	private static final String SUCCESS_TABLE_READ = Messages.RBRPhysicalLogger_SUCCESS_TABLE_READ; 
	
	private Integer instrSampleLatency;
	private Integer instrSampleConversationDelay;
	
	private Integer startCharacteristics = null;
	private Baudrates streamingBaud = Baudrates.BAUD_DEFAULT;
	private long averagingDurationInSeconds = 0;
	private Boolean thresholdEnabled = null;
	private Boolean thresholdingHysteresisEnabled = null;
	private Boolean wavesEnabled = null;
	private StringBuilder thresholdConfigString = new StringBuilder();
	
	protected SerialInstrumentDataDownloadThread downloadThread = new SerialInstrumentDataDownloadThread(this);
	private ITransport transport;
	
	private Map<Thresholding, Object> thresholdingParameter = new EnumMap<Thresholding, Object>(Thresholding.class);
	private Map<WaveConst, Object> wavesParameter = new EnumMap<WaveConst, Object>(WaveConst.class);
	
	public RBRCommandHandler commandhandler;
	private RBRCommandHandler ms310PumpCommandHandler;
	private ITransport ms310PumpTransport;
	private Boolean isConnectedViaNetwork;
	
	private boolean iskeptawake; 
	private FixedLengthFIFO<Object[]> streamingBuffer;
	private FixedLengthFIFO<Object[]> streamingBatteryVoltageBuffer;
	private FixedLengthFIFO<Object[]> streamingWaveBurstBuffer;
	
	private String model;	
	private String serialID; //This is firmware based.
	private String instrumentIDString; //This is the user defined id string.
	private String firmwareString;	
	private FirmwareVersion firmwareVersion;
	private Boolean developerVersion;
	protected Integer numberOfChannels;
	private Integer minimumIntegerSamplingPeriod;
	private Integer minimumIntegerSamplingPeriodWithPowerCycling;
	private Integer instrSamplePeriod;
	/**
	 * Until the instrument reports otherwise, only a sub-second rate of 1.0 is offered.
	 */
	private Double[] availableSubSecondSamplingRates = { 1.0 };
	private Short state;

	protected String[] channels;
	private char[] channelAddress;
	
	protected Integer[] capabilities = null;
	private RBRInstrCapabilitiesBitmask capabilitiesBitMask = null;
	protected byte[] memoryBuffer;
	private ICalibration[] calibration;

	private long mostRecentCalDate;
	private ArrayList<Object> CalHistoryTimeStamp = new ArrayList<Object>();
	
	protected long lastlivereadingtimestamp = System.currentTimeMillis();
	protected Object[] lastlivereading;

	protected long previousdatemillis = 0;
	protected int multiple = 1;
	protected long bstPreviousdatemillis = 0;
	protected int bstMultiple = 1;

	protected Integer autoslowestchannelindex;
	protected int timetillsleep;
	protected Boolean iscalibrated;
	protected boolean fullspeeddownload;
	protected boolean hasGenericCard = false;
	
	private AutoRangingInfo[] autoranginginfo = null;
	
	/**
	 * The expected and actual sequence indices start apart (1 and 0 for EU, both 0 for binary).
	 * These counters track whether received data records arrive in order.
	 */
	private int expectedEUarySeqNdx = 1;
	private int actualEUSequenceNdx = 0;
	private int expectedBinSeqNdx = 0;
	private int actualBinSequenceNdx = 0;
	
	public boolean stopDownloading = false;
	
	private boolean isFactoryMode = false;
	
	private ArrayList<Double> tmpBurst = new ArrayList<Double>();
	private Long burstDate = null; 	
	
	private IPortIO portIO;
	
	//HEADER CONFIGURATION Metatables
	private char[] basic_configuration_table = null;
	private char[] extended_per_channel_config_table = null;
	private char[] advancedFeatureBitMask = null;
	private char[] suppression_mask_table = null;
	private char[] modem_configuration_table = null;
	
	private volatile boolean enablingLogger = false;
	private volatile boolean finishedErasingMemory = false;
	
	//Meta Table Reading/Writing
	private RetrieveMetaTableThread retrieveMetaTableThread;
	private StoreMetaTableThread storeMetaTableThread;
	private ConfigureMetaTableThread configureMetaTableThread;
	private ArrayList<String> metaTableRetrievalStatusMessages;
	private String metaTable;
	private volatile boolean metatableActionComplete = false;
	
	private Integer currentPicInterrogationAddress = null;
	
	private boolean isCalibrationRequired[];
	private ArrayList<Long> episodeDates;
	private CalibrationExpiryCheckThread calibrationExpiryCheckThread;
	private IOProgressEventType calibrationExpiryCheckProgress;

	//Logger addressing and Front End Modules 
	private final ArrayList<InstrEquippedModuleInfo> modules = new ArrayList<InstrEquippedModuleInfo>();
	private Object[] frontEndCards;
	private ArrayList<Object[]> frontEndCardsList;
	
	
	//Pinging and front end comms interrogation state
	private boolean isPingingEnabled = true;
	private volatile boolean finishedInterrogation = true;
	private FrontEndCommsInterrogation frontEndCommsInterrogation;

	/**
	 * This runs the calibration expiry check off the caller's thread. Communication errors are
	 * only logged, so callers follow progress through calibrationExpiryCheckProgress.
	 */
	private class CalibrationExpiryCheckThread extends Thread 
	{
		@Override
		public void run() 
		{
			try 
			{
				checkIsCalibrationRequired();
			} 
			catch (InstrCommException e) 
			{
				LOG.error(e.getMessage());
			}
		}
	}
	
	/**
	 * This stores a meta table on a separate thread. Failures are only printed, not rethrown.
	 */
	private static class StoreMetaTableThread extends Thread
	{
		private RBRPhysicalLogger instrument;
		private String channel;
		private String table;
		
		StoreMetaTableThread(RBRPhysicalLogger instrument, String table, String channel)
		{
			this.instrument = instrument;
			this.channel = channel;
			this.table = table;
		}
		
		public void run()
		{
			try 
			{
				instrument.setMetaTable(table, channel);
			} 
			catch (InstrCommException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	private static class ConfigureMetaTableThread extends Thread
	{
		private RBRPhysicalLogger instrument;
		private String channel;
		
		ConfigureMetaTableThread(RBRPhysicalLogger instrument, String channel)
		{
			this.instrument = instrument;
			this.channel = channel;
		}
		
		public void run()
		{
			try 
			{
				instrument.configureMetaTable(channel);
			} catch (InstrCommException e) 
			{
				LOG.error(e.getMessage(), e);
			}
		}
	}
	
	private static class RetrieveMetaTableThread extends Thread
	{
		private RBRPhysicalLogger instrument;
		private String channel;
		
		RetrieveMetaTableThread(RBRPhysicalLogger instrument, String channel)
		{
			this.instrument = instrument;
			this.channel = channel;
		}
		
		public void run()
		{
			try 
			{
				instrument.getMetaTable(channel);
			} 
			catch (InstrCommException e) 
			{
				LOG.error(e.getMessage(), e);
			}
		}
	}
	
	
	/**
	 * Constructor for factory (master) mode. The instrument is kept awake and no server model is created.
	 * 
	 * @param isMasterMode
	 * @param _transport
	 */
	public RBRPhysicalLogger(Boolean isMasterMode, ITransport _transport) 
	{
		transport = _transport;
		isConnectedViaNetwork = transport.isConnectedViaNetwork();
		iskeptawake = true;
		isFactoryMode = isMasterMode;
		
		portIO = transport.getPortIO();
		commandhandler = new RBRCommandHandler(portIO);
	}


	public RBRPhysicalLogger(ITransport _transport, Boolean isKeptawake) 
	{
		transport = _transport;		
		isConnectedViaNetwork = transport.isConnectedViaNetwork();
		iskeptawake = isKeptawake;
		
		serverLoggerModel = new L1ServerModel(this, iskeptawake);
				
		portIO = transport.getPortIO();
		
		commandhandler = new RBRCommandHandler(portIO);						
	}
	
	
	public RBRPhysicalLogger(ITransport _transport, 
							String _model, 
							String _serial, 
							FirmwareVersion _firmwareVersion) 
	{
		transport = _transport;	
		
		isConnectedViaNetwork = transport.isConnectedViaNetwork();
		iskeptawake = true;

		model = _model;		
		serialID = _serial;
		firmwareVersion = _firmwareVersion;
						
		// Factory mode is possible only in a factory runtime, and only when the preferences list
		// this transport's device type as FACTORY.
		if (RuntimeOptions.isFactory())
		{
			String type = RBRPreferences.getTranportDeviceType(transport.getName());
			isFactoryMode = (DeviceType.getDeviceType(type).equals(DeviceType.FACTORY));
		}
		else
			isFactoryMode = false;
			
		serverLoggerModel = new L1ServerModel(this);
				
		portIO = transport.getPortIO();
		transport.setAttachedServer(serverLoggerModel);
				
		commandhandler = new RBRCommandHandler(portIO);
		
		//Only for network instruments connected on port 23: open a second connection on port 1000 for the MS310 pump
		if (isConnectedViaNetwork && ((TCPIPTransport)transport).getPort() == 23)
		{
			ms310PumpTransport = new TCPIPTransport(((TCPIPTransport)transport).getHost(), 1000);
			ms310PumpTransport.enable();	
			ms310PumpCommandHandler = new RBRCommandHandler(ms310PumpTransport.getPortIO());
		}
	}
	
	
	/**
	 * This method interrogates for which channels require re-calibration, based on their calibration intervals.
	 * If the logger has never been calibrated, all channels are flagged as requiring calibration.
	 * @throws InstrCommException 
	 */
	private boolean[] checkIsCalibrationRequired() throws InstrCommException
	{
		// This check happens before the lock and before the cache test. It needs channels to be
		// set already.
		if(isMicroSalinometer())
		{
			LOG.error("Not checking for calibration expiry on MicroSalinometer");
			isCalibrationRequired = new boolean[channels.length];
			for(int i = 0; i < isCalibrationRequired.length; i++)
				isCalibrationRequired[i] = false;
			
			return isCalibrationRequired;
		}
		
		
		LOG.info("Checking for calibration expiry");

		// Everything from here to the end of the check runs while holding the command handler
		// lock, so other users of the same handler cannot interleave commands with the episode and
		// coefficient reads.
		synchronized (this.commandhandler) 
		{
			// The result is cached: once the flags exist, later calls return them without talking
			// to the instrument. The MicroSalinometer branch above runs before the lock and
			// replaces the array on every call.
			if(isCalibrationRequired != null)
			{
				calibrationExpiryCheckProgress = IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS;
				return isCalibrationRequired;
			}
			
			//Initialize calibration required flags. 
			isCalibrationRequired  = new boolean[channels.length];
			for(int i = 0; i < isCalibrationRequired.length; i++)
				isCalibrationRequired[i] = false;
			
			// An uncalibrated logger flags every channel as requiring calibration.
			if(isCalibrated())
			{
				LOG.info("Checking for expired calibrations");
				calibrationExpiryCheckProgress = IOProgressEventType.CHECKING_CAL_EXPIRY;
				int x = 0;
				
				Integer largestCalibrationInterval = 0; 
				
				//Find the largest cal interval
				LOG.info("Checking for largest calibration interval time");
				for(ChannelKeyEnum channel : ChannelKeyEnum.values())
				{
					for(String configuredChannel : channels)
					{
						if(channel.getKey().equals(configuredChannel))
						{
							// A null calibration interval counts as 0, so it never raises the
							// maximum.
							largestCalibrationInterval = Math.max(largestCalibrationInterval,  
									channel.getCalibrationInterval() == null ? 0 : channel.getCalibrationInterval());
							break;
						}
					}
				}

				LOG.info("Largest calibration interval = " + largestCalibrationInterval);
				// If none of the configured channels has a calibration interval, nothing can
				// expire, so no episode dates are read at all.
				if(largestCalibrationInterval == 0)
				{
					for(int i = 0; i < this.channels.length; i++)
						isCalibrationRequired[i] = false;
					
					return isCalibrationRequired;
				}
				
				Boolean end = false;
				

				//Read the episode dates up to the first expired one and keep them in memory.
				LOG.info("Starting to read required episode dates ");
				// Episode dates are read once and kept. Reading starts at episode 0 and stops at
				// the first episode that has expired under the largest interval, or when the
				// instrument reports no more episodes. Any episode that has expired under a
				// shorter interval therefore falls within the dates already read.
				if(episodeDates == null)
				{
					episodeDates = new ArrayList<Long>();
					
					while(!end) //cycle through the episode dates to find a date where the calibration expired
					{
						try
						{
							this.episodeDates.add(getCalibrationEpisodeTime(x));

							Long episodeDateTime = episodeDates.get(x);
							if(TimeUtils.isCalibrationExpired(episodeDateTime, largestCalibrationInterval))
							{								
								end = true;
								break;
							}
							
							x++;
						}
						catch (InstrCalibrationEpisodeDoesNoteExistException e) 
						{
							break;
						}
					}
				}
				LOG.info("Finished reading episode dates ");
				

				//Check if each channel has an expired calibration
				Integer calibrationInterval = null;
				calibrationExpiryCheckProgress = IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_TIMES;
				for(int i = 0; i < this.channels.length; i++)
				{
					Boolean found = false;
					
					for(ChannelKeyEnum channel : ChannelKeyEnum.values())
					{
						if(this.channels[i].equals(channel.getKey()))
						{
							calibrationInterval = channel.getCalibrationInterval() == null ? 0 : channel.getCalibrationInterval();
							LOG.info("Channel: " + channel.getCalibrationName() + ", Interval: " + calibrationInterval);
							break;
						}
					}
					
					// An interval of 0 means the channel's ChannelKeyEnum entry has no calibration
					// interval, so the channel never needs recalibration.
					if(calibrationInterval == 0)
					{
						isCalibrationRequired[i] = false;
						continue;
					}
					
					//A channel that appears more than once reuses the result of its earlier instance
					for(int z = 0; z < i; z++)
					{
						if((z != i) && (this.channels[i].equals(this.channels[z])))
						{
							LOG.info("Detected duplicate channel " + this.channels[i] + " - NOT CHECKING HARDWARE FOR SENSOR " + i);
							isCalibrationRequired[i] = isCalibrationRequired[z];
							found = true;
							break;
						}
					}
					
					if(!found)
					{
						// The first episode that has expired for this channel's interval decides
						// the flag. If that old episode's coefficients differ from the current
						// ones, the channel was recalibrated after that episode, so it does not
						// need recalibration. If they are equal, the expired calibration is still
						// in use. If no episode has expired, the flag stays false.
						for(int j = 0; j < episodeDates.size(); j++)
						{
							Long episodeDateTime = episodeDates.get(j);
							if(TimeUtils.isCalibrationExpired(episodeDateTime, calibrationInterval))
							{
								ICalibration calCoeffs = getCalibrationEpisode(j, i);
								ICalibration current = getCalibrationCoefficients()[i];			

								if(!Arrays.equals(calCoeffs.getCoefficients(), current.getCoefficients()))
								{
									isCalibrationRequired[i] = false;
									break;
								}
								
								LOG.info("Channel: " + this.channels[i] + ", requires recalibration");
								isCalibrationRequired[i] = true;
								break;
							}
						}
					}
				}		
				
				LOG.info("Finished calibration checks ");
			}
			else
			{
				LOG.info("NOT CALIBRATED - Setting all calibration required values to TRUE ");
				for(int i = 0; i < isCalibrationRequired.length; i++)
					isCalibrationRequired[i] = true;
			}
		}		
		//Calibration expiry check finished. 
		calibrationExpiryCheckProgress = IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS;		
		return isCalibrationRequired;
	}
	
	protected boolean checkStartCharacteristicsBitSet(StartCharacteristic stFeature)
	{
		return RBRUtilities.testBit(startCharacteristics, stFeature.getBitNo());
	}
	
	/**
	 * Confirm that the waves sampling period is not smaller than the burst
	 * length divided by the burst frequency.
	 */
	protected final boolean checkWaveSettingsIntegrity(int BurstLength,
			int BurstFreq, int wavesp) {
		// Integer division truncates, e.g. a burst length of 7 at a burst frequency of 2 gives a
		// minimum period of 3. A BurstFreq of 0 throws ArithmeticException.
		if (wavesp < BurstLength / BurstFreq) {
			return false;
		}
		return true;
	}
	
	@Override
	public void clearStreamingBuffer() {
		// clear streaming buffer
		streamingBuffer.clear();
		// clear waves buffer if exists
		if(streamingWaveBurstBuffer !=null){
			streamingWaveBurstBuffer.clear();
		}
		// clear battery voltage buffer
		streamingBatteryVoltageBuffer.clear();
	}

	@Override
	public final void configInstrumentIDString(String iDString) throws InstrCommException, RBRIllegalArgumentException 
	{		
		String rtn;
		// The length announced to the instrument counts the trailing checksum byte, so it is one
		// more than the string length; e.g. "ABC" gives len 4.
		Integer len = (iDString.length() + 1);
		byte chks = 0x00;
		String strlen = null;
		
		try 
		{
			chks = RBRUtilities.calculateChks(iDString);

			// The length goes into the S command as a hex string with leading zeros, so the
			// instrument knows how many bytes follow before any data is sent.
			strlen = RBRUtilities.toHexStringLeadingZeros(len, 1);
									
		} catch (RBRIllegalArgumentException e) 
		{
			throw new RBRIllegalArgumentException("Unable to set instrument ID string." + e.toString());
		}

		// ISO-8859-1 maps each char below 256 to exactly one byte, so the byte count matches the
		// length announced above.
		byte[] configArr = iDString.getBytes(StandardCharsets.ISO_8859_1);
		configArr = RBRUtilities.addToByteArray(configArr, chks);

		// The instrument must ACK the S command before any ID bytes are written; without the ACK
		// nothing else is sent and an InstrCommException is thrown.
		String rtnStr = commandhandler.command_S("0000", strlen);
						
		if (rtnStr.charAt(0) != RBRCommandHandler.ACK)
		{	
			LOG.error("ACK OK in response to S0200XX failed");
			throw new InstrCommException("ACK OK in response to S0200XX failed");
		} 
		else 
		{
			// The ID string plus its checksum byte is sent in 16-byte chunks; e.g. a 20-character
			// ID gives len 21, so one full chunk of 16 bytes is sent, then a final chunk of 21 %
			// 16 = 5 bytes. The loop runs len / 16 + 1 times, so when len is an exact multiple of
			// 16 the last pass sends an empty chunk.
			for(int i = 0; i <= ((len) / 0x10); i++)
			{ 
				if(i < ((len) / 0x10))													
					rtn = commandhandler.genericCommand(RBRUtilities.getSubByteArray(configArr, i * 0x10, (i * 0x10) + 0x10), 1, 400, 1);
				else
					rtn = commandhandler.genericCommand(RBRUtilities.getSubByteArray(configArr, i * 0x10, (i * 0x10) + (len) % 0x10), 1, 400, 1);
				
				// Every chunk needs its own ACK; the first missing ACK stops the write, so the
				// instrument may be left with a partly written ID.
				if (rtn.charAt(0) != RBRCommandHandler.ACK)
				{
					LOG.error("Failed to write new instrument ID string.");
					throw new InstrCommException("Failed to write new instrument ID string. No ACK.");
				}
			}		
		}	
	}
	
}
