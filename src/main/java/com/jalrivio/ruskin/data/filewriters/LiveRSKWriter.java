/*
 * Creates a new .rsk SQLite file for a live dataset being recorded and fills in its header tables.
 * The constructor picks a non-colliding file name in the realtime directory, or the home directory
 * as a fallback, and registers the dataset as live. It then collects the indices of non-quiet
 * channels, opens the database through the versioned manager, and writes instrument, deployment,
 * epoch, simulation, schedule, version, channel and parameter rows in that sequence. The used flag
 * decides what dispose does: an unused file is deleted, and the dataset is removed from the
 * registry in both cases.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.MiscUtils;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.DirectionalSamplingInformation;
import com.jalrivio.ruskin.data.logger2.L2GateCondition;
import com.jalrivio.ruskin.data.logger2.L2Regime;
import com.jalrivio.ruskin.data.logger2.L2RegimesInformation;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.database.sqlite.LiveSQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.LiveSQLiteDatasetManager_v2_10_0;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.Schedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.Simulation;
import com.jalrivio.ruskin.database.sqlite.datatypes.Threshold;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Regime;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Writes an IDataset to an .rsk file. All of the .rsk file access is done through SQLite.
 */
public class LiveRSKWriter {

	private static final Logger LOG = Logger.getLogger(LiveRSKWriter.class);
	private L2Dataset dataset;
	private String serial;
	private String fullFilePath; // Full path of the file we're writing to.
	private String fileName;
	private int largestChannelIndex;
	/**
	 * One-based indices of every channel that is not status-quiet, in dataset order;
	 * populateChannels writes one channel row per entry.
	 */
	private int[] recordedChannelIndices;
	/**
	 * Subset of recordedChannelIndices whose channels are measured; it is passed to the database
	 * manager when the file is opened.
	 */
	private int[] recordedMeasuredChannelIndices;
	private LiveSQLiteDatasetManager sqlManager; // SQL object building .rsk
	/**
	 * Volatile so a value set through setUsed on another thread is seen by dispose; it stays false
	 * until a caller marks the file as used.
	 */
	private volatile boolean used = false;

	public LiveRSKWriter() {

	}

	/**
	 * For live rsk downloading
	 * 
	 * @param idataset The dataset being recorded
	 */
	public LiveRSKWriter(IDataset idataset) {
		// The cast requires an L2Dataset; any other IDataset fails here with a ClassCastException.
		this.dataset = (L2Dataset) idataset;
		this.serial = dataset.getLoggerSerial().toString();

		/*
		 * Example: file will look something like
		 * "C:/Users/<USERSNAME>/file/path/103097_realtime.rsk"
		 */
		fileName = new StringBuilder(String.valueOf(MiscUtils.getSuggestedFilename(serial))).append("_realtime.").append(RBRFileTypeID.RSK.getExtension()).toString();

		// Falls back to the user's home directory when the preferred realtime directory is missing
		// or is a plain file.
		String saveLocation = RBRPreferences.getRealtimeDirectory();
		File directory = new File(saveLocation);
		// If the path doesn't exist, replace with home dir
		if (!directory.exists() || !directory.isDirectory()) {
			saveLocation = System.getProperty("user.home");
		}

		fullFilePath = Paths.get(saveLocation, fileName).toString();

		// Collision suffixes: with name_realtime.rsk taken, j=1 gives name_realtime(1).rsk; if
		// that is taken too, j=2 cuts at "(1)." and gives name_realtime(2).rsk, so only one
		// counter is ever in the name.
		int j = 1;
		File testFile = new File(fullFilePath);
		// Append "(n)" to the name until it no longer collides with an existing file
		while (testFile.exists()) {
			if (j == 1) {
				fileName = new StringBuilder(fileName.substring(0, fileName.lastIndexOf('.'))).append("(").append(j).append(").").append(RBRFileTypeID.RSK.getExtension()).toString();
			} else {
				fileName = new StringBuilder(fileName.substring(0, fileName.lastIndexOf ("(" + (j - 1) + ").")))
						.append("(").append(j).append(").").append(RBRFileTypeID.RSK.getExtension()).toString();
			}
			fullFilePath = Paths.get(saveLocation, fileName).toString();
			testFile = new File(fullFilePath);
			j++;
		}
		// The final, unused name is stored on the dataset before it is registered, so the registry
		// entry already carries the file path.
		dataset.setFilename(fileName);
		dataset.setFileFullPath(fullFilePath);

		DatasetRegistry.addLiveDataset(dataset);

		LOG.info("Creating file: " + fullFilePath);

		// Status-quiet channels are left out of both lists; measured channels go into both lists,
		// and the others go only into the full list.
		ArrayList<Integer> recordedChannelIndicesList = new ArrayList<>();
		ArrayList<Integer> recordedMeasuredChannelIndicesList = new ArrayList<>();
		for (L2RuskinChannel channel : dataset.getChannels()) {
			if (!channel.isStatusQuiet()) {
				if (channel.isMeasured()) {
					recordedMeasuredChannelIndicesList.add(channel.getIndex());
				}
				recordedChannelIndicesList.add(channel.getIndex());
				largestChannelIndex = Math.max(largestChannelIndex, channel.getIndex());
			}
		}

		recordedChannelIndices = recordedChannelIndicesList.stream().mapToInt(i -> i).toArray();
		recordedMeasuredChannelIndices = recordedMeasuredChannelIndicesList.stream().mapToInt(i -> i).toArray();

		// Opening the database must come before parseHeaderInfo, since every header and channel
		// write goes through sqlManager.
		sqlManager = LiveSQLiteDatasetManager_v2_10_0.openNewDatabaseForDownload(fullFilePath, fileName, recordedChannelIndices, recordedMeasuredChannelIndices);

		parseHeaderInfo();
	}

	private BurstSchedule createBurstSchedule() {
		BurstSchedule schedule = new BurstSchedule();

		// The mode text comes from the dataset's actual sampling mode, so burst, average, tide and
		// wave schedules keep distinct lowercase names; Locale.ROOT keeps the lowercasing
		// independent of the default locale.
		String mode = dataset.getSamplingMode().toString().toLowerCase(Locale.ROOT);

		schedule.setMode(mode);
		schedule.setSamplingPeriod(dataset.getSamplePeriod());
		schedule.setRepetitionPeriod(dataset.getBurstingInterval());
		schedule.setSamplingCount(dataset.getBurstingCount());

		return schedule;
	}

	private ContinuousSchedule createContinuousSchedule() {
		ContinuousSchedule schedule = new ContinuousSchedule();

		schedule.setMode(L2SamplingMode.CONTINUOUS.toString().toLowerCase(Locale.ROOT));
		schedule.setSamplingPeriod(dataset.getSamplePeriod());

		return schedule;
	}

	/**
	 * Create a directional schedule from the dataset's directional sampling
	 * information.
	 * 
	 * @return A DirectionalSchedule to be used in an insertSchedule query.
	 */
	private DirectionalSchedule createDirectionalSchedule() {
		DirectionalSamplingInformation directionalSamplingInformation = dataset.getDirectionalSamplingInformation();
		DirectionalSchedule schedule = new DirectionalSchedule();
		schedule.setMode(L2SamplingMode.DDSAMPLING.toString().toLowerCase(Locale.ROOT));
		schedule.setFastPeriod(directionalSamplingInformation.getFastPeriod());
		schedule.setSlowPeriod(directionalSamplingInformation.getSlowPeriod());
		schedule.setFastThreshold(directionalSamplingInformation.getFastThreshold());
		schedule.setSlowThreshold(directionalSamplingInformation.getSlowThreshold());
		schedule.setDirection(directionalSamplingInformation.getDirection().getName());
		return schedule;
	}

	/**
	 * Create a regimes schedule, along with all of the regime information.
	 * 
	 * @return A RegimeSchedule to be used in an insertSchedule query.
	 */
	private RegimeSchedule createRegimesSchedule() {
		L2RegimesInformation regimes = dataset.getRegimesInformation();
		RegimeSchedule schedule = new RegimeSchedule();

		schedule.setMode(L2SamplingMode.REGIMES.toString().toLowerCase(Locale.ROOT));
		schedule.setCount(regimes.getCount());
		// Regimes are numbered from 1, so a count of 3 reads regimes 1, 2 and 3; a count of 0
		// writes a schedule with no regimes.
		for (int i = 0; i < regimes.getCount(); i++) {
			L2Regime l2Regime = regimes.getRegime(i + 1);

			Regime regime = new Regime(l2Regime.getIndex());
			regime.setBinSize(l2Regime.getBinSize());
			regime.setBoundary(l2Regime.getBoundary());
			regime.setSamplingPeriod(l2Regime.getSamplingPeriod());

			schedule.addRegime(regime);
		}
		return schedule;
	}

	/**
	 * Deletes the file only when nothing marked it used; a failed delete is logged rather than
	 * thrown, and the dataset is removed from the live registry in either case.
	 */
	public void dispose() {
		if (!used) {
			try {
				Files.delete(Paths.get(fullFilePath));
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
		DatasetRegistry.removeLiveDataset(dataset);
	}

	public String getFileLocation() {
		return fullFilePath;
	}

	private Simulation getSimulation() {
		Simulation simulation = new Simulation();

		simulation.setIsSimulated(dataset.isSimulationMode());
		simulation.setSimulatedSamplingPeriod(dataset.getSimulationSamplingPeriod());

		return simulation;
	}

	public boolean isUsed() {
		return used;
	}

	/**
	 * Header rows are written before channel rows, and parameters are written last.
	 */
	protected void parseHeaderInfo() {

		writeHeaderToDB();
		populateChannels();
		writePreferencesToDB();

	}

	protected void populateChannels() {

		for (Integer recordedChannelIndice : recordedChannelIndices) {
			// Relies on channel index n sitting at list position n-1; for example, index 3 reads
			// element 2.
			L2RuskinChannel channel = (L2RuskinChannel) dataset.getChannels().get(recordedChannelIndice - 1);
			writeChannelToDB(recordedChannelIndice, channel);
		}
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	/**
	 * Insert the channel and add it to the Instrument_channel table
	 * 
	 * @param channelOrder Index of channel
	 * @param channel Channel data object
	 */
	private void writeChannelToDB(int channelOrder, L2RuskinChannel channel) {

		int channelID = -1;
		int serialID = dataset.getLoggerSerial();
		String shortName = channel.getShortName();
		String longName = channel.getName();
		String longNamePlainText = channel.getNamePlainText();
		String units = channel.getUnits();
		String unitsPlainText = channel.getUnitsPlainText();
		Integer status = channel.getStatusBits();
		boolean isDerived = channel.isDerived();

		// Insert channel and add to instrument channels
		Channel sqlChannel = new Channel(channelID, channelOrder, serialID, shortName, longName, units, longNamePlainText, unitsPlainText, isDerived, status);
		// insertChannel returns the ID the database assigned; the -1 passed in is only a
		// placeholder.
		channelID = sqlManager.insertChannel(sqlChannel);

		// Same channel, now carrying the ID assigned on insert
		sqlChannel = new Channel(channelID, channelOrder, serialID, shortName, longName, units, longNamePlainText, unitsPlainText, isDerived, status);
		sqlManager.insertInstrumentChannel(sqlChannel);
	}

	/**
	 * Insert the header info to the database
	 */
	protected void writeHeaderToDB() {
		// Instrument
		Instrument instrument = new Instrument();
		instrument.setSerial(dataset.getLoggerSerial());
		instrument.setModel(dataset.getLoggerModel());
		instrument.setFirmwareType(dataset.getFirmwareType().getTypeInteger());
		instrument.setFirmwareVersion(dataset.getLoggerFirmware());
		instrument.setPart(dataset.getFullPartNumber());
		sqlManager.initializeInstrument(instrument);

		// Deployment
		Deployment deployment = new Deployment();
		deployment.setInstrumentSerial(dataset.getLoggerSerial());
		deployment.setInstrumentFirmwareVersion(dataset.getLoggerFirmware());
		deployment.setInstrumentFirmwareType(dataset.getFirmwareType().getTypeInteger());
		// The download time is recorded as wall-clock milliseconds at the moment the file is
		// created.
		deployment.setTimeOfDownload(System.currentTimeMillis());
		sqlManager.updateDeployment(deployment);

		// Epoch skeleton spanning the minimum and maximum logger times
		sqlManager.insertEpoch(TimeUtils.getMinimumLoggerTime(), TimeUtils.getMaximumLoggerTime());

		// Simulation
		sqlManager.insertSimulation(getSimulation());

		// The schedule goes after the simulation row; thresholding, when enabled, is inserted
		// inside writeSchedule before the schedule itself.
		writeSchedule();

		// The version comes from a system property; if that property is unset, the manager
		// receives null.
		sqlManager.insertRuskinVersion(System.getProperty("Ruskin.version"));
	}

	/**
	 * Write the dataset parameters into the database, using default parameters
	 * when the dataset has none.
	 */

	private void writePreferencesToDB() {
		L2Parameters parameters = dataset.getParameters();
		// Missing parameters fall back to a default-constructed L2Parameters, so a parameters row
		// is inserted either way.
		if (parameters == null) {
			parameters = new L2Parameters();
		}
		sqlManager.insertParameters(parameters.toSQLParameters());
	}

	/**
	 * Insert the correct sampling and deployment schedule based on
	 * {@link L2SamplingMode} and {@link L2GateCondition}.
	 */
	protected void writeSchedule() {

		Schedule schedule = null;

		// BURST, AVERAGE, TIDE and WAVE share one burst layout; FETCHING gets a bare schedule
		// carrying only its mode; UNKNOWN and any other value are written as continuous.
		switch (dataset.getSamplingMode()) {
			case CONTINUOUS:
				schedule = createContinuousSchedule();
				break;
			case BURST:
			case AVERAGE:
			case TIDE:
			case WAVE:
				schedule = createBurstSchedule();
				break;
			case REGIMES:
				schedule = createRegimesSchedule();
				break;
			case FETCHING:
				schedule = new Schedule();
				schedule.setMode(dataset.getSamplingMode().toString().toLowerCase(Locale.ROOT));
				break;
			case DDSAMPLING:
				schedule = createDirectionalSchedule();
				break;
			case UNKNOWN:
			default:
				schedule = createContinuousSchedule();
				break;
		}

		// Write the deployment gate schedule
		L2GateCondition gateCondition = dataset.getThresholdingInformation().isEnabled() ? L2GateCondition.THRESHOLDING : dataset.getTwistActivationInformation().isEnabled() ? L2GateCondition.TWISTACTIVATION : L2GateCondition.NONE;

		// Thresholding takes precedence over twist activation: if both are enabled the gate is
		// THRESHOLDING, and if neither is enabled it is NONE.
		schedule.setGate(gateCondition.getName());
		// The threshold row is inserted before the schedule row.
		if (dataset.getThresholdingInformation().isEnabled()) {
			writeThresholdingToDB();
		}

		sqlManager.insertSchedule(schedule);

	}

	/**
	 * Insert the thresholding info into the DB
	 */
	protected void writeThresholdingToDB() {
		Threshold threshold = new Threshold();
		L2ThresholdingInformation thresholdingInformation = dataset.getThresholdingInformation();

		threshold.setChannelIndex(thresholdingInformation.getChannelIndex());
		// The condition is stored by its index rather than by its name.
		threshold.setConditionIndex(thresholdingInformation.getThresholdingCondition().getIndex());
		threshold.setInterval(thresholdingInformation.getInterval());
		threshold.setValue(thresholdingInformation.getValue());

		sqlManager.insertThresholding(threshold);
	}
}
