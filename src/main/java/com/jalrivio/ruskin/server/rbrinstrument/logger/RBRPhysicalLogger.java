package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.DeviceType;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.data.twr.Waves;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.IProtocol;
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
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.AutorangingChannelLatency;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.DefaultCalibrationCoefficients;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.InstrumentWriteResponses;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.StartCharacteristic;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Thresholding;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.WaveConst;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.transports.RS232Transport;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/** This class handles the requests of the core software and translates each request
 * to the appropriate command to the instrument.
 */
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
	private Integer instrSampleConversionDelay;
	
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

  protected void configureMetaTable(String channel) throws InstrCommException {

    String results = null;

    metaTableRetrievalStatusMessages.add(CHECKING_FOR_TRANSFERS_IN_PROGRESS);
    // Poll until the status reply is "0000" or "00" followed by this channel; any other reply
    // means another transfer is still running. A null reply keeps the loop going, so there is no
    // timeout if the instrument never answers that way.
    while (results == null || !(results.equals("0000") || results.equals("00" + channel))) {
      results = portIO.sendAndReceiveRegExp("!X0000", 1500, "(.*)MTS\r\n", 2);
      metaTableRetrievalStatusMessages.add(parseX00Response("05", results));
      LOG.info("RESULTS: " + results);
    }

    // Reset so the second loop polls at least once; otherwise the idle reply from the first loop
    // would end it straight away.
    results = null;
    commandhandler.command_IX03(channel);
    // the status of the previous poll is recorded before polling again
    while (results == null || !(results.equals("0000") || results.equals("00" + channel))) {
      // On the first pass results is null, so the parsed status comes from a null response before
      // any poll has been made.
      metaTableRetrievalStatusMessages.add(parseX00Response("03", results));
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        LOG.error(e.getMessage());
      }
      // The same status poll as the first loop, paced one second apart while the meta table
      // transfer for this channel runs.
      results = portIO.sendAndReceiveRegExp("!X0000", 1500, "(.*)MTS\r\n", 2);
    }
    // Set only after both loops end; readers of this volatile flag see completion only once the
    // instrument reports idle or done for this channel.
    metatableActionComplete = true;
  }

  protected synchronized double convertThresholdLimitToDouble(Integer ivalue) {
    double[] calCoeffs = null;

    // Unboxing throws if no CHANNEL entry has been stored in the thresholding parameters, so a
    // channel must be set before converting a limit.
    int channelIndex = (Integer) thresholdingParameter.get(Thresholding.CHANNEL);
    if (iscalibrated) {
      calCoeffs = calibration[channelIndex].getCoefficients();
    } else {
      // Otherwise set default calibration
      calCoeffs =
          getDefaultCalibrationCoefficients((Integer) thresholdingParameter
              .get(Thresholding.CHANNEL));
    }

    double dvalue;
    int tmp = ((Integer) thresholdingParameter.get(Thresholding.CHANNEL)).intValue();
    // Temperature channels use their own calibration form; every other channel uses the generic
    // one. Both take the first four coefficients, so the coefficient array needs at least four
    // entries.
    if (channels[tmp].equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
      dvalue =
          new TemperatureCalibration(calCoeffs[0], calCoeffs[1], calCoeffs[2], calCoeffs[3])
              .computeValueFromInt(ivalue.intValue());
    } else {
      dvalue =
          new GenericCalibration(calCoeffs[0], calCoeffs[1], calCoeffs[2], calCoeffs[3])
              .computeValueFromInt(ivalue.intValue());
    }
    return dvalue;
  }

  public final synchronized void doPrimarySetup() throws InstrCommException {

    LOG.info("**Starting readPrimaryInstrumentParameters");
    // clear the streamingBuffer
    streamingBuffer = new FixedLengthFIFO<Object[]>(3600);
    streamingBatteryVoltageBuffer = new FixedLengthFIFO<Object[]>(3600);
    streamingWaveBurstBuffer = new FixedLengthFIFO<Object[]>(3600);
    if (isSupported()) {
      LOG.info("\treadAutoRangingInformation");
      try {
        // Auto-ranging is read first; its failure is only logged so that the rest of setup still
        // runs.
        readAutoRangingInformation(); // Test to determine if AutoRanging
      } catch (InstrCommException e) {
        LOG.warn("Autoranging info not handled properly yet - RSK-306");
      }
      // a failure to read the auto-ranging configuration is only logged
      LOG.info("\treadConfigurationTable");
      try {
        // A configuration table read failure is fatal except in factory mode, where a blank or
        // partly set up logger must still be accepted.
        readConfigurationTable();
      } catch (InstrCommException e) {
        if (!isFactoryMode) {
          throw new InstrCommException(e.getMessage());
        }
      }
      LOG.info("\treadStartCharacteristics");
      // Start characteristics and capabilities are read after the configuration table. In factory
      // mode the capabilities are needed below to build the bit mask.
      startCharacteristics = readStartCharacteristics();
      LOG.info("\treadInstrumentCapabilities");
      readInstrumentCapabilities();
      if (isFactoryMode) {
        RBRInstrumentState state = getInstrumentState();
        // Logging is disabled before the suppression mask and the extended tables are read. The
        // loop then polls once a second until the instrument leaves the logging state.
        setLoggingEnabled(false);
        // wait until the instrument has stopped logging
        while (state == RBRInstrumentState.STATE_LOGGING) {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            // restore the interrupt flag
            LOG.error(e.getMessage(), e);
            // The interrupt flag is set again but the loop keeps polling, so an interrupt does not
            // end the wait.
            Thread.currentThread().interrupt();
          }
          state = getInstrumentState();
        }
        // adjust the capabilities according to the suppression
        // mask table
        factoryReadSuppressionMaskForCapabilities();
        // Packs the first four suppression mask chars little-endian into one int: chars
        // {0x01,0x02,0x03,0x04} give 0x04030201.
        int suppresstionBlock = 0x000000000;
        suppresstionBlock += suppression_mask_table[3] << 24;
        suppresstionBlock += suppression_mask_table[2] << 16;
        suppresstionBlock += suppression_mask_table[1] << 8;
        suppresstionBlock += suppression_mask_table[0];
        // A set bit in the suppression block suppresses that capability. Inverting it and OR-ing
        // with capabilities[0] turns suppressed bits on in the mask. With an all-0xFF mask the
        // inverse is 0, so capabilities[0] stays as it is.
        capabilitiesBitMask =
            new RBRInstrCapabilitiesBitmask(capabilities[0] | (~suppresstionBlock));
        // NB the bit mask may not have been set if this is new logger
        // Here we create a dummy place-holder bit mask
        // This will be updated when a card is created
        advancedFeatureBitMask = new char[5];
        // catch in the case the response from the logger is null
        try {
          // A null reply here is ignored so that a logger without this table still completes
          // setup.
          readExtendedPerChannelConfigTable();
        } catch (InstrCommNullReturnException e) {
          // ignored
        }
        readModemConfigurationTable();
      } else {
        // Calibration expiry is checked only outside factory mode, and only when the preference
        // allows it.
        if (RBRPreferences.isCalibrationExpiryCheckEnabled()) {
          checkIsCalibrationRequired();
        } else {
          LOG.info("NOT CHECKING CALIBRATION EXPIRY");
        }
      }
      initHasGenericCard();
      LOG.info("**Finished readPrimaryInstrumentParameters");
    }
  }

  @Override
  public void enableEthernetMode(boolean enable) throws InstrCommException {
    ms310PumpCommandHandler.ms310GPIOControl("09", enable);
  }

  @Override
  public void enableMS310PumpMotor(boolean enable) throws InstrCommException {
    ms310PumpCommandHandler.ms310GPIOControl("14", enable);
  }

  @Override
  public void enableMS310StandardSampleValve(boolean sample) throws InstrCommException {
    ms310PumpCommandHandler.ms310GPIOControl("04", sample);
    if (sample) {
      LOG.error("MicroSalinometer - Sample chamber ");
    } else {
      LOG.error("MicroSalinometer - Standard chamber ");
    }
  }

  @Override
  public void enableSoftwarePumpControl(boolean enable) throws InstrCommException {
    // The GPIO line is driven with the inverse of the argument, so enabling software control
    // clears it.
    ms310PumpCommandHandler.ms310GPIOControl("07", !enable);
  }

  @Override
  public void eraseCalibrationMemory() {
    LOG.error("NO CODE!!");
  }

  @Override
  public Integer factoryGetAdvancedCommsLevel() {
    return capabilities[Caps.ADVANCED.Address()];
  }

  @Override
  public Integer factoryGetAveragingLevel() {
    return capabilities[Caps.BURST.Address()];
  }

  @Override
  public Integer factoryGetCurrentPicInterrogationAddress() {
    return currentPicInterrogationAddress;
  }

  @Override
  public Integer factoryGetEngUnitsLevel() {
    return capabilities[Caps.ENGUNITS.Address()];
  }

  public Integer factoryGetExpressLevel() {
    return capabilities[Caps.EXPRESS.Address()];
  }

  public Integer factoryGetHysteresisLevel() {
    return capabilities[Caps.HYSTERESIS.Address()];
  }

  @Override
  public Integer factoryGetMaxDownloadBaud() {
    Integer cap = factoryGetExpressLevel();
    // The lower 24 bits of the express capability hold the baud rate; the top byte is masked off.
    // For example, 0x0101C200 gives 115200.
    Integer baud = cap & 0x00FFFFFF;
    return baud;
  }

  @Override
  public Integer factoryGetModemCtrLevel() {
    return capabilities[Caps.MODEM.Address()];
  }

  @Override
  public Integer factoryGetRSCommLevel() {
    return capabilities[Caps.RSCOMM.Address()];
  }

  @Override
  public Integer factoryGetStartCharLevel() {
    return capabilities[Caps.STARTCHAR.Address()];
  }

  @Override
  public Integer factoryGetThresholdingLevel() {
    return capabilities[Caps.THRESHOLDING.Address()];
  }

  @Override
  public boolean factoryGHasTestingCapability() {
    if (capabilities[Caps.TEST.Address()] > 0) {
      return true;
    }
    return false;
  }

  @Override
  public boolean factoryHasHysteresis() {
    if (capabilities[Caps.HYSTERESIS.Address()] > 0) {
      return true;
    }
    return false;
  }

  @Override
  public boolean factoryHasMultiDrop() {
    if (capabilities[Caps.MULTIDROP.Address()] > 0) {
      return true;
    }
    return false;
  }

  @Override
  public boolean factoryHasPuck() {
    if (capabilities[Caps.MBARI_PUCK.Address()] > 0) {
      return true;
    }
    return false;
  }

  @Override
  public boolean factoryHasUVComms() {
    if (capabilities[Caps.UVCOMM.Address()] > 0) {
      return true;
    }
    return false;
  }

  @Override
  public synchronized void factoryInterrogateFrontEndCards() {
    // check if we not already running
    if (frontEndCommsInterrogation == null || !frontEndCommsInterrogation.isAlive()) {
      frontEndCommsInterrogation = new FrontEndCommsInterrogation();
      frontEndCommsInterrogation.start();
      // Cleared after start(), so the thread may already be running before this flag shows that
      // interrogation is in progress.
      finishedInterrogation = false;
    }
  }

  public boolean factoryIsCapableAdvancedFeatures() {
    return capabilitiesBitMask.isCapableAdvancedFeatures();
  }

  @Override
  public boolean factoryIsCapableAveraging() {
    return capabilitiesBitMask.isCapableAveraging();
  }

  @Override
  public boolean factoryIsCapableBatteryReadout() {
    return capabilitiesBitMask.isCapableBatteryReadout();
  }

  /**
   * if this is true, the factory can do certain diagnostic testing
   */
  @Override
  public boolean factoryIsCapableDiagnosticTests() {
    return capabilitiesBitMask.isCapableDiagnosticTests();
  }

  @Override
  public boolean factoryIsCapableEngUnits() {
    return capabilitiesBitMask.isCapableEngUnits();
  }

  @Override
  public boolean factoryIsCapableExtPower() {
    return capabilitiesBitMask.isCapableExtPower();
  }

  @Override
  public boolean factoryIsCapableFrontEndComms() {
    return capabilitiesBitMask.isCapableFrontEndComms();
  }

  @Override
  public boolean factoryIsCapableHFsampling() {
    return capabilitiesBitMask.isCapableHFsampling();
  }

  @Override
  public boolean factoryIsCapableHysteresis() {
    return capabilitiesBitMask.isCapableHysteresis();
  }

  @Override
  public boolean factoryIsCapableModemCtr() {
    return capabilitiesBitMask.isCapableModemCtr();
  }

  @Override
  public boolean factoryIsCapableMultiDropRS485() {
    return capabilitiesBitMask.isCapableMulti485();
  }

  @Override
  public boolean factoryIsCapableProfiling() {
    return capabilitiesBitMask.isCapableProfiling();
  }

  @Override
  public boolean factoryIsCapablePuck() {
    return capabilitiesBitMask.isCapablePuck();
  }

  @Override
  public boolean factoryIsCapableRealtime() {
    return capabilitiesBitMask.isCapableRealtime();
  }

  @Override
  public boolean factoryIsCapableThresholding() {
    return capabilitiesBitMask.isCapableThresholding();
  }

  @Override
  public boolean factoryIsCapableWaves() {
    return capabilitiesBitMask.isCapableWaves();
  }

  @Override
  public void factoryOpenFrontEndCommsChannel() throws InstrCommIOException {
    commandhandler.command_I3("00000");
  }

  /**
   * Reads the suppression mask used to inhibit capabilities that were not selected as options.
   * If it cannot be read and no mask is known yet, the logger is assumed to be blank and all
   * capabilities are enabled.
   */
  protected synchronized void factoryReadSuppressionMaskForCapabilities()
      throws InstrCommException {
    try {
      // On a read failure, a mask already read earlier is kept. Only when none exists is an
      // all-enabled mask made.
      suppression_mask_table = commandhandler.command_R_CharArray("0200");
    } catch (InstrCommException e) {
      // if no suppression mask is returned, the assumption is made
      // that this is a new logger.
      // ie a blank logger
      if (suppression_mask_table == null) {
        LOG.warn("Virgin logger detected");
        // we enable ALL captabilites
        suppression_mask_table = new char[33];
        for (int i = 0; i < suppression_mask_table.length; i++) {
          suppression_mask_table[i] = 0xFF;
        }
      }
    }
  }

  /**
   * Resets the calibration coefficients, sending the given serial ID (at most 6 characters) to
   * the calibration table.
   */
  @Override
  public synchronized void factoryResetCalibrationCoefficients(String serialID)
      throws InstrCommException, InstrCalibrationFailedException {

    // Serial IDs longer than six characters are rejected without any error and without changing
    // the table.
    if (serialID.length() > 6) {
      return;
    }
    // set table pointer
    String rtn = null;
    // Sets the table pointer first; anything but an ACK stops before the reset command is sent.
    rtn = commandhandler.command_U("09", "0000", 1);
    if (rtn.charAt(0) != RBRCommandHandler.ACK.charValue()) {
      LOG.error("ACK OK in response to U000009 failed");
      throw new InstrCalibrationFailedException();
    }
    // The command is 'R', the serial ID and a NUL, followed by one checksum byte taken from the
    // low 8 bits of the checksum. If the checksum fails, the command is sent without it.
    String command = "R" + serialID + "\0";
    try {
      command += (char) (RBRUtilities.calculateChks(command) & 0xFF);
    } catch (RBRIllegalArgumentException e1) {
      LOG.error(e1.getMessage());
    }
    try {
      // Waits for a 1-character reply. A null return is reported as a calibration failure.
      commandhandler.sendAndReceiveFixedLengthRBR(command, Integer.valueOf(2050),
          Integer.valueOf(1), Integer.valueOf(1));
    } catch (InstrCommNullReturnException e) {
      throw new InstrCalibrationFailedException();
    }
  }

  protected synchronized void factorySetAsciiData(Boolean isAsciiData) {
    if (isAsciiData) {
      // Bits 2 and 3 of the first advanced feature byte are always opposite: ASCII sets bit 3 and
      // clears bit 2, binary does the reverse.
      advancedFeatureBitMask[0] = (char) RBRUtilities.clearBit(advancedFeatureBitMask[0], 2);
      advancedFeatureBitMask[0] = (char) RBRUtilities.setBit(advancedFeatureBitMask[0], 3);
    } else {
      advancedFeatureBitMask[0] = (char) RBRUtilities.setBit(advancedFeatureBitMask[0], 2);
      advancedFeatureBitMask[0] = (char) RBRUtilities.clearBit(advancedFeatureBitMask[0], 3);
    }
  }

  @Override
  public void factorySetBasicConfigurationTable(char[] table) {
    basic_configuration_table = table.clone();
    // reset variables
    this.numberOfChannels = (int) basic_configuration_table[0];
    this.channelAddress = new char[this.numberOfChannels];
    for (int x = 0; x < this.numberOfChannels; x++) {
      this.channelAddress[x] = basic_configuration_table[x * 2 + 6];
    }
  }

  /**
   * Sets this bit. Does nothing if not capable.
   */
  @Override
  public void factorySetCapableAveraging(boolean set) {
    if (factoryIsCapableAveraging()) {
      if (set) {
        capabilitiesBitMask.setAveragingBit();
      } else {
        capabilitiesBitMask.clearAveragingBit();
      }
    }
  }

  /**
   * Sets this bit. Does nothing if not capable.
   */
  @Override
  public void factorySetCapableDiagnosticTests(boolean set) {
    if (factoryIsCapableDiagnosticTests()) {
      if (set) {
        capabilitiesBitMask.setDiagnosticTestsBit();
      } else {
        capabilitiesBitMask.clearDiagnosticTestsBit();
      }
    }
  }

  /**
   * Sets this bit. Does nothing if not capable.
   */
  @Override
  public void factorySetCapableEngUnits(boolean set) {
    if (factoryIsCapableEngUnits()) {
      if (set) {
        capabilitiesBitMask.setEngUnitsBit();
      } else {
        capabilitiesBitMask.clearEngUnitsBit();
      }
    }
  }

  /**
   * Sets this bit.
   */
  @Override
  public void factorySetCapableExtendedDataRange(boolean set) {
    // Unlike the other setters, this one does not check the capability first.
    if (set) {
      capabilitiesBitMask.setExtendedDataRangeBit();
    } else {
      capabilitiesBitMask.clearExtendedDataRangeBit();
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableExtPower(boolean set) {
    if (factoryIsCapableExtPower()) {
      if (set) {
        capabilitiesBitMask.setExtPowerBit();
      } else {
        capabilitiesBitMask.clearExtPowerBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableFrontEndComms(boolean set) {
    if (factoryIsCapableFrontEndComms()) {
      if (set) {
        capabilitiesBitMask.setFrontEndCommsBit();
      } else {
        capabilitiesBitMask.clearFrontEndCommsBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableHFsampling(boolean set) {
    if (factoryIsCapableHFsampling()) {
      if (set) {
        capabilitiesBitMask.setHFsamplingBit();
      } else {
        capabilitiesBitMask.clearHFsamplingBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableHysteresis(boolean set) {
    if (factoryIsCapableHysteresis()) {
      if (set) {
        capabilitiesBitMask.setHysteresisBit();
      } else {
        capabilitiesBitMask.clearHysteresisBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableModemCtr(boolean set) {
    if (factoryIsCapableModemCtr()) {
      if (set) {
        capabilitiesBitMask.setModemCtrBit();
      } else {
        capabilitiesBitMask.clearModemCtrBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableMultiDropRS485(boolean set) {
    if (factoryIsCapableMultiDropRS485()) {
      if (set) {
        capabilitiesBitMask.setMulti485Bit();
      } else {
        capabilitiesBitMask.clearMulti485Bit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableProfiling(boolean set) {
    if (factoryIsCapableProfiling()) {
      if (set) {
        capabilitiesBitMask.setProfilingBit();
      } else {
        capabilitiesBitMask.clearProfilingBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapablePuck(boolean set) {
    if (factoryIsCapablePuck()) {
      if (set) {
        capabilitiesBitMask.setPuckBit();
      } else {
        capabilitiesBitMask.clearPuckBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableRealtime(boolean set) {
    if (factoryIsCapableRealtime()) {
      if (set) {
        capabilitiesBitMask.setRealtimeBit();
      } else {
        capabilitiesBitMask.clearRealtimeBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableThresholding(boolean set) {
    if (factoryIsCapableThresholding()) {
      if (set) {
        capabilitiesBitMask.setThresholdingBit();
      } else {
        capabilitiesBitMask.clearThresholdingBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableWaves(boolean set) {
    if (factoryIsCapableWaves()) {
      if (set) {
        capabilitiesBitMask.setWavesBit();
      } else {
        capabilitiesBitMask.clearWavesBit();
      }
    }
  }

  public void factorySetChannel(Integer index, String channel) {
    channels[index] = channel;
    basic_configuration_table[5 + (2 * index)] = channel.charAt(0);
  }

  /**
   * Enable or disable the logging of Engineering Units. Before attempting to set anything we check
   * that the instrument is capable of enabling this feature.
   */
  @Override
  public final synchronized void factorySetEngineeringUnitsOutputEnabled(boolean ON_OFF)
      throws InstrCapabilityUnsupportedException, InstrCommException {

    if (factoryIsCapableEngUnits()) {
      setStartCharacteristicsBit(StartCharacteristic.ENGINEERING_UNITS, ON_OFF);
    }
  }

  /**
   * Set - set's the bit in the Advanced Comms Settings register to say that a card is present
   */
  @Override
  public synchronized void factorySetHasGenericSerial(boolean hasGenericSerial) {
    if (hasGenericSerial) {
      advancedFeatureBitMask[0] = (char) RBRUtilities.setBit(advancedFeatureBitMask[0], 1);
    } else {
      advancedFeatureBitMask[0] = (char) RBRUtilities.clearBit(advancedFeatureBitMask[0], 1);
    }
    // ASCII data mode always follows the card flag, so a generic serial card implies ASCII output.
    factorySetAsciiData(hasGenericSerial);
  }

  @Override
  public void factorySetLoggerConversionTime(Integer conversionTime) {
    // The full value is kept here, while the table stores it divided by 100 as a little-endian
    // 16-bit value. For example, 25600 becomes 256, giving byte 3 = 0x00 and byte 4 = 0x01.
    // Anything under 100 is stored as zero.
    instrSampleConversionDelay = conversionTime;
    conversionTime = conversionTime / 100;
    basic_configuration_table[3] = (char) conversionTime.byteValue();
    conversionTime = conversionTime >> 8;
    basic_configuration_table[4] = (char) conversionTime.byteValue();
  }
	

	/**
	 * Set the logger sample latency in milliseconds.<br/>
	 * The value is written to the configuration table in units of 10ms.
	 */
	@Override
	public void factorySetLoggerLatency(Integer instrSampleLatencyMs){
		this.instrSampleLatency = instrSampleLatencyMs;
		instrSampleLatencyMs = instrSampleLatencyMs/10;
		// Little-endian split of the latency in 10ms units: 1250ms becomes 125, so byte 1 holds
		// 125 and byte 2 holds 0. Only the low 16 bits survive, and the remainder of the division
		// by 10 is dropped.
		this.basic_configuration_table[1] = (char)(instrSampleLatencyMs.byteValue());
		instrSampleLatencyMs = instrSampleLatencyMs >> 8;
		this.basic_configuration_table[2] = (char)(instrSampleLatencyMs.byteValue());
	}
	
	/**
	 * Set the MODEM Configuration Table Back Porch
	 */
	@Override
	public void factorySetLoggerModemBackPorch(Integer backPorchInSecs){
		// Stored in 5-second units, least significant byte first: 600 seconds becomes 120, so byte
		// 2 holds 120 and byte 3 holds 0. Any remainder below 5 seconds is dropped.
		backPorchInSecs = backPorchInSecs/5; //save it to the base 5.

		//Read the current condition of the configuration table.
		if(modem_configuration_table==null){
			try {
				this.readModemConfigurationTable();
			} catch (InstrCommException e) {
				LOG.error(e.getMessage());
			}
		}

		// If the table is still null after a failed read, the error has only been logged and this
		// store throws a NullPointerException.
		this.modem_configuration_table[2] = (char)backPorchInSecs.byteValue();
		backPorchInSecs = backPorchInSecs>>8;
		this.modem_configuration_table[3] = (char)backPorchInSecs.byteValue();
	}
	
	/**
	 * Set the MODEM Configuration Table Front Porch
	 */
	@Override
	public void factorySetLoggerModemFrontPorch(Integer frontPorchInSecs){
		// Stored in 5-second units, least significant byte first, in bytes 0 and 1, with the same
		// truncation as the back porch.
		frontPorchInSecs = frontPorchInSecs/5; //save it to the base 5.

		//Read the current condition of the configuration table.
		if(modem_configuration_table==null){
			try {
				this.readModemConfigurationTable();
			} catch (InstrCommException e) {
				LOG.error(e.getMessage());
			}
		}

		this.modem_configuration_table[0] = (char)frontPorchInSecs.byteValue();
		frontPorchInSecs = frontPorchInSecs>>8;
		this.modem_configuration_table[1] = (char)frontPorchInSecs.byteValue();
	}
	
	/**
	 * Assumes the modem table has already been read. Unlike the porch setters, this method does
	 * not load it first.
	 */
	@Override
	public void factorySetModemDTRLevels(Integer modemExternalDTRStateToActivateModem,Integer doModemInitOnInactiveDTRLevel){
		Integer dtrLevels = 0;
		// Only the two low bits of byte 4 are replaced and the upper six bits are kept. Bit 1 is
		// set when modem init on inactive DTR is requested, and bit 0 when an external DTR state
		// activates the modem. With the upper bits at 0x80 and both flags on, the result is 0x83.
		Integer origValue = (this.modem_configuration_table[4]&0xFC);

		if(doModemInitOnInactiveDTRLevel!=0){
			dtrLevels++;
		}

		dtrLevels = dtrLevels<<1;
		if(modemExternalDTRStateToActivateModem!=0){
			dtrLevels++;
		}
		dtrLevels += origValue;
		this.modem_configuration_table[4] = (char)dtrLevels.byteValue();

	}
	
	@Override
	public synchronized void factoryStopInterrogationOfFrontEndCards(){
		// Only a live interrogation thread is stopped. The reference is cleared so a later start
		// does not reuse the stopped thread.
		if(frontEndCommsInterrogation!=null && frontEndCommsInterrogation.isAlive()){
			frontEndCommsInterrogation.stopInterrogation();
			frontEndCommsInterrogation = null;
		}
	}

	@Override
	public synchronized void factoryWriteAdvancedFeatureConfigTable(){
		try {
			// Byte 4 holds the checksum of the five-byte table. It is computed over all five
			// bytes, with byte 4 first cleared to zero.
			advancedFeatureBitMask[4] = 0;
			advancedFeatureBitMask[4] = (char)(RBRUtilities.calculateChks(new String(advancedFeatureBitMask))&0XFF);

			String rtn = commandhandler.command_S("0700", "05");
			// The table bytes are sent only after the instrument ACKs the S0700 header announcing
			// 5 bytes. A NAK on either step is only logged.
			if(rtn.charAt(0) == RBRCommandHandler.ACK.charValue()){
				rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(advancedFeatureBitMask, 0, 5), 1, 200,1);
			}
			if(rtn.charAt(0) != RBRCommandHandler.ACK.charValue()){
				LOG.error("ACK OK in response to S0700XX failed");
				LOG.error("Unable to write Advanced feature settings to instrument: ACK OK in response to S0700XX failed");
			}
		} catch (InstrCommException e) {
			LOG.error("Unable to write Advanced feature settings to instrument: " + e);
		} catch (RBRIllegalArgumentException e) {
			LOG.error("Unable to write Advanced feature settings to instrument: " + e);
		}
	}
	
	@Override
	public void factoryWriteConfigurationTable() throws InstrCommException, RBRIllegalArgumentException {
		String loggerDetails;
		String rtn;

		loggerDetails = this.commandhandler.command_A(2);
		if (loggerDetails == null) {
			throw new InstrCommException("Could not detect instrument");
		} 

		//Force the checksum
		basic_configuration_table[ basic_configuration_table.length-1] = 0;		
		basic_configuration_table[ basic_configuration_table.length-1] = (char)(RBRUtilities.calculateChks(new String(basic_configuration_table))&0XFF);
		
		
		StringBuilder hexString = new StringBuilder();
		for(char element : basic_configuration_table){
			// Integer.toHexString never pads, so a value below 0x10 gets a leading zero to keep
			// every byte two hex digits wide in the logged dump, e.g. 0x5 is logged as "05".
			if(Integer.toHexString(element).length()<2){
				hexString.append("0");
			}
			hexString.append(Integer.toHexString(element).toUpperCase(Locale.ENGLISH)).append(" ");
		}
		LOG.error(hexString.toString());
		
		Integer numOfBytes = basic_configuration_table.length;
		String numOfBytesHexString = Integer.toHexString(numOfBytes);
		// The byte count is sent as two hex digits. It must stay at or below 255, or a longer
		// string goes out. When padding applies, the digits are also uppercased.
		if(numOfBytesHexString.length()<2){
			numOfBytesHexString = "0".concat(numOfBytesHexString.toUpperCase(Locale.ENGLISH));
		}


		rtn = commandhandler.command_S("0100", numOfBytesHexString);
		Integer extraLoop = 0;
		// This is a ceiling division. For example, 37 bytes go out as blocks of 16, 16 and 5.
		if(numOfBytes%16!=0){
			extraLoop = 1;
		}

		//Send the table in blocks of 16 bytes
		for(int z=0; z<(numOfBytes/16)+extraLoop; z++){
			// Once any reply is not an ACK, the remaining blocks are skipped and the loop just
			// runs out, without throwing.
			if(rtn.charAt(0) == RBRCommandHandler.ACK.charValue()){
				Integer start = z*16;
				Integer end;
				if(numOfBytes-start >=16){
					end = (z*16)+16;
				}else{
					end = numOfBytes;
				}
				rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(basic_configuration_table, start, end), 1, 400,1);
			}
		}

		// After writing, the channel count is re-derived from byte 0. Channel key characters are
		// read from byte 5 onward at every second byte.
		numberOfChannels = (int) this.basic_configuration_table[0];

		channels = new String[numberOfChannels];
		
		LOG.debug("instrument channels: ");
		for(int x=0; x< numberOfChannels;x++){
			channels[x] = Character.toString(basic_configuration_table[(x*2)+5]);
		}
	}
	
	
	@Override
	public void factoryWriteExtendedConfigurationTable() throws InstrCommException,RBRIllegalArgumentException {
		String loggerDetails;
		String rtn;

		loggerDetails = this.commandhandler.command_A(2);
		if (loggerDetails == null) {
			throw new InstrCommException("Could not detect instrument");
		} 
		
		if(extended_per_channel_config_table == null){
			// The table has a header byte, one byte per channel and a trailing checksum byte.
			// Byte 0 is forced to 0x01 and the other bytes default to 0xE3 before each channel's
			// value is filled in.
			extended_per_channel_config_table = new char[this.numberOfChannels+2];
		}		
		
		for(int j=0; j< extended_per_channel_config_table.length-1; j++){
			if(j == 0){
				extended_per_channel_config_table[j] = (char)0x01;
			}else{
				extended_per_channel_config_table[j] =(char)0xE3;
			}
		}
		
		int count = 0;
		
		// Extended-table index i is one ahead of the channel index count because byte 0 is the
		// header.
		for(int i=1; i <= channels.length; i++ ){
			
			//i is extended channel
			//count is normal channel
			String channelString = String.valueOf(channels[count]);	
			
			// RINKO Temperature
			if(( channelString.equals(ChannelKeyEnum.RINKO_TEMPERATURE.getKey())) || ( channelString.equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()))){
			
				// The extended data range bit is added onto a fixed base: 242 for the RINKO
				// channels and 238 for temperature.
				this.extended_per_channel_config_table[i] = (char)(242+this.capabilitiesBitMask.getExtendedDataRangeBit());

			// Normal Temperature
			}else if ( channelString.equals(ChannelKeyEnum.TEMPERATURE.getKey()) ){
				this.extended_per_channel_config_table[i] = (char)(238+this.capabilitiesBitMask.getExtendedDataRangeBit());
			//Every other channel
			} else {
				ChannelKeyEnum loggerChannel = null;
				for(ChannelKeyEnum channel :ChannelKeyEnum.values()) {
						//if the channels match then set the loggerChannel to equal the one from ChannelKeys
						if(channel.getKey().equals(channelString)) { 
							loggerChannel = channel; 
							break;
						}
				}
				
				// The channel byte is built from the polarity, then the fixed gain bit, then the extended data range bit
				int value = 56;
				
				//get polarity and shift over
				if(loggerChannel.getPolarity().equals(ChannelType.Polarity.UNIPOLAR)){
					value += 0; //Fullscale
				} else if(loggerChannel.getPolarity().equals(ChannelType.Polarity.PERCENT875)){
					value += 1;
				} else if(loggerChannel.getPolarity().equals(ChannelType.Polarity.PERCENT99)){
					value += 2; 
					
				}
				//shift over
				value = value << 1;
				
				
				//get gain switching
				if(getAutoRangingGainSwitchingMode(count).equals(AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal())){
					//set the mode
					value++;
				}
				
				//shift over
				value = value << 1;
				
				//get extended value
				value = value + capabilitiesBitMask.getExtendedDataRangeBit();
				
				// set the char for the table
				this.extended_per_channel_config_table[i] = (char) value;
			}
			
			//increase count
			count++;
		}

	
		//Force the checksum
		this.extended_per_channel_config_table[this.extended_per_channel_config_table.length-1] = (char)0;		//force the checksum to be zero to then calculate
		// Only the low byte of the checksum is kept, so it fits in one table byte.
		int checks = RBRUtilities.calculateChks(new String(this.extended_per_channel_config_table))&0XFF;
		this.extended_per_channel_config_table[this.extended_per_channel_config_table.length-1] = (char)(checks);
		
		
		//Debug Table
		
		StringBuilder hexString = new StringBuilder();
		for(char element : extended_per_channel_config_table){
			if(Integer.toHexString(element).length()<2){
				hexString.append("0");
			}
			hexString.append(Integer.toHexString(element).toUpperCase(Locale.ENGLISH)).append(" ");
		}
		LOG.error(hexString.toString());

		Integer numOfBytes = this.extended_per_channel_config_table.length;
		String numOfBytesHexString = Integer.toHexString(numOfBytes);
		if(numOfBytesHexString.length()<2){
			numOfBytesHexString = "0".concat(numOfBytesHexString.toUpperCase(Locale.ENGLISH));
		}


		rtn = commandhandler.command_S("0400", numOfBytesHexString);
		Integer extraLoop = 0;
		if(numOfBytes%16!=0){
			extraLoop = 1;
		}
		// The same 16-byte block transfer as the basic table, written after an S0400 header.
		for(int z=0; z<(numOfBytes/16)+extraLoop; z++){
			if(rtn.charAt(0) == RBRCommandHandler.ACK.charValue()){
				Integer start = z*16;
				Integer end  ;
				if(numOfBytes-start >=16){
					end = (z*16)+16;
				}else{
					end = numOfBytes;
				}
				rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(extended_per_channel_config_table, start, end), 1, 200,1);
			}
		}
	}
	
	@Override
	public void factoryWriteFactoryModemCtrl() throws RBRIllegalArgumentException, InstrCommException {
		//Force the checksum
		this.modem_configuration_table[this.modem_configuration_table.length-1] = 0;
		this.modem_configuration_table[this.modem_configuration_table.length-1] = (char)(RBRUtilities.calculateChks(new String(this.modem_configuration_table))&0XFF);

		for(char element : modem_configuration_table){
			Integer.toHexString(element).length();
		}

		Integer numOfBytes = this.modem_configuration_table.length;
		String numOfBytesHexString = Integer.toHexString(numOfBytes);
		if(numOfBytesHexString.length()<2){
			numOfBytesHexString = "0".concat(numOfBytesHexString.toUpperCase(Locale.ENGLISH));
		}

		// The modem table goes out after an S0800 header. A null table at this point throws before
		// anything is sent.
		String rtn = commandhandler.command_S("0800", numOfBytesHexString);
		Integer extraLoop = 0;
		if(numOfBytes%16!=0){
			extraLoop = 1;
		}
		for(int z=0; z<(numOfBytes/16)+extraLoop; z++){
			if(rtn.charAt(0) == RBRCommandHandler.ACK.charValue()){
				Integer start = z*16;
				Integer end;
				if(numOfBytes-start >=16){
					end = (z*16)+16;
				}else{
					end = numOfBytes;
				}
				rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(modem_configuration_table, start, end), 1, 200,1);
			}
		}
	}

	@Override
	public void factoryWriteSuppresstionMask() throws RBRIllegalArgumentException, InstrCommException {
		Integer mask = capabilitiesBitMask.getNewMask();
		//Store the mask least significant byte first
		this.suppression_mask_table[3] = (char)((mask >> 24) & 0xFF);
		this.suppression_mask_table[2] = (char)((mask >> 16) & 0xFF);
		this.suppression_mask_table[1] = (char)((mask >> 8) & 0xFF);
		this.suppression_mask_table[0] = (char)(mask & 0xFF);

		//Force the checksum
		this.suppression_mask_table[this.suppression_mask_table.length-1] = 0;
		this.suppression_mask_table[this.suppression_mask_table.length-1] = (char)(RBRUtilities.calculateChks(new String(this.suppression_mask_table))&0XFF);

		StringBuilder hexString = new StringBuilder();
		for(char element : suppression_mask_table){
			if(Integer.toHexString(element).length()<2){
				hexString.append("0");
			}
			hexString.append(Integer.toHexString(element).toUpperCase(Locale.ENGLISH)).append(" ");
		}
		LOG.error(hexString.toString());

		Integer numOfBytes = this.suppression_mask_table.length;
		String numOfBytesHexString = Integer.toHexString(numOfBytes);
		if(numOfBytesHexString.length()<2){
			numOfBytesHexString = "0".concat(numOfBytesHexString.toUpperCase(Locale.ENGLISH));
		}

		// The suppression mask goes out after an S0200 header, in the same 16-byte blocks.
		String rtn = commandhandler.command_S("0200", numOfBytesHexString);
		Integer extraLoop = 0;
		if(numOfBytes%16!=0){
			extraLoop = 1;
		}
		for(int z=0; z<(numOfBytes/16)+extraLoop; z++){
			if(rtn.charAt(0) == RBRCommandHandler.ACK.charValue()){
				Integer start = z*16;
				Integer end;
				if(numOfBytes-start >=16){
					end = (z*16)+16;
				}else{
					end = numOfBytes;
				}
				rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(suppression_mask_table, start, end), 1, 200,1);
			}
		}
	}
	
	@Override
	public final Integer getAutoRangingFixedgain(int channel){
		return autoranginginfo[channel].getFixedGain();
	}

	@Override
	public final Integer getAutoRangingGainSwitchingMode(int channel){
		return autoranginginfo[channel].getGainSwitchingModeValue();
	}
	
	@Override
	public final Integer getAutoRangingSensorType(int channel){
		return autoranginginfo[channel].getSensorTypeValue();
	}

	@Override
	public final Double [] getAvailableSubSecondSamplingPeriods(){
		return this.availableSubSecondSamplingRates.clone();
	}

	@Override
	public final synchronized long getAveragingDurationInSeconds() throws InstrCommException {
		Integer hr = null;
		try {
			hr = this.getHighRateSamplingFrequency();
		} catch (InstrCapabilityUnsupportedException e) {
			LOG.warn("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
		    return 0L;
		}
		Integer period = null;
		// The duration is the number of averaged samples divided by the high-rate frequency,
		// rounded down but never below 1 second. For example, 10 samples at 16Hz gives 1 second,
		// and 64 samples at 16Hz gives 4 seconds.
		if (hr != 0) {
			period = this.getAveragingDurationInSamples()/hr;
			if (period == 0){
				period++;
			}
		} else {
			LOG.error("getHighRateSampling() return ZERO ??");
			period = 0;
		}
		return period;
	}
	
	/**
	 * Returns the number of high-rate samples averaged over.
	 * @return Averaging Samples
	 * @throws InstrCommException when a communication error occurs
	 */
	public final synchronized Integer getAveragingDurationInSamples() throws InstrCommException  {
		if (!hasAveraging()) {
			return 0;
		}

		Integer result=1;
		String instrString = null;
		try {
			instrString = commandhandler.command_X();
			// The X reply is decoded as hex with the least significant byte first. "BST\r\n" is
			// passed as the expected framing.
			result = RBRUtilities.hexStringLSFirstToInteger(instrString, "BST\r\n");
			return result;
		} catch ( InstrCommException e) {
			LOG.error("Cannot identify Averaging long in Seconds:"+e.toString());
			throw new InstrCommException("Cannot identify Averaging long In Samples: " + e.toString());
		} catch ( RBRIllegalArgumentException e) {
			throw new InstrCommException("Garbled response from instrument: " + instrString);
		}
	}
	/**
	 * Return the maximum duration of the averaging period in seconds
	 * @return duration
	 * @throws InstrCommException when a communication error occurs
	 */
	@Override
	public final synchronized long getAveragingMaxDurationInSeconds() throws InstrCommException {
		if (capabilities[Caps.BURST.Address()] == 0 ) {
			LOG.debug("The averaging feature is not supported by this instrument");
			return 0;
		}
		int hr;
		try {
			hr = this.getHighRateSamplingFrequency();
		} catch (InstrCapabilityUnsupportedException e) {
			return 0;
		}

		// This is the 0xFFFF sample ceiling divided by the rate. Results of 0x2AAA (6Hz) and
		// 0x3FFF (4Hz) are mapped to 10800 and 16200 seconds instead. A rate of 0 throws
		// ArithmeticException.
		int maxSecs = 0xffff/hr;
		switch (maxSecs) {
			case 0x2AAA:
				return 10800;			
			case 0x3FFF:
				return 16200L;
			default:
				return maxSecs;
		}

	}
	/**
	 * Without the BURST capability this returns 1 sample, not 0.
	 */
	protected synchronized Integer getAveragingMaxDurationInSamples()  {
		if (capabilities[Caps.BURST.Address()] == 0 ) {
			LOG.warn("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
			return 1;
		}
		return 0xffff;
	}
	/**
	 * Returns the battery voltage of the instrument.<br/>
	 * The instrument must support battery reporting.
	 *
	 * @return Battery voltage in millivolts
	 *
	 * @throws InstrCapabilityUnsupportedException : If the instrument does not have the required capability
	 * @throws InstrCommException : On communications error
	 */
	@Override
	public final synchronized Integer getBatteryVoltage() throws InstrCommException, InstrCapabilityUnsupportedException {
		if (!this.hasBatteryVoltage()) {
			throw new InstrCapabilityUnsupportedException("This model cannot report the battery voltage");
		}

		String instrString = commandhandler.command_ID();

		int iBatteryVolts=0;
		try {
			// The first two hex digits of the ID reply are the raw battery reading. On a parse
			// failure the reading stays 0, so the result is the 254mV offset rather than an
			// exception.
			iBatteryVolts = Integer.parseInt(instrString.substring(0, 2), 16);
		} catch (NumberFormatException e) {
			LOG.error(e.getMessage()+ " [" +instrString + "]", e);
		} catch (StringIndexOutOfBoundsException e) {
			LOG.error(e.getMessage()+ " [" +instrString + "]", e);
		}

		// This is a linear conversion to millivolts. For example, a raw value of 0x90 (144) gives
		// (144*0.0816485+0.25417)*1000, about 12011mV.
		Float fBattery = ((iBatteryVolts * 0.0816485F) + 0.25417F)*1000F;

		return fBattery.intValue();
	}

	@Override
	public final synchronized Object[] getCalibrationAllEpisode()throws InstrCommException{
		ArrayList<Object> History = new ArrayList<Object>();
		String rtnstr;
		int value_len = 1;
		int ndxCalibrationEvent = 0;
		while (true){	
			try {
				rtnstr = commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(ndxCalibrationEvent, 2), "00");
			} catch (InstrCommException e) {
				LOG.error("YUCK - problem here " + e.getMessage());
				throw new InstrCommException("No idea...");
			} catch (RBRIllegalArgumentException e) {
				LOG.error("Code fault");
				throw new InstrCommException("Code fault");
			}
			// Characters 7..8 of the reply hold a hex length. Subtracting one means a value of 1
			// or less is read as an empty record, and that ends the scan.
			int time_len = (int) (RBRUtilities.hexToInt(rtnstr.substring(7, 9), 2) - 1);
			LOG.debug("Timelen: " + time_len);
			if(time_len > 0){
				double[]tmpDoubleArray = null;
				// Slot 0 holds the time stamp and slot i+1 holds channel i's calibration. A
				// channel not filled in stays null.
				Object[]calibrationEvent = new Object[channels.length +1];
				rtnstr = commandhandler.send_ACK_OK_get();
				// pick out the calibration time stamp
				try {
					calibrationEvent[0] = RBRUtilities.convertRBRStringToDate(rtnstr.substring(3, 15), true);
				} catch (RBRIllegalArgumentException e) {
					throw new InstrCommException(e.getMessage());
				}
				commandhandler.send_ACK_OK_get();
				commandhandler.send_ACK_OK_put();
				for(int channelIndex = 0; channelIndex < channels.length; channelIndex++) {
					LOG.debug("	**Adding channel " + channelIndex);
					try {
						rtnstr = commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(ndxCalibrationEvent, 2),
								RBRUtilities.toHexStringLSFirstLeadingZeros(channelIndex + 1, 1));
					} catch (RBRIllegalArgumentException e) {
						throw new InstrCommException(e.getMessage());
					}
					value_len = (int) (RBRUtilities.hexToInt(rtnstr.substring(7,9),2)-1);
					// If value_len <= 0 then this channel is not calibrated 
					if(value_len<=0)
						break;
					int index;
					if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
						tmpDoubleArray = new double[8];
						index = 4;
					} else {
						tmpDoubleArray = new double[4];
						index = 8;
					}
					for(int half = 0; half < 2; half++){
						char[]calCoeffsPack = commandhandler.sendAndReceiveFixedLengthRBR(
								(RBRCommandHandler.ACK).toString(),
								350, //minDelayBetweenCharacters, 
								16, //maxLengthOfData,
								1   //minimumLengthOfData
								).toCharArray();
						if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
							// With index 4, a 16-byte pack holds 4 floats, so two packs fill the
							// 8-slot Rinko array. With index 8, a pack holds 2 doubles, so two
							// packs fill the 4-slot generic array.
							for(int valueIndex = 0; valueIndex < (16/index); valueIndex++ ){

								int word = 0;
								// Seeding the word with the sign-extended first byte is harmless:
								// every shift that follows pushes it out, so only the low 32 bits
								// (8 for the long path) from the packed bytes remain.
								word = (byte)calCoeffsPack[valueIndex*index];
								// Bytes are assembled from the highest offset down, so the pack is
								// little-endian. Example: bytes 00 00 80 3F at offsets 0..3 give
								// word 0x3F800000, which is 1.0f.
								for(int byteIndex = index - 1; byteIndex >= 0 ; byteIndex--){
									word = (word << 8) | (0xff & (byte)calCoeffsPack[valueIndex*index + byteIndex]);
								}	
								// The slot is half*16/index + valueIndex. For Rinko, half 1 and
								// value 2 give 1*16/4+2 = 6. For a generic channel, half 1 and
								// value 1 give 1*16/8+1 = 3.
								tmpDoubleArray[half*16/index + valueIndex] = (Float.valueOf(Float.intBitsToFloat(word))).doubleValue();
							}
						} else{
							for(int valueIndex = 0; valueIndex < (16/index); valueIndex++ ){

								long word = 0;
								word = (byte)calCoeffsPack[valueIndex*index];
								for(int byteIndex = index - 1; byteIndex >= 0 ; byteIndex--){
									word = (word << 8) | (0xff & (byte)calCoeffsPack[valueIndex*index + byteIndex]);
								}
								tmpDoubleArray[half*16/index + valueIndex] = Double.longBitsToDouble(word );
							}
						}
					}
					commandhandler.send_ACK_OK_get();
					commandhandler.send_ACK_OK_put();
					// Store coefficients for the current channel
					if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
						calibrationEvent[channelIndex+1] = new RinkoDisolvedOxygenCalibration(tmpDoubleArray);
					}else{

						calibrationEvent[channelIndex+1] = new GenericCalibration(tmpDoubleArray);
					}
				}
				History.add(calibrationEvent);
				LOG.debug("	**Added calibration event " + ndxCalibrationEvent);

			} else {
				break;
			}
			ndxCalibrationEvent++;
		}
		// The final put is best-effort. Any failure is swallowed so the history already read is
		// still returned.
		try {
			commandhandler.send_ACK_OK_put();
		} catch (Exception e) {}
		return History.toArray();
	}

	@Override
	public synchronized ICalibration[] getCalibrationCoefficients() throws InstrCommException{
		// Outside factory mode the cached coefficients are reused. A clone is returned so callers
		// cannot replace entries in the cache.
		if(calibration != null && !isFactoryMode){		
			return calibration.clone();
		}
		String tmp = commandhandler.command_V("0000", "00");
		Integer len = (int) (RBRUtilities.hexToInt(tmp.substring(7, 9), 2) - 1);
		if(len.intValue()>0){
			tmp = commandhandler.send_ACK_OK_get();
			if(tmp.substring(0, 3).equalsIgnoreCase("CAL")){ // A CAL prefix marks the calibration time stamp
				// The latest calibration date is only recorded the first time; later reads keep
				// the first value.
				if(mostRecentCalDate == 0){
					try {
						mostRecentCalDate = (RBRUtilities.convertRBRStringToDate(tmp.substring(3,15), true));
					} catch (RBRIllegalArgumentException e) {
						LOG.error(e.getMessage());
					}
				}
				commandhandler.send_ACK_OK_singlecharacter();
				commandhandler.send_ACK_OK_put();
				iscalibrated = true;
			}else{
				commandhandler.send_ACK_OK_singlecharacter();
				commandhandler.send_ACK_OK_put();
				iscalibrated = false;
			}
		}else{
			iscalibrated = false;
		}
		double[] tempcoefficients = null;
		Integer index;
		// The cache is rebuilt from scratch on each read, so entries from an earlier read cannot
		// survive.
		calibration = new ICalibration[numberOfChannels];
		StringBuffer strbuf = new StringBuffer();
		// This loop bounds itself by numberOfChannels but indexes channels. The two must agree in
		// length or the array access fails.
		for(int channelIndex = 0; channelIndex < numberOfChannels; channelIndex++){
			if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
				tempcoefficients = new double[8];
				index = 4;
			} else {
				tempcoefficients = new double[4];
				index = 8;
			}
			// Without a CAL stamp every channel gets default coefficients and the instrument is
			// not queried per channel.
			if(iscalibrated){ // We had a CAL time stamp
				tmp = null; len = null;
				try {
					tmp = commandhandler.command_V("0000", RBRUtilities.toHexStringLSFirstLeadingZeros(channelIndex + 1, 1));
				} catch (RBRIllegalArgumentException e) {
					throw new InstrCommException(e.getMessage());
				}
				len = (int) (RBRUtilities.hexToInt(tmp.substring(7, 9), 2) - 1);
				if(len.intValue()>0){
					// Read the coefficients in two 16-byte packs
					for(int half = 0; half < 2; half++){
						char[]calcoefs = commandhandler.sendAndReceiveFixedLengthRBR(
								(RBRCommandHandler.ACK).toString(),
								1000, //minDelayBetweenCharacters, 
								16, //maxLengthOfData,
								1   //minimumLengthOfData
								).toCharArray();
						strbuf.append(calcoefs);
						LOG.info("Length of calcoefs: " + calcoefs.length);
						/*
						 * Rinko dissolved oxygen coefficients are stored as floats
						 */
						if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
							for(int valueIndex = 0; valueIndex < (16/index.intValue()); valueIndex++ ){

								int word = 0;
								word = (byte)calcoefs[valueIndex*index.intValue()];
								for(int byteIndex = index - 1; byteIndex >= 0 ; byteIndex--){

									word = (word << 8) | (0xff & (byte)calcoefs[valueIndex*index.intValue() + byteIndex]);
								}	
								Float floatValue = Float.intBitsToFloat(word);
								// Going through the float's decimal string gives a double such as
								// 0.1 rather than the exact binary widening 0.10000000149011612.
								BigDecimal formatedFloat = new BigDecimal(floatValue.toString());
								tempcoefficients[half*16/index.intValue() + valueIndex] = formatedFloat.doubleValue();
							}
						} else { 

							for(int valueIndex = 0; valueIndex < (16/index); valueIndex++ ){

								long word = 0;
								word = (byte)calcoefs[valueIndex*index];
								for(int byteIndex = index - 1; byteIndex >= 0 ; byteIndex--){

									word = (word << 8) | (0xff & (byte)calcoefs[valueIndex*index + byteIndex]);
								}
								tempcoefficients[half*16/index + valueIndex] = Double.longBitsToDouble(word );
							}
						}
					}
					commandhandler.send_ACK_OK_singlecharacter();
					commandhandler.send_ACK_OK_put();
					// Store coefficients for the current channel
					if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
						calibration[channelIndex] = new RinkoDisolvedOxygenCalibration(tempcoefficients);
					}
					else{
						calibration[channelIndex] = new GenericCalibration(tempcoefficients);	
					}
				} else { // Use factory defaults.

					LOG.warn("INSTRUMENT NOT CALIBRATED - Using default calibration coefficients");
					if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
						calibration[channelIndex] = new RinkoDisolvedOxygenCalibration(getDefaultCalibrationCoefficients(channelIndex));
					}
					else{
						calibration[channelIndex] = new GenericCalibration(getDefaultCalibrationCoefficients(channelIndex));	
					}
					// Only a put is sent here, because no coefficient packs were read for this
					// channel.
					commandhandler.send_ACK_OK_put();

				}	
			} else { // Use factory defaults. Instrument is not calibrated
				LOG.warn("INSTRUMENT NOT CALIBRATED - Using default calibration coefficients");
				if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
					calibration[channelIndex] = new RinkoDisolvedOxygenCalibration(getDefaultCalibrationCoefficients(channelIndex));
				}
				else{
					calibration[channelIndex] = new GenericCalibration(getDefaultCalibrationCoefficients(channelIndex));	
				}
			}
		} // END channels for
		return calibration.clone();
	}

	@Override
	public final synchronized Object[] getCalibrationEpisode(Integer episode) throws InstrCommException, InstrCalibrationEpisodeDoesNoteExistException{
		int value_len = 1;
		double[]tmpDoubleArray = null;
		Object[]calibrationEvent = new Object[channels.length +1];
		int len = 0;
		String rtnstr = null;
		try {
			String str = RBRUtilities.toHexStringLSFirstLeadingZeros(episode.intValue(), 2);
			rtnstr = commandhandler.command_V(str, "00");
			len = (int) (RBRUtilities.hexToInt(rtnstr.substring(7, 9), 2) - 1);
		} catch (InstrCommException e) {
			LOG.error("YUCK - problem here " + e.getMessage());
			throw new InstrCommException("No idea...");
		} catch (RBRIllegalArgumentException e) {
			LOG.error("Code fault");
			throw new InstrCommException("Code fault");
		}
		// The put closes the exchange before the exception reaches the caller.
		if(len <= 0){
			commandhandler.send_ACK_OK_put();
			throw new InstrCalibrationEpisodeDoesNoteExistException();
		}
		rtnstr = commandhandler.send_ACK_OK_get();
		// pick out the calibration time stamp
		try {
			calibrationEvent[0] = (RBRUtilities.convertRBRStringToDate(rtnstr.substring(3, 15), true));
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException(e.getMessage());
		}				
		commandhandler.send_ACK_OK_singlecharacter();
		commandhandler.send_ACK_OK_put();
		for(int channelIndex = 0; channelIndex < channels.length; channelIndex++) {
			LOG.debug("	**Adding channel " + channelIndex);

			try {
				rtnstr = commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(episode.intValue(), 2),
						RBRUtilities.toHexStringLSFirstLeadingZeros(channelIndex + 1, 1));
			} catch (RBRIllegalArgumentException e) {
				throw new InstrCommException(e.getMessage());
			}
			value_len = (int) (RBRUtilities.hexToInt(rtnstr.substring(7,9),2)-1);
			// If value_len <= 0 then this channel is not calibrated 
			if(value_len<=0)
				break;

			Integer index;
			if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
				tmpDoubleArray = new double[8];
				index = 4;
			} else {
				tmpDoubleArray = new double[4];
				index = 8;
			}
			for(int half = 0; half < 2; half++){
				char[]calCoeffsPack = commandhandler.sendAndReceiveFixedLengthRBR(
						(RBRCommandHandler.ACK).toString(),
						350, //minDelayBetweenCharacters, 
						16, //maxLengthOfData,
						1   //minimumLengthOfData
						).toCharArray();
				if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
					for(int valueIndex = 0; valueIndex < (16/index.intValue()); valueIndex++ ){

						int word = 0;
						word = (byte)calCoeffsPack[valueIndex*index.intValue()];
						for(int byteIndex = index - 1; byteIndex >= 0 ; byteIndex--){
							word = (word << 8) | (0xff & (byte)calCoeffsPack[valueIndex*index.intValue() + byteIndex]);
						}	
						Float floatValue = Float.intBitsToFloat(word);
						BigDecimal formatedFloat = new BigDecimal(floatValue.toString());
						tmpDoubleArray[half*16/index.intValue() + valueIndex] = formatedFloat.doubleValue();
					}
				} else{
					for(int valueIndex = 0; valueIndex < (16/index); valueIndex++ ){

						long word = 0;
						word = (byte)calCoeffsPack[valueIndex*index];
						for(int byteIndex = index - 1; byteIndex >= 0 ; byteIndex--){
							word = (word << 8) | (0xff & (byte)calCoeffsPack[valueIndex*index + byteIndex]);
						}
						tmpDoubleArray[half*16/index + valueIndex] = Double.longBitsToDouble(word );
					}
				}
			}
			commandhandler.send_ACK_OK_singlecharacter();
			commandhandler.send_ACK_OK_put();
			// Store coefficients for the current channel
			if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
				calibrationEvent[channelIndex+1] = new RinkoDisolvedOxygenCalibration(tmpDoubleArray);
			}else{

				calibrationEvent[channelIndex+1] = new GenericCalibration(tmpDoubleArray);
			}
		}
		return calibrationEvent;

	}

	public final synchronized ICalibration getCalibrationEpisode(Integer episode, Integer channel) throws InstrCommException{
		int value_len = 1;
		double[]tmpDoubleArray = null;
		String rtnstr = null;
		try {
			rtnstr = commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(episode.intValue(), 2),
					RBRUtilities.toHexStringLSFirstLeadingZeros(channel + 1, 1));
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException(e.getMessage());
		}
		value_len = (int) (RBRUtilities.hexToInt(rtnstr.substring(7,9),2)-1);
		// If value_len <= 0 then this channel is not calibrated 
		if(value_len<=0){
			commandhandler.send_ACK_OK_put();
			return null;
		}
		
		Integer index;
		// The channel is used as an array index, so it must lie within channels.
		if(channels[channel].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
			tmpDoubleArray = new double[8];
			index = 4;
		} else {
			tmpDoubleArray = new double[4];
			index = 8;
		}
		for(int half = 0; half < 2; half++){
			char[]calCoeffsPack = commandhandler.sendAndReceiveFixedLengthRBR(
					(RBRCommandHandler.ACK).toString(),
					350, //minDelayBetweenCharacters, 
					16, //maxLengthOfData,
					1   //minimumLengthOfData
					).toCharArray();
			if(channels[channel].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
				for(int valueIndex = 0; valueIndex < (16/index.intValue()); valueIndex++ ){

					int word = 0;
					word = (byte)calCoeffsPack[valueIndex*index.intValue()];
					for(int byteIndex = index - 1; byteIndex >= 0 ; byteIndex--){
						word = (word << 8) | (0xff & (byte)calCoeffsPack[valueIndex*index.intValue() + byteIndex]);
					}	
					Float floatValue = Float.intBitsToFloat(word);
					BigDecimal formatedFloat = new BigDecimal(floatValue.toString());
					tmpDoubleArray[half*16/index.intValue() + valueIndex] = formatedFloat.doubleValue();
				}
			} else{
				for(int valueIndex = 0; valueIndex < (16/index); valueIndex++ ){

					long word = 0;
					word = (byte)calCoeffsPack[valueIndex*index];
					for(int byteIndex = index - 1; byteIndex >= 0 ; byteIndex--){
						word = (word << 8) | (0xff & (byte)calCoeffsPack[valueIndex*index + byteIndex]);
					}
					tmpDoubleArray[half*16/index + valueIndex] = Double.longBitsToDouble(word );
				}
			}
		}	
		commandhandler.send_ACK_OK_singlecharacter();
		commandhandler.send_ACK_OK_put();

		// Store coefficients for the current channel
		if(channels[channel].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
			return new RinkoDisolvedOxygenCalibration(tmpDoubleArray);
		}else{
			return new GenericCalibration(tmpDoubleArray);
		}
	}

	
	public final synchronized long getCalibrationEpisodeTime(Integer episode) throws InstrCommException, InstrCalibrationEpisodeDoesNoteExistException{
		int len = 0;
		String rtnstr = null;
		LOG.info("Reading episode time for episode: "+episode);
		try {
			String str = RBRUtilities.toHexStringLSFirstLeadingZeros(episode.intValue(), 2);
			rtnstr = commandhandler.command_V(str, "00");
			len = (int) (RBRUtilities.hexToInt(rtnstr.substring(7, 9), 2) - 1);
		} catch (InstrCommException e) {
			LOG.error("YUCK - problem here " + e.getMessage());
			throw new InstrCommException("No idea...");
		} catch (RBRIllegalArgumentException e) {
			LOG.error("Code fault");
			throw new InstrCommException("Code fault");
		}catch(Exception e){
			LOG.error(e.getMessage());
			throw new InstrCommException(e.getMessage());
		}
		if (len <= 0) {
			commandhandler.send_ACK_OK_put();
			LOG.error("Calibration episode does not exist");
			throw new InstrCalibrationEpisodeDoesNoteExistException();
		}
		rtnstr = commandhandler.send_ACK_OK_get();
		try {
			// A NACK ends the exchange after the stamp line, so the rest of the record is never
			// read.
			commandhandler.send_NACK_put();
			// The date is parsed from characters 3..14 of the reply, which is assumed to start
			// with a three-letter tag.
			return (RBRUtilities.convertRBRStringToDate(rtnstr.substring(3,15), true));
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException(e.getMessage());
		}		
	}


	@Override
	public IOProgressEventType getCalibrationExpiryCheckProgress() {
		return calibrationExpiryCheckProgress;
	}
	
	@Override
	public final synchronized Integer getCalibrationHistoryNumberOfEpisodes() throws InstrCommException
	{
		// Episodes are probed in order until the first empty record. The index is sent as two
		// bytes, so 65535 is the highest that can be probed.
		int i=0;
		do{
			int len = 0;
			String rtnstr=null;
			try {
				// Read the calibration event
				String str = RBRUtilities.toHexStringLSFirstLeadingZeros(i, 2);
				rtnstr = commandhandler.command_V(str, "00");
				len = (int) (RBRUtilities.hexToInt(rtnstr.substring(7, 9), 2) - 1);
			} catch (InstrCommException e) {
				LOG.error("YUCK - problem here " + e.getMessage());
				throw new InstrCommException("No idea...");
			} catch (RBRIllegalArgumentException e) {
				LOG.error("Code fault");
				throw new InstrCommException("Code fault");
			}
			if(len > 0){ // If data exists
				rtnstr = commandhandler.send_ACK_OK_get();
				// pick out the calibration time stamp
				try {
					// Every count adds the stamps again, so repeated calls accumulate duplicate
					// entries in this list.
					CalHistoryTimeStamp.add(Long.valueOf(RBRUtilities.convertRBRStringToDate(rtnstr.substring(3,15), true)));
				} catch (RBRIllegalArgumentException e) {
					throw new InstrCommException(e.getMessage());
				}				
				commandhandler.send_ACK_OK_get();
				commandhandler.send_ACK_OK_put();
			} else { // No more entries
				LOG.debug("Found " + i + " history etries.");
				return Integer.valueOf(i);
			}
		}while(++i<=65535);
		throw new InstrCommException("Max number of calibration history entries reached.");
	}

	@Override
	public String getChannelPolarity(Integer channel) {
		return null;
	}

    @Override
	public Double[] getCondCorrCoefficients() throws InstrCommException, InstrCapabilityUnsupportedException {
        // The spare storage area exists only from protocol level 8 on. The capabilities table must
        // already be loaded, or this dereference fails.
        if (this.capabilities[Caps.RSCOMM.Address()] < 8) {
            throw new InstrCapabilityUnsupportedException("Instrument does not support a spare storage area for cond corr coeffs.");
        }
        char[] cCoefs = null;
        Double[] dCoefs = new Double[4];
        try {
            cCoefs = this.commandhandler.command_R_CharArray("0600");
        }
        catch (InstrCommNullReturnException e) {
            // Only a micro-salinometer accepts an empty coefficient area and gets four zeros.
            // Every other model reports it as an unsupported capability.
            if (this.isMicroSalinometer()) {
                LOG.error("No cond cor coefficients found. Returning zeros..");
                return new Double[]{0.0, 0.0, 0.0, 0.0};
            }
            throw new InstrCapabilityUnsupportedException("Instrument supports spare storage area, but cond corr coeffs are not found within.");
        }
        catch (InstrCommException e) {
            throw e;
        }
        // Each coefficient is a double stored as 8 bytes, least significant byte first
        int coefIndex = 0;
        while (coefIndex < 4) {
            long bits = 0L;
            // Seeds the high bits with the byte at offset +1 of this coefficient's slot. The loop
            // then shifts all 64 bits out past the top, so this seed never reaches the result.
            bits = (byte) cCoefs[coefIndex * 8 + 1];
            int byteIndex = 7;
            // Walks bytes 8 down to 1 of the slot, shifting each into the low end. This makes byte
            // 8 the most significant and byte 1 the least, so the coefficient at index k reads
            // chars k*8+1 through k*8+8. A reply shorter than 33 chars throws
            // ArrayIndexOutOfBoundsException.
            while (byteIndex >= 0) {
                bits = bits << 8;
                // The mask keeps a sign-extended byte from setting all the high bits. For example,
                // 0xFF becomes 0x00000000000000FF, not -1.
                bits |= (long)(255 & (byte) cCoefs[coefIndex * 8 + byteIndex + 1]);
                --byteIndex;
            }
            dCoefs[coefIndex] = Double.longBitsToDouble(bits);
            ++coefIndex;
        }
        return dCoefs;
    }

    @Override
	public final Integer getConnectionSpeed() {
        Integer baud = null;
        // Over a network link the transport's own baud is not the instrument's, so the factory
        // default is read from the instrument instead. If that read fails, the transport value is
        // used as a fallback.
        if (this.capabilities != null && this.capabilities[Caps.RSCOMM.Address()] != null && this.isConnectedViaNetwork.booleanValue()) {
            try {
                baud = this.getFactoryDefaultConnectionSpeed().getBaud();
            }
            catch (InstrCommException e) {
                LOG.error(e.getMessage());
                baud = this.transport.getBaud();
            }
        } else {
            baud = this.transport.getBaud();
        }
        return baud;
    }

    @Override
	public String getContainerKey() {
        return this.containerKey;
    }

    @Override
	public final synchronized double[] getDefaultCalibrationCoefficients(int index) {
        try {
            String channel = this.channels[index];
            LOG.error(channel);
            // Optode oxygen channels pick a coefficient set based on the firmware of the module at
            // this channel's address. Newer firmware uses the suffixed key. If no module matches,
            // OTHERS is returned.
            if ((channel.equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT.getKey()) || channel.equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey())) && this.modules.size() > 0) {
                InstrEquippedModuleInfo module;
                int i = 0;
                while (i < this.modules.size()) {
                    module = this.modules.get(i);
                    Integer address = (int) this.channelAddress[index];
                    if (module.getAddress() == address.intValue()) {
                        if (!module.getFirmwareVersion().isOlderThan(Version.OPTODE_DEFAULT_CALIBRATION_COEFFICIENT_VERSION_SWITCH)) {
                            return DefaultCalibrationCoefficients.coeffsOfSuffix(channel + Version.OPTODE_DEFAULT_CALIBRATION_COEFFICIENT_VERSION_SWITCH);
                        }
                        return DefaultCalibrationCoefficients.coeffsOfSuffix(channel);
                    }
                    ++i;
                }
                return DefaultCalibrationCoefficients.OTHERS.getCoefficients();
            }
            return DefaultCalibrationCoefficients.coeffsOfSuffix(channel);
        }
        catch (Exception e) {
            return DefaultCalibrationCoefficients.OTHERS.getCoefficients();
        }
    }

	public final String getDNSSDResource() {
        return "_rbrinstrument._tcp";
    }

    @Override
	public final synchronized double getDownloadProgress() throws InstrCommException {
        return this.downloadThread.getDownloadProgress();
    }

    @Override
	public final synchronized Integer getDownloadSecondsRemaining() throws InstrCommException {
        return this.downloadThread.reportDownloadSecondsRemaining();
    }

    @Override
	public final synchronized Baudrates getFactoryDefaultConnectionSpeed() throws InstrCommException {
        Baudrates baud = null;
        char[] chars = null;
        try {
            chars = this.commandhandler.command_R_CharArray("0300");
        }
        catch (InstrCommException e) {
            throw e;
        }
        try {
            // The first byte of register 0300 encodes the factory baud as one hex digit. If the
            // value cannot be mapped, the method returns null.
            String str = RBRUtilities.toHexStringLeadingZeros(chars[0], 1);
            baud = Baudrates.hexStringToBaudrate(str);
        }
        catch (RBRIllegalArgumentException e) {
            e.printStackTrace();
        }
        return baud;
    }

    @Override
	public final String getFirmwareString() {
        return this.firmwareString;
    }

    @Override
	public final FirmwareVersion getFirmwareVersion() {
        return this.firmwareVersion;
    }

    @Override
	public String getFrontEndCard(int moduleAddress) throws InstrCommNullReturnException {
        String response = this.commandhandler.internalBusCommand_SendModuleInfo(moduleAddress);
        InstrEquippedModuleInfo moduleInfo = null;
        if (response != null) {
            try {
                moduleInfo = new InstrEquippedModuleInfo(moduleAddress, response.toCharArray());
                LOG.error("FOUND: " + response + " - " + moduleInfo.getAddress() + "  " + moduleInfo.getType() + "   " + moduleInfo.getFirmwareVersion());
            }
            catch (RBRIllegalArgumentException e) {
                LOG.error(e.getMessage(), e);
                return "";
            }
        } else {
            throw new InstrCommNullReturnException("No card present at address");
        }
        return moduleInfo.getKey();
    }

    @Override
	public final synchronized Integer getHighRateSamplingFrequency() throws InstrCapabilityUnsupportedException, InstrCommException {
        if (!this.hasAveraging()) {
            LOG.debug("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
            throw new InstrCapabilityUnsupportedException(Caps.BURST.Alias());
        }
        // Families are told apart from the WAVES and HI_RATE capabilities, checked in this order.
        // The last branch is reached only when WAVES is 0 and HI_RATE is 0 — but the first branch
        // already caught WAVES==0 with HI_RATE>0, so only unexpected combinations reach the final
        // throw.
        if (this.capabilities[Caps.WAVES.Address()] == 0 && this.capabilities[Caps.HI_RATE.Address()] > 0) {
            LOG.debug("This is a TGR family instrument. Its High Rate Sampling Frequency for averaging is fixed to 4Hz");
            return 4;
        }
        if (this.capabilities[Caps.WAVES.Address()] > 0 && this.capabilities[Caps.HI_RATE.Address()] > 0) {
            Integer hr = null;
            String msg = null;
            try {
                LOG.error("** this will be slow...");
                msg = this.commandhandler.command_I5();
                hr = RBRUtilities.hexStringLSFirstToInteger(msg, "RAT\r\n");
            }
            catch (RBRIllegalArgumentException e) {
                throw new InstrCommException("Cannot identify instrument class");
            }
            LOG.debug("This is a TWR family instrument: HR = " + hr + " (msg = " + msg + ")");
            // A reported rate of zero is replaced with the 4 Hz default, so callers never divide
            // by zero.
            if (hr == 0) {
                LOG.error("HR was reported as ZERO ******** - returning 4 instead");
                hr = 4;
            }
            return hr;
        }
        if (this.capabilities[Caps.HI_RATE.Address()] == 0) {
            LOG.debug("This is a XR family instrument: HR = 6");
            return 6;
        }
        LOG.error("Cannot identify instrument class");
        throw new InstrCommException("Error: Cannot identify instrument class.");
    }

    @Override
	public Integer[] getInstrumentAttachedModules() throws RBRIllegalArgumentException, InstrCommException {
        LOG.error("BROKEN THIS CODE WHILE REFACTORING");
        return null;
    }

    @Override
	public final char[] getInstrumentChannelAddresses() {
        // Returns copies so that callers cannot change the instrument's channel tables.
        return this.channelAddress.clone();
    }

    @Override
	public final Object[] getInstrumentChannels() {
        return this.channels.clone();
    }

    @Override
	public String getInstrumentIDString() throws InstrCommException {
        // The ID string is read from the instrument once and cached for later calls.
        if (this.instrumentIDString == null) {
            this.instrumentIDString = this.readIDString();
        }
        return this.instrumentIDString;
    }

    @Override
	public final String getInstrumentName() {
        return String.valueOf(this.model) + " " + this.serialID.toString();
    }

    @Override
	public final Integer getInstrumentSampleConversionDelay() {
        return this.instrSampleConversionDelay;
    }

    @Override
	public final Integer getInstrumentSampleLatency() {
        return this.instrSampleLatency;
    }

    @Override
	public final synchronized RBRInstrumentState getInstrumentState() throws InstrCommException {
        short hexvalue = this.getInstrumentStateValue();
        return RBRInstrumentState.hexToState(hexvalue);
    }

    @Override
	public final synchronized String getInstrumentStateString() throws InstrCommException {
        try {
            if (this.isSupported()) {
                if (!this.enablingLogger) {
                    this.state = RBRUtilities.stateStringToShortArgument(this.commandhandler.command_T());
                } else {
                    // Reuses the same fixed 7F status so that getInstrumentStateValue and this
                    // method report the same state while the logger is being enabled.
                    this.state = RBRUtilities.stateStringToShortArgument("Logger status 7F\r\n");
                }
            } else {
                this.state = 1025;
            }
            return RBRInstrumentState.toRBRStateToString(this.state);
        }
        catch (RBRIllegalArgumentException e) {
            throw new InstrCommException("Garbled response from instrument: " + this.state);
        }
    }

    @Override
	public final synchronized Short getInstrumentStateValue() throws InstrCommException {
        try {
            String state = this.commandhandler.command_T();
            if (this.isSupported()) {
                // While the logger is being enabled, a "7F" status is reported whatever the
                // instrument says. When the real reply differs from 7F, erasing is treated as
                // finished.
                if (this.enablingLogger) {
                    if (!state.equals("Logger status 7F\r\n")) {
                        this.finishedErasingMemory = true;
                        state = "Logger status 7F\r\n";
                    } else {
                        this.finishedErasingMemory = false;
                    }
                }
                return RBRUtilities.stateStringToShortArgument(state);
            }
        }
        catch (RBRIllegalArgumentException e) {
            throw new InstrCommException("Garbled response from instrument: " + this.state);
        }
        catch (InstrCommException e) {
            throw e;
        }
        // This code is returned for instruments this class does not support.
        // getInstrumentStateString uses the same value, so both methods agree.
        return 1025;
    }

    @Override
	public final long getLastHeardFrom() {
        return this.transport.getLastHeardFrom();
    }

    @Override
	public final long getLastSpokenTo() {
        return this.transport.getLastSpokenTo();
    }

    @Override
	public final synchronized long getLoggingEndTime() throws InstrCommException {
        String instrString = null;
        try {
            instrString = this.commandhandler.command_E();
            return RBRUtilities.convertRBRStringToDate(instrString, false);
        }
        catch (RBRIllegalArgumentException e) {
            throw new InstrCommException("Garbled response from instrument: " + instrString);
        }
    }

    @Override
	public final synchronized Integer getLoggingSamplingPeriod() throws InstrCommException {
        String instrString = null;
        try {
            instrString = this.commandhandler.command_C();
            this.instrSamplePeriod = RBRUtilities.convertRBRSampleRateStringtoDate(instrString);
            return this.instrSamplePeriod;
        }
        catch (RBRIllegalArgumentException e) {
            throw new InstrCommException("Garbled response from instrument: " + instrString);
        }
    }

    @Override
	public final synchronized long getLoggingStartTime() throws InstrCommException {
        String instrString = null;
        try {
            instrString = this.commandhandler.command_D();
            return RBRUtilities.convertRBRStringToDate(instrString, false);
        }
        catch (RBRIllegalArgumentException e) {
            throw new InstrCommException("Garbled response: " + instrString);
        }
    }

    @Override
	public final Integer getMemoryCapacity() {
        Integer value = null;
        try {
            // Any failure, such as capabilities not being loaded yet, is logged and gives null
            // instead of throwing.
            value = Caps.MemoryCapacity(this.capabilities) - this.getMemoryHeaderLength();
        }
        catch (Exception e) {
            LOG.error(e.getMessage());
        }
        return value;
    }

    @Override
	public final Integer getMemoryFree() throws InstrCommException {
        // This subtracts Integer values, so it throws NullPointerException if getMemoryCapacity
        // failed and returned null.
        return this.getMemoryCapacity() - this.getMemoryUsed();
    }

    @Override
	public final Integer getMemoryHeaderLength() {
        int headerlen = this.capabilities[Caps.HEADERBYTES.Address()];
        return headerlen;
    }

    @Override
	public final synchronized Integer getMemorySamplesStored() throws InstrCommException {
        StackTraceElement[] e = new Exception().getStackTrace();
        LOG.debug("Called by: " + e[1].getMethodName());
        Integer num = 0;
        try {
            // The sample count is the bytes used, less the header, divided by three bytes per
            // channel per sample. For example, 1000 bytes after the header with 4 channels gives
            // 1000/12 = 83; integer division drops the partial sample.
            num = (RBRUtilities.hexStringLSFirstToInteger(this.commandhandler.command_G(), "CDP\r\n") - this.capabilities[Caps.HEADERBYTES.Address()]) / (3 * this.channels.length);
        }
        catch (RBRIllegalArgumentException e1) {
            throw new InstrCommException(e1.getMessage());
        }
        LOG.debug("Number of samples in memory: " + num);
        return num;
    }

    @Override
	public final String getMemoryType() {
        return Caps.MemoryType(this.capabilities);
    }

    @Override
	public final synchronized Integer getMemoryUsed() throws InstrCommException {
        try {
            int used = RBRUtilities.hexStringLSFirstToInteger(this.commandhandler.command_G(), "CDP\r\n") - this.capabilities[Caps.HEADERBYTES.Address()];
            // The pointer can report less than the header length on an empty memory, so the result
            // is clamped at zero rather than returned negative.
            return used < 0 ? 0 : used;
        }
        catch (RBRIllegalArgumentException e) {
            throw new InstrCommException(e.getMessage());
        }
    }

    @Override
	public String getMetaTable() {
        return this.metaTable;
    }

    @Override
	public String getMetaTable(String channel) throws InstrCommException {
        String[] resultsArray = null;
        StringBuilder results = new StringBuilder();
        // The channel number is padded to two digits, so "3" is sent as "03".
        if (channel.length() < 2) {
            channel = "0" + channel;
        }
        resultsArray = this.commandhandler.command_IX04(channel);
        if (resultsArray != null) {
            if (resultsArray.length > 1) {
                String[] stringArray = resultsArray;
                int n = resultsArray.length;
                int n2 = 0;
                while (n2 < n) {
                    String element = stringArray[n2];
                    results.append(element).append("\r\n");
                    ++n2;
                }
                // Everything before the first '<' is dropped. If no '<' is present, the table
                // becomes empty.
                while (results.length() > 0 && results.charAt(0) != '<') {
                    results.deleteCharAt(0);
                }
                this.metaTable = results.toString();
                this.metaTableRetrievalStatusMessages.add(SUCCESS_TABLE_READ);
            } else {
                results.append(resultsArray[0]).append("\r\n");
                // The instrument sends two more bytes after a one-line empty reply. They are
                // consumed here so they do not corrupt the next command's reply.
                results.append(this.portIO.readFixedLength(2, 1500, true));
                this.metaTableRetrievalStatusMessages.add(EMPTY_TABLE_REPORTED);
                this.metaTable = "";
            }
        } else {
            String r = this.portIO.readFixedLength(2, 1500, true);
            if (r != null) {
                this.metaTableRetrievalStatusMessages.add(EMPTY_TABLE_REPORTED);
                results.append(EMPTY_TABLE_REPORTED);
            }
            LOG.error(EMPTY_TABLE_REPORTED);
        }
        // This is set on every path, including the empty-table paths, so a waiting thread is
        // always released.
        this.metatableActionComplete = true;
        return results.toString();
    }

    @Override
	public String getMetaTableStatus() {
        StringBuilder status = new StringBuilder();
        // "Retrieving" is added only when every metatable thread is absent, or is still running
        // and has posted nothing yet. Repeated calls during that window append it again.
        if ((this.retrieveMetaTableThread == null || this.retrieveMetaTableThread.isAlive() && this.metaTableRetrievalStatusMessages.isEmpty()) && (this.storeMetaTableThread == null || this.storeMetaTableThread.isAlive() && this.metaTableRetrievalStatusMessages.isEmpty()) && (this.configureMetaTableThread == null || this.configureMetaTableThread.isAlive() && this.metaTableRetrievalStatusMessages.isEmpty())) {
            this.metaTableRetrievalStatusMessages.add(RETRIEVING_TABLE);
        }
        int i = 0;
        while (i < this.metaTableRetrievalStatusMessages.size()) {
            status.append(this.metaTableRetrievalStatusMessages.get(i));
            status.append("\r\n");
            ++i;
        }
        return status.toString();
    }

    @Override
	public final Integer getMinimumIntegerSamplingPeriod() {
        return this.minimumIntegerSamplingPeriod;
    }

    @Override
	public Double getMinimumWinVersionRequired() throws InstrCapabilityUnsupportedException, InstrCommException {
        if (!this.hasMinimumWinVersionRequired()) {
            throw new InstrCapabilityUnsupportedException("Instrument does not support the feature: Minimum RBR Windows s/w Version Required ");
        }
        Double version = 0.0;
        String instrString = null;
        try {
            instrString = this.commandhandler.command_IW();
        }
        catch (InstrCommNullReturnException e) {
            throw new InstrCommException(e.toString());
        }
        catch (InstrCommNoAnswerException e) {
            throw new InstrCommException(e.toString());
        }
        catch (InstrCommUnknownCommandException e) {
            throw new InstrCommException(e.toString());
        }
        catch (InstrCommBusyException e) {
            throw new InstrCommException(e.toString());
        }
        catch (InstrCommIOException e) {
            throw new InstrCommException(e.toString());
        }
        // Expects a reply like "M.mm", where the digit at 0 is the major version and positions 2
        // to 3 are the minor version. For example, "1.05" gives 1.05.
        String subStrMajVer = instrString.substring(0, 1);
        String subStrMinVer = instrString.substring(2, 4);
        version = (double)Integer.parseInt(subStrMajVer) + (double)Integer.parseInt(subStrMinVer) / 100.0;
        return version;
    }

    @Override
	public final String getModel() {
        return this.model;
    }

    @Override
	public Integer getModemActiveLevel() {
        // Bit 0 of configuration byte 4 is the active level and bit 1 the inactive level. The
        // table must be loaded before either getter is called.
        return this.modem_configuration_table[4] & 1;
    }

    @Override
	public Integer getModemBackPorch() {
        // The delay is two bytes, high byte first as [3][2]. The raw count is multiplied by 5, so
        // bytes 0x01,0x00 give 256*5 = 1280.
        return ((short)this.modem_configuration_table[3] << 8 | (short)this.modem_configuration_table[2] & 255) * 5;
    }

    @Override
	public Integer getModemFrontPorch() {
        // This uses the same layout as the back porch, read from bytes [1][0]. The low byte is
        // masked so a char above 0x7F cannot sign-extend into the high byte.
        return ((short)this.modem_configuration_table[1] << 8 | (short)this.modem_configuration_table[0] & 255) * 5;
    }

    public Integer getModemInactiveLevel() {
        return (short)this.modem_configuration_table[4] >> 1 & 1;
    }

    /**
     * Only the first of the digits 4, 5, 6 or 7 found in the mode is considered. Every occurrence
     * of that digit is swapped with its pair (4 and 5, 6 and 7).
     */
    protected String getModifiedMode(String mode) {
        if (mode.contains((CharSequence)"4")) {
            mode = mode.replaceAll("4", "5");
        } else if (mode.contains((CharSequence)"5")) {
            mode = mode.replaceAll("5", "4");
        } else if (mode.contains((CharSequence)"6")) {
            mode = mode.replaceAll("6", "7");
        } else if (mode.contains((CharSequence)"7")) {
            mode = mode.replaceAll("7", "6");
        }
        return mode;
    }

    @Override
	public long getMostRecentCalibrationTime() {
        return this.mostRecentCalDate;
    }

    @Override
	public final Integer getNumberOfInstrumentChannels() {
        LOG.debug("Number of instrument channels: " + this.channels.length);
        return this.channels.length;
    }

	/**
	 * Returns the next, new (ie not read before) sample from logger.
	 */
	@Override
	public synchronized Object[] getSampleAllChannels()
			throws InstrCommException, InstrNotCalibratedException {

		// Unboxing throws a NullPointerException if calibration state was never set, so it must be
		// assigned before sampling.
		if (!iscalibrated) {
			throw new InstrNotCalibratedException();
		}

		// Slot 0 holds the timestamp and slots 1..n hold the channel values, so the array is one
		// longer than the channel list.
		Object[] data = new Object[1 + channels.length];
		String tmp = null;

		// Generate sample via command_F asking for raw or engineering samples
		if (isEngineeringUnitsOutputEnabled() == false) {
			char[] tmp_char = commandhandler.command_F00_raw(numberOfChannels);

			// The single-byte checksum is checked before any slicing, so a corrupt frame is
			// rejected before its date or channel bytes are read.
			if (!RBRUtilities.checksum_check_SingleByte(tmp_char)) {
				throw new InstrCommNullReturnException(
						"Could not parse returned streaming binary data");
			}
			int q;
			try {
				// Pull out date
				char[] datehex = RBRUtilities.getSubCharArray(tmp_char, 6, 12);
				// Chars 6 to 12 hold the binary timestamp. It is stored as a decimal string of
				// epoch millis, the same form as the engineering branch, so callers see one
				// format.
				data[0] = Long.valueOf(
						RBRUtilities.convertRBRBinaryDateToDate(datehex))
						.toString();
			} catch (RBRIllegalArgumentException e1) {
				LOG.warn("Had trouble parsing the date: " + e1.getMessage());
				throw new InstrCommNullReturnException(
						"Could not parse serial output");
			}

			// Parse data response: three bytes per channel
			for (int i = 0; i < numberOfChannels; i++) {
				// Each channel value is three bytes, most significant first, after the 12-char
				// header. For example bytes 0x01 0x02 0x03 give 0x010203 = 66051. Every char must
				// be 0..255 or the shifts overlap.
				q = (tmp_char[12 + i * 3] << 16) + (tmp_char[13 + i * 3] << 8)
						+ (tmp_char[14 + i * 3]);
				data[i + 1] = Integer.valueOf(q);
			}
		} else {
			tmp = commandhandler.command_F00_engineering();

			// Take sample, split it
			String[] str = tmp.split(" ");
			// The reply must have at least a leading token and a date token. Values start at
			// str[2], and a short line for a non-generic card still fails below on the index.
			if (str.length < 2) {
				throw new InstrCommException(String.format(Locale.ENGLISH,
						"Tried to parse %s as a fetched sample", tmp));
			}

			// Pull out date - read as local time
			try {
				data[0] = Long.valueOf(
						RBRUtilities.convertRBRStringToDate(str[1], false))
						.toString();
			} catch (RBRIllegalArgumentException e) {
				throw new InstrCommException(e.getMessage());
			}

			// Generic cards return their values merged into one string
			if (hasGenericCard) {
				StringBuilder dataString = new StringBuilder();
				// Generic card values after the date are joined with single spaces into slot 1.
				// Slots 2..n stay null and are then filled with " ".
				for (int i = 2; i < str.length; i++) {
					if (str[i] == null) {
						dataString.append(" ");
					} else {
						dataString.append(str[i]);
					}
					if (i + 1 < str.length) {
						dataString.append(" ");
					}
				}
				data[1] = dataString.toString();
				for (int i = 0; i < data.length; i++) {
					if (data[i] == null) {
						data[i] = " ";
					}
				}
			} else {
				// Otherwise store data - starting from str[2]
				for (int i = 1; i <= channels.length; i++) {
					// The channel at index i comes from token i+1, because tokens 0 and 1 are the
					// leading token and the date.
					data[i] = Double.valueOf(str[i + 1]);
				}
			}
		}

		// Cached only after a successful parse, so a failed fetch leaves the previous live reading
		// in place.
		lastlivereadingtimestamp = System.currentTimeMillis();
		lastlivereading = data;
		return data;
	}

	@Override
	public final String getSerialID() {
		return serialID;
	}

	public final synchronized Integer getSlowestChannelIndex()
			throws RBRIllegalArgumentException {
		int chIndex;

		// If global is null, assume channel 1 is slowest
		if (autoslowestchannelindex == null) {
			chIndex = 1;
		} else {
			chIndex = autoslowestchannelindex;
		}

		// If this logger has autoranging channels, use them to set sampling
		// rates instead. Special case: if we have none on auto gain,
		// return 1.
		if (hasAutoranging()) {
			int GCD = 0;
			int ConvDelay = getInstrumentSampleConversionDelay();

			// If the starting channel switches gain but is not in automatic variable-gain mode,
			// fall back to channel 1 before the scan.
			if (autoranginginfo[chIndex - 1].getSensorType() != AutoRangingInfo.SensorType.NON_SWITCHING
					&& autoranginginfo[chIndex - 1].getGainSwitchingMode() != AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
				chIndex = 1;
			}

			// Find channel with slowest sampling time in exising min period
			// calculation.
			for (int i = 0; i < channels.length; i++) {
				if (autoranginginfo[i].getSensorType() != AutoRangingInfo.SensorType.NON_SWITCHING
						&& autoranginginfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {

					// Get gain change delay
					try {
						GCD = AutorangingChannelLatency
								.getGainChangeDelay((channels[i])
										.toUpperCase(Locale.ENGLISH));
					} catch (RBRIllegalArgumentException e) {
						// An automatic gain channel with no known delay is an error, not a skip,
						// so the slowest channel is never understated.
						throw new RBRIllegalArgumentException(
								"Gain Change delay for autoraning channel "
										+ channels[i] + " not defined.");
					}

					// Each automatic gain channel costs 400 plus its gain change delay. The
					// channel with the largest cost above the conversion delay wins. For example,
					// a delay of 150 gives 550, which beats a conversion delay of 500.
					if (ConvDelay < (400 + GCD)) {
						ConvDelay = (400 + GCD);
						chIndex = i + 1;
					}
				}
			}
		}

		return chIndex;
	}

	/**
	 * Returns the last available streamed battery voltages if the date is null,
	 * or a differential buffer if a date is provided. ie a date of 'now' will
	 * return all new samples of the buffer (presumably an empty buffer).
	 */
	public final Object[] getStreamedBatteryVoltages(Long latestData) {
		// With no date, the whole buffer is returned. This copy is taken without holding the
		// buffer's lock.
		if (latestData == null) {
			LOG.debug("returning ENTIRE Battery Voltage Buffer");
			return streamingBatteryVoltageBuffer.toArray();
		}

		// guard against concurrent modifications of the FIFO
		synchronized (streamingBatteryVoltageBuffer) {
			ListIterator<Object[]> it = streamingBatteryVoltageBuffer
					.listIterator();
			int size = streamingBatteryVoltageBuffer.size();
			int index = size;
			// Entries are in time order with a Long timestamp in slot 0. The scan stops at the
			// first entry newer than latestData, and everything from there to the end is returned.
			while (it.hasNext()) {
				Long date = (Long) it.next()[0];
				if (date > latestData) {
					// previousIndex() is the index of the entry just read, i.e. the first new
					// one.
					index = it.previousIndex();
					break;
				}
			}
			// The index stays at size when no entry is newer, and that yields an empty array.
			if (index == size) {
				LOG.debug("no new battery volatges - returning nothing");
				return new Object[] {};
			} else {
				LOG.debug("returning date-limited buffer: " + latestData);
				return streamingBatteryVoltageBuffer.subList(index, size)
						.toArray();
			}
		}
	}

	@Override
	public final FixedLengthFIFO<Object[]> getStreamingBatteryVoltageBuffer() {
		return streamingBatteryVoltageBuffer;
	}

	@Override
	public final synchronized Integer getStreamingBaud()
			throws InstrCommException {
		// The rate is read from the instrument only when the cached value is null. It starts at
		// the default, so the query runs only after something clears it.
		if (streamingBaud == null) {
			streamingBaud = getStreamingBaud_internal();
		}
		return streamingBaud.getBaud();
	}

	protected final Baudrates getStreamingBaud_internal()
			throws InstrCommException {
		// Read IM and return
		String strRtBr = null;
		String subStrin;

		strRtBr = commandhandler.command_IM();

		// Now strip extra characters.
		subStrin = strRtBr.substring(0, 2);
		try {
			return Baudrates.hexStringToBaudrate(subStrin);
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException(e.getMessage());
		}
	}

	@Override
	public final FixedLengthFIFO<Object[]> getStreamingBuffer() {
		return streamingBuffer;
	}

	@Override
	public final FixedLengthFIFO<Object[]> getStreamingWaveBurstBuffer() {
		return streamingWaveBurstBuffer;
	}

	@Override
	public final synchronized Integer getThresholdingChannel()
			throws InstrCapabilityUnsupportedException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}
		// this should be modified of we ever support multiple channel
		return (Integer) thresholdingParameter.get(Thresholding.CHANNEL);
	}

	protected final synchronized Double getThresholdingHighLimit()
			throws InstrCapabilityUnsupportedException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}
		LOG.error("MISSING CODE!!");
		return 0.0;
	}

	@Override
	public final synchronized Long getThresholdingHysteresisDurationInSamples()
			throws InstrCommException, InstrCapabilityUnsupportedException,
			RBRIllegalArgumentException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}

		Long intHysteresisSampleCount = null;
		String instrResponse = commandhandler.command_IO();

		try {
			// The hysteresis count is hex with the least significant byte first, read from the IO
			// reply using the "HYS\r\n" marker.
			intHysteresisSampleCount = (long) RBRUtilities
					.hexStringLSFirstToInteger(instrResponse, "HYS\r\n");
		} catch (RBRIllegalArgumentException e) {
			throw e;
		}

		return intHysteresisSampleCount;
	}

	protected final synchronized Double getThresholdingLowLimit()
			throws InstrCapabilityUnsupportedException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}

		// this should be modified of we ever support multiple channel
		Double lowValue = (Double) thresholdingParameter
				.get(Thresholding.LLIMIT);
		return lowValue;
	}

	protected final synchronized String getThresholdingMode()
			throws InstrCapabilityUnsupportedException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}
		return ((Thresholding.MODES) (thresholdingParameter
				.get(Thresholding.MODE))).getModeString();
	}

	@Override
	public final synchronized Long getThresholdingSamplingPeriod()
			throws InstrCapabilityUnsupportedException, InstrCommException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}

		Long value = null;
		try {
			value = (long) RBRUtilities
					.convertRBRSampleRateStringtoDate(commandhandler
							.command_IP());
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException(e.getMessage());
		}
		return value;
	}

	/*
	 * @param channelndx
	 * 
	 * @return An array with two elements: - element [0] = low value - element
	 * [1] = high value
	 */
	@Override
	public final synchronized Double[] getThresholdingValidRange(
			Integer channelndx) throws InstrCapabilityUnsupportedException {
		if (!iscalibrated) {
			throw new InstrCapabilityUnsupportedException(
					"Instrument not calibrated, cannot calculate threshold limits.");
		}

		// Params
		double[] calCoeffs = null;
		// channelndx is a 0-based index into both calibration and channels.
		calCoeffs = calibration[(channelndx)].getCoefficients();

		double highValue;
		double lowValue;

		// Do thermistor channel calculation
		if (channels[channelndx].equals(ChannelKeyEnum.TEMPERATURE.getKey())) {

			double x;
			highValue = 100.0; // Maximun on a PTT. Take care of this one.
			// A value just slightly under 1.0 keeps the calculation
			// computable. The value 1.0 gives "ln(1/x - 1) = -inf".

			x = 0.9999998807907033;
			x = Math.log((1 / x) - 1);

			lowValue = calCoeffs[0] + (calCoeffs[1] * x) + (calCoeffs[2] * x)
					* x + (calCoeffs[3] * x) * x * x;
			// The cubic gives 1/T in kelvin. Inverting and subtracting 273.15 gives degrees
			// Celsius.
			lowValue = (1 / lowValue) - 273.15;

		} else { // regular channels
			// Get channel type. Important, Due to the fact, that a sensor can
			// read
			// negative values the channel polarity has to be read and taken
			// into account
			String thresCh = channels[channelndx];
			ChannelType.Polarity pol = ChannelMap.getInstance().get(thresCh)
					.getPolarity();
			double hlimit = pol.getLimit();

			// The polarity limit is scaled to the 24-bit full scale 16777215 (2^24-1), so x lies
			// in the same normalised range the cubic calibration expects.
			double x = (hlimit / 16777215.0); // Max Rbr24bit number...

			// Special case for rinko
			if (channels[channelndx].equals(ChannelKeyEnum.RINKO_TEMPERATURE
					.getKey())) {
				hlimit = ChannelType.Polarity.THRESHOLDINGLIMIT.getLimit();
				x = (hlimit / 16777215.0); // Max Rbr24bit number...

				// The RINKO temperature channel uses five times the scaled
				// limit.
				x *= 5.0;
			}

			// Compute
			highValue = calCoeffs[0] + (calCoeffs[1] * x) + (calCoeffs[2] * x)
					* x + (calCoeffs[3] * x) * x * x;
			// With a raw count of 0 the cubic reduces to its constant term, so c0 is the low
			// limit.
			lowValue = calCoeffs[0];
		}

		// Both limits round up to two decimals. For example 12.341 becomes 12.35, and -3.456
		// becomes -3.45.
		highValue = Math.ceil(highValue * 100.0); // Snappy rounds up the high
													// and low-limit.
		highValue /= 100.0;
		lowValue = Math.ceil(lowValue * 100.0);
		lowValue /= 100.0;

		return new Double[] { lowValue, highValue };
	}

	@Override
	public Double getThresholdingValue()
			throws InstrCapabilityUnsupportedException {
		return getThresholdingLowLimit();
	}

	/**
	 * Adaptor method to isolate the moved thresholding responsibility from the
	 * GUI.
	 */
	@Override
	public boolean getThresholdingWhenGreaterThan()
			throws InstrCapabilityUnsupportedException {
		// OUTSIDE modes mean trigger above the limit, while DISABLED, UNDEFINED and BETWEEN modes
		// give false. Any other mode string throws.
		if (getThresholdingMode()
				.equals(Thresholding.MODES.DISABLED.getModeString())) {
			return false;
		} else if (getThresholdingMode().equals(
				Thresholding.MODES.UNDEFINED.getModeString())) {
			return false;
		} else if (getThresholdingMode().equals(
				Thresholding.MODES.CON_OUTSIDE_LO_HI.getModeString())) {
			return true;
		} else if (getThresholdingMode().equals(
				Thresholding.MODES.CON_BETWEEN_LO_HI.getModeString())) {
			return false;
		} else if (getThresholdingMode().equals(
				Thresholding.MODES.PSAVE_OUTSIDE_LO_HI.getModeString())) {
			return true;
		} else if (getThresholdingMode().equals(
				Thresholding.MODES.PSAVE_BETWEEN_LO_HI.getModeString())) {
			return false;
		} else {
			LOG.error("Illegal mode value: " + getThresholdingMode());
			throw new InstrCapabilityUnsupportedException("");
		}
	}

	@Override
	public final synchronized long getTime() throws InstrCommException {
		String instrString = null;
		try {
			// A comm failure is logged and rethrown unchanged. A parse failure is wrapped so
			// callers see only InstrCommException.
			instrString = commandhandler.command_B();
			return RBRUtilities.convertRBRStringToDate(instrString, false);
		} catch (InstrCommException e1) {
			LOG.warn(e1.getMessage());
			LOG.warn("This code might need to be maintained...");
			LOG.error("INSTRUMENT LOST");
			throw e1;
		} catch (RBRIllegalArgumentException e) {
			String msg = "Garbled response: " + instrString + " "
					+ e.getMessage();
			LOG.error(msg);

			throw new InstrCommException(msg);
		}
	}

	@Override
	public final int getTimeTillSleep() {
		return timetillsleep;
	}

	public ITransport getTransport() {
		return transport;
	}

	@Override
	public final boolean getWakeupFirst() {
		return commandhandler.getWakeupFirst();
	}

	@Override
	public final Double[] getWavesEstimatedBandwidthFrequencies(
			LoggerDescription id) throws RBRIllegalArgumentException {
		Double min_freq = null; // Minimal freq to do fft
		Double max_freq = null; // Maximal freq to do fft

		// read values
		Double instrHeight = (Double) id
				.read(LoggerDescriptionKey.WAVESINSTRUMENTHEIGHT);
		Double meanDepth = (Double) id
				.read(LoggerDescriptionKey.WAVESINSTRUMENTMEANDEPTH);
		Integer samplerRate = (Integer) id
				.read(LoggerDescriptionKey.WAVESTIDEWAVESAMPLINGFREQUENCY);
		Integer burstLen = (Integer) id.read(LoggerDescriptionKey.WAVESWAVEBURSTLENGTH);

		// The instrument must be at or below the surface. Depth below the surface, meanDepth minus
		// instrHeight, must not be negative.
		if (instrHeight > meanDepth) {
			throw new RBRIllegalArgumentException(
					"Instrument height can not be greater then mean depth of water");
		}

		// The lowest resolvable frequency is the sample rate divided by burst length. For example,
		// 4 Hz over 1024 samples gives about 0.0039 Hz.
		min_freq = (samplerRate.doubleValue() / burstLen.doubleValue());
		max_freq = Waves.waveFindMaxFreq(meanDepth.doubleValue(),
				meanDepth - instrHeight,
				burstLen.intValue(), samplerRate.intValue());

		return new Double[] { min_freq, max_freq };
	}

	@Override
	public final Double getWavesInstrumentHeight()
			throws InstrCapabilityUnsupportedException {
		if (!hasWaves()) {
			LOG.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}

		// Parameters load lazily on first access. If the read fails, only a warning is logged and
		// null is returned.
		if (wavesParameter.isEmpty()) {
			try {
				readWavesParameters();
			} catch (InstrCommException e) {
				LOG.warn("Lost logger: " + e.getMessage());
			}
		}

		return (Double) wavesParameter.get(WaveConst.LOGGER_HEIGHT);
	}

	@Override
	public final Integer getWavesTideAndWaveSamplingFrequency()
			throws InstrCapabilityUnsupportedException {
		if (!hasWaves()) {
			LOG.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}

		if (wavesParameter.isEmpty()) {
			try {
				readWavesParameters();
			} catch (InstrCommException e) {
				LOG.warn("Lost logger: " + e.getMessage());
			}
		}

		return (Integer) wavesParameter.get(WaveConst.SAMPLE_FREQ_TIDE_WAVE);
	}

	@Override
	public final Integer getWavesWaveBurstLength()
			throws InstrCapabilityUnsupportedException {
		if (!hasWaves()) {
			LOG.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}

		if (wavesParameter.isEmpty()) {

			try {
				readWavesParameters();
			} catch (InstrCommException e) {
				LOG.warn("Lost logger: " + e.getMessage());
			}
		}
		return (Integer) wavesParameter.get(WaveConst.WAVES_BURST_LENGTH);
	}

	@Override
	public final Integer getWavesWaveSamplingPeriod()
			throws InstrCapabilityUnsupportedException {
		if (!hasWaves()) {
			LOG.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}

		if (wavesParameter.isEmpty()) {
			try {
				readWavesParameters();
			} catch (InstrCommException e) {
				LOG.warn("Lost logger: " + e.getMessage());
			}
		}

		return (Integer) wavesParameter.get(WaveConst.SAMPLING_PERIOD_WAVE);
	}

	@Override
	public final synchronized boolean has6HzProfiling() {
		if (capabilities[Caps.PROFILING.Address()] > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Method that says if the instrument has autoranging channels
	 * 
	 * @return true if autoranging channels ar present - false if not
	 */
	@Override
	public final synchronized boolean hasAutoranging() {
		// In factory mode, autoranging is reported without looking at the per-channel info.
		if (isFactoryMode) {
			return true;
		}
		// Always scans 24 entries, so autoranginginfo must hold at least 24 elements whatever the
		// channel count.
		for (int x = 0; x < 24; x++) {
			if (autoranginginfo[x].getSensorType() != AutoRangingInfo.SensorType.NON_SWITCHING) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final synchronized boolean hasAveraging() {
		if (capabilities[Caps.BURST.Address()] > 0) {
			return true;
		}
		return false;
	}

	@Override
	public final synchronized boolean hasBatteryVoltage() {
		if (capabilities[Caps.BATTERY.Address()] > 0) {
			return true;
		}
		return false;
	}

	@Override
	public final synchronized boolean hasBatteryVoltageDuringRealtime() {
		// STARTCHAR is a level. 2 or more gives the LED, 4 or more gives battery voltage in
		// realtime, and 8 or more gives serial during realtime.
		if (capabilities[Caps.STARTCHAR.Address()] >= 4) {
			return true;
		}
		return false;
	}

	@Override
	public boolean hasChannelExtendedDataRange(Integer channel) {
		/* Todo: Write function. Is it needed ? */
		return false;
	}

	@Override
	public boolean hasChannelRangeSwitching(Integer channel) {
		/* Todo: Write function. Is it needed ? */
		return false;
	}

	@Override
	public boolean hasCondCorrCoefficients() throws InstrCommException {
		// Firmware below 0x08 on this capability cannot hold the coefficients, so the instrument
		// is not queried.
		if (capabilities[Caps.RSCOMM.Address()] < 0x08) {
			return false;
		}
		try {
			// Probing with a read. A null reply means the blade is unsupported, while other comm
			// errors propagate.
			commandhandler.command_R_CharArray("0600");
			return true;
		} catch (InstrCommNullReturnException e) {
			return false; // blade not supported
		} catch (InstrCommException e) {
			throw e;
		}
	}

	/**
	 * Returns true if engineering units are supported. Returns false if raw
	 * output only.
	 */
	@Override
	public final boolean hasEngineeringUnitsOutput() {

		if (capabilities[Caps.ENGUNITS.Address()] != 0) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean hasExternalPowerConnector() {
		if (capabilities[Caps.EXTPOWER.Address()] > 0) {
			return true;
		}
		return false;
	}

	@Override
	public final synchronized boolean hasHighRateSamplingFrequency() {
		if (capabilities[Caps.HI_RATE.Address()] > 0) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean hasInhibitDataStorage() {
		return hasStreaming();
	}

	/**
	 * accessor method.
	 */
	@Override
	public boolean hasMetaTableActionCompleted() {
		return metatableActionComplete;
	}

	@Override
	public final synchronized boolean hasMinimumWinVersionRequired() {
		if (capabilities[Caps.WINDOWS.Address()] != 0) {
			return true;
		}
		return false;
	}

	@Override
	public final synchronized boolean hasSamplingLED() {
		if (capabilities[Caps.STARTCHAR.Address()] >= 2) {
			return true;
		}
		return false;
	}

	@Override
	public final synchronized boolean hasSerialDuringRealtime() {
		if (capabilities[Caps.STARTCHAR.Address()] >= 8) {
			return true;
		}
		return false;
	}


    @Override
    public final boolean hasStreaming() {
        // All capability checks index the capabilities array, so they throw if it is called before
        // capabilities have been read.
        if (capabilities[Caps.REALTIME.Address()] > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final synchronized boolean hasThresholding() {
        if (capabilities[Caps.THRESHOLDING.Address()] > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final synchronized boolean hasThresholdingHysteresis() {
        if (capabilities[Caps.HYSTERESIS.Address()] > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final synchronized boolean hasWaves() {
        if (capabilities[Caps.WAVES.Address()] > 0) {
            return true;
        } else {
            return false;
        }
    }

    protected void initHasGenericCard() {
        // Channels are compared as objects with the generic key; the flag is only ever set, never
        // cleared, by this scan.
        for (Object measuredChannel : getInstrumentChannels()) {
            if (measuredChannel.equals(ChannelKeyEnum.GENERIC.getKey())) {
                hasGenericCard = true;
                return;
            }
        }
    }

    @Override
    public void initialise() {
        try {
            if (isConnected()) {
                // In factory mode a failed primary setup is only logged, and the instrument is
                // still reported as found and initialised.
                if (isFactoryMode) {
                    try {
                        doPrimarySetup();
                        serverLoggerModel.instrumentFound();
                        serverLoggerModel.initialize();
                    } catch (InstrCommException e) {
                        LOG.error(e.getMessage());
                        serverLoggerModel.instrumentFound();
                        serverLoggerModel.initialize();
                    }
                } else { // the below executes for the normal scenario
                    // Outside factory mode the instrument is reported found before the support
                    // check. An unsupported firmware leaves it found but never set up or
                    // initialised.
                    serverLoggerModel.instrumentFound();
                    if (isSupported()) {
                        doPrimarySetup();
                        serverLoggerModel.initialize();
                        logLoggerInformation();
                    }
                }
            } else {
                throw new InstrCommException("Instrument not connected");
            }
        } catch (InstrCommException e) {
            LOG.error(e.getMessage());
            if (!isFactoryMode) {
                shutdown();
            }
            serverLoggerModel.instrumentLost();
        }
    }

    protected synchronized void internalStreaming(Baudrates baud) throws InstrCapabilityUnsupportedException, InstrCommException {

        // Streaming is refused only when the capability value is exactly zero; any other value,
        // including negative, lets the IB command through.
        if (capabilities[Caps.REALTIME.Address()] == 0) {
            throw new InstrCapabilityUnsupportedException(Caps.REALTIME.Alias());
        }

        commandhandler.command_IB(baud.getHexString());
    }

    @Override
    public final boolean is6HzProfilingEnabled() {
        if (this.has6HzProfiling() && this.checkStartCharacteristicsBitSet(StartCharacteristic.SIX_HERTZ_PROFILING)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isAutoRunEnabled() throws InstrCapabilityUnsupportedException {
        // Any capability value below 1 means the start characteristics cannot be read for this
        // feature.
        if (capabilities[Caps.STARTCHAR.Address()] < 1) {
            throw new InstrCapabilityUnsupportedException("Instrument does not support Auto-Power-On feature. CAP0F = " + capabilities[Caps.STARTCHAR.Address()]);
        }

        return this.checkStartCharacteristicsBitSet(StartCharacteristic.AUTORUN);
    }

    @Override
    public final synchronized boolean isAveragingEnabled() throws InstrCommException {
        // Without burst capability, averaging is reported off without querying the instrument.
        if (capabilities[Caps.BURST.Address()] == 0)
        {
            return false;
        }

        long duration = getAveragingDurationInSeconds();
        // Averaging counts as on only for durations above one second, so a duration of 1 reads as
        // off.
        if (duration > 1) {
            LOG.error("AveragingDurationInSeconds is: " + getAveragingDurationInSeconds());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final synchronized boolean isBatteryVoltageDuringRealtimeEnabled() {
        if (this.hasBatteryVoltageDuringRealtime() && this.checkStartCharacteristicsBitSet(StartCharacteristic.REALTIME_INC_BATTERY)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean isBinaryOutputStreamingEnabled() {
        if (hasStreaming()) {
            if (!checkStartCharacteristicsBitSet(StartCharacteristic.ENGINEERING_UNITS)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean isCalibrated() throws InstrCommException {
        // The calibrated flag is filled lazily by reading the coefficients; it is assumed that
        // this read sets it, otherwise unboxing null throws.
        if (iscalibrated == null) {
            getCalibrationCoefficients();
        }
        return iscalibrated;
    }

    @Override
    public boolean[] isCalibrationRequired() throws InstrCommException {
        // A copy is returned so callers cannot change the stored flags.
        return isCalibrationRequired.clone();

    }

    @Override
    public boolean isConnected() {
        String rtnString = null;
        try {
            rtnString = commandhandler.command_A(2);
        } catch (InstrCommNoAnswerException e) {
            rtnString = "";
        } catch (InstrCommIOException e) {
            LOG.error(e.getMessage());
            rtnString = "";
        } catch (InstrCommNullReturnException e) {
            rtnString = "";
        } catch (InstrCommUnknownCommandException e) {
            LOG.error(e.getMessage());
            rtnString = "";
        } catch (InstrCommBusyException e) {
            LOG.error(e.getMessage());
            rtnString = "";
        }
        // The reply to command A is parsed only when the transport accepts it as a name string;
        // every comm failure above becomes an empty string so this check decides the result
        // instead of an exception.
        if (transport.readInstrumentNameDetails(rtnString)) {
            String returnedString = rtnString.replace(",", "");

            String[] words = returnedString.split(" ");

            // After commas are removed, the reply is split on single spaces: word 1 is the model,
            // word 2 the firmware and word 3 starts with the serial. Fewer than four words, or a
            // serial shorter than six characters, throws here.
            model = words[1];
            serialID = words[3].substring(0, 6);
            firmwareString = words[2];
            // A firmware string containing X marks a developer build; the X is then read as the
            // decimal point so the string still parses as a number.
            developerVersion = words[2].toUpperCase(Locale.ENGLISH).contains("X");
            words[2] = words[2].toUpperCase(Locale.ENGLISH).replace("X", ".");
            // The firmware number is normalised to three decimals before building the version, so
            // "1.44" becomes "1.440". A value that is not numeric after the X swap throws
            // NumberFormatException.
            firmwareVersion = FirmwareVersion.of(String.format(Locale.ROOT, "%1.3f", Double.parseDouble(words[2])));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean isConnectedViaNetwork() {
        // Unboxing throws if the network flag was never set; the same holds for the developer flag
        // until isConnected has parsed a reply.
        return isConnectedViaNetwork;
    }

    @Override
    public final boolean isDeveloperVersion() {
        return developerVersion;
    }

    @Override
    public final synchronized boolean isEngineeringUnitsOutputEnabled() {
        if (hasEngineeringUnitsOutput() && checkStartCharacteristicsBitSet(StartCharacteristic.ENGINEERING_UNITS)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isFactoryMode() {
        return isFactoryMode;
    }

    @Override
    public boolean isFinishedFrontEndInterrogation() {
        return finishedInterrogation;
    }

    public final boolean isFullSpeedDownload() {
        return fullspeeddownload;
    }

    @Override
    public final synchronized boolean isInhibitDataStorageEnabled() {
        if (hasInhibitDataStorage() && checkStartCharacteristicsBitSet(StartCharacteristic.INHIBIT_DATA_STORAGE)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean isKeptAwake() {
        return iskeptawake;
    }

    @Override
    public synchronized boolean isLoggingEnabled() throws InstrCommException {
        RBRInstrumentState state = getInstrumentState();
        LOG.info("Check of logging state for enabled: " + state);
        return state.isLogging();
    }

    @Override
    public boolean isMicroSalinometer() {
        // The model is compared case-insensitively with a fixed root locale so results do not
        // depend on the default locale.
        if (model.toLowerCase(Locale.ROOT).startsWith("ms-")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isPingingEnabled() {
        return isPingingEnabled;
    }

    @Override
    public boolean isPowerAlwaysOnEnabled() throws InstrCapabilityUnsupportedException {
        if (capabilities[Caps.STARTCHAR.Address()] < 1) {
            throw new InstrCapabilityUnsupportedException("Instrument does not support Auto-Power-On feature. CAP0F = " + capabilities[Caps.STARTCHAR.Address()]);
        }
        return this.checkStartCharacteristicsBitSet(StartCharacteristic.POWER_ALWAYS_ON);
    }

    @Override
    public boolean isPowerAlwaysOnRequired(Integer samplingPeriod, Integer latency, Object[] channels) {
        // Power must stay on when the period is at or above the plain minimum but below the
        // minimum that allows power cycling. For example, with minimums 1 and 4, periods 1 to 3
        // need it and 4 does not. Latency and channels do not affect the answer.
        if (samplingPeriod < minimumIntegerSamplingPeriodWithPowerCycling && samplingPeriod >= minimumIntegerSamplingPeriod) {
            return true;
        }
        return false;
    }

    @Override
    public final synchronized boolean isSamplingLEDEnabled() {
        if (hasSamplingLED() && checkStartCharacteristicsBitSet(StartCharacteristic.SAMPLING_LED)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final synchronized boolean isSerialDuringRealtimeEnabled() {
        if (this.hasSerialDuringRealtime() && this.checkStartCharacteristicsBitSet(StartCharacteristic.REALTIME_INC_SERIAL)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean isStreaming() throws InstrCommException {
        if (hasStreaming()) {
            // Streaming is judged from the baud rate currently set on the instrument; a disabled
            // baud means it is not streaming even when the capability exists.
            if (!getStreamingBaud_internal().equals(Baudrates.BAUD_DISABLED))
            {
                LOG.trace("PHYSICAL LOGGER IS STREAMING");
                return true;
            } else {
                LOG.trace("PHYSICAL LOGGER IS not STREAMING");
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean isSupported() {
        // Microsalinometers are accepted whatever their firmware version.
        if (firmwareVersion.isOlderThan(Version.MIN_SUPPORTED_FIRMWARE_VERSION) && (!isMicroSalinometer())) {
            return false;
        }
        return true;
    }

    @Override
    public final synchronized boolean isThresholdingEnabled() throws InstrCommException {
        // The thresholding state is cached after the first read. Coefficients are read first
        // because reading the thresholding settings is expected to fill thresholdEnabled. A comm
        // failure leaves the cache empty so the next call retries.
        if (thresholdEnabled == null) {
            if (!hasThresholding()) {
                thresholdEnabled = false;
            } else {
                try {
                    getCalibrationCoefficients();
                    readThresholdingSettings();
                } catch (InstrCommException e) {
                    LOG.warn("Lost logger: " + e.getMessage());
                    throw e;
                }
            }
        }
        return thresholdEnabled;
    }

    @Override
    public final boolean isThresholdingHysteresisEnabled() throws InstrCapabilityUnsupportedException, InstrCommException, RBRIllegalArgumentException {
        if (hasThresholdingHysteresis()) {
            long hscount = getThresholdingHysteresisDurationInSamples();
            // Hysteresis counts as on only when the duration in samples is non-zero.
            if (hscount != 0) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean isWavesEnabled() throws InstrCommException {
        if (hasWaves()) {
            // The wave parameters are read once, the first time the map is empty; that read is
            // expected to set wavesEnabled before it is unboxed.
            if (wavesParameter.isEmpty()) {
                readWavesParameters();
            }
            return wavesEnabled;
        }
        return false;
    }

    /**
     * Every value below is logged for information only; the first comm or capability failure stops
     * the dump and is logged, not thrown.
     */
    protected void logLoggerInformation() {
        try {
            INSTRUMENT_LOG.info("\r\n^^^^^^^^^^^^^^^  FOUND INSTRUMENT: " + this.transport.getName() + "  ^^^^^^^^^^^^^^^");
            INSTRUMENT_LOG.info("MODEL: " + this.getModel() + "  SERIAL NUMBER: " + this.getSerialID() + "  FIRMWARE VERSION: " + this.getFirmwareVersion());
            INSTRUMENT_LOG.info("LOGGER TIME: " + this.getTime());

            if (this.hasBatteryVoltage()) {
                INSTRUMENT_LOG.info("BATTERY VOLTAGE: " + getBatteryVoltage());
            } else {

                INSTRUMENT_LOG.info("BATTERY VOLTAGE: N/A FOR THIS INSTRUMENT");
            }

            INSTRUMENT_LOG.info("MEMORY TYPE: " + this.getMemoryType() + "  MEMORY CAPACITY: " + this.getMemoryCapacity() + "  MEMORY FREE: " + this.getMemoryFree());
            INSTRUMENT_LOG.info("NUMBER OF SAMPLES STORED: " + this.getMemorySamplesStored());
            INSTRUMENT_LOG.info("CURRENT CONNECTION SPEED: " + this.getConnectionSpeed() + "  FACTORY DEFAULT CONNECTION SPEED: " + this.getFactoryDefaultConnectionSpeed());
            INSTRUMENT_LOG.info("HAS AVERAGING: " + this.hasAveraging());
            Integer numChannels = getInstrumentChannels().length;

            MeasuredChannel[] temp = new MeasuredChannel[numChannels];
            for (int n = 0; n < numChannels; n++) {
                // Channel keys not found in the channel map are shown as unknown so the dump still
                // lists every position.
                String key = (String) getInstrumentChannels()[n];
                if (ChannelMap.getInstance().containsKey(key)) {
                    temp[n] = new MeasuredChannel((String) getInstrumentChannels()[n]);
                } else {
                    temp[n] = new MeasuredChannel(ChannelKeyEnum.UNKNOWN.getKey());
                }

                // Keys are numbered from one, for example "1: " followed by the calibration name.
                temp[n].setKey(Integer.toString(n + 1) + ": " + temp[n].getType().getCalibrationName());
            }

            int totalChannel = temp.length;

            if (totalChannel > 0) {
                StringBuilder temp_Channels = new StringBuilder("  ");

                for (int i = 0; i < totalChannel; i++) {
                    IChannelType type = temp[i].getType();
                    temp_Channels.append(type.getCalibrationName()).append("  ");
                }
                INSTRUMENT_LOG.info("TOTAL CHANNELS: " + totalChannel + temp_Channels.toString());
            }

            INSTRUMENT_LOG.info("IS CALIBRATED: " + this.isCalibrated());

            // Coefficients are listed only for calibrated instruments, numbered from one to match
            // the channel list.
            if (this.isCalibrated()) {
                ICalibration[] coeffcientsArray = this.getCalibrationCoefficients();
                for (int i = 0; i < coeffcientsArray.length; i++) {
                    int j = (i + 1);
                    INSTRUMENT_LOG.info("CHANNEL " + j + "   " + coeffcientsArray[i]);
                }
            }

            INSTRUMENT_LOG.info("HAS ENGINEERING UNIT OUTPUT: " + this.hasEngineeringUnitsOutput());

            String temp_samplingLed = "HAS SAMPLING LED: false";

            if (this.hasSamplingLED()) {
                temp_samplingLed = "HAS SAMPLING LED: true  IS ENABLED: " + this.isSamplingLEDEnabled();
            }
            INSTRUMENT_LOG.info(temp_samplingLed);

            String temp_Streaming = "HAS STREAMING: false";

            if (this.hasStreaming()) {

                temp_Streaming = "HAS STREAMING: true  IS ENABLED: " + this.isStreaming();
            }
            INSTRUMENT_LOG.info(temp_Streaming);

            String temp_6HZProfile = "HAS 6HZ PROFILING: false";
            if (this.has6HzProfiling()) {

                temp_6HZProfile = "HAS 6HZ PROFILING: true  IS ENABLED: " + this.is6HzProfilingEnabled();
            }

            INSTRUMENT_LOG.info(temp_6HZProfile);

            // Logging times, period and averaging are read only while the instrument reports it is
            // logging.
            if (this.isLoggingEnabled()) {

                INSTRUMENT_LOG.info("      START TIME OF LOGGING: " + this.getLoggingStartTime());
                INSTRUMENT_LOG.info("      END TIME OF LOGGING: " + this.getLoggingEndTime());
                INSTRUMENT_LOG.info("      SAMPLING PERIOD: " + this.getLoggingSamplingPeriod());

                if (this.hasAveraging()) {
                    if (this.isAveragingEnabled()) {
                        INSTRUMENT_LOG.info("      AVERAGING DURATION IN SECONDS: " + this.getAveragingDurationInSeconds());
                    } else {
                        INSTRUMENT_LOG.info("      AVERAGING IS NOT ENABLED ");
                    }
                }
            }

            INSTRUMENT_LOG.info("^^^^^^^^^^^^^^^  END OF LOGGER INFORMATION ^^^^^^^^^^^^^^^\r\n");
        } catch (InstrCommException | InstrCapabilityUnsupportedException e) {
            LOG.error(e.getMessage());
        }
    }

    @Override
    public void ms310FillFlush(boolean fill) throws InstrCommException {
        // The pump motor is off while the two GPIO bits change and is turned back on only after
        // both are set, so it never runs with a partial setting. Fill sets bit 3 and clears bit 4;
        // flush does the reverse.
        enableMS310PumpMotor(false);
        //Set bit 3 on or off.
        ms310PumpCommandHandler.ms310GPIOControl("08", fill);
        //Set bit 4 on or off.
        ms310PumpCommandHandler.ms310GPIOControl("10", !fill);
        enableMS310PumpMotor(true);

        if (fill) {
            LOG.error("MicroSalinometer - Filling ");
        } else {
            LOG.error("MicroSalinometer - Flushing ");
        }
    }

    /**
     * Parses the status and error flags available for any X00 responses, in
     * order to determine if there are any important states occurring.
     * 
     * @param response
     *            - response string from a transmission of an X00 command
     */
    public String parseX00Response(String command, String response) {
        String results = "";
        if (response != null) {
            if (response.charAt(0) == '0') {
                switch (Integer.parseInt(response.substring(1, 2), 16)) {
                case 0x0:
                    results = results + NO_TRANSFERS_IN_PROGRESS;
                    break;
                case 0x1:
                case 0x2:
                case 0x3:
                case 0xb:
                case 0xf:
                    results = results + WAITING_FOR_SENSOR_TO_INITIALIZE;
                    break;
                case 0x4:
                    results = results + REQUESTING_TABLE_FROM_SENSOR;
                    break;
                case 0x5:
                    results = results + RETRIEVING_TABLE_FROM_SENSOR;
                    break;
                case 0xe:
                    results = results + WAITING_FOR_SENSOR_ACK;
                    break;
                case 0xc: //fall through
                case 0xd:
                    results = results + TRANSFERING_TABLE_TO_SENSOR_CARD;
                    break;
                }
            } else if (response.charAt(0) == '1') {
                if (Integer.parseInt(response.substring(1, 2), 16) == 0) {
                    results = results + WAITING_FOR_SENSOR_TO_INITIALIZE;
                }
            } else if (response.charAt(0) == '8') {
                switch (Integer.parseInt(response.substring(1, 2))) {
                case 0:
                    results = results + NOT_GENERIC_SERIAL;
                    break;
                case 1:
                    results = results + INITIALISATION_FAILED;
                    break;
                case 2:
                    results = results + FATAL_ERROR_DURING_TRANSFER;
                    break;
                case 3:
                    results = results + TIMEOUT_DURING_TRANSFER;
                    break;
                case 4:
                    results = results + TABLE_TOO_LARGE_FOR_BUFFER;
                    break;
                case 5:
                    results = results + CONFIGURATION_FAILED;
                    break;
                case 6:
                    results = results + HOST_ABORTED_TRANSFER;
                    break;
                case 7:
                    results = results + CHECKSUM_ERROR;
                    break;
                }
            } else if (command.equals("03")) {
                results = results + CONFIGURATION_SUCCEEDED + "\r\n";
            }
        }
        return results;
    }

    protected synchronized void readAdvancedFeatureConfigTable()
            throws InstrCommException {
        advancedFeatureBitMask = commandhandler.command_R_CharArray("0700");
    }

    /**
     * Read streaming data and store new data to dataset
     * 
     * @throws InstrCommNullReturnException
     */
    protected final void readAndStoreBinaryStreamingData()
            throws InstrCommNullReturnException {

        final ArrayList<String> streamingDataReadings = new ArrayList<String>();
        Long date = null;
        Object[] values = null;
        final Integer numChannels = this.getNumberOfInstrumentChannels();

        // fixed char length reading for sensor streaming data
        int delay = 2000;
        // find the 000 first and start from there
        char[] zeros = new char[3];
        // Each binary record is 13 fixed characters plus 3 per channel; for example, 4 channels
        // give 25 characters per read.
        String tmpString = portIO.readFixedLength(13
                + numChannels * 3, delay, true);
        // The loop ends only when a read returns null. The first read waits up to 2000 ms and
        // later reads wait 10 ms, so the buffer is drained until it runs dry.
        while (tmpString != null) {
            // zeros holds three '\0' characters, so this searches for a run of three zero
            // characters, which marks the start of a record. If none is found, indexOf returns -1.
            int zerosLocation = tmpString.indexOf(new String(zeros));
            // When the marker is not at position 0, the characters before it are discarded (or the
            // whole chunk if there is no marker) and a whole new record is read. The realigned
            // record is added without checking the marker again.
            if (zerosLocation != 0) {
                LOG.fatal("Found misaligned streaming data " + tmpString
                        + ", skipping " + zerosLocation + " characters");
                // This read discards the misaligned prefix, so that the next fixed-length read
                // starts on the marker.
                if (zerosLocation > 0) {
                    portIO.readFixedLength(zerosLocation, delay, true);
                }
                tmpString = portIO.readFixedLength(
                        13 + numChannels * 3, delay,
                        true);
                if (tmpString == null) {
                    break;
                }
            }
            streamingDataReadings.add(tmpString);

            LOG.trace("collected fixedlength: " + tmpString);
            // The assignment inside the call drops the timeout to 10 ms for every read after the
            // first.
            tmpString = portIO.readFixedLength(13
                    + numChannels * 3, delay = 10, true);
        }

        char[] streamingdataCharReading = null;
        StringBuffer sb = new StringBuffer();
        // If nothing at all was read, the instrument is treated as disconnected and an exception
        // is thrown, not an empty return.
        if (streamingDataReadings.size() > 0) {
            for (String reading : streamingDataReadings) {
                streamingdataCharReading = reading.toCharArray();
                char[] datehex;
                // Records that fail the single-byte checksum are dropped one by one; the rest of
                // the batch is still processed.
                if (!RBRUtilities
                        .checksum_check_SingleByte(streamingdataCharReading)) {
                    LOG.error("Checksum failure");
                    continue;
                }
                // Characters 6 to 12 carry the binary date, and characters 3 to 6 carry the record
                // type (TIM, SEQ or BST).
                datehex = RBRUtilities.getSubCharArray(
                        streamingdataCharReading,
                        6,
                        12);
                RuskinTimestamp timestamp = RuskinTimestamp.get(reading
                        .substring(3, 6));
                if (timestamp == null) {
                    LOG.fatal("misaligned binary stream reading");
                    continue;
                }
                switch (timestamp) {
                case TIM:
                    sb.append("---TIM--- ");
                    // get date
                    try {
                        date = RBRUtilities
                                .convertRBRBinaryDateToDate(datehex);
                        // check if the new date is greater that the last
                        // reading
                        if (date <= previousdatemillis) {
                            date += multiple * 166;
                            multiple++;
                        } else {
                            previousdatemillis = date;
                            multiple = 1;
                        }
                    } catch (RBRIllegalArgumentException e) {
                        // If conversion fails, date keeps its earlier value, which may be null.
                        // The date.toString() call below would then throw a NullPointerException.
                        LOG.error("Date conversion failure");
                    }
                    // get values
                    values = new Object[numberOfChannels + 1];
                    values[0] = date.toString();
                    for (int i = 0; i < numberOfChannels; i++) {
                        // Each channel value is 3 big-endian characters starting at offset 12. For
                        // example, 0x01, 0x02, 0x03 gives 0x010203, which is 66051.
                        values[i + 1] = (streamingdataCharReading[12 + i * 3] << 16)
                                + (streamingdataCharReading[13 + i * 3] << 8)
                                + streamingdataCharReading[14 + i * 3];
                    }
                    storeStreamingData(values,
                            null);
                    break;

                case SEQ:
                    // Each SEQ record carries two samples, so the expected index moves in steps of
                    // 2. BST resets it to 0.
                    expectedBinSeqNdx += 2;
                    // The sequence index is the two characters at offsets 6 and 7, read
                    // big-endian.
                    actualBinSequenceNdx = (streamingdataCharReading[6] << 8)
                            + streamingdataCharReading[7];
                    LOG.trace("SEQ index expected: " + expectedBinSeqNdx
                            + ", actual: " + actualBinSequenceNdx);

                    sb.append("SEQ" + expectedBinSeqNdx + ":"
                            + actualBinSequenceNdx + " ");

                    int seqtmp1 = (streamingdataCharReading[12] << 16)
                            + (streamingdataCharReading[13] << 8)
                            + streamingdataCharReading[14];
                    int seqtmp2 = (streamingdataCharReading[15] << 16)
                            + (streamingdataCharReading[16] << 8)
                            + streamingdataCharReading[17];

                    // Samples are only added while a burst is open, that is, after a BST has put
                    // its first two samples in. This also means SEQ records that arrive before any
                    // BST are ignored.
                    if (!tmpBurst.isEmpty()) {// ignore any sequences collected
                        // before BST
                        tmpBurst.add((double) seqtmp1);
                        tmpBurst.add((double) seqtmp2);
                    }
                    break;
                case BST:
                    LOG.trace("SEQ index expected: " + expectedBinSeqNdx
                            + ", actual: " + actualBinSequenceNdx);
                    // The previous burst is stored only if every SEQ record arrived. If any were
                    // missed, the indices differ and the partial burst is discarded.
                    if (expectedBinSeqNdx == actualBinSequenceNdx) {
                        // finished last BST - store it
                        if (tmpBurst.size() > 0) {
                            LOG.error("Finished last BST, collected: "
                                    + tmpBurst.size() + " burst samples");
                            storeWaveBurst(burstDate,
                                    tmpBurst);
                        }
                    }

                    // clear the burst array, reset indices and start the new
                    // burst
                    tmpBurst.clear();
                    expectedBinSeqNdx = 0;

                    sb.append("!!BST!! ");
                    // get date
                    try {
                        date = RBRUtilities
                                .convertRBRBinaryDateToDate(datehex);
                        // check if the new date is greater that the last
                        // reading
                        if (date <= bstPreviousdatemillis) {
                            date += bstMultiple * 166;
                            bstMultiple++;
                        } else {
                            bstPreviousdatemillis = date;
                            bstMultiple = 1;
                        }
                    } catch (RBRIllegalArgumentException e) {
                        LOG.error("Date conversion failure");
                    }
                    // If conversion failed, burstDate takes whatever date was last set, which may
                    // belong to an earlier record.
                    burstDate = date;

                    // get burst data
                    int bsttmp1 = (streamingdataCharReading[12] << 16)
                            + (streamingdataCharReading[13] << 8)
                            + streamingdataCharReading[14];
                    int bsttmp2 = (streamingdataCharReading[15] << 16)
                            + (streamingdataCharReading[16] << 8)
                            + streamingdataCharReading[17];

                    tmpBurst.add((double) bsttmp1);
                    tmpBurst.add((double) bsttmp2);

                    break;
                default:
                    LOG.error("Streamed TIM/BST/SEQ was not identified!!");
                }
            }
        } else {
            LOG.warn("There are no values in the streaming buffer...instrument disconnected ");
            throw new InstrCommNullReturnException("No data in the buffer");
        }
    }

    /**
     * Read streaming data and store new data. Only TIM, BST and SEQ are
     * supported.
     * 
     * @throws InstrCommNullReturnException
     */
    protected final void readAndStoreEngineeringStreamingData()
            throws InstrCommNullReturnException {

        final ArrayList<String> streamingDataReadings = new ArrayList<String>();
        Long date = null;
        Object[] values = null;
        Object[] batvalues = null;
        final Integer numChls = this.getNumberOfInstrumentChannels();

        // don't know how much streaming data is in the buffer so read until it
        // runs dry
        int delay = 2000;
        boolean moreReadingsAvailable = true;
        while (moreReadingsAvailable) {
            // Each engineering record is ASCII text that starts with TIM, BST or SEQ, ends with
            // FET and a CRLF, and has space-separated fields. Reading repeats until one read
            // returns null.
            final String[] tmpString = portIO.readRegExps(
                    "((TIM|BST|SEQ) .* FET)\r\n", delay);
            if (tmpString != null) {
                streamingDataReadings.addAll(Arrays.asList(tmpString));
                delay = 10;
            } else {
                moreReadingsAvailable = false;
            }
        }
        StringBuffer sb = new StringBuffer();
        if (streamingDataReadings.size() > 0) {
            for (String reading : streamingDataReadings) {
                // first do the record decode
                String[] parts = null;
                try {
                    parts = reading.split(" ");

                    LOG.trace("collected reading: " + reading);
                    // A prefix not known to RuskinTimestamp makes get return null, and switching
                    // on null throws a NullPointerException. Only TIM, SEQ and BST are handled
                    // here.
                    switch (RuskinTimestamp.get(parts[0])) {
                    case TIM:
                        // get date
                        date = RBRUtilities.convertRBRStringToDate(parts[1],
                                false);
                        // check if the new date is greater that the last
                        // reading
                        if (date <= previousdatemillis) {
                            date += multiple * 166;
                            multiple++;
                        } else {
                            previousdatemillis = date;
                            multiple = 1;
                        }

                        // get values
                        values = new Object[numChls + 1];
                        LOG.info("adding value at date " + date + "::"
                                + previousdatemillis);
                        values[0] = date.toString();
                        // get the BV if necessary
                        if (isBatteryVoltageDuringRealtimeEnabled()) {
                            batvalues = new Object[2];
                            batvalues[0] = date.toString();
                            try {
                                // Battery voltage readings always appear after
                                // the channel readings
                                batvalues[1] = Double.valueOf(parts[3 + numChls]);
                            } catch (NumberFormatException e) {
                                LOG.fatal("failed to read BV value from "
                                        + parts[3 + numChls]);
                            }
                        }
                        // populate channel and value arrays, and store
                        // in Datamodel
                        for (int i = 0; i < numChls.intValue(); i++) {
                            // generic card values are kept as raw strings
                            try {
                                // Generic-card values are kept as raw strings and all other values
                                // are parsed to Double. Any value that fails to parse aborts the
                                // whole batch.
                                if (hasGenericCard) {
                                    values[i + 1] = parts[i + 2];
                                } else {
                                    values[i + 1] = Double
                                            .valueOf(parts[i + 2]);
                                }
                            } catch (NumberFormatException e) {
                                // Serious failure means we were not able to
                                // record the complete set of channel data for
                                // this stamp
                                throw new InstrCommNullReturnException(
                                        "Could not parse position: " + i
                                                + " ***" + reading.trim()
                                                + "***");
                            }
                        }
                        storeStreamingData(values, batvalues);
                        break;

                    case SEQ:
                        // EU sequence counting starts at 1 and each SEQ record adds 2. This is
                        // unlike the binary counter, which starts at 0.
                        expectedEUarySeqNdx += 2;
                        // The first four hex digits of the second field are the sequence index.
                        actualEUSequenceNdx = Integer.parseInt(
                                parts[1].substring(0, 4), 16);
                        LOG.trace("SEQ index expected: " + expectedEUarySeqNdx
                                + ", actual: " + actualEUSequenceNdx);
                        Double seqtmp1 = Double.parseDouble(parts[2]);
                        Double seqtmp2 = Double.parseDouble(parts[3]);
                        // Unlike the binary path, engineering SEQ samples are added even when no
                        // BST has started.
                        tmpBurst.add(seqtmp1);
                        tmpBurst.add(seqtmp2);
                        break;

                    case BST:
                        LOG.trace("actual expected matching: "
                                + actualEUSequenceNdx + ":"
                                + expectedEUarySeqNdx + ", tmpBurst.size(): "
                                + tmpBurst.size());
                        // The burst is stored only when the last SEQ index seen equals the
                        // expected count. This means every SEQ record of the burst was received.
                        if (actualEUSequenceNdx == expectedEUarySeqNdx) {
                            // finished last BST - store it
                            if (tmpBurst.size() > 0) {
                                LOG.error("Finished last BST from time "
                                        + this.burstDate + ", collected "
                                        + tmpBurst.size() + " burst samples");
                                storeWaveBurst(burstDate,
                                        tmpBurst);
                            }
                        }

                        // clear the burst array, reset indices and start the
                        // new
                        // burst
                        tmpBurst.clear();
                        // The expected index is reset to 1 to match the engineering counter's
                        // starting value.
                        expectedEUarySeqNdx = 1;

                        sb.append("!!BST!! ");
                        // get date
                        try {
                            date = RBRUtilities.convertRBRStringToDate(
                                    parts[1], false);
                            // check if the new date is greater that the last
                            // reading
                            if (date <= bstPreviousdatemillis) {
                                date += bstMultiple * 166;
                                bstMultiple++;
                            } else {
                                bstPreviousdatemillis = date;
                                bstMultiple = 1;
                            }
                        } catch (RBRIllegalArgumentException e) {
                            LOG.error("Date conversion failure");
                        }
                        burstDate = date;

                        // get burst data
                        double bsttmp1 = Double.parseDouble(parts[2]);
                        double bsttmp2 = Double.parseDouble(parts[3]);

                        tmpBurst.add(bsttmp1);
                        tmpBurst.add(bsttmp2);

                        break;
                    }

                } catch (RBRIllegalArgumentException e) {
                    LOG.warn("Had trouble parsing the date: " + e.getMessage());
                    throw new InstrCommNullReturnException(
                            "Could not parse serial output");
                }
            }
        } else {
            LOG.warn("There are no values in the streaming buffer...instrument disconnected ");
            throw new InstrCommNullReturnException("No data in the buffer");
        }
    }

    protected void readAutoRangingInformation() throws InstrCommException {
        char[] autorangingchararray;
        try {
            //include summary byte in read
            autorangingchararray = commandhandler.command_R_CharArray("0500");
        } catch (InstrCommException e) {
            //fill the AutoRangingInfo array with defaults so that autoranging
            // information can still be accessed
            LOG.warn("Unable to read AutoRangingInformation from logger - assuming it is not capable: "
                    + e.getMessage());
            // Defaults are filled in before the exception is rethrown, so that later reads of
            // autoranginginfo, including the null check in readConfigurationTable, still find 24
            // entries.
            autoranginginfo = new AutoRangingInfo[24];
            for (int n = 0; n < 24; n++) {
                autoranginginfo[n] = new AutoRangingInfo();
            }
            // The receiver is purged so that leftover bytes from the failed reply are not read as
            // part of the next command's response.
            portIO.purgeReceiver();
            throw e;
        }
        // Byte 0 of the reply is the summary byte, the slowest auto-ranging channel index. Bytes 1
        // to 24 hold one entry per channel.
        autoslowestchannelindex = (int) autorangingchararray[0];
        autoranginginfo = new AutoRangingInfo[24];
        for (int n = 0; n < 24; n++) {
            autoranginginfo[n] = new AutoRangingInfo(autorangingchararray[n + 1]);
        }
    }

    protected synchronized Integer readAveragingDurationInSamples()
            throws InstrCapabilityUnsupportedException, InstrCommException {
        // An instrument without BURST capability (flag value 0) is rejected before any command is
        // sent.
        if (capabilities[Caps.BURST.Address()].intValue() == 0) {
            throw new InstrCapabilityUnsupportedException(Caps.BURST.Alias());
        }
        try {
            return RBRUtilities.hexStringLSFirstToInteger(
                    commandhandler.command_X(), "BST\r\n");
        } catch (RBRIllegalArgumentException e) {
            throw new InstrCommException(e.getMessage());
        }
    }

    /**
     * Reads the current averaging settings from the instrument and updates the
     * relevant instrument attributes.
     * 
     * @throws InstrCommException
     */
    protected synchronized void readAveragingSettings()
            throws InstrCommException {
        if (hasAveraging()) {
            averagingDurationInSeconds = getAveragingDurationInSeconds();
        }
    }

    protected synchronized void readConfigurationTable()
            throws InstrCommException {
        // Autoranging info must be loaded first, because the channel loop below reads each
        // channel's sensor type. If the info was never read, the array is null and this check
        // itself throws a NullPointerException.
        if (autoranginginfo[0] == null) {
            throw new InstrCommException(
                    "Must read autoranging information prior to configuration table");
        }
        basic_configuration_table = commandhandler.command_R_CharArray("0100");
        // Bytes 1 and 2 hold a 16-bit value with the low byte first, scaled by 10. For example,
        // 0x34 and 0x12 give 0x1234 = 4660, and 4660 × 10 = 46600.
        instrSampleLatency = (((short) basic_configuration_table[2]) << 8 | ((short) basic_configuration_table[1] & 0xff)) * 10;
        // Bytes 3 and 4 use the same low-byte-first layout, scaled by 100.
        instrSampleConversionDelay = (((short) basic_configuration_table[4]) << 8 | ((short) basic_configuration_table[3] & 0xff)) * 100;
        //build the channels array
        numberOfChannels = (int) basic_configuration_table[0];
        channels = new String[numberOfChannels];
        channelAddress = new char[numberOfChannels];
        LOG.debug("instrument channels: ");
        // Channel entries start at byte 5 and take two bytes each: the channel key character, then
        // its address. The channel count must not exceed 24, the size of autoranginginfo.
        for (int x = 0; x < numberOfChannels; x++) {
            channels[x] = Character
                    .toString(basic_configuration_table[(x * 2) + 5]);
            channelAddress[x] = basic_configuration_table[(x * 2) + 6];
            // Only switching sensors are sent a sensor type. Fluorometry channels get type 2 and
            // turbidity channels get type 1.
            if (autoranginginfo[x].getSensorType() != AutoRangingInfo.SensorType.NON_SWITCHING) {
                try {
                    // send autoranging sensor type message to instrument
                    // for fluorometry channels
                    if (channels[x].equals(ChannelKeyEnum.FLUOROMETRY_UV
                            .getKey())
                            || channels[x].equals(ChannelKeyEnum.FLUOROMETRY_PHYCOERYTHRIN
                                    .getKey())
                            || channels[x].equals(ChannelKeyEnum.FLUOROMETRY_RHODAMINE
                                    .getKey())
                            || channels[x].equals(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL
                                    .getKey())) {
                        this.setAutoRangingSensorType(x,
                                2);
                    }
                    if (channels[x].equals(ChannelKeyEnum.TURBIDITY.getKey())) {
                        //send the autoranging sensor type to the instrument
                        this.setAutoRangingSensorType(x,
                                1);
                    }
                } catch (InstrCapabilityUnsupportedException e) {
                    LOG.error(e.getMessage());
                }
            }
        }
        minimumIntegerSamplingPeriod = 1;
        minimumIntegerSamplingPeriodWithPowerCycling = 1;
    }

    protected synchronized void readExtendedPerChannelConfigTable()
            throws InstrCommException {
        extended_per_channel_config_table = commandhandler
                .command_R_CharArray("0400");
    }

    private final synchronized String readIDString() throws InstrCommException {
        instrumentIDString = commandhandler.command_R("0000");
        return instrumentIDString;
    }
    
    // instrument capabilities
    
    protected synchronized void readInstrumentCapabilities() throws InstrCommException
    {
        // read CAP00
        capabilities = new Integer[0x21];
        String instrReturn = commandhandler.command_I0("00");
        try {
            // CAP00 is the bitmask of which further capabilities the instrument reports. If it
            // cannot be parsed, capabilities is reset to null so no half-filled table stays
            // behind.
            capabilities[Caps.NULL.Address()] = RBRUtilities.hexStringLSFirstToInteger(instrReturn, "CAP00\r\n");
        } catch (RBRIllegalArgumentException e) {
            LOG.warn(transport.getName() + ": Could not read instrument capabilities");
            capabilities = null;
            throw new InstrCommException("Unable to parse: "+ instrReturn);
        }
        // read CAP(nn) for nn != 0
        LOG.trace("Number of host supported capabilities: " +Caps.values().length);
        int bitmask=capabilities[Caps.NULL.Address()];
        // The loop keeps going while unread bits remain in the CAP00 mask, or until every
        // capability the host knows has a slot. A CAP(x) command is sent only when bit x-1 of
        // CAP00 is set; every other slot is stored as 0. The array has 0x21 slots, so a mask whose
        // bits reach past index 0x20 would overrun it.
        for(int x=1; bitmask!=0 || x < Caps.values().length; x++,bitmask>>=1) {
            Integer Status = 0;
            if( (bitmask & 0x01) == 1 ) {
                String arg = null;
                try {
                    arg = RBRUtilities.toHexStringLSFirstLeadingZeros(x,1);
                } catch (RBRIllegalArgumentException e) {
                    LOG.error(e.getMessage());
                }
                String tmp = commandhandler.command_I0(arg);
                try {
                    // If parsing fails, Status stays 0 and the capability is treated as
                    // unsupported instead of aborting the whole read.
                    Status = RBRUtilities.hexStringLSFirstToInteger(tmp,"CAP"+arg+"\r\n");
				} catch (RBRIllegalArgumentException e) {
					LOG.error(e.getMessage());
				}
                capabilities[x]=Status;
            } else {
                capabilities[x] = Status;
            }
            try {
                Caps curCaps = Caps.valueOfAddress(x);
                LOG.info("[CAP #" + x + "] - " + curCaps + " = " + Status);
            } catch (IllegalArgumentException e) {
                LOG.warn("[CAP #" + x + "] - *** NB: unrecognized capability ");
            }           
        }
        LOG.trace("done capabilities");
    }
    
    
   /**
     * Get the current modem configuration table
     * @throws InstrCommException
     */
   @Override
   public synchronized void readModemConfigurationTable() throws InstrCommException
   {
       try{
           modem_configuration_table = commandhandler.command_R_CharArray("0800");
       } catch (InstrCommException e){
           LOG.error(e.getMessage());
       }
 
       // If the read fails or returns nothing, a 6-entry all-zero table is used instead, so later
       // readers never see null.
       if(modem_configuration_table == null){
           modem_configuration_table = new char[6];
           
           for(int i = 0; i < modem_configuration_table.length; i++){
               modem_configuration_table[i] = 0;
           }
           
           return;

       }
   }    
    
    /**
     * Read the start characteristic of the instrument.
     * @return An integer with the instrument start characteristics bits, or null if reading failed.
     */
    protected synchronized Integer readStartCharacteristics()
    {
        Integer iStartCharacteristics;
        String  strStartCharacteristics;
        try {
            strStartCharacteristics = commandhandler.command_I2();
        } catch (Exception e) {
            LOG.error("Couldn't read instruments start characteristics: "+e.toString());
            return null;            
        }
        
        // Only the first 8 hex characters are parsed. This call fails if the response is shorter
        // than 8 characters.
        iStartCharacteristics = new BigInteger(strStartCharacteristics.substring(0, 8), 16).intValue();
        LOG.debug("Start characteristic: 0x"+strStartCharacteristics.trim()+" [b"+Integer.toBinaryString(iStartCharacteristics) +"]");

        LOG.debug("Finished reading startCharacteristics");
        return iStartCharacteristics;
    }
    
    @Override
    public final void readStreamingData() throws InstrCommNullReturnException {
        if(isBinaryOutputStreamingEnabled() ) // set to binary output
            readAndStoreBinaryStreamingData();
        else
            readAndStoreEngineeringStreamingData();
        return;
    }
    
    /**
     * Read the instrument thresholding parameters
     * @throws InstrCommException
     */
    protected synchronized void readThresholdingSettings() throws InstrCommException
	{
		if( hasThresholding() )
		{
			String paramString = commandhandler.command_IL();
			String mode = null;
			String modeInt = paramString.substring(1,2);
			
			// Modes 1 to 3 are folded to 0 before the two-digit hex alias is built. For example,
			// "3" becomes "00".
			if( modeInt.equals("1") || modeInt.equals("2") || modeInt.equals("3"))
			{
				modeInt = "0";
			}
			
			mode= "0"+modeInt;
			
			
			Integer channel = new BigInteger( paramString.substring(2,4), 16 ).intValue();
			
			// An out-of-range channel index falls back to channel 0, and in that case the mode is
			// left unmodified. The mode is only rewritten for valid channels that are not
			// temperature.
			if( channel >= this.channels.length){
			    LOG.error("Thresholding channel " + channel + " doesn't exist. Using first channel" );
			    channel = 0;
			} else if(!this.channels[channel].equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
			    mode = getModifiedMode(mode);
			} 
			
			// The response layout is: mode at index 1, channel in hex at 2-3, high limit at 4-9,
			// low limit at 10-15. The string must be at least 16 characters long.
			Integer hvalue = new BigInteger( paramString.substring(4,10), 16 ).intValue();
			Integer lvalue = new BigInteger( paramString.substring(10,16), 16 ).intValue();
			
			try {
			    thresholdingParameter.put( Thresholding.MODE, Thresholding.MODES.modeOfHexAlias(mode) );
			} catch (IllegalArgumentException e) {
			    LOG.error("Failed to convert/interpret thresholding mode. IllegalArgumentException: " +mode );
			    LOG.error("Set Threshold mode to undefined");
			    thresholdingParameter.put( Thresholding.MODE, Thresholding.MODES.UNDEFINED );
			}
			
			thresholdingParameter.put(Thresholding.CHANNEL, channel);
			
			double c_hvalue = convertThresholdLimitToDouble(hvalue);
			thresholdingParameter.put( Thresholding.HLIMIT, c_hvalue );
			
			double c_lvalue = convertThresholdLimitToDouble(lvalue);
			thresholdingParameter.put( Thresholding.LLIMIT, c_lvalue );
						
			// A mode that cannot be decoded is stored as UNDEFINED, and that counts as disabled
			// thresholding.
			Thresholding.MODES modes = (Thresholding.MODES) thresholdingParameter.get( Thresholding.MODE );
			if( modes.equals(Thresholding.MODES.DISABLED) || modes.equals(Thresholding.MODES.UNDEFINED) )
			{
				this.thresholdEnabled = false;
			}
			else
			{
				this.thresholdEnabled = true;
			}
			
		}
	}
    
    /**
     * Read the instrument waves parameters
     * @throws InstrCommException
     */
    protected synchronized void readWavesParameters() throws InstrCommException
    {
        if( this.hasWaves() )
        {
            String strInstrHeight = commandhandler.command_IZ().substring(0,16);
            Double instrHeight = null;
            try {
                instrHeight = RBRUtilities.hexStringLSFirstToDouble(strInstrHeight, 16);
                wavesParameter.put( WaveConst.LOGGER_HEIGHT, instrHeight );
            } catch (RBRIllegalArgumentException e) {
                throw new InstrCommException("Garbled response from instrument during readWaveParameter: "+strInstrHeight);
            }

            
            String strWaveInfo = commandhandler.command_I7();
            String str_wbLength = strWaveInfo.substring(0,4);
            Integer i_wbLength;
            try {
                // The text "EOT" is appended so the parser has a terminator it can strip. This
                // follows the same pattern as the CAPnn reads.
                i_wbLength = RBRUtilities.hexStringLSFirstToInteger(str_wbLength+"EOT", "EOT");
                wavesParameter.put( WaveConst.WAVES_BURST_LENGTH,  i_wbLength);
            } catch (RBRIllegalArgumentException e) {
                throw new InstrCommException("Garbled response from instrument during readWaveParameter: "+str_wbLength);
            }
            
            String spWave = strWaveInfo.substring(4,10);
            Integer i_spWave = null;
            try {
                i_spWave = RBRUtilities.convertRBRSampleRateStringtoDate(spWave);
                wavesParameter.put( WaveConst.SAMPLING_PERIOD_WAVE,  i_spWave);
            } catch (RBRIllegalArgumentException e) {
                throw new InstrCommException("Garbled response from instrument during readWaveParameter: "+spWave);
            }
            
            // Waves count as enabled only when both the burst length and the wave sampling period
            // are nonzero.
            if(i_wbLength != 0 && i_spWave != 0) {
                this.wavesEnabled = true;
            } else {
                this.wavesEnabled = false;
            }
                       
            Integer hrFreq = null;
            try {
                hrFreq = getHighRateSamplingFrequency();
                wavesParameter.put( WaveConst.SAMPLE_FREQ_TIDE_WAVE, hrFreq );
            } catch (InstrCapabilityUnsupportedException e) {
                throw new InstrCommException("Unable to get high rate frequency from instrument during readWaveParameter" + e);
            }
        }
        else
        {
            LOG.warn("Instrument does not support waves feature.");
            this.wavesEnabled = false;
        }
    }
    
    
    @Override
    public void resetStartCharacteristics()
    {
        startCharacteristics = 0;
    }
    
    
    @Override
    public Object[] retrieveFrontEndCardDetails() throws InstrCommNullReturnException 
    {
        if(frontEndCards==null)
            throw new InstrCommNullReturnException("No cards present at address");

        // A clone is returned so callers cannot replace entries in the internal array.
        return frontEndCards.clone();
    }
    


    @Override
    public final synchronized void set6HzProfilingEnabled(boolean ON_OFF) throws InstrCapabilityUnsupportedException, InstrCapabilityException {
        if( this.isFactoryMode() && this.factoryIsCapableRealtime() )
            setStartCharacteristicsBit( StartCharacteristic.SIX_HERTZ_PROFILING, ON_OFF );
        else {
            // Outside the factory realtime path, 6Hz profiling requires the PROFILING capability
            // and cannot be turned on while averaging is active. The two features exclude each
            // other.
            if(capabilities[Caps.PROFILING.Address()] == 0)
                throw new InstrCapabilityUnsupportedException(Caps.PROFILING.Alias());
            try {
                if(ON_OFF && isAveragingEnabled())
                    throw new InstrCapabilityException("The instruments Averaging feature is enabled. To use 6Hz profiling disable averaging first.");
            } catch (InstrCommException e) {
                throw new InstrCapabilityException("Unable to verify Averaging settings.");
            }
            setStartCharacteristicsBit( StartCharacteristic.SIX_HERTZ_PROFILING, ON_OFF );
        }
    }
    

    @Override
    public void setAutomaticPowerOnEnabled(boolean enable) throws InstrCapabilityUnsupportedException {
        // A STARTCHAR capability of 1 or higher is required for auto power-on.
        if( !(capabilities[Caps.STARTCHAR.Address()]>=1) ) {
            throw new InstrCapabilityUnsupportedException("Instrument does not support Auto-Power-On feature. CAP0F = "+capabilities[Caps.STARTCHAR.Address()]);
        }
        setStartCharacteristicsBit( StartCharacteristic.AUTORUN, enable );

    }


    @Override
    public void setAutoRangingFixedgain( int channel, int value ) throws InstrCapabilityUnsupportedException {
        if( !hasAutoranging() )
            throw new InstrCapabilityUnsupportedException("This instrument does not support Autoranging.");
        // The channel index and value are not range-checked here. An out-of-range value throws
        // from the array or enum lookup.
        autoranginginfo[channel].setNumericFixedGain(value);
    }
    

    @Override
    public void setAutoRangingGainSwitchingMode( int channel, int value ) throws InstrCapabilityUnsupportedException {
        if( !hasAutoranging() )
            throw new InstrCapabilityUnsupportedException("This instrument does not support Autoranging.");
        autoranginginfo[channel].setGainSwitchingMode(AutoRangingInfo.GainSwitchingMode.values()[value]);
    }
    

    @Override
    public void setAutoRangingSensorType(int channel, int value) throws InstrCapabilityUnsupportedException {
        if( !hasAutoranging() )
            throw new InstrCapabilityUnsupportedException("This instrument does not support Autoranging.");
        autoranginginfo[channel].setSensorType(AutoRangingInfo.SensorType.values()[value]);
    }


    @Override
    public final synchronized void setAutoRun(boolean ON_OFF) {
        setStartCharacteristicsBit( StartCharacteristic.AUTORUN, ON_OFF );
    }


    @Override
    public final synchronized void setAveragingEnabled(boolean enable) throws InstrCommException, InstrCapabilityException {
        if( !hasAveraging() ) {
            LOG.debug("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
            throw new InstrCapabilityUnsupportedException(Caps.BURST.Alias());
        }
        if( this.isLoggingEnabled() )
            throw new InstrCapabilityException("The instrument is enabled for logging. Stop it first to change averaging parameter!");
        if( enable ) {
            if( is6HzProfilingEnabled() )
                throw new InstrCapabilityException("The instruments 6Hz profiling feature is enabled. In this mode the instrument cannot average. Disable 6Hz profiling in order to use averaging");
            if(averagingDurationInSeconds == 0) {
                throw new InstrCapabilityException("Use setAveragingDurationInSeconds prior to enabling averaging");
            }
            Integer highRateSamplingFreq = getHighRateSamplingFrequency();
            // The stored value changes here from seconds into a count of high-rate samples. For
            // example, 10 s at 4 Hz becomes 40, so calling this twice multiplies it again.
            this.averagingDurationInSeconds*=highRateSamplingFreq;
        }
        else {
            // Disabling averaging sets the count to 1 and writes it to the instrument as a 2-byte
            // little-endian hex value.
            this.averagingDurationInSeconds = 1;
            try {
                commandhandler.command_W(RBRUtilities.toHexStringLSFirstLeadingZeros((int)this.averagingDurationInSeconds,2));
            } catch (RBRIllegalArgumentException e) {
                throw new InstrCommException(e.toString());
            }
        }
    }
    

    @Override
    public final synchronized void setAveragingDurationInSeconds(long duration) throws InstrCapabilityUnsupportedException, InstrCommException {
        if( !hasAveraging() ) {
            LOG.debug("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
            throw new InstrCapabilityUnsupportedException(Caps.BURST.Alias());
        }
        long hr = getHighRateSamplingFrequency();
        long nSamples = duration*hr;
        long sp = getLoggingSamplingPeriod();
        // The sample count must fit in 16 bits. For example, at 8 Hz the limit is 0xFFFF/8 = 8191
        // s. The duration must also be strictly shorter than the logging sampling period.
        if(nSamples>0xFFFF) {
            throw new IllegalArgumentException("Averaging period can not be bigger than "+(0xFFFF/hr)+" sec");
        }
        if(sp<=duration) {
            throw new IllegalArgumentException("Averaging period can not be greater or equal than current sample period. " +
                    "Sampling Period: "+sp+" secs - Averaging Period: "+duration+" secs");
        }
        averagingDurationInSeconds = duration;
    }
    

    @Override
    public final synchronized void setBatteryVoltageDuringRealtimeEnabled(boolean ON_OFF) throws InstrCapabilityUnsupportedException {
        if( this.isFactoryMode() && this.factoryIsCapableBatteryReadout() )
            setStartCharacteristicsBit( StartCharacteristic.REALTIME_INC_BATTERY, ON_OFF );
        else {
            if( !hasBatteryVoltageDuringRealtime() )
                throw new InstrCapabilityUnsupportedException("Instrument does not support battery voltage addition during streaming.");
            setStartCharacteristicsBit( StartCharacteristic.REALTIME_INC_BATTERY, ON_OFF );
        }
    }
    
    
    @Override
    public synchronized void setCalibrationCoefficients(ICalibration[] cals)
            throws InstrCommException, InstrCalibrationFailedException
    {
        // The number of new calibrations must equal the channel count, and this is checked before
        // anything is sent to the instrument.
        if( numberOfChannels != cals.length)
            throw new InstrCalibrationFailedException();
        
        // The old coefficients are copied so that, once the write succeeds, the code can tell
        // which channels actually changed.
        ICalibration[] oldCals = new ICalibration[calibration.length];
        for(int i=0;i<calibration.length;i++) {
            oldCals[i]=calibration[i];
        }

        calibration = new ICalibration[cals.length];
        for(int i=0;i<cals.length;i++) {
            calibration[i] = cals[i];
        }
        
        /*
         * Save the existing instrument time and set the instrument to host time
         */
        Boolean timeDiffers = false;
        long instrTime = 0;
        long hostTime = 0;
        
        // The instrument clock is set to host time while the coefficients are written, and
        // afterwards it is restored to the time read here. If a step fails in between, the
        // instrument is left on host time.
        instrTime = getTime();
        hostTime = System.currentTimeMillis();
        timeDiffers=true;
        try
        {
            setTime(hostTime, true);
        }
        catch (RBRIllegalArgumentException e)
        {
            LOG.error("Error while setting instrument to host time before written new calibration coefficients");
            throw new InstrCalibrationFailedException();
        }
        
        
        double[][] coefficients = new double[cals.length][];
        for(int n=0;n<cals.length;n++)
            coefficients[n]=cals[n].getCoefficients();
        int chks=0;
        
        // prep coefficients
        
        byte[][] coeffs = new byte[coefficients.length][(4*8)+2];            // 4 doubles and checksum bytes...
        // Each channel packs into 34 bytes: 32 coefficient bytes, a zero byte at 32 and the
        // checksum at 33. A non-O2 channel holds 4 doubles of 8 bytes each (4*8 = 32). An O2
        // channel holds 8 floats of 4 bytes each, which also fills 32 bytes.
        for(int i=0; i<coefficients.length; i++) {    // loop through the channels
            chks=0;                                 // initialize checksum
            if (channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) //is this cal for O2
            {
                //O2 SPECIAL CASE - 8 floats
                for(int x=0; x<8;x++){    // loop through the coefficients
                    byte[] b = new byte[4];
                    // On the O2 path each coefficient is narrowed to a float, so precision beyond
                    // a float is lost. This path reads 8 entries, so getCoefficients() must return
                    // at least 8 values for this channel.
                    Float bla = (float)coefficients[i][x];
                    Integer a = Float.floatToRawIntBits(bla);
                    for(int y=0; y<4;y++){ // write the coefficient low byte first
                        b[y] = a.byteValue();
                        coeffs[i][(x*4)+y] = b[y];
                        chks += a.byteValue();
                        a = Integer.rotateRight(a, 8);        
                    }
                }
            }  else {
                for(int x=0; x<4;x++){    // loop through the coefficients
                    byte[] b = new byte[8];
                    // The raw bits keep NaN payloads exactly as they are. The loop emits the low
                    // byte first and rotates right by 8, so after 8 rounds every byte of the
                    // double has gone out once.
                    Long a = Double.doubleToRawLongBits(coefficients[i][x]);
                    for(int y=0; y<8;y++){ // write the coefficient low byte first
                        b[y] = a.byteValue();
                        coeffs[i][(x*8)+y] = b[y];
                        chks += a.byteValue();
                        a = Long.rotateRight(a, 8);        
                    }
                }       
            }
            // The checksum is 0xA5 minus the sum of the signed coefficient bytes, and only its low
            // byte is sent. For example, if the bytes sum to 0x10, 0xA5 - 0x10 = 0x95 is written
            // at index 33.
            chks = 0xA5-chks;
            coeffs[i][32] = 0;        // zero byte before the checksum
            coeffs[i][33] = (byte)chks;        // cal checksum
        }
        
        String rtn = null; 
        // The calibration write is bracketed by U "02" "0000" here and again after the per-channel
        // loop. Both must be acknowledged.
        rtn = commandhandler.command_U("02", "0000", 1);
        
        if (rtn.charAt(0) != RBRCommandHandler.ACK)
        {
            LOG.error("ACK OK in response to U000002 failed");
            throw new InstrCalibrationFailedException();
        }
        
        try {
            rtn = commandhandler.sendAndReceiveRegExpRBR("Ad", 350, "(.*"+RBRCommandHandler.ACK+")", 2);
        } catch (InstrCommNullReturnException e) {
            throw new InstrCalibrationFailedException();
        }

        for(int i=0; i<coefficients.length; i++) {    // loop through the channels
            try {
                // Channel numbers sent to the instrument start at 1, not 0.
                rtn = commandhandler.command_U("22",RBRUtilities.toHexStringLSFirstLeadingZeros(i+1, 2),1);
            } catch (RBRIllegalArgumentException e) {
                LOG.error("code fault");
                throw new InstrCommException(e.getMessage());
            }    //send individual cal cmd
            if (rtn.charAt(0) != RBRCommandHandler.ACK)
            {
                LOG.error("ACK OK in response to U000002 failed");
                throw new InstrCalibrationFailedException();
            }
            
            // Send the 34 byte cal package in three parts
            commandhandler.setWakeupFirst(false);
            // The 34-byte package goes out in three writes: bytes 0-15, bytes 16-31, then bytes
            // 32-33 (the zero byte and the checksum). Each write must be acknowledged, and any
            // other reply aborts the whole calibration.
            for (int x=0; x<3; x++) { // loop through packages 1,2,3
                LOG.info("Write cal coeffs channel [" + (i+1) + "] package [" + (x+1) + "]");
                if (x<2) // package 1 & 2
                    rtn = commandhandler.genericCommand(RBRUtilities.getSubByteArray(coeffs[i], x*16, (x*16)+16), 1, 300, 1);
                else // package 3
                    rtn = commandhandler.genericCommand(RBRUtilities.getSubByteArray(coeffs[i], 32, 34), 1, 100, 1);
                if (rtn.charAt(0) != RBRCommandHandler.ACK) {
                    try {
                        LOG.error("Error Write Cal Coeffs- Instrument return: " + InstrumentWriteResponses.hexToStringEquivalnet( (int)rtn.charAt(0)));
                    } catch (RBRIllegalArgumentException e) {
                        LOG.error(e.toString());
                    }
                    throw new InstrCalibrationFailedException();
                }
           }
            rtn = null;
            LOG.info("Write success!");
        }
        LOG.info("Finishing cal writing!");
        // finish writing
        rtn = commandhandler.command_U("02", "0000", 1);
        
        if (rtn.charAt(0) != RBRCommandHandler.ACK)
        {
            throw new InstrCalibrationFailedException();
        }
        
        
        // read the channel flags reported by the instrument
        rtn = commandhandler.genericCommand("Z"+Character.toString((char)0x4B), 1, 2050, "(.*"+RBRCommandHandler.ACK+")");
        int ChannelFlags;

        try {
            ChannelFlags = RBRUtilities.hexStringLSFirstToInteger(rtn, RBRCommandHandler.ACK.toString());
        } catch (RBRIllegalArgumentException e) {
            throw new InstrCalibrationFailedException();
        }
        // Any nonzero channel flag reported after the write counts as a failed calibration.
        if(ChannelFlags != 0)
            throw new InstrCalibrationFailedException();
        
        if( timeDiffers )
        {
            try
            {
                setTime(instrTime, false);
            }
            catch (RBRIllegalArgumentException e)
            {
                LOG.error("Error while setting instrument to original time after written new calibration coefficients");
                throw new InstrCalibrationFailedException();
            }
        }
        this.iscalibrated = true;
        mostRecentCalDate = System.currentTimeMillis();
        if(isCalibrationRequired!=null) {
        for(int i=0;i<isCalibrationRequired.length;i++) {
            if(!isCalibrationRequired[i])
                continue;
            // A channel's required flag is cleared only when its coefficients really differ from
            // the previous ones. Writing the same values again leaves the flag set.
            if( !Arrays.equals(calibration[i].getCoefficients(), oldCals[i].getCoefficients()) )
                isCalibrationRequired[i]=false;
        }
        }
    }
    
    
    @Override
    public void setCondCorrCoefficients(Double[] coeffs) throws RBRIllegalArgumentException, 
                                                    InstrCapabilityUnsupportedException, 
                                                    InstrCommException  //rscomm setting
    {
       
        // The spare storage area needs an RSCOMM capability level of at least 8. Anything lower is
        // rejected before any command reaches the instrument.
        if (this.capabilities[Caps.RSCOMM.Address()] < 8){
            throw new InstrCapabilityUnsupportedException("Instrument does not support a spare storage area for cond corr coeffs."); 
        }
        
        String rtn = null; 
       
        
        //Tt is assumed we will always send all 4 numbers at the same time.
        if (coeffs.length !=4)     {
            throw new RBRIllegalArgumentException("Number od correction coefficients needs to be 4.");
        }
        
        // The length sent with the S0600 header is 34, which is the total payload size that is
        // split across the three packages below.
        String strlen = RBRUtilities.toHexStringLeadingZeros(34,1);
        try {
            //RS232/USB/others - enter prime user space
            //program  S command (no packages)
            rtn = this.commandhandler.command_S("0600",strlen);
            if (rtn.charAt(0) != RBRCommandHandler.ACK.charValue()) {
                LOG.error("ACK OK in response to U000002 failed");
                throw new InstrCommException("Instrument response to S0600 failed. Should be 0x06, is: "+rtn.charAt(0));
            }
            
            //preparing to send user backup data to logger in 3 packages:
            //package 1: 16 bytes
            //package 2: 16 bytes
            //package 3: 2 bytes
            

            byte[] bcoeffs = new byte[34];
            //first byte is 0x01 for the sal-MicroLogger, otherwise 0x02
            byte chks = 0x00;
            // The type byte set here is included in the checksum, so it must be assigned before
            // chks is seeded from it.
            if(this.isMicroSalinometer()) {
                bcoeffs[0]= 0x01; 
            } else       {
                bcoeffs[0] = 0x02; 
            }           
            chks = bcoeffs[0]; //add thois to the check sum
            //convert the 4 parameter to bytes 
            for (int i=0; i<4; i++){
                //first convert double to a "Ruskin long" - 8 bytes raw binary data.
                Long coeffBits = (Double.doubleToRawLongBits(coeffs[i]));
                byte[] byteBuf = new byte[8];
                //The conversion is LSB first so let's rotate through the long and fill the array with one byte at a time.
                for (int y = 0; y < 8; y++) {
                    // The coefficient goes out least significant byte first: the low byte is
                    // taken, then the long is rotated right by 8 so the next byte moves into the
                    // low position. After 8 rotations the value is back where it started.
                    byteBuf[y] = coeffBits.byteValue();
                    // The layout is byte 0 for the instrument type, bytes 1-32 for the four
                    // coefficients at 8 bytes each, and byte 33 for the checksum. This offset puts
                    // coefficient i at bytes i*8+1 to i*8+8.
                    bcoeffs[i*8+y+1] = byteBuf[y];
                    //add each byte to the check sum.
                    chks +=coeffBits.byteValue();
                    coeffBits = Long.rotateRight(coeffBits, 8);
                }                
            }//end for        
            //finally calculate the check sum byte
            chks = (byte)(0xA5 - chks);
            bcoeffs[33]=chks;
            //switch off the wakeup for the following packages
            this.commandhandler.setWakeupFirst(false);
            //split up the packages into blocks of different sizes, send them all individually.
            for (int x=0 ; x<3; x++){
                LOG.info("Write correction coeffs package ["+(x+1)+"]");
                if (x <2)    {     
                    // Packages 1 and 2 cover bytes 0-15 and 16-31, with a 300 ms response timeout
                    // each. Package 3 covers the last 2 bytes, 32-33, with a 150 ms timeout.
                    byte[] subByte = RBRUtilities.getSubByteArray(bcoeffs, x*16+0, x*16+16);
                    rtn = this.commandhandler.genericCommand(subByte, 1, 300, 1);
                } else {                  
                    byte[] subByte = RBRUtilities.getSubByteArray(bcoeffs, x*16+0, x*16+2);
                    rtn = this.commandhandler.genericCommand(subByte, 1, 150, 1);
                }
                // Every package must be acknowledged. The first non-ACK response stops the
                // transfer, and the remaining packages are not sent.
                if (rtn.charAt(0) != RBRCommandHandler.ACK.charValue()) {
                    try {
                        LOG.error("Error Write Conductivity Correction Coeffs- Instrument return: " + 
                                InstrumentWriteResponses.hexToStringEquivalnet(Integer.valueOf(rtn.charAt(0))));
                    }
                    catch (RBRIllegalArgumentException e) {
                        LOG.error(e.toString());
                    }
                    throw new InstrCommException("Error Write Conductivity Correction Coeffs- Instrument return: " + 
                            InstrumentWriteResponses.hexToStringEquivalnet(Integer.valueOf(rtn.charAt(0))));
                }
            }
        }
        catch (InstrCommException e){
            // Any communication failure, including the non-ACK thrown just above, is wrapped
            // again, so callers always see this message prefix.
            throw new InstrCommException("Error Write Conductivity Correction Coeffs. Instrument response: "+e.toString());
        }
        LOG.debug("Write correction coeffs package: Success!");
    }
    
    @Override
    public final void setConnectionSpeed(Integer baud) throws InstrCommException, RBRIllegalArgumentException, InstrSettingFailedException {
        if(this.transport instanceof RS232Transport) {
            if(this.isLoggingEnabled()) {
                throw new InstrSettingFailedException("Cannot change baud rate while streaming is enabled.");
            }
            
            Integer curBaud = getConnectionSpeed();
            // streamingBaud is updated even when the rate is unchanged, so it always reflects the
            // last rate requested through this method.
            this.streamingBaud = Baudrates.baudToBaudrate(baud);
            if(curBaud.equals(baud)) {
                LOG.info("Current baud rate already at: " + ((RS232Transport)this.transport).getBaud() +" no need to change.");
            }
            else {
                try {
                    // The factory default is written and verified first. Only then is the
                    // temporary rate switched, because after that switch the connection runs at
                    // the new rate.
                    setFactoryDefaultConnectionSpeed(baud);
                    setInstrumentTempBaudRate(baud);
                }
                catch (InstrCommException e) {
                    throw new InstrCommException(e.getMessage());
                }
                catch (RBRIllegalArgumentException e) {
                    throw new RBRIllegalArgumentException(e.getMessage());
                }
                LOG.info("Set new Baud rate: " + ((RS232Transport)this.transport).getBaud());
            }
        }
        else {
            LOG.error("Cannot change baud of non-RS232 transport");
        }
    }   
    
    @Override
    public final synchronized void setEngineeringUnitsOutputEnabled(boolean ON_OFF) throws InstrCapabilityUnsupportedException, InstrCommException 
    {
        if(this.capabilities[Caps.ENGUNITS.Address()] == 0) {
            throw new InstrCapabilityUnsupportedException(Caps.ENGUNITS.Alias());
        }
        if (this.isLoggingEnabled()) {
            throw new InstrCommException("Cannot change data output format while instrument is enabled. Please diable instrument first.");
        }
        setStartCharacteristicsBit(StartCharacteristic.ENGINEERING_UNITS, ON_OFF);
    }
    
    @Override
    public void setFactoryDefaultConnectionSpeed(Integer Baud) throws RBRIllegalArgumentException, InstrCommException {
        LOG.info("Set new factory default baud rate: " + Baud);
        int       baud =0;
        
        try {
            baud = Baudrates.baudToHexValue(Baud);
        }
        catch (RBRIllegalArgumentException e) {
            throw new RBRIllegalArgumentException("Cannot set required factory default Baud rate: "+e.toString());
        }
        
        byte[] cmd_arg = new byte[2];
        //new baudrate
        cmd_arg[0] = (byte)baud;
        //check sum
        cmd_arg[1] = (byte)(0xA5  - baud);
        
        String rtn;
        try {
            //send S0300
            rtn = this.commandhandler.command_S("0300","02");
        } catch (InstrCommException e)    {
            throw new InstrCommException("Failed to set new factory default Baud rate."+e.toString());
        }
        
        if (rtn.charAt(0) != RBRCommandHandler.ACK.charValue()) {
            throw new InstrCommException("ACK OK in response to S0300XX (setting factory default Baud) failed.");
        }
                    
        //If we get here we are allowed to send the payload (2 bytes) 
        this.commandhandler.genericCommand(cmd_arg, 1, 200, 1);
    
        
        //read back the factory default from the instrument to verify it
        Baudrates nBaud = getFactoryDefaultConnectionSpeed();
        LOG.error("Baud: "+  Baud + "  nBaud: " + nBaud );
        
        if(nBaud.equals(Baudrates.baudToBaudrate(Baud))) {
            LOG.info("New Factory Default Baud: " + nBaud);
        }
        else {
            throw new InstrCommException("Failed to set new factory default Baud rate. Verification check mismatch.");
        }
    }
    
    @Override
    public void setFSMOKToPing(boolean enablePing) {
        this.isPingingEnabled = enablePing;
    }
    
    public final void setFullSpeedDownload(boolean fullspeeddownload){
        this.fullspeeddownload = fullspeeddownload;
    };
    
    @Override
    public final synchronized void setHighRateSamplingFrequency(Integer Freq) throws InstrCapabilityException, InstrCommException, RBRIllegalArgumentException {
        if(this.capabilities[Caps.WAVES.Address()] > 0 && this.capabilities[Caps.HI_RATE.Address()] > 0) { //hi-Rate is Capability not User setting
            // Only 1, 2 or 4 Hz are accepted. Both the WAVES and HI_RATE capabilities must be
            // non-zero before the value is even checked.
            if(Freq != 1 && Freq != 2 && Freq != 4) { 
                throw new InstrCapabilityException("Only High Rate Sampling at 1,2 or 4Hz supported.");
            }
            else {
                // The frequency is encoded as a single byte, least significant first.
                String param = RBRUtilities.toHexStringLSFirstLeadingZeros(Freq.intValue(), 1);
                this.commandhandler.command_I4(param);
                //read the frequency back from the instrument
                this.getHighRateSamplingFrequency();
                LOG.debug("Set High Rate Sampling Frequency to "+ Freq +"Hz");
            }
        }
        else {
            throw new InstrCapabilityUnsupportedException("High Rate Sampling Frequency not user selectable.");
        }
    }
    
    @Override
    public final synchronized void setInhibitDataStorageEnabled(boolean ON_OFF) throws InstrCapabilityUnsupportedException {
        // In factory mode a realtime-capable instrument bypasses the REALTIME capability check.
        // Both branches set the same bit.
        if (this.isFactoryMode() && factoryIsCapableRealtime()) {
            setStartCharacteristicsBit(StartCharacteristic.INHIBIT_DATA_STORAGE, ON_OFF);
        }
        else { 
            if(this.capabilities[Caps.REALTIME.Address()] == 0) {
                throw new InstrCapabilityUnsupportedException(Caps.REALTIME.Alias());
            }
            setStartCharacteristicsBit(StartCharacteristic.INHIBIT_DATA_STORAGE, ON_OFF);
        }
    }
    
    protected synchronized void setInstrumentAdvancedFeatures() {
        
        //Averaging
        if(this.hasAveraging() && this.averagingDurationInSeconds > 1) {
            Integer isValue = null;
            try {
                this.commandhandler.command_W(RBRUtilities.toHexStringLSFirstLeadingZeros((int)this.averagingDurationInSeconds,2));
                isValue = getAveragingDurationInSamples();
            }
            catch (InstrCommIOException e) {
                LOG.error("Unable to write Averging settings to instrument: " + e.getMessage());
            }
            catch (RBRIllegalArgumentException e)
            {
                LOG.error("Unable to verify Averging settings: " + e);
            }
            catch (InstrCommException e) {
                LOG.error("Unable to write Averging settings to instrument: " + e.getMessage());
            }
            // Averaging failures are only logged and never thrown, so that the remaining advanced
            // features are still written.
            if(isValue == null || isValue.longValue() != this.averagingDurationInSeconds)
            {
                LOG.error("Unable to set averaging!!");
            }
        }
        //Thresholding
        if(this.hasThresholding() && this.thresholdEnabled)
        {
            // If the hysteresis count cannot be encoded, instrParString stays null and is still
            // passed to command_IH.
            if(Boolean.TRUE.equals(this.thresholdingHysteresisEnabled)){
                String instrParString = null;
                try {
                    instrParString = RBRUtilities.toHexStringLSFirstLeadingZeros((Long)this.thresholdingParameter.get(Thresholding.HYSCOUNT), 2);
                }
                catch (ClassCastException | RBRIllegalArgumentException e)                
                {
                    LOG.error("Unable to write hysteresis settings to instrument: " + e.getMessage(), e);
                }
                try {
                    this.commandhandler.command_IH(instrParString);
                }
                catch (InstrCommException e)
                {
                    LOG.error("Unable to write hysteresis settings to instrument: " + e.getMessage(), e);
                }
            }
            try {
                // The thresholding parameters must be stored as Long. Any other type causes a
                // ClassCastException, which is only logged.
                this.commandhandler.command_IK(RBRUtilities.convertIntegertoRBRSamplePeriodString((Long)thresholdingParameter.get(Thresholding.POWERSAVESAMPLEPERIOD)));
                this.commandhandler.command_IA(this.thresholdConfigString.toString());
            }
            catch (ClassCastException | InstrCommException | RBRIllegalArgumentException e)                
            {
                LOG.error("Unable to write Threshold settings to instrument: " + e.getMessage(), e);
            }
            
        }
        
        //AutoRanging
        if(this.hasAutoranging()) {
            // The autoranging block is 26 characters: the slowest-channel index, 24 per-channel
            // settings, and a checksum. This matches the 0x1A length in the S0500 header.
            char[] autorangingchararray = new char[26];
            try {
                autorangingchararray[0] = (char)this.getSlowestChannelIndex().byteValue();
                LOG.info("New slowest channel index for Autoranging: " + autorangingchararray[0]);
                for (int i=0;i<24;i++) {
                    // This loop expects autoranginginfo to hold at least 24 entries.
                    autorangingchararray[i+1] = (char)this.autoranginginfo[i].getAutoRangingSettingsByteRepresentative();
                    LOG.info("Autoranging setting ch["+ (i+1) + "] " + autorangingchararray[i+1]);                        
                }                                
                // The checksum is calculated over all 26 characters, and at that point position 25
                // still holds 0.
                autorangingchararray[25] = (char)RBRUtilities.calculateChks(new String(autorangingchararray));
                
                //S0500
                String rtn = this.commandhandler.command_S( "0500","1A");
                //send the first batch
                if (rtn.charAt(0) == RBRCommandHandler.ACK.charValue()) {
                    // The block is sent in two batches, characters 0-15 and 16-25. Each batch is
                    // sent only if the previous response was an ACK.
                    rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(autorangingchararray,0,16), 1, 200, 1);
                }
                //send the second batch
                if (rtn.charAt(0) == RBRCommandHandler.ACK.charValue()) {
                    rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(autorangingchararray,16,26), 1, 200, 1);
                }
                
                if (rtn.charAt(0) != RBRCommandHandler.ACK.charValue()) {
                    LOG.error("ACK OK in response to S0500XX failed");
                    LOG.error("Unable to write Autoranging settings to instrument: ACK OK in response to S0500XX failed");
                }
            }
            catch (InstrCommException e) {
                LOG.error("Unable to write Autoranging settings to instrument: " + e);
            }
            catch (RBRIllegalArgumentException e) {
                LOG.error("Unable to write Autoranging settings to instrument: "+ e);
            }
        }
        
        //Waves
        if (hasWaves()) {
            try {
                String samPeriod;
                String lenWaveBurst;
                if (wavesEnabled) {
                    samPeriod = RBRUtilities.convertIntegertoRBRSamplePeriodString(((Integer)this.wavesParameter.get(WaveConst.SAMPLING_PERIOD_WAVE)).intValue());
                    lenWaveBurst = RBRUtilities.toHexStringLSFirstLeadingZeros(((Integer)this.wavesParameter.get(WaveConst.WAVES_BURST_LENGTH)).intValue(),2);
                    
                    // The logger height is sent as the raw IEEE-754 bits of the double, with the
                    // hex characters reordered to least significant first.
                    Long lLoggerHeight = Double.doubleToLongBits((Double)this.wavesParameter.get(WaveConst.LOGGER_HEIGHT));
                    String strLoggerHeight;
                    // A zero value is padded to the full 16 characters. A non-zero hex string is
                    // not padded.
                    if (lLoggerHeight == 0) {
                        //zero is sent as the full 16 characters
                        strLoggerHeight="0000000000000000";
                    } else {
                        //mind: the double/long values are LSB order
                        strLoggerHeight = RBRUtilities.revertCharASCIIString(Long.toHexString(lLoggerHeight).toUpperCase(Locale.ENGLISH));
                    }
                    // The high-rate frequency is applied through the same validated setter, so an
                    // unsupported value makes it throw InstrCapabilityException here. In that case
                    // I6 is not sent.
                    setHighRateSamplingFrequency((Integer)this.wavesParameter.get(WaveConst.SAMPLE_FREQ_TIDE_WAVE));
                    this.commandhandler.command_IY(strLoggerHeight);
                } else {
                    //disable waves by sending a zero sample period and burst length
                    samPeriod = RBRUtilities.toHexStringLSFirstLeadingZeros(0L, 3);
                    lenWaveBurst = RBRUtilities.toHexStringLSFirstLeadingZeros(0L, 2);
                }
                this.commandhandler.command_I6(lenWaveBurst,samPeriod);
            }
            catch (RBRIllegalArgumentException e) {
                LOG.error("Unable to write wave settings to instrument: "+ e.toString());
            }
            catch (InstrCommException e) {
                LOG.error("Unable to write wave settings to instrument: "+ e.toString());
            }
            catch (InstrCapabilityException e) {
                LOG.error("Unable to write wave settings to instrument: "+ e.toString());
            }
        }
        //Maybe set the instrument always ON flag based on calculation
        if (isPowerAlwaysOnRequired(this.instrSamplePeriod, this.instrSampleLatency, this.channels)) {
            setPowerAlwaysOn(true);
        }else {
            setPowerAlwaysOn(false);
        }
    }
    
    @Override
    public final synchronized void setInstrumentTempBaudRate(Integer newTempBaudRate) throws InstrCommException, RBRIllegalArgumentException {
        if(this.transport instanceof RS232Transport) {
            String baud="00";
            // If the port is already at the requested rate, no command is sent. Only streamingBaud
            // is updated.
            if(((RS232Transport)transport).getBaud() == newTempBaudRate.intValue()) {
                LOG.info("baud rate already set to "+newTempBaudRate);
                this.streamingBaud = Baudrates.baudToBaudrate(newTempBaudRate);
                return;
            }
            
            //if we get here we will need to change the baudrate.
            try {
                baud = Baudrates.baudToHexString(newTempBaudRate);
            }
            catch (RBRIllegalArgumentException e) {
                LOG.error("BaudRate not supported by Instrument");
                throw new RBRIllegalArgumentException("Unsupported baud");
            }
            this.streamingBaud = Baudrates.baudToBaudrate(newTempBaudRate);
            // The instrument is switched first, then the local serial port. If the port cannot
            // follow, the instrument is sent "00" so the two sides stay able to talk to each
            // other.
            this.commandhandler.command_IE(baud);  
            //switch the serial port as well; fall back to "00" on the instrument if that fails
            try {
                ((RS232Transport)this.transport).setBaud(newTempBaudRate);
            } 
            catch (IOException e) { 
                this.commandhandler.command_IE("00");
                LOG.error("Cannot set Serial Port Baud Rate to: "+ newTempBaudRate.toString());
            }
            
        } else {
            LOG.error("Cannot change baud of non-RS232 transport!");
        }
    }    
    
    
    @Override
    public final synchronized void setLoggingEnabled(boolean enabled) throws InstrCommException {
        if(enabled) {
            RBRInstrumentState state = this.getInstrumentState();
            switch(state) {
                case STATE_NOT_ENABLED:
                case STATE_LOGGING_STOPPED:
                case STATE_LOGGING_STOPPED_AFTER_END_TIME:
                case STATE_LOGGING_STOPPED_STOP_COMMAND:
                case STATE_LOGGING_STOPPED_MEMORY_FULL:
                case STATE_LOGGING_STOPPED_CONFIG_ERROR:
                    LOG.info("Start instrument");
                    // The streaming buffers are cleared before erasing, so samples from an earlier
                    // run never mix with the new run.
                    this.streamingBuffer.clear();
                    this.streamingBatteryVoltageBuffer.clear();
                    // Erasing memory can take a long time, so the erase and start sequence runs on
                    // its own thread. This method returns as soon as the thread has started. Any
                    // errors on that thread are only logged.
                    Thread t = new Thread("EraseMemory") {
                        @Override
                        public void run () {
                            try {
                                RBRPhysicalLogger.this.commandhandler.command_N(); // start erasing
                                RBRPhysicalLogger.this.enablingLogger = true;
                                
                                // The loop polls every 500 ms until the state leaves
                                // ERASING_MEMORY or finishedErasingMemory is set from elsewhere.
                                // If the thread is interrupted, the flag is restored and polling
                                // continues.
                                while(!RBRPhysicalLogger.this.finishedErasingMemory && RBRPhysicalLogger.this.getInstrumentStateValue().equals(RBRInstrumentState.STATE_ERASING_MEMORY.getHexValue())) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        Thread.currentThread().interrupt(); 
                                    }
                                    LOG.info("Status: Erasing memory...");
                                }
                                
                                // The order matters. Advanced features and start characteristics
                                // must be written only after the erase has finished, followed by
                                // the P command and then the output-format command.
                                RBRPhysicalLogger.this.setInstrumentAdvancedFeatures();
                                //if as expected, erasing is finished we can setting all user settings incl. CONTINUOUS start
                                RBRPhysicalLogger.this.setNewStartCharacteristics();
                                RBRPhysicalLogger.this.commandhandler.command_P();
                                try {
                                    if(RBRPhysicalLogger.this.isEngineeringUnitsOutputEnabled()) {
                                        RBRPhysicalLogger.this.commandhandler.command_F00_engineering();
                                    }
                                    else {
                                        RBRPhysicalLogger.this.commandhandler.command_F00_raw(RBRPhysicalLogger.this.numberOfChannels);
                                    }
                                } catch (InstrCommBusyException e) {
                                	LOG.info(e.getMessage());
                                } catch (InstrNotCalibratedException e) {
                                	LOG.error(e.getMessage());
                                }
                                
                                LOG.info("Memory cleared -> STARTING INSTRUMENT NOW");
                            }
                            catch (InstrCommException e) {
                                LOG.error("Unable to erase memory!!" + e.getMessage());
                            }
                            finally {
                                // Both flags are reset whether the start succeeded or failed, so
                                // that a later enable can run again.
                                RBRPhysicalLogger.this.enablingLogger = false;
                                RBRPhysicalLogger.this.finishedErasingMemory = false;
                            }
                        }
                    };
                    t.start();
                break;
                
                // If the instrument is already running, downloading or logging, nothing is done
                // and nothing is thrown.
                case STATE_NOT_YET_LOGGING:
                case STATE_LOGGING_SUSPENDED:
                case STATE_LOGGING:
                case STATE_LOGGING_PROFILE:
                break;
                
                // While an erase is in progress, a second enable is rejected with a busy exception
                // rather than starting another erase.
                case STATE_ERASING_MEMORY:
                    throw new InstrCommBusyException("Erasing memory");
                
                case null:
                default:
                    LOG.error("INSTRUMENT STATE UNKNOWN");
                    throw new InstrCommException("CANNOT ENABLE INSTRUMENT: INSTRUMENT STATE UNKNOWN");
            }
        }
        else {
            this.commandhandler.command_I9(); //turn off
            LOG.info("Instrument stopped");
        }
    }
    
    
    @Override
    public final synchronized void setLoggingEndTime(long endtime) throws InstrCommException {
    	LOG.info("Set End Time: " + endtime);
    	LOG.warn("No verification that endtime was set correctly yet");
        this.commandhandler.command_M(RBRUtilities.convertLocalDateTimetoRBRString(endtime));
        
    }


	// ////////////////////////////////////////////////////////////////////////
	// SetXX Methods
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public final synchronized void setLoggingSamplingPeriod(final Integer samplePeriod)
			throws InstrCommException, RBRIllegalArgumentException,
			InstrSettingFailedException {
		int spis = 0;
		LOG.info("Set Sample period Time: " + samplePeriod);

		commandhandler.command_K(RBRUtilities.convertIntegertoRBRSamplePeriodString(samplePeriod));

		spis = getLoggingSamplingPeriod();
		if (spis != samplePeriod) {
			throw new InstrSettingFailedException("Could not set sample period");
		}

		this.instrSamplePeriod = spis;
	}

	@Override
	public final synchronized void setLoggingStartTime(final long starttime) throws InstrCommException {
		LOG.info("setLoggingStarTime: " + starttime);
		commandhandler.command_L(RBRUtilities.convertLocalDateTimetoRBRString(starttime));
		LOG.warn("No verification that starttime was set correctly yet");
	}

	/**
	 * Sets the ASCII text meta table that has been read from a configuration file. Verifies the configuration
	 * by reading the table back from the instrument.
	 *
	 * @param table
	 * @throws InstrCommException
	 */
	protected void setMetaTable(String table, String channel) throws InstrCommException {
		String results = null;

		LOG.info(CHECKING_FOR_TRANSFERS_IN_PROGRESS);

		if (channel.length()<2)
			channel = '0' + channel;
		// Check for transfers in progress
		metaTableRetrievalStatusMessages.add(CHECKING_FOR_TRANSFERS_IN_PROGRESS);
		while ((results == null) || ((!results.equals("0000")) && (!results.equals("00" + channel)))) {
			results = portIO.sendAndReceiveRegExp("!X0000", 1500, "(.*)MTS\r\n", 2);
			this.metaTableRetrievalStatusMessages.add(parseX00Response("05", results));
			LOG.info("RESULTS: " + results);
		}

		//Send 05 with the channel as parameter
		String command = ("!X05" + channel);
		byte [] bytes = new byte [command.length()];
		for(int i =0; i<bytes.length; i++)
			bytes[i] = (byte) (command.charAt(i));

		LOG.info("Sending command: " + command);
		commandhandler.genericCommand(bytes, 1, 1, 0);

		table += "\u0003";

		table = table.replaceAll("\n", "\r\n");
		table = table.replaceAll("\r\r", "\r");

		//Calculate Checksum and append to output
		Byte checksumByte = 0;
		try {
			checksumByte = RBRUtilities.calculateChks(table);
			Integer checkSum = Integer.valueOf(checksumByte);
			if (checkSum < 0)
				checkSum += 256;
			table += RBRUtilities.toHexStringLeadingZeros(checkSum, 1);
		}
		catch (RBRIllegalArgumentException e) {
			LOG.error(e.getMessage());
		}

		// Convert string into byte array so that we can transmit it
		bytes = new byte[table.length()];
		for(int i =0; i<bytes.length; i++)
			bytes[i] = (byte) table.charAt(i);

		this.metaTableRetrievalStatusMessages.add(WRITING_TABLE);

		LOG.info("Sending table: " + "\r\n" + table);
		// Transmit the new meta table and the checksum

		commandhandler.genericCommand(bytes, 1, 1, 0);

		try {
			Thread.sleep(1500);
		} catch (InterruptedException e1) {
			LOG.error(e1.getMessage());
		}
		results = portIO.sendAndReceiveRegExp("!X0000", 1500, "(.*)MTS\r\n", 1);
		LOG.info("RESULTS: " + results);
		while ((results == null) || ((!results.equals("0000")) && (!results.equals("00" + channel)))) {
			this.metaTableRetrievalStatusMessages.add(parseX00Response(command, results));
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				LOG.error(e.getMessage());
			}
			results = portIO.sendAndReceiveRegExp("!X0000", 1500, "(.*)MTS\r\n", 2);
		}
		// Purge receiver before we do the verify. Otherwise we run the risk of
		// re-reading the old meta configuration.

		portIO.purgeReceiver();

		// Verify what was sent with what is stored in the instrument.
		String retrievedTable = getMetaTable(channel);
		String channelResponse = "00" + channel + "MTS\r\n";
		retrievedTable = retrievedTable.replace("0000MTS\r\n", "");
		retrievedTable = retrievedTable.replace(channelResponse, "");

		// Remove the trailing end-of-text character and checksum before comparing
		if (table.length() > 6)
			table = table.substring(0,table.length()-3);
		// If the content passes checks we are done
		Boolean suceeded = table.equals(retrievedTable);
		if (suceeded) {
			metaTableRetrievalStatusMessages.add(SUCCESS_TABLE_WRITE + "\r\n");
		} else {
			metaTableRetrievalStatusMessages.add(FAIL_TABLE_WRITE + "\r\n");
		}

		metatableActionComplete = true;
	}

	@Override
	public void setMinimulIntegerSamplingPeriod(final Integer minSamplingPeriod_) {
		minimumIntegerSamplingPeriod = minSamplingPeriod_;
	}


	/**
	 * Contains the minimum sampling period interval in seconds the instrument
	 * can take with the power being cycled between samples.
	 */
	@Override
	public void setMinimulIntegerSamplingPeriodWithPowerCycling(
			final Integer minSamplingPeriod_) {
		minimumIntegerSamplingPeriodWithPowerCycling = minSamplingPeriod_;
		commandhandler.setFetchTimeout((minSamplingPeriod_ + 2) * 1000);
	}

	@Override
	public synchronized void setNewStartCharacteristics() throws InstrCommIOException {
		String strNewStartChar = Integer.toHexString(startCharacteristics).toUpperCase(Locale.ENGLISH);
		while (strNewStartChar.length() < 8) {
			strNewStartChar = "0" + strNewStartChar;
		}
		LOG.info("Setting startcharacteristic: " + strNewStartChar);
		commandhandler.command_I1(strNewStartChar);
	}


	public final synchronized void setPowerAlwaysOn(final boolean ON_OFF) {
		setStartCharacteristicsBit(StartCharacteristic.POWER_ALWAYS_ON, ON_OFF);
	}

	@Override
	public void setPowerAlwaysOnEnabled(final boolean enable)
			throws InstrCapabilityUnsupportedException {
		if (capabilities[Caps.STARTCHAR.Address()] < 1) {
			throw new InstrCapabilityUnsupportedException(
					"Instrument does not support Auto-Power-On feature. CAP0F = "
							+ capabilities[Caps.STARTCHAR.Address()]);
		}
		setStartCharacteristicsBit(StartCharacteristic.POWER_ALWAYS_ON, enable);
	}

	@Override
	public final synchronized void setSamplingLEDEnabled(final boolean ON_OFF)
			throws InstrCapabilityUnsupportedException {
		if (capabilities[Caps.STARTCHAR.Address()] < 2) {
			throw new InstrCapabilityUnsupportedException(Caps.STARTCHAR.Alias());
		}
		setStartCharacteristicsBit(StartCharacteristic.SAMPLING_LED, ON_OFF);
	}

	@Override
	public final synchronized void setSerialDuringRealtimeEnabled(final boolean ON_OFF)
			throws InstrCapabilityUnsupportedException {

		if (isFactoryMode() && factoryIsCapableRealtime()){
			setStartCharacteristicsBit(StartCharacteristic.REALTIME_INC_SERIAL, ON_OFF);
		}
		else if (hasSerialDuringRealtime()) {
			setStartCharacteristicsBit(StartCharacteristic.REALTIME_INC_SERIAL, ON_OFF);
		} else {
			throw new InstrCapabilityUnsupportedException(
					"Instrument does not support serial number addition durning streaming.");
		}
	}

	protected synchronized void setSerialPortBaudRate(final Baudrates baud)
			throws IOException {
		if (transport instanceof RS232Transport) {
			((RS232Transport) transport).setBaud(baud.getBaud());
		} else {
			LOG.error("Cannot change baud of non-RS232 transport");
		}
	}

	protected void setStartCharacteristicsBit(
			final StartCharacteristic stFeature, final boolean bit) {
		LOG.debug("Set bit #[" + stFeature.getBitNo() + "] for: "
				+ stFeature.toString());
		if (bit == true) {
			startCharacteristics = RBRUtilities.setBit(startCharacteristics,
					stFeature.getBitNo());
		} else {
			startCharacteristics = RBRUtilities.clearBit(startCharacteristics,
					stFeature.getBitNo());
		}
		String strNewStartChar = Integer.toHexString(startCharacteristics)
				.toUpperCase(Locale.ENGLISH);
		while (strNewStartChar.length() < 8) {
			strNewStartChar = "0" + strNewStartChar;
		}
		LOG.debug("New Startcharacteristic: 0x"
				+ strNewStartChar
				+ " [b"
				+ Integer.toBinaryString(startCharacteristics).toUpperCase(
						Locale.ENGLISH) + "]");

	}

	@Override
	public final synchronized void setStreamingBaud(final Integer baud)
			throws InstrCapabilityUnsupportedException,
			RBRIllegalArgumentException {
		if (!hasStreaming()) {
			LOG.debug("The streaming feature is not supported by this instrument");
			throw new InstrCapabilityUnsupportedException(Caps.REALTIME.Alias());
		}
		streamingBaud = Baudrates.baudToBaudrate(baud);
	}

	@Override
	public final synchronized void setStreamingEnabled(final boolean enabled)
			throws InstrCapabilityUnsupportedException, InstrCommException {
		if (capabilities[Caps.REALTIME.Address()] == 0) {
			LOG.debug("The streaming feature is not supported by this instrument");
			throw new InstrCapabilityUnsupportedException(Caps.REALTIME.Alias());
		} else {
			if (enabled) {
				LOG.warn("ENABLING STREAMING");
				internalStreaming(streamingBaud);

			} else {
				LOG.warn("DISABLING STREAMING");
				internalStreaming(Baudrates.BAUD_DISABLED);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Thresholding
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public final synchronized void setThresholdingChannel(final Integer channel)
			throws InstrCapabilityUnsupportedException {

		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}
		thresholdingParameter.put(Thresholding.CHANNEL, channel);

	}

	@Override
	public final synchronized void setThresholdingEnabled(final boolean enable)
			throws InstrCapabilityException, RBRIllegalArgumentException,
			InstrCommException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}

		thresholdEnabled = enable;
		if (thresholdEnabled == true) {
			thresholdConfigString = new StringBuilder();
			String mode = ((Thresholding.MODES) thresholdingParameter
					.get(Thresholding.MODE)).getHexMode();

			if (mode.equals("00")) {
				throw new InstrCapabilityException("No thresholding mode choosen. Please choose a threshold mode before enabling the threshold feature.");
			} else if (thresholdingParameter.get(Thresholding.MODE) == Thresholding.MODES.UNDEFINED) {
				throw new InstrCapabilityException("Thresholding mode is undefined. Please choose a threshold mode before enabling the threshold feature.");
			}

			thresholdConfigString.append(mode);
			Integer ichannel = (Integer) thresholdingParameter
					.get(Thresholding.CHANNEL);

			thresholdConfigString.append(RBRUtilities.toHexStringLeadingZeros(
					ichannel, 1));
			// Append the polarity limit text of the threshold channel
			String thresCh = channels[ichannel];
			String hvalue = ChannelMap.getInstance().get(thresCh)
					.getPolarity().getLimitText();
			thresholdConfigString.append(hvalue);
			// Settings read back from the instrument hold the threshold in the low limit, in
			// engineering units, so it is converted to a raw value first; the low limit keeps it.
			if (thresholdingParameter.get(Thresholding.HLIMIT) instanceof Double) {
				final Double value = (Double) thresholdingParameter.get(Thresholding.LLIMIT);
				try {
					setThresholdingValue(value);
				} catch (InstrNotCalibratedException e) {
					throw new InstrCommException(e.getMessage());
				}
				thresholdingParameter.put(Thresholding.LLIMIT, value);
			}
			thresholdConfigString.append(RBRUtilities.toHexStringLeadingZeros(
					(Integer) thresholdingParameter.get(Thresholding.HLIMIT),
					3));
		}
	}

	@Override
	public final synchronized void setThresholdingHysteresisDurationInSamples(
			final long nSamples) throws InstrCapabilityUnsupportedException,  InstrSettingFailedException, RBRIllegalArgumentException,
			InstrCommException {
		if (!hasThresholding()) {
			LOG.error("This instrument does not support thresholding!");
			throw new InstrCapabilityUnsupportedException("thresholding");
		}

		getHighRateSamplingFrequency();
		getLoggingSamplingPeriod();

		if (nSamples > 65536) {
			LOG.error("Maximum Hysteresis Sample Count cannot exceed 65536.");
			throw new RBRIllegalArgumentException("Maximum Hysteresis Sample Count cannot exceed 65536.");
		}

		thresholdingParameter.put(Thresholding.HYSCOUNT, nSamples);
		// Hex string, least significant byte first, 2 bytes with leading zeros
		String instrParString = null;
		instrParString = RBRUtilities.toHexStringLSFirstLeadingZeros((int) nSamples, 2);
		commandhandler.command_IH(instrParString);
	}

	@Override
	public final void setThresholdingHysteresisEnabled(final boolean enable)
			 {
	
		thresholdingHysteresisEnabled = enable;
	}

	protected final synchronized void setThresholdingLimits(final Double lvalue,
			final Double hvalue) throws InstrCapabilityUnsupportedException, InstrNotCalibratedException,
			InstrCommException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}
		final Integer channelIndex = (Integer) thresholdingParameter
				.get(Thresholding.CHANNEL);
		final double[] coef = calibration[channelIndex].getCoefficients();

		Integer iLvalue = 0;
		Integer iHvalue = 0;
		Integer tmp = (Integer) thresholdingParameter.get(Thresholding.CHANNEL);

		// Temperature channels use their own raw value approximation
		if (channels[tmp].equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
			iLvalue = RBRUtilities.succApproxTempRawValue(lvalue, coef);
			iHvalue = RBRUtilities.succApproxTempRawValue(hvalue, coef);
		} else if (channels[tmp].equals(ChannelKeyEnum.RINKO_TEMPERATURE.getKey())) {
			iLvalue = RBRUtilities.succApproxRinkoTempRawValue(lvalue, coef);
			iHvalue = RBRUtilities.succApproxRinkoTempRawValue(hvalue, coef);
		} else {
			iLvalue = RBRUtilities.succApproxGenericRawValue(lvalue, coef);
			iHvalue = RBRUtilities.succApproxGenericRawValue(hvalue, coef);
		}

		thresholdingParameter.put(Thresholding.HLIMIT, iHvalue);
		thresholdingParameter.put(Thresholding.LLIMIT, iLvalue);
	}

	protected final synchronized void setThresholdingMode(
			final Thresholding.MODES thresholdMode)
					throws InstrCapabilityUnsupportedException {
		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		}
		thresholdingParameter.put(Thresholding.MODE, thresholdMode);
	}

	/**
	 * Stores the power-save sampling period for thresholding operation.
	 * A period of 0 is rejected.
	 */
	@Override
	public final synchronized void setThresholdingSamplingPeriod(
			final long powerSaveSamplePeriod) throws InstrCapabilityUnsupportedException,
			InstrSettingFailedException, InstrCommException, RBRIllegalArgumentException {

		if (!hasThresholding()) {
			throw new InstrCapabilityUnsupportedException("thresholding");
		} else {
			if (powerSaveSamplePeriod != 0) {
				thresholdingParameter.put(Thresholding.POWERSAVESAMPLEPERIOD,
						powerSaveSamplePeriod);
			} else {
				throw new InstrSettingFailedException("Thresholding sampling period cannot be 0");
			}
		}
	}

	@Override
	public void setThresholdingValue(final Double value) throws InstrCapabilityUnsupportedException,
	InstrNotCalibratedException, InstrCommException {
		setThresholdingLimits(Double.valueOf(0), value);
		// It is only one value !
		// For CON and PSAVE set the low limit to 0 always
	}

	@Override
	public void setThresholdingWhenGreaterThan(final boolean isgreaterthan)
			throws InstrCapabilityUnsupportedException, InstrCommException {
		// The direction is reversed for all channels except temperature
		Integer channelIndex = (Integer) thresholdingParameter
				.get(Thresholding.CHANNEL);
		boolean on;
		if (!channels[channelIndex].equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
			on = !isgreaterthan;
		} else {
			on = isgreaterthan;
		}
		if (this.getThresholdingSamplingPeriod() == 0) {
			// =========================
			// Continuous Sampling Mode
			// =========================
			if (on) {
				this.setThresholdingMode(Thresholding.MODES.CON_OUTSIDE_LO_HI);
			} else {
				this.setThresholdingMode(Thresholding.MODES.CON_BETWEEN_LO_HI);
			}
		} else {
			// ===========================
			// Powersave Thresholding Mode
			// ===========================
			if (on) {
				this.setThresholdingMode(Thresholding.MODES.PSAVE_OUTSIDE_LO_HI);
			} else {
				this.setThresholdingMode(Thresholding.MODES.PSAVE_BETWEEN_LO_HI);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Time
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public final synchronized void setTime(final long now, final boolean utc) throws InstrCommException, RBRIllegalArgumentException {
		LOG.info("setTime:  current "
				+ TimeUtils.formatInstantForLogger(getTime(), utc) + " new: "
				+ TimeUtils.formatInstantForLogger(now, utc));

		commandhandler.command_J(TimeUtils.formatInstantForLogger(now, utc));
		getTime();
	}

	public void setTransport(final ITransport transport) {
		this.transport = transport;
	}

	@Override
	public final void setWakeupFirst(final boolean wakeupfirst_) {
		boolean current = commandhandler.getWakeupFirst();
		if (current != wakeupfirst_)
			LOG.error("WAKEUP BEING SET: " + wakeupfirst_);

		commandhandler.setWakeupFirst(wakeupfirst_);

	}

	@Override
	public final void setWavesEnabled(final boolean enable)
			throws InstrCapabilityUnsupportedException, InstrSettingFailedException {
		if (!hasWaves()) {
			throw new InstrCapabilityUnsupportedException("waves");
		} else {
			wavesEnabled = enable;
		}
	}

	@Override
	public final void setWavesInstrumentHeight(final Double height)
			throws InstrCapabilityUnsupportedException, InstrSettingFailedException {
		if (!hasWaves()) {
			LOG.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}
		if (height < 0) {
			LOG.error("The value for the height of logger is negative!");
			throw new InstrSettingFailedException("The value for the height of logger is negative.");
		} else {
			wavesParameter.put(WaveConst.LOGGER_HEIGHT, height);
		}
	}

	@Override
	public final void setWavesTideWaveSamplingFrequency(final Integer tideWaveSamplFreq)
			throws InstrCapabilityUnsupportedException {
		if (!hasWaves()) {
			LOG.error("This instrument does not support waves sampling!");
			throw new InstrCapabilityUnsupportedException("waves");
		}
		if ((tideWaveSamplFreq != 1) && (tideWaveSamplFreq != 2) && (tideWaveSamplFreq != 4)) {
			LOG.error("This instrument only supports wave sampling at 1Hz, 2Hz and 4Hz");
			throw new InstrCapabilityUnsupportedException(
					"Sampling frequency not supported. Instrument only supports 1Hz,2Hz and 4Hz sampling for waves");
		} else {
			wavesParameter.put(WaveConst.SAMPLE_FREQ_TIDE_WAVE, tideWaveSamplFreq);
		}
	}
  
  @Override
  public final void setWavesWaveBurstLength(Integer wbLength) throws InstrCapabilityUnsupportedException {
    if (! hasWaves()) {
      LOG.error("This instrument does not support waves sampling!");
      throw new InstrCapabilityUnsupportedException("waves");
    } else {
      // Accepts only 512, 1024, 2048 or 4096. Any other value is rejected, and the stored burst
      // length stays as it was.
      if (! ((wbLength == 512) || (wbLength == 1024) || (wbLength == 2048) || (wbLength == 4096))) {
        LOG.error("This instrument only supports wave burst lengths of 512, 1024, 2048, 4096");

        throw new InstrCapabilityUnsupportedException("Wave sampling burst length not supported. " +
            "Instrument only supports burst lengths of 512, 1024, 2048, 4096 for waves");
      }
    }

    wavesParameter.put(WaveConst.WAVES_BURST_LENGTH, wbLength);
  }

  @Override
  public final void setWavesWaveSamplingPeriod(Integer wavesSamplingPeriod)
      throws InstrCapabilityUnsupportedException, RBRIllegalArgumentException {
    if (! hasWaves()) {
      LOG.error("This instrument does not support waves sampling!");
      throw new InstrCapabilityUnsupportedException("waves");
    } else {
      // The period is checked against the burst length and frequency already stored. So those
      // should be set first, and the new period is stored only when the check passes.
      if (!checkWaveSettingsIntegrity(
                      (Integer) wavesParameter.get(WaveConst.WAVES_BURST_LENGTH),
                      (Integer) wavesParameter.get(WaveConst.SAMPLE_FREQ_TIDE_WAVE),
                      wavesSamplingPeriod)) {
        throw new RBRIllegalArgumentException(
            "Wave sampling period is too small for the specified Burst Length and Frequency.");
      }
    }

    wavesParameter.put(WaveConst.SAMPLING_PERIOD_WAVE, wavesSamplingPeriod);
  }
  
  @Override
  public void shutdown() {
    LOG.warn("Instrument shutdown");

    downloadThread.shutdown(); 

    transport.instrumentDisconnected();
    // The pump transport and the main transport are disabled only on network connections. This
    // unboxes a Boolean, so shutting down before isConnectedViaNetwork is set throws a
    // NullPointerException.
    if (isConnectedViaNetwork) {
      if (ms310PumpTransport != null) {
        ms310PumpTransport.disable();
        ms310PumpTransport = null;
      }
      if (transport.isEnabled()) {
        transport.disable();
      }
    }   
  }
  
  @Override
  public void startCalibrationExpiryCheck() {
    // Only one expiry check is ever started. The thread field is never cleared here, so later
    // calls do nothing.
    if (calibrationExpiryCheckThread == null) {
      calibrationExpiryCheckProgress = IOProgressEventType.CHECKING_CAL_EXPIRY;
      calibrationExpiryCheckThread = new CalibrationExpiryCheckThread();
      calibrationExpiryCheckThread.start();
    }
  }

  @Override
  public final synchronized void startDownload(boolean fullspeed) throws InstrCommException, InstrMemoryEmptyException {
    // Reads the used memory size and adds the header size from the capability table, so a used
    // size of 1000 with 64 header bytes gives 1064 bytes to fetch. The instrument must already
    // have been interrogated, because capabilities is indexed here with no null check.
    int NumOfDataInMem = getMemoryUsed() + capabilities[Caps.HEADERBYTES.Address()];

    // Full speed is honoured only when the transport can change its baud rate. On any other
    // transport the download always runs at normal speed, whatever the caller asked for.
    if(transport.supportsVariableBaud())
    {
    	fullspeeddownload = fullspeed;
    }
    else{
    	fullspeeddownload = false;
    }
    // A new thread object is needed on every call because a Java Thread can be started only once.
    // Reusing the previous instance would throw when start is called.
    downloadThread = new SerialInstrumentDataDownloadThread(this);

    // When the used memory is zero or less, the total is no larger than the header alone, so the
    // memory counts as empty and the method throws. Nothing new is allocated and the download
    // thread is not started. The fresh thread object still replaces the old field, though.
    if (NumOfDataInMem <= (int) capabilities[Caps.HEADERBYTES.Address()])
      throw new InstrMemoryEmptyException();

    memoryBuffer = new byte[NumOfDataInMem];
    downloadThread.setAmountOfDataToDownload(NumOfDataInMem);
    // The stop flag must be cleared before the thread starts, or a stop from an earlier download
    // would end the new one at once.
    stopDownloading = false;
    downloadThread.start();
  }

  @Override
  public final synchronized void startDownloadFullMemory(boolean fullspeed) throws InstrMemoryEmptyException {
    // Same steps as startDownload, except that the size covers the whole memory capacity rather
    // than just the used part, plus the header.
    int NumOfDataInMem = getMemoryCapacity() + capabilities[Caps.HEADERBYTES.Address()];
    if(transport.supportsVariableBaud())
    {
    	fullspeeddownload = fullspeed;
    }
    else{
    	fullspeeddownload = false;
    }
    LOG.info("Memory size = " + NumOfDataInMem);

    downloadThread = new SerialInstrumentDataDownloadThread(this);

    if (NumOfDataInMem <= (int) capabilities[Caps.HEADERBYTES.Address()])
      throw new InstrMemoryEmptyException();

    memoryBuffer = new byte[NumOfDataInMem];
    downloadThread.setAmountOfDataToDownload(NumOfDataInMem);
    stopDownloading = false;
    downloadThread.start();
  }
  
  @Override
  public void startMetaTableRetrieval(String channel) {
    // Each metadata action clears the completion flag and replaces the message list before its
    // thread starts, so messages from a previous action are dropped.
    metatableActionComplete = false;
    metaTableRetrievalStatusMessages = new ArrayList<>();

    metaTableRetrievalStatusMessages.add(RETRIEVING_TABLE);

    retrieveMetaTableThread = new RetrieveMetaTableThread(this, channel);
    retrieveMetaTableThread.start();
  }

  @Override
  public void startMetaTableSensorConfiguration(String channel) {
    metatableActionComplete = false;
    metaTableRetrievalStatusMessages = new ArrayList<>();

    configureMetaTableThread = new ConfigureMetaTableThread(this, channel);
    configureMetaTableThread.start();
  }
  
  @Override
  public void startMetaTableStore(String table, String channel) {
    metatableActionComplete = false;
    metaTableRetrievalStatusMessages = new ArrayList<>();

    storeMetaTableThread = new StoreMetaTableThread(this, table, channel);
    storeMetaTableThread.start();
  }
  /** 
   * Stops the current data download.
   */
  @Override
  public final synchronized void stopDownload() {
    // The stop flag is public and is read by the download thread. Setting memoryBuffer to null
    // afterwards makes transferDownload fall into its null branch until the next download
    // allocates a buffer.
    stopDownloading = true;
    memoryBuffer = null;
  }

  /**
   * Store the streaming/realtime data.
   * 
   * @param values  the streaming sample values
   * @param batvalues  the battery voltage values, stored only when battery voltage during realtime is
   *                   supported and enabled
   */
  protected final void storeStreamingData(Object[] values, Object[] batvalues) {
    // Each buffer is locked separately while it is offered to. The battery voltage values are
    // stored only when the instrument supports battery voltage during realtime and that option is
    // enabled.
    synchronized (streamingBuffer) {
      streamingBuffer.offer(values);
    }

    if (hasBatteryVoltageDuringRealtime() && isBatteryVoltageDuringRealtimeEnabled()) {
      synchronized (streamingBatteryVoltageBuffer) {
        streamingBatteryVoltageBuffer.offer(batvalues);
      }
    }
    LOG.trace("sbuffer size: " + streamingBuffer.size());
  }

  /**
   * Stores a wave burst.
   * 
   * @param date
   *            Timestamp of the wave burst
   * @param burstData
   *            the burst datasets, stored after the timestamp
   */
  protected final void storeWaveBurst(Long date, ArrayList<?> burstData) {
    // Index 0 holds the timestamp as a string, and the burst datasets follow from index 1. A burst
    // of 3 datasets therefore gives an array of 4.
    Object[] values = new Object[burstData.size() + 1];
    values[0] = date.toString();

    for (int i = 0; i < burstData.size(); i++) {
      values[i + 1] = burstData.get(i);
    }

    synchronized (streamingWaveBurstBuffer) {
      streamingWaveBurstBuffer.offer(values);
    }

    LOG.trace("wbuffer size: " + streamingWaveBurstBuffer.size());
  }

  
  @Override
  public boolean supportsCondCorr() {
    // Conductivity correction is reported from an RSCOMM capability value of 8 or more.
    if (capabilities[Caps.RSCOMM.Address()] >= 8)
      return true;
    else
      return false;
  }

  /**
   * Returns a copy of the downloaded memory buffer and resets the download progress.
   */
  @Override
  public final byte[] transferDownload() {
    // With no buffer allocated, meaning before any download or after a stop, this returns a
    // one-byte array instead of null.
    if (memoryBuffer == null) {
      LOG.error("NOT YET IMPLEMENTED");
      return new byte[1];
    } else {
      // The progress is reset before the copy is returned. Callers get a clone, so the caller and
      // the download never share the same array.
      downloadThread.resetDownloadProgress();
      return memoryBuffer.clone();
    }
  }

  
  
  @Override
  public synchronized void writeAutorangingInformation() {
    // Frame layout is as follows. Byte 0 is the slowest channel index, bytes 1 to 24 hold one
    // autoranging setting per channel, and byte 25 is a checksum over the first 25 bytes, which
    // are filled before it.
    char[] autorangingchararray = new char[26];
    try {
      autorangingchararray[0] = (char) getSlowestChannelIndex().byteValue();
      LOG.info("New slowest channel index for Autoranging: " + autorangingchararray[0]);
      // Assumes autoranginginfo holds at least 24 entries. If the array is null or shorter, this
      // throws an exception that neither catch below handles.
      for (int i = 0; i < 24; i++) {
        // 1 offset for slow channel
        autorangingchararray[i + 1] = (char) autoranginginfo[i].getAutoRangingSettingsByteRepresentative();
        LOG.info("Autoranging setting ch[" + (i + 1) + "] " + autorangingchararray[i + 1]);
      }
      autorangingchararray[25] = (char) RBRUtilities.calculateChks(new String(autorangingchararray));// check sum
      // The write is three steps, and each one goes ahead only if the previous reply starts with
      // ACK. The frame is sent as bytes 0 to 15 and then bytes 16 to 25. The final check reports a
      // failure at whichever step stopped the sequence.
      String rtn = commandhandler.command_S("0500", "1A");
      if (rtn.charAt(0) == RBRCommandHandler.ACK.charValue())
        rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(autorangingchararray, 0, 16), 1, 200, 1);
      if (rtn.charAt(0) == RBRCommandHandler.ACK.charValue())
        rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(autorangingchararray, 16, 26), 1, 200, 1);
      if (rtn.charAt(0) != RBRCommandHandler.ACK.charValue()) {
        LOG.error("ACK OK in response to S0500XX failed");
        LOG.error("Unable to write Autoranging settings to instrument: ACK OK in response to S0500XX failed");
      }
    } catch (InstrCommException e) {
      LOG.error("Unable to write Autoranging settings to instrument: " + e.getMessage());
    } catch (RBRIllegalArgumentException e) {
      LOG.error("Unable to write Autoranging settings to instrument: " + e.getMessage());
    }
  }

  private class FrontEndCommsInterrogation extends Thread {

    private volatile boolean stop = false;

    @Override
    public void run() {
      // Pinging is switched off before the scan starts and is never switched back on in this
      // method.
      finishedInterrogation = false;
      isPingingEnabled = false;
      frontEndCardsList = new ArrayList<>();
      // Polls each internal bus address from 1 to 87 in order. The stop flag is checked before
      // each address, so a stopped scan leaves frontEndCards as it was and finishedInterrogation
      // stays false.
      for(int moduleAddress = 1; moduleAddress <= 87; moduleAddress++)
      {
        if (stop) return;
        currentPicInterrogationAddress = moduleAddress;
        String response = commandhandler.internalBusCommand_SendModuleInfo(moduleAddress);
        InstrEquippedModuleInfo moduleInfo = null;
        // A null reply means no module answered at that address. A reply that cannot be parsed is
        // logged and skipped, and the scan goes on.
        if(null != response)
        {
          try {
            moduleInfo = new InstrEquippedModuleInfo(moduleAddress, response.toCharArray());
            // The modules list is final and is never cleared here, so running the scan again adds
            // every found module a second time.
            modules.add(moduleInfo);
            Object[] module = new Object[2];
            module[0] = moduleInfo.getKey();
            module[1] = moduleInfo.getAddress();
            frontEndCardsList.add(module);
            LOG.error("FOUND: " + response + " - " + moduleInfo.getAddress() + "  " + moduleInfo.getType() + "   " + moduleInfo.getFirmwareVersion());
          } catch (RBRIllegalArgumentException e) {
            LOG.error(e.getMessage());
          }
        }
      }
      // Each entry holds the module key and its bus address. The array is published before
      // finishedInterrogation is set, so a reader that waits on that volatile flag sees it
      // complete.
      frontEndCards = new Object[frontEndCardsList.size()];
      for(int i = 0; i<frontEndCards.length; i++){
        frontEndCards[i] = (frontEndCardsList.get(i));
      }
      finishedInterrogation = true;
    }

    public void stopInterrogation() {
      stop = true;
    }
  }
	
}
