/*
 * Finds stable temperature plateaus in an immersion dataset and turns each one into a marker
 * pairing logger and bath statistics. Channel 1 is read as the bath series and channel 0 as the
 * logger series. A sliding 20-sample deviation test marks where bath plateaus end, and each end is
 * matched to the nearest logger time by binary search. The logger window is then shifted earlier
 * while its spread keeps falling, and bath statistics are recomputed at that time.
 */
package com.jalrivio.ruskin.data.tcal;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TcalPlateau {

  private static final Logger LOG = Logger.getLogger(TcalPlateau.class);

  /**
   * Hysteresis: a window enters a plateau below 0.0001 and leaves it only above 0.0005; deviations
   * in between keep the current state.
   */
  private static final double PLATEAU_THRESHOLD_ENTER = 0.0001;
  private static final double PLATEAU_THRESHOLD_EXIT = 0.0005;
  /**
   * Time per logger sample in channel x units; searchForClosestTimeIndex also uses it as its match
   * tolerance, which its comment calls 10 seconds.
   */
  private static final long UUT_SAMPLING_PERIOD = 10000;

  /**
   * Counts the samples from index onward that span period times loggerSampleSize, restarting after
   * any gap longer than that span. Example: with size 6 the span is 60000, and with samples every
   * 2000 the count is 30. If the span is never reached, the samples left since the last restart
   * are returned, which is at least 1.
   */
  private static int convertLoggerSampleSizeToBathSampleSize(IRuskinChannel channel,
      int loggerSampleSize, int index) {

    int startIndex = index;
    long start = channel.getX(index).longValue();
    long loggerAvergeTime = UUT_SAMPLING_PERIOD * loggerSampleSize;

    for (int i = index + 1; i < channel.getItemCount(); i++) {
      long currentTime = channel.getX(i).longValue();
      long previousTime = channel.getX(i - 1).longValue();

      if (currentTime - previousTime > loggerAvergeTime) {
        // data gap
        start = currentTime;
        startIndex = i;
      } else if (currentTime - start >= loggerAvergeTime) {
        return i - startIndex;
      }
    }

    return channel.getItemCount() - startIndex;
  }

  private static List<BathPlateau> findBathPlateaus(ITCalDataset dataset) {
    List<BathPlateau> plateaus = new ArrayList<>();

    IRuskinChannel channel = dataset.getAllEngineeringChannels().get(1);
    int numberOfBathSamples = convertLoggerSampleSizeToBathSampleSize(channel, dataset
        .getStdSampleSize(), 0);

    List<Integer> points = findNextInflectionPoint(channel);

    for (Integer point : points) {
      // Skips points without a full window before them, which also drops the negative points that
      // findNextInflectionPoint can return.
      if (point < numberOfBathSamples) {
        continue;
      }

      numberOfBathSamples = convertLoggerSampleSizeToBathSampleSize(channel, dataset
          .getStdSampleSize(), point);

      // The window normally ends just before the point and is clamped to start at index 0.
      int startPoint = point - numberOfBathSamples < 0 ? 0 : point - numberOfBathSamples;

      BathPlateau plateau = new BathPlateau();

      plateau.setStart(channel.getX(point).longValue());
      plateau.setStats(generateStats(channel, startPoint, numberOfBathSamples));

      plateaus.add(plateau);
    }

    return plateaus;
  }

  private static List<TcalMarker> findLoggerPlateaus(ITCalDataset dataset, List<BathPlateau>
      bathPlateaus) {
    List<TcalMarker> markers = new ArrayList<>();

    // The standard sample size is unboxed here, so it must be set.
    IRuskinChannel channel = dataset.getAllEngineeringChannels().get(0);
    IRuskinChannel bathChannel = dataset.getAllEngineeringChannels().get(1);
    int numberOfSamples = dataset.getStdSampleSize();

    for (BathPlateau plateau : bathPlateaus) {
      int foundPoint = searchForClosestTimeIndex(channel, 0, channel.getItemCount() - 1, plateau
          .getStart());

      // Also skips the -1 returned when the bath time is later than every logger time.
      if (foundPoint < numberOfSamples) {
        continue;
      }

      int fineTunedPoint = fineTunePlateauPoint(channel, foundPoint, numberOfSamples);
      BathPlateau fineTunedBathPlateau = fineTuneBathPlateau(bathChannel, channel
          .getX(fineTunedPoint).longValue(), numberOfSamples);
      Statistics stats = generateStats(channel, fineTunedPoint - numberOfSamples, numberOfSamples);
      // Integer division truncates, e.g. 7 samples at a period of 1500 give 10500 / 1000 = 10, so
      // the start is 10000 before the point.
      long duration = numberOfSamples * dataset.getSamplePeriod() / 1000L;
      long start = channel.getX(fineTunedPoint).longValue() - (duration * 1000L);

      markers.add(getMarker(stats, fineTunedBathPlateau.getStats(), fineTunedPoint, start,
          duration));
    }

    // String.format runs even when debug logging is off, so the immersion must be non-null.
    LOG.debug(String.format("******** Auto generated markers for Immersion: %d ********", dataset
        .getImmersion().getId()));
    for (TcalMarker marker : markers) {
      LOG.debug(String.format("Marker: %d (%s)", marker.getStartTime(),
          TimeUtils.formatInstantForUTC(marker.getStartTime())));
    }
    LOG.debug("********************************************************");

    return markers;
  }

  private static List<Integer> findNextInflectionPoint(IRuskinChannel channel) {
    int windowSize = 20;
    boolean onPlateau = false;
    List<Integer> inflectionPoints = new ArrayList<>();

    for (int j = 0; j < channel.getItemCount() - windowSize; j++) {
      // generateStats returns null on NaN or null samples, and such windows are skipped.
      Statistics stats = generateStats(channel, j, windowSize);
      if (stats == null) {
        continue;
      }

      if (stats.getStandardDeviation() < PLATEAU_THRESHOLD_ENTER) {
        onPlateau = true;
      } else {
        if (onPlateau && stats.getStandardDeviation() > PLATEAU_THRESHOLD_EXIT) {
          // The point is set one full window before the first window that exceeded the exit
          // threshold, e.g. window 100 gives point 80; near the start it can be negative.
          inflectionPoints.add(j - windowSize);
          onPlateau = false;
        }
      }
    }

    if (onPlateau) {
      inflectionPoints.add(channel.getItemCount() - windowSize);
    }

    return inflectionPoints;
  }

  public static List<TcalMarker> findPlateau(ITCalDataset dataset) {
    List<TcalMarker> markers;
    markers = generatePlateaus(dataset);

    if (markers == null || markers.isEmpty() || markers.size() < 5) {
      markers = generatePlateaus(dataset);
    }

    return markers;
  }

  /**
   * The window size comes from the bath channel's first samples, not from the match. When fewer
   * samples precede the match, the window starts at the match and runs forward instead.
   */
  private static BathPlateau fineTuneBathPlateau(IRuskinChannel channel, long time,
      int numberOfPoints) {
    int point = searchForClosestTimeIndex(channel, 0, channel.getItemCount() - 1, time);

    int numberOfBathSamples = convertLoggerSampleSizeToBathSampleSize(channel, numberOfPoints, 0);

    int location = point - numberOfBathSamples < 0 ? point : point - numberOfBathSamples;

    Statistics stats = generateStats(channel, location, numberOfBathSamples);
    BathPlateau plateau = new BathPlateau();
    plateau.setStart(channel.getX(point).longValue());
    plateau.setStats(stats);

    return plateau;
  }

  /**
   * Shifts the window ending before index one sample earlier while its deviation strictly falls,
   * and returns index - i + 1 at the first shift that does not. Example: n 6, index 50, deviations
   * 0.002, 0.001, 0.0015 give 49. Callers pass index of at least n.
   */
  private static int fineTunePlateauPoint(IRuskinChannel channel, int index, int numberOfPoints) {
    Statistics stats = generateStats(channel, index - numberOfPoints, numberOfPoints);

    for (int i = 1; i < numberOfPoints; i++) {
      if (index - numberOfPoints - i < 0) {
        return index - i + 1;
      }

      Statistics stats2 = generateStats(channel, index - numberOfPoints - i, numberOfPoints);
      if (stats2.getStandardDeviation() < stats.getStandardDeviation()) {
        stats = stats2;
      } else {
        return index - i + 1;
      }
    }
    return index;
  }

  private static List<TcalMarker> generatePlateaus(ITCalDataset dataset) {
    List<BathPlateau> bathPlateaus = findBathPlateaus(dataset);

    return findLoggerPlateaus(dataset, bathPlateaus);
  }

  /**
   * Collects up to size values and stops at the channel end, so windows near the end are shorter;
   * any null or NaN value makes the result null.
   */
  private static Statistics generateStats(IRuskinChannel channel, int startIndex, int size) {
    List<Double> selection = new ArrayList<>();

    for (int i = 0; i < size; i++) {
      if (startIndex + i < channel.getItemCount()) {

        if (channel.getY(startIndex + i) == null || Double.isNaN(channel.getY(startIndex + i)
            .doubleValue())) {
          return null;
        }

        selection.add(channel.getY(startIndex + i).doubleValue());
      } else {
        break;
      }
    }

    return StandardDeviation.calculateStatistics(selection);
  }

  private static TcalMarker getMarker(Statistics loggerStats, Statistics bathStats, int index,
      long time, long duration) {
    TcalMarker marker = new TcalMarker();
    marker.setLoggerAverage(loggerStats.getMean());
    marker.setLoggerRMS(loggerStats.getStandardDeviation());
    marker.setSprtAverage(bathStats.getMean());
    marker.setSprtRMS(bathStats.getStandardDeviation());
    marker.setIndex(index);
    marker.setDuration(duration);
    marker.setStartTime(time);

    return marker;
  }

  /**
   * Description: - Binary search for the timestamp closest to the one specified, stopping as soon
   * as a point within a 10 second window is found. If the time is later than the last point in the
   * channel, return -1.
   *
   * Assumptions: - The points in the dependent channel are sequentially spaced in time.
   *
   * @param: (1) start (index to begin searching from) (2) end (index to stop searching at) (3) time
   *         (timestamp to search for)
   *
   * @return: index to the closest point found, -1 if the time is later than the last point
   *
   */
  private static int searchForClosestTimeIndex(IRuskinChannel channel, int start, int end,
      long time) {

    // time is bigger than anything in the dataset
    if (time > channel.getX(channel.getItemCount() - 1).longValue()) {
      return -1;
    }

    // Example: ten samples 30000 apart with time 200000; mid 4 at 120000 is too far, so the search
    // moves to 5..9, where mid 7 at 210000 is within tolerance.
    int mid = start + ((end - start) / 2);
    long timeDifference = Math.abs(channel.getX(mid).longValue() - time);

    if (timeDifference > UUT_SAMPLING_PERIOD) {
      // Recursion stops at a single-index range or at mid 0, so a time before the first sample
      // yields 0, even beyond the tolerance.
      if (mid != 0 && end > start) // search between these two points recursively
      {
        if (time < channel.getX(mid).longValue()) {
          // sample time occurred before mid point time, so check between start and mid
          return searchForClosestTimeIndex(channel, start, mid, time);

        } else if (time > (channel.getX(mid).longValue())) {
          // sample time occurred after mid point time, so check between mid and end
          return searchForClosestTimeIndex(channel, mid + 1, end, time);

        } else {
          // first and second timestamps are equal, so return mid point
          return mid;
        }
      }
    } else {
      // Within a 10 second window, so return mid point
      return mid;
    }

    // search range exhausted, so return the last mid point
    return mid;
  }
}
