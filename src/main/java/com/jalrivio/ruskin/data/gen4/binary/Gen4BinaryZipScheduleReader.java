/*
 * Reads one schedule folder's zip entries through a chunk reader that shares the caller's parser
 * and `rsk`. Each entry is routed by the text in its file name: names containing `meta` are
 * skipped, `data` goes to data chunks and `events` goes to event chunks. Entries matching none of
 * these are ignored.
 */
package com.jalrivio.ruskin.data.gen4.binary;

import com.jalrivio.ruskin.data.gen4.download.Gen4DataParser;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.database.sqlite.DownloadFileManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class Gen4BinaryZipScheduleReader {
    private final String datasetLabel;
    private final String scheduleLabel;
    private final ZipFile zipFile;
    private final List<ZipEntry> zipEntries;
    private final List<IOProgressListener> listeners = new ArrayList<>();
    private final DownloadFileManager rsk;


    public Gen4BinaryZipScheduleReader(String datasetLabel, String scheduleLabel, List<ZipEntry> zipEntries, ZipFile zipFile, DownloadFileManager rsk) {
        this.datasetLabel = datasetLabel;
        this.scheduleLabel = scheduleLabel;
        this.zipEntries = zipEntries;
        this.zipFile = zipFile;
        this.rsk = rsk;
    }

    public void addIoProgressListeners(List<IOProgressListener> listeners) {
        // A null list is ignored; otherwise the listeners are appended to this reader's own list.
        Optional.ofNullable(listeners).ifPresent(this.listeners::addAll);
    }

    public void readScheduleDirectory(Gen4DataParser parser, int datasetId) throws IOException {
        var chunkReader = new Gen4BinaryZipChunkReader();
        chunkReader.addIOProgressListeners(listeners);
        // The list given to the constructor is reversed in place, not copied, so entries are read
        // in reverse of their zip order, and a second call would flip them back.
        Collections.reverse(this.zipEntries);
        for (final ZipEntry zipEntry : this.zipEntries) {
            // The meta test runs first, so a name containing both `meta` and `data` is skipped.
            // Data wins over events. A directory entry such as `ds/s1/` has an empty file name and
            // matches nothing.
            if (this.isScheduleMeta(zipEntry.getName())) {
                continue;
            }
            if (this.isScheduleData(zipEntry.getName())) {
                final int numberOfChannels = parser.getNumberOfStoredChannelsForSchedule(this.scheduleLabel);
                chunkReader.readDataChunks(datasetId, zipFile, zipEntry, parser, datasetLabel, this.scheduleLabel, numberOfChannels, parser.getDataStorageType(), rsk);
            } else if (this.isScheduleEvents(zipEntry.getName())) {
                // The first-event flag is reset before each events entry, so every events file
                // starts as a first chunk.
                parser.setFirstEventChunk(true);
                chunkReader.readEventChunks(datasetId, zipFile, zipEntry, parser, datasetLabel, this.scheduleLabel, rsk);
            }
        }
    }

    private boolean isScheduleData(final String scheduleEntryName) {
        return getFileName(scheduleEntryName).contains("data");
    }

    private boolean isScheduleEvents(final String scheduleEntryName) {
        return getFileName(scheduleEntryName).contains("events");
    }

    private boolean isScheduleMeta(final String scheduleEntryName) {
        return getFileName(scheduleEntryName).contains("meta");
    }

    private static String getFileName(final String scheduleEntryName) {
        // The separator is searched in a copy with backslashes replaced, but the substring is cut
        // from the original. A one-for-one char replace keeps the indices aligned, so
        // `ds\s1\data.bin` gives `data.bin`.
        return scheduleEntryName.substring(scheduleEntryName.replace('\\', '/').lastIndexOf('/') + 1);
    }
}
