package com.jalrivio.ruskin.data.pcal;

import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlateauDetectUtil {

	/** Standard deviation below which a point is "on a plateau". */
	public static final double PLATEAU_THRESHOLD_ENTER = 0.3;

	/** Standard deviation above which the scan leaves a plateau. */
	public static final double PLATEAU_THRESHOLD_EXIT = 0.8;

	/**
	 * Convenience overload using the default enter/exit thresholds for plateau
	 * detection.
	 *
	 * @see #findInflectionPoints(long, long, int, List, double, double)
	 */
	public static LinkedHashMap<Double, Map.Entry<Integer, Integer>> findInflectionPoints(long dataStartTime, long dataEndTime, int windowSize, List<ReferenceData> data) {
		// Enter is below exit, so a standard deviation between 0.3 and 0.8 keeps the current state
		// and the scan does not flicker at one threshold.
		return findInflectionPoints(dataStartTime, dataEndTime, windowSize, data, PLATEAU_THRESHOLD_ENTER, PLATEAU_THRESHOLD_EXIT);
	}

	/**
	 * Scans the data in windows to find plateaus, returning for each plateau the
	 * plateau value and the start/end indices of the plateau. Each value is from
	 * the moment the scan enters a plateau (standard deviation under
	 * {@code thresholdEnter}) until the deviation rises above {@code thresholdExit}.
	 * The entry index is fine-tuned backwards to the true start of the plateau,
	 * whereas the exit index is only the first window past it.
	 *
	 * @param windowSize how many data points are in each plateau calculation
	 * @param thresholdEnter the standard deviation under which we have entered a plateau
	 * @param thresholdExit the standard deviation over which we have exited a plateau
	 * @return for each plateau, its value and the start/end indices of the plateau (inclusive)
	 */
	public static LinkedHashMap<Double, Map.Entry<Integer, Integer>> findInflectionPoints(long dataStartTime, long dataEndTime, int windowSize, List<ReferenceData> data, double thresholdEnter, double thresholdExit) {

		boolean currentlyPlateauing = false;
		LinkedHashMap<Double, Map.Entry<Integer, Integer>> inflectionPoints = new LinkedHashMap<>();

		int startIndex = -1;

		// Sweep forwards through the data, tracking the current window, until we are windowSize points from the end of the list.
		for(int j = 0; j < data.size() - windowSize; j++) {

			if (data.get(j).getTstamp() < dataStartTime) {
				continue;
			}

			// The window size, a count of points, is subtracted from a timestamp here, so it
			// shortens the end time by that many time units.
			if (data.get(j).getTstamp() > dataEndTime - windowSize) {
				return inflectionPoints;
			}

			// Sample standard deviation of the current window, for determining plateau/not
			Statistics stats = generateStats(data, j, windowSize);
			// generateStats returns null for a window holding NaN; such a window is skipped.
			if (stats == null) {
				continue;
			}
			if (stats.getStandardDeviation() < thresholdEnter) {

				// We are on a plateau. If this is the ground floor, then backtrack to find the original start point.
				if (!currentlyPlateauing) {
					// The start is fixed only when a plateau is first entered; later low-deviation
					// windows keep it.
					startIndex = fineTunePoint(j, dataStartTime, dataEndTime, windowSize, data);
				}

				// Either we were previously plateauing, or we just started plateauing.
				currentlyPlateauing = true;
			}
			else {

				if (currentlyPlateauing) {

					// We were previously plateauing, and now definitely aren't.
					if (stats.getStandardDeviation() > thresholdExit) {


						// The map is keyed by the value at the exit index; two plateaus with the
						// same value overwrite each other, keeping the first insertion position.
						currentlyPlateauing = false;
						// Note that the end index is the first window that wasn't a plateau.
						inflectionPoints.put(data.get(j).getValue(), Map.entry(startIndex + 1, j));
					}
				}
				else {

					// We were not plateauing, and still definitely aren't.
					continue;
				}
			}
		}

		// A plateau still open at the end of the scan is not recorded.
		return inflectionPoints;
	}

	/**
	 * Starting from a sub-optimal position (index in data that is near a plateau start), scans backwards to find the start of the plateau.
     *
	 * @param index starting point for scanning backwards
     * @return index the fine-tuned start of the plateau we found.
	 */
	public static int fineTunePoint(int index, long dataStartTime, long dataEndTime, int windowSize, List<ReferenceData> data) {

		int finalIndex = index;

		Statistics lastStats = generateStats(data, index, windowSize);

		// The scan stops above windowSize, so the returned index never falls below windowSize + 1
		// unless it started there.
		for(int j = index; j > 0 + windowSize; j--) {

			if (data.get(j).getTstamp() < dataStartTime) {
				continue;
			}

			if (data.get(j).getTstamp() > dataEndTime - windowSize) {
				return finalIndex;
			}

			Statistics stats = generateStats(data, j, windowSize);
			if (stats == null) {
				// A hole in the data; go no further back.
				return finalIndex;
			}
			// Stepping back stops at the first window noisier than the one after it, leaving the
			// index at the quietest reachable start.
			if (stats.getStandardDeviation() > lastStats.getStandardDeviation()) {
				// We have found the moment where we exited the plateau. This is as far back as we should go.
				return finalIndex;
			}

			// We have found a reading in the moving window that will still qualify as being on the plateau.
			finalIndex = j;
			lastStats = stats;
		}

		return finalIndex;
	}

	/**
	 * Same plateau-start backtracking as {@link #fineTunePoint(int, long, long,
	 * int, List)}, but over {@link CalibrationSampleStore} readings of one
	 * channel instead of {@link ReferenceData} records.
	 */
	public static int fineTunePoint(int index, long dataStartTime, long dataEndTime, int windowSize, CalibrationSampleStore store, IRuskinChannel channel) {

		int finalIndex = index;

		Statistics lastStats = generateStats(store, channel, index, windowSize);

		// Same backwards walk as the list overload; a NaN window makes generateStats return null
		// and stops the walk.
		for (int j = index; j > windowSize; j--) {

			if (store.timeAt(j) < dataStartTime) {
				continue;
			}

			if (store.timeAt(j) > dataEndTime - windowSize) {
				return finalIndex;
			}

			Statistics stats = generateStats(store, channel, j, windowSize);
			if (stats == null) {
				// A hole in the data; go no further back.
				return finalIndex;
			}
			if (stats.getStandardDeviation() > lastStats.getStandardDeviation()) {
				// We have found the moment where we exited the plateau. This is as far back as we should go.
				return finalIndex;
			}

			// We have found a reading in the moving window that will still qualify as being on the plateau.
			finalIndex = j;
			lastStats = stats;
		}

		return finalIndex;
	}

	/**
	 * Generates sample standard deviation and mean statistics from the values in
	 * the data points given, starting from a "startIndex", and including a
	 * specified number of elements after that (inclusive).
	 *
	 * @param data list of points to use for the statistics calculation
	 * @param startIndex start point to take data values from
	 * @param size number of points after the start point to take values from
	 * @return standard deviation and mean summary statistics
	 */
	public static Statistics generateStats(List<ReferenceData> data, int startIndex, int size) {

		List<Double> selection = new ArrayList<>();
		// The window is cut short at the end of the data, so it may hold fewer than size points.
		for (int i = 0; i < size && startIndex + i < data.size(); i++) {
			if (Double.isNaN(data.get(startIndex + i).getValue())) {
				// We have a hole in our data. We can't calculate statistics on it.
				return null;
			}
			selection.add(data.get(startIndex + i).getValue());
		}

		return new Statistics(selection);
	}

	/**
	 * Same as {@link #generateStats(List, int, int)}, but over channel readings
	 * in a {@link CalibrationSampleStore} rather than {@link ReferenceData}
	 * records.
	 *
	 * @return summary statistics, or null if the window holds a NaN reading
	 */
	public static Statistics generateStats(CalibrationSampleStore store, IRuskinChannel channel, int startIndex, int size) {

		List<Double> selection = new ArrayList<>();
		for (int i = 0; i < size && startIndex + i < store.size(); i++) {
			double value = store.reading(startIndex + i, channel);
			if (Double.isNaN(value)) {
				// We have a hole in our data. We can't calculate statistics on it.
				return null;
			}
			selection.add(value);
		}

		return new Statistics(selection);
	}

	/**
	 * Number of consecutive samples spanning {@code windowMs}, at the profile's
	 * own sample rate (the median time step between samples), minimum 2.
	 */
	public static int readingsInWindow(List<ReferenceData> data, long windowMs) {
		if (data.size() < 2) {
			return 2;
		}
		long[] intervals = new long[data.size() - 1];
		for (int i = 1; i < data.size(); i++) {
			intervals[i - 1] = data.get(i).getTstamp() - data.get(i - 1).getTstamp();
		}
		Arrays.sort(intervals);
		// The median resists odd gaps; e.g. intervals 1000, 1000, 5000 give 1000, and a 30000 ms
		// window becomes 30 readings.
		long median = intervals[intervals.length / 2];
		// Duplicate or out-of-order timestamps give a non-positive median, which falls back to the
		// minimum of 2.
		if (median <= 0) {
			return 2;
		}
		return (int) Math.max(2, Math.round((double) windowMs / median));
	}

}
