package com.jalrivio.ruskin.data.factory.calibration.conductivity;

import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.Statistics;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the ends of flat stretches in a voltage ratio trace by comparing a trailing window's
 * standard deviation against a threshold.
 */
public class PlateauDetector {

	private static final int SAMPLES_TO_MOVE_BACK_OFF_OF_EDGE = 5;
	private static final double PLATEAU_STD_THRESHOLD = 0.001;

	public static List<Integer> detectLinearityPlateaus(double[] data, int averagingWindowSize) {

		List<Integer> points = new ArrayList<>();
		// Starts one window in, so the first trailing window stays within the array.
		int plateauEdge = averagingWindowSize;
		// Integer.MIN_VALUE marks that no further plateau exists. The returned indices are the
		// plateau end points, each backed off the edge.
		while ((plateauEdge = detectVoltageRatioPlateauEdge(plateauEdge, data, PLATEAU_STD_THRESHOLD,
				averagingWindowSize)) != Integer.MIN_VALUE) {
			points.add(plateauEdge);
			/* Skip ahead one averaging window before searching for the next edge */
			plateauEdge += averagingWindowSize;
		}
		return points;
	}

	/**
	 * Detect next plateau edge
	 *
	 * @param StartIndex
	 * @param data
	 * @param standardDevThreshold
	 * @param averagingWindowSize
	 * @return
	 */
	private static int detectVoltageRatioPlateauEdge(int StartIndex, double[] data, double standardDevThreshold,
			int averagingWindowSize) {

		Statistics s0 = null;
		boolean onPlateau = false;

		for (int i = StartIndex; i < data.length; i++) {
			// Calculate the STD of the datapoints in the window
			Statistics s1 = generateStatistics(i, averagingWindowSize, data);

			// s0 is assigned but never read.
			if (s0 == null) {
				s0 = s1;
			}

			// Check if we have moved onto a Plateau
			if (!onPlateau && (s1.getStandardDeviation() < standardDevThreshold)) {
				onPlateau = true;
			}

			// Check if we have moved off of a plateau
			if (onPlateau && (s1.getStandardDeviation() > standardDevThreshold)) {
				// Return the index where the plateau is detected to have ended.
				return i - SAMPLES_TO_MOVE_BACK_OFF_OF_EDGE;
			}
		}

		// If we have detected a plateau but the data does not go back off the plateau, use the last point
		if (onPlateau) {
			return data.length - SAMPLES_TO_MOVE_BACK_OFF_OF_EDGE;
		}

		return Integer.MIN_VALUE;
	}

	/**
	 * calculate the std of the (sub)set of datapoints
	 *
	 * @param index
	 * @return
	 */
	private static Statistics generateStatistics(int index, int sampleSize, double[] data) {
		List<Double> values = new ArrayList<Double>();

		// The window covers index - sampleSize up to index - 1, excluding index itself, so index
		// must be at least sampleSize.
		for (int i = index - sampleSize; i < index; i++) {
			values.add(data[i]);
		}

		return StandardDeviation.calculateStatistics(values);
	}
}
