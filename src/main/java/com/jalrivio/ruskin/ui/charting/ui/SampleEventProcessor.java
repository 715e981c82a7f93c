/*
 * Events enter through offer and are drained by one daemon thread created by start. Each pass of
 * run collects events until a chart-update period has passed since the last chart update, converts
 * them into samples, markers and breaks, inserts them into the model as a batch, and refreshes the
 * live charts from the batch's last sample. lastSampleTime, sampleIndex, lowerBound and the wave
 * counters carry state from one event to the next, and reset clears them together. stop clears the
 * run flag and interrupts the thread; run then drains what is left, marks the model not live and
 * drops its thread reference.
 */
package com.jalrivio.ruskin.ui.charting.ui;

import com.jalrivio.ruskin.common.events.instrument.InstrumentSampleReceivedEvent;
import com.jalrivio.ruskin.data.filewriters.rsk.LiveRskWriter;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.data.model.marker.MarkerBuilder;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.ui.charting.jfree.extensions.ExclusionaryTimeline;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jfree.data.Range;

/**
 * The Sample Event Processor consumes live sample events from a queue. This
 * allows the incoming data to be buffered and processed on its own thread,
 * separate from the UI thread.
 * 
 * The main tasks of the Sample Event Processor are:
 * <ul>
 * <li> Create sample and marker entries and insert them into the dataset
 * model. </li>
 * <li> Perform any Chart updates at a regular interval (based on
 * CHART_UPDATE_PERIOD_MILLIS). </li>
 * </ul>
 */
public class SampleEventProcessor implements Runnable {
    private static final int CHART_UPDATE_PERIOD_MILLIS = 1000;
    private static final Logger LOG = Logger.getLogger(SampleEventProcessor.class);

    /**
     * Holds at most 4096 events; offer never blocks and drops the event when the queue is full.
     */
    private final BlockingQueue<InstrumentSampleReceivedEvent> queue = new ArrayBlockingQueue<>(4096);
    /**
     * Volatile because stop writes it from another thread while the loop in run reads it.
     */
    private volatile boolean process = true;
    private Thread thread;
    /**
     * Timestamp of the last sample that advanced time; 0 means none yet, which updateBreaks uses
     * to skip the first sample.
     */
    private long lastSampleTime = 0;
    private long lastChartUpdateTime = 0;
    private long sampleIndex = 0;
    /**
     * Start of the range handed to resetTimeRange; set from the first sample after a reset.
     */
    private long lowerBound = 0;
    private long waveCount = 0;
    /**
     * Timestamp where the current wave began; it becomes the timestamp of that wave's averaged
     * sample.
     */
    private long waveSampleStart = 0;
    private LiveRskWriter writer = null;
    private final LatestScheduleSamples latestScheduleSamples = new LatestScheduleSamples();
    private final ChartPart chartPart;
    private RSKDataset dataset;
    private boolean isInstrumentCalibrated;

    public SampleEventProcessor(ChartPart chartPart) {
        this.chartPart = chartPart;
    }

    public void clear() {
        queue.clear();
    }

    public void clearWriter() {
        if (writer != null) {
            // The writer is marked used once charts have been updated while it was set; only then
            // are the caches rebuilt before it is disposed.
            if (writer.isUsed()) {
                chartPart.recreateCaches();
            }
            writer.dispose();
            writer = null;
        }
    }

    public void offer(InstrumentSampleReceivedEvent event) {
        if (!queue.offer(event)) {
            LOG.error("Stream queue is full - dropping event.");
        }
    }

    public void reset() {
        lastSampleTime = 0;
        lastChartUpdateTime = 0;
        sampleIndex = 0;
        lowerBound = 0;
        waveCount = 0;
        waveSampleStart = 0;
        latestScheduleSamples.clear();

        clearWriter();
        clear();
        // The live composite is reset last, after the counters, the writer and the queue are
        // cleared.
        chartPart.resetLiveComposite();
    }

    @Override
    public void run() {
        DatasetChartingModel model = null;
        final List<Sample> samples = new ArrayList<>(100);
        final List<Marker> markers = new ArrayList<>(100);
        final List<Range> breaks = new ArrayList<>();

        try {
            // The model, dataset and calibration flag are read once per run; with a null dataset
            // every event is dropped, but the loop keeps running.
            model = getDatasetModel();
            dataset = chartPart.getDataset();
            isInstrumentCalibrated = isInstrumentCalibrated();
            while (process) {
                samples.clear();
                markers.clear();
                breaks.clear();

                try {
                    processSampleEvents(model, samples, markers, breaks);
                } catch (final InterruptedException e) {
                    // Restores the interrupt flag and leaves the loop, so the shutdown drain below
                    // still runs.
                    Thread.currentThread().interrupt();
                    break;
                }

                // Only the three inserts are timed, not the event processing before them.
                final long start = System.currentTimeMillis();
                model.insertSamples(samples);
                model.insertMarkers(markers);
                model.insertBreaks(breaks);

                if (samples.size() + markers.size() + breaks.size() > 0) {
                    LOG.debug(String.format("Insert[Sample:%d|Marker:%d|Breaks:%d|Time:%d ms]",
                            samples.size(), markers.size(), breaks.size(), System.currentTimeMillis() - start));
                }

                if (!samples.isEmpty()) {
                    // Only the newest sample of the batch drives the chart refresh and the
                    // viewable range.
                    updateCharts(model, samples.get(samples.size() - 1));
                }
            }
        } catch (final Exception e) {
            // Any failure ends the loop; the code below still drains the queue and clears the live
            // flag.
            LOG.error(e.getMessage(), e);
        }

        if (model != null) {
            try {
                samples.clear();
                markers.clear();
                breaks.clear();

                InstrumentSampleReceivedEvent leftover;
                while ((leftover = queue.poll()) != null) {
                    // Events left in the queue are converted without any chart update.
                    processSampleEvent(model, samples, markers, breaks, leftover);
                }

                // Each processed event adds a sample, so an empty sample list means the marker and
                // break lists are empty too.
                if (!samples.isEmpty()) {
                    model.insertSamples(samples);
                    model.insertMarkers(markers);
                    model.insertBreaks(breaks);
                    LOG.debug(String.format("Drain on shutdown[Sample:%d|Marker:%d|Breaks:%d]",
                            samples.size(), markers.size(), breaks.size()));
                }
            } catch (final Exception e) {
                LOG.error("Failed to drain queued samples on shutdown: " + e.getMessage(), e);
            }
        }

        if (getDatasetModel() != null) {
            getDatasetModel().setLive(false);
        }
        // Clearing the reference lets start create a new thread.
        thread = null;
    }

    private DatasetChartingModel getDatasetModel() {
        return chartPart.getDatasetModel();
    }

    private Range getViewableTimeRange(final DatasetChartingModel model, final Sample sample) {
        // With a view length of 60000 and a sample at 1000000, the range is 940000 to 1000000; a
        // length of 0 or less shows the model's full time range.
        return model.getLiveDataViewLength() > 0
                ? new ComparableDateRange((double) sample.getTimestamp() - model.getLiveDataViewLength(), sample.getTimestamp()) : model.getTimeRange();
    }

    private void updateCharts(final DatasetChartingModel model, final Sample sample) {
        if (writer != null) {
            writer.setUsed(true);
        }

        final long now = System.currentTimeMillis();
        // lowerBound above lastSampleTime means no sample has moved time since the reset, so there
        // is nothing to chart yet.
        if ((now > lastChartUpdateTime + CHART_UPDATE_PERIOD_MILLIS) && (lowerBound <= lastSampleTime) && chartPart.chartsAreValid()) {
            // Chart data is refreshed at most once per
            // CHART_UPDATE_PERIOD_MILLIS.
            lastChartUpdateTime = now;

            final ComparableDateRange resetRange = new ComparableDateRange((double) lowerBound,
                    lastSampleTime == lowerBound ? lowerBound + 1 : (double) lastSampleTime);
            model.resetTimeRange(resetRange);

            final ExclusionaryTimeline timeline = new ExclusionaryTimeline(resetRange);
            timeline.setExclusions(model.getExclusions());
            chartPart.updateLiveCharts(timeline);

            // A paused model keeps the range the user is viewing.
            if (!model.isPaused()) {
                model.setViewableTimeRange(getViewableTimeRange(model, sample));
            }
        }
    }

    private void processSampleEvents(final DatasetChartingModel model, final List<Sample> samples, final List<Marker> markers,
            final List<Range> breaks) throws InterruptedException {
        do {
            InstrumentSampleReceivedEvent event;

            // poll returns null after the timeout, and processSampleEvent ignores null. With the
            // last chart update at 10000 and the period 1000, polling repeats until the clock
            // reaches 11000; once that time has passed, each pass takes a single event.
            event = queue.poll(CHART_UPDATE_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
            processSampleEvent(model, samples, markers, breaks, event);
        } while (System.currentTimeMillis() < (lastChartUpdateTime + CHART_UPDATE_PERIOD_MILLIS));
    }

    private void processSampleEvent(final DatasetChartingModel model, final List<Sample> samples, final List<Marker> markers,
            final List<Range> breaks, InstrumentSampleReceivedEvent event) {
        Sample sample;
        if ((event != null) && (dataset != null)) {
            // Converted from the event every time, even when its timestamp does not advance.
            sample = event.getSample(model, isInstrumentCalibrated);

            if (hasNextTimestamp(sample)) {
                // A new chart index is allocated only when time moves forward.
                sampleIndex = model.getSampleManager().insertChartSampleIndex(sample);
                sample.setSampleIndex((int) sampleIndex);
                samples.add(sample);
            } else {
                // The time hasn't moved, or has even gone backwards: reuse
                // the current sample index.
                sample.setSampleIndex((int) sampleIndex);
                samples.add(sample);
            }

            // Markers, breaks, waves and latest values change only when time advances, or for
            // every event on a multi-schedule dataset.
            if (hasNextTimestamp(sample) || isMultiSchedule(dataset)) {
                // NB: For multi-schedule datasets, markers are generated even
                // when the timestamp hasn't advanced.
                final List<Marker> eventMarkers = event.getMarkers(getDatasetModel(), isInstrumentCalibrated, sampleIndex);

                markers.addAll(eventMarkers);

                // Both calls compare against the previous lastSampleTime, so they must run before
                // it is updated below.
                updateBreaks(breaks, sample);
                updateWaves(model, markers, dataset, sample);

                lastSampleTime = sample.getTimestamp();
                latestScheduleSamples.update(sample, eventMarkers);

                // Pushes the merge of the newest sample from each schedule, not just this event's
                // sample.
                chartPart.setLatestSampleValues(latestScheduleSamples.getSample(), latestScheduleSamples.getMarkers());
            }
        }
    }

    private ClientL2Model getInstrument() {
        return chartPart.getChartable().getInstrument();
    }

    private boolean hasNextTimestamp(final Sample sample) {
        // A null sample, or one at or before the last accepted time, does not advance time.
        if ((sample == null) || (sample.getTimestamp() <= lastSampleTime)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isMultiSchedule(final RSKDataset dataset) {
        return dataset.hasMultiScheduleSchema();
    }

    private boolean isInstrumentCalibrated() {
        return getInstrument().getHWOutputFormat().isCalibrated();
    }

    private void updateBreaks(final List<Range> breaks, final Sample sample) {
        // With a break length of 10000, a last time of 50000 and a new sample at 65000, 65000
        // exceeds 60000, so the break spans 50001 to 64999. No break is added while the instrument
        // is fetching or before any earlier sample.
        final long intersampleDeadline = lastSampleTime + getDatasetModel().getBreakLength();
        lowerBound = lowerBound == 0 ? sample.getTimestamp() : lowerBound;
        if (!getInstrument().isFetching()
                && (lastSampleTime != 0)
                && (sample.getTimestamp() > intersampleDeadline)) {
            breaks.add(new Range(lastSampleTime + 1, sample.getTimestamp() - 1));
        }
    }

    private void updateWaves(final DatasetChartingModel model, final List<Marker> markers, final RSKDataset dataset, final Sample sample) {
        final boolean isWave = SamplingMode.WAVE.equals(dataset.getSamplingMode());
        // A gap of more than two sample periods starts a new wave; with a period of 1000, a last
        // time of 10000 and a sample at 12500, a wave begins.
        if (isWave && (sample.getTimestamp() > lastSampleTime + (dataset.getSamplePeriod() * 2))) {
            markers.add(MarkerBuilder.create()
                    .withChannelIndex(dataset.getMeasuredChannelCount())
                    .withSampleIndex(sample.getSampleIndex())
                    .withScheduleId(sample.getScheduleId())
                    .withSource(L2EventType.WAVE_START)
                    .withTimestamp(sample.getTimestamp())
                    .build());

            waveCount++;

            // The first wave has no earlier wave to average.
            if (waveCount > 1) {
                // Insert the average of the previous wave's burst samples.
                final SampleCache burstCache = LruCache.getInstance(model.getRskFile(), "burstData", model.getDataset().getId());

                final int low = burstCache.getClosestIndexForTime(waveSampleStart);
                // The averaging loops treat high as exclusive, stopping just before the burst
                // sample for the current wave's first timestamp minus 1.
                final int high = burstCache.getSmallestIndexForTime(sample.getTimestamp() - 1);
                // Inserted straight into the model, not added to the batch list.
                model.insertSample(generateAveragedBurstSample(burstCache, low, high));
            }

            // Updated only after averaging, because the average is stamped with the previous
            // wave's start.
            waveSampleStart = sample.getTimestamp();
        }
    }

    private Sample generateAveragedBurstSample(final SampleCache burstCache, final int low, final int high) {
        final Sample avg = new Sample();
        final Sample count = new Sample();
        avg.setTimestamp(waveSampleStart);
        int channelCount = 0;
        // Uses the widest sample in the range, so channels that are missing from some samples
        // still get a slot.
        for (int i = low; i < high; i++) {
            channelCount = Math.max(channelCount, burstCache.getSample(i).getNumberOfReadings());
        }
        // Readings are numbered from 1; count is a Sample used only as a per-channel counter.
        for (int c = 1; c <= channelCount; c++) {
            avg.setReading(c, 0.0);
            count.setReading(c, 0.0);
        }
        for (int i = low; i < high; i++) {
            final Sample s = burstCache.getSample(i);
            for (int c = 1; c <= channelCount; c++) {
                // Only finite readings are counted. Example: 2.0, NaN and 4.0 give a count of 2
                // and an average of 3.0.
                if (Double.isFinite(s.getReading(c))) {
                    count.setReading(c, count.getReading(c) + 1);
                    avg.setReading(c, avg.getReading(c) + s.getReading(c));
                }
            }
        }
        for (int c = 1; c <= channelCount; c++) {
            if (count.getReading(c) == 0) {
                // A channel with no finite reading becomes NaN; if low is not below high, the
                // sample has no readings at all.
                avg.setReading(c, Double.NaN);
            } else {
                avg.setReading(c, avg.getReading(c) / count.getReading(c));
            }
        }

        return avg;
    }

    public void start(String threadName) {
        synchronized (this) {
            // The lock stops two callers from both creating a thread; a live thread makes this
            // call do nothing.
            if ((thread == null) || !thread.isAlive()) {
                process = true;
                thread = new Thread(this);
                thread.setName(threadName + " Sample Event Processor");
                // A daemon thread does not keep the JVM running on exit.
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    public void stop() {
        try {
            if (thread != null) {
                process = false;
                thread.interrupt();
                // Waits at most one second, so the thread may still be draining when stop returns;
                // the reference is cleared in either case.
                thread.join(1000);
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            thread = null;
        }
    }

    public void setWriter(LiveRskWriter liveRSKWriter) {
        writer = liveRSKWriter;
    }

    public long getSampleIndex() {
        return sampleIndex;
    }

    public boolean isProcessing() {
        return process;
    }

}
