/*
 * Runs a background loop that waits for the next time boundary of a chosen cycle and then
 * downloads a running instrument into a new dataset. Once per cycle, run() checks that the
 * instrument is still logging, sleeps until the boundary passes, and calls download(). download()
 * starts the instrument download and hands off to a monitor thread. The monitor waits for download
 * progress to reach 100, stops the logger, sets a fresh start and end time, re-enables logging and
 * writes the configured export files. The two threads share the interrupted flag and the dataset
 * field, and the dataset field is set and cleared inside synchronized blocks on the outer object.
 */
package com.jalrivio.ruskin.ui.core.logger;

import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.filewriters.IRBRFileDataWriter;
import com.jalrivio.ruskin.data.io.ExportWriterCreator;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import org.apache.log4j.Logger;

/**
 * Logger download scheduler.
 */
public class DownloadScheduleThread extends Thread {

    private static final Logger LOG = Logger.getLogger(DownloadScheduleThread.class);

    /**
     * Available schedule options.
     */
    public enum ScheduleOptions {
        /**
         * Each constant picks one TimeUtils "nearest cycle" method in run(); the default branch
         * there uses the twelve-hour method.
         */
        TEN_MINUTE, THIRTY_MINUTE, HOUR, TWELVE_HOUR, DAY, WEEK, MONTH
    };

    /**
     * Set only by download(), so it stays null until the first scheduled download;
     * interruptThread() checks for null before using it.
     */
    MonitorDownloadAndStartInstrument monitorDownloadAndStartInstrument;

    /**
     * Written by interruptThread() and read by every wait loop in both threads; once true, no
     * further download or logger restart starts.
     */
    boolean interrupted = false;

    /**
     * Used as a directory: download() appends the platform file separator and a suggested ".hex"
     * name to it.
     */
    String filename;

    boolean fullspeed = false;

    ClientLoggerModel instrument;

    /**
     * Replaced on each download and cleared by the monitor once its exports are written; both the
     * assignment and the clearing synchronize on this object.
     */
    IDataset dataset;

    ScheduleOptions selection;

    RBRFileTypeID[] exportTypes;

    /**
     * Creates a new schedule download thread.
     * 
     * @param option
     *            schedule time
     * @param exportTypes
     *            desired export file formats
     * @param fullspeed
     *            full speed option passed to the download
     * @param filename
     *            file path for the logged data
     * @param instrument
     *            target instrument
     */
    public DownloadScheduleThread(final ScheduleOptions option, final RBRFileTypeID[] exportTypes,
            final boolean fullspeed, final String filename, final ClientLoggerModel instrument) {
        super("DownloadScheduleThread");
        this.filename = filename;
        this.instrument = instrument;
        this.fullspeed = fullspeed;
        selection = option;
        // Copying the array means later changes to the caller's array do not change which exports
        // the monitor writes.
        this.exportTypes = exportTypes.clone();
    }

    /**
     * Returns startLoggingDate plus the longest duration that fits the instrument's memory:
     * samples that fit, times a sampling period. Example with 1,200,000 bytes and 4 channels:
     * 1,200,000 / (4 * 3) = 100,000 samples, and a 1,000 ms logging period gives start +
     * 100,000,000.
     */
    private long calculateEndTime(final long startLoggingDate) throws RBRFatalException, RBRErrorException,
            RBRWarningException {

        LOG.info("maximising length of schedule");
        Long startTimeMillis = startLoggingDate;
        Long capacity = this.instrument.getMemoryCapacity().longValue();
        Long numChannels = Integer.valueOf(this.instrument.getInstrumentChannels().length).longValue();

        // 3 bytes per sample per channel
        Long memoryCapacityInSamples = capacity / (numChannels * 3);
        Long maxDurationMillis;

        // With 6 Hz profiling, the period is fixed at 1666 and the product is divided by 10. For
        // the 100,000-sample example: 1666 * 100,000 = 166,600,000, then / 10 = 16,660,000 added
        // to the start.
        if (this.instrument.is6HzProfilingEnabled()) {
            Long samplingPeriodMillis = 1666L;
            maxDurationMillis = samplingPeriodMillis * memoryCapacityInSamples;
            maxDurationMillis = maxDurationMillis / 10;
        } else {
            Long samplingPeriodMillis = null;
            if (this.instrument.hasWaves()) {
                if (this.instrument.isWavesEnabled()) {
                    // With waves enabled, the channel-based sample count is replaced by the number
                    // of wave blocks that fit. The bytes per block are (wave period / logging
                    // period) * 6 + 24 + 3 * burst length. Example: periods 1000 and 250, burst
                    // 1024: 4 * 6 + 24 + 3072 = 3120 bytes; 1,248,000 / 3120 = 400 blocks, times
                    // the wave period of 1000 gives 400,000.
                    memoryCapacityInSamples =
                            capacity / (
                                    (//
                                    ((this.instrument.getWavesWaveSamplingPeriod() /
                                    this.instrument.getLoggingSamplingPeriod()) * (2 * 3)) + // num of waves
                                    24 +
                                    (3 * this.instrument.getWavesWaveBurstLength())));

                    // samplingPeriod of the burstSampling rate
                    samplingPeriodMillis = this.instrument.getWavesWaveSamplingPeriod();

                } else {
                    samplingPeriodMillis = this.instrument.getLoggingSamplingPeriod();
                }
            } else {
                // An instrument without waves, or with waves disabled, uses the plain
                // channel-based sample count and the logging sampling period.
                samplingPeriodMillis = this.instrument.getLoggingSamplingPeriod();
            }

            maxDurationMillis = samplingPeriodMillis * memoryCapacityInSamples;
        }

        return startTimeMillis + maxDurationMillis;
    }

    private void download() {
        try {
            String suggestedFileName = FilenameUtils.getSuggestedFilename(this.instrument.getSerialID()) + ".hex";

            // The dataset's name and full path are both set to this same full path;
            // fixFilenameForExport relies on that when it replaces the name inside the path.
            String fullfilename = this.filename + System.getProperty("file.separator") + suggestedFileName;

            // Synchronized with the monitor's clearing block so the two never touch the field at
            // the same moment; the monitor only clears it if it still holds its own dataset.
            synchronized (this) {
                this.dataset = new RuskinDataset();
            }

            boolean benchmark = RBRPreferences.isAlwaysDownloadEntireMemory();

            // If this throws, the method logs and returns before the names are set and before any
            // monitor starts, so that cycle's logger restart and exports are skipped.
            this.instrument.startDownload(this.dataset, this.fullspeed, benchmark, false);

            this.dataset.setFilename(fullfilename);
            this.dataset.setFileFullPath(fullfilename);
        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
            return;
        }

        // The monitor starts only when startDownload did not throw, so the dataset has its
        // filename set.
        this.monitorDownloadAndStartInstrument = new MonitorDownloadAndStartInstrument();
        this.monitorDownloadAndStartInstrument.start();
    }

    /**
     * Interrupts the schedule.
     */
    public void interruptThread() {
        // The flag is set first, so every loop in both threads sees it on its next check. Only the
        // monitor thread is actually interrupted; this thread notices the flag after its current
        // sleep ends.
        this.interrupted = true;

        if (this.monitorDownloadAndStartInstrument != null && this.monitorDownloadAndStartInstrument.isAlive()) {
            this.monitorDownloadAndStartInstrument.interrupt();
        }
        LOG.info("DownloadScheduleThread was interrupted");
    }

    @Override
    public void run() {
        LOG.info("Starting schedule monitor ....");
        // Each pass checks the instrument state, finds the next boundary, sleeps until it has
        // passed, then downloads unless the logging start time is still ahead.
        while (!this.interrupted) {
            // If instrument is not still logging then don't monitor schedule
            RBRInstrumentState loggingState = null;
            try {
                loggingState = this.instrument.getInstrumentState();
                // Any state outside these four counts as no longer logging: the instrument's
                // download schedule is cleared and the loop ends for good.
                if (loggingState == RBRInstrumentState.STATE_LOGGING
                        || loggingState == RBRInstrumentState.STATE_NOT_YET_LOGGING
                        || loggingState == RBRInstrumentState.STATE_ERASING_MEMORY
                        || loggingState == RBRInstrumentState.STATE_LOGGING_PROFILE) {
                    // Still logging so all good
                } else {

                    this.instrument.clearDownloadSchedule();

                    break;
                }
            } catch (RBRInstrumentException e1) {
                // Failed to get communications
                // wait for 10 seconds before trying again
                try {
                    // A communication failure retries after 10 seconds. An interrupt during this
                    // sleep is ignored, and the loop condition then re-checks the flag.
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {

                }
                continue;
            }

            long now = System.currentTimeMillis();

            // Monitor the hour to download by
            long future = now;

            switch (this.selection) {
            case TEN_MINUTE:
                future = TimeUtils.getNearestTenMinuteCycle(now);
                break;
            case THIRTY_MINUTE:
                future = TimeUtils.getNearestThirtyMinuteCycle(now);
                break;
            case HOUR:
                future = TimeUtils.getNearestHourCycle(now);
                break;
            case TWELVE_HOUR:
                future = TimeUtils.getNearestTwelveHourCycle(now);
                break;
            case DAY:
                future = TimeUtils.getNearestDayCycle(now);
                break;
            case WEEK:
                future = TimeUtils.getNearestWeekCycle(now);
                break;
            case MONTH:
                future = TimeUtils.getNearestMonthCycle(now);
                break;
            default:
                future = TimeUtils.getNearestTwelveHourCycle(now);
                break;
            }

            long interval = future - now;

            LOG.info("Now = " + TimeUtils.formatInstantForLogging(now));
            LOG.info("Target = " + TimeUtils.formatInstantForLogging(future));
            LOG.info("Interval = " + interval);

            // Go to sleep until its time to download
            while (!this.interrupted) {
                try {

                    // Waking before future leads to re-sleeping in 1-second steps until the clock
                    // is strictly past it. Example: target 12:00:00.000, wake at 11:59:59.500,
                    // sleep 1000 ms more, wake at 12:00:00.500, which is after the target, so the
                    // loop breaks.
                    Thread.sleep(interval);
                    now = System.currentTimeMillis();

                    // Problem with using Thread::sleep is that it may exit sleep sooner than
                    // asked, possibly then waking up up into a different 12 hour period
                    if (now > future) {
                        // Yes we've waiting long enough
                        break;
                    } else {
                        // No we've not ... loop back to resleep
                        LOG.warn("Hmmm didn't wait long enough");
                        interval = 1000;
                    }
                } catch (InterruptedException e) {
                    LOG.info("Interrupted while sleeping");
                    // An interrupt of this thread while it waits ends the whole schedule at once,
                    // without clearing the instrument's schedule.
                    return;
                }
            }

            LOG.info("Now = " + TimeUtils.formatInstantForLogging(now));
            LOG.info("Target = " + TimeUtils.formatInstantForLogging(future));
            LOG.info("Target met");

            // Finished sleeping either because of exception (in which case) we returned
            // or because its time to do something

            if (!this.interrupted) {
                // Check status...
                try {

                    // Like exiting if the start time of the logger is in the future.

                    if (this.instrument.getLoggingStartTime() > now) {

                        LOG.info("*** Start time is in the future.... no need to download***");
                        continue;
                    }

                    LOG.info("*** Starting scheduled download ***");
                    // So yes time to download
                    download();
                } catch (RBRInstrumentException e) {
                    LOG.error(e.getMessage());
                }
            }
        }
        LOG.info("DownloadScheduleThread exited");
    }

    // Waits for the download to finish, restarts the logger and writes the exports
    private class MonitorDownloadAndStartInstrument extends Thread {

        /**
         * Captured when the monitor is created, right after download() set the field. A later
         * download that replaces the outer field does not change which dataset this monitor
         * exports.
         */
        private final IDataset dataset = DownloadScheduleThread.this.dataset;

        public MonitorDownloadAndStartInstrument() {
            super("MonitorDownloadAndStartInstrument");
        }

        /**
         * Inserts a suffix before the export's extension, so for RTEXT_RAW a name ending ".<ext>"
         * becomes "_RAW.<ext>". HEX, MAT, CSV and any other type keep the name unchanged.
         */
        private String addExportTypeToFilename(String name, RBRFileTypeID exportType) {

            String addition = "";

            switch (exportType) {

            case RTEXT_RAW:
                addition = "_RAW";
                break;
            case RTEXT_EU:
                addition = "_EU";
                break;
            case ODV:
                addition = "_ODV";
                break;
            case HEX:
            case MAT:
            case CSV:
            default:
                break;
            }

            return name.replace("." + exportType.getExtension(), addition + "." + exportType.getExtension());
        }

        /**
         * Because name equals the whole path, this swaps the HEX extension text for the export's
         * extension everywhere in the path (String.replace acts on every occurrence) and then adds
         * the type suffix.
         */
        private String fixFilenameForExport(String path, String name, RBRFileTypeID exportType) {
            String p =
                    path.replace(
                            name,
                            name.replace(RBRFileTypeID.HEX.getExtension(),
                                    exportType.getExtension()));
            return addExportTypeToFilename(p, exportType);
        }

        @Override
        public void run() {

            try {

                LOG.info("Waiting for download to start ...");
                // wait a few seconds for progress to start ....
                while ((!DownloadScheduleThread.this.interrupted)
                        && DownloadScheduleThread.this.instrument.getDownloadProgress() <= 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        LOG.error(e.getMessage());
                        return;
                    }
                }

                LOG.info("Waiting for download to finish ...");
                // wait for progress to reach 100
                while (!DownloadScheduleThread.this.interrupted
                        && DownloadScheduleThread.this.instrument.getDownloadProgress() > 0
                        && DownloadScheduleThread.this.instrument.getDownloadProgress() < 100) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        LOG.error(e.getMessage());
                        return;
                    }
                }

                // On an interrupt the logger keeps its current state and no exports are written.
                if (DownloadScheduleThread.this.interrupted) {
                    return;
                }

                LOG.info("Stopping the logger");

                RBRInstrumentState loggingstate =
                        DownloadScheduleThread.this.instrument
                                .getInstrumentState();

                // STOP LOGGER - this could has already been set
                DownloadScheduleThread.this.instrument.setLoggingEnabled(false);

                // STOP LOGGER
                loggingstate =
                        DownloadScheduleThread.this.instrument
                                .getInstrumentState();

                // Keeps sending the disable command once a second until the instrument reports it
                // stopped by command and logging is off. An interrupt in this sleep is only
                // logged, so the loop keeps waiting.
                while (!(loggingstate == RBRInstrumentState.STATE_LOGGING_STOPPED_STOP_COMMAND && !DownloadScheduleThread.this.instrument
                        .isLoggingEnabled())) {
                    DownloadScheduleThread.this.instrument.setLoggingEnabled(false);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        LOG.error(e.getMessage());
                    }

                    loggingstate =
                            DownloadScheduleThread.this.instrument
                                    .getInstrumentState();
                }

                LOG.info("Setting new start and end times");

                // Reset start time
                long startTime = System.currentTimeMillis();
                DownloadScheduleThread.this.instrument.setLoggingStartTime(startTime);

                // reset end time - calculate the end time based on the start time
                DownloadScheduleThread.this.instrument.setLoggingEndTime(calculateEndTime(startTime));

                LOG.info("Start = " + DownloadScheduleThread.this.instrument.getLoggingStartTime());
                LOG.info("End = " + DownloadScheduleThread.this.instrument.getLoggingEndTime());

                // Write configuration to instrument then enable
                DownloadScheduleThread.this.instrument.writeLoggerConfiguration();

                LOG.info("Enabling logger");
                DownloadScheduleThread.this.instrument.setLoggingEnabled(true);

                // After instrument enable we can then write all configured export
                // content files for the downloaded dataset
                if ((null != DownloadScheduleThread.this.exportTypes && DownloadScheduleThread.this.exportTypes.length > 0)) {

                    for (RBRFileTypeID exportType : DownloadScheduleThread.this.exportTypes) {

                        String fixedName =
                                fixFilenameForExport(this.dataset.getFileFullPath(),
                                        this.dataset.getFilename(),
                                        exportType);

                        try (IRBRFileDataWriter file =
                                new ExportWriterCreator().getWriterForExportType(exportType, fixedName,
                                        this.dataset);) {
                            if (null != file) {
                                file.writeData();
                            }
                        } catch (Exception exc) {
                            LOG.error(exc.getMessage());
                        }
                    }
                }

                // clear the dataset
                synchronized (DownloadScheduleThread.this) {
                    // Clears the shared field only if no newer download has replaced it, so a
                    // later cycle's dataset is not dropped.
                    if (DownloadScheduleThread.this.dataset == this.dataset) {
                        DownloadScheduleThread.this.dataset = null;
                    }
                }
            } catch (RBRInstrumentException e) {
                LOG.error(e.getMessage());
            }
            LOG.info("MonitorDownloadAndStartInstrument exited");
        }
    }

}
