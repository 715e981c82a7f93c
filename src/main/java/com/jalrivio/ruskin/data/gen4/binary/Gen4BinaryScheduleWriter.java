/*
 * Exports one schedule into a newly created folder named from the label, holding its meta, data
 * and events files.
 */
package com.jalrivio.ruskin.data.gen4.binary;

import com.jalrivio.ruskin.common.exceptions.ExportException;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;

public class Gen4BinaryScheduleWriter extends Gen4BinaryWriter {

    public static void write(final RskFileManager rsk, final String path, final int datasetId, final int scheduleId, final String label) throws ExportException {
        // If the folder cannot be created, this throws before any file is written.
        final var folderPath = createWorkingDirectory(path, label);

        // Runs in order meta, data, events. An ExportException from one stops the later ones and
        // leaves the files already written in place.
        Gen4BinaryScheduleMetaWriter.write(rsk, folderPath, datasetId, scheduleId);
        Gen4BinaryScheduleDataWriter.write(rsk, folderPath, datasetId, scheduleId);
        Gen4BinaryScheduleEventWriter.write(rsk, folderPath, datasetId, scheduleId);
    }
}
