/*
 * Runs a hump test and a noise test on one pressure channel of a calibration recording. Callers
 * set the channel, rating and raw samples first, then call performHumpTest or performNoiseTest.
 * Each raw sample goes through calculateFromRaw, gets the test channel's raw reading put back, and
 * channel.calculateTemporary turns it into one value. The noise test checks the spread of 30
 * resting values near the end of the recording. The hump test median-filters every value, slides a
 * moving average over them, and measures the highest average above the resting mean. Both results
 * are percentages of rating and stay in fields that the getters read back.
 */
package com.jalrivio.ruskin.data.pcal;

import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PCalCalibrationHumpTestData {
    /**
     * Both thresholds are compared with percentages of rating, because peakHumpResult and
     * getStdTestResult are each scaled by 100 / rating.
     */
    private static final double HUMP_PASS_THRESHOLD = 0.01;
    private static final double NOISE_PASS_THRESHOLD = 0.001;

    private L2RuskinChannel channel;
    private final RSKDataset dataset;
    private List<Sample> rawData = new ArrayList<>();
    /**
     * Scratch buffer reused for every median window; filterByMedian clears it before each fill, so
     * only one window is held at a time.
     */
    List<Double> filter = new ArrayList<>();
    /**
     * Width of both the median window and the moving-average window; with the default 10, each
     * filtered value is the median of 10 values.
     */
    private int avgSizeInSamples = 10;
    private double rating;
    private Statistics stats = new Statistics(filter);
    private double peakHumpResult;
    private double peakHumpPressure;

    public PCalCalibrationHumpTestData(RSKDataset dataset) {
        super();
        this.dataset = dataset;
    }

    /**
     * Channels are evaluated in the dataset's calculation order, and each result is written into s
     * at once, so a channel calculated later sees the readings of channels calculated before it.
     * Derived channels and channels without a calibration are not written.
     */
    public Sample calculateFromRaw(Sample raw) {
        Map<Integer, Double> ohmsValue = new HashMap<>();
        Sample s = new Sample(raw);

        for (int i = 0; i < dataset.getChannelCalculationOrder().length; i++) {
            int index = dataset.getChannelCalculationOrder()[i];
            final L2RuskinChannel channel = dataset.getChannel(index);
            if (channel.isDerived()) {
                continue;
            }

            IL2Calibration calibration = channel.getCalibration();
            if (calibration != null) {
                // Bridge resistance values are kept aside and written back after all channels are calculated.
                if (channel.isKellerBridgeReistanceChannel()) {
                    ohmsValue.put(index + 1, channel.calculate(dataset, s));
                }
                // The reading slot is one above the channel index, so channel index 0 writes
                // reading 1.
                s.setReading(index + 1, channel.calculate(dataset, s));
            }
        }

        for (Map.Entry<Integer, Double> data : ohmsValue.entrySet()) {
            s.setReading(data.getKey(), data.getValue());
        }

        return s;
    }

    /**
     * Reads the 30 samples from index size-7 down to size-36, which skips the last six samples and
     * needs at least 36 raw samples; with 100 samples it reads indexes 93 down to 64. An empty
     * list returns early and leaves the previous statistics in place.
     */
    private void computeRestingStatistics() {
        if (rawData.isEmpty()) {
            return;
        }

        List<Double> values = new ArrayList<>();
        for (int i = 0; i < 30; ++i) {
            int index = (rawData.size() - 7) - i;
            Sample raw = rawData.get(index);
            Sample s = calculateFromRaw(raw);
            // The test channel's slot may have been overwritten by calculateFromRaw, so its raw
            // reading is put back before calculateTemporary runs.
            s.setReading(channel.getIndex(), raw.getReading(channel.getIndex()));
            values.add(channel.calculateTemporary(dataset, s));
        }
        stats = StandardDeviation.calculateStatistics(values);
    }

    private List<Double> computeValues() {
        List<Double> measured = new ArrayList<>();
        for (Sample raw : rawData) {
            Sample s = calculateFromRaw(raw);
            s.setReading(channel.getIndex(), raw.getReading(channel.getIndex()));
            measured.add(channel.calculateTemporary(dataset, s));
        }
        return measured;
    }

    /**
     * Fills filter with avgSizeInSamples values, from index - n/2 to index + n/2 - 1, and repeats
     * the edge value where the window runs off the list. With n = 10, index 2 and size 100,
     * list[0] is added 3 times and then indexes 0..6 follow. With index 98, the last value is
     * added 3 times and then indexes 93..99 follow.
     */
    private void fillFilter(List<Double> list, int index) {
        int start = -(avgSizeInSamples / 2);
        int end = start + avgSizeInSamples;
        while ((index + start) < 0) {
            filter.add(list.get(0));
            ++start;
        }
        while ((index + end) > list.size()) {
            filter.add(list.get(list.size() - 1));
            --end;
        }

        for (int j = start; j < end; ++j) {
            filter.add(list.get(index + j));
        }
    }

    private List<Double> filterByMedian(List<Double> list) {
        List<Double> filteredList = new ArrayList<>();
        for (int i = 0; i < list.size(); ++i) {
            filter.clear();
            fillFilter(list, i);
            Collections.sort(filter);
            // Takes the upper median, so for 10 sorted values this is the sixth one, at position
            // 5.
            filteredList.add(filter.get(filter.size() / 2));
        }
        return filteredList;
    }

    public int getAvgSizeInSamples() {
        return avgSizeInSamples;
    }

    public double getHumpPassThreshold() {
        return HUMP_PASS_THRESHOLD;
    }

    public double getNoisePassThreshold() {
        return NOISE_PASS_THRESHOLD;
    }

    /**
     * @return the peakHumpPressure
     */
    public double getPeakHumpPressure() {
        return peakHumpPressure;
    }

    /**
     * @return the peakHumpResult
     */
    public double getPeakHumpResult() {
        return peakHumpResult;
    }

    public double getRating() {
        return rating;
    }

    public double getRestingResult() {
        return stats.getMean();
    }

    public double getStdTestResult() {
        // Standard deviation of the resting values as a percent of rating. Rating must be set
        // beforehand, because a rating of zero makes the result infinite or NaN.
        return (stats.getStandardDeviation() / rating) * 100;
    }

    public boolean passedHumpTest() {
        if (HUMP_PASS_THRESHOLD > peakHumpResult) {
            return true;
        }
        return false;
    }

    public boolean passedNoiseTest() {
        if (NOISE_PASS_THRESHOLD > getStdTestResult()) {
            return true;
        }
        return false;
    }

    public boolean performHumpTest() {
        // Reset
        peakHumpPressure = 0;
        peakHumpResult = 0;

        computeRestingStatistics();
        List<Double> filteredValues = filterByMedian(computeValues());

        List<Double> values = new ArrayList<>();
        // Averages each window of avgSizeInSamples consecutive filtered values. With 25 values and
        // n = 10, window starts 0 to 14 are used, which gives 15 windows.
        for (int i = 0; i < filteredValues.size() - avgSizeInSamples; ++i) {
            values.clear();
            for (int j = 0; j < avgSizeInSamples; ++j) {
                values.add(filteredValues.get(i + j));
            }
            double value = StandardDeviation.calculateAVGandSTD(values)[0];
            // The peak starts at 0, so only averages above zero can become the peak; if no average
            // is above zero, both results stay 0.
            if (value > peakHumpPressure) {
                peakHumpPressure = value;
                // Height of the peak above the resting mean, as a percent of rating; with rating
                // 100, peak 50.02 and resting mean 50.01, this gives 0.01.
                peakHumpResult = ((peakHumpPressure - getRestingResult()) / rating) * 100;
            }
        }

        return passedHumpTest();
    }

    public boolean performNoiseTest() {
        computeRestingStatistics();
        return passedNoiseTest();
    }

    public void setAvgSizeInSamples(int avgSizeInSamples) {
        this.avgSizeInSamples = avgSizeInSamples;
    }

    public void setChannel(L2RuskinChannel channel) {
        this.channel = channel;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setRawPressure(List<Sample> samples) {
        this.rawData = samples;
    }
}
