package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.io.ExportProgressHelper;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * A class to write L2 RBR RSK files in ODV text file format.
 */

public class L2ODVFileDataWriter extends AbstractRBRFileDataWriter {

    /**
     * Logging utility.
     */
    private static final Logger LOG = Logger.getLogger(L2ODVFileDataWriter.class);

    /**
     * Line terminator (for Windows).
     */
    protected static final String LS = "\r\n";
    /**
     * Decimal precision for all converted values
     */
    protected static final int EUVALUE_PRECISION = 7;
    /**
     * Field width for all converted values
     */
    protected static final int EUVALUE_WIDTH = 13;
    /**
     * Default fixed datetime length (width) for ISO-style dates/times
     */
    protected static final int DATETIME_WIDTH = 24;

    /**
     * Set to true if user has factory access (factory mode) so that
     * channels whose status is not visible are exported too, false otherwise
     */
    private boolean factoryAuthentication = false;

    /**
     * The output stream.
     */
    protected OutputStream out;

    /**
     * The logger time (in milliseconds) of the start of data to export.
     * This is the first sample time, or the region start time if a region was selected.
     */
    private long dataStart = 0;

    /**
     * The logger time (in milliseconds) of the end of data to export.
     * This is the last sample time, or the region end time if a region was selected.
     */
    private long dataEnd = TimeUtils.getMaximumLoggerTime();

    /**
     * Helper class used to get timeEstimates for UI display of remaining export time.
     */
    private ExportProgressHelper progressHelper = new ExportProgressHelper();

    /**
     * Depth used when the .rsk has no depth channel, computed from the hydrostatic pressure preference.
     */
    private double defaultDepthValue = Double.NaN;
    /**
     * True if L2 .rsk contains a depth synthetic channel.
     */
    private boolean hasDepthChannel = false;
    /**
     * Index of the depth channel if we have one
     */
    private int depthChannelIndex = -1;

    /**
     * File sources from which to zip files.
     */
    private List<String> srcFiles = new ArrayList<>();

    /**
     * The main constructor. Constructs a new L2ODV file writer object.
     *
     * @param filename a File valid for writing.
     * @throws IOException if the file cannot be created or accessed.
     */
    public L2ODVFileDataWriter(String filename, IDataset ds) throws IOException {
        // The default export range spans the dataset's first through last sample time.
        super(filename, ds);
        dataStart = getL2Dataset().getDataReader().getFirstSampleTime(ds.getId());
        dataEnd = getL2Dataset().getDataReader().getLastSampleTime(ds.getId());
    }

    /**
     * The second constructor. Constructs a new L2ODV file writer object.
     *
     * @param filename a File valid for writing.
     * @param ds       the RBRDataset from which to retrieve data
     * @param region   has the start and end time to which the export will be limited.
     * @throws IOException if the file cannot be created or accessed.
     */
    public L2ODVFileDataWriter(String filename, IDataset ds, Region region) throws IOException {
        this(filename, ds);
        // A null region keeps the first-to-last sample range set by the main constructor.
        if (region != null) {
            this.dataStart = region.getStart();
            this.dataEnd = region.getEnd();
        }
    }


    @Override
    public void writeData() throws IOException {
        if (getDataset().hasMultipleSchedules()) {
            LOG.info("Creating zip file");
            // With multiple schedules the requested output file becomes the zip archive, and the
            // text files sit beside the .rsk name.
            try (final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(this.filename))) {
                getL2Dataset().getSchedules().forEach(s -> {
                    try {
                        // Each schedule gets its own text file named after the .rsk file, with the
                        // extension swapped for the schedule label plus .txt. For example,
                        // "cast.rsk" with label "A" becomes "cast_A.txt".
                        String fileName = getL2Dataset().getFilename().replaceAll("(?i)" + Pattern.quote(RBRFileTypeID.RSK.getExtentionWithDelimiter()), Matcher.quoteReplacement(String.format("_%s%s", s.getLabel(), RBRFileTypeID.TXT.getExtentionWithDelimiter())));
                        // The name is recorded before writing, so zipFiles later picks up every
                        // schedule's file in schedule order.
                        srcFiles.add(fileName);
                        // An IOException for one schedule is only logged, so the remaining
                        // schedules are still written and zipped.
                        writeData(fileName, new ArrayList<>(getL2Dataset().getScheduleChannels(s.getChannelGroupLabels())), s.getId());
                    } catch (IOException e) {
                        LOG.error("Error during data writing... " + e.getMessage());
                    }
                });
                // Zipping runs only after every per-schedule text file has been written and closed
                // by writeData.
                zipFiles(zos);
            }
        } else {
            // A single-schedule dataset is read with schedule id 1 and written straight to the
            // requested file.
            writeData(this.filename, getL2Dataset().getChannels(), 1);
        }

        // The finalizing and finished events fire once after all files are written. Each file also
        // fires its own finished event in writeData.
        fireIOProgress(IOProgressEventType.WRITING_FINALIZING);

        fireIOProgress(IOProgressEventType.WRITING_FINISHED);

        LOG.info("File written to: " + this.filename);
    }

    /**
     * Writes converted sample data to the file, in a tab-separated text file that can be loaded into ODV 4 software.
     *
     * @param channels   the channels to be exported
     * @param scheduleId the id of the schedule
     * @throws IOException if writing to the file fails
     */
    protected void writeEUData(FileWriter writer, List<L2RuskinChannel> channels, Integer scheduleId) throws IOException {
        fireIOProgress(IOProgressEventType.BEGIN_WRITING_DATA);

        int sampleNum = 0;
        int pctDone = 1;
        // send event messages at 1% increments...
        final int sendMessageSample = (int) Math.ceil((double) this.dataset.getNSamples() / 100.0d);

        final SampleCache sampleCached = LruCache.getDirectDataCache(this.dataset.getRskFile(), dataset.getId(), scheduleId);
        final Iterator<Sample> samples = sampleCached.getSamplesByTime(this.dataStart, this.dataEnd);

        progressHelper.setStartTime();

        while (samples.hasNext()) {
            Sample s = samples.next();

            // Null samples are skipped without counting toward progress.
            if (s == null) {
                continue;
            }

            writer.write(getL2Dataset().getCruise() + "\t");
            writer.write(getL2Dataset().getStation() + "\t");
            // The Type column is always "*".
            writer.write("*" + "\t");
            long date = s.getTimestamp();
            // The timestamp is formatted to fill the yyyy-mm-ddThh:mm:ss.sss header column.
            writer.write(TimeUtils.formatInstant(TimeUtils.getDateTimeFormatter(true), date, true) + "\t");
            writer.write(getL2Dataset().getLongitude() + "\t");
            writer.write(getL2Dataset().getLatitude() + "\t");
            // The Bot. Depth column is always 0.
            writer.write(0 + "\t");

            sampleNum++;

            Sample sample = getL2Dataset().calculateDerivedSampleValues(s);

            double depthMeters = this.defaultDepthValue;
            if (this.hasDepthChannel) {
                // The depth reading is fetched at the depth channel's own getIndex(), like other
                // channels.
                depthMeters = sample.getReading(this.depthChannelIndex);
            }

            // Locale.ENGLISH keeps a dot as the decimal separator regardless of the user locale. A
            // NaN value is written literally, matching the MissingDataValues header.
            String depthVal = Double.isNaN(depthMeters) ? "NaN" : String.format(Locale.ENGLISH, "%." + EUVALUE_PRECISION + "f", depthMeters);
            // The value is right-padded to 13 characters with 7 decimals. For example, 12.3456789
            // becomes three spaces followed by "12.3456789".
            writer.write(String.format(Locale.ENGLISH, "%" + EUVALUE_WIDTH + "s", depthVal) + "\t");
            for (L2RuskinChannel channel : channels) {
                // This uses the same filter as writeHeader, so data columns stay aligned with the
                // header names. Depth is skipped here because it was already written in the fixed
                // Depth column.
                if (channel.isDepthChannel() || !exportChannel(channel)) {
                    continue;
                }
                depthMeters = sample.getReading(channel.getIndex());
                depthVal = Double.isNaN(depthMeters) ? "NaN" : String.format(Locale.ENGLISH, "%." + EUVALUE_PRECISION + "f", depthMeters);
                writer.write(String.format(Locale.ENGLISH, "%" + EUVALUE_WIDTH + "s", depthVal) + "\t");
            }

            // hit return regardless of whether we wrote any data or not.
            writer.write(LS);

            // Every sendMessageSample rows the timing window restarts and the percentage advances
            // by one.
            if (sampleNum % sendMessageSample == 0) {
                // update the estimate of the real time remaining
                progressHelper.setEndTimeAndUpdate();
                progressHelper.setStartTime();
                fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
                pctDone++;
            }
            // A remaining-time estimate is fired for every row, based on the percentage not yet
            // done.
            fireIOProgress(IOProgressEventType.L2_WRITING_RSK_TIME_REMAINING, progressHelper.getTimeEstimate(100 - pctDone));
        }
    }

    /**
     * Checks to see if we should export the current channel.
     *
     * @param channel One of the channels to be exported
     * @return true if the channel is not wave and factory or status is visible
     */
    private boolean exportChannel(L2RuskinChannel channel) {
        // Wave channels are never exported. Hidden-status channels are exported only in factory
        // mode.
        return !channel.isWaveChannel() && (factoryAuthentication || channel.isStatusVisible());
    }

    private RSKDataset getL2Dataset() {
        return ((RSKDataset) super.getDataset());
    }

    private void initializeDepthInfo(List<L2RuskinChannel> channels) {
        // This fallback depth is NaN-initialised and is computed on every file write.
        this.defaultDepthValue = getL2Dataset().computeDepth(RBRPreferences.getHydrostaticPressure());
        this.hasDepthChannel = false;
        this.depthChannelIndex = -1;

        // let's compute this once and check for depth channel
        int chanNum = 0;
        // Only the first depth channel found is used. If none is found, rows fall back to the
        // depth computed from the hydrostatic pressure preference.
        for (chanNum = 0; chanNum < channels.size(); ++chanNum) {
            if (channels.get(chanNum).isDepthChannel()) {
                this.hasDepthChannel = true;
                this.depthChannelIndex = channels.get(chanNum).getIndex();
                break;
            }
        }
    }

    private void writeData(String filename, List<L2RuskinChannel> channels, Integer scheduleId) throws IOException {
        // This is read on every call, so each schedule file reflects the current factory mode.
        factoryAuthentication = RuntimeOptions.isFactory();

        try (final FileWriter writer = new FileWriter(filename, StandardCharsets.UTF_8)) {
            LOG.info("Starting write...");
            writer.write("//<Creator>RBR</Creator>" + LS);
            writer.write("//<CreateTime>" + TimeUtils.formatInstantForISO(System.currentTimeMillis()) + "</CreateTime>" + LS);
            writer.write("//<Software>Ruskin</Software>" + LS);
            writer.write("//<Source></Source>" + LS);
            writer.write("//<SourceLast-Modified></SourceLast-Modified>" + LS);
            writer.write("//<Version>ODV Spreadsheet V4.0</Version>" + LS);
            writer.write("//<DataField>Ocean</DataField>" + LS);
            writer.write("//<DataType>TimeSeries</DataType>" + LS);
            writer.write("//<MissingDataValues>NaN</MissingDataValues>" + LS);
            writer.write("// Model=" + Model.getModel(getL2Dataset().getLoggerModel()) + LS);
            writer.write("// Firmware=" + this.dataset.getLoggerFirmware().toString() + LS);
            // The serial is zero-padded to six digits, so 1234 is written as 001234.
            writer.write("// Serial=" + String.format(Locale.ENGLISH, "%06d", getL2Dataset().getLoggerSerial()) + LS);

            // Depth info must be set before the header and rows, since both skip the depth channel
            // and rows read its index.
            initializeDepthInfo(channels);
            writeHeader(writer, channels);
            writeEUData(writer, channels, scheduleId);
            fireIOProgress(IOProgressEventType.WRITING_FINISHED);

            LOG.info("ODV file written to: " + filename);
        } // try-with-resources autoclose
    }

    /**
     * Write out the column headers special ODV way
     *
     * @param channels what to write into the header
     * @throws IOException data write exception
     */
    private void writeHeader(FileWriter writer, List<L2RuskinChannel> channels) throws IOException {

        // Column order here must match the order of values written per row in writeEUData.
        writer.write("Cruise\t" +
                "Station\t" +
                "Type\t" +
                "yyyy-mm-ddThh:mm:ss.sss\t" +
                "Longitude [degrees_east]\t" +
                "Latitude [degrees_north]\t" +
                "Bot. Depth ["
                + "m" + "]\t");

        // Depth always gets its own column, even when it is the fallback value and no depth
        // channel exists.
        writer.write("Depth [m]" + "\t");
        for (L2RuskinChannel channel : channels) {
            if (channel.isDepthChannel() || !exportChannel(channel)) {
                continue;
            }
            // Each header reads as "name [units]", followed by a tab.
            writer.write(channel.getName() + " [" + channel.getUnitsPlainText() + "]" + "\t");
        }

        // finish the header line
        writer.write(LS);
    }

    /**
     * Zip files generated by the ODV writer.
     *
     * @param zos {@link ZipOutputStream}.
     * @throws IOException to be thrown if there is exception during data processing.
     */
    private void zipFiles(ZipOutputStream zos) throws IOException {
        for (final String srcFile : srcFiles) {
            File fileToZip = new File(srcFile);
            try (final FileInputStream fis = new FileInputStream(fileToZip)) {
                // Entries use the bare file name, so the zip holds no directory paths.
                ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
                zos.putNextEntry(zipEntry);

                // The read loop stops only at -1. A zero-length read cannot occur with a non-empty
                // buffer.
                byte[] bytes = new byte[1024];
                int length;
                while ((length = fis.read(bytes)) >= 0) {
                    zos.write(bytes, 0, length);
                }
            }
        }
    }
}
