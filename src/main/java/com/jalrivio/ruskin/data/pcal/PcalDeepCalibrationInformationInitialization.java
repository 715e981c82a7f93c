package com.jalrivio.ruskin.data.pcal;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.PcalReferenceSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Largely similar to standard pcal initialization except that it also uses Paros reference data.
 */
public class PcalDeepCalibrationInformationInitialization extends PcalCalibrationInformationInitialization {

	private static final Logger LOG = Logger.getLogger(PcalDeepCalibrationInformationInitialization.class);
	
	private static final String ERROR_MESSAGE = "Unable to locate Paros reference data for the deep portion of the calibration. Be sure to upload the reference data to the database";

    /** Head value used for regions without Mensor stable regions. */
    private static final double DEFAULT_HEAD_VALUE = 0.427;

    /** The default schedule ID. */
    private static final int DEFAULT_SCHEDULE_ID = 1;

    /**
     * How long after the end of a program region to look for barometer data and pressure atm regions.
     */
    private static final long PATM_FOLLOW_MS = 300_000;

    /**
     * Size of the window around each Paros data point used to find inflection points.
     */
    private static final long PAROS_WINDOW_MS = 10_000;
    
	public PcalDeepCalibrationInformationInitialization(RSKDataset dataset, Integer channelIndex) {
		super(dataset, channelIndex);
	}

	private boolean addPressureStabilityData() {
        initializeTemperatureChannel();

        if (temperatureChannel == null) {
            // There is no outside temperature channel: use a single warm region that spans the entire dataset.
            roomTemperatureProgramRegion = new Region(-1, datasetStartTime, datasetEndTime, "Program");
            // The region type marks the whole dataset as the warm run, so it is later assigned as
            // the room temperature program region rather than the cold one.
            roomTemperatureProgramRegion.setRegionType(RegionType.PCALDEEPWARM);
            dataset.addRegion(roomTemperatureProgramRegion);
            return true;
        }

        // Look for PCALDEEPCOLD and PCALDEEPWARM regions.
        detectCalibrationRegions(EnumSet.of(RegionType.PCALDEEPCOLD, RegionType.PCALDEEPWARM));
        return true;
	}

    /**
     * Finds calibration regions, then adds those of interest to the dataset as regions.
     *
     * @param types which region types should be added to the dataset (PCALDEEPCOLD, etc)
     */
    private void detectCalibrationRegions(final Set<RegionType> types) {
        final long samplePeriod = dataset.getSamplePeriod();
        // A zero or negative period would make the sample-based detection meaningless, so
        // detection is skipped and the dataset keeps whatever regions it already has.
        if (samplePeriod <= 0) {
            LOG.warn("Unknown sample period for dataset " + dataset.getId() + "; calibration regions not detected");
            return;
        }

        getDataReader().fireIOProgress(IOProgressEventType.PCAL_FINDING_REGIONS);
        final long start = System.currentTimeMillis();
        final IRuskinChannel dutChannel = dataset.getRawChannel(selectedChannelIndex);
        // Exclusions are passed to the detector as breaks so that detected regions respect the
        // gaps already recorded for this dataset.
        final NavigableSet<ComparableDateRange> breaks = dataset.getRskFile().getDaoManager()
                .getSampleDao().getExclusions(dataset.getId(), 1);
        final List<Region> regions = new PcalRegionDetector(dataset.getCalibrationSampleStore(), dutChannel,
                temperatureChannel, findBoundaryTemperatureChannel(), samplePeriod, breaks,
                new PcalRegionDetector.Config()).detect();
        LOG.info(String.format("PCal region detection took %d ms", System.currentTimeMillis() - start));

        if (regions.isEmpty()) {
            LOG.warn("PcalRegionDetector found no calibration regions in dataset " + dataset.getId());
            return;
        }

        for (final Region region : regions) {
            // The detector may return every region type it finds; only the requested types are
            // stored, so regions the user already placed are not duplicated.
            if (types.contains(region.getRegionType())) {
                dataset.addRegion(region);
            }
        }
    }

    /**
     * Returns the first measured temperature channel other than the temperature channel in use,
     * or the temperature channel in use if there is no other.
     */
    private IRuskinChannel findBoundaryTemperatureChannel() {
        // Only L2RuskinChannel exposes an index; any other kind of temperature channel gets -1,
        // which matches no measured channel, so every measured temperature channel stays eligible.
        final int tempIndex = temperatureChannel instanceof L2RuskinChannel ? temperatureChannel.getIndex() : -1;
        return dataset.getMeasuredChannels().stream()
                .filter(IRuskinChannel::isTemperatureChannel)
                .filter(channel -> channel instanceof L2RuskinChannel)
                .filter(channel -> ((L2RuskinChannel) channel).getIndex() != tempIndex)
                .findFirst().orElse(temperatureChannel);
    }
    
    private List<Region> getPatmRegions(int datasetId, Region region) {
        // The search window runs PATM_FOLLOW_MS (300 000 ms, five minutes) past the region end,
        // because the atmospheric pressure regions can fall just after the program run.
        return getRegions(datasetId, RegionType.MENSORPATM, region.getStart(), region.getEnd() + PATM_FOLLOW_MS);
    }

	@Override
    protected List<ReferenceData> fetchBarometerData() {
        // Always download barometer data for a short period after the program region.
        List<ReferenceData> barometerData = new ArrayList<>();
        boolean foundRegion = false;

        // Barometer data is gathered for each program region that exists, cold first; a null
        // region is skipped rather than treated as an error.
        for (Region region : new Region[] { coldProgramRegion, roomTemperatureProgramRegion }) {
            if (region != null) {
                foundRegion = true;
                getDataReader().fireIOProgress(IOProgressEventType.PCAL_PROGRESS_DETAIL, region == coldProgramRegion
                        ? Messages.PcalProgress_COLD_REGION : Messages.PcalProgress_WARM_REGION);
                final long start = System.currentTimeMillis();
                barometerData.addAll(mensorManager.getData(region.getStart(), region.getEnd() + PATM_FOLLOW_MS,
                        pressureRunBarometerId));
                LOG.info(String.format("Barometer download for a %s region took %d ms",
                        region == coldProgramRegion ? "cold" : "warm", System.currentTimeMillis() - start));
            }
        }

        // When neither program region is known yet, the standard barometer fetch of the parent
        // class is used instead of returning an empty list.
        return foundRegion ? barometerData : super.fetchBarometerData();
    }

    /**
     * Adds the Paros reference data of the given region to the RSK file.
     *
     * @param region
     *            region of where to look in database
     * @return true if paros is added, false otherwise
     */
    protected boolean addReferenceData(Region region) {
        getDataReader().fireIOProgress(IOProgressEventType.PCAL_ADDING_PAROS_DATA);
        getDataReader().fireIOProgress(IOProgressEventType.PCAL_PROGRESS_DETAIL, Messages.PcalProgress_COLD_REGION);
        final long start = System.currentTimeMillis();
        final MensorDatabaseManager manager = MensorDatabaseManager.get();
        final Integer parosSourceId = manager.getSourceID(PcalReferenceSource.PAROS.getName());
        // Only the span of the given region is downloaded; the progress messages and log always
        // say cold because the only caller passes the cold program region.
        final List<ReferenceData> parosData = manager.getData(region.getStart(), region.getEnd(), parosSourceId);
        LOG.info(String.format("Paros reference download for the cold region took %d ms", System.currentTimeMillis() - start));
        if (parosData == null || parosData.isEmpty()) {
            LOG.error("There is no Paros reference data for this file");
            showMissingReferenceDataDialog(ERROR_MESSAGE);
            return false;
        }

        // The source name is lower-cased with Locale.ROOT so the stored name does not change with
        // the user's locale.
        final int addedId = getDataReader().addCalibrationSource(CalibrationSource.PAROS.name().toLowerCase(Locale.ROOT),
                selectedChannelIndex);
        getDataReader().addCalibrationData(parosData, addedId);
        return true;
    }

    /**
     * For a deep calibration, if we use the cold region: calculate the head value if the cold region is a Mensor
     * region, otherwise use the core head. If we don't use the cold region, do the same for the warm region.
     *
     * @param datasetId
     * @return The calculated head value
     */
    @Override
    public double calculateCoreHeadValue(int datasetId) {
        // The region used for calibration decides which head is computed; a region with no Mensor
        // stable regions falls back to the core head held by the model.
        if (pcalModel.useColdRegionForCalibration()) {
            if (isMensorRegion(datasetId, coldProgramRegion)) {
                return calculateColdWaterHeadValue();
            }

            return pcalModel.getCoreHeadValue();
        }

        if (isMensorRegion(datasetId, roomTemperatureProgramRegion)) {
            return calculateWarmWaterHeadValue(datasetId);
        }

        return pcalModel.getCoreHeadValue();
    }

    /**
     * For a deep calibration, calculate the correction head value if the region not used for the calibration is a
     * Mensor region, otherwise use the correction head.
     *
     * @param datasetId
     * @return The calculated correction head value
     */
    @Override
    public double calculateCorrectionHeadValue(int datasetId) {
        // The correction head comes from the region that is not used for calibration, the opposite
        // of the choice in calculateCoreHeadValue.
        if (pcalModel.useColdRegionForCalibration()) {
            if (isMensorRegion(datasetId, roomTemperatureProgramRegion)) {
                return super.calculateCorrectionHeadValue(datasetId);
            }
        } else {
            if (isMensorRegion(datasetId, coldProgramRegion)) {
                return super.calculateCorrectionHeadValue(datasetId);
            }
        }

        return pcalModel.getCorrectionHeadValue();
    }

    /**
     * Generates the cold and warm region and temperature correction data based on the
     * calibration regions which have been placed on the data and brought into memory.
     */
    @Override
    protected void generatePcalData(int datasetId) {
        if (!hasSupportedPcalChannels()) {
            return;
        }

        pcalModel = new PCalModel(selectedChannelIndex);

		// The calibration is copied so that setting the calibration time on it leaves the
		// channel's own calibration unchanged.
		IL2Calibration compensatedCalibration = dataset.getChannel(dataset.getPcalSelectedChannelIndex()).getCalibration().copy();
		compensatedCalibration.setCalibrationTime(dataset.getCalibrationDate());
		pcalModel.setCalibration(compensatedCalibration);

        pcalModel.setPcalSources(getDataReader().getPcalSources());
        pcalModel.setHasTemperatureChannel(temperatureChannel != null);

        // For example, 10 seconds to average at 2 samples per second gives 20 samples per plateau.
        pcalModel.setNumberOfSamplesToAverage(
                secondsToAverage * SubSecondPeriod.getRate(dataset.getSamplePeriod()).getSamplesPerSecond());

        // Gauge pressure, program regions and calibration temperature are set before the regions
        // are split into warm and cold, and the barometer data is read after the split because it
        // needs the assigned regions.
        updateGaugePressure();
        programRegions = getControlRegions(datasetId);
        updateCalibrationTemperature(datasetId);

        // Splits calibration regions into warm and cold.
        assignCalibrationRegions(datasetId);

        warmRegionbarometerData = getReferenceData(CalibrationSource.MENSOR_BAROMETER, roomTemperatureProgramRegion);
        coldRegionBarometerData = getReferenceData(CalibrationSource.MENSOR_BAROMETER, coldProgramRegion);

        updatePlateaus(datasetId);
	}
    
	@Override
	protected List<Region> getControlRegions(int datasetId) {
        List<Region> regions = new ArrayList<>();

        // Add DEADWEIGHT regions if any exist.
        List<Region> programRegions = getDataReader().retrieveRegions(datasetId, RegionType.DEADWEIGHTPROGRAM, datasetStartTime, datasetEndTime);
        // The order of the list is deadweight, then deep cold, then deep warm;
        // populateTemperatureRegions relies on seeing each region's type.
        regions.addAll(programRegions);

        // Add PCALDEEPCOLD and PCALDEEPWARM regions if any exist.
        List<Region> deepColdRegions = getDataReader().retrieveRegions(datasetId, RegionType.PCALDEEPCOLD, datasetStartTime, datasetEndTime);
        regions.addAll(deepColdRegions);
        List<Region> deepWarmRegions = getDataReader().retrieveRegions(datasetId, RegionType.PCALDEEPWARM, datasetStartTime, datasetEndTime);
        regions.addAll(deepWarmRegions);
        return regions;
	}

    /**
     * Determines whether the region contains Mensor stable regions.
     *
     * @param datasetId
     * @param region
     * @return True if the region contains a Mensor stable region, else false
     */
    private boolean isMensorRegion(int datasetId, Region region) {
        if (region != null) {
            List<Region> stableRegions = getDataReader().retrieveRegions(datasetId, RegionType.MENSORSTABLE, region.getStart(), region.getEnd());
            if (!stableRegions.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected PCalDataPoint[] generateWarmRegionData(int datasetId) {
        // If we do not have a warm region, return a zero-length array.

        if (roomTemperatureProgramRegion == null) {
            return new PCalDataPoint[0];
        }
        // If we have a Mensor, calculate the regular region data.

        if (isMensorRegion(datasetId, roomTemperatureProgramRegion)) {
            // The atmospheric, barometer and vent data are refreshed for the warm region before
            // the parent computes its Mensor-based points from them.
            warmPatmRegions = getPatmRegions(datasetId, roomTemperatureProgramRegion);
            warmRegionbarometerData = getReferenceData(CalibrationSource.MENSOR_BAROMETER, roomTemperatureProgramRegion);
            ventRegions = getRegions(datasetId, RegionType.MENSORVENT, roomTemperatureProgramRegion.getStart(),
                    roomTemperatureProgramRegion.getEnd());
            return super.generateWarmRegionData(datasetId);
        }

        // No Mensor for the warm region: use the Paros plateaus and the default head value.
        pcalModel.setUseColdRegionForCalibration(false);
        pcalModel.setCoreHead(DEFAULT_HEAD_VALUE);
        return detectParosPlateaus(roomTemperatureProgramRegion, pcalModel.getPatmWarm());
    }

    /**
     * Generates PCal data points for a Paros region.
     *
     * @param region The program region we are generating data points for.
     * @param patm The atmospheric pressure used as reference for low pressure plateaus.
     * @return PCal data points for the Paros calibration
     */
    protected PCalDataPoint[] detectParosPlateaus(Region region, double patm) {
        List<PCalDataPoint> pcalPoints = new ArrayList<>();
        final IRuskinChannel dutChannel = dataset.getRawChannel(selectedChannelIndex);
        final CalibrationSampleStore store = dataset.getCalibrationSampleStore();

        // Find the sample indexes of the plateaus.
        List<Integer> inflectionPoints = findInflectionPoints(region);

        for (Integer index : inflectionPoints) {
            // Plateaus that start before one full averaging window of samples are skipped.
            if (index < pcalModel.getNumberOfSamplesToAverage()) {
                continue;
            }

            // Average the samples from the plateau start over the averaging window.
            final int calibrationPoint = Math.max(0, index + pcalModel.getNumberOfSamplesToAverage());
            final long startTime = store.timeAt(index);
            final long endTime = store.timeAt(calibrationPoint);
            final Statistics parosStats = PlateauDetectUtil.generateStats(store, dutChannel, index,
                    pcalModel.getNumberOfSamplesToAverage());
            final Statistics tempStats = PlateauDetectUtil.generateStats(store, temperatureChannel, index,
                    pcalModel.getNumberOfSamplesToAverage());
            final Statistics stats = getReferenceStats(startTime, endTime);

            if (stats == null || Double.isNaN(stats.getMean())) {
                LOG.warn("No reference data for the plateau starting at " + startTime + "; point skipped");
                continue;
            }
            if (parosStats == null || tempStats == null) {
                LOG.warn("A hole in the readings of the plateau starting at " + startTime + "; point skipped");
                continue;
            }

            final PCalDataPoint pcalPoint = new PCalDataPoint(calibrationPoint);
            pcalPoint.setRawValue(parosStats.getMean());
            pcalPoint.setRawStandardDeviation(parosStats.getStandardDeviation());

            // Below 12 dbar the plateau is treated as a patm region, otherwise the reference statistics are used.
            if (stats.getMean() < 12.0) {
                pcalPoint.setReferencePressureInDbar(patm);
                pcalPoint.setReferenceStandardDeviation(0.0);
                pcalPoint.setPressureAtmRegion(true);
            } else {
                pcalPoint.setReferencePressureInDbar(stats.getMean());
                pcalPoint.setReferenceStandardDeviation(stats.getStandardDeviation());
            }

            pcalPoint.setTemperature(tempStats.getMean());
            pcalPoint.setPressureAtm(getAverageBarometerValue(region));
            pcalPoints.add(pcalPoint);
        }

        return pcalPoints.toArray(new PCalDataPoint[pcalPoints.size()]);
    }

    /**
     * Get the statistics of the model's reference data.
     *
     * @param start Timestamp in ms where statistics will be pulled from
     * @param end Timestamp in ms where statistics will be pulled to
     * @return Statistics over the range specified between start and end, or null if there is no reference data
     */
    protected Statistics getReferenceStats(long start, long end) {
        List<ReferenceData> referenceData = pcalModel.getReferenceData();
        if (referenceData != null && !referenceData.isEmpty()) {
            List<Double> values = new ArrayList<>();
            for (ReferenceData point : referenceData) {
                // Non-finite reference values are dropped; the time range is inclusive at both
                // ends, and an empty match still returns a Statistics object, which the caller
                // rejects through a NaN mean.
                if (Double.isFinite(point.getValue()) && point.getTstamp() >= start && point.getTstamp() <= end) {
                    values.add(point.getValue());
                }
            }
            return new Statistics(values);
        }

        return null;
    }

    /**
     * Detect inflection points in Paros reference data between the start and end timestamp of program region.
     * Returns a list of data indexes in RSK samples.
     *
     * @param region The program region being considered.
     * @return a list of indexes in the channel corresponding to calibration points
     */
    private List<Integer> findInflectionPoints(Region region) {
        int calibrationPoint = pcalModel.getNumberOfSamplesToAverage();
        List<Integer> indexes = new ArrayList<>();
        // The list is copied so that sorting it by timestamp leaves the data returned by
        // getReferenceData in its own order.
        List<ReferenceData> parosData = new ArrayList<>(getParosReferenceData(region));

        if (parosData.isEmpty()) {
            LOG.warn("No Paros reference data between " + region.getStart() + " and " + region.getEnd() + "; no plateaus found");
            return indexes;
        }

        parosData.sort(Comparator.comparingLong(ReferenceData::getTstamp));
        final CalibrationSampleStore store = dataset.getCalibrationSampleStore();
        final LinkedHashMap<Double, Map.Entry<Integer, Integer>> inflectionMap = PlateauDetectUtil.findInflectionPoints(region.getStart(),
                region.getEnd(), PlateauDetectUtil.readingsInWindow(parosData, PAROS_WINDOW_MS), parosData);

        for (Map.Entry<Integer, Integer> entry : inflectionMap.values()) {
            // The sample at the end of the Paros plateau, moved back by the averaging window and the logger lag.
            indexes.add(store.positionAtOrBefore(parosData.get(entry.getValue()).getTstamp())
                    - calibrationPoint - loggerSamplesToMoveBack);
        }

		return indexes;
	}

    @Override
    protected PCalDataPoint[] generateColdRegionData(int datasetId) {

		// If there is no cold region, return a zero-length array.
        if (coldProgramRegion == null) {
            return new PCalDataPoint[0];
        }

        // If we have a Mensor, calculate the regular region data.
        if (isMensorRegion(datasetId, coldProgramRegion)) {
            coldPatmRegions = getPatmRegions(datasetId, coldProgramRegion);

			// Overridden method is PcalCalibrationInformationInitialization.generateWarmRegionData().
            return super.generateWarmRegionData(datasetId);

        }

        // No Mensor for the cold region: use the Paros plateaus and the default head value.
        pcalModel.setUseColdRegionForCalibration(true);
        pcalModel.setCoreHead(DEFAULT_HEAD_VALUE);
        return detectParosPlateaus(coldProgramRegion, pcalModel.getPatmCold());
    }

	/**
     * Returns Paros pressure reference data captured between the start and end timestamp of the program region specified.
	 * @param region The program region where Paros data will be pulled from.
	 * @return A list containing all Paros data for the region provided.
	 */
	private List<ReferenceData> getParosReferenceData(Region region) {
		return getReferenceData(CalibrationSource.PAROS, region);
	}
	
	/* Only get Mensor data if the region contains stable regions. */
	protected List<ReferenceData> getMensorReferenceData(int datasetId, Region region) {
        if (region == null) {
            return new ArrayList<>();
        }

        List<Region> stableRegions = getDataReader().retrieveRegions(datasetId, RegionType.MENSORSTABLE, region.getStart(), region.getEnd());
        // A region without Mensor stable regions yields an empty, modifiable list, which
        // populateReferenceData uses to choose the other region and later appends to.
        if (stableRegions.isEmpty()) {
            return new ArrayList<>();
        }

        return getReferenceData(CalibrationSource.MENSOR, region);
	}

    /**
     * Loads the program regions, detects missing deep calibration regions and assigns the calibration regions.
     */
    @Override
    protected void populateTemperatureRegions(int datasetId) {
        initializeTemperatureChannel();
        this.programRegions = getControlRegions(datasetId);

        // Detect whichever of PCALDEEPCOLD and PCALDEEPWARM is missing. Any DEADWEIGHTPROGRAM region stops detection.
		final Set<RegionType> missing = EnumSet.of(RegionType.PCALDEEPCOLD, RegionType.PCALDEEPWARM);
		for (Region region : this.programRegions) {
			// A deadweight region means the program is already defined, so no deep region is
			// detected.
			if (region.getRegionType() == RegionType.DEADWEIGHTPROGRAM) {
				missing.clear();
				break;
            }
            missing.remove(region.getRegionType());
        }

        if (!missing.isEmpty()) {
            detectCalibrationRegions(missing);
            // Regions are read again so that the newly detected regions are included before the
            // split into cold and warm.
            this.programRegions = getControlRegions(datasetId);
        }

		// Splits calibration regions into warm and cold.
		assignCalibrationRegions(datasetId);
    }

	@Override
	protected void populateReferenceData(int datasetId) {
		// Mensor data from the cold region goes with Paros data from the room temperature region, and vice versa.
		List<ReferenceData> mensorData = getMensorReferenceData(datasetId, coldProgramRegion);
		List<ReferenceData> parosData = getParosReferenceData(roomTemperatureProgramRegion);
		
		// If the cold region has no Mensor data, the roles swap: Mensor data comes from the warm
		// region and Paros data from the cold one.
		if (mensorData.isEmpty()) {
			mensorData = getMensorReferenceData(datasetId, roomTemperatureProgramRegion);
			parosData = getParosReferenceData(coldProgramRegion);
		}
		
		// Mensor and Paros data share one list in the model, so getReferenceStats averages
		// whichever values fall within its time range.
		mensorData.addAll(parosData);
        pcalModel.setReferenceData(mensorData);
	}

	@Override
    protected void populateDatabase(int datasetId) {
        if (coldProgramRegion == null) {
            // Without a cold region the Paros reference data is not added; warn and go on.
            LOG.warn("No cold program region in dataset " + datasetId + "; Paros reference data not added");
            UserNotification.warn("No cold program region",
                    "Ruskin could not find the cold run in this file, so the Paros reference data was not added. Mark the cold run with a Cold Program region and open the PCal tab again.");
        } else if (!doesSourceExist(CalibrationSource.PAROS)) {
            // Paros data is added only once per file; a failed add sets stop but still lets the
            // remaining steps run.
            if (!addReferenceData(coldProgramRegion)) {
				LOG.error("Failed to add mensor data to the RSK file");
				this.stop = true;
			}
		}

        // Create or detect the program regions if there are none
        programRegions = getControlRegions(datasetId);
        // addPressureStabilityData always returns true as shown, so this branch only creates or
        // detects regions.
        if (programRegions.isEmpty() && !addPressureStabilityData()) {
            LOG.error("Failed to add paros data to the RSK file");
            this.stop = true;
        }

        // add the Mensor data and make sure the database is closed
        super.populateDatabase(datasetId);
	}

    @Override
    public void updatePlateaus(int datasetId) {
        if (!pcalModel.useAutomaticPlateaus()) {
            return;
        }

        double patm = calculateWarmRegionPatm();
        // The patm is rounded to four decimals through an English-locale string, so a decimal
        // comma never reaches parseDouble; a non-finite value becomes 0.
        patm = Double.parseDouble(String.format(Locale.ENGLISH, "%.4f", Double.isFinite(patm) ? patm : 0));
        pcalModel.setPatmWarmRegion(patm);
        patm = calculateColdRegionPatm();
        patm = Double.parseDouble(String.format(Locale.ENGLISH, "%.4f", Double.isFinite(patm) ? patm : 0));
        pcalModel.setPatmColdRegion(patm);
        // Reference data must be in the model before any point generation, since the Paros
        // plateaus read it through getReferenceStats.
        populateReferenceData(datasetId);

        PCalDataPoint[] calData = generateWarmRegionData(datasetId);
        pcalModel.setWarmRegionPoints(calData);
        pcalModel.initializeWarmRegionSelections();

		PCalDataPoint[] corrData = generateTemperatureCorrectionDataData(datasetId);
		pcalModel.setTemperatureCorrectionPoints(corrData);
		pcalModel.initializeTemperatureCorrectionSelection();

		// The cold region is generated last, so its choice of calibration region wins when both
		// regions lack a Mensor.
		PCalDataPoint[] coldData = generateColdRegionData(datasetId);
        pcalModel.setAllColdRegionPoints(coldData);
        pcalModel.initializeColdRegionSelections();
    }

    /**
     * Adds mensor data to database.
     *
     * @return true if the Mensor regions were added
     */
    @Override
    protected boolean addMensorData() {
        boolean good;
        if (setupMensorDataBaseManager()) {
            // Mensor regions are added only for the room temperature program region.
            if (addMensorRegions(roomTemperatureProgramRegion)) {
                good = true;
            } else {
                good = false;
            }
        } else {
            good = false;
        }

        return good;
    }
}
