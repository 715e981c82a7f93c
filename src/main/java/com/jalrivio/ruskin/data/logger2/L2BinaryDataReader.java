/*
 * Imports a raw binary logger file by copying its bytes in chunks into a new rsk database beside
 * it, then either processes that database directly or opens it in the user interface. The
 * constructor picks a free output name, readData does the copying, and run wraps readData so
 * failures are logged and the reader is always closed. setIsHeadless must be called before the
 * read to pick the processing path.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.database.sqlite.DownloadFileManager;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.SkinnySQLiteDatasetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

/**
 * Reads a binary data file into a new rsk file.
 */
public class L2BinaryDataReader extends AbstractFileDataReader {

    private static final Logger LOG = Logger.getLogger(L2BinaryDataReader.class);

    private String fileName; //The name of the rsk file
    private String location; //The file location of the rsk file
    boolean isHeadless = false;
    boolean isFinished = false;
    private final DownloadProperties properties;
    private int maxChunkSize = 0;

    public L2BinaryDataReader(File binFile) throws FileNotFoundException {
        this(binFile, null);
    }

    /**
     * The name is cut before the last case-insensitive match of the bin extension and given the
     * rsk extension; if those are "bin" and "rsk", "cast.BIN" becomes "cast.rsk". A name without
     * that extension makes substring throw.
     */
    public L2BinaryDataReader(File binFile, DownloadProperties downloadProperties) throws FileNotFoundException {
        super(binFile);
        skipAddingToOpenDatasets = true; //Do not add to open datasets yet
        properties = downloadProperties;

        // Name of the rsk file, built from the bin file name
        fileName = dataset.getFilename().substring(0, dataset.getFilename().toLowerCase(Locale.ROOT).lastIndexOf(RBRFileTypeID.BIN.getExtension().toLowerCase(Locale.ROOT))) + RBRFileTypeID.RSK.getExtension();
        // Set the new file location
        location = dataset.getFileFullPath().replace(dataset.getFilename(), fileName);

        // Create unique names for the rsk file
        File rawDataRSKFile = new File(location);

        // Numbers are tried from 1 upward, each built from the original stem so suffixes don't
        // stack: "cast(1).rsk", then "cast(2).rsk", until a name is free.
        if (rawDataRSKFile.exists()) {
            int indexNdx = 1;
            String tempName = null;
            String tempPath = null;
            while (rawDataRSKFile.exists()) {
                tempName = fileName.substring(0, fileName.lastIndexOf("." + RBRFileTypeID.RSK.getExtension()));
                tempName = tempName + "(" + indexNdx + ")." + RBRFileTypeID.RSK.getExtension();
                tempPath = location.replace(fileName, tempName);
                rawDataRSKFile = new File(tempPath);
                indexNdx++;
            }
            fileName = tempName;
            location = tempPath;
        }
        // Only developer runs use the configurable chunk size.
        maxChunkSize = RuntimeOptions.isDeveloper() ? RBRPreferences.getDownloadChunkSize() : RBRPreferences.getDownloadChunkSizeDefault();
    }

    public boolean isFinished() {
        return isFinished;
    }

    @SneakyThrows
    @Override
    public void readData() throws RBRFileException {
        // Create an empty dataset
        DownloadFileManager rsk = SkinnySQLiteDatasetManager.openNewDatabaseForDownload(Path.of(location));
        Map<String, Integer> datasetIds = rsk.initializeDatasets(List.of(new Dataset(fileName)));
        rsk.saveRuskinVersion(datasetIds.get(fileName), System.getProperty("Ruskin.version"));
        // Move chunks from binary data to rawbin.
        long bytesToProcess = dataset.getFileSize();

        try (
            FileInputStream binDataFromFile = new FileInputStream(this.dataset.getFileFullPath())) {
            // Chunks are at most maxChunkSize bytes and numbered from 1 with their byte offsets;
            // with a maximum of 4096 and 10000 bytes they are 4096, 4096 and 1808 long.
            final int totalLength = binDataFromFile.available();
            int i = 0;
            int chunkNum = 1;
            int lastPercentage = 0;

            while (i < totalLength) {
                final int remaining = totalLength - i;
                final int length = Math.min(remaining, maxChunkSize);

                final byte[] bin = new byte[length];
                final int bytesRead = binDataFromFile.read(bin, 0, bin.length);

                final TypedDataChunk rawBinData = new TypedDataChunk(fileName, "", chunkNum, i, bin, DownloadDatasetType.RAWBIN00_DATA);
                rsk.saveChunk(rawBinData);

                chunkNum++;
                // Advancing by the bytes actually read keeps the next offset equal to the stream
                // position.
                i += bytesRead;

                // Progress is measured against the file size and fires only when the whole
                // percentage rises, so 1000 chunks still give at most 100 events.
                final int currentPercentage = (int) (100 * ((float) i / bytesToProcess));
                if (currentPercentage > lastPercentage) {
                    lastPercentage = currentPercentage;
                    fireIOProgress(IOProgressEventType.READING_PROGRESS);
                    if (LOG.isDebugEnabled()) LOG.debug(String.format("Processed %d/%d bytes (%d%%) [Chunk size: %d]", i, bytesToProcess, lastPercentage, length));
                }
            }
        } catch (final IOException e) {
            // @SneakyThrows lets readData throw this and other checked exceptions it does not
            // declare.
            throw new RskFileException(e);
        }

        // isFinished becomes true only when the copy and the chosen processing step both return
        // normally.
        if (isHeadless) {
            final ProcessSkinnyRSK processRSK = new ProcessSkinnyRSK(null, rsk);
            processRSK.fill();
        } else {
            openFileAsync();
        }
        isFinished = true;
    }

    @Override
    public void run() {
        // Exceptions from the read are logged and swallowed, and close runs in every case.
        try {
            super.run();
        } catch (final Exception e) {
            LOG.error(e.getMessage(), e);
        } finally {
            close();
        }
    }

    // So that we can handle this in both UI and headless mode
    public void setIsHeadless(boolean isHeadless) {
        this.isHeadless = isHeadless;
    }

    private void openFileAsync() {
        // syncExec makes this thread wait until the UI thread has opened the file; a load error is
        // only logged, and the finished event fires either way.
        Display.getDefault().syncExec(() -> {
            try {
                LoadFileAction.openSkinnyFile(location, true, properties);
            } catch (final RBRFileException e) {
                LOG.error(e.getMessage());
            }
        });
        fireIOProgress(IOProgressEventType.L2_READING_FINISHED);
    }

}
