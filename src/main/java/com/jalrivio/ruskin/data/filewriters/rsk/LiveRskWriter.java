package com.jalrivio.ruskin.data.filewriters.rsk;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.sensors.ModuleTypeDetails;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.RskFileOpener;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.CorrectionCalibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;
import com.jalrivio.ruskin.database.sqlite.datatypes.Threshold;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AggregateSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AverageSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Regime;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.TideSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.WaveSchedule;
import com.jalrivio.ruskin.database.sqlite.types.ChannelGroup;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

/**
 * This class is used to generate an RSK file for real-time data downloads. The necessary meta data
 * is streamed from the logger onto a new RSK file, so all of this information must be available
 * prior to opening the file.
 */
public class LiveRskWriter implements RskWriter
{
	/** Logger. */
	private static final Logger	LOG	= Logger.getLogger( LiveRskWriter.class );
	/** Only one instrument per RSK file */
	private static final int INSTRUMENT_ID = 1;
	/** Only one dataset per RSK file for live download. */
	private static final int LIVE_DATASET_ID = 1;

	/** The RSK dataset */
	private RSKDataset dataset;

	/** The absolute path of the file. see {@link #getFileLocation()} */
	private String fullFilePath;

	/** supports deleting this file when it is no longer needed or used**/
	private volatile boolean used = false;
	 
	/** indices of the channels written to the file */
	private List<Integer> channelIndices;
	/** connection to the RSK file */
	private RskFile rskFile;

	/**
	 * constructor
	 * 
	 * @param dataset- {@link RSKDataset} containing necessary meta data, and to be streamed to
	 *                a file
	 */
	public LiveRskWriter(IDataset dataset) throws IOException	
	{
		this.dataset = (RSKDataset) dataset;
		// The file is created and its header written inside the constructor, so all metadata in
		// the dataset must be complete before construction; an IOException here leaves no usable
		// writer.
		writeToRsk();
	}

	/**
	 * dispose of any used resources. will waste space on disk if not executed 
	 */
	public void dispose()
	{
		// The file is closed before the delete, which is only attempted when setUsed(true) was
		// never called. The dataset is unregistered whether or not the delete succeeds.
		rskFile.close();
		if (!used)
		{
			try
			{
				Files.delete( Paths.get( fullFilePath ) );
			} catch (IOException e)
			{
				// A failed delete is only logged so that the dataset is still removed from the
				// registry below.
				LOG.error( String.format( "Failed to dispose of Live Rsk File %s : %s", fullFilePath, e.getMessage() ) );
			}
		}
		DatasetRegistry.removeLiveDataset( dataset );
	}

	public String getFileLocation()
	{
		return fullFilePath;
	}

	public boolean isUsed()
	{
		return used;
	}
	/**
	 * Writes the header and the preferences to the file
	 */
	@Override
	public void parseHeaderInfo()
	{
		writeHeaderToDB();
		writePreferencesToDB();
	}
	/**
	 *  Indicate whether the contents of this class will be put to use. 
	 *  Prevents the unused RSK from being deleted. 
	 */
	public void setUsed(boolean used)
	{
		this.used = used;
	}

	@Override
	public void writeHeaderToDB()
	{
		rskFile.initializeDataset( Path.of( fullFilePath ).getFileName().toString() );
		// The dataset id is fixed to the single live dataset before any insert that reads
		// dataset.getId(), such as the calibrations and preferences written later.
		dataset.setId( LIVE_DATASET_ID );
		rskFile.initializeInstrument( INSTRUMENT_ID, getInstrument( dataset ) );
		rskFile.updateDeployment( getDeployment( dataset ) );
		rskFile.insertEpoch( INSTRUMENT_ID, TimeUtils.getMinimumLoggerTime(), TimeUtils.getMaximumLoggerTime() );
		// Modules are added before channels because insertModule matches a channel to an already
		// added module by address range; reversing the order makes every channel without module
		// info fall back to the FE module lookup.
		Map<Integer, com.jalrivio.ruskin.data.sensors.Module> modules = populateModules();
		populateChannels( modules );
		// Channel groups are written before schedules, which refer to groups by label.
		populateChannelGroups();
		writeSchedules();
		writeStreamSettings();
		rskFile.saveRuskinVersion( INSTRUMENT_ID, System.getProperty( "Ruskin.version" ) );
	}

	@Override
	public void writePreferencesToDB()
	{
		L2Parameters parameters = dataset.getParameters();
		if( parameters == null)
		{
			// A dataset without parameters still gets a default parameter set, so the file always
			// holds a parameters row.
			parameters = new L2Parameters();
		}
		rskFile.insertParameters( dataset.getId(), parameters.toSQLParameters() );	
	}

	@Override
	public void writeToRsk() throws IOException
	{
		String serial = dataset.getLoggerSerial().toString();
		// create appropriate filename if not already set
		if( !dataset.getFileFullPath().isEmpty() )
		{
			fullFilePath = dataset.getFileFullPath();	
		}
		else
		{
			fullFilePath = FilenameUtils.getSuggestedRealtimeFile( serial ).toString();
			dataset.setFileFullPath(fullFilePath);
		}
		dataset.setFilename( FilenameUtils.getFileNameFromPath(fullFilePath) );
		// The dataset is registered before the directory and file are created, so a failure below
		// leaves it registered; dispose is what removes it.
		DatasetRegistry.addLiveDataset( dataset );
		LOG.info( "Creating file: " + fullFilePath );

		try
		{
			FilenameUtils.createParentDirectories( fullFilePath );
		} catch (IOException e)
		{
			Path directory = Path.of( fullFilePath ).getParent(); 
			throw new IOException( String.format( Messages.LiveRskWriter_LIVE_FILE_DIRECTORY_ERROR, directory ), e );
		}

		// The indices are taken before the file is opened because the single schedule layout is
		// created with exactly these channels, and populateChannels later writes only channels in
		// this list.
		channelIndices = getChannelIndices( dataset.getChannels() );
		rskFile = dataset.hasMultiScheduleSchema()
				? RskFileOpener.createMultiScheduleLive( fullFilePath )
				: RskFileOpener.createSingleScheduleLive( fullFilePath, channelIndices );
		
		parseHeaderInfo();
		
	}

	private AggregateSchedule createAggregateSchedule()
	{
		return new AggregateSchedule( dataset.getMeasurementPeriod(), dataset.getMeasurementCount(), dataset.getSamplePeriod() );
	}

	/**
	 * create average schedule object from dataset information
	 */
	private AverageSchedule createAverageSchedule()
	{
		AverageSchedule schedule = new AverageSchedule();
		schedule.setSamplingPeriod( dataset.getSamplePeriod() );
		schedule.setBurstInterval( dataset.getBurstingInterval() );
		schedule.setBurstCount( dataset.getBurstingCount() );
		return schedule;
	}

	private BurstSchedule createBurstSchedule()
	{
		BurstSchedule schedule = new BurstSchedule();
		schedule.setSamplingPeriod( dataset.getSamplePeriod() );
		schedule.setBurstInterval( dataset.getBurstingInterval() );
		schedule.setBurstCount( dataset.getBurstingCount() );
		return schedule;
	}

	/**
	 * create continuous schedule object from dataset information
	 */
	private ContinuousSchedule createContinuousSchedule()
	{
		ContinuousSchedule schedule = new ContinuousSchedule();
		schedule.setSamplingPeriod( dataset.getSamplePeriod() );
		// Like writePreferencesToDB, a dataset without parameters falls back to a default
		// parameter set here.
		L2Parameters parameters = dataset.getParameters() != null ? dataset.getParameters() : new L2Parameters();
		schedule.setCastDetection( State.getState( parameters.isProfileDetectionEnabled() ) );
		return schedule;
	}

	private DirectionalSchedule createDirectionalSchedule()
	{
				
		DirectionalSamplingSchedule directionalSamplingInformation = dataset.getDirectionalSamplingSchedule();
		DirectionalSchedule schedule = new DirectionalSchedule( directionalSamplingInformation.getDirection().getName() );
		schedule.setCastDetection( directionalSamplingInformation.getCastDetection() );
		schedule.setFastPeriod( directionalSamplingInformation.getFastPeriod() );
		schedule.setSlowPeriod( directionalSamplingInformation.getSlowPeriod() );
		schedule.setFastThreshold( directionalSamplingInformation.getFastThreshold() );
		schedule.setSlowThreshold( directionalSamplingInformation.getSlowThreshold() );

		return schedule;
	}

	private RegimeSchedule createRegimesSchedule()
	{
		RegimesSamplingSchedule regimes = dataset.getRegimesSamplingSchedule();
		RegimeSchedule schedule = new RegimeSchedule();
		schedule.setDirection( regimes.getRegimesDirection().getName() );
		schedule.setReference( regimes.getReferenceChannelLabel() );
		IntStream.range(0, regimes.getCount()).forEach( i ->
		{
			// Regime ids are 1-based, so a count of 3 reads regimes 1, 2 and 3.
			RegimeConfiguration l2Regime = regimes.getRegimeWithId( i + 1 );
			Regime regime = new Regime( l2Regime.getIndex() );
			regime.setBinSize( l2Regime.getBinSize() );
			regime.setBoundary( l2Regime.getBoundary() );
			regime.setSamplingPeriod( l2Regime.getSamplingPeriod() );
			schedule.addRegime( regime );
		} );
		
		return schedule;
	}

	private Schedule createFetchingSchedule()
	{
		// Fetching mode is stored as a continuous schedule carrying only the sampling mode, with
		// no period.
		Schedule schedule = new ContinuousSchedule();
		schedule.setMode( dataset.getSamplingMode() );
		return schedule;
	}

	/**
	 * create tide schedule object from dataset information
	 */
	private TideSchedule createTideSchedule()
	{
		TideSchedule schedule = new TideSchedule();
		schedule.setSamplingPeriod( dataset.getSamplePeriod() );
		schedule.setBurstInterval( dataset.getBurstingInterval() );
		schedule.setBurstCount( dataset.getBurstingCount() );
		return schedule;
	}

	/**
	 * create wave schedule object from dataset information
	 */
	private WaveSchedule createWaveSchedule()
	{
		WaveSchedule schedule = new WaveSchedule();
		schedule.setSamplingPeriod( dataset.getSamplePeriod() );
		schedule.setBurstInterval( dataset.getBurstingInterval() );
		schedule.setBurstCount( dataset.getBurstingCount() );
		return schedule;
	}

	/**
	 * get channel group labels, or "default" if there are none
	 */
	private List<String> getChannelGroupLabels()
	{
		List<String> datasetLabels = dataset.getChannelGroups()
											.stream()
											.map( ChannelGroup::getLabel )
											.collect( Collectors.toList() );
											
		if( datasetLabels.isEmpty() )
		{
			return List.of("default");
		}
		return datasetLabels;
	}

	/**
	 * get channel indices used
	 */
	private List<Integer> getChannelIndices( List<L2RuskinChannel> channels )
	{
		return channels.stream()
			.map( c -> c.getIndex() )
			.collect( Collectors.toList() );
	}

	/**
	 * get {@link Deployment} object from dataset
	 * 
	 * @param dataset
	 */
	private Deployment getDeployment( RSKDataset dataset )
	{
		Deployment deployment = new Deployment();
		deployment.setId( 1 );
		deployment.setInstrumentSerial( dataset.getLoggerSerial() );
		deployment.setInstrumentFirmwareVersion( dataset.getLoggerFirmware() );
		deployment.setInstrumentFirmwareType( dataset.getFirmwareType().getTypeInteger() );
		deployment.setTimeOfDownload( System.currentTimeMillis() );
		deployment.setDatasetId( LIVE_DATASET_ID );
		return deployment;
	}

	/**
	 * get {@link Instrument} from dataset
	 * 
	 * @param rskDataset
	 */
	private Instrument getInstrument( RSKDataset rskDataset )
	{
		return new Instrument( LIVE_DATASET_ID, dataset.getLoggerSerial(), dataset.getLoggerModel(), dataset.getFirmwareType().getTypeInteger(), dataset.getLoggerFirmware(), dataset.getFullPartNumber() );

	}

	/**
	 * 
	 * Insert non-instrument-specific channel metadata to the database
	 * 
	 * @param channelOrder
	 * @param serialID
	 * @param shortName
	 * @param longName
	 * @param units
	 * @param longNamePlainText
	 * @param unitsPlainText
	 * @param nature
	 * @param status
	 * @param label
	 * @param availableGains
	 * @param feModuleType
	 * @param feModuleVersion
	 * @param mode
	 * @param gain
	 * @return id of the inserted channel
	 */
	private int insertChannelToDB( int channelOrder, int serialID, String shortName, String longName, String units, String longNamePlainText, String unitsPlainText, String nature, int status, String label, String availableGains, String feModuleType, FirmwareVersion feModuleVersion, String mode, float gain )
	{
		Channel sqlChannel = new ChannelBuilder().withOrder( channelOrder )
												 .withSerialId( serialID )
												 .withShortName( shortName )
												 .withLongName( longName )
												 .withUnits( units )
												 .withLongNamePlainText( longNamePlainText )
												 .withUnitsPlainText( unitsPlainText )
												 .withNature( nature )
												 .withStatus( status )
												 .withLabel( label )
												 .withAvailableGains( availableGains )
												 .withFeModuleType( feModuleType )
												 .withFeModuleVersion( feModuleVersion )
												 .withMode( mode )
												 .withGain( gain )
												 .build();

		return rskFile.insertChannel( sqlChannel );
	}

	/**
	 * Insert instrument-specific channel metadata to the database.
	 * 
	 * @param datasetId
	 * @param instrumentId
	 * @param channelId
	 * @param channelOrder
	 * @param address
	 * @param serialID
	 * @param shortName
	 * @param longName
	 * @param units
	 * @param longNamePlainText
	 * @param unitsPlainText
	 * @param nature
	 * @param status
	 * @param label
	 * @param availableGains
	 * @param feModuleType
	 * @param feModuleVersion
	 * @param mode
	 * @param gain
	 * @param moduleId
	 */
	private void insertInstrumentChannelToDB( int datasetId, int instrumentId, int channelId,
			int channelOrder, int address, int serialID, String shortName, String longName, String units,
			String longNamePlainText, String unitsPlainText, String nature, int status, String label,
			String availableGains, String feModuleType, FirmwareVersion feModuleVersion, String mode,
			float gain, int moduleId )
	{
		Channel insertedChannel = new ChannelBuilder()
				.withId( channelId )
				.withAddress( address )
				.withOrder( channelOrder )
				.withSerialId( serialID )
				.withShortName( shortName )
				.withLongName( longName )
				.withUnits( units )
				.withLongNamePlainText( longNamePlainText )
				.withUnitsPlainText( unitsPlainText )
				.withNature( nature )
				.withStatus( status )
				.withLabel( label )
				.withAvailableGains( availableGains )
				.withFeModuleType( feModuleType )
				.withFeModuleVersion( feModuleVersion )
				.withMode( mode )
				.withGain( gain )
				.build();
		
		rskFile.insertInstrumentChannel( datasetId, instrumentId, moduleId, insertedChannel );
	}

	private int insertModule( int instrumentId, L2RuskinChannel channel, Map<Integer, com.jalrivio.ruskin.data.sensors.Module> modules )
	{
		// derived channels have no module; -1 is returned for them
		if (!channel.isDerived())
		{
			Map<String, String> moduleInfo = new HashMap<>();
			// module info can be null
			if (channel.getFeModuleInfo() == null)
			{
				// check for if it is in populated modules..
				for( Map.Entry<Integer, com.jalrivio.ruskin.data.sensors.Module> entry : modules.entrySet() )
				{
					com.jalrivio.ruskin.data.sensors.Module module = entry.getValue();
					if( module.getDetails() != null)
					{
						ModuleTypeDetails typeDetail = module.getDetails();
						// A channel belongs to a module when its address lies in the inclusive
						// range from start to end address, e.g. start 4 and end 7 claim channel
						// addresses 4 through 7; the first match in map order wins.
						if( typeDetail.getStartAddress() <= channel.getAddress() && typeDetail.getEndAddress() >= channel.getAddress() )
						{
							return entry.getKey();
						}
					}
				}
				// always check the FE module last as a last resort.
				Optional<AbstractFEModule> module = dataset.getModules()
											.stream()
											.filter( m -> m.getAddress() == channel.getAddress() )
											.findFirst();
				if( module.isPresent() )
				{
					AbstractFEModule m = module.get();
					moduleInfo = m.getMap();
				}
			}
			else 
			{
				moduleInfo = channel.getFeModuleInfo();
			}

			// An empty map means no module was found, so no module row is added and the channel is
			// stored with module id -1.
			if (!moduleInfo.isEmpty())
			{
				// This adds a new module row per channel whose info comes from the channel or an
				// FE module, so two channels with the same info produce two rows.
				return rskFile.addModule(instrumentId, new com.jalrivio.ruskin.data.sensors.Module( moduleInfo, dataset.getLoggerFirmware(), dataset.getFirmwareType() ));
			}
		}
		
		return -1;
	}

	/**
	 * 
	 * Populate the channel_group and channel_group_channel tables with information about grouped channels
	 * used for scheduling.
	 * 
	 */
	private void populateChannelGroups()
	{
		// We can omit this information for non-scheduled loggers
		if( !dataset.hasMultiScheduleSchema() )
		{
			return;
		}
		
		if( dataset.getChannelGroups().isEmpty() )
		{
			// Without explicit groups every written channel goes into one "default" group.
			rskFile.insertChannelGroup( new ChannelGroup( "default", new HashSet<>( channelIndices ) ) );
		}
		else
		{
			rskFile.insertChannelGroups( dataset.getChannelGroups() );
		}
	}

	/**
	 * 
	 * Sets the correction calibration on a channel's calibration
	 * 
	 * @param calibration
	 * @param channelOrder
	 * @param serialID
	 * @param type
	 * @param tstamp
	 * @param coefficients
	 * @param equation
	 * @param channelIndices
	 * @param corrCoefficients
	 */
	private void setCorrectionCalibration(Calibration calibration, int channelOrder, int serialID, String type, long tstamp, double[] coefficients,
			String equation, int[] channelIndices, double[] corrCoefficients)
	{
		CorrectionCalibration corCalibration = new CorrectionCalibration( corrCoefficients, channelIndices, equation );
		calibration.setCorrectionCalibration( corCalibration );
	}

	private void setGateCondition( Schedule schedule )
	{

		// Thresholding takes precedence: when both thresholding and twist activation are enabled,
		// only the thresholding gate is recorded.
		GateCondition gateCondition = dataset.getThresholdingInformation().isEnabled() ?
				GateCondition.THRESHOLDING :
				dataset.getTwistActivationInformation().isEnabled() ?
						GateCondition.TWIST_ACTIVATION :
						GateCondition.NONE;
		schedule.setGate( gateCondition.getName() );

	}

	private void writeCalibrationsToDB(int datasetId, int instrumentId, int serialID, int channelOrder, L2RuskinChannel channel)
	{
		long tstamp = channel.getCalibration().getCalibrationTime();
		double[] coefficients = channel.getCalibration().getCoreCoefficients();
		String equation = channel.getCalibrationEquation();
		Calibration calibration = new Calibration( channelOrder, serialID, "factory", tstamp, coefficients, equation );
		calibration.setCoefficientNaming( IGen4Calibration.namingOf( channel.getCalibration() ) );
		if (channel.getCalibration().isCorrectionRequired())
		{
			int[] channelIndices = channel.getCalibration().getCorrectionChannelIndices();
			double[] corrCoefficients = channel.getCalibration().getCorrectionCoefficients();
			setCorrectionCalibration(calibration, channelOrder, serialID, "factory", tstamp, coefficients, equation, channelIndices, corrCoefficients);
		}
		
		// Only Gen4 calibrations carry a user offset and slope on top of the factory coefficients.
		if( channel.getCalibration() instanceof IGen4Calibration )
		{
			calibration.setOffset( channel.getUserOffset() );
			calibration.setSlope( channel.getUserSlope() );
		}
		
		int calibrationId = rskFile.insertCalibration( instrumentId, calibration );
		// The calibration is linked to the deployment by channel index, the same value
		// populateChannels passes as the channel order.
		rskFile.insertDeploymentCalibration( datasetId, instrumentId, channel.getIndex(), calibrationId );
	}

	private void writeChannelToDB(int datasetId, int instrumentId, int channelOrder, L2RuskinChannel channel, Map<Integer, com.jalrivio.ruskin.data.sensors.Module> modules)
	{
		int serialID = dataset.getLoggerSerial();
		int address = channel.getAddress();
		String shortName = channel.getShortName();
		String longName = channel.getName();
		String longNamePlainText = channel.getNamePlainText();
		String units = channel.getUnits();
		String unitsPlainText = channel.getUnitsPlainText();
		int status = channel.getStatusBits();
		String nature = channel.getChannelNature().getString();
		String label = channel.getLabel();
		String availableGains = channel.getAvailableGainsString();
		String mode = channel.getRangingMode().getName();
		float gain = channel.getRangingGain();
		String feModuleType = channel.getFeModuleType();
		FirmwareVersion feModuleVersion = channel.getFeModuleVersion();
		
		int channelId = insertChannelToDB(channelOrder, serialID, shortName, longName, units, longNamePlainText, unitsPlainText, nature, status, 
				label, availableGains, feModuleType, feModuleVersion, mode, gain);
		
		// The module id is resolved after the plain channel row exists and before the instrument
		// channel row, which needs it; -1 marks derived or unmatched channels.
		int moduleId = insertModule(instrumentId, channel, modules);
		
		insertInstrumentChannelToDB(datasetId, instrumentId, channelId, channelOrder, address, serialID, 
				shortName, longName, units, longNamePlainText, unitsPlainText, nature, status, label, availableGains, feModuleType, 
				feModuleVersion, mode, gain, moduleId);
		
		writeSensorToDB(channel);
		writeCalibrationsToDB( dataset.getId(), instrumentId, serialID, channelOrder, channel );
	}

	/**
	 * 
	 * Creates and insert a schedule into 'schedules' in a RSKfile
	 * 
	 */
	private void writeSchedules()
	{
		// With no explicit schedule list the dataset is treated as single-schedule and one
		// schedule is built from its sampling mode; an unlisted mode falls back to continuous.
		if( dataset.getSchedules().isEmpty() ) // single schedule
		{
			Schedule schedule;

			switch( dataset.getSamplingMode() )
			{
				case CONTINUOUS:
					schedule = createContinuousSchedule();
					break;
				case AGGREGATE:
					schedule = createAggregateSchedule();
					break;
				case AVERAGE:
					schedule = createAverageSchedule();
					break;
				case BURST:
					schedule = createBurstSchedule();
					break;
				case TIDE:
					schedule = createTideSchedule();
					break;
				case WAVE:
					schedule = createWaveSchedule();
					break;
				case REGIMES:
					schedule = createRegimesSchedule();
					break;
				case FETCHING:
					schedule = createFetchingSchedule();
					break;
				case DDSAMPLING:
					schedule = createDirectionalSchedule();
					break;
				default:
					schedule = createContinuousSchedule();
					break;
			}
			setGateCondition(schedule);
			// The threshold row is written only when thresholding is enabled, matching the gate
			// set just above.
			if(dataset.getThresholdingInformation().isEnabled())
			{
				writeThresholdingToDB();
			}
			// With no channel groups the schedule refers to the "default" group, the same label
			// populateChannelGroups inserts for multi-schedule files.
			schedule.setChannelGroupLabels( getChannelGroupLabels() );
			// The single schedule always goes to dataset 1 and instrument 1, the only ones in a
			// live file.
			rskFile.insertSchedule(1, 1, schedule);
		}
		else
		{
			rskFile.insertSchedules(dataset.getId(), dataset.getInstrumentId(), dataset.getSchedules());
		}
	}

	/**
	 * 
	 * Insert data about the sensor connected to a channel into the database.
	 * 
	 * @param channel
	 */
	private void writeSensorToDB(L2RuskinChannel channel)
	{
		// Sensor parameters are added first, so a channel parameter with the same key overrides
		// the sensor value.
		Map<String, String> params = new HashMap<>();
		IL2Sensor sensor = channel.getSensor();
		if( sensor != null )
		{
			params.putAll(sensor.getParameters());
		}
		params.putAll(channel.getParameters());

		// No sensor row is written when neither the sensor nor the channel has parameters.
		if (!params.isEmpty())
		{
			Sensor sqlSensor = new Sensor( channel.getIndex(), params );
			rskFile.insertInstrumentSensor( sqlSensor );
		}
	}

	private void writeStreamSettings()
	{
		rskFile.insertStreamSettings( dataset.getStreamSettings() );
	}
	
	/**
	 * populate channel information for an RSK file 
	 * 
	 * @param modules 
	 */
	protected void populateChannels( Map<Integer, com.jalrivio.ruskin.data.sensors.Module> modules )
	{
		// Channels are written in dataset order, and each one's index doubles as its order number
		// in the file.
		dataset.getChannels()
					.stream()
					.filter( channel -> channelIndices.contains( channel.getIndex() ) )
					.forEach( channel -> writeChannelToDB( LIVE_DATASET_ID, INSTRUMENT_ID, channel.getIndex(), channel, modules ) );
	}

	/**
	 * populate module information for an RSK file. return the modules created for later reference
	 */
	protected Map<Integer, com.jalrivio.ruskin.data.sensors.Module> populateModules()
	{
		Map<Integer, com.jalrivio.ruskin.data.sensors.Module> modules = new HashMap<>();

		dataset.getModules()
			.stream()
			.forEach( m -> {
				com.jalrivio.ruskin.data.sensors.Module module = new com.jalrivio.ruskin.data.sensors.Module( m.getAddress(), m.getType(), m.getFirmwareVersionString(), m.getPartNumber(), m.getSerialNumber() );
				// Modules are keyed by the id the file assigns, so insertModule can return that id
				// directly when a channel's address falls within one.
				int moduleId = rskFile.addModule( INSTRUMENT_ID, module );
				modules.put( moduleId, module );
		});
		return modules;
	}

	/**
	 * create and insert threshold object into {@link RskFile}
	 */
	protected void writeThresholdingToDB()
	{
		L2ThresholdingInformation thresholdingInformation = dataset.getThresholdingInformation();
		// The threshold is keyed to one channel index with a condition, an interval and a value,
		// all taken from the dataset's thresholding settings.
		Threshold threshold = new Threshold( thresholdingInformation.getChannelIndex(), thresholdingInformation.getThresholdingCondition().getIndex(), thresholdingInformation.getInterval(), thresholdingInformation.getValue() );
		rskFile.saveThresholding( dataset.getId(), threshold );
	}
}
