/*
 * Finds flat stretches in a series of samples. getPlateaus smooths the data, slides a fixed window
 * across it to score each span by variance, keeps spans near the lowest score and merges
 * overlapping ones, then joins neighbours whose edge values differ by at most 1%. If the
 * preference is set, it drops later plateaus whose mean is close, relative to the first plateau's
 * mean, and finally shrinks each survivor to its lowest-variance window. Every step is static and
 * reads the same smoothed series.
 */
package com.jalrivio.ruskin.data.plateaus;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.math.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jfree.data.statistics.Statistics;

public class PlateauFactory {
	private static final Logger LOG = Logger.getLogger(PlateauFactory.class);
	/**
	 * Threshold on the relative difference of means: a plateau stays only if its mean differs from
	 * the reference by at least 20 times the reference's magnitude.
	 */
	private static final int ZERO_VALUE_PLATEAU_CHANGE = 20;

	public static List<Plateau> getPlateaus(double[] data, int windowSize) {
		// Every later step reads this smoothed series, never the raw input.
		double[]      smoothedData = MathUtils.exponentialMovingAverage(data, 0.42);
		List<Plateau> plateaus     = getRegionsOfInterest(Arrays.stream(smoothedData).boxed().collect(Collectors.toList()), windowSize);

		if (plateaus.isEmpty()) {
			LOG.info("A plateau was not able to be found in the data");
		} else {
			// Edits the list in place, so its return value is not needed here.
			combineSimilarRegions(plateaus, smoothedData);
		}

		if (RBRPreferences.isPlateauGenerationFilteringZeros()) {
			filterZeroValuePlateaus(plateaus, smoothedData);
		}

		return getSmoothestPlateau(plateaus, Arrays.stream(smoothedData).boxed().collect(Collectors.toList()), windowSize);
	}

	private static double calculateVariance(List<Double> data, int start, int size) {
		// subList excludes its end, so the span is start to start+size-2; start 3, size 5 covers
		// indices 3 to 6.
		List<Double> subList = data.subList(start, start + size - 1);

		return Math.pow(Statistics.getStdDev(subList.toArray(new Double[0])), 2);
	}

	private static List<Plateau> combineSimilarRegions(List<Plateau> plateaus, double[] data) {

		for (int i = 0; i < plateaus.size() - 1; i++) {
			Plateau currentPlateau = plateaus.get(i);
			Plateau nextPlateau    = plateaus.get(i + 1);

			// Compares this plateau's first value with the next one's last value, relative to
			// their mean: 100 and 100.5 give 0.5/100.25, about 0.005, which merges. Two zeros give
			// NaN, which never merges.
			double differenceRatio = Math.abs(data[currentPlateau.getStart()] - data[nextPlateau.getEnd()]) / Math.abs((data[currentPlateau.getStart()] + data[nextPlateau.getEnd()]) / 2);

			boolean withinTolerance = differenceRatio <= 0.01;

			if (withinTolerance) {
                int newStart = currentPlateau.getStart();
                nextPlateau.setStart(newStart);
                // The merged plateau keeps the next one's variance; i-- makes the next pass use it
                // as current against its new neighbour.
                plateaus.remove(i);
                i--;
            }
		}
		return plateaus;
	}

	private static List<Plateau> filterRegionsByVariance(List<Plateau> regions, double minVariance) {
		// Keeps windows whose variance is at most 10000 times the lowest: a minimum of 0.002
		// allows up to 20, and a minimum of 0 keeps only zero-variance windows.
		return regions.stream().filter(p -> p.getVariance() <= (10000 * minVariance)).collect(Collectors.toList());
	}

	private static void filterZeroValuePlateaus(List<Plateau> plateaus, double[] data) {
		if (plateaus == null || plateaus.isEmpty() || data == null || data.length == 0) {
			return;
		}

		// The first plateau is taken as the zero-value reference.
		Plateau zeroValuePlateau   = plateaus.get(0);
		// The stream range excludes end. A zero reference mean makes every ratio infinite or NaN,
		// so nothing is removed.
		double  zeroValueAverage   = Arrays.stream(data, zeroValuePlateau.getStart(), zeroValuePlateau.getEnd()).average().getAsDouble();

		// Since we have start in 0 do not iterate over it while calculating the difference, use all of the rest of the plateaus instead.
		for (int i = 1; i < plateaus.size(); i++) {
			Plateau plateau        = plateaus.get(i);
			double  plateauAverage = Arrays.stream(data, plateau.getStart(), plateau.getEnd()).average().getAsDouble();

			// With a reference mean of 1.0, a mean of 15 gives 14 and is removed, while 25 gives
			// 24 and stays.
			if ((Math.abs(plateauAverage - zeroValueAverage) / Math.abs(zeroValueAverage)) < ZERO_VALUE_PLATEAU_CHANGE) {
				plateaus.remove(plateau);
				i--;
			}
		}
	}

	private static List<Plateau> getRegionsOfInterest(List<Double> data, int windowSize) {
		if (data.size() < windowSize) {
			return Collections.emptyList();
		}

		List<Plateau> regions     = new ArrayList<>();
		double        minVariance = Double.MAX_VALUE;

		// Window starts run from 0 to size-windowSize-1, so 10 samples with window 4 give six
		// windows ending at 4 to 9. When size equals windowSize, no window is made and the result
		// is empty.
		for (int i = 0; i <= (data.size() - windowSize - 1); i++) {
			double variance = calculateVariance(data, i, windowSize);
			regions.add(new Plateau(i, i + windowSize, variance));

			if (variance <= minVariance) {
				minVariance = variance;
			}
		}
		// Windows are added in order of start, which the single pass in mergeOverlappingRegions
		// relies on.
		return mergeOverlappingRegions(filterRegionsByVariance(regions, minVariance), data);
	}

	private static List<Plateau> getSmoothestPlateau(List<Plateau> regions, List<Double> data, int windowSize) {
		if (regions.size() == 0) {
			return List.of();
		}

		List<Plateau> smoothestPlateaus = new ArrayList<>();

		for (Plateau region : regions) {
			// If the region spans windowSize samples or fewer, the loop never runs and the region
			// is returned unchanged with variance Double.MAX_VALUE.
			Plateau bestPlateau = new Plateau(region.getStart(), region.getEnd(), Double.MAX_VALUE);

			for (int i = region.getStart(); i < (region.getEnd() - windowSize); i++) {
				double variance = calculateVariance(data, i, windowSize);

				// With <=, a later window of equal variance replaces an earlier one. The winner's
				// end is i+windowSize-1, one less than the ends set in getRegionsOfInterest.
				if (variance <= bestPlateau.getVariance()) {
					bestPlateau = new Plateau(i, i + windowSize - 1, variance);
				}
			}
			smoothestPlateaus.add(bestPlateau);
		}
		return smoothestPlateaus;
	}

	private static List<Plateau> mergeOverlappingRegions(List<Plateau> regions, List<Double> data) {
		List<Plateau> mergedRegions = new ArrayList<>();
		Plateau       current       = null;

		for (Plateau region : regions) {
			if (current == null) {
				current = region;
			} else {
				// Touching counts as overlap: (0,4) then (2,6) become (0,6), with variance
				// recomputed from index 0 over 6 samples.
				if (region.getStart() <= current.getEnd()) {
					int endIndex = Math.max(current.getEnd(), region.getEnd());

					current = new Plateau(current.getStart(), endIndex, calculateVariance(data, current.getStart(), endIndex - current.getStart()));
				} else {
					mergedRegions.add(current);
					current = region;
				}

			}
		}

		// Adds the last open region, which the loop never flushes.
		if (current != null) {
			mergedRegions.add(current);
		}
		return mergedRegions;
	}

	private PlateauFactory() {
	}
}
