/*
 * Builds deadweight pressure-calibration data for one channel of a logger dataset. run first fills
 * in any missing program regions, barometer data and temperature-compensation data. Then, while
 * generation is flagged, generatePcalData builds a fresh model, looks up instrument details, sorts
 * the program regions into one warm and one cold region by temperature, and calls updatePlateaus.
 * updatePlateaus asks generateWarmRegionData and generateColdRegionData for one averaged point per
 * stable region and pairs each point with a deadweight reference pressure. The methods share
 * inherited state: pcalModel, the two program regions, the temperature channel and the sample
 * offset loggerSamplesToMoveBack.
 */
package com.jalrivio.ruskin.data.pcal;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Deadweight form of the calibration initializer; the superclass supplies the shared fields that
 * the overrides below read and write.
 */
public class PcalDeadWeightCalibrationInformationInitialization extends PcalCalibrationInformationInitialization {

	private static final Logger LOG = Logger.getLogger(PcalDeadWeightCalibrationInformationInitialization.class);

	/**
	 * @param dataset
	 *            The dataset to use when generating info on the plateaus
	 * @param selectedChannelIndex
	 *            The index of the channel to create the information for
	 */
	public PcalDeadWeightCalibrationInformationInitialization(RSKDataset dataset, Integer selectedChannelIndex) {
		super(dataset, selectedChannelIndex);
	}

	/**
	 * Marks up to two program regions from the temperature readings: a warm one that ends before
	 * the cold stretch closes, and a cold one. It returns true on every path, including when there
	 * is no temperature channel and nothing is added.
	 */
	private boolean addProgramRegions() {
		Long roomTempRegionStart = null;
		Long roomTempRegionEnd = null;
		Long coldTempRegionStart = null;
		Long coldTempRegionEnd = null;

		initializeTemperatureChannel();
		if (temperatureChannel == null) {
			return true;
		}
		CalibrationSampleStore store = dataset.getCalibrationSampleStore();

		for (int j = 0; j < store.size(); j++) {
			double temperature = store.reading(j, temperatureChannel);

			if (Double.isNaN(temperature)) {
				continue;
			}

			// Above 10 counts as warm. For temperatures 20, 20, 5, 5, 20: the warm region is t0 to
			// t1 and the cold region is t2 to t3. The last warm sample stops the scan, because the
			// cold end is already set.
			if (temperature > 10) {
				if (roomTempRegionStart == null) {
					roomTempRegionStart = store.timeAt(j);
				} else if (coldTempRegionEnd == null) {
					roomTempRegionEnd = store.timeAt(j);
				} else {
					break;
				}
			} else if (coldTempRegionStart == null) {
				coldTempRegionStart = store.timeAt(j);
			} else {
				coldTempRegionEnd = store.timeAt(j);
			}
		}

		// A region needs at least two samples of its kind; a single sample leaves its end null,
		// and no region is added.
		if ((roomTempRegionStart != null) && (roomTempRegionEnd != null)) {
			Region r = new Region(-1, roomTempRegionStart, roomTempRegionEnd, "Program");
			r.setRegionType(RegionType.DEADWEIGHTPROGRAM);
			dataset.addRegion(r);
		}

		if ((coldTempRegionStart != null) && (coldTempRegionEnd != null)) {
			Region r = new Region(-1, coldTempRegionStart, coldTempRegionEnd, "Program");
			r.setRegionType(RegionType.DEADWEIGHTPROGRAM);
			dataset.addRegion(r);
		}

		return true;
	}


	/**
	 * Needs coldProgramRegion to be set. The reference average is rounded by formatting it and
	 * parsing it back, so 10.12345678 becomes 10.1235. Locale.ENGLISH keeps the decimal point that
	 * parseDouble expects.
	 */
	public Double calculateColdTemperaturePatm() {
		long start = coldProgramRegion.getStart();
		long end = coldProgramRegion.getEnd();

		DatahostingCommunicator dhcomms = new DatahostingCommunicator();
		Double patm = dhcomms.getAveragePressureFromReference(start, end);

		if (patm == null) {
			// Cannot find barometer data so set pressure to zero
			patm = 0d;
		}
		// set the number of decimal places to 4
		patm = Double.parseDouble(String.format(Locale.ENGLISH, "%.4f", patm));

		return patm;
	}

	/**
	 * The dataset id is not used; the head value comes straight from the model.
	 */
	@Override
	public double calculateCoreHeadValue(final int datasetId) {
		return pcalModel.getCoreHeadValue();
	}

	@Override
	protected double calculateColdWaterHeadValue() {
		return pcalModel.getColdWaterHead();
	}

	@Override
	public double calculateWarmRegionPatm() {
		// NaN means there is no warm region; every caller in this class turns a non-finite result
		// into 0.
		if (roomTemperatureProgramRegion == null) {
			return Double.NaN;
		}

		long start = roomTemperatureProgramRegion.getStart();
		long end = roomTemperatureProgramRegion.getEnd();

		DatahostingCommunicator dhcomms = new DatahostingCommunicator();
		Double reference = dhcomms.getAveragePressureFromReference(start, end);
		// A missing or non-finite reference becomes 0 before rounding, so this method returns
		// either NaN (no region) or a finite value.
		double patm = (reference == null) ? 0d : reference;

		// set the number of decimal places to 4
		patm = Double.parseDouble(String.format(Locale.ENGLISH, "%.4f", Double.isFinite(patm) ? patm : 0d));

		return patm;
	}

	@Override
	protected PCalDataPoint[] generateColdRegionData(int datasetId) {
		if ((temperatureChannel == null) || (coldProgramRegion == null)) {
			return new PCalDataPoint[0];
		}

		// Two seconds' worth of samples, for example 16 at 8 samples per second.
		// generateWarmRegionData uses this field too.
		loggerSamplesToMoveBack = 2 * SubSecondPeriod.getRate(dataset.getSamplePeriod()).getSamplesPerSecond();
		IRuskinChannel channel = dataset.getRawChannel(selectedChannelIndex);
		List<Double> selection = new ArrayList<>();
		List<Double> temperatureSelection = new ArrayList<>();
		long startTime = coldProgramRegion.getStart();
		long endTime = coldProgramRegion.getEnd();
		PCalDataPoint info = null;
		Double patm = null;

		// Only stable regions inside the cold program region count. Each one yields one data
		// point, in list order.
		List<Region> stableRegions = dataset.getDataReader().retrieveRegions(datasetId,
			RegionType.DEADWEIGHTSTABLE, startTime, endTime);
		List<PCalDataPoint> infoArray = new ArrayList<>();
		int index = 0;

		if (stableRegions.isEmpty()) {
			LOG.error("There are no stable mensor regions! This may not be a pcal file");
			return new PCalDataPoint[0];
		}

		// The correction head must be set before the loop, because the dbar reference below reads
		// getCorrectionHeadValue.
		pcalModel.setCorrectionHead(pcalModel.getCoreHeadValue());

		// When patm is not automatic, patm stays null and each point gets that null as its
		// atmospheric pressure.
		if (pcalModel.useAutomaticPatm()) {
			patm = Double.parseDouble(String.format(Locale.ENGLISH, "%.4f", calculateColdTemperaturePatm()));
			pcalModel.setPatmCorrection(patm);
		}

		CalibrationSampleStore store = dataset.getCalibrationSampleStore();

		for (int z = 0; z < stableRegions.size(); z++) {
			Region region = stableRegions.get(z);

			// index only moves forward, so the stable regions are matched in the order they are
			// listed. Each one takes the first sample whose time is past its end.
			for (int i = index; i < store.size(); i++) {
				if (store.timeAt(i) > region.getEnd()) {
					selection.clear();
					temperatureSelection.clear();

					// The window holds getNumberOfSamplesToAverage samples and stops
					// loggerSamplesToMoveBack short of that first sample. With i=100, offset 2 and
					// 10 samples, j runs from 88 to 97. NaN readings are dropped from each
					// average.
					for (int j = i - loggerSamplesToMoveBack - pcalModel.getNumberOfSamplesToAverage();
							j < (i - loggerSamplesToMoveBack);
							j++) {
						double value = store.reading(j, channel);

						if (!Double.isNaN(value)) {
							selection.add(value);
						}

						double temperature = store.reading(j, temperatureChannel);

						if (!Double.isNaN(temperature)) {
							temperatureSelection.add(temperature);
						}
					}

					double[] results = StandardDeviation.calculateAVGandSTD(selection);
					double[] temperatureResults = StandardDeviation.calculateAVGandSTD(temperatureSelection);

					info = new PCalDataPoint(i - loggerSamplesToMoveBack);
					info.setRawValue(results[0]);
					info.setRawStandardDeviation(results[1]);
					int deadweightIndex = z;

					// Plateaus beyond the deadweight list step back down it and skip the top
					// value. With 5 values, z=5 maps to 3, z=6 to 2, and z=8 to 0.
					if (z >= pcalModel.getDeadweightValues().length) {
						deadweightIndex = (pcalModel.getDeadweightValues().length)
							- (z - pcalModel.getDeadweightValues().length) - 2;
					}

					// From z=9 on (with 5 values) the formula goes negative, so the index is held
					// at the first deadweight value.
					if (deadweightIndex < 0) {
						deadweightIndex = 0;
					}

					info.setReferencePressureInPSI(pcalModel.getDeadweightValues()[deadweightIndex]);
					info.setReferencePressureInDbar(pcalModel.getDeadweightValueInDBAR(info.getReferencePressureInPSI(),
						pcalModel.getPatmWarm(), pcalModel.getCoreTemperature(),
						pcalModel.getCorrectionHeadValue()));
					info.setReferenceStandardDeviation(0d);
					info.setTemperature(temperatureResults[0]);
					info.setPressureAtm(patm);

					// The next stable region starts its search just after this sample, so two
					// regions never share an end sample.
					index = i + 1;

					break;
				}
			}
			infoArray.add(info);
		}
		PCalDataPoint[] pcalInformation = new PCalDataPoint[infoArray.size()];

		for (int i = 0; i < pcalInformation.length; i++) {
			pcalInformation[i] = infoArray.get(i);
		}

		return pcalInformation;
	}

	@Override
	protected void generatePcalData(final int datasetId) {
		if (!hasSupportedPcalChannels()) {
			return;
		}
		// A new model is built on each call, which discards earlier points, overrides and patm.
		// The averaging count is samples per second times secondsToAverage.
		pcalModel = new PCalModel(selectedChannelIndex);
		pcalModel.setNumberOfSamplesToAverage(SubSecondPeriod.getRate(dataset.getSamplePeriod()).getSamplesPerSecond()
			* secondsToAverage);
		pcalModel.setHasTemperatureChannel(this.temperatureChannel != null);

		try {
			// Called only to fill the cached ratings array; the returned copy is not used.
			getPressureRatingOptions();
			SFInstrument sfInstrument = SalesforceManager.getSFDescription(dataset.getLoggerSerial().toString());
			String marketingName = dataset.getLoggerModel();

			if ((sfInstrument != null) && (sfInstrument.getMarketingName() != null)) {
				marketingName = sfInstrument.getMarketingName();
			}
			pcalModel.setMarketingName(marketingName);

			// Default gauge values apply when the instrument is unknown or has no channel at the
			// model's index. Otherwise the rating string and sensor serial come from that channel.
			if ((sfInstrument == null) || (pcalModel.getChannelIndex() >= sfInstrument.getChannels().size())) {
				pcalModel.setGaugePressure(new PCalMensorValues());
			} else {
				SFChannel channel = sfInstrument.getChannels().get(pcalModel.getChannelIndex());
				String rating = sfInstrument.getPressureRatingString();

				pcalModel.setSensorSerialNumber((channel.getSensor() == null) ? null : channel.getSensor()
					.getSerialNumber());
				pcalModel.setGaugePressure(new PCalMensorValues(rating));
			}
		} catch (SalesforceException e) {
			pcalModel.setGaugePressure(new PCalMensorValues());
			pcalModel.setMarketingName(dataset.getLoggerModel());
			LOG.error(e.getMessage());
		}

		pcalModel.setHead(pcalModel.getGaugePressure().getDefaultHeight());

		this.programRegions = dataset.getDataReader().retrieveRegions(datasetId, RegionType.DEADWEIGHTPROGRAM,
			this.datasetStartTime, this.datasetEndTime);

		double[] temperatures = getTemperaturesFromControlRegions(programRegions);

		// Entries above 16 mark a warm region and set the core temperature; the rest mark a cold
		// region. When several match, the last one wins. The temperatures are read by the same
		// index as programRegions.
		if (temperatures != null) {
			for (int i = 0; i < temperatures.length; i++) {
				if (temperatures[i] > 16) {
					pcalModel.setCoreTemperature(temperatures[i]);
					roomTemperatureProgramRegion = programRegions.get(i);
				} else {
					coldProgramRegion = programRegions.get(i);
				}
			}
		} else {
			// Default to room temperature
			pcalModel.setCoreTemperature(22);
			// With no temperatures, there is no cold region, so generateColdRegionData returns an
			// empty array.
			if (programRegions.size() > 0) {
				roomTemperatureProgramRegion = programRegions.get(0);
			}
		}

		// Barometer data is fetched for the warm region as chosen above, which may be null.
		warmRegionbarometerData = getReferenceData(CalibrationSource.MENSOR_BAROMETER,
			roomTemperatureProgramRegion);
		updatePlateaus(datasetId);
	}

	@Override
	protected PCalDataPoint[] generateWarmRegionData(int datasetId) {
		if (roomTemperatureProgramRegion == null) {
			// Returns null here, but an empty array when no stable regions are found;
			// updatePlateaus treats both as empty.
			return null;
		}

		IRuskinChannel channel = dataset.getRawChannel(selectedChannelIndex);
		List<Double> selection = new ArrayList<>();
		long startTime = roomTemperatureProgramRegion.getStart();
		long endTime = roomTemperatureProgramRegion.getEnd();
		PCalDataPoint info = null;

		List<Region> stableRegions = dataset.getDataReader().retrieveRegions(datasetId,
			RegionType.DEADWEIGHTSTABLE, startTime, endTime);
		List<PCalDataPoint> infoArray = new ArrayList<>();
		int index = 0;

		if (stableRegions.isEmpty()) {
			LOG.error("There are no stable mensor regions! This may not be a pcal file");
			return new PCalDataPoint[0];
		}

		// calculateWarmRegionPatm is NaN only when there is no warm region, and that case has
		// already returned above.
		if (pcalModel.useAutomaticPatm()) {
			double patm = calculateWarmRegionPatm();

			pcalModel.setPatmCore(Double.isFinite(patm) ? patm : 0d);
		}

		// Checks the model's warm patm even when patm is set by hand, so a non-finite value never
		// reaches the dbar conversion.
		if (!Double.isFinite(pcalModel.getPatmWarm())) {
			// If we cannot find barometer data then set patm to 0
			pcalModel.setPatmCore(0d);
		}

		CalibrationSampleStore store = dataset.getCalibrationSampleStore();

		for (int z = 0; z < stableRegions.size(); z++) {
			Region region = stableRegions.get(z);

			for (int i = index; i < store.size(); i++) {
				if (store.timeAt(i) > region.getEnd()) {
					selection.clear();
					for (int j = i - loggerSamplesToMoveBack - pcalModel.getNumberOfSamplesToAverage();
							j < (i - loggerSamplesToMoveBack);
							j++) {
						double value = store.reading(j, channel);

						if (!Double.isNaN(value)) {
							selection.add(value);
						}
					}

					double[] results = StandardDeviation.calculateAVGandSTD(selection);

					info = new PCalDataPoint(i - loggerSamplesToMoveBack);
					info.setRawValue(results[0]);
					info.setRawStandardDeviation(results[1]);
					int deadweightIndex = z;

					if (z >= pcalModel.getDeadweightValues().length) {
						deadweightIndex = (pcalModel.getDeadweightValues().length)
							- (z - pcalModel.getDeadweightValues().length) - 2;
					}

					if (deadweightIndex < 0) {
						deadweightIndex = 0;
					}

					info.setReferencePressureInPSI(pcalModel.getDeadweightValues()[deadweightIndex]);
					// Unlike the cold points, these points use the core head instead of the
					// correction head and record no temperature.
					info.setReferencePressureInDbar(pcalModel.getDeadweightValueInDBAR(info.getReferencePressureInPSI(),
						pcalModel.getPatmWarm(), pcalModel.getCoreTemperature(), pcalModel.getCoreHeadValue()));
					info.setReferenceStandardDeviation(0d);

					index = i + 1;

					break;
				}
			}
			infoArray.add(info);
		}
		PCalDataPoint[] pcalInformation = new PCalDataPoint[infoArray.size()];

		for (int i = 0; i < pcalInformation.length; i++) {
			pcalInformation[i] = infoArray.get(i);
		}

		return pcalInformation;
	}

	/**
	 * Get the index that was used to select the supported channel for this calibration
	 * @return The selected channel
	 */
	@Override
	public int getPcalSelectedChannelIndex() {
		return selectedChannelIndex;
	}

	/**
	 * Get the list of pressure rating options
	 * @return An array containing values to display as pressure rating options
	 */
	@Override
	public String[] getPressureRatingOptions() {
		// Built once from the enum texts. A copy is returned so that callers cannot change the
		// cache.
		if (ratings == null) {
			ratings = new String[PCalDeadweightValues.values().length];
			for (int i = 0; i < ratings.length; i++) {
				ratings[i] = PCalDeadweightValues.values()[i].getText();
			}
		}

		return ratings.clone();
	}

	/**
	 * Get the index of the channel that was selected when the dataset was opened
	 * @return An integer denoting the channel that was selected when the dataset was opened
	 */
	@Override
	public int getSupportedChannelSelectionIndex() {
		return pcalChannelComboSelectionIndex;
	}

	/**
	 * Check if the dataset has any supported channels
	 * @return True if the dataset has channels that are supported as pcal channels, false otherwise
	 */
	@Override
	public boolean hasSupportedPcalChannels() {
		return hasSupportedPcalChannels;
	}

	/**
	 * Check whether we are currently processing a dataset
	 * @return True when processing, false otherwise
	 */
	@Override
	public boolean isProcessing() {
		return isGenerateNewData();
	}

	/**
	 * Populate the database by generating pcal information for barometer and tcomp and by generating regions separating
	 * the plateaus of each magnitude of pressure
	 */
	@Override
	protected void populateDatabase(final int datasetId) {
		// Each step below runs only when its data is not yet in the dataset, so running again does
		// not add duplicates.
		List<Region> programRegions = dataset.getDataReader().retrieveRegions(datasetId,
			RegionType.DEADWEIGHTPROGRAM, this.datasetStartTime, this.datasetEndTime);

		if (programRegions.isEmpty()) {
			if (!addProgramRegions()) {
				LOG.error("Failed to add mensor data to the RSK file");
				stop = true;
				setGenerateNewData(false);
			}
		}

		// The barometer data is checked against the DR1050 source; failures are only logged and do
		// not stop run.
		if (!doesSourceExist(CalibrationSource.DR1050)) {
			if (!addBarometerData()) {
				LOG.error("Failed to add barometer data to the RSK file");
			}
		}
		// As for the program regions, a missing temperature channel leaves no tcomp data to add.
		if ((temperatureChannel != null) && !doesSourceExist(CalibrationSource.DUT_TCOMP_PRES)) {
			if (!addTcompData()) {
				LOG.error("Failed to add tcomp mensor data to the RSK file");
			}
		}
	}

	@Override
	public void run() {
		if ((supportedPcalChannels == null) || (supportedPcalChannels.size() == 0)) {
			return;
		}
		this.setName("PcalDeadWeightInitialization");

		CalibrationSampleStore store = dataset.getCalibrationSampleStore();

		// Needs at least one sample; the dataset span comes from the first and last sample times.
		this.datasetStartTime = store.timeAt(0);
		this.datasetEndTime = store.timeAt(store.size() - 1);
		dataset.getDataReader().initializeFactoryCalibrationTables();
		populateDatabase(dataset.getId());

		int attempts = 0;

		// Because of the post-increment, at most three passes run, 100 ms apart. Setting stop ends
		// the loop early.
		while (!stop && (attempts++ < 3)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				LOG.error("Unable to generate pcal deadweight data: " + e.getMessage());
				// Re-setting the interrupt flag makes each later sleep throw again at once, so the
				// remaining passes still check the flag but run without delay.
				Thread.currentThread().interrupt();
			}

			if (isGenerateNewData()) {
				generatePcalData(dataset.getId());
				setGenerateNewData(false);
			}
		}
	}

	@Override
	public void updatePlateaus(int datasetId) {

		if (pcalModel.useAutomaticPlateaus()) {
			PCalDataPoint[] info = generateWarmRegionData(datasetId);

			// An empty array is stored at once, and the same array is stored again at the end.
			if ((info == null) || (info.length == 0)) {
				info = new PCalDataPoint[0];
				pcalModel.setWarmRegionPoints(info);
			}

			PCalDataPoint[] temperatureCorrectionInformation = generateTemperatureCorrectionDataData(datasetId);

			// With no temperature-correction data, the selected points are cleared as well as the
			// full set.
			if (temperatureCorrectionInformation == null) {
				temperatureCorrectionInformation = new PCalDataPoint[0];
				pcalModel.setTemperatureCorrectionSelectedPoints(temperatureCorrectionInformation);
			}
			pcalModel.setTemperatureCorrectionPoints(temperatureCorrectionInformation);
			// Runs after the warm data, so the correction head it sets is in place for the later
			// calls that read it.
			pcalModel.setAllColdRegionPoints(generateColdRegionData(datasetId));

			// The warm patm is worked out again here, since the cold pass above may have changed
			// the model after generateWarmRegionData set it.
			if (pcalModel.useAutomaticPatm()) {
				double patm = calculateWarmRegionPatm();
				patm = Double.parseDouble(String.format(Locale.ENGLISH, "%.4f", Double.isFinite(patm) ? patm : 0d));
				pcalModel.setPatmCore(patm);
			}

			// The channel's calibration is copied, so setting the calibration time leaves the
			// dataset's own calibration unchanged.
			IL2Calibration c = dataset.getChannel(dataset.getPcalSelectedChannelIndex()).getCalibration().copy();

			c.setCalibrationTime(dataset.getCalibrationDate());
			pcalModel.setCalibration(c);
			pcalModel.setWarmRegionPoints(info);
		}
	}
}
