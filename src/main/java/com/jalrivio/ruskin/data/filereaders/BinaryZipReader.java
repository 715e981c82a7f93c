/*
 * Provides the shared helpers for readers that pull binary sample data out of a zip archive, or
 * out of an unpacked folder, laid out as a root folder that holds "data", "events", "meta" and
 * "calibration" entries. Subclasses implement readData and use these helpers along the way. The
 * root folder is found first, then entries are located by name under it, and read chunks are sized
 * so that each chunk holds a whole number of records. Entry lookup and getZipFile both read the
 * inherited dataset, so it must be set before either is used.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.download.Gen4DataParser;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.AbstractFileDataReader;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public abstract class BinaryZipReader extends AbstractFileDataReader {

    private static final Logger LOG = Logger.getLogger(BinaryZipReader.class);

    /**
     * How much data from the input stream is read at once.
     */
    protected static final int MAX_CHUNK_SIZE = RBRPreferences.getProcessingMaxChunkSize();

    /**
     * Processing batch size taken from the preferences.
     */
    protected static final int BATCH_SIZE = RBRPreferences.getProcessingBatchSize();

    /**
     * Number of bytes read as a timestamp value.
     */
    protected static final int BYTES_PER_TIMESTAMP = 8;

    /**
     * Number of bytes read as per event channel value.
     */
    protected static final int BYTES_PER_EVENT = 16;

    /**
     * Number of bytes read for a single Float32 data channel value.
     */
    protected static final int BYTES_PER_CHANNEL_FLOAT32 = 4;

    /**
     * Number of bytes read for a single Float64 data channel value.
     */
    protected static final int BYTES_PER_CHANNEL_FLOAT64 = 8;

    /**
     * Reads at most maxSize bytes but never more than available() reports, so a stream reporting 0
     * yields an empty array. With maxSize 4096 and 100 bytes available, the result is a 100-byte
     * array.
     */
    protected static byte[] readBytes(final DataInputStream dis, final int maxSize) throws IOException {
        final int min = Math.min(maxSize, dis.available());
        final byte[] buf = new byte[min];
        dis.readFully(buf);
        return buf;
    }

    protected BinaryZipReader(final File file) {
        super(file);
        this.skipAddingToOpenDatasets = true;
    }

    /**
     * Returns null rather than throwing when the entry is absent, so callers must check for null
     * before opening it.
     */
    protected ZipEntry getDataZipEntry(final ZipFile zipFile, final String rootFolder) {
        final ZipEntry entry = getEntry(zipFile, rootFolder + "data");
        if (entry == null) {
            LOG.info("Data file not found in: " + rootFolder);
        }
        return entry;
    }

    protected ZipEntry getEventsZipEntry(final ZipFile zipFile, final String rootFolder) {
        final ZipEntry entry = getEntry(zipFile, rootFolder + "events");
        if (entry == null) {
            LOG.info("Events file not found in: " + rootFolder);
        }
        return entry;
    }

    /**
     * Unlike data and events, a missing meta entry is fatal because nothing else can be
     * interpreted without it.
     */
    protected ZipEntry getMetaZipEntry(final ZipFile zipFile, final String rootFolder) throws RBRFileException {
        final ZipEntry entry = getEntry(zipFile, rootFolder + "meta");
        if (entry == null) {
            throw new RBRFileException("meta file not found. Cannot read any further.");
        }
        return entry;
    }

    /**
     * Looks up the same "events" entry as getEventsZipEntry but skips that method's extra log
     * line; getEntry still logs a miss.
     */
    protected ZipEntry getSystemEventZipEntry(final ZipFile zipFile, final String rootFolder) {
        return getEntry(zipFile, rootFolder + "events");
    }

    @Override
    protected int getTotalWork() {
        try {
            return (int) (FileUtilities.getTotalUncompressedSize(Paths.get(file.getCanonicalPath())) / 1024);
        } catch (final IOException e) {
            LOG.error(e.getMessage());
        }
        return super.getTotalWork();
    }

    protected ZipFile getZipFile() throws IOException {
        // Opens a new ZipFile on every call, and the caller is responsible for closing it.
        return new ZipFile(Path.of(dataset.getFilePath(), dataset.getFilename()).toString());
    }

    @Override
    public abstract void readData() throws RBRFileException;

    /**
     * Rounds MAX_CHUNK_SIZE down to a multiple of bytesPerSample so no record is split across
     * chunks. For example, with MAX_CHUNK_SIZE 1000 and 20 bytes per sample the result is 50*20 =
     * 1000; with 24 bytes it is 41*24 = 984. A sample larger than MAX_CHUNK_SIZE gives 0.
     */
    protected int getAdjustedChunkSize(final int bytesPerSample) {
        return bytesPerSample * (MAX_CHUNK_SIZE / bytesPerSample);
    }

    /**
     * Any storage type other than FLOAT32 is sized as Float64. For example, 3 Float32 channels
     * give 8 + 3*4 = 20 bytes, while 3 Float64 channels give 8 + 3*8 = 32 bytes.
     */
    protected int getBytesPerSample(final int numberOfChannels, final DataStorageType dataStorageType) {
        final int bytesPerChannel = (dataStorageType == DataStorageType.FLOAT32
                ? BYTES_PER_CHANNEL_FLOAT32
                : BYTES_PER_CHANNEL_FLOAT64);
        return BYTES_PER_TIMESTAMP + (bytesPerChannel * numberOfChannels);
    }

    protected ZipEntry getCalibrationZipEntry(final ZipFile zipFile, final String rootFolder) {
        return getEntry(zipFile, rootFolder + "calibration");
    }

    protected File getDataFile(final File[] children) throws RBRFileException {
        return getFile(children, "data");
    }

    protected File getEventsFile(final File[] children) throws RBRFileException {
        return getFile(children, "events");
    }

    protected int getMaxChunkSize(final DownloadDatasetType downloadDatasetType, final Gen4DataParser gen4DataParser,
            final String scheduleLabel) {
        // DATA chunks are sized from the schedule's channel count, and EVENTS from fixed 16-byte
        // records. Every other dataset type falls through to the unadjusted MAX_CHUNK_SIZE.
        switch (downloadDatasetType) {
            case DATA:
                return getAdjustedChunkSize(
                        getBytesPerSample(getNumberOfChannelsForSchedule(gen4DataParser, scheduleLabel),
                                gen4DataParser.getDataStorageType()));
            case EVENTS:
                return getAdjustedChunkSize(BYTES_PER_EVENT);
        }
        return MAX_CHUNK_SIZE;
    }

    protected File getMetaFile(final File[] children) throws RBRFileException {
        return getFile(children, "meta");
    }

    /**
     * Takes the first path component of the first entry whose name contains a separator.
     * Backslashes are normalised first, so archives built with either separator work. An entry
     * named "dataset1\\meta" yields "dataset1/". Entries at the top level are skipped, and an
     * archive with no nested entry throws.
     */
    protected String getRootFolder(final ZipFile zipFile) throws IOException {
        final Enumeration<? extends ZipEntry> e = zipFile.entries();
        while (e.hasMoreElements()) {
            final ZipEntry zipEntry = e.nextElement();
            final String[] parts = zipEntry.getName().replace("\\", "/").split("/");
            if (parts.length > 1) {
                return parts[0] + "/";
            }
        }
        throw new IOException("Root folder not found.");
    }

    /**
     * Every subdirectory among the children counts as a schedule directory, and plain files are
     * ignored.
     */
    protected List<File> getScheduleDirectories(final File[] children) {
        final List<File> list = new ArrayList<>();
        for (final File f : children) {
            if (f.isDirectory()) {
                list.add(f);
            }
        }
        return list;
    }

    protected void openFileAsync(String filePath) {
        new LoadFileAction().openFileAsync(filePath, true);
    }

    /**
     * Tries the name as given and then with forward slashes turned into backslashes, matching
     * archives that store Windows-style entry names.
     */
    private ZipEntry getEntry(final ZipFile zipFile, final String fileName) {
        ZipEntry entry = zipFile.getEntry(fileName);
        if (entry == null) {
            String fileNameWithAlternativeSeparator = fileName.replace("/", "\\");
            entry = zipFile.getEntry(fileNameWithAlternativeSeparator);
            if (entry == null) {
                LOG.info(String.format("%s entry not found in: %s", fileName, dataset.getFileFullPath()));
            }
        }
        return entry;
    }

    /**
     * Matches by substring, not equality, and the first child in array order whose name contains
     * the word wins. It returns null when nothing matches.
     */
    private File getFile(final File[] children, final String name) throws RBRFileException {
        for (File f : children) {
            if (f.getName().contains(name)) {
                return f;
            }
        }
        return null;
    }

    /**
     * A null schedule label means the count of all stored channels, not those of one schedule.
     */
    private int getNumberOfChannelsForSchedule(Gen4DataParser gen4DataParser, final String scheduleLabel) {
        return (scheduleLabel == null)
                ? gen4DataParser.getNumberOfStoredChannels()
                : gen4DataParser.getNumberOfStoredChannelsForSchedule(
                        scheduleLabel);
    }

}
