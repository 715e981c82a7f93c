package com.jalrivio.ruskin.data.logger2;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.StatisticsChannel;
import com.jalrivio.ruskin.data.schedule.Direction;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.Gen4RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.RangingInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AggregateSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.OldSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Regime;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseException;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class RSKDBReader extends AbstractFileDataReader {
		private static final Logger LOG = Logger.getLogger(RSKDBReader.class);
		protected boolean hasTideChannel=false;
		protected boolean hasWaveChannels=false;
		protected boolean isUsingDeploymentCalibrations=true;
		protected volatile boolean startedDataProcessing=false;
		protected int[] storedChannelIndices;
		protected int[] storedChannelIndicesIncludingWaves;
		private DataProcessingThread dataProcessingThread;
		public int getReprocessProgress() { return getProgress();}
		public boolean isReprocessingData() {
			// True only while a processing thread exists and reports it is running; a pending
			// request is reported separately by isReprocessPending.
			if (dataProcessingThread!=null && dataProcessingThread.isProcessing()) {return true;}
			else return false;
		}
		public boolean isReprocessPending() {return startedDataProcessing;}
		public boolean isUsingDeploymentCalibrations() {return isUsingDeploymentCalibrations;}

	private void parseAggregateSchedule(AggregateSchedule schedule) {

		if (schedule == null) return;
		
		SamplingMode mode = schedule.getMode();
		dataset.setSamplingMode(mode);
		dataset.setSamplePeriod(schedule.getSamplingPeriod());
		
		dataset.setMeasurementCount(schedule.getMeasurementCount());
		dataset.setMeasurementPeriod(schedule.getMeasurementPeriod());
		
	}
	
	private void parseBurstSchedule(BurstSchedule schedule) {

		if (schedule == null) return;
		
		SamplingMode mode = schedule.getMode();
		dataset.setSamplingMode(mode);
		dataset.setSamplePeriod(schedule.getSamplingPeriod());
		
		dataset.setBurstingCount(schedule.getBurstCount());	
		dataset.setBurstingInterval((int)schedule.getBurstInterval());
		
	}
	
	private void parseContinuousSchedule(ContinuousSchedule schedule) {
		if (schedule == null) return;
		
		SamplingMode mode = schedule.getMode();
		dataset.setSamplingMode(mode);
		dataset.setSamplePeriod(schedule.getSamplingPeriod());
		
	}
	
	private void parseDirectionalSchedule(DirectionalSchedule schedule) {

		if (schedule == null) return;
		
		SamplingMode mode = schedule.getMode();
		dataset.setSamplingMode(mode);
		dataset.setSamplePeriod(schedule.getFastPeriod());
		
		// Get a new schedule
		DirectionalSamplingSchedule info = new DirectionalSamplingSchedule(true);
		
		// Fill in the schedule info from the SQL object
		info.setCastDetection(schedule.getCastDetection());
		info.setFastPeriod(schedule.getFastPeriod());
		info.setSlowPeriod(schedule.getSlowPeriod());
		info.setFastThreshold(schedule.getFastThreshold());
		info.setSlowThreshold(schedule.getSlowThreshold());
		info.setDirection(Direction.get(schedule.getDirection()));		
		
		// Set the schedule on the dataset
		dataset.setDirectionalSamplingSchedule(info);
		
	}	
	
	private void parseOldSchedule(OldSchedule schedule) {

		if (schedule == null) return;

		// Sampling mode must already be set on the dataset, as parseSchedule does before calling
		// this.
		switch(dataset.getSamplingMode()) {
		case OFF:
			dataset.setSamplePeriod(schedule.getSamplingPeriod());
			break;
		default:
			// Files of version 1.5.0 store the repetition period and sampling period in each
			// other's place, so the two are swapped here compared with later versions.
			if(dataset.getDBVersion().equals(DBVersion.V_1_5_0)){
				dataset.setSamplePeriod(schedule.getRepetitionPeriod());
				dataset.setBurstingCount(schedule.getBurstCount());
				// The cast to int drops any fractional part of the period.
				dataset.setBurstingInterval((int)schedule.getSamplingPeriod());
			} else {
				dataset.setSamplePeriod(schedule.getSamplingPeriod());
				dataset.setBurstingCount(schedule.getBurstCount());
				dataset.setBurstingInterval((int)schedule.getRepetitionPeriod());
			}
		}
		dataset.setLoggerHeight((float)schedule.getAltitude());
		
		String version = getRskFile().selectRuskinVersion(dataset.getId());
		dataset.setVersion(version);

		if (schedule.getGate()!=null){
			dataset.setGateCondition(GateCondition.stringToMode(schedule.getGate()));
		} else {
			dataset.setGateCondition(GateCondition.NONE);
		}
	}
	
	private void parseRegimeSchedule(RegimeSchedule schedule) {

		if (schedule == null) return;
		
		SamplingMode mode = schedule.getMode();
		dataset.setSamplingMode(mode);
		// Regime schedules use a fixed sample period of 1000.
		dataset.setSamplePeriod(1000L);
		
		Gen4RegimesSamplingSchedule regimes = new Gen4RegimesSamplingSchedule();
		regimes.setIsEnabled(true);

		// Regimes are read one-based from the SQL schedule, as many as the new regime schedule
		// reports in getCount.
		for(int i = 0; i < regimes.getCount(); i++) {
			Regime sqlRegime = schedule.getRegime(i+1);
			RegimeConfiguration regime = new RegimeConfiguration(sqlRegime.getIndex());
			
			regime.setBinSize(sqlRegime.getBinSize());
			regime.setBoundary(sqlRegime.getBoundary());
			regime.setSamplingPeriod(sqlRegime.getSamplingPeriod());
			
			regimes.addRegime(regime);
		}
		
		dataset.setRegimesSamplingSchedule(regimes);

	}	
	
	protected void parseSchedule() {
		Schedule schedule = getRskFile().selectSchedule(dataset.getId());
		if(schedule != null) {
			SamplingMode mode = schedule.getMode();
			dataset.setSamplingMode(mode);
		
			// Gate is set here for every schedule type; parseOldSchedule sets it again from the
			// same field.
			if (schedule.getGate()!=null){
				dataset.setGateCondition(GateCondition.stringToMode(schedule.getGate()));
			} else {
				dataset.setGateCondition(GateCondition.NONE);
			}
			
			// Fetching mode uses a fixed 10000 sample period and returns before any subtype
			// parsing, so no subtype fields are read.
			if (mode.equals(SamplingMode.FETCHING)) {
				dataset.setSamplePeriod(10000L);
				return;
			} else if (schedule instanceof OldSchedule) {
				parseOldSchedule((OldSchedule)schedule);
			} else if (schedule instanceof BurstSchedule) {
				parseBurstSchedule((BurstSchedule)schedule);
			} else if (schedule instanceof ContinuousSchedule) {
				parseContinuousSchedule((ContinuousSchedule)schedule);
			} else if (schedule instanceof DirectionalSchedule) {
				parseDirectionalSchedule((DirectionalSchedule)schedule);
			} else if (schedule instanceof RegimeSchedule) {
				parseRegimeSchedule((RegimeSchedule)schedule);		
			} else if (schedule instanceof AggregateSchedule) {
				parseAggregateSchedule((AggregateSchedule)schedule);
			}
		}
	}

	/**
	 * Check the version of an RSK file and open it.
	 * 
	 * @param filePath string for the filesystem path to the RSK file
	 * @return RskFile - the opened RSK file
	 * @throws RBRFileException 
	 */
	public static RskFile openSupportedRskFile(String filePath) throws RBRFileException {

        DBInfo dbInfo = SQLiteDatasetManager.peekDbInfo(filePath);
        
		// Check the file version, reporting which Ruskin version wrote an unsupported file
		if (dbInfo.getVersionText() != null
        		&& !dbInfo.getVersionText().isBlank()
        		&& DBVersion.UNKNOWN == dbInfo.getVersion()) {
            String writtenBy = SQLiteDatasetManager.peekRuskinVersion(filePath);
            // This always throws here because the version is unknown, so opening is never reached
            // for such files.
            performVersionCheck(dbInfo, writtenBy);
        }
        
		// Return the RSK file: open the database.
        return SQLiteDatasetManager.openExistingDatabaseForDataset(filePath, dbInfo);	
	}

	public static void performVersionCheck(DBInfo dbInfo) throws RBRFileException {
		performVersionCheck(dbInfo, null);
    }

	public static void performVersionCheck(DBInfo dbInfo, String writtenBy) throws RBRFileException {

        // Known versions pass; for an unknown version this method always throws.
        if (DBVersion.UNKNOWN != dbInfo.getVersion()) {
			return;
		}
		
		// get version text, trimmed if there's a string to work with
        String versionText = dbInfo.getVersionText();
        // Blank or missing text falls back to the enum name of the unknown version for the
        // message.
        String fileVersion = (versionText != null) && !versionText.isBlank()
        	? versionText.trim()
        	: dbInfo.getVersion().toString();
    	String message = String.format(Messages.RSKDBReader_UNSUPPORTED_FILE_VERSION, fileVersion);
    	// The writer's Ruskin version is appended only when it is present and not blank.
    	if (writtenBy != null && !writtenBy.isBlank()) {
    		message = message + " " + String.format(Messages.RSKDBReader_UNSUPPORTED_FILE_WRITTEN_BY, writtenBy.trim());
    	}
		throw new RBRFileException(message);
	}

	/**
	 * Creates profile annotations in the database
	 * Uses the indexed loop to get a list of 4 events at a time for separating
	 * events that could overlap
	 */
	private void createProfileAnnotations(int datasetId) {
		// create profile annotations if they are necessary
		if (!getRskFile().isProfileCreationRequired(datasetId)) {
			return;
		}
		
		List<Event> events = getRskFile().selectProfileEvents(datasetId);
		
		// progress message
		Integer size = events.size() / 4; // every four events should be grouped
		notifyIOProgressListeners(new IOProgressEvent(this, IOProgressEventType.L2_GENERATE_PROFILE_ANNOTATIONS, size.toString()));
		
		// build up a list of four events and call createProfileAnnotations with the list
		for (int i = 0; i < events.size() - 3; i += 4) {
			
			// check that the events make up a profile
			Event e1 = events.get(i);
			Event e2 = events.get(i + 1);
			Event e3 = events.get(i + 2);
			Event e4 = events.get(i + 3);
			
			// Positions 2 and 4 must be type 0x23, positions 1 and 3 must not be, and 1 and 2 must
			// differ; any other group of four is logged and skipped, with no attempt to realign on
			// a later index.
			if (e1.getType() != 0x23 && e3.getType() != 0x23 && e1.getType() != e2.getType() && 
					e2.getType() == 0x23 && e4.getType() == 0x23) {
				
				List<Event> profile = new ArrayList<>();
				
				profile.add(e1);
				profile.add(e2);
				profile.add(e3);
				profile.add(e4);
				
				getRskFile().createProfileAnnotations(datasetId, profile);
				fireIOProgress(IOProgressEventType.L2_PERFORM_WORK);
				
			} else {
				LOG.debug("There is a problem matching casts to a profile....moving along");
			}
		}
	}
	
	/**
	 * Creates ATM Pressure Correction annotations in the database.
	 * It holds on to an atmospheric pressure correction event until it encounters a marine
	 * or valve error event.
	 * Once it finds one it creates an annotation and resets the atmospheric event.
	 * @param datasetId The ID of the dataset you want to create annotations for
	 */
	public void createA0AAnnotations(int datasetId) {
		// Create atm pressure correction annotations if necessary
		if (!getRskFile().isPressureCorrectionCreationRequired(datasetId)) {
			return;
		}
		
		List<Event> events = getRskFile().selectA0AEvents(datasetId);
		
		// progress message
		int size = events.size() / 2; // every two events should be grouped
		notifyIOProgressListeners(new IOProgressEvent(this, IOProgressEventType.L2_GENERATE_ATM_PRESSURE_ANNOTATIONS, Integer.toString(size)));
		
		Event atmosphericEvent = null; // hold temporarily while searching
		// Hold on to the first atmospheric event 
		//    until you reach a marine or valve error event.
		// Build a list of two A0A correction events 
		//    and pass it to the annotation creation.
		for(Event event : events.stream().toList()) {
			// Only the first atmospheric event is kept; further atmospheric events before a marine
			// or valve error event are ignored.
			if(event.getType() == L2EventType.VALVE_POSITION_ATMOSPHERIC.getType()) {
				if(atmosphericEvent == null) {
					atmosphericEvent = event;
				}
			} else if(atmosphericEvent != null && 
					 (event.getType() == L2EventType.VALVE_POSITION_MARINE.getType() || 
					 event.getType() == L2EventType.VALVE_ERROR.getType()                )
					 ){
				List<Event> a0aEvents = new ArrayList<>();
				a0aEvents.add(atmosphericEvent);
				a0aEvents.add(event);
				
				getRskFile().createATMPressureAnnotations(datasetId, a0aEvents);
				atmosphericEvent = null;
			}
		}
	}

	private void parseSchedules() {
		// For multi-schedule data, only parse sample period from the first schedule.
		if (dataset.hasMultiScheduleSchema()) {
			List<Schedule> schedules = getRskFile().selectSchedules(dataset.getId());
			dataset.setSamplePeriod(schedules.get(0).getSamplingPeriod());
		} else {
			parseSchedule();
		}
	}
	
	public void populateAnnotations(int datasetId) {
		fireIOProgress(IOProgressEventType.L2_POPULATING_ANNOTATIONS);
		
		// create profiles
		getRskFile().prepareLegacyFilesForProfiles();
		createProfileAnnotations(datasetId);	
		getRskFile().convertGeoData(datasetId);
		
		fireIOProgress(IOProgressEventType.L2_POPULATING_ANNOTATIONS);
	}
	
	protected void populateCalibrations() {
		
		fireIOProgress(IOProgressEventType.L2_ADDING_MEASURED_CHANNEL_CALIBRATIONS);

		int serialID = dataset.getLoggerSerial();
		
		List<Calibration> calibrations = getRskFile().selectCalibrations(serialID);
		
		Integer [] calibrationIDInUse = getRskFile().selectDeploymentCalibration(dataset.getInstrumentId());
		
		// build up a mapping for the channelOrder to calibration ID
		HashMap<Integer, Calibration> calibrationMap = new HashMap<Integer, Calibration>();
		
		for (Calibration cal: calibrations) {
			
			// if the calibration list order is within the calibrationId list size,
			// the order number is used to identify the channel for the deployment calibration.
			int order = cal.getChannelOrder();
			
			// The order of the tests matters: checking order against the array length first keeps
			// order-1 in range, and an empty array accepts every calibration. An order of 0 with a
			// non-empty array would index -1.
			if (order > calibrationIDInUse.length || calibrationIDInUse.length == 0 ||
					calibrationIDInUse[order -1] == cal.getCalibrationID()) {
				
				// A selected calibration whose ID differs from its channel order marks the whole
				// dataset as not using deployment calibrations; the flag is never set back to true
				// here.
				if (order != cal.getCalibrationID()) {
					// This dataset is not using the deployment calibrations.
					isUsingDeploymentCalibrations = false;
				}
				// Two calibrations with the same order leave only the last one in the map.
				calibrationMap.put(order, cal);
			}
		}
		
		for (int i = 0; i < dataset.getChannels().size(); i++) {
			
			L2RuskinChannel channel = dataset.getChannel(i);
			
			// The channelOrder is the one-based index in the channel list.
			Calibration calibrataion = calibrationMap.get(i+1);
			
			if (calibrataion != null) {
				
				double [] c = calibrataion.getCoreCoefficients();
				double [] x = calibrataion.getCorrectionCalibration() == null ? 
						new double[0] : calibrataion.getCorrectionCalibration().getCorrectionCoefficients();
				int [] n = calibrataion.getCorrectionCalibration() == null ? 
						new int[0] : calibrataion.getCorrectionCalibration().getCorrectionChannels();
				
				IL2Calibration calibration = getChannelCalibration(calibrataion, c, x, n, i + 1);
				
				if (calibration.supportsKFactor()) {
					
					try {
						// The part number is refreshed only when it is empty and the database type
						// is CCAL, before it is used to look up K factors; a lookup failure is
						// logged and the calibration is kept without K factors.
						if (dataset.getPartNumber().isEmpty() && dataset.getDbType().isCcal()) {
							dataset.updatePartFromSalesforce();
						}
						calibration.setKFactors(DatabaseManager.getSingleton().getAvailableKFactorList(dataset.getPartNumber()));
					} catch (DatabaseException e) {
						LOG.error(e.getMessage(), e);
					}
				}
				channel.setCalibration(calibration);
				
				// set up parent channel for statistics channel type
				if (channel.isStatisticsChannel()) {
					
					// The first correction channel is one-based; it is accepted only from 1 up to
					// one less than the channel count before being turned into a zero-based list
					// index.
					if (n.length == 0 || n[0] < 1 || n[0] >= dataset.getChannels().size()) {
						LOG.error("Unable to find parent channel for " + channel.toString());
					} else {
						((StatisticsChannel) channel).setParentChannel((L2RuskinChannel) dataset.getChannels().get(n[0] -1));
					}
				}
			}			
		}
				
	}

	public void populateChannels(int datasetId, int instrumentId) {
	
		fireIOProgress(IOProgressEventType.L2_ADDING_MEASURED_CHANNEL_CALIBRATIONS);

		int serialID = dataset.getLoggerSerial();
		
		List<Channel> channels = getRskFile().selectInstrumentChannels(datasetId, instrumentId, serialID);
		HashMap<Integer, RangingInfo> rangingMap = null;
		
		// Ranging information exists only from database version 1.7.11 on; older files leave the
		// map null and channels get no ranging data.
		if (!dataset.getDBVersion().isEarlierThan(DBVersion.V_1_7_11)) {
			
			List<RangingInfo> rangingInfo = getRskFile().selectRangingInformation(serialID, datasetId);
			rangingMap = new HashMap<Integer, RangingInfo>();
			
			for (RangingInfo ranging: rangingInfo) {
				int order = ranging.getChannelOrder();
				rangingMap.put(order, ranging);
			}
		}
		
		for (Channel channel : channels) {
			
			L2RuskinChannel L2Channel = L2RuskinChannel.get(channel.getShortName());
				
			// Override channel type metadata with values from the RSK.
			applyRskChannelMetadataOverrides(L2Channel, channel);
			
			L2Channel.setStatusBits(channel.getChannelStatus());
			L2Channel.setUnits(channel.getUnits());
			L2Channel.setIndex(channel.getChannelID());
			L2Channel.setLabel(channel.getLabel());
			
			// The else means a channel counted as tidal slope is never also counted as a wave
			// channel.
			if (L2Channel.isTidalSlopeChannel()) {
				hasTideChannel=true;
			} else if (L2Channel.isWaveChannel()) {
				hasWaveChannels=true;
			}
				
			if (L2Channel.isMeasured() && rangingMap != null && !rangingMap.isEmpty()) {
				// Ranging is looked up by channel ID, matching the channel order key stored in the
				// map; a missing entry passes null to L2RangingInformation.
				RangingInfo ranging = rangingMap.get(channel.getChannelID());
				// set up ranging information from the RangingInfo stored in the RSK
				L2RangingInformation rangingInformation = new L2RangingInformation(ranging);
				L2Channel.setRangingInformation(rangingInformation);
			}
			
			dataset.addChannel(L2Channel);
			
			L2Channel.setSensor(getSensor(L2Channel, channel.getChannelID()));
			
			// Get sensor codes from custom parameters
			Sensor customParams = getRskFile().selectSensor(channel.getChannelID());
			if (customParams != null) {
				
				String sensorcode = customParams.getValue("sensorcode");
				
				//Only put the sensor code in the channel if one exists in the db
				if(!sensorcode.isEmpty()) {
					L2Channel.setParameter("sensorcode", sensorcode);
				}
			}
			
			// The key combines ID and name, for example channel 3 named Temperature gives "3:
			// Temperature".
			L2Channel.setKey(String.format("%d: %s", channel.getChannelID(), L2Channel.getName()));
		}
		
		// Must be after adding measured channels
		populateCalibrations();

		populateTideChannels(instrumentId);
		populateWaveChannels(instrumentId);
		populateDriftChannels(instrumentId);
		populateOpHDriftChannels(instrumentId);
		
		storedChannelIndicesIncludingWaves = getRskFile().determineChannelsInDataTable();
		// Both fields refer to the same array, so changes through one show through the other.
		storedChannelIndices = storedChannelIndicesIncludingWaves;

		// Derived channels are built after calibrations and the tide, wave and drift channels are
		// in place.
		dataset.deriveChannels();
		
		setupChannelExtras();
	}

	/**
	 * Updates the channel's type data with the calibration name and units
	 * stored in the RSK, where present.
	 */
	private void applyRskChannelMetadataOverrides(L2RuskinChannel channel, Channel rskChannel) {
		try {
			// The type is cloned and set back on this channel, so only this channel sees the RSK
			// overrides; if cloning fails the channel keeps its original type unchanged.
			L2ChannelType type = (L2ChannelType)((L2ChannelType)channel.getType()).clone();
			
			// Each field is overridden only when the RSK has a value, otherwise the type's own
			// value stays.
			if (rskChannel.getLongName() != null) {
				type.setCalibrationName(rskChannel.getLongName());
			}
			
			if (rskChannel.getUnits() != null) {
				type.setUnit(rskChannel.getUnits());
			}
			
			if (rskChannel.getUnitsPlainText() != null) {
				type.setUnitPlaintext(rskChannel.getUnitsPlainText());
			}
			
			channel.setType(type);
		} catch (CloneNotSupportedException e) {
			LOG.error("Unable to clone L2ChannelType for RSK metadata override on " + rskChannel.getShortName(), e);
		}
	}
}
