/*
 * Exports a dataset's legacy download chunks into a `.bin` file in the given directory, named
 * after the dataset and made unique there by `FilenameUtils`. A dataset with no chunk ids only
 * logs and writes no file.
 */
package com.jalrivio.ruskin.data.gen4.binary;

import com.jalrivio.ruskin.common.exceptions.ExportException;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class L3BinaryWriter extends Gen4BinaryWriter {
    private static final Logger LOG = Logger.getLogger(L3BinaryWriter.class);

    public static void write(RskFileManager rsk, String directory, String datasetName, int datasetId) throws ExportException {
        List<Integer> chunkIds = rsk.selectLegacyDownloadChunkIds(datasetId);

        if (chunkIds.isEmpty()) {
            LOG.info(String.format("No data chunk ids found for datasetId: %d", datasetId));
            return;
        }

        try {
            write(chunkIds, FilenameUtils.getFirstUniqueFilename(directory, datasetName + ".bin"), rsk);
        } catch (IOException e) {
            // Write failures become `ExportException`, whose message carries only the dataset id.
            throw new ExportException("Error exporting data for datasetId: " + datasetId);
        }
    }
}
