package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.calibration.radiometer.IrradianceCalibrationModel;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ConductivityCalibrationDataInitialization;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2FreqParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.data.pcal.Pa10CalibrationInformationInitialization;
import com.jalrivio.ruskin.data.pcal.Pa10DeepCalibrationInformationInitialization;
import com.jalrivio.ruskin.data.pcal.Paa10CalibrationInformationInitialization;
import com.jalrivio.ruskin.data.pcal.PcalCalibrationInformationInitialization;
import com.jalrivio.ruskin.data.pcal.PcalDeadWeightCalibrationInformationInitialization;
import com.jalrivio.ruskin.data.pcal.PcalDeepCalibrationInformationInitialization;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RSKDBReader extends AbstractFileDataReader {

   private static final Logger LOG = Logger.getLogger(RSKDBReader.class);
   
   
   protected boolean hasTideChannel = false;
   protected boolean hasWaveChannels = false;
   protected int[] storedChannelIndices;
   protected int[] storedChannelIndicesIncludingWaves;
   protected SampleCache sampleCache;
   private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$data$logger2$L2EventType;
   private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$data$logger2$dataset$L2ChannelKeyEnum;
   private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$database$sqlite$datatypes$DBType;
   
   
   /**
    * Builds a display label for an autorange event on a ranging channel; returns null when the
    * channel has no gain list or the event is not one of the four gain-step event types.
    */
   private String getGainFromEvent(Event event) {
      String gain = null;
      int range = -1;
      int index = -1;
      // Event channel indices are 1-based while dataset channels are 0-based, hence the minus one.
      L2RuskinChannel ch = dataset.getChannel(event.getChannelIndex() - 1);
      
      if (ch.getRangingAvailableGains() == null || ch.getRangingAvailableGains().length == 0) {
         // no ranging gains known for this channel
         return null;
      }
      
      // map the autorange event to the gain index
      switch ($SWITCH_TABLE$com$jalrivio$ruskin$data$logger2$L2EventType()[L2EventType.getForType(event.getType())
            .ordinal()]) {
         case 48:
            index = 0;
            break;
         case 49:
            index = 1;
            break;
         case 50:
            index = 2;
            break;
         case 51:
            index = 3;
            break;
         default:
            return null;
      }
      
      // TURNER_GENERIC channels show the gain factor itself with an "x" suffix (e.g. 10.0 becomes
      // "10x") and skip the bounds check below, so an index beyond the gains array throws here.
      if (ch.getTypeKey().equals(L2ChannelKeyEnum.TURNER_GENERIC.getKey())) {
         range = (int) ch.getRangingAvailableGains()[index];
         gain = range + "x";
         return gain;
      }
      
      // A gain index past the end of the available-gains array gives an empty string rather than
      // null, so callers can tell a known ranging event on a short gain list from an unrecognised
      // event type.
      if (index >= ch.getRangingAvailableGains().length) {
         return "";
      }

      // Only channels that are not TURNER_GENERIC get here; the label is the full-scale range at
      // that gain, found by dividing the unity-gain maximum by the gain factor and truncating to
      // int (e.g. 500 / 4 gives "125" plus the plain-text units).
      range = (int) (ch.getMaximumRangeAtUnityGain() / ch
            .getRangingAvailableGains()[index]);
      gain = range + ch.getUnitsPlainText();
      return gain;
   }
   
   /**
    * Get a list of indicies of irradiance sensors.
    * 
    * @param datasetId The datasetId.
    * @return A list of the calibrated irradiance sensors.
    */
   public List<Integer> getChannelIndiciesFromIrradiancePropertiesTable(int datasetId) {
      return getRskFile().getIrradianceCalibrationChannelIndicies(datasetId);
   }
   
   /**
    * Returns the time of the last event.
    * @param datasetId The dataset ID.
    * @return The time of the last event.
    */
   public long getLastEventTime(int datasetId) {
      return getRskFile().getLastEventTime(datasetId);
   }

   /**
    * Returns the time of the last sample.
    * @param datasetId The dataset ID.
    * @return The time of the last sample.
    */
   public long getLastSampleTime(int datasetId) {
      return getRskFile().getLastSampleTime(datasetId);
   }
   
   /**
    * Returns the diagnostic events count.
    * @param datasetId The dataset ID.
    * @return The number of diagnistic events.
    */
   public long getNumberOfDiagnosticEvents(int datasetId) {
      return getRskFile().selectEvents(datasetId).stream().filter(e ->{
         L2EventType type = L2EventType.getForType(e.getType());

         // Diagnostic events are those that are neither errors, warnings nor information.
         return !type.isError() && !type.isWarning() && !type.isInformation();
      }).count();
   }
   
   /**
    * Returns the total count of errors for the dataset.
    * @param datasetId The dataset id.
    * @return The number of errors.
    */
   public long getNumberOfErrors(int datasetId) {
      return getRskFile().selectNumberOfErrors(datasetId);
   }
   
   /**
    * Returns the total count of events for the dataset.
    * @param datasetId The dataset id.
    * @return The number of events.
    */
   public long getNumberOfEvents(int datasetId) {
      return getRskFile().selectNumberOfEvents(datasetId);
   }
   
   public List<PcalSource> getPcalSources() {
      // With no open file the user is shown a not-found message and an empty list is returned.
      if (getRskFile() == null) {
         FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
         return Collections.emptyList();
      }
      return getRskFile().getPcalSources();
   }
   
   protected IL2Sensor getSensor(L2RuskinChannel channel, int channelOrder) {
      IL2Sensor sensor = null;
      Sensor sqlSensor = getRskFile().selectSensor(channelOrder);
      
      // Null is returned when the file has no sensor row for this channel order.
      if (sqlSensor == null) {
         return sensor;
      }
      
      // Raw BPR channels get their Paros calibration and settling and integration settings from
      // the file; derived BPR pressure and temperature channels reuse the channel's own
      // calibration instead.
      if (channel.isBPRChannel() && !channel.isDerived()) {
         L2BPRParosSensor bprSensor = new L2BPRParosSensor(sqlSensor.getParameters(), channelOrder);
         bprSensor.setCalibration(getRskFile().selectParosCalibration(sqlSensor.getId()));
         
         L2ParosUserSettings settings = new L2ParosUserSettings();
         settings.setSensorSettlingTime(sqlSensor.getBPRSensorSettlingTimeParameter());
         settings.setCrystalSettlingTime(sqlSensor.getBPRCrystalSettlingTimeParameter());
         settings.setMeasurementAverage(sqlSensor.getBPRMeasurementAverageParameter());
         settings.setIntegrationTime(sqlSensor.getBPRIntegrationTimeParameter());
         
         bprSensor.setSettings(settings);
         
         sensor = bprSensor;
      } else if (channel.isDerivedBPRPressureChannel() || channel.isDerivedBPRTemperatureChannel()) {
         L2FreqParosSensor freqSensor = new L2FreqParosSensor(sqlSensor.getParameters(), channelOrder);
         freqSensor.setCalibration(channel.getCalibration());
         
         sensor = freqSensor;
      } else {
         sensor = new GenericSensor(sqlSensor.getParameters(), channelOrder);
      }
      
      return sensor;
   }
   
   public int getStoredChannelIndexForChannel(int channel) {
      // Linear search; returns -1 when the channel is not stored.
      for (int i = 0; i < storedChannelIndices.length; ++i) {
         if (channel == storedChannelIndices[i]) {
            return i; 
         }
      }
      
      return -1;
   }
   
   public int[] getStoredChannelIndices() {
      // A copy is returned so callers cannot change the reader's stored index array.
      return storedChannelIndicesIncludingWaves.clone(); 
   }
   
   private Sample getTideData(int scheduleId, long time) {
      // Start and end are both the burst time, so only a sample at exactly that timestamp is
      // returned.
      List<Sample> samples = getRskFile().selectSampleData(scheduleId, storedChannelIndicesIncludingWaves, time, time);
      
      if (samples.isEmpty()) {
         return null;
      }
      
      Sample s = samples.get(0);
      
      // only the first tidal slope channel is calculated
      for (L2RuskinChannel channel : dataset.getChannels()) {            
         if (channel.isTidalSlopeChannel()) {
            s.setReading(channel.getIndex(), channel.calculate(dataset, s));
            break;
         }
      }
      
      return s;
   }

   public long getTimeOfDownload(int datasetId) {
      return getRskFile().getTimeOfDownload(datasetId);
   }
   
   
   private Sample getWaveData(int scheduleId, L2Burst burst) {
      Sample s;
      // When there is no tide sample at the burst time, a fresh sample with only the wave
      // statistics is used instead.
      Sample sample = getTideData(scheduleId, burst.getTime());
      
      if (sample == null) {
         sample = new Sample(burst.getTime());
      }
      
      s = sample;
      
      for (L2RuskinChannel channel : dataset.getChannels()) {
         switch ($SWITCH_TABLE$com$jalrivio$ruskin$data$logger2$dataset$L2ChannelKeyEnum()[L2ChannelKeyEnum.get(channel.getTypeKey())
               .ordinal()]) {
            case 351: {
               s.setReading(channel.getIndex(), burst.getSigHeight());
               break;
            }
            case 352: {
               s.setReading(channel.getIndex(), burst.getSigPeriod());
               break;
            }
            case 353: {
               s.setReading(channel.getIndex(), burst.getTenthHeight());
               break;
            }
            case 354: {
               s.setReading(channel.getIndex(), burst.getTenthPeriod());
               break;
            }
            case 355: {
               s.setReading(channel.getIndex(), burst.getMaxHeight());
               break;
            }
            case 356: {
               s.setReading(channel.getIndex(), burst.getMaxPeriod());
               break;
            }
            case 357: {
               s.setReading(channel.getIndex(), burst.getAvgHeight());
               break;
            }
            case 358: {
               s.setReading(channel.getIndex(), burst.getAvgPeriod());
               break;
            }
            case 359: {
               s.setReading(channel.getIndex(), burst.getEnergy());
               break;
            }
            default: 
               //..Do nothing..
         }
      }
      
      return s;
   }
   

   protected void handleTideWaveData(long start, long end) {
      // Tide and wave data are loaded only for plot views of files at database version 1.13.0 or
      // later.
      if (!dataset.loadPlotView() || dataset.getDBVersion().isEarlierThan(DBVersion.V_1_13_0)) {
         return;
      }
      
      // Both flags are set together, so whichever branch runs first, the tide and wave samples are
      // stored and populated only once per reader.
      if (dataset.hasWaveSampling() && !hasWaveChannels) {
         storeTideAndWaveData();
         hasWaveChannels = true;
         hasTideChannel = true;
         populateDataSamples(dataset.getTideOrWaveScheduleId(), start, end);
      } else if (dataset.hasTideSampling() && !hasTideChannel) {
         storeTideAndWaveData();
         hasWaveChannels = true;
         hasTideChannel = true;
         populateDataSamples(dataset.getTideOrWaveScheduleId(), start, end);
      }
   }

   public boolean hasAnnotationType(int datasetId, AnnotationType type) {
      return getRskFile().hasAnnotationType(datasetId, type);
   }
   
   private Sample calculateAverageSample(Region region) {
      long start = region.getStart();
      long end = region.getEnd();
      
      if (dataset.isContinuousSampling() && region.isAtmosphereRegion()) {
         // For continuous sampling the atmosphere average uses only the 30 seconds that end 1
         // second before the region's end transition; e.g. an end of 100000 ms with a 5000 ms
         // transition averages 64000 to 94000 ms.
         end = region.getEnd() - 1000 - region.getEndTransition();
         start = end - (30 * 1000);
      }
      
      Iterator<Sample> iterator = sampleCache.getSamplesByTime(start, end);
      List<Sample> list = new ArrayList<>();
      
      while (iterator.hasNext()) {
         list.add(dataset.calculateDerivedSampleValues(iterator.next()));
      }
      
      // Derived values are computed on each sample before averaging, so the barometer and pressure
      // readings used for drift are present in the average.
      return Sample.getAveragedSample(list.toArray(new Sample[list.size()]));
   }
   
   private double[] calculateLinearFit(long time1, long time2, double val1, double val2) {
      return GenerateCalibrationCoefficients.calculateCoefficients(
            new double[] { time1, time2 }, new double[] { val1, val2 }, 1);
   }

   private void updateSamples(int channelIndex, double[] linearCoefficients, long start, long end) {
      List<Sample> samples = new ArrayList<>();
      Iterator<Sample> i = sampleCache.getSamplesByTime(start, end);

      while (i.hasNext()) {
         
         Sample s = i.next();
         // Overwrites the drift channel with the fitted line value at each sample's timestamp:
         // intercept in [0], slope per millisecond in [1].
         double drift = linearCoefficients[0] + linearCoefficients[1] * s.getTimestamp();
         s.setReading(channelIndex, drift);
         samples.add(s);
         
         // Writes are flushed in batches of just over 2000 samples to bound memory; the final call
         // after the loop writes the remainder, which may be an empty list.
         if (samples.size() > 2000) {
            getRskFile().updateSampleDataMap(samples, new int[] {channelIndex});
            samples.clear();
         }
      }
      
      getRskFile().updateSampleDataMap(samples, new int[] {channelIndex});
      samples.clear();
   }
   
   private double computePressureDifferenceFromBarometer(L2RuskinChannel channel, Sample sample) {
      IL2Calibration cal = channel.getCalibration();
      int pressureIndex = cal.getCorrectionChannelIndices()[cal.getPressureOrder()];
      int barometerIndex = cal.getCorrectionChannelIndices()[cal.getBarometerOrder()];

      // NaN is returned when either reading is missing, so that region pair is skipped rather than
      // fitted.
      if (Double.isNaN(sample.getReading(barometerIndex)) || Double.isNaN(sample.getReading(pressureIndex))) {
         return Double.NaN;
      }
      
      return sample.getReading(barometerIndex) - sample.getReading(pressureIndex);
   }

   /**
    * Computes using first order interpolation of the referenced channels; should the
    * {@code regions} is either {@code null} or is empty, this function operation
    * should be a no-op operation.
    * 
    * @param channels  The channel to update samples for.
    * @param channelIndices  The channel index to associate with the calculated value.
    * @param regions  The regions whose averaged samples bound the interpolation.
    */
   private void computeSampleDataFirstOrderInterpolation(List<L2RuskinChannel> channels, 
         int[] channelIndices, List<Region> regions) {
      // With fewer than two regions no line can be fitted; one region only sets up the loop state.
      if (regions == null || regions.isEmpty()) {
         return;
      }
      
      double[] linearCoefficients;
      
      Region previousRegion = null;
      Sample previousRegionAvgeragedSample = null;
      
      for (Region region : regions) {
         if (previousRegion == null) {
            previousRegion = region;
            previousRegionAvgeragedSample = calculateAverageSample(region);
            continue;
         }
         
         Sample currentRegionAveragedSample = calculateAverageSample(region);
         
         for (int channelIndex : channelIndices) {
            // fit a line through the pressure differences of the previous and
            // current region and apply it to the samples between them
            if (previousRegionAvgeragedSample == null) {
               continue;
            }

            // Drift channel indices are 1-based, hence the minus one when looking up the channel.
            L2RuskinChannel channel = channels.get(channelIndex - 1);
            double previousSamplePressureDifference = computePressureDifferenceFromBarometer(channel, previousRegionAvgeragedSample);
            double currentSamplePressureDifference = computePressureDifferenceFromBarometer(channel, currentRegionAveragedSample);
            
            if (Double.isNaN(previousSamplePressureDifference) || Double.isNaN(currentSamplePressureDifference)) {
               continue;
            }
            
            linearCoefficients = calculateLinearFit(previousRegionAvgeragedSample.getTimestamp(), currentRegionAveragedSample.getTimestamp(), 
                  previousSamplePressureDifference, currentSamplePressureDifference);
            
            // Only the samples in the gap between the end of the earlier region and the start of
            // the later one are rewritten; samples inside the regions keep their values.
            updateSamples(channelIndex, linearCoefficients, previousRegion.getEnd(), region.getStart());
         }

         // The current region becomes the left bound of the next gap, so each gap between adjacent
         // regions is fitted once.
         previousRegion = region;
         previousRegionAvgeragedSample = currentRegionAveragedSample;
      }
   }

   /**
    * Fills drift channels by fitting a line between consecutive atmosphere regions; creates the
    * annotations first so those regions exist when they are read back.
    */
   public void addDriftDataToFile(int datasetId) {
      if (dataset.getChannels().stream().noneMatch(c -> c.isDriftChannel())) {
         return;
      }
      
      final int[] driftChannels = dataset.getChannels().stream().filter(c -> c.isDriftChannel()).mapToInt(c -> c.getIndex()).toArray();
      
      // Cannot be null after toArray; the emptiness check repeats the noneMatch test above.
      if (driftChannels == null || driftChannels.length == 0) {
         return;
      }
      
      createA0AAnnotations(datasetId);
      List<Region> regions = getRskFile().retrieveRegions(datasetId, 
            RegionType.ATMOSPHERE, TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE);
      computeSampleDataFirstOrderInterpolation(dataset.getChannels(), driftChannels, regions);
   }
   
   protected void initializeCalibrationRoutines(int datasetId) {
      switch ($SWITCH_TABLE$com$jalrivio$ruskin$database$sqlite$datatypes$DBType()[dataset.getDbType().ordinal()]) {
         case 8:
         case 9:
            // init conductivity calibration
            initializeConductivityCalibrationRoutine();
            break;
         case 12:
         case 13:
         case 14:
         case 15:
            // init pressure calibrations
            initializePressureCalibrationRoutines();
            break;
         case 16:
         case 17:
         case 18:
            // init PA10 calibrations
            initializePa10CalibrationRoutines();
            break;
         case 19:
            getRskFile().createCalibrationSourceTables();
            IrradianceCalibrationModel.initialize(datasetId, this);
            break;
         default:
            break;
      }
   }
   
   protected void initializeConductivityCalibrationData() {
      fireIOProgress(IOProgressEventType.L2_POPULATING_CCAL);
      ConductivityCalibrationDataInitialization runnable = new ConductivityCalibrationDataInitialization(dataset, getConductivityChannelIndex(), this);
      runnable.start();
      dataset.setCcalThread(runnable);
      
      // Polls every 100 ms until the conductivity thread ends; on interrupt the flag is restored
      // and polling continues.
      while (runnable.isAlive()) {
         try {
            Thread.sleep(100);
         } catch (InterruptedException e) {
            LOG.error(e.getMessage());
            Thread.currentThread().interrupt();
         }
      }
   }

   protected void initializeConductivityCalibrationRoutine() {
      populateConductivityCalibrationTables();
      initializeConductivityCalibrationData();
   }

   public void initializeFactoryCalibrationTables() {
      getRskFile().createCalibrationSourceTables();
   }
   
   protected void initializePressureCalibrationRoutines() {
      int channelIndex = dataset.getSupportedChannelSelectionIndex();
      
      PcalCalibrationInformationInitialization pcalInitializationThread = null;
      
      switch ($SWITCH_TABLE$com$jalrivio$ruskin$database$sqlite$datatypes$DBType()[dataset.getDbType().ordinal()]) {
         case 12:
            pcalInitializationThread = new PcalCalibrationInformationInitialization(dataset, channelIndex);
            break;
            
         case 13:
            pcalInitializationThread = new PcalDeadWeightCalibrationInformationInitialization(dataset, channelIndex);
            break;
            
         case 14:
            pcalInitializationThread = new PcalDeepCalibrationInformationInitialization(dataset, channelIndex);
            break;
            
         case 15:
            pcalInitializationThread = new PcalKWCalibrationInitializer(dataset, channelIndex);
            break;  
         default:
            break;
      }
      
      fireIOProgress(IOProgressEventType.L2_POPULATING_PCAL);
      // Throws NullPointerException when the database type matches none of the four pressure
      // cases, because no thread was created.
      pcalInitializationThread.start();
      dataset.setPcalThread(pcalInitializationThread);
      
      synchronized (pcalInitializationThread) {
         // Waits on the thread's monitor until it ends or stops processing; the thread is expected
         // to notify on this monitor when it changes state.
         while (pcalInitializationThread.isAlive() && pcalInitializationThread.isProcessing()) {
            try {
               pcalInitializationThread.wait();
            } catch (InterruptedException e) {
               LOG.error(e.getMessage());
               Thread.currentThread().interrupt();
            }
         }        
      }
   }
   
   private void initializePa10CalibrationRoutines() {
      int channelIndex = dataset.getSupportedChannelSelectionIndex();
      
      Pa10CalibrationInformationInitialization thread = null;
      
      switch ($SWITCH_TABLE$com$jalrivio$ruskin$database$sqlite$datatypes$DBType()[dataset.getDbType().ordinal()]) {
         case 16:
            thread = new Pa10CalibrationInformationInitialization(dataset, channelIndex);
            break;
         case 17:
            thread = new Pa10DeepCalibrationInformationInitialization(dataset, channelIndex);
            break;
         case 18:
            thread = new Paa10CalibrationInformationInitialization(dataset, channelIndex);
            break;
         default:
            break;
      }
      
      // An unmatched database type is logged and nothing runs, unlike the pressure path above.
      if (thread == null) {
         LOG.error("Database type not recognized as PA10/PAA10, process aborted ...");
         return;
      }
      
      fireIOProgress(IOProgressEventType.L2_POPULATING_PCAL);
      thread.start();
      
      try {
         // Blocks until the PA10 thread finishes; an interrupt ends the wait early and restores
         // the flag.
         thread.join();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }
   
   private int insertModule(int instrumentId, boolean isDerived, Map<String, String> moduleInfo) {
      int moduleID = -1;
      // Derived channels have no physical module, so -1 is returned and nothing is written.
      if (!isDerived) {
         moduleID = getRskFile().addModule(instrumentId, new com.jalrivio.ruskin.data.sensors.Module(moduleInfo, dataset.getLoggerFirmware(), dataset.getFirmwareType()));
      }
      
      return moduleID;
   }

   /**
    * Inserts parameters into the RSK and updates the instrument altitude.
    */
   public void insertParametersInRSK(int datasetId, L2Parameters params) {
      getRskFile().insertParameters(datasetId, params.toSQLParameters());
      // The altitude is updated after the parameters are inserted, using the instrument height
      // from the same parameters.
      getRskFile().updateInstrumentAltitude(datasetId, params.getInstrumentHeight());
   }
}
