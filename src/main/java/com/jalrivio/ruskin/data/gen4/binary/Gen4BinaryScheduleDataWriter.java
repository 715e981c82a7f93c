/*
 * Copies the stored data chunks of one schedule in a dataset out of an RSK file. The chunks' bytes
 * are joined, in the order their ids are returned, into one file named "data" in the given folder.
 */
package com.jalrivio.ruskin.data.gen4.binary;

import com.jalrivio.ruskin.common.exceptions.ExportException;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.apache.log4j.Logger;

public class Gen4BinaryScheduleDataWriter extends Gen4BinaryWriter {

    private static final Logger LOG = Logger.getLogger(Gen4BinaryScheduleDataWriter.class);
    private static final String FILENAME = "data";

    public static void write(final RskFileManager rsk, final String path, final int datasetId, final int scheduleId) throws ExportException {
        final List<Integer> chunkIds = rsk.selectDataChunkIds(datasetId, scheduleId);

        // An empty id list is only logged. The write below still runs and leaves an empty "data"
        // file.
        if (chunkIds.isEmpty()) {
            LOG.info(String.format("No data chunk ids found for datasetId: %d, scheduleId: %d.", datasetId, scheduleId));
        }

        try {
            write(chunkIds, Path.of(path, FILENAME), rsk);
        } catch (IOException e) {
            // Only the schedule id is kept in the new exception; the IOException's message and
            // cause are dropped.
            throw new ExportException("Error exporting schedule data for schedule id: " + scheduleId);
        }
    }
}
