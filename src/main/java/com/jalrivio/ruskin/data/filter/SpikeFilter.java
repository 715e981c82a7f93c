/*
 * Detects and replaces spikes in one stream of doubles using a sliding window, and writes the
 * output values to a DataOutputStream. A full window holds 12 values, then 1 or 2 candidate
 * points, then 11 values. The candidate is compared with the window median, and if it lies beyond
 * a threshold derived from the standard deviation it is rewritten by linear steps from its left
 * neighbour. Output lags input by the candidate's offset once the window is full.
 */
package com.jalrivio.ruskin.data.filter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/** Intended to safely get rid of unwanted spikes
 * There are 2 functions of interest:
 *	doFilter Runs the filter algorithm over the data provided
 * - isTestMode set to true will generate the filtered list with full data for testing
 *
 */
public class SpikeFilter implements AutoCloseable {
	
	/*
	 * Handles away with NaN and infinity values
	 */
	private static double calculateMean(double[] inputVals, int[] skip) {
		// Finite values outside skip are averaged, and each non-finite value lowers the divisor;
		// this assumes skip holds distinct, in-range indices.
		int corr = inputVals.length - skip.length;
		double mean = 0;
		
		for (int tot = 0; tot < inputVals.length; tot++)
		{
			boolean skipVal = false;
			for (int i : skip)
			{
				if (i == tot) 
				{
					skipVal = true;
					break;
				}
			}
			if (skipVal)
				continue;
			if (Double.isFinite(inputVals[tot]))
				mean += inputVals[tot];
			else
				corr--;
		}
			
		return mean/corr;
	}
	
	/*
	 * Sorts the array then takes the middle value
	 */
	private static double calculateMedian(double[] inputVals) {
		double[] copy = inputVals.clone();
		Arrays.sort(copy);
		double median;
		// For an even length the two middle values are averaged; a 24-value window uses sorted
		// positions 11 and 12.
		if (copy.length % 2 == 0)
			median = (copy[copy.length/2] + copy[copy.length/2 - 1])/2;
		else
			median = copy[copy.length/2];
		return median;
	}
	
	private static double calculateSD(double[] inputVals, int[] skip)
	{
		double sum = 0.0;
		double mean = calculateMean(inputVals, skip);

		for(int tot = 0; tot < inputVals.length; tot++)
		{
			boolean skipVal = false;
			for (int i : skip)
			{
				if (i == tot) 
				{
					skipVal = true;
					break;
				}
			}
			if (skipVal)
				continue;
			
			if (Double.isFinite(inputVals[tot]))
				sum += Math.pow((inputVals[tot] - mean), 2);
		}
		
		int corr = inputVals.length - skip.length;
		// Dividing by the count minus one gives the sample standard deviation over the entries
		// that are not skipped.
		return Math.sqrt(sum / (corr - 1));
	}
	
	private LinkedList<Double> buffer = new LinkedList<>();
	private DataOutputStream dataOut;
	private ArrayList<SpikeFilteredElementTestData> filteredValues = new ArrayList<>();
	private long index = 0;
	public boolean isTestMode = false;

	public final int SETTING_FILTER_SIZE;
	public final int SETTING_FILTER_WINDOW_SIZE;
	public final int SETTING_POST_FILTER_SIZE = 11;
	public final int SETTING_PRE_FILTER_SIZE = 12;
	
	/**
	 * These window positions of the candidate points are left out of the deviation so a spike does
	 * not widen its own threshold.
	 */
	private final int[] SKIP_FOR_SD_VAL;
	
	public SpikeFilter(OutputStream os, boolean fastSampling)
	{
		dataOut = new DataOutputStream(os);

		if (fastSampling)
		{
			SETTING_FILTER_SIZE = 2;
			SKIP_FOR_SD_VAL = new int[]{12, 13};
		}
		else
		{
			SETTING_FILTER_SIZE = 1;
			SKIP_FOR_SD_VAL = new int[]{12};
		}

		// The window is 12 before, the candidates, and 11 after: 24 values when slow and 25 when
		// fast.
		SETTING_FILTER_WINDOW_SIZE = 23 + SETTING_FILTER_SIZE;
	}
	
	public void doFilter(double moreData) throws IOException{
		buffer.add(moreData);
		while (buffer.size() > SETTING_FILTER_WINDOW_SIZE)
			buffer.remove();
		
		index++;
		// The counter wraps to 0 instead of overflowing.
		if (index == Long.MAX_VALUE)
			index = 0;
		
		// The first 12 inputs are echoed unchanged; inputs from 13 until the window fills produce
		// no output.
		if (buffer.size() <= SETTING_PRE_FILTER_SIZE)
			dataOut.writeDouble(moreData);
			
		if (buffer.size() < SETTING_FILTER_WINDOW_SIZE) return;
		
		double[] arr = buffer.stream().mapToDouble(Double::doubleValue).toArray();
		double stddev = calculateSD(arr, SKIP_FOR_SD_VAL);
		double median = calculateMedian(arr);
		
		double threshold;
		// A standard deviation of 0.5 gives a threshold of 20 × 0.5 = 10. A nearly flat window
		// whose median is above 10000 uses the fixed 2.0 instead.
		if (stddev < 0.1 && median > 10000)
			threshold = 2.0;
		else
			threshold = 5 * 4 * stddev;
		
		if (Math.abs(arr[SETTING_PRE_FILTER_SIZE] - median) > threshold)
		{
			// The span from position 11 to the first value after the candidates is split into
			// size+1 equal parts; with size 1, values 10 and 16 give a step of 3. Replacement i is
			// the value at position 11 plus i steps.
			double step = (arr[SETTING_PRE_FILTER_SIZE + SETTING_FILTER_SIZE] - arr[SETTING_POST_FILTER_SIZE])/(SETTING_FILTER_SIZE + 1);
			
			for (int i = 0; i < SETTING_FILTER_SIZE; i++)
			{
				double replacementValue = arr[SETTING_POST_FILTER_SIZE] + step*i;
				// This writes into the live buffer, so later windows see the replacement. With two
				// candidates, the second one becomes the candidate on the next input and is tested
				// again.
				buffer.set(SETTING_PRE_FILTER_SIZE + i, replacementValue);
				if (isTestMode)
				{
					SpikeFilteredElementTestData testData = new SpikeFilteredElementTestData();
					testData.setOriginalValue(arr[SETTING_PRE_FILTER_SIZE + i]);
					testData.setReplacedValue(replacementValue);
					testData.setIndex(index + i);
					
					testData.setMedian(median);
					testData.setStddev(stddev);
					testData.setThreshold(threshold);
					testData.setStep(step);
					testData.setWindow(arr.clone());
					testData.setSecondaryFiltered(i != 0);
					filteredValues.add(testData);
				}
			}
			write(buffer.get(SETTING_PRE_FILTER_SIZE));
			
		}
		else
		{
			write(arr[SETTING_PRE_FILTER_SIZE]);
		}
	}
	
	private void write(double d) throws IOException
	{
		// Position 12 is read from the buffer, so a replaced value is emitted. At input 24 of a
		// slow filter this is input 13, a lag of 11.
		dataOut.writeDouble(buffer.get(SETTING_PRE_FILTER_SIZE));
	}
	
	public void doFilter(double[] moreData) throws IOException{
		for (int i=0; i<moreData.length; i++)
			doFilter(moreData[i]);
	}

	ArrayList<SpikeFilteredElementTestData> getFilteredList() { return filteredValues; }
	
	@Override
	public void close() throws Exception {
		// In SampleSpikeFilter the stream is a pipe, so this closes its writing end.
		dataOut.flush();
		dataOut.close();
	}
}
