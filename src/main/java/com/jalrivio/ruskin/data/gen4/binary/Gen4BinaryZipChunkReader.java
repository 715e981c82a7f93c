/*
 * Cuts the entries of a gen4 zip into byte chunks, saves each chunk to a DownloadFileManager, and
 * hands them to a Gen4DataParser in batches of up to 100. Data and event chunk sizes are rounded
 * down to whole records, so no record is split across chunks. Metadata uses the raw preference
 * size. A calibration entry is saved whole as a single chunk. Registered listeners get a
 * reading-progress event after every chunk.
 */
package com.jalrivio.ruskin.data.gen4.binary;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.download.Gen4DataParser;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.database.sqlite.DownloadFileManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Implements methods to read binary data from zip file.
 */
public class Gen4BinaryZipChunkReader {

    /**
     * Read once when the class loads, so later preference changes have no effect on it.
     */
    private static final int MAX_CHUNK_SIZE = RBRPreferences.getDownloadChunkSize();
    protected static final int BATCH_SIZE = 100;

    private final List<IOProgressListener> listeners = new ArrayList<>();

    public final void addIOProgressListeners(final List<IOProgressListener> newListeners) {
        // A null list is ignored, and the same listener can be registered more than once.
        Optional.ofNullable(newListeners).ifPresent(this.listeners::addAll);
    }

    private final void notifyIOProgressListeners(final IOProgressEventType type) {
        // One event object is built and passed to every listener in registration order.
        final IOProgressEvent event = new IOProgressEvent(this, type);

        listeners.forEach(l -> l.handleIOProgress(event));
    }

    protected int getBytesPerSample(final int channelCount, final DataStorageType type) {
        // One record holds every channel plus 8 bytes. For 3 channels, FLOAT32 gives 4*3+8 = 20
        // bytes; any other storage type gives 8*3+8 = 32.
        return (((type == DataStorageType.FLOAT32) ? 4 : 8) * channelCount) + 8;
    }

    protected void readCalibrationChunk(final ZipFile zipFile, final ZipEntry entry, final String dataset, final DownloadFileManager rsk) throws IOException {
        // With no calibration entry in the zip, nothing is saved.
        if (entry == null) {
            return;
        }
        try (InputStream iStream = zipFile.getInputStream(entry)) {
            // The whole entry is read into memory and stored as one chunk with id 0, offset 0 and
            // no schedule.
            rsk.saveChunk(new TypedDataChunk(dataset, null, 0, 0, iStream.readAllBytes(), DownloadDatasetType.CALIBRATION));
        }
    }

    protected List<TypedDataChunk> readDataChunks(final int datasetId, final ZipFile zipFile, final ZipEntry entry, final Gen4DataParser parser, final String dataset, final String schedule, final int channelCount, final DataStorageType dataStorageType, final DownloadFileManager rsk) throws IOException {
        final int bytesPerSample = getBytesPerSample(channelCount, dataStorageType);
        final int maxChunkSize = getAdjustedChunkSize(bytesPerSample);
        return readChunks(datasetId, zipFile, entry, parser, DownloadDatasetType.DATA, dataset, schedule, maxChunkSize, rsk);
    }

    protected List<TypedDataChunk> readEventChunks(final int datasetId, final ZipFile zipFile, final ZipEntry entry, final Gen4DataParser parser, final String dataset, final String schedule, final DownloadFileManager rsk) throws IOException {
        // Event records are a fixed 16 bytes each.
        final int eventBytesPerSample = 16;
        final int maxChunkSize = getAdjustedChunkSize(eventBytesPerSample);
        return readChunks(datasetId, zipFile, entry, parser, DownloadDatasetType.EVENTS, dataset, schedule, maxChunkSize, rsk);
    }

    protected List<TypedDataChunk> readMetaChunks(final int datasetId, final ZipFile zipFile, final ZipEntry entry, final Gen4DataParser parser, final String dataset, final String schedule, final DownloadFileManager rsk) throws IOException {
        return readChunks(datasetId, zipFile, entry, parser, DownloadDatasetType.META, dataset, schedule, MAX_CHUNK_SIZE, rsk);
    }

    private int getAdjustedChunkSize(final int bytesPerSample) {
        // Rounds down to a whole number of records. For example, a 1000-byte limit with 24-byte
        // records gives 41*24 = 984 bytes.
        return bytesPerSample * (MAX_CHUNK_SIZE / bytesPerSample);
    }

    private byte[] readBytes(final DataInputStream dataInputStream, final int maxChunkSize) throws IOException {
        // Reads at most maxChunkSize bytes, or fewer when the stream reports less available, so
        // the last chunk of an entry can be short.
        final int readSize = Math.min(maxChunkSize, dataInputStream.available());
        final byte[] bytes = new byte[readSize];
        dataInputStream.readFully(bytes);
        return bytes;
    }

    private List<TypedDataChunk> readChunks(final int datasetId, final ZipFile zipFile, final ZipEntry entry, final Gen4DataParser parser, final DownloadDatasetType downloadDatasetType, final String dataset, final String schedule, final int maxChunkSize, final DownloadFileManager rsk) throws IOException {
        final List<TypedDataChunk> localChunkList = new ArrayList<>();
        if (entry == null) {
            return localChunkList;
        }

        try (final InputStream iStream = zipFile.getInputStream(entry);
             final DataInputStream dStream = new DataInputStream(iStream)) {

            // chunkId restarts at 0 for each entry. byteOffset is where each chunk starts within
            // the entry, for example 0, 984, 1968 for 984-byte chunks.
            int chunkId = 0;
            int byteOffset = 0;

            // The loop checks the raw stream while reading through dStream. DataInputStream does
            // no buffering of its own, so both see the same remaining bytes.
            while (iStream.available() > 0) {
                final byte[] bytes = readBytes(dStream, maxChunkSize);
                final TypedDataChunk chunk = new TypedDataChunk(dataset, schedule, chunkId, byteOffset, bytes, downloadDatasetType);
                localChunkList.add(chunk);
                // Each chunk is saved to the store as soon as it is read, before its batch reaches
                // the parser.
                rsk.saveChunk(chunk);

                chunkId++;
                byteOffset += bytes.length;

                // Handing off every BATCH_SIZE chunks and clearing the list keeps only one batch
                // of bytes in memory at a time.
                if (localChunkList.size() >= BATCH_SIZE) {
                    processChunks(datasetId, localChunkList, parser, schedule, downloadDatasetType);
                    localChunkList.clear();
                }

                final IOProgressEventType progress = IOProgressEventType.READING_PROGRESS;
                // Progress is counted in whole KiB per chunk, so a chunk under 1024 bytes adds 0.
                // The value is set on the shared enum constant just before notifying.
                progress.setProgress(bytes.length / 1024);
                notifyIOProgressListeners(progress);
            }

            // Sends the last partial batch, for example 250 chunks go out as 100, 100, then 50
            // here.
            if (!localChunkList.isEmpty()) {
                processChunks(datasetId, localChunkList, parser, schedule, downloadDatasetType);
                localChunkList.clear();
            }

        }

        // Every batch has already been passed to the parser and cleared by this point, so the list
        // returned here is empty.
        return localChunkList;
    }

    /**
     * Passes the batch straight to the parser together with its schedule and chunk type.
     */
    private void processChunks(final int datasetId, final List<TypedDataChunk> localChunkList, final Gen4DataParser parser, final String schedule, final DownloadDatasetType downloadDatasetType) {
        parser.processChunks(datasetId, schedule, downloadDatasetType, localChunkList);
    }
}
