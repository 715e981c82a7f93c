/*
 * Copies the stored event chunks of one schedule in a dataset out of an RSK file. The chunks'
 * bytes are joined, in the order their ids are returned, into one file named "events" in the given
 * folder.
 */
package com.jalrivio.ruskin.data.gen4.binary;

import com.jalrivio.ruskin.common.exceptions.ExportException;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.apache.log4j.Logger;

public class Gen4BinaryScheduleEventWriter extends Gen4BinaryWriter {

    private static final Logger LOG = Logger.getLogger(Gen4BinaryScheduleEventWriter.class);
    private static final String FILENAME = "events";

    public static void write(final RskFileManager rsk, final String path, final int datasetId, final int scheduleId) throws ExportException {
        final List<Integer> chunkIds = rsk.selectEventChunkIds(datasetId, scheduleId);

        // No chunks is not an error: it is logged and an empty "events" file is still created.
        if (chunkIds.isEmpty()) {
            LOG.info(String.format("No event chunk ids found for datasetId: %d, scheduleId: %d.", datasetId, scheduleId));
        }

        try {
            write(chunkIds, Path.of(path, FILENAME), rsk);
        } catch (IOException e) {
            // The IOException is not attached as the cause, so its details are lost past this
            // point.
            throw new ExportException("Error exporting schedule meta for schedule id: " + scheduleId);
        }
    }

}
