package com.jalrivio.ruskin.data.model;

import com.jalrivio.ruskin.common.charting.Direction;
import com.jalrivio.ruskin.data.filereaders.CalibrationReferenceCSVFile;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;

import java.util.Collection;
import java.util.List;
import java.util.NavigableSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jfree.data.Range;

/**
 * Contract for classes that manage the lifecycle of {@link Sample} objects given various
 * procedures.
 */
public interface SampleManager {

  /** Default chart domain (X-axis) is channel 0. */
  static final int DEFAULT_DOMAIN_CHANNEL = 0;

  /**
   * Calculate a collection of samples running through each sample and applying all calculations.
   *
   * @param list running through each sample and applying all calculations
   */
  public void calculate(final Collection<Sample> list);

  /**
   * Calculate channel values for a sample.
   *
   * @param sample given value
   * @return sample arg returned
   */
  public Sample calculate(final Sample sample);

  /**
   * Calculate channel values without applying calculations.
   *
   * @param list running through each sample
   */
  public void calculateRaw(final Collection<Sample> list);

  /**
   * Calculate channel values without applying calculations.
   *
   * @param sample given value
   * @return sample arg returned
   */
  public Sample calculateRaw(final Sample sample);

  /**
   * Retrieve the length of a break in the data.
   *
   * @return break length
   */
  public long getBreakLength();

  /**
   * Caching wrapper. For a non-cached implementation, request samples directly.
   *
   * @param startMillis first millisecond
   * @param endMillis last millisecond
   * @param samplePeriod time in millisecond to progress through cache
   * @param rawMode whether to read raw or not
   * @param datasetName for caching
   * @param columnIndex within a dataset
   * @return existing or new cache
   */
  public SampleCache getCacheForTime(final double startMillis, final double endMillis,
      final double samplePeriod, final boolean rawMode, final String datasetName,
      int columnIndex);

  /**
   * Retrieve the domain-axis channel index.
   *
   * @return the domain-axis channel index
   */
  public int getDomainChannel();

  /**
   * Retrieve exclusions list. Each exclusion is a time interval with a lower and an upper time;
   * samples within it are excluded from calculation.
   * 
   * @return reference to exclusions list
   */
  public NavigableSet<ComparableDateRange> getExclusions();

  /**
   * Retrieve the number of samples.
   *
   * @return integer value
   */
  public int getNumberOfSamples();

  /**
   * Retrieve the first sample, or the first un-excluded data, if it exists. Otherwise, return null.
   *
   * @return the first sample, or the first un-excluded data
   */
  default Sample getFirstSample() {
    // Implementations that do not override this report no first sample.
    return null;
  }

  /**
   * Retrieve the sample at a chart index.
   * 
   * @param datasetElementIndex the chart index of the sample (i.e, can include excluded data, such
   *        as breaks)
   * @return the sample requested, if it exists, otherwise null
   */
  public Sample getSample(int datasetElementIndex);

  /**
   * Retrieve a sample at a given time.
   * 
   * @param timestamp in milliseconds
   * @return the sample at that time
   */
  public Sample getSample(long timestamp);

  /**
   * Retrieve the approximate duration in milliseconds between samples.
   * 
   * @return sampling period, which may be inaccurate.
   */
  public long getSamplePeriod();

  /**
   * Retrieve the currently {@link SampleManager#selectNextSample(Direction, int) selected sample},
   * if one exists.
   * 
   * @return the last set sample or null, if no sample has been selected
   */
  public Sample getSelectedSample();

  /**
   * Retrieve the index of the currently
   * {@link SampleManager#selectNextSample(Direction, int) selected sample}.
   * 
   * @return the index of the selected sample
   */
  public int getSelectedSampleIndex();

  /**
   * Retrieve the last set time from the list of
   * {@link SampleManager#selectNextSample(Direction, int) selected samples}.
   * 
   * @return the time of the last selected sample
   */
  public long getSelectedTime();

  /**
   * Get a range of samples.
   *
   * @see #resetTimeRange()
   * @return range containing start and end dates
   */
  public Range getTimeRange();

  /**
   * Retrieve the approximate time in milliseconds for a sample index.
   * 
   * @param index sample index
   * @return long value
   */
  public long indexToTime(final int index);

  /**
   * Create a sample exclusion.
   * 
   * @param timeBegin time from which to remove samples
   * @param timeEnd time up to which to remove samples
   */
  public void insertBreak(long timeBegin, long timeEnd);

  /**
   * Create sample exclusions.
   * 
   * @param breaks list containing start and end dates to remove samples
   */
  public void insertBreaks(final List<? extends Range> breaks);

  /**
   * Adds reference samples from a calibration CSV file to the channel at channelIndex.
   */
  public void insertCalibrationReferenceSamples(final int channelIndex,
      final CalibrationReferenceCSVFile file);

  /**
   * Inject a sample into chart data. The sample may be stated as a raw reading and not run
   * through calculations.
   *
   * @param sample data adapted to chart input format
   * @return index where inserted
   */
  default int insertChartSampleIndex(final Sample sample) {
    // A result of -1 means the implementation does not report an insertion index.
    return -1;
  }

  /**
   * Inject a sample into chart data. The sample may be stated as a raw reading and not run
   * through calculations.
   *
   * @param sample data adapted to chart input format
   */
  public void insertSample(final Sample sample);

  /**
   * Replace existing samples with the given ones.
   * 
   * @param list of samples that can replace existing samples
   * @param recalculate whether to recalculate channels
   */
  public void insertSamples(final List<Sample> list, final boolean recalculate);

  /**
   * Rebuild data exclusions.
   */
  public void recalculateExclusions();

  /**
   * Rebuilds caches without a progress monitor; see recreateCaches(IProgressMonitor).
   */
  public void recreateCaches();

  /**
   * Release all cached sample objects, in response to changes in domain or elements.
   * 
   * @param monitor {@link IProgressMonitor}
   */
  public void recreateCaches(final IProgressMonitor monitor);

  /**
   * Reload channel indices.
   */
  default void reloadChannelIndices() {}

  /**
   * Reset the time range.
   *
   * @see #getTimeRange()
   */
  public void resetTimeRange();

  /**
   * Reset the time range to a default.
   *
   * @param defaultRange range to set
   */
  public void resetTimeRange(final ComparableDateRange defaultRange);

  /**
   * Select the next sample in the given direction.
   *
   * @param direction direction in which to move the selection
   * @param sampleIndexMultiplier number of samples to traverse by page views
   */
  public void selectNextSample(final Direction direction, final int sampleIndexMultiplier);

  /**
   * Change the X-axis channel.
   *
   * @param index channel index
   */
  public void setDomainChannel(final int index);

  /**
   * Replaces the exclusion intervals that the calculator checks for every sample during
   * calculation.
   */
  public void setExclusions(NavigableSet<ComparableDateRange> exclusions);

  /**
   * Set the currently selected sample for highlighting.
   * 
   * @param index sample index
   */
  public void setSelectedSampleIndex(final int index);

  /**
   * Set the currently selected sample for highlighting.
   * 
   * @param time of sample in millisecond, from which to approximate its index
   * @param live whether to prefer the nearest sample
   */
  public void setSelectedSampleIndexFromTime(final long time, final boolean live);

  /**
   * Set the currently selected sample for highlighting.
   * 
   * @param time of sample in millisecond, by which to match the sample
   */
  public void setSelectedTime(final long time);

  /**
   * Returns the time corresponding to the selected sample index.
   */
  long getSelectedSampleIndexAsTime();

}
