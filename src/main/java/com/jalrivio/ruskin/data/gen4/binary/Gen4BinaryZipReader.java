/*
 * Reads a zip-packaged binary dataset into the shared `rsk` database through one `Gen4DataParser`.
 * The meta chunks are read first, and the dataset is taken from the parser right after them. Then
 * come the optional system events, every schedule folder and the optional calibration blob.
 * Schedule folders are found by grouping each non-metadata entry that is not directly inside the
 * root folder under the name of its immediate folder. A `Gen4BinaryZipScheduleReader` then reads
 * each group with the same parser, listeners and `rsk`. The database is marked ready and opened
 * only after every step has succeeded.
 */
package com.jalrivio.ruskin.data.gen4.binary;

import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.gen4.download.Gen4DataParser;
import com.jalrivio.ruskin.data.utils.Timer;
import com.jalrivio.ruskin.server.gen4.IntegratedSensorCalibrationCapture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

public class Gen4BinaryZipReader extends Gen4BinaryReader {
    private static final Logger LOG = Logger.getLogger(Gen4BinaryZipReader.class);

    public Gen4BinaryZipReader(File file) throws IOException {
        super(file);
    }

    @Override
    @SneakyThrows
    public void readData() throws RBRFileException {
        Timer t = new Timer();
        LOG.info("GEN4 Binary ZIP Reader: Starting to read data from file: " + properties.getFileName());

        Gen4DataParser parser = getParser();
        var chunkReader = new Gen4BinaryZipChunkReader();
        chunkReader.addIOProgressListeners(this.listeners);

        try (var zipFile = getZipFile()) {
            String rootFolder = getRootFolder(zipFile);
            Path rootPath = Path.of(rootFolder);
            ZipEntry metaZipEntry = getMetaZipEntry(zipFile, rootFolder);

            // The dataset is fetched from the parser only after this call, so the meta chunks must
            // be read before anything that uses `dataset`.
            chunkReader.readMetaChunks(properties.getDatasetIdToOpen(), zipFile, metaZipEntry, parser, properties.getFileName(), "", rsk);
            dataset = parser.getDataset();

            ZipEntry systemEventZipEntry = getSystemEventZipEntry(zipFile, rootFolder);
            if (systemEventZipEntry != null) {
                chunkReader.readEventChunks(properties.getDatasetIdToOpen(), zipFile, systemEventZipEntry, parser, properties.getFileName(), "", rsk);
            }

            Map<String, List<ZipEntry>> schedulesMap = preProcessScheduleEntries(zipFile, rootPath);
            for (Map.Entry<String, List<ZipEntry>> entry : schedulesMap.entrySet()) {
                var scheduleReader = new Gen4BinaryZipScheduleReader(properties.getFileName(), entry.getKey(), entry.getValue(), zipFile, rsk);
                scheduleReader.addIoProgressListeners(this.listeners);
                scheduleReader.readScheduleDirectory(parser, properties.getDatasetIdToOpen());
            }

            ZipEntry calibZipEntry = getCalibrationZipEntry(zipFile, rootFolder);
            if (calibZipEntry != null) {
                chunkReader.readCalibrationChunk(zipFile, calibZipEntry, properties.getFileName(), rsk);
                new IntegratedSensorCalibrationCapture().buildCalibrationsFromBlobs(rsk, properties.getFileName());
            }
        } catch (IOException e) {
            // Any I/O failure while reading is rethrown as `RBRFileException` carrying only the
            // message, so `dbReady` and `openFileAsync` below are skipped.
            throw new RBRFileException(e.getMessage());
        }

        t.stop();
        LOG.info("GEN4 Binary ZIP Reader: time [" + t.getElapsedSeconds() + " sec]");
        rsk.dbReady();
        openFileAsync(rskLocation);
    }

    private List<ZipEntry> collectEntriesForSchedule(final ZipFile zipFile, final String scheduleKey) {
        // Matching is by the entry's schedule folder name, so only that schedule's own entries are
        // collected.
        return zipFile.stream().filter(e -> !this.isMetadataEntry(e)).filter(e -> this.mapZipEntryToName(e).equals(scheduleKey)).collect(Collectors.toList());
    }

    private boolean isDirectory(final ZipEntry zipEntry) {
        return zipEntry.isDirectory();
    }

    /**
     * Backslashes are turned into slashes first, so zips written with either separator compare the
     * same way. A directory entry is compared by itself and a file by its parent. With root `ds`,
     * `ds/meta.bin` has parent `ds` and matches, while `ds/s1/data.bin` has parent `ds/s1` and
     * does not.
     */
    private boolean isRootDirectory(final ZipEntry zipEntry, final Path root) {
        String zePath = zipEntry.getName().replace("\\", "/");
        if (this.isDirectory(zipEntry)) {
            return Path.of(zePath).toString().equals(root.toString());
        } else {
            return Path.of(zePath).getParent().toString().equals(root.toString());
        }
    }

    /**
     * Gives the schedule folder an entry belongs to: a directory's own last name, or a file's
     * parent folder name. Both `ds/s1/` and `ds/s1/data.bin` map to `s1`.
     */
    private String mapZipEntryToName(final ZipEntry zipEntry) {
        String name = zipEntry.getName().replace("\\", "/");
        if (this.isDirectory(zipEntry)) {
            return Path.of(name).getFileName().toString();
        } else {
            return Path.of(name).getParent().getFileName().toString();
        }
    }

    /**
     * Keys are the distinct folder names. Each value comes from a full rescan of the zip, so the
     * folder's own directory entry is in its list too. Folders with the same name at different
     * depths share one key. The result is an ordinary `toMap` map, so schedules are visited in no
     * set order.
     */
    private Map<String, List<ZipEntry>> preProcessScheduleEntries(final ZipFile zipFile, final Path root) {
        return zipFile.stream().filter(zipEntry -> !this.isMetadataEntry(zipEntry)).filter(zipEntry -> !this.isRootDirectory(zipEntry, root)).map(zipEntry -> this.mapZipEntryToName(zipEntry)).distinct().collect(Collectors.toMap(Function.identity(), scheduleName -> this.collectEntriesForSchedule(zipFile, scheduleName)));
    }

    /**
     * Only the first path segment is checked, and the split is on `/` alone. Entries such as
     * `.x/y` or `__x/y` are skipped everywhere else.
     */
    private boolean isMetadataEntry(final ZipEntry zipEntry) {
        final String firstSection = zipEntry.getName().split("/")[0];
        return firstSection.startsWith(".") || firstSection.startsWith("__");
    }

}
