/*
 * Copies the dataset-wide system event chunks out of an RSK file. Their bytes are joined, in id
 * order, into one file named "events" in the given folder.
 */
package com.jalrivio.ruskin.data.gen4.binary;

import com.jalrivio.ruskin.common.exceptions.ExportException;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.apache.log4j.Logger;

public class Gen4BinarySystemEventWriter extends Gen4BinaryWriter {

    private static final Logger LOG = Logger.getLogger(Gen4BinarySystemEventWriter.class);
    private static final String FILENAME = "events";

    public static void write(final RskFileManager rsk, final String path, final int datasetId) throws ExportException {
        // schedule id -1 selects the system events
        final List<Integer> chunkIds = rsk.selectEventChunkIds(datasetId, -1);

        // An empty result is only logged, and an empty "events" file is still written.
        if (chunkIds.isEmpty()) {
            LOG.info(String.format("No system event chunk ids found for datasetId: %d.", datasetId));
        }

        try {
            write(chunkIds, Path.of(path, FILENAME), rsk);
        } catch (IOException e) {
            // The IOException's message and cause are not carried into the ExportException.
            throw new ExportException("Error exporting system events for dataset id: " + datasetId);
        }
    }
}
