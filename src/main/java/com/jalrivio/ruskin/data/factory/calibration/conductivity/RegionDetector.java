package com.jalrivio.ruskin.data.factory.calibration.conductivity;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.calibration.CalibrationErrorNotificationEvent;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoublePredicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import org.apache.log4j.Logger;

/**
 * Handles region detection for conductivity parameters using heuristic methods
 * and plateau detection.
 */
public class RegionDetector {
    private static final Logger LOG = Logger.getLogger(RegionDetector.class);
    /**
     * Temperature below which the bath is in valid range for T(15).
     */
    private static final int T15_MAX_TEMP = 18;
    /**
     * Temperature above which the bath is in valid range for T(25).
     */
    private static final int T25_MIN_TEMP = 20;
    private static final double CONDUCTIVITY_TRANSITION_VALUE = 0.01;
    /**
     * The minimum number of plateaus a linearity region must have.
     */
    private static final int LINEARITY_PLATEAU_MINIMUM = 5;
    private static final double BATH_PLATEAU_STD_THRESHOLD = 0.001;
    private L2RuskinChannel conductivityChannel;
    private L2RuskinChannel temperatureChannel;
    private Sample[] scans;
    private RSKDataset dataset;
    
    private static Statistics generateStatistics(double[] data) {
        List<Double> values = DoubleStream.of(data).boxed().collect(Collectors.toList());
        return StandardDeviation.calculateStatistics(values);
    }
    
    private int plateauSize = 20;
    private List<Integer> transitions = null;
    
    /**
     * Scans are copied, so later changes to the caller's array do not affect detection; null
     * becomes an empty array.
     */
    public RegionDetector(RSKDataset dataset, L2RuskinChannel conductivityChannel, L2RuskinChannel temperatureChannel, Sample[] scans, int plateauSize) {
        this.conductivityChannel = conductivityChannel;
        this.temperatureChannel = temperatureChannel;
        this.scans = scans == null ? new Sample[0] : scans.clone();
        this.plateauSize = plateauSize;
        this.dataset = dataset;
    }
    
    public Region detectLinearityRegion() {
        //Guards the method against null or empty values.
        if (scans == null || scans.length == 0) {
            return null;
        }
        
        // Detect region transitioning to and from valid conductivity values
        List<Integer> transitions = getTransitions();
        
        // Loop will loop through all regions and return the first linearity region found.
        for (int i = 0; i < transitions.size() - 1; i++) {
            if (isLinearityRegion(transitions.get(i), transitions.get(i + 1))) {
                return new Region(-1, scans[transitions.get(i)].getTimestamp(), scans[transitions.get(i + 1)].getTimestamp());
            }
        }
        
        // Default is entire region from first to last scan.
        return new Region(-1, scans[0].getTimestamp(), scans[scans.length - 1].getTimestamp());
    }

    /**
     * Collects the sample indices where the conductivity leaves a calibration
     * region, starting with index 0.
     */
    private List<Integer> detectNegativeConductivityTransitions() {
        List<Integer> points = new ArrayList<>();
        
        points.add(0);
        // Integer.MIN_VALUE marks that no further transition exists.
        int index = findNegativeConductivityTransitionIndex(0);
        while (index != Integer.MIN_VALUE) {
            points.add(index);
            index = findNegativeConductivityTransitionIndex(index + 1);
        }
        return points;
    }
    
    /**
     * Detects the region where the reference temperature is below
     * T15_MAX_TEMP, outside the linearity region.
     */
    public Region detectT15Region(int regionChannelIndex, Region linearityRegion) {
        //Guards the method against null values.
        if (scans == null) {
            return null;
        }

        // The linearity region is passed so samples inside it are not counted as T15 signal.
        int[] best = findLongestSignalSpan(t -> t < T15_MAX_TEMP, linearityRegion);
        if (best == null) {
            handlePlateauError("T15", regionChannelIndex);
            return null;
        }
        return new Region(-1, scans[best[0]].getTimestamp(), scans[best[1]].getTimestamp());
    }
    
    /**
     * Detects the region where the reference temperature is above
     * T25_MIN_TEMP.
     */
    public Region detectT25Region(int regionChannelIndex) {
        //Guards the method against null values.
        if (scans == null) {
            return null;
        }

        int[] best = findLongestSignalSpan(t -> t > T25_MIN_TEMP, null);
        if (best == null) {
            handlePlateauError("T25", regionChannelIndex);
            return null;
        }
        return new Region(-1, scans[best[0]].getTimestamp(), scans[best[1]].getTimestamp());
    }

    /**
     * Finds the longest span of calibration signal within a contiguous run of
     * in-band temperature samples.
     *
     * @param inBand pass condition for T(15) or T(25).
     * @param linearityRegion linearity region to exclude from the candidate
     *                       span, or null when nothing is excluded.
     * @return {@code int[start, end]} sample indices, or null when no
     *         candidate is found
     */
    private int[] findLongestSignalSpan(DoublePredicate inBand, Region linearityRegion) {
        SpanCandidate best = new SpanCandidate();
        int firstSignal = -1;
        int lastSignal = -1;
        boolean inBandSpan = false;

        for (int i = 0; i < scans.length; i++) {
            double t = getTemperatureValue(i);
            // NaN temperatures, including a missing temperature channel, end the current in-band
            // run.
            boolean matchesBand = !Double.isNaN(t) && inBand.test(t);

            if (matchesBand) {
                //If the currently selected sample is within the band for the
                //  given operation, capture the first and last samples that
                //  carry a calibration signal. Samples inside the linearity
                //  region are skipped if the region is passed into this scope.
                inBandSpan = true;
                if (isCalibrationSignal(i, linearityRegion)) {
                    if (firstSignal < 0) {
                        firstSignal = i;
                    }
                    lastSignal = i;
                }
            } else if (inBandSpan) {
                //If the selected sample is no longer within the band, capture
                //  the new candidate region and clear current span specific
                //  values.
                considerCandidate(best, firstSignal, lastSignal);
                inBandSpan = false;
                firstSignal = -1;
                lastSignal = -1;
            }
        }

        //If we are left with a band at the end of the set, consider that as the
        //  last candidate region when determining the best region.
        if (inBandSpan) {
            considerCandidate(best, firstSignal, lastSignal);
        }

        // Null when no in-band run held any signal sample.
        return best.start >= 0 && best.end >= 0 ? new int[] {best.start, best.end} : null;
    }

    private boolean isCalibrationSignal(int index, Region linearityRegion) {
        // Values at or below 0.01 are not calibration signal.
        if (getRawConductivityValue(index) <= CONDUCTIVITY_TRANSITION_VALUE) {
            return false;
        }
        if (linearityRegion == null) {
            return true;
        }

        long t = scans[index].getTimestamp();
        return t < linearityRegion.getStart() || t > linearityRegion.getEnd();
    }

    /**
     * Updates the best known span if one is identified, and its duration
     * exceeds existing.
     *
     * @param best The best known span
     * @param firstSignal The first sample above zero conductivity since the
     *                    given temperature region.
     * @param lastSignal The last sample above zero conductivity since the
     *                    given temperature region.
     */
    private void considerCandidate(SpanCandidate best, int firstSignal, int lastSignal) {
        if (firstSignal >= 0 && lastSignal >= 0) {
            long duration = scans[lastSignal].getTimestamp() - scans[firstSignal].getTimestamp();
            // Strictly greater, so on equal durations the earlier span is kept.
            if (duration > best.duration) {
                best.start = firstSignal;
                best.end = lastSignal;
                best.duration = duration;
            }
        }
    }

    private static class SpanCandidate {
        int start = -1;
        int end = -1;
        long duration = -1;
    }

    /**
     * Returns the index just before the signal drops below 0.01 after having been above it. A NaN
     * sample returns the next index instead, unless it is the last sample.
     */
    private int findNegativeConductivityTransitionIndex(int start) {
        boolean isInCalibrationRegion = false;
        for (int i = start; i < scans.length; i++) {
            double conductivity = getRawConductivityValue(i);
            if (Double.isNaN(conductivity) && i < scans.length - 1) {
                return i + 1;
            }
            if (conductivity > CONDUCTIVITY_TRANSITION_VALUE) {
                isInCalibrationRegion = true;
            } else if (isInCalibrationRegion && conductivity < CONDUCTIVITY_TRANSITION_VALUE) {
                return i - 1;
            }
        }
        
        return Integer.MIN_VALUE;
    }
    
    private double getRawConductivityValue(int index) {
        return conductivityChannel.calculateRaw(dataset, scans[index]);
    }
    
    private double[] getRawConductivityValues(int start, int end) {
        // The end index is exclusive.
        double[] values = new double[end - start];
        for (int i = 0; i < values.length; i++) {
            values[i] = getRawConductivityValue(start + i);
        }
        return values;
    }

  private int getTemperatureChannelIndex(int channelIndex) {
      int[] indicies = dataset.getChannel(channelIndex).getCalibration().getCorrectionChannelIndices();
      if(indicies == null || indicies.length == 0) {
          for (int i = 0; i < dataset.getChannelCount(); i++) {
              if (dataset.getChannel(i).isTemperatureChannel()) {
                  return i;
              }
          }
          return -1;
      }
      return dataset.getChannel(channelIndex).getCalibration().getCorrectionChannelIndices()[dataset.getChannel(channelIndex).getTemperatureOrder()] - 1;
    }
    
    private double getTemperatureValue(int index) {
        if (temperatureChannel == null) {
            return Double.NaN;
        }

        Sample s = scans[index];

        // A negative value in reading 1 marks the sample's temperature as unusable.
        if(s.getReading(1) < 0) {
            return Double.NaN;
        }

        return s.getReading(temperatureChannel.getIndex());
    }
    
    private List<Integer> getTransitions() {
        if (transitions == null) {
            transitions = detectNegativeConductivityTransitions();
        }
        return transitions;
    }

    private void handlePlateauError(String plateauType, int regionChannelIndex) {
        int temperatureIndex = getTemperatureChannelIndex(regionChannelIndex);
        String temperatureName = temperatureIndex >= 0 ? dataset.getChannel(temperatureIndex).getName() : "unknown";
        String message = String.format("The conductivity calibration for " +
                "channel 0 failed to create a %s region due to the " +
                "reference channel %s index: %d having unexpected values. " +
                "Please validate that the gathered values are correct " +
                "before proceeding.",
                plateauType,
                temperatureName,
                temperatureIndex);
        EventManager.async(new CalibrationErrorNotificationEvent(this, message));
        LOG.error(message);
    }
    
    private boolean isLinearityRegion(int start, int end) {
        double[] data = getRawConductivityValues(start, end);
        List<Integer> plateaus = PlateauDetector.detectLinearityPlateaus(data, plateauSize);
        
        // Fewer than 5 plateaus means the span cannot be a resistor loop.
        if (plateaus.size() < LINEARITY_PLATEAU_MINIMUM) {
            return false;
        }

        // A loop is accepted only when its plateau means differ; nearly equal means are treated as
        // a bath plateau.
        return !doesRegionMeetBathPlateauSpecifications(plateaus, data);
    }
        
    private boolean doesRegionMeetBathPlateauSpecifications(List<Integer> plateauMarkers, double[] data) {
        /**
         * Make sure the region being qualified is suitable for a conductivity check.
         */
        List<Integer> plateaus = plateauMarkers;
        List<Double> means = new ArrayList<>();

        // With more than 3 markers, the first and last are dropped; this removes them from the
        // caller's list itself.
        if (plateaus.size() > 3) {
            plateaus.remove(plateaus.size() - 1);
            plateaus.remove(0);

        }

        for (int i : plateaus) {
            // Each marker is taken as the end of a window of plateauSize samples, so a marker
            // below plateauSize throws.
            Statistics stats = generateStatistics(Arrays.copyOfRange(data, i - this.plateauSize, i));
            means.add(stats.getMean());
        }

        Statistics regionPlateauMeanStats = new Statistics(means);

        // A standard deviation of plateau means below 0.001 counts as a bath plateau.
        if(regionPlateauMeanStats.getStandardDeviation() < BATH_PLATEAU_STD_THRESHOLD) {
            return true;
        } else {
            return false;
        }

    }
}
