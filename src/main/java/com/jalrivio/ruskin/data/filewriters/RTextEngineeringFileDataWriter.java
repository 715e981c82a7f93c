/*
 * Exports a dataset as a CRLF text file with four parts: key=value header lines, numbered event
 * listings, a fixed-width table of sample values, and optionally a table of wave burst statistics.
 * writeData is the entry point. It fires progress events, writes the header, and then takes one of
 * two paths. The logger2 path (RSKDataset) streams samples from a cache and lists logger2 events;
 * the older path reads channel item lists and timestamp events. The flags set once in the
 * constructor (logger2 or not, live or not, calibrations present) decide which sections and lines
 * appear.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.data.logger2.IL2Event;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.twr.IBurst;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;

/**
 *
 * Text file based RSK format. Writes measurements as ascii.
 *
 */

public class RTextEngineeringFileDataWriter extends AbstractRBRFileDataWriter {
    // **Note: make sure to print with Locale.ENGLISH in all string formatting to ensure period is the decimal separator i.e. 23.2
    private static final Logger LOG = Logger.getLogger(RTextEngineeringFileDataWriter.class);
    /**
     * CRLF is written explicitly instead of using the platform separator, so every line ends the
     * same way whatever host writes the file.
     */
    private static final String LS = "\r\n"; // line separator (end of line for text file)
    /**
     * Data-table values are formatted with "%.7f" and then right-aligned in 13 characters. For
     * example, 23.2 becomes "23.2000000" (10 characters), padded to "   23.2000000". Wider values
     * are not cut; they push later columns to the right.
     */
    private static final int EUVALUE_PRECISION = 7; // number of digits after the decimal point
    private static final int EUVALUE_WIDTH = 13;
    /**
     * Wave statistics use 4 decimals in 9-character columns: 1.23456 formats as "1.2346" and pads
     * to "   1.2346".
     */
    private static final int WAVE_PRECISION = 4;
    private static final int WAVE_WIDTH = 9;
    /**
     * TIMESTAMP_FORMAT renders 23 characters, so padding to 24 leaves exactly one leading space in
     * data and burst rows.
     */
    private static final int DATETIME_WIDTH = 24;
    /**
     * This day/month-name pattern is used by formatTime for header times and event times. The
     * numeric pattern below is used by formatTimestamp for data rows and burst rows.
     */
    private static final String DATETIME_FORMAT = "dd-MMM-yyyy HH:mm:ss.SSS";
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Converts an epoch-millisecond time into text in the dataset's own zone. An RSKDataset
     * supplies its UTC offset directly; other datasets get hours from the raw zone offset in
     * milliseconds, e.g. -18000000 / 3600000.0 = -5.0. Only the raw offset is used, so no
     * daylight-saving shift is applied.
     */
    private static String formatTime(IDataset dataset, long time) {
        return TimeUtils.formatInstant(DATETIME_FORMAT, time , dataset instanceof RSKDataset ? ((RSKDataset) dataset).getOffsetFromUTC(): dataset.getNormalizedTimeZone().getRawOffset() / 3600000.0);
    }

    /**
     * Uses the same offset choice as formatTime, but with the numeric pattern used for per-sample
     * and per-burst rows.
     */
    private static String formatTimestamp(IDataset dataset, long time) {
        return TimeUtils.formatInstant(TIMESTAMP_FORMAT, time , dataset instanceof RSKDataset ? ((RSKDataset) dataset).getOffsetFromUTC(): dataset.getNormalizedTimeZone().getRawOffset() / 3600000.0);
    }

    /**
     * Set only in the constructor, when the dataset is an RSKDataset. It selects the logger2 path
     * in every write method below.
     */
    private boolean isL2Dataset = false;
    /**
     * For logger2 datasets this comes from dataset.isLive(); for older datasets it is true when
     * the first measured channel has no calibration. When true, sample and burst counts and
     * calibration lines are left out and a note line is added.
     */
    private boolean isLiveInstrument;
    /**
     * Assigned only for logger2 datasets, from the first measured channel. It gates calibration
     * lines for every channel, so a dataset whose first channel lacks calibration prints none.
     */
    private boolean hasCalibrations;
    /**
     * Filled by writeDataSection from the last measured channel's item count.
     */
    private int numRecordedSamples;
    private int numBurstsRecorded;

    /**
     * For writing data
     * @param filename
     * @param dataset
     * @throws IOException
     */
    public RTextEngineeringFileDataWriter(String filename, IDataset dataset) throws IOException {
        super(filename, dataset);
        this.filename = filename;
        // Both branches read measured channel 0, so the dataset must have at least one measured
        // channel when the writer is built. The cast must also match the branch: L2RuskinChannel
        // for RSKDataset, MeasuredChannel otherwise.
        if (dataset instanceof RSKDataset) {
            this.isL2Dataset = true;
            this.hasCalibrations = ((L2RuskinChannel) dataset.getMeasuredChannel(0)).getCalibration() != null;
            this.isLiveInstrument = dataset.isLive();
        } else {
            this.isLiveInstrument = ((MeasuredChannel) dataset.getMeasuredChannel(0)).getCalibration() == null;
        }
    }

    public int getNumBurstsRecorded() {
        return numBurstsRecorded;
    }

    /**
     * Returns the count stored by writeDataSection. It stays 0 on the logger2 path, because
     * writeL2DataSection never assigns it.
     */
    public int getNumRecordedSamples() {
        return numRecordedSamples;
    }

    /**
     * Writes one fixed-width row per burst: the timestamp, the number passed by the caller, then
     * ten statistics. The statistics follow the same order as the header rows written by
     * writeWaveSectionHeader, so reordering the writes below requires reordering that header too.
     * Each cell ends with one space and the row ends with CRLF.
     */
    protected void writeBurst(Integer burstIndex, IBurst burst) throws IOException{
        write(String.format(Locale.ENGLISH ,"%" + DATETIME_WIDTH + "s", formatTimestamp(this.dataset, burst.getTime())) + " ");
        // The burst number is an Integer formatted with %s, so it is right-aligned but not
        // zero-padded.
        write(String.format(Locale.ENGLISH ,"%" + WAVE_WIDTH + "s", burstIndex) + " ");

        //Depth
        String formattedValue =  String.format(Locale.ENGLISH ,"%." + WAVE_PRECISION + "f", burst.getMeanDepth());
        write(String.format(Locale.ENGLISH ,"%" + WAVE_WIDTH + "s", formattedValue) + " ");

        //H1/3
        formattedValue =  String.format(Locale.ENGLISH ,"%." + WAVE_PRECISION + "f", burst.getSigHeight());
        write(String.format(Locale.ENGLISH ,"%" + WAVE_WIDTH + "s", formattedValue) + " ");

        //T1/3
        formattedValue =  String.format(Locale.ENGLISH ,"%." + WAVE_PRECISION + "f", burst.getSigPeriod());
        write(String.format(Locale.ENGLISH ,"%" + WAVE_WIDTH + "s", formattedValue) + " ");

        //H1/10
        formattedValue =  String.format(Locale.ENGLISH ,"%." + WAVE_PRECISION + "f", burst.getTenthHeight());
        write(String.format(Locale.ENGLISH ,"%" + WAVE_WIDTH + "s", formattedValue) + " ");

        //T1/10
        formattedValue =  String.format(Locale.ENGLISH ,"%." + WAVE_PRECISION + "f", burst.getTenthPeriod());
        write(String.format(Locale.ENGLISH ,"%" + WAVE_WIDTH + "s", formattedValue) + " ");

        //H(max)
        formattedValue =  String.format(Locale.ENGLISH ,"%." + WAVE_PRECISION + "f", burst.getMaxHeight());
        write(String.format(Locale.ENGLISH ,"%" + WAVE_WIDTH + "s", formattedValue) + " ");

        //T(max)
        formattedValue =  String.format(Locale.ENGLISH ,"%." + WAVE_PRECISION + "f", burst.getMaxPeriod());
        write(String.format(Locale.ENGLISH ,"%" + WAVE_WIDTH + "s", formattedValue) + " ");

        //H(avg)
        formattedValue =  String.format(Locale.ENGLISH ,"%." + WAVE_PRECISION + "f", burst.getAvgHeight());
        write(String.format(Locale.ENGLISH ,"%" + WAVE_WIDTH + "s", formattedValue) + " ");

        //T(avg)
        formattedValue =  String.format(Locale.ENGLISH ,"%." + WAVE_PRECISION + "f", burst.getAvgPeriod());
        write(String.format(Locale.ENGLISH ,"%" + WAVE_WIDTH + "s", formattedValue) + " ");

        //Energy
        formattedValue =  String.format(Locale.ENGLISH ,"%." + WAVE_PRECISION + "f", burst.getEnergy());
        write(String.format(Locale.ENGLISH ,"%" + WAVE_WIDTH + "s", formattedValue) + " ");

        write(LS);

    }

    /**
     * Progress events mark the phases in order: header, events, data (including waves), then
     * finished after the file is closed.
     */
    @Override
    public void writeData() throws IOException {
        fireIOProgress(IOProgressEventType.WRITING_HEADER);

        //show the warning in the UI and log the error here
        FirmwareVersion version = RBRPreferences.getMinimumFirmwareVersion();
        // Only pre-logger2 datasets are checked against the minimum firmware preference. The
        // dialog is posted with asyncExec so it runs on the UI thread, while the export carries on
        // here without stopping.
        if (!isL2Dataset && dataset.getLoggerFirmware().isOlderThan(version)) {
            PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                final MessageBox messageBox = new MessageBox(
                        PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                        SWT.ICON_WARNING | SWT.OK);

                messageBox.setText(Messages.RTextFileWriter_WARNING_TITLE);

                final String messageBoxMessage = Messages.RTextFileWriter_FW_VERSION_WARNING_PART1  + " " + dataset.getLoggerFirmware() + " " + Messages.RTextFileWriter_FW_VERSION_WARNING_PART2 + " " + version + ".\r\n" + Messages.RTextFileWriter_FW_VERSION_WARNING_PART3;
                messageBox.setMessage(messageBoxMessage);
                messageBox.open();
            });

            // The same condition is also logged as an error, separately from the dialog.
            String message = "Firmware version: " + dataset.getLoggerFirmware() + " is older than the minimum supported. Exporting the file may not work";
            LOG.error(message);
        }

        write("Model=" + dataset.getLoggerModel() + LS);
        write("Firmware=" + dataset.getLoggerFirmware().toString() + LS);
        // The serial is zero-padded to six digits, e.g. 1234 becomes "001234".
        write("Serial=" + String.format(Locale.ENGLISH, "%06d", dataset.getLoggerSerial()) + LS);
        // The doubled LS leaves a blank line between the instrument identity lines and the time
        // lines.
        write("HostVersion=" + dataset.getDescriptiveVersion().trim() + LS + LS);
        // HostTime is written only for pre-logger2 datasets; logger2 headers start their times at
        // LoggerTime.
        if(!isL2Dataset) {
            write("HostTime=" + formatTime(dataset, dataset.getHostTime()) + LS);
        }
        write("LoggerTime=" + formatTime(dataset, dataset.getLoggerTime()) + LS);
        write("LoggingStartTime=" + formatTime(dataset, dataset.getLoggingStart()) + LS);
        write("LoggingEndTime=" + formatTime(dataset, dataset.getLoggingEnd()) + LS);

        // In regimes mode, each regime gets a boundary, bin size and period line, numbered from 1.
        // getRegimeWithId is called with i + 1, so regime ids are expected to run from 1 to
        // getCount().
        if(isL2Dataset && (((RSKDataset) dataset).getSamplingMode().equals(SamplingMode.REGIMES))) {
            RegimesSamplingSchedule regimes = ((RSKDataset) dataset).getRegimesSamplingSchedule();
            for (int i = 0; i < regimes.getCount(); i++) {
                write("Regime " + (i + 1) + " boundary=" + regimes.getRegimeWithId(i + 1).getBoundary() + LS);
                write("Regime " + (i + 1) + " bin size=" + regimes.getRegimeWithId(i + 1).getBinSize() + LS);
                String samplingPeriod = TimeUtils.formatDuration(regimes.getRegimeWithId(i + 1).getSamplingPeriod());
                // A period under 1000 ms is replaced by the name of the SubSecondPeriod whose
                // period matches exactly. If none matches, the formatDuration text is kept.
                if(regimes.getRegimeWithId(i + 1).getSamplingPeriod() < 1000) {
                    for (SubSecondPeriod rate : SubSecondPeriod.values()) {
                        if (rate.getPeriod()== regimes.getRegimeWithId(i + 1).getSamplingPeriod()) {
                            samplingPeriod = rate.getName();
                            break;
                        }
                    }

                }
                write("Regime " + (i + 1) + " period=" + samplingPeriod + LS);
            }
        } else {
            String samplingPeriod;
            // Profiling datasets always report "6Hz", whatever their stored sample period.
            if (dataset.isProfiling()) {
                samplingPeriod = "6Hz";
            } else {
                samplingPeriod = TimeUtils.formatDuration(dataset.getSamplePeriod());
                // Only logger2 datasets get the sub-second name lookup here; older datasets keep
                // the formatDuration text for short periods.
                if(isL2Dataset && dataset.getSamplePeriod() < 1000) {
                        for (SubSecondPeriod rate : SubSecondPeriod.values()) {
                            if (rate.getPeriod()== dataset.getSamplePeriod()) {
                                samplingPeriod = rate.getName();
                                break;
                            }
                        }
                    }
            }
            write("LoggingSamplingPeriod=" + samplingPeriod + LS);
        }
        // Burst settings come from the schedule for logger2 datasets in BURST or WAVE mode, and
        // from the wave data for older datasets. The two lines are written only when one of these
        // cases applied.
        Long burstLength = null;
        String burstInterval = null;
        Boolean writeBurstSettings = false;


        if(this.isL2Dataset) {
            if (((RSKDataset) dataset).getSamplingMode().equals(SamplingMode.BURST) || ((RSKDataset) dataset).getSamplingMode().equals(SamplingMode.WAVE)) {
                burstLength = ((RSKDataset) dataset).getBurstingCount();
                burstInterval = TimeUtils.formatDuration(((RSKDataset) dataset).getBurstingInterval());
                writeBurstSettings = true;
            }
        } else if(dataset.hasWaveData()) {
            burstLength = dataset.getWaveBurstSampleLength();
            burstInterval = TimeUtils.formatDuration(dataset.getWaveBurstSamplingPeriod());
            writeBurstSettings = true;
        }
        if(writeBurstSettings) {
            write("BurstSampleCount=" + burstLength + LS);
            write("BurstingPeriod=" + burstInterval + LS + LS);
        }
        write("NumberOfChannels=" + Integer.toString(dataset.getMeasuredChannelCount()) + LS);
        // Channels are numbered from 1 in iterator order, which is the same order the data table
        // uses for its columns.
        int channelNumber = 1;
        Iterator<IRuskinChannel> itr = dataset.getMeasuredChannelIterator();
        if(isL2Dataset) {
            while (itr.hasNext()) {
                L2RuskinChannel channel = (L2RuskinChannel) itr.next();
                write("Channel[" + channelNumber + "].name=" + channel.getName() + LS);
                // Coefficients go on one line, each followed by a space. This happens only when
                // the instrument is not live, channel 0 had a calibration, and this channel also
                // has one.
                if(!this.isLiveInstrument && this.hasCalibrations && channel.getCalibration() != null) {
                    write("Channel[" + channelNumber + "].calibration=");
                    for (Double coeff : channel.getCalibration().getCoreCoefficients()) {
                        write(coeff.toString() + " ");
                    }
                    write(LS);
                }
                write("Channel[" + channelNumber + "].units=" + channel.getUnits() + " (" + channel.getUnitsPlainText() + ")" + LS);
                // A rangingMode line appears only for channels that report they can range.
                if(channel.isCapableRanging()) {
                    write("Channel[" + channelNumber + "].rangingMode=" + channel.getRangingMode().getName() + LS);
                }
                channelNumber++;
            }
        } else {
            while (itr.hasNext()) {
                MeasuredChannel channel = (MeasuredChannel) itr.next();
                write("Channel[" + channelNumber + "].name=" + channel.getName() + LS);
                // For older datasets, "not live" already means channel 0 is calibrated. Each
                // channel's own calibration is read directly here, with no null check of its own.
                if(!this.isLiveInstrument) {
                    write("Channel[" + channelNumber + "].calibration=");
                    for (Double coeff : channel.getCalibration().getCoefficients()) {
                        write(coeff.toString() + " ");
                    }
                    write(LS);
                }
                write("Channel[" + channelNumber + "].units=" + channel.getUnits() + " (" + channel.getUnitsPlainText() + ")" + LS);
                channelNumber++;
            }
        }
        // Either branch leaves a blank line before the next section: two CRLFs after the
        // coefficient list, or one after the last channel line.
        if (dataset.getCondCorrCoefficients() != null){
            write("CorrectionToConductivity=");
            for (Double coeff : dataset.getCondCorrCoefficients()) {
                write(coeff.toString() + " ");
            }
            write(LS + LS);
        } else {
            write(LS);
        }
        // Live captures cover only the streaming session, which is also why the sample and burst
        // counts are skipped in the later sections.
        if (this.isLiveInstrument) {
            write("***NOTE*** This file has been recorded from a live streaming/sampling instrument and the number of samples within correspond to the streaming/sampling session duration and not the the entire schedule." + LS);
        }
        fireIOProgress(IOProgressEventType.WRITING_EVENTS);
        // The two paths read events from different sources: the logger2 event list, or the
        // dataset's timestamp list.
        if(isL2Dataset) writeL2Events();
        else writeEvents();
        write(LS);

        fireIOProgress(IOProgressEventType.WRITING_DATA);
        // Logger2 datasets get a burst table only in WAVE mode; BURST mode writes burst settings
        // but no table. Older datasets get one whenever they hold wave data.
        if(isL2Dataset) {
            writeL2DataSection();

            if (((RSKDataset) this.dataset).getSamplingMode().equals(SamplingMode.WAVE)) writeWaveSection();
        }
        else {
            writeDataSection();

            if (dataset.hasWaveData()) writeWaveSection();
        }
        // The output is closed before WRITING_FINISHED fires, so listeners see "finished" only
        // once the file is complete.
        close();

        fireIOProgress(IOProgressEventType.WRITING_FINISHED);
        LOG.info("File written to: " + filename);

    }

    /**
     * Builds the older-path table: a header row of short names, then one row per sample index at
     * which the first measured channel holds a value.
     */
    private void writeDataSection() throws IOException {
        if(!this.isLiveInstrument) write("NumberOfSamples=" + Integer.toString(dataset.getNSamples()) + LS + LS);
        // The header's date cell has no trailing space, while data rows add one after the
        // timestamp.
        write(String.format(Locale.ENGLISH ,"%" + DATETIME_WIDTH + "s", "Date & Time"));
        for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {
            // Column titles come from getEngineeringChannel, while the values below come from
            // getMeasuredChannel at the same index.
            write(String.format(Locale.ENGLISH ,"%" + EUVALUE_WIDTH + "s", dataset.getEngineeringChannel(i).getShortName()) + " ");
        }
        for (int i = 0; i < dataset.getDerivedChannelCount(); i++) {
            write(String.format(Locale.ENGLISH ,"%" + EUVALUE_WIDTH + "s", dataset.getDerivedChannel(i).getShortName()) + " ");
        }

        write(LS);
        // timestamps are taken from the first channel
        IRuskinChannel channel;
        // The row count comes from the last measured channel, and every measured channel is read
        // with the same index i up to that count.
        int sampleCount = dataset.getMeasuredChannel(dataset.getMeasuredChannelCount() - 1).getItemCount();

        // This counts every index, including rows that are skipped below because of a null value.
        this.numRecordedSamples = sampleCount;
        String formattedValue;
        long dateTime;
        // Progress fires about every 1% of samples. With 12345 samples the step is 123, so events
        // fire at i = 0, 123, 246 and so on. With 100 or fewer samples the step is 1.
        int sendMessageSample = sampleCount > 100 ? sampleCount / 100 : 1;
        for (int i = 0; i < sampleCount; i++) {
            if(i % sendMessageSample == 0) {
                fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
            }
            channel = dataset.getMeasuredChannel(0);
            // A null value in the first measured channel drops the whole row, since that channel's
            // X supplies the row's timestamp.
            if (channel.getY(i) != null) {
                dateTime = channel.getX(i).longValue();
                write(String.format(Locale.ENGLISH , "%" + DATETIME_WIDTH +"s", formatTimestamp(this.dataset, dateTime)) + " ");
                formattedValue =  String.format(Locale.ENGLISH , "%." + EUVALUE_PRECISION + "f", channel.getY(i));
                write(String.format(Locale.ENGLISH , "%" + EUVALUE_WIDTH + "s", formattedValue) + " ");
                for (int j = 1; j < dataset.getMeasuredChannelCount(); j++) {
                    channel = dataset.getMeasuredChannel(j);
                    formattedValue =  String.format(Locale.ENGLISH ,"%." + EUVALUE_PRECISION + "f", channel.getY(i));
                    write(String.format(Locale.ENGLISH,"%" + EUVALUE_WIDTH + "s", formattedValue) + " ");
                }
                for (int j = 0; j < dataset.getDerivedChannelCount(); j++) {
                    channel = dataset.getDerivedChannel(j);
                    // Derived channels may hold fewer items than the measured ones. Past their end
                    // the cell shows "null", padded to the same width of 13; the .7 precision
                    // leaves the four-letter word whole.
                    if (i < channel.getItemCount()) {
                        formattedValue = String.format(Locale.ENGLISH, "%." + EUVALUE_PRECISION + "f", channel.getY(i));
                    } else {
                        formattedValue = String.format(Locale.ENGLISH, "%" + "." + EUVALUE_PRECISION + "s", "null");
                    }
                    write(String.format(Locale.ENGLISH, "%" + EUVALUE_WIDTH + "s", formattedValue) + " ");
                }
                write(LS);
            }
        }
        // A blank line ends the table, separating it from any wave section that follows.
        write(LS);
    }

    @Override
    protected void writeEvents() throws IOException {
        // initial timestamp section
        int stampNumber = 1;
        // Two passes over the same timestamp list produce two groups, each numbered from 1. TIM,
        // RTC and GAN become TimeStamp entries; every other type except BST becomes a ResetStamp
        // entry. BST events appear in neither group.
        for (RuskinEvent event : dataset.getTimestamps()) {
            RuskinTimestamp timeStamp = event.getTimeStamp();
            if ((timeStamp == RuskinTimestamp.TIM) || (timeStamp == RuskinTimestamp.RTC) || timeStamp == RuskinTimestamp.GAN) {
                long time = event.getTime();
                write("TimeStamp[" + stampNumber + "].time=" + formatTime(dataset, time) + LS);
                write("TimeStamp[" + stampNumber + "].sample=" + event.getSampleIndex() + LS);
                write("TimeStamp[" + stampNumber + "].type=" + event.getTimeStamp().getName() + LS);
                String details = event.getDetails();
                // A details line is added only when the text is non-empty, so entries have three
                // or four lines.
                if (!details.equals("")) {
                    write("TimeStamp[" + stampNumber + "].details=" + event.getDetails() + LS);
                }
                stampNumber++;
            }
        }
        // subsequent reset section
        stampNumber = 1;
        for (RuskinEvent event : dataset.getTimestamps()) {
            RuskinTimestamp timeStamp = event.getTimeStamp();
            if ((timeStamp != RuskinTimestamp.TIM) && (timeStamp != RuskinTimestamp.RTC) &&  (timeStamp != RuskinTimestamp.BST) && (timeStamp != RuskinTimestamp.GAN)) {
                long time = event.getTime();
                write("ResetStamp[" + stampNumber + "].time=" + formatTime(dataset, time) + LS);
                write("ResetStamp[" + stampNumber + "].sample=" + event.getSampleIndex() + LS);
                write("ResetStamp[" + stampNumber + "].type=" + event.getTimeStamp().getName() + LS);
                String details = event.getDetails();
                if (!details.equals("")) {
                    write("ResetStamp[" + stampNumber + "].details=" + event.getDetails() + LS);
                }
                stampNumber++;
            }
        }

    }

    /**
     * The count line and the loop both use the wave events list, and bursts are retrieved by the
     * same index, so the count matches the rows written.
     */
    protected void writeL2Bursts() throws IOException {
        List<IL2Event> bstEvents = ((RSKDataset)dataset).retrieveAllWaveEvents();
        if(!this.isLiveInstrument) write("NumberOfBursts=" + Integer.toString(bstEvents.size()) + LS);
        write(LS);
        writeWaveSectionHeader();
        // Finds the index of the first engineering type that is a pressure channel, and burst
        // statistics are retrieved for that index. If no type is pressure, the index ends equal to
        // the number of types.
        Integer pressureChannelIndex = 0;
        for(IChannelType type : dataset.getEngineeringTypes()) {
            if(type.isPressureChannel()) break;
            pressureChannelIndex++;
        }
        // The progress step follows the same rule as the sample table: for 500 bursts it is 5; at
        // 100 or fewer it is 1.
        int sendMessageSample = bstEvents.size() > 100 ? bstEvents.size() / 100 : 1;

        for (int i = 0; i < bstEvents.size(); i++) {
            if(i % sendMessageSample == 0) {
                fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
            }
            // Each burst is built from the dataset by its 0-based position, and its row is
            // labelled from 1.
            L2Burst burst = ((RSKDataset)dataset).retrieveBurst(pressureChannelIndex, i);
            writeBurst(i + 1, burst);
        }
    }

    /**
     * Builds the logger2 table by streaming samples from the direct data cache over the full range
     * from 0 to the maximum logger time, rather than from channel item lists.
     */
    protected void writeL2DataSection() throws IOException {
        if(!this.isLiveInstrument) write("NumberOfSamples=" + Integer.toString(dataset.getNSamples()) + LS + LS);
        write(String.format(Locale.ENGLISH ,"%" + DATETIME_WIDTH + "s", "Date & Time"));
        for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {
            // Titles come from the measured channels' short names, followed by the derived
            // channels' short names.
            write(String.format(Locale.ENGLISH ,"%" + EUVALUE_WIDTH + "s", dataset.getMeasuredChannel(i).getShortName()) + " ");
        }
        for (int i = 0; i < dataset.getDerivedChannelCount(); i++) {
            write(String.format(Locale.ENGLISH ,"%" + EUVALUE_WIDTH + "s", dataset.getDerivedChannel(i).getShortName()) + " ");
        }
        write(LS);
        SampleCache cache = LruCache.getDirectDataCache(dataset.getRskFile(), dataset.getId());
        long dataLimit = cache.getSampleCount();
        // The progress step is ceil(count / 100), e.g. 250 samples gives 3. An event fires when a
        // sample's id, not its loop position, is divisible by that step.
        int sampleCount = (int) Math.ceil(dataLimit / 100.0);
        Iterator<Sample> samples = cache.getSamplesByTime(0, TimeUtils.getMaximumLoggerTime());
        Sample sample;
        while(samples.hasNext()) {
            sample = samples.next();

            // Null entries from the cache iterator are skipped without writing a row.
            if (sample == null) continue;
            if(sample.getId() % sampleCount == 0) {
                fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
            }

            // The timestamp is written unpadded with no separator; the 13-character padding of the
            // first value supplies the gap.
            write(formatTimestamp(this.dataset, sample.getTimestamp()));
            // calculateDerivedSampleValues returns a sample that includes derived readings. The
            // loop covers every channel of the dataset but writes only those that exportChannel
            // accepts, reading channel i at reading i + 1.
            Sample s = ((RSKDataset)dataset).calculateDerivedSampleValues(sample);
            for (int i = 0; i < ((RSKDataset) this.dataset).getChannels().size(); i++) {
                if (((RSKDataset) this.dataset).exportChannel(i)) {
                    String formattedValue = "";
                    // NaN readings print as "null", padded to the same column width.
                    if (Double.isNaN(s.getReading(i + 1))) {
                        formattedValue = String.format(Locale.ENGLISH, "%" + "." + EUVALUE_PRECISION + "s", "null");
                    } else {
                        formattedValue = String.format(Locale.ENGLISH, "%." + EUVALUE_PRECISION + "f", s.getReading(i + 1));
                    }
                    write(String.format(Locale.ENGLISH, "%" + EUVALUE_WIDTH + "s", formattedValue) + " ");
                }
            }

            write(LS);
        }

        write(LS);
    }

    /**
     * Lists every event except BST_START and WAVE_START, numbered from 1 in the order returned.
     * This path writes no details lines.
     */
    protected void writeL2Events() throws IOException {
        // all events except burst and wave starts
        int eventNumber = 1;
        for (IL2Event event : ((RSKDataset)dataset).retrieveAllEvents()) {
            L2EventType l2event = event.getEvent();
            if (!l2event.equals(L2EventType.BST_START) && !l2event.equals(L2EventType.WAVE_START)) {
                long time = event.getTime();
                write("Event[" + eventNumber + "].time=" + formatTime(dataset, time) + LS);
                write("Event[" + eventNumber + "].sample=" + event.getSampleIndex() + LS);
                write("Event[" + eventNumber + "].type=" + l2event.getName() + LS);
                eventNumber++;
            }
        }
    }

    /**
     * Fires WRITING_WAVES, then writes the burst count (unless live), a blank line, the header and
     * one row per burst. Logger2 datasets produce the same layout through writeL2Bursts.
     */
    protected void writeWaveSection() throws IOException {
        fireIOProgress(IOProgressEventType.WRITING_WAVES);
        if(!this.isL2Dataset) {
            int numOfBursts = dataset.getBursts().size();
            if(!this.isLiveInstrument) write("NumberOfBursts=" + Integer.toString(numOfBursts) + LS);
            write(LS);
            writeWaveSectionHeader();
            // Uses the same 1% progress step as the sample table.
            int sendMessageSample = numOfBursts > 100 ? numOfBursts / 100 : 1;

            for (int i = 0; i < numOfBursts; i++) {
                if(i % sendMessageSample == 0) {
                    fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
                }
                // Bursts are fetched again on each pass.
                IBurst burst = dataset.getBursts().get(i);
                writeBurst(i + 1, burst);
            }

        }
        else {
            writeL2Bursts();
        }
    }

    /**
     * Writes two header rows: column names, then units. The units row starts with a blank
     * 24-character cell and a blank Number cell, then gives metres for depth and heights, seconds
     * for periods, and J/m2 for energy.
     */
    protected void writeWaveSectionHeader() throws IOException {
        write(String.format(Locale.ENGLISH , "%" + DATETIME_WIDTH + "s", "Date & Time") + " ");
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", "Number") + " ");
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", "Depth") + " ");
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", "H(1/3)") + " ");
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", "T(1/3)") + " ");
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", "H(1/10)") + " ");
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", "T(1/10)") + " ");
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", "H(max)") + " ");
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", "T(max)") + " ");
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", "H(avg)") + " ");
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", "T(avg)") + " ");
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", "Energy") + " ");
        write(LS);

        //Header - units
        write(String.format(Locale.ENGLISH , "%" + DATETIME_WIDTH + "s", ""));
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", "") + " ");
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", " m ") + " "); //Depth
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", " m ") + " "); //H(1/3)
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", "sec") + " "); //T(1/3)
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", " m ") + " "); //H(1/10)
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", "sec") + " "); //T(1/10)
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", " m ") + " "); //H(max)
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", "sec") + " "); //T(max)
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", " m ") + " "); //H(avg)
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", "sec") + " "); //T(avg)
        write(String.format(Locale.ENGLISH , "%" + WAVE_WIDTH + "s", "J/m2") + " "); //Energy

        write(LS);

    }
}
