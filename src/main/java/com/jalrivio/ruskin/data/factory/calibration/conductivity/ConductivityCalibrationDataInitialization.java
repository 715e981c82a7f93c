package com.jalrivio.ruskin.data.factory.calibration.conductivity;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.AbstractFileDataReader;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.PlateauRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

/**
 * Thread that performs the initialization of factory calibration data. Readings are
 * analyzed and parsed into prepopulated data structures for a conductivity sensor.
 */
public class ConductivityCalibrationDataInitialization extends Thread
{
   private static final Logger LOG = Logger.getLogger(ConductivityCalibrationDataInitialization.class);

   /**
    * Threshold value for the standard deviation used to determine the resistor loop plateaus.
    */
   protected static final double PLATEAU_STD_THRESHOLD = 0.001;

   /**
    * Number of samples to move back from a detected plateau edge.
    */
   protected static final int LOGGER_SAMPLES_TO_MOVE_BACK = 5;

   /**
    * The RuskinDataset containing the calibration data.
    */
   private final RSKDataset dataset;

   /**
    * The data reader to access additional information about the dataset.
    */
   private final RSKDBReader dataReader;

   /**
    * Index of the channel that should be used.
    */
   private final int channelIndex;

   /**
    * Progress bar that should be fired for event updates.
    */
   protected AbstractFileDataReader progressBar;

   /**
    * Number of seconds to average resistor loop measurements over.
    */
   protected int secondsToAverage = 20;

   /**
    * Array of voltage ratios at each index.
    */
   private double[] voltageRatios;

   /**
    * Array of scans containing all samples in the logger.
    */
   private Sample[] scans;

   /**
    * Raw calibration data information.
    */
   private final ConductivityCalibrationInformation info;

   /**
    * Constructor that populates the specified data structure with init data.
    *
    * @param dataset the dataset instance to source calibration data from
    * @param channelIndex index of the channel that should be used
    * @param reader progress bar that event changes should be pushed to
    */
   public ConductivityCalibrationDataInitialization(final RSKDataset dataset, final int channelIndex, final AbstractFileDataReader reader)
   {
      this.dataset      = dataset;
      this.dataReader   = dataset.getDataReader();
      this.channelIndex = channelIndex;
      this.progressBar  = reader;

      info = new ConductivityCalibrationInformation(channelIndex);
      info.setMarketingName(dataset.getLoggerModel());
   }

   /**
    * Commits changes of plateau information into the database region records.
    */
   private void commitBathChanges()
   {
      commitBathChanges(info.getSalinityBathT15());
      commitBathChanges(info.getSalinityBathT25());
   }

   /**
    * Commits changes of plateau information into the database region records.
    */
   private void commitBathChanges(SalinityBathInformation bath)
   {
      if (bath == null || bath.getCalibrationRegion() == null)
         return;

      // The plateau size is written to the calibration region before the plateau region is created
      // or updated. secondsToAverage is then re-read from that calibration region, which holds the
      // same value commitReistorChanges uses.
      bath.getCalibrationRegion().setPlateauSize(info.getNumberOfSamplesToAverage());
      dataset.getDataReader().updateRegion(bath.getCalibrationRegion());
      secondsToAverage = (int)bath.getCalibrationRegion().getPlateauSize();

      // A bath with no detected plateau has a negative index and gets no plateau region.
      if (bath.getIndex() < 0)
         return;

      if (bath.getPlateauRegion() == null)
         createRegion(bath);
      else
         updateRegion(bath);
   }

   /**
    * Commits changes made to the raw resistor plateau and salinity bath plateaus into the
    * database.
    */
   public void commitChangesToDisk()
   {
      // Resistor changes run first, so secondsToAverage already holds the committed plateau size
      // before the bath regions are written.
      commitReistorChanges();
      commitBathChanges();
   }

   /**
    * Commits changes of plateau information into the database region records.
    */
   private void commitReistorChanges()
   {
      if (info.getResistorLoopCalibrationRegion() == null)
         return;

      info.getResistorLoopCalibrationRegion().setPlateauSize(info.getNumberOfSamplesToAverage());
      dataset.getDataReader().updateRegion(info.getResistorLoopCalibrationRegion());
      secondsToAverage = (int)info.getResistorLoopCalibrationRegion().getPlateauSize();
      
      // Only enabled plateaus are written. A plateau with no stored region gets a new one, and one
      // with a region has its bounds updated.
      for (final ResistorLoopInformation resistor : info.getEnabledLinearityPlateaus())
      {
         if (resistor.getRegion() == null)
            createRegion(resistor);
         else
            updateRegion(resistor);
      }
   }

   /**
    * Creates a {@link PlateauRegion} with the specified start, end, label and reference value keys.
    *
    * @param start start time of the region
    * @param end end time of the region
    * @param label label of the region
    * @param description description of the region
    * @param reference value of the region
    * @return the new region
    */
   private PlateauRegion createPlateauRegion(final long start, final long end, final String label, final String description, final double reference)
   {
      final PlateauRegion region = new PlateauRegion(-1, start, end, label, description);

      region.setReferenceValue(reference);
      return region;
   }

   /**
    * Creates a region for the specified reading.
    *
    * @param data ResistorLoopInformation object containing reference resistance data.
    */
   private void createRegion(final ResistorLoopInformation data)
   {
      // The region start is secondsToAverage scans before the plateau's last index, so the index
      // must be at least secondsToAverage or the array access throws. For example, index 120 with
      // 20 seconds spans scans 100 to 120.
      final long start = scans[data.getIndex() - secondsToAverage].getTimestamp();
      final long end   = scans[data.getIndex()].getTimestamp();
      final PlateauRegion region = createPlateauRegion(start, end, "Linearity plateau", "", data.getReferenceResistance());

      region.setCalibrationId(info.getResistorLoopCalibrationRegion().getId());
      data.setRegion(region);
      dataset.addRegion(region);
   }

   /**
    * Creates a region for the specified reading.
    *
    * @param data SalinityBathInformation object containing reference salinity data.
    */
   private void createRegion(final SalinityBathInformation data)
   {
      // This uses the same window rule as the resistor version: the index must be at least
      // secondsToAverage and inside scans.
      final long start = scans[data.getIndex() - secondsToAverage].getTimestamp();
      final long end   = scans[data.getIndex()].getTimestamp();
      final PlateauRegion region = createPlateauRegion(start, end, "Salinity plateau", "", data.getReferenceSalinity());

      region.setCalibrationId(data.getCalibrationRegion().getId());
      data.setPlateauRegion(region);
      dataset.addRegion(region);
   }

   /**
    * Attempts to detect the plateau edge in the voltage ratio data with the specified windowSize for calculating mean and std values
    * of the float data. If the standard deviation of data falls below the specified threshold, it is considered to be in the plateau
    * region. If the region that is in the plateau falls above the threshold, it returns the index of the last reading in the plateau.
    *
    * @param startIndex index to start checking threshold for
    * @param data voltage ratio data to process
    * @param threshold the std deviation threshold
    * @return index of the last value of the plateau or Integer.MIN_VALUE if no plateau could be found in the data
    */
   private int detectVoltageRatioPlateauEdge(int startIndex, final double[] data, final double threshold)
   {
      boolean onPlateau = false;
      Statistics lastStatistics = null;
      Statistics statistics;

      // Each step computes statistics over the window ending just before i. A plateau starts when
      // the standard deviation drops below the threshold and ends at the first window above it.
      // Because of that, startIndex should be at least secondsToAverage so the first windows are
      // full.
      for (int i = startIndex; i < data.length; ++i)
      {
         statistics = generateStatistics(i, secondsToAverage, data);

         // lastStatistics is assigned but never read afterwards.
         if (lastStatistics == null)
            lastStatistics = statistics;

         if (! onPlateau && statistics.getStandardDeviation() < threshold)
            onPlateau = true;

         if (onPlateau && statistics.getStandardDeviation() > threshold)
            return i - LOGGER_SAMPLES_TO_MOVE_BACK;
      }
      // If the data ends while still on a plateau, the end of the data counts as the edge.
      // Integer.MIN_VALUE signals that no plateau was found.
      return (onPlateau) ? (data.length - LOGGER_SAMPLES_TO_MOVE_BACK) : Integer.MIN_VALUE;
   }

   /**
    * Attempts to find the next index within the calibration region beyond startIndex where the voltage ratio falls below 0.01.
    *
    * @param startIndex index in the data to check
    * @return the index where raw voltage ratio falls below 0.01 or Integer.MIN_VALUE if it cannot be found
    */
   private int findIndexOfNegativeConductivity(int startIndex)
   {
      if (startIndex < 0 || startIndex >= voltageRatios.length)
         return Integer.MIN_VALUE;

      boolean isInCalibrationRegion = false;

      for (int i = startIndex; i < voltageRatios.length; ++i)
      {
         // A value of exactly 0.01 matches neither branch, so it neither enters nor leaves the
         // region.
         if (voltageRatios[i] > 0.01)
            isInCalibrationRegion = true;
         else if (isInCalibrationRegion && voltageRatios[i] < 0.01)
            return i - 1;
      }
      return Integer.MIN_VALUE;
   }

   /**
    * Gets the index where the salinity bath plateau exists.
    *
    * @param region salinity stable region to check plateau over
    * @return Index in voltageRatios that is the last index of the plateau
    */
   private int findSalinityBathPlateauIndex(Region region)
   {
      if (region == null)
         return -1;

      // If the region start is after every scan, the index is -1, and the search then returns
      // Integer.MIN_VALUE.
      int index = findIndexOfNegativeConductivity(getFirstIndexOfRegion(region));

      // Step through successive drops of the raw conductivity while they stay within the region
      // and the preceding samples are not below 0.01.
      int tempPlateau = index;

      // The loop stops when no further drop exists, when the drop falls past the region end, or
      // when the window ending at the drop averages below 0.01. In each case index keeps the last
      // accepted drop.
      while (tempPlateau != Integer.MIN_VALUE && tempPlateau <= getLastIndexOfRegion(region) && ! (generateStatistics(tempPlateau, secondsToAverage).getMean() < 0.01))
      {
         index = tempPlateau;
         // The search skips ahead one averaging window so the same drop is not found again.
         tempPlateau = findIndexOfNegativeConductivity(index + secondsToAverage);
      }
      // If no drop was ever found, index is still Integer.MIN_VALUE and -1 is returned, as for a
      // null region.
      return (index == Integer.MIN_VALUE) ? -1 : index - LOGGER_SAMPLES_TO_MOVE_BACK;
   }

   /**
    * Generates a statistics object for the temperature readings of the bath, looking back through
    * the specified number of samples.
    *
    * @param sampleIndex index in the array to calculate statistics from
    * @param sampleSize To reach back
    * @return Statistics object containing the calculated statistics
    */
   private Statistics generateBathTemperature(int sampleIndex, int sampleSize)
   {
      // The index is shifted by one here, just as in generateStatistics, so the temperature window
      // covers the same scans as the voltage ratio window ending at sampleIndex.
      return generateBathTemperature(sampleIndex + 1, sampleSize, getMarineTemperatureChannelIndex());
   }

   /**
    * Generates a statistics object for the temperature readings of the bath, looking back through
    * the specified number of samples.
    *
    * @param sampleIndex index in the array to calculate statistics from
    * @param sampleSize To reach back
    * @return Statistics object containing the calculated statistics
    */
   private Statistics generateBathTemperature(int sampleIndex, int sampleSize, int temperatureChannel)
   {
      // When no visible marine temperature channel exists the channel index is -1, and that value
      // is passed to getReading unchanged.
      final int startIndex = Math.max(sampleIndex - sampleSize, 0);
      final int endIndex   = Math.min(sampleIndex, scans.length);

      final List<Double> values = IntStream
         .range(startIndex, endIndex)
         .mapToDouble(i -> scans[i].getReading(temperatureChannel))
         .boxed().collect(Collectors.toList());

      return new Statistics(values);
   }

   /**
    * Generates resistor loop regions from the dataset. This will populate the ResistorLoopInformation
    * objects whether or not they were previously defined in the database.
    *
    * @param region linearity calibration region for the resistor voltage ratios
    * @return ResistorLoopInformation list containing all plateau regions that were found
    */
   private List<ResistorLoopInformation> generateResistorLoopRegionsFromCalibrationRegion(Region region)
   {
      List<ResistorLoopInformation> plateaus = new ArrayList<>();
      final int startIndex = getFirstIndexOfRegion(region);
      final double[] data = getRegionVoltageRatioData(region);
      // Detection starts at secondsToAverage, so the first window is full. The indices it returns
      // are relative to the region subset, so startIndex is added to map them back to scans.
      int plateauEdge = detectVoltageRatioPlateauEdge(this.secondsToAverage, data, PLATEAU_STD_THRESHOLD);
      int count = 0;

      while (plateauEdge != Integer.MIN_VALUE)
      {
         final ResistorLoopInformation plateau = new ResistorLoopInformation(plateauEdge + startIndex);

         plateau.setEnabled(true);
         plateau.setTimestamp(getScansTimestamp(plateauEdge + startIndex));

         // Plateaus beyond the number of known resistor values are dropped. The reference
         // resistances are assigned in detection order.
         if (count >= ResistorValues.values().length)
            break;

         plateau.setReferenceResistance(ResistorValues.values()[count++].getValue());

         Statistics stats = generateStatistics(plateau.getIndex(), secondsToAverage);

         plateau.setMeasuredVoltageRatio(stats.getMean());
         plateau.setMeasuredStandardDeviation(stats.getStandardDeviation());

         plateaus.add(plateau);

         // The next search starts one averaging window past the last edge, so the same plateau is
         // not detected twice.
         plateauEdge = detectVoltageRatioPlateauEdge(plateauEdge + secondsToAverage, data, PLATEAU_STD_THRESHOLD);
      }
      return plateaus;
   }

   /**
    * Finds the salinity bath plateau within the selected calibration region and builds the
    * salinity plateau object from it. Adds the salinity region object to the salinity plateau object.
    *
    * @param region salinity stable region to check plateau over
    * @return the salinity plateau information that was detected
    */
   private SalinityBathInformation generateSalinityBathPlateausFromCalibrationRegion(CalibrationRegion region)
   {
      final int index = findSalinityBathPlateauIndex(region);
      // The plateau is stored one index before the detected edge. Its timestamp uses the same
      // index, but the statistics and temperature windows end at the detected edge itself.
      final SalinityBathInformation plateau = new SalinityBathInformation(index - 1);

      plateau.setCalibrationRegion(region);
      plateau.setEnabled(true);
      plateau.setTimestamp(getScansTimestamp(index - 1));

      Statistics stats = generateStatistics(index, secondsToAverage);

      plateau.setMeasuredVoltageRatio(stats.getMean());
      plateau.setMeasuredStandardDeviation(stats.getStandardDeviation());
      plateau.setBathTemperature(generateBathTemperature(index, secondsToAverage).getMean());

      // The reference salinity comes from a freshly constructed SalinityBathInformation, since
      // this path sets no salinity of its own.
      double conductivity = ConductivityConversions.calculate_Conductivity(plateau.getReferenceSalinity(), plateau.getBathTemperature());

      plateau.setReferenceConductivity(conductivity);

      return plateau;
   }

   /**
    * Looks up the timestamp of the scan at the specified index if it exists.
    *
    * @param i index to look up
    * @return timestamp at the specified index or -1 if it does not exist
    */
   private long getScansTimestamp(int i)
   {
      if (i < 0 || i >= scans.length)
         return -1;

      Sample s = scans[i];

      return (s == null) ? -1 : s.getTimestamp();
   }

   /**
    * Generates a statistics object with the data calculated from the last sample in the array. If
    * that value is greater than the sample size, it will use each previous index back until it
    * reaches 0, at which point the final calculation will only use a reduced range.
    *
    * @param sampleIndex index in the array to calculate statistics from
    * @param sampleSize To reach back
    * @return Statistics object containing the calculated statistics
    */
   private Statistics generateStatistics(int sampleIndex, int sampleSize)
   {
      // The one-argument overload treats sampleIndex as inclusive, so it passes sampleIndex + 1 as
      // the exclusive end; with secondsToAverage 20 and index 100 the window is indices 81 to 100.
      return generateStatistics(sampleIndex + 1, sampleSize, voltageRatios);
   }

   /**
    * Generates a statistics object with the data calculated from the last sample in the array. If
    * that value is greater than the sample size, it will use each previous index back until it
    * reaches 0, at which point the final calculation will only use a reduced range.
    *
    * @param sampleIndex index in the array to calculate statistics from
    * @param sampleSize how many samples backwards to calculate statistics from
    * @param data the data to calculate statistics with
    * @return Statistics object containing the calculated statistics
    */
   private Statistics generateStatistics(int sampleIndex, int sampleSize, double[] data)
   {
      // The window is clamped at both ends, so near the start of the data fewer values are used:
      // index 5 with size 20 averages only indices 0 to 4, and a start past the end gives an empty
      // list.
      final int startIndex = Math.max(sampleIndex - sampleSize, 0);
      final int endIndex   = Math.min(sampleIndex, data.length);

      final List<Double> values = IntStream
         .range(startIndex, endIndex)
         .mapToDouble(i -> data[i])
         .boxed().collect(Collectors.toList());

      return new Statistics(values);
   }

   /**
    * Generates temperature correction data array from the dataset. This operation will use the tcal
    * stable regions to create the data objects.
    *
    * @return TemperatureCorrectionData array containing all for plateau regions that were found
    */
   private TemperatureCorrectionInformation[] generateTemperatureCorrectionDataData()
   {
      this.progressBar.fireIOProgress(IOProgressEventType.PCAL_GENERATING_TCAL_PLATEAUS);

      final List<TemperatureCorrectionInformation> infoArray = new ArrayList<>();
      final List<Double> selection = new ArrayList<>();

      final List<Region> stableRegions = this.dataReader.retrieveRegions(RegionType.TCALSTABLE, 0, 0);

      for (final Region region : stableRegions)
      {
         selection.clear();

         // The raw conductivity is fetched for this channel, but the reference temperature is not
         // tied to any channel.
         final List<ReferenceData> tcalData = this.dataReader.getCalibrationReferenceData(CalibrationSource.TCAL_TEMP, region.getStart(), region.getEnd());
         final List<ReferenceData> tcalRawConductivityData = this.dataReader.getCalibrationReferenceData(
                 CalibrationSource.DUT_TCOMP_COND,
                 this.channelIndex,
                 region.getStart(),
                 region.getEnd());

         // A stable region with no reference temperature is skipped, so the statistics below never
         // see an empty selection.
         if (tcalData.isEmpty())
            continue;

         for (int j = 0; j < tcalData.size(); ++j)
            selection.add(tcalData.get(j).getValue());

         // There must be a value in the tcal data
         Statistics statistics = new Statistics(selection);
         final double referenceTemperature = statistics.getMean();

         // Regions with a mean reference temperature below -1 are skipped.
         if (referenceTemperature < -1)
            continue;

         // Reset the selection to get ready to pull out all the conductivity values.
         selection.clear();

         for (int j = 0; j < tcalRawConductivityData.size(); ++j)
            selection.add(tcalRawConductivityData.get(j).getValue());

         statistics = new Statistics(selection);

         final TemperatureCorrectionInformation info = new TemperatureCorrectionInformation();

         info.setBathTemperature(referenceTemperature);
         info.setVoltageRatio(statistics.getMean());
         // The calculated value starts out as the raw mean and is recomputed later by
         // performCalculations.
         info.setCalculatedValue(statistics.getMean());

         infoArray.add(info);
      }
      return infoArray.toArray(new TemperatureCorrectionInformation[infoArray.size()]);
   }

   /**
    * Returns the raw calibration information array containing the parsed calibration data.
    *
    * @return raw calibration information array
    */
   public ConductivityCalibrationInformation getCalibrationInfo()
   {
      return this.info;
   }

   /**
    * Retrieves the index of the first array entry that falls at or after the start of the region.
    *
    * @param region Region object to lookup in the voltage ratio array
    * @return index of the first scan at or beyond the start of the region, or -1 if there is none
    */
   private int getFirstIndexOfRegion(Region region)
   {
      // This assumes scans are ordered by time; the first scan at or after the region start is
      // returned.
      for (int i = 0; i < scans.length; ++i)
         if (scans[i].getTimestamp() >= region.getStart())
            return i;

      return -1;
   }

   /**
    * Retrieves the index of the last array entry that falls within the region.
    *
    * @param region Region object to lookup in the voltage ratio array
    * @return index that is the last element in the voltageRatio array that still resides within the
    * specified region
    */
   private int getLastIndexOfRegion(Region region)
   {
      for (int i = scans.length - 1; i >= 0; --i)
      {
         // An exact match on the end time returns that scan. Otherwise the index one before the
         // last scan earlier than the end is returned, which is one scan short of it.
         if (scans[i].getTimestamp() == region.getEnd())
            return i;
         if (scans[i].getTimestamp() < region.getEnd())
            return i - 1;
      }
      return -1;
   }

   /**
    * Detects and loads the linearity region reference
    *
    * @param regions the regions to filter through
    * @return the linearity region reference if present, null otherwise
    */
   private CalibrationRegion getLinearityRegion(final List<Region> regions)
   {
      // The first CAL region whose name contains "Resistor loop" is used, and the match depends on
      // that name.
      return regions.stream()
                    .filter(r -> r.getName().contains("Resistor loop"))
                    .findFirst()
                    .map(r -> (CalibrationRegion)r)
                    .orElse(null);
   }

   /**
    * Gets the channel index of the marine temperature channel.
    *
    * @return index of the marine temperature channel
    */
   private int getMarineTemperatureChannelIndex()
   {
      // Returns -1 when there is no visible marine temperature channel.
      return dataset.getChannels().stream()
                    .filter(c -> c.isMarineTemperatureChannel() && c.isStatusVisible())
                    .findFirst()
                    .map(c -> c.getIndex())
                    .orElse(-1);
   }

   /**
    * Gets the voltage ratio array for the indices in the data array that fall in the region.
    *
    * @param region the region to retrieve values from
    * @return the double array of the subset that falls within the region
    */
   private double[] getRegionVoltageRatioData(Region region)
   {
      int start = 0;
      // The end defaults to the last index. copyOfRange excludes its upper bound, so the final
      // element is always left out.
      int end = voltageRatios.length - 1;

      for (int i = 0; i < scans.length; ++i)
      {
         final Sample scan = scans[i];

         if (scan.getTimestamp() > region.getEnd())
         {
            end = i - 1;
            break;
         }

         // The start check uses start == 0 as "not yet set", so a region that truly begins at scan
         // 0 behaves the same as an unset start.
         if (scan.getTimestamp() >= region.getStart() && start == 0)
            start = i;
      }
      return Arrays.copyOfRange(voltageRatios, start, end);
   }

   /**
    * Searches for and populates the resistor loop reference regions. If no regions can be found
    * within the specified region, it is assumed that they do not exist and an empty list is
    * returned.
    *
    * @param calibrationRegion the calibration region to filter plateaus by
    */
   private List<ResistorLoopInformation> getResistorLoopRegionsFromCalibrationRegion(Region calibrationRegion)
   {
      final List<ResistorLoopInformation> plateaus = new ArrayList<>();
      final List<PlateauRegion> regions = retrievePlateauRegions(calibrationRegion);

      for (final PlateauRegion region : regions)
      {
         // The plateau index is the last scan inside the stored plateau region, so the recomputed
         // statistics end at the stored region's end.
         final ResistorLoopInformation plateau = new ResistorLoopInformation(this.getLastIndexOfRegion(region));

         plateau.setRegion(region);
         plateau.setEnabled(true);
         plateau.setTimestamp(this.getScansTimestamp(plateau.getIndex()));
         plateau.setReferenceResistance(region.getReferenceValue());

         final Statistics stats = this.generateStatistics(plateau.getIndex(), this.secondsToAverage);

         plateau.setMeasuredVoltageRatio(stats.getMean());
         plateau.setMeasuredStandardDeviation(stats.getStandardDeviation());
         plateaus.add(plateau);

      }
      return plateaus;
   }

   /**
    * Gets the salinity bath information object from the dataset if present. If no plateau can be
    * found in the supplied stable Region, null will be returned.
    *
    * @param calibrationRegion salinity region to attempt to retrieve
    * @return SalinityBathInformation object if it is able to be generated, null otherwise
    */
   private SalinityBathInformation getSalinityBathPlateausFromCalibrationRegion(CalibrationRegion calibrationRegion)
   {
      final List<PlateauRegion> regions = retrievePlateauRegions(calibrationRegion);

      if (regions.isEmpty())
         return null;

      // Only the first plateau region within the bath's calibration region is used.
      final PlateauRegion region = regions.get(0);
      final SalinityBathInformation plateau = new SalinityBathInformation(this.getLastIndexOfRegion(region));

      plateau.setCalibrationRegion(calibrationRegion);
      plateau.setPlateauRegion(region);
      plateau.setEnabled(true);
      plateau.setTimestamp(this.getScansTimestamp(plateau.getIndex()));

      // Here the averaging window is the calibration region's stored plateau size, not
      // secondsToAverage.
      final Statistics stats = this.generateStatistics(plateau.getIndex(), (int)calibrationRegion.getPlateauSize());

      plateau.setMeasuredVoltageRatio(stats.getMean());
      plateau.setMeasuredStandardDeviation(stats.getStandardDeviation());
      plateau.setBathTemperature(this.generateBathTemperature(plateau.getIndex(), (int)calibrationRegion.getPlateauSize()).getMean());
      plateau.setReferenceSalinity(region.getReferenceValue());

      final double conductivity = ConductivityConversions.calculate_Conductivity(plateau.getReferenceSalinity(), plateau.getBathTemperature());
      plateau.setReferenceConductivity(conductivity);

      return plateau;
   }

   /**
    * Detects and gets the regions that load the salinity bath reference.
    *
    * @param bath the bath to detect
    * @param regions the regions to filter from
    * @return the salinity region reference corresponding to the supplied bath, null otherwise
    */
   private CalibrationRegion getSalinityBathRegion(String bath, final List<Region> regions)
   {
      return regions.stream()
                    .filter(r -> r.getName().contains("@" + bath))
                    .findFirst()
                    .map(r -> (CalibrationRegion)r)
                    .orElse(null);
   }

   /**
    * Gets all samples that fall within a given region.
    *
    * @param region The region to populate the samples with
    * @return a list of samples that falls within a given regions start and end
    */
   private List<Sample> getSamplesInRegion(Region region)
   {
      return Arrays.asList(this.scans).stream()
                   .filter(s -> s.getTimestamp() >= region.getStart() && s.getTimestamp() <= region.getEnd())
                   .collect(Collectors.toList());
   }

   // ****************************************************************
   // Calibration initialization
   // ****************************************************************

   /**
    * Runs the initialization routine for the conductivity factory calibration panel. Begins by
    * reading through all samples in the logger and populating the voltage ratio array, then goes
    * through the steps of populating resistor plateaus, finding salinity stable regions and using
    * those regions to find salinity plateaus.
    */
   private void initialize()
   {
      // Store a copy of the channel calibration because we need to make changes to it without
      // affecting the version that is currently applied.
      final IL2Calibration cal = this.dataset.getChannel(this.channelIndex).getCalibration().copy();
      // The copy keeps the applied channel calibration unchanged while the calibration time is set
      // on it.
      cal.setCalibrationTime(this.dataset.getCalibrationDate());

      // Store the calibration into the structure.
      this.info.setCalibration(cal);

      // Populate plateaus.
      if (! this.populateCalibrationRegions())
         return;

      this.populateTemperatureCalibrationData();

      // Perform the initial calculation.
      this.performCalculations();
   }

   /**
    * Initializes the voltage ratio array.
    */
   private void initializeVoltageRatios()
   {
      final List<Sample> data = this.dataset.getDataReader().retrieveSamples(TimeUtils.getMinimumLoggerTime(), TimeUtils.getMaximumLoggerTime());

      voltageRatios = new double[data.size()];
      scans = new Sample[data.size()];

      for (int i = 0; i < data.size(); ++i)
      {
         scans[i] = data.get(i);
         voltageRatios[i] = this.dataset.getChannel(this.channelIndex).calculateRaw(this.dataset, scans[i]);
      }
   }

   /**
    * Performs the calculations for the locked calibration and the temperature correction
    * calibration.
    */
   private void performCalculations()
   {
      ConductivityConversions.updateCalculations(this.info);
   }

   /**
    * Prepopulates the ConductivityCalibrationInformation resistor plateaus and salinity plateaus with
    * the existing calibration data. A missing salinity bath region is filled with default values.
    *
    * @return false if no calibration regions exist, true otherwise
    */
   private boolean populateCalibrationRegions()
   {
      // The voltage ratios and scans must be loaded before any region lookup, because every index
      // helper reads them.
      this.initializeVoltageRatios();

      final List<Region> regions = this.retrieveCalibrationRegions();
      if (regions.isEmpty())
      {
         return false;
      }

      // Populate the rest of plateaus from the calibration data, if present.
      this.info.setNumberOfSamplesToAverage((int)((CalibrationRegion)regions.get(0)).getPlateauSize());
      this.secondsToAverage = this.info.getNumberOfSamplesToAverage();

      this.populateResistanceLoopPlateaus(this.getLinearityRegion(regions));

      // Linearity test files have no salinity baths, so both bath fields stay unset.
      if (this.dataset.isConductivityLinearityTestFile())
      {
         return true;
      }
      
      this.info.setSalinityBathT15(this.populateSalinityBathPlateaus(this.getSalinityBathRegion("15", regions)));
      // A default bath returned for a missing region is not null, so it is also given a name.
      if (this.info.getSalinityBathT15() != null)
      {
         this.info.getSalinityBathT15().setBathName("T15S35");
      }

      this.info.setSalinityBathT25(this.populateSalinityBathPlateaus(this.getSalinityBathRegion("25", regions)));
      if (this.info.getSalinityBathT25() != null)
      {
         this.info.getSalinityBathT25().setBathName("T25S35");
      }
      return true;
   }

   /**
    * Searches for and populates the resistor loop reference regions. If no regions can be found, it
    * is assumed that they do not exist, so they will be generated automatically.
    *
    * @param region the calibration region to filter plateaus by
    */
   private void populateResistanceLoopPlateaus(CalibrationRegion region)
   {
      if (region == null)
      {
         LOG.warn("No resistor loop calibration region found, skipping populating resistor loop plateaus");
         return;
      }

      this.info.setResistorLoopCalibrationRegion(region);

      List<ResistorLoopInformation> resistanceLoopPlateaus = getResistorLoopRegionsFromCalibrationRegion(region);

      // Stored plateau regions take priority; detection runs only when none are stored within the
      // region.
      if (resistanceLoopPlateaus.isEmpty())
         resistanceLoopPlateaus = generateResistorLoopRegionsFromCalibrationRegion(region);

      this.info.setResistorLoopInformation(resistanceLoopPlateaus.toArray(new ResistorLoopInformation[resistanceLoopPlateaus.size()]));
   }

   /**
    * Builds the salinity information object for the supplied calibration region with all available data.
    *
    * @param region the salinity calibration region
    * @return the populated salinity information, or a default one if the region is null
    */
   private SalinityBathInformation populateSalinityBathPlateaus(CalibrationRegion region)
   {
      if (region == null)
      {
         LOG.warn("No salinity bath calibration region found, populating salinity bath plateaus with default values");
         return new SalinityBathInformation();
      }

      SalinityBathInformation salInfo = getSalinityBathPlateausFromCalibrationRegion(region);

      if (salInfo == null)
         salInfo = this.generateSalinityBathPlateausFromCalibrationRegion(region);

      salInfo.setCalibrationRegion(region);
      return salInfo;
   }

   /**
    * Populates the temperature calibration points of the calibration information.
    */
   private void populateTemperatureCalibrationData()
   {
      final TemperatureCorrectionInformation[] tcalData = this.generateTemperatureCorrectionDataData();

      this.info.setTemperatureCalibrationPoints(tcalData);
   }

   /**
    * Recomputes the voltage ratios for the thread's dataset.
    */
   public void recomputeVoltageRatios()
   {
      this.initializeVoltageRatios();
      this.updateResistanceVoltageRatios();

      // The salinity updates need both bath objects to be present; they are skipped unless this is
      // a calibration file.
      if (!this.dataset.isConductivityCalibrationFile())
      {
         return;
      }

      this.updateSalinity15VoltageRatios();
      this.updateSalinity25VoltageRatios();
   }

   /**
    * Retrieves the defined calibration regions from the database.
    *
    * @return List of regions matching the CAL type.
    */
   private List<Region> retrieveCalibrationRegions()
   {
      return this.dataset.getDataReader().retrieveRegions(RegionType.CAL, TimeUtils.getMinimumLoggerTime(), TimeUtils.getMaximumLoggerTime());
   }

   /**
    * Retrieves the plateau regions that fall within the specified region. An empty list is returned
    * if the region is null.
    *
    * @param region the calibration region to filter plateaus by
    * @return the plateau regions within the region
    */
   private List<PlateauRegion> retrievePlateauRegions(Region region)
   {
      List<PlateauRegion> plateaus = new ArrayList<>();

      if (region == null)
         return plateaus;

      List<Region> regions = this.dataset.getDataReader().retrieveRegions(RegionType.PLATEAU, region.getStart(), region.getEnd());

      for (Region _region : regions)
         plateaus.add((PlateauRegion)_region);

      return plateaus;
   }

   /**
    * Runs the initialization on a new thread.
    */
   @Override
   public void run()
   {
      // The factory calibration tables are initialized before any region or reference data is
      // read.
      this.dataReader.initializeFactoryCalibrationTables();
      this.initialize();
   }

   /**
    * Updates a previously created region for the specified reading.
    *
    * @param data ResistorLoopInformation object containing reference resistance data.
    */
   private void updateRegion(final ResistorLoopInformation data)
   {
      // The region bounds are recomputed from the current index and secondsToAverage, so a changed
      // averaging size moves the stored start time.
      final long start = scans[data.getIndex() - secondsToAverage].getTimestamp();
      final long end = scans[data.getIndex()].getTimestamp();

      data.getRegion().setStart(start);
      data.getRegion().setEnd(end);
      data.getRegion().setReferenceValue(data.getReferenceResistance());
      this.dataset.getDataReader().updateRegion(data.getRegion());
   }

   /**
    * Updates a previously created region for the specified reading.
    *
    * @param data SalinityBathInformation object containing reference salinity data.
    */
   private void updateRegion(final SalinityBathInformation data)
   {
      final long start = scans[data.getIndex() - secondsToAverage].getTimestamp();
      final long end   = scans[data.getIndex()].getTimestamp();

      data.getPlateauRegion().setStart(start);
      data.getPlateauRegion().setEnd(end);
      data.getPlateauRegion().setReferenceValue(data.getReferenceSalinity());
      this.dataset.getDataReader().updateRegion(data.getPlateauRegion());
   }

   /**
    * Updates the voltage ratios in all of the resistor reference objects.
    */
   private void updateResistanceVoltageRatios()
   {
      for (final ResistorLoopInformation rLoop : this.info.getAllLinearityPlateaus())
      {
         final Statistics stats = this.generateStatistics(rLoop.getIndex(), this.info.getNumberOfSamplesToAverage());

         rLoop.setMeasuredVoltageRatio(stats.getMean());
         rLoop.setMeasuredStandardDeviation(stats.getStandardDeviation());
      }
   }

   /**
    * Updates the voltage ratios in the 15 salinity reference object.
    */
   private void updateSalinity15VoltageRatios()
   {
      final Statistics stats = this.generateStatistics(this.info.getSalinityBathT15().getIndex(), this.info.getNumberOfSamplesToAverage());

      this.info.getSalinityBathT15().setMeasuredVoltageRatio(stats.getMean());
      this.info.getSalinityBathT15().setMeasuredStandardDeviation(stats.getStandardDeviation());
   }

   /**
    * Updates the voltage ratios in the 25 salinity reference object.
    */
   private void updateSalinity25VoltageRatios()
   {
      final Statistics stats = this.generateStatistics(this.info.getSalinityBathT25().getIndex(), this.info.getNumberOfSamplesToAverage());

      this.info.getSalinityBathT25().setMeasuredVoltageRatio(stats.getMean());
      this.info.getSalinityBathT25().setMeasuredStandardDeviation(stats.getStandardDeviation());
   }
}
